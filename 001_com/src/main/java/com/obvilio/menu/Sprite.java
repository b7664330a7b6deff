/*
 * Game object that keeps its position and motion in world units scaled by 1024, a current
 * animation frame from a CompositeSprite, and a collision box, and resolves its pending per-tick
 * movement against the tile grid. The static create factory picks a subclass by object type, then
 * load or reset fills the state. The collision methods read tileMap, which only attach sets, so
 * attach must run before any of them. updateMotion computes deltaX and deltaY from the velocity
 * without moving, and the resolve methods rewrite those deltas to stop at side, ceiling and floor
 * tiles; moveStep applies the deltas at once instead. paint draws the frame relative to a scroll
 * offset, culled to a fixed view rectangle.
 */
package com.obvilio.menu;

import com.obvilio.engine.CompositeSprite;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

public class Sprite {
   public int posX; // World X position in 1:10 fixed point
   public int posY; // World Y position in 1:10 fixed point

   // Movement state
   public int deltaX;       // Frame X displacement (1:10 fixed)
   public int deltaY;       // Frame Y displacement (1:10 fixed)
   public int velX;         // Horizontal velocity (1:10 fixed)
   public int velY;         // Vertical velocity (1:10 fixed)
   public int accelX;       // Horizontal acceleration (1:10 fixed)
   public int accelY;       // Vertical acceleration (1:10 fixed)
   public int maxVelX;      // Max horizontal velocity (1:10 fixed, default 15360)
   public int maxVelY;      // Max vertical velocity (1:10 fixed, default 15360)
   /**
    * Default 3096, set by load and reset; the no-hit branches of resolveCeiling and
    * resolveMovement copy it into accelY.
    */
   protected int gravity;

   // Animation
   private int frameIndex;      // Current frame in the animation
   private short frameDuration; // Total frames in current animation
   protected boolean looping;   // Whether animation loops
   /**
    * True after the advanceFrame call that reached the end of the animation; setFlags and a later
    * call that doesn't reach the end clear it.
    */
   private boolean frameEnded;

   // Visual state
   public int type;             // Object type ID
   private int slot;            // Slot index in the manager's sprite array
   private int flags;           // Frame index in the low 16 bits, flip flags in the high bits
   private int pose;            // Pose index for paintFrame
   private int blinkTimer;      // Blink counter; the sprite is only drawn on some ticks while it runs
   public boolean grounded;     // On ground this frame
   public boolean wasGrounded;  // Was on ground last frame
   public boolean paused;       // Movement paused
   public boolean wasPaused;    // Was paused last frame
   public boolean attached;     // Set once attached to a manager

   // Collision
   protected int boundLeft;     // Collision box left offset
   protected int boundRight;    // Collision box right offset
   protected int boundTop;      // Collision box top offset
   protected int boundBottom;   // Collision box bottom offset
   protected int highBits;      // Cached upper bits of current frame flags
   protected boolean flipped;   // Any of the upper frame flag bits is set

   public boolean facingRight;  // Facing direction
   public boolean onScreen;     // Was on screen this painted frame
   public int tag;              // General-purpose state tag

   // References
   protected GameFlow scene;
   protected com.obvilio.engine.TileMap tileMap;   // Map reference for collision lookups
   protected int frameTick;     // The sprite is drawn only while this is even
   /**
    * Source of bounds, animation length and drawing; when null the constructor takes no serial
    * block and load leaves the flags unset.
    */
   private CompositeSprite frameSet;
   /**
    * Supplies the stage, screen, hero and spawned sprites; set by attach.
    */
   protected TileMap manager;       // Map
   private int doneState;       // 1 when exit/done
   private int serial;          // Per-instance serial, bumped on each animation change

   // Collision step tuning
   private int stepOffset = 6;  // Snap distance for step tiles during collision (default 6)

   // Internal collision state
   private boolean stuckLeft = false;
   /**
    * stuckLeft and stuckRight are set by resolveMovement when a side tile stops the sprite;
    * stuckLeft blocks resolveRightCollision and stuckRight blocks resolveLeftCollision until
    * clearCollisionFlags or load clears them (reset does not).
    */
   private boolean stuckRight = false;

   // Collision helpers
   private byte[] solidTypes;   // Array of solid tile IDs for the current collision check, null for the default set
   private static int nextSerial = 0; // Base of the next serial block handed to a new sprite

   // Static collision type arrays
   private static byte[] wallMaskRight = new byte[] { 0x03 };
   /**
    * Tile id sets handed to isSolid through solidTypes: the two wall masks for the side checks in
    * resolveMovement, floorMask for the step passes of the left and right resolvers, and slopeMask
    * for the final floor pass, which also covers the default ids 1 and 40.
    */
   private static byte[] wallMaskLeft = new byte[] { 0x05 };
   private static byte[] floorMask = new byte[] { 0x04, 0x09 };
   private static byte[] slopeMask = new byte[] { 0x01, 0x28, 0x02 };

   static {
      (new byte[1])[0] = 2;
   }

   /**
    Creates the sprite subclass that handles the given object type.
   */
   public static final Sprite create(int objectType, CompositeSprite spriteData)
   {
      // Types 9, 24, 33 and 37 get ScrollingLayer, 0 and 60 to 64 get PlayerSprite, eighteen
      // listed ids get Creature, and any other value falls through to a plain Sprite.
      switch (objectType) {
         case 9:
         case 24:
         case 33:
         case 37:
            return new ScrollingLayer(objectType, spriteData);
         case 0:
         case 60:
         case 61:
         case 62:
         case 63:
         case 64:
            return new PlayerSprite(objectType, spriteData);
         case 1:
         case 5:
         case 7:
         case 8:
         case 10:
         case 15:
         case 17:
         case 18:
         case 20:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 34:
         case 35:
         case 42:
         case 44:
            return new Creature(objectType, spriteData);
         default:
            return new Sprite(objectType, spriteData);
      }
   }

