/*
 * Drives two boss actors chosen by type, each with its own health. Type 7 patrols left and right
 * and, every paramV milliseconds, fires a downward pair of shots. Type 10 loops right, down, left
 * and up while cycling orthogonal volleys, diagonal volleys and a beam action that lays lines of
 * spawned bullets in eight lanes up to the first blocking tile. Type 8 hits reach checkHit, which
 * picks a hurt action and subtracts health in applyDamage. At zero health motion stops, the
 * mission completes, and update only emits an effect every fourth frame.
 */
package com.obvilio.game;

import com.obvilio.engine.ResourceLoader;

public final class EnemyTank extends Actor {
	public EnemyTank(int recordId, ResourceLoader loader) {
		super(recordId, loader);
	}
	/**
	 * Type 7 direction: 1000 moves right, 100 moves left.
	 */
	private int moveState;

   /**
    * Start of the current volley interval, set at load and compared with paramV each update.
    */
   private long lastTurnTime;
    /**
     * Type 10 loop: verticalState 1000 or 100 drives the rightward or leftward leg. While it is 0,
     * verticalPhase 300 or 2000 drives the downward or upward leg.
     */
    private int verticalState;
    /**
     * 1500 means the next volley uses action 3 and 500 means action 4.
     */
    private int shotPhase;
    private int shotCount;
    private int verticalPhase;
    private int health;

    public final boolean load(byte[] data) {
        super.load(data);
        // Type 7 starts moving right with 80 health. Type 10 starts rightward with 40 health, its
        // first volley set to action 3 and its volley count at 1.
        if(super.type == 7) {
            this.moveState = 1000;
            this.health = 80;
        } else if(super.type == 10) {
            this.verticalState = 1000;
            this.shotPhase = 1500;
            this.shotCount = 1;
            this.health = 40;
        }

        this.lastTurnTime = System.currentTimeMillis();
        return true;
    }

