/*
 * Keeps one shared tone player that steps through a 20-entry note buffer, playing one note per
 * playNext call at the current volume.
 */
package com.obvilio.engine;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * 播放音乐管理类
 *
 */
public final class SoundPlayer {

    /**
     * Creates the single instance on the first call, with a 20-note buffer and volume 100.
     */
    public final static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
            instance.toneSequence = new byte[20];
            instance.position = 0;
            instance.count = 0;
            instance.volume = 100;
        }
        return instance;
    }
    
    
    public final void playNext() {
        if ((volume <= 0) || (position == 0)) return;
        try {
            // Plays the buffered note for 100 ms at the current volume; position then wraps, so
            // slot 0 follows slot 19.
            Manager.playTone(toneSequence[position], 100, volume);
        } catch (MediaException e) {
            e.printStackTrace();
        }
        position ++;
        if (position >= 20) position -= 20;
    }

    private byte [] toneSequence;
    private int count;
    private int position;
    private int volume = 100;
    private static SoundPlayer instance;
    private SoundPlayer() {
        super();
    }
}
