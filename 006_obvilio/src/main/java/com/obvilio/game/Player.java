/*
 * Controls the player actor: movement from key state, firing, damage and lives, timed item
 * effects, and a HUD with a tile minimap. Progress lives in static fields (score, lives, ammo,
 * upgrade levels) so it survives level restarts, and it is read from and written to numbered
 * settings through GameUtil. Each game step runs update() for physics, teleport zones and hazard
 * tiles, then tick() for effect expiry, animation-driven shots, input and the death action. The
 * three upgrade levels pick the sprite tier in updateFrames and index Actor.stats for ammo, fire
 * delay and speed. createBuffer must run before load(), because load() paints the static minimap
 * image.
 */
package com.obvilio.game;

import com.obvilio.engine.GameScreen;
import com.obvilio.engine.GameUtil;
import com.obvilio.engine.ImageBank;
import com.obvilio.engine.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player extends Actor
{
  /**
   * Radius of the red ring drawn in paint while flashing is set; it shrinks by 2 per paint from 24
   * and is then reset to 24.
   */
  private int ringRadius;
  private boolean facingUp;
  /**
   * Counts updates since a type-15 contact; recoiling stays set until this reaches 20, and while
   * it is set further type-15 contacts are ignored.
   */
  private int recoilTimer;
  private boolean recoiling;
  private boolean attacking;
  private int attackTick;
  public boolean firing;
  private boolean invulnerable;
  /**
   * Six action ids for the current sprite set. updateFrames fills them from the upgrade tier, and
   * triggerEffect swaps in the sets 6..11 or 18..23.
   */
  private int idleFrame;
  private int upFrame;
  private int leftFrame;
  private int rightFrame;
  private int attackFrame;
  private int hurtFrame;
  /**
   * Step counter for the outward projectile burst in update(); it runs from 0, and the burst stops
   * once it passes 5.
   */
  private int invulnerableFrames;
  /**
   * Tier frames stored when a shield or rage effect starts, and put back when that effect expires
   * in tick().
   */
  private int savedIdleFrame;
  private int savedUpFrame;
  private int savedLeftFrame;
  private int savedRightFrame;
  private int savedAttackFrame;
  private int savedHurtFrame;
  private boolean teleporting;
  public boolean flashing;
  private int prevX;
  private int prevY;
  /**
   * Decremented every tick; fireSpread sets it to 10, and while the shield frames are active a
   * positive value blocks the attack key.
   */
  private int moveTimer;
  /**
   * Levels for ammo capacity, weapon and speed, each kept at 0..4 by incrementUpgrade and used as
   * a column index into Actor.stats.
   */
  public static int[] upgradeLevels = new int[3];
  public static int score;
  /**
   * Spare lives; the value may drop to -1, and a negative value ends the mission.
   */
  public static int lives;
  /**
   * Decremented every tick and set to 10 after a type-17 hit, so further type-17 contacts are
   * ignored for ten ticks.
   */
  private static int hitCooldown;
  public static int savedSlot;
  private static int phase;
  private static int moveSpeed;
  /**
   * Works as hit points: damage subtracts from it, and a value of 0 or less stops input and costs
   * a life.
   */
  public static int ammo;
  /**
   * Set to 4 by each movement key and counted down on tile 3 after release, so the player slides a
   * few ticks before stopping.
   */
  private int stuckCounter;
  /**
   * Offscreen minimap with one pixel per map tile. It is shared by all instances and replaced by
   * createBuffer.
   */
  private static Image bufferImage;
  private static Graphics bufferGraphics;
  private static int bufferWidth;
  private static int bufferHeight;
  /**
   * One slot per item type 0..16: -1 means inactive and 1 means active since effectStart[k] in
   * milliseconds.
   */
  private int[] effectActive;
  private long[] effectStart;
  private boolean shieldActive;
  private boolean rageActive;
  public boolean freezeActive;
  public boolean stunned;
  public boolean magnetActive;
  public boolean hasteActive;
  public boolean bombActive;
  /**
   * HUD flash countdowns, each decremented on every paint. damageFlash drives the score digits,
   * lifeFlash the lives count, and scoreFlash the remaining counters.
   */
  private int damageFlash;
  private int lifeFlash;
  private int scoreFlash;
  public boolean showMessage;
  public String message;

  /**
   * Raises one upgrade level by 1 but never past 4. For example, a level of 4 stays 4 because 4 +
   * 1 is not below 5.
   */
  private static void incrementUpgrade(int index) {
    if (upgradeLevels[index] + 1 < 5) {
      upgradeLevels[index]++;
    }
  }

  public static int getPhase() {
    return phase;
  }

  /**
   * Restores the saved slot, lives, score and the three levels, then derives ammo and speed from
   * the loaded levels; the derivation must come after the levels are read.
   */
  public static void loadProgress() {
    Player.savedSlot = GameUtil.readSetting(11);
    Player.lives = GameUtil.readSetting(5);
    Player.score = GameUtil.readSetting(6);
    Player.upgradeLevels[0] = GameUtil.readSetting(2);
    Player.upgradeLevels[1] = GameUtil.readSetting(3);
    Player.upgradeLevels[2] = GameUtil.readSetting(4);
    Player.ammo = Actor.stats[0][Player.upgradeLevels[0]];
    Player.moveSpeed = Actor.stats[2][Player.upgradeLevels[2]];
  }

  /**
   * Writes the same setting keys that loadProgress reads. It does not commit; resetSlot calls
   * GameUtil.commit after it.
   */
  public static void saveProgress() {
    GameUtil.writeSetting(2, Player.upgradeLevels[0]);
    GameUtil.writeSetting(3, Player.upgradeLevels[1]);
    GameUtil.writeSetting(4, Player.upgradeLevels[2]);
    GameUtil.writeSetting(5, Player.lives);
    GameUtil.writeSetting(6, Player.score);
    GameUtil.writeSetting(11, Player.savedSlot);
  }

  /**
   * Starts over: it clears setting keys 0, 10 and 11, takes the levels from upgrade slot 0, sets
   * score to 0 and lives to 3, refills ammo, then saves and commits.
   */
  public static void resetSlot(int slot) {
    Player.savedSlot = 0;
    GameUtil.writeSetting(0, 0);
    GameUtil.writeSetting(10, 0);
    GameUtil.writeSetting(11, 0);
    int[] upgrades = Actor.loadUpgrades(0);
    Player.upgradeLevels[0] = upgrades[0];
    Player.upgradeLevels[1] = upgrades[1];
    Player.upgradeLevels[2] = upgrades[2];
    Player.score = 0;
    Player.lives = 3;
    Player.ammo = Actor.stats[0][Player.upgradeLevels[0]];
    Player.moveSpeed = Actor.stats[2][Player.upgradeLevels[2]];
    saveProgress();
    GameUtil.commit();
  }

  /**
   * Reloads the levels for savedSlot and refills ammo to the stats maximum. It then marks every
   * effect inactive and clears the effect flags. Because updateFrames(false) never returns early,
   * any shield or rage sprite set is replaced by the tier set.
   */
  public final void startLevel() {
    int[] upgrades = Actor.loadUpgrades(Player.savedSlot);
    Player.upgradeLevels[0] = upgrades[0];
    Player.upgradeLevels[1] = upgrades[1];
    Player.upgradeLevels[2] = upgrades[2];
    Player.ammo = Actor.stats[0][Player.upgradeLevels[0]];
    Player.moveSpeed = Actor.stats[2][Player.upgradeLevels[2]];
    Player.phase = 1;
    this.moveTimer = 0;
    this.firing = false;
    for (int k = 0; k < this.effectActive.length; k++) {
      this.effectActive[k] = -1;
    }
    this.showMessage = false;
    this.shieldActive = false;
    this.rageActive = false;
    this.freezeActive = false;
    this.stunned = false;
    this.bombActive = false;
    this.magnetActive = false;
    this.hasteActive = false;
    this.attacking = false;
    this.invulnerable = false;
    this.invulnerableFrames = 0;
    this.firing = false;
    updateFrames(false);
  }

  /**
   * Recomputes speed but passes keepAttack true, so a running shield or rage sprite set survives.
   * Setting attacking starts the four-effect burst handled at the end of tick().
   */
  public final void resume() {
    Player.moveSpeed = Actor.stats[2][Player.upgradeLevels[2]];
    Player.phase = 1;
    updateFrames(true);
    this.attacking = true;
    this.attackTick = 0;
  }

  /**
   * Both effect arrays hold 17 entries, one for each item type handled in triggerEffect.
   */
  public Player(int id, ResourceLoader loader) {
    super(id, loader);
    this.ringRadius = 24;
    this.effectActive = new int[17];
    this.effectStart = new long[17];
    this.moveTimer = 0;
    this.facingUp = true;
  }

  /**
   * After the base load it rebuilds the whole minimap. The buffer is first filled with the default
   * colour, then each buffer pixel (x, y) samples the map at pixel (x*tileWidth, y*tileHeight).
   * bufferGraphics is static and must already be created by createBuffer.
   */
  public final boolean load(byte[] data) {
    super.load(data);
    this.firing = false;
    this.facingUp = true;
    updateFrames(false);
    Player.phase = 1;
    this.moveTimer = 0;
    Player.bufferGraphics.setColor(1335);
    Player.bufferGraphics.fillRect(0, 0, Player.bufferWidth, Player.bufferHeight);
    for (int y = 0; y < Player.bufferHeight; y++) {
      for (int x = 0; x < Player.bufferWidth; x++) {
        int color = this.tileColor(x * this.map.tileWidth, y * this.map.tileHeight);
        if (color != 0) {
          Player.bufferGraphics.setColor(color);
          Player.bufferGraphics.fillRect(x, y, 1, 1);
        }
      }
    }
    this.attacking = false;
    return true;
  }

  /**
   * Chooses the sprite tier from the sum of the three levels plus 3. Below 9 it uses frames 0..5,
   * below 12 frames 25..30, below 15 frames 31..36, otherwise 12..17. For example, levels {2,2,2}
   * give 9 and frames 25..30, and all levels at 4 give 15 and frames 12..17. With keepAttack set,
   * actions 6..11 (shield) and 18..23 (rage) are left untouched.
   */
  private void updateFrames(boolean keepAttack) {
    if (keepAttack) {
      if (this.action >= 6 && this.action <= 11) {
        return;
      }
      if (this.action >= 18 && this.action <= 23) {
        return;
      }
    }
    int total = Player.upgradeLevels[0] + Player.upgradeLevels[1] + Player.upgradeLevels[2] + 3;
    if (total < 9) {
      this.idleFrame = 0;
      this.upFrame = 1;
      this.leftFrame = 2;
      this.rightFrame = 3;
      this.attackFrame = 4;
      this.hurtFrame = 5;
    }
    else if (total < 12) {
      this.idleFrame = 25;
      this.upFrame = 26;
      this.leftFrame = 27;
      this.rightFrame = 28;
      this.attackFrame = 29;
      this.hurtFrame = 30;
    }
    else if (total < 15) {
      this.idleFrame = 31;
      this.upFrame = 32;
      this.leftFrame = 33;
      this.rightFrame = 34;
      this.attackFrame = 35;
      this.hurtFrame = 36;
    }
    else {
      this.idleFrame = 12;
      this.upFrame = 13;
      this.leftFrame = 14;
      this.rightFrame = 15;
      this.attackFrame = 16;
      this.hurtFrame = 17;
    }
    if (this.facingUp) {
      setAction(this.upFrame | this.flags);
    }
    else {
      setAction(this.idleFrame | this.flags);
    }
  }

  public final void update() {
    // Stores the position before moving so paint can erase the old minimap marker.
    this.prevX = this.posX;
    this.prevY = this.posY;
    updateMovement();
    this.velX = this.nextVelX;
    this.velY = this.nextVelY;
    this.nextVelX = this.nextVelX;
    this.nextVelY = this.nextVelY;
    if (this.nextVelY <= 0) {
      if (this.nextVelY < 0) {}
    }
    if (canMoveLeft()) {
      startFlankLeft();
    }
    else if (canMoveRight()) {
      startFlankRight();
    }
    if (canMoveUp()) {
      startFlankUp();
    }
    else if (canMoveDown()) {
      startFlankDown();
    }
    boolean teleported = false;
    int[] counter = new int[1];
    // The player enters a type-20 actor when its fixed-point position lies inside that actor's
    // bounds, which are shifted by 10 to match. That actor, cast to Bullet, rewrites the motion
    // array, and the player takes position and velocity from the first four entries. Only the
    // first matching actor is used.
    Actor[] actors = this.stage.getVisibleActors(counter);
    // only the first counter[0] entries are valid; positions are fixed-point (<< 10)
    for (int k = 0; k < counter[0]; k++) {
      Actor actor = actors[k];
      if (actor != null && actor.type == 20) {
        int actorX = actor.posX;
        int left = actor.boundMinX << 10;
        if (this.posX >= actorX + left) {
          actorX = actor.posX;
          left = actor.boundMaxX << 10;
          if (this.posX <= actorX + left) {
            actorX = actor.posY;
            left = actor.boundMinY << 10;
            if (this.posY >= actorX + left) {
              actorX = actor.posY;
              left = actor.boundMaxY << 10;
              if (this.posY <= actorX + left) {
                teleported = true;
                int[] motion = new int[] { this.posX, this.posY, this.velX, this.velY, this.nextVelX, this.nextVelY, 0, 0 };
                this.teleporting = true;
                Bullet trigger2 = (Bullet)actor;
                trigger2.writeMotion(motion);
                this.posX = motion[0];
                this.posY = motion[1];
                this.velX = motion[2];
                this.velY = motion[3];
                break;
              }
            }
          }
        }
      }
    }
    // A teleport this step suppresses the hazard check below and skips alignFrames in tick().
    this.teleporting = teleported;
    // Entering tile 4 stops the player and starts action 24, whose end costs a life in tick(). The
    // action != 24 test keeps the hazard from restarting that action on every step.
    if (!this.teleporting && this.action != 24 && this.map.getTile(this.posX >> 10, this.posY >> 10) == 4) {
      this.nextVelX = 0;
      this.nextVelY = 0;
      setAction(24 | this.flags);
      this.hitTimer = 16;
    }
    // Tiles are resolved before velocity is added, so the position moves by the velocity after any
    // tile changes.
    resolveTiles();
    this.posX += this.velX;
    this.posY += this.velY;
    if (this.recoiling) {
      if (this.recoilTimer >= 20) {
        this.recoiling = false;
      }
      else {
        this.recoilTimer++;
      }
    }
    // While rage and invulnerable are both set, each update spawns one projectile further out
    // along the facing axis, at 12 units (12288 >> 10) times (step + 1). Steps 0..5 give six
    // spawns, from 12 to 72 units, before invulnerable is cleared.
    if (this.rageActive && this.invulnerable) {
      if (!this.facingUp) {
        if (this.facingLeft) {
          Projectile.spawn(8, 6, this.posX - 12288 - 12288 * this.invulnerableFrames, this.posY, 0, 0, false);
        }
        else {
          Projectile.spawn(8, 6, this.posX + 12288 + 12288 * this.invulnerableFrames, this.posY, 0, 0, false);
        }
      }
      else if (this.facingLeft) {
        Projectile.spawn(8, 6, this.posX, this.posY + 12288 + 12288 * this.invulnerableFrames, 0, 0, false);
      }
      else {
        Projectile.spawn(8, 6, this.posX, this.posY - 12288 - 12288 * this.invulnerableFrames, 0, 0, false);
      }
      this.invulnerableFrames++;
      if (this.invulnerableFrames > 5) {
        this.invulnerable = false;
      }
    }
    // While firing is set, each update picks a point on a 10-by-10 grid of the current view. For
    // example, xFactor 5 gives the horizontal centre. A random choice of 0 spawns actor kind 1,
    // and a choice of 1 spawns kind 0.
    if (this.firing) {
      int xFactor = GameUtil.randomInt(10);
      int yFactor = GameUtil.randomInt(10);
      int type = GameUtil.randomInt(2);
      int actorX = GameScreen.cameraX + this.engine.viewWidth * xFactor / 10;
      int actorY = GameScreen.cameraY + this.engine.viewHeight * yFactor / 10;
      if (type == 0) {
        spawnActor(1, actorX, actorY, false);
      }
      else if (type == 1) {
        spawnActor(0, actorX, actorY, false);
      }
    }
  }

  public final void tick() {
    this.moveTimer--;
    Player.hitCooldown--;
    // With no ammo or no lives left, input and effects are skipped: the player is held still and
    // its animation advances on every fourth frame.
    if ((Player.lives < 0) || (Player.ammo <= 0)) {
      this.nextVelY = 0;
      this.nextVelX = 0;
      if (this.engine.frameCount % 4 == 0) {
        stepAnimation(1);
      }
      return;
    }
    for (int k = 0; k < this.effectActive.length; k++) {
      if (this.effectActive[k] >= 0) {
        long start = this.effectStart[k];
        // An effect expires once its whole elapsed seconds reach the item's duration. Shield and
        // rage restore the saved tier frames, and the other cases clear their flag. Items without
        // a case here (6, 7, 8 and 10..16) only lose their active mark, so firing stays set until
        // startLevel or load.
        if ((System.currentTimeMillis() - start) / 1000L >= GameScreen2.itemDurations[k]) {
          this.effectActive[k] = -1;
          switch (k) {
            case 0:
              this.shieldActive = false;
              this.idleFrame = this.savedIdleFrame;
              this.upFrame = this.savedUpFrame;
              this.leftFrame = this.savedLeftFrame;
              this.rightFrame = this.savedRightFrame;
              this.attackFrame = this.savedAttackFrame;
              this.hurtFrame = this.savedHurtFrame;
              this.setFrame(this.flags);
              break;
            case 1:
              this.rageActive = false;
              this.idleFrame = this.savedIdleFrame;
              this.upFrame = this.savedUpFrame;
              this.leftFrame = this.savedLeftFrame;
              this.rightFrame = this.savedRightFrame;
              this.attackFrame = this.savedAttackFrame;
              this.hurtFrame = this.savedHurtFrame;
              this.setFrame(this.flags);
              break;
            case 2:
              this.freezeActive = false;
              break;
            case 3:
              this.stunned = false;
              break;
            case 4:
              this.magnetActive = false;
              break;
            case 5:
              this.hasteActive = false;
              break;
            // Writes twelve setTile calls around actors[1] at offsets of ±9 and ±6 tiles, with a
            // last argument of 9.
            case 9:
              this.bombActive = false;
              int bombTileX = GameStage.actors[1].posX >> 10;
              int bombTileY = GameStage.actors[1].posY >> 10;
              this.map.setTile(bombTileX - 9, bombTileY - 9, 0, 9);
              this.map.setTile(bombTileX - 6, bombTileY - 9, 1, 9);
              this.map.setTile(bombTileX + 6, bombTileY - 9, 1, 9);
              this.map.setTile(bombTileX + 9, bombTileY - 9, 2, 9);
              this.map.setTile(bombTileX - 9, bombTileY - 6, 6, 9);
              this.map.setTile(bombTileX - 9, bombTileY + 6, 6, 9);
              this.map.setTile(bombTileX + 9, bombTileY - 6, 7, 9);
              this.map.setTile(bombTileX + 9, bombTileY + 6, 7, 9);
              this.map.setTile(bombTileX - 9, bombTileY + 9, 3, 9);
              this.map.setTile(bombTileX - 6, bombTileY + 9, 4, 9);
              this.map.setTile(bombTileX + 6, bombTileY + 9, 4, 9);
              this.map.setTile(bombTileX + 9, bombTileY + 9, 5, 9);
              break;
          }
          // Runs with keepAttack, so the sprite sets of effects that are still running are kept.
          // After a shield or rage expiry, setFrame has already moved the action out of 6..11 and
          // 18..23, so the tier is recomputed.
          updateFrames(true);
        }
      }
    }
    // Cases 4/5, 29/30, 35/36 and 16/17 are the attack and hurt actions of the four tiers, and
    // they fire a single shot. A shot fires at subState 2 and again when the animation ends if the
    // fire delay is positive. For example, a stats value of 250 gives a delay of 2, while anything
    // below 100 gives 0 and no end shot. Shield actions 10/11 fire the four-way spread instead.
    switch (this.action) {
      case 4:
      case 5:
      case 16:
      case 17:
      case 29:
      case 30:
      case 35:
      case 36:
        int delay = getFireDelay();
        if (isAnimDone()) {
          if (delay > 0) {
            fireShot();
          }
          setFrame(this.flags);
        }
        else if ((this.subState > 1) && (this.subState < 3)) {
          fireShot();
        }
        break;
      case 10:
      case 11:
        if (isAnimDone()) {
          if (getFireDelay() > 0) {
            fireSpread();
          }
          setFrame(this.flags);
        }
        else if ((this.subState > 1) && (this.subState < 3)) {
          fireSpread();
          this.moveTimer = 10;
        }
        break;
      // When the hazard animation ends, the player loses a life and then either fails the mission
      // or restarts the level 30 units (30720 >> 10) to the left of actors[1].
      case 24:
        if (!this.stage.missionReady && isAnimDone()) {
          addLife(-1);
          if (Player.lives < 0) {
            this.stage.missionFailed();
          }
          else {
            startLevel();
            teleportTo(GameStage.actors[1].posX - 30720, GameStage.actors[1].posY);
          }
        }
        break;
    }
    // Keys are ignored only during actions 4, 5, 10, 11 and 24.
    boolean efColumn = (this.action == 4 ? true : this.action == 5) || (this.action == 10) || (this.action == 11) || (this.action == 24);
    if (!efColumn) {
      int hold = this.engine.getKeyState();
      switch (hold) {
        // Each direction key sets facingUp, clears the other axis and the last velocities, and
        // sets the action and velocity only when the action or flags differ. Holding a key
        // therefore keeps one animation running instead of restarting it. Key 8 moves +Y and key 4
        // moves -Y, using rightFrame; key 2 moves +X and key 1 moves -X, using leftFrame.
        case 8:
          this.facingUp = true;
          this.nextVelX = 0;
          this.lastVelY = 0;
          this.lastVelX = 0;
          if (!this.teleporting) {
            alignFrames(true);
          }
          if ((this.action != this.rightFrame) || (this.flags != 0x40000000)) {
            setAction(0x40000000 | this.rightFrame);
            this.nextVelY = moveSpeed;
          }
          this.stuckCounter = 4;
          break;
        case 4:
          this.facingUp = true;
          this.nextVelX = 0;
          this.lastVelY = 0;
          this.lastVelX = 0;
          if (!this.teleporting) {
            alignFrames(true);
          }
          if ((this.action != this.rightFrame) || (this.flags != 0)) {
            setAction(this.rightFrame);
            this.nextVelY = (-moveSpeed);
          }
          this.stuckCounter = 4;
          break;
        case 2:
          this.facingUp = false;
          this.nextVelY = 0;
          this.lastVelY = 0;
          this.lastVelX = 0;
          if (!this.teleporting) {
            alignFrames(false);
          }
          if ((this.action != this.leftFrame) || (this.flags != 0)) {
            setAction(this.leftFrame);
            this.nextVelX = moveSpeed;
          }
          this.stuckCounter = 4;
          break;
        case 1:
          this.facingUp = false;
          this.nextVelY = 0;
          this.lastVelY = 0;
          this.lastVelX = 0;
          if (!this.teleporting) {
            alignFrames(false);
          }
          if ((this.action != this.leftFrame) || (this.flags != Integer.MIN_VALUE)) {
            setAction(0x80000000 | this.leftFrame);
            this.nextVelX = (-moveSpeed);
          }
          this.stuckCounter = 4;
          break;
        case 16:
          // The attack key is blocked only while the shield frames (attack 10, hurt 11) are in use
          // and moveTimer is still positive after a spread.
          boolean atkMax = (this.attackFrame == 10) && (this.hurtFrame == 11);
          int timerE = atkMax ? this.moveTimer > 0 ? 1 : 0 : 0;
          if (timerE == 0) {
            attackIfReady();
          }
          break;
        default:
          // With no direction key held, a player on tile 3 keeps moving. Starting from
          // stuckCounter 4, the post-decrement test first succeeds at -1, so the sixth idle tick
          // stops the player. Elsewhere, a walking animation that has finished stops the player.
          int tt = this.map.getTile(this.posX >> 10, this.posY >> 10);
          if (tt == 3) {
            if (this.stuckCounter-- < 0) {
              setFrame(this.flags);
            }
          }
          else if (((this.action == this.leftFrame) || (this.action == this.rightFrame) || (this.action == 22) || (this.action == 23)) && (isAnimDone())) {
            setFrame(this.flags);
          }
          break;
      }
    }
    // Shows the shop hint on every tick while the score is at least 1000 and setting 10 is still
    // 0.
    if ((Player.score >= 1000) && (GameUtil.readSetting(10) == 0)) {
      this.stage.showShopHint();
    }
    // attackTick is tested before it is incremented, so the values 0, 4, 8 and 12 each spawn one
    // effect at the next position. The burst then ends at 13, giving four effects in all.
    if (this.attacking) {
      if (this.attackTick++ % 4 == 0) {
        if (this.facingUp) {
          if (this.facingLeft) {
            spawnEffect(10 | this.flags, this.posX + this.velX, this.posY + this.velY);
          }
          else {
            spawnEffect(10, this.posX + this.velX, this.posY + this.velY);
          }
        }
        else if (this.facingLeft) {
          spawnEffect(9 | this.flags, this.posX + this.velX, this.posY + this.velY);
        }
        else {
          spawnEffect(9, this.posX + this.velX, this.posY + this.velY);
        }
      }
      if (this.attackTick > 12) {
        this.attacking = false;
      }
    }
  }

  /**
   * Maps the weapon level to a projectile kind. Levels 0 and 1 give 0 and level 2 gives 1; levels
   * 3 and 4 give 3 or 5 on the vertical axis and 2 or 4 on the horizontal.
   */
  private int getWeaponType() {
    int type = 0;
    switch (Player.upgradeLevels[1]) {
      case 2:
        type = 1;
        break;
      case 3:
        if (this.facingUp) {
          type = 3;
        }
        else {
          type = 2;
        }
        break;
      case 4:
        if (this.facingUp) {
          type = 5;
        }
        else {
          type = 4;
        }
        break;
    }
    return type;
  }

  /**
   * Same mapping as getWeaponType, but the axis is passed in so fireSpread can pick a kind for
   * each direction.
   */
  private int getWeaponTypeFor(boolean up) {
    int type = 0;
    switch (Player.upgradeLevels[1]) {
      case 2:
        type = 1;
        break;
      case 3:
        if (up) {
          type = 3;
        }
        else {
          type = 2;
        }
        break;
      case 4:
        if (up) {
          type = 5;
        }
        else {
          type = 4;
        }
        break;
    }
    return type;
  }

  /**
   * Spawns one projectile 9 units to the side (9216 >> 10) or 10 units along Y (10240 >> 10) from
   * the player, moving along the facing axis. Shots going -X carry the 0x80000000 flag and shots
   * going +Y carry 0x40000000.
   */
  private void fireShot() {
    int speed = projectileSpeed();
    boolean piercing = isMaxWeapon();
    if (!this.facingUp) {
      if (this.facingLeft) {
        Projectile.spawn(8, getWeaponType() | 0x80000000, this.posX - 9216, this.posY, -speed, 0, piercing);
      }
      else {
        Projectile.spawn(8, getWeaponType(), this.posX + 9216, this.posY, speed, 0, piercing);
      }
    }
    else if (this.facingLeft) {
      Projectile.spawn(8, getWeaponType() | 0x40000000, this.posX, this.posY + 10240, 0, speed, piercing);
    }
    else {
      Projectile.spawn(8, getWeaponType(), this.posX, this.posY - 10240, 0, -speed, piercing);
    }
  }

  /**
   * Fires the four single-shot directions at once, with the same offsets and flags as fireShot.
   */
  private void fireSpread() {
    int speed = projectileSpeed();
    boolean piercing = isMaxWeapon();
    Projectile.spawn(8, 0x80000000 | getWeaponTypeFor(false), this.posX - 9216, this.posY, -speed, 0, piercing);
    Projectile.spawn(8, getWeaponTypeFor(false), this.posX + 9216, this.posY, speed, 0, piercing);
    Projectile.spawn(8, 0x40000000 | getWeaponTypeFor(true), this.posX, this.posY + 10240, 0, speed, piercing);
    Projectile.spawn(8, getWeaponTypeFor(true), this.posX, this.posY - 10240, 0, -speed, piercing);
  }

  /**
   * Integer division by 100 turns the stats value for the weapon level into a count.
   */
  private int getFireDelay() {
    int delay = Actor.stats[1][Player.upgradeLevels[1]];
    return delay / 100;
  }

  private boolean isMaxWeapon() {
    return (Player.upgradeLevels[1] == 4);
  }

  /**
   * Blocked while the rage burst from update() is under way. Otherwise an idle or leftFrame action
   * switches to the attack action and an up or rightFrame action switches to the hurt action. In
   * the rage set these are 22 and 23, which start the burst.
   */
  private void attackIfReady() {
    if ((this.rageActive) && (this.invulnerable) && (this.invulnerableFrames < 5)) {
      return;
    }
    if ((this.action == this.idleFrame) || (this.action == this.leftFrame)) {
      setAction(this.attackFrame | this.flags);
    }
    else if ((this.action == this.upFrame) || (this.action == this.rightFrame)) {
      setAction(this.hurtFrame | this.flags);
    }
    if ((this.action == 22) || (this.action == 23)) {
      this.invulnerable = true;
      this.invulnerableFrames = 0;
    }
  }

  /**
   * Stops all motion and returns to the up or idle frame of the current set, depending on the
   * facing axis.
   */
  private void setFrame(int newFlags) {
    this.nextVelX = 0;
    this.nextVelY = 0;
    if (this.facingUp) {
      setAction(this.upFrame | newFlags);
    }
    else {
      setAction(this.idleFrame | newFlags);
    }
  }

  /**
   * Draws the HUD inside a 128x160 clip. Each flash counter is post-decremented on every paint, so
   * setting it to 6 makes the next six paints use the alternate parameter 34 on even frames. The
   * counter then keeps falling below zero.
   */
  public final void paint(Graphics g, Actor ground) {
    int phase = this.engine.frameCount;
    g.setClip(0, 0, 128, 160);
    if (this.showMessage == true) {
      g.setColor(9032420);
      g.drawString(this.message, 30, 128, 36);
    }
    ImageBank hud = GameStage.weaponImages;
    hud.drawFrame(g, 0, 0, 1);
    hud.drawFrame(g, 34, 144, 0);
    // 4*(phase%8)/4 equals phase%8, so this frame moves up by 0..7 pixels in an eight-frame cycle.
    hud.drawFrame(g, 5, 124 - hud.getWidth(24) - 4 * (phase % 8) / 4, 24);
    if ((this.lifeFlash-- <= 0) || (this.engine.frameCount % 2 != 0)) {
      GameUtil.drawSprite(g, hud, 1, 14, 66, 146, Player.lives);
    }
    else {
      GameUtil.drawSprite(g, hud, 1, 34, 66, 146, Player.lives);
    }
    hud.drawFrame(g, 25, 2, 26);
    if ((this.scoreFlash-- <= 0) || (this.engine.frameCount % 2 != 0)) {
      GameUtil.drawSprite(g, hud, 2, 14, 14, 3, this.stage.remaining);
      GameUtil.drawSprite(g, hud, 2, 14, 30, 3, this.stage.remaining + GameStage.killCount);
    }
    else {
      GameUtil.drawSprite(g, hud, 2, 34, 14, 3, this.stage.remaining);
      GameUtil.drawSprite(g, hud, 2, 34, 30, 3, this.stage.remaining + GameStage.killCount);
    }
    if ((this.damageFlash-- <= 0) || (this.engine.frameCount % 2 != 0)) {
      GameUtil.drawSprite(g, hud, 5, 14, 98, 3, Player.score);
    }
    else {
      GameUtil.drawSprite(g, hud, 5, 34, 98, 3, Player.score);
    }
    hud.drawFrame(g, 0, 160 - hud.getWidth(33), 33);
    // Redraws the tile under the previous position, which erases the old marker, then draws the
    // current marker.
    drawMarker(0, this.prevX >> 10, this.prevY >> 10, this.posX >> 10, this.posY >> 10);
    g.setClip(0, 0, 128, 160);
    g.drawImage(Player.bufferImage, 2, 128, 20);
    if (this.flashing) {
      int dx = (GameStage.actors[1].posX >> 10) / this.map.tileWidth;
      int dy = (GameStage.actors[1].posY >> 10) / this.map.tileHeight;
      g.setColor(16711680);
      // The ring is centred on actors[1]'s minimap cell and shrinks by 2 per paint, so twelve
      // paints take it from 24 to 0 before it resets.
      g.drawArc(dx + 1 - this.ringRadius, dy + 175 - this.ringRadius, 2 * this.ringRadius, 2 * this.ringRadius, 0, 360);
      this.ringRadius -= 2;
      if (this.ringRadius <= 0) {
        this.ringRadius = 24;
        this.flashing = false;
      }
    }
    int startX = 80;
    int startY = 146;
    g.setClip(0, 0, 128, 160);
    // Three bar rows, 5 pixels apart, each with level + 1 cells that are 8 pixels apart. Row 0
    // fills as many cells as there is ammo. For example, ammo 2 at level 3 fills 2 of 4 cells.
    // Rows 1 and 2 fill every cell.
    for (int row = 0; row < 3; row++) {
      int active = 0;
      if (row == 0) {
        active = Player.ammo - 1;
      }
      else {
        active = Player.upgradeLevels[row];
      }
      for (int col = 0; col <= Player.upgradeLevels[row]; col++) {
        if (col <= active) {
          drawBarCell(g, startX, startY, 7, 2, 0);
        }
        else {
          drawBarCell(g, startX, startY, 7, 2, 1);
        }
        startX += 8;
      }
      startX = 80;
      startY += 5;
    }
  }

  /**
   * State 0 draws a filled cell and any other state draws an empty one.
   */
  private void drawBarCell(Graphics g, int x, int y, int width, int height, int state) {
    g.setColor(16777215);
    if (state == 0) {
      g.setColor(16744960);
    }
    else {
      g.setColor(0);
    }
    g.fillRect(x, y, 7, 2);
  }

  /**
   * Drops both references and asks for garbage collection before allocating, so the old image can
   * be reclaimed before the new one is created.
   */
  public static void createBuffer(int w, int h) {
    Player.bufferGraphics = null;
    Player.bufferImage = null;
    System.gc();
    Player.bufferImage = Image.createImage(w, h);
    Player.bufferGraphics = Player.bufferImage.getGraphics();
    Player.bufferWidth = w;
    Player.bufferHeight = h;
  }

  /**
   * Gives each tile type its minimap colour. Types 2 and 6 share one colour, and types 0, 3, 7, 8
   * and any unknown type use the same value load() paints as the background.
   */
  private int tileColor(int px, int py) {
    int t = this.map.getTile(px, py);
    int color = 0;
    switch (t) {
      case 1:
        color = 3363969;
        break;
      case 6:
        color = 7892560;
        break;
      case 2:
        color = 7892560;
        break;
      case 5:
        color = 255;
        break;
      case 4:
        color = 7539205;
        break;
      case 9:
        color = 65535;
        break;
      case 0:
      case 3:
      case 7:
      case 8:
      default:
        color = 1335;
    }
    return color;
  }

  /**
   * The coordinates are minimap cells, and they are scaled by the tile size to sample the map tile
   * there.
   */
  public final void drawTile(int tx, int ty, int size) {
    int px = tx * this.map.tileWidth;
    int py = ty * this.map.tileHeight;
    int color = tileColor(px, py);
    Player.bufferGraphics.setColor(color);
    Player.bufferGraphics.fillRect(tx, ty, size, size);
  }

  /**
   * Takes pixel positions, divides them by the tile size and subtracts 1, then clears a 2x2 area
   * at the old cell. A negative current position draws no marker. Type 0 blinks, showing on 3 of
   * every 5 frames, and type 1 is always drawn.
   */
  public final void drawMarker(int type, int tx, int ty, int tx2, int ty2) {
    int tx1 = tx / this.map.tileWidth - 1;
    int ty1 = ty / this.map.tileHeight - 1;
    Player.bufferGraphics.setClip(0, 0, Player.bufferWidth, Player.bufferHeight);
    drawTile(tx1, ty1, 2);
    if ((tx2 < 0) || (ty2 < 0)) {
      return;
    }
    tx2 = tx2 / this.map.tileWidth - 1;
    ty2 = ty2 / this.map.tileHeight - 1;
    switch (type) {
      case 0:
        if (this.engine.frameCount % 5 < 3) {
          Player.bufferGraphics.setColor(16711680);
          Player.bufferGraphics.fillRect(tx2, ty2, 2, 2);
        }
        break;
      case 1:
        Player.bufferGraphics.setColor(16711935);
        Player.bufferGraphics.fillRect(tx2, ty2, 2, 2);
        break;
    }
  }

  public final boolean canTarget(int value) {
    if (value == 10) {
      value = 10;
    }
    // Accepts tile or actor values 1, 2, 5, 6, 9 and 10 and rejects all others.
    return (value == 1) || (value == 2) || (value == 6) || (value == 5) || (value == 9) || (value == 10);
  }

  protected final boolean canCollideWith(Actor other) {
    return true;
  }

  /**
   * Contacts count only while the player has ammo and lives, hitTimer has run out, and the mission
   * is not ready. Haste absorbs types 5, 11, 19 and 21 but still reports the contact. Types 7 and
   * 10 always damage the player, and type 15 starts a recoil.
   */
  protected final boolean checkHit(Actor other) {
    if (!intersects(other)) {
      return false;
    }
    if ((Player.ammo > 0) && (Player.lives >= 0) && (this.hitTimer <= 0) && (!this.stage.missionReady)) {
      switch (other.type) {
        case 5:
        case 11:
        case 19:
        case 21:
          if (!this.hasteActive) {
            takeDamage(other);
          }
          return true;
        case 7:
        case 10:
          takeDamage(other);
          return true;
        case 15:
          if (this.recoiling) {
            return false;
          }
          this.recoiling = true;
          this.recoilTimer = 0;
          spawnEffect(5, this.posX, this.posY);
          return true;
        case 17:
          // Type 17 subtracts its own damage. When ammo remains, it starts the ten-tick cooldown;
          // otherwise life loss is handled here, because takeDamage skips type 17.
          if ((!this.hasteActive) && (Player.hitCooldown <= 0)) {
            takeDamage(other);
            if (Player.ammo > 0) {
              Player.hitCooldown = 10;
            }
            else {
              addLife(-1);
              if (Player.lives < 0) {
                this.stage.missionFailed();
              }
              else {
                spawnActor(0, this.posX, this.posY, true);
              }
            }
            return true;
          }
          return false;
        default:
          return false;
      }
    }
    return false;
  }

  /**
   * Uses the same test that freezes input at the start of tick().
   */
  public final boolean isAlive() {
    return (!(Player.ammo <= 0)) && (Player.lives >= 0);
  }

  /**
   * Each item restarts its timer. A bomb that is already active is ignored, so its bolts and tiles
   * are not placed twice. The description text is stored for every item that gets past that check.
   */
  public final void triggerEffect(int itemType) {
    if ((this.bombActive) && (itemType == 9)) {
      return;
    }
    this.effectStart[itemType] = System.currentTimeMillis();
    this.effectActive[itemType] = 1;
    switch (itemType) {
      case 0:
        // A repeat shield only restarts the timer, so the saved frames are not overwritten with
        // shield frames.
        if (!this.shieldActive) {
          this.shieldActive = true;
          this.savedIdleFrame = this.idleFrame;
          this.savedUpFrame = this.upFrame;
          this.savedLeftFrame = this.leftFrame;
          this.savedRightFrame = this.rightFrame;
          this.savedAttackFrame = this.attackFrame;
          this.savedHurtFrame = this.hurtFrame;
          this.idleFrame = 6;
          this.upFrame = 7;
          this.leftFrame = 8;
          this.rightFrame = 9;
          this.attackFrame = 10;
          this.hurtFrame = 0xB;
          setFrame(this.flags);
        }
        break;
      case 1:
        if (!this.rageActive) {
          this.rageActive = true;
          // The tier frames are saved only when no shield is active; otherwise the saved set
          // already holds them and would be replaced by shield frames.
          if (!this.shieldActive) {
            this.savedIdleFrame = this.idleFrame;
            this.savedUpFrame = this.upFrame;
            this.savedLeftFrame = this.leftFrame;
            this.savedRightFrame = this.rightFrame;
            this.savedAttackFrame = this.attackFrame;
            this.savedHurtFrame = this.hurtFrame;
          }
          this.idleFrame = 18;
          this.upFrame = 19;
          this.leftFrame = 20;
          this.rightFrame = 21;
          this.attackFrame = 22;
          this.hurtFrame = 23;
          setFrame(this.flags);
        }
        break;
      case 2:
        this.freezeActive = true;
        break;
      case 3:
        this.stunned = true;
        break;
      case 4:
        this.magnetActive = true;
        break;
      case 5:
        this.hasteActive = true;
        spawnEffect(8, this.posX, this.posY);
        break;
      case 6:
        addLife(1);
        break;
      case 7:
        // One ammo point, capped at the maximum for the current capacity level.
        Player.ammo += 1;
        if (Player.ammo > Actor.stats[0][Player.upgradeLevels[0]]) {
          Player.ammo = Actor.stats[0][Player.upgradeLevels[0]];
        }
        break;
      case 8:
        addScore(500);
        break;
      case 9:
        this.bombActive = true;
        // Places bolts around actors[1], using the item duration as their lifetime. The top and
        // bottom rows use x offsets of -14, -5, +4 and +13 units at y -13 and +14. The side
        // columns use x -14 and +13 at y -4 and +5. It then makes twelve setTile calls with a last
        // argument of 10.
        int bombDuration = GameScreen2.itemDurations[itemType];
        int bx0 = GameStage.actors[1].posX;
        bx0 -= 14336;
        int by0 = GameStage.actors[1].posY;
        for (int h = 0; h < 4; h++) {
          spawnBolt(0, bx0 + h * 9216, by0 - 13312, bombDuration);
          spawnBolt(0, bx0 + h * 9216, by0 + 14336, bombDuration);
        }
        bx0 = GameStage.actors[1].posX;
        by0 = GameStage.actors[1].posY;
        by0 -= 4096;
        spawnBolt(0, bx0 - 14336, by0, bombDuration);
        spawnBolt(0, bx0 - 14336, by0 + 9216, bombDuration);
        spawnBolt(0, bx0 + 13312, by0, bombDuration);
        spawnBolt(0, bx0 + 13312, by0 + 9216, bombDuration);
        int tx = GameStage.actors[1].posX >> 10;
        int ty = GameStage.actors[1].posY >> 10;
        this.map.setTile(tx - 14, ty - 14, 0, 10);
        this.map.setTile(tx - 6, ty - 14, 1, 10);
        this.map.setTile(tx + 6, ty - 14, 1, 10);
        this.map.setTile(tx + 13, ty - 14, 2, 10);
        this.map.setTile(tx - 14, ty - 6, 6, 10);
        this.map.setTile(tx - 14, ty + 6, 6, 10);
        this.map.setTile(tx + 13, ty - 6, 7, 10);
        this.map.setTile(tx + 13, ty + 6, 7, 10);
        this.map.setTile(tx - 14, ty + 13, 3, 10);
        this.map.setTile(tx - 6, ty + 13, 4, 10);
        this.map.setTile(tx + 6, ty + 13, 4, 10);
        this.map.setTile(tx + 13, ty + 13, 5, 10);
        break;
      case 10:
        this.firing = true;
        spawnEffectAt(0, GameScreen.cameraX + this.engine.viewWidth / 2, GameScreen.cameraY + this.engine.viewHeight - 5, 0, -1024);
        break;
      case 11:
        // Moves 30 units left of actors[1] without teleportTo's map, camera and hit-timer reset.
        this.posX = (GameStage.actors[1].posX - 30720);
        this.posY = GameStage.actors[1].posY;
        break;
      case 12:
        this.stage.missionComplete();
        break;
      case 13:
        // Raises every level to 4 but does not recompute ammo or speed here.
        for (int l = 0; l < Player.upgradeLevels.length; l++) {
          Player.upgradeLevels[l] = 4;
        }
        break;
      case 14:
        incrementUpgrade(0);
        break;
      case 15:
        incrementUpgrade(1);
        break;
      case 16:
        incrementUpgrade(2);
    }
    this.message = GameScreen2.itemDescriptions[itemType];
  }

  /**
   * Starts a 16-step hit grace. Types 5, 7, 10 and 19 deal ammo + 1, which always empties ammo;
   * for example, ammo 3 takes 4 and becomes -1. Types 11 and 21 deal fixed GameScreen2 amounts. An
   * emptied ammo count costs a life, except for type 17.
   */
  private void takeDamage(Actor other) {
    if (this.stage.missionReady) {
      return;
    }
    this.hitTimer = 16;
    int dmg = 0;
    switch (other.type) {
      case 19:
        dmg = Player.ammo + 1;
        break;
      case 5:
        dmg = Player.ammo + 1;
        break;
      case 10:
        dmg = Player.ammo + 1;
        break;
      case 17:
        Player.ammo -= GameScreen2.paramK;
        break;
      case 11:
        dmg = GameScreen2.paramS;
        break;
      case 21:
        dmg = GameScreen2.paramO;
        break;
      case 7:
        dmg = Player.ammo + 1;
    }
    Player.ammo -= dmg;
    if ((Player.ammo <= 0) && (other.type != 17)) {
      addLife(-1);
      if (Player.lives < 0) {
        this.stage.missionFailed();
      }
      else {
        spawnActor(0, this.posX, this.posY, true);
      }
    }
  }

  /**
   * Moves to another actor's position, stops all motion, and resets the map, camera and stage cell
   * so they follow the jump.
   */
  public final void moveToSpawn(int spawnIdx) {
    this.nextVelX = 0;
    this.nextVelY = 0;
    this.posX = GameStage.actors[spawnIdx].posX;
    this.posY = GameStage.actors[spawnIdx].posY;
    setAction(this.idleFrame | this.flags);
    this.map.reset();
    this.engine.resetCamera();
    this.stage.updateCell();
  }

  /**
   * The orientation flags come from bits 0x80 and 0x40 of the unit's sixth data byte and are
   * mapped onto the high action flags. hitTimer gives 16 steps of grace after the move.
   */
  public final void teleportTo(int tx, int ty) {
    this.hitTimer = 16;
    byte sd = GameStage.unitData[this.id][5];
    int f = 0;
    if ((sd & 0x80) != 0) {
      f |= 0x80000000;
    }
    if ((sd & 0x40) != 0) {
      f |= 0x40000000;
    }
    this.nextVelX = 0;
    this.posX = tx;
    this.posY = ty;
    setAction(this.upFrame | f);
    this.map.reset();
    this.engine.resetCamera();
    this.stage.updateCell();
    this.hitTimer = 16;
  }

  /**
   * Adds half the amount, so a 500 pickup adds 250. The total is capped at 99999, and the score
   * digits flash only when the cap is not hit.
   */
  public final void addScore(int amount) {
    Player.score += amount / 2;
    if (Player.score > 99999) {
      Player.score = 99999;
    }
    else {
      this.damageFlash = 6;
    }
  }

  /**
   * Caps lives at 9. The flash is skipped when the cap applies, and a loss from 0 leaves -1, which
   * callers treat as mission failure.
   */
  private void addLife(int amount) {
    Player.lives += amount;
    if (Player.lives > 9) {
      Player.lives = 9;
    }
    else {
      this.lifeFlash = 6;
    }
  }

  /**
   * Flashes the remaining counters for six paints and shakes the screen.
   */
  public final void flashScore() {
    this.scoreFlash = 6;
    this.engine.startShake();
  }

}
