package com.selbefen.go_play.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.media.MediaPlayer;
import android.os.Looper;

import com.selbefen.go_play.activity.core.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {

    @Test
    public void theBoundServiceLoadsAndPlaysAWav() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        MusicPlayService service = Robolectric.buildService(MusicPlayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlayService.class), service.onBind(null));
        app.bindMusicService();
        shadowOf(Looper.getMainLooper()).idle();
        MusicPlayService music = app.getmService();
        assertSame(service, music);

        // One second of 8 kHz mono 16-bit PCM. The player shadow does not decode, so it is told
        // the length the header gives.
        File wav = new File(app.getCacheDir(), "rec1.wav");
        int rate = 8000, bytes = rate * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(bytes);
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(b.array());
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()),
                new ShadowMediaPlayer.MediaInfo(bytes * 1000 / (rate * 2), 0));

        // Screens set their listeners on the player before loading, so it must stay the same one.
        MediaPlayer player = music.getPlayer();
        music.load(wav.getPath());
        assertSame(player, music.getPlayer());
        assertEquals(1000, music.getDuration());
        assertFalse(music.isPlaying());

        music.seek(200);
        music.play();
        assertTrue(music.isPlaying());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(500, music.getPosition());

        music.pause();
        assertFalse(music.isPlaying());
        music.resume();
        assertTrue(music.isPlaying());
    }
}
