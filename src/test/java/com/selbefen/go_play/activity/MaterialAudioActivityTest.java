/*
 * Tests the audio materials screen against a GopDevice that MaterialDevice connects before each
 * test. The MaterialDevice helpers also place recordings, .inf files and videos and check that
 * each file is fetched once. Each test sets up files on the device or phone, opens
 * MaterialAudioActivity and waits until its list has an adapter. It then drives the fetch prompt,
 * row taps and the row menu, and checks local files, the device's files and how often a command
 * text was received. After each test the device is closed and the FTP address system property
 * cleared, so later tests use a fresh one.
 */
package com.selbefen.go_play.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.TestMedia;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.AudioGridItem;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.util.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Audio materials: list, fetch from the device over its Wi-Fi and FTP, low-battery refusal, delete. */
@RunWith(RobolectricTestRunner.class)
public class MaterialAudioActivityTest {
    private MyApplication app;
    private GopDevice device;
    /**
     * Fetched files go under a folder named after this serial, inside both the audio material path
     * and the material path.
     */
    private String sn;

    @Before
    public void connectTheDevice() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        device = MaterialDevice.connect(app);
        sn = device.serial();
    }

    @After
    public void closeDevice() {
        device.close();
        System.clearProperty(DownloadManager.FTP_ADDRESS_PROPERTY);
    }

    private File material(String base, long time) {
        return MaterialDevice.recording(app, device, base, time);
    }

    /**
     * The list is filled asynchronously, so open waits until the adapter is set; callers can then
     * read rows or the fetch prompt.
     */
    private MaterialAudioActivity open() throws Exception {
        MaterialAudioActivity activity = Robolectric.buildActivity(MaterialAudioActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.FileVideoActivity_listView);
        TestMedia.await(() -> list.getAdapter() != null);
        return activity;
    }

    /**
     * Counts how many times the device received exactly this command text; tests use 0, 1 or 2 to
     * check a command was never sent, sent once, or sent again.
     */
    private long received(String command) {
        return MaterialDevice.received(device, command);
    }

    @Test
    public void fetchesTwoRecordingsThenTheTracksOfTwoVideosEachOnceAndTheDeviceDeletesThem() throws Exception {
        material("20260101_100000", 1_700_000_000_000L);
        material("20260102_100000", 1_700_000_100_000L);
        device.addRecording("20260103_100000", 2);
        MaterialDevice.video(app, device, "V1", "20260103_100000.wav");
        device.addRecording("20260103_110000", 2);
        MaterialDevice.video(app, device, "V2", "20260103_110000.wav");
        MaterialAudioActivity activity = open();
        ListView list = activity.findViewById(R.id.FileVideoActivity_listView);
        // Only the two recordings with .inf files are rows; the two video tracks do not add rows.
        assertEquals(2, list.getAdapter().getCount());

        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt counts 4 files to fetch: the 2 listed recordings and the track of each video.
        assertEquals(String.format(app.getString(R.string.material_file_count_dis_get), 4),
                ((TextView) prompt.findViewById(R.id.message_progress)).getText().toString());
        // After negativeButton, the test expects every file fetched once: recordings into the
        // audio material folder for this serial, tracks into the material folder for it.
        prompt.findViewById(R.id.negativeButton).performClick();

        String recordings = app.getAudioMaterialPath() + sn + "/", tracks = app.getMaterialPath() + sn + "/";
        MaterialDevice.assertFetchedOnce(app, device, new File(recordings + "20260101_100000.wav"),
                new File(recordings + "20260102_100000.wav"), new File(tracks + "20260103_100000.wav"),
                new File(tracks + "20260103_110000.wav"));
    }

    @Test
    public void aCutOffLocalCopyAndAVideoWithoutATrackStillList() throws Exception {
        material("20260101_100000", 1_700_000_000_000L);
        // The phone's copy was cut off: it has no length to read, so the list takes the .inf's.
        File cut = new File(app.getAudioMaterialPath() + sn + "/20260101_100000.wav");
        cut.getParentFile().mkdirs();
        // A 2-byte file has no length to read, so the duration of 2 checked below comes from the
        // .inf.
        Files.write(cut.toPath(), new byte[]{'R', 'I'});
        TestMedia.mp4(new File(app.getMaterialPath() + "V1.mp4"), 3, (short) 0);
        // A video whose .inf has only a recordTime and no track must not stop the list from
        // loading.
        Files.write(new File(app.getMaterialPath() + "V1.inf").toPath(), "{\"recordTime\":\"0\"}".getBytes());
        ListView list = open().findViewById(R.id.FileVideoActivity_listView);
        assertEquals(2, ((AudioGridItem) list.getAdapter().getItem(0)).getDuration());
    }

    @Test
    public void aTapWhileTheDeviceIsAwaySaysSoAndAFailedFetchTappedAgainFetchesEachFileOnce() throws Exception {
        app.getBluetoothLeService().disconnect();
        assertTrue(GopDevice.await(() -> !app.isGoPlayConnected(), 5000));
        material("20260101_100000", 1_700_000_000_000L);
        // Deleting the device's copy leaves only the .inf, so the first fetch of this recording
        // fails.
        new File(device.folder(), "20260101_100000.wav").delete();
        device.addRecording("20260103_100000", 2);
        MaterialDevice.video(app, device, "V1", "20260103_100000.wav");
        ListView list = open().findViewById(R.id.FileVideoActivity_listView);
        list.performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.ble_disconnect), ShadowToast.getTextOfLatestToast());

        assertTrue(app.getBluetoothLeService().connect(device.address()));
        // Waits until the device has received "02?225=0" twice after reconnecting, so the next tap
        // finds the device ready.
        assertTrue(GopDevice.await(() -> received("02?225=0") == 2, 15000));
        list.performItemClick(null, 0, 0);
        MaterialDevice.confirmFetch();
        // The recording is not on the device yet: the fetch fails.
        MaterialDevice.awaitFailedFetch();

        device.addRecording("20260101_100000", 2);
        // Tapped again after the recording reaches the device, the fetch must take both files once
        // each, with no duplicate of the track from the failed try.
        list.performItemClick(null, 0, 0);
        MaterialDevice.confirmFetch();
        MaterialDevice.assertFetchedOnce(app, device, new File(app.getAudioMaterialPath() + sn + "/20260101_100000.wav"),
                new File(app.getMaterialPath() + sn + "/20260103_100000.wav"));
    }

    @Test
    public void closingTheDevicePickerLetsTheListAnswerTheNextTap() throws Exception {
        material("20260101_100000", 1_700_000_000_000L);
        app.getBluetoothLeService().disconnect();
        assertTrue(GopDevice.await(() -> !app.isGoPlayConnected(), 5000));
        // No device name kept (as after restoring defaults): a tap offers the picker.
        PrefUtil.remove(app, "BLE_Name");
        MaterialAudioActivity activity = open();
        ListView list = activity.findViewById(R.id.FileVideoActivity_listView);
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Go-Play DeviceList");
        picker.dismiss();
        ShadowLooper.idleMainLooper();
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        Fragment again = activity.getSupportFragmentManager().findFragmentByTag("Go-Play DeviceList");
        // The second tap must open a new picker; finding the dismissed one again, or none, fails.
        assertTrue(again != null && again != picker);
        ((DialogFragment) again).dismiss();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lowBatteryRefusesTheFetch() throws Exception {
        material("20260101_100000", 1_700_000_000_000L);
        // Battery at 15% is low enough that, after the prompt, a low-power dialog is shown instead
        // of fetching.
        device.setBattery(15, false);
        open();
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();

        TestMedia.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.go_play_power_lower_dialog_dismiss) != null);
        // The fetch command "01?118=1" is never sent, the device keeps its one file, and nothing
        // is copied to the phone.
        assertEquals(0, received("01?118=1"));
        assertEquals(1, device.files().size());
        assertFalse(new File(app.getAudioMaterialPath() + sn + "/20260101_100000.wav").exists());
    }

    @Test
    public void deletingAMaterialTellsTheDeviceAndRemovesItsFiles() throws Exception {
        File inf = material("20260101_100000", 1_700_000_000_000L);
        File local = TestMedia.wav(new File(app.getAudioMaterialPath() + sn + "/20260101_100000.wav"), 2000, (short) 0);
        MaterialAudioActivity activity = open();
        ListView list = activity.findViewById(R.id.FileVideoActivity_listView);
        // getView builds row 0 so its menu button can be clicked; the delete item is then taken
        // from the popup the click opened.
        list.getAdapter().getView(0, null, list).findViewById(R.id.material_item_tool).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.FilmVideoActivity_pop_del).performClick();

        // The device must receive the delete command once, and the .inf, the local wav and the
        // list row all go.
        TestMedia.await(() -> received("01?106=20260101_100000") == 1);
        assertFalse(inf.exists());
        assertFalse(local.exists());
        assertEquals(0, list.getAdapter().getCount());
        Dialog result = ShadowDialog.getLatestDialog();
        TestMedia.await(() -> !result.isShowing());
    }

    @Test
    public void aDeleteWhileTheDeviceIsAwayIsSentWithTheNextFetchPrompt() throws Exception {
        File inf = material("20260101_100000", 1_700_000_000_000L);
        material("20260102_100000", 1_700_000_100_000L);
        MaterialAudioActivity activity = open();
        ShadowDialog.getLatestDialog().dismiss();
        app.getBluetoothLeService().disconnect();
        assertTrue(GopDevice.await(() -> !app.isGoPlayConnected(), 5000));
        ListView list = activity.findViewById(R.id.FileVideoActivity_listView);
        // Newest first: row 1 is the older recording.
        list.getAdapter().getView(1, null, list).findViewById(R.id.material_item_tool).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.FilmVideoActivity_pop_del).performClick();
        // While disconnected the .inf is removed at once, but the delete command is held back.
        assertFalse(inf.exists());
        assertEquals(0, received("01?106=20260101_100000"));
        Dialog deleted = ShadowDialog.getLatestDialog();
        TestMedia.await(() -> !deleted.isShowing());

        assertTrue(app.getBluetoothLeService().connect(device.address()));
        assertTrue(GopDevice.await(app::isGoPlayConnected, 15000));
        // Tapping a row after reconnecting sends the held delete once, and no failLog.txt is
        // written in the log path.
        list.performItemClick(null, 0, 0);
        TestMedia.await(() -> received("01?106=20260101_100000") == 1);
        assertFalse(new File(app.getLogPath() + "failLog.txt").exists());
    }
}
