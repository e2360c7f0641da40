/*
 * Runs a recording session on a Bluetooth-connected device and shows the device's status while it
 * runs. Tapping the record button sends a start command. The device's acknowledgment then switches
 * the screen into recording mode and starts a one-second timer. Stopping sends another command,
 * writes a .inf metadata file beside the recording and appends a session row to a log. RecorderBR
 * is registered in onCreate and unregistered in onDestroy; it routes device broadcasts about
 * battery, storage, USB power, disconnection and the serial number to the status widgets. One
 * main-thread Handler carries the timer, the serial-number retry loop and the repeating warning
 * banners, and onDestroy clears all of them.
 */
package com.selbefen.go_play.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.AudioGridItem;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.constants.BleActions;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.util.AppUtil;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.DateUtils;
import com.selbefen.go_play.util.DisplayUtils;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.ImageLoader;
import com.selbefen.go_play.util.LanguageUtils;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.ParseUtils;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.SDCardHelper;
import com.selbefen.go_play.util.TimeUtils;

import java.io.File;

/**
 * Implements the audio-focus listener only so that this activity can be passed to
 * requestAudioFocus in pauseMusic; focus changes are ignored.
 */
public class RecorderActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {

    private Context mContext;
    private TextView tv_time;
    private ImageButton ib_jump;
    private Animation animation;
    // button
    private Button record;
    private ImageView iv_rotate1, iv_rotate2;
    private ImageButton ib_back;
    private RelativeLayout rl_back;
    private ImageView iv_cover, miv_click;
    // 当前已录时间
    private long countSum = 0;
    /**
     * Holds the last second count after the stop path resets countSum to zero, so the .inf
     * rewritten at stop still gets the recording length.
     */
    private long recordingDuration = 0;
    // 小时
    private long hour = 0;
    // 分钟
    private long minute = 0;
    // 秒
    private long second = 0;

    private CheckBox cb_ble_status;
    private CheckBox cb_capacity;
    private TextView tv_battery;
    private TextView tv_storage;
    private RecorderBR recorderBR;
    private CheckBox cb_recorder_status;

    private Handler handler;

    private boolean isRecording = false;

    private ImageView iv_battery;

    private String mySerialNumber;

    private String audioFileName;

    private String audioFileNameWithoutWav;

    /**
     * Starts at 1000 ms rather than a real timestamp. The first back press while recording
     * therefore always sees a gap above 2000 ms and only shows the hint toast.
     */
    private Long exitTime = 1000L;

    private Uri tempuri;

    /**
     * Matched in onRequestPermissionsResult. It is separate from request code 2, which the camera
     * intent uses in onActivityResult.
     */
    private int CAMERA_REQUEST_CODE = 198;

    /**
     * Set by openCamera, stored into the .inf file and cleared to an empty string after each stop.
     */
    private String coverFileName;

    private Dialog permissionDialog;
    private Dialog storageHitdialog;

    /**
     * Counts calls to summarizeLogFile for this activity instance only and is written into each
     * log row as the shot count.
     */
    private int shootNum = 0;

    /**
     * Non-cancelable progress dialog shown while the serial number is queried. It is dismissed
     * either by serialNumberSuccessAction or when sendSNInstructionRA gives up.
     */
    private ProgressDialog request_SN;

    /**
     * Warning banner containers, each shown for three seconds at a time by the matching *_anim_re
     * runnable.
     */
    private FrameLayout fl_dis, fl_con, fl_save_over, fl_save_low, fl_power_20, fl_power_10, fl_power_2;
    private ImageView iv_dis, iv_con, iv_save_over, iv_save_low, iv_power_20, iv_power_10, iv_power_2;
    // 是否断开连接的标记
    private String isDisconnect = "N";
    // 断开链接次数
    private int mBreakNum = 0;
    private String mGetBackTime; // 返回时间
    private AudioManager mAudioManager;
    /**
     * Retry counter for sendSNInstructionRA; it is reset to zero on success and when retries run
     * out.
     */
    private int sendSNInstructionNum = 0;
    private AnimationDrawable save_over_anim;
    private AnimationDrawable save_low_anim;
    private AnimationDrawable power_20_anim;
    private AnimationDrawable power_10_anim;
    private AnimationDrawable power_2_anim;

