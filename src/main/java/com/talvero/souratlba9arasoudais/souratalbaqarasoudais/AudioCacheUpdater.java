/*
 * Handles one update per intent on the worker thread while showing the shared foreground
 * notification. It reads the named cache file, or starts an empty map when none exists, and marks
 * the key as cached and DOWNLOADED under the file name taken from the path. It then writes the
 * file back and sends the outcome as a local broadcast carrying all of the request's extras.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.talvero.souratlba9arasoudais.souratalbaqarasoudais.CacheItem.CacheItemState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records extra.KEY as cached at extra.PATH in the cache file
 * extra.AUDIO_CACHE_FILENAME, in the foreground while it works. Broadcasts SAVED, CANCELLED or
 * ERROR with the incoming extras.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
        File file = getFileStreamPath(intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.AUDIO_CACHE_FILENAME"));
        String key = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.KEY");
        String path = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.PATH");
        String result;
        try {
            AudioCacheMap map;
            try {
                map = AudioCacheMap.read(file, AudioCacheService.getDefaultCapacity());
            } catch (FileNotFoundException e) {
                // A missing cache file is not an error; the write below then creates it.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            // Only the last path component is kept. The map's directory stays the one stored in
            // the file or the default, so a PATH in another directory is not recorded.
            map.setFilename(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItemState.DOWNLOADED);
            // Checked after the in-memory changes but before writing, so a cancelled update leaves
            // the file as it was.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.write(file);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent message = new Intent("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheUpdater.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
        stopForeground(true);
    }
}
