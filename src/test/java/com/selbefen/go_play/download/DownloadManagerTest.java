package com.selbefen.go_play.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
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
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    @Test
    public void downloadResumesPartialFileAndReportsProgress_thenWholeFileGives416() throws Exception {
        final byte[] body = new byte[100000];
        new Random(1).nextBytes(body);
        final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = server();
        server.createContext("/fw.bin", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (from >= body.length) {
                ex.sendResponseHeaders(416, -1);
            } else {
                ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                ex.getResponseBody().write(body, from, body.length - from);
            }
            ex.close();
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fw.bin";
        File target = tmp.newFile("fw.bin");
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
            assertArrayEquals(new long[]{100000, 100000}, progress);
            assertNotNull(manager().getDownloadInfo("fw.bin"));

            done[0] = false;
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
            server.stop(0);
        }
    }

    @Test
    public void uploadSendsFieldsAndFile() throws Exception {
        final String[] received = new String[2];
        HttpServer server = server();
        server.createContext("/Log/uploadLog", ex -> {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            for (int c; (c = in.read()) != -1; ) b.write(c);
            received[0] = ex.getRequestHeaders().getFirst("Content-Type");
            received[1] = b.toString("UTF-8");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        File log = tmp.newFile("log.txt");
        Files.write(log.toPath(), "line one\nline two\n".getBytes("UTF-8"));
        RequestParams params = new RequestParams();
        params.addBodyParameter("from", "1gospaceapp");
        params.addBodyParameter("file", log);
        final boolean[] done = {false};
        try {
            manager().addUpDateUpload("http://127.0.0.1:" + server.getAddress().getPort() + "/Log/uploadLog", params,
                    new DownloadRequestCallBack() {
                        @Override
                        public void onSuccess(ResponseInfo<File> responseInfo) {
                            done[0] = true;
                        }
                    });
            waitFor(done);
        } finally {
            server.stop(0);
        }
        assertTrue(received[0].startsWith("multipart/form-data; boundary="));
        assertTrue(received[1].contains("name=\"from\"") && received[1].contains("\r\n\r\n1gospaceapp\r\n"));
        assertTrue(received[1].contains("name=\"file\"; filename=\"log.txt\"")
                && received[1].contains("\r\n\r\nline one\nline two\n\r\n"));
    }

    @Test
    public void ftpDownloadReportsEachFileThenAFailure() throws Exception {
        File remote = tmp.newFolder("device");
        File local = tmp.newFolder("material");
        byte[] a = new byte[30000];
        new Random(2).nextBytes(a);
        Files.write(new File(remote, "rec1.wav").toPath(), a);
        Files.write(new File(remote, "rec2.wav").toPath(), "short".getBytes("UTF-8"));
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(0);
        factory.addListener("default", listenerFactory.createListener());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(remote.getPath());
        anonymous.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(anonymous);
        FtpServer server = factory.createServer();
        server.start();
        Listener listener = factory.getListener("default");
        System.setProperty(DownloadManager.FTP_ADDRESS_PROPERTY, "127.0.0.1:" + listener.getPort());
        try {
            List<String> events = ftpDownload(local.getPath() + "/", "rec1.wav", "rec2.wav");
            assertEquals(Arrays.asList("start", "load rec1.wav 100", "success rec1.wav", "load rec2.wav 100",
                    "success rec2.wav"), events);
            assertArrayEquals(a, Files.readAllBytes(new File(local, "rec1.wav").toPath()));
            assertEquals("short", new String(Files.readAllBytes(new File(local, "rec2.wav").toPath()), "UTF-8"));

            assertEquals(Arrays.asList("start", "fail missing.wav"), ftpDownload(local.getPath() + "/", "missing.wav"));
        } finally {
            System.clearProperty(DownloadManager.FTP_ADDRESS_PROPERTY);
            server.stop();
        }
    }

    /** FtpDownload as the material screens call it; the events up to the batch's end, last load per file only. */
    private List<String> ftpDownload(String localDir, String... names) throws InterruptedException {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch left = new CountDownLatch(names.length);
        manager().FtpDownload("192.168.8.8", localDir, new Vector<>(Arrays.asList(names)), new DownloadListener() {
            @Override
            public void start() {
                events.add("start");
            }

            @Override
            public void load(String fileName, long percent) {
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
        assertTrue(left.await(10, TimeUnit.SECONDS));
        return events;
    }
}
