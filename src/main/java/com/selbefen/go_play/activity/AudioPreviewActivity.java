/*
 * Plays one audio file through the shared MusicPlayService held by MyApplication, showing its
 * name, modified time, a thumbnail, a seek bar and a rotating disc. onCreate takes the service and
 * its MediaPlayer, then init loads the file and fills the views, and setListener wires the
 * controls. init must run before setListener, because the listeners use the views and animator it
 * sets. While playing, a Runnable reposts itself every 100 ms to move the seek bar and time label.
 * Each path that stops playback removes that Runnable and pauses or cancels the animator.
 */
package com.selbefen.go_play.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.ExtraKeys;
import com.selbefen.go_play.util.DateUtils;
import com.selbefen.go_play.util.ImageLoader;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.TimeUtils;
import com.selbefen.go_play.service.MusicPlayService;
import com.selbefen.go_play.widget.CircleImageView;

import java.io.File;

public class AudioPreviewActivity extends AppCompatActivity {

    private RelativeLayout mAudioCD;

    private CircleImageView mAudioPicture;

    private CircleImageView mAudioBk;

    private TextView mAudioName;

    private TextView mAudioTime;

    private String mAudioFileName;

    private String mAudioTimes;

    private ImageView mBack;

    private MediaPlayer mMediaPlayer;

    private String audioPath;

    private MusicPlayService mService;

    private ImageView play;

    private Handler handler = new Handler();

    private SeekBar seekBar;

    private ObjectAnimator animator;

    private TextView currentTime;

    private TextView durationTime;


