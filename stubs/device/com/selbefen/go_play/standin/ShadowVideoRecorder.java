// STAND-IN for what the phone camera records, under Robolectric.
package com.selbefen.go_play.standin;

import android.media.MediaRecorder;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for what the phone camera records, for Robolectric tests: a MediaRecorder shadow that,
 * when recording stops, writes a short real H.264 MP4 (encoded in plain Java by jcodec) to the
 * output file. One second of frames at the set size, a lighter grey each frame. Use it with
 * {@code @Config(shadows = ShadowVideoRecorder.class)}.
 */
@Implements(MediaRecorder.class)
public class ShadowVideoRecorder extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        int width = getVideoWidth() > 0 ? getVideoWidth() & ~15 : 320;
        int height = getVideoHeight() > 0 ? getVideoHeight() & ~15 : 240;
        int fps = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        try {
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(new File(getOutputPath()), fps);
            for (int i = 0; i < fps; i++) {
                Picture frame = Picture.create(width, height, ColorSpace.RGB);
                Arrays.fill(frame.getPlaneData(0), (byte) (i * 100 / fps));
                encoder.encodeNativeFrame(frame);
            }
            encoder.finish();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
