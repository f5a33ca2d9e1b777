package com.iflytek.mobile.reading;

/**
 * Its methods are called from the doxent/battery channel in MainActivity.
 */
public class AudioPlayer {
    public void play(String audioPath) {
    }
    public void start() {
    }
    public void pause() {
    }
    public void release() {
    }
    public void seekTo(int duration) {
    }
    public void setSpeed(int speed) {
    }
}
