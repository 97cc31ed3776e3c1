/*
 * Declares the cache operations a bound client may call: per-key lookups of an item, its cached
 * flag, file name and path, plus the cache directory; setters for an item's status, cached flag
 * and progress; and download, queueDownload and delete by URL, each answering with a boolean.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import android.app.PendingIntent;

import com.talvero.souratlba9arasoudais.souratalbaqarasoudais.CacheItem.CacheItemState;

/**
 * What a client bound to AudioCacheService uses of it.
 */
public interface AudioCacheControl {
    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getPath(String key);

    String getFilename(String key);

    String getDirectory();

    void setStatus(String key, CacheItemState state);

    void setCached(String key, boolean cached);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, CacheItemState state);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String url);

    boolean delete(String url);
}
