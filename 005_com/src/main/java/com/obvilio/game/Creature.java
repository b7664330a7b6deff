/*
 * Drives two kinds of enemy, chosen by identifier. Type 5 dives at the hero, runs sideways,
 * climbs, and dies to one hit. Type 19 roams the upper third of the view in timed moves and fires
 * five-shot fans in bursts; after 160 damage it sparks for a while and is then removed. think runs
 * each tick, sets velX and velY in fixed point (1024 per pixel) and ends with a contact check
 * against the hero; onContact takes hits from hero shots, and while the hero's shooting flag is
 * set, contact is ignored and type 19 flies off the top.
 */
package com.obvilio.game;

import com.obvilio.engine.AnimationSet;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.GameUtil;

public final class Creature extends Sprite {
	private int health;
	/**
	 * For type 5: 1 and 2 run right and left, 3 climbs, 4 dives. For type 19: 1 right, 2 left, 3
	 * up, 4 down, and 0 waits to enter the view.
	 */
	private int mode;
	private int timer;
	private long lastTime2;
	/**
	 * fireDelay is in whole seconds, shotCount's parity picks the side of the next fan, and
	 * shotsLeft counts the volleys left in the current burst.
	 */
	private int fireDelay;
	private int shotCount;
	private int shotsLeft;

	public Creature(int type, AnimationSet anim) {
		super(type, anim);
	}

	public final boolean load(byte[] header) {
		super.load(header);

		lastTime2 = GameScreen.timeMillis();

		if (identifier == 5) {
			health = 1;
			mode = 4;
			setFrame(1073741825);
			aimAtPlayer();
		} else {
			health = 160;
			shotCount = GameUtil.randomInt(2);
			shotsLeft = 2;
			// Because think divides elapsed time into whole seconds, a delay of 6 means the first
			// fan comes 7000 ms or more after load.
			fireDelay = 6;
		}
		return true;
	}

	public final void spawnAt(int x, int y) {
		// Pixel coordinates become fixed point, so x 10 becomes 10240.
		posX = x << 10;
		posY = y << 10;
		velY = 0;
		velX = 0;

		lastTime2 = GameScreen.timeMillis();

		// Whatever the identifier, respawning restarts the diving pattern with health 160.
		health = 160;
		mode = 4;
		setFrame(1073741825);
		aimAtPlayer();
	}

