/*
 * Keeps an in-memory cache of downloaded audio files and runs as an Android service. It starts
 * FileDownloader to fetch URLs into cache files, and it starts AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater to write, read and patch saved cache maps. It listens for their local
 * broadcasts and sends its own AudioCache broadcasts to clients. The active AudioCacheMap lives in
 * cacheMap, and a static registry keyed by cache filename holds maps: saveCache registers a map
 * there before starting the saver, and finished loads are read back from it. Each download request
 * it sends keeps the service in the foreground until its count of active downloads drops back to
 * zero, and then the map is saved if it changed.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.talvero.souratlba9arasoudais.souratalbaqarasoudais.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
	/**
	 * Capacity given to every AudioCacheMap this service creates; getDefaultCapacity also exposes
	 * it.
	 */
	private static final int DEFAULT_CAPACITY = 1024;

	/**
	 * Raised once by each download request that download() sends, through
	 * showForegroundNotification. Lowered when a tracked download finishes, is cancelled or fails.
	 * It is clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file a save is running for, or "" when none is running. saveCache refuses
	 * to start a second save for the same name, and the saver receiver ignores broadcasts for any
	 * other name.
	 */
	private String savingFilename;
	private long lastSavedTime;
	/**
	 * Set by saveCache when a save starts, and copied into lastSavedTime only when that save
	 * reports SAVED.
	 */
	private long savingTime;

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file a load is running for, or "" when none is. loadCache skips a repeat
	 * request for this name, and loader CANCELLED, ERROR and FILE_NOT_FOUND broadcasts are acted
	 * on only when they match it.
	 */
	private String loadingFilename;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Attached to every map this service adopts. It turns each file deletion result into a DELETED
	 * broadcast on success, or an ERROR broadcast with a localized message on failure.
	 */
	private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
		@Override
		public void onFileDeleted(String key, String path, boolean deleted) {
			if (deleted) broadcastDeleted(key, path);
			else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Active map, replaced by selectCache, by a background merge and in onCreate, and set to null
	 * in onDestroy. The accessor methods below fall back to empty defaults while it is null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, evictionListener);
	/**
	 * Cache file the active map belongs to. Each download request is tagged with it, and
	 * saveIfChanged saves to it. While it is "", saves are skipped because saveCache rejects empty
	 * names.
	 */
	String currentFilename = "";

	/**
	 * Name of a cache file to load once the running save ends. Both loadCache and the loader's
	 * LOADED handler clear it when they load that same name.
	 */
	private String pendingFilename = "";
	/**
	 * Stamped on every status change and on every load or merge of a map. hasUnsavedChanges
	 * compares it with lastSavedTime.
	 */
	private long lastChangeTime;

	/**
	 * Attached as the status listener of the active map. Each change stamps lastChangeTime, sends
	 * a STATUS_CHANGE local broadcast carrying the state name and key, and then forwards the
	 * change to listener.
	 */
	private CacheStatusListener statusListener = new CacheStatusListener() {
		@Override
		public void onStatusChanged(String loc, CacheItemState itemState) {
			lastChangeTime = System.currentTimeMillis();

			Intent statusMsg = new Intent();
			statusMsg.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.broadcast.STATUS_CHANGE");
			statusMsg.addCategory(Intent.CATEGORY_DEFAULT);
			statusMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.STATUS", itemState.name());
			statusMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILE", loc);
			broadcastManager.sendBroadcast(statusMsg);

			if(listener != null) {
				listener.onStatusChanged(loc, itemState);
			}
		}
	};

	/**
	 * Optional extra receiver of status changes; it is called after the broadcast only when it is
	 * not null.
	 */
	private CacheStatusListener listener;

	/**
	 * Process-wide registry keyed by cache filename, created lazily on the first put. It is a
	 * ConcurrentHashMap, so the receivers and the services this service starts can read and write
	 * it from different threads.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * An empty or null name is ignored. A null map removes the entry for that name, so callers can
	 * use this method to unregister a map.
	 */
	public static void putCacheMap(String loc, AudioCacheMap cacheMap) {
		if(loc == null || loc.length() <= 0) return;

		if(cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}

		if(cacheMap != null) {
			cacheMaps.put(loc, cacheMap);
		} else {
			cacheMaps.remove(loc);
		}
	}
	/**
	 * Returns null for an empty name, before any map has been registered, or when no map is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String loc) {
		if(loc == null || loc.length() <= 0 || cacheMaps == null) return null;

		return cacheMaps.get(loc);
	}

	// Flags the cache file as no longer present.
	private static void markNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
			// The flag is stored in this service's private preferences under the key "notfound_"
			// followed by the filename. apply() updates memory at once and writes to disk in the
			// background.
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if(editor != null) {
					editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * URLs this service has asked FileDownloader for, or has seen start downloading. The field is
	 * set back to null whenever the set empties. Membership decides whether a finishing download
	 * lowers activeDownloads, and download() returns early for any URL already in the set.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Set in onCreate before any receiver is registered. Every broadcast sent or received here is
	 * local to the app process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Handles FileDownloader events. An event counts only if its cache filename tag equals
	 * currentFilename or its URL is already in the active map; other events are ignored, except
	 * the hand-off to the updater below.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean currentAudio = false;

			String audioFilename = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.AUDIO_CACHE_FILENAME");
			if(audioFilename != null && audioFilename.equals(currentFilename)) {
				currentAudio = true;
			}

			if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI");
				if(url != null && url.length() > 0 && (currentAudio || cacheMap.hasItem(url))) {
					String toPath = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TO_PATH");

					cacheMap.setStatus(url, CacheItemState.DOWNLOADING);

					// Registering the URL here also covers downloads this service did not start
					// itself, so their end still clears the set. activeDownloads was not raised
					// for them, and the clamp at zero absorbs the extra decrement.
					addPendingDownload(url);

					Intent audioMsg = new Intent();
					audioMsg.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.broadcast.DOWNLOADING");
					audioMsg.addCategory(Intent.CATEGORY_DEFAULT);
					audioMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI", url);
					audioMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(audioMsg);
				}
			}

			if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI");
				if(url != null && url.length() > 0) {
					if(currentAudio || cacheMap.hasItem(url)) {
						String toPath = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TO_PATH");

						// The cached flag is set before the status, so the item is already marked
						// cached when its status turns DOWNLOADED.
						cacheMap.setCached(url, true);
						cacheMap.setStatus(url, CacheItemState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								// A cancelled PendingIntent throws CanceledException, which is
								// swallowed here, so autoplay is skipped without any error
								// broadcast.
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// This must be computed before the URL is removed from pendingDownloads;
						// after the removal, isPendingDownload would always return false.
						boolean merged = currentAudio || isPendingDownload(url);

						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(url, toPath);

						// Only tracked downloads lower the count. Once it reaches zero, the map is
						// saved if it changed and stopForeground(true) also removes the progress
						// notification.
						if (merged) {
							activeDownloads--;

							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// The download was tagged with a different cache file, or with none, so that
					// file's saved map is patched by AudioCacheUpdater instead. All original
					// extras are copied, and the filename, key and path are added. This runs even
					// when the URL was also handled above.
					if(!currentAudio) {
						String toPath = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TO_PATH");

						if(audioFilename != null && audioFilename.length() > 0 && url != null && url.length() > 0 && toPath != null && toPath.length() > 0) {
							Intent bgIntent = new Intent("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							bgIntent.putExtras(intent.getExtras());
							bgIntent.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.AUDIO_CACHE_FILENAME", audioFilename);
							bgIntent.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.KEY", url);
							bgIntent.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.PATH", toPath);
							// On Android 8 and later, a service started this way must call
							// startForeground within a short time limit, or the system stops it.
							ContextCompat.startForegroundService(AudioCacheService.this, bgIntent);
						}
					}
				}
			}

			if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI");
				// Each event updates the notification built by getNotificationBuilder with the
				// file's name and a determinate progress bar.
				if(url != null && url.length() > 0 && (currentAudio || cacheMap.hasItem(url))) {
					long progress = intent.getLongExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TOTAL_BYTES", 0);

					String filename = "";
					String path = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TO_PATH");
					if(path != null) {
						filename = path;
						// The name is taken after the last '/', or after the last '\' when there
						// is no '/'. For example, "/files/audio/a.mp3" gives "a.mp3". A path with
						// neither separator is shown whole, and a missing path shows "".
						int pos = path.lastIndexOf('/');
						if(pos < 0) {
							pos = path.lastIndexOf('\\');
						}
						if(pos >= 0) {
							filename = path.substring(pos + 1);
						}
					}

					Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) total, (int) progress, false).build();
					// The id is the same one startForeground used, so this replaces the foreground
					// notification in place rather than adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI");
				if(url != null && url.length() > 0 && (currentAudio || cacheMap.hasItem(url))) {
					// Clients learn of the cancellation only through the status change; no
					// separate AudioCache CANCELLED broadcast is sent.
					cacheMap.setStatus(url, CacheItemState.CANCELLED);

					boolean merged = (currentAudio || isPendingDownload(url));

					if (merged) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}

			if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI");
				if(url != null && url.length() > 0 && (currentAudio || cacheMap.hasItem(url))) {
					cacheMap.setStatus(url, CacheItemState.ERROR);

					String error = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.ERROR_MESSAGE");
					// A message from the downloader is re-sent in the FILE extra. Without a
					// message, broadcastError sends an empty FILE extra.
					if(error != null && error.length() > 0) {
						Intent audioMsg = new Intent();
						audioMsg.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.broadcast.ERROR");
						audioMsg.addCategory(Intent.CATEGORY_DEFAULT);
						audioMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILE", error);
						broadcastManager.sendBroadcast(audioMsg);
					} else {
						broadcastError();
					}

					boolean merged = (currentAudio || isPendingDownload(url));

					if (merged) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}

				}
			}
		}
	}

	/**
	 * Handles the outcome of a save started by saveCache. Every outcome clears savingFilename,
	 * which allows a new save of that file, and then starts any load held in pendingFilename. Only
	 * SAVED moves lastSavedTime, so after CANCELLED or ERROR the changes stay unsaved and the next
	 * saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME");
				// Broadcasts for any file other than the one being saved are ignored.
				if(filename != null && filename.equals(savingFilename)) {
					// lastSavedTime takes the time the save started, and hasUnsavedChanges compares
					// it with lastChangeTime, so changes made while saving stay unsaved.
					lastSavedTime = savingTime;

					Intent cacheMsg = new Intent();
					cacheMsg.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.broadcast.SAVED");
					cacheMsg.addCategory(Intent.CATEGORY_DEFAULT);
					cacheMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(cacheMsg);

					savingFilename = "";

					if(pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					if(pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					if(pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. MERGE_AND_DELETE marks a background merge of another cache
	 * file into the active map; without it, the load is a normal switch to the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					boolean backgroundMerge = intent.getBooleanExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.MERGE_AND_DELETE", false);
					if(backgroundMerge) {
						boolean merged = false;

						// A background merge of the current file itself does nothing and sends no
						// LOADED broadcast.
						if (!filename.equals(currentFilename)) {
							AudioCacheMap loadedMap = getCacheMap(filename);
							if(loadedMap != null) {
								// The loaded map becomes the active map, so it needs this
								// service's listeners to report evictions and status changes.
								loadedMap.evictionListener = evictionListener;
								loadedMap.statusListener = statusListener;

								if (loadedMap != cacheMap && cacheMap != null) {
									// The active map's entries are merged into the loaded map,
									// which is then kept. The identity check prevents merging a
									// map into itself.
									loadedMap.merge(cacheMap);
								}

								cacheMap = loadedMap;

								// The merged map now takes the place of the current file's map in
								// the registry. When currentFilename is "", putCacheMap ignores
								// the call.
								putCacheMap(currentFilename, cacheMap);

								File cacheFile = getFileStreamPath(filename);
								String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									// The merged file is deleted in the background; the result of
									// the deletion is ignored.
									new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
										@Override
										public void onResult(boolean deleted) {
										}
									}).execute(path);
								}

								markNotFound(AudioCacheService.this, filename);

								if(cacheMaps != null) {
									cacheMaps.remove(filename);
								}

								merged = true;
							}
						}

						if (merged) {
							// Stamping the change time makes hasUnsavedChanges true, so the merged
							// map is written out at the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);

						}
					} else {
						if(filename.equals(currentFilename)) {
							// Only a load for the current file is applied. With merge set, any
							// entries in the previous in-memory map are merged into the loaded
							// one. loadingFilename is cleared only after this call, so if no map
							// is registered, the loadCache inside selectCache sees the same name
							// and starts no second load.
							selectCache(filename, true);

							if(filename.equals(pendingFilename)) {
								pendingFilename = "";
							}

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);

							loadingFilename = "";
						}
					}
				}
			}

			if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME");
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}

			// For a background merge, a missing file is only recorded as not found; clients are
			// told only when the missing file is the one being loaded normally.
			if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME");
				boolean backgroundMerge = intent.getBooleanExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.MERGE_AND_DELETE", false);
				if(backgroundMerge) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();

						loadingFilename = "";
					}
				}
			}

			if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME");
				boolean backgroundMerge = intent.getBooleanExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.MERGE_AND_DELETE", false);
				// Errors during a background merge are dropped, so no client is told.
				if(!backgroundMerge) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();

						loadingFilename = "";
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Replaces the EMPTY map with a real one. The field initializer gave the map only the
		// eviction listener, so the status listener is attached here.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, evictionListener);
		}

		cacheMap.statusListener = statusListener;

		// Each receiver is registered only while its field is null, and onDestroy sets the field
		// back to null, so a receiver is never registered twice.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);

			savingFilename = "";
		}

		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);

			loadingFilename = "";
		}

		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// The listeners are detached because the map may stay in the static registry after this
		// service is gone; this stops it from calling back into the destroyed service.
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.evictionListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if(action.equals("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.action.START")) {

		} else if(action.equals("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED, the save runs even when nothing changed since the last
			// save.
			if(!onlyIfChanged || hasUnsavedChanges()) {
				saveCurrentCache(filename);
			}
		} else if(action.equals("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadCache(filename);
		} else if(action.equals("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.action.SET_ITEM")) {

		} else if(action.equals("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.action.DOWNLOAD")) {
			String src = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.AUTOPLAY_INTENT");
			download(src, overwrite, autoplay, autoplayIntent);
		} else if(action.equals("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.action.DELETE")) {
			String loc = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI");
			delete(loc);
		}

		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until it is started again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * Handles the outcome of AudioCacheUpdater jobs started for downloads tagged with another
	 * cache file. SAVED always re-sends DOWNLOADED to clients, and a URL still pending also lowers
	 * activeDownloads. CANCELLED and ERROR only do the pending bookkeeping and send nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String url = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.KEY");
				if (url != null && url.length() > 0) {
					String toPath = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					boolean merged = isPendingDownload(url);

					if (merged) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(url, toPath);

						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					} else {
						broadcastDownloaded(url, toPath);
					}
				}
			}

			if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.KEY");
				if (url != null && url.length() > 0) {
					if (isPendingDownload(url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}

			if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.KEY");
				if (url != null && url.length() > 0) {

					if (isPendingDownload(url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	@Override
	public final boolean queueDownload(String url) {
		return download(url, false, false, null);
	}

	@Override
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = false;

		if(isPendingDownload(url)) return true;

		if(cacheMap != null && url != null && url.length() > 0) {
			if(!overwrite && cacheMap.isCached(url)) {
				String toPath = cacheMap.getPath(url);
				// A cached item whose file has gone missing falls through and is downloaded again.
				if(new File(toPath).exists()) {
					cacheMap.setStatus(url, CacheItemState.READY);
					broadcastAlreadyInCache(url, toPath);
					return true;
				}
			}

			if(ConnectivityChecker.isAvailable()) {
				result = true;

				cacheMap.setStatus(url, CacheItemState.QUEUED);

				// The cache directory is created if it is missing; the result is ignored because
				// an existing directory is fine.
				new File(cacheMap.getDirectory()).mkdirs();

				// The new filename is stored before getPath is read below, so TO_PATH points at
				// the newly named file.
				String fileName = cacheMap.createFilename(url);
				cacheMap.setFilename(url, fileName);

				Intent downloadMessage = new Intent(this, FileDownloader.class);
				downloadMessage.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI", url);
				downloadMessage.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TO_PATH", cacheMap.getPath(url));
				downloadMessage.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.ACCEPT_HEADER", "audio/*");
				downloadMessage.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.AUTOPLAY", autoplay);
				// The downloader's broadcasts carry this tag back, and FileDownloaderReceiver
				// compares it with currentFilename to choose between the active map and the
				// updater.
				downloadMessage.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadMessage.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null) {
					downloadMessage.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadMessage.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.OVERWRITE", overwrite);

				ArrayList<String> badMimeTypes = new ArrayList<>();
				// An HTML reply is declared unacceptable to the downloader, so it is not kept as
				// an audio file.
				badMimeTypes.add("text/html");
				downloadMessage.putStringArrayListExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
				startService(downloadMessage);

				// Added and counted only after the request is sent, so a request answered from the
				// cache or a failed connectivity check leaves nothing pending and stays out of the
				// foreground.
				addPendingDownload(url);
				// The same builder is reused, so the text is cleared of the last file name before
				// the notification is shown.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
			}
		}

		return result;
	}

	@Override
	public final boolean delete(final String url) {
		boolean result = false;

		if(cacheMap != null && url != null && url.length() > 0 && cacheMap.isCached(url)) {
			result = true;

			final String toPath = cacheMap.getPath(url);
			if(toPath != null && toPath.length() > 0) {
				File file = new File(toPath);
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						@Override
						public void onResult(boolean deleted) {
							if (deleted) {
								cacheMap.setCached(url, false);
								cacheMap.setStatus(url, CacheItemState.READY);
								broadcastDeleted(url, toPath);
							} else {
								broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, toPath));
							}
						}
					}).execute(toPath);
				} else {
					cacheMap.setCached(url, false);
					cacheMap.setStatus(url, CacheItemState.READY);
				}
			}
		}

		return result;
	}

	/**
	 * The builder is built once and reused for both the foreground notification and the progress
	 * updates, so any field set on it carries over to later builds.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void showForegroundNotification(Notification notification) {
		// One increment per call; each call here is paired with one request sent by download().
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * The broadcast helpers below all send in-process broadcasts with CATEGORY_DEFAULT, which
	 * clients' filters must include to receive them.
	 */
	final void broadcastDownloaded(String loc, String toPath) {
		Intent audioMsg = new Intent();
		audioMsg.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.broadcast.DOWNLOADED");
		audioMsg.addCategory(Intent.CATEGORY_DEFAULT);
		audioMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI", loc);
		audioMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(audioMsg);
	}

	final void broadcastDeleted(String loc, String toPath) {
		Intent audioMsg = new Intent();
		audioMsg.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.broadcast.DELETED");
		audioMsg.addCategory(Intent.CATEGORY_DEFAULT);
		audioMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI", loc);
		audioMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(audioMsg);
	}

	final void broadcastLoaded(String filename) {
		Intent cacheMsg = new Intent();
		cacheMsg.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.broadcast.LOADED");
		cacheMsg.addCategory(Intent.CATEGORY_DEFAULT);
		cacheMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(cacheMsg);
	}

	final void broadcastCancelled(String filename) {
		Intent cacheMsg = new Intent();
		cacheMsg.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.broadcast.CANCELLED");
		cacheMsg.addCategory(Intent.CATEGORY_DEFAULT);
		cacheMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(cacheMsg);
	}

	/**
	 * The FILE extra is "" here, while broadcastErrorMessage puts the URL in FILE and the text in
	 * ERROR_MESSAGE.
	 */
	final void broadcastError() {
		Intent audioMsg = new Intent();
		audioMsg.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.broadcast.ERROR");
		audioMsg.addCategory(Intent.CATEGORY_DEFAULT);
		audioMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILE", "");
		broadcastManager.sendBroadcast(audioMsg);
	}

	final void broadcastErrorMessage(String url, String error) {
		Intent audioMsg = new Intent();
		audioMsg.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.broadcast.ERROR");
		audioMsg.addCategory(Intent.CATEGORY_DEFAULT);
		audioMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.ERROR_MESSAGE", error);
		audioMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILE", url);
		broadcastManager.sendBroadcast(audioMsg);
	}

	private void broadcastAlreadyInCache(final String url, final String filename) {
		Intent audioMsg = new Intent();
		audioMsg.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCache.broadcast.ALREADY_IN_CACHE");
		audioMsg.addCategory(Intent.CATEGORY_DEFAULT);
		audioMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI", url);
		audioMsg.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(audioMsg);
	}

	/**
	 * Saves to currentFilename; saveCache does nothing while that name is "".
	 */
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			saveCache(currentFilename, cacheMap);
		}
	}

	private boolean hasUnsavedChanges() {
		// Strictly greater: with a change at time 1000 and a save started at 1200 that succeeds,
		// 1000 > 1200 is false. A change at 1300, made while that save was running, makes it true
		// again.
		return (lastChangeTime > lastSavedTime);
	}

	/**
	 * The set is created on first use, and adding a URL already in the set changes nothing.
	 */
	private void addPendingDownload(String url) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(url);
	}

	final boolean isPendingDownload(String url) {
		// Safe to call while the set is null or the URL is null; both cases return false.
		return pendingDownloads != null && url != null && pendingDownloads.contains(url);
	}

	// Switches to the cache map kept under the given filename, loading it when not in memory.
	final void selectCache(final String loc, boolean merge) {
		// With no registered map, the current entries are dropped for a new empty map, which is
		// registered before its load is requested. With a registered map, its listeners are
		// reattached and, if merge is set, the old map is merged into it. currentFilename is
		// updated last on both paths.
		AudioCacheMap cached = getCacheMap(loc);
		if(cached == null) {
			cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, evictionListener);
			cacheMap.statusListener = statusListener;

			putCacheMap(loc, cacheMap);

			loadCache(loc);
		} else {
			cached.evictionListener = evictionListener;
			cached.statusListener = statusListener;

			if(merge && (cacheMap != null) && (cached != cacheMap)) {
				cached.merge(cacheMap);
			}

			cacheMap = cached;
		}

		currentFilename = loc;
	}

	@Override
	public final CacheItem getItem(String key) {
		// While cacheMap is null, as after onDestroy, the accessor methods return an empty item,
		// false or "" and the setters do nothing.
		CacheItem result = CacheItem.createEmpty();

		if(cacheMap != null) {
			result = cacheMap.getItem(key);
		}

		return result;
	}

	@Override
	public final boolean hasItem(String key) {
		boolean result = false;

		if(cacheMap != null) {
			result = cacheMap.hasItem(key);
		}

		return result;
	}

	@Override
	public final void setProgress(String key, int progress) {
		if(cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final boolean isCached(String key) {
		boolean result = false;

		if(cacheMap != null) {
			result = cacheMap.isCached(key);
		}

		return result;
	}

	@Override
	public final String getPath(String key) {
		String result = "";

		if(cacheMap != null) {
			result = cacheMap.getPath(key);
		}

		return result;
	}

	@Override
	public final String getFilename(String key) {
		String result = "";

		if(cacheMap != null) {
			result = cacheMap.getFilename(key);
		}

		return result;
	}

	@Override
	public final void setStatus(String loc, CacheItemState state) {
		if(cacheMap != null) {
			cacheMap.setStatus(loc, state);
		}
	}

	@Override
	public final void setCached(String key, boolean cached) {
		if(cacheMap != null) {
			cacheMap.setCached(key, cached);
		}
	}

	@Override
	public final void setProgressAndStatus(String key, int progress, CacheItemState state) {
		if(cacheMap != null) {
			cacheMap.setProgressAndStatus(key, progress, state);
		}
	}

	@Override
	public final String getDirectory() {
		String result = "";

		if(cacheMap != null) {
			result = cacheMap.getDirectory();
		}

		return result;
	}

	final void loadCache(String filename) {
		// Nothing is started for an empty name or for a name already loading. loadingFilename is
		// set before the loader starts, so result broadcasts can be matched against it.
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);

			loadIntent.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME", filename);

			loadingFilename = filename;

			startService(loadIntent);

			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	private void saveCache(String filename, AudioCacheMap map) {
		// Nothing happens for an empty name, a null map, or a save already running for the same
		// name.
		if(filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename)) {
			return;
		}

		Intent saveIntent = new Intent(this, AudioCacheSaver.class);

		// The map is registered under the filename before the saver starts, so the saver can find
		// it there by that name.
		AudioCacheService.putCacheMap(filename, map);

		saveIntent.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME", filename);

		savingFilename = filename;
		// The start time is stamped before the service starts; changes stamped after this point
		// stay newer than lastSavedTime once SAVED arrives.
		savingTime = System.currentTimeMillis();

		ContextCompat.startForegroundService(this, saveIntent);
	}

	final void saveCurrentCache(String filename) {
		saveCache(filename, cacheMap);
	}

    static int getDefaultCapacity() {return DEFAULT_CAPACITY;}
}
