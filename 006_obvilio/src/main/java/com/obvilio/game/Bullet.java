/*
 * Runs several small actor behaviours, chosen by the numeric type read at load. They range from
 * pickups and player-following effects to a tile patroller, a proximity alarm and timed items.
 * Types 9 and 13 leave the stage when activate runs: their position turns from 10-bit fixed-point
 * world coordinates into screen pixels, their GameStage.actors slot is cleared, and from then on
 * renderAll draws and moves them instead of update. Type 13 lives alone in homeBullet and the
 * others go into activeList, all static state shared by every instance. Removals queued by
 * deactivate during a renderAll pass are applied only after that pass has drawn every entry.
 */
package com.obvilio.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameScreen;
import com.obvilio.engine.GameUtil;
import com.obvilio.engine.ResourceLoader;
import com.obvilio.graphics.SpriteSheet;

public final class Bullet extends Actor {
	/**
	 * Types 21 and 27 get the same setup here as in load, so an instance is ready before load
	 * runs. Type 27 re-arms the shared one-shot counter checked in checkHit.
	 */
	public Bullet(int recordId, ResourceLoader loader) {
		super(recordId, loader);
		switch(super.type) {
			case 21:
				super.stampA = System.currentTimeMillis();
				super.stampB = System.currentTimeMillis();
				break;
			case 27:
				activeCount = 31;
				return;
			default:
				break;
		}
	}
	/**
	 * Type 20 direction code as update reads it: 100 moves left and 1000 right on a horizontal
	 * path; on a vertical path 1000 and 300 increase posY and 2000 decreases it.
	 */
	private int turnState;
	private int rangeMinA;
	private int rangeMaxA;
	private int rangeMinB;
	private int rangeMaxB;
	private int startCol;
	private int endCol;
	private int startRow;
	private int endRow;
	public boolean attacking;
	public boolean arrived;
    private int waitTimer;
    public long timestamp;
    public int delay;
    public boolean canFire;
    /**
     * Shared latch for type 27: loading one sets it to 31, and the first type 11 hit zeroes it so
     * later hits trigger nothing.
     */
    private static int activeCount;
    private static Vector activeList = new Vector(10);
    /**
     * Entries deactivated during the current renderAll pass. removeCount is its fill level and is
     * reset at the start of each pass.
     */
    private static Bullet[] pendingRemove = new Bullet[10];
    private static int removeCount;
    private static Bullet homeBullet;
    private static SpriteSheet renderer;
    private static int[][] slots = new int[6][2];

    public final boolean load(byte[] data) {
        super.load(data);
        if(super.type == 18) {
             super.enabled = false;
        } else if(super.type == 27) {
            activeCount = 31;
        } else if(super.type == 20) {
            // Single-byte fields at offsets 7 to 10 give the patrol's start and end tile column
            // and row.
            this.startCol = GameUtil.readInt(data, 7, 1);
            this.startRow = GameUtil.readInt(data, 8, 1);
            this.endCol = GameUtil.readInt(data, 9, 1);
            this.endRow = GameUtil.readInt(data, 10, 1);
            // Rows are tested after columns, so when both differ the row direction wins. With
            // equal columns neither column block runs, and on a fresh instance rangeMinA and
            // rangeMaxA stay 0, which update tests to choose the vertical path. Example: startCol
            // 2, endCol 5 and equal rows give turnState 1000 over columns 2 to 5.
            if(this.startCol > this.endCol) {
                this.turnState = 100;
                this.rangeMinA = this.endCol;
                this.rangeMaxA = this.startCol;
            }

            if(this.startCol < this.endCol) {
                this.turnState = 1000;
                this.rangeMinA = this.startCol;
                this.rangeMaxA = this.endCol;
            }

            if(this.startRow > this.endRow) {
                this.turnState = 300;
                this.rangeMinB = this.endRow;
                this.rangeMaxB = this.startRow;
            }

            if(this.startRow < this.endRow) {
                this.turnState = 2000;
                this.rangeMinB = this.startRow;
                this.rangeMaxB = this.endRow;
            }
        } else if(super.type == 21) {
            super.stampA = System.currentTimeMillis();
            super.stampB = System.currentTimeMillis();
        }

        return true;
    }

    public final void clear() {
        super.clear();
    }