    public final void update() {
        if(this.health <= 0) {
            // A destroyed tank no longer moves, touches the player or fires; it only emits every
            // fourth frame.
            if(super.engine.frameCount % 4 == 0) {
                super.emit(1);
            }

        } else {
            Player player;
            // Contact is reported to the player on every update while the tank has health.
            if(super.collidesWith(player = (Player)super.engine.stage.getPlayer(), 0)) {
                player.checkHit(this);
            }

            if(super.type == 7) {
                if(this.moveState == 1000) {
                    // By precedence this is (map width - 1.5 tank widths) << 10. Example: map 240
                    // and width 40 give 180, so the tank stops at posX 184320 and turns left.
                    if(super.posX < super.map.getWidth() - super.width * 3 / 2 << 10) {
                        super.velX = GameScreen2.paramU;
                    } else {
                        super.velX = 0;
                        this.moveState = 100;
                    }
                } else if(this.moveState == 100) {
                    // The left margin is 1.5 widths from the left edge, after which the tank heads
                    // right again.
                    if(super.posX > super.width * 3 / 2 << 10) {
                        super.velX = -GameScreen2.paramU;
                    } else {
                        super.velX = 0;
                        this.moveState = 1000;
                    }
                }

                // Each time panelSpacing milliseconds pass, action 3 restarts the volley.
                if(System.currentTimeMillis() - this.lastTurnTime > GameScreen2.paramV) {
                    this.lastTurnTime = System.currentTimeMillis();
                    super.setAction(3);
                }

                // Setting action 3 above restarts the volley from any action, including the hit
                // action 4.
                switch(super.action) {
                    case 3:
                        if(super.isAnimDone()) {
                            super.setAction(5);
                            return;
                        }

                        // At subState 2, two shots leave 17 pixels either side and 30 below,
                        // moving straight down at projectileSpeed.
                        if(super.subState == 2) {
                            int shotSpeed = super.projectileSpeed();
                            Projectile.spawn(11, 0, super.posX - 17408, super.posY + 30720, 0, shotSpeed, false);
                            Projectile.spawn(11, 0, super.posX + 17408, super.posY + 30720, 0, shotSpeed, false);
                        }
                        break;
                    // Phase 4 comes from checkHit. It only plays out, then returns to action 5.
                    case 4:
                        if(super.isAnimDone()) {
                            super.setAction(5);
                            return;
                        }

                        return;
                    case 6:
                    case 7:
                    case 8:
                    default:
                        return;
                    case 5:
                        break;
                }
            } else if(super.type == 10) {
                // The horizontal legs are tested first, and the vertical ones run only while
                // verticalState is 0. Each leg zeroes its own velocity before handing over.
                if(this.verticalState == 1000) {
                    if(super.posX < super.map.getWidth() - super.width * 3 / 2 << 10) {
                        super.velX = GameScreen2.paramX;
                    } else {
                        super.velX = 0;
                        this.verticalState = 0;
                        this.verticalPhase = 300;
                    }
                } else if(this.verticalState == 100) {
                    if(super.posX > super.width * 3 / 2 << 10) {
                        super.velX = -GameScreen2.paramX;
                    } else {
                        super.velX = 0;
                        this.verticalState = 0;
                        this.verticalPhase = 2000;
                    }
                } else if(this.verticalPhase == 300) {
                    // The down leg ends at half the map height, then the tank goes left.
                    if(super.posY < super.map.getHeight() / 2 << 10) {
                        super.velY = GameScreen2.paramX;
                    } else {
                        super.velY = 0;
                        this.verticalPhase = 0;
                        this.verticalState = 100;
                    }
                } else if(this.verticalPhase == 2000) {
                    // The up leg ends 1.5 heights from the top, then the tank goes right.
                    if(super.posY > super.height * 3 / 2 << 10) {
                        super.velY = -GameScreen2.paramX;
                    } else {
                        super.velY = 0;
                        this.verticalPhase = 0;
                        this.verticalState = 1000;
                    }
                }

                if(System.currentTimeMillis() - this.lastTurnTime > GameScreen2.paramV) {
                    this.lastTurnTime = System.currentTimeMillis();
                    // shotCount starts at 1 and alternates phases 3 and 4. When it reaches
                    // panelWidthUnit + 1, beam action 1 replaces a volley and the count restarts.
                    // With panelWidthUnit 3: volleys at counts 1, 2 and 3, beam at 4.
                    if(this.shotCount % (GameScreen2.paramW + 1) != 0) {
                        if(this.shotPhase == 1500) {
                            super.setAction(3);
                            this.shotPhase = 500;
                            ++this.shotCount;
                        } else if(this.shotPhase == 500) {
                            super.setAction(4);
                            this.shotPhase = 1500;
                            ++this.shotCount;
                        }
                    } else {
                        this.shotCount = 1;
                        super.setAction(1);
                    }
                }

                int shotSpeed = super.projectileSpeed();
                switch(super.action) {
                    case 1:
                        // Beam action 1 becomes action 2 when its animation ends; bullets are laid
                        // only while subState is 1.
                        if(super.isAnimDone()) {
                            super.setAction(2);
                            return;
                        }

                        if(super.subState > 0 && super.subState < 2) {
                            // Each beam runs from the tank until the first blocking tile or the map edge
                            EnemyTank tank = this;
                            // Lane 1 runs down from 66 pixels below the tank, 23 to its left. The
                            // scan walks down one unit at a time until canTarget accepts a tile.
                            // With no hit, row ends past the bottom, and the else branch fills to
                            // the map's edge.
                            int start = this.posY + 67584;
                            int limit = tank.map.getHeight() << 10;

                            int row;
                            for(row = start >> 10; row <= limit >> 10; ++row) {
                                if(tank.canTarget(tank.map.getTile(tank.posX - 23552 >> 10, row))) {
                                    row = row * 12 / 12;
                                    break;
                                }
                            }

                            if(row << 10 < limit) {
                                // Bullets are placed every 12 units while short of the stop.
                                // Example: posY 50 gives a start of 116, and a wall at 140 gives
                                // bullets at 116 and 128 only.
                                for(int step = 0; tank.posY + 67584 + (step * 12 << 10) < row << 10; ++step) {
                                    tank.spawnBullet(1, tank.posX - 23552, tank.posY + 67584 + (step * 12 << 10));
                                }
                            } else {
                                for(int step = 0; tank.posY + 67584 + (step * 12 << 10) < limit; ++step) {
                                    tank.spawnBullet(1, tank.posX - 23552, tank.posY + 67584 + (step * 12 << 10));
                                }
                            }

                            // Lane 2 mirrors lane 1 on the tank's right side.
                            tank = this;
                            start = this.posY + 67584;
                            limit = tank.map.getHeight() << 10;

                            for(row = start >> 10; row <= limit >> 10; ++row) {
                                if(tank.canTarget(tank.map.getTile(tank.posX + 23552 >> 10, row))) {
                                    row = row * 12 / 12;
                                    break;
                                }
                            }

                            if(row << 10 < limit) {
                                for(int step = 0; tank.posY + 67584 + (step * 12 << 10) < row << 10; ++step) {
                                    tank.spawnBullet(1, tank.posX + 23552, tank.posY + 67584 + (step * 12 << 10));
                                }
                            } else {
                                for(int step = 0; tank.posY + 67584 + (step * 12 << 10) < limit; ++step) {
                                    tank.spawnBullet(1, tank.posX + 23552, tank.posY + 67584 + (step * 12 << 10));
                                }
                            }

                            // Lanes 3 and 4 run left from 66 pixels left of the tank, 23 above and
                            // below it. The stop is 12 past the blocking column so no bullet
                            // overlaps it. With no hit, col ends at -1 and bullets run down to x
                            // 0.
                            tank = this;
                            start = this.posX - 67584;

                            int col;
                            for(col = start >> 10; col >= 0; --col) {
                                if(tank.canTarget(tank.map.getTile(col, tank.posY - 23552 >> 10))) {
                                    col = col * 12 / 12 + 12;
                                    break;
                                }
                            }

                            if(col << 10 < 0) {
                                for(int step = 0; tank.posX - 67584 - (step * 12 << 10) > 0; ++step) {
                                    tank.spawnBullet(0, tank.posX - 67584 - (step * 12 << 10), tank.posY - 23552);
                                }
                            } else {
                                for(int step = 0; tank.posX - 67584 - (step * 12 << 10) > col << 10; ++step) {
                                    tank.spawnBullet(0, tank.posX - 67584 - (step * 12 << 10), tank.posY - 23552);
                                }
                            }

                            tank = this;
                            start = this.posX - 67584;

                            for(col = start >> 10; col >= 0; --col) {
                                if(tank.canTarget(tank.map.getTile(col, tank.posY + 23552 >> 10))) {
                                    col = col * 12 / 12 + 12;
                                    break;
                                }
                            }

                            if(col << 10 < 0) {
                                for(int step = 0; tank.posX - 67584 - (step * 12 << 10) > 0; ++step) {
                                    tank.spawnBullet(0, tank.posX - 67584 - (step * 12 << 10), tank.posY + 23552);
                                }
                            } else {
                                for(int step = 0; tank.posX - 67584 - (step * 12 << 10) > col << 10; ++step) {
                                    tank.spawnBullet(0, tank.posX - 67584 - (step * 12 << 10), tank.posY + 23552);
                                }
                            }

                            // Lanes 5 and 6 run right, 23 above and below, to the first blocking
                            // column or the map's right edge.
                            tank = this;
                            start = this.posX + 67584;
                            limit = tank.map.getWidth() << 10;

                            for(col = start >> 10; col <= limit >> 10; ++col) {
                                if(tank.canTarget(tank.map.getTile(col, tank.posY - 23552 >> 10))) {
                                    col = col * 12 / 12;
                                    break;
                                }
                            }

                            if(col << 10 < limit) {
                                for(int step = 0; tank.posX + 67584 + (step * 12 << 10) < col << 10; ++step) {
                                    tank.spawnBullet(0, tank.posX + 67584 + (step * 12 << 10), tank.posY - 23552);
                                }
                            } else {
                                for(int step = 0; tank.posX + 67584 + (step * 12 << 10) < limit; ++step) {
                                    tank.spawnBullet(0, tank.posX + 67584 + (step * 12 << 10), tank.posY - 23552);
                                }
                            }

                            tank = this;
                            start = this.posX + 67584;
                            limit = tank.map.getWidth() << 10;

                            for(col = start >> 10; col <= limit >> 10; ++col) {
                                if(tank.canTarget(tank.map.getTile(col, tank.posY + 23552 >> 10))) {
                                    col = col * 12 / 12;
                                    break;
                                }
                            }

                            if(col << 10 < limit) {
                                for(int step = 0; tank.posX + 67584 + (step * 12 << 10) < col << 10; ++step) {
                                    tank.spawnBullet(0, tank.posX + 67584 + (step * 12 << 10), tank.posY + 23552);
                                }
                            } else {
                                for(int step = 0; tank.posX + 67584 + (step * 12 << 10) < limit; ++step) {
                                    tank.spawnBullet(0, tank.posX + 67584 + (step * 12 << 10), tank.posY + 23552);
                                }
                            }

                            // Lanes 7 and 8 run up from 66 pixels above the tank, stopping 12
                            // below a blocking row or at y 0.
                            tank = this;
                            start = this.posY - 67584;

                            for(row = start >> 10; row >= 0; --row) {
                                if(tank.canTarget(tank.map.getTile(tank.posX - 23552 >> 10, row))) {
                                    row = row * 12 / 12 + 12;
                                    break;
                                }
                            }

                            if(row << 10 < 0) {
                                for(int step = 0; tank.posY - 67584 - (step * 12 << 10) > 0; ++step) {
                                    tank.spawnBullet(1, tank.posX - 23552, tank.posY - 67584 - (step * 12 << 10));
                                }
                            } else {
                                for(int step = 0; tank.posY - 67584 - (step * 12 << 10) > row << 10; ++step) {
                                    tank.spawnBullet(1, tank.posX - 23552, tank.posY - 67584 - (step * 12 << 10));
                                }
                            }

                            tank = this;
                            start = this.posY - 67584;

                            for(row = start >> 10; row >= 0; --row) {
                                if(tank.canTarget(tank.map.getTile(tank.posX + 23552 >> 10, row))) {
                                    row = row * 12 / 12 + 12;
                                    break;
                                }
                            }

                            if(row << 10 < 0) {
                                for(int step = 0; tank.posY - 67584 - (step * 12 << 10) > 0; ++step) {
                                    tank.spawnBullet(1, tank.posX + 23552, tank.posY - 67584 - (step * 12 << 10));
                                }
                            } else {
                                for(int step = 0; tank.posY - 67584 - (step * 12 << 10) > row << 10; ++step) {
                                    tank.spawnBullet(1, tank.posX + 23552, tank.posY - 67584 - (step * 12 << 10));
                                }
                            }
                        }

                        return;
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    default:
                        return;
                    case 3:
                        // Both volley actions return to action 2 when their animation ends.
                        if(super.isAnimDone()) {
                            super.setAction(2);
                            return;
                        }

                        if(super.subState > 0 && super.subState < 2) {
                            // Action 3 fires four shots along the axes, starting 25 pixels out
                            // from the centre.
                            Projectile.spawn(11, 0, super.posX - 25600, super.posY, -shotSpeed, 0, false);
                            Projectile.spawn(11, 0, super.posX + 25600, super.posY, shotSpeed, 0, false);
                            Projectile.spawn(11, 0, super.posX, super.posY + 25600, 0, shotSpeed, false);
                            Projectile.spawn(11, 0, super.posX, super.posY - 25600, 0, -shotSpeed, false);
                            return;
                        }

                        return;
                    case 4:
                        if(super.isAnimDone()) {
                            super.setAction(2);
                            return;
                        }

                        if(super.subState > 0 && super.subState < 2) {
                            // Action 4 fires four diagonal shots from 21 pixels out on each axis,
                            // with both velocity parts at projectileSpeed.
                            Projectile.spawn(11, 0, super.posX - 21504, super.posY - 21504, -shotSpeed, -shotSpeed, false);
                            Projectile.spawn(11, 0, super.posX + 21504, super.posY - 21504, shotSpeed, -shotSpeed, false);
                            Projectile.spawn(11, 0, super.posX - 21504, super.posY + 21504, -shotSpeed, shotSpeed, false);
                            Projectile.spawn(11, 0, super.posX + 21504, super.posY + 21504, shotSpeed, shotSpeed, false);
                            return;
                        }
                }
            }

        }
    }

