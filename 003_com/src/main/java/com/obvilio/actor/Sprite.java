/*
 * Base game actor that keeps a fixed-point position (10 fractional bits), a velocity and
 * acceleration, an animation frame cursor and a collision box, and moves against the camera's tile
 * map. integrate turns velocity into a pending step (stepX, stepY) without moving, while update
 * also adds that step to the position. The wall, floor and ceiling checks read the position plus
 * the pending step and rewrite the step, so the actor stops on tiles or follows slopes. Every
 * terrain check goes through scan, which walks tile-aligned coordinates and tests each tile
 * against the solidTypes set the check installs first. A packed code from loadData or setCode
 * picks a frame-data entry that sizes the box and carries flip bits that mirror both the box and
 * the drawing; attach must bind scene and camera before any check or render.
 */
package com.obvilio.actor;

import com.obvilio.engine.Camera;
import com.obvilio.engine.GameCanvas;
import com.obvilio.util.ByteReader;
import com.obvilio.util.TextRenderer;
import javax.microedition.lcdui.Graphics;

/**
 * 精灵基类
 * 
 */
public class Sprite{

	//sprite类型
	public int type;
	/**
	 * Set true only by attach; checkHits skips sprites where this is false.
	 */
	public boolean active;
	/**
	 * Written by render each time it draws: false when the sprite is culled off the 240x320
	 * screen.
	 */
	public boolean visible;
	/**
	 * render draws the frame only while this is even; loadData and reset zero it.
	 */
	protected int tick;
	/**
	 * Last applied code: low 16 bits are the frame-data index, bit 31 mirrors horizontally and bit
	 * 30 mirrors vertically.
	 */
	private int flags;
	/**
	 * While nonzero, render counts it down and draws only on odd values, which makes the sprite
	 * blink.
	 */
	private int blinkTimer;
	//碰撞盒坐标
	protected int boxLeft, boxRight, boxTop, boxBottom;
	//定点加速度
	protected int fallAccel;
	/**
	 * Set true when a landing or slope alignment stops vertical motion, and false while rising or
	 * when no floor is found; wasFalling keeps the value from before the last settle.
	 */
	public boolean falling, wasFalling;
	//当前帧组索引
	protected int group, frame;
	//是否循环
	protected boolean loop, hasGroup, frameEnd;
	//动画帧数
	private short frameCount;
	public boolean fired, prevFired;
	/**
	 * posX and posY are world pixels shifted left by 10; stepX and stepY are this tick's pending
	 * displacement in the same units.
	 */
	public int index, posX, posY, stepX, stepY;

	/**
	 * Per-tick fixed-point values; the default cap 15360 is 15 pixels per tick.
	 */
	public int velX, velY, accelX, accelY, maxVelX, maxVelY;
	//向左向右走
	public boolean forward;
	public int extra;
	//绘制顺序
	public int depth;

	/**
	 * scene, screen and camera are bound by attach; camera supplies tile sizes and tileAt for all
	 * terrain checks.
	 */
	protected Scene scene;
	private GameCanvas canvas;
	protected GameScreen screen;
	protected Camera camera;
	/**
	 * Sub-frame passed to drawFrame; setAnimFrame clamps it to the canvas frame count.
	 */
	private int animFrame;
	/**
	 * 1 after setMoveRight, -1 after setMoveLeft, 0 after loadData or reset.
	 */
	private int moveDir;
	/**
	 * Set by settle during slope handling; while set, the matching wall check returns 0 until
	 * clearBlocks runs.
	 */
	private boolean leftBit, rightBit;
	/**
	 * Tile set read by isSolid; each check assigns it before scanning, so it holds whatever the
	 * last check left.
	 */
	private byte[] solidTypes;
	/**
	 * Offset used when a groundTypes column stops horizontal movement; loadData and reset restore
	 * 6.
	 */
	protected int wallInset = 6;
	/**
	 * Shared by all sprites and advanced only when the actor at scene index 0 renders its overhead
	 * text.
	 */
	private static int textTick;
	/**
	 * Each canvas-bound sprite claims its own range of 1,000,000 values; slot then counts
	 * applyCode calls from that base.
	 */
	private static int slotBase = 0;
	private int slot;
	//地形类型
	public final static byte[] ropeTypes = { 2 };
	/**
	 * edgeTypes tiles are followed with alignDown, wallTypes with alignUp, groundTypes stop
	 * horizontal motion at wallInset, and climbTypes are the flat floors settle lands on.
	 */
	private static byte[] edgeTypes = { 5 };
	private static byte[] wallTypes = { 3 };
	public final static byte[] groundTypes = { 4, 9 };
	private static byte[] climbTypes = { 1, 40, 2 };
	


