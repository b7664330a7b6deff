/*
 * Models one game entity whose position and motion are kept in fixed point, and whose animation
 * frame, collision boxes and tile checks come from an AnimationSet and a TileMap. create picks a
 * subclass by identifier, and load, reset, respawn or setup then place the instance. The sprite
 * must be attached to a BattleScene before any method that reads scene, cluster or dungeon.
 * setFrame caches the current frame's boxes in the border fields, and draw, resolveCollision,
 * overlapsAt and drawTiles read those cached values, so a frame must be set first. Collision scans
 * walk the scene's active unit list, the tile methods probe TileMap cells and rewrite stepX or
 * stepY so a move stops at a blocking tile, and the spawn helpers ask the scene for new units by
 * identifier.
 */
package com.obvilio.game;

import com.obvilio.engine.AnimationSet;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.GameUtil;
import com.obvilio.engine.TileMap;
import javax.microedition.lcdui.Graphics;

// Positions and speeds are fixed point values with 10 fraction bits.
public class Sprite {
    /**
     * Three rows of five values, each picked by a row index from lookupType or, for the hero, from
     * Hero.upgradeLevels. getSpan returns row 0 as is, getSize takes row 1 modulo 100 and shifts
     * it into fixed point, and getDelay returns row 2 as is. An index outside 0..4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[][] dataTable =
    {{1, 2, 3, 4, 5}, {10, 15, 110, 115, 115}, {3072, 5120, 7168, 9216, 11264}};
    /**
     * Timestamps from GameScreen.timeMillis, set together by respawn only for identifier 21.
     */
    public long nextTime, lastTime;

    public static final int[] typeParams = {
        6, 4, 4, 4, 4, 8, 4, 4, 9, 9, 4, 8, 9, 3, 0, 0, 4, 8, 9, 8, 3, 3, 3, 6, 0, 0, 0, 2,
        3, 5, 0, 0, 12, 13, 10, 0, 0 };

    /**
     * Returns a new three-element array on every call. Identifier 0 is replaced by Hero.level
     * before the switch, so the hero's level chooses the case; identifiers without a case, and
     * levels that match none, get all zeros. For example id 3 yields {0, 1, 1}, which makes
     * getSpan 1, getSize 15 << 10 = 15360 and getDelay 5120. getSpan, getSize and getDelay never
     * pass 0 here because they read Hero.upgradeLevels for the hero.
     */
    public static final int[] lookupType(int id) {
        // indices into the rows of dataTable
        int[] result = {0, 0, 0};

        int sub =  (id == 0) ? ((Hero.level)) : id;
        switch (sub) {
              case 0:
                  {
                  result[0] = 2;
                  result[1] = 0;
                  result[2] = 1;
                  } break;
              case 1:
                  {
                  result[0] = 0;
                  result[1] = 0;
                  result[2] = 2;
                  } break;
              case 3:
                  {
                  result[0] = 0;
                  result[1] = 1;
                  result[2] = 1;
                  } break;

              case 7:
                  {
                  result[0] = 19;
                  result[1] = 0;
                  result[2] = 0;
                  } break;
              case 6:
                  {
                  result[0] = 1;
                  result[1] = 1;
                  result[2] = 0;
                  } break;

              case 5:
                  {
                  result[0] = 0;
                  result[1] = 0;
                  result[2] = 1;
                  } break;
              case 2:
                  {
                  result[0] = 0;
                  result[1] = 0;
                  result[2] = 0;
                  } break;

              case 4:
                  {
                  result[0] = 4;
                  result[1] = 0;
                  result[2] = 0;
                  } break;
              case 10:
                  {
                  result[0] = 49;
                  result[1] = 1;
                  result[2] = 0;
                  } break;


              case 23:
                  {
                  result[0] = 0;
                  result[1] = 1;
                  result[2] = 1;
                  } break;
            default:
                  {
                  result[0] = 0;
                  result[1] = 0;
                  result[2] = 0;
                  } break;
        }

        return result;
    }

    /**
     * For the hero the index is Hero.upgradeLevels[0]; any other identifier uses the first entry
     * of lookupType. Id 6 gives index 1, so the span is 2.
     */
    public final int getSpan() {
        int index = 0;
        if (identifier == 0) {
            index = Hero.upgradeLevels[0];
        } else {
            index = lookupType(identifier)[0];
        }

        return dataTable[0][index];
    }

    public final int getSize() {
        int index = 0;
        if (identifier == 0) {
            index = Hero.upgradeLevels[1];
        } else {
            index = lookupType(identifier)[1];
        }

        // Only the last two decimal digits of the table value are kept before the shift: index 2
        // holds 110, 110 % 100 is 10, and 10 << 10 is 10240, ten whole units in the fixed point
        // format.
        return (dataTable[1][index] % 100) << 10;
    }

    public final int getDelay() {
        int index = 0;
        if (identifier == 0) {
            index = Hero.upgradeLevels[2];
        } else {
            index = lookupType(identifier)[2];
        }

        // Row 2 is returned without scaling; id 1 maps to index 2, giving 7168.
        return dataTable[2][index];
    }

    /**
     * Selects the subclass in create and the branches in lookupType, respawn, bounceOff,
     * pushNearby, isSolid, isDangerous and isMovable.
     */
    public int identifier;

    /**
     * Shared counter that gives each new sprite a serial 1,000,000 above the previous one.
     * setFrame adds one per accepted frame change, so serials of different sprites stay distinct
     * while a sprite makes fewer than a million changes. The int wraps after about 2,147
     * constructions.
     */
    private static int beta = 0;
    /**
     * Leaves every box field at zero and the frame unset, so load, reset, respawn or setup must
     * call setFrame before drawing or collision tests give useful results. attachedToWorld stays
     * false until attach.
     */
    public Sprite(int identifier, AnimationSet animSet) {

        this.identifier = identifier;
        this.animSet = animSet;
        this.attachedToWorld = false;
        this.serial = beta;
        beta += 1000000;
    }

