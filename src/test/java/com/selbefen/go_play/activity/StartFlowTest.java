/*
 * Drives the app's launch path under Robolectric, one activity at a time. welcome() builds the
 * launcher activity, forces its fade to finish and hands back the intent it started; each test
 * builds the next activity from that intent and checks where it leads. The first two tests follow
 * the guide and tutorial on a first run and the direct jump to the main screen on a later run,
 * steered by the "is_first" preference. The last two write log files before launching, then poll
 * the local ApiServer's folders until the uploads arrive and the app's log folder is empty. setUp
 * grants permissions, binds the BLE service and starts a fresh server before every test.
 */
package com.selbefen.go_play.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.service.BleServiceBinding;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.stubs.server.ApiServer;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.SDCardHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Welcome, first-run guide, tutorial and the start-up log upload, as the launcher starts them. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    /**
     * Gives each test a new directory, removed after it, so files the server received in one test
     * never show up in another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiServer server;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        // The server keeps what it receives under this folder; the tests read its "logs" and
        // "errors" subfolders through server.root().
        server = ApiServer.start(folder.newFolder("server"));
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so the app's checks for location, storage and
        // phone state see them as granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        BleServiceBinding.bind(app);
    }

    @After
    public void tearDown() {
        // Stopped after every test so the next setUp can start its own server on a new folder.
        server.stop();
    }

    /**
     * GopDevice.await is given a 15000 ms limit and its result is asserted, so a background upload
     * that never finishes fails the test instead of letting it pass early.
     */
    static void waitUntil(BooleanSupplier done) {
        assertTrue(GopDevice.await(done, 15000));
    }

    /** Launches WelcomeActivity as the launcher does, runs its fade to the end and returns what it opened. */
    static Intent welcome() {
        // setup() runs create, start and resume, as a launch from the home screen would.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The fade starts on the logo's first frame; two frames 1.5 s apart run it to its end.
        Animation fade = welcome.findViewById(R.id.id_welcome).getAnimation();
        // With no animation on the logo view there is nothing to run, and the idle and finishing
        // check below still apply.
        if (fade != null) {
            // The first call fixes the animation's start time at 1000 ms, since it starts on its
            // first frame.
            fade.getTransformation(1000, new Transformation());
            // Start time plus duration gives a normalized time of 1.0, which ends the animation
            // and notifies any listener attached to it.
            fade.getTransformation(1000 + fade.getDuration(), new Transformation());
        }
        // Runs the work posted to the main thread by the animation's end before the finishing
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
        // getNextStartedActivity removes the intent it returns, and returns null if the welcome
        // screen started nothing.
        return shadowOf(welcome).getNextStartedActivity();
    }

    /** Follows the one link on the page the tutorial shows, as a tap on it would. */
    private static void tapLink(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        String asset = url.substring("file:///android_asset/".length());
        String html = new String(readAll(web.getContext().getAssets().open(asset)), StandardCharsets.UTF_8);
        // Only the first href on the page is used, so each page is expected to hold a single link.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(asset + " has a link", link.find());
        String target = url.substring(0, url.lastIndexOf('/') + 1) + link.group(1);
        // Calls the WebViewClient the way the WebView does on a tap; true means the client handled
        // the URL itself, and the tests then check what it loaded or started.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, target));
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        // try-with-resources closes the asset stream even when reading throws.
        try (java.io.InputStream s = in) {
            return s.readAllBytes();
        }
    }

    @Test
    public void firstRunGoesThroughTheGuideAndTheTutorialToTheMainScreen() throws Exception {
        Intent next = welcome();
        // With no "is_first" preference stored, the welcome screen opens the guide.
        assertEquals(SplashActivityOne.class.getName(), next.getComponent().getClassName());

        SplashActivityOne guide = Robolectric.buildActivity(SplashActivityOne.class, next).setup().get();
        ViewPager pages = guide.findViewById(R.id.viewpager);
        assertEquals(4, pages.getAdapter().getCount());
        View start = guide.findViewById(R.id.button);
        // Checks pages 0 to 2 with the start button hidden, moving one page on after each check;
        // only after reaching page 3 is it expected to be visible.
        for (int i = 1; i < 4; i++) {
            assertEquals(View.INVISIBLE, start.getVisibility());
            pages.setCurrentItem(i);
        }
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        // Pressing start records that the first run is over, which is what the later-start test
        // relies on.
        assertTrue(PrefUtil.getBoolean2(app, "is_first", false));
        next = shadowOf(guide).getNextStartedActivity();
        assertEquals(AdviceWebtutorialActivity.class.getName(), next.getComponent().getClassName());

        AdviceWebtutorialActivity tutorial = Robolectric.buildActivity(AdviceWebtutorialActivity.class, next).setup().get();
        WebView web = tutorial.findViewById(R.id.advice_webView_tutorial);
        assertEquals("file:///android_asset/guide-en/start.html", shadowOf(web).getLastLoadedUrl());
        tapLink(web);
        // The first link led from start.html to new.html inside the same WebView.
        assertEquals("file:///android_asset/guide-en/new.html", shadowOf(web).getLastLoadedUrl());
        // The link on new.html leaves the tutorial: it finishes and starts the main screen.
        tapLink(web);
        assertTrue(tutorial.isFinishing());
        next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The main screen opens with its films tab selected.
        assertTrue(main.findViewById(R.id.MainActivity_Films).isSelected());
    }

    @Test
    public void aLaterStartGoesStraightToTheMainScreen() {
        // Set before launch, so welcome() skips the guide and the tutorial.
        PrefUtil.putBoolean(app, "is_first", true);
        assertEquals(MainActivity.class.getName(), welcome().getComponent().getClassName());
    }

    @Test
    public void startUploadsTheLogsWrittenWhileTheAppRan() throws Exception {
        // The serial number names the uploaded files, e.g. "GP0123456789ABCDEF.txt" for the usage
        // log and "merge" plus that name for the clips log.
        PrefUtil.putString(app, "isSNNumber", "GP0123456789ABCDEF");
        SDCardHelper.writeLog("usage-entry");
        SDCardHelper.writeClipsLog("clip-entry");
        // An uncaught exception on any thread goes through the app's crash handler into the error log.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash-entry");
        });
        crashing.start();
        // join waits until the thread has died, so the crash handler has run before the error file
        // is checked.
        crashing.join();
        File logDir = new File(app.getLogPath());
        assertTrue(new File(logDir, "errorLogTxt.txt").isFile());

        welcome();
        File logs = new File(server.root(), "logs");
        File errors = new File(server.root(), "errors");
        // Done means two files under logs (usage and clips), one under errors (the crash) and
        // nothing left in the local log folder.
        waitUntil(() -> logs.list() != null && logs.list().length == 2 && errors.list() != null
                && errors.list().length == 1 && logDir.list().length == 0);
        StringBuilder sent = new StringBuilder();
        // Joining name and content makes one contains check prove both which file arrived and what
        // it held.
        for (File f : logs.listFiles()) {
            sent.append(f.getName()).append(':').append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        assertTrue(sent.toString(), sent.toString().contains("GP0123456789ABCDEF.txt:usage-entry"));
        assertTrue(sent.toString(), sent.toString().contains("mergeGP0123456789ABCDEF.txt:clip-entry"));
        String crash = new String(Files.readAllBytes(errors.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(crash.contains("crash-entry"));
        // The local usage log is gone once it has been sent.
        assertFalse(new File(logDir, "logTxt.txt").exists());
    }

    @Test
    public void aLogLeftByAFailedUploadIsSentBeforeTheNewOne() throws Exception {
        PrefUtil.putString(app, "isSNNumber", "GP0123456789ABCDEF");
        File logDir = new File(app.getLogPath());
        logDir.mkdirs();
        // A file already named after the serial number is what a failed upload leaves behind.
        File pending = new File(logDir, "GP0123456789ABCDEF.txt");
        Files.write(pending.toPath(), "old-entry".getBytes(StandardCharsets.UTF_8));
        SDCardHelper.writeLog("new-entry");

        File logs = new File(server.root(), "logs");
        welcome();
        // The first launch sends only the pending file; one file on the server and the pending
        // file deleted, while "new-entry" waits locally.
        waitUntil(() -> logs.list() != null && logs.list().length == 1 && !pending.exists());
        welcome();
        // The second launch sends the new log, bringing the server to two files and emptying the
        // log folder.
        waitUntil(() -> logs.list().length == 2 && logDir.list().length == 0);
        StringBuilder sent = new StringBuilder();
        for (File f : logs.listFiles()) {
            sent.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).append(';');
        }
        assertTrue(sent.toString(), sent.toString().contains("old-entry") && sent.toString().contains("new-entry"));
    }
}
