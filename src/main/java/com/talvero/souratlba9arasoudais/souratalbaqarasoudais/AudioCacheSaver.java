package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap holds for extra.FILENAME to that file in the
 * app's files dir, in the foreground while it works. Broadcasts SAVED, CANCELLED or ERROR with
 * the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and AudioCacheUpdater show while they work.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, createNotification(this));
        String filename = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent message = new Intent("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.AudioCacheSaver.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
        stopForeground(true);
    }
}
