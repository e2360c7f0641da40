/*
 * Tests the video editor with real media files made by TestMedia: an 8 s mp4 whose sound holds
 * OWN_SOUND and a 12 s wav holding RECORDED, so the first sample of an exported work shows which
 * sound it kept. open() builds the video and record extras, creates the activity and fires the
 * surface callbacks by hand; export() names the work, confirms the dialog and waits for the works
 * list to be started. The tests cover exports with recorded and with own sound, a storage folder
 * whose name holds a dot, recreation after a screen turn, and the full-length option that stays
 * locked.
 */
package com.selbefen.go_play.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.os.Environment;

import com.google.gson.Gson;
import com.selbefen.go_play.R;
import com.selbefen.go_play.TestMedia;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.AudioGridItem;
import com.selbefen.go_play.bean.VideoDetailsBean;
import com.selbefen.go_play.bean.VideoGridItem;
import com.selbefen.go_play.clips.VideoClipsFragment;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** The video editor, opened as the video-material list opens it: an 8 s video and its 12 s recorded track. */
@RunWith(RobolectricTestRunner.class)
public class VideoClipsActivityTest {
    /**
     * Used as the device address, as the folder of the recorded track and as the folder of the
     * leftover audio material.
     */
    private static final String SN = "GP20261217";
    /**
     * Two distinct sample values, so firstSample tells which sound ended up in a file.
     */
    private static final short OWN_SOUND = -3000, RECORDED = 1000;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiServer server;
    private MyApplication app;
    private File video, track;
    private VideoClipsActivity activity;
    private ActivityController<VideoClipsActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Reported as mounted before any media path is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = ApiServer.start(folder.newFolder("server"));
        app = (MyApplication) RuntimeEnvironment.getApplication();
        TestMedia.bindMusic(app);
        video = TestMedia.mp4(new File(app.getMaterialPath() + "20261217/1734440000000.mp4"), 8, OWN_SOUND);
        // 12000 ms of recorded sound against an 8 s video leaves 4000 ms past the video's end.
        track = TestMedia.wav(new File(app.getMaterialPath() + SN + "/1734440000.wav"), 12000, RECORDED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open() {
        VideoDetailsBean bean = new VideoDetailsBean();
        bean.setName(video.getName());
        bean.setPath(video.getPath());
        bean.setWidth(64);
        bean.setHeight(48);
        // 8000 ms, matching the length of the file written in setUp.
        bean.setDuration(8000);
        bean.setAngle(0);
        bean.setSn(SN);
        VideoGridItem.RecordInfoEntity.AudioInfoEntity audio = new VideoGridItem.RecordInfoEntity.AudioInfoEntity();
        audio.setDeviceAddress(SN);
        audio.setBleName("GoP-abc");
        audio.setFileName(track.getName());
        audio.setMT4Time(0);
        VideoGridItem.RecordInfoEntity info = new VideoGridItem.RecordInfoEntity();
        info.setVideoDuration("8000");
        // The leftover audio material is expected under this same string, as "1734440000000.wav"
        // and "1734440000000.inf".
        info.setRecordTime("1734440000000");
        info.setAudioInfo(Collections.singletonList(audio));
        Intent intent = new Intent(app, VideoClipsActivity.class).putExtra("videoInfo", bean).putExtra("recordInfo", info);
        // controller is kept so aTurnedScreenShowsOneEditor can recreate the activity.
        controller = Robolectric.buildActivity(VideoClipsActivity.class, intent).setup();
        activity = controller.get();
        // The editor starts its players once the surface is there.
        SurfaceView surface = activity.findViewById(R.id.vv_video_displays);
        // Robolectric never creates a real surface, so each registered callback is told by hand;
        // the list is copied in case a callback changes it while this loop runs.
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceCreated(surface.getHolder());
        }
        // Runs the work the callbacks posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** Names the work, confirms the finish dialog and waits for the works list. */
    private File export(String name) throws Exception {
        ((EditText) activity.findViewById(R.id.ed_rename)).setText(name);
        activity.findViewById(R.id.bt_clips_finish).performClick();
        // The dialog's negativeButton is the one that confirms the export.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        // Exporting runs off the main thread, so the test waits until an activity has been
        // started.
        TestMedia.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(FilmsVideoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The finished work is expected in the works folder under the typed name plus ".mp4".
        return new File(app.getWorksPath() + name + ".mp4");
    }

    @Test
    public void exportsTheClipWithTheRecordedSoundAndKeepsTheLeftoverAsAudioMaterial() throws Exception {
        open();
        File work = export("trip");
        // 8000 ms with 250 ms of tolerance: the export is cut to the video's length, not to the 12
        // s track.
        assertEquals(8000, TestMedia.videoMs(work), 250);
        assertEquals(RECORDED, TestMedia.firstSample(work));
        // The temp folder is empty again once the export is done.
        assertEquals(0, new File(app.getTempsPath()).list().length);

        // The 4 s the recorder ran past the video end become a new audio material.
        File left = new File(app.getAudioMaterialPath() + SN + "/1734440000000.wav");
        // 12000 ms recorded minus 8000 ms of video leaves 4000 ms.
        assertEquals(4000, TestMedia.wavMs(left));
        assertEquals(RECORDED, TestMedia.firstSample(left));
        String inf = new String(Files.readAllBytes(new File(app.getAudioMaterialPath() + "1734440000000.inf").toPath()),
                StandardCharsets.UTF_8);
        // The .inf file holds the material's JSON; its duration is in seconds, so 4000 ms reads as
        // 4.
        AudioGridItem item = new Gson().fromJson(inf, AudioGridItem.class);
        assertEquals(SN, item.getDeviceAddress());
        assertEquals(left.getName(), item.getFileName());
        assertEquals(4, item.getDuration());
    }

    @Test
    public void exportsTheClipWithTheVideosOwnSound() throws Exception {
        // With the mix switch off, the work keeps the video's own sound.
        open();
        ((Switch) activity.findViewById(R.id.cb_audio_mix_mode)).setChecked(false);
        assertEquals(OWN_SOUND, TestMedia.firstSample(export("own")));
    }

    @Test
    public void aPhoneStorageWithADotInItsFolderNameExportsTheClip() throws Exception {
        // Moves public storage to a new temp folder named "sd.card"; the media is then written
        // again with the same calls as setUp.
        ShadowEnvironment.setExternalStoragePublicDirectory(RuntimeEnvironment.getTempDirectory().create("sd.card"));
        video = TestMedia.mp4(new File(app.getMaterialPath() + "20261217/1734440000000.mp4"), 8, OWN_SOUND);
        track = TestMedia.wav(new File(app.getMaterialPath() + SN + "/1734440000.wav"), 12000, RECORDED);
        open();
        assertEquals(RECORDED, TestMedia.firstSample(export("dot")));
    }

    @Test
    public void aTurnedScreenShowsOneEditor() throws Exception {
        open();
        // recreate() replays a configuration change such as a turned screen.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // Exactly one VideoClipsFragment after recreation means the restored fragment is not
        // joined by a second one.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VideoClipsFragment).count());
    }

    @Test
    public void fullLengthStaysLockedWithoutTheServersPromotion() throws Exception {
        open();
        View locked = activity.findViewById(R.id.fragment_video_clips_default_30);
        // Without a running promotion the full-length switch stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_video_clips_switch_30).getVisibility());
        locked.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Not logged in, a tap on the locked option opens a dialog asking to activate the device.
        assertEquals(app.getString(R.string.clips_activate_device),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Logged in, the server names no running promotion.
        PrefUtil.putBoolean(app, "islogin", true);
        PrefUtil.putString(app, "uploadUserId", "7");
        // Builds a new editor, and the activity field now points at it.
        open();
        // The screen's promotion check has its answer before the test (and its server) ends.
        TestMedia.await(() -> ShadowLog.getLogsForTag("--Main--").stream().anyMatch(l -> l.msg.startsWith("responseMessage")));
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_video_clips_switch_30).getVisibility());
        activity.findViewById(R.id.fragment_video_clips_default_30).performClick();
        // The toast's text is compared exactly as the app shows it.
        assertEquals("活动结束,请更新版本", ShadowToast.getTextOfLatestToast());
    }
}
