package com.selbefen.go_play;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.selbefen.avclip.AvClipCore;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.service.MusicPlayService;
import com.selbefen.go_play.standin.MediaFiles;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Short real media files for the media tests, registered with the media stand-in (MediaFiles):
 * every sound holds one sample value, so the source of a work's sound can be told.
 */
public final class TestMedia {
    public static final int RATE = 8000;

    private TestMedia() {
    }

    /** Binds the music service the way the material screens do before they open an editor. */
    public static void bindMusic(MyApplication app) {
        MusicPlayService service = Robolectric.buildService(MusicPlayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlayService.class), service.onBind(null));
        app.bindMusicService();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds (worker
     * threads post to it; the screens post delayed steps); at most 20 s.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Mono 16-bit 8 kHz WAV of ms milliseconds, every sample the given value. */
    public static File wav(File file, int ms, short value) throws IOException {
        int bytes = RATE / 1000 * ms * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(bytes);
        while (b.hasRemaining()) b.putShort(value);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        MediaFiles.register(file);
        return file;
    }

    /** 64x48 H.264 MP4 of whole seconds at 5 fps, with a sound track of the given value. */
    public static File mp4(File file, int seconds, short sound) throws IOException {
        file.getParentFile().mkdirs();
        File video = new File(file.getPath() + ".h264.mp4"), wav = new File(file.getPath() + ".wav");
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(video, 5);
        Picture picture = Picture.create(64, 48, ColorSpace.RGB);
        for (int i = 0; i < seconds * 5; i++) {
            for (byte[] plane : picture.getData()) Arrays.fill(plane, (byte) (i * 3));
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
        wav(wav, seconds * 1000, sound);
        new AvClipCore().joinStreams(video.getPath(), wav.getPath(), file.getPath(), 3);
        video.delete();
        wav.delete();
        MediaFiles.register(file);
        return file;
    }

    /** First sample of a WAV file, or of the sound track of an MP4 file. */
    public static short firstSample(File file) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[4];
            f.readFully(head);
            if ("RIFF".equals(new String(head))) {
                f.seek(44);
                return Short.reverseBytes(f.readShort());
            }
        }
        for (Track t : MovieCreator.build(file.getPath()).getTracks()) {
            if ("soun".equals(t.getHandler())) {
                return t.getSamples().get(0).asByteBuffer().order(ByteOrder.LITTLE_ENDIAN).getShort(0);
            }
        }
        throw new IOException("no sound in " + file);
    }

    /** Length of an 8 kHz mono WAV in ms. */
    public static long wavMs(File file) {
        return (file.length() - 44) * 1000 / (RATE * 2);
    }

    /** Length of the video track in ms. */
    public static long videoMs(File file) throws IOException {
        for (Track t : MovieCreator.build(file.getPath()).getTracks()) {
            if ("vide".equals(t.getHandler())) return t.getDuration() * 1000 / t.getTrackMetaData().getTimescale();
        }
        return 0;
    }
}
