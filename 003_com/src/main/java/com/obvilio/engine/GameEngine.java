package com.obvilio.engine;

import com.obvilio.actor.GameScreen;
import com.obvilio.actor.Sprite;
import com.obvilio.util.ByteReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas {
	public int viewX;
	public int viewY;
	private int screenWidth;
	private int screenHeight;
	private int scrollDx;
	private int scrollDy;

	// logo screen stage
	private int stage;
	private int keyState;
	private volatile boolean painting;

	private long stageStartTime;
	private static Image logoImage;

	public GameMIDlet input;

	private GameScreen game;
	protected GameEngine(GameMIDlet midlet) {
		setFullScreenMode(true);
		// Screen size in 10-bit fixed point.
		screenWidth = 240 << 10;
		screenHeight = 320 << 10;
		this.input = midlet;
		game = new GameScreen(this);
		painting = false;
	}
	public final void paint(Graphics g) {
		painting = true;
		g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
		game.render(g);
		painting = false;
	}
	/**
	 * Puts the camera straight onto the player with no easing, limited only by the map size.
	 */
	public final void centerOn(Sprite player, int mapWidth, int mapHeight) {
		viewX = player.getDrawX(screenWidth);
		viewY = player.getDrawY(screenHeight);
		scrollDy = 0;
		scrollDx = 0;
		clampView(mapWidth, mapHeight);
	}
	public final void follow(Sprite player, int mapWidth, int mapHeight) {
		int destX = player.getDrawX(screenWidth);
		int destY = player.getDrawY(screenHeight);
		scrollDx = 0;
		scrollDy = 0;

		// 8 pixels per call, or the player's speed when it is faster.
		int scrollingSpeed = 8192;
		if (Math.abs(player.velX) > scrollingSpeed)
			scrollingSpeed = Math.abs(player.velX);
		if (viewX < destX) {
			if (destX - viewX > scrollingSpeed)
				scrollDx = scrollingSpeed;
			else
				viewX = destX;
		} else if (viewX > destX) {
			if (viewX - destX > scrollingSpeed)
				scrollDx = -scrollingSpeed;
			else
				viewX = destX;
		}
		scrollingSpeed = 8192;
		if (Math.abs(player.velY) > scrollingSpeed)
			scrollingSpeed = Math.abs(player.velY);
		if (viewY < destY) {
			if (destY - viewY > scrollingSpeed)
				scrollDy = scrollingSpeed;
			else
				viewY = destY;
		} else if (viewY > destY) {
			if (viewY - destY > scrollingSpeed)
				scrollDy = -scrollingSpeed;
			else
				viewY = destY;
		}
		viewX += scrollDx;
		viewY += scrollDy;
		clampView(mapWidth, mapHeight);
	}

	/**
	 * Drops the fraction and keeps the corner from 0 to map minus screen minus 1 pixels.
	 */
	private final void clampView(int mapWidth, int mapHeight) {
		int x = viewX >> 10;
		int y = viewY >> 10;
		x = Math.min(x, mapWidth - 240 - 1);
		x = Math.max(x, 0);
		y = Math.min(y, mapHeight - 320 - 1);
		y = Math.max(y, 0);
		viewX = (x << 10);
		viewY = (y << 10);
	}
	/**
	 * Logo: stage 0 opens the save and loads the logo, stage 1 shows it for 1700 ms, then the
	 * game starts loading.
	 */
	public final void paintScene(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 240, 320);
		if (stage == 0) {
			game.loadSaveData();
			logoImage = ByteReader.readImage("/res/logo.bin", 0);
			stage++;
			stageStartTime = System.currentTimeMillis();
		} else if (stage == 1) {
			g.drawImage(logoImage, 120, (320 - logoImage.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
			if (System.currentTimeMillis() - stageStartTime > 1700) {
				stage++;
				logoImage = null;
			}
		} else {
			game.onEnter();
		}
	}
	public final void keyPressed(int keyCode) {
		// keyState holds only the latest press's flag.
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
		keyState = key;
		// the right soft key opens the pause menu during play
		if (keyState == GameScreen.getFireKeyCode())
			game.onResume();
	}

	/**
	 * Any release clears the state, even while another key is still held.
	 */
	public final void keyReleased(int keyCode) {
		this.keyState = 0;
	}

	public final void clearKeys() {
		keyState = 0;
	}

	public final int pollKey() {
		return keyState;
	}

	public final void flush() {
		this.keyState = 0;
	}

	protected final void hideNotify() {
		game.startGame();
	}

	/**
	 * False only while paint is running.
	 */
	public final boolean isIdle() {
		return !painting;
	}
}
