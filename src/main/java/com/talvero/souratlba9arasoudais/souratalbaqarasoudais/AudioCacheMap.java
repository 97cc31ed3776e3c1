/*
 * Keeps per-URL download records in an access-ordered LinkedHashMap: each get or put moves a key
 * to the most recent end, and put trims the eldest entries past capacity, deleting the file of any
 * that was cached. Setters go through obtain, which creates a missing item, so writing to an
 * unknown key can evict another. Most methods synchronize on the map, and merge also locks the
 * other map. write stores items in LRU order and read puts them back in that order, rebuilding the
 * same recency.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import android.net.Uri;
import android.os.Environment;

import com.talvero.souratlba9arasoudais.souratalbaqarasoudais.CacheItem.CacheItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by URL, least recently used first. It holds at most its capacity: one more drops
 * the least recently used item and deletes that item's file. Files of the map lie in one
 * directory, kept with the items in the cache file that read and write handle (JSON).
 */
public class AudioCacheMap {

    /**
     * Told of each file deleted because its item was evicted.
     */
    public interface EvictionListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Capacity 0 makes put evict each item it adds, so this map stays empty and setters on it
     * change an item it no longer holds.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Either listener may be null: read builds its maps with a null eviction listener, and
     * statusListener starts null.
     */
    EvictionListener evictionListener;
    CacheStatusListener statusListener;

    private final int capacity;
    /**
     * Default location on external storage; read replaces it with the directory stored in the
     * file.
     */
    private String directory = new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    /**
     * The true flag selects access order. hasItem uses containsKey, which does not reorder, while
     * every get does.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields a fresh item that is not stored, so changing that item does not
        // change the map.
        return item != null ? item : CacheItem.createEmpty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * The directory plus the item's file name, or "" while the item has no file name.
     */
    public synchronized String getPath(String key) {
        String filename = getFilename(key);
        return filename.length() > 0 ? new File(directory, filename).getPath() : "";
    }

    public synchronized String getFilename(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filename : "";
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The URL's last path segment, numbered before its extension while another item uses it.
     */
    public synchronized String createFilename(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // dot > 0 keeps a name whose only dot is its first character, such as .mp3, whole as the
        // base.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String filename = name;
        // Example: if other URLs use sura.mp3 and sura-1.mp3, the loop yields sura-2.mp3. The item
        // under this same URL is ignored, so it keeps its own name, and the name is not reserved
        // until setFilename stores it.
        for (int i = 1; isFilenameUsed(filename, url); i++) {
            filename = base + "-" + i + extension;
        }
        return filename;
    }

    /**
     * A linear scan over all items, run under createFilename's lock; iterating does not change
     * access order.
     */
    private boolean isFilenameUsed(String filename, String url) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && filename.equals(entry.getValue().filename)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setFilename(String key, String filename) {
        obtain(key).filename = filename;
    }

    public synchronized void setStatus(String key, CacheItemState state) {
        obtain(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItemState state) {
        obtain(key).progress = progress;
        setStatus(key, state);
    }

    /**
     * Adds copies of the other map's items, which replace items under the same keys.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Other's lock keeps its items fixed while they are copied, and copying means the two maps
        // never share a CacheItem. Items are added in other's LRU order, and any overflow past
        // capacity evicts through put and may delete cached files.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = new CacheItem();
                item.filename = from.filename;
                item.cached = from.cached;
                item.progress = from.progress;
                item.state = from.state;
                put(entry.getKey(), item);
            }
        }
    }

    /**
     * get moves an existing item to the most recent end; a missing one is added, which may evict
     * another.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        // Removes eldest entries until the size fits. Replacing an existing key does not grow the
        // map, and with capacity 0 the entry just added is itself removed.
        while (items.size() > capacity) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> entry = eldest.next();
            String evictedKey = entry.getKey();
            CacheItem evicted = entry.getValue();
            eldest.remove();
            // Only cached items have a file to delete; the listener learns the path and whether
            // File.delete succeeded.
            if (evicted.cached) {
                String path = new File(directory, evicted.filename).getPath();
                boolean deleted = new File(path).delete();
                if (evictionListener != null) {
                    evictionListener.onFileDeleted(evictedKey, path, deleted);
                }
            }
        }
    }

    /**
     * Reads a file that write() made: FileNotFoundException when there is none, another
     * IOException when it does not parse.
     */
    static AudioCacheMap read(File file, int capacity) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The whole file is read into memory before parsing; a missing file throws
        // FileNotFoundException here, outside the JSON catch.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, count);
            }
        }
        try {
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            // Built with no eviction listener, so when the file holds more items than capacity,
            // the oldest are evicted and their cached files deleted without notice. Example: five
            // stored items with capacity 3 drop the first two written.
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            map.directory = json.getString("directory");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filename = object.getString("filename");
                item.cached = object.getBoolean("cached");
                item.progress = object.getInt("progress");
                // valueOf throws IllegalArgumentException for a name that is not a constant, which
                // the catch below turns into an IOException.
                item.state = CacheItemState.valueOf(object.getString("state"));
                map.put(object.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Cannot parse " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes the directory and the items, least recently used first.
     */
    synchronized void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // state is stored by name, so renaming a CacheItemState constant makes older files
                // fail to read.
                array.put(new JSONObject().put("key", entry.getKey()).put("filename", item.filename)
                        .put("cached", item.cached).put("progress", item.progress).put("state", item.state.name()));
            }
            json.put("directory", directory).put("items", array);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // FileOutputStream truncates the file before writing, so the JSON is built completely
        // first, and a JSONException leaves the old file intact.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
