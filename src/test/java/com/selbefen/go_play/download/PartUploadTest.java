/*
 * Points the static OssConfig.endpoint at a local HttpServer that collects request bodies. It then
 * uploads one part of a ten-byte file with UploadPartThread.call on the test thread and checks
 * both the bytes that arrived and the result passed to the callback.
 */
package com.selbefen.go_play.download;

import static org.junit.Assert.assertEquals;

import com.selbefen.go_play.constants.OssConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

/** Multipart upload to OSS storage: one part of a file goes up through the app's OSS client. */
@RunWith(RobolectricTestRunner.class)
public class PartUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPartIsSentToTheStorageAndReportedDone() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        HttpServer storage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        storage.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                byte[] b = new byte[1024];
                // Copies the body until read returns -1 at its end.
                for (int n; (n = in.read(b)) > 0; ) received.write(b, 0, n);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        storage.start();
        // The endpoint is a static value shared by other code, so its old value is kept here and
        // restored in finally.
        String endpoint = OssConfig.endpoint;
        OssConfig.endpoint = "http://127.0.0.1:" + storage.getAddress().getPort();
        try {
            File clip = tmp.newFile("clip.mp4");
            try (FileOutputStream out = new FileOutputStream(clip)) {
                out.write("0123456789".getBytes());
            }
            int[] status = {-1};
            UploadPartThread part = new UploadPartThread(OssConfig.bucketName, "clip.mp4", clip, "upload-1", 1, 2, 4,
                    (bucket, object, uploadId, partNumber, eTag, result) -> status[0] = result);
            part.call();
            assertEquals(1, status[0]);
            // "2345" is the four bytes starting at offset 2 of "0123456789", so only that slice of
            // the file went up.
            assertEquals("2345", received.toString());
        } finally {
            OssConfig.endpoint = endpoint;
            storage.stop(0);
        }
    }
}
