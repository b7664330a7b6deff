/*
 * Parses one encounter record from a stream and answers queries on it: whether party stats meet
 * its conditions, which reward group applies, and its header flags. Records with a negative type
 * carry four adjusted stats instead of a header and conditions. The chosen group is cached until
 * markDirty is called.
 */
package com.obvilio.battle;

import com.obvilio.script.ByteCursor;

import java.io.DataInputStream;

public final class EncounterTable {

	private int id;

	private int weight;

	private int level;

	private short[] stats;

	private int rate;

	private int type;

	private byte[] header;

	private byte[] extra;

	private Requirement[] entries;

	private Requirement selectedGroup;

	private boolean active;

	private boolean[] conditionFlags;

	private byte[] conditionValues;
	
	private boolean dirty;

	private EncounterTable() {
	}

	public final boolean isActive() {
		return active;
	}

	public final void deactivate() {
		active = false;
	}

	public final void activate() {
		active = true;

	}

	/**
	 * Each enabled slot compares party stat 0 with its own value: slot 0 needs greater, slot 1
	 * equal and slot 2 less. With value 5 in slot 0 and a stat of 3, the result is false. With no
	 * slot enabled, the result is true.
	 */
	public final boolean matchesConditions() {
		int[] is = Party.getInstance().getStats();
		for (int i = 0; i < 3; i++) {
			if (conditionFlags[i]) {
				int a = is[0];
				byte b = conditionValues[i];
				boolean size = false;
				switch (i) {
				case 0:
					size = a > b;
					break;
				case 1:
					size = a == b;
					break;
				case 2:
					size = a < b;
					break;
				}

				if (!size) {
					return false;
				}

			}
		}

		return true;

	}

	public final short[] getStats() {
		return stats;
	}

	public final int getRate() {
		return rate;
	}

	public final byte[] getExtra() {
		return extra;
	}

	public final void markDirty() {
		dirty = true;
	}

	/**
	 * Picks the satisfied entry with the highest tier. The strict comparison keeps the first of
	 * equal tiers, and a tier of -1 or less is never picked. Returns null when no entry is
	 * satisfied.
	 */
	public final ByteCursor[] getSelectedGroup() {
		if (dirty) {
			dirty = false;
			selectedGroup = null;

			byte max = -1;

			for (int i = 0, len = entries.length; i < len; i++) {
				Requirement g = entries[i];
				if (g.getTier() > max) {
					if (!g.isSatisfied()) {
						continue;
					}
					max = g.getTier();
					selectedGroup = g;
				}
			}
		}

		if (selectedGroup == null) {
			return null;
		}

		return selectedGroup.getRewards();
	}

	public final int getId() {
		return id;
	}

	public final int getWeight() {
		return weight;
	}

	public final int getLevel() {
		return level;
	}

	/**
	 * header exists only when type is not negative, so these three reads need such a record.
	 */
	public final int getHeaderTag() {
		return header[0];
	}

	public final boolean isEscapeAllowed() {
		return (header[3] == 1 ? true : false);
	}

	public final boolean isStealAllowed() {
		return (header[4] == 1 ? true : false);
	}

	public final int getType() {
		return type;
	}

	/**
	 * Layout: an int id and three shorts, then either four shorts offset by weight and level, or
	 * five header bytes and three flagged optional bytes. After that come the rate, an optional
	 * six-byte extra and a byte-counted entry list. Any read failure returns null.
	 */
	public static final EncounterTable read(DataInputStream in) {
		try {
			EncounterTable t = new EncounterTable();

			t.id = in.readInt();
			t.weight = in.readShort();
			t.level = in.readShort();
			t.type = in.readShort();

			if (t.type < 0) {
				t.stats = new short[4];
				for (int i = 0; i < 4; i++) {
					t.stats[i] = in.readShort();
				}
				t.stats[0] += t.weight;
				t.stats[1] += t.weight;
				t.stats[2] += t.level;
				t.stats[3] += t.level;

			} else {
				t.header = new byte[5];
				in.readFully(t.header);

				t.conditionFlags = new boolean[3];
				t.conditionValues = new byte[3];
				for (int i = 0; i < 3; i++) {
					t.conditionFlags[i] = in.readBoolean();
					if (t.conditionFlags[i]) {
						t.conditionValues[i] = in.readByte();
					}
				}
			}
			t.rate = in.readByte();

			if (in.readBoolean()) {
				t.extra = new byte[6];
				in.readFully(t.extra);
			}

			int count = in.readByte();
			t.entries = new Requirement[count];
			for (int i = 0; i < count; i++) {
				t.entries[i] = Requirement.read(in);
			}

			t.dirty = true;
			return t;

		} catch (Exception e) {
			return null;
		}
	}

}
