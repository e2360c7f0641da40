/*
 * Drives the video material screen against a GopDevice that MaterialDevice.connect sets up before
 * each test, with the device closed and its FTP address property cleared after. Each test seeds
 * phone videos, their .inf records and device recordings through MaterialDevice, opens the screen
 * with open(), then acts on the list, its dialogs or a row's popup. The fetch tests finish in
 * MaterialDevice.assertFetchedOnce, which checks each file's size, one delete per file and the
 * summary counts. The other tests check the intent sent to the editor and the deletion of a video.
 */
package com.selbefen.go_play.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.TestMedia;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.VideoDetailsBean;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.standin.GopDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Video materials: list, fetch the recorded tracks, open one in the editor, delete one. */
@RunWith(RobolectricTestRunner.class)
public class MaterialVideoActivityTest {
    /**
     * The application the Robolectric runner built; connect() and every MaterialDevice helper work
     * on it.
     */
    private MyApplication app;
    private GopDevice device;
    /**
     * Cached serial of the device: fetched tracks land in a folder named after it under both
     * material paths, and the editor gets it as the video's sn.
     */
    private String sn;

    /**
     * Runs the whole MaterialDevice.connect sequence before each test: bind, connect, read the
     * serial, wait for the app's after-connection queries, and register 2 GB free, so every test
     * starts from a connected, idle screen state.
     */
    @Before
    public void connectTheDevice() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        device = MaterialDevice.connect(app);
        sn = device.serial();
    }

    /**
     * Clearing the property matters because connect set it JVM-wide, and a later test class would
     * otherwise fetch from this closed device's FTP host.
     */
    @After
    public void closeDevice() {
        device.close();
        System.clearProperty(DownloadManager.FTP_ADDRESS_PROPERTY);
    }

    /**
     * setup() runs the activity to resumed, but the list's adapter is set later, so the wait keeps
     * tests from reading a list that is still empty.
     */
    private ListView open() throws Exception {
        MaterialVideoActivity activity = Robolectric.buildActivity(MaterialVideoActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.FileVideoActivity_listView);
        TestMedia.await(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Counts commands equal to the whole string, so "01?106=A" does not also match "01?106=AB".
     */
    private long received(String command) {
        return MaterialDevice.received(device, command);
    }

    /**
     * Two videos whose tracks are on the device plus two recordings known only by their .inf: one
     * confirmed fetch must bring all four files.
     */
    @Test
    public void fetchesTheTracksOfTwoVideosThenTwoRecordingsEachOnceAndTheDeviceDeletesThem() throws Exception {
        device.addRecording("20260101_100000", 2);
        MaterialDevice.video(app, device, "V1", "20260101_100000.wav");
        device.addRecording("20260101_110000", 2);
        MaterialDevice.video(app, device, "V2", "20260101_110000.wav");
        MaterialDevice.recording(app, device, "20260102_100000", 1_700_000_000_000L);
        MaterialDevice.recording(app, device, "20260102_110000", 1_700_000_100_000L);
        open();
        // Opening with tracks pending on the device shows the fetch prompt by the time the adapter
        // is set, so it is clicked without a wait; the negative button is the one that confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();

        // Video tracks go under the video material path and recordings under the audio material
        // path, each in a folder named after the serial.
        String tracks = app.getMaterialPath() + sn + "/", recordings = app.getAudioMaterialPath() + sn + "/";
        MaterialDevice.assertFetchedOnce(app, device, new File(tracks + "20260101_100000.wav"),
                new File(tracks + "20260101_110000.wav"), new File(recordings + "20260102_100000.wav"),
                new File(recordings + "20260102_110000.wav"));
    }

    /**
     * Three rounds on one list: a tap while disconnected, a confirmed fetch that fails because
     * V1's track is missing, then a retry after the track appears.
     */
    @Test
    public void aTapWhileTheDeviceIsAwaySaysSoAndAFailedFetchTappedAgainFetchesEachFileOnce() throws Exception {
        // Disconnecting before the screen opens makes the first item tap take the not-connected
        // branch and show the disconnect toast.
        app.getBluetoothLeService().disconnect();
        assertTrue(GopDevice.await(() -> !app.isGoPlayConnected(), 5000));
        MaterialDevice.video(app, device, "V1", "20260101_100000.wav");
        MaterialDevice.recording(app, device, "20260102_100000", 1_700_000_000_000L);
        // An older video whose record names no track.
        TestMedia.mp4(new File(app.getMaterialPath() + "V0.mp4"), 3, (short) 0).setLastModified(1_700_000_000_000L);
        // V0's record has no audioInfo, so it names no track to fetch; the taps at position 0
        // expect V1's track, so V1 must sort ahead of the older V0.
        Files.write(new File(app.getMaterialPath() + "V0.inf").toPath(), "{\"recordTime\":\"0\"}".getBytes());
        ListView list = open();
        list.performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.ble_disconnect), ShadowToast.getTextOfLatestToast());

        assertTrue(app.getBluetoothLeService().connect(device.address()));
        // The app's queries after a connection end with 02?225=0, so a count of 2 means the second
        // connection's queries are done too.
        assertTrue(GopDevice.await(() -> received("02?225=0") == 2, 15000));
        list.performItemClick(null, 0, 0);
        // confirmFetch waits for a dialog with a negative button before clicking it, since the
        // prompt appears only after the tap's own checks.
        MaterialDevice.confirmFetch();
        // The video's track is not on the device yet: the fetch fails.
        MaterialDevice.awaitFailedFetch();

        // The track now exists, so the retry succeeds; assertFetchedOnce requires each file once
        // and one delete each, so the failed round must leave no duplicate or extra delete.
        device.addRecording("20260101_100000", 2);
        list.performItemClick(null, 0, 0);
        MaterialDevice.confirmFetch();
        MaterialDevice.assertFetchedOnce(app, device, new File(app.getMaterialPath() + sn + "/20260101_100000.wav"),
                new File(app.getAudioMaterialPath() + sn + "/20260102_100000.wav"));
    }

    /**
     * With the track already on the phone the tap opens the editor without a fetch.
     */
    @Test
    public void aVideoWithItsTrackOnThePhoneOpensInTheEditorWithItsOwnLengthAndSize() throws Exception {
        File mp4 = MaterialDevice.video(app, device, "V1", "20260101_100000.wav");
        TestMedia.wav(new File(app.getMaterialPath() + sn + "/20260101_100000.wav"), 4000, (short) 0);
        ListView list = open();
        // Exactly one row: the .inf files are not listed as items of their own.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoClipsActivity.class.getName(), started.getComponent().getClassName());
        VideoDetailsBean info = (VideoDetailsBean) started.getSerializableExtra("videoInfo");
        assertEquals(mp4.getPath(), info.getPath());
        // 3000 ms is the 3 s mp4's length; the width and height are those of the file
        // TestMedia.mp4 writes, not anything of the phone-side track.
        assertEquals(3000, info.getDuration());
        assertEquals(64, info.getWidth());
        assertEquals(48, info.getHeight());
        assertEquals(sn, info.getSn());
    }

    @Test
    public void deletingAVideoWhoseTrackIsStillOnTheDeviceTellsTheDevice() throws Exception {
        device.addRecording("20260101_100000", 4);
        File mp4 = MaterialDevice.video(app, device, "V1", "20260101_100000.wav");
        ListView list = open();
        // The track is still on the device, so opening showed the fetch prompt; it is dismissed to
        // reach the row's tool button.
        ShadowDialog.getLatestDialog().dismiss();
        // getView builds a row for position 0; clicking its tool view opens the popup whose delete
        // entry is clicked next.
        list.getAdapter().getView(0, null, list).findViewById(R.id.material_item_tool).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.FilmVideoActivity_pop_del).performClick();

        // Deleting the video sends the device the delete command for its track, counted once by
        // exact match.
        TestMedia.await(() -> received("01?106=20260101_100000") == 1);
        assertFalse(mp4.exists());
        assertEquals(0, list.getAdapter().getCount());
        // The device removes the track, and the result dialog then closes on its own.
        TestMedia.await(() -> device.files().isEmpty());
        Dialog result = ShadowDialog.getLatestDialog();
        TestMedia.await(() -> !result.isShowing());
    }
}
