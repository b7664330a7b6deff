/*
 * Runs one enemy plane: load or spawnAt sets it up, update moves it and removes it when it leaves
 * the map, think chooses turns and shots, and paint reports the plane's pixel cell to the player
 * object rather than drawing a sprite. Positions and velocities are fixed point with 10 fractional
 * bits, and every >>10 turns them into pixels. The state field is shared by update, think, decide
 * and onBlocked: 5 and 6 are the entry run, 7 is the pause after a block, 2 is the stopped state
 * set by the block handlers, and 0, 1 and 3 are roaming steps run by decide. The mode field
 * records which probe or side blocked the plane and steers its next turn. Shots are rate limited
 * by comparing GameScreen.timeMillis() against lastTick plus delay, where applyState reads delay
 * from GameScreen constants chosen by identifier.
 */
package com.obvilio.game;

import com.obvilio.engine.AnimationSet;
import com.obvilio.engine.GameUtil;
import javax.microedition.lcdui.Graphics;

// 敌机实体：按 type 决定射击方式，按 state 状态机决定入场、移动与追击
public final class EnemyPlane extends Sprite {
   /**
    * load sets 45 and spawnAt sets the caller's value. Only values under 17 make onContact spawn a
    * death flash, so a plane set up by load never flashes.
    */
   private int kind;
   /**
    * Time of the last shot or chosen turn. fireOnInterval and isReady measure delay from here, so
    * any turn that resets it also postpones the next shot.
    */
   private long lastTick;
   private int speed;
   /**
    * Counted down once per think call in state 7. The turn is chosen only after it drops below
    * zero.
    */
   private int stunTimer;
   /**
    * Taken from getSpan() in applyState. Identifier 4 loses Hero.getPhase() per hit. At zero or
    * below, onContact ignores hits and paint stops reporting.
    */
   private int energy;
   /**
    * Result of handleBlock during entry. When true, onBlocked leaves stunTimer and lastTick
    * unchanged on the switch to state 7.
    */
   private boolean blocked;
   /**
    * Counted down by decide in state 0 after a shot. The plane roams again once it goes below
    * zero.
    */
   private int cooldown;
   private int timer;
   /**
    * Milliseconds between shots. Identifiers without a branch in applyState keep whatever value
    * was there before.
    */
   private int delay;
   private int state;
   /**
    * Entry heading from spawnAt: 1 right, 2 down, 3 left, 4 up. think keeps repeating it while
    * state is 5.
    */
   private int attackDir;
   /**
    * Calls to checkTarget since the last shot fired there. A shot needs more than 15.
    */
   private int frames;
   /**
    * Last result of bounceOff. In state 7, false ends the pause at once.
    */
   private boolean hasTarget;
   /**
    * Pixel position of BattleScene.units[1], captured only in load and spawnAt, with -1 on both
    * axes when that unit is absent. It is not updated while the plane moves.
    */
   private int targetX;
   /**
    * Firing clock used only on level 0. applyState seeds it for identifier 4.
    */
   private long lastFireTime;
   /**
    * Blocked side, 1 to 4, set by the onInit, onStart, onStop and onTouch handlers and by
    * onBlocked. In state 7 and in pattern 1 it picks which turns are allowed.
    */
   private int mode;

   /**
    * Counts think calls for variant2 1, which chases on the 101st call.
    */
   private int counter;
   /**
    * maxY and minY form a band of 100 pixels either side of targetY. spawnAt sets it only when
    * both target coordinates are positive. Pattern 1 hands control to decide while the plane's row
    * is inside it.
    */
   private int maxY;
   private int minY;
   private int pattern;
   /**
    * Counts paint calls since load or spawnAt. A value under 2 forces the first report even when
    * the plane has not moved.
    */
   private int drawCount;
   private int variant2;
   /**
    * Position at the start of the last update. paint and notifyMoved use it as the old cell.
    */
   private int prevX;
   private int prevY;
   private int targetY;

   public EnemyPlane(int id, AnimationSet animations) {
      super(id, animations);
   }

   /**
    * Resets speed, energy and the fire delay from the sprite's data. It runs in both load and
    * spawnAt, so a reused plane gets fresh values for its identifier. Identifiers 5 and 8 and any
    * others leave delay untouched.
    */
   private void applyState() {
      this.speed = this.getDelay();
      this.energy = this.getSpan();
      if (this.identifier == 2) {
         this.delay = GameScreen.PARAM_7;
      } else if (this.identifier == 1) {
         this.delay = GameScreen.PARAM_38;
      } else if (this.identifier == 4) {
         this.delay = GameScreen.PARAM_15;
         this.lastFireTime = GameScreen.timeMillis();
      } else if (this.identifier == 3) {
         this.delay = GameScreen.PARAM_40;
      } else if (this.identifier == 6) {
         this.delay = GameScreen.PARAM_41;
      }
   }

