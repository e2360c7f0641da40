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
import com.selbefen.go_play.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Video materials: list, fetch the recorded tracks, open one in the editor, delete one. */
@RunWith(RobolectricTestRunner.class)
public class MaterialVideoActivityTest {
    private MyApplication app;
    private GopDevice device;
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

    /** A 3 s video whose sound track the device recorded as track.wav. */
    private File video(String base, String track) throws Exception {
        File mp4 = TestMedia.mp4(new File(app.getMaterialPath() + base + ".mp4"), 3, (short) 0);
        FileUtils.writeFile(app.getMaterialPath() + base + ".inf", "{\"recordTime\":\"0\",\"audioInfo\":[{\"deviceAddress\":\""
                + sn + "\",\"bleName\":\"GoP-abc\",\"fileName\":\"" + track + "\",\"MT4Time\":0}]}");
        return mp4;
    }

    private ListView open() throws Exception {
        MaterialVideoActivity activity = Robolectric.buildActivity(MaterialVideoActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.FileVideoActivity_listView);
        TestMedia.await(() -> list.getAdapter() != null);
        return list;
    }

    private long received(String command) {
        return device.received().stream().filter(command::equals).count();
    }

    @Test
    public void fetchesTheRecordedTrackOfAVideoAndTheDeviceDeletesIt() throws Exception {
        device.addRecording("20260101_100000", 4);
        video("V1", "20260101_100000.wav");
        open();
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();

        TestMedia.await(() -> received("01?119=1") == 1);
        assertEquals(1, received("01?118=1"));
        assertEquals(1, received("01?106=20260101_100000"));
        assertTrue(device.files().isEmpty());
        assertEquals(4 * 16000 + 44, new File(app.getMaterialPath() + sn + "/20260101_100000.wav").length());
        Dialog result = ShadowDialog.getLatestDialog();
        TestMedia.await(() -> !device.isApOpen() && !result.isShowing());
    }

    @Test
    public void aVideoWithItsTrackOnThePhoneOpensInTheEditorWithItsOwnLengthAndSize() throws Exception {
        File mp4 = video("V1", "20260101_100000.wav");
        TestMedia.wav(new File(app.getMaterialPath() + sn + "/20260101_100000.wav"), 4000, (short) 0);
        ListView list = open();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoClipsActivity.class.getName(), started.getComponent().getClassName());
        VideoDetailsBean info = (VideoDetailsBean) started.getSerializableExtra("videoInfo");
        assertEquals(mp4.getPath(), info.getPath());
        assertEquals(3000, info.getDuration());
        assertEquals(64, info.getWidth());
        assertEquals(48, info.getHeight());
        assertEquals(sn, info.getSn());
    }

    @Test
    public void deletingAVideoWhoseTrackIsStillOnTheDeviceTellsTheDevice() throws Exception {
        device.addRecording("20260101_100000", 4);
        File mp4 = video("V1", "20260101_100000.wav");
        ListView list = open();
        ShadowDialog.getLatestDialog().dismiss();
        list.getAdapter().getView(0, null, list).findViewById(R.id.material_item_tool).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.FilmVideoActivity_pop_del).performClick();

        TestMedia.await(() -> received("01?106=20260101_100000") == 1);
        assertFalse(mp4.exists());
        assertEquals(0, list.getAdapter().getCount());
        TestMedia.await(() -> device.files().isEmpty());
        Dialog result = ShadowDialog.getLatestDialog();
        TestMedia.await(() -> !result.isShowing());
    }
}
