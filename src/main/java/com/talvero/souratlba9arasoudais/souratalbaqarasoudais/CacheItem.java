package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

/**
 * One entry of an AudioCacheMap: the downloaded file's name within the map's directory, whether
 * it is cached, and its download progress and state.
 */
public class CacheItem {

    public enum CacheItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String filename = "";
    public boolean cached;
    public int progress;
    public CacheItemState state = CacheItemState.READY;

    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