   public final boolean load(byte[] data) {
      super.load(data);
      this.applyState();
      // Snapshots the unit at index 1 as the chase target. When that unit is absent, -1 keeps
      // every row and column comparison pointing the same way.
      if (BattleScene.units[1] != null) {
         this.targetX = BattleScene.units[1].posX >> 10;
         this.targetY = BattleScene.units[1].posY >> 10;
      } else {
         this.targetX = this.targetY = -1;
      }
      this.lastTick = GameScreen.timeMillis();
      this.kind = 45;
      this.drawCount = 0;
      return true;
   }

   /**
    * The step for this frame is copied from velocity and then clipped by the four probes. It is
    * added to the position only after the handlers have had a chance to stop the plane. States 5
    * and 6 skip the probes so the plane can come in from outside the map.
    */
   public final void update() {
      // Saved before anything moves, so paint can compare the old and new cells.
      this.prevX = this.posX;
      this.prevY = this.posY;
      this.advanceFrame();
      this.stepX = this.velX;
      this.stepY = this.velY;
      this.velX = this.velX;
      this.velY = this.velY;
      switch(this.state) {
      default: {
         // A true result means the plane is blocked that way. On level 0, onInit and onStart
         // reverse velX so the plane bounces side to side. On other levels every handler stops the
         // plane, stores mode and sets state 2.
         if (this.tryStepRight()) {
            this.onInit();
         } else if (this.tryStepLeft()) {
            this.onStart();
         }

         if (this.tryFallDown()) {
            this.onStop();
         } else if (this.tryRise()) {
            this.onTouch();
         }

         this.posX += this.stepX;
         this.posY += this.stepY;
         // Only planes with energy zero or above take part in bounceOff and the scene slot list.
         if (this.energy >= 0) {
            this.hasTarget = this.bounceOff();
            scene.addSlot(this);
         }

         // The test is against the pixel size of the map with no margin, so a plane counts as gone
         // once its centre passes an edge. That return also skips the shooting check below.
         int col = this.posX >> 10;
         int row = this.posY >> 10;
         int width = dungeon.getPixelWidth();
         int height = dungeon.getPixelHeight();
         if (col < 0 || col > width || row < 0 || row > height) {
            this.release();
            this.notifyMoved();
            scene.onEnemyKilled();
            return;
         }
         break;
      }
      case 5:
      case 6: {
         // The bounds come from the position before this step. The plane is treated as inside one
         // frame after its sprite box fits the map, for example halfWidth 8 needs a centre column
         // of at least 8.
         int left = (this.posX >> 10) - dungeon.halfWidth;
         int right = (this.posX >> 10) + dungeon.halfWidth;
         int top = (this.posY >> 10) - dungeon.halfHeight;
         int bottom = (this.posY >> 10) + dungeon.halfHeight;
         int width = dungeon.getPixelWidth();
         int height = dungeon.getPixelHeight();
         this.posX += this.stepX;
         this.posY += this.stepY;
         // 完全进入地图后结束入场阶段
         if (left >= 0 && top >= 0 && right <= width && bottom <= height) {
            this.state = 1;
         } else {
            // While still outside, handleBlock decides whether a blocked entry counts. Its result
            // later tells onBlocked whether to start the stun pause.
            this.blocked = this.handleBlock(true);
         }
      }
      }

      Hero player;
      // This runs after either branch and in every state, unless the plane just left the map. While the player's shooting flag is set,
      // each plane is removed and scores 100.
      if ((player = (Hero)scene.getPlayer()).shooting) {
         this.release();
         this.notifyMoved();
         player.addScore(100);
         player.flashEnergy();
         scene.onEnemyKilled();
      }

   }