	/**
	 * With a null canvas only type, canvas and active are set; no slot range is taken and loadData
	 * later skips applyCode.
	 */
	public Sprite(int type, GameCanvas canvas) {

		try {
			this.type = type;
			this.canvas = canvas;
			this.active = false;
			if (canvas == null)
				return;
			this.slot = Sprite.slotBase;
			Sprite.slotBase += 1000000;
		} catch (Exception ex) {

			System.out.println("Actor ::构造函数异常！:: type : " + type);
			ex.printStackTrace();
		}
	}

	//sprite类型工厂模式
	public static final Sprite create(int type, GameCanvas canvas) {

		// Any id not listed, negative ones included, gets a plain Sprite; id 34, which spawnCloud
		// requests, builds a FlyEnemy.
		switch (type) {

        case 6:
            return new DirectionalSprite(type, canvas);
        case 9:
        case 24:
        case 33:
        case 37:
            return new GenieSprite(type, canvas);
        case 0:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
            return new Player2(type, canvas);
        case 1:
        case 4:
        case 5:
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 17:
        case 18:
        case 20:
        case 23:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 34:
        case 35:
        case 42:
        case 44:
            return new FlyEnemy(type, canvas);
        default:
            return new Sprite(type, canvas);
        }
	}

	/**
	 * Reads a record: bytes 1-2 and 3-4 are signed pixel x and y, byte 5 packs a 6-bit frame index
	 * with flip bits 7 and 6, byte 6 is the sub-frame. Example: byte 5 = 0xC3 gives frame 3 with
	 * both flips and forward false.
	 */
	public boolean loadData(byte[] data) {

		moveDir = 0;

		frame = 0;
		// Pixels become fixed point, e.g. x = 100 becomes 102400.
		posX = ByteReader.readSigned(data, 1, 2) << 10;
		posY = ByteReader.readSigned(data, 3, 2) << 10;
		animFrame = data[6];
		forward = true;

		int code = data[5] & 63;
		if ((data[5] & 128) != 0) {

			code |= 0x80000000;
			forward = false;
		}
		if ((data[5] & 64) != 0)
			code |= 0x40000000;

		// Without a canvas there is no frame data, so the box keeps its earlier values.
		if (canvas != null)
			applyCode(code);

		tick = 0;
		rightBit = false;
		leftBit = false;
		stepX = 0;
		stepY = 0;
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		maxVelX = 15360;
		maxVelY = 15360;
		blinkTimer = 0;

		falling = true;
		wasFalling = falling;

		loop = true;
		// 3096 is about 3 pixels per tick squared, the gravity settle and bumpCeiling restore.
		fallAccel = 3096;

		this.fired = false;
		this.prevFired = fired;
		wallInset = 6;
		return true;
	}

	/**
	 * Same defaults as loadData but at the origin with code 0; applyCode runs without a canvas
	 * guard, so a canvas is required here.
	 */
	public void reset() {

		moveDir = 0;
		frame = 0;
		posX = 0;
		posY = 0;
		animFrame = 0;
		stepX = 0;
		stepY = 0;
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		maxVelX = 15360;
		maxVelY = 15360;
		blinkTimer = 0;

		falling = true;
		wasFalling = falling;

		loop = true;
		fallAccel = 3096;

		forward = true;
		applyCode(0);

		fired = false;
		prevFired = fired;
		tick = 0;
		wallInset = 6;
	}

	/**
	 * Returns this for chaining; the Scene static helpers locate the actor by the index stored
	 * here.
	 */
	public final Sprite attach(Scene scene, int index) {

		this.index = index;
		this.active = true;
		this.scene = scene;
		this.screen = scene.getGame();
		this.camera = scene.getCamera();

		return this;
	}

	public void removeFromScene() {

		// Delegates by index, so it only reaches the right actor after attach.
		Scene.removeActor(index);
	}

	public final void kill() {

		Scene.killActor(index);
	}

