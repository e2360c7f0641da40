/*
 * Exercises several screens: renaming the device, the audio recorder, the camera, the QR scanner
 * with serial entry, and the new-functions purchase rows, with ShadowVideoRecorder replacing the
 * video recorder. Before each test the app gets camera, audio, location and storage permissions
 * and BLE support, binds its service and connects to a GopDevice, waiting until its serial is
 * read; the device is closed after. surfaceCreated fires the fake surface callbacks the camera
 * screens wait for, while qrFrame and showToCamera feed a generated QR image through the scanner's
 * camera preview callback. Tests needing the server start an ApiServer in a temporary folder and
 * stop it in finally.
 */
package com.selbefen.go_play.activity;

// Rename, recorder, camera, QR scan, serial entry, new functions.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.service.BleServiceBinding;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.standin.ShadowVideoRecorder;
import com.selbefen.go_play.stubs.server.ApiServer;
import com.selbefen.go_play.util.AppUtil;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVideoRecorder.class)
public class ScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MyApplication app;
    private GopDevice device;

    @Before
    public void connect() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Marks the BLE system feature present for code that checks it before using Bluetooth.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        device = new GopDevice("GoP-abc");
        BleServiceBinding.bind(app);
        assertTrue(app.getBluetoothLeService().connect(device.address()));
        // Waiting for the serial as well as the link means the device's answers have reached the
        // app before any screen opens.
        assertTrue(GopDevice.await(() -> app.isGoPlayConnected()
                && !app.getGoPlayDevice().getSerialNumber().isEmpty(), 15000));
    }

    @After
    public void close() {
        device.close();
    }

    /**
     * Robolectric's fake holder does not call its callbacks by itself; this calls surfaceCreated
     * on each registered callback, as a real surface would once ready.
     */
    private static void surfaceCreated(Activity a, int id) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(id)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
    }

    /**
     * The new name is sent with the GoP- prefix in two commands; after the restart command the
     * device comes back under the new name and the app reconnects.
     */
    @Test
    public void renameReachesTheDeviceAndTheAppReconnectsAfterItsRestart() {
        NameSetActivity a = Robolectric.buildActivity(NameSetActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_device_name)).setText("kitchen");
        a.findViewById(R.id.set_finish).performClick();
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // save
        assertTrue(GopDevice.await(() -> device.received().contains("02?209=GoP-kitchen")
                && device.received().contains("02?208=GoP-kitchen"), 5000));
        // A second dialog follows the save, offering a restart.
        assertTrue(GopDevice.await(() -> ShadowDialog.getLatestDialog().isShowing(), 5000));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // restart now
        assertTrue(GopDevice.await(() -> device.received().contains("01?108=1"), 5000));
        // the service retries 10 s after the link drops: let the app's clock run with the wait
        assertTrue(GopDevice.await(() -> {
            // Each poll advances the main looper's clock 500 ms, so the 10 s retry fires after
            // about 20 polls, well inside the 30 s limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return "GoP-kitchen".equals(device.name()) && app.isGoPlayConnected();
        }, 30000));
    }

    /**
     * Inserting into the Editable goes through the field's input checks as typing would; the space
     * is dropped and the refusal toast shown.
     */
    @Test
    public void aNameWithASpaceIsRefused() {
        NameSetActivity a = Robolectric.buildActivity(NameSetActivity.class).setup().get();
        EditText name = a.findViewById(R.id.et_device_name);
        name.setText("ab");
        name.getText().insert(1, " "); // typed
        assertEquals(app.getString(R.string.device_write_string), ShadowToast.getTextOfLatestToast());
        assertEquals("ab", name.getText().toString());
    }

    @Test
    public void aCharacterRefusedInTheMiddleIsTheOneTyped() {
        NameSetActivity a = Robolectric.buildActivity(NameSetActivity.class).setup().get();
        EditText name = a.findViewById(R.id.et_device_name);
        name.setText("abcdefg");
        name.setSelection(3);
        // Seven characters plus one is one past the limit, so the x is dropped and the text stays
        // "abcdefg".
        name.getText().insert(3, "x"); // typed at the cursor, one past the limit
        assertEquals(app.getString(R.string.device_write_len), ShadowToast.getTextOfLatestToast());
        assertEquals("abcdefg", name.getText().toString());
        name.setText("abc");
        name.setSelection(1);
        // A Chinese character is refused with its own toast, separate from the length one.
        name.getText().insert(1, "中"); // typed at the cursor
        assertEquals(app.getString(R.string.device_write_cn), ShadowToast.getTextOfLatestToast());
        assertEquals("abc", name.getText().toString());
    }

    @Test
    public void recorderStartAndStopMakeADeviceRecordingAndItsInf() {
        // The shoot button starts recording on both the device and the app.
        ActivityController<RecorderActivity> c = Robolectric.buildActivity(RecorderActivity.class).setup();
        RecorderActivity a = c.get();
        a.findViewById(R.id.activity_recorder_shoot_rb).performClick();
        assertTrue(GopDevice.await(() -> device.isRecording() && app.ismAudioIsRecording(), 5000));
        // the stop is refused before 5 s (timer ticks) of recording; taps within 500 ms are dropped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Lets 500 ms of real time pass; the false result is ignored.
        GopDevice.await(() -> false, 500);
        a.findViewById(R.id.activity_recorder_shoot_rb).performClick();
        assertTrue(GopDevice.await(() -> !device.isRecording(), 5000));
        // The stop leaves the recording among the device's files; the first .wav gives its base
        // name.
        File wav = device.files().stream().map(n -> new File(device.folder(), n)).filter(f -> f.getName().endsWith(".wav")).findFirst().get();
        String base = wav.getName().replace(".wav", "");
        // The app writes the .inf on the phone under the same base name; the assertion message
        // prints it on failure.
        String inf = AppUtil.readFileToString(app.getAudioMaterialPath() + base + ".inf");
        assertTrue(inf, inf.contains(base + ".wav") && inf.contains(device.serial()));
    }

    /**
     * Two seconds into a recording the activity is torn down; three more seconds of clock must not
     * change the shown time.
     */
    @Test
    public void leavingTheRecorderWhileItRecordsStopsItsTimer() {
        ActivityController<RecorderActivity> c = Robolectric.buildActivity(RecorderActivity.class).setup();
        RecorderActivity a = c.get();
        a.findViewById(R.id.activity_recorder_shoot_rb).performClick();
        assertTrue(GopDevice.await(() -> device.isRecording() && app.ismAudioIsRecording(), 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        c.pause().stop().destroy();
        TextView time = a.findViewById(R.id.activity_recorder_time);
        String shown = time.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, time.getText().toString());
    }

    /**
     * A shot of about a second must leave one mp4 and an .inf pairing it with a device track of
     * the same base name.
     */
    @Test
    public void cameraShootWritesAVideoMaterialWithItsInf() {
        ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity a = c.get();
        surfaceCreated(a, R.id.camera_preview);
        a.findViewById(R.id.camera_record).performClick();
        assertTrue(GopDevice.await(() -> device.isRecording() && app.isVideoRecording(), 5000));
        // Recording for a second of real time makes videoDuration reach 1000 ms.
        GopDevice.await(() -> false, 1000);
        a.findViewById(R.id.camera_record).performClick();
        assertTrue(GopDevice.await(() -> !device.isRecording(), 5000));
        assertFalse(app.isVideoRecording());

        File[] mp4 = new File(app.getMaterialPath()).listFiles((d, n) -> n.endsWith(".mp4"));
        assertEquals(1, mp4.length);
        // More than 100 bytes: a real file was written, not just an empty one.
        assertTrue(mp4[0].length() > 100);
        String base = mp4[0].getName().replace(".mp4", "");
        JsonObject inf = JsonParser.parseString(AppUtil.readFileToString(app.getMaterialPath() + base + ".inf")).getAsJsonObject();
        JsonObject audio = inf.getAsJsonArray("audioInfo").get(0).getAsJsonObject();
        assertEquals(base + ".wav", audio.get("fileName").getAsString());
        assertEquals(device.serial(), audio.get("deviceAddress").getAsString());
        // The track named in the .inf is also on the device.
        assertTrue(device.files().contains(base + ".wav"));
        assertTrue(Long.parseLong(inf.get("videoDuration").getAsString()) >= 1000);
    }

    /** A preview frame (NV21, luminance first) holding a QR code of text. */
    private static byte[] qrFrame(String text, int w, int h) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
        // NV21 holds w*h luminance bytes then half as many chroma bytes, e.g. 640x480 gives 307200
        // + 153600 = 460800.
        byte[] frame = new byte[w * h * 3 / 2];
        // Only the luminance plane is filled: dark modules 0, light ones 255; the chroma bytes
        // stay 0.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) frame[y * w + x] = (byte) (m.get(x, y) ? 0 : 255);
        return frame;
    }

    /** The camera the scanner opened, with a frame of the given text (or none) delivered to it. */
    private static void showToCamera(MipcaActivityCapture scanner, String text) throws Exception {
        // The scanner keeps its camera in a private field, read by reflection.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // With no text a blank frame of the preview size is sent, which holds no code.
        shadowOf(camera).invokePreviewCallback(text == null ? new byte[size.width * size.height * 3 / 2]
                : qrFrame(text, size.width, size.height));
    }

    /**
     * The entry screen starts the scanner for a result; the scanner's result is then handed back
     * by hand, as Robolectric does not pass it between the two.
     */
    @Test
    public void theScannerReturnsTheSerialToTheSerialEntryScreen() throws Exception {
        ActivityController<FirstGetSerialNumberActivity> entryController = Robolectric.buildActivity(FirstGetSerialNumberActivity.class).setup();
        FirstGetSerialNumberActivity entry = entryController.get();
        entry.findViewById(R.id.iv_saoyisao).performClick();
        Intent started = shadowOf(entry).getNextStartedActivityForResult().intent;
        assertEquals(MipcaActivityCapture.class.getName(), started.getComponent().getClassName());
        MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, started).setup().get();
        // With a calling activity the scanner sets a result instead of starting login, the path
        // the last scanner test takes.
        shadowOf(scanner).setCallingActivity(entry.getComponentName());
        surfaceCreated(scanner, R.id.capture_preview);
        String sn = device.serial();
        showToCamera(scanner, null); // no code in view: keeps scanning
        // The blank frame leaves the scanner open and scanning.
        assertFalse(scanner.isFinishing());
        showToCamera(scanner, sn);

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(sn, shadowOf(scanner).getResultIntent().getStringExtra("result"));
        // Delivers the scanner's result to the entry screen, which puts the serial in its field.
        shadowOf(entry).receiveResult(started, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals(sn, ((EditText) entry.findViewById(R.id.activity_first_get_serial_number_et)).getText().toString());
    }

    @Test
    public void aScannedCodeLongerThanASerialIsRefused() {
        FirstGetSerialNumberActivity entry = Robolectric.buildActivity(FirstGetSerialNumberActivity.class).setup().get();
        entry.findViewById(R.id.iv_saoyisao).performClick();
        Intent started = shadowOf(entry).getNextStartedActivityForResult().intent;
        // The serial with two extra characters is too long: the field stays empty and the serial
        // toast shows.
        shadowOf(entry).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("result", device.serial() + "00"));
        assertEquals("", ((EditText) entry.findViewById(R.id.activity_first_get_serial_number_et)).getText().toString());
        assertEquals(app.getString(R.string.device_write_SN), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Without a caller the scanner starts LoginActivity and passes the scanned text as "result".
     */
    @Test
    public void aScanStartedWithoutACallerHandsTheSerialToLogin() throws Exception {
        MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class).setup().get();
        surfaceCreated(scanner, R.id.capture_preview);
        showToCamera(scanner, device.serial());
        Intent login = shadowOf(scanner).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(device.serial(), login.getStringExtra("result"));
    }

    @Test
    public void serialEntryActivatesTheDeviceOnTheServer() throws Exception {
        ApiServer server = ApiServer.start(folder.newFolder("server"));
        try {
            FirstGetSerialNumberActivity a = Robolectric.buildActivity(FirstGetSerialNumberActivity.class).setup().get();
            ((EditText) a.findViewById(R.id.activity_first_get_serial_number_et)).setText(device.serial());
            a.findViewById(R.id.activity_first_get_serial_number_btn).performClick();
            assertTrue(GopDevice.await(() -> {
                // deviceOf can throw while the activation is in flight; that counts as not yet
                // activated.
                try { return server.deviceOf(device.serial()) != null; } catch (Exception e) { return false; }
            }, 10000));
            // After the activation the screen moves on to another activity.
            assertTrue(GopDevice.await(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aShortSerialIsNotSent() {
        FirstGetSerialNumberActivity a = Robolectric.buildActivity(FirstGetSerialNumberActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.activity_first_get_serial_number_et)).setText("GP123");
        a.findViewById(R.id.activity_first_get_serial_number_btn).performClick();
        // "GP123" is too short, so the screen shows its toast instead of sending.
        assertEquals(app.getString(R.string.firset_get_serial_number_txt4), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bothPurchaseRowsOpenTheCompleteScreenAndGrantNothing() {
        NewFunctionActivity a = Robolectric.buildActivity(NewFunctionActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listview);
        // Lays out the list's rows so getChildAt returns views.
        shadowOf(list).populateItems();
        // The row itself is clicked first, then its three-month and one-year options, each of
        // which starts BuyCompleteActivity.
        list.getChildAt(0).findViewById(R.id.rl_newfunction).performClick();
        list.getChildAt(0).findViewById(R.id.rl_sanyue).performClick();
        assertEquals(BuyCompleteActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        list.getChildAt(0).findViewById(R.id.rl_yinian).performClick();
        assertEquals(BuyCompleteActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // No key in the "Setting" preferences mentions "buy" in any case, so neither tap recorded
        // a purchase.
        assertTrue(app.getSharedPreferences("Setting", 0).getAll().keySet().stream().noneMatch(k -> k.toLowerCase().contains("buy")));
    }
}