   /**
    * Runs after update has moved the plane. It changes only velocity, frame and state, and update
    * applies them on the next frame.
    */
   public final void think() {
      Hero player;
      // Level 0 planes never steer. They only fire on their own clock.
      if (GameScreen.currentLevel == 0) {
         if (GameScreen.timeMillis() - this.lastFireTime > this.delay) {
            this.lastFireTime = GameScreen.timeMillis();
            this.spawnBullets();
         }
      } else {
         // While the player is hasted or frozen, every plane that is not entering halts. Only the
         // hasted case still lets it fire. Entering planes keep flying in.
         if ((player = (Hero)scene.getPlayer()).hasted || player.frozen) {
            // 入场阶段之外原地停住
            if (this.state != 5 && this.state != 6) {
               this.moveWith(this.handleCommand);
               this.state = 2;
               if (player.hasted) {
                  this.fireOnInterval();
               }
            }
            return;
         }

         // Reissues the entry move on every call, so velocity is restored even after a stop.
         if (this.state == 5) {
            switch(this.attackDir) {
            case 1:
               this.moveRight();
               break;
            case 2:
               this.moveDown();
               break;
            case 3:
               this.moveLeft();
               break;
            case 4:
               this.moveUp();
            }

            return;
         }

         // onBlocked sets state 6 when a plane is hit during entry. The plane resumes along its
         // current facing and goes back to state 5.
         if (this.state == 6) {
            this.faceTarget();
            this.state = 5;
            return;
         }

         // Pause after a block. When bounceOff reported false, the plane resumes at once.
         // Otherwise it waits for stunTimer to run out and fires on its interval in the meantime.
         if (this.state == 7) {
            if (!this.hasTarget) {
               this.faceTarget();
               this.state = 1;
               this.fireOnInterval();
            } else if (--this.stunTimer < 0) {
               // A roll under 4 from randomInt(12) extends the pause by six more calls instead of
               // turning.
               int roll = GameUtil.randomInt(12);
               if (roll < 4) {
                  this.stunTimer = 6;
               } else {
                  int turn = GameUtil.randomInt(2);
                  boolean leftOfTarget = false;
                  boolean aboveTarget = false;
                  if ((this.posX >> 10) < this.targetX) {
                     leftOfTarget = true;
                  }

                  if ((this.posY >> 10) < this.targetY) {
                     aboveTarget = true;
                  }

                  // Each mode allows two turns: along the axis away from the recorded block, or
                  // across it toward targetY or targetX. For example, mode 1 with turn 1 and the
                  // plane above the target goes down.
                  switch(this.mode) {
                  case 1:
                     if (turn == 0) {
                        this.moveRight();
                     } else {
                        if (aboveTarget) {
                           this.moveDown();
                        } else {
                           this.moveUp();
                        }
                     }
                     break;
                  case 2:
                     if (turn == 0) {
                        this.moveLeft();
                     } else {
                        if (aboveTarget) {
                           this.moveDown();
                        } else {
                           this.moveUp();
                        }
                     }
                     break;
                  case 3:
                     if (turn == 0) {
                        this.moveUp();
                     } else {
                        if (leftOfTarget) {
                           this.moveRight();
                        } else {
                           this.moveLeft();
                        }
                     }
                     break;
                  case 4:
                     if (turn == 0) {
                        this.moveDown();
                     } else {
                        if (leftOfTarget) {
                           this.moveRight();
                        } else {
                           this.moveLeft();
                        }
                     }
                  }

                  this.state = 1;
                  this.lastTick = GameScreen.timeMillis();
               }
            } else {
               this.fireOnInterval();
            }
         } else {
            // cellIndex 0 and 1 roam and cellIndex 2 and 3 hunt. Any other value does nothing
            // here.
            switch(this.cellIndex) {
            case 0:
            case 1:
               int heading = this.mode;
               switch(this.pattern) {
               case 0:
                  this.decide();
                  return;
               case 1:
                  int row;
                  // Inside the minY to maxY band the plane roams through decide. Outside it, the
                  // plane steers toward the target row.
                  if ((row = this.posY >> 10) <= this.maxY && row >= this.minY) {
                     this.decide();
                     break;
                  }

                  // A roll under 2 from randomInt(6) means the plane tries to shoot instead of
                  // steering. If its interval has not passed, it neither steers nor fires this
                  // call.
                  if (GameUtil.randomInt(6) < 2) {
                     if (!this.isReady()) {
                        break;
                     }

                     this.cooldown = 10;
                     this.spawnBullets();
                     this.lastTick = GameScreen.timeMillis();
                     break;
                  }
                  boolean[] free;
                  // heading is the stored block mode. Cases 1 and 2 try first to close the
                  // vertical gap to targetY, and cases 3 and 4 try to close the horizontal gap.
                  // Each falls back to other free directions.
                  switch(heading) {
                  case 1:
                     free = this.probeDirections();
                     if ((this.posY >> 10) < this.targetY) {
                        if (free[3]) {
                           this.moveDown();
                        } else if (free[4]) {
                           this.moveUp();
                        } else if (free[2]) {
                           this.moveRight();
                        }
                     } else if (free[4]) {
                        this.moveUp();
                     } else if (free[3]) {
                        this.moveDown();
                     } else if (free[2]) {
                        this.moveRight();
                     }
                     break;
                  case 2:
                     free = this.probeDirections();
                     if ((this.posY >> 10) < this.targetY) {
                        if (free[3]) {
                           this.moveDown();
                        } else if (free[4]) {
                           this.moveUp();
                        } else if (free[1]) {
                           this.moveLeft();
                        }
                     } else if (free[4]) {
                        this.moveUp();
                     } else if (free[3]) {
                        this.moveDown();
                     } else if (free[1]) {
                        this.moveLeft();
                     }
                     break;
                  case 3:
                     free = this.probeDirections();
                     // When the target is further down, this heading only steers sideways or picks
                     // at random. The random choice includes moveLeft and moveRight without
                     // checking the free flags.
                     int col = this.posX >> 10;
                     if ((this.posY >> 10) < this.targetY) {
                        if (col < this.targetX && free[2]) {
                           this.moveRight();
                        } else if (col > this.targetX && free[1]) {
                           this.moveLeft();
                        } else {
                           switch(GameUtil.randomInt(3)) {
                           case 0:
                              this.moveLeft();
                              break;
                           case 1:
                              this.moveRight();
                              break;
                           case 2:
                              this.moveUp();
                           }
                        }
                     } else if (free[4]) {
                        this.moveUp();
                     } else if (col < this.targetX && free[2]) {
                        this.moveRight();
                     } else if (col > this.targetX && free[1]) {
                        this.moveLeft();
                     } else {
                        switch(GameUtil.randomInt(2)) {
                        case 0:
                           this.moveLeft();
                           return;
                        case 1:
                           this.moveRight();
                        }
                     }
                     break;
                  case 4:
                     free = this.probeDirections();
                     col = this.posX >> 10;
                     if ((this.posY >> 10) < this.targetY) {
                        if (free[3]) {
                           this.moveDown();
                           break;
                        }

                        if (col < this.targetX && free[2]) {
                           this.moveRight();
                           return;
                        }

                        if (col > this.targetX && free[1]) {
                           this.moveLeft();
                           return;
                        }

                        switch(GameUtil.randomInt(2)) {
                        case 0:
                           this.moveLeft();
                           return;
                        case 1:
                           this.moveRight();
                        }
                     } else {
                        if (col < this.targetX && free[2]) {
                           this.moveRight();
                           return;
                        }

                        if (col > this.targetX && free[1]) {
                           this.moveLeft();
                           return;
                        }

                        switch(GameUtil.randomInt(3)) {
                        case 0:
                           this.moveLeft();
                           break;
                        case 1:
                           this.moveRight();
                           break;
                        case 2:
                           this.moveDown();
                        }
                     }
                  }
               }
               break;
            // Hunting planes line up with the target through checkTarget. Pattern 0 passes 12 and
            // pattern 1 passes 8 as the roll range, then variant2 adds chase moves.
            case 2:
            case 3:
               switch(this.pattern) {
               case 0:
                  this.checkTarget(12);
                  break;
               case 1:
                  this.checkTarget(8);
               }

               // Variant 0 chases on a randomInt(100) roll under 6. Variant 1 chases every 101st
               // call. Any other variant only lines up and fires.
               switch(this.variant2) {
               case 0:
                  int roll = GameUtil.randomInt(100);
                  if (roll < 6) {
                     this.chase();
                     this.lastTick = GameScreen.timeMillis();
                  }
                  break;
               case 1:
                  if (++this.counter > 100) {
                     this.counter = 0;
                     this.chase();
                     this.lastTick = GameScreen.timeMillis();
                  }
               }

               this.fireOnInterval();
            }
         }
      }

   }