	private void applyCode(int code) {

		// flags is stored before the range check, so an out-of-range index changes the flip bits
		// but leaves box, frameCount and frame as they were.
		this.flags = code;
		int idx;

		if ((idx = code & 0xFFFF) < 0 || idx > canvas.getMaxFrame())
			return;

		if ((flags & 0x80000000) == 0) {

			boxRight = canvas.boxRights[idx];
			boxLeft = canvas.boxLefts[idx];
		} else {

			// Mirroring negates and swaps the edges, e.g. left -8 and right 12 become left -12 and
			// right 8.
			boxRight = -canvas.boxLefts[idx];
			boxLeft = -canvas.boxRights[idx];
		}

		if ((flags & 0x40000000) == 0) {

			boxBottom = canvas.boxBottoms[idx];
			boxTop = canvas.boxTops[idx];
		} else {

			boxBottom = -canvas.boxTops[idx];
			boxTop = -canvas.boxBottoms[idx];
		}

		frameCount = canvas.getFrameLength(idx);
		frame = 0;
		frameEnd = false;
		// This mask also covers both flip bits, so a flipped code sets hasGroup too, which changes
		// getDrawX.
		group = flags & 0xF0000000;
		hasGroup = (flags & 0xF0000000) != 0;
		slot++;
	}

	/**
	 * With frameCount 4 and loop set, frame 3 goes to 4, wraps to 0 and frameEnd is true for that
	 * call only; without loop it stays on 3 and frameEnd stays true.
	 */
	public final void advanceFrame() {

		frame++;
		if (frame >= frameCount) {

			if (loop)
				frame = 0;
			else
				frame--;

			frameEnd = true;
			return;
		}
		frameEnd = false;
	}

	public final boolean isFrameEnd() {

		return frameEnd;
	}

	/**
	 * The step takes the velocity from before acceleration is added, so a change in acceleration
	 * shows in the step one tick later.
	 */
	public final void integrate() {

		advanceFrame();
		stepX = velX;
		stepY = velY;
		velX += accelX;

		// Clamping applies only in the direction of acceleration: velX 20000 with accelX 0 is kept
		// above maxVelX.
		if (accelX > 0 && velX > maxVelX)
			velX = maxVelX;
		if (accelX < 0 && velX < -maxVelX)
			velX = -maxVelX;

		velY += accelY;
		if (accelY > 0 && velY > maxVelY)
			velY = maxVelY;
		if (accelY < 0 && velY < -maxVelY)
			velY = -maxVelY;

		return;
	}

	//物理更新
	public void update() {

		// Same as integrate, then the step is added to the position at once, leaving nothing for
		// the terrain checks to adjust afterwards.
		advanceFrame();
		stepX = velX;
		stepY = velY;
		velX += accelX;

		if (accelX > 0 && velX > maxVelX)
			velX = maxVelX;
		if (accelX < 0 && velX < -maxVelX)
			velX = -maxVelX;

		velY += accelY;
		if (accelY > 0 && velY > maxVelY)
			velY = maxVelY;
		if (accelY < 0 && velY < -maxVelY)
			velY = -maxVelY;
		//更新x，y
		posX += stepX;
		posY += stepY;
	}

	public void think() {
	}

	public void render(Graphics g, int spriteX, int spriteY) {

		// blinkTimer 4 draws at 3 and 1, skips at 2 and 0, and from the next call, with the timer
		// at 0, draws every call.
		if (blinkTimer == 0 || (--blinkTimer > 0 && (blinkTimer & 1) != 0)) {

			int cameraX = (posX >> 10) - spriteX;
			int cameraY = (posY >> 10) - spriteY;
			int cameraXFlip = flags & 0x80000000;
			int cameraYFlip = flags & 0x40000000;
			int rightCheck;
			int leftCheck;
			// A mirrored frame swaps and negates its drawing extents, just as applyCode does for
			// the box.
			if (cameraXFlip != 0) {

				rightCheck = -canvas.extentLeft;
				leftCheck = -canvas.extentRight;
			} else {

				rightCheck = canvas.extentRight;
				leftCheck = canvas.extentLeft;
			}
			if (cameraX + leftCheck < 0 || cameraX + rightCheck > 240) {

				visible = false;
				return;
			}
			int bottomCheck;
			int topCheck;
			if (cameraYFlip != 0) {

				bottomCheck = -canvas.extentTop;
				topCheck = -canvas.extentBottom;
			} else {

				bottomCheck = canvas.extentBottom;
				topCheck = canvas.extentTop;
			}
			if (cameraY + topCheck < 0 || cameraY + bottomCheck > 320) {

				visible = false;
				return;
			}

			visible = true;
			if (tick % 2 == 0)
				canvas.drawFrame(g, cameraX, cameraY, flags, frame, animFrame);

			//索引为0的角色上方绘制
			if (Scene.indexOfActor(this) == 0) {
				// The label sits 8 pixels left and 50 above the sprite origin, shifted by the
				// shared textTick.
				Scene.drawText(g, cameraX - 8, cameraY - 50 + TextRenderer.centerOffset(textTick, 2, 16), 31);
				textTick++;
			}
		}
	}

