/*
 * Actor subclass for a hero built from an item record. onProgress must run first: it fills stats
 * and aniId from ItemInfo, loads the sprite and calls init at the default position. Turn hooks
 * pick targets only when no action is set, a defeat sets a short timer, and reaching 0 hp switches
 * the world through selectModeTwo. Its calcDamage returns missCount, which Actor uses as the crit
 * shift.
 */
package com.obvilio.battle;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import com.obvilio.data.GameData;
import com.obvilio.data.ItemInfo;
import com.obvilio.engine.Sprite2;
import com.obvilio.resource.GameUtil;

public final class Hero2 extends Actor {
    public ItemInfo data;

    /**
     * With no action chosen (kind 5) it first stages a plain attack through selectTargets; either
     * way finishAction runs afterwards.
     */
    protected final void onEnter() {
        if (this.isActive()) {
            this.finishAction();
        }
        else {
            this.selectTargets();
            this.finishAction();
        }
    }

    protected final void onLeave() {
    }

    protected final boolean canContinue() {
        return !this.isDead();
    }

    /**
     * After the two passes, missCount is 0 and active is true whatever active was before; kind 5
     * then clears the chosen action.
     */
    protected final void resetCounters() {
        for (int i = 0; i < 2; ++i) {
            if (this.active) {
                this.missCount = 0;
            }
            this.active = true;
        }
        this.actionParams[0] = 5;
    }

    protected final int getMoveCostValue() {
        if (this.isEnded()) {
            return this.data.getSrcX();
        }
        return 0;
    }

    /**
     * Only when ended: slot i holds i for each existing text info (slot 0 stays 0), and each is
     * then set to -1 when randomInt(100) is 50 or more.
     */
    protected final int[] getTargetList() {
        if (!this.isEnded()) {
            return null;
        }
        final GameData instance = GameData.getInstance();
        final Hashtable textInfos = instance.getTextInfos();
        final int[] array = new int[textInfos.size() + 1];
        for (int i = 1; i <= textInfos.size(); ++i) {
            if (textInfos.get(new Integer(i)) != null) {
                array[i] = i;
            }
        }
        for (int i = 1; i < array.length; ++i) {
            if (instance.getTextInfo(i) != null && GameUtil.randomInt(100) >= 50) {
                array[i] = -1;
            }
        }
        return array;
    }

    /**
     * 6144 is 6 pixels in 10-bit fixed point.
     */
    protected final int getBaseX() {
        return this.posX + 6144;
    }

    protected final int getBaseY() {
        return this.posY;
    }

    /**
     * Draws a 26x5 hp bar starting 5 pixels left of the anchor, only while the world is running.
     */
    protected final void drawBody(final Graphics graphics, final int n, final int n2) {
        if (this.world.isRunning()) {
            GameUtil.drawGradientBar(graphics, this.getX() - 5, this.getY(), 26, 5, this.getHp(), this.getMaxHp());
        }
    }

    protected final void onHit() {
    }

    public final boolean hasNextAction() {
        return false;
    }

    protected final void onPrepare() {
        this.world.selectModeTwo();
    }

    protected final void drawEffect(final Graphics graphics) {
    }

    public final void onProgress(final int n) {
        final GameConfig instance = GameConfig.getInstance();
        this.data = instance.loadItem(n);
        final int flags;
        // Flags of 0 fall back to animation id 29; aniId is set before init because init reads the
        // attribute table through it.
        this.aniId = ((flags = this.data.getFlags()) == 0) ? 29 : flags;
        this.animation = Sprite2.load("/res/ani.bin", this.aniId, 2);
        this.maxHp = this.data.getSrcY();
        this.attack = this.data.getFrames();
        // moveCost 5 means a crit whenever rollCrit's roll is below 5.
        this.moveCost = 5;
        this.defense = 80;
        this.dodgeRate = 10;
        this.hp = this.maxHp;
        this.init(instance.getDefaultPosition());
    }

    public final void onDefeat() {
        this.timer = 2;
    }

    /**
     * Crit shift used by Actor: missCount 1 doubles the power and 2 quadruples it.
     */
    public final int calcDamage(final int n) {
        return this.missCount;
    }

    public final void reset() {
        this.setNormal();
    }

    public Hero2(final GameView view) {
        super(view);
    }
}