   /**
    * Fires when more than delay milliseconds have passed since lastTick, then restarts the clock.
    * With a delay of 800, a shot at 1000 ms allows the next one after 1800 ms.
    */
   private void fireOnInterval() {
      if (GameScreen.timeMillis() - this.lastTick > this.delay) {
         this.spawnBullets();
         this.lastTick = GameScreen.timeMillis();
      }

   }

   /**
    * The same interval test as fireOnInterval, without firing or resetting the clock.
    */
   private boolean isReady() {
      return GameScreen.timeMillis() - this.lastTick > this.delay;
   }

   /**
    * The shot direction comes from doneMove and horizontalMirror. When doneMove is false, the
    * plane shoots sideways: left if mirrored, otherwise right. When doneMove is true, it shoots
    * vertically: down if mirrored, otherwise up. Shots start 12 pixels (12288 in fixed point)
    * ahead and travel at getSize() along that axis. Identifiers not listed here fire nothing.
    */
   private void spawnBullets() {
      int size = this.getSize();
      switch(this.identifier) {
      case 1:
      case 2:
         if (!this.doneMove) {
            if (this.horizontalMirror) {
               PlayerSprite.obtain(11, 0, this.posX - 12288, this.posY, -size, 0, false);
               return;
            }

            PlayerSprite.obtain(11, 0, this.posX + 12288, this.posY, size, 0, false);
            return;
         }

         if (this.horizontalMirror) {
            PlayerSprite.obtain(11, 0, this.posX, this.posY + 12288, 0, size, false);
            return;
         }

         PlayerSprite.obtain(11, 0, this.posX, this.posY - 12288, 0, -size, false);
         return;
      // Identifier 3 drops a coin at its own position instead of a shot.
      case 3:
         spawnCoin(0, this.posX, this.posY);
         return;
      case 4:
         if (!this.doneMove) {
            if (this.horizontalMirror) {
               PlayerSprite.obtain(11, -2147483647, this.posX - 12288, this.posY, -size, 0, false);
               return;
            }

            PlayerSprite.obtain(11, 1, this.posX + 12288, this.posY, size, 0, false);
            return;
         }

         if (this.horizontalMirror) {
            PlayerSprite.obtain(11, 1073741826, this.posX, this.posY + 12288, 0, size, false);
            return;
         }

         PlayerSprite.obtain(11, 2, this.posX, this.posY - 12288, 0, -size, false);
         return;
      // Identifier 6 fires four shots in a two by two block. The rows sit 6 pixels either side of
      // the centre line, and the two pairs start 12 and 24 pixels ahead.
      case 6:
         if (!this.doneMove) {
            if (this.horizontalMirror) {
               PlayerSprite.obtain(11, 0, this.posX - 12288, this.posY - 6144, -size, 0, false);
               PlayerSprite.obtain(11, 0, this.posX - 12288, this.posY + 6144, -size, 0, false);
               PlayerSprite.obtain(11, 0, this.posX - 24576, this.posY - 6144, -size, 0, false);
               PlayerSprite.obtain(11, 0, this.posX - 24576, this.posY + 6144, -size, 0, false);
               return;
            }

            PlayerSprite.obtain(11, 0, this.posX + 12288, this.posY - 6144, size, 0, false);
            PlayerSprite.obtain(11, 0, this.posX + 12288, this.posY + 6144, size, 0, false);
            PlayerSprite.obtain(11, 0, this.posX + 24576, this.posY - 6144, size, 0, false);
            PlayerSprite.obtain(11, 0, this.posX + 24576, this.posY + 6144, size, 0, false);
            return;
         }

         if (this.horizontalMirror) {
            PlayerSprite.obtain(11, 0, this.posX - 6144, this.posY + 12288, 0, size, false);
            PlayerSprite.obtain(11, 0, this.posX + 6144, this.posY + 12288, 0, size, false);
            PlayerSprite.obtain(11, 0, this.posX - 6144, this.posY + 24576, 0, size, false);
            PlayerSprite.obtain(11, 0, this.posX + 6144, this.posY + 24576, 0, size, false);
            return;
         }

         PlayerSprite.obtain(11, 0, this.posX - 6144, this.posY - 12288, 0, -size, false);
         PlayerSprite.obtain(11, 0, this.posX + 6144, this.posY - 12288, 0, -size, false);
         PlayerSprite.obtain(11, 0, this.posX - 6144, this.posY - 24576, 0, -size, false);
         PlayerSprite.obtain(11, 0, this.posX + 6144, this.posY - 24576, 0, -size, false);
      }

   }