   // Sprites with frame data take the next block of serial numbers;
   // each animation change then bumps the instance serial.
   public Sprite(int type, CompositeSprite frameSet) {
      // The first sprite with frame data gets serial 0 and the second 1000000; sprites without
      // frame data keep 0 and don't advance nextSerial.
      this.type = type;
      this.frameSet = frameSet;
      this.attached = false;
      if (frameSet == null) {
         return;
      }
      this.serial = nextSerial;
      nextSerial += 1000000;
   }

   /**
    * Reads a placement record: signed values at offsets 1 and 3 become posX and posY scaled by
    * 1024, byte 6 is the pose, and byte 5 packs the frame index in its low six bits, with bit 7
    * for a horizontal flip (flag bit 31, facing left) and bit 6 for a vertical flip (flag bit 30).
    * For example byte 5 of 0x83 gives frame 3 mirrored and facing left. Byte 0 is not read, motion
    * state returns to defaults, and the result is always true.
    */
   public boolean load(byte[] data) {
      this.doneState = 0;
      this.frameIndex = 0;
      this.posX = ResourceReader.readSignedInt(data, 1, 2) * 1024;
      this.posY = ResourceReader.readSignedInt(data, 3, 2) * 1024;
      this.pose = data[6];
      this.facingRight = true;
      int flags = (data[5] & 63);
      if ((data[5] & 0x80) != 0) {
         flags |= Integer.MIN_VALUE;
         this.facingRight = false;
      }

      if ((data[5] & 0x40) != 0) {
         flags |= 1073741824;
      }
      if (this.frameSet != null) {
         // Skipped without frame data because setFlags reads frameSet's tables.
         this.setFlags(flags);
      }
      this.frameTick = 0;
      this.stuckLeft = false;
      this.stuckRight = false;
      this.deltaX = 0;
      this.deltaY = 0;
      this.velY = 0;
      this.velX = 0;
      this.accelY = 0;
      this.accelX = 0;
      this.maxVelX = 15360;
      this.maxVelY = 15360;
      this.blinkTimer = 0;
      this.grounded = true;
      this.wasGrounded = this.grounded;
      this.looping = true;
      this.gravity = 3096;
      this.paused = false;
      this.wasPaused = this.paused;
      this.stepOffset = 6;
      return true;
   }

   /**
    * Per-tick behaviour hook; empty in the base class.
    */
   public void think() {}

   /**
    * deltaX and deltaY take the velocity from before this tick's acceleration, so a change in
    * acceleration shows in position one tick later. Velocity is clamped only on the side the
    * acceleration pushes: with velX 15000, accelX 1000 and maxVelX 15360 this tick moves 15000 and
    * velX becomes 15360, while a velocity past the limit with accelX 0 is left as is. Here the
    * deltas go straight into the position with no collision step.
    */
   public void moveStep() {
      this.advanceFrame();
      this.deltaX = this.velX;
      this.deltaY = this.velY;
      this.velX += this.accelX;

      if (this.accelX > 0 && this.velX > this.maxVelX) {
         this.velX = this.maxVelX;
      }

      if (this.accelX < 0 && this.velX < -this.maxVelX) {
         this.velX = -this.maxVelX;
      }

      this.velY += this.accelY;

      if (this.accelY > 0 && this.velY > this.maxVelY) {
         this.velY = this.maxVelY;
      }

      if (this.accelY < 0 && this.velY < -this.maxVelY) {
         this.velY = -this.maxVelY;
      }

      this.posX += this.deltaX;
      this.posY += this.deltaY;
   }

   /**
    * Same defaults as load with position, pose and flags zeroed; unlike load it calls setFlags(0)
    * unconditionally and does not clear stuckLeft or stuckRight.
    */
   public void reset() {
      this.doneState = 0;
      this.frameIndex = 0;
      this.posX = 0;
      this.posY = 0;
      this.pose = 0;
      this.deltaX = 0;
      this.deltaY = 0;
      this.velY = 0;
      this.velX = 0;
      this.accelY = 0;
      this.accelX = 0;
      this.maxVelX = 15360;
      this.maxVelY = 15360;
      this.blinkTimer = 0;
      this.grounded = true;
      this.wasGrounded = this.grounded;
      this.looping = true;
      this.gravity = 3096;
      this.facingRight = true;
      this.setFlags(0);
      this.paused = false;
      this.wasPaused = this.paused;
      this.frameTick = 0;
      this.stepOffset = 6;
   }

   /**
    * Records the slot and caches the stage and screen from the manager; returns this for chaining.
    */
   public final Sprite attach(TileMap mgr, int slotIdx) {
      this.slot = slotIdx;
      this.attached = true;
      this.manager = mgr;
      this.scene = mgr.getStage();
      this.tileMap = mgr.getScreen();
      return this;
   }

   /**
    * unregister and register both pass the slot set by attach to TileMap's static methods.
    */
   public final void unregister() {
      TileMap.removeSprite(this.slot);
   }

   public final void register() {
      TileMap.releaseSprite(this.slot);
   }