    public final void update() {
        Player player = (Player)super.stage.getPlayer();
        switch(super.type) {
            case 9:
                if(super.collidesWith(player, 1)) {
                    this.attacking = true;
                    this.activate();
                }
                break;
            case 12:
                Actor effect = this;
                Player pWeapon = (Player)super.stage.getPlayer();
                // Actions 2 to 5, 9 and 10 end with their animation, and action 8 ends when haste
                // ends. Actions 5 and 8 follow the player's position, while 9 and 10 add its
                // offset and fall through into the empty cases 6 and 7.
                switch(effect.action) {
                    case 2:
                    case 3:
                    case 4:
                        if(effect.isAnimDone()) {
                            effect.release();
                        }
                        break;
                    case 5:
                        effect.posX = pWeapon.posX;
                        effect.posY = pWeapon.posY;
                        if(effect.isAnimDone()) {
                            effect.release();
                        }
                        break;
                    case 8:
                        effect.posX = pWeapon.posX;
                        effect.posY = pWeapon.posY;
                        if(!pWeapon.hasteActive) {
                            effect.release();
                        }
                        break;
                    case 9:
                    case 10:
                        if(effect.isAnimDone()) {
                            effect.release();
                            break;
                        }

                        effect.posX = pWeapon.posX + pWeapon.offsetX;
                        effect.posY = pWeapon.posY + pWeapon.offsetY;
                    case 6:
                    case 7:
                }
                break;
            case 13:
                // On contact type 13 goes to screen space and, if the player lives, hands its own
                // action to the player as an effect.
                if(super.collidesWith(player, 1)) {
                    super.canCollideWith(player);
                    this.activate();
                    if(player.isAlive()) {
                        player.triggerEffect(super.action);
                        player.resume();
                    }

                    this.attacking = true;
                }
                break;
            case 18:
                // Once the animation ends, type 18 is always released. With action 0, canFire,
                // lives at 0 or more and no ammo, it first restarts the level and puts the player
                // 30 pixels (30720 in fixed point) left of actor slot 1.
                if(this.isAnimDone()) {
                    if(super.action == 0) {
                        if(this.canFire && Player.lives >= 0 && Player.ammo <= 0) {
                            player.startLevel();
                            player.teleportTo(GameStage.actors[1].posX - 30720, GameStage.actors[1].posY);
                        }

                        this.release();
                    } else {
                        this.release();
                    }
                }
                break;
            case 20:
                // A collapsed column range selects the vertical path and a collapsed row range the
                // horizontal one. Tile index times tile size, shifted by 10, gives a fixed-point
                // bound: rangeMaxB 4 with tileHeight 16 gives 65536. With both ranges open neither
                // branch runs.
                if(this.rangeMinA * super.map.tileWidth << 10 == this.rangeMaxA * super.map.tileWidth << 10) {
                    if(this.turnState == 1000 || this.turnState == 300) {
                        // Moves at paramT toward the lower bound, then stops and switches to 2000
                        // for the return leg.
                        if(super.posY < this.rangeMaxB * super.map.tileHeight << 10) {
                            super.velY = GameScreen2.paramT;
                            super.setAction(0);
                            return;
                        }

                        super.velY = 0;
                        super.setAction(0);
                        this.turnState = 2000;
                        return;
                    }

                    if(this.turnState == 2000) {
                        if(super.posY > this.rangeMinB * super.map.tileHeight << 10) {
                            super.velY = -GameScreen2.paramT;
                            super.setAction(0);
                            return;
                        }

                        super.velY = 0;
                        super.setAction(0);
                        this.turnState = 300;
                        return;
                    }
                } else if(this.rangeMinB * super.map.tileHeight << 10 == this.rangeMaxB * super.map.tileHeight << 10) {
                    if(this.turnState == 1000) {
                        if(super.posX < this.rangeMaxA * super.map.tileWidth << 10) {
                            super.velX = GameScreen2.paramT;
                            super.setAction(1);
                            return;
                        }

                        super.velX = 0;
                        super.setAction(1);
                        this.turnState = 100;
                        return;
                    }

                    if(this.turnState == 100) {
                        if(super.posX > this.rangeMinA * super.map.tileWidth << 10) {
                            super.velX = -GameScreen2.paramT;
                            super.setAction(1);
                            return;
                        }

                        super.velX = 0;
                        super.setAction(1);
                        this.turnState = 1000;
                        return;
                    }
                }
                break;
            case 21:
                // stampA and stampB are set together, so action 1 starts 1000 ms before action 2.
                // With iconWidth 3000 that is at 2 s and 3 s. If both times have already passed at
                // the first check, both changes happen in the same update.
                if(System.currentTimeMillis() - super.stampB > GameScreen2.paramN - 1000 && super.action == 0) {
                    super.setAction(1);
                }

                if(System.currentTimeMillis() - super.stampA > GameScreen2.paramN && super.action == 1) {
                    super.setAction(2);
                }

                // In action 2 the item moves while subState is below 2 and is released when the
                // animation ends; the return skips the rest of this update.
                if(super.action == 2) {
                    if(this.isAnimDone()) {
                        this.release();
                        return;
                    }

                    if(super.subState < 2) {
                        this.advanceMove();
                    }
                }
                break;
            case 27:
                // A box 100 pixels (102400 fixed point) each way around this actor; any visible
                // actor inside it makes the player flash.
                int left = super.posX - 102400;
                int right = super.posX + 102400;
                int top = super.posY - 102400;
                int bottom = super.posY + 102400;

                for(int idx = 0; idx < GameStage.actors.length; ++idx) {
                    if(GameStage.actors[idx] != null && super.canSee(GameStage.actors[idx])) {
                        int actorX = GameStage.actors[idx].posX;
                        int actorY = GameStage.actors[idx].posY;
                        if(actorX >= left && actorX <= right && actorY >= top && actorY <= bottom) {
                            player = (Player)super.stage.getPlayer();
                            player.flashing = true;
                        }
                    }
                }
                break;
            case 28:
                // Pinned 64 by 40 pixels from the camera origin until its animation ends.
                super.posX = GameScreen.cameraX + 65536;
                super.posY = GameScreen.cameraY + 40960;
                if(this.isAnimDone()) {
                    this.release();
                }
                break;
            case 29:
                // Sits on the player's right edge when facing right, otherwise at the player's
                // anchor, and copies the player's timer.
                if(super.facingRight) {
                    super.posX = player.posX + (player.width << 10);
                } else {
                    super.posX = player.posX + (player.anchorX << 10);
                }

                super.posY = player.posY;
                super.timer = player.timer;
                break;
            case 36:
                this.tickTimer();
                if(super.timer <= 0) {
                    // Once elapsed whole seconds reach two thirds of delay (integer maths, so
                    // delay 9 gives 6), the timer starts at 1000. While it runs, the item is
                    // released when delay seconds have passed.
                    if((System.currentTimeMillis() - this.timestamp) / 1000L >= (this.delay << 1) / 3) {
                        super.timer = 1000;
                    }
                } else if((System.currentTimeMillis() - this.timestamp) / 1000L >= this.delay) {
                    super.timer = 0;
                    this.release();
                }
		default:
			break;
        }

    }

