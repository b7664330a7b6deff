/*
 * Holds one party member's level, experience and current HP and MP, and derives maximum stats from
 * GameConfig using the level and the per-hero base values set by create. The maxima are cached in
 * stats until refreshStats or load clears statsComputed, and refreshStats also refills hp and mp
 * to the new maxima. Level changes from setLevel, gainExp and reset all end in refreshStats. save
 * and load handle the same four ints in the same order, and Party calls them inside its own
 * record.
 */
package com.obvilio.battle;

import com.obvilio.data.GameData;
import com.obvilio.data.TextInfo;
import com.obvilio.resource.GameUtil;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Hero
{
	private int hpBase;
	private int mpBase;
	private int attackBase;
	private int level, exp;
	private int hp;
	private int mp;
	/**
	 * computeStats fills only indices 0 to 2: maximum HP, maximum MP and the attack-derived value,
	 * in the order refreshStats and useItem read them.
	 */
	private int[] stats;
	private String name;
	private boolean statsComputed;
	private int heroId;

	static
	{
		(new String[1])[0] = "升级！";
	}

	private Hero()
	{
		this.stats = new int[17];
	}

	public final int getHeroId()
	{
		return this.heroId;
	}

	public final String getName()
	{
		return this.name;
	}

	public final void refreshStats()
	{
		this.statsComputed = false;
		int[] stats = getStats();
		this.hp = stats[0];
		this.mp = stats[1];
	}

	public final void computeStats()
	{
		if (this.statsComputed)
		{
			return;
		}
		this.statsComputed = true;

		GameConfig cfg = GameConfig.getInstance();
		this.stats[0] = cfg.calcAttr1(this.level, this.hpBase, this.heroId);
		this.stats[1] = cfg.calcAttr2(this.level, this.mpBase, this.heroId);
		this.stats[2] = cfg.calcAttr3(this.level, this.attackBase, this.heroId);
	}

	public final int[] getStats()
	{
		computeStats();
		return this.stats;
	}

	public final int getHp()
	{
		return this.hp;
	}

	public final void setHp(int hp)
	{
		// HP cannot fall below 1 through this setter, while setMp lets MP reach 0.
		this.hp = Math.max(hp, 1);
	}

	public final int getMp()
	{
		return this.mp;
	}

	public final void setMp(int value)
	{
		this.mp = Math.max(value, 0);
	}

	public final int getLevel()
	{
		return this.level;
	}

	public final void setLevel(int level)
	{
		this.level = level;
		this.exp = 0;

		refreshStats();
	}

	public final int getExp()
	{
		return this.exp;
	}

	public final int getExpNeeded()
	{
		return GameConfig.getInstance().getLevelExp(this.level);
	}

	public final String gainExp(int exp)
	{
		String result = "";
		if (this.level == 60)
		{
			return result;
		}

		// One gain can cross several levels: with thresholds 10 for level 1 and 12 for level 2,
		// gaining 25 at level 1 gives level 2 with 15, then level 3 with 3, if the next threshold
		// is above 3.
		this.exp += exp;
		int expNeeded = getExpNeeded();
		if (this.exp >= expNeeded)
		{
			while (this.exp >= expNeeded)
			{
				this.level += 1;
				this.exp -= expNeeded;
				expNeeded = getExpNeeded();
				refreshStats();
			}

			StringBuffer buffer = GameUtil.takeTextBuffer();
			buffer.append(this.name);
			buffer.append("升级");
			result = buffer.toString();
		}
		return result;
	}

	public final void useItem(int itemId)
	{
		GameData data = GameData.getInstance();
		TextInfo item = data.getTextInfo(itemId);
		int[] stats = getStats();
		// Heal amounts are percentages of the maxima, so 200 maximum HP with a group id of 30
		// heals 60.
		int healHp = stats[0] * item.getGroupId() / 100;
		int healMp = stats[1] * item.getSortOrder() / 100;
		boolean canUse = true;

		// Use is refused when the item heals HP and HP is full, or otherwise when it heals MP and
		// MP is full; the party's item value drops only on use.
		if (healHp > 0 && this.hp == stats[0])
		{
			canUse = false;
		} else if (healMp > 0 && this.mp == stats[1])
		{
			canUse = false;
		}

		if (canUse)
		{
			this.hp = Math.min(stats[0], this.hp + healHp);
			this.mp = Math.min(stats[1], this.mp + healMp);
			Party.getInstance().decrementLevel(itemId);
		}
	}

	public static final Hero create(int heroId)
	{
		Hero hero = new Hero();
		hero.heroId = heroId;
		hero.level = 1;
		hero.attackBase = (heroId == 0 ? 20 : 18);
		hero.hpBase = (heroId == 0 ? 50 : 40);
		hero.mpBase = (heroId == 0 ? 30 : 40);
		hero.name = (heroId == 0 ? "沐止风" : "张乐瑶");
		return hero;
	}

	public final void save(DataOutputStream outputStream)
	{
		try
		{
			outputStream.writeInt(this.level);
			outputStream.writeInt(this.hp);
			outputStream.writeInt(this.mp);
			outputStream.writeInt(this.exp);
		} catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	public final void load(DataInputStream inputStream)
	{
		try
		{
			GameData.getInstance();
			Party.getInstance();
			this.level = inputStream.readInt();
			this.hp = inputStream.readInt();
			this.mp = inputStream.readInt();
			this.exp = inputStream.readInt();
			// The next getStats recomputes the maxima from the loaded level; exceptions here are
			// caught and not rethrown.
			this.statsComputed = false;
		} catch (Exception localException)
		{

		}
	}

	public final void reset()
	{
		this.level = 1;
		this.exp = 0;
		refreshStats();
	}
}