   /**
    * Stores the flags and, when the low 16 bits name an entry of frameSet, rebuilds the collision
    * box, the animation length from getEntryIndex, the frame position and the serial; an
    * out-of-range index keeps the flags but leaves the old box and animation. Bit 31 mirrors the
    * box by swapping and negating the x offsets and bit 30 does the same for y: origins -4 and 6
    * give a span -4..6, or -6..4 when flipped.
    */
   private void setFlags(int newFlags) {
      this.flags = newFlags;
      int frameIdx = this.flags & 0xFFFF;
      // The mask keeps frameIdx in 0..65535, so only the upper check can fail.
      if (frameIdx < 0 || frameIdx >= this.frameSet.getEntryCount()) {
      } else {
         if ((this.flags & Integer.MIN_VALUE) == 0) {
            this.boundLeft = this.frameSet.entryOriginX[frameIdx];
            this.boundRight = this.frameSet.entryOriginY[frameIdx];
         } else {
            this.boundLeft = -this.frameSet.entryOriginY[frameIdx];
            this.boundRight = -this.frameSet.entryOriginX[frameIdx];
         }

         if ((this.flags & 1073741824) == 0) {
            this.boundTop = this.frameSet.entryWidth[frameIdx];
            this.boundBottom = this.frameSet.entryHeight[frameIdx];
         } else {
            this.boundTop = -this.frameSet.entryHeight[frameIdx];
            this.boundBottom = -this.frameSet.entryWidth[frameIdx];
         }

         this.frameDuration = this.frameSet.getEntryIndex(frameIdx);
         this.frameIndex = 0;
         this.frameEnded = false;
         // flipped is true when any of the top four bits is set, so bits 28 and 29 count too, not
         // only the two flip bits.
         this.highBits = this.flags & 0xF0000000;
         this.flipped = (this.flags & 0xF0000000) != 0;
         // Bumped once per applied change, so serial counts animation switches within this
         // sprite's block.
         this.serial++;
      }
   }

   /**
    Advances the animation frame and sets the frameEnded flag.
    When frameIndex reaches frameDuration:
    - Looping: wraps to 0.
    - Non-looping: stays on last frame (frameIndex stays at frameDuration-1).
   */
   public final void advanceFrame() {
      // With frameDuration 4 and looping, frameIndex runs 1, 2, 3, 0 with frameEnded true only on
      // the wrap; without looping it stays at 3 and frameEnded stays true. A duration of 0 keeps
      // frameIndex at 0 and reports an ended frame every call.
      this.frameIndex++;
      if (this.frameIndex >= this.frameDuration) {
         if (this.looping) {
            this.frameIndex = 0;
         } else {
            this.frameIndex--;
         }
         this.frameEnded = true;
      } else {
         this.frameEnded = false;
      }
   }

   public final boolean isFrameEnded() { return this.frameEnded; }

   /**
    * Same velocity step as moveStep but posX and posY are left alone: deltaX and deltaY stay
    * pending, and the resolve methods, which measure from posX/posY plus the deltas, can shorten
    * them before they are applied.
    */
   public final void updateMotion() {
      this.advanceFrame();
      this.deltaX = this.velX;
      this.deltaY = this.velY;
      this.velX += this.accelX;
      if (this.accelX > 0 && this.velX > this.maxVelX) {
         this.velX = this.maxVelX;
      }
      if (this.accelX < 0 && this.velX < -this.maxVelX) {
         this.velX = -this.maxVelX;
      }
      this.velY += this.accelY;
      if (this.accelY > 0 && this.velY > this.maxVelY) {
         this.velY = this.maxVelY;
      }
      if (this.accelY < 0 && this.velY < -this.maxVelY) {
         this.velY = -this.maxVelY;
      }
   }

   /**
    * At blinkTimer 0 the sprite draws every call; otherwise each call decrements it and draws only
    * when the new value is positive and odd, so a timer of 4 gives draw, skip, draw, skip, then
    * steady drawing. A frame whose extent misses x 0..128 or y 0..149 is marked off screen; a
    * visible one sets onScreen even on odd frameTick values, where frameSet.paint is skipped.
    * Blink-skipped calls leave onScreen unchanged.
    */
   public void paint(Graphics g, int scrollX, int scrollY) {
      if (this.blinkTimer == 0 || --this.blinkTimer > 0 && (this.blinkTimer & 1) != 0) {
         int drawX = (this.posX >> 10) - scrollX;
         int drawY = (this.posY >> 10) - scrollY;
         boolean hFlip = (this.flags & Integer.MIN_VALUE) != 0;
         boolean vFlip = (this.flags & 1073741824) != 0;
         // Under a horizontal flip the extent is the negated, swapped pair of boundsTop and
         // boundsLeft; the vertical extent below works the same way with boundsRight and
         // boundsBottom.
         int edgeX = hFlip ? -this.frameSet.boundsTop : this.frameSet.boundsLeft;
         int edgeX2 = hFlip ? -this.frameSet.boundsLeft : this.frameSet.boundsTop;
         if (drawX + edgeX2 < 0 || drawX + edgeX > 128) {
            this.onScreen = false;
         } else {
            int edgeY = vFlip ? -this.frameSet.boundsBottom : this.frameSet.boundsRight;
            int edgeY2 = vFlip ? -this.frameSet.boundsRight : this.frameSet.boundsBottom;
            if (drawY + edgeY2 < 0 || drawY + edgeY > 149) {
               this.onScreen = false;
            } else {
               this.onScreen = true;
               if (this.frameTick % 2 == 0) {
                  this.frameSet.paint(g, drawX, drawY, this.flags, this.frameIndex, this.pose);
               }
            }
         }
      }
   }

