/*
 * Unit tests for AudioCacheMap: least-recently-used eviction reported to a listener, merging one
 * map into another, unique file names built from keys, and reading a cache file that is absent or
 * cut short. Robolectric supplies the application files directory used by the read test.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvero.souratlba9arasoudais.souratalbaqarasoudais.CacheItem.CacheItemState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void evictsTheLeastRecentlyUsedItem() {
        List<String> evicted = new ArrayList<>();
        // Capacity two, and the listener appends "key deleted-flag" for each eviction it is told
        // about.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> evicted.add(key + " " + deleted));
        map.setCached("a", true);
        map.setCached("b", true);
        // Reading "a" makes "b" the least recently used, so adding "c" as a third item pushes out
        // "b", and the listener reports its flag as false.
        map.getItem("a");
        map.setStatus("c", CacheItemState.QUEUED);
        assertEquals("[b false]", evicted.toString());
        assertTrue(map.hasItem("a") && map.hasItem("c") && !map.hasItem("b"));
        map.getItem("a");
        map.setStatus("d", CacheItemState.QUEUED);
        // c goes, and an item that is not cached has no file to delete
        assertFalse(map.hasItem("c"));
        // The list still holds only the eviction of "b".
        assertEquals(1, evicted.size());
    }

    @Test
    public void mergeTakesTheOtherMapsItems() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus("a", CacheItemState.READY);
        map.setStatus("b", CacheItemState.READY);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("b", CacheItemState.DOWNLOADED);
        other.setCached("c", true);
        // After the merge, "b" takes the other map's state, "c" arrives with its cached flag, and
        // "a", which the other map lacks, stays.
        map.merge(other);
        assertEquals(CacheItemState.DOWNLOADED, map.getItem("b").state);
        assertTrue(map.isCached("c") && map.hasItem("a"));
        // A later change in the other map must not show through, so merge leaves this map with
        // items of its own.
        other.setStatus("b", CacheItemState.ERROR);
        assertEquals(CacheItemState.DOWNLOADED, map.getItem("b").state);
    }

    @Test
    public void createsUniqueFileNames() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        String first = "http://one.example/a/song.mp3?x=1";
        // The name is the last path segment with the query dropped: ".../a/song.mp3?x=1" gives
        // "song.mp3".
        assertEquals("song.mp3", map.createFilename(first));
        map.setFilename(first, map.createFilename(first));
        // Once registered, the same key gets its own name back rather than a numbered one.
        assertEquals("song.mp3", map.createFilename(first));
        // A different key with a taken name gets "-1" before the extension.
        assertEquals("song-1.mp3", map.createFilename("http://two.example/song.mp3"));
        assertEquals(map.getDirectory() + "/song.mp3", map.getPath(first));
        // A key with no file name set has an empty path.
        assertEquals("", map.getPath("http://two.example/song.mp3"));
    }

    @Test
    public void readRefusesAFileThatDoesNotParse() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bad.cache");
        try {
            AudioCacheMap.read(file, 8);
            fail();
        } catch (FileNotFoundException expected) {
            // no file yet
        }
        // Truncated JSON must fail with a plain IOException, so callers can tell a corrupt file
        // from a missing one.
        Files.write(file.toPath(), "{\"items\":[".getBytes("UTF-8"));
        try {
            AudioCacheMap.read(file, 8);
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
        }
    }
}