   /**
    * Lines the plane up with the frozen target and fires along the line it faces. chance is the
    * randomInt range, and only a roll under 4 acts. The column test is tried before the row test,
    * so a plane near the target on both axes only uses the first branch.
    */
   private void checkTarget(int chance) {
      boolean[] free = this.probeDirections();
      int col = this.posX >> 10;
      int row = this.posY >> 10;
      // The band is two sprite half sizes either side of the target. With halfWidth 8 and targetX
      // 100, columns 85 to 115 count as aligned.
      int left = this.targetX - (dungeon.halfWidth << 1);
      int right = this.targetX + (dungeon.halfWidth << 1);
      int top = this.targetY - (dungeon.halfHeight << 1);
      int bottom = this.targetY + (dungeon.halfHeight << 1);
      // Counted on every call, so shots from here are always more than 15 calls apart.
      ++this.frames;
      if (col > left && col < right) {
         if (GameUtil.randomInt(chance) < 4) {
            if (this.doneMove) {
               // A vertically shooting plane fires only when the target is in front of it: below
               // when mirrored, above when not.
               if ((row < this.targetY && this.horizontalMirror || row > this.targetY && !this.horizontalMirror) && this.frames > 15) {
                  this.spawnBullets();
                  this.lastTick = GameScreen.timeMillis();
                  this.frames = 0;
                  return;
               }
            } else {
               if (row < this.targetY && free[3]) {
                  this.moveDown();
                  return;
               }

               if (row > this.targetY && free[4]) {
                  this.moveUp();
                  return;
               }
            }
         }
      } else if (row > top && row < bottom && GameUtil.randomInt(chance) < 4) {
         if (this.doneMove) {
            if (col < this.targetX && free[2]) {
               this.moveRight();
               return;
            }

            if (col > this.targetX && free[1]) {
               this.moveLeft();
               return;
            }
         } else if ((col < this.targetX && !this.horizontalMirror || col > this.targetX && this.horizontalMirror) && this.frames > 15) {
            this.spawnBullets();
            this.lastTick = GameScreen.timeMillis();
            this.frames = 0;
            return;
         }
      }

   }

   /**
    * Moves one step of the way toward the target. A plane with doneMove set closes the column gap,
    * and one without it closes the row gap. A plane with doneMove set that is already in the
    * target's column does not move.
    */
   private void chase() {
      boolean[] free = this.probeDirections();
      int col = this.posX >> 10;
      if ((this.posY >> 10) < this.targetY) {
         if (this.doneMove) {
            if (col < this.targetX && free[2]) {
               this.moveRight();
               return;
            }

            if (col > this.targetX && free[1]) {
               this.moveLeft();
               return;
            }
         } else {
            if (free[3]) {
               this.moveDown();
               return;
            }

            if (free[4]) {
               this.moveUp();
               return;
            }
         }
      } else if (this.doneMove) {
         if (col < this.targetX && free[2]) {
            this.moveRight();
            return;
         }

         if (col > this.targetX && free[1]) {
            this.moveLeft();
            return;
         }
      } else {
         if (free[4]) {
            this.moveUp();
            return;
         }

         if (free[3]) {
            this.moveDown();
         }
      }

   }

