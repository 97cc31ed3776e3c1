package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import com.talvero.souratlba9arasoudais.souratalbaqarasoudais.CacheItem.CacheItemState;

/**
 * Told of every status set on an AudioCacheMap.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItemState state);
}
