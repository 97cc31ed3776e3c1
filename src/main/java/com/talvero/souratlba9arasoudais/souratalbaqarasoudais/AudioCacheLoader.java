/*
 * Runs one load per queued intent on the IntentService worker thread. It parses the named file
 * from the app's files dir into a map sized by the service's default capacity. Unless a stop came
 * in meanwhile, it hands that map to the service. It then reports the outcome as a local broadcast
 * whose action ends in the result name; MERGE_AND_DELETE is not used here, only echoed back for
 * the receiver.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file extra.FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCacheMap. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the
 * request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written by onDestroy on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // A load still running when the service stops ends as CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(filename), AudioCacheService.getDefaultCapacity());
            // Checked only after the read, so a map read during shutdown is dropped rather than
            // registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent message = new Intent("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheLoader.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME", filename);
        message.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
