package com.selbefen.go_play.activity;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.selbefen.go_play.TestMedia;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.AppConfig;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.service.BleServiceBinding;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.PrefUtil;

import org.robolectric.shadows.ShadowStatFs;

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
        assertTrue(app.getBluetoothLeService().connect("C0:DE:00:00:00:01"));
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
}
