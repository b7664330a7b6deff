/*
 * Builds one realized MIDI player per track of a packed resource and gives the basic play and stop
 * behaviour that its subclass builds on. load must run before play, because play reaches into
 * players[0]. current stays -1 until a player has been started.
 */
package app.midi;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SequencedMidiPlayer extends AbstractMidiPlayer {
	SequencedMidiPlayer(int i) {
		playerCount = i;
		current = -1;
		players = new Player[playerCount];
	}

	protected final boolean load(String s) {
		loaded = true;
		resourcePath = s;
		int i = 0;
		
		try {
			// Each track gets its own stream from openTrack. Any failure abandons the remaining
			// tracks and load returns false, although loaded and resourcePath are already set by
			// then.
			while(i < playerCount) {
				InputStream inputstream = openTrack(i);
				players[i] = Manager.createPlayer(inputstream, "audio/midi");
				players[i].realize();
				i++;
			}
			return true;
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	public void play(int channel, int count) {	
		try {
			if(volume <= 0 || isPlaying()) {
				return;
			}
			VolumeControl volumecontrol;
			
			if((volumecontrol = (VolumeControl)players[0].getControl("VolumeControl")) != null) {
				volumecontrol.setLevel(volume);
			}
			
			// A loop count of 10000 repeats the music a fixed, very large number of times.
			players[0].setLoopCount(10000);
			players[0].start();
			current = 0;
		}catch(MediaException exception) {
			exception.printStackTrace();
		}
		
	}

	public void stop2() {
		try {
			if(isPlaying()) {
				players[current].stop();
				// 400 is Player.STARTED; wait until the player has actually stopped
				while(players[current].getState() == 400)
					System.out.println("wait..");
				current = -1;
			}
		} catch(javax.microedition.media.MediaException mediaexception) {
			mediaexception.printStackTrace();
		}
	}
}
