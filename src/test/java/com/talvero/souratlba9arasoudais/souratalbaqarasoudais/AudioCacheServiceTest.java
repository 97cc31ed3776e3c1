/*
 * Robolectric tests that drive AudioCacheService through intents and through its bound control.
 * Device starts the services the code starts, idles the main looper and records local broadcasts,
 * while its local HTTP server supplies the audio. The tests cover downloading and re-downloading,
 * requests for items already cached, deleting with and without connectivity, selecting, loading,
 * saving and merging cache files, and a download that finishes after the selected cache has
 * changed. They also cover status broadcasts and eviction. Each test checks its results through
 * the broadcasts, the control and the cache files on disk.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import static com.talvero.souratlba9arasoudais.souratalbaqarasoudais.Device.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.talvero.souratlba9arasoudais.souratalbaqarasoudais.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The recorder registers when the field is built, before setUp creates the service, so no
     * broadcast from the service is missed; each action is matched behind the package prefix P.
     */
    private final Device device = new Device().listen(P, "AudioCache.broadcast.DOWNLOADING",
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.SAVED",
            "AudioCache.broadcast.LOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
            "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCacheUpdater.broadcast.SAVED");
    private AudioCacheService service;
    private AudioCacheControl control;
    private String base;

    @Before
    public void setUp() throws Exception {
        // The server starts first, because the URLs the tests download from are built on the base
        // address it returns.
        base = device.serve();
        service = device.service(AudioCacheService.class);
        // onBind hands back a ServiceBinder, and the service it carries is used as the
        // AudioCacheControl that bound clients see.
        control = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(device.app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * An explicit intent, which Device.start needs in order to find the service class, with the
     * URL in the FROM_URI extra.
     */
    private Intent action(String name, String url) {
        return new Intent(P + "AudioCache.action." + name, null, device.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    /** A cache file of one cached item whose file exists. */
    private void writeCache(String filename, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        // The file name must be set before the item has a path under the map's directory.
        map.setFilename(key, "old.mp3");
        map.setCached(key, true);
        // getFileStreamPath resolves the name in the files directory, where the service and loader
        // look it up by name.
        map.write(device.app.getFileStreamPath(filename));
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws Exception {
        // main.cache is where the service is expected to save after the download, as checked
        // further down.
        service.selectCache("main.cache", false);
        String url = base + "/audio/one.mp3";
        device.start(action("DOWNLOAD", url));
        // The path comes from the first DOWNLOADED broadcast and must match the path the control
        // reports for the URL.
        String path = device.awaitBroadcast("AudioCache.broadcast.DOWNLOADED", 1).getStringExtra(P + "extra.TO_PATH");
        assertEquals(control.getPath(url), path);
        // Both halves the server sends must have arrived, in order.
        assertArrayEquals(Device.AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(control.isCached(url));
        assertEquals(CacheItemState.DOWNLOADED, control.getItem(url).state);
        assertEquals(1, device.all("AudioCache.broadcast.DOWNLOADING").size());
        List<String> states = new ArrayList<>();
        for (Intent change : device.all("AudioCache.broadcast.STATUS_CHANGE")) {
            states.add(change.getStringExtra(P + "extra.STATUS"));
        }
        // Each status change is broadcast once, in this order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
        // The service leaves the foreground once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());
        device.awaitBroadcast("AudioCache.broadcast.SAVED", 1);
        assertTrue(AudioCacheMap.read(device.app.getFileStreamPath("main.cache"), 8).isCached(url));

        // A second request for a cached URL is accepted, but it only produces ALREADY_IN_CACHE and
        // again leaves the foreground.
        assertTrue(control.queueDownload(url));
        device.awaitBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE", 1);
        assertTrue(shadowOf(service).isForegroundStopped());

        // The file is spoiled to one byte; with true as the second argument download fetches
        // again, and the file again holds the full audio.
        Files.write(new File(path).toPath(), new byte[] {1});
        assertTrue(control.download(url, true, false, null));
        device.awaitBroadcast("AudioCache.broadcast.DOWNLOADED", 2);
        assertArrayEquals(Device.AUDIO, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void noConnectivityStartsNoDownloadButDeletes() {
        // Reports the loss of connectivity, then waits until ConnectivityChecker, whose state is
        // static, sees it.
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        device.await(() -> !ConnectivityChecker.isAvailable());
        try {
            // Offline, download refuses and starts no service.
            assertFalse(control.download(base + "/two.mp3", false, false, null));
            assertEquals(null, shadowOf(device.app).getNextStartedService());
            service.cacheMap.setFilename("k", "k.mp3");
            control.setCached("k", true);
            // Deleting needs no network, so it still succeeds offline.
            assertTrue(control.delete("k"));
            assertFalse(control.isCached("k"));
        } finally {
            // Connectivity is restored in finally, since the static state would otherwise carry
            // over into later tests.
            device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            device.await(ConnectivityChecker::isAvailable);
        }
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String url = base + "/gone.mp3";
        // The file is written at the path the map gives for the key, so DELETE has a real file to
        // remove.
        service.cacheMap.setFilename(url, "gone.mp3");
        File file = new File(control.getPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        control.setCached(url, true);
        device.start(action("DELETE", url));
        assertEquals(url, device.awaitBroadcast("AudioCache.broadcast.DELETED", 1).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(control.isCached(url));
    }

    @Test
    public void selectsAndReloadsACacheFile() throws Exception {
        writeCache("other.cache", "http://host/kept.mp3");
        // Loading with true keeps items already in the map alongside those read from the file, so
        // the status set just below survives.
        service.selectCache("other.cache", true);
        control.setStatus("http://host/current.mp3", CacheItemState.READY);
        device.awaitBroadcast("AudioCache.broadcast.LOADED", 1);
        assertTrue(control.isCached("http://host/kept.mp3"));
        assertTrue(control.hasItem("http://host/current.mp3"));

        // LOAD_CACHE without a file name reloads the selected file, and LOADED reports its name.
        device.start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, device.app, AudioCacheService.class));
        assertEquals("other.cache", device.awaitBroadcast("AudioCache.broadcast.LOADED", 2).getStringExtra(P + "extra.FILENAME"));

        // Selecting a file that does not exist ends in an ERROR broadcast.
        service.selectCache("absent.cache", true);
        device.awaitBroadcast("AudioCache.broadcast.ERROR", 1);
    }

    @Test
    public void savesACacheFileThatLoadsBack() throws Exception {
        control.setStatus("http://host/a.mp3", CacheItemState.QUEUED);
        device.start(new Intent(P + "AudioCache.action.SAVE_CACHE", null, device.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved.cache"));
        assertEquals("saved.cache", device.awaitBroadcast("AudioCache.broadcast.SAVED", 1).getStringExtra(P + "extra.FILENAME"));

        // Clears the map held under saved.cache, so the selection below reads the file; with
        // false, "b", added after the save, is not kept.
        AudioCacheService.putCacheMap("saved.cache", null);
        control.setStatus("http://host/b.mp3", CacheItemState.READY);
        service.selectCache("saved.cache", false);
        device.awaitBroadcast("AudioCache.broadcast.LOADED", 1);
        assertEquals(CacheItemState.QUEUED, control.getItem("http://host/a.mp3").state);
        assertFalse(control.hasItem("http://host/b.mp3"));
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        writeCache("merged.cache", "http://host/merged.mp3");
        // The loader started directly with MERGE_AND_DELETE merges the file into the current map
        // and then removes the file.
        device.start(new Intent(device.app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "merged.cache")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        device.awaitBroadcast("AudioCache.broadcast.LOADED", 1);
        assertTrue(control.isCached("http://host/merged.mp3"));
        device.await(() -> !device.app.getFileStreamPath("merged.cache").exists());
    }

    @Test
    public void downloadForAnEarlierCacheFileGoesToTheUpdater() throws Exception {
        service.selectCache("first.cache", false);
        String url = base + "/late.mp3";
        // The download is queued as a started service but is not yet run.
        assertTrue(control.download(url, false, false, null));
        Intent download = shadowOf(device.app).getNextStartedService();
        // The selected cache changes before the queued download runs, so the result goes to the
        // updater and into first.cache, not into the map now in use.
        service.selectCache("second.cache", false);
        device.start(download);
        // The updater's SAVED reports the key and a path that matches the DOWNLOADED path.
        Intent saved = device.awaitBroadcast("AudioCacheUpdater.broadcast.SAVED", 1);
        assertEquals(url, saved.getStringExtra(P + "extra.KEY"));
        String path = device.awaitBroadcast("AudioCache.broadcast.DOWNLOADED", 1).getStringExtra(P + "extra.TO_PATH");
        assertEquals(saved.getStringExtra(P + "extra.PATH"), path);
        AudioCacheMap first = AudioCacheMap.read(device.app.getFileStreamPath("first.cache"), 8);
        assertTrue(first.isCached(url));
        assertEquals(path, first.getPath(url));
        assertFalse(control.hasItem(url));
    }

    @Test
    public void boundClientsStatusGoesOut() {
        // A status set by a bound client is broadcast with the key in FILE and the state name in
        // STATUS.
        control.setStatus("http://host/s.mp3", CacheItemState.DOWNLOADING);
        Intent change = device.awaitBroadcast("AudioCache.broadcast.STATUS_CHANGE", 1);
        assertEquals("http://host/s.mp3", change.getStringExtra(P + "extra.FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(P + "extra.STATUS"));
        assertEquals(CacheItemState.DOWNLOADING, control.getItem("http://host/s.mp3").state);
    }

    @Test
    public void evictionDeletesTheOldestFile() throws Exception {
        // k0 is cached with a real file; k1 is cached with a name but no file, so deleting it
        // fails.
        service.cacheMap.setFilename("k0", "k0.mp3");
        service.cacheMap.setCached("k0", true);
        File file = new File(control.getPath("k0"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        service.cacheMap.setFilename("k1", "k1.mp3");
        service.cacheMap.setCached("k1", true);
        // Adding capacity more items on top of k0 and k1 overfills the map by two, so the two
        // oldest, k0 then k1, are evicted.
        for (int i = 2; i < AudioCacheService.getDefaultCapacity() + 2; i++) {
            control.setStatus("k" + i, CacheItemState.READY);
        }
        assertEquals("k0", device.awaitBroadcast("AudioCache.broadcast.DELETED", 1).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        // k1's missing file gives an ERROR whose message is the unable_to_delete_file string
        // filled with the directory plus "/k1.mp3".
        Intent error = device.awaitBroadcast("AudioCache.broadcast.ERROR", 1);
        assertEquals(device.app.getString(R.string.unable_to_delete_file, control.getDirectory() + "/k1.mp3"),
                error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        // Both items leave the map, whether or not their file could be deleted.
        assertFalse(control.hasItem("k0") || control.hasItem("k1"));
    }
}
