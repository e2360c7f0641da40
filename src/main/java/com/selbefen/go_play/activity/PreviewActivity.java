/*
 * Plays one local video file full screen, with seeking and an upload shortcut. The MediaPlayer is
 * built only once the SurfaceView's surface exists, and it is prepared asynchronously. onPrepared
 * then sizes the surface, restores any saved position and binds the display. The static
 * DeviceState.playPosition carries the position across pause, configuration change and
 * re-preparation, and onDestroy resets it to -1. updateThread reposts itself every second to drive
 * the seek bar and position text until it is removed or the player is nulled. A horizontal drag on
 * the video seeks, and a tap while playing pauses.
 */
package com.selbefen.go_play.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.constants.DeviceState;
import com.selbefen.go_play.constants.ExtraKeys;
import com.selbefen.go_play.util.LanguageUtils;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.TimeUtils;

import java.io.IOException;

/**
 * Full-screen player for the local file passed under ExtraKeys.fileNameMixKey. The playback
 * position survives relayouts and pauses in the static DeviceState.playPosition, which is in
 * milliseconds, with -1 meaning no saved position.
 */
public class PreviewActivity extends AppCompatActivity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener {

    private MediaPlayer mediaPlayer;
    private SurfaceView mSurfaceView;
    private ProgressBar progressBar;
    private ImageView playButton;
    private SeekBar seekBar;
    private RelativeLayout bottomLayout;
    private RelativeLayout backBtn;
    private SurfaceHolder surfaceHolder;
    private String filePathMix;
    private TextView durationText;
    private TextView positionText;
    private String videoTimeString;
    /**
     * Video duration in milliseconds, taken from the player in onPrepared and used as the seek bar
     * maximum and the drag-seek upper bound.
     */
    private long videoTimeLong;
    /**
     * Screen size is read once in onCreate and not refreshed on rotation, so the scaling in
     * isScreenChange and the drag-seek step use these creation-time values.
     */
    private int screenWidth;
    private int screenHeight;
    private Configuration mConfiguration;
    private double scaledWidth;
    private double scaledHeight;
    private int ori;
    /**
     * Whether the video was playing when onConfigurationChanged saved the position; onPrepared
     * uses it to decide whether to resume automatically.
     */
    private boolean isPlay = false;
    /**
     * Player position in milliseconds captured at ACTION_DOWN, which is the base that a drag seek
     * adds its offset to.
     */
    int current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_preview);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        init();
    }

    public void init() {
        // The file path is also forwarded to UpLoadActivity as publishPathKey.
        filePathMix = getIntent().getExtras().getString(ExtraKeys.fileNameMixKey);
        backBtn = ((RelativeLayout) findViewById(R.id.activity_preview_top));
        bottomLayout = ((RelativeLayout) findViewById(R.id.activity_preview_bottom));
        playButton = ((ImageView) findViewById(R.id.activity_clips_image_play));
        progressBar = (ProgressBar) findViewById(R.id.activity_clips_progressBar);
        seekBar = ((SeekBar) findViewById(R.id.activity_clips_add_seekbar));
        mSurfaceView = ((SurfaceView) findViewById(R.id.activity_clips_surfaceView));
        durationText = ((TextView) findViewById(R.id.activity_clips_textView_showTime));
        positionText = ((TextView) findViewById(R.id.activity_clips_textView_showTime2));
        findViewById(R.id.activity_preview_upload).setOnClickListener(this);
        surfaceHolder = mSurfaceView.getHolder();
        // SURFACE_TYPE_PUSH_BUFFERS is deprecated and ignored on newer Android versions, where the
        // surface type is set automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The callback starts playVideo once the surface is created and releases the player when
        // the surface is destroyed.
        surfaceHolder.addCallback(new SurfaceCallback());//为SurfaceView添加状态监听
    }

    //播放视频
    public void playVideo() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();//重置为初始状态
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            }
        });
        try {
            mediaPlayer.setDataSource(filePathMix);
            // prepareAsync returns at once; playback setup continues in onPrepared on completion,
            // or in onError on failure.
            mediaPlayer.prepareAsync();//播放异步缓冲
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.error("PreviewActivity: " + e.getMessage());
            Toast.makeText(this, R.string.preview_upload_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 屏幕改变时会执行此方法，进行屏幕适配以及横竖屏的改变
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.error("-----------------------------onConfigurationChanged");
        try {
            // The player may be in a state where these calls throw, so they are wrapped; if that
            // happens, the previously saved position stays in place.
            DeviceState.playPosition = mediaPlayer.getCurrentPosition();
            LogUtil.error("ClipsConstants.playPosition :" + DeviceState.playPosition);
            isPlay = mediaPlayer.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Inflating the layout again creates a new SurfaceView, and init attaches a new
        // SurfaceCallback to it. Its surfaceCreated builds a fresh player, whose onPrepared then
        // restores the position and isPlay state saved just above.
        setContentView(R.layout.activity_preview);
        init();
        int orientation = this.getResources().getConfiguration().orientation;
        // The bottom bar is hidden in every orientation and language, and it shows again only when
        // playback starts.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (LanguageUtils.isChinese(this)) {
                bottomLayout.setVisibility(View.GONE);
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            }
        }
    };

    Runnable updateThread = new Runnable() {
        // Reposts itself every 1000 ms while a player exists, and stops once removeCallbacks is
        // called or mediaPlayer is set to null.
        public void run() {
            if (mediaPlayer != null) {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                positionText.setText(TimeUtils.formatMillis(mediaPlayer.getCurrentPosition()));
                handler.postDelayed(updateThread, 1000);
            }
        }
    };

    @Override
    public void onPrepared(MediaPlayer mp) {//当视频缓冲创建完成的时候被回调
        // The return value is ignored; the call runs only to resize the surface for the video's
        // shape and the current orientation.
        isScreenChange(mp);
        progressBar.setVisibility(View.GONE);//隐藏缓冲对话框
        playButton.setVisibility(View.VISIBLE);
        // A saved position of 0 or more means a resume: seek there, then clear it to -1 so the
        // next preparation does not jump back to it.
        if (DeviceState.playPosition >= 0) {
            mp.seekTo(DeviceState.playPosition);
            seekBar.setProgress(DeviceState.playPosition);
            DeviceState.playPosition = -1;
            // Playback starts on its own only when a configuration change interrupted active
            // playback; otherwise the play button waits for the user.
            if (isPlay) {
                playButton.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                mp.start();
                handler.post(updateThread);
            }
        }else {
            // With no saved position, seeking to 100 ms makes the player render a frame instead of
            // a blank surface.
            mp.seekTo(100);  // 显示第一帧画面
        }


        // The seek bar maximum is the duration in milliseconds, so its progress uses the same
        // units as getCurrentPosition.
        seekBar.setMax(mediaPlayer.getDuration());
        videoTimeLong = mediaPlayer.getDuration();
        LogUtil.error("videoTimeLong：" + videoTimeLong);
        videoTimeString = TimeUtils.formatMillis(videoTimeLong);
        durationText.setText(videoTimeString);
        playButton.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        //绑定
        mp.setDisplay(surfaceHolder);
        mp.setScreenOnWhilePlaying(true);
        surfaceHolder.setKeepScreenOn(true);
        mSurfaceView.setOnTouchListener(new TouchListener());//触摸动作监听
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mediaPlayer.pause();
        handler.removeCallbacks(updateThread);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_clips_image_play:
                // Starts playback and posts updateThread, which keeps the seek bar and position
                // text moving until a pause or completion removes it.
                mediaPlayer.start();
                playButton.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                handler.post(updateThread);
                break;
            case R.id.activity_preview_top:
                mediaPlayer.pause();
                handler.removeCallbacks(updateThread);
                finish();
                break;
            case R.id.activity_preview_upload:
                // Forwards the name extra this activity received, together with the file path, so
                // the upload screen works on the same clip.
                startActivity(new Intent(this, UpLoadActivity.class)
                        .putExtra(ExtraKeys.nameKey, getIntent().getExtras().getString(ExtraKeys.nameKey))
                        .putExtra(ExtraKeys.publishPathKey, filePathMix));
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {//当MediaPlayer播放完成后触发该事件
        seekBar.setProgress(0);
        // Rewinds to the start and stores that position, so a later resume or re-preparation
        // starts from the beginning with the play button showing.
        mp.seekTo(0);
        DeviceState.playPosition = mediaPlayer.getCurrentPosition();
        playButton.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        handler.removeCallbacks(updateThread);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.e("text", "onBufferingUpdate-->" + percent);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Toast.makeText(this, "MEDIA_ERROR_SERVER_DIED", Toast.LENGTH_SHORT).show();
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Toast.makeText(this, "MEDIA_ERROR_UNKNOWN", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Toast.makeText(this, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK", Toast.LENGTH_SHORT).show();
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                Toast.makeText(this, "MEDIA_ERROR_IO", Toast.LENGTH_SHORT).show();
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Toast.makeText(this, "MEDIA_ERROR_MALFORMED", Toast.LENGTH_SHORT).show();
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Toast.makeText(this, "MEDIA_ERROR_TIMED_OUT", Toast.LENGTH_SHORT).show();
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Toast.makeText(this, "MEDIA_ERROR_UNSUPPORTED", Toast.LENGTH_SHORT).show();
                break;
        }
        // Returning false means the error is not treated as handled, so MediaPlayer then calls
        // onCompletion, which resets the controls.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.error("super.onResume();=-=============");
        // Seeks a player that already exists back to the position saved in onPause. A new player
        // instead restores the position in onPrepared.
        if (DeviceState.playPosition >= 0) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(DeviceState.playPosition);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.error("onPause++++++++++++");
        try {
            if (mediaPlayer != null) {
                // Saves the position before pausing so onResume and onPrepared can seek back to
                // it; the play button starts it again.
                DeviceState.playPosition = mediaPlayer.getCurrentPosition();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    bottomLayout.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                }
                LogUtil.error("stop++++++++++++");
                handler.removeCallbacks(updateThread);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.error("________________________onSaveInstanceState");
        if (mediaPlayer != null) {
            // The position is saved only to the static field, not to the Bundle, so it survives
            // only while the process lives.
            DeviceState.playPosition = mediaPlayer.getCurrentPosition();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.error("onDestroy------------------------------");
        try {
            if (mediaPlayer != null) {
                LogUtil.error("onDestroy+++++++++++++++++++++");
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // DeviceState.playPosition is static, so it is cleared here. Otherwise the next
                // preview would open at this video's position.
                DeviceState.playPosition = -1;
                mediaPlayer.release();
                // Nulling the field ends updateThread's repost chain and makes later
                // surfaceDestroyed and onResume calls skip the player.
                mediaPlayer = null;
            } else {
                DeviceState.playPosition = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 屏幕适配调用方法
     */
    public boolean isScreenChange(MediaPlayer mp) {
        boolean landscape = false;
        mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        double vWidth = mp.getVideoWidth();
        double vHeight = mp.getVideoHeight();
        ori = mConfiguration.orientation;//获取屏幕方向
        LogUtil.error("vWidth:" + vWidth + ", vHeight:" + vHeight + ", ori:" + ori +
                ", screenWidth:" + screenWidth + ", screenHeight:" + screenHeight);
        // Only the two mismatched cases resize the surface: a portrait video in landscape, and a
        // landscape video in portrait. When the video and screen shapes match, the layout keeps
        // its size.
        if (vHeight > vWidth) {
            if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                // Scales the video so its height equals screenWidth, then centres it horizontally
                // using screenHeight. For example, a 1080x1920 video with a 1080x1920
                // creation-time screen gives a factor of 0.5625, so the surface is 607.5x1080 with
                // a left margin of 656.
                scaledWidth = vWidth * ((double) screenWidth / vHeight);
                scaledHeight = ((double) screenWidth / vHeight) * vHeight;
                LogUtil.error("w:" + scaledWidth + "h:" + scaledHeight);
                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams((int) scaledWidth, (int) scaledHeight);
                layout.setMargins((int) (screenHeight - scaledWidth) / 2, 0, 0, 0);
                mSurfaceView.setLayoutParams(layout);
                landscape = true;
            } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
                landscape = false;
            }
        } else {
            if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                landscape = true;
            } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
                // Landscape video in portrait: the width becomes screenWidth. For example,
                // 1920x1080 video on a 1080x1920 screen gives 1080x607.5 with a top margin of 656.
                double scaledVideoWidth = ((double) screenWidth / vWidth) * vWidth;
                double scaledVideoHeight = ((double) screenWidth / vWidth) * vHeight;
                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams((int) scaledVideoWidth, (int) scaledVideoHeight);
                layout.setMargins(0, (int) (screenHeight - scaledVideoHeight) / 2, 0, 0);
                mSurfaceView.setLayoutParams(layout);
                landscape = false;
            }

        }
        return landscape;
    }

    /**
     * Tracks one touch gesture: ACTION_DOWN records the start x and position, ACTION_MOVE updates
     * the current x, and ACTION_UP applies the seek and resets.
     */
    public class TouchListener implements View.OnTouchListener {
        int downX, moveX;

        @Override
        @SuppressWarnings("deprecation")
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                LogUtil.error("event.getX()=down:" + event.getX() + "event.getRawX()=down:" + event.getRawX());
                downX = (int) event.getX();
                moveX = downX;
                current = mediaPlayer.getCurrentPosition();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Posting on each move keeps the position text updated while dragging.
                handler.post(updateThread);
                moveX = (int) event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                LogUtil.error("(moveX - downX):" + (moveX - downX));
                // A release within 15 px horizontally of the down point counts as a tap and pauses
                // playback while it is playing.
                if (mediaPlayer.isPlaying() && (moveX - downX) > -15 && (moveX - downX) < 15) {
                    mediaPlayer.pause();
                    bottomLayout.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(updateThread);
                }
                LogUtil.error("event.getX():" + current + "event.getRawX():" + (moveX - downX));
                // Each pixel of drag moves by one fifth of the duration per screen-width pixel.
                // For example, 60000 ms over 1080 px gives 55 (integer division), and a 100 px
                // drag gives 100 * 55 / 5 = 1100 ms forward.
                int x = current + (moveX - downX) * (int) (videoTimeLong / screenWidth) / 5;
                // Seeks past the end are capped at the duration.
                if (x > videoTimeLong) {
                    mediaPlayer.seekTo((int) videoTimeLong);
                } else {
                    mediaPlayer.seekTo(x);
                }
                current = 0;
                downX = 0;
            }
            return true;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        //创建时操作
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The player is created only after the surface exists, so onPrepared can bind the
            // display to a live holder.
            playVideo();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                // When the surface goes away, for example when the layout is replaced or the
                // activity stops, the player is released and nulled. The next surfaceCreated
                // builds a new one.
                mediaPlayer.release();
                mediaPlayer = null;
            }

        }
    }
}