	public final boolean overlaps(int x1, int y1, int x2, int y2) {

		// A zero-width or zero-height box on either side never overlaps.
		if (boxRight == boxLeft || boxBottom == boxTop || x1 == x2 || y1 == y2)
			return false;
		int left = (posX >> 10) + boxLeft;
		int right = (posX >> 10) + boxRight;
		int top = (posY >> 10) + boxTop;
		int bottom = (posY >> 10) + boxBottom;
		// Edges are inclusive, so boxes that only touch still count as overlapping.
		return right >= x1 && left <= x2 && bottom >= y1 && top <= y2;
	}

	//和这sprite是否碰撞
	protected final boolean collidesWith(Sprite sprite) {

		// Builds this sprite's world box and asks the other sprite to test it against its own.
		int left = boxLeft;
		int right = boxRight;
		int top = boxTop;
		int bottom = boxBottom;
		if (left == right || top == bottom)
			return false;
		int x1 = left + (posX >> 10);
		int x2 = right + (posX >> 10);
		return sprite.overlaps(x1, top + (posY >> 10), x2, bottom + (posY >> 10));
	}

	public final boolean isBeyondRooms() {

		if (this.index >= Scene.roomCount)
			return true;
		else
			return false;
	}

	//绘制X
	public int getDrawX(int i) {

		// Offset i is scaled by 3/4 when hasGroup is set and by 1/4 otherwise, e.g. i = 400 gives
		// 300 or 100; getDrawY always scales by 1/2.
		if (this.hasGroup) {

			return this.posX - (i * 3) / 4;
		}
		return this.posX - i / 4;
	}

	//绘制Y
	public int getDrawY(int i) {

		return this.posY - (i << 1) / 4;
	}

	public void paint(Graphics g) {
	}

	protected boolean onSpriteHit(Sprite sprite) {

		return false;
	}

	/**
	 * The base type refuses every hit, so checkHits never reports a plain Sprite to anyone.
	 */
	protected boolean canCollide(Sprite sprite) {

		return false;
	}

	//碰撞检测
	public final void checkHits() {

		// Stops at the first target whose onSpriteHit returns false; a target is reported only if
		// it is active, is not this sprite, overlaps, and accepts via canCollide.
		int count[] = new int[1];
		Sprite[] actors = Scene.takeActors(count);
		for (int i = 0; i < count[0]; i++) {

			Sprite sprite;
			if ((sprite = actors[i]).active && sprite != this && collidesWith(sprite) && sprite.canCollide(this) && !onSpriteHit(sprite))
				return;
		}
	}

	protected final void setAnimFrame(int i) {

		// If the canvas has no frames this stores -1.
		int count = canvas.getFrameCount();
		if (i < count)
			animFrame = i;
		else
			animFrame = count - 1;
	}

	//左侧撞墙检测
	public final int checkLeftWall() {

		// Runs only when the step does not move right and leftBit is clear; it returns 0 for no
		// wall, 2 for a groundTypes stop, 1 for a solid stop.
		if (stepX > 0 || leftBit)
			return 0;
		int tileW = camera.tileWidth;
		int tileH = camera.tileHeight;
		// Columns are tile-aligned, e.g. with 16-pixel tiles a left edge at pixel 92 maps to
		// column 80.
		int startX = (((posX >> 10) + boxLeft) / tileW) * tileW;
		int endX = (((posX + stepX >> 10) + boxLeft) / tileW) * tileW;
		int topY = (((posY + stepY >> 10) + boxTop + 2) / tileH) * tileH;
		int bottomY = (((posY + stepY >> 10) + boxBottom - 2) / tileH) * tileH;
		int hit[] = new int[1];
		hit[0] = 0;
		solidTypes = groundTypes;
		// Scans each crossed column between the box's top and bottom rows, each pulled in by 2
		// pixels; a hit counts only if x/8 is odd, otherwise the loop moves to the next column.
		for (int x = startX; x >= endX; x -= tileW) {

			if (scan(x, topY, x, bottomY, 0, tileH, hit))
				if (x / 8 % 2 == 1) {

					// Places the left edge at x + tileW - wallInset.
					stepX = (x + tileW - wallInset << 10) - (posX + (boxLeft << 10));
					return 2;
				}
		}
		// null selects tiles 1 and 40; each row is scanned right to left, and the left edge is put
		// flush with the right side of the hit tile.
		solidTypes = null;
		for (int y = topY; y <= bottomY; y += tileH)
			if (scan(startX, y, endX, y, -tileW, 0, hit)) {

				stepX = (hit[0] + tileW << 10) - (posX + (boxLeft << 10));
				return 1;
			}
		return 0;
	}

