package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Receives android.net.conn.CONNECTIVITY_CHANGE and records whether a network is connected.
 * Counts as available until a broadcast says otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