    /**
     * Recording clock. Each run advances one second, redraws the time, and reposts itself one
     * second later until the stop path removes it.
     */
    Runnable updateTime = new Runnable() {
        @Override
        public void run() {
            countSum++;
            recordingDuration = countSum;
            // Example: countSum 3725 gives hour 3725/3600 = 1, minute (3725 % 3600)/60 = 125/60 =
            // 2, second 125 % 60 = 5, displayed as "01:02:05".
            hour = countSum / 3600;
            minute = (countSum % 3600) / 60;
            second = countSum % 3600 % 60;
            // Values below 10 get a leading zero. The two-hour cap below keeps the hour field at
            // two digits.
            tv_time.setText((hour >= 10 ? hour : "0" + hour) + ":" + (minute >= 10 ? minute : "0" + minute) + ":"
                    + (second >= 10 ? second : "0" + second));

            // At 7200 s (two hours) the recording is stopped through the button's own click path,
            // and the clock is not reposted.
            if (isRecording && countSum == 7200) {
                record.performClick();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Last battery percentage reported by batteryPowerAction; it is logged as the DFV field.
     */
    private int endPower;
    private AnimationDrawable ble_dis_anim;
    private AnimationDrawable ble_con_anim;

    /**
     * Disconnect banner cycle: show fl_dis and run its frame animation, hide it after three
     * seconds, then queue the whole cycle again 20 seconds later. It repeats until timeSyncAction
     * removes the pending post.
     */
    Runnable ble_dis_anim_re = new Runnable() {
        @Override
        public void run() {
            ble_dis_anim = (AnimationDrawable) iv_dis.getBackground();
            // Only onFinish matters here; the timer works as a single three-second delay.
            CountDownTimer countDownTimer = new CountDownTimer(3000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    fl_dis.setVisibility(View.GONE);
                    ble_dis_anim.stop();
                    // Removing before reposting leaves at most one pending copy of this runnable
                    // in the handler queue.
                    handler.removeCallbacks(ble_dis_anim_re);
                    handler.postDelayed(ble_dis_anim_re, 20000);

                }
            };
            fl_dis.setVisibility(View.VISIBLE);
            ble_dis_anim.start();
            countDownTimer.start();

        }
    };
    /**
     * Same three-second show and 20-second repeat cycle as the disconnect banner, for the fl_con
     * container.
     */
    Runnable ble_con_anim_re = new Runnable() {
        @Override
        public void run() {
            ble_con_anim = (AnimationDrawable) iv_dis.getBackground();
            CountDownTimer countDownTimer = new CountDownTimer(3000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    fl_con.setVisibility(View.GONE);
                    ble_con_anim.stop();
                    handler.postDelayed(ble_con_anim_re, 20000);

                }
            };
            fl_con.setVisibility(View.VISIBLE);
            ble_con_anim.start();
            countDownTimer.start();

        }
    };
    /**
     * Same show, hide and repeat cycle, for the fl_save_over banner.
     */
    Runnable save_over_anim_re = new Runnable() {
        @Override
        public void run() {
            save_over_anim = (AnimationDrawable) iv_dis.getBackground();
            CountDownTimer countDownTimer = new CountDownTimer(3000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    fl_save_over.setVisibility(View.GONE);
                    save_over_anim.stop();
                    handler.removeCallbacks(save_over_anim_re);
                    handler.postDelayed(save_over_anim_re, 20000);

                }
            };
            fl_save_over.setVisibility(View.VISIBLE);
            save_over_anim.start();
            countDownTimer.start();

        }
    };
    /**
     * Same cycle for the fl_save_low banner.
     */
    Runnable save_low_anim_re = new Runnable() {
        @Override
        public void run() {
            save_low_anim = (AnimationDrawable) iv_dis.getBackground();
            CountDownTimer countDownTimer = new CountDownTimer(3000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    fl_save_low.setVisibility(View.GONE);
                    save_low_anim.stop();
                    handler.removeCallbacks(save_low_anim_re);
                    handler.postDelayed(save_low_anim_re, 20000);

                }
            };
            fl_save_low.setVisibility(View.VISIBLE);
            save_low_anim.start();
            countDownTimer.start();

        }
    };
    /**
     * Same cycle for the fl_power_20 banner.
     */
    Runnable power_20_anim_re = new Runnable() {
        @Override
        public void run() {

            power_20_anim = (AnimationDrawable) iv_dis.getBackground();
            CountDownTimer countDownTimer = new CountDownTimer(3000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    fl_power_20.setVisibility(View.GONE);
                    power_20_anim.stop();
                    handler.removeCallbacks(power_20_anim_re);
                    handler.postDelayed(power_20_anim_re, 20000);

                }
            };
            fl_power_20.setVisibility(View.VISIBLE);
            power_20_anim.start();
            countDownTimer.start();

        }
    };
    /**
     * Same cycle for the fl_power_10 banner.
     */
    Runnable power_10_anim_re = new Runnable() {
        @Override
        public void run() {

            power_10_anim = (AnimationDrawable) iv_dis.getBackground();
            CountDownTimer countDownTimer = new CountDownTimer(3000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    fl_power_10.setVisibility(View.GONE);
                    power_10_anim.stop();
                    handler.removeCallbacks(power_10_anim_re);
                    handler.postDelayed(power_10_anim_re, 20000);

                }
            };
            fl_power_10.setVisibility(View.VISIBLE);
            power_10_anim.start();
            countDownTimer.start();

        }
    };
    /**
     * Same cycle for the fl_power_2 banner.
     */
    Runnable power_2_anim_re = new Runnable() {
        @Override
        public void run() {

            power_2_anim = (AnimationDrawable) iv_dis.getBackground();
            CountDownTimer countDownTimer = new CountDownTimer(3000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    fl_power_2.setVisibility(View.GONE);
                    power_2_anim.stop();
                    handler.removeCallbacks(power_2_anim_re);
                    handler.postDelayed(power_2_anim_re, 20000);

                }
            };
            fl_power_2.setVisibility(View.VISIBLE);
            power_2_anim.start();
            countDownTimer.start();

        }
    };

    /**
     * Order matters. init must find the views before bindEvents attaches listeners. The receiver
     * is registered before initStatusBar sends its device queries, so broadcasts that follow them
     * can reach this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);
        init();
        bindEvents();
        registerBR();
        initStatusBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points BleReceiver at this activity whenever it comes to the foreground.
        BleReceiver.setContext(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the same BleReceiver context again when the activity goes to the background.
        BleReceiver.setContext(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must match the single registration made in registerBR.
        unregisterReceiver(recorderBR);
        // A null token removes every pending runnable on this handler: the clock, the
        // serial-number retries and all banner cycles.
        handler.removeCallbacksAndMessages(null);
        // If the activity is destroyed mid-recording while still connected, the same command the
        // stop button sends is issued, here through sendRawCommand.
        if (isRecording && MyApplication.getInstance().isGoPlayConnected()) {
            BluetoothCommands.sendRawCommand(DeviceCommands.cmdSetParam102OnAlt);
        }
    }

    /**
     * Looks up every view, builds the shared rotation animation and the audio manager, and
     * prepares the serial-number progress dialog once for reuse.
     */
    private void init() {
        mContext = RecorderActivity.this;
        handler = new Handler();
        tv_time = (TextView) findViewById(R.id.activity_recorder_time);
        ib_jump = (ImageButton) findViewById(R.id.activity_recorder_jump);
        record = (Button) findViewById(R.id.activity_recorder_shoot_rb);
        iv_rotate1 = (ImageView) findViewById(R.id.recorder_rotate1);
        iv_rotate2 = (ImageView) findViewById(R.id.recorder_rotate2);
        ib_back = (ImageButton) findViewById(R.id.activity_recorder_back);
        iv_cover = (ImageView) findViewById(R.id.activity_recorder_cover);
        miv_click = (ImageView) findViewById(R.id.iv_click);
        cb_ble_status = (CheckBox) findViewById(R.id.activity_recorder_cb_ble_status);
        cb_capacity = (CheckBox) findViewById(R.id.activity_recorder_cb_storage_status);
        cb_recorder_status = (CheckBox) findViewById(R.id.activity_recorder_cb_recorder_status);
        iv_battery = (ImageView) findViewById(R.id.activity_recorder_iv_battery);
        tv_battery = (TextView) findViewById(R.id.activity_recorder_tv_battery);
        tv_storage = (TextView) findViewById(R.id.activity_recorder_tv_storage);

        fl_dis = (FrameLayout) findViewById(R.id.fl_dis);
        fl_con = (FrameLayout) findViewById(R.id.fl_con);
        fl_save_over = (FrameLayout) findViewById(R.id.fl_save_over);
        fl_save_low = (FrameLayout) findViewById(R.id.fl_save_low);
        fl_power_20 = (FrameLayout) findViewById(R.id.fl_power_20);
        fl_power_10 = (FrameLayout) findViewById(R.id.fl_power_10);
        fl_power_2 = (FrameLayout) findViewById(R.id.fl_power_2);

        iv_dis = (ImageView) findViewById(R.id.iv_dis);
        iv_con = (ImageView) findViewById(R.id.iv_con);
        iv_save_over = (ImageView) findViewById(R.id.iv_save_over);
        iv_save_low = (ImageView) findViewById(R.id.iv_save_low);
        iv_power_20 = (ImageView) findViewById(R.id.iv_power_20);
        iv_power_10 = (ImageView) findViewById(R.id.iv_power_10);
        iv_power_2 = (ImageView) findViewById(R.id.iv_power_2);

        // One animation instance drives both rotating images, so cancelling it stops both
        // together.
        animation = getRotateAnim();

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Any locale that LanguageUtils does not report as Chinese gets the English foreground
        // drawable.
        if (!LanguageUtils.isChinese(this)) {
            miv_click.setBackground(getResources().getDrawable(R.drawable.recorder_cover_fg_en));
        }
        request_SN = new ProgressDialog(mContext);
        request_SN.setMessage(getString(R.string.go_play_ap_get_serialnumber));
        request_SN.setCancelable(false);
    }

    /**
     * Wires the list jump, record/stop, back and cover-photo actions. The record button uses
     * ClickEvent so that quick repeat taps are dropped.
     */
    private void bindEvents() {
        ib_jump.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent audioListIntent = new Intent(RecorderActivity.this, MaterialAudioActivity.class);
                startActivity(audioListIntent);
                // Finishing here means the list screen replaces this one rather than stacking
                // above it.
                finish();
            }
        });
        record.setOnClickListener(new ClickEvent() {
            public void singleClick(View v) {
                if (isRecording) {
                    // Stopping is refused for the first five seconds. Tapping at countSum 3 only
                    // shows a toast, and recording continues.
                    if (countSum < 5) {
                        Toast.makeText(RecorderActivity.this, R.string.recorder_time_less_5s, Toast.LENGTH_SHORT)
                          .show();
                    } else {
                        // The screen is reset right after the stop command is sent, without
                        // waiting for a device reply. The later audioCloseAction broadcast only
                        // clears the app flag and the clock again.
                        BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam102OnAlt);
                        handler.removeCallbacks(updateTime);
                        record.setWidth(DisplayUtils.dpToPx(RecorderActivity.this, 186));
                        record.setBackgroundResource(R.drawable.shoot_stop_recorder);
                        animation.cancel();
                        ib_jump.setVisibility(View.VISIBLE);
                        isRecording = false;
                        countSum = 0;
                        tv_time.setText("00:00:00");
                        MyApplication.getInstance().setmAudioIsRecording(false);
                        // The .inf file is rewritten only if a serial number was captured at
                        // start. It overwrites the file written on start with the final duration
                        // and cover name, at material path + recording name + ".inf".
                        if (!TextUtils.isEmpty(mySerialNumber)) {
                            AudioGridItem item = new AudioGridItem();
                            item.setFileName(audioFileName);
                            item.setDuration(recordingDuration);
                            item.setDeviceAddress(mySerialNumber);
                            item.setBleName(MyApplication.getInstance().getGoPlayDevice().getDeviceName());
                            item.setCoverName(TimeUtils.isNullOrEmpty(coverFileName) ? null : coverFileName);
                            FileUtils.writeFile(MyApplication.getInstance().getAudioMaterialPath() +
                                    audioFileNameWithoutWav + ".inf", item.toString());
                        }
                        // Must run before the recording name is cleared below, because the log row
                        // includes that name.
                        summarizeLogFile();
                        iv_cover.setImageBitmap(null);
                        // Evicting the cached cover makes the next load of this path read the file
                        // from disk.
                        if (!TextUtils.isEmpty(coverFileName)) {
                            ImageLoader.getInstance().removeCache(MyApplication.getInstance().getAudioMaterialPath() +
                                    coverFileName);
                        }
                        // Clearing both names makes the next openCamera call pick a fresh cover
                        // name.
                        coverFileName = "";
                        audioFileNameWithoutWav = "";
                    }
                } else {
                    if (MyApplication.getInstance().isGoPlayConnected()) {
                        // Recording may start only once the device has reported a serial number.
                        // Otherwise param 310 is queried, the dialog is shown, and
                        // sendSNInstructionRA retries one second later.
                        if (!TextUtils.isEmpty(MyApplication.getInstance().getGoPlayDevice().getSerialNumber())) {
                            //请求音频焦点，让其他音乐暂停播放
                            pauseMusic();

                            // The button changes nothing here; the screen enters recording mode
                            // only when audioOpenAction arrives with an accepted reply.
                            BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam101On);
                        } else {
                            if (!request_SN.isShowing()) {
                                request_SN.show();
                            }
                            BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam310);
                            handler.postDelayed(sendSNInstructionRA, 1000);
                        }
                    } else {
                        Toast.makeText(RecorderActivity.this, R.string.recorder_device_not_connect, Toast.LENGTH_SHORT)
                          .show();
                    }
                }
            }
        });
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow does nothing while recording, so the only way out mid-recording
                // is the double back press.
                if (!isRecording) {
                    finish();
                }
            }
        });
        iv_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera opens only after the permission check passes, either now or in
                // onRequestPermissionsResult.
                askForCameraPermission();
            }
        });
    }

    /**
     * While recording, a second back press within 2000 ms of the first stops the recording instead
     * of leaving. Example: presses at t and t+1500 stop it and the activity stays open; presses
     * 2500 ms apart only repeat the toast.
     */
    @Override
    public void onBackPressed() {
        if (isRecording) {
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(mContext, R.string.shoot_back, Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                record.performClick();
            }
        } else {
            finish();
        }
    }


    /**
     * The checkbox reflects the application's connection flag at this moment. The two status
     * queries are sent only when that flag says connected.
     */
    private void initStatusBar() {
        if (MyApplication.getInstance().isGoPlayConnected()) {
            cb_ble_status.setChecked(true);
            BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam306);
            BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam307);
        } else {
            cb_ble_status.setChecked(false);
        }
    }

    /**
     * Turns a full circle counterclockwise about the view's centre every 3000 ms, at constant
     * speed and with no end.
     */
    private Animation getRotateAnim() {
        RotateAnimation rotateAnimation = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF, 0.5f,
                                                              Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(3000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        return rotateAnimation;
    }

    /**
     * The cover shares the recording's base name when one is known, so it sits beside the .wav and
     * .inf. Before recording starts, a timestamp name is made once and reused for later shots
     * until a stop clears it.
     */
    private void openCamera() {
        if (TimeUtils.isNullOrEmpty(audioFileNameWithoutWav)) {
            if (TimeUtils.isNullOrEmpty(coverFileName)) {
                coverFileName = DateUtils.currentTimeMillis() + ".jpg";
            }
        } else {
            coverFileName = audioFileNameWithoutWav + ".jpg";
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the photo straight to this file path, so onActivityResult reads it
        // from disk rather than from the returned Intent.
        tempuri = Uri.fromFile(new File(MyApplication.getInstance().getAudioMaterialPath(), coverFileName));
        //设置请求的URI访问地址
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempuri);
        startActivityForResult(intent, 2);
    }

    /**
     * Runs only for camera request 2 with RESULT_OK. The cache entry is evicted first because a
     * new shot can overwrite a file with the same name; then the image is loaded scaled to the
     * cover view's current size. A null bitmap leaves the previous image in place.
     */
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 2 && resultCode == RESULT_OK) {
            ImageLoader.getInstance().removeCache(MyApplication.getInstance().getAudioMaterialPath() +
                                                          coverFileName);
            ImageLoader.getInstance().loadImageLogged(MyApplication.getInstance().getAudioMaterialPath() + coverFileName,
                                                      new Point(iv_cover.getWidth(),
                                                                iv_cover.getHeight()),
                                                      new ImageLoader.ImageCallback() {
                                                          @Override public void onImageLoader(Bitmap bitmap,
                                                                                              String path) {
                                                              if (bitmap != null) {
                                                                  iv_cover.setImageBitmap(bitmap);
                                                              }
                                                          }
                                                      });
        }
    }

    /**
     * The null check keeps registration to one; onDestroy unregisters that single instance. Only
     * the listed actions reach RecorderBR.
     */
    private void registerBR() {
        if (recorderBR == null) {
            recorderBR = new RecorderBR();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BleActions.timeSyncAction);
            intentFilter.addAction(BleActions.audioOpenAction);
            intentFilter.addAction(BleActions.audioCloseAction);
            intentFilter.addAction(BleActions.bleDisconnectedAction);
            intentFilter.addAction(BleActions.batteryPowerAction);
            intentFilter.addAction(BleActions.diskspaceAction);
            intentFilter.addAction(BleActions.diskspaceFullAction);
            intentFilter.addAction(BleActions.audioStateAction);
            intentFilter.addAction(BleActions.infoSettingAction);
            intentFilter.addAction(BleActions.usbStateAction);
            intentFilter.addAction(BleActions.offAction);
            intentFilter.addAction(BleActions.serialNumberSuccessAction);
            registerReceiver(recorderBR, intentFilter);
        }
    }

    /**
     * Shows a warning dialog when the estimate from estimateRecordMinutes is 30 or less. A result
     * of -1 is skipped. Example: 25 shows it, while 31 and -1 do not. The dialog is built once and
     * only shown if not already on screen, so repeated storage reports do not stack it.
     */
    private void checkStorage(String storageInfo) {
        int freespace = BluetoothCommands.estimateRecordMinutes(storageInfo, "0", "0");
        if ((freespace <= 30) && (freespace != -1)) {
            if (storageHitdialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.app_name));
                builder.setMessage(mContext.getString(R.string.device_storage_less_half));
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setPositiveButton(mContext.getString(R.string.dilaog_button_known),
                                          new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog, int which) {
                                                  dialog.dismiss();
                                              }
                                          });
                storageHitdialog = builder.create();
            }

            if (!storageHitdialog.isShowing()) {
                storageHitdialog.show();
            }
        }
    }

    /**
     * If the permission is missing, the request is made and the outcome arrives in
     * onRequestPermissionsResult with CAMERA_REQUEST_CODE.
     */
    private void askForCameraPermission() {
        if (ContextCompat.checkSelfPermission(RecorderActivity.this,
                                                             "android.permission.CAMERA") !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, CAMERA_REQUEST_CODE);
        } else {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQUEST_CODE) {
            // Only the first result is checked, since exactly one permission is requested.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                permissionDialog(getString(R.string.camera_permission_set));
            }
        }
    }

    /**
     * The dialog is built on the first call and reused afterwards, so its message stays the one
     * passed the first time.
     */
    private void permissionDialog(String message) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        if (permissionDialog == null)
            permissionDialog = builder.setCancelable(false).setMessage(message).setNegativeButton(R.string.dilaog_button_cancel,
                                                                                                  new DialogInterface.OnClickListener() {
                                                                                                      @Override
                                                                                                      public void onClick(
                                                                                                              DialogInterface dialog,
                                                                                                              int which) {
                                                                                                          permissionDialog.dismiss();
                                                                                                      }
                                                                                                  }).setPositiveButton(R.string.PersonalFragment_set,
                                                                                                                       new DialogInterface.OnClickListener() {
                                                                                                                           @Override
                                                                                                                           public void onClick(
                                                                                                                                   DialogInterface dialog,
                                                                                                                                   int which) {
                                                                                                                               dialog.dismiss();
                                                                                                                               startAppSettings();
                                                                                                                           }
                                                                                                                       }).create();
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    /**
     * Opens this app's system details page, identified by a "package:" URI, where the user can
     * grant the permission by hand.
     */
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Gathers session values from preferences, then writes them twice: as a logcat line and as a
     * positional row through SDCardHelper.appendLogtest. Several keys carry a trailing space, such
     * as "getBackTime ", "hardEndElectric1 ", "breakNum " and "soundQuality ", and must match
     * their writers exactly. Missing keys default to an empty string, except ATC, which defaults
     * to "N".
     */
    private void summarizeLogFile() {
        int appVersion = MyApplication.getInstance().getVersionCode(this);
        String gmtOffset = AppUtil.getDefaultGmtOffset();
        String hardID = MyApplication.getInstance().getGoPlayDevice().getSerialNumber();
        String hardVersion = MyApplication.getInstance().getGoPlayDevice().getHardwareVersion();
        String getBackTime = PrefUtil.getString2(mContext, "getBackTime ", ""); // 返回时间
        String savedEndElectric = PrefUtil.getString2(mContext, "hardEndElectric1 ", ""); // 电量
        int breakNum = PrefUtil.getInt2(mContext, "breakNum ", 0);
        if (getBackTime == "") {
            mGetBackTime = "";
        } else {
            // The stored value is parsed as epoch millis with Long.valueOf, which throws
            // NumberFormatException for non-numeric text.
            mGetBackTime = DateUtils.formatDateTime(Long.valueOf(getBackTime));
        }
        String bleConnectName = PrefUtil.getString2(mContext, "BLE_Name", null);
        // Falls back to the current device name when no BLE_Name was stored.
        if (bleConnectName == null) {
            bleConnectName = MyApplication.getInstance().getGoPlayDevice().getDeviceName();
        }
        String hardStartElectric = PrefUtil.getString2(mContext, "hardStartElectric", ""); //开始电量
        String hardStartSpace = PrefUtil.getString2(mContext, "hardStartSpace", "");   //开始剩余空间
        String hardStartNum = PrefUtil.getString2(mContext, "hardStartNum", "");     //开始拍摄数
        String hardEndSpace = PrefUtil.getString2(mContext, "hardEndSpace", "");
        String hardEndElectric = PrefUtil.getString2(mContext, "hardEndElectric", "");
        String mt1 = PrefUtil.getString2(mContext, "MT1", "");
        String mt2 = PrefUtil.getString2(mContext, "MT2", "");
        String atc = PrefUtil.getString2(mContext, "ATC", "N");
        String m702 = PrefUtil.getString2(mContext, "M702", "");
        String m703 = PrefUtil.getString2(mContext, "M703", "");
        String djfc = PrefUtil.getString2(mContext, "DJFC", "");
        String dca = PrefUtil.getString2(mContext, "DCA", "");
        String mt315s = PrefUtil.getString2(mContext, "MT315S", "");
        String mt315f = PrefUtil.getString2(mContext, "MT315F", "");
        String mt315 = PrefUtil.getString2(mContext, "MT315", "");
        String dlt315 = PrefUtil.getString2(mContext, "DLT315", "");
        String dlt = PrefUtil.getString2(mContext, "DLT", "");
        String m211s = PrefUtil.getString2(mContext, "M211S", "");
        String m211f = PrefUtil.getString2(mContext, "M211F", "");
        String m212s = PrefUtil.getString2(mContext, "M212S", "");
        String m212f = PrefUtil.getString2(mContext, "M212F", "");
        String m212t = PrefUtil.getString2(mContext, "M212T", "");
        String mc212 = PrefUtil.getString2(mContext, "Mc212", "");
        String dsv = PrefUtil.getString2(mContext, "DSV", "");
        String gender = PrefUtil.getString2(mContext, "gender", "");
        String soundQuality = PrefUtil.getString2(mContext, "soundQuality ", "");
        String uploadUserId = PrefUtil.getString2(mContext, "uploadUserId", "");
        // Incremented before logging, so the first stop in a fresh activity logs shot count 1.
        shootNum++;
        String macAddress = getMacAddress();
        LogUtil.error("macAddress:" + macAddress);
        // Fields are written as key:value pairs, many left empty. DSN and DAS both carry the
        // recording's base name.
        LogUtil.error(
                "rid:" + DateUtils.formatCompactTime(DateUtils.currentTimeMillis()) + ", uid:" + ", phoneModel:"
                        + Build.MODEL + ", phoneType:" + "android" + ", phoneVersion:" + Build.VERSION.RELEASE
                        + ", timezone:" + gmtOffset + ", appLanguage:" + AppUtil.getLanguage(this) + ", phoenmac:"
                        + macAddress + ", appVersion:" + appVersion + ", hardID:" + hardID + ", hardVersion:"
                        + hardVersion + ", hardNickname:" + bleConnectName + ", hardStartElectric:"
                        + hardStartElectric + ", hardStartSpace:" + hardStartSpace + ", hardStartNum:" + hardStartNum
                        + ", hardEndSpace:" + hardEndSpace + ", hardEndElectric:" + hardEndElectric + ", shotNum:"
                        + shootNum + ", MT1:" + mt1 + ", MT2:" + mt2 + ", ATC:" + atc
                        + ", M702:" + m702 + ", M703:" + m703 + ", DJFC:" + djfc
                        + ", DCA:" + dca + ", MT315S:" + mt315s + ", MT315F:" + mt315f
                        + ", MT315:" + mt315 + ", DLT315:" + dlt315 + ", DLT:" + dlt
                        + ", M211S:" + m211s + ", M211F:" + m211f + ", M212S:" + m212s
                        + ", M212F:" + m212f + ", M212T:" + m212t + ", c212:" + mc212
                        + ", MLT:, MSN:, DSN:" + audioFileNameWithoutWav + ", MJ:" + ", DAS:" +
                        audioFileNameWithoutWav + ", MVS:" + ", MVO:, MT4:LBS:" + isDisconnect + "DAFL:" + ", MAFL:"
                        + ", DSV:" + dsv + ", DFV:" + endPower + ", MVFL:");
        LogUtil.error("211指令起:" + m211s + "211指令结束:" + m211f + "212发:" + m212s +
                              "212设置夹子时间:" + m212t + "212回:" + m212f + "按下拍摄按钮的时间:" + "音开（录）:" +
                              audioFileNameWithoutWav +
                              "视开（拍）:" + "视频输出的时间:" + "t 4差（实际）:");
        // Arguments are positional, so their order is the row layout, and adding or removing one
        // shifts every later column. This row uses the log version and "hardEndElectric1 " where
        // the logcat line uses the app version code and "hardEndElectric".
        SDCardHelper.appendLogtest(DateUtils.formatCompactTime(DateUtils.currentTimeMillis()),
                                        "",
                                        Build.MODEL,
                                        "android",
                                        Build.VERSION.RELEASE,
                                        gmtOffset,
                                        AppUtil.getLanguage(this),
                                        "",
                                        MyApplication.getInstance().getLogVersion(),
                                        MyApplication.getInstance().getGoPlayDevice().getSerialNumber(),
                                        MyApplication.getInstance().getGoPlayDevice().getHardwareVersion(),
                                        bleConnectName,
                                        hardStartElectric,
                                        hardStartSpace + "",
                                        hardStartNum,
                                        hardEndSpace,
                                        savedEndElectric,
                                        shootNum + "",
                                        mt1 + "",
                                        mt2 + "",
                                        atc,
                                        m702 + "",
                                        m703 + "",
                                        djfc,
                                        dca.trim(),
                                        mt315s,
                                        mt315f,
                                        mt315,
                                        dlt315,
                                        dlt,
                                        m211s,
                                        m211f,
                                        m212s,
                                        m212f,
                                        m212t,
                                        mc212,
                                        "",
                                        "",
                                        audioFileNameWithoutWav,
                                        "",
                                        audioFileNameWithoutWav,
                                        "",
                                        "",
                                        "",
                                        isDisconnect,
                                        "",
                                        "",
                                        dsv + "",
                                        "" + endPower,
                                        "",
                                        "",
                                        gender,
                                        "",
                                        "",
                                        breakNum + "",
                                        "720",
                                        soundQuality,
                                        "1",
                                        "",
                                        "2",
                                        uploadUserId);
    }

    /**
     * Reads the Wi-Fi MAC from the current connection info, logs it and returns it unchanged.
     */
    public String getMacAddress() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String macAdd = info.getMacAddress();
        Log.i("RecorderActivity: ", "macAdd:" + macAdd);
        return macAdd;
    }

    /**
     * Debounces clicks by dropping any click that comes within 500 ms of the previous one. The
     * performClick calls in this activity pass through the same filter.
     */
    public abstract class ClickEvent implements View.OnClickListener {

        public long lastTime = 0;

        @Override
        public void onClick(View v) {
            if (!IsDoubClick()) {
                singleClick(v);
            }
        }

        /**
         * 是否快速双击事件
         */
        public boolean IsDoubClick() {

            // lastTime is updated even for dropped clicks. Taps at 0, 400 and 800 ms after a quiet
            // period therefore run only the first, since each later gap to the previous tap is
            // under 500.
            boolean tooSoon = System.currentTimeMillis() - lastTime < 500;

            lastTime = System.currentTimeMillis();

            return tooSoon;
        }

        public abstract void singleClick(View v);
    }

    /**
     * Recycles the bitmap only when the view holds an unrecycled BitmapDrawable; other drawables
     * are left untouched. Once recycled, the bitmap must not be drawn again.
     */
    public static void releaseImageViewResouce(ImageView imageView) {
        if (imageView == null) return;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    // 序列号请求最多重发3次，仍无结果则断开设备
    Runnable sendSNInstructionRA = new Runnable() {
        @Override
        public void run() {
            // Timeline: the tap sends the first query, then runs at 1, 2 and 3 s resend it (counts
            // 1 to 3). The run at 4 s gives up, so four queries are sent in total.
            sendSNInstructionNum++;
            if (sendSNInstructionNum <= 3) {
                BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam310);
                handler.postDelayed(this, 1000);
            } else {
                if (request_SN.isShowing()) {
                    request_SN.dismiss();
                }
                sendSNInstructionNum = 0;
                // On giving up, the service is flagged as having failed the serial request, then
                // disconnected, closed and reset in that order.
                MyApplication.getInstance().getBluetoothLeService().snRequestFailed = true;
                MyApplication.getInstance().getBluetoothLeService().disconnect();
                MyApplication.getInstance().getBluetoothLeService().close();
                MyApplication.getInstance().getBluetoothLeService().reset();
            }
        }
    };

    /**
     * Handles every action added in registerBR. Most branches act only when returnCode equals an
     * expected string, and returnCode is null when the extra is absent.
     */
    class RecorderBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            String returnCode = intent.getStringExtra("returnCode");

            if (BleActions.audioOpenAction.equals(intentAction)) {
                // Start counts as accepted only when handleDeviceAck returns true and the code is
                // not "-41". The button widens to 268 dp, the clock starts one second later,
                // rotation begins and the jump button is hidden.
                if (BleActions.handleDeviceAck(RecorderActivity.this, intent) && !"-41".equals(returnCode)) {
                    record.setWidth(DisplayUtils.dpToPx(RecorderActivity.this, 268));
                    record.setBackgroundResource(R.drawable.shoot_ing_recorder);
                    handler.postDelayed(updateTime, 1000);
                    iv_rotate1.startAnimation(animation);
                    iv_rotate2.startAnimation(animation);
                    ib_jump.setVisibility(View.GONE);
                    cb_recorder_status.setChecked(true);

                    isRecording = true;
                    MyApplication.getInstance().setmAudioIsRecording(true);
                    // The device's returnValue is the recording's base name; the .wav and .inf
                    // names come from it. The serial number captured here decides at stop whether
                    // the .inf is rewritten.
                    audioFileNameWithoutWav = intent.getStringExtra("returnValue");
                    audioFileName = audioFileNameWithoutWav + ".wav";
                    mySerialNumber = MyApplication.getInstance().getGoPlayDevice().getSerialNumber();
                    // Writes an initial metadata file as soon as recording starts; the stop path
                    // later rewrites the same file with final values.
                    AudioGridItem item = new AudioGridItem();
                    item.setFileName(audioFileName);
                    item.setDuration(recordingDuration);
                    item.setDeviceAddress(mySerialNumber);
                    item.setBleName(MyApplication.getInstance().getGoPlayDevice().getDeviceName());
                    item.setCoverName(TimeUtils.isNullOrEmpty(coverFileName) ? null : coverFileName);
                    FileUtils.writeFile(MyApplication.getInstance().getAudioMaterialPath() +
                            audioFileNameWithoutWav + ".inf", item.toString());
                }
            } else if (BleActions.audioCloseAction.equals(intentAction)) {
                // Only clears the app flag and the clock; the button and timer display are reset
                // by the stop path.
                MyApplication.getInstance().setmAudioIsRecording(false);
                handler.removeCallbacks(updateTime);
            } else if (BleActions.audioStateAction.equals(intentAction)) {
                if (returnCode != null) {
                    // Codes "-46", "-28", "-30" and "-47" each show their own toast. "0" stops an
                    // active recording through the button path, and other codes are ignored.
                    if (returnCode.equals("-46")) {
                        Toast.makeText(RecorderActivity.this, R.string.shoot_Audio_State_dimc, Toast.LENGTH_SHORT)
                                .show();
                    } else if (returnCode.equals("-28")) {
                        Toast.makeText(RecorderActivity.this, R.string.shoot_Audio_State_storage_full,
                                       Toast.LENGTH_SHORT).show();
                    } else if (returnCode.equals("-30")) {
                        Toast.makeText(RecorderActivity.this, R.string.shoot_Audio_State_storage_breaked, Toast
                                .LENGTH_SHORT).show();
                    } else if (returnCode.equals("-47")) {
                        Toast.makeText(RecorderActivity.this, R.string.shoot_Audio_State_low_battery, Toast.LENGTH_SHORT)
                                .show();

                    } else if ("0".equals(returnCode)) {
                        if (isRecording) {
                            record.performClick();
                        }
                    }
                }
            } else if (BleActions.timeSyncAction.equals(intentAction)) {
                // Marks the device connected and cancels any queued repeat of the disconnect
                // banner.
                cb_ble_status.setChecked(true);
                handler.removeCallbacks(ble_dis_anim_re);
            } else if (BleActions.bleDisconnectedAction.equals(intentAction)) {
                mBreakNum++;
                isDisconnect = "Y";
                // Stored under the same trailing-space key that summarizeLogFile reads.
                PrefUtil.putInt(mContext, "breakNum ", mBreakNum);
                cb_ble_status.setChecked(false);
                tv_battery.setText("--");
                tv_storage.setText("--");
                // Remove then post restarts the banner cycle immediately with a single queued
                // copy.
                handler.removeCallbacks(ble_dis_anim_re);
                handler.post(ble_dis_anim_re);
            } else if (BleActions.batteryPowerAction.equals(intentAction)) {
                // Only codes "0" and "3" are handled. "3" shows the charging icon whatever the
                // level. Otherwise, for example, 2 selects power_two, 15 selects power_twenty, and
                // 21 shows the normal icon in white.
                if (returnCode != null && (returnCode.equals("0") || returnCode.equals("3"))) {
                    String bpr = intent.getStringExtra("returnValue");
                    int power = ParseUtils.toInt(bpr);
                    endPower = power;
                    tv_battery.setText(power + "%");
                    if ("3".equals(returnCode)) {
                        iv_battery.setImageResource(R.drawable.powering);
                        tv_battery.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        if (power <= 2) {
                            iv_battery.setImageResource(R.drawable.power_two);
                            tv_battery.setTextColor(getResources().getColor(R.color.shooting_power));
                        } else if (power <= 10) {
                            iv_battery.setImageResource(R.drawable.power_shi);
                            tv_battery.setTextColor(getResources().getColor(R.color.shooting_power));
                        } else if (power <= 20) {
                            iv_battery.setImageResource(R.drawable.power_twenty);
                            tv_battery.setTextColor(getResources().getColor(R.color.shooting_power));
                        } else {
                            iv_battery.setImageResource(R.drawable.battery);
                            tv_battery.setTextColor(getResources().getColor(R.color.white));
                        }
                    }
                }
            } else if (BleActions.diskspaceAction.equals(intentAction)) {
                // Free space at or below 512 checks the capacity box and recolours the text; above
                // 512 clears both. A result of -1 leaves them unchanged. The warning dialog uses
                // the separate estimate inside checkStorage.
                if (returnCode != null && returnCode.equals("0")) {
                    String storageInfo = intent.getStringExtra("returnValue");
                    tv_storage.setText(BluetoothCommands.formatStorage(storageInfo, "0", "0"));
                    int freespace = BluetoothCommands.getFreeSpace(storageInfo);
                    checkStorage(storageInfo);
                    if ((freespace != -1) && (freespace <= 512)) {
                        cb_capacity.setChecked(true);
                        tv_storage.setTextColor(getResources().getColor(R.color.shooting_power));
                    } else if (freespace > 512) {
                        cb_capacity.setChecked(false);
                        tv_storage.setTextColor(getResources().getColor(R.color.white));
                    }
                }
            } else if (BleActions.diskspaceFullAction.equals(intentAction)) {
                // A full-storage report stops an active recording through the normal stop path.
                if (isRecording) {
                    record.performClick();
                }
            } else if (intentAction.equals(BleActions.infoSettingAction)) {
                int infoCode = intent.getIntExtra("infoCode", 0);
                String recordingQuality = intent.getStringExtra("returnValue");
                // Only info code 303 with return code "0" updates the device object's recording
                // quality, taken from returnValue.
                if (infoCode == 303 && "0".equals(returnCode)) {
                    MyApplication.getInstance().getGoPlayDevice().setRecordingQuality(recordingQuality);
                }
            } else if (BleActions.usbStateAction.equals(intentAction)) {
                // 当前有无充电
                if ("0".equals(returnCode)) {
                    String usbStatus = intent.getStringExtra("returnValue");
                    // Only "1" and "0" change the icon; any other value leaves it as it is.
                    if ("1".equals(usbStatus)) {
                        iv_battery.setImageResource(R.drawable.powering);
                        tv_battery.setTextColor(getResources().getColor(R.color.white));
                    } else if ("0".equals(usbStatus)) {
                        iv_battery.setImageResource(R.drawable.battery);
                        tv_battery.setTextColor(getResources().getColor(R.color.white));
                    }
                }
            } else if (BleActions.offAction.equals(intentAction)) {
                // Only unchecks the recorder status box; recording state is not touched.
                cb_recorder_status.setChecked(false);
            } else if (BleActions.serialNumberSuccessAction.equals(intentAction)) {
                // Ends the retry loop and resets its counter. Recording does not start here, so
                // the user taps record again once the serial number is known.
                if (request_SN.isShowing()) {
                    request_SN.dismiss();
                }
                handler.removeCallbacks(sendSNInstructionRA);
                sendSNInstructionNum = 0;
            }
        }

    }

    /**
     * Requests transient focus on the music stream with this activity as listener; the returned
     * result is not checked.
     */
    private void pauseMusic() {
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * Gives back the focus requested in pauseMusic.
     */
    private void play() {
        mAudioManager.abandonAudioFocus(this);
    }

    /**
     * Left empty, so focus changes have no effect on recording or playback state.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

    }
}