	//右侧撞墙检测
	public final int checkRightWall() {

		// Mirror of checkLeftWall, but both stop cases also zero velX.
		if (stepX < 0 || rightBit)
			return 0;
		int tileW = camera.tileWidth;
		int tileH = camera.tileHeight;
		int startX = (((posX >> 10) + boxRight) / tileW) * tileW;
		int endX = (((posX + stepX >> 10) + boxRight) / tileW) * tileW;
		int topY = (((posY + stepY >> 10) + boxTop + 2) / tileH) * tileH;
		int bottomY = (((posY + stepY >> 10) + boxBottom - 2) / tileH) * tileH;
		int hit[] = new int[1];
		hit[0] = 0;
		solidTypes = groundTypes;
		for (int x = startX; x <= endX; x += tileW) {
			if (scan(x, topY, x, bottomY, 0, tileH, hit)) {
				// A groundTypes hit counts only where x/8 is even.
				if (x / 8 % 2 == 0) {
					velX = 0;
					// Places the right edge at x + wallInset - 1, e.g. x = 96 gives pixel 101.
					stepX = (x + wallInset - 1 << 10) - (posX + (boxRight << 10));
					return 2;
				}
			}
		}

		solidTypes = null;
		for (int y = topY; y <= bottomY; y += tileH) {

			if (scan(startX, y, endX, y, tileW, 0, hit)) {

				velX = 0;
				// Puts the right edge one pixel left of the solid tile.
				stepX = (hit[0] - 1 << 10) - (posX + (boxRight << 10));
				return 1;
			}
		}
		return 0;
	}
	
	public final void clearBlocks() {
	
		leftBit = false;
		rightBit = false;
	}

