/*
 * Robolectric tests that drive the firmware update screens against a local ApiServer that holds
 * the package, and a GopDevice reached over Bluetooth LE and FTP. setUp makes the app expect the
 * package's md5 and points the FTP address at the device. It then binds the Bluetooth service and
 * waits until the device is connected and reports firmware 14.170101. Most tests enter through
 * openAndDownload and then follow one path: a full install, a rejected package, or a download cut
 * by pausing. Two tests open the updating screen directly instead.
 */
package com.selbefen.go_play.activity;

// Firmware update from the device screen's "newer" entry: check, download (md5),
// Wi-Fi join, FTP upload, upgrade, complete screen.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.service.BleServiceBinding;
import com.selbefen.go_play.service.BluetoothLeService;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.stubs.server.ApiServer;
import com.selbefen.go_play.util.PrefUtil;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MyApplication app;
    private GopDevice device;
    private ApiServer server;
    private File served;
    private ActivityController<DeviceUpdateActivity> controller;
    /**
     * These bytes are the package the server serves; setUp writes their md5 into the app, so a
     * download of them passes the check.
     */
    private final byte[] firmware = "GoP firmware 14.170322".getBytes();

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = ApiServer.start(folder.newFolder("server"));
        // The app is built for one firmware package and holds its md5; the test's package stands in
        // for that one.
        Field md5 = MyApplication.class.getDeclaredField("Device_New_Version_Md5");
        md5.setAccessible(true);
        // %032x pads the unsigned digest to 32 hex digits, so a digest that starts with zero bytes
        // still gives a full-length string.
        md5.set(app, String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(firmware))));
        // served keeps the path of the package on the server, so a test can overwrite the file
        // after the check and before the download.
        served = server.placeFirmware(app.getDevice_New_Version(), firmware, "Faster sync/Longer battery/Fixes", "Faster sync/Longer battery/Fixes");
        device = new GopDevice("GoP-abc");
        device.setFirmware("14.170101");
        // System properties outlive a test, so this one is cleared in tearDown.
        System.setProperty(DownloadManager.FTP_ADDRESS_PROPERTY, device.ftpHost());
        BleServiceBinding.bind(app);
        assertTrue(app.getBluetoothLeService().connect(device.address()));
        // setUp returns only once the app sees both the connection and the device's firmware
        // version; the 15 s bound makes a device that never answers fail the setup.
        assertTrue(GopDevice.await(() -> app.isGoPlayConnected() && "14.170101".equals(app.getGoPlayDevice().getFirmwareVersion()), 15000));
    }

    @After
    public void tearDown() {
        System.clearProperty(DownloadManager.FTP_ADDRESS_PROPERTY);
        device.close();
        server.stop();
    }

    /**
     * Lets the action taken before the download throw checked exceptions, such as the IOException
     * of Files.write.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Opens the update screen, waits for the server's check, then (after the step) taps download. */
    private DeviceUpdateActivity openAndDownload(Step beforeDownload) throws Exception {
        controller = Robolectric.buildActivity(DeviceUpdateActivity.class).setup();
        DeviceUpdateActivity a = controller.get();
        assertTrue(GopDevice.await(() -> ((TextView) a.findViewById(R.id.device_update_content_1)).getText().toString().equals("Faster sync"), 10000));
        // only the 311 reply is the version, not the Wi-Fi info (305) that follows it
        assertEquals(a.getString(R.string.device_update_text_2) + "14.170101",
                ((TextView) a.findViewById(R.id.device_update_version)).getText().toString());
        // the screen's own battery query (306, then 307) is answered first, as on a phone
        assertTrue(GopDevice.await(() -> Collections.frequency(device.received(), "03?307") == 2, 5000));
        // Idling runs the replies already posted to the main thread before the step and the tap.
        shadowOf(Looper.getMainLooper()).idle();
        beforeDownload.run();
        a.findViewById(R.id.download_btn).performClick();
        return a;
    }

    @Test
    public void aNewerFirmwareIsDownloadedSentOverTheDeviceWifiAndInstalled() throws Exception {
        DeviceUpdateActivity a = openAndDownload(() -> { });
        // The update screen starts the updating screen for a result, and later learns the outcome
        // through receiveResult.
        assertTrue(GopDevice.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 15000));
        Intent updating = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(DeviceUpdatingActivity.class.getName(), updating.getComponent().getClassName());

        // Empties the record of started screens, so what the updating screen starts is read
        // without earlier entries.
        shadowOf(app).clearNextStartedActivities();
        DeviceUpdatingActivity u = Robolectric.buildActivity(DeviceUpdatingActivity.class, updating).setup().get();
        assertTrue(GopDevice.await(() -> device.received().contains("01?118=1"), 5000));
        // the upload starts 2 s (on the app's clock) after the phone has joined the device's Wi-Fi
        assertTrue(GopDevice.await(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        // idleFor moves the looper clock 2 s forward at once, so the delayed upload runs without a
        // real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(GopDevice.await(() -> shadowOf(u).peekNextStartedActivity() != null, 30000));
        assertTrue(device.received().containsAll(Arrays.asList("03?313", "01?104=1")));
        assertEquals(DeviceUpdateCompleteActivity.class.getName(), shadowOf(u).getNextStartedActivity().getComponent().getClassName());
        // The updating screen ends with result code 3, and passing that code back to the update
        // screen must finish it too.
        assertEquals(3, shadowOf(u).getResultCode());
        assertTrue(u.isFinishing());
        shadowOf(a).receiveResult(updating, 3, null);
        assertTrue(a.isFinishing());
        assertEquals(app.getDevice_New_Version(), device.firmware());
    }

    @Test
    public void aPackageWhoseMd5DiffersIsNotSent() throws Exception {
        // Overwriting the served file after the check makes the downloaded bytes differ from the
        // md5 set in setUp.
        DeviceUpdateActivity a = openAndDownload(() -> Files.write(served.toPath(), "another package".getBytes()));
        assertTrue(GopDevice.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dismiss) != null, 15000));
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
        assertTrue(device.received().stream().noneMatch(c -> c.startsWith("01?118")));
    }

    @Test
    public void aDownloadStoppedByLeavingTheScreenGivesTheButtonBackAndBackClosesIt() throws Exception {
        DeviceUpdateActivity a = openAndDownload(() -> { });
        // the screen pauses as the download starts (its onPause stops the downloads)
        controller.pause().resume();
        View button = a.findViewById(R.id.device_update_layout_rl_download);
        // The download button returns only once the stopped download has been handled, hence the
        // wait.
        assertTrue(GopDevice.await(() -> button.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, a.findViewById(R.id.device_update_layout_rl_download_progressbar).getVisibility());
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void theUpdatingScreenOpenedBeforeTheDeviceConnectsOpensItsWifiOnceItConnects() throws Exception {
        // The service is taken down before the updating screen exists, so the screen starts with
        // no connection.
        BluetoothLeService service = app.getBluetoothLeService();
        service.userDisconnected = true;
        service.disconnect();
        service.close();
        assertTrue(GopDevice.await(() -> !device.isConnected() && !app.isGoPlayConnected(), 3000));
        Intent updating = new Intent(app, DeviceUpdatingActivity.class).putExtra("mUpgradePackageFile", served.getPath());
        Robolectric.buildActivity(DeviceUpdatingActivity.class, updating).setup();

        // The same service reconnects; the screen must then have the device open its access point
        // and show the join-Wi-Fi message.
        assertTrue(service.connect(device.address()));
        assertTrue(GopDevice.await(() -> device.isApOpen() && ShadowDialog.getLatestDialog() != null, 15000));
        assertEquals(app.getString(R.string.go_play_ap_connect_wifi),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_tips)).getText().toString());
    }

    @Test
    public void aPhoneAlreadyOnTheDeviceWifiUploadsThePackageOnce() throws Exception {
        // Before the updating screen opens, the phone reports the device's SSID as its current
        // network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(device.ssid());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Intent updating = new Intent(app, DeviceUpdatingActivity.class).putExtra("mUpgradePackageFile", served.getPath());
        Robolectric.buildActivity(DeviceUpdatingActivity.class, updating).setup();
        assertTrue(GopDevice.await(() -> device.isApOpen() && !ShadowDialog.getLatestDialog().isShowing(), 5000));
        // the phone's Wi-Fi then reconnects to the same network
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(GopDevice.await(() -> PrefUtil.getInt2(app, "DUNUM", 0) > 0, 5000));
        // The condition never holds, so this only lets one more second pass, giving a second
        // upload time to start; its result is ignored.
        GopDevice.await(() -> false, 1000);
        assertEquals(1, PrefUtil.getInt2(app, "DUNUM", 0)); // upload starts
    }
}