   /**
    * Second drawing hook, without scroll arguments; empty in the base class.
    */
   public void paintExtra(Graphics g) {}

   /**
    * Pixel box test against a box given as left, top, right, bottom. Either box with zero width or
    * height never overlaps. Edges are inclusive: an own x span 10..20 against 20..30 overlaps,
    * 10..19 does not.
    */
   public final boolean overlaps(int farLeft, int farTop, int farRight, int farBottom) {
      if (this.boundLeft != this.boundRight && this.boundTop != this.boundBottom && farLeft != farRight && farTop != farBottom) {
         int leftEdge = (this.posX >> 10) + this.boundLeft;
         int leftEdge2 = (this.posX >> 10) + this.boundRight;
         int leftEdge3 = (this.posY >> 10) + this.boundTop;
         int leftEdge4 = (this.posY >> 10) + this.boundBottom;
         return leftEdge2 < farLeft || leftEdge > farRight || leftEdge4 < farTop || leftEdge3 > farBottom ? false : true;
      } else {
         return false;
      }
   }

   /**
    * Builds this sprite's pixel box and hands it to other.overlaps, so both boxes get the
    * zero-size check and the touching-edge rule.
    */
   protected final boolean collidesWith(Sprite other) {
      int worldL = 0;
      int worldR = 0;
      int worldT = 0;
      int worldB = 0;
      int farLeft = this.boundLeft;
      int farRight = this.boundRight;
      int farTop = this.boundTop;
      int farBottom = this.boundBottom;
      if (farLeft == farRight || farTop == farBottom) {
         return false;
      }
      worldL = farLeft + (this.posX >> 10);
      worldR = farRight + (this.posX >> 10);
      worldT = farTop + (this.posY >> 10);
      worldB = farBottom + (this.posY >> 10);
      return other.overlaps(worldL, worldT, worldR, worldB);
   }

   /**
    * True for slots at or past TileMap.firstDynamicSlot; reads slot, so it depends on attach.
    */
   public final boolean isActive() { return this.slot >= TileMap.firstDynamicSlot; }

   /**
    * Steps back from posX by a quarter of the argument, or three quarters when any high flag bit
    * is set; integer division truncates, so 400 gives posX - 100 or posX - 300 and 3 gives posX or
    * posX - 2.
    */
   public int offsetX(int deltaX) {
      return this.flipped ? this.posX - ((deltaX * 3) / 4) : this.posX - deltaX / 4;
   }

   /**
    * Half the argument back from posY, computed as d * 2 / 4: 7 gives posY - 3.
    */
   public int offsetY(int deltaY) {
      return this.posY - (deltaY * 2) / 4;
   }

   /**
    * Runs only for leftward or zero movement and not while stuckRight. Coordinates snap to tile
    * edges by divide-then-multiply, and the row range is trimmed by 2 pixels at each end, so tiles
    * meeting only the box's outer two rows are left out. Returns 2 for a step-tile stop, 1 for a
    * solid-tile stop, 0 otherwise; both stops rewrite only deltaX and leave velX alone.
    */
   public final int resolveLeftCollision() {
      if (this.deltaX <= 0 && !this.stuckRight) {
         int tileStepX = this.tileMap.tileWidth;
         int tileStepY = this.tileMap.tileHeight;
         int scanX = ((this.posX >> 10) + this.boundLeft) / tileStepX * tileStepX;
         int slopeScanX = ((this.posX + this.deltaX >> 10) + this.boundLeft) / tileStepX * tileStepX;
         int slopeScanY = ((this.posY + this.deltaY >> 10) + this.boundTop + 2) / tileStepY * tileStepY;
         int scanBottom = ((this.posY + this.deltaY >> 10) + this.boundBottom - 2) / tileStepY * tileStepY;
         int[] hitOut = new int[1];
         // Step pass: each column from the current left edge to the target one, scanned top to
         // bottom for ids 4 or 9, counting only columns whose x / 6 is odd; a hit puts the left
         // edge stepOffset pixels inside the column's right side, so column 8 with tileWidth 8 and
         // stepOffset 6 puts it at 10.
         this.solidTypes = floorMask;
         for (int currentScanX = scanX; currentScanX >= slopeScanX; currentScanX -= tileStepX) {
            if (this.scanTiles(currentScanX, slopeScanY, currentScanX, scanBottom, 0, tileStepY, hitOut) && (currentScanX / 6) % 2 == 1) {
               this.deltaX = (currentScanX + tileStepX - this.stepOffset << 10) - (this.posX + (this.boundLeft << 10));
               return 2;
            }
         }
         this.solidTypes = null;
         // Solid pass over ids 1 and 40: each trimmed row from the top, scanned leftward, and the
         // first hit puts the left edge on the hit tile's right side. With tileWidth 8, a left
         // edge at pixel 17 moving 5 left scans columns 16 and 8; a hit at 8 gives deltaX -1024,
         // leaving the edge at 16.
         for (int currentScanY = slopeScanY; currentScanY <= scanBottom; currentScanY += tileStepY) {
            if (this.scanTiles(scanX, currentScanY, slopeScanX, currentScanY, -tileStepX, 0, hitOut)) {
               this.deltaX = (hitOut[0] + tileStepX << 10) - (this.posX + (this.boundLeft << 10));
               return 1;
            }
         }
         return 0;
      } else {
         return 0;
      }
   }