	public final void think() {
		switch (identifier) {
			case 5: {
				switch (this.mode) {
					case 1: {
						this.velX = 4096;
						this.velY = this.cluster.scrollDy;
						// With post-decrement, timer 6 is tested at 6, 5 and so on down to -1, so
						// the sideways run lasts 8 ticks before the climb.
						if (this.timer-- < 0) {
							this.velY = -4096 + this.cluster.scrollDy;
							this.velX = GameUtil.randomInt(2730);
							this.mode = 3;
							this.setFrame(1);
						}
						break;
					}
					case 2: {
						this.velX = -4096;
						this.velY = this.cluster.scrollDy;
						if (this.timer-- < 0) {
							this.velY = -4096 + this.cluster.scrollDy;
							this.velX = GameUtil.randomInt(2730);
							this.mode = 3;
							this.setFrame(1);
						}
						break;
					}
					case 4: {
						// Dives until it is more than four fifths of the view height below the
						// camera, then runs away from its half of the screen; right of center
						// means mode 2, moving left.
						if (this.posY > GameCanvas.cameraY + (this.cluster.viewHeight << 2) / 5) {
							this.setFrame(this.cellIndex);
							if (this.posX > GameCanvas.cameraX + this.cluster.viewWidth / 2) {
								this.mode = 2;
								this.setFrame(Integer.MIN_VALUE);
							} else {
								this.mode = 1;
								this.setFrame(0);
							}
							this.timer = 6;
						}
						break;
					}
					case 3: {
						// Leaving the view at the left, right or top ends the climb. aimAtPlayer
						// then sets a fresh velocity, so the next dive heads for the hero's
						// current position.
						if (this.posX < GameCanvas.cameraX || this.posX > GameCanvas.cameraX + this.cluster.viewWidth
								|| this.posY < GameCanvas.cameraY) {
							this.velY = -this.velY;
							if (this.posY >= GameCanvas.cameraY) {
								this.velX = -this.velX;
							}
							this.aimAtPlayer();
							this.mode = 4;
							this.lastTime2 = GameScreen.timeMillis();
							this.setFrame(1073741825);
						}
						break;
					}
				}
				if (this.cellIndex > 1 && this.isAnimDone()) {
					this.setFrame(this.cellIndex - 2 | this.handleCommand);
				}
				break;
			}
			case 19: {
				Hero player = (Hero) this.scene.getPlayer();
				if (player.shooting) {
					this.velX = 0;
					// -20480 is 20 px per tick upward; removal comes once it is 100 px (102400)
					// above the view, and clearing the hero's flag ends this exit.
					this.velY = -20480;
					if (this.posY < GameCanvas.cameraY - 102400) {
						this.release();
						player.shooting = false;
					}
					break;
				}

				if (this.health > 0) {
					// The border offsets are in pixels and are shifted into fixed point to give
					// the body's edges.
					int left = this.posX + (this.borderX << 10);
					int right = this.posX + (this.borderY << 10);
					int top = this.posY + (this.borderZ << 10);
					int bottom = this.posY + (this.borderW << 10);

					// These edge checks run before the mode switch and override the timed choice,
					// which keeps the body inside the view horizontally and within its top third.
					if (left < GameCanvas.cameraX) {
						this.velX = 0;
						this.mode = 1;
						this.timer = 6 + GameUtil.randomInt(4);
					} else if (right > GameCanvas.cameraX + this.cluster.viewWidth) {
						this.velX = 0;
						this.mode = 2;
						this.timer = 6 + GameUtil.randomInt(4);
					}

					if (top < GameCanvas.cameraY) {
						this.mode = 4;
						this.timer = 4 + GameUtil.randomInt(4);
					} else if (bottom > GameCanvas.cameraY + this.cluster.viewHeight / 3) {
						this.mode = 3;
						this.timer = 12 + GameUtil.randomInt(4);
					}

					switch (this.mode) {
						case 0: {
							if (this.posY > GameCanvas.cameraY + 2048) {
								this.mode = 4;
								this.timer = 6 + GameUtil.randomInt(4);
							}
							break;
						}
						case 1: {
							this.velX = 3072;
							this.velY = this.cluster.scrollDy;
							// With pre-decrement, timer t gives t+1 ticks of the move, so 6 +
							// randomInt(4) lasts at least 7 ticks.
							if (--this.timer < 0) {
								this.mode = pickMode();
								this.timer = 6 + GameUtil.randomInt(4);
							}
							break;
						}
						case 2: {
							this.velX = -3072;
							this.velY = this.cluster.scrollDy;
							if (--this.timer < 0) {
								this.mode = pickMode();
								this.timer = 6 + GameUtil.randomInt(4);
							}
							break;
						}
						case 3: {
							this.velX = 0;
							this.velY = -3072 + this.cluster.scrollDy;
							if (--this.timer < 0) {
								this.mode = pickMode();
								this.timer = 6 + GameUtil.randomInt(4);
							}
							break;
						}
						case 4: {
							this.velX = 0;
							this.velY = 3072 + this.cluster.scrollDy;
							if (--this.timer < 0) {
								this.mode = pickMode();
								this.timer = 6 + GameUtil.randomInt(4);
							}
							break;
						}
					}

					long now = GameScreen.timeMillis();
					// Because of integer division, a fireDelay of 1 spaces volleys at least 2000
					// ms apart, and 5 makes the next burst wait at least 6000 ms.
					if ((now - this.lastTime2) / 1000L > this.fireDelay) {
						this.lastTime2 = GameScreen.timeMillis();

						this.setFrame(1);
						// Shots start 32 px to either side and 6 px below; the middle shot falls 1
						// px per tick faster than the outer pair.
						int leftX = this.posX - 32768;
						int rightX = this.posX + 32768;
						int shotY = this.posY + 6144;
						int shotSpeed = 5120 + this.cluster.scrollDy;

						// fan of five shots, alternating between the left and right side
						if (this.shotCount++ % 2 == 0) {
							PlayerSprite.obtain(11, 0, leftX, shotY, -2048, shotSpeed, false);
							PlayerSprite.obtain(11, 0, leftX, shotY, -1024, shotSpeed + 512, false);
							PlayerSprite.obtain(11, 0, leftX, shotY, 0, shotSpeed + 1024, false);
							PlayerSprite.obtain(11, 0, leftX, shotY, 1024, shotSpeed + 512, false);
							PlayerSprite.obtain(11, 0, leftX, shotY, 2048, shotSpeed, false);
						} else {
							PlayerSprite.obtain(11, 0, rightX, shotY, -2048, shotSpeed, false);
							PlayerSprite.obtain(11, 0, rightX, shotY, -1024, shotSpeed + 512, false);
							PlayerSprite.obtain(11, 0, rightX, shotY, 0, shotSpeed + 1024, false);
							PlayerSprite.obtain(11, 0, rightX, shotY, 1024, shotSpeed + 512, false);
							PlayerSprite.obtain(11, 0, rightX, shotY, 2048, shotSpeed, false);
						}

						// Each burst is two volleys; afterwards the side is re-rolled and the
						// pause grows.
						if (--this.shotsLeft <= 0) {
							this.shotCount = GameUtil.randomInt(2);
							this.shotsLeft = 2;
							this.fireDelay = 5;
						} else {
							this.fireDelay = 1;
						}
					}

					Sprite frame = this;
					// Frame 1 (firing) and frame 2 (hit) return to 0 once their animation ends.
					switch (this.cellIndex) {
						case 1: {
							if (frame.isAnimDone()) {
								frame.setFrame(0);
							}
							break;
						}
						case 2: {
							if (frame.isAnimDone()) {
								frame.setFrame(0);
							}
							break;
						}
					}
				} else if (--this.timer > 0) {
					if (this.timer % 4 == 0) {
						int sx = this.posX + (this.borderX << 10);
						int sy = this.posY + (this.borderZ << 10);
						this.spawnParticle(0, sx + (GameUtil.randomInt(this.borderY << 1) << 10),
								sy + (GameUtil.randomInt(this.borderW << 1) << 10), false);
					}
					this.velX = 0;
					this.velY = this.cluster.scrollDy;
				} else {
					this.release();
					this.scene.onEnemyKilled();
				}
				break;
			}
		}

		// Runs for both types after movement, so a body that moved into the hero this tick reports
		// contact.
		Hero player = (Hero) this.cluster.stage.getPlayer();
		if (player.shooting) {
			return;
		}
		if (this.overlapsAt(player, 0)) {
			player.onContact(this);
		}
	}

