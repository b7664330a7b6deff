/*
 * Models one map sprite. Its position is fixed point with 10 fractional bits (pixel = pos >> 10).
 * Its animation frame and hit box come from a Sprite2 frame set, selected by a packed state word.
 * It moves either by drifting at its speed or by walking a tile path. attach must run before any
 * path or wall method, because those read the TileMap and manager it stores. Path walking begins
 * with startPath; after that, step runs followPath to pick a target and direction, and update runs
 * stepTowardTarget, which moves, snaps on arrival and raises needsDecision for the next
 * followPath.
 */
package com.obvilio.battle;

import com.obvilio.util.PathFinder;
import com.obvilio.engine.Sprite2;
import com.obvilio.engine.TileMap;
import javax.microedition.lcdui.Graphics;

public class Sprite {

	/**
	 * Packed state word: the low 16 bits index the frame arrays, bit 31 mirrors horizontally and
	 * bit 30 mirrors vertically. For example, 0x80000004 (-2147483644) is frame 4 mirrored, which
	 * is used for walking left.
	 */
	public int					state;
	protected boolean			active;
	public boolean				attached;
	private boolean				paused;
	private boolean				looping;
	private Sprite2				frameData;
	private int					frameRepeat;
	private int					frameTick;
	private short				frameDelay;
	public int					frameIndex;
	/**
	 * Hit-box edges in whole pixels, relative to the pixel position; setState reloads them and
	 * negates and swaps them when a mirror bit is set.
	 */
	protected int				boundLeft;
	protected int				boundRight;
	protected int				boundTop;
	protected int				boundBottom;
	/**
	 * Draw extents used only by paint to skip drawing off screen.
	 */
	private int					clipLeft;
	private int					clipRight;
	private int					clipTop;
	private int					clipBottom;
	private int					type;
	public int					index;
	/**
	 * Fixed point: 1024 units per pixel.
	 */
	public int					posX;
	public int					posY;
	/**
	 * Added to the position on each moving update, in the same fixed-point units; 6144 is 6 pixels
	 * per update.
	 */
	public int					speedX;
	public int					speedY;
	private int					elapsed;
	/**
	 * Requested displacement in fixed point, which the block methods shorten so it stops at a
	 * wall.
	 */
	public int					moveX;
	public int					moveY;
	public int					startX;
	public int					startY;
	/**
	 * While nonzero, paint counts it down and draws only on odd remaining values.
	 */
	private int					blinkTimer;
	protected SceneManager				manager;
	/**
	 * Leaves the sprite unattached; attach is needed before path walking, wall checks or the
	 * manager calls.
	 */
	public Sprite(int type, Sprite2 sprite2) {
	
		this.type = type;
		this.frameData = sprite2;
	
		this.attached = false;
	}

	public final int getType(){
		return type;
	}

	/**
	 * The encounter's weight and level become pixel coordinates, shifted into fixed point. The
	 * escape and steal flags set the two mirror bits of the starting state. Always returns true.
	 */
	public boolean loadFrom(EncounterTable nsdt) {
		reset();
		posX = nsdt.getWeight() << 10;
		posY = nsdt.getLevel() << 10;
		startX = posX;
		startY = posY;
		elapsed = 0;
		// Example: tag 2 with escape allowed gives 0x80000002, which is frame 2 mirrored
		// horizontally.
		int val = nsdt.getHeaderTag();
		if(nsdt.isEscapeAllowed())
			val |= 0x80000000;
		if(nsdt.isStealAllowed())
			val |= 0x40000000;
		// Runs after reset so that it overrides the paused = true that reset sets.
		paused = nsdt.matchesConditions();

		setState(val);
		return true;
	}

	/**
	 * Clears motion and blinking, but keeps the position and state.
	 */
	public final void reset() {
	
		active = true;
		paused = true;
		speedY = speedX = 0;
		blinkTimer = 0;
		looping = true;
	}

	public final void setActive(boolean flag) {
	
		active = flag;
		settle();
	}
	
