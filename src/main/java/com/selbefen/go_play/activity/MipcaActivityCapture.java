/*
 * Scans QR codes from the camera preview. Once the surface exists, the camera sends every frame to
 * onPreviewFrame. A frame that holds no code returns quietly, so scanning simply goes on with the
 * next frame. The first successful decode releases the camera, then either returns the text as a
 * result or starts LoginActivity with it, and closes the screen. releaseCamera is shared by
 * surface loss, success and destroy, and does nothing once the camera is gone.
 */
package com.selbefen.go_play.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selbefen.go_play.R;
import com.selbefen.go_play.util.LogUtil;

/**
 * QR scanner: decodes the camera's preview frames until one holds a code. The text goes back in
 * extra "result" with RESULT_OK to a caller that asked for a result; when started with a plain
 * startActivity it is handed on to the login screen, which activates the device with it.
 */
public class MipcaActivityCapture extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    /**
     * One reader serves every frame; the reset after each attempt clears what it kept from the
     * last one.
     */
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
        findViewById(R.id.capture_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            // The callback is set before startPreview, so the first frame is already delivered.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            LogUtil.error(e.getMessage());
            Toast.makeText(this, R.string.camera_permission_set, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames come in the camera's default NV21 preview format, whose first width*height bytes
        // are luminance, and that part is all PlanarYUVLuminanceSource reads here.
        Camera.Size size = cam.getParameters().getPreviewSize();
        String text;
        try {
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
        } catch (ReaderException e) {
            // No code in this frame: wait for the next one. The finally block still resets the
            // reader.
            return;
        } finally {
            reader.reset();
        }
        // The camera is released first, so no further frame can decode a second result.
        releaseCamera();
        Intent intent = new Intent();
        intent.putExtra("result", text);
        // getCallingActivity is non-null only when the screen was started with
        // startActivityForResult.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK, intent);
        } else {
            startActivity(intent.setClass(this, LoginActivity.class));
        }
        finish();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before release, so no frame reaches onPreviewFrame after the
            // camera is gone.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }
}
