/*
 * Runs the game's full-screen canvas. paint hands each frame to the GameScreen2 controller, and
 * drawSplash steps through a timed logo sequence. The camera follows the stage's player, or a set
 * target, in fixed point with 10 fractional bits and is kept inside the map. Key presses and
 * soft-key touches become bitmask codes; the soft keys open the menu or shop immediately, and each
 * code is queued in a small ring buffer that the game drains with pollKey.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.FullCanvas;
import com.obvilio.game.Actor;
import com.obvilio.game.GameScreen2;
import com.obvilio.game.GameStage;
import com.obvilio.game.Player;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas {

	// Camera position in fixed point (10 fractional bits).
	public static int cameraX, cameraY;

	public int fontHeight;

	/**
	 * True only while controller.paint runs.
	 */
	private boolean painting;

	public GameStage stage;

	private long currentTime;

	private long phaseStartTime;

	private static Image[] logoImages = new Image[4];

	/**
	 * Per-frame camera movement from updateCamera; zero once the camera has snapped to its target.
	 */
	public int stepY;

	private int stepX;

	public int frameCount;

	private int targetX;

	private int targetY;

	public GameMIDlet midlet;

	/**
	 * While set, updateCamera heads for targetX/targetY instead of the player; clearTarget and
	 * resetCamera clear it.
	 */
	private boolean hasTarget;

	/**
	 * Bitmask of the latest mapped press; any key or pointer release zeroes it.
	 */
	private int keyState;

	private static final int KEY_BUFFER_SIZE = 3;
	private static int[] keyQueue = new int[KEY_BUFFER_SIZE];
	private static int queueHead = 0;
	private static int queueTail = 0;

	private int shakeTicks;

	private boolean shaking;

	public int viewWidth;

	public int viewHeight;

	private int introPhase;

	public GameScreen(GameMIDlet midlet) {
		this.midlet = midlet;
		controller = new GameScreen2(this);
		painting = false;
		// These are 128 and 132 pixels in fixed point (131072 and 135168), the same 128 x 132 view
		// clampCamera assumes.
		viewWidth = 2 << 16;
		viewHeight = 33 << 12;
	}

	public final void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
		hasTarget = true;
	}

	public final void clearTarget() {
		hasTarget = false;
	}

	public final void paint(Graphics g) {
		frameCount++;
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		fontHeight = g.getFont().getHeight();
		painting = true;
		controller.paint(g);
		painting = false;
	}

	public GameScreen2 controller;

	public final void resetCamera() {
		try {
			Actor player = this.stage.getPlayer();
			hasTarget = false;
			cameraX = player.getFocusX(viewWidth);
			cameraY = player.getFocusY(viewHeight);
			stepX = (stepY = 0);
			clampCamera();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A request made while a shake is already running is ignored.
	 */
	public final void startShake() {
		if (!shaking) {
			shakeTicks = 8;
			shaking = true;
		}
	}

	public final void updateCamera() {
		Player player = (Player) this.stage.getPlayer();
		// Caps are 10 and 4 pixels per frame, at 1024 units per pixel.
		int maxStepX = 10240;
		int maxStepY = 4096;

		// Follow at least as fast as the player moves.
		if (Math.abs(player.velX) > 10240) {
			maxStepX = Math.abs(player.velX);
		}
		if (Math.abs(player.velY) > 4096) {
			maxStepY = Math.abs(player.velY);
		}

		if (!hasTarget) {
			targetX = player.getFocusX(viewWidth);
			targetY = player.getFocusY(viewHeight);
		}

		stepX = (stepY = 0);

		// A gap no larger than one step snaps straight to the target. From 0, a target of 5000
		// lands on 5000, while a target of 20000 moves only 10240.
		if (cameraX < targetX) {
			if (targetX - cameraX > maxStepX) {
				stepX = maxStepX;
			} else {
				cameraX = targetX;
			}
		} else if (cameraX > targetX) {
			if (cameraX - targetX > maxStepX) {
				stepX = -maxStepX;
			} else {
				cameraX = targetX;
			}
		}

		if (cameraY < targetY) {
			if (targetY - cameraY > maxStepY) {
				stepY = maxStepY;
			} else {
				cameraY = targetY;
			}
		} else if (cameraY > targetY) {
			if (cameraY - targetY > maxStepY) {
				stepY = -maxStepY;
			} else {
				cameraY = targetY;
			}
		}

		cameraX += stepX;
		cameraY += stepY;

		// Jitters one pixel back and forth for shakeTicks 8 down to 0, nine frames, and stops once
		// the count falls below zero.
		if (shaking) {
			if (shakeTicks % 2 == 0) {
				cameraX -= 1024;
				cameraY -= 1024;
			} else {
				cameraX += 1024;
				cameraY += 1024;
			}
			shakeTicks--;
			if (shakeTicks < 0) {
				shaking = false;
			}
		}

		clampCamera();
	}

	private final void clampCamera() {
		// Shifting drops the fraction, so the camera ends on a whole pixel between 0 and mapWidth
		// - 129 (or mapHeight - 133); a 512-wide map caps x at 383.
		int camMapX = cameraX >> 10;
		int camMapY = cameraY >> 10;
		camMapX = Math.max(Math.min(camMapX, this.stage.getMapWidth() - 128 - 1), 0);
		camMapY = Math.max(Math.min(camMapY, this.stage.getMapHeight() - 164 + 32 - 1), 0);
		cameraX = camMapX << 10;
		cameraY = camMapY << 10;
	}

	public final boolean isCameraAtTarget() {
		int camMapX = cameraX >> 10;
		int camMapY = cameraY >> 10;
		int targetMapX = targetX >> 10;
		int targetMapY = targetY >> 10;

		// The target is clamped the same way, so one past the map edge counts as reached once the
		// camera rests at that edge.
		targetMapX = Math.max(Math.min(targetMapX, this.stage.getMapWidth() - 128 - 1), 0);
		targetMapY = Math.max(Math.min(targetMapY, this.stage.getMapHeight() - 164 + 32 - 1), 0);

		return camMapX == targetMapX && camMapY == targetMapY;
	}

	public final void drawSplash(Graphics g) {
		GameUtil.fillArea(g, 0, 0, 128, 160, 16777215);

		// Phase 0 loads sound and four logos. Phases 1 to 3 each show for over 700 ms, then free
		// their images. Phase 4 opens sound settings on every later call.
		switch (introPhase) {
		case 0:
			controller.loadSound();
			for (int i = 0; i < 4; i++) {
				logoImages[i] = GameUtil.loadImage("/res/logo.bin", i);
			}
			phaseStartTime = System.currentTimeMillis();
			introPhase++;
			break;
		case 1:
			g.drawImage(logoImages[0], 64,
					(164 - 32 - logoImages[0].getHeight()) / 2, 17);
			g.setColor(238, 25, 33);
			g.drawString("    \u79fb\u52a8\u4e92\u8fde \u65e0\u9650\u53ef\u80fd ",
					64, (164 - 32 + logoImages[0].getHeight()) / 2, 17);
			currentTime = System.currentTimeMillis();
			if (currentTime - phaseStartTime > 700L) {
				logoImages[0] = null;
				phaseStartTime = System.currentTimeMillis();
				introPhase++;
			}
			return;
		case 2:
			g.drawImage(logoImages[1], 6, 6, 20);
			g.drawImage(logoImages[2], 64, logoImages[1].getHeight() + 10, 17);
			currentTime = System.currentTimeMillis();
			if (currentTime - phaseStartTime > 700L) {
				logoImages[1] = null;
				logoImages[2] = null;
				phaseStartTime = System.currentTimeMillis();
				introPhase++;
			}
			return;
		case 3:
			g.drawImage(logoImages[3], (128 - logoImages[3].getWidth()) / 2,
					(160 - logoImages[3].getHeight()) / 2, 20);
			currentTime = System.currentTimeMillis();
			if (currentTime - phaseStartTime > 700L) {
				logoImages[3] = null;
				introPhase++;
			}
			return;
		case 4:
			controller.openSoundSettings();
			break;
		}
	}

	public final void keyPressed(int keyCode) {
		// Number keys, negative Nokia navigation codes and small game-action values share the
		// direction bits. An unmapped code leaves 0, which is still queued.
		keyState = 0;
		switch (keyCode) {
		case 50:
		case -1:
		case 1:
			keyState = 4;
			break;
		case -3:
		case 2:
		case 52:
			keyState = 1;
			break;
		case -4:
		case 5:
		case 54:
			keyState = 2;
			break;
		case 56:
		case -2:
		case 6:
			keyState = 8;
			break;
		case -5:
		case 53:
			keyState = 16;
			break;
		case -6:
			keyState = 262144;
			break;
		case -7:
			keyState = 524288;
			break;
		case 49:
			keyState = 64;
			break;
		case 51:
			keyState = 256;
			break;
		case 55:
			keyState = 2048;
			break;
		case 57:
			keyState = 8192;
			break;
		case 48:
			keyState = 32;
			break;
		case 35:
			keyState = 32768;
			break;
		case 42:
			keyState = 16384;
			break;
		}
		// Soft-key bits take effect at once, in addition to being queued.
		if ((keyState & 0x40000) != 0) {
			controller.openMenu();
		} else if ((keyState & 0x80000) != 0) {
			controller.openShop();
		}
		enqueueKey(keyState);
	}

	public final void keyReleased(int keyCode) {
		keyState = 0;
	}

	public final void pointerPressed(int x, int y) {
		keyState = 0;
		// Touch areas in the bottom corners act as the soft keys.
		if (x > 0 && x < 30 && y > 140 && y < 160) {
			keyState = 262144;
		} else if (x > 98 && x < 128 && y > 140 && y < 160) {
			keyState = 524288;
		}

		if (keyState == 0) {
			return;
		}

		if ((keyState & 0x40000) != 0) {
			controller.openMenu();
		} else if ((keyState & 0x80000) != 0) {
			controller.openShop();
		}
		enqueueKey(keyState);
	}

	public final void pointerReleased(int x, int y) {
		keyState = 0;
	}

	public final void resetKeys() {
		queueTail = 0;
		queueHead = 0;
		keyState = 0;
	}

	// Ring buffer; the oldest key is dropped when it is full.
	private void enqueueKey(int keyCode) {
		// Head equal to tail means empty, so the three slots hold at most two keys. After three
		// pushes from empty, tail wraps to 0 and meets head, which then moves to 1 and drops the
		// first key.
		keyQueue[queueTail] = keyCode;
		if (++queueTail >= KEY_BUFFER_SIZE) {
			queueTail = 0;
		}
		if (queueTail == queueHead && ++queueHead >= KEY_BUFFER_SIZE) {
			queueHead = 0;
		}
	}

	public final int pollKey() {
		// 0 means empty here, the same value a queued unmapped key returns.
		if (queueTail == queueHead) {
			return 0;
		}
		int keyCode = keyQueue[queueHead];
		if ((++queueHead == KEY_BUFFER_SIZE)) {
			queueHead = 0;
		}
		return keyCode;
	}

	public final int getKeyState() {
		return keyState;
	}

	public final void clearKeyState() {
		keyState = 0;
	}

	protected final void hideNotify() {
		// Every hide is counted, and the controller returns to its menu.
		GameMIDlet.hideCount++;
		this.controller.resetToMenu();
	}
}