	/**
	 * Returns true when it changed stepY to land or follow a slope; rising actors are skipped.
	 */
	public final boolean settle() {
		wasFalling = falling;
		if (stepY < 0) {
			falling = false;
			return false;
		}
		int tileW = camera.tileWidth;
		int tileH = camera.tileHeight;
		// Columns under the projected box and the rows from the current to the projected bottom
		// edge, for the flat-floor pass below.
		int leftX = ((posX + stepX >> 10) + boxLeft) / tileW * tileW;
		int rightX = ((posX + stepX >> 10) + boxRight) / tileW * tileW;
		int fromY = ((posY >> 10) + boxBottom) / tileH * tileH;
		int toY = ((posY + stepY >> 10) + boxBottom) / tileH * tileH;
		
		int hit[] = new int[1];
		hit[0] = 0;
		//右向落地
		if (stepX >= 0) {
			int oldRight = (((posX >> 10) + boxRight) / tileW) * tileW;
			int newRight = (((posX + stepX >> 10) + boxRight) / tileW) * tileW;
			int topY = (((posY + stepY >> 10) + boxTop + 2) / tileH) * tileH;
			int bottomY = (((posY + stepY >> 10) + boxBottom - 2) / tileH) * tileH;
				
			// When moving right or standing still, a wallTypes tile in the projected rows, scanned
			// from the new right column back to the old one, makes the feet follow alignUp.
			solidTypes = wallTypes;
			for (int y = topY; y <= bottomY; y += tileH)
				if (scan(newRight, y, oldRight, y, -tileW, 0, hit)) {
					int wallEdgeX = (posX + stepX >> 10) + boxRight;
					int wallEdgeY = y;
					// Only applies while the right edge is within the hit tile; otherwise the
					// first hit row ends the row loop.
					if (wallEdgeX < hit[0] + camera.tileWidth) {	
						//置于墙壁左边
						alignUp(wallEdgeX, wallEdgeY);
						rightBit = true;	
						return true;
					}
					break;
				}
			
			int oldLeft = ((posX >> 10) + boxLeft) / tileW * tileW;
			int newLeft = ((posX + stepX >> 10) + boxLeft) / tileW * tileW;
			int footY = ((posY + stepY >> 10) + boxBottom - 2) / tileH * tileH;
			// Next, an edgeTypes tile under the old left column makes the feet follow alignDown.
			solidTypes = edgeTypes;
			int edgeX = (posX + stepX >> 10) + boxLeft;

			int startFootY = ((posY >> 10) + boxBottom - 2) / tileH * tileH;
			// Looks one default fall step (3096) further down so descending slopes keep the actor
			// attached.
			int endFootY = ((posY + stepY + 3096 >> 10) + boxBottom - 2) / tileH * tileH;
			if (scan(oldLeft, startFootY, oldLeft, startFootY, -tileW, 0, hit)) {
				int targetY = startFootY;
				// Each 16-pixel block crossed lowers the target by 8 pixels, matching alignDown's
				// slope of 4 pixels per 8.
				if (oldLeft / 16 != newLeft / 16)
					targetY = startFootY + ((newLeft / 16 - oldLeft / 16) << 3);
				alignDown(edgeX, targetY);	
				// A flat tile 1 or 40 under the right edge within this step overrides the slope
				// target.
				snapToFloor(true);
				return true;
			}
			if (scan(newLeft, footY, newLeft, endFootY, 0, tileH, hit)) {
				alignDown(edgeX, hit[0]);
				return true;
			} 
		}
		
		//左向落地
		if (stepX < 0) {
			
			// Mirror of the branch above for leftward motion: edgeTypes and alignDown are checked
			// first, then wallTypes and alignUp.
			int oldLeft = (((posX >> 10) + boxLeft) / tileW) * tileW;
			int newLeft = (((posX + stepX >> 10) + boxLeft) / tileW) * tileW;
			int topY = (((posY + stepY >> 10) + boxTop + 2) / tileH) * tileH;
			int bottomY = (((posY + stepY >> 10) + boxBottom - 2) / tileH) * tileH;
			solidTypes = edgeTypes;
			for (int y = topY; y <= bottomY; y += tileH)
				if (scan(newLeft, y, oldLeft, y, tileW, 0, hit)) {
					int edgeX = (posX + stepX >> 10) + boxLeft;
					int edgeY = y;
					// Past the tile's far side the target drops one tile.
					if (edgeX <= hit[0] - camera.tileWidth)
						edgeY += camera.tileHeight;
					alignDown(edgeX, edgeY);
					leftBit = true;
					return true;
				}
			
			int oldRight = (((posX >> 10) + boxRight) / tileW) * tileW;
			int newRight = (((posX + stepX >> 10) + boxRight) / tileW) * tileW;
			int footY = (((posY + stepY >> 10) + boxBottom - 2) / tileH) * tileH;
			solidTypes = wallTypes;
			int startFootY = ((posY >> 10) + boxBottom - 2) / tileH * tileH;
			int endFootY = ((posY + stepY + 3096 >> 10) + boxBottom - 2) / tileH * tileH;
			int rightEdgeX = (posX + stepX >> 10) + boxRight;
			if (scan(oldRight, startFootY, oldRight, startFootY, tileW, 0, hit)) {
				int targetY = startFootY;
				if (oldRight / 16 != newRight / 16)
					targetY = startFootY + ((oldRight / 16 - newRight / 16) << 3);
				alignUp(rightEdgeX, targetY);
				snapToFloor(false);
				rightBit = true;
				return true;
			}
			if (scan(newRight, footY, newRight, endFootY, 0, tileH, hit)) {
				alignUp(rightEdgeX, hit[0]);
				rightBit = true;
				return true;
			}
		}
		
		// Flat floors: columns from right to left, each scanned down from the current to the
		// projected bottom row.
		solidTypes = climbTypes;
		for (int x = rightX; x >= leftX; x -= tileW) {
		
			if (scan(x, fromY, x, toY, 0, tileH, hit)) {
				
				// Puts the bottom edge one pixel below the top of the hit tile, e.g. hit 64 with
				// bottom edge 60 gives a step of 5 pixels (5120).
				int landStep = (hit[0] + 1 << 10) - (posY + (boxBottom << 10));
				int landY = ((posY + landStep >> 10) + boxBottom - 2) / tileH * tileH;
				// Lands unless the leading column at the landing row is also climbable with
				// nothing climbable diagonally below it; in that case it returns false without
				// changing acceleration.
				if (velX < 0) {
					if (!scan(leftX, landY, leftX, landY, 0, tileH, hit) || scan(leftX + tileW, landY + tileH, leftX + tileW, landY + tileH, 0, tileH, hit)) {
						stepY = landStep;
						stopVertical();
						return true;
					}
				} else {
					if (!scan(rightX, landY, rightX, landY, 0, tileH, hit) || scan(rightX - tileW, landY + tileH, rightX - tileW, landY + tileH, 0, tileH, hit)) {
						stepY = landStep;
						stopVertical();
						return true;
					}
				}
				return false;
			}
		}

		// No floor in reach: apply gravity.
		accelY = fallAccel;
		falling = false;
		return false;
	}

