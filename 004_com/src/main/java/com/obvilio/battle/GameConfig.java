/*
 * Singleton holding battle formulas and fixed tables: attribute rows reached through
 * normalizeIndex, level start positions, labels and music paths. Its rolls drive the hit and crit
 * checks in Actor, and loadItem and getDefaultPosition set up Hero2. pickRandomItem draws an item
 * id matched to the party's first stat.
 */
package com.obvilio.battle;

import com.obvilio.data.GameData;
import com.obvilio.data.ItemInfo;
import com.obvilio.resource.GameUtil;

public final class GameConfig {
    private static GameConfig instance;
    /**
     * Four x, y pixel pairs; Actor.init shifts them to fixed point.
     */
    private static int[][] levelPositions;
    private int updateCount;
    private int value;
    public static final int[][] attributeTable;
    public static final String[] attributeNames;
    public static final String[] musicPaths;

    /**
     * Example n=5, n2=3: 43 when n3 is 0, otherwise 5*8+3-10 = 33.
     */
    public final int calcAttr1(final int n, final int n2, final int n3) {
        if (n3 == 0) {
            return n * 10 + n2 - 10;
        }
        return (n << 3) + n2 - 10;
    }

    /**
     * Example n=5, n2=3: 43 when n3 is 0, otherwise 53.
     */
    public final int calcAttr2(final int n, final int n2, final int n3) {
        if (n3 == 0) {
            return n * 10 + n2 - 10;
        }
        return n * 12 + n2 - 10;
    }

    public final int calcAttr3(final int n, final int n2, final int n3) {
        if (n3 == 0) {
            return 5 * n + n2;
        }
        return (n << 2) + n2;
    }

    /**
     * Level 1 needs 10 and each later level 5 more, so level 3 needs 20.
     */
    public final int getLevelExp(final int n) {
        return 10 + (n - 1) * 5;
    }

    /**
     * True when randomInt(100) is below n; Actor passes the target's dodgeRate.
     */
    public final boolean rollHit(final int n) {
        final int randomInt = GameUtil.randomInt(100);
        return randomInt < n;
    }

    /**
     * Same test as rollHit; Actor passes the attacker's moveCost.
     */
    public final boolean rollCrit(final int n) {
        final int randomInt = GameUtil.randomInt(100);
        return randomInt < n;
    }

    public final int shiftLeft(final int n, final int n2) {
        return n << n2;
    }

    /**
     * False only for 80 through 91 inclusive.
     */
    public final boolean isBlockedLevel(final int n) {
        return !(n >= 80 && n <= 91);
    }

    public final int[] getPosition(final int n) {
        return GameConfig.levelPositions[n];
    }

    public final int[] getDefaultPosition() {
        return GameConfig.levelPositions[3];
    }

    public final ItemInfo loadItem(final int n) {
        final GameData instance = GameData.getInstance();
        return instance.getItemInfo(n);
    }

    /**
     * Collects, into a 20-slot list, ids 1..getItemInfoCount whose speed equals the party's first
     * stat, with 20 treated as 2. With no match the result is 16; otherwise it is one of the
     * matches picked by randomInt.
     */
    public static final int pickRandomItem() {
        int n = 0;
        final GameData instance = GameData.getInstance();
        final Party instance2 = Party.getInstance();
        final int[] array = new int[20];
        int i;
        for (i = 0; i < array.length; array[i] = -1, ++i) {}
        i = instance.getItemInfoCount();
        int int1;
        if ((int1 = instance2.getStats()[0]) == 20) {
            int1 = 2;
        }
        int j = 1;
        int n2 = 0;
        while (j <= i) {
            if (int1 == instance.getItemInfo(j).getSpeed()) {
                array[n2] = j;
                ++n2;
            }
            ++j;
        }
        if (n2 == 0) {
            array[n2] = 16;
            n = 1;
        }
        else {
            n = n2;
        }
        return array[GameUtil.randomInt(n)];
    }

    /**
     * updateCount is 1 after every call.
     */
    public final void setValue(final int value) {
        this.updateCount = 0;
        this.value = value;
        ++this.updateCount;
    }

    public final int getValue() {
        return this.value;
    }

    /**
     * Maps any id to a row of attributeTable: 0 and 1 keep their own rows, and all others share
     * row 2.
     */
    public static final int normalizeIndex(final int n) {
        if (n == 0 || n == 1) {
            return n;
        }
        return 2;
    }

    static {
        GameConfig.levelPositions = new int[][] { { 156, 52 }, { 156, 83 }, { 52, 104 }, { 52, 114 } };
        attributeTable = new int[][] { { -2147483642, -2147483641, 7 }, { -2147483646, -2147483645, 3 }, { 0, 1, 0 } };
        attributeNames = new String[] { "体力:", "精力:", "攻击力:" };
        musicPaths = new String[] { "/res/0.mid", "/res/g.mid" };
    }

    public static final GameConfig getInstance() {
        if (GameConfig.instance == null) {
            GameConfig.instance = new GameConfig();
        }
        return GameConfig.instance;
    }

    private GameConfig() {
    }
}