    protected final boolean checkHit(Actor other) {
        if(super.type == 27) {
            switch(other.type) {
                case 8:
                    return true;
                case 11:
                    // Only the first type 11 hit after loading spawns, switches to action 1 and
                    // fails the mission. Every hit from types 8 and 11 still reports as handled.
                    if(activeCount > 0) {
                        activeCount = 0;
                        super.spawnActor(0, super.posX, super.posY, false);
                        super.setAction(1);
                        super.stage.missionFailed();
                    }

                    return true;
			default:
				break;
            }
        } else if(super.type == 36) {
            return true;
        }

        return false;
    }

	/**
	 * Adds this frame's velocity to slots 2 and 3 and records it in 4 and 5; the array needs at
	 * least six entries.
	 */
	public final void writeMotion(final int[] motion) {
		motion[2] += this.velX;
		motion[3] += this.velY;
		motion[4] = this.velX;
		motion[5] = this.velY;
	}

    protected final boolean canTarget(int tile) {
        return tile == 1 || tile == 2 || tile == 6 || tile == 5 || tile == 4 || tile == 10;
    }

    /**
     * Targets are screen pixels, since only activated items call this. The longer axis moves at 15
     * and the shorter is scaled to keep a straight line; when the longer gap drops under 15 the
     * item snaps to the target and stops. Example: from (100, 50) to (164, 3) the gaps are 64 and
     * 47, giving velX 15 and velY -(47*15/64) = -11.
     */
    private boolean moveTowardsTarget(int targetIndex) {
		int targetX = (targetIndex == 0) ? 164 : 16;
		int targetY = (targetIndex == 0) ? 3 : 156;
		int deltaX = Math.abs(targetX - this.posX);
		int deltaY = Math.abs(targetY - this.posY);
		boolean reached = false;
		int speed = 15;

		if (deltaX > deltaY) {
			if (deltaX < speed) {
				reached = true;
			} else {
				this.velX = (targetX > this.posX) ? speed : -speed;
				this.velY = (deltaY * speed) / deltaX;
				if (targetY < this.posY) {
					this.velY = -this.velY;
				}
			}
		} else if (deltaY < speed) {
			reached = true;
		} else {
			this.velY = (targetY > this.posY) ? speed : -speed;
			this.velX = (deltaX * speed) / deltaY;
			if (targetX < this.posX) {
				this.velX = -this.velX;
			}
		}

		if (reached) {
			this.posX = targetX;
			this.posY = targetY;
			this.velX = 0;
			this.velY = 0;
		}

		return reached;
	}

