/*
 * Gives AudioPlayer a MIDI backend that keeps one Player slot per tune index. loadResource only
 * records the packed resource path. play builds, prefetches and starts a Player from openStream's
 * data, and stop2 stops, frees and forgets the current one, returning currentIndex to -1.
 */
package app.audio;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MidiPlayer extends AudioPlayer
{
    MidiPlayer(int maxCount)
    {
        playerCount = maxCount;
        currentIndex = -1;
        // There is one slot per tune index, so play's resIdx must be below maxCount.
        players = new Player[playerCount];
    }

    protected final boolean loadResource(String resPath)
    {
        resourcePath = resPath;
        loaded = true;
        return true;
    }

    public final void play(int resIdx, int loopCount)
    {
        // A running tune is never replaced, so callers must stop it first, and a volume of zero or
        // below skips playback.
        if (volume <= 0 || isPlaying())
        {
            return;
        }
        if (currentIndex >= 0)
        {
            // Because play has already returned if a tune is running, this only frees a stopped
            // Player that is still held at currentIndex.
            stop2();
        }
        InputStream is = null;
        try
        {
            is = openStream(resIdx);
            players[resIdx] = Manager.createPlayer(is, "audio/midi");
            players[resIdx].realize();
            players[resIdx].prefetch();
            VolumeControl vc = (VolumeControl) players[resIdx].getControl("VolumeControl");
            if (vc != null)
            {
                vc.setLevel(volume);
            }
            players[resIdx].setLoopCount(loopCount);
            players[resIdx].start();
            // currentIndex is set only after start succeeds, so a failure leaves it at -1 and
            // isPlaying false.
            currentIndex = resIdx;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A failure partway through closes the half-built Player and the stream, which leaves
            // the slot empty for the next call.
            if (players[resIdx] != null)
            {
                players[resIdx].close();
                players[resIdx] = null;
            }
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
    }

    public final void stop2()
    {
        try
        {
            if (isPlaying())
            {
                players[currentIndex].stop();
                // Spins until the Player leaves STARTED, so deallocate and close below act on a
                // stopped Player.
                while (players[currentIndex].getState() == Player.STARTED)
                {
                    System.out.println("wait..");
                }
            }
            if (currentIndex >= 0 && players[currentIndex] != null)
            {
                players[currentIndex].deallocate();
                players[currentIndex].close();
                players[currentIndex] = null;
            }
            // Reached on every call that throws nothing, so afterwards no tune is current.
            currentIndex = -1;
        }
        catch (MediaException e)
        {
            e.printStackTrace();
        }
    }
}
