/*
 * Runs BitmapDownloadService against an HTTP server on a free loopback port and drives it only
 * through its binder interface. The server logs each request URI. Paths starting with /photo get
 * 200 and the PHOTO bytes; any other path gets 404. download() registers a Result callback, starts
 * the job and blocks on the callback's latch, so assertions run only after finishDownload has
 * reported. Each test binds a fresh service, and requests collects every fetch made in that test
 * across all of its jobs.
 */
package com.teltario.mediapicker.imageutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The service that turns the picked cloud items into local files, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class BitmapDownloadServiceTest {
    /**
     * The body served for any /photo path; the saved file is compared with it byte for byte.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};

    private HttpServer server;
    /**
     * Synchronized because the server's handler thread appends while the test thread later reads.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port. The base URL is then built from the address
        // the server actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            boolean found = exchange.getRequestURI().getPath().startsWith("/photo");
            // A length of -1 tells HttpServer the response has no body, which the 404 branch needs
            // since it writes nothing.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? PHOTO.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(PHOTO);
                }
            }
            // Closing the exchange ends the response in both branches, including the 404 that
            // never opened a body stream.
            exchange.close();
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Binder callback that records progress as "count/max" strings. In finishDownload it stores
     * the paths before releasing the latch, so the waiting thread sees them.
     */
    private static class Result extends IServiceDownloaderCallback.Stub {
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> progress = Collections.synchronizedList(new ArrayList<String>());
        String[] paths;

        @Override
        public void progress(int count, int max) {
            progress.add(count + "/" + max);
        }

        @Override
        public void finishDownload(String[] p) {
            paths = p;
            done.countDown();
        }
    }

    private Result download(IServiceDownloader downloader, String... sources) throws Exception {
        Result result = new Result();
        downloader.registerCallback(result, "Downloading pictures", "Download in progress");
        downloader.startDownload(Arrays.asList(sources));
        // The ten-second bound makes a job that never finishes fail the test instead of hanging
        // it.
        assertTrue("finishDownload", result.done.await(10, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void downloadsCloudItemsToTheirLocalPathsAndReportsThem() throws Exception {
        BitmapDownloadService service = Robolectric.setupService(BitmapDownloadService.class);
        IServiceDownloader downloader = IServiceDownloader.Stub.asInterface(service.onBind(new Intent()));

        String local = "/sdcard/DCIM/Camera/a.jpg";
        String cloud = base + "/photo1.jpg";
        String gone = base + "/missing.jpg";
        Result result = download(downloader, local, cloud, gone);

        // local paths pass through, a cloud item becomes its file, one that can't be had is left out
        String file = BitmapDownloadService.getCloudImagePath(cloud);
        // Three sources go in and two paths come out: the local path unchanged, the cloud URL
        // mapped through getCloudImagePath, and no entry for the item that answered 404.
        assertArrayEquals(new String[]{local, file}, result.paths);
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(file).toPath()));
        // The max is 2 for three sources, so only the two URLs count, starting from 0/2 before any
        // fetch.
        assertEquals(Arrays.asList("0/2", "1/2", "2/2"), result.progress);
        assertFalse(downloader.isDownloading());
    }

    @Test
    public void fetchesASourceOnceAndDropsTheDriveAccountFromTheRequest() throws Exception {
        BitmapDownloadService service = Robolectric.setupService(BitmapDownloadService.class);
        IServiceDownloader downloader = IServiceDownloader.Stub.asInterface(service.onBind(new Intent()));

        String drive = base + "/photo2.jpg?id=7&drive_account=someone@example.com";
        // The same URL appears twice in one job and then once in a later job.
        download(downloader, drive, drive);
        Result again = download(downloader, drive);

        // Only one request reaches the server, and its query has lost the drive_account parameter
        // while keeping id.
        assertEquals(Collections.singletonList("/photo2.jpg?id=7"), requests);
        // The later job has nothing left to fetch, so its only progress is 0/0, yet it still
        // returns the already saved file's path.
        assertEquals(Arrays.asList("0/0"), again.progress);
        assertArrayEquals(new String[]{BitmapDownloadService.getCloudImagePath(drive)}, again.paths);
    }
}