   /**
    * Mirror of resolveLeftCollision for rightward or zero movement, skipped while stuckLeft, and
    * both stops also zero velX. The step pass counts columns whose x / 6 is even and puts the
    * right edge at column + stepOffset - 1; the solid pass puts it one pixel left of the hit tile,
    * so a hit at 24 leaves the edge at 23.
    */
   public final int resolveRightCollision() {
      if (this.deltaX >= 0 && !this.stuckLeft) {
         int tileStepX = this.tileMap.tileWidth;
         int tileStepY = this.tileMap.tileHeight;
         int scanX = ((this.posX >> 10) + this.boundRight) / tileStepX * tileStepX;
         int slopeScanX = ((this.posX + this.deltaX >> 10) + this.boundRight) / tileStepX * tileStepX;
         int slopeScanY = ((this.posY + this.deltaY >> 10) + this.boundTop + 2) / tileStepY * tileStepY;
         int scanBottom = ((this.posY + this.deltaY >> 10) + this.boundBottom - 2) / tileStepY * tileStepY;
         int[] hitOut = new int[1];
         this.solidTypes = floorMask;
         for (int currentScanX = scanX; currentScanX <= slopeScanX; currentScanX += tileStepX) {
            if (this.scanTiles(currentScanX, slopeScanY, currentScanX, scanBottom, 0, tileStepY, hitOut) && (currentScanX / 6) % 2 == 0) {
               this.velX = 0;
               this.deltaX = (currentScanX + this.stepOffset - 1 << 10) - (this.posX + (this.boundRight << 10));
               return 2;
            }
         }
         this.solidTypes = null;
         for (int currentScanY = slopeScanY; currentScanY <= scanBottom; currentScanY += tileStepY) {
            if (this.scanTiles(scanX, currentScanY, slopeScanX, currentScanY, tileStepX, 0, hitOut)) {
               this.velX = 0;
               this.deltaX = (hitOut[0] - 1 << 10) - (this.posX + (this.boundRight << 10));
               return 1;
            }
         }
         this.solidTypes = null;
         return 0;
      } else {
         return 0;
      }
   }

   public final void clearCollisionFlags() {
      this.stuckLeft = false;
      this.stuckRight = false;
   }

   /**
    * Runs unless moving down; scans each column of the target box, trimmed 2 pixels per side,
    * upward from the current top row to the target one for ids 1 and 40. A hit puts the top edge
    * one pixel below that tile, zeroes velY and sets accelY to 3096; a miss gives accelY the
    * sprite's gravity. A deltaY of 0 still checks the current top row.
    */
   protected final boolean resolveCeiling() {
      if (this.deltaY > 0) {
         return false;
      } else {
         int tileStepX = this.tileMap.tileWidth;
         int tileStepY = this.tileMap.tileHeight;
         int scanX = ((this.posX + this.deltaX >> 10) + this.boundLeft + 2) / tileStepX * tileStepX;
         int slopeScanX = ((this.posX + this.deltaX >> 10) + this.boundRight - 2) / tileStepX * tileStepX;
         int slopeScanY = ((this.posY >> 10) + this.boundTop) / tileStepY * tileStepY;
         int scanBottom = ((this.posY + this.deltaY >> 10) + this.boundTop) / tileStepY * tileStepY;
         int[] hitOut = new int[1];
         this.solidTypes = null;
         for (int currentScanX = scanX; currentScanX <= slopeScanX; currentScanX += tileStepX) {
            if (this.scanTiles(currentScanX, slopeScanY, currentScanX, scanBottom, 0, -tileStepY, hitOut)) {
               this.velY = 0;
               this.accelY = 3096;
               this.deltaY = (hitOut[0] + tileStepY + 1 << 10) - (this.posY + (this.boundTop << 10));
               return true;
            }
         }
         this.accelY = this.gravity;
         return false;
      }
   }