    public static void spawn(int side) {
        Bullet bullet;
        // Passes a point 164 by 156 pixels from the camera in fixed point. After activate that is
        // screen point (164, 156), so the trip to target 1 at (16, 156) is a straight leftward run
        // at 15.
        if((bullet = (Bullet) GameStage.instance.spawnUnit(13, -1)) != null) {
			bullet.placeAt(side, GameScreen.cameraX + 167936, GameScreen.cameraY + 159744);
			bullet.attacking = true;
			bullet.arrived = false;
            bullet.activate();
        }
    }

    public static void renderAll(Graphics graphics) {
        // The count is read once and removeCount cleared before drawing, so render can queue
        // deactivations without shifting this loop's indexes.
        int count = activeList.size();
        removeCount = 0;

		for (int idx = 0; idx < count; idx++) {
            Bullet bullet;
            (bullet = (Bullet)activeList.elementAt(idx)).render(graphics);
        }

        for (int idx = 0; idx < removeCount; idx++) {
            activeList.removeElement(pendingRemove[idx]);
        }

        if (homeBullet != null) {
            homeBullet.render(graphics);
        }

    }

    private void render(Graphics graphics) {
        Player player;
		switch (this.type) {
        case 9:
            player = (Player)super.stage.getPlayer();
            if(this.action == 1 || this.action == 3) {
                if(this.isAnimDone()) {
                    if(this.action == 1) {
                        player.addScore(10);
                    } else if(this.action == 3) {
                        player.addScore(50);
                    }

                    this.deactivate();
                }
                break;
            }

            if(this.action == 0 && this.moveTowardsTarget(0)) {
                this.setAction(1);
            } else if(this.action == 2 && this.moveTowardsTarget(0)) {
                this.setAction(3);
            }
            break;
        case 13:
            player = (Player)super.stage.getPlayer();
            // After arrival waitTimer counts down once per render from 30 and deactivates on the
            // 32nd call. If the player's message is cleared earlier, -1 ends it on the next call.
            if(this.arrived) {
                if(!player.showMessage) {
                    this.waitTimer = -1;
                }

                if(this.waitTimer-- < 0) {
                    this.deactivate();
                }
            } else if(this.attacking && this.moveTowardsTarget(1)) {
                this.arrived = true;
                this.waitTimer = 30;
                player.showMessage = true;
            }
			default:
				break;
        }

        // Screen-space items are drawn and moved here instead of by the stage
        super.resource.draw(graphics, this.posX, this.posY, this.action, this.subState, this.flags);
        // Velocity is applied after drawing, so a change made above shows from the next frame.
        this.posX += this.velX;
        this.posY += this.velY;
        this.updateBounds();
    }

    private void activate() {
        // Subtracting the camera and shifting right by 10 turns the fixed-point world position
        // into screen pixels. Motion is zeroed so only render's velocities move the item
        // afterwards.
        super.posX = super.posX - GameScreen.cameraX >> 10;
        super.posY = super.posY - GameScreen.cameraY >> 10;
        super.accelY = 0;
        super.accelX = 0;
        super.velY = 0;
        super.velX = 0;
        GameStage.actors[super.id] = null;
        if(super.type == 13) {
            homeBullet = this;
        } else {
            activeList.addElement(this);
        }
    }

    private void deactivate() {
        // Type 13 also clears the player's message and its own slot; others wait in the queue for
        // renderAll to remove them.
        super.alive = false;
        if(super.type == 13) {
            Player player;
            (player = (Player)super.stage.getPlayer()).showMessage = false;
            homeBullet = null;
        } else {
            pendingRemove[removeCount++] = this;
        }
    }

    public static void clearAll() {
        // homeBullet is left as it is.
        removeCount = 0;
        activeList.removeAllElements();
    }

    public static void initSlots(int data) {
        // Argument 1 creates the 128 by 132 sheet that renderLayer draws; any other value resets
        // every slot to -1.
        if(data == 1) {
            renderer = new SpriteSheet(128, 132);
        } else {
            for(int idx = 0; idx < slots.length; ++idx) {
                slots[idx][0] = -1;
                slots[idx][1] = -1;
            }

        }
    }

    public static void renderLayer(Graphics graphics, int data) {
        // Draws only for layer 1, and needs initSlots(1) to have run first.
        if(data != 0) {
            if(data == 1) {
                renderer.draw(graphics);
            }

        }
    }
}