	//落地对齐
	private void snapToFloor(boolean flag) {

		// Uses the right column when flag is true and the left one otherwise, with the step
		// already set by an alignment.
		int tileH = camera.tileHeight;
		int tileW = camera.tileWidth;
		int x;
		if (flag)
			x = (((posX + stepX >> 10) + boxRight) / tileW) * tileW;
		else
			x = (((posX + stepX >> 10) + boxLeft) / tileW) * tileW;
		int fromY = ((posY >> 10) + boxBottom) / tileH * tileH;
		int toY = ((posY + stepY >> 10) + boxBottom) / tileH * tileH;
		int hit[] = new int[1];
		hit[0] = 0;
		solidTypes = null;
		//落地
		if (scan(x, fromY, x, toY, 0, tileH, hit))
			stepY = (hit[0] + 1 << 10) - (posY + (boxBottom << 10));
	}

	//碰撞天花板
	protected final boolean bumpCeiling() {

		// Only for upward or zero steps; columns are inset 2 pixels so side walls don't count as a
		// ceiling.
		if (stepY > 0)
			return false;
		int tileW = camera.tileWidth;
		int tileH = camera.tileHeight;
		int startX = (((posX + stepX >> 10) + boxLeft + 2) / tileW) * tileW;
		int endX = (((posX + stepX >> 10) + boxRight - 2) / tileW) * tileW;
		int fromY = (((posY >> 10) + boxTop) / tileH) * tileH;
		int toY = (((posY + stepY >> 10) + boxTop) / tileH) * tileH;
		int hit[] = new int[1];
		solidTypes = null;
		for (int x = startX; x <= endX; x += tileW)
			//碰头
			if (scan(x, fromY, x, toY, 0, -tileH, hit)) {

				velY = 0;
				accelY = 3096;
				// Puts the top edge one pixel below the hit tile's bottom, then 3096, the default
				// fallAccel, pulls the actor down.
				stepY = (hit[0] + tileH + 1 << 10) - (posY + (boxTop << 10));
				return true;
			}
		accelY = fallAccel;
		return false;
	}

	//沿水平或竖直方向扫描地形
	protected final boolean scan(int x1, int y1, int x2, int y2, int stepX, int stepY, int result[]) {

		// Exactly one of stepX and stepY must be nonzero and point from the start toward the end;
		// both ends are inclusive. Example: x1 96, x2 64, stepX -16 tests 96, 80 and 64. On a hit
		// result[0] holds the coordinate and true is returned; otherwise result is left unchanged.
		if (stepX != 0) {
			if (stepX < 0) {
				for (; x1 >= x2; x1 += stepX) {
					if (isSolid(camera.tileAt(x1, y1))) {
						result[0] = x1;
						return true;
					}
				}
				return false;
			} else {
				for (; x1 <= x2; x1 += stepX) {
					if (isSolid(camera.tileAt(x1, y1))) {
						result[0] = x1;
						return true;
					}
				}
				return false;
			}
		}
		if (stepY < 0) {
			for (     ; y1 >= y2; y1 += stepY) {

				if (isSolid(camera.tileAt(x1, y1))) {

					result[0] = y1;
					return true;
				}
			}
			return false;
		} else {
			for (     ; y1 <= y2; y1 += stepY) {

				if (isSolid(camera.tileAt(x1, y1))) {

					result[0] = y1;
					return true;
				}
			}
			return false;
		}
	}