   /**
    * Roaming loop run while state is 0 to 3: 0 waits out the post-shot cooldown, 1 waits out timer
    * and may fire, 2 stops or wanders and then arms a 3-call wait, 3 turns. Blocks reached during
    * a turn set state 2 again through the update handlers.
    */
   private void decide() {
      int row;
      int roll;
      switch(this.state) {
      case 0:
         if (--this.cooldown < 0) {
            this.state = 3;
         }
         break;
      case 1:
         if (--this.timer >= 0) {
            break;
         }

         if ((roll = GameUtil.randomInt(100)) < 40 && this.isReady()) {
            this.cooldown = 10;
            this.spawnBullets();
            this.lastTick = GameScreen.timeMillis();
            this.state = 0;
         } else {
            this.state = 3;
         }
         break;
      // A randomInt(100) roll under 40 or from 80 up picks a wander frame based on the target row.
      // A roll from 40 to 79 stops the plane on one of two frames.
      case 2:
         roll = GameUtil.randomInt(100);
         row = this.posY >> 10;
         if (roll < 40) {
            if (row >= this.targetY) {
               this.wanderRight();
            } else {
               this.wanderDown();
            }
         } else if (roll < 60) {
            this.snapToGrid(false);
            this.velY = 0;
            this.velX = 0;
            this.setFrame(Integer.MIN_VALUE);
         } else if (roll < 80) {
            this.snapToGrid(false);
            this.velY = 0;
            this.velX = 0;
            this.setFrame(0);
         } else if (row < this.targetY) {
            this.wanderRight();
         } else {
            this.wanderDown();
         }

         this.timer = 3;
         this.state = 1;
         break;
      // Turns, but leaves state at 3, so the plane keeps moving until a block drops it back to
      // state 2.
      case 3:
         if (GameUtil.randomInt(100) < 40) {
            this.faceTarget();
         } else {
            roll = GameUtil.randomInt(100);
            row = this.posY >> 10;
            if (roll < 40) {
               if (row >= this.targetY) {
                  this.moveUp();
               } else {
                  this.moveDown();
               }
            } else if (roll < 60) {
               this.moveLeft();
            } else if (roll < 80) {
               this.moveRight();
            } else if (row < this.targetY) {
               this.moveUp();
            } else {
               this.moveDown();
            }
         }

         this.lastTick = GameScreen.timeMillis();
         break;
      // State 7 and other values not handled above restart the roaming wait with no delay.
      default:
         this.state = 1;
         this.timer = 0;
      }

   }

   // 依次试探四个方向的移动（1 左、2 右、3 下、4 上），取反后表示该方向可走，试探后恢复原状态
   private boolean[] probeDirections() {
      int savedStepX = this.stepX;
      int savedStepY = this.stepY;
      int savedVelX = this.velX;
      int savedVelY = this.velY;
      int savedPosX = this.posX;
      int savedPosY = this.posY;
      // Index 0 is unused, so the indexes match the directions 1 to 4 used elsewhere.
      boolean[] free = new boolean[5];
      this.stepX = -10240;
      this.stepY = 0;
      free[1] = this.tryStepRight();
      this.stepX = 10240;
      this.stepY = 0;
      free[2] = this.tryStepLeft();
      this.stepX = 0;
      this.stepY = -10240;
      free[4] = this.tryRise();
      this.stepX = 0;
      this.stepY = 10240;
      free[3] = this.tryFallDown();
      // Position and velocity are restored because the probe calls may change them, and the caller
      // wants flags only, with no movement.
      this.stepX = savedStepX;
      this.stepY = savedStepY;
      this.velX = savedVelX;
      this.velY = savedVelY;
      this.posX = savedPosX;
      this.posY = savedPosY;
      free[1] = !free[1];
      free[2] = !free[2];
      free[4] = !free[4];
      free[3] = !free[3];
      return free;
   }

   /**
    * Stops the plane and picks frame 1 or 0 from doneMove, combined with the caller's bits.
    */
   private void moveWith(int flags) {
      this.velX = 0;
      this.velY = 0;
      if (this.doneMove) {
         this.setFrame(1 | flags);
      } else {
         this.setFrame(0 | flags);
      }

   }

   /**
    * Does not look at the target. It restarts motion in the direction the plane already faces:
    * down or up when doneMove is set, otherwise left or right, chosen by horizontalMirror.
    */
   private void faceTarget() {
      if (this.doneMove) {
         if (this.horizontalMirror) {
            this.moveDown();
         } else {
            this.moveUp();
         }
      } else if (this.horizontalMirror) {
         this.moveLeft();
      } else {
         this.moveRight();
      }

   }

