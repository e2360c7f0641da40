/*
 * Robolectric tests of the audio editor. Each test writes a mono WAV recording of one constant
 * sample into the audio-material folder. It then opens the editor with the recording's path and
 * cover name as extras, names the work and taps finish. Worker threads post back to the main
 * looper, so results are waited for with TestMedia.await.
 */
package com.selbefen.go_play.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.selbefen.go_play.R;
import com.selbefen.go_play.TestMedia;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.AudioWorksInfoBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The audio editor, opened as the audio-material list opens it on a fetched recording. */
@RunWith(RobolectricTestRunner.class)
public class AudioClipsActivityTest {
    /**
     * Every sample of a test recording holds this value, so reading it back from a work shows that
     * the work's sound came from the recording.
     */
    private static final short RECORDED = 1000;
    private MyApplication app;
    private AudioClipsActivity activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        TestMedia.bindMusic(app);
    }

    private void open(File recording) {
        Intent intent = new Intent(app, AudioClipsActivity.class)
                .putExtra("recordInfo", recording.getPath()).putExtra("recordInfoName", "1734440001.jpg");
        activity = Robolectric.buildActivity(AudioClipsActivity.class, intent).setup().get();
    }

    /** Drags a thumb of the range bar from one second to another of a 10 s recording. */
    private void drag(View bar, double fromSec, double toSec) {
        // The thumbs are taken to travel from r to width minus r, where r is half the bar height,
        // and a second maps linearly onto that span. For example, width 500 and height 40 give r
        // 20 and span 460, so 2 s sits at x = 20 + 460 * 2 / 10 = 112.
        float r = bar.getHeight() / 2f, span = bar.getWidth() - 2 * r;
        long t = SystemClock.uptimeMillis();
        float y = r, from = (float) (r + span * fromSec / 10), to = (float) (r + span * toSec / 10);
        // Down, move and up share one down time and move the thumb along the horizontal line
        // through the middle of the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
    }

    @Test
    public void cutsTheChosenRangeIntoAnAudioWork() throws Exception {
        File recording = TestMedia.wav(new File(app.getAudioMaterialPath() + "GP20261217/1734440001.wav"), 10000, RECORDED);
        try (FileOutputStream cover = new FileOutputStream(app.getAudioMaterialPath() + "1734440001.jpg")) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, cover);
        }
        open(recording);
        ImageView picture = activity.findViewById(R.id.iv_audio_picture);
        TestMedia.await(() -> picture.getDrawable() != null); // the recording's cover photo
        View bar = activity.findViewById(R.id.activity_clips_seekbar);
        // The left thumb moves from 0 s to 2 s and the right from 10 s to 6 s, so the chosen range
        // is 2 to 6 s and the work should last 4000 ms.
        drag(bar, 0, 2);
        drag(bar, 10, 6);
        EditText name = activity.findViewById(R.id.ed_rename);
        name.setText("my/song");
        assertEquals("", name.getText().toString()); // punctuation would leave the works folder
        name.setText("song1");
        activity.findViewById(R.id.bt_clips_finish).performClick();
        TestMedia.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(FilmsAudioActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        File work = new File(app.getAudioWorksPath() + "song1.wav");
        // wavMs derives the length from the file size; the check allows a 50 ms difference from
        // the 4 s range.
        assertEquals(4000, TestMedia.wavMs(work), 50);
        assertEquals(RECORDED, TestMedia.firstSample(work));
        AudioWorksInfoBean row = DbUtils.create(app, "audioWorksInfo").findFirst(
                Selector.from(AudioWorksInfoBean.class).where("audioWorkName", "=", "song1.wav"));
        // The database row links the work to its source recording by file name.
        assertEquals(recording.getName(), row.getAudioFileName());
    }

    @Test
    public void aPhoneStorageWithADotInItsFolderNameKeepsTheWorkUnderItsName() throws Exception {
        // Moves the public external storage root to a folder named sd.card before the recording
        // and work paths are requested.
        ShadowEnvironment.setExternalStoragePublicDirectory(RuntimeEnvironment.getTempDirectory().create("sd.card"));
        File recording = TestMedia.wav(new File(app.getAudioMaterialPath() + "GP20261217/1734440003.wav"), 2000, RECORDED);
        open(recording);
        ((EditText) activity.findViewById(R.id.ed_rename)).setText("song3");
        activity.findViewById(R.id.bt_clips_finish).performClick();
        TestMedia.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(FilmsAudioActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With no drag the whole 2 s recording is kept.
        assertEquals(2000, TestMedia.wavMs(new File(app.getAudioWorksPath() + "song3.wav")), 50);
    }

    @Test
    public void refusesTheCutWithoutTwiceTheRecordingsSizeFree() throws Exception {
        // 64 s of sound is just over 1 MB, so 2 MB must be free.
        File recording = TestMedia.wav(new File(app.getAudioMaterialPath() + "GP20261217/1734440002.wav"), 64000, RECORDED);
        // The data directory gets 1000 blocks, 256 of them free and available. With Robolectric's
        // 4096-byte blocks that is 1 048 576 bytes: more than the 1 024 000-byte recording (64 s ×
        // 8000 × 2), but less than twice its size.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 256, 256);
        open(recording);
        ((EditText) activity.findViewById(R.id.ed_rename)).setText("song2");
        activity.findViewById(R.id.bt_clips_finish).performClick();
        // Idling runs the work posted to the main looper, so the toast has been shown before it is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.AudioClipsActivity_dialog_strong_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(app.getAudioWorksPath() + "song2.wav").exists());
    }
}
