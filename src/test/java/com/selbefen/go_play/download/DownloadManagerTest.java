/*
 * Exercises the download manager obtained from DownloadService in two ways. The HTTP test serves a
 * random 100000-byte file from a local HttpServer that honours open-ended Range headers. It
 * pre-writes part of the target and checks that the download resumes from the existing length,
 * then that a second download of the finished file fails with 416. The FTP test connects a
 * GopDevice over BLE and switches its access point on with a device command. It then sets the
 * manager's FTP address property to the device's host and records the listener events for one
 * batch that succeeds and one that fails.
 */
package com.selbefen.go_play.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.service.BleServiceBinding;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.util.BluetoothCommands;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Looked up from the application on every use instead of being kept in a field.
     */
    private DownloadManager manager() {
        return DownloadService.getDownloadManager(RuntimeEnvironment.getApplication());
    }

    /** Runs main-looper callbacks until done[0] is set. */
    private static void waitFor(boolean[] done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
    }

    private static HttpServer server() throws Exception {
        // Port 0 lets the system choose a free port, which is read back later from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    @Test
    public void downloadResumesPartialFileAndReportsProgress_thenWholeFileGives416() throws Exception {
        final byte[] body = new byte[100000];
        // Seed 1 makes the body the same on every run.
        new Random(1).nextBytes(body);
        final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = server();
        server.createContext("/fw.bin", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Removes every non-digit, which fits the open-ended form the test expects:
            // "bytes=40000-" becomes 40000. With no header the response starts from 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (from >= body.length) {
                // A length of -1 sends headers only, with no body.
                ex.sendResponseHeaders(416, -1);
            } else {
                // For a range the answer is 206 with the remaining length, for example 100000 -
                // 40000 = 60000 bytes from offset 40000; otherwise it is 200 with the whole body.
                ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                ex.getResponseBody().write(body, from, body.length - from);
            }
            ex.close();
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fw.bin";
        File target = tmp.newFile("fw.bin");
        // The target already holds the first 40000 bytes, so a resuming download must ask for
        // bytes=40000- and append the rest.
        Files.write(target.toPath(), Arrays.copyOf(body, 40000));
        final long[] progress = new long[2];
        final boolean[] done = {false};
        final int[] code = {-1};
        try {
            manager().addDownload(url, "fw.bin", target.getPath(), false, true, true, new DownloadRequestCallBack() {
                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    progress[0] = total;
                    progress[1] = current;
                }

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    done[0] = true;
                }
            });
            waitFor(done);
            assertEquals("bytes=40000-", ranges.get(0));
            assertArrayEquals(body, Files.readAllBytes(target.toPath()));
            // Both total and current are 100000, so the reported progress includes the 40000 bytes
            // already on disk, not just the 60000 fetched.
            assertArrayEquals(new long[]{100000, 100000}, progress);
            assertNotNull(manager().getDownloadInfo("fw.bin"));

            done[0] = false;
            // The file is now complete at 100000 bytes, so a resumed request starts at 100000. The
            // server answers 416, and onFailure reports that code.
            manager().addDownload(url, "fw.bin", target.getPath(), false, true, true, new DownloadRequestCallBack() {
                @Override
                public void onFailure(HttpException error, String msg) {
                    code[0] = error.getExceptionCode();
                    done[0] = true;
                }
            });
            waitFor(done);
            assertEquals(416, code[0]);
        } finally {
            // stop(0) closes the server at once, and being in finally it frees the port even when
            // an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void ftpDownloadFromTheDeviceReportsEachFileThenAFailure() throws Exception {
        File local = tmp.newFolder("material");
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        GopDevice device = new GopDevice("GoP-abc");
        try {
            BleServiceBinding.bind(app);
            assertTrue(app.getBluetoothLeService().connect(device.address()));
            // Waits up to 15 seconds for the connection and for a non-empty storage reading before
            // any command is sent.
            assertTrue(GopDevice.await(() -> app.isGoPlayConnected() && !app.getGoPlayDevice().getStorageSpace().isEmpty(), 15000));
            BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam118On);
            // Waits until the device reports its access point open after the command above.
            assertTrue(GopDevice.await(device::isApOpen, 5000));
            File rec1 = device.addRecording("rec1", 1);
            File rec2 = device.addRecording("rec2", 2);
            // This is a JVM-wide system property, so it is cleared in finally to keep it from
            // reaching later tests.
            System.setProperty(DownloadManager.FTP_ADDRESS_PROPERTY, device.ftpHost());
            List<String> events = ftpDownload(local.getPath() + "/", "rec1.wav", "rec2.wav");
            assertEquals(Arrays.asList("start", "load rec1.wav 100", "success rec1.wav", "load rec2.wav 100",
                    "success rec2.wav"), events);
            assertArrayEquals(Files.readAllBytes(rec1.toPath()), Files.readAllBytes(new File(local, "rec1.wav").toPath()));
            assertArrayEquals(Files.readAllBytes(rec2.toPath()), Files.readAllBytes(new File(local, "rec2.wav").toPath()));

            // A missing file ends the batch with start and then a single fail event, with no load
            // or success.
            assertEquals(Arrays.asList("start", "fail missing.wav"), ftpDownload(local.getPath() + "/", "missing.wav"));
        } finally {
            System.clearProperty(DownloadManager.FTP_ADDRESS_PROPERTY);
            device.close();
        }
    }

    /** FtpDownload as the material screens call it; the events up to the batch's end, last load per file only. */
    private List<String> ftpDownload(String localDir, String... names) throws InterruptedException {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // There is one count per file. Each success takes one, and fail takes all that remain, so
        // await returns after every file has succeeded or after the first failure.
        final CountDownLatch left = new CountDownLatch(names.length);
        manager().FtpDownload("192.168.8.8", localDir, new Vector<>(Arrays.asList(names)), new DownloadListener() {
            @Override
            public void start() {
                events.add("start");
            }

            @Override
            public void load(String fileName, long percent) {
                // Only the 100 percent step is kept, so the list does not depend on how many
                // progress updates a file produces.
                if (percent == 100) events.add("load " + fileName + " " + percent);
            }

            @Override
            public void stop() {
                events.add("stop");
            }

            @Override
            public void success(String fileName) {
                events.add("success " + fileName);
                left.countDown();
            }

            @Override
            public void fail(String fileName, String errorMsg) {
                events.add("fail " + fileName);
                while (left.getCount() > 0) left.countDown();
            }
        });
        // Fails the test if the batch has not ended within 10 seconds.
        assertTrue(left.await(10, TimeUnit.SECONDS));
        return events;
    }
}
