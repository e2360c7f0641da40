/*
 * Lets the user pick a window of a recorded video, preview it in sync with a separately recorded
 * audio file, and export it as a new work. A SurfaceView callback creates the MediaPlayer;
 * onPrepared sizes the picture, sets up the crop window and starts a worker that extracts
 * thumbnail frames, and setListeners wires the crop handles, the thumbnail strip, the playback
 * toggle and the export dialog. Crop times come from pixels: (scrollOffset + leftOffset) *
 * msPerPixel gives the start, and adding the crop box width gives the end. Worker threads never
 * touch views; they post numbered messages to the main-thread handler, which also gates the export
 * loading dialog through the encoding flag.
 */
package com.selbefen.go_play.clips;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.selbefen.avclip.AvClipCore;
import com.selbefen.go_play.R;
import com.selbefen.go_play.adapter.VideoClipsAdapter;
import com.selbefen.go_play.activity.FilmsVideoActivity;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.AudioGridItem;
import com.selbefen.go_play.bean.VideoDetailsBean;
import com.selbefen.go_play.bean.VideoGridItem;
import com.selbefen.go_play.constants.AppConfig;
import com.selbefen.go_play.service.MusicPlayService;
import com.selbefen.go_play.util.DateUtils;
import com.selbefen.go_play.util.DeviceUtils;
import com.selbefen.go_play.util.DisplayUtils;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.NetworkUtil;
import com.selbefen.go_play.util.ParseUtils;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.SDCardHelper;
import com.selbefen.go_play.util.TimeUtils;
import com.selbefen.go_play.widget.ShowDialog;
import com.selbefen.go_play.widget.LoadingDialog;
import com.selbefen.go_play.widget.VideoThumbnailView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoClipsFragment extends Fragment implements MediaPlayer.OnPreparedListener, View.OnLayoutChangeListener {
    /**
     * False shows a window capped at MAX_DURATION across the screen width; true, toggled by
     * switchButton, spreads the whole video across it. The mode decides clipDurationMs, msPerPixel
     * and which thumbnail file names are used.
     */
    private boolean previewMode = false;

    /**
     * Caps both endMs and clipDurationMs; a longer video is shown as a screen-wide 30-second
     * window that the thumbnail strip scrolls through.
     */
    private static final int MAX_DURATION = 30000;//Maximum 30s

    private VideoDetailsBean videoBean;
    private VideoGridItem.RecordInfoEntity recordInfo;
    /**
     * Parsed from the record info's record time and from the chosen audio file's base name; in
     * this class both are only written to the log.
     */
    private long videoTimestamp = 0L;
    private long audioTimestamp = 0L;
    private int screenWidth;//Screen width
    private int screenHeight = 0;//Screen height
    /**
     * Set to clipDurationMs / screenWidth; a 30000 ms window on a 1080-pixel screen gives about
     * 27.78 ms per pixel, and every pixel offset in the crop UI is multiplied by it to get a time.
     */
    private float msPerPixel = 0.0F;//How many milliseconds per pixel
    private long clipDurationMs = 0;//Selected video duration in milliseconds

    private int currentPosition;
    private int startMs = 0;//The starting position of the crop
    private int endMs = 0;//End position of crop
    private float msPerPixelValue;//Seconds of video covered by one thumbnail
    /**
     * Output file names of the extracted frames, shared with the adapter; a mode switch replaces
     * the list object so workers filling the old list can tell they are stale.
     */
    private ArrayList<String> thumbnailPaths;
    private File themeDir;

    /**
     * Set in onDestroy; the thumbnail worker checks it before each frame and returns without
     * sending message 3.
     */
    private boolean cancelled = false;
    private float touchDownX;//Initial touch position
    /**
     * Captured from adjustLayout on each handle ACTION_DOWN and read by the handler's message 3 to
     * restore the crop box; null until the strip is first sized or touched.
     */
    private RelativeLayout.LayoutParams cropLayoutParams;//Crop area layout parameters

    /**
     * Crop width, the dragged side's margin and that side's mask width as they were at
     * ACTION_DOWN; drags add the finger's travel to these start values, not to the live ones.
     */
    private int startWidth = 0;//Initial width
    private int startMargin = 0;
    private int startMaskWidth = 0;
    /**
     * Smallest right margin the crop box may have: zero when the strip fills the screen, otherwise
     * the empty width to the right of a strip narrower than the screen.
     */
    private int rightLimit = 0;
    /**
     * Pixel width of the strip, capped at screenWidth by message 2.
     */
    private int thumbnailsWidth = 0;
    /**
     * Shortest crop width in pixels, worth 5000 ms at the current msPerPixel.
     */
    private int minWidth = 0;

    private RelativeLayout.LayoutParams leftMaskParams;

    private RelativeLayout.LayoutParams rightMaskParams;
    /**
     * Width of the left mask in pixels, that is how far the crop start sits from the strip's
     * visible left edge.
     */
    private int leftOffset = 0;
    /**
     * A third of the screen height; onLayoutChange treats a root height change larger than this as
     * the soft keyboard opening or closing.
     */
    private int touchSlop = 0;
    /**
     * Pixels the thumbnail strip has been scrolled, never below zero; added to leftOffset to
     * locate the crop start in the whole video.
     */
    private int scrollOffset = 0;
    /**
     * Taken from the chosen audio entry's getMT4Time value and added to video times to find the
     * matching point in the audio file.
     */
    private long audioOffset;
    /**
     * Smaller of the video and audio start times from the last setupPlayback call; only read by
     * progressRunnable's log line.
     */
    private long previewStartTime = 0L;

    /**
     * Audio file under the material path for the first record entry whose file exists; stays null
     * when recordInfo is null or no entry has a file name.
     */
    private String audioPath;
    private boolean mixAudio;//Add Audio：True 不添加，False 添加
    /**
     * Cleared when recordInfo is null or when a listed audio file is missing.
     */
    private boolean hasAudio = true;//Whether the recorded audio file was found
    /**
     * Duration text from the audio metadata read in onPrepared; exportClip parses it as
     * milliseconds to decide whether leftover audio is exported.
     */
    private String audioDuration;
    /**
     * Working folder for frames and intermediate export files; message 102 deletes it after an
     * export completes.
     */
    private String tempDir = MyApplication.getInstance().getTempsPath();
    /**
     * Non-null only while a loading dialog is showing; showLoading and dismissLoading keep this
     * rule.
     */
    private Dialog loadingDialog;
    private VideoClipsAdapter thumbnailAdapter;

    /**
     * UI Controls
     */
    private ImageView backButton;
    private Button defaultButton, switchButton;
    private RelativeLayout rootLayout;

    private RelativeLayout playContainer;
    private RelativeLayout editBackground;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private MusicPlayService musicService;
    private ImageView playButton;
    private ImageView blackMask;
    private SeekBar progressBar;
    private TextView timeText;
    private TextView durationText;
    private TextView startTimeText;
    private TextView endTimeText;
    private VideoThumbnailView thumbnailView;
    private ImageView inhibitMask;

    private RelativeLayout adjustLayout;
    private Button leftHandle;
    private Button rightHandle;
    private RadioButton leftRadio;
    private RadioButton rightRadio;
    private ImageView leftMask;
    private ImageView rightMask;

    private Switch audioMixSwitch;
    private EditText renameEdit;
    private TextView renameCount, renameLimitCount;
    private Button finishButton;
    private TextView dialogMessage;

    /**
     * Polls the player every 100 ms while playing, updating the time label and seek bar, and stops
     * playback once the position passes endMs. For example with endMs at 30000, the poll that
     * reads 30050 pauses both players, seeks them back to the crop start and does not repost
     * itself.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // A released player means the surface is gone; the callback is removed and
            // currentPosition keeps its last value for the checks below.
            if (mediaPlayer == null) {
                handler.removeCallbacks(progressRunnable);
            } else {
                currentPosition = mediaPlayer.getCurrentPosition();
            }
            LogUtil.error("progress : " + currentPosition + ", mPreviewStartTime : " + previewStartTime);
            // Positions at or below zero, or at or past the bar's maximum, leave the label and
            // seek bar unchanged.
            if (currentPosition <= 0 || currentPosition >= progressBar.getMax()) {
            } else {
                timeText.setText(TimeUtils.formatHms(currentPosition));
                progressBar.setProgress(currentPosition);
            }

            // Passing the crop end is the stop condition; the seek target is recomputed from the
            // strip offsets rather than taken from startMs.
            if (currentPosition > endMs) {
                musicService.pause();
                mediaPlayer.pause();
                playButton.setVisibility(View.VISIBLE);
                // seekPlayback also pauses both players and shows the play button before seeking.
                seekPlayback(videoBean.getPath(), (int) ((scrollOffset + leftOffset) * msPerPixel));
                playButton.setVisibility(View.VISIBLE);
                timeText.setText(TimeUtils.formatHms(0));
                progressBar.setProgress(0);
                handler.removeCallbacks(progressRunnable);
            } else {
                handler.postDelayed(progressRunnable, 100);
            }
        }
    };
    /**
     * A no-argument Handler binds to the main looper here. The worker threads in
     * generateThumbnails and exportClip reach the views only through these message codes: 1
     * inserts a thumbnail of the current list, 2 sizes the strip, 3 restores the crop, 100 starts encoding, 102 ends
     * it, and 103/104 show and hide the loading dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Drops inserts from a worker whose list has been replaced by a mode switch,
                    // so the new adapter is never told about positions it does not hold.
                    if (msg.obj == thumbnailPaths)
                        thumbnailAdapter.notifyItemInserted(msg.arg1);
                    break;
                case 2:
                    // Turns the video length into strip pixels. Example: a 60000 ms video in the
                    // 30 s window on a 1080-pixel screen gives 60000 / 27.78 = 2160, more than the
                    // screen, so the width is capped to 1080 below and the rest is reached by
                    // scrolling.
                    thumbnailsWidth = (int) (msg.arg1 / msPerPixel);
                    // 5000 ms in pixels, the shortest crop the drag handlers allow; at 27.78 ms
                    // per pixel this is about 180 px.
                    minWidth = (int) Math.ceil(5000 / msPerPixel);
                    // A strip narrower than the screen leaves an empty area at the right; the
                    // right mask covers it and rightLimit keeps the right handle from entering it.
                    if (thumbnailsWidth < screenWidth) {
                        LogUtil.error("img_widthAll < width");
                        rightLimit = screenWidth - thumbnailsWidth;
                        RelativeLayout.LayoutParams rightMaskParams = (RelativeLayout.LayoutParams) rightMask.getLayoutParams();
                        rightMaskParams.width = screenWidth - thumbnailsWidth;
                        rightMask.setLayoutParams(rightMaskParams);
                        // Params already captured by a drag are kept, so a later sizing pass, such
                        // as after a mode switch, reapplies the existing crop box instead of
                        // resetting it.
                        if (cropLayoutParams == null) {
                            cropLayoutParams = (RelativeLayout.LayoutParams) adjustLayout.getLayoutParams();
                            cropLayoutParams.width = thumbnailsWidth;
                            cropLayoutParams.rightMargin = screenWidth - thumbnailsWidth;
                        }
                        adjustLayout.setLayoutParams(cropLayoutParams);
                    } else {
                        LogUtil.error("img_widthAll > width");
                        thumbnailsWidth = screenWidth;

                        if (cropLayoutParams == null) {
                            cropLayoutParams = (RelativeLayout.LayoutParams) adjustLayout.getLayoutParams();
                            cropLayoutParams.width = screenWidth;
                        }
                        adjustLayout.setLayoutParams(cropLayoutParams);
                    }
                    startTimeText.setText(TimeUtils.formatHms(startMs));
                    endTimeText.setText(TimeUtils.formatHms(endMs));
                    break;
                case 3:
                    // Sent when a thumbnail worker finishes. Seeks to the first frame, reapplies
                    // the last crop and mask params, recomputes leftOffset from the left mask,
                    // scrolls the strip home, and seeks both players to the crop start when it is
                    // past zero.
                    if (mediaPlayer != null)
                        mediaPlayer.seekTo(100);
                    if (cropLayoutParams != null)
                        adjustLayout.setLayoutParams(cropLayoutParams);
                    // Without saved left mask params the crop starts at the strip's left edge.
                    leftOffset = 0;
                    if (leftMaskParams != null) {
                        leftMask.setLayoutParams(leftMaskParams);
                        leftOffset = leftMaskParams.width;
                        startTimeText.setText(TimeUtils.formatHms(startMs));
                    }
                    if (rightMaskParams != null) {
                        rightMask.setLayoutParams(rightMaskParams);
                        endTimeText.setText(TimeUtils.formatHms(endMs));
                    }
                    thumbnailView.scrollToPosition(0);
                    // A zero start leaves the earlier seekTo(100) in place.
                    if (mediaPlayer != null && (scrollOffset + leftOffset) > 0) {
                        mediaPlayer.seekTo((int) ((scrollOffset + leftOffset) * msPerPixel));
                        musicService.seek((int) ((scrollOffset + leftOffset) * msPerPixel));
                    }
                    break;
                case 100:
                    // Starts the export's waiting state. Nothing happens while the activity is
                    // finishing or while encoding is already true, so repeated sends show one
                    // dialog; otherwise playback and the pending pause are stopped first.
                    if (getActivity().isFinishing()) {
                    } else if (encoding) {
                    } else {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            musicService.pause();
                            handler.removeCallbacks(pauseRunnable);
                        }
                        showLoading(R.string.video_mix_encoding);
                        encoding = true;
                    }
                    break;
                // Export finished on the worker: clears the flag and dialog, appends the stats
                // line, clears the stored stop flag and work path, deletes the temp folder and
                // opens FilmsVideoActivity.
                case 102:
                    encoding = false;
                    dismissLoading();
                    reportStats();
                    Intent intent = new Intent(getActivity(), FilmsVideoActivity.class);

                    PrefUtil.putBoolean(getActivity(), "videoClipsIsStop ", false);
                    PrefUtil.remove(getActivity(), "videoClipsWork ");
                    LogUtil.error("FILE_PATH:" + videoBean.getPath() + ", FILE_PATH_AUDIO:" + audioPath);
                    FileUtils.deleteDir(MyApplication.getInstance().getTempsPath());
                    getActivity().startActivity(intent);
                    AppConfig.newWorkCreated = true;
                    break;
                case 103://Show caching progress dialog
                    showLoading(R.string.video_priview_encoding);
                    break;
                case 104://隐藏loading进度值
                    dismissLoading();
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Reused by showToast so rapid touches update one toast instead of queueing many.
     */
    private Toast toast = null;
    /**
     * Native clip engine used by the export worker for cutting, stream copying, mixing, joining
     * and the tail concat command.
     */
    private AvClipCore clipCore = new AvClipCore();
    /**
     * True from message 100 until message 102; onResume uses it to bring the loading dialog back
     * after onStop dismissed it.
     */
    private boolean encoding;
    /**
     * Mixing weight handed to clipCore.mixAudio; exportClip sets it to 0 or 1 according to
     * mixAudio before each mix.
     */
    private float mixVolume = 0.5F;
    /**
     * Shows the play button, pauses both players if playing and returns them to the crop start
     * time.
     */
    private Runnable pauseRunnable = new Runnable() {
        @Override
        public void run() {
            if (!playButton.isShown())
                playButton.setVisibility(View.VISIBLE);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                musicService.pause();
            }
            try {
                mediaPlayer.setDataSource(videoBean.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.seekTo((int) ((scrollOffset + leftOffset) * msPerPixel));
            musicService.seek((int) ((scrollOffset + leftOffset) * msPerPixel));
        }
    };
    /**
     * Posted 500 ms after onResume to lift the black mask that onPause puts over the video.
     */
    Runnable hideMaskRunnable = new Runnable() {
        @Override
        public void run() {
            blackMask.setVisibility(View.GONE);
        }
    };

    /**
     * Puts both beans in the arguments bundle under videoInfo and recordInfo, which onCreateView
     * reads back; a null recordInfo disables the external audio lookup.
     */
    public static VideoClipsFragment newInstance(VideoDetailsBean videoBean, VideoGridItem.RecordInfoEntity recordInfoEntity) {
        VideoClipsFragment fragment = new VideoClipsFragment();
        Bundle args = new Bundle();
        args.putSerializable("videoInfo", videoBean);
        args.putSerializable("recordInfo", recordInfoEntity);
        fragment.setArguments(args);
        return fragment;
    }
    String backTime;

    /**
     * Encodes a flag for the stats log: true gives "1" and false gives "2", never an empty string.
     */
    public String boolean2String(boolean value) {
        String flag = "";
        if(value)
            flag = "1";
        else
            flag = "2";
        return flag;
    }

    /**
     * Collects counters and settings from preferences plus current Wi-Fi, device connection and
     * free-space values and appends them as one clips log line. A stored back time, when present,
     * is parsed as milliseconds and formatted; mixAudio is logged through boolean2String.
     */
    public void reportStats() {
        PrefUtil.getInt2(getActivity(), "Definition", 1);

        String getBackTime = PrefUtil.getString2(getActivity(), "getBackTime ", "");
        String hardEndElectric1 = PrefUtil.getString2(getActivity(), "hardEndElectric1 ", "");
        if ("".equals(getBackTime)) {
            backTime = "";
        } else {
            backTime = DateUtils.formatDateTime(Long.valueOf(getBackTime).longValue());
        }
        String wifiStatus =boolean2String(NetworkUtil.isWifiConnected(getActivity()));
        String b_deviceSta =boolean2String(MyApplication.getInstance().getGoPlayDevice().isConnected());
        String GVFL = PrefUtil.getString2(getActivity(), "GVFL", "");
        String UNUM = PrefUtil.getString2(getActivity(), "UNUM", "");
        String SerialDuration = "";
        String a_get = "";
        String a_s_get = "";
        long DurationGetedNum = SDCardHelper.getDataAvailableMb();
        int VNUM = PrefUtil.getInt2(getActivity(), "VNUM", 0);
        int DUNUM = PrefUtil.getInt2(getActivity(), "DUNUM", 0);
        int TFER = PrefUtil.getInt2(getActivity(), "TFER", 0);
        String material = "";
        int video = PrefUtil.getInt2(getActivity(), "productionNumVideo ", 0);
        int audio = PrefUtil.getInt2(getActivity(), "productionNumAudio ", 0);
        int Sum = video + audio;
        String resource = "" + Sum;
        int fodderNum = PrefUtil.getInt2(getActivity(), "fodderNum ", 0);
        String userId = "";
        String new_play = "";
        String Terminaltype = "1";
        String withAudio = boolean2String(mixAudio);

        // Audio file name with its folder and extension removed, so /m/dev/rec_1.m4a gives rec_1;
        // audioPath must be set and contain both a slash and a dot after it.
        String a_name = audioPath.substring(audioPath.lastIndexOf("/") + 1, audioPath.lastIndexOf("."));

        String uploadUserId = PrefUtil.getString2(getActivity(), "uploadUserId", "");

        SDCardHelper.appendClipsLogtest("", wifiStatus, b_deviceSta, GVFL, UNUM, SerialDuration,
                DurationGetedNum + "", a_get, VNUM + "", DUNUM + "", TFER + "", material, a_s_get, hardEndElectric1, resource, fodderNum + "", userId, withAudio,
                uploadUserId, new_play, Terminaltype, a_name, "android");

    }

    /**
     * Creates and shows a dialog only when none is open, so a second call while one shows keeps
     * the first message.
     */
    private void showLoading(int strId) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.createLoadingDialog(getActivity(), getResources().getString(strId));
            loadingDialog.show();
        }
    }

    /**
     * Nulling the field lets the next showLoading create a fresh dialog.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Starts a worker that first sends message 2 with the full duration so the strip is sized,
     * then, when the captured list is empty, extracts one frame every msPerPixelValue seconds to a
     * JPEG in tempDir, appending each path and sending message 1 per step, and finally sends
     * message 3. A list that already has entries skips extraction and goes straight to message 3;
     * files already on disk are reused instead of decoded again.
     */
    public void generateThumbnails(final String path, final int durationMs, final boolean scaleSize) {
        // Each worker fills the list that is current when it starts, and stops once a mode switch
        // has put a new list in place.
        final ArrayList<String> paths = thumbnailPaths;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(path);
                // Whole seconds of video; the loop bound compares against this, so a fractional
                // last second is dropped, e.g. 61800 ms gives 61.
                int timee = durationMs / 1000;
                Message msg = handler.obtainMessage();
                msg.what = 2;
                msg.arg1 = durationMs;
                handler.sendMessage(msg);

                if (paths.size() == 0) {
                    String fileName = FileUtils.getFileName(path, false);
                    float i = msPerPixelValue;
                    int n = 0;
                    // Frame times run from one step up to timee inclusive; with a 5 s step and 60
                    // s of video the loop takes frames at 5, 10 ... 60 s with n from 0 to 11.
                    for (; i <= timee; i = msPerPixelValue + i, n++) {
                        // Stops without message 3 once the fragment is destroyed or a mode switch
                        // has installed a new list.
                        if (cancelled || paths != thumbnailPaths) return;
                        String bitmapName;
                        // The two modes use different name patterns, so frames cached for one mode
                        // are never reused by the other.
                        if (scaleSize)
                            bitmapName = String.format("%s%s_%d.jpg", tempDir, fileName, n);
                        else
                            bitmapName = String.format("%s%s_30_%d.jpg", tempDir, fileName, n);

                        if (!SDCardHelper.fileExists(bitmapName)) {
                            // Time is in microseconds; option 2 is
                            // MediaMetadataRetriever.OPTION_CLOSEST_SYNC, the sync frame nearest
                            // that time.
                            Bitmap bitmap = mmr.getFrameAtTime((long) (i * 1000 * 1000), 2);
                            try {
                                FileOutputStream out = new FileOutputStream(bitmapName);
                                // JPEG at quality 80; a failed write is printed and the path is
                                // still added, so the list keeps one entry per step.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        paths.add(bitmapName);
                        // When less than one step remains to the end, a final frame at timee is
                        // added too. With 60 s and a 5 s step this fires at i = 60 and writes
                        // frame index 12 at 60 s.
                        if (timee - i < msPerPixelValue) {
                            bitmapName = String.format("%s%s_%d.jpg", tempDir, fileName, n + 1);
                            if (!SDCardHelper.fileExists(bitmapName)) {
                                Bitmap bitmap = mmr.getFrameAtTime(timee * 1000 * 1000, 2);
                                try {
                                    FileOutputStream out = new FileOutputStream(bitmapName);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                    out.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            paths.add(bitmapName);
                        }
                        // The list object travels with the message so the handler can tell whether
                        // it is still the current one.
                        Message insertMsg = handler.obtainMessage();
                        insertMsg.what = 1;
                        insertMsg.arg1 = n;
                        insertMsg.obj = paths;
                        handler.sendMessage(insertMsg);
                    }
                }
                msg = handler.obtainMessage();
                msg.what = 3;
                handler.sendMessage(msg);
            }
        });
        thread.start();
    }

    private void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Takes the music playback service from the application; it must be non-null by the time
        // the player is set up, since every play, pause and seek goes to both players.
        musicService=MyApplication.getInstance().getmService();
        LogUtil.error("mService:"+musicService);
        View rootView = inflater.inflate(R.layout.fragment_video_clips, container, false);
        backButton = (ImageView) rootView.findViewById(R.id.iv_actionbar_back);
        defaultButton =  (Button) rootView.findViewById(R.id.fragment_video_clips_default_30);
        switchButton = (Button) rootView.findViewById(R.id.fragment_video_clips_switch_30);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.root_layout);
        blackMask = (ImageView) rootView.findViewById(R.id.black_masking);
        playContainer = (RelativeLayout) rootView.findViewById(R.id.rl_video_play);
        timeText = (TextView) rootView.findViewById(R.id.tv_video_time);
        durationText = (TextView) rootView.findViewById(R.id.tv_video_duration);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.vv_video_displays);
        playButton = (ImageView) rootView.findViewById(R.id.iv_video_play);
        progressBar = (SeekBar) rootView.findViewById(R.id.pb_video_porgress);
        startTimeText = (TextView) rootView.findViewById(R.id.tv_video_clips_start);
        endTimeText = (TextView) rootView.findViewById(R.id.tv_video_clips_end);
        thumbnailView = (VideoThumbnailView) rootView.findViewById(R.id.vtv_video_thumb);
        inhibitMask = (ImageView) rootView.findViewById(R.id.inhibit_VideoThumbnailView);

        adjustLayout = (RelativeLayout) rootView.findViewById(R.id.rl_video_clips_adjust);
        leftHandle = (Button) rootView.findViewById(R.id.bt_video_clips_left);
        rightHandle = (Button) rootView.findViewById(R.id.bt_video_clips_right);
        leftRadio = (RadioButton) rootView.findViewById(R.id.rb_video_clips_adjust_left);
        rightRadio = (RadioButton) rootView.findViewById(R.id.rb_video_clips_adjust_right);
        leftMask = (ImageView) rootView.findViewById(R.id.iv_video_maks_left);
        rightMask = (ImageView) rootView.findViewById(R.id.iv_video_maks_right);

        audioMixSwitch = (Switch) rootView.findViewById(R.id.cb_audio_mix_mode);
        renameEdit = (EditText) rootView.findViewById(R.id.ed_rename);
        renameCount = (TextView) rootView.findViewById(R.id.video_clips_rename_count);
        renameLimitCount = (TextView) rootView.findViewById(R.id.video_clips_rename_count_);
        finishButton = (Button) rootView.findViewById(R.id.bt_clips_finish);
        editBackground = (RelativeLayout) rootView.findViewById(R.id.Edit_background);
        LogUtil.error("videoclipsfragment1");

        // Only a logged-in user gets either button shown explicitly: with the switch key set the
        // mode switch button replaces the default one, otherwise the default button shows. When
        // not logged in both keep their layout visibility.
        if(PrefUtil.getBoolean2(getActivity(), "islogin", false)){
            LogUtil.error("videoclipsfragment2");
            if(PrefUtil.getBoolean2(getActivity(), AppConfig.switchEnabledKey, false)){
                LogUtil.error("videoclipsfragment3");
                defaultButton.setVisibility(View.GONE);
                switchButton.setVisibility(View.VISIBLE);
            }else{
                LogUtil.error("videoclipsfragment4");
                defaultButton.setVisibility(View.VISIBLE);
                switchButton.setVisibility(View.GONE);
            }
        }

        setInputFilter(renameEdit);
        // The seek bar only displays progress; the user moves through the video with the thumbnail
        // strip and crop handles.
        progressBar.setEnabled(false);
        screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        // On a 1920-pixel-high screen this is 640 px.
        touchSlop=screenHeight/3;

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbnailView.setLayoutManager(layoutManager);
        // The list and adapter are created once and kept when the view is recreated for the same
        // fragment; a mode switch replaces them.
        if(thumbnailPaths == null) {
            thumbnailPaths = new ArrayList<>();
        }
        if(thumbnailAdapter == null) {
            thumbnailAdapter = new VideoClipsAdapter(thumbnailPaths, screenWidth);
        }
        videoBean = (VideoDetailsBean) getArguments().getSerializable("videoInfo");
        recordInfo = (VideoGridItem.RecordInfoEntity) getArguments().getSerializable("recordInfo");
        // Without record info there is no external audio; hasAudio goes false and audioPath stays
        // null.
        if(recordInfo== null) {
            hasAudio = false;
        }else {
            videoTimestamp = ParseUtils.toLong(recordInfo.getRecordTime());
            if(recordInfo.getAudioInfo() != null)
            for(VideoGridItem.RecordInfoEntity.AudioInfoEntity entity:recordInfo.getAudioInfo()){
                if(entity.getFileName()!= null  && !entity.getFileName().isEmpty()) {
                    audioPath = MyApplication.getInstance().getMaterialPath() + entity.getDeviceAddress() + "/" + entity.getFileName();
                    if(!FileUtils.fileExists(audioPath)) {
                        hasAudio = false;
                    }else {
                        audioTimestamp = ParseUtils.toLong(FileUtils.getFileName(entity.getFileName(), false));
                        audioOffset = entity.getMT4Time();
                        break;
                    }
                }
            }
        }
        surfaceHolder = surfaceView.getHolder();
        // SURFACE_TYPE_PUSH_BUFFERS is required for video on old platform versions and ignored on
        // newer ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The player is created only once the surface exists; see SurfaceCallback.
        surfaceHolder.addCallback(new SurfaceCallback());

        return  rootView;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // The root view shrinking by more than touchSlop is taken as the soft keyboard opening and
    // shows the edit background; growing by as much hides it. Zero heights on either side are
    // ignored.
    if(oldBottom != 0 && bottom != 0&&(oldBottom-bottom) > touchSlop){
        editBackground.setVisibility(View.VISIBLE);

    }else if(oldBottom != 0 && bottom != 0&&(bottom - oldBottom) > touchSlop){
        editBackground.setVisibility(View.GONE);

    }
    }

    /**
     * Called from surfaceCreated. Loads the video into a new player and the audio file into the
     * music service with its volume on, prepares asynchronously so onPrepared finishes setup, and
     * then registers every listener, including the completion listener, which must go on this new
     * player instance.
     */
    public void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            }
        });
        try {
            mediaPlayer.setDataSource(videoBean.getPath());
            musicService.load(audioPath);
            musicService.setVolumeOn(true);
            // prepareAsync returns at once; the display is attached and the crop state initialised
            // in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setListeners();
    }

    /**
     * Runs once the video is prepared: fits the surface to the video, reads the audio duration,
     * installs the adapter, sets the crop to the first MAX_DURATION ms, derives the pixel scales,
     * starts thumbnail extraction and then attaches the display.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        adjustVideoLayout(mp);

        File theme = new File(tempDir);
        if (!theme.exists()) {
            theme.mkdirs();
        }
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        // audioPath must point at a readable file here; its duration feeds the leftover-audio step
        // of exportClip.
        retr.setDataSource(audioPath);

        audioDuration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        LogUtil.error("AudiosDuration : " + audioDuration);

        thumbnailView.setAdapter(thumbnailAdapter);
        surfaceView.requestFocus();
        startMs = 0;
        endMs = (int) videoBean.getDuration();
        // The crop window starts at 0 and is at most 30000 ms long.
        if (endMs > MAX_DURATION) {
            endMs = MAX_DURATION;
        }

        durationText.setText(TimeUtils.formatHms(videoBean.getDuration()));
        clipDurationMs = videoBean.getDuration();
        // A video that fits in the window shows inhibitMask, whose empty click listener set in
        // setListeners makes it consume taps.
        if (videoBean.getDuration() > MAX_DURATION) {
            clipDurationMs = MAX_DURATION;
        } else {
            inhibitMask.setVisibility(View.VISIBLE);
        }
        msPerPixel = (float) clipDurationMs / screenWidth;

        // Seconds covered by one thumbnail: the screen holds screenWidth / 60dp thumbnails.
        // Example: 30000 ms, 1080 px and 60 dp = 180 px give 30 / 6 = 5 s per thumbnail.
        msPerPixelValue = clipDurationMs / 1000f / ((float) screenWidth / DisplayUtils.dpToPx(getContext(), 60));
        generateThumbnails(videoBean.getPath(), (int) videoBean.getDuration(), true);

        // Theme assets live in the external cache when storage is mounted and not removable,
        // otherwise in the internal cache; exportClip looks for tail videos under this folder.
        if ("mounted".equals(Environment.getExternalStorageState()) && !isSdCardRemovable()) {
            themeDir = new File(getActivity().getExternalCacheDir(), "Theme");
        } else {
            themeDir = new File(getActivity().getCacheDir(), "Theme");
        }
        // The display and keep-screen-on are attached only after preparation finishes.
        mp.setDisplay(surfaceHolder);
        mp.setScreenOnWhilePlaying(true);
        surfaceHolder.setKeepScreenOn(true);
    }

    /**
     * Binds all view listeners; called from initPlayer after each new player is made, because
     * several listeners use mediaPlayer and the completion listener is set on the player itself.
     */
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the app-wide flag that marks this page as open before finishing the
                // activity.
                AppConfig.clipsPageOpen = false;
                getActivity().finish();
            }
        });

        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The default button never starts anything: when not logged in it shows an
                // activation dialog, and when the switch key is off it shows a short text toast.
                if(!PrefUtil.getBoolean2(getActivity(),"islogin",false)){

                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.clips_activate_device)
                            .setTitle(getActivity().getString(R.string.app_name))
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setNegativeButton(R.string.dilaog_button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }

                            }).create();
                    dialog.show();

                }else if(!PrefUtil.getBoolean2(getActivity(),AppConfig.switchEnabledKey,false)){
                    Toast.makeText(getActivity(),"活动结束,请更新版本",Toast.LENGTH_SHORT).show();
                }
            }
        });

        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between the whole-video view and the capped window. Both branches
                // stop playback, replace the list and adapter with new objects so the old worker
                // stops and its stale inserts are ignored, reset the crop to the start and
                // regenerate thumbnails.
                previewMode = !previewMode;

                if (previewMode) {

                    if (mediaPlayer.isPlaying()) {
                        playButton.setVisibility(View.VISIBLE);
                        mediaPlayer.pause();
                        musicService.pause();
                        timeText.setText(TimeUtils.formatHms(0));
                        progressBar.setProgress(0);
                        handler.removeCallbacks(progressRunnable);
                        handler.removeCallbacks(pauseRunnable);

                    }

                    // Dropping the references first means the next two checks always build new
                    // objects.
                    if(thumbnailPaths!=null|| thumbnailAdapter!=null){
                        thumbnailPaths=null;
                        thumbnailAdapter=null;
                    }
                    if(thumbnailPaths == null) {
                        thumbnailPaths = new ArrayList<>();
                    }
                    if(thumbnailAdapter == null) {
                        thumbnailAdapter = new VideoClipsAdapter(thumbnailPaths, screenWidth);
                    }
                    startMs = 0;
                    // Whole-video view: no MAX_DURATION cap, so one screen width covers the full
                    // duration.
                    endMs = (int) videoBean.getDuration();
                    durationText.setText(TimeUtils.formatHms(videoBean.getDuration()));
                    clipDurationMs = videoBean.getDuration();
                    msPerPixel = (float) clipDurationMs / screenWidth;
                    msPerPixelValue = clipDurationMs / 1000f / ((float) screenWidth / DisplayUtils.dpToPx(getContext(), 60));
                    // Passing false selects the _30_ name pattern so these frames are kept apart
                    // from the windowed ones.
                    generateThumbnails(videoBean.getPath(), (int) videoBean.getDuration(), false);

                    thumbnailView.setAdapter(thumbnailAdapter);

                } else {
                    if (mediaPlayer.isPlaying()) {
                        playButton.setVisibility(View.VISIBLE);
                        mediaPlayer.pause();
                        musicService.pause();
                        timeText.setText(TimeUtils.formatHms(0));
                        progressBar.setProgress(0);
                        handler.removeCallbacks(progressRunnable);
                        handler.removeCallbacks(pauseRunnable);
                    }
                    if(thumbnailPaths!=null|| thumbnailAdapter!=null){
                        thumbnailPaths=null;
                        thumbnailAdapter=null;
                    }
                    if(thumbnailPaths == null) {
                        thumbnailPaths = new ArrayList<>();
                    }
                    if(thumbnailAdapter == null) {
                        thumbnailAdapter = new VideoClipsAdapter(thumbnailPaths, screenWidth);
                    }
                    startMs = 0;
                    endMs = (int) videoBean.getDuration();
                    // Windowed view: the same set-up as onPrepared, with the 30000 ms caps.
                    if (endMs > MAX_DURATION) {
                        endMs = MAX_DURATION;
                    }
                    durationText.setText(TimeUtils.formatHms(videoBean.getDuration()));
                    clipDurationMs = videoBean.getDuration();
                    if (videoBean.getDuration() > MAX_DURATION) {
                        clipDurationMs = MAX_DURATION;
                    } else {
                        inhibitMask.setVisibility(View.VISIBLE);
                    }
                    msPerPixel = (float) clipDurationMs / screenWidth;
                    msPerPixelValue = clipDurationMs / 1000f / ((float) screenWidth / DisplayUtils.dpToPx(getContext(), 60));
                    generateThumbnails(videoBean.getPath(), (int) videoBean.getDuration(), true);
                    thumbnailView.setAdapter(thumbnailAdapter);
                }
            }
        });

        // An empty listener makes the view clickable, so taps on it are consumed instead of
        // reaching views below; the masks and inhibitMask use the same trick.
        editBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Tapping the name field pauses playback and drops the pending progress and pause
        // callbacks.
        renameEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mediaPlayer.isPlaying()) {
                    playButton.setVisibility(View.VISIBLE);
                    mediaPlayer.pause();
                    musicService.pause();
                    handler.removeCallbacks(progressRunnable);
                    handler.removeCallbacks(pauseRunnable);
                }
            }
        });
        renameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Done on the keyboard hides it and consumes the action; other actions fall
                // through to the default handling.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    // 隐藏键盘
                    InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    return true;
                }
                return false;

            }

        });
        renameEdit.addTextChangedListener(new TextWatcher() {  //EditText控件输入监听
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                LogUtil.error("beforeTextChangeds:" + s + "," + "beforeTextChangedcount:" + count);


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogUtil.error("s:" + s + "," + "count:" + count);
                int number = s.length();
                renameCount.setText("" + number);


            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Looks at the character just before the cursor; position 0 is never checked
                // because index must be above 0. When it is invalid, the two chars ending at it
                // are deleted, which removes both halves of a surrogate pair typed as one symbol.
                int index = renameEdit.getSelectionStart() - 1;
                if (index > 0) {
                    char codePoint = editable.charAt(index);
                    if (VideoClipsFragment.isInvalidChar(codePoint)) {
                        renameEdit.getText().delete(index - 1, index + 1);
                    }

                }
                // Names are cut to 10 chars, and the counters turn to their limit colours once
                // text has been cut.
                if (editable.length() > 10) {
                    editable.delete(10, editable.length());
                    renameCount.setTextColor(getResources().getColor(R.color.MaterialVideoActivity_dialog_text_pressed));
                    renameLimitCount.setTextColor(getResources().getColor(R.color.MainActivity_layout_text_normal));
                }


            }
        });
        audioMixSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.error("isChecked: " + isChecked);
                // The switch is inverted: checked gives mixAudio false, which mutes the video's
                // own sound and plays the external audio; unchecked does the reverse. exportClip
                // reads the same flag to choose the mix weight.
                mixAudio = !isChecked;
                if (mixAudio) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    musicService.setVolumeOn(false);
                } else {
                    mediaPlayer.setVolume(0, 0);
                    musicService.setVolumeOn(true);
                }
            }
        });
        playContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Tapping the video toggles playback. Starting does not seek: both players
                    // resume from the last seek, which the strip and handle callbacks set to the
                    // crop start.
                    if (mediaPlayer.isPlaying()) {
                        playButton.setVisibility(View.VISIBLE);
                        mediaPlayer.pause();
                        musicService.pause();
                        handler.removeCallbacks(progressRunnable);
                        handler.removeCallbacks(pauseRunnable);
                    } else {
                        surfaceView.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.GONE);
                        long videoStartTime = startMs;
                        // The audio start is shifted by audioOffset, as in exportClip;
                        // setupPlayback uses it only to pick previewStartTime.
                        long videoDuration = endMs - videoStartTime;
                        long audioStartime = videoStartTime + audioOffset;
                        setupPlayback(videoStartTime, videoDuration, audioStartime, videoDuration, hasAudio);
                        musicService.play();
                        mediaPlayer.start();
                        // progressRunnable then polls every 100 ms and stops playback past endMs.
                        handler.post(progressRunnable);
                    }


            }

        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of the file both players pause and go back to startMs, with the label
                // and bar reset to match.
                playButton.setVisibility(View.VISIBLE);
                mp.pause();
                musicService.pause();
                mp.seekTo(startMs);
                timeText.setText(TimeUtils.formatHms(startMs));
                progressBar.setProgress(startMs);
                musicService.seek(startMs);
                handler.removeCallbacks(progressRunnable);
                handler.removeCallbacks(pauseRunnable);
            }
        });
        leftHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Videos under 5000 ms keep the handles locked: a toast is shown and the touch is
                // consumed.
                if (videoBean.getDuration() < 5000) {
                    showToast(getContext().getString(R.string.AudioClipsActivity_toast_5));
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The drag starts from the crop box's current params, saved here so each
                        // move is applied to these start values.
                        touchDownX = event.getRawX();
                        cropLayoutParams = (RelativeLayout.LayoutParams) adjustLayout.getLayoutParams();
                        leftMaskParams = (RelativeLayout.LayoutParams) leftMask.getLayoutParams();
                        startWidth = cropLayoutParams.width;
                        startMargin = cropLayoutParams.leftMargin;
                        startMaskWidth = leftMaskParams.width;

                        // Marks the left side as the active handle.
                        leftRadio.setChecked(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Positive when the finger moves right, which shrinks the crop from the
                        // left.
                        float moveX = event.getRawX() - touchDownX;
                        float rawX = event.getRawX();
                        dragLeftHandle(moveX, rawX);
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release both players seek to the new crop start.
                        refreshThumbnails();
                        break;
                    default:
                        break;
                }
                // Returning false lets the button's own touch handling consume the gesture, which
                // keeps MOVE and UP events coming to this listener.
                return false;
            }
        });
        rightHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (videoBean.getDuration() < 5000) {
                    showToast(getContext().getString(R.string.AudioClipsActivity_toast_5));
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getRawX();
                        cropLayoutParams = (RelativeLayout.LayoutParams) adjustLayout.getLayoutParams();
                        rightMaskParams = (RelativeLayout.LayoutParams) rightMask.getLayoutParams();
                        startWidth = cropLayoutParams.width;
                        startMargin = cropLayoutParams.rightMargin;
                        startMaskWidth = rightMaskParams.width;
                        rightRadio.setChecked(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Positive when the finger moves left, which shrinks the crop from the
                        // right.
                        float moveX = touchDownX - event.getRawX();
                        dragRightHandle(moveX);
                        break;
                    case MotionEvent.ACTION_UP:
                        refreshThumbnails();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // The radio buttons repeat the handle logic without the 5000 ms guard, so either a handle
        // or its radio can be dragged.
        leftRadio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getRawX();
                        cropLayoutParams = (RelativeLayout.LayoutParams) adjustLayout.getLayoutParams();
                        leftMaskParams = (RelativeLayout.LayoutParams) leftMask.getLayoutParams();
                        startWidth = cropLayoutParams.width;
                        startMargin = cropLayoutParams.leftMargin;
                        startMaskWidth = leftMaskParams.width;

                        leftRadio.setChecked(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float moveX = event.getRawX() - touchDownX;
                        float rawX = event.getRawX();
                        dragLeftHandle(moveX, rawX);
                        break;
                    case MotionEvent.ACTION_UP:
                        refreshThumbnails();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        rightRadio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getRawX();
                        cropLayoutParams = (RelativeLayout.LayoutParams) adjustLayout.getLayoutParams();
                        rightMaskParams = (RelativeLayout.LayoutParams) rightMask.getLayoutParams();
                        startWidth = cropLayoutParams.width;
                        startMargin = cropLayoutParams.rightMargin;
                        startMaskWidth = rightMaskParams.width;
                        rightRadio.setChecked(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float moveX = touchDownX - event.getRawX();
                        dragRightHandle(moveX);
                        break;
                    case MotionEvent.ACTION_UP:
                        refreshThumbnails();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        leftMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        rightMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        inhibitMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        thumbnailView.setOnItemScrollChangeListener(new VideoThumbnailView.OnItemScrollChangeListener() {
            @Override
            public void onChange(View view, int position) {
                // How far the strip's leading edge is scrolled in pixels. E.g. item width 180,
                // position 3 and a left of -60 give 540 + 60 = 600.
                scrollOffset = view.getWidth() * position - view.getLeft();
                if (scrollOffset <= 0)
                    scrollOffset = 0;
                cropLayoutParams = (RelativeLayout.LayoutParams) adjustLayout.getLayoutParams();
                // Start and end come from the scroll plus the crop box. With 600 + 90 px at 27.78
                // ms per pixel the start is about 19167 ms, and a 1080 px box adds 30000 ms.
                startMs = (int) ((scrollOffset + leftOffset) * msPerPixel);
                endMs = (int) ((scrollOffset + leftOffset) * msPerPixel + cropLayoutParams.width * msPerPixel);
                // An end past the video snaps the window to its last MAX_DURATION ms: a 60000 ms
                // video gives 30000 to 60000.
                if (endMs > videoBean.getDuration()) {
                    startMs = (int) (videoBean.getDuration() - MAX_DURATION);
                    endMs = (int) videoBean.getDuration();
                }
                startTimeText.setText(TimeUtils.formatHms(startMs));
                endTimeText.setText(TimeUtils.formatHms(endMs));
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    musicService.pause();
                    playButton.setVisibility(View.VISIBLE);
                }
                // Each change seeks both players to the new start.
                refreshThumbnails();
            }

            @Override
            public void onChangeState(int recyclerViewState) {
                // A state of 0 triggers one more seek to the crop start.
                if (recyclerViewState == 0) {
                    refreshThumbnails();
                }
            }
        });
        // Export goes through a confirmation dialog first.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFinishDialog();

            }
        });

    }

    // True for control characters, surrogates and non-characters that must not stay in the name
    private static boolean isInvalidChar(char c) {
        // For example U+0007 returns true, 'A' (0x41) and U+4E2D return false, and U+D83D, a high
        // surrogate, returns true.
        return c != '\0' && c != '\t' && c != '\n' && c != '\r'
                && (c < 0x20 || c > 0xD7FF)
                && (c < 0xE000 || c > 0xFFFD)
                && (c < 0x10000 || c > 0x10FFFF);
    }

    /**
     * Installs a filter that rejects any inserted text containing one of the listed punctuation or
     * symbol characters, ASCII or full-width; returning an empty string drops the whole insertion,
     * while null keeps it as typed. setFilters replaces any filters the view already had.
     */
    public static void setInputFilter(EditText edit) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                LogUtil.error("source : " + source);
                String speChat = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？ ]";
                Pattern pattern = Pattern.compile(speChat);

                Matcher matcher = pattern.matcher(source.toString());

                // One match anywhere in the typed or pasted source rejects all of it, not just the
                // matching character.
                if (matcher.find()) return "";
                else return null;
            }
        };
        edit.setFilters(new InputFilter[]{filter});
    }

    /**
     * Shows a confirmation dialog whose message depends on the selected length in whole seconds;
     * on confirmation it checks free space, stops playback and starts exportClip.
     */
    public void showFinishDialog() {
        final ShowDialog dialog = new ShowDialog(getActivity(), R.style.Dialog, R.layout.video_clips_mix_time_dialog);
        dialog.show();

        dialogMessage = (TextView) dialog.findViewById(R.id.message);
        // Integer seconds: a 25400 ms selection gives 25, which falls in the 15 to 30 band and
        // formats 9 into the message. A length of 0 leaves the layout's default message.
        int time = (endMs - startMs) / 1000;
        // Bands are tested longest first; with the 30000 ms cap the windowed mode only reaches the
        // last two, and longer bands need the whole-video mode.
        if (time > 300) {
            dialogMessage.setText(R.string.clips_long_time);
        }else if (time > 240 && time <= 300) {
            dialogMessage.setText(String.format(getString(R.string.clips_finish_content_time), 65));
        }else if (time > 180 && time <= 240) {
            dialogMessage.setText(String.format(getString(R.string.clips_finish_content_time), 55));
        }else if (time > 120 && time <= 180) {
            dialogMessage.setText(String.format(getString(R.string.clips_finish_content_time), 35));
        }else if (time > 90 && time <= 120) {
            dialogMessage.setText(String.format(getString(R.string.clips_finish_content_time), 25));
        }else if (time > 60 && time <= 90) {
            dialogMessage.setText(String.format(getString(R.string.clips_finish_content_time), 20));
        }else if (time > 30 && time <= 60) {
            dialogMessage.setText(String.format(getString(R.string.clips_finish_content_time), 15));
        } else if (time > 15 && time <= 30) {
            dialogMessage.setText(String.format(getString(R.string.clips_finish_content_time), 9));
        } else if (time > 0 && time <= 15) {
            dialogMessage.setText(String.format(getString(R.string.clips_finish_content_time), 6));
        }

        // The negative button confirms the export here and the positive one just closes the
        // dialog.
        dialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    long ROM_AVAILABLE_SIZE = SDCardHelper.getDataAvailableMb();
                    File videoFile = new File(videoBean.getPath());
                    long fileSize = SDCardHelper.getFileSize(videoFile);
                    LogUtil.error("romAvailableSize:" + ROM_AVAILABLE_SIZE + ", fileSize:" + fileSize + ", fileSize:" + (fileSize / 1000000) * 3);

                    // Requires free space, in MB, of at least three times the video's size in
                    // decimal MB. E.g. a 450,000,000-byte file needs 1350 MB; with less, a toast
                    // is shown and the dialog stays open. An exception in the check is printed and
                    // the export goes ahead.
                    if (ROM_AVAILABLE_SIZE < (fileSize / 1000000) * 3) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.AudioClipsActivity_dialog_strong_error), Toast.LENGTH_SHORT).show();
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mediaPlayer.isPlaying()) {
                    playButton.setVisibility(View.VISIBLE);
                    mediaPlayer.pause();
                    musicService.pause();
                    handler.removeCallbacks(progressRunnable);
                    handler.removeCallbacks(pauseRunnable);
                }
                // Playback is stopped first so the export starts from a paused player.
                exportClip();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

    }

    /**
     * Moves the crop box's left edge by moveX from its ACTION_DOWN state, widening the left mask
     * by the same amount, then recomputes leftOffset and startMs from the new mask width.
     */
    private void dragLeftHandle(float moveX, float rawX) {
        if (cropLayoutParams != null && leftMaskParams != null) {
            // Normal case, e.g. startMargin 0, startWidth 1080 and moveX 200 give width 880, left
            // margin 200 and a mask of 200.
            if ((startMargin + (int) moveX) > 0 && (startWidth - (int) moveX) > minWidth) {
                cropLayoutParams.width = startWidth - (int) moveX;
                cropLayoutParams.leftMargin = startMargin + (int) moveX;
                leftMaskParams.width = startMaskWidth + (int) moveX;
            } else if ((startMargin + (int) moveX) <= 0) {
                cropLayoutParams.width = startWidth + startMargin;
                cropLayoutParams.leftMargin = 0;
                leftMaskParams.width = 0;
            } else {
                cropLayoutParams.width = minWidth;
                cropLayoutParams.leftMargin = startMargin + startWidth - minWidth;
                leftMaskParams.width = startMaskWidth + startWidth - minWidth;
            }
            adjustLayout.setLayoutParams(cropLayoutParams);
            leftMask.setLayoutParams(leftMaskParams);
            // The mask width is the crop start in strip pixels, added to scrollOffset for startMs.
            leftOffset = leftMaskParams.width;
            startMs = (int) ((scrollOffset + leftOffset) * msPerPixel);
            startTimeText.setText(TimeUtils.formatHms(startMs));
        }
    }

    /**
     * Mirror of dragLeftHandle for the right edge, bounded by rightLimit instead of zero;
     * leftOffset is left alone and endMs becomes the start pixels plus the new width, times
     * msPerPixel.
     */
    private void dragRightHandle(float moveX) {
        if (cropLayoutParams != null && rightMaskParams != null) {
            if ((startMargin + (int) moveX) > rightLimit && (startWidth - (int) moveX) > minWidth) {
                cropLayoutParams.width = startWidth - (int) moveX;
                cropLayoutParams.rightMargin = startMargin + (int) moveX;
                rightMaskParams.width = startMaskWidth + (int) moveX;
            } else if ((startMargin + (int) moveX) <= rightLimit) {
                cropLayoutParams.width = startWidth - (rightLimit - startMargin);
                cropLayoutParams.rightMargin = rightLimit;
                rightMaskParams.width = startMaskWidth + rightLimit - startMargin;
            } else {
                cropLayoutParams.width = minWidth;
                cropLayoutParams.rightMargin = startMargin + startWidth - minWidth;
                rightMaskParams.width = startMaskWidth + startWidth - minWidth;
            }
            // E.g. a start at 690 px and a 720 px box at 27.78 ms per pixel give an end near 39167
            // ms.
            endMs = (int) ((scrollOffset + leftOffset) * msPerPixel + cropLayoutParams.width * msPerPixel);
            endTimeText.setText(TimeUtils.formatHms(endMs));
            adjustLayout.setLayoutParams(cropLayoutParams);
            rightMask.setLayoutParams(rightMaskParams);
        }
    }

    /**
     * Sizes the surface to the video within playContainer, whose width and height shadow the
     * screen fields here, and returns false in both branches.
     */
    public boolean adjustVideoLayout(MediaPlayer mediaPlayer) {
        double vWidth = mediaPlayer.getVideoWidth();
        double vHeight = mediaPlayer.getVideoHeight();
        int screenWidth = playContainer.getWidth();
        int screenHeight = playContainer.getHeight();
        LogUtil.error("vWidth:" + vWidth + ", vHeight:" + vHeight + ", screenWidth:" + screenWidth + ", screenHeight:" + screenHeight);
        // Portrait video: its height is set to the container width and its width scaled to match,
        // centred horizontally. E.g. 1080x1920 in a 1080 px container gives 607 x 1080 with a left
        // margin of 236.
        if (vHeight > vWidth) {
            double w = vWidth * (screenWidth / vHeight);
            double h = vHeight * (screenWidth / vHeight);
            LogUtil.error("w:" + w + "h:" + h);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) w, (int) (h));
            params.setMargins((int) (screenWidth - w) / 2, 0, 0, 0);
            surfaceView.setLayoutParams(params);
            return false;
        } else {
            double h = (screenWidth / vWidth) * vHeight;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) ((screenWidth / vWidth) * vWidth), (int) (h));
            params.setMargins(0, (int) (screenHeight - h) / 2, 0, 0);
            surfaceView.setLayoutParams(params);
            return false;
        }
    }

    /**
     * Seeks both players to the crop start derived from the strip offsets.
     */
    private void refreshThumbnails() {
        int ms = (int) ((scrollOffset + leftOffset) * msPerPixel);
        seekPlayback(videoBean.getPath(), ms);
    }

    /**
     * Stops the progress polling, tells thumbnail workers to stop at their next frame, and deletes
     * the frame files named in the current list.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressRunnable);
        cancelled = true;
        deleteThumbnails();
    }

    private void deleteThumbnails() {
        for (int i = 0; i < thumbnailPaths.size(); i++) {
            File file = new File(thumbnailPaths.get(i));
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Starts the export: message 100 shows the loading dialog, the current crop times are
     * captured, and a worker builds the output, then sends message 102. Output goes to the works
     * folder under the typed name or a timestamp; if a tail video for the clip's size exists, the
     * joined file is first written to tempDir and the tail is appended by an ffmpeg concat.
     */
    public void exportClip() {
        handler.sendEmptyMessage(100);
        // Copies are taken now, so drags made during encoding do not change the export.
        final long videoStartTime = startMs;
        final long videoEndTime = endMs;

        LogUtil.error("mVideoTimestamp:" + videoTimestamp + ", mAudioTimestamp:" + audioTimestamp + ", mVideoTimestamp - mAudioTimestamp:" + (videoTimestamp - audioTimestamp));

        // The audio piece has the same length as the video piece.
        final long audiosDuration = videoEndTime - videoStartTime;

        LogUtil.error("MVOTime:" + audioOffset);
        //音乐和视频的时长不一样 所以都得加时加一个媒体数据偏移
        final long audioStartime = videoStartTime + audioOffset;
        final long videoDuration = videoEndTime - videoStartTime;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String sn = videoBean.getSn();
                LogUtil.error("finalVideoStartTime=" + videoStartTime + ",finalVideoDuration=" + videoDuration + ",audioStartTime=" + audioStartime + ",audioDuration=" + audiosDuration);

                String clippedVideo = String.format("%s%s", tempDir, FileUtils.getFileName(videoBean.getPath(), true));
                // Cuts the video range into tempDir under its original file name; the last
                // argument selects the engine's mode.
                clipCore.cutClip(videoBean.getPath(), clippedVideo, (int) videoStartTime, (int) videoDuration, 0);

                String clippedAudio = String.format("%s%s.m4a", tempDir, FileUtils.getFileName(audioPath, false));
                // Cuts the matching audio, shifted by audioOffset, to an .m4a in tempDir.
                clipCore.cutClip(audioPath, clippedAudio, (int) audioStartime, (int) audiosDuration, 2);

                // Split
                String videoPayload = String.format("%s%s_v.%s", tempDir, FileUtils.getFileName(videoBean.getPath(), false), FileUtils.getExtension(videoBean.getPath()));
                // The same clip is copied twice with modes 1 and 2, into the _v file with the
                // video's extension and into the _a .m4a file.
                clipCore.copyStreams(clippedVideo, videoPayload, 1);

                String originalAudio = String.format("%s%s_a.m4a", tempDir, FileUtils.getFileName(videoBean.getPath(), false));
                clipCore.copyStreams(clippedVideo, originalAudio, 2);

                String mixedAudio = String.format("%s%s_m.m4a", tempDir, FileUtils.getFileName(videoBean.getPath(), false));
                // mixAudio true passes weight 0 and false passes 1 to the engine for mixing the
                // external and clipped-original tracks.
                if (mixAudio) {
                    mixVolume = 0.0f;
                    clipCore.mixAudio(clippedAudio, originalAudio, mixedAudio, mixVolume);
                } else {
                    mixVolume = 1.0f;
                    clipCore.mixAudio(clippedAudio, originalAudio, mixedAudio, mixVolume);
                }
                // Join
                String tailVideo = String.format("%s/Common/tail_%dx%d.mp4", themeDir, videoBean.getAngle() == 0 || videoBean.getAngle() == 180 ? videoBean.getWidth() : videoBean.getHeight(), videoBean.getAngle() == 0 || videoBean.getAngle() == 180 ? videoBean.getHeight() : videoBean.getWidth());
                String newName = renameEdit.getText().toString();
                LogUtil.error("reName____________________ :"+newName);
                String joinedVideo;
                // With a tail the join result is only intermediate, so it goes to tempDir under a
                // timestamp; without one it is the final work.
                if (FileUtils.fileExists(tailVideo)) {
                    joinedVideo = String.format("%s%s.%s", tempDir, TimeUtils.currentTimestamp(), FileUtils.getExtension(videoBean.getPath()));
                } else {
                    if (newName.equals("")) {
                        joinedVideo = String.format("%s%s.%s", MyApplication.getInstance().getWorksPath(), TimeUtils.currentTimestamp(), FileUtils.getExtension(videoBean.getPath()));

                    } else {
                        joinedVideo = String.format("%s%s.%s", MyApplication.getInstance().getWorksPath(), newName, FileUtils.getExtension(videoBean.getPath()));
                    }
                }
                // The path is stored before encoding starts; message 102 removes it after
                // completion.
                PrefUtil.putString(getActivity(), "videoClipsWork ", joinedVideo);
                clipCore.joinStreams(videoPayload, mixedAudio, joinedVideo, 3);
                // Export the audio left after the video's duration as material.
                String leftoverAudio = String.format("%s%s.m4a", MyApplication.getInstance().getAudioMaterialPath() + sn + "/", FileUtils.getFileName(videoBean.getPath(), false));
                // The .m4a cut is renamed to this .wav path; only the name changes, the bytes are
                // not converted.
                String renamedAudio = String.format("%s%s.wav", MyApplication.getInstance().getAudioMaterialPath() + sn + "/", FileUtils.getFileName(videoBean.getPath(), false));
                SDCardHelper.ensureDirectory(MyApplication.getInstance().getAudioMaterialPath() + sn + "/");
                // Runs when the audio outlasts the video by more than 2000 ms and no leftover file
                // exists yet. E.g. 95000 ms of audio and a 60000 ms video cut 35000 ms starting at
                // 60000 and record a duration of 35 s.
                if ((Long.parseLong(audioDuration) - videoBean.getDuration()) > 2000 && !FileUtils.fileExists(leftoverAudio)) {
                    LogUtil.error("mAudioFilePath :" + audioPath);
                    LogUtil.error("mVideoDetailsBean.getDuration() :" + videoBean.getDuration() + ", Long.parseLong(audiosDuration) - mVideoDetailsBean.getDuration():" + (Long.parseLong(audioDuration) - videoBean.getDuration()));
                    clipCore.cutClip(audioPath, leftoverAudio, (int) videoBean.getDuration(), (int) (Long.parseLong(audioDuration) - videoBean.getDuration()), 2);
                    File audioSrc = new File(leftoverAudio);
                    File audioDest = new File(renamedAudio);
                    audioSrc.renameTo(audioDest);

                    AudioGridItem audioGridItem = new AudioGridItem();
                    audioGridItem.setFileName(FileUtils.getFileName(videoBean.getPath(), false) + ".wav");
                    audioGridItem.setDuration((Long.parseLong(audioDuration) - videoBean.getDuration()) / 1000);
                    audioGridItem.setDeviceAddress(sn);
                    String infoFileName = FileUtils.getFileName(videoBean.getPath(), false) + ".inf";
                    // The .inf info file is written to the audio material root, not the device
                    // folder.
                    FileUtils.writeFile(MyApplication.getInstance().getAudioMaterialPath() + infoFileName, audioGridItem.toString());
                }
                // Connect tail.
                if (FileUtils.fileExists(tailVideo)) {
                    // A concat list naming the joined clip and then the tail is written and passed
                    // to the engine's ffmpeg concat demuxer with stream copy, producing the final
                    // work in the works folder.
                    String concatList = String.format("%s/Common/fileList.txt", themeDir);
                    FileUtils.writeFile(concatList, String.format("file %s\r\nfile %s", joinedVideo, tailVideo));

                    if (newName.equals("")) {
                        joinedVideo = String.format("%s%s.%s", MyApplication.getInstance().getWorksPath(), TimeUtils.currentTimestamp(), FileUtils.getExtension(videoBean.getPath()));
                    } else {
                        joinedVideo = String.format("%s%s.%s", MyApplication.getInstance().getWorksPath(), newName, FileUtils.getExtension(videoBean.getPath()));
                    }
                    PrefUtil.putString(getActivity(), "videoClipsWork ", joinedVideo);
                    clipCore.execute(String.format("ffmpeg -f concat -i %s -c copy %s", concatList, joinedVideo));
                }
                // The media scanner is asked to add the final file to the media store.
                Uri uri = Uri.fromFile(new File(joinedVideo));
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                getActivity().sendBroadcast(intent);

                // Completion goes through the main-thread handler, which owns the views and the
                // dialog.
                Message doneMsg = new Message();
                doneMsg.what = 102;
                Bundle data = new Bundle();
                data.putString("works_video_file", joinedVideo);
                doneMsg.setData(data);
                handler.sendMessage(doneMsg);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Covers the video with the black mask and pauses both players and their callbacks.
     */
    @Override
    public void onPause() {
        super.onPause();
        blackMask.setVisibility(View.VISIBLE);
        if (mediaPlayer != null) {

                // Both players are checked since either may be sounding.
                if (mediaPlayer.isPlaying() || musicService.isPlaying()) {
                    playButton.setVisibility(View.VISIBLE);
                    mediaPlayer.pause();
                    musicService.pause();
                    handler.removeCallbacks(progressRunnable);
                    handler.removeCallbacks(pauseRunnable);
                }


        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Records that the page stopped; message 102 sets this back to false after an export. The
        // loading dialog is dismissed here and onResume restores it while encoding.
        PrefUtil.putBoolean(getActivity(), "videoClipsIsStop ", true);
        dismissLoading();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Watches root layout changes to detect the soft keyboard.
        rootLayout.addOnLayoutChangeListener(this);
        handler.postDelayed(hideMaskRunnable, 500);
        if (!getActivity().isFinishing()) {
            // Resetting encoding first is required: message 100 ignores requests while the flag is
            // true, and the dialog was dismissed in onStop.
            if (encoding) {
                encoding = false;
                handler.sendEmptyMessage(100);
            }
        }

    }

    /**
     * Records the earlier of the video and audio start times, applies the volume choice to the
     * video player, and sets the seek bar's range to the full video length with the time views
     * visible.
     */
    public void setupPlayback(long startMs, long durationMs, long Start, long Dration, boolean check) {
        previewStartTime = startMs <= Start ? startMs : Start;
        if (mixAudio)
            mediaPlayer.setVolume(1.0f, 1.0f);
        else {
            mediaPlayer.setVolume(0, 0);
        }
        progressBar.setMax((int) videoBean.getDuration());
        timeText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the play button, pauses both players if needed and seeks both to ms; a negative ms
     * leaves the positions unchanged.
     */
    private void seekPlayback(String file, int ms) {
        if (!playButton.isShown()) {
            playButton.setVisibility(View.VISIBLE);
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            musicService.pause();
        }
        if (ms >= 0) {
            mediaPlayer.seekTo(ms);
            musicService.seek(ms);
        }
    }

    /**
     * Uses the removable-storage API where DeviceUtils reports it available; otherwise treats a
     * removed state as removable.
     */
    public static boolean isSdCardRemovable() {
        return DeviceUtils.hasRemovableStorageApi()
                ? Environment.isExternalStorageRemovable()
                : Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState());
    }

    /**
     * Ties the player's life to the surface: creation builds and prepares a new player,
     * destruction releases it and nulls the field so progressRunnable and onPause see no player.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            initPlayer();

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
}
