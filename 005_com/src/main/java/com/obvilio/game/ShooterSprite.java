/*
 * Runs two enemy kinds, chosen by identifier after load. Kind 7 patrols left and right and now and
 * then drops a pair of downward shots. Kind 10 circles a rectangle and alternates cross and
 * diagonal four-shot volleys; after a set number of volleys it lays eight lines of spawns, each
 * ending at an accepted tile or the map edge. load sets each kind's state, health and volley
 * timer, think moves and fires on each call, and onContact with takeDamage lowers health on hero
 * shots. Positions are fixed point at 1024 units per pixel, so pixel values are shifted left by 10
 * before comparing.
 */
package com.obvilio.game;

import com.obvilio.engine.AnimationSet;

public final class ShooterSprite extends Sprite {
	/**
	 * Used only by kind 7 and starts at 1000 after load; any other value stops the patrol.
	 */
	private int sideState; // 左右移动状态(1000/100)
	/**
	 * For kind 10 only one axis is active at a time and the idle one is held at 0, so the if/else
	 * chain in think picks exactly one leg.
	 */
	private int horizState, vertState;	// 水平/垂直移动状态
	/**
	 * Time of the last volley trigger, compared against GameScreen.PARAM_20 to space volleys
	 * apart.
	 */
	private long lastTime; // 上次时间
	private int pattern; // 当前组合(1500或500)
	/**
	 * Counts volleys in the current round from 1; it reaches PARAM_24 + 1 when the round ends, and
	 * the round then resets to 1 for the spawn-laying frame.
	 */
	private int patternStep;
	private int health;

	public ShooterSprite(int type, AnimationSet set) {
		super(type, set);
	}

	/**
	 * The result of super.load is ignored and true is returned either way; identifiers other than
	 * 7 and 10 get no state or health here.
	 */
	public final boolean load(byte[] data) {
		super.load(data);
		if (identifier == 7) {
			sideState = 1000;
			health = 80;
		} else if (identifier == 10) {
			// 常态机开始初始化
			horizState = 1000;
			pattern = 1500;
			patternStep = 1;
			health = 40;
		}
		// Stamping the time here makes the first volley wait a full PARAM_20 after loading.
		lastTime = GameScreen.timeMillis();
		return true;
	}