   /**
    * Upward motion only clears grounded and returns false. Otherwise side checks run first, chosen
    * by the sign of deltaX, and any hit lands the sprite through placeAtY and returns true; only
    * when none fires does the final pass look for floor tiles under the target box.
    */
   public final boolean resolveMovement() {
      this.wasGrounded = this.grounded;
      if (this.deltaY < 0) {
         this.grounded = false;
         return false;
      } else {
         int tileStepX = this.tileMap.tileWidth;
         int tileStepY = this.tileMap.tileHeight;
         int scanXStart = ((this.posX + this.deltaX >> 10) + this.boundLeft) / tileStepX * tileStepX;
         int scanXEnd = ((this.posX + this.deltaX >> 10) + this.boundRight) / tileStepX * tileStepX;
         int scanYStart = ((this.posY >> 10) + this.boundBottom) / tileStepY * tileStepY;
         int scanYEnd = ((this.posY + this.deltaY >> 10) + this.boundBottom) / tileStepY * tileStepY;
         int[] hitOut = new int[1];
         // Rightward or still: look for id 3 ahead, row by row from the trimmed top, scanning from
         // the new right column back toward the old one.
         if (this.deltaX >= 0) {
            int wallScanYStart = ((this.posY + this.deltaY >> 10) + this.boundTop + 2) / tileStepY * tileStepY;
            int wallScanYEnd = ((this.posY + this.deltaY >> 10) + this.boundBottom - 2) / tileStepY * tileStepY;
            int oldRightTile = ((this.posX >> 10) + this.boundRight) / tileStepX * tileStepX;
            int newRightTile = ((this.posX + this.deltaX >> 10) + this.boundRight) / tileStepX * tileStepX;
            this.solidTypes = wallMaskRight;
            int currentScanY = wallScanYStart;
            do {
               if (currentScanY > wallScanYEnd) {
                  break;
               }
               if (this.scanTiles(newRightTile, currentScanY, oldRightTile, currentScanY, -tileStepX, 0, hitOut)) {
                  // Only the first wall row hit is considered
                  if ((this.posX + this.deltaX >> 10) + this.boundRight < hitOut[0] + this.tileMap.tileWidth) {
                     // The new right edge lies inside or left of the hit column, so
                     // landOnCeilingTile sets the height from that x, and stuckLeft then blocks
                     // resolveRightCollision.
                     this.landOnCeilingTile((this.posX + this.deltaX >> 10) + this.boundRight, currentScanY);
                     this.stuckLeft = true;
                     return true;
                  }
                  break;
               }
               currentScanY += tileStepY;
            } while (true);
            // The variables are reused for x values, the old and new left columns; the next checks
            // look for id 5 on the left, first in the old left column on the pre-move feet row
            // (bottom - 2).
            wallScanYStart = ((this.posX >> 10) + this.boundLeft) / tileStepX * tileStepX;
            wallScanYEnd = ((this.posX + this.deltaX >> 10) + this.boundLeft) / tileStepX * tileStepX;
            currentScanY = ((this.posY + this.deltaY >> 10) + this.boundBottom - 2) / tileStepY * tileStepY;
            this.solidTypes = wallMaskLeft;
            int effectiveLeft = (this.posX + this.deltaX >> 10) + this.boundLeft;
            int feetScanY = ((this.posY >> 10) + this.boundBottom - 2) / tileStepY * tileStepY;
            // Reaches 3096 units further down than the target feet row.
            int resolvedFeetY = ((this.posY + this.deltaY + 3096 >> 10) + this.boundBottom - 2) / tileStepY * tileStepY;
            if (this.scanTiles(wallScanYStart, feetScanY, wallScanYStart, feetScanY, -tileStepX, 0, hitOut)) {
               // When the left column crossed a multiple of 12, the landing height moves 6 pixels
               // per 12-pixel block crossed: old column 6 and new 12 add 6.
               if (wallScanYStart / 12 == wallScanYEnd / 12) {
                  this.landOnFloorTile(effectiveLeft, feetScanY);
               } else {
                  this.landOnFloorTile(effectiveLeft, feetScanY + (wallScanYEnd / 12 - wallScanYStart / 12) * 6);
               }
               // snapToWall may still replace this deltaY with a default solid found in the right
               // column.
               this.snapToWall(true);
               return true;
            }
            // Otherwise scan the new left column down from the target feet row for id 5 and land
            // on the first hit row.
            if (this.scanTiles(wallScanYEnd, currentScanY, wallScanYEnd, resolvedFeetY, 0, tileStepY, hitOut)) {
               this.landOnFloorTile(effectiveLeft, hitOut[0]);
               return true;
            }
         }
         // Leftward: mirror of the above, with id 5 ahead on the left, scanned from the new left
         // column rightward, landing through landOnFloorTile and setting stuckRight, then id 3 on
         // the right side landing through landOnCeilingTile and setting stuckLeft.
         if (this.deltaX < 0) {
            int wallScanXStart = ((this.posX >> 10) + this.boundLeft) / tileStepX * tileStepX;
            int wallScanXEnd = ((this.posX + this.deltaX >> 10) + this.boundLeft) / tileStepX * tileStepX;
            int wallScanYStart = ((this.posY + this.deltaY >> 10) + this.boundTop + 2) / tileStepY * tileStepY;
            int wallScanYEnd = ((this.posY + this.deltaY >> 10) + this.boundBottom - 2) / tileStepY * tileStepY;
            this.solidTypes = wallMaskLeft;
            int currentScanY = wallScanYStart;
            do {
               if (currentScanY > wallScanYEnd) {
                  break;
               }
               if (this.scanTiles(wallScanXEnd, currentScanY, wallScanXStart, currentScanY, tileStepX, 0, hitOut)) {
                  int effectiveRight = (this.posX + this.deltaX >> 10) + this.boundLeft;
                  int effectiveBottom = currentScanY;
                  // A new left edge at least a tile left of the hit column moves the landing row
                  // one tile down.
                  if (effectiveRight <= hitOut[0] - tileStepX) {
                     effectiveBottom += tileStepY;
                  }
                  this.landOnFloorTile(effectiveRight, effectiveBottom);
                  this.stuckRight = true;
                  return true;
               }
               currentScanY += tileStepY;
            } while (true);
            wallScanXStart = ((this.posX >> 10) + this.boundRight) / tileStepX * tileStepX;
            wallScanXEnd = ((this.posX + this.deltaX >> 10) + this.boundRight) / tileStepX * tileStepX;
            currentScanY = ((this.posY + this.deltaY >> 10) + this.boundBottom - 2) / tileStepY * tileStepY;
            this.solidTypes = wallMaskRight;
            wallScanYStart = ((this.posY >> 10) + this.boundBottom - 2) / tileStepY * tileStepY;
            wallScanYEnd = ((this.posY + this.deltaY + 3096 >> 10) + this.boundBottom - 2) / tileStepY * tileStepY;
            int effectiveRight = (this.posX + this.deltaX >> 10) + this.boundRight;
            if (this.scanTiles(wallScanXStart, wallScanYStart, wallScanXStart, wallScanYStart, tileStepX, 0, hitOut)) {
               // Same 12/6 adjustment as the rightward side, with the block difference taken old
               // minus new since x decreases.
               if (wallScanXStart / 12 == wallScanXEnd / 12) {
                  this.landOnCeilingTile(effectiveRight, wallScanYStart);
               } else {
                  this.landOnCeilingTile(effectiveRight, wallScanYStart + (wallScanXStart / 12 - wallScanXEnd / 12) * 6);
               }
               this.snapToWall(false);
               this.stuckLeft = true;
               return true;
            }
            if (this.scanTiles(wallScanXEnd, currentScanY, wallScanXEnd, wallScanYEnd, 0, tileStepY, hitOut)) {
               this.landOnCeilingTile(effectiveRight, hitOut[0]);
               this.stuckLeft = true;
               return true;
            }
         }
         // Final floor pass over ids 1, 40 and 2: columns from the target right side to the left,
         // each scanned downward from the bottom row before the move to the one after. Only the
         // first column with a hit is judged, and its hit puts the bottom edge one pixel into that
         // tile row.
         this.solidTypes = slopeMask;
         for (int slopeScanX = scanXEnd; slopeScanX >= scanXStart; slopeScanX -= tileStepX) {
            if (this.scanTiles(slopeScanX, scanYStart, slopeScanX, scanYEnd, 0, tileStepY, hitOut)) {
               int resolvedDeltaY = (hitOut[0] + 1 << 10) - (this.posY + (this.boundBottom << 10));
               int nextScanY = ((this.posY + resolvedDeltaY >> 10) + this.boundBottom - 2) / tileStepY * tileStepY;
               // Landing is accepted only if the leading column (left for negative velX, right
               // otherwise) has no such tile on the resolved feet row, or the tile one column
               // inward and one row down has one; if not, the method returns false without
               // touching deltaY or grounded.
               if (this.velX < 0) {
                  if (!this.scanTiles(scanXStart, nextScanY, scanXStart, nextScanY, 0, tileStepY, hitOut) || this.scanTiles(scanXStart + tileStepX, nextScanY + tileStepY, scanXStart + tileStepX, nextScanY + tileStepY, 0, tileStepY, hitOut)) {
                     this.deltaY = resolvedDeltaY;
                     this.settleOnGround();
                     return true;
                  }
               } else if (!this.scanTiles(scanXEnd, nextScanY, scanXEnd, nextScanY, 0, tileStepY, hitOut) || this.scanTiles(scanXEnd - tileStepX, nextScanY + tileStepY, scanXEnd - tileStepX, nextScanY + tileStepY, 0, tileStepY, hitOut)) {
                  this.deltaY = resolvedDeltaY;
                  this.settleOnGround();
                  return true;
               }
               return false;
            }
         }
         // No floor under any column: fall with the sprite's own gravity.
         this.accelY = this.gravity;
         this.grounded = false;
         return false;
      }
   }

