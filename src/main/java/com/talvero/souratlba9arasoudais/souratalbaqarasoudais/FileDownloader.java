/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage as a local
 * broadcast (downloading, progress, downloaded, error, cancelled) that carries all extras of the
 * request intent. Cancel intents are acted on at once in onStartCommand on the main thread, which
 * sets volatile flags that the worker reads; the ProgressReporter hands its flag back to
 * DownloadHelper from onProgress. onHandleIntent records the current URL and timestamp, which a
 * later cancel is matched against, and downloadFile does the transfer under a Wi-Fi lock.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling file downloads.
 */
public class FileDownloader extends IntentService {

    /**
     * Timestamp extra of the request being handled, 0 if it had none; a cancel with an earlier
     * timestamp is ignored.
     */
    private volatile long timestamp;
    /**
     * URL of the request being handled, which a cancel's URL must equal.
     */
    private volatile String downloadUrl;
    /**
     * Set by a cancel or by onDestroy, and read on the worker thread after the download returns.
     */
    private volatile boolean cancelled;

    /**
     * Listener of the current download, replaced per request; the main thread sets its flag while
     * the worker reads it.
     */
    volatile ProgressReporter progressReporter;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // From here on, onProgress of a download still running returns true.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.action.CANCEL")) {
                String url = intent
                        .getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI");
                long ts = intent
                        .getLongExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TIMESTAMP", 0L);

                // a cancel request older than the current download is ignored
                boolean timeMatches = (ts == 0 || timestamp == 0 || ts >= timestamp);

                // without a URL, the current download is cancelled
                if (url == null || url.length() > 0 && url.equals(downloadUrl) && timeMatches) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    sendCancelledBroadcast(downloadUrl, intent);
                    // The cancelled broadcast goes out here, before the worker thread has seen the
                    // flag.
                    stopSelf();
                }
            }
        }
        // Every intent, a cancel one included, is also queued for onHandleIntent, which passes
        // over a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already handled in onStartCommand.
        if ("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        downloadUrl = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TIMESTAMP", 0);
        String filePath = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TO_PATH");
        String acceptTypes = intent.getStringExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.ACCEPT_HEADER");
        ArrayList<String> invalidMimeTypes = intent.getStringArrayListExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.UNACCEPTABLE_MIME_TYPES");
        // Without this extra an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.OVERWRITE", true);
        
        if (downloadUrl != null && filePath != null) {
            File downloadedFile = downloadFile(downloadUrl, filePath, acceptTypes, invalidMimeTypes, overwrite, intent);

            // Checked before the result so a stopped download reports cancelled; a null file means
            // downloadFile has already sent an error broadcast.
            if (cancelled) {
                sendCancelledBroadcast(downloadUrl, intent);
                return;
            }
            if (downloadedFile != null) {
                sendDownloadedBroadcast(downloadUrl, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            // downloadUrl may be null in this broadcast.
            sendErrorBroadcast(downloadUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Resolves the destination, downloads into it and returns it, or returns null after an
     * IOException; a directory gets a file named from the URL, so dest /x/dir and URL .../a.mp3
     * give /x/dir/a.mp3. The IllegalArgumentException for an unguessable name is not caught here
     * or in onHandleIntent.
     */
    private File downloadFile(String urlString, String dest, String acceptTypes, Collection<String> invalidMimeTypes, boolean overwrite,
            Intent originalIntent) {
        File file = null;
        if (urlString != null && dest != null) {
            File destFile = new File(dest);
            if (destFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(urlString, null, null);
                if (fileName != null) {
                    destFile = new File(destFile, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite false an existing file is returned untouched and still reported as
            // downloaded.
            if (overwrite || !destFile.exists()) {
                WifiManager.WifiLock wifiLock = null;
                try {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock;
                        // a failed acquire is only logged and the download goes on.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException x) {
                            x.printStackTrace();
                        }
                    }
                    String path = destFile.getAbsolutePath();
                    sendDownloadingBroadcast(urlString, path, originalIntent);
                    // Kept in the field so a cancel on the main thread can reach it; it gets a
                    // copy of the request intent.
                    progressReporter = new ProgressReporter(urlString, new Intent(originalIntent));

                    DownloadHelper.download(urlString, destFile, acceptTypes, invalidMimeTypes, progressReporter);
                    file = destFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The file stays null, so onHandleIntent sends no downloaded broadcast.
                    sendErrorBroadcast(urlString, e.getMessage(), originalIntent);
                } finally {
                    // isHeld covers the case where acquire threw.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                file = destFile;
            }
        }
        return file;
    }

    // Sender Methods

    private void sendDownloadingBroadcast(String downloadUrl, String filepath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Original extras go in first, so the URL and path put below override any of the same
            // keys.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI", downloadUrl);
        intent.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String downloadUrl, String filepath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI", downloadUrl);
        intent.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String downloadUrl, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI", downloadUrl);
        // The message of the IOException, or the invalid-parameters string.
        intent.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String downloadUrl, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI", downloadUrl);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * len is 0 until DownloadHelper calls setTotalBytes.
     */
    private void sendProgressBroadcast(String downloadUrl, long pos, long len, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.FROM_URI", downloadUrl);
        intent.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.PROGRESS_BYTES", pos);
        intent.putExtra("com.talvero.souratlba9arasoudais.souratalbaqarasoudais.extra.TOTAL_BYTES", len);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Bridges DownloadHelper's progress callbacks to broadcasts and carries the cancel flag back
     * to it through the return value of onProgress.
     */
    final class ProgressReporter implements DownloadHelper.ProgressListener {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long total) {
            this.totalBytes = total;
        }

        @Override
        public final boolean onProgress(long pos) {
            // Once cancelled, no further progress broadcasts are sent.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, pos, totalBytes, originalIntent);
            }
            return cancelled;
        }

        /**
         * Example: a 100 MiB total gives 5242880 bytes (5 MiB); 10 MiB gives 524288, raised to 2
         * MiB, as does an unset total of 0.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }
}
