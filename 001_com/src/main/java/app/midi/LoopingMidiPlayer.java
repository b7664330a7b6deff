/*
 * Plays player 0 on a long loop at the stored volume and stops it by waiting out the started state
 * and then deallocating it, so each play starts from a freshly prefetched player.
 */
package app.midi;

import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

class LoopingMidiPlayer extends SequencedMidiPlayer {

	LoopingMidiPlayer(int i)
	{
		super(i);
	}

	public final void play(int i, int j)
	{
		try
		{
			if(volume <= 0 || isPlaying())
				return;
			if(current >= 0)
				stop2();
			VolumeControl volumecontrol;
			if((volumecontrol = (VolumeControl)players[0].getControl("VolumeControl")) != null){
				
				volumecontrol.setLevel(volume);
			}
				
			// stop2 deallocates the player, so it has to be prefetched again before it can start.
			players[0].prefetch();
			
			players[0].setLoopCount(10000);
			players[0].start();
			current = 0;
		}catch(MediaException exception) {
			exception.printStackTrace();
		}
	}

	public final void stop2()
	{
		try {
			if(isPlaying())
			{
				players[current].stop();
				while(players[current].getState() == 400)
					System.out.println("wait..");
			}
			if(current >= 0 && players[current] != null)
			{
				// release the player's resources after stopping
				players[current].deallocate();
			}
			// With no current player, isPlaying is false and setVolume leaves the volume control
			// alone.
			current = -1;
		}
		catch(javax.microedition.media.MediaException mediaexception) {
			mediaexception.printStackTrace();
		}
	}
}