	public final void think() {
		// A dead sprite returns before the contact check, so it can no longer hurt the hero, and
		// it puffs dust on every fourth cluster frame.
		if (health <= 0) {
			if (cluster.frameCount % 4 == 0) {
				spawnDust(1);
			}
			return;
		}
		
		Hero hero = (Hero) scene.getPlayer();
		if (overlapsAt(hero, 0))
			hero.onContact(this);
		
		if (identifier == 7) {
			if (sideState == 1000) {
				// Patrol limits sit borderY * 3 / 2 pixels in from each side; with width 240 and
				// borderY 20 it turns at pixel 210 going right and pixel 30 going left.
				if (posX < (dungeon.getPixelWidth() - borderY * 3 / 2) << 10) {
					velX = GameScreen.PARAM_12;
				} else {
					// 到边界，掉头
					velX = 0;
					sideState = 100;
				}
			} else if (sideState == 100) {
				if (posX > (borderY * 3 / 2) << 10) {
					velX = -GameScreen.PARAM_12;
				} else {
					// 到边界，掉头
					velX = 0;
					sideState = 1000;
				}
			}
			
			// The timer can replace the hit frame 4 with the firing frame 3 partway through.
			if (GameScreen.timeMillis() - lastTime > GameScreen.PARAM_20) {
				lastTime = GameScreen.timeMillis();
				setFrame(3);
			}

			switch (cellIndex) {
			case 3:
				if (isAnimDone()) {
					setFrame(5);
				} else {
					// 开枪点
					if (tick == 2) {
						// Both shots fire on tick 2 of frame 3, 17 pixels each side of centre and
						// 30 below, moving straight down at getSize() speed.
						int speed = getSize();
						PlayerSprite.obtain(11, 0, posX - (17 << 10), posY + (30 << 10), 0, speed, false);
						PlayerSprite.obtain(11, 0, posX + (17 << 10), posY + (30 << 10), 0, speed, false);
					}
				}
				break;
			// Frame 4 is the hit reaction set by onContact; like the firing frame it falls back to
			// frame 5 when finished.
			case 4:
				if (isAnimDone()) {
					setFrame(5);
				}
				break;
			}

		} else if (identifier == 10) {
			// 常态机运动
			if (horizState == 1000) {
				// Legs run right, then down to half the map height, then left, then up to borderW
				// * 3 / 2, then right again; kind 10 starts on the rightward leg.
				if (posX < (dungeon.getPixelWidth() - borderY * 3 / 2) << 10) {
					velX = GameScreen.PARAM_27;
				} else {
					// 到边界，转为向下
					velX = 0;
					horizState = 0;
					vertState = 300;
				}
			} else if (horizState == 100) {
				if (posX > (borderY * 3 / 2) << 10) {
					velX = -GameScreen.PARAM_27;
				} else {
					// 到边界，转为向上
					velX = 0;
					horizState = 0;
					vertState = 2000;
				}
			} else if (vertState == 300) {
				if (posY < (dungeon.getPixelHeight() / 2) << 10) {
					velY = GameScreen.PARAM_27;
				} else {
					// 到边界，转为向左
					velY = 0;
					vertState = 0;
					horizState = 100;
				}
			} else if (vertState == 2000) {
				if (posY > (borderW * 3 / 2) << 10) {
					velY = -GameScreen.PARAM_27;
				} else {
					// 到边界，转为向右
					velY = 0;
					vertState = 0;
					horizState = 1000;
				}
			} 
			
			// 布置组合
			if (GameScreen.timeMillis() - lastTime > GameScreen.PARAM_20) {
				lastTime = GameScreen.timeMillis();
				// With PARAM_24 = 3 the steps 1, 2, 3 give cross, diagonal, cross, and step 4 lays
				// lines and resets; pattern is not reset, so the next round opens with a diagonal.
				if (patternStep % (GameScreen.PARAM_24 + 1) != 0) {
					// 十字和四角交替
					if (pattern == 1500) {
						setFrame(3); // 十字
						pattern = 500;
						patternStep++;
					} else if (pattern == 500) {
						setFrame(4); // 四角
						pattern = 1500;
						patternStep++;
					} 
				} else {
					// 一轮结束，开始铺设
					patternStep = 1;
					setFrame(1);
				}
			}

			int speed = getSize();
			int x;
			
			switch (cellIndex) {
			// Each of the eight lines starts 66 pixels out and 23 pixels to one side of centre;
			// vertical lines pass 1 and horizontal lines pass 0 as the first argument to
			// spawnInRange.
			case 1: // 向八个方向铺设，直到碰到 acceptsTile 认可的瓦片或地图边缘
				if (isAnimDone()) {
					// 下一刻是2号
					setFrame(2);
				} else {
					// The spawn lines are laid only while tick is strictly between 0 and 2.
					if (tick > 0 && tick < 2) {

						// 第一个
						x = posY + (66 << 10);
						int leftTile = dungeon.getPixelHeight() << 10;
						int tileY;
						// Scans pixel rows from the line start toward the map edge, stopping at
						// the first coordinate whose tile acceptsTile approves.
						for (tileY = x >> 10; tileY <= leftTile >> 10; tileY++) {
							if (acceptsTile(dungeon.getTile(posX - (23 << 10) >> 10, tileY))) {
								tileY = tileY * 12 / 12;
								break;
							}
						}
						// If the scan found nothing, tileY ends one past the height, so the map
						// edge bounds the line; a match exactly at the edge gives the same bound.
						if ((tileY << 10) >= leftTile) {
							// Spawns every 12 pixels; with posY at 100 and height 200 and no
							// matching tile, they land at 166, 178 and 190, and 202 stops the
							// loop.
							for (int i = 0; (posY + (66 << 10) + i * (12 << 10)) < leftTile; i++) {
								spawnInRange(1, posX - (23 << 10), posY + (66 << 10) + i * (12 << 10));
							}
						} else {
							for (int i = 0; (posY + (66 << 10) + i * (12 << 10)) < (tileY << 10); i++) {
								spawnInRange(1, posX - (23 << 10), posY + (66 << 10) + i * (12 << 10));
							}
						}

						// 第二个
						x = posY + (66 << 10);
						leftTile = dungeon.getPixelHeight() << 10;
						for (tileY = x >> 10; tileY <= leftTile >> 10; tileY++) {
							if (acceptsTile(dungeon.getTile(posX + (23 << 10) >> 10, tileY))) {
								tileY = tileY * 12 / 12;
								break;
							}
						}
						if ((tileY << 10) >= leftTile) {
							for (int i = 0; (posY + (66 << 10) + i * (12 << 10)) < leftTile; i++) {
								spawnInRange(1, posX + (23 << 10), posY + (66 << 10) + i * (12 << 10));
							}
						} else {
							for (int i = 0; (posY + (66 << 10) + i * (12 << 10)) < (tileY << 10); i++) {
								spawnInRange(1, posX + (23 << 10), posY + (66 << 10) + i * (12 << 10));
							}
						}

						// 第三个
						x = posX - (66 << 10);
						leftTile = 0;
						int tileX;
						// Scans toward 0 use the matched coordinate plus 12 as the bound; with no
						// match tileX ends at -1, so the else branch runs down to 0.
						for (tileX = x >> 10; tileX >= leftTile ; tileX--) {
							if (acceptsTile(dungeon.getTile(tileX, posY - (23 << 10) >> 10))) {
								tileX = tileX * 12 / 12 + 12;
								break;
							}
						}
						if ((tileX << 10) >= leftTile) {
							for (int i = 0; (posX - (66 << 10) - i * (12 << 10)) > (tileX << 10); i++) {
								spawnInRange(0, posX - (66 << 10) - i * (12 << 10), posY - (23 << 10));
							}
						} else {
							for (int i = 0; (posX - (66 << 10) - i * (12 << 10)) > leftTile; i++) {
								spawnInRange(0, posX - (66 << 10) - i * (12 << 10), posY - (23 << 10));
							}
						}

						// 第四个
						x = posX - (66 << 10);
						leftTile = 0;
						for (tileX = x >> 10; tileX >= leftTile; tileX--) {
							if (acceptsTile(dungeon.getTile(tileX, posY + (23 << 10) >> 10))) {
								tileX = tileX * 12 / 12 + 12;
								break;
							}
						}
						if ((tileX << 10) >= leftTile) {
							for (int i = 0; (posX - (66 << 10) - i * (12 << 10)) > (tileX << 10); i++) {
								spawnInRange(0, posX - (66 << 10) - i * (12 << 10), posY + (23 << 10));
							}
						} else {
							for (int i = 0; (posX - (66 << 10) - i * (12 << 10)) > leftTile; i++) {
								spawnInRange(0, posX - (66 << 10) - i * (12 << 10), posY + (23 << 10));
							}
						}

						// 第5个
						x = posX + (66 << 10);
						leftTile = dungeon.getPixelWidth() << 10;
						for (tileX = x >> 10; tileX <= leftTile >> 10; tileX++) {
							if (acceptsTile(dungeon.getTile(tileX, posY - (23 << 10) >> 10))) {
								tileX = tileX * 12 / 12;
								break;
							}
						}
						if ((tileX << 10) >= leftTile) {
							for (int i = 0; (posX + (66 << 10) + i * (12 << 10)) < leftTile; i++) {
								spawnInRange(0, posX + (66 << 10) + i * (12 << 10), posY - (23 << 10));
							}
						} else {
							for (int i = 0; (posX + (66 << 10) + i * (12 << 10)) < (tileX << 10); i++) {
								spawnInRange(0, posX + (66 << 10) + i * (12 << 10), posY - (23 << 10));
							}
						}

						// 第6个
						x = posX + (66 << 10);
						leftTile = dungeon.getPixelWidth() << 10;
						for (tileX = x >> 10; tileX <= leftTile >> 10; tileX++) {
							if (acceptsTile(dungeon.getTile(tileX, posY + (23 << 10) >> 10))) {
								tileX = tileX * 12 / 12;
								break;
							}
						}
						if ((tileX << 10) >= leftTile) {
							for (int i = 0; (posX + (66 << 10) + i * (12 << 10)) < leftTile; i++) {
								spawnInRange(0, posX + (66 << 10) + i * (12 << 10), posY + (23 << 10));
							}
						} else {
							for (int i = 0; (posX + (66 << 10) + i * (12 << 10)) < (tileX << 10); i++) {
								spawnInRange(0, posX + (66 << 10) + i * (12 << 10), posY + (23 << 10));
							}
						}

						// 第7个
						x = posY - (66 << 10);
						leftTile = 0;
						for (tileY = x >> 10; tileY >= leftTile; tileY--) {
							if (acceptsTile(dungeon.getTile(posX - (23 << 10) >> 10, tileY))) {
								tileY = tileY * 12 / 12 + 12;
								break;
							}
						}
						if ((tileY << 10) >= leftTile) {
							for (int i = 0; (posY - (66 << 10) - i * (12 << 10)) > (tileY << 10); i++) {
								spawnInRange(1, posX - (23 << 10), posY - (66 << 10) - i * (12 << 10));
							}
						} else {
							for (int i = 0; (posY - (66 << 10) - i * (12 << 10)) > leftTile; i++) {
								spawnInRange(1, posX - (23 << 10), posY - (66 << 10) - i * (12 << 10));
							}
						}

						// 第8个
						x = posY - (66 << 10);
						leftTile = 0;
						for (tileY = x >> 10; tileY >= leftTile; tileY--) {
							if (acceptsTile(dungeon.getTile(posX + (23 << 10) >> 10, tileY))) {
								tileY = tileY * 12 / 12 + 12;
								break;
							}
						}
						if ((tileY << 10) >= leftTile) {
							for (int i = 0; (posY - (66 << 10) - i * (12 << 10)) > (tileY << 10); i++) {
								spawnInRange(1, posX + (23 << 10), posY - (66 << 10) - i * (12 << 10));
							}
						} else {
							for (int i = 0; (posY - (66 << 10) - i * (12 << 10)) > leftTile; i++) {
								spawnInRange(1, posX + (23 << 10), posY - (66 << 10) - i * (12 << 10));
							}
						}
					}
				}
				break;
			case 3: // 十字
				if (isAnimDone()) {
					// 下一刻是2号
					setFrame(2);
				} else {
					// speed from getSize() is the shot speed; the cross volley sends four shots
					// from 25 pixels out along the axes.
					if (tick > 0 && tick < 2) {
						// 上下左右全开
						// 向左
						PlayerSprite.obtain(11, 0, posX - (25 << 10), posY, -speed, 0, false);
						// 向右
						PlayerSprite.obtain(11, 0, posX + (25 << 10), posY, speed, 0, false);
						// 向下
						PlayerSprite.obtain(11, 0, posX, posY + (25 << 10), 0, speed, false);
						// 向上
						PlayerSprite.obtain(11, 0, posX, posY - (25 << 10), 0, -speed, false);
					}
				}
				break;
			case 4: // 四角
				if (isAnimDone()) {
					// 下一刻是2号
					setFrame(2);
				} else {
					// Diagonal shots start 21 pixels out on both axes and move by speed on each
					// axis.
					if (tick > 0 && tick < 2) {
						// 四角全开
						// 左上
						PlayerSprite.obtain(11, 0, posX - (21 << 10), posY - (21 << 10), -speed, -speed, false);
						// 右上
						PlayerSprite.obtain(11, 0, posX + (21 << 10), posY - (21 << 10), speed, -speed, false);
						// 左下
						PlayerSprite.obtain(11, 0, posX - (21 << 10), posY + (21 << 10), -speed, speed, false);
						// 右下
						PlayerSprite.obtain(11, 0, posX + (21 << 10), posY + (21 << 10), speed, speed, false);
					}
				}
				break;
			}
		}
	}
	