    /**
     * Each post starts a chain that keeps rescheduling itself until
     * handler.removeCallbacks(runnable) drops the pending copy. The progress is in the same units
     * as the seek bar maximum, which init takes from mService.getDuration.
     */
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            //将SeekBar位置设置到当前播放位置
            currentTime.setText(TimeUtils.formatHms(mService.getPosition()));
            seekBar.setProgress(mService.getPosition());
            //每100毫秒更新一次位置
            handler.postDelayed(runnable, 100);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audiopreviewactivity_layout);

        // The MediaPlayer is fetched here, before setListener, because setListener registers the
        // completion listener on it.
        mService = MyApplication.getInstance().getmService();
        mMediaPlayer = mService.getPlayer();
        LogUtil.error("mService:" + mService + ", mMediaPlayer: " + mMediaPlayer);
        init();
        setListener();
    }

    /**
     * Init
     */
    public void init() {
        // The extras must exist and hold the path, or this line throws. The file name is the text
        // after the last "/": "/a/b/song.mp3" gives "song.mp3", and a path with no slash is kept
        // whole.
        audioPath =getIntent().getExtras().getString(ExtraKeys.fileNameKey);
        mAudioFileName = audioPath.substring(audioPath.lastIndexOf("/")+1);
        // The name is cut at its first dot and given ".wav", so "my.song.mp3" is shown as
        // "my.wav"; the name must contain a dot.
        String shownName = mAudioFileName.substring(0,mAudioFileName.indexOf("."))+".wav";
        String pictureName = getIntent().getExtras().getString(ExtraKeys.fileNameThumbnailKey);
        // File.lastModified returns 0 when the file can't be read, so the label then shows the
        // time for 0.
        long modifiedTime = new File(audioPath).lastModified();
        mAudioTimes = DateUtils.formatDateTimeSpaced(modifiedTime);
        mBack = (ImageView) findViewById(R.id.back);
        mAudioName = (TextView) findViewById(R.id.AudioPreviewActivity_audio_name);
        mAudioTime = (TextView) findViewById(R.id.AudioPreviewActivity_audio_time);
        mAudioCD = (RelativeLayout) findViewById(R.id.AudioPreviewActivity_audio_cd);
        mAudioPicture = (CircleImageView) findViewById(R.id.AudioPreviewActivity_audio_picture);
        mAudioBk = (CircleImageView) findViewById(R.id.AudioPreviewActivity_cd_background);
        play =(ImageView)findViewById(R.id.play);
        seekBar = (SeekBar)findViewById(R.id.activity_clips_add_seekbar);
        currentTime = (TextView)findViewById(R.id.activity_clips_textView_showTime2);
        durationTime = (TextView)findViewById(R.id.activity_clips_textView_showTime);
        // One full turn every 2000 ms at a steady rate, repeating without end; it is only started
        // by the play button or a seek.
        animator = ObjectAnimator.ofFloat(mAudioCD, "rotation", 0f, 360f);
        animator.setDuration(2000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        // The file is loaded before getDuration is read, so the duration label and the seek bar
        // maximum come from this file.
        mService.load(audioPath);
        durationTime.setText(TimeUtils.formatHms(mService.getDuration()));
        seekBar.setMax(mService.getDuration());
        mAudioName.setText(shownName);
        mAudioTime.setText(mAudioTimes);
        String thumbnailPath = MyApplication.getInstance().getAudioMaterialPath()+pictureName;
        LogUtil.error("mAudioThumbnailPath : "+thumbnailPath);

        mAudioPicture.setTag(thumbnailPath);
        ImageLoader.getInstance().removeCache(thumbnailPath);
        Bitmap bitmap = ImageLoader.getInstance().loadImageLogged(thumbnailPath,//获取Bitmap
                new Point(mAudioPicture.getWidth(),mAudioPicture.getHeight()),
                new ImageLoader.ImageCallback() {
                    @Override
                    public void onImageLoader(Bitmap bitmap, String path) {
                        if (bitmap != null)
                            mAudioPicture.setImageBitmap(bitmap);
                    }
                });
        // If the loader returns a bitmap at once it is shown; otherwise the default disc drawable
        // stays until the callback supplies one.
        if (bitmap != null)
            mAudioPicture.setImageBitmap(bitmap);

        else
            mAudioPicture.setImageResource(R.drawable.audiopreview_audio);

    }


    public void setListener() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When audio is still playing this step is skipped; finishing then runs onPause,
                // which does the same cleanup and also pauses the service.
                if(!mService.isPlaying()){
                    mAudioBk.setVisibility(View.VISIBLE);
                    animator.cancel();
                    handler.removeCallbacks(runnable);}
                AudioPreviewActivity.this.finish();
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // animator.resume continues from the paused angle. After onPause has cancelled it,
                // isPaused is false, so start turns the disc from 0 again.
                mService.resume();
                mAudioBk.setVisibility(View.GONE);
                play.setVisibility(View.GONE);
                if (animator.isPaused()) {
                    animator.resume();
                } else
                animator.start();
                handler.post(runnable);
            }
        });
        mAudioPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the picture is the only pause control; it shows the play button and
                // cover and stops the position updates.
                mService.pause();
                play.setVisibility(View.VISIBLE);
                animator.pause();
                mAudioBk.setVisibility(View.VISIBLE);
                handler.removeCallbacks(runnable);
            }
        });

        /**
         * 当音乐播放完后做的操作
         */
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The file is reloaded through the service, so the next tap on play resumes a
                // freshly loaded track. The cover stays hidden here, unlike the other stop paths.
                mService.load(audioPath);
                animator.pause();
                play.setVisibility(View.VISIBLE);
                handler.removeCallbacks(runnable);
            }
        });


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls made by the runnable, which would
                // otherwise seek every 100 ms. Posting only when not playing avoids a second
                // update chain next to one already running.
                if (fromUser&&mService!=null) {
                    if(!mService.isPlaying()){
                        handler.post(runnable);
                    }
                    // The label is set right after the seek so it shows the new position before
                    // the next runnable tick; a drag also starts playback if paused.
                    mService.seek(progress);
                    currentTime.setText(TimeUtils.formatHms(mService.getPosition()));
                    mService.resume();
                    mAudioBk.setVisibility(View.GONE);
                    play.setVisibility(View.GONE);
                    if (animator.isPaused()) {
                        animator.resume();
                    } else
                        animator.start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });



    }

    @Override
    protected void onPause() {
        super.onPause();

        // cancel rather than pause resets the animator, so returning and pressing play restarts
        // the rotation from 0.
        handler.removeCallbacks(runnable);
        mService.pause();
        mAudioBk.setVisibility(View.VISIBLE);
        animator.cancel();
        play.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