	/**
	 * Stores the manager, its menu and its tile map, then returns this so the call can be chained.
	 */
	public Sprite attach(SceneManager sManager, int unitIndex)
	{
		index = unitIndex;
		attached = true;
		manager = sManager;
		mapData = sManager.getMenu();
		tileMap = manager.getTileMap();
		
		return this;
	}
	
	public void removeFromManager() {
		manager.removeSprite(index);
	}
	
	/**
	 * Delegates to the manager's removeSpriteSilently using this sprite's index.
	 */
	public void addToManager() {
		manager.removeSpriteSilently(index);
	}
	/**
	 * Loads the hit box, draw extents and frame length for the indexed frame, and restarts the
	 * frame tick at zero.
	 */
	public final void setState(int state) {
		this.state = state;
		int index = this.state & 0xffff;
		// When mirrored horizontally, the edges are negated and swapped so that left stays less
		// than right.
		if ((this.state & 0x80000000) == 0) {
			if (frameData.hasRects) {
				boundLeft = frameData.rectX[index];
				boundRight = frameData.rectY[index];
			}
			clipLeft = frameData.boundsLeft;
			clipRight = frameData.boundsTop;
		} else
		{
			if (frameData.hasRects) {
				boundLeft = -frameData.rectY[index];
				boundRight = -(frameData.rectX[index]);
			}
			clipLeft = -frameData.boundsTop;
			clipRight = -frameData.boundsLeft;
		}
		// The vertical mirror follows the same scheme, using the rectW/rectH and
		// boundsWidth/boundsHeight values as they stand.
		if ((this.state & 0x40000000) == 0) {
			if (frameData.hasRects) {
				boundTop = frameData.rectW[index];
				boundBottom = frameData.rectH[index];
			}
			clipTop = frameData.boundsWidth;
			clipBottom = frameData.boundsHeight;
		} else
		{
			if (frameData.hasRects) {
				boundTop = -(frameData.rectH[index]);
				boundBottom = -(frameData.rectW[index]);
			}
			clipTop = -frameData.boundsHeight;
			clipBottom = -frameData.boundsWidth;
		}
		// Each frame has its own length in ticks, which advanceFrame compares against.
		frameDelay = frameData.getFrameLength(index);
		frameTick = 0;
		frameIndex = index;
	}

	/**
	 * Counts ticks within the current frame. When the count reaches frameDelay, it wraps to 0
	 * while looping, or else holds at the last tick.
	 */
	public final void advanceFrame() {
	
		frameTick++;
		if (frameTick >= frameDelay) {
	
			if (looping)
				frameTick = 0;
			else
				frameTick--;
			// If the repeat count is still positive after being decremented, the tick restarts
			// from 0 whatever looping says.
			frameRepeat--;
			if (frameRepeat > 0)
				frameTick = 0;
		}
	}

	/**
	 * Moves freely by speed only when no path is active; while a path is active, stepTowardTarget
	 * has already done the movement.
	 */
	public void update() {
		if (stepTowardTarget()) {
		
			advanceFrame();
			int dx = speedX;
			int dy = speedY;
			posX += dx;
			posY += dy;
		}
	}

	/**
	 * Discards followPath's result.
	 */
	public void step() {
		followPath();
	}

	public final boolean isPaused() {
		return paused;
	}

