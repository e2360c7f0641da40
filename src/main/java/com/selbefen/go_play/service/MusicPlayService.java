package com.selbefen.go_play.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.selbefen.go_play.util.LogUtil;

import java.io.IOException;

/**
 * Bound service that plays the recorded audio for the editors and the preview. It keeps one
 * MediaPlayer for its whole life, so listeners set on getPlayer() survive each load().
 */
public class MusicPlayService extends Service {
    private final IBinder binder = new LocalBinder();
    private final MediaPlayer player = new MediaPlayer();
    private Context context;

    public class LocalBinder extends Binder {
        public MusicPlayService getService() {
            return MusicPlayService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Prepares the file synchronously and leaves it paused at the start. A file that cannot be
     * opened, or a missing path, is logged and leaves the player idle.
     */
    public void load(String path) {
        try {
            player.reset();
            player.setDataSource(path);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            LogUtil.error(e);
        }
    }

    /** Starts from the current position (set by seek). */
    public void play() {
        player.start();
    }

    public void resume() {
        if (!player.isPlaying()) {
            player.start();
        }
    }

    public void pause() {
        if (player.isPlaying()) {
            player.pause();
        }
    }

    public void seek(int ms) {
        player.seekTo(ms);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    /** Full volume, or muted while the video's own sound plays. */
    public void setVolumeOn(boolean on) {
        float volume = on ? 1.0f : 0.0f;
        player.setVolume(volume, volume);
    }
}
