/*
 * Robolectric tests that drive the FileDownloader service through start intents and check the
 * broadcasts it sends and the files it writes, against a server the Device helper runs for each
 * test. setUp starts that server and keeps its root URL in base, and tearDown stops it, so URLs
 * from one test are not reused in another. Each test builds a start intent with download(), hands
 * it to device.start, then waits on broadcasts with awaitBroadcast or reads all of a kind with
 * all(). The count passed to awaitBroadcast runs over the whole test, so a second download of the
 * same outcome waits for 2.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import static com.talvero.souratlba9arasoudais.souratalbaqarasoudais.Device.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The device records the five FileDownloader broadcast kinds, and the assertions read them
     * back in arrival order.
     */
    private final Device device = new Device().listen(P, "FileDownloader.broadcast.DOWNLOADING",
            "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
            "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED");
    /**
     * Root URL of the per-test server; every source URL is built on it.
     */
    private String base;
    /**
     * The app's private files directory; each target file or directory is placed here.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        base = device.serve();
        dir = device.app.getFilesDir();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * The target path may name a file or a directory; the last test of the first method passes the
     * directory itself.
     */
    private Intent download(String url, File to) {
        return new Intent(device.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", to.getPath());
    }

    @Test
    public void downloadsToAFileAndIntoADirectory() throws Exception {
        File file = new File(dir, "first.mp3");
        device.start(download(base + "/a.mp3", file));
        // Waits until one DOWNLOADED broadcast has arrived and returns it; its TO_PATH is the
        // absolute path actually written.
        Intent done = device.awaitBroadcast("FileDownloader.broadcast.DOWNLOADED", 1);
        assertEquals(file.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(Device.AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(1, device.all("FileDownloader.broadcast.DOWNLOADING").size());
        Intent progress = device.all("FileDownloader.broadcast.PROGRESS").get(0);
        // The first PROGRESS broadcast already carries the full length of the served body as
        // TOTAL_BYTES.
        assertEquals(Device.AUDIO.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));

        // a cancel for another URL cancels nothing and is no download
        device.start(new Intent(device.app, FileDownloader.class)
                .setAction(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "/other.mp3"));
        // With a directory as target, the file name comes from the URL's last segment:
        // /music/song.mp3 becomes dir/song.mp3.
        device.start(download(base + "/music/song.mp3", dir));
        // Count 2 because the first download's DOWNLOADED broadcast is still on record.
        done = device.awaitBroadcast("FileDownloader.broadcast.DOWNLOADED", 2);
        File named = new File(dir, "song.mp3");
        assertEquals(named.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(Device.AUDIO, Files.readAllBytes(named.toPath()));
        assertTrue(device.all("FileDownloader.broadcast.ERROR").isEmpty());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() {
        // text/html is listed as unacceptable, so this download ends in ERROR and the message
        // names the refused type.
        device.start(download(base + "/page.html", new File(dir, "page.mp3"))
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html"))));
        Intent error = device.awaitBroadcast("FileDownloader.broadcast.ERROR", 1);
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));

        // The server has no missing.mp3, so the error message includes the HTTP status 404.
        device.start(download(base + "/missing.mp3", new File(dir, "missing.mp3")));
        error = device.awaitBroadcast("FileDownloader.broadcast.ERROR", 2);
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(device.all("FileDownloader.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void missingParametersEndInError() {
        // TO_PATH is left out, so the service reports the invalid-parameters string as its error
        // message.
        device.start(new Intent(device.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "/a.mp3"));
        Intent error = device.awaitBroadcast("FileDownloader.broadcast.ERROR", 1);
        assertEquals(device.app.getString(R.string.error_invalid_parameters), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void keepsAnExistingFileWithoutOverwrite() throws Exception {
        File file = new File(dir, "kept.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // With OVERWRITE false and the file present, DOWNLOADED is still sent, but no DOWNLOADING
        // is, and the three bytes stay as written.
        device.start(download(base + "/a.mp3", file).putExtra(P + "extra.OVERWRITE", false));
        device.awaitBroadcast("FileDownloader.broadcast.DOWNLOADED", 1);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertTrue(device.all("FileDownloader.broadcast.DOWNLOADING").isEmpty());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File file = new File(dir, "slow.mp3");
        String url = base + "/slow.mp3";
        device.start(download(url, file));
        // requested is reached once the server has received the request for slow.mp3; its response
        // is held back until release counts down.
        assertTrue(device.requested.await(10, TimeUnit.SECONDS));
        // The cancel is sent while the server still holds the response, so it hits a download in
        // progress.
        device.start(new Intent(device.app, FileDownloader.class)
                .setAction(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url));
        // Letting the server go on makes the worker's download call return so it can send its own
        // CANCELLED.
        device.release.countDown();
        // the second CANCELLED comes from the worker, once the download has returned
        device.awaitBroadcast("FileDownloader.broadcast.CANCELLED", 2);
        // No file is left at the target after a cancelled download.
        assertFalse(file.exists());
        assertTrue(device.all("FileDownloader.broadcast.DOWNLOADED").isEmpty());
    }
}