	/**
	 * When a decision is pending, consumes pending alignment offsets first (X before Y), then the
	 * path waypoints in order, and turns toward the new target. It returns true only if there was
	 * no path on entry and the sprite is active, so the call that finishes a path still returns
	 * false.
	 */
	public final boolean followPath() {
	
		boolean flag1 = path == null;
		if (!flag1) {
	
			if (needsDecision) {
		
				Sprite bb = this;
				// With no alignment offset left, the next target is the centre of the tile at
				// pathIndex, or the path ends once the index passes the last entry.
				if ((pathOffsetX == 0 && pathOffsetY == 0)) {
				
					bb = this;
					if (bb.pathIndex >= bb.path.length) {
				
						bb.settle();
						bb.path = null;
					} else {
					
						int ppx = bb.pathIndex;
						TileMap bambooTiles2 = bb.tileMap;
						// Example: tileWidth 16 and column 3 give a centre of 3*16+8 = 56 pixels,
						// which is 57344 in fixed point.
						bb.targetX = (bb.path[ppx][0] * bambooTiles2.tileWidth + (bambooTiles2.tileWidth >> 1)) << 10;
						bb.targetY = (bb.path[ppx][1] * bambooTiles2.tileHeight + (bambooTiles2.tileHeight >> 1)) << 10;
						ppx = bb.pathIndex + 1;
						bb.pathIndex = ppx;
					}
				} else {
				
					bb = this;
					// Only one axis is used per decision, so an L-shaped alignment takes two
					// decisions.
					if (pathOffsetX != 0) {
				
						bb.targetX = bb.posX + bb.pathOffsetX;
						bb.targetY = bb.posY;
						bb.pathOffsetX = 0;
					} else 
					if (bb.pathOffsetY != 0) {
				
						bb.targetX = bb.posX;
						bb.targetY = bb.posY + bb.pathOffsetY;
						bb.pathOffsetY = 0;
					}
				}
				bb = this;
				needsDecision = false;
				// Horizontal distance is closed before vertical. The codes passed are the walking
				// states for left (0x80000004), right (4), up (5) and down (3); being exactly on
				// target makes the sprite settle.
				if (bb.posX > bb.targetX)
					bb.setDirection(-2147483644);
				else
				if (bb.posX < bb.targetX)
					bb.setDirection(4);
				else
				if (bb.posY > bb.targetY)
					bb.setDirection(5);
				else
				if (bb.posY < bb.targetY)
					bb.setDirection(3);
				else
					bb.settle();
			}
		}
		return flag1 && active;
	}

	/**
	 * Moves along the path and reports whether no path is active. The flag actually holds "still
	 * short of the target along the axis of motion"; when that becomes false, including on
	 * overshoot or zero speed, the position snaps exactly to the target.
	 */
	public final boolean stepTowardTarget() {
	
		boolean flag1 = path != null;
		if (flag1) {
			Sprite bot = this;
			advanceFrame();
			posX += bot.speedX;
			posY += bot.speedY;
			bot = this;
			boolean reached = true;
			if (bot.speedX > 0) {
				reached = bot.posX < bot.targetX;
			} else
			if (bot.speedX < 0) {
				reached = bot.posX > bot.targetX;
			} else
			if (bot.speedY > 0) {
				reached = bot.posY < bot.targetY;
			} else
			if (bot.speedY < 0)
				reached = bot.posY > bot.targetY;
			else
				reached = false;

			// Snapping keeps later tile-centre targets exact even though 6-pixel steps can
			// overshoot.
			if (!reached) {
				bot.posX = bot.targetX;
				bot.posY = bot.targetY;
				needsDecision = true;
			}
		}
		return flag1 ^ true;
	}

