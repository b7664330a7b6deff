/*
 * A map sprite that can start a battle when it meets the player, using the trigger mode of its
 * encounter table. loadFrom stores the table, and removeFromManager or addToManager clear it,
 * which turns the trigger off. On each step, checkController runs first; if it passes,
 * collidesWithTerrain takes the table's selected group and passes it to BattleManager.start.
 */
package com.obvilio.battle;

import com.obvilio.engine.Sprite2;
import com.obvilio.script.ByteCursor;

import javax.microedition.lcdui.Graphics;

public class CollidableSprite extends Sprite {

    /**
     * Null until loadFrom runs, and null again after the sprite is added to or removed from its
     * manager; while it is null, checkController returns false.
     */
    private EncounterTable table;

    public CollidableSprite(int index, Sprite2 sprite) {
        super(index, sprite);
    }

    public boolean loadFrom(EncounterTable table) {
        this.table = table;
        return super.loadFrom(table);
    }

    public final void removeFromManager() {
        this.table = null;
        super.removeFromManager();
    }

    public final void addToManager() {
        this.table = null;
        super.addToManager();
    }

    public final void drawSelf() {
        this.manager.removeSpriteSilently(this.index);
    }

    protected boolean updateAgainstController() {
        return this.checkController() ? this.collidesWithTerrain() : false;
    }

    protected final boolean checkController() {
        if (this.table == null) {
            return false;
        } else {
            // Trigger modes: 0 never fires, 1 fires on overlap while action 4 is held, 2 fires on
            // overlap alone, and 3 fires on every check. Any other value never fires.
            switch (this.table.getRate()) {
                case 0:
                    return false;

                case 1:
                    GameCanvas canvas;
                    // Action 4 is what GameCanvas.keyPressed stores for raw key 53 ('5') and for
                    // raw key -5.
                    return (canvas = GameCanvas.getInstance()).getKeyCode() == 4 
                           && this.overlapsPlayer();

                case 2:
                    return this.overlapsPlayer();

                case 3:
                    return true;

                default:
                    return false;
            }
        }
    }

    public final void paint(Graphics g, int x, int y, int mode) {
        super.paint(g, x, y, mode);
    }

    public void step() {
        this.updateAgainstController();
    }

    public final boolean overlapsPlayer() {
        if (this.boundLeft == 0 && this.boundRight == 0 && this.boundTop == 0
            && this.boundBottom == 0) {
            return false;
        }
        Sprite focus = this.manager.getFocus();
        // Positions carry 10 fraction bits, so shifting right by 10 gives whole units. For
        // example, posX 51200 with boundLeft -8 gives a left edge of 42.
        int focusLeft = (focus.posX >> 10) + focus.boundLeft;
        int focusRight = (focus.posX >> 10) + focus.boundRight;
        int focusTop = (focus.posY >> 10) + focus.boundTop;
        int focusBottom = (focus.posY >> 10) + focus.boundBottom;
        // A sprite whose bounds are all zero, or a focus box with zero width or height, never
        // overlaps.
        if (focusLeft != focusRight && focusTop != focusBottom) {
            int left = (this.posX >> 10) + this.boundLeft;
            int right = (this.posX >> 10) + this.boundRight;
            int top = (this.posY >> 10) + this.boundTop;
            int bottom = (this.posY >> 10) + this.boundBottom;
            // Edges are inclusive, so boxes that only share a border still count as overlapping.
            return right >= focusLeft && left <= focusRight
                   && bottom >= focusTop && top <= focusBottom;
        }
        return false;
    }

    protected final boolean collidesWithTerrain() {
        ByteCursor[] group;
        // A null group means no battle; otherwise the result of BattleManager.start is returned.
        if ((group = this.table.getSelectedGroup()) != null) {
            BattleManager battleManager;
            return (battleManager = BattleManager.getInstance()).start(group, this.manager.overlay);
        }

        return false;
    }
}