	// Shots of the hero (type 8) reach onContact.
	protected final boolean canCollideWith(Sprite other) {
		return other.identifier == 8;
	}

	protected final boolean onContact(Sprite other) {
		switch (other.identifier) {
		case 8: // 主机子弹
			if (identifier == 7) {
				setFrame(4);
			} else if (identifier == 10) {
				// A kind 10 sprite shows hit frame 8 when its orientation is 4 or 6, and frame 7
				// otherwise.
				if (orientation != 6 && orientation != 4) {
					setFrame(7);
				} else {
					setFrame(8);
				}
			} else {
				// Other kinds accept the hit and report it handled, but take no damage and change
				// no frame.
				return true;
			}
			takeDamage(other);
			break;

		default:
			return false;
		}
		return true;
	}

	private void takeDamage(Sprite other) {
		// The health > 0 guard means onEnemyKilled fires once: from 40 with a phase of 15, hits
		// leave 25, then 10, then -5, which stops movement and reports the kill.
		if (other.identifier == 8 && health > 0) {
			health -= Hero.getPhase();
			if (health <= 0) {
				velY = 0;
				velX = 0;
				scene.onEnemyKilled();
			}
		}
	}

	/**
	 * Tiles 1, 2, 6 and 10 end a spawn line during line laying; any other value lets the scan
	 * continue.
	 */
	public final boolean acceptsTile(int tile) {
		switch (tile) {
		case 1:
		case 2:
		case 6:
		case 10:
			return true;
		}
		return false;
	}
}