	/**
	 * cx and cy are subtracted and cornerImg is added to the pixel position to get screen
	 * coordinates. The sprite is skipped if its draw extents lie wholly outside 0..208 on either
	 * axis.
	 */
	public void paint(Graphics g, int cx, int cy, int cornerImg) {
		// Example: blinkTimer 4 draws on the next calls as 3 (drawn), 2 (skipped), 1 (drawn), 0
		// (skipped), and after that it draws every call.
		if (blinkTimer == 0 || --blinkTimer > 0 && (blinkTimer & 1) != 0) {
	
			int offsetX = (posX >> 10) - cx + cornerImg;
			int offsetY = (posY >> 10) - cy + cornerImg;
			boolean clipped = offsetX + clipRight < 0 || offsetX + clipLeft > 208 || offsetY + clipBottom < 0 || offsetY + clipTop > 208;
			if (!clipped) {
			
				try {
			
					// Any exception from draw is printed and swallowed, so one bad frame does not
					// stop the caller's paint loop.
					frameData.draw(g, offsetX, offsetY, state, frameTick, 0);
				}
				catch (Exception e) {
														  
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Takes a pixel rectangle. A box of zero width or height on either side never overlaps, and
	 * the comparisons are strict, so rectangles that only share an edge do not count.
	 */
	public final boolean overlaps(int left, int top, int right, int bottom) {
		boolean clipped = boundLeft == boundRight || boundTop == boundBottom || left == right || top == bottom;
		if (!clipped) {
		
			int l1 = (posX >> 10) + boundLeft;
			int r1 = (posX >> 10) + boundRight;
			int t1 = (posY >> 10) + boundTop;
			int b1 = (posY >> 10) + boundBottom;
			return r1 > left && l1 < right && b1 > top && t1 < bottom;
		} else
		{
			return false;
		}
	}

	/**
	 * Pushes this sprite out along the axis of its current state so that its box just touches the
	 * other's, then zeroes speed on that axis. Only the exact walking and standing state values
	 * listed are handled.
	 */
	protected final void adjustAgainst(Sprite other) {
		switch (state) {
		case 4: // '\004'
		case 1: // '\001'
		case -2147483647: 
		case -2147483644: 
			if (posX < other.posX) {
		
				// Example: other at pixel 100 with boundLeft -8, and own boundRight 8: posX
				// becomes (100 - 8 - 8) << 10, so the right edge sits at 92, which is the other's
				// left edge.
				posX = other.posX + (other.boundLeft << 10) - (boundRight << 10);
			} else 
			{
			posX = other.posX + (other.boundRight << 10) - (boundLeft << 10);
			}
			speedX = 0;
			break;

		case 5: // '\005'
		case 2: // '\002'
		case 3: // '\003'
		case 0: // '\0'
			if (posY < other.posY) {
			posY = other.posY + (other.boundTop << 10) - (boundBottom << 10);
			} else {
			posY = other.posY + (other.boundBottom << 10) - (boundTop << 10);
			}
			speedY = 0;
			break;
		}
	}

	/**
	 * Builds this sprite's pixel box and lets the other sprite test it with overlaps.
	 */
	public final boolean collidesWith(Sprite other) {
	
		int pb0 = 0;
		int boundL2;
		int pb1 = 0;
		int pb2 = 0;
		int pb3 = 0;
		boolean flag2;
		boolean flag1 = boundLeft == boundRight || boundTop == boundBottom;
		if (!flag1) {
	
			boundL2 = boundLeft + (posX >> 10);
			int boundR2 = boundRight + (posX >> 10);
			int boundT2 = boundTop + (posY >> 10);
			int boundB2 = boundBottom + (posY >> 10);
			flag2 = other.overlaps(boundL2, boundT2, boundR2, boundB2);
		} else
		{
			flag2 = false;
		}
		return flag2;
	}

	/**
	 * Subtracts half of i, using an arithmetic shift, from the raw fixed-point posX; for example,
	 * i = 30 gives posX - 15.
	 */
	public final int getLeftX(int i) {
		return posX - (i >> 1);
	}

	/**
	 * Subtracts twice the integer third of i; for example, i = 30 gives posY - 20.
	 */
	public final int getTopY(int i) {
		return posY - ((i / 3) << 1);
	}

	/**
	 * Sets a 6-pixel speed for the four walking codes and leaves speed alone for any other value.
	 */
	protected final void setDirection(int dir) {
	
		switch (dir) {
		case -2147483644: 
			speedX = -6144;
			speedY = 0;
			break;

		case 3: // '\003'
			speedX = 0;
			speedY = 6144;
			break;

		case 4: // '\004'
			speedX = 6144;
			speedY = 0;
			break;

		case 5: // '\005'
			speedX = 0;
			speedY = -6144;
			break;
		}
		// Skipping an unchanged state keeps the animation running instead of resetting frameTick
		// on every decision.
		if (state == dir)
			return;
		setState(dir);
	}

	public final void stop() {
		settle();
	}

	/**
	 * Stops motion and turns each walking state into its standing state. Type 201 keeps its
	 * current state.
	 */
	protected final void settle() {
		speedY = 0;
		speedX = 0;
		switch (type) {
		case 201: // '\311'
			return;
		}
		switch (state) {
		case 5: // '\005'
			setState(2);
			break;
		case 3: // '\003'
			setState(0);
			break;
		case 4: // '\004'
			setState(1);
			break;
		case -2147483644: 
			setState(-2147483647);
			break;

		default:
	
			break;
		}
	}

	public final boolean isIdle() {
		return path == null;
	}

	/**
	 * destX and destY are tile coordinates, like the start tile derived from the pixel position.
	 * On return, waypoint 0 is skipped (pathIndex 1), and a pending decision makes the next
	 * followPath begin moving.
	 */
	public final void startPath(int destX, int destY) {
	
		PathFinder findPlayerPath = PathFinder.getInstance();
		TileMap bambooTiles = tileMap;
		int sx = (posX >> 10) / bambooTiles.tileWidth;
		int sy = (posY >> 10) / bambooTiles.tileHeight;
		path = findPlayerPath.findPath(sx, sy, destX, destY, bambooTiles);
	
		try {
			// Computes a move that puts the sprite inside the box spanned by the centres of the
			// first two tiles. Example: tile 16, path (2,5)->(3,5) spans x 40..56; at pixel x 35
			// the offset is 5 pixels (5120).
			if (this.path.length >= 2) {
			
				bambooTiles = tileMap;
				int px = this.posX >> 10;
				int py = this.posY >> 10;
				int x1 = this.path[0][0] * bambooTiles.tileWidth + (bambooTiles.tileWidth >> 1);
				int y1 = this.path[0][1] * bambooTiles.tileHeight + (bambooTiles.tileHeight >> 1);
				int x2 = this.path[1][0] * bambooTiles.tileWidth + (bambooTiles.tileWidth >> 1);
				int y2 = this.path[1][1] * bambooTiles.tileHeight + (bambooTiles.tileHeight >> 1);
				sx = Math.min(x1, x2);
				int msx = Math.max(x1, x2);
				sy = Math.min(y1, y2);
				y1 = Math.max(y1, y2);
			
				if (px < sx)
					this.pathOffsetX = sx - px;
				else
				if (msx < px)
					this.pathOffsetX = msx - px;
				else
					this.pathOffsetX = 0;
				if (py < sy)
					this.pathOffsetY = sy - py;
				else
				if (y1 < py)
					this.pathOffsetY = y1 - py;
				else
					this.pathOffsetY = 0;
				this.pathOffsetX <<= 10;
				this.pathOffsetY <<= 10;
			}
		}
		catch (Exception e) {
		
			e.printStackTrace();
		}
		// Setting the target to the current position means stepTowardTarget snaps in place and
		// followPath's first decision takes over.
		targetY = posY;
		targetX = posX;
		needsDecision = true;
		pathIndex = 1;
	}

	/**
	 * Leaves every field at its default, frameData included.
	 */
	protected Sprite() {}
	   
	   
		/**
		 * Set from the manager's getMenu in attach.
		 */
		protected GameCanvas             mapData;

	   private TileMap        	   tileMap;
	   /**
	    * Pending fixed-point alignment moves, consumed by followPath before any waypoint.
	    */
	   private int                  pathOffsetX;
	   private int                  pathOffsetY;	   
	   /**
	    * Each entry is a {column, row} pair in tiles.
	    */
	   private byte[][]             path;
	   private int                  targetX;
	   private int                  targetY;
	   /**
	    * Index of the next waypoint to target.
	    */
	   private int                  pathIndex;
	   /**
	    * Set on arrival or by startPath, and cleared once followPath has chosen a new target.
	    */
	   private boolean              needsDecision;
	
	
	/**
	 * Inspects the requested movement and detects any solid map cell that
	 * would intersect the sprite's leading edge while walking left.
	 *
	 * @return true when the movement must be blocked
	 */
	public final boolean blockLeft() {
	
	   boolean blocked = true;
	   if (moveX >= 0) {
	      blocked = false;
	   } else {
	      int tw = tileMap.tileWidth;
	      int th = tileMap.tileHeight;
		
	      // The scan runs from the column just left of the current left edge back to the column
	      // the left edge reaches after moving. Example, with tw = 16: edge 40 moving to 5 checks
	      // x = 16, then x = 0.
	      int leftTile   = (toTileX((posX >> 10) + boundLeft) - 1) * tw;
	      int rightTile  = toTileX((posX + moveX >> 10) + boundLeft) * tw;
	      int topTile    = toTileY((posY >> 10) + boundTop) * th;
	      int bottomTile = toTileYEnd((posY >> 10) + boundBottom) * th;
	      blocked = false;
	      // Rows run from top to bottom, and the first row that holds a blocked cell decides the
	      // clamp.
	      for (int y = topTile; y <= bottomTile; y += th) {
			
	         if (scanForBlock(leftTile, y, rightTile, y, -tw, 0, scratch)) {
	            speedX = 0;
	            // The new left edge lands at scratch[0] + tw + 1; for example, with a wall column
	            // at x 32 and tw 16, it lands at 49.
	            moveX = ((scratch[0] + tw) << 10) - (posX + ((boundLeft - 1) << 10));
	            blocked = true;
	            break;
	         }
	      }
	   }
	   return blocked;
	}
	/**
	 * Inspects the requested movement and detects any solid map cell that
	 * would intersect the sprite's leading edge while walking right.
	 *
	 * @return true when the movement must be blocked
	 */
	public final boolean blockRight() {
	
	   boolean lr = true;
	   if (moveX <= 0) {
	      lr = false;
	   } else {
	      int tw = tileMap.tileWidth;
	      int th = tileMap.tileHeight;
	     
	      // toTileXEnd treats the right edge as exclusive. Example, with tw = 16: edge 47 moving
	      // to 70 checks x = 48, then x = 64.
	      int leftTile   = (toTileXEnd((posX >> 10) + boundRight) + 1) * tw;
	      int rightTile  = toTileXEnd((posX + moveX >> 10) + boundRight) * tw;
	      int topTile    = toTileY((posY >> 10) + boundTop) * th;
	      int bottomTile = toTileYEnd((posY >> 10) + boundBottom) * th;
	      lr = false;
	      for (int y = topTile; y <= bottomTile; y += th) {
			
	         if (scanForBlock(leftTile, y, rightTile, y, tw, 0, scratch)) {
	            speedX = 0;
	            // The new right edge lands at scratch[0] - 1, just before the blocked column.
	            moveX = (scratch[0] << 10) - (posX + ((boundRight + 1) << 10));
	            lr = true;
	            break;
	         }
	      }
	   }

	   return lr;
	}
	/**
	 * Inspects the requested movement and detects any solid map cell that
	 * would intersect the sprite's leading edge while walking up.
	 *
	 * @return true when the movement must be blocked
	 */
	public final boolean blockUp() {
	
	   boolean pointTop = true;
	   if (moveY >= 0) {
	      pointTop = false;
	   } else {
	      int tw = tileMap.tileWidth;
	      int th = tileMap.tileHeight;
	    
	      int leftTile   = toTileX((posX >> 10) + boundLeft) * tw;
	      int rightTile  = toTileXEnd((posX >> 10) + boundRight) * tw;
	      // The scan runs upward from the row above the top edge to the row the top edge reaches
	      // after moving.
	      int topTile    = (toTileY((posY >> 10) + boundTop) - 1) * th;
	      int bottomTile = toTileY((posY + moveY >> 10) + boundTop) * th;
	     
	      pointTop = false;
	      for (int x = leftTile; x <= rightTile; x += tw) {
			
	         if (scanForBlock(x, topTile, x, bottomTile, 0, -th, scratch)) {
	            speedY = 0;
	            // The new top edge lands at scratch[0] + th + 1.
	            moveY = ((scratch[0] + th) << 10) - (posY + ((boundTop - 1) << 10));
	            pointTop = true;
	            break;
	         }
	      }
	   }

	   return pointTop;
	}
	
	/**
	 * Inspects the requested movement and detects any solid map cell that
	 * would intersect the sprite's leading edge while walking down.
	 *
	 * @return true when the movement must be blocked
	 */
	public final boolean blockDown() {
	    
	   boolean down = true;
	   if (moveY <= 0) {
	      down = false;
	   } else {
	      int tw = tileMap.tileWidth;
	      int th = tileMap.tileHeight;
	    
	      int leftTile   = toTileX((posX >> 10) + boundLeft) * tw;
	      int rightTile  = toTileXEnd((posX >> 10) + boundRight) * tw;
	      // The scan runs downward from the row below the exclusive bottom edge to the row the
	      // bottom edge reaches after moving.
	      int topTile    = (toTileYEnd((posY >> 10) + boundBottom) + 1) * th;
	      int bottomTile = toTileYEnd((posY + moveY >> 10) + boundBottom) * th;
	    
	      down = false;
	      for (int x = leftTile; x <= rightTile; x += tw) {
			
	         if (scanForBlock(x, topTile, x, bottomTile, 0, th, scratch)) {
	            speedY = 0;
	            // The new bottom edge lands at scratch[0] - 1.
	            moveY = (scratch[0] << 10) - (posY + ((boundBottom + 1) << 10));
	            down = true;
	            break;
	         }
	      }
	   
	   }

	   return down;
	}
	
	
	
	/**
	 * Steps pixel coordinates of tile starts from the first point toward the second along the one
	 * axis whose step is nonzero. It stores the first blocked coordinate in out[0]; it returns
	 * false when no cell is blocked or when the start is already past the end.
	 */
	private boolean scanForBlock(int x1, int y1, int x2, int y2,
	                                       int stepX, int stepY, int[] out) {
	   TileMap tm = tileMap;
	   // A nonzero stepX means a horizontal scan along row y1; otherwise the scan is vertical
	   // along column x1. Each caller steps along only one axis.
	   if (stepX != 0) {
	      if (stepX < 0) {
	         for (int x = x1; x >= x2; x += stepX) {
	            if (isBlocked(tm.getCellAt(x, y1))) {
	               out[0] = x;
	               return true;
	            }
	         }
	      } else {
	         for (int x = x1; x <= x2; x += stepX) {
	            if (isBlocked(tm.getCellAt(x, y1))) {
	               out[0] = x;
	               return true;
	            }
	         }
	      }
	   } else if (stepY < 0) {
	      for (int y = y1; y >= y2; y += stepY) {
	         if (isBlocked(tm.getCellAt(x1, y))) {
	            out[0] = y;
	            return true;
	         }
	      }
	   } else {
	      for (int y = y1; y <= y2; y += stepY) {
	         if (isBlocked(tm.getCellAt(x1, y))) {
	            out[0] = y;
	            return true;
	         }
	      }
	   }
	   return false;
	}
	
	/**
	 * Determines whether the provided tile type is blocked.
	 *
	 * @param type the map cell value
	 * @return {@code true} when the sprite must not walk into the tile
	 */
	private boolean isBlocked(int type) {
		
	// Only cell value 1 blocks movement; every other value can be walked through.
	boolean dirtyFix = false;
	
	switch(type) {
		case 1:   
		
		 // wall
	      dirtyFix =  true;
		default: break;
		}
	
	return dirtyFix;
	}
	
	
	
	/**
	 * Plain division truncates toward zero, so negative coordinates are moved one more column left
	 * to fall outside column 0.
	 */
	private int toTileX(int x) {
	   int tile = x / tileMap.tileWidth;
	   return (x < 0) ? tile - 1 : tile;
	}
	
	/**
	 * Subtracting 1 treats a right edge as exclusive; for example, with width 16, edge 32 maps to
	 * column 1, not 2.
	 */
	private int toTileXEnd(int x) {
	   return (x - 1) / tileMap.tileWidth;
	}
	
	private int toTileY(int y) {
	   return y / tileMap.tileHeight;
	}
	
	
	private int toTileYEnd(int y) {
	   return (y - 1) / tileMap.tileHeight;
	}
	
	/**
	 * A one-slot output shared by every block check, holding only the most recent hit coordinate.
	 */
	private int[] scratch = new int[1];
}
