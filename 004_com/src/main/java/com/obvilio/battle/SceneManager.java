/*
 * Builds one game scene at a time and runs it. loadStep reads the scene stream in stages: grid
 * sizes, tile map, per-cell id tables, triggers, then sprite pools. After that, tick and paint run
 * each frame: tick checks triggers and battles, updates sprites and moves the camera, and paint
 * draws the map, sprites, HUD, pause menu and popups. Pools, the draw list and the cell tables are
 * static, so they are shared by whatever scene is loaded. instance is set at stage 0, before
 * loading ends. enterScene, tick and paint also need setPlayer to have been called.
 */
package com.obvilio.battle;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class SceneManager
  implements com.obvilio.util.CloseListener
{
  /**
   * Number of sprite types read by readSceneHeader; it bounds the loops over typeInfo.
   */
  private static int typeCount = 0;

  /**
   * Pools of reusable sprites, indexed by unsigned type id (0..255). A pool stays allocated across
   * scenes until unload, so loadAnimations only fills empty slots.
   */
  private static Sprite[][] spritesByType = new Sprite[300][];
  /**
   * drawList holds the first drawCount entries drawn and updated each frame, with room for 60.
   * pendingSpawn collects ids entering view during one cell change, so one change can queue at
   * most 40.
   */
  private static Sprite[] drawList; private static int drawCount; private static int[] pendingSpawn = new int[40];
  /**
   * For each type read: [0] is the unsigned type id and [1] is its pool size.
   */
  private static int[][] typeInfo = new int[300][2];
  public static int sceneId = -1;
  private int cellCount;
  private int cellWidth;
  private int cellRows;
  /**
   * For each grid cell, the ids whose trigger bounds tick tests against the player.
   */
  private static int[][] cellSprites;
  /**
   * For each grid cell, the ascending ids of objects that are spawned while the camera is in that
   * cell; a cell with no objects stays null.
   */
  private static int[][] cellObjects;
  /**
   * Keys made by spawnSprite for slot -1 start one above this value, so removeSprite can tell them
   * apart from trigger-backed ids, which lie below it.
   */
  private int nextId = 268435455;
  /**
   * Active sprites keyed by String.valueOf(id).
   */
  private Hashtable spriteTable = new Hashtable(60);
  /**
   * Cleared by every register or remove, so the next tick rebuilds drawList from spriteTable.
   */
  private boolean drawListReady;
  /**
   * 0 and 1 mean play, 4 is the pause menu, 5 and 6 wait for the menu key, 7 shows the save
   * message, and 15 draws the scene and sends command 8 when a popup closes.
   */
  public static int state;
  private GameCanvas menu;
  private com.obvilio.engine.TileMap tileMap;
  private Sprite player;
  private Player2 focus;
  // camera position in 22.10 fixed point
  private int cameraX;
  private int cameraY;
  private int startX;
  private int startY;
  private int velocityX;
  private int velocityY;
  private boolean scrolled;
  private static String[] labels;
  private EncounterTable[] triggers;
  public com.obvilio.script.SpriteController overlay;
  com.obvilio.util.TextDialog popup;
  private boolean waiting;
  private int menuMode;
  private int menuArg;
  private int currentCell;
  /**
   * State to return to when the pause menu or the save message closes.
   */
  private int savedState;
  private static SceneManager instance = null;
  private static DataInputStream sceneStream = null;
  private static int fixedCount;
  private static int[] fixedIds;
  public static int loadStage = 0;

  /**
   * Entry 2 has no closing bracket; paint appends it together with the sound setting.
   */
  private static final String[] menuItems;

  /**
   * Height of the pause-menu bar: font height plus 6 pixels of padding.
   */
  private static final int fontHeightOffset;

  private int menuIndex;

  private boolean fullScreen;

  static
  {
    labels = new String[] { "欢迎光临！", "买", "卖", "离开", "保存成功" };

    menuItems = new String[] { "返回游戏 >", "< 保存游戏 >", "< 声音 ", "< 帮助 >", "< 关于 >", "< 返回主菜单 >", "< 退出游戏 " };

    fontHeightOffset = com.obvilio.resource.GameUtil.fontHeight + 6;
  }

  private SceneManager()
  {
    // 212992 is 208 << 10, the viewport size in 22.10 fixed point, passed to getLeftX/getTopY when
    // the camera target is computed.
    this.startX = 212992;
    this.startY = 212992;
  }

  public final void placeAt(int code, int x, int y)
  {
    // Converts tile coordinates to the pixel centre of the tile; with a tileWidth of 16, x = 3
    // gives 48 + 8 = 56.
    int i = x * this.tileMap.tileWidth + (this.tileMap.tileWidth >> 1);
    int j = y * this.tileMap.tileHeight + (this.tileMap.tileHeight >> 1);
    Party.getInstance().setState(code, i, j, this.focus.state);
    state = 1;
    this.focus.stop();
    this.menu.onCommand(7);
  }

  public final void resetMap()
  {
    this.tileMap.resetCamera();
  }

  public final int getSceneId()
  {
    return sceneId;
  }

  public final void setPlayer(Sprite sprite)
  {
    this.player = sprite;
  }

  public final Player2 getFocus()
  {
    return this.focus;
  }

  public final void setFocus(Player2 entity)
  {
    this.focus = entity;
  }

  public final GameCanvas getMenu()
  {
    return this.menu;
  }

  public final com.obvilio.engine.TileMap getTileMap()
  {
    return this.tileMap;
  }

  /**
   * One frame of play in states 0 and 1: trigger tests, battle step, sprite update, camera follow,
   * and cell streaming. After that, when no popup or battle is active, keys open the pause menu or
   * start a battle.
   */
  public final void tick()
  {
    switch (state)
    {
    case 0:
    case 1:
      this.waiting = false;
      if (cellSprites[this.currentCell] != null)
      {
        int[] ids = cellSprites[this.currentCell];
        int length = ids.length;
        for (int i = 0; i < length; i++)
        {
          // findTrigger returns null for an unknown id, so every id in cellSprites must exist in
          // triggers.
          EncounterTable trigger = findTrigger(ids[i]);
          if (trigger.isActive())
          {
            short[] bounds = trigger.getStats();
            // Action byte 0 stores a menu mode, and action byte 1 starts a battle with the
            // trigger's selected group.
            if (this.player.overlaps(bounds[0], bounds[2], bounds[1], bounds[3]))
            {
              byte[] action = trigger.getExtra();
              switch (action[0])
              {
              case 0:
                this.waiting = true;
                this.menuMode = trigger.getExtra()[1];
                break;
              case 1:
                com.obvilio.script.ByteCursor[] events = trigger.getSelectedGroup();
                if (events != null)
                {
                  BattleManager.getInstance().start(events, this.overlay);
                }
                break;
              }
            }
          }
        }
      }

      // Whatever a trigger set, waiting ends each tick as the opposite of whether a battle is
      // running.
      BattleManager battle = BattleManager.getInstance();
      if (battle.isRunning())
      {
        this.waiting = false;
        battle.update();
      }
      else
      {
        this.waiting = true;
      }

      // Only sprites whose isPaused() is true go into drawList, so only they are updated and
      // drawn.
      if (!this.drawListReady)
      {
        this.drawListReady = true;
        Sprite[] list = drawList;
        int n = 0;
        Enumeration e = this.spriteTable.elements();
        while (e.hasMoreElements())
        {
          Sprite entry = (Sprite)e.nextElement();
          if (entry.isPaused())
          {
            list[n++] = entry;
          }
        }
        drawCount = n;
      }
      Sprite[] sprites = drawList;
      int count = drawCount;
      for (int i = 0; i < count; i++)
      {
        sprites[i].update();
        sprites[i].step();
      }

      int mapWidth = this.tileMap.getPixelWidth();
      int mapHeight = this.tileMap.getPixelHeight();
      int targetX = this.player.getLeftX(this.startX);
      int targetY = this.player.getTopY(this.startY);
      this.velocityY = 0;
      this.velocityX = 0;
      // follow the player, scrolling by a fixed step when far away
      if (this.cameraX < targetX)
      {
        // The step is 10240, that is 10 pixels. A gap of 30 px takes two steps of 10 px, and then
        // the remaining 10 px gap is not larger than the step, so the camera snaps. The gap on
        // each axis is handled on its own.
        if (targetX - this.cameraX > 10240)
        {
          this.velocityX = 10240;
        }
        else
        {
          this.cameraX = targetX;
        }
      }
      else if (this.cameraX > targetX)
      {
        if (this.cameraX - targetX > 10240)
        {
          this.velocityX = -10240;
        }
        else
        {
          this.cameraX = targetX;
        }
      }
      if (this.cameraY < targetY)
      {
        if (targetY - this.cameraY > 10240)
        {
          this.velocityY = 10240;
        }
        else
        {
          this.cameraY = targetY;
        }
      }
      else if (this.cameraY > targetY)
      {
        if (this.cameraY - targetY > 10240)
        {
          this.velocityY = -10240;
        }
        else
        {
          this.cameraY = targetY;
        }
      }
      this.cameraX += this.velocityX;
      this.cameraY += this.velocityY;
      // Clamping also drops the fractional bits, so after this the camera is always on a whole
      // pixel.
      clampCamera(mapWidth, mapHeight);

      int col = this.cameraX >> 10;
      int row = this.cameraY >> 10;
      this.tileMap.setCamera(col, row);
      // Cells are numbered row by row, with cellWidth and cellRows as the cell size in pixels.
      // With 104×104 cells on a map 416 px wide, a camera at (210, 110) gives 1*4 + 2 = 6.
      int cellKey = row / this.cellRows * (this.tileMap.getPixelWidth() / this.cellWidth) + col / this.cellWidth;
      if (cellKey != this.currentCell)
      {
        // walk both sorted id lists: release ids only in the old cell, queue ids only in the new one
        int oldIndex = 0;
        // Needs both id lists in ascending order. Old [3,5,8] and new [5,9] release 3, keep 5,
        // release 8, and then queue 9 in the tail loop.
        int newIndex = 0;
        int pending = 0;
        while ((cellObjects[this.currentCell] != null) && (cellObjects[cellKey] != null) && (oldIndex < cellObjects[this.currentCell].length) && (newIndex < cellObjects[cellKey].length))
        {
          int oldId = cellObjects[this.currentCell][oldIndex];
          int newId = cellObjects[cellKey][newIndex];
          if (oldId < newId)
          {
            releaseSprite(oldId);
            oldIndex++;
            continue;
          }
          if (oldId > newId)
          {
            pendingSpawn[pending++] = cellObjects[cellKey][newIndex++];
            continue;
          }
          oldIndex++;
          newIndex++;
        }
        // Whatever is left in the old list has no match in the new cell, so it is released.
        for (; (cellObjects[this.currentCell] != null) && (oldIndex < cellObjects[this.currentCell].length); oldIndex++)
        {
          releaseSprite(cellObjects[this.currentCell][oldIndex]);
        }
        // Ids left in the new list are queued unless they are fixed ids, which stay spawned across
        // cells.
        for (; (cellObjects[cellKey] != null) && (newIndex < cellObjects[cellKey].length); newIndex++)
        {
          if (!isFixedId(cellObjects[cellKey][newIndex]))
          {
            pendingSpawn[pending++] = cellObjects[cellKey][newIndex];
          }
        }
        // Spawning happens after all releases, so pool slots freed by the old cell can be reused
        // here.
        for (int i = 0; i < pending; i++)
        {
          spawnSprite(-1, pendingSpawn[i]);
        }
        this.currentCell = cellKey;
      }
      col = this.cameraX >> 10;
      row = this.cameraY >> 10;
      this.tileMap.setCamera(col, row);
      break;
    }
    // Input is only taken when no popup is open and no battle is running.
    if (isReady())
    {
      switch (state)
      {
      case 0:
      case 1:
        if (this.menu.isFireKeyDown())
        {
          this.savedState = state;
          state = 4;
          this.menuIndex = 0;
          this.menu.clearKeyCode();
        }
        else if (this.menu.isSoftLeftKeyDown())
        {
          this.menu.startBattle();
          this.menu.clearKeyCode();
        }
        break;
      }
    }
  }

  public final boolean isInteractive()
  {
    return isReady();
  }

  /**
   * Ready means no popup is showing and BattleManager reports no running battle.
   */
  private final boolean isReady()
  {
    if (!isDialogClosed()) {
      return false;
    }
    BattleManager battle = BattleManager.getInstance();
    if (!battle.isRunning()) {
      return true;
    }
    return false;
  }

  /**
   * Set by tick; true whenever no battle was running in the last tick.
   */
  public final boolean isMessagePending()
  {
    return this.waiting;
  }

  /**
   * Draws by state and also handles the keys for the pause menu and wait states. State 4 reacts to
   * keys here, not in tick.
   */
  public final void paint(Graphics g)
  {
    switch (state)
    {
    case 0:
    case 1:
    case 15:
      drawScene(g);
      Party party = Party.getInstance();
      if (party.getStats()[0] == 120) {
        this.menu.onCommand(110);
      }
      return;

    // Pause menu: the scene, a bar at the bottom, and one item shown at a time, picked by
    // menuIndex.
    case 4:
      drawScene(g);

      int top = 208 - fontHeightOffset;
      com.obvilio.resource.GameUtil.fillRect(g, 0, top, 208, fontHeightOffset, 16711366);
      g.setClip(0, 0, 208, 208);
      g.setClip(0, top, 208, fontHeightOffset);
      int[] hi = com.obvilio.resource.GameUtil.highlightColors;
      int lineY = top;
      for (int i = 0; i < hi.length; i++)
      {
        g.setColor(hi[i]);
        g.drawLine(0, lineY, 208, lineY);
        lineY--;
      }
      // Item 2 gets one of two suffixes, chosen by GameUtil.isMuted(), which closes its "<".
      String str = menuItems[this.menuIndex];
      if (this.menuIndex == 2)
      {
        str = str + (com.obvilio.resource.GameUtil.isMuted() ? "开 >" : "关 >");
      }

      g.setColor(0);
      g.drawString(str, 208 >> 1, 208 - com.obvilio.resource.GameUtil.fontHeight - 2, 17);

      // Select runs the shown item. Save moves to state 7 and shows labels[4], and onClosed later
      // restores savedState.
      if (this.menu.isSelectKeyDown())
      {
        int li = this.menuIndex;
        switch (li)
        {
        case 1:
          com.obvilio.resource.GameUtil.saveGame();
          state = 7;
          this.popup = com.obvilio.util.TextDialog.getInstance(this);
          this.popup.setText(labels[4]);
          com.obvilio.resource.GameUtil.playTrack(0, -1);

          break;
        case 2:
          com.obvilio.resource.GameUtil.toggleMute();
          break;
        case 0:
          state = this.savedState;
          com.obvilio.resource.GameUtil.playTrack(0, -1);

          break;
        case 3:
          this.menu.onCommand(10);
          break;
        case 4:
          this.menu.onCommand(11);
          break;
        case 5:
          this.menu.state = 0;
          this.menu.onCommand(27);
          break;
        case 6:
          this.menu.onCommand(22);
        }
        this.menu.clearKeyCode();
      }
      else
      {
        if (this.menu.isMenuKeyDown())
        {
          state = this.savedState;
          this.menu.clearKeyCode();
          com.obvilio.resource.GameUtil.playTrack(0, -1);
          return;
        }
        // Keys 5 and 7 move forward and keys 1 and 3 move back. The index is clamped to 0..6 and
        // does not wrap.
        int maxIndex = menuItems.length;
        int key = this.menu.getKeyCode();
        this.menu.clearKeyCode();
        switch (key)
        {
        case 5:
        case 7:
          this.menuIndex += 1;
          if (this.menuIndex >= maxIndex)
          {
            this.menuIndex = (maxIndex - 1);
          }
          break;
        case 1:
        case 3:
          this.menuIndex -= 1;
          if (this.menuIndex < 0)
          {
            this.menuIndex = 0;
          }
          break;
        }
      }
      return;

    // States 5 and 6 draw nothing and only wait for the menu key to go back to the pause menu.
    case 5:
      if (this.menu.isMenuKeyDown())
      {
        state = 4;
        this.menu.clearKeyCode();
      }
      return;

    case 6:
      if (this.menu.isMenuKeyDown())
      {
        state = 4;
        this.menu.clearKeyCode();
      }
      break;

    case 7:
      drawScene(g);
      return;
    }

  }

  /**
   * Paints the map, then sprites in posY order, then the scene title, soft-key labels, the
   * optional black cover and the popup, so each layer covers the ones before it.
   */
  private final void drawScene(Graphics g)
  {
    g.setClip(0, 0, 208, 208);
    this.tileMap.paint(g);

    Sprite[] sprites = drawList;
    int count = drawCount;

    // insertion sort by vertical position so nearer sprites draw last
    for (int i = 1; i < count; i++)
    {
      // The sort works in place on the shared drawList, and the order carries over between frames,
      // so most frames need few moves.
      Sprite entry = sprites[i];
      int j = i;
      while ((j > 0) && (sprites[(j - 1)].posY > entry.posY))
      {
        sprites[j] = sprites[(j - 1)];
        j--;
      }
      sprites[j] = entry;
    }

    int scrollX = this.cameraX >> 10;
    int scrollY = this.cameraY >> 10;

    for (int i = 0; i < count; i++)
    {
      // The clip is reset before each sprite, since a sprite's paint may change it.
      g.setClip(0, 0, 208, 208);
      Sprite s = sprites[i];
      s.paint(g, scrollX, scrollY, 0);
    }

    // Anchor 17 is HCENTER|TOP. Below, 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, all MIDP Graphics
    // constants.
    com.obvilio.resource.GameUtil.drawColoredString(g, this.menu.getStageName(sceneId), 208 >> 1, 0, 17, 16777215);

    if (isReady())
    {
      com.obvilio.resource.GameUtil.drawColoredString(g, this.menu.getLeftSoftLabel(0), 5, 206, 36, 16777215);

      com.obvilio.resource.GameUtil.drawColoredString(g, this.menu.getLeftSoftLabel(1), 206, 206, 40, 16777215);
    }

    // The black cover is drawn before the popup, so a popup stays visible on top of it.
    if (this.fullScreen)
    {
      g.setColor(0);
      g.setClip(0, 0, 208, 208);
      g.fillRect(0, 0, 208, 208);
    }

    // The popup is skipped while the canvas is in state 3.
    if ((this.menu.state != 3) && (this.popup != null))
    {
      this.popup.render(g);
    }

  }

  /**
   * Keeps the 208 px view inside the map: pixel columns stay in 0..mapWidth-209. If the map is
   * narrower than that, the lower bound 0 wins.
   */
  private final void clampCamera(int mapWidth, int mapHeight)
  {
    int col = this.cameraX >> 10;
    int row = this.cameraY >> 10;

    col = Math.min(col, mapWidth - 208 - 1);
    col = Math.max(col, 0);

    row = Math.min(row, mapHeight - 208 - 1);
    row = Math.max(row, 0);

    this.cameraX = (col << 10);
    this.cameraY = (row << 10);
  }

  /**
   * Resets the scene's sprites: new key counter and overlay, an empty table, every pooled sprite
   * detached, every trigger activated, and then only the fixed ids spawned.
   */
  public final void rebuildSprites()
  {
    this.nextId = 268435455;
    this.overlay = null;
    this.overlay = new com.obvilio.script.SpriteController(GameCanvas.getGraphics(), this);
    this.spriteTable.clear();

    for (int i = 0; i < spritesByType.length; i++)
    {
      for (int j = 0; (spritesByType[i] != null) && (j < spritesByType[i].length); j++)
      {
        spritesByType[i][j].attached = false;
      }
    }

    this.drawListReady = false;
    int tc = this.triggers.length;
    for (int i = 0; i < tc; i++)
    {
      if (this.triggers[i] != null)
      {
        this.triggers[i].activate();
      }
    }

    for (int i = 0; i < fixedCount; i++)
    {
      spawnSprite(-1, fixedIds[i]);
    }

  }

  /**
   * Puts the camera straight on the player with no scrolling, then spawns every object of the cell
   * the camera is in. It does not compute a diff, so it suits a scene with no spawned cell
   * objects.
   */
  public final void enterScene()
  {
    Sprite actor = this.player;

    int mapWidth = this.tileMap.getPixelWidth();
    int mapHeight = this.tileMap.getPixelHeight();

    this.scrolled = false;
    this.cameraX = actor.getLeftX(this.startX);
    this.cameraY = actor.getTopY(this.startY);
    this.velocityY = (this.velocityX = 0);

    clampCamera(mapWidth, mapHeight);

    int col = this.cameraX >> 10;
    int row = this.cameraY >> 10;

    this.tileMap.setCamera(col, row);

    int cellKey = row / this.cellRows * (this.tileMap.getPixelWidth() / this.cellWidth) + col / this.cellWidth;

    for (int i = 0; (cellObjects[cellKey] != null) && (i < cellObjects[cellKey].length); i++)
    {
      spawnSprite(-1, cellObjects[cellKey][i]);
    }
    this.currentCell = cellKey;
  }

  /**
   * Fixed mode 1 and argument 1, and willRespawn is false. The dialog id goes through GameConfig
   * before the canvas is notified.
   */
  public final void showMenu(int dialogId, int screenX, int screenY, boolean interactive)
  {
    this.menuMode = 1;
    this.menuArg = 1;

    GameConfig.getInstance().setValue(dialogId);
    applyMenu(false);
  }

  /**
   * Same as showMenu, except the argument is screenY and willRespawn comes from
   * GameConfig.isBlockedLevel.
   */
  public final void showMenuAt(int dialogId, int screenX, int screenY)
  {
    this.menuMode = 1;
    this.menuArg = screenY;

    GameConfig config = GameConfig.getInstance();
    config.setValue(dialogId);

    applyMenu(config.isBlockedLevel(dialogId));
  }

  private final void applyMenu(boolean willRespawn)
  {
    this.menu.onPointer(this.menuMode, this.menuArg, willRespawn);
  }

  /**
   * Takes the first unattached sprite in the pool for the trigger's type. It returns null when the
   * pool is full, the trigger is inactive or the slot is not -1 or ≥ 0.
   */
  private Sprite spawnSprite(int callerId, int slotId)
  {
    int cursor = 0;
    Sprite entry = null;
    Sprite[][] buckets = spritesByType;

    EncounterTable trigger = findTrigger(slotId);

    int typeKey = trigger.getType();
    try
    {
      // A type without a pool throws here; the catch prints the exception and null is returned.
      int limit = buckets[typeKey].length;
      for (cursor = 0; cursor < limit; cursor++)
      {
        entry = buckets[typeKey][cursor];
        if (!entry.attached) {
          break;
        }
      }

      if (cursor >= limit) {
        return null;
      }
      if (slotId >= 0)
      {
        if (!trigger.isActive()) {
          return null;
        }
        trigger.markDirty();
        entry.attach(this, slotId);
        entry.loadFrom(trigger);
        registerSprite(entry, slotId);
      }
      else if (slotId == -1)
      {
        // Pre-increment, so the first generated key is 268435456.
        int newKey = ++this.nextId;
        entry.attach(this, newKey);
        entry.reset();
        registerSprite(entry, newKey);
      }
      else
      {
        return null;
      }
      return entry;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Drops the tile map, tables and pools, and sets state to 0. After this, tick and paint need a
   * new load, since drawList and the cell tables are null.
   */
  public final void unload()
  {
    state = 0;
    this.tileMap.release();
    this.tileMap = null;
    this.spriteTable.clear();

    for (int i = 0; i < drawList.length; i++)
    {
      drawList[i] = null;
    }
    drawList = null;

    for (int i = 0; i < spritesByType.length; i++)
    {
      if (spritesByType[i] != null)
      {
        for (int j = 0; j < spritesByType[i].length; j++)
        {
          spritesByType[i][j] = null;
        }
        spritesByType[i] = null;
      }
    }

    for (int i = 0; i < cellSprites.length; i++)
    {
      cellSprites[i] = null;
    }
    cellSprites = null;

    for (int i = 0; i < cellObjects.length; i++)
    {
      cellObjects[i] = null;
    }
    cellObjects = null;

    fixedIds = null;

    System.gc();
  }

  public static SceneManager getInstance()
  {
    return instance;
  }

  /**
   * Call once per frame: each call does one stage and returns false, and it only returns true at
   * stage 5 once host.progress reaches 100. Nothing here sets loadStage back to 0, so a new load
   * needs it reset first. An exception is printed and the stage is not advanced.
   */
  public static boolean loadStep(GameCanvas host, int newSceneId)
  {
    try
    {
      switch (loadStage)
      {
      case 0:
        instance = createScene(host, newSceneId);
        sceneId = newSceneId;
        loadStage = 1;
        return false;

      case 1:
        SceneManager mgr = instance;
        // Cell size in pixels, then a string and two bytes that are skipped. The last byte picks
        // the tile map file /res/m<n>.tlmbin.
        mgr.cellWidth = sceneStream.readShort();
        mgr.cellRows = sceneStream.readShort();
        sceneStream.readUTF();
        sceneStream.read();
        sceneStream.readByte();
        int i = sceneStream.readByte();

        DataInputStream tlmStream = com.obvilio.resource.ResourceUtil.openStream("/res/m" + i + ".tlmbin", -1);
        mgr.tileMap.read(tlmStream);
        tlmStream.close();
        loadStage = 2;
        return false;

      case 2:
        instance.readSceneHeader();
        loadStage = 3;
        return false;

      case 3:
        // Triggers are the last data in the scene stream, so the stream is closed right after
        // them.
        instance.loadTriggers(sceneStream);
        sceneStream.close();
        sceneStream = null;
        loadStage = 4;
        return false;

      case 4:
        instance.loadAnimations();
        loadStage = 5;
        return false;

      case 5:
        if (host.progress >= 100)
        {
          return true;
        }
        return false;
      }

      return false;
    }
    catch (Exception e)
    {
      e.printStackTrace(); }
    return false;
  }

  /**
   * Scene ids map to files by tens: id 23 opens /res/scene2.bin with slot 3. If opening fails,
   * sceneStream keeps its old value and stage 1 fails.
   */
  private static SceneManager createScene(GameCanvas menu, int newSceneId)
  {
    SceneManager newScene = new SceneManager();
    newScene.tileMap = new com.obvilio.engine.TileMap(208, 208);
    newScene.menu = menu;

    int group = newSceneId / 10;
    int slot = newSceneId % 10;
    try
    {
      sceneStream = com.obvilio.resource.ResourceUtil.openStream("/res/scene" + group + ".bin", slot);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return newScene;
  }

  private void readSceneHeader() throws IOException
  {
    // read() returns 0..255, which always fits typeInfo's 300 rows.
    typeCount = sceneStream.read();

    for (int i = 0; i < typeCount; i++)
    {
      // Adding 256 turns a negative signed byte into its unsigned id; -125 becomes 131.
      typeInfo[i][0] = sceneStream.readByte();
      if (typeInfo[i][0] < 0)
      {
        typeInfo[i][0] += 256;
      }

      int minVal = sceneStream.readByte();
      int maxVal = sceneStream.readByte();
      // The pool size is the sum of two signed bytes.
      typeInfo[i][1] = (maxVal + minVal);
    }

    drawList = new Sprite[60];

    // Integer division drops partial cells. The order of the reads below must match the file:
    // per-cell trigger ids, fixed ids, then per-cell object ids.
    this.cellCount = (this.tileMap.getPixelHeight() / this.cellRows * (this.tileMap.getPixelWidth() / this.cellWidth));
    cellSprites = new int[this.cellCount][];

    for (int i = 0; i < this.cellCount; i++)
    {
      // readByte is signed, so a count of 0 or above 127 leaves the cell null. The object counts
      // below use unsigned read().
      int count = sceneStream.readByte();
      if (count > 0)
      {
        cellSprites[i] = new int[count];
        for (int j = 0; j < count; j++)
        {
          cellSprites[i][j] = sceneStream.readInt();
        }
      }
    }

    fixedCount = sceneStream.readByte();
    fixedIds = new int[fixedCount];
    for (int i = 0; i < fixedCount; i++)
    {
      fixedIds[i] = sceneStream.readInt();
    }

    cellObjects = new int[this.cellCount][];
    for (int i = 0; i < this.cellCount; i++)
    {
      int count = sceneStream.read();
      if (count > 0)
      {
        cellObjects[i] = new int[count];
        for (int j = 0; j < count; j++)
        {
          cellObjects[i][j] = sceneStream.readInt();
        }
      }
    }
  }

  /**
   * For each type, loads its art from /res/ani.bin and, if no pool exists yet, builds one of the
   * recorded size. Type ids 0, 131 and 99 get their own sprite classes, and every other id gets
   * CollidableSprite.
   */
  private void loadAnimations() { for (int i = 0; i < typeCount; i++)
    {
      com.obvilio.engine.Sprite2.load("/res/ani.bin", typeInfo[i][0], 2);
      int key = typeInfo[i][0];
      int count = typeInfo[i][1];
      if (key < 0)
      {
        key += 256;
      }
      if (spritesByType[key] == null)
      {
        spritesByType[key] = new Sprite[count];
        for (int j = 0; j < count; j++)
        {
          com.obvilio.engine.Sprite2 art = com.obvilio.engine.Sprite2.getCached(key);
          Sprite s; switch (key) { case 0:
            s = new Player2(key, art);
            break;
          case 131:
            s = new WanderingSprite(key, art);
            break;
          case 99:
            s = new AwardEffect(key, art);
            break;
          default:
            s = new CollidableSprite(key, art);
          }
          Sprite newEntry = s;
          spritesByType[key][j] = newEntry;
        }
      }
    }

  }

  /**
   * A linear scan over the fixedCount ids read with the header.
   */
  public static boolean isFixedId(int probe)
  {
    for (int i = 0; i < fixedCount; i++)
    {
      if (probe == fixedIds[i]) {
        return true;
      }
    }
    return false;
  }

  private final void registerSprite(Sprite entry, int key)
  {
    this.drawListReady = false;
    this.spriteTable.put(String.valueOf(key), entry);
  }

  public final Hashtable getSpriteTable()
  {
    return this.spriteTable;
  }

  /**
   * Also reactivates the trigger for ids below 268435455, so that object can spawn again. Such an
   * id must have a trigger, since findTrigger's null is not checked.
   */
  public final void removeSprite(int key)
  {
    this.drawListReady = false;
    Sprite entry = (Sprite)this.spriteTable.remove(String.valueOf(key));
    if (entry != null)
    {
      entry.attached = false;
    }
    if (key < 268435455)
    {
      EncounterTable trigger = findTrigger(key);
      trigger.activate();
    }
  }

  /**
   * Like removeSprite, but it leaves the trigger inactive.
   */
  public final void removeSpriteSilently(int key)
  {
    this.drawListReady = false;
    Sprite entry = (Sprite)this.spriteTable.remove(String.valueOf(key));
    if (entry != null)
    {
      entry.attached = false;
    }
  }

  public final Sprite getSpriteById(int key)
  {
    // Ids of 1000 or more mean a type search: 1131 returns a sprite of type 131 whose isPaused()
    // is true. Which one is found depends on Hashtable enumeration order.
    if (key >= 1000)
    {
      int idx = key - 1000;
      Enumeration e = this.spriteTable.elements();
      while (e.hasMoreElements())
      {
        Sprite e1 = (Sprite)e.nextElement();
        if ((e1.isPaused()) && (e1.getType() == idx))
        {
          return e1;
        }
      }
      return null;
    }
    return (Sprite)this.spriteTable.get(String.valueOf(key));
  }

  /**
   * Returns the live shared array, not a copy; drawScene re-sorts it and tick rebuilds it.
   */
  public final Sprite[] getSpriteList(int[] countRef)
  {
    countRef[0] = drawCount;
    return drawList;
  }

  /**
   * Frees the pool slot through the sprite's own removeFromManager, as a cell is left.
   */
  private void releaseSprite(int key)
  {
    Sprite entry = (Sprite)this.spriteTable.get(String.valueOf(key));
    if (entry != null)
    {
      entry.removeFromManager();
    }
  }

  private final void loadTriggers(DataInputStream in)
  {
    try
    {
      int count = in.readByte();
      this.triggers = new EncounterTable[count];
      for (int i = 0; i < count; i++)
      {
        this.triggers[i] = EncounterTable.read(in);
      }
    }
    catch (Exception e)
    {
      // A read failure leaves the entries that were not read as null, or triggers null if the
      // array was never made.
      return;
    }
  }

  /**
   * Binary search, so triggers must be sorted by ascending getId() with no null entries.
   */
  public final EncounterTable findTrigger(int key)
  {
    EncounterTable[] list = this.triggers;
    int lo = 0;
    int hi = list.length - 1;

    while (lo <= hi)
    {
      // + binds tighter than >>, so this is (lo + hi) / 2.
      int pivot = lo + hi >> 1;
      int entryKey = list[pivot].getId();
      if (entryKey == key) {
        return list[pivot];
      }
      if (entryKey < key)
      {
        lo = pivot + 1;
      }
      else
      {
        hi = pivot - 1;
      }
    }

    return null;
  }

  public final void resetTriggers()
  {
    EncounterTable[] list = this.triggers;
    int count = list.length;
    for (int i = 0; i < count; i++)
    {
      list[i].markDirty();
    }
  }

  public final void showPrompt(String text)
  {
    // Passes this manager as the CloseListener, so onClosed runs when the dialog is dismissed.
    // showMessage differs only in using paged text.
    this.popup = com.obvilio.util.TextDialog.getInstance(this);
    this.popup.setText(text);
  }

  public final void showMessage(String text)
  {
    this.popup = com.obvilio.util.TextDialog.getInstance(this);
    this.popup.setPagedText(text);
  }

  public final boolean isDialogClosed()
  {
    return this.popup == null;
  }

  /**
   * Clearing popup lets isReady return true again. The state then decides the follow-up: 15 sends
   * command 8, and 7 returns to the state saved before the pause menu.
   */
  public final void onClosed(int code)
  {
    this.popup = null;

    switch (state)
    {
    case 15:
      this.menu.onCommand(8);
      break;
    case 7:
      state = this.savedState;
    }

    Party player = Party.getInstance();
    if (player.getStats()[0] == 45)
    {
      GameCanvas mc = GameCanvas.getInstance();
      mc.onCommand(2);
      mc.previousState = 0;
    }
  }

  public final void setFullScreen(int key, int value)
  {
    // Only key 1 is handled: value 1 turns the black cover on, any other value turns it off, and
    // other keys are ignored.
    switch (key)
    {
    case 1:
      if (value == 1)
      {
        this.fullScreen = true;
      }
      else
      {
        this.fullScreen = false;
      }
      break;
    }
  }
}