   /**
    * After a side landing, scans the target right or left column for ids 1 and 40 from the bottom
    * row before the move to the one after; a hit replaces deltaY so the bottom edge sits one pixel
    * into that row, keeping the grounded state placeAtY set.
    */
   private void snapToWall(boolean snapRight) {
      int tileStepY = this.tileMap.tileHeight;
      int tileStepX = this.tileMap.tileWidth;
      int scanYStart = 0;
      int scanYEnd = 0;
      int wallX = 0;
      int[] hitOut = new int[1];
      if (snapRight) {
         wallX = ((this.posX + this.deltaX >> 10) + this.boundRight) / tileStepX * tileStepX;
      } else {
         wallX = ((this.posX + this.deltaX >> 10) + this.boundLeft) / tileStepX * tileStepX;
      }
      scanYStart = ((this.posY >> 10) + this.boundBottom) / tileStepY * tileStepY;
      scanYEnd = ((this.posY + this.deltaY >> 10) + this.boundBottom) / tileStepY * tileStepY;
      this.solidTypes = null;
      if (this.scanTiles(wallX, scanYStart, wallX, scanYEnd, 0, tileStepY, hitOut)) {
         this.deltaY = (hitOut[0] + 1 << 10) - (this.posY + (this.boundBottom << 10));
      }
   }

