/*
 * Runs the game's full-screen canvas: it paints frames, moves the camera, plays the startup logo
 * sequence and turns key and pointer events into input masks. paint() hands each frame to the
 * GameScreen controller. updateCamera() moves the static camera toward the player or a target set
 * by setTarget(), and clampCamera() keeps it inside the stage map. Camera and view sizes are fixed
 * point with 10 fractional bits, so 240 pixels is 245760. Input becomes a bit mask held in
 * keyState and in a static three-slot queue read through pollKey(). The constructor never sets
 * stage, yet every camera method reads it.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.FullCanvas;
import com.obvilio.game.BattleScene;
import com.obvilio.game.GameScreen;
import com.obvilio.game.PlayerSprite;
import com.obvilio.game.Sprite;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {
  /**
   * Shared by all instances: queueTail is the next slot to write, queueHead the next to read, and
   * equal indices mean the queue is empty.
   */
  private static int[] keyQueue;
  private static int queueTail;
  private static int queueHead;
  private int keyState;
  public int frameCount;
  public int viewWidth;
  public int viewHeight;
  /**
   * Static top-left corner of the view in map coordinates, fixed point, so other classes can read
   * it without an instance.
   */
  public static int cameraX;
  public GameMIDlet midlet;
  public static int cameraY;
  public static int fontHeight;
  public int scrollDy;
  private int splashStage;
  private long stageStart;
  private long now;
  private static Image[] logoImages;
  private int scrollDx;
  private int targetX;
  private int targetY;
  private boolean hasTarget;
  public GameScreen controller;
  public BattleScene stage;
  private int shakeFrames;
  private boolean shaking;
  private boolean painting;

  public GameCanvas(GameMIDlet midlet) {
    this.midlet = midlet;
    this.controller = new GameScreen(this);
    this.painting = false;
    // 240 << 10 and 272 << 10, a view of 240 by 272 pixels that matches the 240 and 272 used in
    // clampCamera.
    this.viewWidth = 245760;
    this.viewHeight = 278528;
  }

  public final void setTarget(int targetX, int targetY) {
    this.targetX = targetX;
    this.targetY = targetY;
    this.hasTarget = true;
  }

  public final void clearTarget() {
    this.hasTarget = false;
  }

  public final void paint(Graphics g) {
    this.frameCount += 1;
    // Sets the small plain system font on every paint and refreshes the static fontHeight from it.
    g.setFont(Font.getFont(0, 0, 8));
    fontHeight = g.getFont().getHeight();
    // painting is true only while controller.renderState runs.
    this.painting = true;
    this.controller.renderState(g);
    this.painting = false;
  }

  public final void loadStage() {
    if (GameScreen.checkBuildA()) return;
    try {
      Sprite player = this.stage.getPlayer();
      // Puts the camera straight on the player instead of easing toward it, drops any target from
      // setTarget and zeroes both scroll deltas; any exception, including a null stage, is printed
      // and ignored.
      this.hasTarget = false;
      cameraX = player.getCenteredX(this.viewWidth);
      cameraY = player.getCenteredY(this.viewHeight);
      this.scrollDy = 0;
      this.scrollDx = 0;
      clampCamera();
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public final void shake() {
    if (!this.shaking) {
      // A shake lasts nine camera updates, while shakeFrames counts from 8 down to 0, and a call
      // during a shake does not restart it.
      this.shakeFrames = 8;
      this.shaking = true;
    }
  }

  public final void updateCamera() {
    // On level four the camera centres horizontally on the player, clamped to the map, and scrolls
    // up 2 pixels (2048) on each update whatever the player does; nothing moves while dialogShown
    // is set.
    if (GameScreen.isLevelFour())
    {
      if (!this.stage.dialogShown)
      {
        cameraX = ((PlayerSprite) this.stage.getPlayer()).posX - (this.viewWidth / 2);
        int cameraRightX = cameraX + this.viewWidth;
        // Subtraction binds tighter than the shift, so this is (mapWidth - 1) << 10.
        int mapPixelRight = this.stage.getMapWidth() - 1 << 10;
        if (cameraX < 0)
          cameraX = 0;
        else if (cameraRightX > mapPixelRight)
          cameraX = mapPixelRight - this.viewWidth;

        this.scrollDy = -2048;
        cameraY += this.scrollDy;
      }
      return;
    }
    Sprite player = (PlayerSprite) this.stage.getPlayer();

    // Default caps are 10 pixels a step horizontally and 4 vertically; each is raised to the
    // player's speed when the player moves faster, so the camera keeps pace.
    int maxSpeedX = 10240;
    int maxSpeedY = 4096;

    if (Math.abs(player.velX) > 10240) maxSpeedX = Math.abs(player.velX);
    if (Math.abs(player.velY) > 4096) maxSpeedY = Math.abs(player.velY);

    if (!this.hasTarget)
    {
      if (!GameScreen.isLevelFour())
      {
        this.targetX = player.getCenteredX(this.viewWidth);
        this.targetY = player.getCenteredY(this.viewHeight);
      }
      else
      {
        this.targetX = player.getCenteredX(this.viewWidth);
        this.targetY = 0;
      }
    }

    this.scrollDy = 0;
    this.scrollDx = 0;
    int dx;
    // When the target is farther than the cap, the camera moves by the cap; otherwise it lands on
    // the target. Example: camera 0, target 30720 (30 px), cap 10240 gives 10240, then 20480, then
    // exactly 30720.
    if (cameraX < this.targetX)
    {
      dx = this.targetX - cameraX;
      if (dx > maxSpeedX)
        this.scrollDx = maxSpeedX;
      else
        cameraX = this.targetX;
    }
    else if (cameraX > this.targetX)
    {
      dx = cameraX - this.targetX;
      if (dx > maxSpeedX)
        this.scrollDx = (-maxSpeedX);
      else
        cameraX = this.targetX;
    }

    if (cameraY < this.targetY)
    {
      dx = this.targetY - cameraY;
      if (dx > maxSpeedY)
        this.scrollDy = maxSpeedY;
      else
        cameraY = this.targetY;
    }
    else if (cameraY > this.targetY)
    {
      dx = cameraY - this.targetY;
      if (dx > maxSpeedY)
        this.scrollDy = (-maxSpeedY);
      else
        cameraY = this.targetY;
    }

    cameraX += this.scrollDx;
    cameraY += this.scrollDy;

    // Even counts shift the camera 1 pixel up-left and odd counts 1 pixel down-right, after the
    // approach step; the clamp that follows can remove the offset at a map edge.
    if (this.shaking)
    {
      if (this.shakeFrames % 2 == 0)
      {
        cameraX -= 1024;
        cameraY -= 1024;
      }
      else
      {
        cameraX += 1024;
        cameraY += 1024;
      }
      this.shakeFrames -= 1;
      if (this.shakeFrames < 0)
        this.shaking = false;
    }
    clampCamera();
  }

  // camera coordinates are fixed-point with 10 fractional bits
  public final void clampCamera()
  {
    // Works in whole pixels: each axis is clamped to between 0 and map size minus view size minus
    // 1, then shifted back, which drops any fraction. Example: a map 480 wide allows cameraX up to
    // 239 << 10, and a map under 241 wide pins it at 0.
    int maxX = this.stage.getMapWidth() - 240 - 1;
    maxX = Math.min(cameraX >> 10, maxX);
    maxX = Math.max(maxX, 0);

    int maxY = this.stage.getMapHeight() - 272 - 1;
    maxY = Math.min(cameraY >> 10, maxY);
    maxY = Math.max(maxY, 0);

    cameraX = maxX << 10;
    cameraY = maxY << 10;
  }
  public final boolean isCameraAtTarget()
  {
    // Compares whole pixels after clamping the target the same way as clampCamera, so a target
    // past the map edge counts as reached once the camera rests at that edge.
    int curMapX = cameraX >> 10, curMapY = cameraY >> 10;
    int targetMapX = this.targetX >> 10, targetMapY = this.targetY >> 10;

    int maxX = this.stage.getMapWidth() - 240 - 1;
    targetMapX = Math.min(targetMapX, maxX);
    targetMapX = Math.max(targetMapX, 0);

    int maxY = this.stage.getMapHeight() - 272 - 1;
    targetMapY = Math.min(targetMapY, maxY);
    targetMapY = Math.max(targetMapY, 0);

    return (curMapX == targetMapX) && (curMapY == targetMapY);
  }

  public final void paintSplash(Graphics g) {
    if (GameScreen.checkBuildB()) return;
    // Every call first fills the 240 by 320 screen with white (0xFFFFFF), then acts on
    // splashStage.
    g.setClip(0, 0, 240, 320);
    g.setColor(16777215);
    g.fillRect(0, 0, 240, 320);
    if (this.splashStage == 0)
    {
      this.controller.initSound();
      for (int i = 0; i < 4; i++)
        logoImages[i] = GameUtil.loadImage("/res/ydlogo.bin", i);
      this.splashStage += 1;
      this.stageStart = GameScreen.timeMillis();
      return;
    }

    if (this.splashStage == 1)
    {
      // Anchor 17 is HCENTER|TOP, so x 120 centres the logo horizontally and the y value centres
      // it vertically.
      g.drawImage(logoImages[0], 120, (320 - logoImages[0].getHeight()) / 2, 17);

      this.now = GameScreen.timeMillis();
      // Each of stages 1 to 3 stays until more than 1700 ms pass, then frees its images; stage 4
      // calls askSound on every later paint.
      if (this.now - this.stageStart > 1700L)
      {
        this.splashStage += 1;
        this.stageStart = GameScreen.timeMillis();
        logoImages[0] = null;
        return;
      }
    }
    else if (this.splashStage == 2)
    {
      g.setColor(16777215);
      g.fillRect(0, 0, 240, 320);

      // Anchor 20 is TOP|LEFT.
      g.drawImage(logoImages[1], 30, 30, 20);
      g.drawImage(logoImages[2], 120, (320 - logoImages[2].getHeight()) / 2, 17);

      this.now = GameScreen.timeMillis();
      if (this.now - this.stageStart > 1700L)
      {
        this.splashStage += 1;
        this.stageStart = GameScreen.timeMillis();
        logoImages[1] = null;
        logoImages[2] = null;
        return;
      }
    }
    else if (this.splashStage == 3)
    {
      g.setColor(16777215);
      g.fillRect(0, 0, 240, 320);

      g.drawImage(logoImages[3], (240 - logoImages[3].getWidth()) / 2, (320 - logoImages[3].getHeight()) / 2, 20);

      this.now = GameScreen.timeMillis();
      if (this.now - this.stageStart > 1700L)
      {
        this.splashStage += 1;
        this.stageStart = GameScreen.timeMillis();
        logoImages[3] = null;
        return;
      }
    }
    else if (this.splashStage == 4)
    {
      this.controller.askSound();
    }
  }

  public final void keyPressed(int code) {
    // Codes 48 to 57 are the digit keys '0' to '9', and 35 and 42 are '#' and '*'. Several codes
    // share a mask: '2', 1 and -1 all give 4. Any unlisted code leaves state at 0, and that 0 is
    // still queued.
    int state = 0;
    switch (code) {
      case 49:
        state = 64;
        break;
      case 50:
      case 1:
      case -1:
        state = 4;
        break;
      case 52:
      case 2:
      case -3:
        state = 1;
        break;
      case 51:
        state = 256;
        break;
      case 53:
      case -5:
        state = 16;
        break;
      case -4:
        state = 2;
        break;
      case 54:
      case 5:
        state = 2;
        break;
      case 56:
      case 6:
      case -2:
        state = 8;
        break;
      case 55:
        state = 2048;
        break;
      case 57:
        state = 8192;
        break;
      case 48:
        state = 32;
        break;
      case 35:
        state = 32768;
        break;
      case 42:
        state = 16384;
        break;
      case -7:
        state = 524288;
        break;
      case -6:
        state = 262144;
    }

    this.keyState = state;
    // The mask is queued first; then 262144 calls startLevel and 524288 calls openShop.
    pushKey(this.keyState);
    if (this.keyState == 262144)
      this.controller.startLevel();
    else if (this.keyState == 524288)
      this.controller.openShop();
  }
  public final void keyReleased(int code) {
    // Any release clears keyState whatever was held; masks already queued stay.
    this.keyState = 0;
  }

  public final void pointerPressed(int x, int y)
  {
    if (GameScreen.checkBuildB()) return;

    // Taps in the bottom-left and bottom-right 30 by 20 corners act as masks 262144 and 524288;
    // bounds are strict, so x 0 or y 300 miss. Taps elsewhere clear keyState and queue nothing.
    this.keyState = 0;
    if ((x > 0) && (x < 30) && (y > 300) && (y < 320)) this.keyState = 262144;
    else if ((x > 210) && (x < 240) && (y > 300) && (y < 320)) this.keyState = 524288;
    else return;
    pushKey(this.keyState);
    if (this.keyState == 262144)
      this.controller.startLevel();
    else if (this.keyState == 524288)
      this.controller.openShop();
  }
  public final void pointerReleased(int x, int y) {
    this.keyState = 0;
  }

  public final void startGame() {
    resetInput();
  }

  public final void beginLevel() {
    resetInput();
  }

  public final void resetInput() {
    if (GameScreen.checkBuildA()) return;
    this.keyState = 0;
    // Making both indices equal empties the queue without touching its slots.
    queueTail = queueHead = 0;
  }

  // ring buffer of three keys; when full the oldest entry is dropped
  private void pushKey(int mask) {
    // Equal indices mean empty, so at most two masks wait at once. Example from empty: push A, B,
    // C; after C, tail 0 meets head 0, head moves to 1, and pollKey returns B then C.
    keyQueue[queueTail] = mask;
    queueTail += 1;
    if (queueTail >= 3) queueTail = 0;
    if ((queueTail == queueHead) && 
      (++queueHead >= 3)) queueHead = 0;
  }

  public static int pollKey() {
    // Returns 0 when empty, which looks the same as a queued 0 from an unmapped key.
    if (queueTail == queueHead) return 0;
    int mask = keyQueue[queueHead];
    if (++queueHead == 3) queueHead = 0;
    return mask;
  }

  public final int getKeyState() {
    if (GameScreen.checkBuildA()) return 0;
    return this.keyState; }

  public final void clearKeys() {
    this.keyState = 0; }

  protected final void hideNotify()
  {
    if (GameScreen.checkBuildA()) return;
    // Losing visibility calls controller.resumeGame unless checkBuildA is true.
    this.controller.resumeGame();
  }

  static
  {
    // Stage 0 of paintSplash fills all four slots.
    logoImages = new Image[4];

    keyQueue = new int[3]; queueTail = queueHead = 0;
  }
}
