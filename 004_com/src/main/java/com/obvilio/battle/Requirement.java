/*
 * Reads one conditional entry from a stream and tests it against Party's three stat values. When
 * the test passes, callers can take its tier and its reward cursors.
 */
package com.obvilio.battle;

import com.obvilio.script.ByteCursor;
import java.io.DataInputStream;

public final class Requirement
{
	/**
	 * Row i picks party stat i; column 0 means greater than, 1 means equal and 2 means less than.
	 */
	private boolean[][]	flags	= new boolean[3][3];
	private byte[][]	values	= new byte[3][3];

	private byte tier;
	private ByteCursor[] rewards;

	private Requirement()
	{
	}

	public final byte getTier()
	{
		return this.tier;
	}

	public final boolean isSatisfied()
	{
		Party party = Party.getInstance();
		int[] stats = party.getStats();

		// Every enabled cell must pass, and with none enabled the result is true; for example
		// flags[1][2] with value 5 needs stat 1 to be below 5.
		for (int i = 0; i < 3; i++)
		{
			int stat = stats[i];
			for (int j = 0; j < 3; j++)
			{
				if (this.flags[i][j])
				{
					byte value = this.values[i][j];
					boolean ok = false;
					switch (j)
					{
						case 2:
							ok = stat < value;
							break;
						case 1:
							ok = stat == value;
							break;
						case 0:
							ok = stat > value;
					}

					if (!ok)
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	public final ByteCursor[] getRewards()
	{
		return this.rewards;
	}

	public static Requirement read(DataInputStream inputStream)
	{
		Requirement r = new Requirement();
		boolean[][] flags = r.flags;
		byte[][] values = r.values;
		try
		{
			for (int i = 0; i < 3; i++)
			{
				for (int j = 0; j < 3; j++)
				{
					flags[i][j] = inputStream.readBoolean();
					if (flags[i][j])
					{
						values[i][j] = inputStream.readByte();
					}
				}
			}

			// This byte is read and not kept.
			inputStream.readByte();
			r.tier = inputStream.readByte();

			byte rewardCount = inputStream.readByte();
			// The count is a signed byte, so a stored value above 127 is negative and makes read
			// return null, as any other failure does.
			r.rewards = new ByteCursor[rewardCount];
			for (int i = 0; i < rewardCount; i++)
			{
				r.rewards[i] = ByteCursor.read(inputStream);
			}
		} catch (Exception localException)
		{
			r = null;
		}
		return r;
	}
}
