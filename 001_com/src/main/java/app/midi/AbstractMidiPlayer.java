package app.midi;

import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class AbstractMidiPlayer{
	// The type and flag arguments are ignored; a single looping player is always created.
	public static final AbstractMidiPlayer create(int i, String respath, int flag) {
		AbstractMidiPlayer abstractmidiplayer = null;
		abstractmidiplayer = new LoopingMidiPlayer(1);
		abstractmidiplayer.load(respath);
		return abstractmidiplayer;
	}
	
	// Reads a little-endian signed 32-bit value from the first four bytes.
	private static int readInt(byte abyte0[], int i, int j)
	{
		int k = 0;
		// Example: bytes 0x10 0x00 0x00 0x00 give 16. A high byte of 0xFF makes the result
		// negative.
		for(int l = 3; l >= 0; l--)
			if(l == 3)
				k |= abyte0[3];
			else
				k = k << 8 | abyte0[l] & 0xff;

		return k;
	}

	// The resource starts with an entry count followed by one offset per entry;
	// the returned stream is positioned at the requested entry.
	protected final InputStream openTrack(int i)
	{
		Object obj = null;
		byte abyte0[] = null;
		try
		{
			if(loaded)
			{
				abyte0 = new byte[4];
				int k = 0;
				obj = getClass().getResourceAsStream(resourcePath);
				((InputStream) (obj)).read(abyte0);
				int l = readInt(abyte0, 0, 4);
				// Every offset is read, even after the match, so the stream sits just past the
				// table and the skip counts from there.
				for(int i1 = 0; i1 < l; i1++)
				{
					((InputStream) (obj)).read(abyte0);
					if(i1 == i)
						k = readInt(abyte0, 0, 4);
				}

				((InputStream) (obj)).skip(k);
			} else
			{
				StringBuffer stringbuffer = new StringBuffer();
				stringbuffer.append("/res/");
				stringbuffer.append((String) null);
				obj = getClass().getResourceAsStream(stringbuffer.toString());
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return ((InputStream) (obj));
	}

	public abstract void play(int i, int j);
	public abstract void stop2();
	protected abstract boolean load(String s);

	public final void setVolume(int i)
	{
		volume = i;
		VolumeControl volumecontrol;
		// When nothing is playing, the level is only stored and is applied on the next play.
		if(isPlaying() && (volumecontrol = (VolumeControl)players[current].getControl("VolumeControl")) != null)
			volumecontrol.setLevel(volume);
	}

	// 400 is Player.STARTED
	public final boolean isPlaying()
	{
		return current >= 0 && players[current] != null && players[current].getState() == 400;		
	}

	protected int playerCount;
	protected String resourcePath;
	protected Player players[];
	/**
	 * Index into players, or -1 when no player is selected.
	 */
	protected int current;
	protected boolean loaded;
	/**
	 * VolumeControl levels range from 0 to 100.
	 */
	protected int volume = 80;
}
