/*
 * Background worker that loads, expands and saves a playlist, one request at a time, and reports
 * each outcome by local broadcast. Intents carrying the action constants reach onHandleIntent on
 * the service's worker thread, which runs loadPlaylist, the expansion steps or savePlaylist. A
 * cancel intent is caught earlier in onStartCommand, so it reaches the loader or expander that is
 * already working. Each step records a PlaylistStatus both in a field and in shared preferences,
 * and the static is... checks read the stored copy from any context. The loaded or expanded
 * playlist is kept in a static field that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings({ "unused", "unchecked" })
public class PlaylistManager extends IntentService {

    static final String ACTION_LOAD = "com.example.souratlba9arasoudais.souratalbaqarasoudais.Audioplayer_1601398079_26713eaa45.PlaylistManager" +
	".action.LOAD";
    private static final String ACTION_EXPAND = "com.example.souratlba9arasoudais.souratalbaqarasoudais.Audioplayer_1601398079_26713eaa45" +
	".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.souratlba9arasoudais.souratalbaqarasoudais.Audioplayer_1601398079_26713eaa45" +
	".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.souratlba9arasoudais.souratalbaqarasoudais.Audioplayer_1601398079_26713eaa45" +
	".PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.souratlba9arasoudais.souratalbaqarasoudais.Audioplayer_1601398079_26713eaa45.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.souratlba9arasoudais.souratalbaqarasoudais.Audioplayer_1601398079_26713eaa45.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.souratlba9arasoudais.souratalbaqarasoudais.Audioplayer_1601398079_26713eaa45.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.souratlba9arasoudais.souratalbaqarasoudais.Audioplayer_1601398079_26713eaa45.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.souratlba9arasoudais.souratalbaqarasoudais.Audioplayer_1601398079_26713eaa45.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.example.souratlba9arasoudais.souratalbaqarasoudais.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.souratlba9arasoudais.souratalbaqarasoudais.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.souratlba9arasoudais.souratalbaqarasoudais.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.souratlba9arasoudais.souratalbaqarasoudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.souratlba9arasoudais.souratalbaqarasoudais.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.souratlba9arasoudais.souratalbaqarasoudais.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.souratlba9arasoudais.souratalbaqarasoudais.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.example.souratlba9arasoudais.souratalbaqarasoudais.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.souratlba9arasoudais.souratalbaqarasoudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Name of the shared preferences file that holds the status; getActionPrefix appends a dot to
    // it.
    private static final String PLAYLIST_MANAGER = "com.example.souratlba9arasoudais.souratalbaqarasoudais.Audioplayer_1601398079_26713eaa45.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    // Loader and expander of the request in progress. They are volatile because onStartCommand and
    // onDestroy, on the main thread, mark them cancelled while the worker thread is using them.
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;
    // Set only by a cancel intent in onStartCommand, and checked by the load and expand branches.
    private volatile boolean cancelled;
    // Static, so every instance of the service and the static accessors share one playlist.
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through this
    // intent is accepted however old its saved timestamp is.
    static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
    }
    // Returns a playlist only when the load is not cancelled, has not FAILED and is fresh enough;
    // otherwise it returns null. On cancel or FAILED no status is set here, so it stays LOADING
    // from the caller.
    private Playlist loadPlaylist(String filename, long maxAge) {

	Playlist playlist = null;
	playlistLoader = new Playlist.PlaylistLoader();
	try {
	    // The clock is read before loading, so the age is measured from the moment the request
	    // started.
	    long now = System.currentTimeMillis();
	    playlistLoader.load(this, filename);

	    if (!(playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.LoadState
					 .FAILED)) {
		// Example: with maxAge 86,400,000 and a timestamp one hour old, loadAge is 3,600,000,
		// which is within the limit, so the status is FRESH. A timestamp later than now gives a
		// negative age and counts as STALE.
		long loadAge = now - playlistLoader.timestamp;
		if (maxAge <= 0 || (loadAge >= 0 && loadAge <= maxAge)) {
		    playlist = new Playlist(playlistLoader, this);
		    setStatus(PlaylistStatus.FRESH);
		    AudioService.onPlaylistLoaded(playlist);
		} else {
		    setStatus(PlaylistStatus.STALE);
		}
	    }
	} catch (FileNotFoundException e) {
	    // FileNotFoundException is a subclass of IOException, so it must be caught first to get
	    // its own NOT_FOUND status.
	    setStatus(PlaylistStatus.NOT_FOUND);
	} catch (IOException e) {
	    e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_LOADING);
	}
	return playlist;
    }
    // Returns UNKNOWN when nothing is stored yet. valueOf throws if the stored name matches no
    // constant.
    static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER, 0);
	if (pref != null && pref.contains(PREF_STATUS)) {
	    String statusString = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
	    status = PlaylistStatus.valueOf(statusString);
	}
	return status;
    }
    public static String getActionPrefix() {
	return PLAYLIST_MANAGER + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }
    // On success the status becomes SAVED and a saved broadcast is sent. If the playlist is null,
    // the filename is null or empty, or the write throws, the status becomes ERROR_SAVING and an
    // error broadcast is sent.
    private void savePlaylist(Playlist playlist, String filename) {
	/* Write to file in background */
	boolean saved = false;
	if (playlist != null &&
	    filename != null && !"".equals(filename)) {

	    setStatus(PlaylistStatus.SAVING);
	    // The write goes through a loader built from the playlist. It is kept in the field so a
	    // cancel can reach it, and onDestroy leaves it alone while the status is SAVING.
	    playlistLoader = new Playlist.PlaylistLoader(playlist);
	    try {
		playlistLoader.save(this, filename);
		saved = true;
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	if (!saved) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
    }
    // Updates both copies: the field is used by the broadcasts, and the stored copy is used by the
    // static checks.
    private void setStatus(PlaylistStatus value) {
	this.status = value;
	saveStatusPref(PREF_STATUS, value);
    }
    private void broadcastPlaylistSaved(String filename) {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_PLAYLIST_SAVED);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(intent);
    }
    private void saveStatusPref(String prefName, PlaylistStatus status) {
	SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER, 0);
	if (pref != null) {
	    SharedPreferences.Editor prefEd = pref.edit();
	    if (prefEd != null) {
		prefEd.putString(prefName, status.name());
		// commit writes synchronously, so a static check that runs right afterwards already sees
		// the new status.
		prefEd.commit();
	    }
	}
    }

    // The status extra carries the reason for the error, so setStatus must run before this call.
    private void broadcastError(String filename, String playlistId) {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) {
	    intent.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    // These read the stored status, not the field, so they work from any context without a service
    // instance.
    static boolean isExpanding(ContextWrapper context) {
	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public PlaylistManager() {
	super("PlaylistManager");
    }
    @Override
    public void onCreate() {
	super.onCreate();
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // While a save is running its loader is not marked cancelled. A load or expansion that is
    // still pending or running is stopped, so the worker thread can exit early.
    @Override
    public void onDestroy() {
	if (status != PlaylistStatus.SAVING) {
	    if (playlistLoader != null &&
		(playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING
		 || playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {

		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    }
	}
	if (playlistExpander != null &&
	    (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
	     || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
	    playlistExpander.cancel();
	}
	super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// When the extra is absent the limit is 1000*60*60*24 = 86,400,000 ms, one day.
		// createLoadIntent always supplies 0 instead.
		final long maxAge =
		    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

		Playlist playlist = null;

		if (filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		} else {
		    playlist = loadPlaylist(filename, maxAge);
		    // Cancellation is checked after loading because a cancel can arrive through
		    // onStartCommand while the load runs. A cancel wins even if a playlist came back.
		    if (cancelled ||
			(playlistLoader != null && playlistLoader.isCancelled()) ||
			(playlistExpander != null && playlistExpander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    } else if (playlist != null) {
			/* Broadcast that playlist was loaded */
			Intent messageIntent = new Intent();
			messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced only after a successful load that was not cancelled.
			currentPlaylist = playlist;
			messageIntent.putExtra(EXTRA_FILENAME, filename);
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(messageIntent);
		    } else {
			/* Failed to load the playlist and not cancelled */
			Intent messageIntent = new Intent();
			messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status extra tells receivers why the load failed, for example NOT_FOUND, STALE
			// or ERROR_LOADING. After a FAILED load it is still LOADING.
			messageIntent.putExtra(EXTRA_STATUS, status.name());
			messageIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(messageIntent);
		    }
		}
	    } else if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		// Expansion starts from whatever playlist the last load, expand or setCurrentPlaylist
		// stored.
		Playlist expandFrom = currentPlaylist;
		Playlist expandedPlaylist = null;
		String playlistId = null;
		if (expandFrom != null) {
		    playlistId = expandFrom.id;
		    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    final String filename =
			intent.getStringExtra(EXTRA_FILENAME);

		    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
		    final boolean saveAfterExpanding =
			(!"".equals(filename)) &&
			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, expandFrom.id);
		    } else {
			Resources r = getResources();
			if (r != null) {
			    playlistExpander = new Playlist.PlaylistExpander(expandFrom.id, expandFrom.title);
			    String[] files = r.getStringArray(filesResId);
			    String[] titles = r.getStringArray(titlesResId);
			    String[] descriptions = r.getStringArray(descriptionsResId);
			    String[] trackTypes = r.getStringArray(trackTypesResId);
			    Playlist.PlaylistExpander expander = playlistExpander;
			    /* Carry the current playlist's settings over to the expanded one */
			    expander.currentTrack = expandFrom.currentTrack;
			    expander.shuffle = expandFrom.shuffle;
			    expander.position = expandFrom.position;
			    expander.repeat = expandFrom.repeat;
			    expandedPlaylist =
				expander
				.setTracks(files,
				   titles,
				   descriptions,
				   trackTypes)
				.expand();
			}
		    }
		    // Checked again after expand() returns, because a cancel can arrive while the
		    // expansion runs.
		    if (playlistExpander != null && playlistExpander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		    } else if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			/* Broadcast that the playlist was expanded */
			Intent messageIntent = new Intent();
			messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces currentPlaylist before the optional save, which
			// receives it directly.
			currentPlaylist = expandedPlaylist;
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(messageIntent);
			if (saveAfterExpanding) {
						/* Save after expanding */
			    savePlaylist(expandedPlaylist, filename);
			}
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		    }
		} else {
		    /* No playlist */
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if (ACTION_SAVE.equals(action)) {
		// If no playlist has been loaded, currentPlaylist is null and savePlaylist reports
		// ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(currentPlaylist,
			     intent.getStringExtra(EXTRA_FILENAME));
	    } else if (ACTION_CANCEL.equals(action)) {
		/* Cancelling is handled in onStartCommand */
	    }
	}
    }
    // Runs on the main thread as each intent arrives, before IntentService queues it. A cancel
    // therefore reaches a running load or expansion at once, instead of waiting behind it. The
    // cancel intent is still passed to super, so it later reaches onHandleIntent, which ignores
    // it.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    cancelled = true;
	    if (playlistLoader != null) {
		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    }
	    if (playlistExpander != null) {
		playlistExpander.cancel();
	    }
	    // Stopping the service leads to onDestroy, which cancels any loader or expander that is
	    // still pending or running.
	    stopSelf();
	}
	return super.onStartCommand(intent, flags, startId);
    }
}