   /**
    * Stops the plane on frame 1 after snapping on the same axis as the vertical moves. Only the
    * frame changes, not the position.
    */
   private void wanderRight() {
      this.snapToGrid(true);
      this.velX = 0;
      this.velY = 0;
      this.setFrame(1);
   }

   /**
    * Like wanderRight with a different frame, and skipped entirely when checkBuildB() is true.
    */
   private void wanderDown() {
      if (!GameScreen.checkBuildB()) {
         this.snapToGrid(true);
         this.velX = 0;
         this.velY = 0;
         this.setFrame(1073741825);
      }
   }

   /**
    * Horizontal moves snap with false and vertical moves with true. They also clear both
    * acceleration fields so only the fixed speed applies. The frame is set only when orientation
    * differs.
    */
   private void moveLeft() {
      this.snapToGrid(false);
      this.velY = this.accelX = this.accelY = 0;
      if (this.orientation != -2147483646) {
         this.setFrame(-2147483646);
      }
      this.velX = -this.speed;
   }

   private void moveRight() {
      this.snapToGrid(false);
      this.velY = this.accelX = this.accelY = 0;
      if (this.orientation != 2) {
         this.setFrame(2);
      }
      this.velX = this.speed;
   }

   /**
    * Skipped entirely when checkBuildB() is true, leaving the plane's current motion unchanged.
    */
   private void moveUp() {
      if (!GameScreen.checkBuildB()) {
         this.snapToGrid(true);
         this.velX = this.accelX = this.accelY = 0;
         if (this.orientation != 3) {
            this.setFrame(3);
         }
         this.velY = -this.speed;
      }
   }

   private void moveDown() {
      this.snapToGrid(true);
      this.velX = this.accelX = this.accelY = 0;
      if (this.orientation != 1073741827) {
         this.setFrame(1073741827);
      }
      this.velY = this.speed;
   }

   /**
    * Draws nothing itself. Outside checkBuildB and level four, it passes the old and new pixel
    * cells to the player's drawTarget on the first paint and whenever the cell changed, and only
    * while energy is positive.
    */
   public final void paint(Graphics g) {
      if (!GameScreen.checkBuildB()) {
         if (!GameScreen.isLevelFour()) {
            int lastCol = this.prevX >> 10;
            int lastRow = this.prevY >> 10;
            int col = this.posX >> 10;
            int row = this.posY >> 10;
            if (++this.drawCount < 2 || lastCol != col || lastRow != row) {
               if (this.energy > 0) {
                  Hero player = (Hero)scene.getPlayer();
                  player.drawTarget(1, lastCol, lastRow, col, row);
               }
            }
         }
      }
   }

   /**
    * Runs when the tryStepRight probe reports a block during update. On level 0 it bounces the
    * plane rightward. Elsewhere it stops the plane with mode 1.
    */
   protected final void onInit() {
      if (GameScreen.currentLevel == 0) {
         this.setFrame(2);
         this.velX = this.speed;
      } else {
         this.mode = 1;
         this.state = 2;
         this.moveWith(this.handleCommand);
      }
   }

   protected final void onStart() {
      if (GameScreen.currentLevel == 0) {
         this.setFrame(-2147483646);
         this.velX = -this.speed;
      } else {
         this.mode = 2;
         this.state = 2;
         this.moveWith(this.handleCommand);
      }
   }

   /**
    * Called after tryFallDown reports a block. Unlike onInit and onStart, it has no level 0 case.
    */
   protected final void onStop() {
      this.mode = 3;
      this.state = 2;
      this.moveWith(this.handleCommand);
   }

   protected final void onTouch() {
      this.mode = 4;
      this.state = 2;
      this.moveWith(this.handleCommand);
   }

   /**
    * Tile ids this plane treats as acceptable, as used by the base class. Any id outside 1, 2, 4,
    * 5, 6, 9 and 10 returns false.
    */
   protected final boolean acceptsTile(int tile) {
      return tile == 1 || tile == 2 || tile == 6 || tile == 5 || tile == 4 || tile == 9 || tile == 10;
   }

   // Shots of the hero (type 8) reach onContact.
   protected final boolean canCollideWith(Sprite other) {
      return other.identifier == 8;
   }

