/*
 * Full-screen MIDP canvas that hands painting to a GameFlow, shows a timed logo sequence, turns
 * key codes into bit flags and moves a fixed-point camera. Camera values carry 10 fractional bits
 * over a 128 by 149 pixel view: followTarget eases them toward the player and clampCamera keeps
 * them on the map. keyState holds only the latest pressed key until any release.
 */
package com.obvilio.engine;

import com.obvilio.menu.GameFlow;
import com.obvilio.menu.Sprite;
import com.obvilio.util.ResourceReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends Canvas {
	public int cameraX;
	public int cameraY;
	private int mapWidth;
	private int mapHeight;
	private int scrollDx;
	private int scrollDy;
	private boolean loaded;
	
	// logo screen stage
	private int stage;
	private int keyState;
	public int fontHeight;
	private volatile boolean painting;
	
	// logo timing
	private long now;
	private long stageStartTime;
	// logo images
	private static Image[] logoImages = new Image[4];

	// ring buffer of the last three key presses
	private static int[] keyHistory = { 0, 0, 0};
	private static int keyHead = 0;
	private static int keyTail = 0;
	public GameMIDlet midlet;
	
	private GameFlow sceneManager;
	protected GameView(GameMIDlet midlet) {
		setFullScreenMode(true);
		// 128 << 10 is 131072, the 128-pixel view width in 10-bit fixed point; these fields, not
		// the same-named parameters of reset and followTarget, go to the player's offset methods.
		mapWidth = 128 << 10;
		mapHeight = 149 << 10;
		this.midlet = midlet;
		sceneManager = new GameFlow(this);
		painting = false;
	}
	public final void paint(Graphics g) {
		painting =true;
		g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
		// get the height of the font
		this.fontHeight = g.getFont().getHeight();
		sceneManager.paint(g);
		painting = false;
	}
	public final void reset(Sprite player,
			int mapWidth, int mapHeight) {
		loaded = false;
		cameraX = player.offsetX(this.mapWidth);
		cameraY = player.offsetY(this.mapHeight);
		scrollDy = 0;
		scrollDx = 0;
		// Jumps straight to the target with no easing; the size parameters are map sizes in
		// pixels, used only for clamping.
		clampCamera(mapWidth, mapHeight);
	}
	public final void followTarget(Sprite player,
			int mapWidth, int mapHeight) {
		int destCamX = player.offsetX(this.mapWidth);
		int destCamY = player.offsetY(this.mapHeight);
		scrollDx = 0;
		scrollDy = 0;

		// 8192 is 8 pixels per call; a hero moving faster raises the step to its own speed.
		int scrollingSpeed = 8192;
		GameFlow m = (GameFlow) sceneManager;
		Sprite playerSprite = null ;
		if (m != null) {
			playerSprite = m.getScreen().getHero();
		}
		if ( playerSprite != null && Math.abs(playerSprite.velX) > scrollingSpeed)
			scrollingSpeed = Math.abs(playerSprite.velX);
			
		// Steps while farther than the speed, else snaps onto the target; e.g. camera 0, target
		// 20000: 8192, then 16384, then 20000, which the clamp truncates to 19456.
		if (cameraX < destCamX) {
			int dxt = destCamX - cameraX;
			if (dxt > scrollingSpeed)
				scrollDx = scrollingSpeed;
			else
				cameraX = destCamX;
		} else if (cameraX > destCamX) {
			int dxt = cameraX - destCamX;
			if (dxt > scrollingSpeed)
				scrollDx = -scrollingSpeed;
			else
				cameraX = destCamX;
		}
		
		// Reset so a fast velX does not raise the vertical step.
		scrollingSpeed = 8192;
		if ( playerSprite != null && Math.abs(playerSprite.velY) > scrollingSpeed)
			scrollingSpeed = Math.abs(playerSprite.velY);
		if (cameraY < destCamY) {
			int dyt = destCamY - cameraY;
			if (dyt > scrollingSpeed)
				scrollDy = scrollingSpeed;
			else
				cameraY = destCamY;
		} else if (cameraY > destCamY) {
			int dyt = cameraY - destCamY;
			if (dyt > scrollingSpeed)
				scrollDy = -scrollingSpeed;
			else
				cameraY = destCamY;
		}
		cameraX += scrollDx;
		cameraY += scrollDy;
		
		clampCamera(mapWidth, mapHeight);
	}

	
	/**
	 * Drops the fractional bits and keeps the pixel position in 0 to size - 129; e.g. bgWidth 400
	 * and pixel 300 give 271. A map smaller than the view clamps to 0, since max is applied last.
	 */
	private final void clampCamera(int bgWidth, int bgHeight) {
		int camX = cameraX >> 10;
		int camY = cameraY >> 10;
		camX = Math.min(camX, bgWidth - 128 - 1);
		camX = Math.max(camX, 0);
		camY = Math.min(camY, bgHeight - 149 - 1);
		camY = Math.max(camY, 0);
		cameraX = (camX << 10);
		cameraY = (camY << 10);
	}
	/**
	 * Called on each paint: stage 0 opens the save store and loads four images without drawing
	 * them, stages 1 to 3 each show for over 1700 ms then drop their images, and stage 4 calls
	 * showLoading on every later call.
	 */
	public final void drawLogo(Graphics g) {
		g.setClip(0, 0, 128, 149);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 128, 149);
		
		if (stage == 0 ) {
			sceneManager.openSaveStore();
			
			for ( int i = 0 ; i < 4 ; i++) {
				logoImages[i] = ResourceReader.loadImage("/res/logo.bin", i);
			}
			stage++;
			stageStartTime = System.currentTimeMillis();
			return;
		} else if ( stage == 1){
			g.drawImage(logoImages[0], 64, (149 - logoImages[0].getHeight())/2, Graphics.HCENTER|Graphics.TOP );
			
			now = System.currentTimeMillis();
			if (now - stageStartTime > 1700) {
				stage++;
				stageStartTime = System.currentTimeMillis();
				logoImages[0] = null;
				return;
			}
		}
		else if  ( stage == 2) {
			g.drawImage(logoImages[1], 6, 6, Graphics.LEFT|Graphics.TOP ); 
				
			g.drawImage(logoImages[2], 64, (149 - logoImages[2].getHeight())/2, Graphics.HCENTER|Graphics.TOP );
			g.setColor(0x9ba6ad);
			g.drawString("示例工作室代理发行", 64, (149 - logoImages[2].getHeight())/2+logoImages[2].getHeight()+2, Graphics.HCENTER|Graphics.TOP );
			
			now = System.currentTimeMillis();
			if (now - stageStartTime > 1700) {
				stage++;
				stageStartTime = System.currentTimeMillis();
				logoImages[1] = null;
				logoImages[2] = null;
				return;
			}
		}
		else if  ( stage == 3) {
			g.drawImage(logoImages[3], (128 -logoImages[3].getWidth() )/2, (149 - logoImages[3].getHeight() )/2, Graphics.LEFT|Graphics.TOP );
			now = System.currentTimeMillis();
			if (now - stageStartTime > 1700) {
				stage++;
				logoImages[3] = null;
				return;
			}
		}
		else if ( stage == 4 ) {
			this.sceneManager.showLoading();
			
		}
	}
	public final void keyPressed(int keyCode) {
		// Unlisted codes leave key at 0, so such a press clears keyState and is still recorded.
		int key = 0;
		switch (keyCode) {
		case KEY_NUM1:
			key = 256;
			break;
		case KEY_NUM3:
			key = 1024;
			break;
		case 35:
			key = 64;
			break;
		case KEY_NUM2: // up
		case -1:
		case 1:
			key = 4;
			break;
		case KEY_NUM8: // down
		case -6:
		case 6:
			key = 8;
			break;
		case KEY_NUM4: // left
		case -2:
		case 2:
			key = 1;
			break;
		case KEY_NUM6: // right
		case -5:
		case 5:
			key = 2;
			break;
		case KEY_NUM5: // fire
		case -20:
		case 20:
			key = 16;
			break;
		case -22:
		case 22:
			key = 131072;
			break;
		case -21:
		case 21:
			key = 65536;
			break;
		case 42:
		case 48:
			key = 32;
			break;
		case 55:
			key = 8192;
			break;
		case 57:
			key = 32768;
			break;
		}
		// Replaced, not ORed, so only the latest key counts as held.
		keyState = key;
		// the fire key resumes the scene
		if (keyState == GameFlow.getFireKey()
				 ) {
			sceneManager.resumeIfNeeded();
		}
		// keyHead advances modulo 3; landing on keyTail pushes the tail on, dropping the oldest
		// entry. The buffer and indices are static, shared by every GameView.
		keyHistory[keyHead] = keyState;
		keyHead++;
		if (keyHead >= 3)
			keyHead = 0;
		if (keyHead == keyTail) {
			if (++keyTail >= 3)
				keyTail = 0;
		}

	}

	public final void keyReleased(int keyCode) {
		// Any release clears the state, whichever key it was.
		this.keyState = 0;
	}


	public final void clearKeyHistory() {
		keyTail = keyHead = 0;
		keyState = 0;
	}
	
	public final int getKeyState() {
		return keyState;
	}

	public final void clearKey() {
		this.keyState = 0;

	}
	protected final void hideNotify() {
		sceneManager.resumeGame();
	}


	public final boolean isIdle() {
		// painting is volatile, so other threads see when paint is running.
		if (!painting )
			return true;
		return false;
	}
	public final void pointerPressed(int x, int y) {
		// Only makes sure the shared TouchHandler exists; the coordinates are not passed on.
		TouchHandler.getInstance();
	}

	public final void pointerReleased(int x, int y) {
		TouchHandler.getInstance();
	}

	public final void pointerDragged(int x, int y) {
		TouchHandler.getInstance();
	}
	
}
