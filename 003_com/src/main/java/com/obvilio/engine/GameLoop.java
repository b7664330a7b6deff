/*
 * Holds one shared player that walks a 20-entry ring of tone notes, playing one 100 ms tone per
 * step at the stored volume.
 */
package com.obvilio.engine;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Plays one queued tone per scene step.
 */
public final class GameLoop {

    /**
     * Created lazily on the first call, starting at position 0 and volume 100.
     */
    public final static GameLoop getInstance() {
        if (instance == null) {
            instance = new GameLoop();
            instance.toneSequence = new byte[20];
            instance.position = 0;
            instance.volume = 100;
        }
        return instance;
    }

    /**
     * Plays one 100 ms tone per call; position 0 means nothing is queued.
     */
    public final void step() {
        if ((volume <= 0) || (position == 0)) return;
        try {
            Manager.playTone(toneSequence[position], 100, volume);
        } catch (MediaException e) {
            e.printStackTrace();
        }
        position ++;
        // From position 19 the step reaches 20 and wraps to 0, which stops playback until position
        // is set again.
        if (position >= 20) position -= 20;
    }

    private byte [] toneSequence;
    private int position;
    private int volume = 100;
    private static GameLoop instance;
    private GameLoop() {
        super();
    }
}