	//判断地形是否属于当前类型
	private boolean isSolid(int index) {

		// A null set stands for tiles 1 and 40.
		if (solidTypes == null) {
			if (index == 1 || index == 40)
				return true;
			else
				return false;
		}
		int length = solidTypes.length;
		for (int j = 0; j < length; j++)
			if (index == solidTypes[j])
				return true;
		return false;
	}

	protected final void setSolidTypes(byte types[]) {

		solidTypes = types;
	}

	public final void setMoveRight() {

		moveDir = 1;
	}

	public final void setMoveLeft() {

		moveDir = -1;
	}

	public final int getMoveDir() {

		return moveDir;
	}

	public final Player2 getPlayer() {

		return (Player2)scene.getPlayer();
	}

	/**
	 * applyCode resets frame to 0, so the unchanged-code check keeps animation running when this
	 * is called every tick; facing backward adds the mirror bit.
	 */
	public final void setCode(int code) {

		if (forward) {
			if (flags != code)
				applyCode(code);
		} else if (flags != (code | 0x80000000))
			applyCode(code | 0x80000000);
	}

	public final int getFrameIndex() {

		return flags & 0xFFFF;
	}

	public final void setSpeed(int speed) {

		// Only the magnitude is used; facing picks the sign, e.g. -2048 while forward gives velX
		// 2048.
		int i = Math.abs(speed);
		if (forward)
			velX = i;
		else
			velX = -i;
	}

	private void stopVertical() {

		accelY = 0;
		velY = 0;
		falling = true;
	}

	private void setVerticalTarget(int y) {

		// y is the fixed-point bottom-edge target; the step moves the bottom edge there and
		// vertical motion stops.
		stepY = y - (posY + (boxBottom << 10));
		accelY = 0;
		velY = 0;
		falling = true;
	}

	private void alignDown(int x, int y) {

		// Within each 16-pixel span the surface drops from y to y+7: x 16 gives y, x 21 gives y+2,
		// x 24 gives y+4.
		int i = x / 8;
		int j;
		if (i % 2 == 0)
			j = y + (x % 8) / 2;
		else
			j = y + (4 + (x % 8) / 2);
		setVerticalTarget(j << 10);
	}

	private void alignUp(int x, int y) {

		int j;
		// Within each 16-pixel span the surface rises from y+8 to y+1: x 16 gives y+8, x 21 gives
		// y+6, x 24 gives y+4.
		int i = x / 8;
		if (i % 2 == 0)
			j = y + (8 - (x % 8) / 2);
		else
			j = y + (4 - (x % 8) / 2);
		setVerticalTarget(j << 10);
	}

	public final void addFlat(Sprite sprite) {

		// Capacity is flatActors.length; when full the sprite is dropped with a message, and
		// duplicates are ignored.
		if (flatCount >= flatActors.length) {

			System.out.println("flatActor 数组已满，请加大数组");
			return;
		}
		for (int i = flatCount; i > 0; i--)
			if (flatActors[i - 1] == sprite)
				return;

		flatActors[flatCount] = sprite;
		flatCount++;
	}

	public final void clearFlat() {

		// Clears the used slots so the array holds no references to old sprites.
		for (int i = 0; i < flatCount; i++)
			flatActors[i] = null;

		flatCount = 0;
	}

	public final void spawnCloud() {

		// Removes this actor first, then spawns type 34 at the same fixed-point position.
		removeFromScene();
		Sprite sprite = scene.spawnActor(34, -1);
		if (sprite != null) {

			sprite.posX = posX;
			sprite.posY = posY;
		} else {

			System.out.println("没有云彩了！！～～～");
		}
	}

	public static final int flagBit(int i) {

		// Maps 0-11 each to a single-bit mask, e.g. 7 gives 0x2000; any other value gives 0.
		switch (i) {

		case 0:
			return 0x80;

		case 1:
			return 256;

		case 2:
			return 4;

		case 3:
			return 1024;

		case 4:
			return 1;

		case 5:
			return 16;

		case 6:
			return 2;

		case 7:
			return 0x2000;

		case 8:
			return 8;

		case 9:
			return 0x8000;

		case 10:
			return 32;

		case 11:
			return 64;
		}
		return 0;
	}

	/**
	 * Filled by addFlat in insertion order; flatCount marks the first free slot.
	 */
	protected Sprite[] flatActors;
	protected int flatCount;
}