	/**
	 * Maps rolls 0, 1, 2 and 3 to modes 2, 1, 4 and 3.
	 */
	private static int pickMode() {
		int roll = GameUtil.randomInt(4);
		if (roll == 0) {
			return 2;
		}
		if (roll == 1) {
			return 1;
		}
		if (roll == 3) {
			return 3;
		}
		return 4;
	}

	// Shots of the hero (type 8) reach onContact.
	protected final boolean canCollideWith(Sprite other) {
		return other.identifier == 8;
	}

	protected final boolean onContact(Sprite other) {
		Hero player = (Hero) scene.getPlayer();
		if (player.shooting || other.identifier != 8) {
			return false;
		}

		switch (identifier) {
			case 19: {
				setFrame(2);
				Sprite bullet = other;
				if (bullet.identifier == 8 && this.health > 0) {
					// Each hit removes Hero.getPhase() health; at zero or below, timer 100 starts
					// the death sequence in think.
					this.health -= Hero.getPhase();
					if (this.health <= 0) {
						this.timer = 100;
					}
				}
				return true;
			}
			case 5: {
				release();
				scene.onEnemyKilled();
				player.addScore(100);
				player.flashEnergy();

				spawnParticle(0, posX + stepX, posY + stepY, false);
				// Spawns count+1 popups, and each one picks popup 2 on a roll of 0 out of four,
				// otherwise popup 0.
				int count = GameUtil.randomInt(3);
				for (int i = 0; i <= count; i++) {
					int roll = GameUtil.randomInt(4);
					if (roll == 0) {
						Sprite.spawnPopup(2, posX, posY);
					} else {
						Sprite.spawnPopup(0, posX, posY);
					}
				}
				return true;
			}
			default:
				return false;
		}
	}

	private void aimAtPlayer() {
		Sprite targetSprite = (Hero) scene.getPlayer();
		int targetX = targetSprite.posX;
		int targetY = targetSprite.posY;

		int dx = Math.abs(targetX - posX);
		int dy = Math.abs(targetY - posY);
		// Prevents division by zero when the hero is level with the body.
		if (dy == 0) {
			dy = 1;
		}

		velY = 4096;
		// Scales the horizontal speed by dx/dy so the path points at the hero: with dx 100 px
		// (102400) and dy 200 px (204800), velX = 4096 * 102400 / 204800 = 2048. The scroll is
		// added afterwards, outside that ratio.
		velX = (velY * dx) / dy;
		velY += cluster.scrollDy;
		if (targetX < posX) {
			velX = -velX;
		}
	}

}
