package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HttpURLConnection, reporting progress to a ProgressListener.
 */
public final class DownloadHelper {

    /**
     * Told the total length first, then the position each getChunkSize() bytes and at the end;
     * answering true from onProgress stops the download.
     */
    public interface ProgressListener {
        void setTotalBytes(long total);

        boolean onProgress(long pos);

        int getChunkSize();
    }

    private DownloadHelper() {
    }

    /**
     * Throws an IOException on an HTTP error status or on a Content-Type listed in
     * invalidMimeTypes. A download stopped by the listener leaves no file behind.
     */
    public static void download(String url, File dest, String acceptTypes, Collection<String> invalidMimeTypes,
            ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptTypes != null) {
                connection.setRequestProperty("Accept", acceptTypes);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && invalidMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                if (invalidMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            long chunkSize = listener.getChunkSize();
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                long pos = 0;
                long nextReport = chunkSize;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    pos += count;
                    if (pos >= nextReport) {
                        stopped = listener.onProgress(pos);
                        nextReport = pos + chunkSize;
                    }
                }
                if (!stopped) {
                    stopped = listener.onProgress(pos);
                }
            }
            if (stopped) {
                dest.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