   /**
    * Walks one axis in the given step, both ends inclusive: along x on row startY when stepX is
    * non-zero, with stopY unused, otherwise along y in column startX. Returns true at the first
    * tile isSolid accepts, writing that x or y into result[0]; a miss leaves result untouched. A
    * start already past the stop for the step's direction does no lookups and returns false.
    */
   private boolean scanTiles(int startX, int startY, int stopX, int stopY, int stepX, int stepY, int[] result) {
      int currentX;
      int currentY;
      if (stepX != 0) {
         if (stepX < 0) {
            for (currentX = startX; currentX >= stopX; currentX += stepX) {
               int tileId = this.tileMap.getTileAt(currentX, startY);
               if (this.isSolid(tileId)) {
                  result[0] = currentX;
                  return true;
               }
            }
         } else {
            for (currentX = startX; currentX <= stopX; currentX += stepX) {
               int tileId = this.tileMap.getTileAt(currentX, startY);
               if (this.isSolid(tileId)) {
                  result[0] = currentX;
                  return true;
               }
            }
         }
      } else if (stepY < 0) {
         for (currentY = startY; currentY >= stopY; currentY += stepY) {
            int tileId = this.tileMap.getTileAt(startX, currentY);
            if (this.isSolid(tileId)) {
               result[0] = currentY;
               return true;
            }
         }
      } else {
         for (currentY = startY; currentY <= stopY; currentY += stepY) {
            int tileId = this.tileMap.getTileAt(startX, currentY);
            if (this.isSolid(tileId)) {
               result[0] = currentY;
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Null solidTypes means the default ids 1 and 40, otherwise membership in the current mask; the
    * resolve methods set solidTypes before their scans because it is shared instance state, not a
    * parameter.
    */
   private boolean isSolid(int tileId) {
      int solidCount;
      if (this.solidTypes == null) {
         return tileId == 1 || tileId == 40;
      } else {
         solidCount = this.solidTypes.length;
         for (int i = 0; i < solidCount; i++) {
            if (tileId == this.solidTypes[i]) {
               return true;
            }
         }
         return false;
      }
   }

   /**
    * 0 after load or reset, 1 once markDone ran.
    */
   public final int getStateCode() { return this.doneState; }

   /**
    * A hero that is not a PlayerSprite makes the cast throw ClassCastException.
    */
   public final PlayerSprite getTarget() { return (PlayerSprite)this.manager.getHero(); }

   /**
    * Frame index only, without the flip bits.
    */
   public final int getFrame() { return this.flags & 0xFFFF; }

   /**
    * Rebuilds flags from the frame and facingRight alone, dropping the vertical flip and other
    * high bits; setFlags runs only on a change, so repeating the same frame each tick doesn't
    * restart the animation. Facing left with frame 2 gives 0x80000002.
    */
   public final void setFrame(int frame) {
      if (this.facingRight) {
         if (this.flags != (frame | 0)) {
            this.setFlags(frame | 0);
         }
      } else {
         if (this.flags != (frame | Integer.MIN_VALUE)) {
            this.setFlags(frame | Integer.MIN_VALUE);
         }
      }
   }

   /**
    * Only the magnitude is used and the sign comes from facingRight, so -500 while facing right
    * sets velX to 500.
    */
   public final void setSpeedX(int speed) {
      int absSpeed = Math.abs(speed);
      if (this.facingRight) {
         this.velX = absSpeed;
      } else {
         this.velX = -absSpeed;
      }
   }

   /**
    * Keeps the computed deltaY and stops vertical motion.
    */
   private void settleOnGround() {
      this.accelY = 0;
      this.velY = 0;
      this.grounded = true;
   }

   /**
    * worldY is in scaled units; deltaY is chosen so that once added, the bottom edge lands exactly
    * on worldY. posY 10240, boundBottom 5 and worldY 20480 give deltaY 5120.
    */
   private void placeAtY(int worldY) {
      this.deltaY = worldY - (this.posY + (this.boundBottom << 10));
      this.accelY = 0;
      this.velY = 0;
      this.grounded = true;
   }

   /**
    * The height inside a tile row follows scanX in 6-pixel blocks: even blocks add (scanX % 6) /
    * 2, odd blocks add 3 more, and the sum is shifted to scaled units, since + binds tighter than
    * <<. scanX 14 lands at row + 1, scanX 8 at row + 4.
    */
   private void landOnFloorTile(int scanX, int topTileY) {
      if ((scanX / 6 % 2) == 0) {
         this.placeAtY(topTileY + scanX % 6 / 2 << 10);
      } else {
         this.placeAtY(topTileY + (3 + scanX % 6 / 2) << 10);
      }
   }

   /**
    * Mirror pattern: even blocks give 6 - (scanX % 6) / 2 and odd ones 3 - (scanX % 6) / 2, so
    * scanX 14 lands at row + 5 and scanX 8 at row + 2.
    */
   private void landOnCeilingTile(int scanX, int topTileY) {
      if ((scanX / 6 % 2) == 0) {
         this.placeAtY(topTileY + (6 - scanX % 6 / 2) << 10);
      } else {
         this.placeAtY(topTileY + (3 - scanX % 6 / 2) << 10);
      }
   }

   public final void markDone() { this.doneState = 1; }

   /**
    * childCount counts the live entries at the front of children; capacity is the array's length.
    */
   protected Sprite[] children;
   protected int childCount;

   /**
    * Ignored when full or when the same object by reference is already live; otherwise appended.
    */
   public final void addChild(Sprite child) {
      if (this.childCount >= this.children.length) return;
      for (int i = this.childCount; i > 0; i--) {
         if (this.children[i - 1] == child) return;
      }
      this.children[this.childCount] = child;
      this.childCount++;
   }

   /**
    * Nulls only the live entries, dropping their references, then empties the list.
    */
   public final void clearChildren() {
      for (int i = 0; i < this.childCount; i++) {
         this.children[i] = null;
      }
      this.childCount = 0;
   }

   /**
    * Passes this slot to TileMap.removeSprite, then requests a type-34 object from the manager
    * with -1 as the second argument and moves it to this position if one came back.
    */
   public final void replaceWithMarker() {
      TileMap.removeSprite(this.slot);
      Sprite marker = this.manager.spawnSprite(34, -1);
      if (marker != null) {
         marker.posX = this.posX;
         marker.posY = this.posY;
      }
   }

   /**
    * Maps indexes 0 to 11 to twelve distinct single-bit masks in a fixed order, not 1 << index:
    * index 2 gives 4, index 4 gives 1, and any other index gives 0.
    */
   public static final int getBitMask(int bitIndex) {
      switch (bitIndex) {
         case 0:  return 128;
         case 1:  return 256;
         case 2:  return 4;
         case 3:  return 1024;
         case 4:  return 1;
         case 5:  return 16;
         case 6:  return 2;
         case 7:  return 8192;
         case 8:  return 8;
         case 9:  return 32768;
         case 10: return 32;
         case 11: return 64;
         default: return 0;
      }
   }
}