   /**
    * Acts only on a new contact, judged by hasSerialChanged, and only while energy is positive.
    * Returning true reports that the contact was handled.
    */
   protected final boolean onContact(Sprite other) {
      if (this.hasSerialChanged(other) && this.energy > 0) {
         boolean destroyed = false;
         if (other.identifier == 8) {
            if (this.identifier != 4) {
               destroyed = true;
            } else {
               // Identifier 4 is armoured. Each hit subtracts Hero.getPhase(), and it survives
               // with a small particle until energy reaches zero. For example, energy 3 and phase
               // 1 take three hits.
               this.energy -= Hero.getPhase();
               if (this.energy > 0) {
                  this.spawnParticle(1, this.posX + this.stepX, this.posY + this.stepY, false);
                  return true;
               }

               destroyed = true;
            }
         }

         if (destroyed) {
            this.release();
            this.notifyMoved();
            int flash;
            // kind doubles as the flash type, and only values under 17 are passed on.
            if ((flash = this.kind) < 17) {
               this.spawnFlash(flash, this.posX, this.posY);
            }

            Hero player = (Hero)scene.getPlayer();
            player.addScore(100);
            Sprite self = this;
            // The loop runs extra plus one times. Each pass spawns hit type 2 on a randomInt(4)
            // roll of 0, otherwise type 0.
            int extra = GameUtil.randomInt(3);

            for(int n = 0; n <= extra; ++n) {
               int roll = GameUtil.randomInt(4);
               if (roll == 0) {
                  spawnHit(2, self.posX, self.posY);
               } else {
                  spawnHit(0, self.posX, self.posY);
               }
            }

            this.spawnParticle(0, this.posX + this.stepX, this.posY + this.stepY, false);
            player.flashEnergy();
            scene.onEnemyKilled();
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Sends the old cell with -1, -1 as the new one, so the player clears this plane's marker when
    * it is removed.
    */
   private void notifyMoved() {
      if (!GameScreen.isLevelFour()) {
         int lastCol = this.prevX >> 10;
         int lastRow = this.prevY >> 10;
         Hero player = (Hero)scene.getPlayer();
         player.drawTarget(1, lastCol, lastRow, -1, -1);
      }
   }

   /**
    * Places a reused plane at pixel column x and row y (note that y comes before x), facing into
    * the map from whichever edge the spawn point is past. It then starts the entry run in state 5.
    * behavior packs pattern in its tens digit and variant2 in its units digit.
    */
   public final void spawnAt(int id, int y, int x, int kind, int behavior) {
      this.applyState();
      int frame = 0;
      int left = x - dungeon.halfWidth;
      int right = x + dungeon.halfWidth;
      int top = y - dungeon.halfHeight;
      int bottom = y + dungeon.halfHeight;
      int width = dungeon.getPixelWidth();
      int height = dungeon.getPixelHeight();
      // 根据出生点越出的地图边决定入场方向
      if (left > 0 && top > 0) {
         // For a point that is past the right or bottom edge, the larger overflow decides. Right
         // 20 past against bottom 5 past enters moving left. When no edge is crossed, frame 0 is
         // used and attackDir keeps its earlier value.
         if (right >= width || bottom >= height) {
            if (right - width > bottom - height) {
               frame = -2147483646;
               this.attackDir = 3;
            } else {
               frame = 3;
               this.attackDir = 4;
            }
         }
      } else if (left < top) {
         frame = 2;
         this.attackDir = 1;
      } else {
         frame = 1073741827;
         this.attackDir = 2;
      }

      // From here on, the pixel coordinates are turned into the 10-bit fixed point used by posX
      // and posY.
      x <<= 10;
      y <<= 10;
      this.kind = kind;
      this.lastTick = GameScreen.timeMillis();
      this.reset();
      this.posX = x;
      this.posY = y;
      this.velX = 0;
      this.velY = 0;
      this.setFrame(frame);
      if (BattleScene.units[1] != null) {
         this.targetX = BattleScene.units[1].posX >> 10;
         this.targetY = BattleScene.units[1].posY >> 10;
      } else {
         this.targetX = this.targetY = -1;
      }

      if (this.targetX > 0 && this.targetY > 0) {
         this.minY = this.targetY - 100;
         this.maxY = this.targetY + 100;
      }

      this.frames = 0;
      this.counter = 0;
      // behavior 11 gives pattern 1 and variant2 1, and 20 gives pattern 2 and variant2 0.
      this.pattern = behavior / 10;
      this.variant2 = behavior % 10;
      this.mode = 1;
      this.state = 5;
      this.drawCount = 0;
      // Starts the entry motion at once, so the first update already moves the plane.
      switch(this.attackDir) {
      case 1:
         this.moveRight();
         break;
      case 2:
         this.moveDown();
         break;
      case 3:
         this.moveLeft();
         break;
      case 4:
         this.moveUp();
      }

      this.drawCount = 0;
   }

   /**
    * side 0 to 3 maps to mode 1 to 4. A plane hit while entering (state 5) moves to state 6 to
    * resume. A plane already in 6 stays there. Any other state begins the pause in state 7 after
    * stopping.
    */
   protected final void onBlocked(int side) {
      switch(side) {
      case 0:
         this.mode = 1;
         break;
      case 1:
         this.mode = 2;
         break;
      case 2:
         this.mode = 3;
         break;
      case 3:
         this.mode = 4;
      }

      this.moveWith(this.handleCommand);
      if (this.state == 5) {
         this.state = 6;
      } else if (this.state != 6) {
         // A stun of 5 calls and a fresh fire clock are set only when the entry block was not
         // flagged. Otherwise the older values stay.
         if (!this.blocked) {
            this.stunTimer = 5;
            this.lastTick = GameScreen.timeMillis();
         }

         this.state = 7;
      }

   }
}