    /**
     * Only type 8 actors count, and true means the hit was handled. Type 7 plays action 4. Type 10
     * plays action 8 while action is 4 or 6, and action 7 otherwise. Other types return without
     * taking damage.
     */
    protected final boolean checkHit(Actor other) {
        switch(other.type) {
            case 8:
                if(super.type == 7) {
                    super.setAction(4);
                } else {
                    if(super.type != 10) {
                        return true;
                    }

                    if(super.action != 6 && super.action != 4) {
                        super.setAction(7);
                    } else {
                        super.setAction(8);
                    }
                }

                // Damage lands after the hurt action is chosen, and only for types 7 and 10.
                this.applyDamage(other);
                return true;
			default:
				break;
        }

        return false;
    }

    private void applyDamage(Actor other) {
        if(other.type == 8) {
            // Each type 8 hit removes Player.getPhase() health; at phase 2 a type 7 falls after 40
            // hits. Reaching zero or below stops the tank and completes the mission.
            this.health -= Player.getPhase();
            if(this.health <= 0) {
                super.velX = 0;
                super.velY = 0;
                super.stage.missionComplete();
            }

        }
    }

    public final boolean canTarget(int tile) {
        // Tile codes that end a beam lane.
        return tile == 1 || tile == 2 || tile == 6 || tile == 10;
    }
}
