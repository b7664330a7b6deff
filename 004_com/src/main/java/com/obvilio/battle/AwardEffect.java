/*
 * Collidable sprite that hands out a reward when checkController reports contact, but only while
 * the manager has no popup open. On contact it reads the reward type and index from the trigger's
 * extra bytes, keeping the previous values when there are none. Type 1 raises the party's level
 * for that index once and shows its name; after any type it runs the terrain check and draws
 * itself.
 */
package com.obvilio.battle;

import com.obvilio.data.GameData;
import com.obvilio.engine.Sprite2;

public final class AwardEffect extends CollidableSprite {
    private int awardType;
    private int awardIndex;

    public final boolean loadFrom(final EncounterTable encounterTable) {
        super.loadFrom(encounterTable);
        return true;
    }

    /**
     * Skipped while manager.popup is set, so no reward fires under an open dialog.
     */
    public final void step() {
        if (this.manager.popup == null) {
            this.updateAgainstController();
        }
    }

    /**
     * Returns true only on the tick a contact is handled.
     */
    protected final boolean updateAgainstController() {
        if (this.checkController()) {
            final EncounterTable trigger = this.manager.findTrigger(this.index);
            byte[] extra;
            if ((extra = trigger.getExtra()) != null) {
                this.awardType = extra[0];
                this.awardIndex = extra[1];
            }
            final int awardType = this.awardType;
            final int awardIndex = this.awardIndex;
            final Party instance = Party.getInstance();
            final GameData instance2 = GameData.getInstance();
            switch (awardType) {
                case 1: {
                    for (int i = 0; i < 1; ++i) {
                        instance.incrementLevel(awardIndex);
                    }
                    this.manager.showMessage("获得：" + instance2.getTextInfo(awardIndex).getName());
                    break;
                }
            }
            this.collidesWithTerrain();
            this.drawSelf();
            return true;
        }
        return false;
    }

    public AwardEffect(final int n, final Sprite2 sprite2) {
        super(n, sprite2);
    }
}
