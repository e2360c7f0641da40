/*
 * Exercises MainActivity under Robolectric with an ApiServer and a GopDevice named "GoP-abc" made
 * fresh for each test. The tests set the device's firmware, battery and recordings and read the
 * commands it has received. setUp binds the BLE service to the application before any activity is
 * built, and tearDown closes the device and then the server. Most tests build the activity through
 * main(), which grants all five permissions first; aDeniedPermissionShowsItsDialog builds it
 * without them to see the request. Helpers find the fragment shown in the content container, take
 * the next started intent, and select the device in the picker dialog, and waits poll for up to 15
 * s.
 */
package com.selbefen.go_play.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.clips.DeviceFragment;
import com.selbefen.go_play.clips.FilmsFragment;
import com.selbefen.go_play.clips.MaterialVideoFragment;
import com.selbefen.go_play.clips.PersonFragment;
import com.selbefen.go_play.download.DownloadService;
import com.selbefen.go_play.service.BleServiceBinding;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.standin.MediaFiles;
import com.selbefen.go_play.stubs.server.ApiServer;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The main screen: its tabs, the Device tab, Shoot, the badge, permissions, app update and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Granted together before setup in main(), so no permission request interrupts a test;
     * aDeniedPermissionShowsItsDialog grants none.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiServer server;
    private MyApplication app;
    private GopDevice device;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(folder.newFolder("server"));
        app = (MyApplication) RuntimeEnvironment.getApplication();
        device = new GopDevice("GoP-abc");
        BleServiceBinding.bind(app);
    }

    @After
    public void tearDown() {
        device.close();
        server.stop();
    }

    /**
     * Fails the test if the condition is still false after 15 s; the BLE round trips here can take
     * several seconds.
     */
    private static void waitUntil(BooleanSupplier done) {
        assertTrue(GopDevice.await(done, 15000));
    }

    private MainActivity main() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the visible fragment hosted in fl_panent_id, the tab content container, or null if
     * none is visible.
     */
    private static Fragment shown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getId() == R.id.fl_panent_id) {
                return f;
            }
        }
        return null;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls see successive
     * launches, and null means nothing more was started.
     */
    private static String started(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Picks the device in the picker the Device tab opened, as a tap on its row does. */
    private void connectFromPicker(MainActivity main) throws InterruptedException {
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Go-Play DeviceList");
        assertNotNull(picker);
        ListView list = picker.getDialog().findViewById(R.id.lv_ble_devices);
        // The picker fills its list from a scan, so the click waits for at least one row.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Passes row 0's child view and item id so the list's item click listener gets the same
        // arguments as a real tap.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // Connection alone is not enough: the serial read back must also match the device's, so
        // later steps see the device's details.
        waitUntil(() -> app.isGoPlayConnected() && device.serial().equals(app.getGoPlayDevice().getSerialNumber()));
    }

    /**
     * Delivers a raw down and up touch pair 50 ms apart instead of performClick, for views that
     * react to touch events.
     */
    private static void touchUp(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void theFourTabsSwitch() {
        MainActivity main = main();
        int[] tabs = {R.id.MainActivity_Device, R.id.MainActivity_Material, R.id.MainActivity_Personal, R.id.MainActivity_Films};
        Class<?>[] shows = {DeviceFragment.class, MaterialVideoFragment.class, PersonFragment.class, FilmsFragment.class};
        // For each tab, e.g. i = 2, clicking Personal must show PersonFragment and leave only
        // Personal selected; idling commits the fragment transaction before the check.
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shows[i], shown(main).getClass());
            for (int tab : tabs) {
                assertEquals(tab == tabs[i], main.findViewById(tab).isSelected());
            }
        }
    }

    @Test
    public void theFilmsAndMaterialTilesOpenTheirLists() {
        MainActivity main = main();
        main.findViewById(R.id.FilmsFragment_pic).performClick();
        assertEquals(FilmsVideoActivity.class.getName(), started(main));
        main.findViewById(R.id.FilmsFragment_audio).performClick();
        assertEquals(FilmsAudioActivity.class.getName(), started(main));
        main.findViewById(R.id.MainActivity_Material).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Material tab reuses the Films tiles' ids, so they are looked up inside that
        // fragment's view; main.findViewById would find the Films tiles again.
        View material = shown(main).getView();
        material.findViewById(R.id.FilmsFragment_pic).performClick();
        assertEquals(MaterialVideoActivity.class.getName(), started(main));
        material.findViewById(R.id.FilmsFragment_audio).performClick();
        assertEquals(MaterialAudioActivity.class.getName(), started(main));
    }

    @Test
    public void theDeviceTabConnectsFollowsFindsAndOpensItsEntries() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.MainActivity_Device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View tab = shown(main).getView();

        // Not connected: an entry first asks for a device.
        Thread.sleep(600);
        tab.findViewById(R.id.rl_editname).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While not connected, an entry opens the device picker and starts no screen.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Go-Play DeviceList"));
        assertEquals(null, started(main));
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Go-Play DeviceList")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // The firmware is set before connecting so the version the app reads is this one, older
        // than the newest it knows.
        device.setFirmware("14.160101");
        Thread.sleep(600);
        touchUp(tab.findViewById(R.id.but_1));
        shadowOf(Looper.getMainLooper()).idle();
        connectFromPicker(main);

        TextView battery = tab.findViewById(R.id.tv_num);
        TextView left = tab.findViewById(R.id.tv_time);
        // Both the battery text and the time-left text fill in only after the connection's first
        // reads, so the test waits for them.
        waitUntil(() -> "80%".equals(battery.getText().toString()) && left.getText().length() > 0);
        assertEquals("GoP-abc", ((TextView) tab.findViewById(R.id.device_last_name)).getText().toString());
        assertTrue(((TextView) tab.findViewById(R.id.tv_shebeihao)).getText().toString().contains(device.firmware()));
        // The device's firmware is older than the newest the app knows: the update badge shows.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.iv_updatedevice).getVisibility());
        // The tab must follow a battery change on the device, here from 80% to 20%.
        device.setBattery(20, false);
        waitUntil(() -> "20%".equals(battery.getText().toString()));

        tab.findViewById(R.id.but_2).performClick();
        assertEquals(main.getString(R.string.device_finding), ShadowToast.getTextOfLatestToast());
        // After the find toast, the device must receive the exact command text "01?109=1".
        waitUntil(() -> device.received().contains("01?109=1"));

        // Now connected, the same entries open their screens instead of the picker.
        tab.findViewById(R.id.rl_editname).performClick();
        assertEquals(NameSetActivity.class.getName(), started(main));
        tab.findViewById(R.id.bt_musicset).performClick();
        assertEquals(RecordingPropertyOne.class.getName(), started(main));
    }

    @Test
    public void shootOpensTheDialogThatLeadsToTheCameraAndTheRecorder() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.MainActivity_Shoot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shoot dialog is registered under an empty tag.
        DialogFragment shoot = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("");
        assertTrue(shoot.getDialog().isShowing());
        shoot.getDialog().findViewById(R.id.shoot_activity_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        connectFromPicker(main);
        waitUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(main).peekNextStartedActivityForResult();
            // peekNextStartedActivityForResult leaves the intent in place, so polling does not
            // consume it before it is CameraActivity.
            return next != null && CameraActivity.class.getName().equals(next.intent.getComponent().getClassName());
        });
        // Drops the camera launch from the started list so the recorder check below sees only the
        // next launch.
        shadowOf(main).getNextStartedActivity();
        // Now connected, the recorder opens straight away.
        main.findViewById(R.id.MainActivity_Shoot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shoot = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("");
        shoot.getDialog().findViewById(R.id.shoot_activity_recorder).performClick();
        assertEquals(RecorderActivity.class.getName(), started(main));
    }

    @Test
    public void theBadgeCountsRecordingsNotYetFetched() throws Exception {
        // The device holds one recording, and the phone holds only its .inf naming R0001.wav with
        // this device's address, so the recording counts as not yet fetched and the badge shows
        // "1".
        File recording = device.addRecording("R0001", 1);
        File inf = new File(app.getAudioMaterialPath(), "R0001.inf");
        Files.write(inf.toPath(), ("{\"fileName\":\"R0001.wav\",\"deviceAddress\":\"" + device.address() + "\"}").getBytes());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity main = controller.setup().get();
        TextView tips = main.findViewById(R.id.tips);
        waitUntil(() -> main.findViewById(R.id.MainActivity_tips).getVisibility() == View.VISIBLE);
        assertEquals("1", tips.getText().toString());

        // Once the recording is on the phone the badge goes.
        File wav = new File(app.getAudioMaterialPath() + device.address() + "/R0001.wav");
        wav.getParentFile().mkdirs();
        Files.copy(recording.toPath(), wav.toPath());
        MediaFiles.register(wav);
        // Cycling the controller back through stop and restart re-runs the activity's start and
        // resume, where the badge is counted again.
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> main.findViewById(R.id.MainActivity_tips).getVisibility() == View.GONE);
    }

    @Test
    public void aDeniedPermissionShowsItsDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // With nothing granted, the first request asks only for fine location.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked.requestedPermissions));
        // -1 is PackageManager.PERMISSION_DENIED, so this delivers a denial for that one
        // permission.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.locate_permission_set),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theAppUpdateDialogInstallsTheDownloadedPackage() throws Exception {
        byte[] apk = "a newer app package".getBytes();
        // The server offers version 9.9.9 with these bytes and release notes, which main() then
        // finds at startup.
        server.placeAppPackage("9.9.9", apk, "Faster clips");
        // The app's one download manager is made in a fresh process; here an earlier test's application may hold it.
        Field held = DownloadService.class.getDeclaredField("downloadManager");
        held.setAccessible(true);
        held.set(null, null);
        MainActivity main = main();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_app_update_btn_ok).performClick();
        Intent[] install = {null};
        waitUntil(() -> {
            // Drains every activity the application started, discarding those that are not
            // ACTION_VIEW until the install intent appears; the one-element array lets the lambda
            // keep it.
            for (Intent next; install[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                install[0] = Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
            }
            return install[0] != null;
        });
        // The install intent must carry the package MIME type, and the saved file must hold
        // exactly the bytes the server sent.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File saved = new File(android.os.Environment.getExternalStorageDirectory(), "Download/acme_go-play_9.9.9.apk");
        assertTrue(Arrays.equals(apk, Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void doubleBackExitsAndDropsTheLogs() throws Exception {
        MainActivity main = main();
        app.getBluetoothLeService().connect(device.address());
        // Connected once the app has written its first command to the device.
        waitUntil(() -> app.isGoPlayConnected() && !device.received().isEmpty());
        // Writes a log entry so the log directory exists before exiting.
        SDCardHelper.writeLog("usage-entry");
        File logDir = new File(app.getLogPath());
        // The first back press only shows the exit toast; the second finishes the activity,
        // deletes the log directory and sends "01?119=1" to the device.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(logDir.exists());
        waitUntil(() -> device.received().contains("01?119=1"));
    }
}
