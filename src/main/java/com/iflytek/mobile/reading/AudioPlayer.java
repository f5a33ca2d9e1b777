package com.iflytek.mobile.reading;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

/**
 * Its methods are called from the doxent/battery channel in MainActivity. It plays one file at a
 * time; the calls act on that player and do nothing when there is none.
 */
public class AudioPlayer {
    private MediaPlayer player;

    public void play(String audioPath) {
        release();
        player = new MediaPlayer();
        try {
            player.setDataSource(audioPath);
            player.prepare();
            player.start();
        } catch (Exception e) {
            System.out.println(e);
            release();
        }
    }
    public void start() {
        if (player != null) {
            player.start();
        }
    }
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
    public void seekTo(int duration) {
        if (player != null) {
            player.seekTo(duration);
        }
    }
    public void setSpeed(int speed) {
        if (player != null) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }
}
