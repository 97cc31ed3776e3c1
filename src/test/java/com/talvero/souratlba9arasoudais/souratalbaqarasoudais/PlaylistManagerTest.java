/*
 * Robolectric tests that send LOAD, EXPAND, SAVE and CANCEL requests to PlaylistManager and check
 * its broadcasts, its static current playlist and the status readStatus reports. Every broadcast
 * lands in one list in arrival order, and run() starts a request and waits for the n-th broadcast
 * of the whole test, so n keeps counting up across requests. write() puts playlist JSON with a
 * chosen timestamp into app storage, and a load is what sets the current playlist that EXPAND and
 * SAVE then work on. setUp clears that static playlist so no test sees another's.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named M + "action." or "broadcast." + name, extras X + name; the
     * two prefixes differ and each must match what the manager uses.
     */
    private static final String M = "com.example.souratlba9arasoudais.souratalbaqarasoudais.Audioplayer_1601398079_26713eaa45.PlaylistManager.";
    private static final String X = "com.example.souratlba9arasoudais.souratalbaqarasoudais.PlaylistManager.extra.";

    /**
     * All five broadcast kinds go into the same list, which nth() counts.
     */
    private final Device device = new Device().listen(M + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
            "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    /**
     * The very list the device fills, so new broadcasts show up here while nth() waits.
     */
    private final List<Intent> broadcasts = device.broadcasts;

    @Before
    public void setUp() {
        // The current playlist is static and would otherwise carry over from an earlier test.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** Starts the manager with this intent and returns its n-th broadcast. */
    private Intent run(Intent intent, int n) {
        device.start(intent);
        return nth(n);
    }

    /**
     * 1-based: waits until at least n broadcasts exist and returns the n-th, not the n-th of any
     * one kind.
     */
    private Intent nth(int n) {
        device.await(() -> broadcasts.size() >= n);
        return broadcasts.get(n - 1);
    }

    /**
     * Sets the action and the manager class explicitly; filename may be null or empty for the
     * error cases.
     */
    private Intent request(String action, String filename) {
        return new Intent(M + "action." + action, null, device.app, PlaylistManager.class)
                .putExtra(X + "FILENAME", filename);
    }

    /**
     * Fixed fields: id p1, title Surah, currentTrack 1, shuffle and repeat true, position 4200;
     * tracks is pasted raw into the array, so "" gives an empty track list. Mode 0 replaces any
     * file of that name.
     */
    private void write(String filename, long timestamp, String tracks) throws Exception {
        try (FileOutputStream out = device.app.openFileOutput(filename, 0)) {
            out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"p1\",\"title\":\"Surah\",\"currentTrack\":1,"
                    + "\"shuffle\":true,\"position\":4200,\"repeat\":true,\"tracks\":[" + tracks + "]}").getBytes("UTF-8"));
        }
    }

    /**
     * The status the manager last recorded, read back through the app context.
     */
    private PlaylistStatus status() {
        return PlaylistManager.readStatus(device.app);
    }

    @Test
    public void loadsAPlaylistFile() throws Exception {
        write("list.json", System.currentTimeMillis(), "{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"d\",\"trackType\":\"audio\"}");
        Intent loaded = run(PlaylistManager.createLoadIntent(device.app, "list.json"), 1);
        assertEquals(M + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(X + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("a.mp3", current.tracks.get(0).file);
        assertEquals(4200, current.position);
        // A load hands the same object to AudioService, not a copy.
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());

        // A file that does not exist gives NOT_FOUND as the second broadcast.
        Intent missing = run(request("LOAD", "none.json"), 2);
        assertEquals(PlaylistStatus.NOT_FOUND.name(), missing.getStringExtra(X + "STATUS"));
        // An empty filename is handled differently from a missing file: an ERROR broadcast with
        // ERROR_LOADING.
        Intent empty = run(request("LOAD", ""), 3);
        assertEquals(M + "broadcast.ERROR", empty.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), empty.getStringExtra(X + "STATUS"));
    }

    @Test
    public void loaderRulesAgeAndContent() throws Exception {
        // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
        long day = 24 * 60 * 60 * 1000L;
        write("old.json", System.currentTimeMillis() - 2 * day, "");
        // The file is two days old and the request allows one, so it is not loaded and the status
        // is STALE.
        Intent stale = run(request("LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", day), 1);
        assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals(PlaylistStatus.STALE.name(), stale.getStringExtra(X + "STATUS"));
        // The same two-day-old file is accepted through createLoadIntent's request.
        assertEquals(M + "broadcast.PLAYLIST_LOADED",
                run(PlaylistManager.createLoadIntent(device.app, "old.json"), 2).getAction());

        // A timestamp a day in the future counts as STALE even with no max age in the request.
        write("future.json", System.currentTimeMillis() + day, "");
        assertEquals(PlaylistStatus.STALE.name(), run(request("LOAD", "future.json"), 3).getStringExtra(X + "STATUS"));

        try (FileOutputStream out = device.app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Unparsable content gives PLAYLIST_NOT_LOADED with status LOADING, not an error status.
        Intent bad = run(request("LOAD", "bad.json"), 4);
        assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", bad.getAction());
        assertEquals(PlaylistStatus.LOADING.name(), bad.getStringExtra(X + "STATUS"));
    }

    /**
     * EXPAND takes the four string-array resources that make up the tracks.
     */
    private Intent expand(String filename) {
        return request("EXPAND", filename).putExtra(X + "FILES_RES_ID", R.array.audio_player_files)
                .putExtra(X + "TITLES_RES_ID", R.array.audio_player_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.audio_player_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.audio_player_track_types);
    }

    @Test
    public void expandsTheCurrentPlaylistFromResources() throws Exception {
        // With no current playlist, as setUp leaves it, expansion fails with ERROR_EXPANDING.
        Intent none = run(expand(null), 1);
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), none.getStringExtra(X + "STATUS"));

        write("list.json", System.currentTimeMillis(), "");
        run(PlaylistManager.createLoadIntent(device.app, "list.json"), 2);
        // SAVE_AFTER_EXPANDING makes the manager also save to expanded.json, which is the fourth
        // broadcast.
        Intent expanded = run(expand("expanded.json").putExtra(X + "SAVE_AFTER_EXPANDING", true), 3);
        assertEquals(M + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        Playlist current = PlaylistManager.getCurrentPlaylist();
        // The two tracks come from the resource arrays, while currentTrack, position, shuffle and
        // repeat are kept from the loaded file.
        assertEquals(2, current.tracks.size());
        assertEquals("Track 2", current.tracks.get(1).title);
        assertEquals(1, current.currentTrack);
        assertEquals(4200, current.position);
        assertTrue(current.shuffle && current.repeat);
        assertSame(current, AudioService.playlist);
        assertEquals(M + "broadcast.PLAYLIST_SAVED", nth(4).getAction());
        assertTrue(device.app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void savesTheCurrentPlaylistAndLoadsItBack() throws Exception {
        // Nothing is loaded yet, so saving fails with ERROR_SAVING.
        Intent nothing = run(request("SAVE", "saved.json"), 1);
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), nothing.getStringExtra(X + "STATUS"));

        write("list.json", System.currentTimeMillis(), "{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"d\",\"trackType\":\"audio\"}");
        run(PlaylistManager.createLoadIntent(device.app, "list.json"), 2);
        // An empty filename also fails with ERROR_SAVING even with a playlist loaded.
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), run(request("SAVE", ""), 3).getStringExtra(X + "STATUS"));
        assertEquals(M + "broadcast.PLAYLIST_SAVED", run(request("SAVE", "saved.json"), 4).getAction());

        // Clearing first shows the values below come from saved.json, not from memory.
        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.createLoadIntent(device.app, "saved.json"), 5);
        Playlist back = PlaylistManager.getCurrentPlaylist();
        assertEquals("Surah", back.title);
        assertEquals("d", back.tracks.get(0).description);
        assertEquals(1, back.currentTrack);
    }

    @Test
    public void cancelEndsARunningLoadOrExpansion() throws Exception {
        write("list.json", System.currentTimeMillis(), "");
        run(PlaylistManager.createLoadIntent(device.app, "list.json"), 1);
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        // The manager's worker looper is found by thread name among live threads; a finished
        // worker is skipped.
        Looper worker = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("PlaylistManager") && looper.getThread().isAlive()) {
                worker = looper;
            }
        }
        // the worker is held while the requests arrive, so CANCEL comes while they are under way
        shadowOf(worker).pause();
        // These three requests queue up on the paused worker, so CANCEL arrives while the load and
        // expansion are pending.
        device.start(PlaylistManager.createLoadIntent(device.app, "list.json"));
        device.start(expand(null));
        device.start(request("CANCEL", null));
        shadowOf(worker).unPause();
        // Broadcast 1 was the first load; the queued load and expansion then each report their
        // cancelled status, in that order.
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), nth(2).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), nth(3).getStringExtra(X + "STATUS"));
        // A cancelled load leaves the earlier playlist in place.
        assertSame(loaded, PlaylistManager.getCurrentPlaylist());
    }
}