    /**
     * Maps an identifier to the subclass that handles it. Identifiers not listed, such as 14 or
     * 22, get a plain Sprite with the empty think, paint and hook methods.
     */
    public static final Sprite create(int identifier, AnimationSet animSet) {
        switch (identifier) {
            case 0:
            case 23:
                return new Hero(identifier, animSet);

            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                return new EnemyPlane(identifier, animSet);
            case 5:
            case 19:
                return new Creature(identifier, animSet);

            case 7:
            case 10:
                return new ShooterSprite(identifier, animSet);
            case 8:
            case 11:
                return new PlayerSprite(identifier, animSet);

            case 36:
            case 32:
            case 29:
            case 28:
            case 18:
            case 13:
            case 20:
            case 21:
            case 12:
            case 27:
            case 9:
                return new Unit(identifier, animSet);

            case 16:
            case 15:
            case 17:
                return new Walker(identifier, animSet);
            default:
                return new Sprite(identifier, animSet);
        }

    }


    /**
     * Reads one level record into position, frame, flips and variant, then clears motion and fade.
     * Byte 0 is not read. Any exception, such as a buffer shorter than seven bytes, is printed and
     * swallowed, leaving only the fields set before the failure, and the method still returns
     * true.
     */
    public boolean load(byte[] buffer) {
        try {
            // +1: 2 bytes x pos, +3: 2 bytes y pos
            this.posX = GameUtil.readLittleEndian(buffer, 1, 2) << 10;
            this.posY = GameUtil.readLittleEndian(buffer, 3, 2) << 10;

            // The byte is sign-extended, so 0xFF gives variant -1.
            this.variant = (int) buffer[6];

            int orientation = 0;

            // The low six bits are the frame index, so a record can name only frames 0 to 63. Bit
            // 7 moves to bit 31 (horizontal flip) and bit 6 to bit 30 (vertical flip); for example
            // 0x85 becomes 0x80000005, frame 5 flipped horizontally.
            orientation = buffer[5] & 0x3f;
            if ((buffer[5] & 0x80) != 0) {
                orientation |= 1 << 31;
            }
            if ((buffer[5] & 0x40) != 0) {
                orientation |= 1 << 30;
            }

            this.setFrame(orientation);

            this.stepY = 0; this.stepX = 0;
            this.velY = 0; this.velX = 0;
            this.accelY = 0; this.accelX = 0;
            // 240 << 6 is 15360; reset, respawn and setup store the same value.
            this.limitX = 240 << 6; this.limitY = 240 << 6;

            this.fadeFrames = 0;
            this.repeating = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Returns to the map origin with frame 0 and no flips, clearing motion and fade; setFrame runs
     * last so the boxes match frame 0.
     */
    public final void reset() {
        this.posX = 0; this.posY = 0;
        this.variant = 0;

        this.stepY = 0; this.stepX = 0;
        this.velY = 0; this.velX = 0;
        this.accelY = 0; this.accelX = 0;
        this.limitX = 240 << 6; this.limitY = 240 << 6;

        this.fadeFrames = 0;
        this.repeating = true;

        this.setFrame(0);
    }


    /**
     * Reinitialises a sprite for reuse. x and y are already fixed point, unlike load, which shifts
     * whole units. The position is written before setFrame, and identifier 21 also stamps nextTime
     * and lastTime with the current time. The spawn helpers call this right after the scene hands
     * them a unit.
     */
    public final void respawn(int orientation,
        int x, int y) {

        this.variant = 0;
        this.stepY = 0; this.stepX = 0;
        this.velY = 0; this.velX = 0;
        this.accelY = 0; this.accelX = 0;
        this.limitX = 240 << 6; this.limitY = 240 << 6;

        this.fadeFrames = 0;
        this.repeating = true;

        this.posX = x; this.posY = y;
        switch (this.identifier) {
            case 21: {
                this.nextTime = GameScreen.timeMillis();
                this.lastTime = GameScreen.timeMillis();
             } break;
        }

        this.setFrame(orientation);
    }

    /**
     * Sets position and velocity without clearing step, acceleration or fade. spawnBonus passes
     * velY -1024, which the base update turns into one whole unit toward smaller y per call.
     */
    public final void setup(int orientation,
        int x, int y, int velX, int velY) {

        this.posX = x; this.posY = y;
        this.velX = velX; this.limitX = 240 << 6;
        this.velY = velY; this.limitY = 240 << 6;

        this.setFrame(orientation);

    }

    /**
     * Binds the sprite to a scene and caches the scene's game and map. destroy, release,
     * snapToGrid, the tile methods and the instance spawn helpers dereference these fields and
     * throw NullPointerException on a sprite that was never attached. soul is the handle later
     * given back to the scene and compared in isInactive. The method returns this so creation and
     * attachment can be chained.
     */
    public final Sprite attach(BattleScene scene, int soul) {
        this.soul = soul;
        this.attachedToWorld = true;
        this.scene = scene;
        this.cluster = scene.getGame();
        this.dungeon = scene.getMap();
        return this;
    }

    /**
     * Hands soul to the scene's removeUnit; release uses killUnit instead, and only this one can
     * be overridden.
     */
    public void destroy() {
        this.scene.removeUnit(soul);
    }

    public final void release() {
        this.scene.killUnit(soul);
    }

    // low 16 bits: frame index, bit 31: horizontal flip, bit 30: vertical flip
    public final void setFrame(int orientation) {
        // The orientation is stored before the range check, so an out-of-range index keeps the new
        // flip bits while the boxes, tick, cellIndex and serial stay as they were for the previous
        // frame.
        this.orientation = orientation;
        int index = orientation & 0xffff;
        if (index < 0 || index >= animSet.getFrameCount()) {
            return ;
        }
        // A horizontal flip mirrors the box around posX: left becomes minus the right offset and
        // right becomes minus the left one, so frameX -8 and frameY 12 give borderX -12 and
        // borderY 8. borderX2 and borderY2 hold draw's culling offsets, and borderX3 and borderY3
        // hold the second box that overlapsAt uses for place 1.
        if ((this.orientation & (1 << 31)) == 0) {
            this.borderX = animSet.frameX[index];
            this.borderY = animSet.frameY[index];
            this.borderY2 = -animSet.boundY;
            this.borderX2 = -animSet.boundX;
            this.borderX3 = animSet.frameEventA[index];
            this.borderY3 = animSet.frameEventB[index];
        } else {
            this.borderX = -animSet.frameY[index];
            this.borderY = -animSet.frameX[index];
            this.borderY2 = animSet.boundX;
            this.borderX2 = animSet.boundY;

            this.borderX3 = -animSet.frameEventB[index];
            this.borderY3 = -animSet.frameEventA[index];
        }
        // Applies the same mirroring on the vertical axis to the top and bottom offsets, the
        // vertical culling offsets and the second box's top and bottom.
        if ((this.orientation & (1 << 30)) == 0) {
            this.borderZ = animSet.frameImage[index];
            this.borderW = animSet.frameFlags[index];
            this.borderW2 = -animSet.boundHeight;
            this.borderZ2 = -animSet.boundWidth;

            this.borderZ3 = animSet.frameEventC[index];
            this.borderW3 = animSet.frameEventD[index];
        } else {
            this.borderZ = -animSet.frameFlags[index];
            this.borderW = -animSet.frameImage[index];
            this.borderW2 = animSet.boundWidth;
            this.borderZ2 = animSet.boundHeight;

            this.borderZ3 = -animSet.frameEventD[index];
            this.borderW3 = -animSet.frameEventC[index];
        }
        // len is the number of ticks the frame lasts; tick restarts and doneReveal clears, so
        // isAnimDone reports on the new frame only.
        this.len = animSet.getFrameSize(index);
        this.tick = 0;

        this.doneReveal = false;
        this.cellIndex = index;

        // Both fields use the top four bits, so horizontalMirror is true for either flip bit, not
        // only the horizontal one.
        this.handleCommand = this.orientation & 0xF0000000;
        this.horizontalMirror = (this.orientation & 0xF0000000) != 0;

        // The bump lets hasSerialChanged in other sprites notice every accepted frame change,
        // including setting the same frame again.
        this.serial++;
    }

    /**
     * Counts ticks within the current frame. With len 4, a repeating frame runs 0, 1, 2, 3, 0,
     * while a non-repeating one stays at 3. Either way doneReveal becomes true when tick first
     * reaches len and stays true until the next setFrame.
     */
    public final void advanceFrame() {
        this.tick++;
        if (this.tick >= this.len) {
            if (this.repeating) {
                this.tick = 0;
            } else {
                this.tick--;
            }

            this.doneReveal = true;
        }
    }

    public final boolean isAnimDone() {
        return this.doneReveal;
    }


    /**
     * Base motion for one game step. The animation tick advances first; then velocity becomes the
     * step, and the step is added to the position with no acceleration or limit applied, so velX
     * 2048 moves two whole units per call.
     */
    public void update() {

        this.advanceFrame();

        this.stepX = this.velX;
        this.stepY = this.velY;
        this.velX = this.velX;
        this.velY = this.velY;

        this.posX += this.stepX;
        this.posY += this.stepY;
    }

    public void think() {

    }

    /**
     * Culls against a fixed 240 by 320 area and draws with the cached orientation, tick and
     * variant.
     */
    public final void draw(Graphics g, int offX, int offY) {
        // while fading, only every other frame is drawn
        if (this.fadeFrames == 0 || --this.fadeFrames > 0 && (this.fadeFrames & 1) != 0) {
            int x = (this.posX >> 10) - offX;
            // Whole-unit screen position; y is moved down by 12 before culling and drawing.
            int y = (this.posY >> 10) - offY + 12;

            // Skips the draw when the culling extent lies outside 0..240 horizontally; the next
            // check does the same for 0..320 vertically.
            if (x + this.borderX2 < 0 || x + this.borderY2 > 240) {
                return ;
            }
            if (y + this.borderZ2 < 0 || y + this.borderW2 > 320) {
                return ;
            }

            this.animSet.draw(g, x, y,
                this.orientation, this.tick, this.variant);
        }
    }

    /**
     * Looks for the first other solid sprite whose box overlaps this sprite's box for the current
     * frame and returns true on that hit. With change true, resolveCollision first moves this
     * sprite back out along its direction of motion. getActiveUnits fills count[0] with the number
     * of valid array entries, and only those are read.
     */
    protected final boolean handleBlock(boolean change) {
        int[] count = {0};
        Sprite[] entities = BattleScene.getActiveUnits(count);
        for(int i = 0; i < count[0]; i++) {
            Sprite ent = entities[i];
            if(ent != this && ent.isSolid() && this.overlapsSprite(ent, this.orientation)) {
                if (change) {
                    this.resolveCollision(ent, true);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles only the first overlapping sprite whose identifier is listed, then returns true;
     * unlisted ones are passed over, and solidity is not checked. Against identifier 0 the other
     * sprite is pushed out along its own motion while this one only stops. Against the other
     * listed identifiers this sprite is pushed out and the other only stops.
     */
    protected final boolean bounceOff() {
        int[] count = {0};
        Sprite[] entities = BattleScene.getActiveUnits(count);
        for (int i = 0; i < count[0]; ++i) {
            Sprite ent = entities[i];
            if (ent == this) {
                continue;
            }
            if (!this.overlapsSprite(ent, this.orientation)) {
                continue;
            }
            switch (ent.identifier) {
                case 0: {
                    ent.resolveCollision(this, true);
                    this.resolveCollision(ent, false);
                } return true;

                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 10:
                case 16:
                case 27:
                    {
                    ent.resolveCollision(this, false);
                    this.resolveCollision(ent, true);
                } return true;

                default:
                    break;
           }
        }

       return false;
    }

    /**
     * Unlike handleBlock, this skips solid sprites and keeps scanning after a hit, so several
     * listed non-solid sprites can push this one in turn during one call.
     */
    protected final void pushNearby() {
        int[] count = {0};
        Sprite[] entities = BattleScene.getActiveUnits(count);

        for (int i = 0; i < count[0]; ++i) {

            Sprite ent = entities[i];
            if (ent == this) {
                continue;
            }
            if (ent.isSolid()) {
                continue;
            }

            if (!this.overlapsSprite(ent, this.orientation)) {
                continue;
            }

            if (ent.identifier == 7 ||
                ent.identifier == 10 ||
                ent.identifier == 27 ||
                ent.identifier == 36 ||
                ent.identifier == 16
                ) {
                this.resolveCollision(ent, true);
            }
        }
    }

    /**
     * Identifiers 0, 23, 1, 2, 3, 4 and 6 are solid; handleBlock scans for these and pushNearby
     * skips them.
     */
    public final boolean isSolid() {
        if (this.identifier == 0 || this.identifier == 23) {
            return true;
        }
        if (this.identifier == 2 || this.identifier == 1 ||
            this.identifier == 4 || this.identifier == 3
            || this.identifier == 6) {
            return true;
        }
        return false;
    }

    /**
     * Every solid identifier is dangerous, and so are 8, 11, 12, 18, 9, 34 and 21.
     */
    public final boolean isDangerous() {
        if (this.identifier == 0 || this.identifier == 23) {
            return true;
        }
        if (this.identifier == 2 || this.identifier == 1 ||
            this.identifier == 4 || this.identifier == 3
            || this.identifier == 6) {
            return true;
        }
        if (this.identifier == 8 ||
            this.identifier == 11) {
            return true;
        }
        if (this.identifier == 12 || this.identifier == 18) {
            return true;
        }
        if (this.identifier == 9 || this.identifier == 34) {
            return true;
        }
        if (this.identifier == 21) {
            return true;
        }
        return false;
    }

    /**
     * Identifiers 1 through 6 qualify; the hero identifiers 0 and 23 do not.
     */
    protected static boolean isMovable(Sprite sprite) {
        int h = sprite.identifier;
        if (h == 2 || h == 1 ||
            h == 4 || h == 3
            || h == 6
            || h == 5)
        {
           return true;
        }
        return false;
    }


    // stops this sprite against the given one along its current direction of motion
    private void resolveCollision(Sprite sprite, boolean change) {
        // Whole-unit edges of both boxes, each pulled in by one unit on every side; they decide
        // whether this sprite is still short of the other's far edge.
        int otherLeft = (sprite.posX >> 10) + sprite.borderX + 1;
        int otherRight = (sprite.posX >> 10) + sprite.borderY - 1;
        int otherTop = (sprite.posY >> 10) + sprite.borderZ + 1;
        int otherBottom = (sprite.posY >> 10) + sprite.borderW - 1;
        int left = (this.posX >> 10) + this.borderX + 1;
        int right = (this.posX >> 10) + this.borderY - 1;
        int top = (this.posY >> 10) + this.borderZ + 1;
        int bottom = (this.posY >> 10) + this.borderW - 1;

        // Only one axis is handled, chosen in the order velX > 0, velX < 0, velY > 0, velY < 0, so
        // a sprite with zero velocity is never moved or reported. If the sprite already reaches
        // past the other's far edge, nothing changes.
        if(this.velX > 0) {
            if(right < otherRight) {
                if(change)
                {
                    // Places this box's right edge on the other's left edge and drops the fraction
                    // bits. An other sprite at x 100 with borderX -8 has its left edge at 92, so
                    // with borderY 10 this posX becomes 82.
                    this.posX = (otherLeft -
                        (this.borderY + 1)) << 10;
                }
                this.velX = 0;
                this.stepX = 0;

                this.onBlocked(1);
                return;
            }
        } else if(this.velX < 0) {
            if(left > otherLeft) {
                if(change) {
                    // Mirror case: this box's left edge lands on the other's right edge.
                    this.posX = (otherRight +
                        (-this.borderX + 1)) << 10;
                }
                this.velX = 0;
                this.stepX = 0;
                this.onBlocked(0);
                return;
            }
        } else if(this.velY > 0) {
            if(bottom < otherBottom) {
                if(change) {
                    // Same placement on the y axis, with this bottom edge on the other's top edge;
                    // the negative velY case puts this top edge on the other's bottom edge.
                    this.posY = (otherTop -
                        (this.borderW + 1)) << 10;
                }
                this.velY = 0;
                this.stepY = 0;
                this.onBlocked(2);
                return ;
            }
        } else if(this.velY < 0) {
            if(top > otherTop) {
                if(change) {
                    this.posY = (otherBottom + (-this.borderZ + 1)) << 10;
                }
                this.velY = 0;
                this.stepY = 0;
                this.onBlocked(3);
                return ;
            }
        }
    }

    /**
     * Hook called after a stop, with 0 for negative velX, 1 for positive velX, 2 for positive velY
     * and 3 for negative velY; the base version does nothing.
     */
    protected void onBlocked(int direction) {
        ;
    }
    /**
     * Callers pass orientation, whose flip bits flip this sprite's box as resolveCollision's border
     * box is flipped; the frame is cellIndex, the last one that setFrame accepted. The other
     * sprite is tested with its own possibly flipped border box.
     */
    private boolean overlapsSprite(Sprite sprite, int orientation) {
        int index = this.cellIndex;
        if (sprite == this) {
            return false;
        }
        int left = 0, right = 0, top = 0, bottom = 0;
            if ((orientation & (1 << 31)) == 0) {
                left = this.animSet.frameX[index];
                right = this.animSet.frameY[index];
            } else {
                left = -this.animSet.frameY[index];
                right = -this.animSet.frameX[index];
            }
            if ((orientation & (1 << 30)) == 0) {
                top = this.animSet.frameImage[index];
                bottom = this.animSet.frameFlags[index];
            } else {
                top = -this.animSet.frameFlags[index];
                bottom = -this.animSet.frameImage[index];
            }

        // A box of zero width or zero height never overlaps. This box comes from the animSet frame
        // data for cellIndex rather than from the cached border fields.
        if(left != right && top != bottom) {
            left += this.posX >> 10;
            right += this.posX >> 10;

            return sprite.overlaps(left, top + (this.posY >> 10), right, bottom + (this.posY >> 10));
        }
        return false;
    }

    /**
     * Edges are inclusive, so boxes that only share an edge count as overlapping: a box ending at
     * 92 overlaps a rectangle starting at 92. An empty box on either side gives false.
     */
    public final boolean overlaps(int left, int top, int right, int bottom) {
        if(this.borderX == this.borderY ||
            this.borderZ == this.borderW) {

            return false;
        }
        if(left == right || top == bottom) {
            return false;
        }

        int boxLeft = (this.posX >> 10) + this.borderX;
        int boxRight = (this.posX >> 10) + this.borderY;
        int boxTop = (this.posY >> 10) + this.borderZ;
        int boxBottom = (this.posY >> 10) + this.borderW;

        if(boxRight >= left && boxLeft <= right && boxBottom >= top && boxTop <= bottom) {
            return true;
        }

        return false;
    }

    /**
     * place 0 tests the main box and place 1 the second box cached by setFrame; any other place
     * leaves all offsets zero and returns false. Either way the other sprite's main box is used.
     */
    public final boolean overlapsAt(Sprite sprite, int place) {

        int ja = 0;
        int jb = 0;
        int jc = 0;
        int jd = 0;
        if (place == 0) {
            ja = this.borderX;
            jb = this.borderY;
            jc = this.borderZ;
            jd = this.borderW;
        } else if (place == 1) {
            ja = this.borderX3;
            jb = this.borderY3;
            jc = this.borderZ3;
            jd = this.borderW3;
        }


        if (ja == jb ||
            jc == jd) {
            return false;
        }
        int left = ja + (this.posX >> 10);
        int right = jb + (this.posX >> 10);

        return sprite.overlaps(left, jc + (this.posY >> 10), right, jd + (this.posY >> 10));
    }

    /**
     * Rounds the position to the nearest tile boundary on one axis, x when bo is true and y
     * otherwise, and stores bo in doneMove. With a column width of 16, x 37 has offset 5 and snaps
     * to 32, x 44 has offset 12 and snaps to 48, and an offset of exactly 8 rounds up. If the
     * snapped spot overlaps a solid sprite, the original fixed-point position is restored;
     * otherwise the fraction bits are dropped.
     */
    protected final void snapToGrid(boolean bo) {
        this.doneMove = bo;

        int x = this.posX;
        int y = this.posY;

        int left = this.posX >> 10;
        int top = this.posY >> 10;

        // Java's % keeps the sign, so a negative coordinate gets a negative offset, always below
        // half a tile, and rounds toward zero: -5 becomes 0.
        int offX = (left) % this.dungeon.tileColumnWidth;
        int offY = (top) % this.dungeon.tileRowHeight;

        if (bo) {
            if (offX < this.dungeon.tileColumnWidth / 2) {
                this.posX = (left - offX) << 10;
            } else {
                this.posX = (left + (this.dungeon.tileColumnWidth - offX)) << 10;
            }
        } else {
            if (offY < this.dungeon.tileRowHeight / 2) {
                this.posY = (top - offY) << 10;
            } else {
                this.posY = (top + (this.dungeon.tileRowHeight - offY)) << 10;
            }
        }

        if (this.handleBlock(false)) {
            this.posX = x;
            this.posY = y;
        }
    }

    /**
     * soul values at or above BattleScene.unitLimit mark the sprite inactive.
     */
    public final boolean isInactive() {
        if (this.soul >= BattleScene.unitLimit) {
            return true;
        }

        return false;
    }

    /**
     * Returns 0 whenever GameScreen.checkBuildA is true. Otherwise both branches subtract half of
     * w from the fixed-point x, so w 2048 gives posX - 1024.
     */
    public final int getCenteredX(int w) {
        if (GameScreen.checkBuildA()) {
            return 0;
        }

        if (this.horizontalMirror) {
            return this.posX - w / 2;
        }

        return this.posX - w / 2;
    }
    public final int getCenteredY(int h) {
        return this.posY - h / 2;
    }


    public void paint(Graphics g) {
    }

    protected void onInit() {
    }
    protected void onStart() {
    }
    protected void onStop() {
    }
    protected void onTouch() {
    }


    /**
     * Default tile test for scanTiles: only tile type 1 stops a scan, and subclasses override this
     * to change which tiles block.
     */
    protected boolean acceptsTile(int i) {
         if(i == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used by scanTiles instead of acceptsTile when outVars[0] is 1 on entry. It also accepts only
     * tile type 1, but rejects every tile while GameScreen.checkBuildA is true.
     */
    protected final boolean isTileOpen(int tile) {
        if (GameScreen.checkBuildA()) {
            return false;
        }

        if(tile == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A sprite is reported by checkCollisions only if it overrides this to return true for the
     * scanning sprite.
     */
    protected boolean canCollideWith(Sprite ent) {
        return false;
    }

    // returning false stops the collision scan
    protected boolean onContact(Sprite ent) {
        // The base version returns false on both paths, so a plain Sprite ends the scan at its
        // first contact.
        if (GameScreen.checkBuildB()) {
            return false;
        }
        return false;
    }

    /**
     * Tests this sprite's second box against the main box of every other attached sprite. The
     * other sprite decides through canCollideWith and reacts in its own onContact, which is given
     * this sprite. Returns true if at least one contact was accepted, and stops early when a
     * handler returns false.
     */
    public final boolean checkCollisions() {
        int[] count = {0};

        Sprite[] entities = BattleScene.getActiveUnits(count);
        boolean result = false;
        for(int i = 0; i < count[0]; i++) {
            Sprite ent = entities[i];
            if(!ent.attachedToWorld) {
                continue;
            }

            if(ent == this) {
                continue;
            }

            if (!this.overlapsAt(ent, 1)) {
                continue;
            }

            if(!ent.canCollideWith(this)) {
                continue;
            }

            result = true;
            if (!ent.onContact(this)) {
                break;
            }
        }

        return result;
    }

    // true once per change of the other sprite's frame serial
    protected final boolean hasSerialChanged(Sprite other) {
        int j;
        // A single lastSerial is kept for all others, so alternating between two sprites reports a
        // change each time. lastSerial starts at 0, which equals the initial serial of the first
        // sprite ever built.
        if ((j = other.serial) != this.lastSerial) {
            this.lastSerial = j;
            return true;
        }
        return false;
    }


    /**
     * Starts at the value given by the constructor and grows by one per accepted setFrame.
     */
    private int serial;
    private int lastSerial;

    /**
     * Spawns a type 18 unit, a Unit under create's mapping, and casts it. identifier becomes the
     * orientation given to respawn, so it picks the frame and flips. When spawnUnit returns null,
     * nothing is spawned.
     */
    protected final void spawnParticle(int identifier, int left, int top, boolean full) {
        Unit unit;
        if ((unit = (Unit)this.scene.spawnUnit(18, -1)) != null) {
            unit.respawn(identifier, left, top);
            unit.locked = full;
        }
    }

    /**
     * Offsets the point from posX and posY within a span as wide and tall as this sprite's box:
     * the offset is half the width minus randomInt(w), so with w 16 and a draw of 3 the x offset
     * is 5 units, shifted into fixed point. The particle always uses frame 1 and is not locked.
     */
    protected final void spawnDust(int identifier) {
        int w = this.borderY - this.borderX;
        int h = this.borderW - this.borderZ;
        int x = this.posX + ((w / 2 - GameUtil.randomInt(w)) << 10);
        int y = this.posY + ((h / 2 - GameUtil.randomInt(h)) << 10);

        Unit unit = null;
        if ((unit = (Unit)this.scene.spawnUnit(18, -1)) != null) {
            unit.respawn(1, x, y);
            unit.locked = false;
        }
    }

    /**
     * Spawns a type 12 unit at fixed-point x, y with orientation ord; nothing happens when the
     * scene has no unit to give.
     */
    protected final void spawnBullet(int ord, int x, int y) {
        Sprite sp;
        sp = this.scene.spawnUnit(12, -1);
        if (sp != null) {
            sp.respawn(ord, x, y);
        }
    }

    /**
     * Type 13 unit; active and engaged are cleared after respawn has run.
     */
    public final void spawnFlash(int ord, int left, int top) {
        Unit unit = null;
        if ((unit = (Unit)this.scene.spawnUnit(13, -1)) != null) {
            unit.respawn(ord, left, top);
            unit.active = false;
            unit.engaged = false;
        }
    }

    /**
     * Type 28 unit placed with frame 0.
     */
    protected final void spawnSpark(int ord, int left, int top) {
        Sprite sp;
        sp = this.scene.spawnUnit(28, -1);
        if (sp != null) {
            sp.respawn(0, left, top);
        }
    }

    /**
     * Type 29 unit placed with orientation ord.
     */
    protected final void spawnHit(int ord, int left, int top) {
        Sprite sp;
        sp = this.scene.spawnUnit(29, -1);
        if (sp != null) {
            sp.respawn(ord, left, top);
        }

    }

    // spawns only near the visible area
    protected final Sprite spawnInRange(int ord, int x, int y) {
        // The margin 6144 is six whole units in fixed point on each side of the rectangle that
        // starts at cameraX, cameraY and spans the game's view width and height. Outside it, or
        // when the scene has no free unit, null is returned; inside, a type 17 unit, a Walker
        // under create's mapping, is respawned there.
        if (x + 6144 < GameCanvas.cameraX ||
            x - 6144 > GameCanvas.cameraX + this.cluster.viewWidth ||
            y + 6144 < GameCanvas.cameraY ||
            y - 6144 > GameCanvas.cameraY + this.cluster.viewHeight
            ) {
            return null;
        }
        Sprite trim = null;
        if ((trim = this.scene.spawnUnit(17, -1)) != null) {
            trim.respawn(ord, x, y);
        }
        return trim;
    }

    /**
     * Static, so it works through BattleScene.instance without an attached sprite; the type 9 unit
     * is respawned and left inactive.
     */
    protected static void spawnPopup(int ord, int left, int top) {
        Unit unit = null;
        if ((unit = (Unit)BattleScene.instance.spawnUnit(9, -1)) != null) {
            unit.respawn(ord, left, top);
            unit.active = false;
        }
    }

    /**
     * startTime and durationSec are set before respawn, which does not touch them for identifier
     * 36; score is stored as durationSec.
     */
    protected final void spawnScore(int ord, int left, int top, int score) {
        Unit unit = null;
        if ((unit = (Unit)this.scene.spawnUnit(36, -1)) != null) {
            unit.startTime = GameScreen.timeMillis();
            unit.durationSec = score;
            unit.respawn(0, left, top);
        }
    }

    /**
     * Type 21 unit placed at frame 0; respawn stamps its nextTime and lastTime for that
     * identifier.
     */
    protected final void spawnCoin(int ord, int x, int y) {
        Sprite sp;
        sp = this.scene.spawnUnit(21, -1);
        if (sp != null) {
            sp.respawn(0, x, y);
        }
    }

    /**
     * Type 19 unit, a Creature under create's mapping, started at x, y with velY -1024, one whole
     * unit toward smaller y per base update.
     */
    protected final void spawnBonus(int id, int x, int y, int jx, int jy) {
        Sprite sp;
        sp = this.scene.spawnUnit(19, -1);
        if (sp != null) {
            sp.setup(0, x, y, 0, -1024);
        }
    }

    /**
     * Acts only when stepX is zero or negative. It probes the column one tile width minus one left
     * of the next position, from one row height minus one above posY to the same distance below,
     * using acceptsTile. On a hit, velX is zeroed and stepX is rewritten so that the new posX
     * minus one tile width lands on the blocking tile's right edge.
     */
    protected boolean tryStepRight() {
        int px = this.stepX;

        if (px > 0) {
            return false;
        }

        int wcolbase =
            (this.dungeon.tileColumnWidth - 1);
        int wrowbase =
            (this.dungeon.tileRowHeight - 1);

        int x = ((this.posX + px) >> 10) - wcolbase;
        int yTop = (this.posY >> 10) - wrowbase;
        int yBottom = (this.posY >> 10) + wrowbase;

        int[] int_xy = { 0 };

        if (this.scanTiles(x, yTop, x, yBottom,
            0, this.dungeon.tileRowHeight, int_xy)) {
            this.velX = 0;

            int x2 = x;
            if (x2 < 0) {
                x2 = -this.dungeon.tileColumnWidth;
            } else {
                // With column width 16 and a probe at 37, the tile starts at 32, its right edge is
                // 48, and the new posX is 64 in whole units. A probe left of 0 is treated as the
                // tile just before 0, giving a new posX of 16.
                x2 = (x2 / this.dungeon.tileColumnWidth) * this.dungeon.tileColumnWidth;
            }

            
            x2 += this.dungeon.tileColumnWidth;
            x2 <<= 10;
            px = x2 -
                (this.posX - (this.dungeon.tileColumnWidth << 10)) ;

            this.stepX = px;
            return true;
        }
        return false;
    }

    /**
     * Acts only when stepX is zero or positive and probes one tile width minus one right of the
     * next position. On a hit, the new posX plus one tile width lands on the blocking tile's left
     * edge: with width 16 and a probe at 55, the tile starts at 48 and posX becomes 32.
     */
    protected boolean tryStepLeft() {
        int px = this.stepX;
        if (px < 0) {
            return false;
        }

        int wcolbase =
            (this.dungeon.tileColumnWidth - 1);
        int wrowbase =
            (this.dungeon.tileRowHeight - 1);

        int x = ((this.posX + px) >> 10) + wcolbase;
        int y = (this.posY >> 10) - wrowbase;
        int b = (this.posY >> 10) + wrowbase;
        int[] int_xy = { 0 };

        if (this.scanTiles(x, y, x, b,
            0, this.dungeon.tileRowHeight, int_xy)) {
            this.velX = 0;
            int x2 = x;

            px = ((x2 / this.dungeon.tileColumnWidth)
                ) * this.dungeon.tileColumnWidth;
            px <<= 10;
            px -= this.posX + (this.dungeon.tileColumnWidth << 10);

            this.stepX = px;

            return true;
        }
        return false;
    }


    /**
     * This is the y counterpart of tryStepLeft, acting only when stepY is 0 or positive.
     */
    protected boolean tryFallDown() {

        // Disabled while GameScreen.checkBuildA is true. The probe row lies one row height minus
        // one below the next position and is scanned left to right in column steps. On a hit, posY
        // plus one row height lands on the blocking tile's top: with height 16 and a probe at 115,
        // the tile starts at 112 and posY becomes 96.
        if (GameScreen.checkBuildA()) {
            return false;
        }
        int py;
        if ((py = this.stepY) < 0) {
            return false;
        }
        int wcolbase =
            (this.dungeon.tileColumnWidth - 1);
        int wrowbase =
            (this.dungeon.tileRowHeight - 1);
        int left = (this.posX >> 10) - wcolbase;
        int right = (this.posX >> 10) + wcolbase;
        int y = ((this.posY + py) >> 10) + wrowbase;
        int[] int_xy = { 0 };
        if (this.scanTiles(left, y, right, y,
            this.dungeon.tileColumnWidth, 0, int_xy)) {
            this.velY = 0;
            py = (((y / this.dungeon.tileRowHeight)
                ) * this.dungeon.tileRowHeight << 10) -
                (this.posY + (this.dungeon.tileRowHeight << 10));
            this.stepY = py;

            return true;
        }
        return false;
    }

    /**
     * This is the y counterpart of tryStepRight, acting only when stepY is 0 or negative.
     */
    protected boolean tryRise() {
        // Disabled while GameScreen.checkBuildA is true. On a hit, the new posY minus one row
        // height lands on the blocking tile's bottom edge: with height 16 and a probe at 37, posY
        // becomes 64, and a probe above 0 gives 16.
        if (GameScreen.checkBuildA()) {
            return false;
        }
        int py = this.stepY;
        if (py > 0) {
            return false;
        }
        int wcolbase =
            (this.dungeon.tileColumnWidth - 1);
        int wrowbase =
            (this.dungeon.tileRowHeight - 1);
        int a = (this.posX >> 10) - wcolbase;
        int b = (this.posX >> 10) + wcolbase;
        int c = ((this.posY + py) >> 10) - wrowbase;
        int[] x_xy = { 0 };
        if (this.scanTiles(a, c, b, c, this.dungeon.tileColumnWidth, 0, x_xy)) {
            this.velY = 0;

            int y2 = c;
            if (y2 < 0) {
                y2 = -this.dungeon.tileRowHeight;
            } else {
                y2 = (y2 / this.dungeon.tileRowHeight) * this.dungeon.tileRowHeight;
            }


            y2 += this.dungeon.tileRowHeight;
            y2 <<= 10;
            py = y2 -
                (this.posY - (this.dungeon.tileRowHeight << 10));

            this.stepY = py;
            return true;
        }
        return false;
    }

    /**
     * Redraws the map cells covered by this sprite's box widened by 4 units on each side, one
     * drawItem call per tile step; offX and offY are passed through unchanged.
     */
    protected final void drawTiles(Graphics g, int offX, int offY) {
        int startX = (this.posX >> 10) + this.borderX - 4;
        int endX = (this.posX >> 10) + this.borderY + 4;
        int startY = (this.posY >> 10) + this.borderZ - 4;
        int endY = (this.posY >> 10) + this.borderW + 4;

        for (int y = startY; y < endY; y += this.dungeon.tileRowHeight) {
            for (int x = startX; x < endX; x += this.dungeon.tileColumnWidth) {
                this.dungeon.drawItem(
                    g, x, y, offX, offY, false);
            }
        }
    }

    // steps across tiles from (left, top) to (right, bottom); outVars[0] == 1 on entry selects
    // isTileOpen instead of acceptsTile, and receives the coordinate of the matching tile
    protected boolean scanTiles(int left, int top, int right, int bottom,
        int coldelta, int rowdelta, int[] outVars) {
        // A non-zero coldelta walks row top from left toward right in steps of coldelta and
        // ignores bottom. Otherwise the walk goes along column left from top toward bottom in
        // steps of rowdelta and ignores right. The first matching tile ends the scan with true;
        // when none matches, outVars[0] keeps its entry value and false is returned.
        if(coldelta != 0) {
            if(coldelta < 0) {
                // A negative step counts down while col stays at or above right, so left must be
                // the larger bound.
                for(int col = left; col >= right; col += coldelta) {

                    int tile = 0;
                    tile = this.dungeon.getTile(col, top);
                    if(outVars[0] == 1) {
                        if (this.isTileOpen(tile)) {
                   outVars[0] = col; return true;
                        }
                    } else {
                        if (this.acceptsTile(tile)) {
                   outVars[0] = col; return true;
                        }
                    }
                }
                return false;
            }
            for(int col = left; col <= right; col += coldelta) {

                int tile = 0;
                tile = this.dungeon.getTile(col, top);
                if(outVars[0] == 1) {
                    if (this.isTileOpen(tile)) {
               outVars[0] = col; return true;
                    }
                } else {
                    if (this.acceptsTile(tile)) {
               outVars[0] = col; return true;
                    }
                }
            }
            return false;
        }
        if(rowdelta < 0) {
            for(int row = top; row >= bottom; row += rowdelta) {

                int tile = 0;
                tile = this.dungeon.getTile(left, row);
                if(outVars[0] == 1) {
                    if (this.isTileOpen(tile)) {
               outVars[0] = row; return true;
                    }
                } else {
                    if (this.acceptsTile(tile)) {
               outVars[0] = row; return true;
                    }
                }
            }
            return false;
        }
        for(int row = top; row <= bottom; row += rowdelta) {

            if (this.acceptsTile(this.dungeon.getTile(left, row))) {
                outVars[0] = row;
                return true;
            }
        }

        return false;
    }
    
    /**
     * cluster, scene and dungeon are set by attach and stay null on a sprite that was never
     * attached.
     */
    protected GameCanvas cluster;
    protected BattleScene scene;
    protected TileMap dungeon;
    /**
     * Given at construction; supplies frame boxes, frame sizes and drawing.
     */
    protected AnimationSet animSet;

    /**
     * Displacement applied by the position update; the tile methods rewrite it so a move ends
     * against a blocking tile.
     */
    public int stepX, stepY;
    /**
     * Fixed point; shifting right by 10 gives the whole units used for drawing, boxes and tiles.
     */
    public int posX, posY;
    public int velX, velY;
    public int accelX, accelY;
    public int limitX, limitY;
    public int variant;

    /**
     * Frame index last accepted by setFrame; overlapsSprite reads its box data for this frame.
     */
    public int cellIndex;
    public int soul;
    /**
     * Countdown that draw uses to skip alternate frames; zero means the sprite is drawn on every
     * call. load, reset and respawn clear it.
     */
    protected int fadeFrames;

    public boolean horizontalMirror;
    /**
     * Top four bits of the orientation, set by setFrame.
     */
    public int handleCommand;

    /**
     * Full value last passed to setFrame, flip bits included, even when the index was rejected.
     */
    protected int orientation;
    /**
     * Position within the current frame's len, passed to animSet.draw.
     */
    protected int tick;
    private short len;
    private boolean doneReveal;
    /**
     * Chooses whether advanceFrame wraps to 0 or holds at the last tick; load, reset and respawn
     * set it true.
     */
    protected boolean repeating;
    /**
     * Holds the axis flag from the last snapToGrid call.
     */
    protected boolean doneMove;


    /**
     * Main box as offsets from the whole-unit position: borderX left, borderY right, borderZ top
     * and borderW bottom, already mirrored for the flip bits. Equal left and right, or equal top
     * and bottom, mark an empty box that overlaps nothing.
     */
    public int borderX, borderY;
    public int borderZ, borderW;
    /**
     * Culling offsets read by draw.
     */
    private int borderX2, borderY2, borderZ2, borderW2;
    /**
     * Second box, used by overlapsAt with place 1 and so by checkCollisions.
     */
    private int borderX3, borderY3, borderZ3, borderW3;


    /**
     * Set by attach; checkCollisions skips other sprites where it is still false.
     */
    public boolean attachedToWorld;
 }
