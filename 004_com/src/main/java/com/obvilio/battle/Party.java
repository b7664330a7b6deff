/*
 * Single shared object holding the two heroes, which of them are recruited and active, three stat
 * values, a per-item count table and a saved map position. Item counts live in levels, indexed by
 * item id; every change marks the packed slot list stale, and rebuildSlots regenerates it on the
 * next getSlots or getSlotCount. save writes party data, the current scene and focus position,
 * then each hero's record. load reads that layout back, keeps the position for applyPosition to
 * put on the focus later, and falls back to reset when a read fails.
 */
package com.obvilio.battle;

import com.obvilio.data.GameData;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Party
{
	private static Party	instance;
	private Hero[]			heroes;
	private boolean[]			recruited;
	private boolean[]			active;
	private int[]	stats;
	private int				mode;
	/**
	 * Indexed by item id, raised up to 99 by incrementLevel and lowered by Hero.useItem through
	 * decrementLevel.
	 */
	private byte[]			levels;
	private byte[][] slots;
	/**
	 * True means slots matches levels; setting it false is how the other methods ask for a
	 * rebuild.
	 */
	private boolean			dirty;

	// 记录位置
	private int				progress;
	/**
	 * A -1 in either coordinate, as set by reset, means no stored position, and applyPosition then
	 * leaves the focus alone.
	 */
	private int				targetX, targetY;
	private int				heading;

	public final static Party getInstance()
	{
		if (instance == null)
		{
			instance = new Party();
			GameData data = GameData.getInstance();

			instance.heroes = new Hero[2];
			for (int i = 0; i < instance.heroes.length; i++)
			{
				instance.heroes[i] = Hero.create(i);
			}

			instance.recruited = new boolean[2];
			instance.active = new boolean[2];
			data.getTextInfoCount();
			// save and load write one byte per entry, so the size of this array sets the length of
			// the saved record.
			instance.levels = new byte[20];
		}
		return instance;
	}

	private Party()
	{
		this.stats = new int[3];
		new Vector();
	}

	public final Hero getHero(int index)
	{
		return heroes[index];
	}

	public final Hero[] getHeroes()
	{
		return heroes;
	}

	public final void incrementLevel(int index)
	{
		if (levels[index] < 99)
		{
			levels[index]++;
			dirty = false;
		}
	}

	public final void decrementLevel(int index)
	{
		levels[index]--;
		dirty = false;
	}

	public final int getLevel(int index)
	{
		return levels[index];
	}

	/**
	 * [x][0] = item id, [x][1] = level
	 */
	public final byte[][] getSlots()
	{
		rebuildSlots();
		return slots;
	}

	public final int getSlotCount()
	{
		rebuildSlots();
		return this.slots.length;
	}

	private final void rebuildSlots()
	{
		if (dirty)
		{
			return;
		}
		dirty = true;

		// Held items are counted first so the array can be kept when that number is unchanged;
		// with only items 3 and 7 positive the result is {{3, levels[3]}, {7, levels[7]}}, in item
		// order.
		int slotCount = 0;
		for (byte levelValue : levels)
		{
			if (levelValue > 0) slotCount++;
		}

		if ((slots == null) || (slots.length != slotCount))
		{
			slots = null;
			slots = new byte[slotCount][2];
		}

		int i = 0;
		for (int item = 0; item < levels.length; item++)
		{
			if (levels[item] > 0)
			{
				slots[i][0] = (byte) item;
				slots[i][1] = levels[item];
				i++;
			}
		}
	}

	public final void setState(int h, int x, int y, int dir)
	{
		this.progress = h;
		this.targetX = x;
		this.targetY = y;
		this.heading = dir;
	}

	public final int getProgress()
	{
		return this.progress;
	}

	public final void applyPosition()
	{
		SceneManager menu = GameCanvas.getMenu();
		Player2 focus = (Player2) menu.getFocus();

		// Both coordinates must be set, as after a load; a new game leaves them at -1.
		boolean positionValid = ((this.targetX != -1) && (this.targetY != -1));
		if (positionValid)
		{
			// save stored the focus position shifted right by 10 bits, so shifting left restores
			// it to a multiple of 1024: a stored 5 becomes 5120.
			focus.posX = this.targetX << 10;
			focus.posY = this.targetY << 10;

			focus.setState(heading);
			focus.hasTarget = true;
		}
	}

	public final void recruit(int heroId)
	{
		int index = indexOfHero(heroId);
		if (index == 2) index--;
		this.recruited[index] = true;
		this.active[index] = true;
	}

	private final int indexOfHero(int heroId)
	{
		for (int i = 0, n = this.heroes.length; i < n; i++)
		{
			if (this.heroes[i].getHeroId() == heroId)
			{
				return i;
			}
		}
		return -1;
	}

	public final void dismiss(int heroId)
	{
		int index = indexOfHero(heroId);
		if (index == 2) index--;
		this.recruited[index] = false;
		this.active[index] = false;

		// If this leaves nobody active, the first recruited hero is made active; with none
		// recruited all stay inactive.
		int n = 0;
		for (boolean i : this.active)
		{
			if (i) n++;
		}
		if (n == 0)
		{
			for (int i = 0; i < this.recruited.length; i++)
			{
				if (this.recruited[i])
				{
					this.active[i] = true;
					break;
				}
			}
		}
	}

	public final boolean[] getRecruited()
	{
		return this.recruited;
	}

	public final boolean[] getActive()
	{
		return this.active;
	}

	public final int getActiveCount()
	{
		int i = 0;
		for (int j = 0; j < this.active.length; j++)
		{
			if (active[j]) i++;
		}
		// At least 1 is reported even when no hero is active.
		if (i == 0) i = 1;
		return i;
	}

	public final void setStat(int index, int value)
	{
		this.stats[index] = value;

		// Storing 20 in any stat refreshes hero 0, which also refills its HP and MP to the maxima.
		if (value == 20)
		{
			this.heroes[0].refreshStats();
		}
	}

	public final int[] getStats()
	{
		return this.stats;
	}

	/**
	 * The field order here must match load() exactly. A write failure is thrown on, so that
	 * GameUtil.saveGame keeps the old record rather than a partial one.
	 */
	public final void save(DataOutputStream outputStream)
	{
		try
		{
			SceneManager menu = GameCanvas.getMenu();
			for (int s = 0, l1 = this.stats.length; s < l1; s++)
			{
				outputStream.writeInt(this.stats[s]);
			}
			for (int s = 0, l1 = this.recruited.length; s < l1; s++)
			{
				outputStream.writeBoolean(this.recruited[s]);
			}
			for (int s = 0, l1 = this.active.length; s < l1; s++)
			{
				outputStream.writeBoolean(this.active[s]);
			}
			outputStream.writeInt(this.mode);

			for (int s = 0, l1 = this.levels.length; s < l1; s++)
			{
				outputStream.writeByte(this.levels[s]);
			}

			// load reads the scene id into progress and the next three ints into the stored
			// target, without moving the focus.
			outputStream.writeInt(menu.getSceneId());
			Player2 focus = (Player2) menu.getFocus();
			outputStream.writeInt(focus.posX >> 10);
			outputStream.writeInt(focus.posY >> 10);
			outputStream.writeInt(focus.state);

			for (int s = 0, l1 = this.heroes.length; s < l1; s++)
			{
				this.heroes[s].save(outputStream);
			}
		} catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	public final void load(DataInputStream inputStream)
	{
		try
		{
			GameCanvas main = GameCanvas.getInstance();
			for (int s = 0, l1 = this.stats.length; s < l1; s++)
			{
				this.stats[s] = inputStream.readInt();
			}
			for (int s = 0, l1 = this.recruited.length; s < l1; s++)
			{
				this.recruited[s] = inputStream.readBoolean();
			}
			for (int s = 0, l1 = this.active.length; s < l1; s++)
			{
				this.active[s] = inputStream.readBoolean();
			}
			this.mode = inputStream.readInt();

			for (int s = 0, l1 = this.levels.length; s < l1; s++)
			{
				this.levels[s] = inputStream.readByte();
			}

			// The scene id also becomes the canvas stage index.
			this.progress = (main.stageIndex = inputStream.readInt());
			this.targetX = inputStream.readInt();
			this.targetY = inputStream.readInt();
			this.heading = inputStream.readInt();
			// levels was replaced, so the next slot query must rebuild.
			dirty = false;

			for (int s = 0, l1 = this.heroes.length; s < l1; s++)
			{
				this.heroes[s].load(inputStream);
			}
		} catch (Exception localException)
		{
			// Hero.load catches its own errors, so only failures before the hero records reach
			// here, and any values already read are replaced by the new-game state.
			reset();
		}
	}

	public final void reset()
	{
		for (int j = 0, l = this.stats.length; j < l; j++)
		{
			this.stats[j] = 0;
		}
		for (int j = 0, l = this.recruited.length; j < l; j++)
		{
			this.recruited[j] = false;
		}
		for (int j = 0, l = this.active.length; j < l; j++)
		{
			this.active[j] = false;
		}
		// mode starts at 1 rather than 0.
		this.mode = 1;

		for (int j = 0, l = this.levels.length; j < l; j++)
		{
			this.levels[j] = 0;
		}
		this.dirty = false;

		this.progress = 0;
		// -1 marks no stored position, so applyPosition does nothing until a load sets one.
		this.targetX = (this.targetY = -1);

		for (int j = 0, l = this.heroes.length; j < l; j++)
		{
			this.heroes[j].reset();
		}
	}
}
