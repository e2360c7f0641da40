/*
 * Checks what the application does at startup and how its service bindings are torn down. Startup
 * must register the instance and the crash handler, start AssertService, and leave the bundled
 * Theme assets copied byte for byte into a cache folder. The second test unbinds the BLE and music
 * services twice each and expects only one real unbind per service.
 */
package com.selbefen.go_play.activity.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.selbefen.go_play.service.AssertService;
import com.selbefen.go_play.service.BleServiceBinding;
import com.selbefen.go_play.service.MusicPlayService;
import com.selbefen.go_play.standin.GopDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startsAndUnpacksTheBundledThemeAssets() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MyApplication.getInstance());
        assertSame(MyCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AssertService.class.getName(), started.getComponent().getClassName());
        AssertService service = Robolectric.buildService(AssertService.class, started).create().get();
        // Polls up to 500 times 20 ms, which is 10 seconds, for the service to stop itself. The
        // copy runs off the main thread, so the test has to wait for it.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Chooses the same root the copy uses: the external cache when storage is mounted and not
        // removable, otherwise the internal cache.
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !AssertService.isStorageRemovable()
                ? new File(app.getExternalCacheDir(), "Theme") : new File(app.getCacheDir(), "Theme");
        File log = new File(root, "Common/log.txt");
        try (InputStream bundled = app.getAssets().open("Theme/Common/log.txt")) {
            // Compares one bundled file against its unpacked copy as the proof that unpacking
            // completed.
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(log.toPath()));
        }
    }

    @Test
    public void aSecondUnbindOfEachServiceUnbindsNothingMore() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        BleServiceBinding.bind(app);
        MusicPlayService music = Robolectric.buildService(MusicPlayService.class).create().get();
        // Tells the shadow which binder to hand back when the app binds MusicPlayService, so
        // bindMusicService connects without a real service start.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayService.class), music.onBind(null));
        app.bindMusicService();
        assertTrue(GopDevice.await(() -> app.getmService() != null, 1000));
        for (int i = 0; i < 2; i++) {
            app.unbindBleService();
            app.unbindMusicService();
        }
        // Android rejects the unbind of a connection that is no longer bound
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }
}
