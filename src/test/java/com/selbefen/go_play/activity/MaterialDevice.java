package com.selbefen.go_play.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import com.selbefen.go_play.R;

import com.selbefen.go_play.TestMedia;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.AppConfig;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.service.BleServiceBinding;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.PrefUtil;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** The stand-in device as the material screens meet it: connected, its serial read, its Wi-Fi FTP the app's. */
final class MaterialDevice {
    private MaterialDevice() {
    }

    /** Connects a new GoP-abc; close it and clear the FTP address after the test. */
    static GopDevice connect(MyApplication app) {
        GopDevice device = new GopDevice("GoP-abc");
        System.setProperty(DownloadManager.FTP_ADDRESS_PROPERTY, device.ftpHost());
        BleServiceBinding.bind(app);
        TestMedia.bindMusic(app);
        assertTrue(app.getBluetoothLeService().connect(device.address()));
        assertTrue(GopDevice.await(app::isGoPlayConnected, 15000));
        BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam310);
        assertTrue(GopDevice.await(() -> !app.getGoPlayDevice().getSerialNumber().isEmpty(), 5000));
        // The app's queries after the connection end with 02?225; the screens read their answers.
        assertTrue(GopDevice.await(() -> device.received().stream().filter("02?225=0"::equals).count() == 1, 5000));
        PrefUtil.putString(app, "BLE_Name", "GoP-abc");
        AppConfig.materialDialogShown = false;
        // The phone has 2 GB free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        return device;
    }

    /** A recording made on the device, known to the phone by its .inf only. */
    static File recording(MyApplication app, GopDevice device, String base, long time) {
        device.addRecording(base, 2);
        File inf = new File(app.getAudioMaterialPath() + base + ".inf");
        FileUtils.writeFile(inf.getPath(), "{\"deviceAddress\":\"" + device.serial() + "\",\"bleName\":\"GoP-abc\",\"fileName\":\""
                + base + ".wav\",\"time\":" + time + ",\"duration\":2}");
        // The list's date and order come from the .inf file's own time.
        inf.setLastModified(time);
        return inf;
    }

    /** A 3 s phone video whose sound track the device recorded as track. */
    static File video(MyApplication app, GopDevice device, String base, String track) throws Exception {
        File mp4 = TestMedia.mp4(new File(app.getMaterialPath() + base + ".mp4"), 3, (short) 0);
        FileUtils.writeFile(app.getMaterialPath() + base + ".inf", "{\"recordTime\":\"0\",\"audioInfo\":[{\"deviceAddress\":\""
                + device.serial() + "\",\"bleName\":\"GoP-abc\",\"fileName\":\"" + track + "\",\"MT4Time\":0}]}");
        return mp4;
    }

    /**
     * Waits for a fetch to end (01?119=1, the access point closed, the summary gone), then checks
     * that each of the local files came whole (2 s recordings) and once, that the device was told
     * once to delete each, and that the summary read them all fetched and none failed.
     */
    static void assertFetchedOnce(MyApplication app, GopDevice device, File... local) throws Exception {
        TestMedia.await(() -> received(device, "01?119=1") == 1);
        Dialog result = ShadowDialog.getLatestDialog();
        TestMedia.await(() -> !device.isApOpen() && !result.isShowing());
        assertEquals(1, received(device, "01?118=1"));
        for (File file : local) {
            assertEquals(2 * 16000 + 44, file.length());
            assertEquals(file.getName(), 1, received(device, "01?106=" + file.getName().replace(".wav", "")));
        }
        assertEquals(local.length, device.received().stream().filter(c -> c.startsWith("01?106=")).count());
        assertTrue(device.files().isEmpty());
        Dialog summary = ShadowDialog.getLatestDialog();
        assertEquals(String.format(app.getString(R.string.MaterialVideoActivity_text_count), local.length),
                ((TextView) summary.findViewById(R.id.MaterialVideoActivity_text_count)).getText().toString());
        assertEquals(String.format(app.getString(R.string.MaterialVideoActivity_text_count_fail), 0),
                ((TextView) summary.findViewById(R.id.MaterialVideoActivity_text_count_fail)).getText().toString());
    }

    static long received(GopDevice device, String command) {
        return device.received().stream().filter(command::equals).count();
    }

    /** Confirms the fetch prompt once it shows. */
    static void confirmFetch() throws Exception {
        TestMedia.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
    }

    /** Waits for the summary of a fetch that failed, and for it to close. */
    static void awaitFailedFetch() throws Exception {
        TestMedia.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.MaterialVideoActivity_text_count_fail) != null);
        Dialog failed = ShadowDialog.getLatestDialog();
        TestMedia.await(() -> !failed.isShowing());
    }
}
