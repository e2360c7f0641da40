/*
 * Exercises the works screens end to end: video and audio works are written as real files into the
 * app's works folders, then listed by FilmsVideoActivity or FilmsAudioActivity, opened in their
 * preview screens, renamed through ChangenameActivity, or deleted from a row's popup. Each test
 * builds its screens with Robolectric, follows the Intent a list click starts into the next
 * screen, and drives playback by advancing the main looper clock. The setup binds the music
 * service before every test, because the audio preview plays through it. Renames are checked on
 * both the files and the settings stored under the work's path plus "video".
 */
package com.selbefen.go_play.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Environment;

import com.selbefen.go_play.R;
import com.selbefen.go_play.TestMedia;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.WorksInfoBean;
import com.selbefen.go_play.constants.ExtraKeys;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.util.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/** Works: list video and audio works, preview each, rename a video work, delete a work. */
@RunWith(RobolectricTestRunner.class)
public class WorksActivitiesTest {
    private MyApplication app;

    /**
     * Marks external storage as mounted before the application's works paths are used, then binds
     * the music service. anAudioWorkOpensInTheAudioPreviewAndPlays reads app.getmService(), so
     * that binding has to exist before any test runs.
     */
    @Before
    public void bindMusic() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        TestMedia.bindMusic(app);
    }

    /**
     * Waits until the list has an adapter, because the list is filled after setup returns. Reading
     * getAdapter() straight after setup() could return null.
     */
    private static ListView listOf(android.app.Activity activity) throws Exception {
        ListView list = activity.findViewById(R.id.FileVideoActivity_listView);
        TestMedia.await(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void videoWorksListNewestFirstAndOneOpensInThePreview() throws Exception {
        // The second argument sets the clip length in seconds: the 3-second clip later shows
        // "00:03" as its total. The lastModified values differ by 100,000 ms, and that difference
        // alone decides the order.
        File older = TestMedia.mp4(new File(app.getWorksPath() + "older.mp4"), 2, (short) 0);
        older.setLastModified(1_700_000_000_000L);
        File newer = TestMedia.mp4(new File(app.getWorksPath() + "newer.mp4"), 3, (short) 0);
        newer.setLastModified(1_700_000_100_000L);
        FilmsVideoActivity films = Robolectric.buildActivity(FilmsVideoActivity.class).setup().get();
        ListView list = listOf(films);
        // Newest first means the file with the larger lastModified, newer.mp4, is item 0 even
        // though older.mp4 was written first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(newer.getPath(), ((WorksInfoBean) list.getAdapter().getItem(0)).getFilePath());

        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Video works travel under fileNameMixKey. Audio works use fileNameKey, as the next test
        // shows.
        assertEquals(newer.getPath(), intent.getExtras().getString(ExtraKeys.fileNameMixKey));

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        SurfaceView surface = preview.findViewById(R.id.activity_clips_surfaceView);
        // Robolectric never creates the fake surface by itself. Each registered callback is fired
        // by hand so the preview prepares its player onto the holder.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        // Runs the work the preview posted after surfaceCreated, which includes writing the total
        // time.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:03", ((TextView) preview.findViewById(R.id.activity_clips_textView_showTime)).getText().toString());
        preview.findViewById(R.id.activity_clips_image_play).performClick();
        // 1100 ms of playback shows as "00:01", so the elapsed label shows whole seconds.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("00:01", ((TextView) preview.findViewById(R.id.activity_clips_textView_showTime2)).getText().toString());
    }

    @Test
    public void anAudioWorkOpensInTheAudioPreviewAndPlays() throws Exception {
        // For audio the length is in milliseconds: 2000 here is two seconds, and 3_661_000 in a
        // later test shows as "01:01:01".
        File work = TestMedia.wav(new File(app.getAudioWorksPath() + "song.wav"), 2000, (short) 0);
        FilmsAudioActivity films = Robolectric.buildActivity(FilmsAudioActivity.class).setup().get();
        ListView list = listOf(films);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(work.getPath(), intent.getExtras().getString(ExtraKeys.fileNameKey));

        AudioPreviewActivity preview = Robolectric.buildActivity(AudioPreviewActivity.class, intent).setup().get();
        assertEquals("song.wav", ((TextView) preview.findViewById(R.id.AudioPreviewActivity_audio_name)).getText().toString());
        preview.findViewById(R.id.play).performClick();
        assertTrue(app.getmService().isPlaying());
        // 2500 ms passes the 2000 ms track, so playback has ended by the checks that follow.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // At the end the track is loaded again from the start and the play button comes back.
        assertFalse(app.getmService().isPlaying());
        assertEquals(0, app.getmService().getPosition());
    }

    @Test
    public void anHourLongAudioWorkShowsItsHoursAndTheRowLeavesTheAvatarFileClosed() throws Exception {
        // Writes an 8x8 JPEG as the avatar under external storage, so building a row has an avatar
        // file to open.
        File head = new File(Environment.getExternalStorageDirectory(), "com.selbefen.goplay/myHead/head.jpg");
        head.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(head)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TestMedia.wav(new File(app.getAudioWorksPath() + "concert.wav"), 3_661_000, (short) 0);
        ListView list = listOf(Robolectric.buildActivity(FilmsAudioActivity.class).setup().get());
        // Builds row 0 directly with getView, which runs the adapter's duration formatting and
        // avatar loading. 3_661_000 ms is 3600 s + 60 s + 1 s, giving "01:01:01".
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("01:01:01", ((TextView) row.findViewById(R.id.video_time)).getText().toString());
        int open = 0;
        // Lists this process's open descriptors through Linux /proc/self/fd and counts those whose
        // link target is the avatar file. A non-zero count means a stream on it was left open.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // toRealPath resolves any symbolic links in the avatar path, so it matches the
                    // form readSymbolicLink reports for the descriptor.
                    open += Files.readSymbolicLink(fd).equals(head.toPath().toRealPath()) ? 1 : 0;
                } catch (IOException gone) {
                    // closed while listing
                }
            }
        }
        assertEquals(0, open);
    }

    @Test
    public void deletingAWorkRemovesItsFileSoItStaysGone() throws Exception {
        File work = TestMedia.wav(new File(app.getAudioWorksPath() + "song.wav"), 2000, (short) 0);
        FilmsAudioActivity films = Robolectric.buildActivity(FilmsAudioActivity.class).setup().get();
        ListView list = listOf(films);
        // The row's tool button opens a popup window, and its delete entry is clicked. The popup
        // is reached through the application shadow's latest popup.
        list.getAdapter().getView(0, null, list).findViewById(R.id.FilmsVideoAdapter_item_tool).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.FilmVideoActivity_pop_del).performClick();

        assertFalse(work.exists());
        // The file is gone and the adapter is empty right after the click, with no looper idling
        // in between.
        assertEquals(0, list.getAdapter().getCount());
        Dialog result = ShadowDialog.getLatestDialog();
        // Waits for the result dialog to close before building a fresh screen.
        TestMedia.await(() -> !result.isShowing());
        // A newly built list is also empty, which shows the file was deleted on disk and not only
        // removed from the adapter.
        assertEquals(0, listOf(Robolectric.buildActivity(FilmsAudioActivity.class).setup().get()).getAdapter().getCount());
    }

    @Test
    public void renamingAVideoWorkMovesItAndItsSettingsAndOpensTheWorksList() throws Exception {
        // Per-work settings are stored under the work's path followed by "video". The file left in
        // the temps folder checks that a rename also clears the temps folder.
        File work = TestMedia.mp4(new File(app.getWorksPath() + "1700000000.mp4"), 2, (short) 0);
        PrefUtil.putString(app, work.getPath() + "video", "v");
        File temp = new File(app.getTempsPath() + "left.m4a");
        temp.createNewFile();
        Intent intent = new Intent(app, ChangenameActivity.class)
                .putExtra(ExtraKeys.fileNameMixKey, work.getPath())
                .putExtra(ExtraKeys.fileNameKey, work.getPath())
                .putExtra(ExtraKeys.fileNameAudioKey, "");
        ChangenameActivity rename = Robolectric.buildActivity(ChangenameActivity.class, intent).setup().get();
        ((EditText) rename.findViewById(R.id.ChangeNameActivity_edit)).setText("beach");
        rename.findViewById(R.id.ChangeNameActivity_save).performClick();

        File renamed = new File(app.getWorksPath() + "beach.mp4");
        assertTrue(renamed.exists());
        assertFalse(work.exists());
        // The setting moved with the file: it is now found under the new path's key.
        assertEquals("v", PrefUtil.getString2(app, renamed.getPath() + "video", ""));
        assertFalse(temp.exists());
        // A successful rename opens the video works list and finishes the rename screen.
        assertEquals(FilmsVideoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(rename.isFinishing());
    }

    @Test
    public void renamingOntoAnExistingWorkKeepsBothFilesAndTheirSettingsAndLetsTheUserTypeAnother() throws Exception {
        File work = TestMedia.mp4(new File(app.getWorksPath() + "a.mp4"), 2, (short) 0);
        File taken = TestMedia.mp4(new File(app.getWorksPath() + "b.mp4"), 2, (short) 0);
        PrefUtil.putString(app, work.getPath() + "video", "a's");
        PrefUtil.putString(app, taken.getPath() + "video", "b's");
        Intent intent = new Intent(app, ChangenameActivity.class)
                .putExtra(ExtraKeys.fileNameMixKey, work.getPath()).putExtra(ExtraKeys.fileNameKey, work.getPath());
        ChangenameActivity rename = Robolectric.buildActivity(ChangenameActivity.class, intent).setup().get();
        ((EditText) rename.findViewById(R.id.ChangeNameActivity_edit)).setText("b");
        rename.findViewById(R.id.ChangeNameActivity_save).performClick();

        // "b" would become b.mp4, which already exists, so neither file is touched and the rename
        // screen stays open.
        assertTrue(work.exists());
        assertTrue(taken.exists());
        assertEquals("b's", PrefUtil.getString2(app, taken.getPath() + "video", ""));
        assertFalse(rename.isFinishing());
        // After 1000 ms the notice dialog has closed by itself, so the user can type again.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ((EditText) rename.findViewById(R.id.ChangeNameActivity_edit)).setText("c");
        rename.findViewById(R.id.ChangeNameActivity_save).performClick();
        // The second attempt succeeds. a's setting now sits under the key for c.mp4, which is the
        // works path + "c.mp4" + "video".
        assertEquals("a's", PrefUtil.getString2(app, app.getWorksPath() + "c.mp4video", ""));
        assertTrue(rename.isFinishing());
    }

    @Test
    public void thePreviewPausesOnATapAndPlaysOnAfterTheScreenWasPaused() throws Exception {
        File work = TestMedia.mp4(new File(app.getWorksPath() + "clip.mp4"), 5, (short) 0);
        // The player refuses calls its state does not allow, as a phone's does.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(app, PreviewActivity.class).putExtra(ExtraKeys.fileNameMixKey, work.getPath())).setup();
        PreviewActivity preview = controller.get();
        SurfaceView surface = preview.findViewById(R.id.activity_clips_surfaceView);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        View play = preview.findViewById(R.id.activity_clips_image_play);
        TextView elapsed = preview.findViewById(R.id.activity_clips_textView_showTime2);
        play.performClick();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // A tap on the picture, with no drag, pauses it where it is.
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.VISIBLE, play.getVisibility());
        // Another 1100 ms passes while paused, and the elapsed time stays at "00:01", so the
        // player really stopped.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("00:01", elapsed.getText().toString());

        // Playing on, the screen is paused (say, by a call) and comes back: play goes on from there.
        play.performClick();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // Play resumes at about 2.2 s, then the screen is paused and resumed, then play is pressed
        // again and runs 1100 ms more. The result is "00:03", about 3.3 s. A restart from zero
        // would show "00:01".
        controller.pause().resume();
        play.performClick();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("00:03", elapsed.getText().toString());
        controller.pause().stop().destroy();
    }
}
