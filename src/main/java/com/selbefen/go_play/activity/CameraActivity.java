/*
 * Records phone-camera video in step with a sound recording on the Bluetooth device. The record
 * button only sends a start command; the receiver waits for the device's acknowledgement carrying
 * a file name, and only then does startVideo write the MP4 under that name. Every stop path
 * (button, disconnect, full disk, surface loss, destroy) goes through stopVideo, which ends the
 * device recording, finishes the file and writes a JSON .inf linking video and sound. A non-null
 * recorder is the in-progress state that all these paths check.
 */
package com.selbefen.go_play.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.VideoGridItem;
import com.selbefen.go_play.bluetoothLe.DeviceSettings;
import com.selbefen.go_play.constants.BleActions;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.DateUtils;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.LogUtil;

import java.util.Collections;

/**
 * The phone camera records the video while the device records the sound. The record button asks the
 * device to start (01?101); when it answers with its file name the camera starts writing
 * <material dir>/<name>.mp4. Stop ends both and writes the .inf that ties the video to the device
 * recording.
 */
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    private Camera camera;
    private MediaRecorder recorder;
    private SurfaceHolder holder;
    private Button recordButton;
    /**
     * The file name the device answered with; it is the base name of the .mp4 and the .inf, and
     * with ".wav" added, of the sound entry.
     */
    private String fileName;
    /**
     * Wall-clock milliseconds at which the camera started; both the duration and the record time
     * come from it.
     */
    private long startTime;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BleActions.audioOpenAction.equals(intent.getAction())) {
                // The camera starts only when the acknowledgement is handled successfully and its
                // return code is not "-41"; returnValue is the file name, and a null name is
                // rejected in startVideo.
                if (BleActions.handleDeviceAck(CameraActivity.this, intent) && !"-41".equals(intent.getStringExtra("returnCode"))) {
                    startVideo(intent.getStringExtra("returnValue"));
                }
            } else if (BleActions.bleDisconnectedAction.equals(intent.getAction()) || BleActions.diskspaceFullAction.equals(intent.getAction())) {
                // A disconnect or a full disk also stops the camera; stopVideo does nothing when
                // no recording is running.
                stopVideo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        ((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);
        recordButton = (Button) findViewById(R.id.camera_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null recorder means idle, so the button asks the device to start first; the
                // camera itself waits for the acknowledgement.
                if (recorder == null) {
                    BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam101On);
                } else {
                    stopVideo();
                }
            }
        });
        IntentFilter filter = new IntentFilter(BleActions.audioOpenAction);
        filter.addAction(BleActions.bleDisconnectedAction);
        filter.addAction(BleActions.diskspaceFullAction);
        // Registered here and unregistered in onDestroy, so acknowledgements arrive for the whole
        // life of the screen, including while it is paused.
        registerReceiver(receiver, filter);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        try {
            // Camera.open() takes the first back-facing camera; if it or the preview fails, the
            // screen shows a hint and closes.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            LogUtil.error(e.getMessage());
            Toast.makeText(this, R.string.camera_permission_set, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Recording is stopped before the camera is released, because the recorder is using the
        // unlocked camera.
        stopVideo();
        releaseCamera();
    }

    private void startVideo(String name) {
        // Ignored when there is no camera, when a recording is already running, or when the
        // acknowledgement carried no name, so a repeated acknowledgement cannot start a second
        // recorder.
        if (camera == null || recorder != null || name == null) {
            return;
        }
        fileName = name;
        recorder = new MediaRecorder();
        try {
            // MediaRecorder can use the camera only after unlock; the camera is locked again both
            // on failure and in stopVideo.
            camera.unlock();
            recorder.setCamera(camera);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // The video size follows the preview size, so the file matches what is on screen; for
            // example, a 1280x720 preview gives a 1280x720 file at 30 fps and 5,000,000 bit/s.
            Camera.Size size = camera.getParameters().getPreviewSize();
            recorder.setVideoSize(size.width, size.height);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(5000000);
            // The path is the material folder, then the device's file name, then ".mp4"; the .inf
            // written in stopVideo uses the same base name.
            recorder.setOutputFile(MyApplication.getInstance().getMaterialPath() + name + ".mp4");
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            LogUtil.error(e.getMessage());
            recorder.release();
            recorder = null;
            camera.lock();
            // When the camera cannot start, the device is sent the same command stopVideo sends,
            // so it does not keep recording on its own.
            BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam102OnAlt);
            return;
        }
        startTime = System.currentTimeMillis();
        // The app-wide recording flag is set only after start() has succeeded.
        MyApplication.getInstance().setVideoIsReocrding(true);
        recordButton.setText(R.string.camera_stop);
    }

    private void stopVideo() {
        if (recorder == null) {
            return;
        }
        // The device is told first, and only then is the stop time taken and the recorder stopped.
        BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam102OnAlt);
        long stopTime = System.currentTimeMillis();
        try {
            // stop() throws a RuntimeException when no valid data was recorded, for example when
            // it is pressed right after start; the error is logged and cleanup continues.
            recorder.stop();
        } catch (RuntimeException e) {
            LogUtil.error(e.getMessage());
        }
        recorder.release();
        recorder = null;
        camera.lock();
        MyApplication.getInstance().setVideoIsReocrding(false);
        recordButton.setText(R.string.camera_record);

        // A device is expected to be set in the application here; its serial number and name go
        // into the sound entry.
        DeviceSettings device = MyApplication.getInstance().getGoPlayDevice();
        VideoGridItem.RecordInfoEntity.AudioInfoEntity audio = new VideoGridItem.RecordInfoEntity.AudioInfoEntity();
        audio.setDeviceAddress(device.getSerialNumber());
        audio.setBleName(device.getDeviceName());
        // The sound file shares the device's base name; MT4Time holds the camera start time, which
        // lets the two recordings be aligned.
        audio.setFileName(fileName + ".wav");
        audio.setMT4Time(startTime);
        VideoGridItem.RecordInfoEntity info = new VideoGridItem.RecordInfoEntity();
        // The duration is stored as a millisecond string; for example, a start at 10000 and a stop
        // at 75500 give "65500", which VideoGridAdapter parses back with ParseUtils.toLong.
        info.setVideoDuration(String.valueOf(stopTime - startTime));
        info.setRecordTime(DateUtils.formatDateTime(startTime));
        info.setAudioInfo(Collections.singletonList(audio));
        // The .inf sits next to the .mp4 under the same base name and holds exactly one sound
        // entry.
        FileUtils.writeFile(MyApplication.getInstance().getMaterialPath() + fileName + ".inf", new Gson().toJson(info));
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered first, so a late acknowledgement cannot start a recording
        // during teardown.
        unregisterReceiver(receiver);
        stopVideo();
        releaseCamera();
    }
}
