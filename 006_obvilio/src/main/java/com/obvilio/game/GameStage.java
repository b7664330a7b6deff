/*
 * Runs one battle level through a single shared stage. The staged load method reads a level's
 * binary data (cell sizes, map, trigger regions, unit records and per-cell id lists) and builds
 * pools of reusable actors; resetLevel then spawns the starting units and rewinds all level state.
 * Each update steps the level script until a command blocks, fires trigger regions the player
 * touches, moves the live actors, runs the wave spawners and follows the camera into new map
 * cells, dropping the old cell's units and spawning the new cell's. paint draws the map, the
 * actors ordered by layer and height, the script's marker effects, the countdown, the dialog and
 * the result messages. Most data sits in static fields reached through the one instance, so the
 * load steps must run in order before resetLevel, and release frees all of it.
 */
package com.obvilio.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameScreen;
import com.obvilio.engine.GameUtil;
import com.obvilio.engine.ImageBank;
import com.obvilio.engine.ResourceLoader;
import com.obvilio.engine.TileMap;
import com.obvilio.script.ScriptCommand;
import com.obvilio.script.ScriptList;

public final class GameStage {

    /* ── 战场单位数据 ── */

    /**
     * 单位预创建模板池：actorPools[类型] = 该类型的可复用实例
     */
    private static Actor[][] actorPools = new Actor[45][];
    /**
     * 预定义单位是否已被消灭（不再生成）
     */
    private static boolean[] spawnBlocked;
    /**
     * 触发区域是否已触发
     */
    private static boolean[] triggered;
    /**
     * 所有单位列表，下标即为单位 ID
     */
    public static Actor[] actors;
    /**
     * 本帧参与更新和绘制的单位
     */
    private static Actor[] visibleActors;
    /**
     * 切换地图格子时待生成的单位 ID
     */
    private static byte[] pendingIds = new byte[40];
    /**
     * Set by load step 0; the static load steps and resetLevel reach the per-level fields through
     * it.
     */
    public static GameStage instance;
    /**
     * 需要预创建的单位类型及数量：{类型, 数量}
     */
    private static int[][] slotTable = new int[45][2];
    /**
     * 触发区域数据
     */
    private static byte[][] blockData;
    /**
     * 预定义单位数据
     */
    public static byte[][] unitData;
    /**
     * Number of cells the map is cut into, counted row by row: map height / cellHeight times map
     * width / cellWidth. It sizes cellTriggers and cellUnits.
     */
    private int cellCount;
    /**
     * Cell size in pixels, read as two shorts at the head of the level record; both are divisors
     * in every cell index, so they must be nonzero.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Cell the camera was in at the last updateCell; the units listed for it are the ones kept
     * alive.
     */
    private int currentCell;
    /**
     * 已选中单位列表是否被填充过
     */
    private boolean unitsChanged;
    /**
     * Entry number in /res/dialoge.bin, taken from byte 22 of a type 7 trigger record.
     */
    private int dialogId;
    /**
     * 每个地图格子中的触发区域 ID
     */
    private static byte[][] cellTriggers;
    /**
     * 每个地图格子中的单位 ID
     */
    private static byte[][] cellUnits;
    /**
     * Length of the initial unit id list read in load step 5.
     */
    private static int initialCount;
    /**
     * Number of predefined unit records. Actor ids below it map one to one to unitData and
     * spawnBlocked, while ids from it up to 40 more go to dynamic spawns.
     */
    public static int unitDataCount;
    /**
     * Count of valid entries at the front of visibleActors; update rebuilds it every frame and
     * paint uses it to limit the sort and the draw.
     */
    private static int visibleCount;
    /**
     * Rows of slotTable read in load step 3; pool steps past this count only advance loadStep.
     */
    private static int slotCount = 0;

    /**
     * 当前关卡编号
     */
    public static int levelId = -1;

    /**
     * 关卡状态：0-进行中 1-任务完成 2-任务失败 3-提示可购买道具
     */
    public static int state = 0;

    /**
     * Predefined unit ids spawned by every resetLevel; actors[0] afterwards becomes the player, so
     * this list needs to include id 0.
     */
    private static byte[] initialUnits;
    /**
     * Level commands loaded in load step 6; update executes them from scriptPos.
     */
    private ScriptList script;
    /**
     * 脚本解释器：scriptPos=当前指令 waiting=是否在执行 idle 等待 waitCount=已等待次数
     */
    private int scriptPos;
    private boolean waiting;
    private int waitCount;
    /**
     * 已消灭的敌人数
     */
    public static int killCount;

    /* ── 渲染对象 ── */

    private GameScreen view;
    /**
     * Tile map created in load step 0 and filled in step 2; its pixel size sets the cell grid.
     */
    public TileMap map;
    /**
     * Holds actors[0] after resetLevel; script conditions, trigger tests and item drops all go
     * through it.
     */
    private Actor player;
    /**
     * 已选中的单位数组
     */
    private Actor[] selectedUnits;

    /**
     * 图片资源
     */
    public static ImageBank weaponImages;
    /**
     * HUD images from loadAssets step 1; their sizes place the dialog title and text.
     */
    public static ImageBank hudImages;
    /**
     * Loaded by loadResultAssets and dropped by releaseResultAssets, together with labelImages.
     */
    public static ImageBank alertImages;
    public static ImageBank labelImages;

    /**
     * Frame counter for the shop hint; the hint shows while this counter mod 8 is 4 to 7.
     */
    private int hintBlink;
    /**
     * 基地告警是否显示
     */
    private static boolean showBaseAlert;
    /**
     * 基地告警剩余帧
     */
    private int baseAlertTimer;
    /**
     * 任务完成标记
     */
    boolean missionReady;
    /**
     * 关卡结束时的显示延时
     */
    private static int resultDelay;
    /**
     * Paints since the result text appeared; once it passes 30 the screen switches away.
     */
    private static int resultTimer;
    /**
     * 对话框正文的翻页位置
     */
    private int dialogPage;
    /**
     * Current time, sampled on each paint while the countdown runs.
     */
    long nowMillis;
    /**
     * Subtracted from the elapsed time in the countdown, so time added here is not counted; the
     * enemy command zeroes it when it starts the timer.
     */
    long pausedMillis;

    /**
     * 旋转光圈动画：阶段、中心、半径、角度、颜色和剩余帧数
     */
    private int ringState;
    private int ringX;
    private int ringY;
    private int ringRadius;
    private int ringRadiusB;
    private int ringAngle;
    private int ringColor;
    private int ringLife;

    /**
     * 正弦表：下标为角度 0-90°，值为 sin × 1024
     */
    private static int[] catSinTab = {
            0, 17, 35, 53, 71, 89, 107, 124, 142, 160,
            177, 195, 212, 230, 247, 265, 282, 299, 316, 333,
            350, 366, 383, 400, 416, 432, 448, 464, 480, 496,
            511, 527, 542, 557, 572, 587, 601, 616, 630, 644,
            658, 671, 685, 698, 711, 724, 736, 748, 760, 772,
            784, 795, 806, 817, 828, 838, 848, 858, 868, 877,
            886, 895, 904, 912, 920, 928, 935, 942, 949, 955,
            962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005,
            1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024
    };

    /**
     * 标注线展开的长度
     */
    private int beamLength;
    /**
     * 十字准线当前位置
     */
    private int sightX, sightY;
    /**
     * 收缩圆圈的半径
     */
    private int sightRadius = 12;

    /* ── 功能指令 ── */

    /**
     * 关卡脚本指令名
     */
    private static final String[] scriptCommands = {"weather", "buyprop", "enemy", "food", "ai", "move", "disc", "dialog", "task", "unlock", "idle"};

    /**
     * Weather id from the weather command, passed to Bullet for slot setup and for drawing its
     * layer; resetLevel sets it to -1.
     */
    private int weatherId;
    /**
     * 限时关卡是否在计时
     */
    static boolean timerActive;
    private long timeLimit;          // 限时关卡总时限（毫秒）
    private long startTime;          // 限时关卡计时器起始时间戳（毫秒）
    private boolean rushMode;        // 为 true 时只更新部分类型的单位
    /**
     * A disc command sets this when it starts an effect and clears it once effectDone is seen, so
     * each disc shows one effect and blocks until that effect ends.
     */
    private boolean effectActive;        // 标注效果是否激活
    private boolean effectDone;          // 标注效果已播放完毕
    private int effectX;         // 标注点屏幕坐标X
    private int effectY;         // 标注点屏幕坐标Y
    private int effectType;      // 标注方式：0-收缩圆圈 1-十字准线 2-旋转光圈 3-标注线
    /**
     * True while a dialog command is in progress; paint draws the dialog and turns its pages, and
     * update closes it once dialogDismissed is set.
     */
    public boolean dialogOpen;
    private boolean dialogDismissed;   // 对话框已被玩家关闭
    private String dialogTitle;      // 对话框标题
    private String dialogText;       // 对话框正文

    /**
     * 已结束的出兵点数
     */
    private static int spawnsDone = 0;
    /**
     * 出兵点：是否激活、计时、当前序号、所用波次组、参数、出兵间隔
     */
    private static boolean[] spawnerActive = new boolean[6];
    private static int[] spawnTimer = new int[6];
    private static int[] spawnIndex = new int[6];
    private static int[] spawnGroup = new int[6];
    private static int[] spawnParam = new int[6];
    private static int[] spawnPeriod = new int[6];
    /**
     * Level record stream kept open across load steps 1 to 5, which read it in sequence; step 5
     * closes it and step 6 drops it.
     */
    private static InputStream levelStream = null;
    /**
     * Number of trigger region records; it sizes blockData and triggered.
     */
    private static int blockCount;
    /**
     * Next slotTable row for the pool-building load calls; loading finishes when it reaches 45,
     * the length of actorPools.
     */
    private static int loadStep;

    /**
     * Map column, read only for map type 2; for other types it keeps its 0.
     */
    public int mapX = 0;
    public int mapY;
    /**
     * Map type byte from the level record; type 2 carries two extra bytes before the wave data.
     */
    public int mapType;

    /**
     * 波次数据：waveData[组][序号] = {类型, 参数1, 参数2}
     */
    private byte[][][] waveData;
    /**
     * Spawn tile coordinates for each wave group; spawned units are placed at these values times
     * the tile size.
     */
    private short[] waveY;
    private short[] waveX;
    /**
     * Cap on bots that are spawned but not yet reported killed; read as the first byte of the wave
     * file.
     */
    private int waveCount;
    /**
     * Raised for each spawned bot and lowered by onEnemyKilled; spawning waits while it is not
     * below waveCount.
     */
    private int spawnedCount;
    /**
     * 剩余敌人数
     */
    public int remaining;
    /**
     * 计时结束后追加的敌人数
     */
    private int reserveCount;

    /**
     * Private: the only instance is made in load step 0 and is reached through the static instance
     * field.
     */
    private GameStage() {
    }

    /**
     * Drops any camera target set by a move command and calls the map's reset.
     */
    public final void resetView()
    {
        this.view.clearTarget();
        this.map.reset();
    }

    /**
     * Puts the unit in the first empty slot unless an earlier slot already holds it; if the list
     * is full, the unit is left out. Filling a slot sets unitsChanged, which task condition 3
     * needs before it can pass.
     */
    public final void addUnit(Actor unit) {
        for (int i = 0; i < this.selectedUnits.length; ++i) {
            if (this.selectedUnits[i] == null) {
                this.selectedUnits[i] = unit;
                this.unitsChanged = true;
                return;
            }
            if (this.selectedUnits[i] == unit) {
                return;
            }
        }
    }

    public final Actor getPlayer() {
        return this.player;
    }

    public final int getMapWidth() {
        return this.map.getWidth();
    }

    public final int getMapHeight() {
        return this.map.getHeight();
    }

    public final GameScreen getView() {
        return this.view;
    }

    public final TileMap getMap() {
        return this.map;
    }

    /**
     * The live count goes back through count[0] because the array is longer than the number of
     * actors it holds.
     */
    public final Actor[] getVisibleActors(int[] count) {
        count[0] = visibleCount;
        return visibleActors;
    }


    /**
     * Runs one frame according to state. In states 0 and 3 the script and the triggers run and
     * then fall through into the actor update that states 1 and 2 also get, so actors keep moving
     * while a result is shown. Other states do nothing.
     */
    public final void update() {
        switch (state) {
            case 0:
            case 3:
                // Runs commands from scriptPos within the same frame until one blocks. A blocking
                // command is run again next frame and keeps its progress in fields such as
                // effectActive, dialogOpen and waiting, so it can tell a first run from a repeat.
                for (int pc = this.scriptPos; pc < this.script.size(); ) {
                    int[] arg;
                    ScriptCommand instr = this.script.get(this.scriptPos);
                    boolean blocking = false;
                    String cmd;
                    if ((cmd = instr.getName()).compareTo(scriptCommands[0]) == 0) {
                        this.weatherId = instr.getArgs()[0];
                        Bullet.initSlots(this.weatherId);
                    } else if (cmd.compareTo(scriptCommands[1]) == 0) {
                        // The argument array goes straight to GameScreen2.itemIds.
                        GameScreen2.itemIds = instr.getArgs();
                    } else if (cmd.compareTo(scriptCommands[2]) == 0) {
                        // enemy <分钟> <波次组>
                        arg = instr.getArgs();
                        // Starts the countdown. The first argument is in minutes, so 3 gives
                        // 180000 ms. Spawner 5 gets its group and a period of 50 here, but paint
                        // only switches it on when the time runs out.
                        this.startTime = System.currentTimeMillis();
                        this.timeLimit = arg[0] * 60000;
                        this.pausedMillis = 0L;
                        GameStage.timerActive = true;
                        spawnTimer[5] = 50;
                        spawnIndex[5] = 0;
                        spawnGroup[5] = arg[1];
                        spawnPeriod[5] = 50;
                    } else if (cmd.compareTo(scriptCommands[3]) == 0) {
                        // food <类型> <格X> <格Y>
                        arg = instr.getArgs();
                        // Tile coordinates become positions in 1/1024-pixel units: times tile
                        // size, shifted left 10 bits. For example, tile 4 with 16-pixel tiles
                        // gives 64 << 10 = 65536.
                        this.player.dropItem(arg[1],
                                arg[2] * this.map.tileWidth << 10,
                                arg[3] * this.map.tileHeight << 10);
                    } else if (cmd.compareTo(scriptCommands[4]) == 0) {
                        arg = instr.getArgs();
                        // ai 1 turns rush mode on and any other value turns it off; in rush mode
                        // wave spawning also stops, because it sits in the normal-mode branch.
                        if (arg[0] == 1) this.rushMode = true;
                        else this.rushMode = false;
                    } else if (cmd.compareTo(scriptCommands[5]) == 0) {
                        // move <格X> <格Y>：镜头移到该点居中
                        arg = instr.getArgs();
                        // The command blocks until the camera reports it has reached the target,
                        // so the script waits for the pan to finish.
                        int targetX = arg[0] * this.map.tileWidth;
                        int targetY = arg[1] * this.map.tileHeight;
                        this.view.setTarget((targetX << 10) - this.view.viewWidth / 2,
                                (targetY << 10) - this.view.viewHeight / 2);
                        if (!this.view.isCameraAtTarget()) blocking = true;
                        else blocking = false;
                    } else if (cmd.compareTo(scriptCommands[6]) == 0) {
                        // disc <格X> <格Y> <标注方式>
                        arg = instr.getArgs();
                        int dfx = arg[0] * this.map.tileWidth;
                        int dfy = arg[1] * this.map.tileHeight;
                        int dfres = arg[2];
                        // The first run records the marker point and starts the effect; later runs
                        // block until paint sets effectDone, then clear effectActive and let the
                        // script move on.
                        if (this.effectActive) {
                            if (this.effectDone) {
                                this.effectActive = false;
                                blocking = false;
                            } else blocking = true;
                        } else {
                            // The marker point is converted to screen pixels once, from the camera
                            // at the start, so a camera move during the effect does not shift it.
                            this.effectX = dfx - (GameScreen.cameraX >> 10);
                            this.effectY = dfy - (GameScreen.cameraY >> 10);
                            // Each style resets only its own progress: the crosshair starts at the
                            // top-left corner, the line starts at length 0, and the ring starts at
                            // radius 50 with 30 paints for its second phase. The shrinking circle
                            // keeps its radius, which paint resets to 12 when the circle finishes.
                            if (dfres == 1) {
                                this.sightX = 0;
                                this.sightY = 0;
                            }
                            if (dfres == 3) this.beamLength = 0;
                            if (dfres == 2) {
                                this.ringState = 0;
                                this.ringX = this.effectX;
                                this.ringY = this.effectY;
                                this.ringRadius = 50;
                                this.ringAngle = 45;
                                this.ringLife = 30;
                                this.ringColor = 16711680;
                            }
                            this.effectActive = true;
                            this.effectDone = false;
                            this.effectType = dfres;
                            blocking = true;
                        }
                    } else if (cmd.compareTo(scriptCommands[7]) == 0) {
                        // dialog: 弹出任务提示对话框
                        String dialogStr = instr.getText();
                        // Uses the same first-run/repeat pattern as disc: the dialog opens once,
                        // and the command blocks until paint marks it dismissed.
                        if (this.dialogOpen) {
                            if (this.dialogDismissed) {
                                this.dialogOpen = false;
                                blocking = false;
                            } else blocking = true;
                        } else {
                            this.dialogOpen = true;
                            this.dialogDismissed = false;
                            this.dialogTitle = "任务提示";
                            this.dialogText = dialogStr;
                            blocking = true;
                        }
                    } else if (cmd.compareTo(scriptCommands[8]) == 0) {
                        // task <条件类型> <目标ID>
                        arg = instr.getArgs();
                        // Conditions 0 to 3 either pass or block. Condition 4 ends the mission and
                        // keeps blocking each frame, and any other value blocks every frame.
                        switch (arg[0]) {
                            case 0:
                                // 玩家进入指定区域
                                int tileCol = GameUtil.readInt(blockData[arg[1]], 14, 2);
                                int tileRow = GameUtil.readInt(blockData[arg[1]], 16, 2);
                                int regColW = GameUtil.readInt(blockData[arg[1]], 18, 2);
                                int regionH = GameUtil.readInt(blockData[arg[1]], 20, 2);
                                // Passes while the player is inside the area, or once the trigger
                                // loop below has marked it on entry, so an area entered while an
                                // earlier command held the script still counts.
                                if (this.player.intersects(tileCol, tileRow, regColW, regionH) || triggered[arg[1]])
                                    blocking = false;
                                else blocking = true;
                                break;
                            case 1:
                                // 指定单位已被消灭
                                if (spawnBlocked[arg[1]] && actors[arg[1]] == null)
                                    blocking = false;
                                else blocking = true;
                                break;
                            // Condition 2 uses the same test as condition 1: the unit record must
                            // be marked in spawnBlocked and no actor may hold its id.
                            case 2:
                                if (spawnBlocked[arg[1]] && actors[arg[1]] == null)
                                    blocking = false;
                                else blocking = true;
                                break;
                            case 3:
                                // 敌人已清空且选中单位全部消失
                                if (this.remaining > 0) blocking = true;
                                else if (this.unitsChanged) {
                                    // allGone ends true only when every slot is null; the first
                                    // occupied slot forces it to false.
                                    boolean allGone = false;
                                    for (int s = 0; s < this.selectedUnits.length; s++) {
                                        if (this.selectedUnits[s] != null) {
                                            allGone = false;
                                            break;
                                        }
                                        allGone = true;
                                    }
                                    // Passes only if the list was filled at least once and is now
                                    // empty; before addUnit has ever stored a unit, this condition
                                    // keeps blocking.
                                    blocking = !allGone;
                                } else blocking = true;
                                break;
                            // missionComplete ignores repeat calls, so blocking here only holds
                            // the script on this command.
                            case 4:
                                this.missionComplete();
                                blocking = true;
                                break;
                            default:
                                blocking = true;
                                break;
                        }
                    } else if (cmd.compareTo(scriptCommands[9]) == 0) {
                        // 解除镜头锁定
                        this.view.clearTarget();
                    } else if (cmd.compareTo(scriptCommands[10]) == 0) {
                        // idle <次数>
                        int timeout = instr.getArgs()[0];
                        // idle counts update calls. The first run sets the counter to 0 and later
                        // runs add 1, so idle 3 passes on the fourth frame it is reached.
                        if (this.waiting) {
                            this.waitCount++;
                            if (this.waitCount >= timeout) {
                                this.waiting = false;
                                blocking = false;
                            } else blocking = true;
                        } else {
                            this.waiting = true;
                            this.waitCount = 0;
                            blocking = true;
                        }
                    }
                    // scriptPos only moves past commands that did not block, so the next frame
                    // resumes at the blocking one.
                    if (blocking) break;
                    pc++;
                    this.scriptPos = pc;
                }
                // Only the trigger regions listed for the current cell are tested against the
                // player.
                if (cellTriggers[this.currentCell] != null) {
                    for (int ci = 0; ci < cellTriggers[this.currentCell].length; ci++) {
                        byte k = cellTriggers[this.currentCell][ci];
                        if (this.player.intersects(GameUtil.readInt(blockData[k], 14, 2), GameUtil.readInt(blockData[k], 16, 2), GameUtil.readInt(blockData[k], 18, 2), GameUtil.readInt(blockData[k], 20, 2))) {
                            // Each region fires once per resetLevel; the triggered flag also lets
                            // task condition 0 pass later.
                            if (!triggered[k]) {
                                // Byte 0 is the trigger type; for the spawner types, bytes 22 to
                                // 24 give the wave group, a parameter and the spawn period.
                                int triggerType = GameUtil.readInt(blockData[k], 0, 1);
                                triggered[k] = true;
                                // Types 1 to 5 start spawners 4, 3, 0, 1 and 2 with their timers
                                // at 50; spawner 5 is left to the enemy countdown.
                                switch (triggerType) {
                                    case 1:
                                        spawnerActive[4] = true;
                                        spawnTimer[4] = 50;
                                        spawnIndex[4] = 0;
                                        spawnGroup[4] = GameUtil.readInt(blockData[k], 22, 1);
                                        spawnParam[4] = GameUtil.readInt(blockData[k], 23, 1);
                                        spawnPeriod[4] = GameUtil.readInt(blockData[k], 24, 1);
                                        break;
                                    case 2:
                                        spawnerActive[3] = true;
                                        spawnTimer[3] = 50;
                                        spawnIndex[3] = 0;
                                        spawnGroup[3] = GameUtil.readInt(blockData[k], 22, 1);
                                        spawnParam[3] = GameUtil.readInt(blockData[k], 23, 1);
                                        spawnPeriod[3] = GameUtil.readInt(blockData[k], 24, 1);
                                        break;
                                    case 3:
                                        spawnerActive[0] = true;
                                        spawnTimer[0] = 50;
                                        spawnIndex[0] = 0;
                                        spawnGroup[0] = GameUtil.readInt(blockData[k], 22, 1);
                                        spawnParam[0] = GameUtil.readInt(blockData[k], 23, 1);
                                        spawnPeriod[0] = GameUtil.readInt(blockData[k], 24, 1);
                                        break;
                                    case 4:
                                        spawnerActive[1] = true;
                                        spawnTimer[1] = 50;
                                        spawnIndex[1] = 0;
                                        spawnGroup[1] = GameUtil.readInt(blockData[k], 22, 1);
                                        spawnParam[1] = GameUtil.readInt(blockData[k], 23, 1);
                                        spawnPeriod[1] = GameUtil.readInt(blockData[k], 24, 1);
                                        break;
                                    case 5:
                                        spawnerActive[2] = true;
                                        spawnTimer[2] = 50;
                                        spawnIndex[2] = 0;
                                        spawnGroup[2] = GameUtil.readInt(blockData[k], 22, 1);
                                        spawnParam[2] = GameUtil.readInt(blockData[k], 23, 1);
                                        spawnPeriod[2] = GameUtil.readInt(blockData[k], 24, 1);
                                        break;
                                    // Type 7 hands the screen a popup: GameScreen2 switches to
                                    // state 25 and loads text entry dialogId, whose entries 0 and
                                    // 1 become the popup title and body.
                                    case 7:
                                        GameScreen2.state = 25;
                                        GameScreen2.transitionStep = 0;
                                        GameScreen2.dialogScroll = 0;
                                        this.dialogId = GameUtil.readInt(blockData[k], 22, 1);
                                        GameScreen2.popupText = GameUtil.readString(
                                                "/res/dialoge.bin", this.dialogId);
                                        GameScreen2.popupTitle = GameUtil.nextEntry(
                                                GameScreen2.popupText, 0);
                                        GameScreen2.popupBody = GameUtil.nextEntry(
                                                GameScreen2.popupText, 1);
                                        break;
                                    case 9:
                                        // Type 9 needs the player to be a Player; the cast
                                        // throws otherwise.
                                        Player tank = (Player) this.player;
                                        // Spawns two effects at the player's y, one at each
                                        // horizontal bound edge; the bounds are shifted into the
                                        // 1/1024 position scale.
                                        this.player.spawnEffect(1, tank.posX + (tank.boundMinX << 10), tank.posY);
                                        this.player.spawnEffect(-2147483647, tank.posX + (tank.boundMaxX << 10), tank.posY);
                                        break;
                                }
                            }
                        }
                    }
                }
            // States 1 and 2, and states 0 and 3 by fall-through, rebuild the live list and move
            // the actors.
            case 1:
            case 2:

                // visibleActors is refilled from actors in id order every frame; it has the same
                // length as actors, so it always has room.
                visibleCount = 0;
                int i;
                for (i = 0; i < actors.length; ++i) {
                    if (actors[i] != null) {
                        visibleActors[visibleCount++] = actors[i];
                    }
                }
                if (rushMode) {
                    // 只更新这几类单位
                    for (int j = 0; j < visibleCount; j++) {
                        if (visibleActors[j].active) {
                            if (visibleActors[j].type == 11
                                    || visibleActors[j].type == 8
                                    || visibleActors[j].type == 18
                                    || visibleActors[j].type == 12) {
                                visibleActors[j].update();
                                visibleActors[j].updateAnimation();
                            }
                        }
                    }
                } else {
                    // 正常模式：更新所有角色逻辑
                    for (int j = 0; j < visibleCount; j++) {
                        if (visibleActors[j].active) {
                            visibleActors[j].update();
                            visibleActors[j].updateAnimation();
                        }
                    }
                    // 各出兵点按波次数据依次生成敌人
                    if (GameScreen2.state == 4 && this.spawnedCount < this.waveCount) {
                        // Spawning needs GameScreen2 in state 4 and fewer live spawned bots than
                        // waveCount; when both hold, each active spawner is checked.
                        for (int sp = 0; sp < spawnerActive.length; sp++) {
                            if (!spawnerActive[sp]) continue;
                            // Because of the post-increment, a spawner fires when its timer before
                            // this frame is a multiple of its period; after a spawn the timer is
                            // set to 1, so the next spawn comes period frames later. For example,
                            // a period of 30 starting at 50 first fires when the timer reaches 60,
                            // ten frames after the first check, then every 30 frames.
                            if (spawnTimer[sp]++ % spawnPeriod[sp] == 0) {
                                // A spawner whose group is used up switches off and adds to
                                // spawnsDone instead of spawning.
                                if (spawnIndex[sp] >= this.waveData[spawnGroup[sp]].length) {
                                    spawnerActive[sp] = false;
                                    spawnsDone++;
                                    continue;
                                }
                                // Each wave entry is {type, two values passed to spawnAt}. Type 5
                                // makes a Projectile that is only placed at the group point and is
                                // not counted in spawnedCount.
                                byte vehicleType = this.waveData[spawnGroup[sp]][spawnIndex[sp]][0];
                                byte bTank = this.waveData[spawnGroup[sp]][spawnIndex[sp]][1];
                                byte tankDifficulty = this.waveData[spawnGroup[sp]][spawnIndex[sp]][2];
                                // The entry is used up even when the pool has no free actor and
                                // spawnUnit returns null.
                                spawnIndex[sp]++;
                                spawnTimer[sp] = 1;
                                if (vehicleType == 5) {
                                    Projectile proj = (Projectile) this.spawnUnit(vehicleType, -1);
                                    if (proj != null) {
                                        proj.placeAt(this.waveX[spawnGroup[sp]] * this.map.tileWidth,
                                                this.waveY[spawnGroup[sp]] * this.map.tileHeight);
                                    }
                                } else {
                                    EnemyBot bot = (EnemyBot) this.spawnUnit(vehicleType, -1);
                                    if (bot != null) {
                                        bot.spawnAt(vehicleType,
                                                this.waveX[spawnGroup[sp]] * this.map.tileWidth,
                                                this.waveY[spawnGroup[sp]] * this.map.tileHeight,
                                                bTank, tankDifficulty);
                                        this.spawnedCount++;
                                    }
                                }
                            }
                        }
                    }
                }
                // The camera moves after the actors update, and updateCell then swaps units for
                // the cell the camera is in now.
                this.view.updateCamera();
                this.updateCell();
                return;
            default:
                return;
        }
    }

    /**
     * Draws a frame on the 128 by 160 screen and also advances the effect, result, dialog and
     * alert counters, so those run once per paint.
     */
    public final void paint(Graphics graphics) {
        GameUtil.fillArea(graphics, 0, 0, 128, 160, 0);
        paintMap(graphics);
        // 按图层排序，同层按纵坐标排序
        Actor[] list = visibleActors;
        int count = visibleCount;
        // Selection sort of the live list: lower layerOrder first, and within a layer lower posY
        // first, so actors further down the screen are drawn later and cover the ones above.
        for (int i = 0; i < count - 1; i++) {
            int min = i;
            for (int k = i + 1; k < count; k++) {
                Actor candidate = list[k];
                Actor current = list[min];
                if (candidate != null && current != null
                        && (Actor.layerOrder[candidate.type] < Actor.layerOrder[current.type]
                        || Actor.layerOrder[candidate.type] <= Actor.layerOrder[current.type] && candidate.posY < current.posY)) {
                    min = k;
                }
            }
            if (i != min) {
                Actor tmp = list[i];
                list[i] = list[min];
                list[min] = tmp;
            }
        }
        int camX = GameScreen.cameraX >> 10;
        int camY = GameScreen.cameraY >> 10;
        // Overlays are drawn right after each actor, and only when the map reports them visible.
        if (this.map.isOverlayVisible()) {
            for (int i = 0; i < visibleCount; i++) {
                visibleActors[i].paint(graphics, camX, camY);
                if (visibleActors[i].hasOverlay()) {
                    visibleActors[i].paintOverlay(graphics, camX, camY);
                }
            }
        } else {
            for (int i = 0; i < visibleCount; i++) {
                visibleActors[i].paint(graphics, camX, camY);
            }
        }
        // The player and the selected units are drawn again with the other paint overload, after
        // all actors.
        this.player.paint(graphics, this.player);
        for (int i = 0; i < this.selectedUnits.length; i++) {
            if (this.selectedUnits[i] != null) {
                this.selectedUnits[i].paint(graphics, this.selectedUnits[i]);
            }
        }
        switch (state) {
            case 1:
            case 2: {
                int result = state;
                // The first 6 paints after a result only count up, which delays the message.
                if (resultDelay < 6) {
                    resultDelay++;
                    break;
                }
                // State 1 draws one fixed message and state 2 the other, both at x 64, y 40.
                if (result == 1) {
                    GameUtil.drawText(graphics, "\u4efb\u52a1\u5b8c\u6210", 64, 40, 17, 0, 9032420);
                } else {
                    GameUtil.drawText(graphics, "\u4efb\u52a1\u5931\u8d25", 64, 40, 17, 0, 9032420);
                }
                // After more than 30 further paints, the screen goes to state 17 for state 1 or
                // state 20 for state 2, keys are reset and the result assets are loaded.
                if (resultTimer++ > 30) {
                    switch (result) {
                        case 1:
                            GameScreen2.state = 17;
                            break;
                        case 2:
                            GameScreen2.state = 20;
                            break;
                        default:
                            break;
                    }
                    this.view.resetKeys();
                    System.gc();
                    loadResultAssets();
                }
                break;
            }
            case 3: {
                // The hint blinks, and the key check runs only on paints 4 to 7 of every 8.
                if (++this.hintBlink % 8 > 3) {
                    GameUtil.drawWrapped(graphics,
                            "\u91d1\u94b1\u5df2\u8fbe\u52301000\uff0c\u6309\u4e0b\u53f3\u8f6f\u952e\u53ef\u4ee5\u8d2d\u4e70\u9053\u5177",
                            0, 4, 10, 20, 108, this.view.fontHeight + 2, true, 0, 9032420);
                    int key;
                    if ((key = this.view.getKeyState()) == 524288) {
                        this.view.controller.openShop();
                    }
                }
                break;
            }
            default:
                break;
        }
        // Bullets are drawn over the actors and the text, then the weather layer for weatherId.
        Bullet.renderAll(graphics);
        Bullet.renderLayer(graphics, this.weatherId);
        // The marker effects below are clipped to start at y 12.
        graphics.setClip(0, 12, 128, 160);
        if (this.effectActive) {
            switch (this.effectType) {
                case 0: {
                    // 收缩圆圈
                    graphics.setColor(16776960);
                    graphics.drawArc(this.effectX - this.sightRadius, this.effectY - this.sightRadius,
                            2 * this.sightRadius, 2 * this.sightRadius, 0, 360);
                    // The radius goes 12, 10, ..., 2, giving six circles; then it resets to 12 and
                    // marks the effect done.
                    this.sightRadius -= 2;
                    if (this.sightRadius <= 0) {
                        this.sightRadius = 12;
                        this.effectDone = true;
                    }
                    break;
                }
                case 1: {
                    // 十字准线向目标移动，到位后画圈
                    int targetX = this.effectX;
                    int targetY = this.effectY;
                    boolean xReached = false;
                    boolean yReached = false;
                    // x steps 10 pixels and y steps 20 pixels per paint, snapping onto the target.
                    // A coordinate counts as reached only on the paint after it matches: x going
                    // from 0 to 35 takes 10, 20, 30, 35 and is reached on the fifth paint.
                    if (this.sightX < targetX) {
                        this.sightX += 10;
                        if (this.sightX >= targetX) {
                            this.sightX = targetX;
                        }
                    } else if (this.sightX > targetX) {
                        this.sightX -= 10;
                        if (this.sightX <= targetX) {
                            this.sightX = targetX;
                        }
                    } else if (this.sightX == targetX) {
                        xReached = true;
                    }
                    if (this.sightY < targetY) {
                        this.sightY += 20;
                        if (this.sightY >= targetY) {
                            this.sightY = targetY;
                        }
                    } else if (this.sightY > targetY) {
                        this.sightY -= 20;
                        if (this.sightY <= targetY) {
                            this.sightY = targetY;
                        }
                    } else if (this.sightY == targetY) {
                        yReached = true;
                    }
                    // Once both coordinates match, a circle of radius 15 is drawn and the
                    // crosshair lines stop at its edge.
                    if (xReached && yReached) {
                        graphics.setColor(255);
                        graphics.drawArc(targetX - 15, targetY - 15, 30, 30, 0, 360);
                        GameUtil.drawLine(graphics, 0, this.sightY, targetX - 15, this.sightY);
                        GameUtil.drawLine(graphics, this.sightX, 12, this.sightX, targetY - 15);
                        GameUtil.drawLine(graphics, targetX + 15, this.sightY, 128, this.sightY);
                        GameUtil.drawLine(graphics, this.sightX, targetY + 15, this.sightX, 144);
                        this.effectDone = true;
                        break;
                    }
                    graphics.setColor(16711680);
                    GameUtil.drawLine(graphics, 0, this.sightY, 128, this.sightY);
                    GameUtil.drawLine(graphics, this.sightX, 12, this.sightX, 144);
                    break;
                }
                case 2: {
                    // 旋转光圈
                    switch (this.ringState) {
                        case 0:
                            // Phase 0 shrinks the spokes by 4 pixels per paint from 50 while
                            // turning 15 degrees each time. After the paint at radius 22 the
                            // radius drops to 18, so it is clamped to 20 and phase 1 starts,
                            // giving 8 paints in all.
                            this.drawRing(graphics, this.ringX, this.ringY, this.ringRadius, this.ringAngle, this.ringColor, false, true);
                            this.ringRadius -= 4;
                            this.ringAngle = (this.ringAngle + 15) % 360;
                            if (this.ringRadius < 20) {
                                this.ringState = 1;
                                this.ringRadius = 20;
                                this.ringRadiusB = this.ringRadius;
                            }
                            break;
                        case 1:
                            // Phase 1 draws a fixed ring with spokes at radius 20 and a ring
                            // without spokes that grows by 4 from 20 and wraps back once past 50.
                            // After ringLife paints (30 as set by disc) the effect is done.
                            this.drawRing(graphics, this.ringX, this.ringY, this.ringRadius, this.ringAngle, this.ringColor, true, true);
                            this.drawRing(graphics, this.ringX, this.ringY, this.ringRadiusB, this.ringAngle, this.ringColor, true, false);
                            this.ringAngle = (this.ringAngle + 15) % 360;
                            this.ringRadiusB += 4;
                            if (this.ringRadiusB > 50) {
                                this.ringRadiusB = this.ringRadius;
                            }
                            this.ringLife--;
                            if (this.ringLife <= 0) {
                                this.effectDone = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 3: {
                    // 逐帧展开的标注线
                    int targetX = this.effectX;
                    int targetY = this.effectY;
                    // The colour alternates with the view's frame count, so the line flashes.
                    if (this.view.frameCount % 2 == 0) {
                        graphics.setColor(255);
                    } else {
                        graphics.setColor(16777215);
                    }
                    if (this.beamLength <= 72) {
                        // The clip widens by one pixel per paint from 0 to 72, revealing the dot
                        // and the bent line gradually; the effect is done on the 74th paint.
                        graphics.setClip(targetX - 2, targetY - 38, this.beamLength++, 40);
                        graphics.fillArc(targetX - 2, targetY - 2, 4, 4, 0, 360);
                        GameUtil.drawLine(graphics, targetX, targetY, targetX + 20, targetY - 20);
                        GameUtil.drawLine(graphics, targetX + 20, targetY - 20, targetX + 70, targetY - 20);
                        graphics.drawString("", targetX + 20, targetY - 20 - 2, 36);
                        break;
                    }
                    this.effectDone = true;
                    break;
                }
                default:
                    break;
            }
        }
        if (timerActive) {
            this.nowMillis = System.currentTimeMillis();
            long left;
            // Time left is the limit minus (elapsed time minus pausedMillis). For example, a
            // 2-minute limit checked 45 s after the start with 5 s paused leaves 120000 - 40000 =
            // 80000 ms, shown as 80.
            if ((left = this.timeLimit - (this.nowMillis - this.pausedMillis - this.startTime)) <= 0L) {
                left = 0L;
                // At zero, the reserve enemies join remaining and spawner 5 starts; clearing
                // timerActive makes this happen only once.
                this.remaining += this.reserveCount;
                spawnerActive[5] = true;
                timerActive = false;
            }
            long seconds;
            String text = String.valueOf(seconds = left / 1000L);
            graphics.setClip(0, 16, 128, 20);
            graphics.setColor(16777215);
            graphics.drawString(new StringBuffer().append("\u654c\u4eba").append(text).append("\u79d2").toString(), 126,
                    16, 24);
        }
        if (this.dialogOpen) {
            boolean finished = false;
            boolean shown;
            // The dialog is drawn only once the slide-in call reports it shown; until then, keys
            // are ignored.
            if (shown = this.view.controller.drawSlideIn(graphics, false, false, true, false)) {
                graphics.setClip(0, 0, 128, 160);
                // The title sits to the right of HUD images 16 and 17; the title and the text are
                // placed up from the bottom using HUD image heights and the font height.
                int titleX = hudImages.getWidth(16) + hudImages.getWidth(17) + 2;
                int titleY = 160 - hudImages.getHeight(1) - this.view.fontHeight - hudImages.getHeight(12) - 8 - 4;
                int textY = 160 - hudImages.getHeight(1) - this.view.fontHeight - 4;
                int lineHeight = graphics.getFont().getHeight() + 2;
                GameUtil.drawText(graphics, this.dialogTitle, titleX, titleY, 36, 0, 9032420);
                // drawWrapped draws page dialogPage and reports whether that was the last page.
                finished = GameUtil.drawWrapped(graphics, this.dialogText, this.dialogPage, 1, 10, textY, 108, lineHeight, true, 0, 9032420);
            }
            int key;
            // Either key turns the page, or on the last page marks the dialog dismissed and clears
            // its text; the dialog command then closes it on the next update.
            if (((key = this.view.getKeyState()) == 16 || key == 262144) && shown) {
                if (finished) {
                    if (this.dialogOpen) {
                        this.dialogDismissed = true;
                    }
                    this.dialogTitle = null;
                    this.dialogText = null;
                    this.dialogPage = 0;
                    GameScreen2.transitionStep = 0;
                } else {
                    this.dialogPage++;
                }
            }
        }
        // alertBase sets the timer to 10, and it is decremented after each draw; the alert ends
        // when the timer goes below 0, so it shows for 11 paints.
        if (showBaseAlert) {
            this.view.controller.drawDialogBox(graphics, 11, 30, "\u57fa\u5730\u906d\u53d7\u653b\u51fb");
            if (--this.baseAlertTimer < 0) {
                showBaseAlert = false;
            }
        }
    }

    /**
     * Calling this while the alert is already showing only restarts its timer.
     */
    protected final void alertBase() {
        showBaseAlert = true;
        this.baseAlertTimer = 10;
    }

    /**
     * Moves to the shop-hint state only from normal play, so a shown result is never replaced.
     */
    public final void showShopHint() {
        if (state == 0) {
            state = 3;
        }
    }

    /**
     * Returns to normal play from the hint, clears the key state and writes setting 10 as 1.
     */
    public final void resumeBattle() {
        state = 0;
        this.view.resetKeys();
        GameUtil.writeSetting(10, 1);
    }

    /**
     * Takes effect once: any call after a result has been set is ignored, so a failure cannot turn
     * into a success or the other way round. It stops the sound and plays sound 2.
     */
    public final void missionComplete() {
        if (state != 1 && state != 2) {
            state = 1;
            this.missionReady = true;
            resultDelay = 0;
            resultTimer = 0;
            GameScreen2.sound.stop();
            GameScreen2.sound.play(2, 1);
        }
    }

    /**
     * Same once-only guard as missionComplete, but plays sound 3 and leaves missionReady unset.
     */
    public final void missionFailed() {
        if (state != 1 && state != 2) {
            state = 2;
            resultDelay = 0;
            resultTimer = 0;
            GameScreen2.sound.stop();
            GameScreen2.sound.play(3, 1);
        }
    }

    public final void paintMap(Graphics graphics) {
        this.map.paint(graphics);
    }

    // 以 (x, y) 为中心画圆圈和四个旋转的扇形
    private void drawRing(Graphics graphics, int x, int y, int radius, int startAngle, int color, boolean outline, boolean spokes) {
        // The spokes are four fans 90 degrees apart, each drawn as lines from points on the full
        // radius back to a tip point inside it.
        graphics.setColor(color);
        if (outline) {
            graphics.drawRoundRect(x - radius, y - radius, radius << 1, radius << 1, 360, 360);
        }
        if (spokes) {
            // Inset and spread both grow with the radius. At 50, spread is 3 and inset is 12, so
            // the tip sits 34 pixels out and each fan spans angle-9 to angle+9. At 20 both are 0,
            // the tip sits at 16 and the fan spans ±6.
            int inset = (radius / 10 - 2) << 2;
            int spread = radius / 10 - 2;
            int angle = startAngle;
            for (int n = 0; n < 4; n++) {
                int tipX = x + cos(angle) * (radius - inset - 4) / 1024;
                int tipY = y + sin(angle) * (radius - inset - 4) / 1024;
                int from = angle - spread - 6;
                int to = angle + spread + 6;
                // Both ends are wrapped into 0..359 so the loop below can step round through 0;
                // for example, angle 3 at radius 20 draws degrees 357 through 8.
                if (from < 0) {
                    from += 360;
                }
                if (to >= 360) {
                    to %= 360;
                }
                graphics.setColor(color);
                int deg;
                // The loop stops when from reaches to, so the end degree itself is not drawn.
                for (; from != to; from = (deg + 1) % 360) {
                    deg = from % 360;
                    graphics.drawLine(tipX, tipY, x + cos(deg) * radius / 1024, y + sin(deg) * radius / 1024);
                }
                angle = (angle + 90) % 360;
            }
            return;
        }
    }

    // 正弦值 × 1024，角度为 0-360
    private static int sin(int angle) {
        // Folds the angle into 0..90 using the quadrant's symmetry and sign; for example, 200
        // becomes 20 with sign -1, giving -350. Angles must be within 0..360, or the table index
        // falls outside the table.
        int sign = 1;
        if (angle > 270) {
            sign = -1;
            angle = 360 - angle;
        } else if (angle > 180) {
            sign = -1;
            angle -= 180;
        } else if (angle > 90) {
            angle = 180 - angle;
        }
        return sign * catSinTab[angle];
    }

    // 余弦值 × 1024，角度为 0-360
    private static int cos(int angle) {
        // Uses the same folding but reads the table at 90 minus the angle: 200 gives
        // -catSinTab[70] = -962, and 300 gives +catSinTab[30] = 511.
        int sign = 1;
        if (angle > 270) {
            angle = 360 - angle;
        } else if (angle > 180) {
            sign = -1;
            angle -= 180;
        } else if (angle > 90) {
            sign = -1;
            angle = 180 - angle;
        }
        return sign * catSinTab[90 - angle];
    }

    /**
     * Rewinds the loaded level to its start without reading the level record again; only the wave
     * file is read again.
     */
    public final void resetLevel() {
        this.view.clearTarget();
        // Type 0 instances get their resource fetched again before reuse.
        for (int i = 0; i < actorPools[0].length; i++) {
            actorPools[0][i].resource = ResourceLoader.get(0);
        }
        // Every pooled actor is set inactive, so spawnUnit sees every instance as free.
        for (int i = 0; i < actorPools.length; i++) {
            for (int k = 0; actorPools[i] != null && k < actorPools[i].length; k++) {
                actorPools[i][k].active = false;
            }
        }
        for (int i = 0; i < spawnBlocked.length; i++) {
            spawnBlocked[i] = false;
        }
        for (int i = 0; i < triggered.length; i++) {
            triggered[i] = false;
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        for (int i = 0; i < visibleActors.length; i++) {
            visibleActors[i] = null;
        }
        // Initial units spawn first under their own ids; spawnBlocked was just cleared, so none of
        // them is refused.
        for (int i = 0; i < initialUnits.length; i++) {
            spawnUnit(-1, initialUnits[i]);
        }
        this.player = actors[0];
        // The camera and viewport are reset after the player exists, and the starting cell is then
        // taken from the new camera position.
        this.view.resetCamera();
        int camX = GameScreen.cameraX >> 10;
        int camY = GameScreen.cameraY >> 10;
        this.map.setViewport(camX, camY);
        // Reading the wave file again also resets remaining and reserveCount.
        instance.loadTankGroupData(levelId);
        // The cell index is row times cells per row plus column. With 128 by 160 cells on a
        // 512-wide map there are 4 cells per row, so a camera at (300, 200) lies in cell 1*4 + 2 =
        // 6.
        int cell = camY / this.cellHeight * (this.map.getWidth() / this.cellWidth) + camX / this.cellWidth;
        // Units of the starting cell are spawned unless the initial list already created them.
        for (int i = 0; cellUnits[cell] != null && i < cellUnits[cell].length; i++) {
            if (actors[cellUnits[cell][i]] == null) {
                spawnUnit(-1, cellUnits[cell][i]);
            }
        }
        // The script, countdown, dialog, result flags and spawners all start over.
        this.scriptPos = 0;
        this.waiting = false;
        killCount = 0;
        this.spawnedCount = 0;
        this.dialogOpen = false;
        this.timeLimit = 0L;
        timerActive = false;
        this.startTime = 0L;
        this.dialogDismissed = false;
        this.missionReady = false;
        this.dialogPage = 0;
        this.currentCell = cell;
        this.weatherId = -1;
        state = 0;
        for (int i = 0; i < spawnerActive.length; i++) {
            spawnerActive[i] = false;
        }
        Bullet.clearAll();
    }

    /**
     * Called for each destroyed enemy: it lowers remaining for task condition 3, counts the kill
     * and frees a place under the waveCount cap.
     */
    public final void onEnemyKilled() {
        this.remaining--;
        killCount++;
        this.spawnedCount--;
    }

    // 镜头进入新的地图格子时，停用旧格子的单位并生成新格子的单位
    public final void updateCell() {
        // The viewport follows the camera every frame; units are swapped only when the cell index
        // changes and is not negative.
        int camX = GameScreen.cameraX >> 10;
        int camY = GameScreen.cameraY >> 10;
        this.map.setViewport(camX, camY);
        int cell;
        if ((cell = camY / this.cellHeight * (this.map.getWidth() / this.cellWidth) + camX / this.cellWidth) != this.currentCell && cell >= 0) {
            int oldPos = 0;
            int newPos = 0;
            int pending = 0;
            // Walks the old and new cell id lists together as a merge, which assumes both are
            // ascending: ids only in the old list are removed, ids only in the new list are
            // queued, and shared ids stay alive.
            while (cellUnits[this.currentCell] != null && cellUnits[cell] != null && oldPos < cellUnits[this.currentCell].length && newPos < cellUnits[cell].length) {
                byte oldId = cellUnits[this.currentCell][oldPos];
                byte newId = cellUnits[cell][newPos];
                if (oldId < newId) {
                    if (actors[oldId] != null) {
                        removeUnit(oldId);
                    }
                    oldPos++;
                    continue;
                }
                if (oldId > newId) {
                    pendingIds[pending++] = cellUnits[cell][newPos++];
                    continue;
                }
                oldPos++;
                newPos++;
            }
            // Leftover old ids are removed; leftover new ids other than 0 are queued.
            for (; cellUnits[this.currentCell] != null && oldPos < cellUnits[this.currentCell].length; oldPos++) {
                if (actors[cellUnits[this.currentCell][oldPos]] != null) {
                    removeUnit(cellUnits[this.currentCell][oldPos]);
                }
            }
            for (; cellUnits[cell] != null && newPos < cellUnits[cell].length; newPos++) {
                if (cellUnits[cell][newPos] != 0) {
                    pendingIds[pending++] = cellUnits[cell][newPos];
                }
            }
            // Spawning waits until all removals are done, so pool instances freed by the old cell
            // can be reused for the new one.
            for (int i = 0; i < pending; i++) {
                spawnUnit(-1, pendingIds[i]);
            }
            this.currentCell = cell;
            return;
        }
    }

    // type 为负时按预定义单位数据取类型；id 为负时分配动态下标
    public final Actor spawnUnit(int type, int id) {
        // Returns null when the type's pool has no inactive instance. Exceptions, such as a type
        // with no pool, are printed and also give null.
        Actor template = null;
        try {
            if (type < 0) {
                type = unitData[id][0];
            }
            int slot;
            // Finds the first inactive pooled instance; the loop leaves template at the last
            // instance it checked.
            for (slot = 0; slot < actorPools[type].length && (template = actorPools[type][slot]).active; slot++) {}
            if (slot < actorPools[type].length) {
                // A predefined id keeps its own slot and is set up from its record, unless
                // killUnit has blocked it.
                if (id >= 0) {
                    if (!spawnBlocked[id]) {
                        actors[id] = template.spawn(this, id);
                        actors[id].init(unitData[id]);
                        return template;
                    }
                    return null;
                }
                // Dynamic spawns take the first free slot at or after unitDataCount, so at most 40
                // of them can be alive at once.
                for (int n = unitDataCount; n < actors.length; n++) {
                    if (actors[n] == null) {
                        actors[n] = template.spawn(this, n);
                        actors[n].initDefault();
                        return template;
                    }
                }
                return null;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the unit off the field and out of the selected list but leaves spawnBlocked alone, so
     * the unit can spawn again when its cell is entered; updateCell uses this when the camera
     * leaves a cell.
     */
    public final void removeUnit(int id) {
        if (actors[id] == null) {
            return;
        }
        for (int i = 0; i < this.selectedUnits.length; i++) {
            if (actors[id] != null && this.selectedUnits[i] != null && actors[id].id == this.selectedUnits[i].id) {
                this.selectedUnits[i] = null;
            }
        }
        actors[id].active = false;
        actors[id] = null;
    }

    /**
     * Works like removeUnit, but a unit whose canRespawn is false is also marked in spawnBlocked,
     * which stops it from spawning again and lets task conditions 1 and 2 pass.
     */
    public final void killUnit(int id) {
        if (actors[id] == null) {
            return;
        }
        actors[id].active = false;
        if (!actors[id].canRespawn()) {
            spawnBlocked[id] = true;
        }
        for (int i = 0; i < this.selectedUnits.length; i++) {
            if (actors[id] != null && this.selectedUnits[i] != null && actors[id].id == this.selectedUnits[i].id) {
                this.selectedUnits[i] = null;
            }
        }
        actors[id] = null;
    }

    /**
     * Frees the level: the map, actor arrays, cell lists, records and script are dropped and the
     * spawners are zeroed, so load has to run again before any other call.
     */
    public final void release() {
        this.map.release(true);
        this.map = null;
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        actors = null;
        for (int i = 0; i < visibleActors.length; i++) {
            visibleActors[i] = null;
        }
        visibleActors = null;
        for (int i = 0; i < actorPools.length; i++) {
            // Pools whose type ResourceLoader holds in mode 1, as loadAssets mostly loads them,
            // are kept for later levels; all other pools are dropped.
            if (!ResourceLoader.hasMode(i, 1) && actorPools[i] != null) {
                for (int k = 0; k < actorPools[i].length; k++) {
                    actorPools[i][k] = null;
                }
                actorPools[i] = null;
            }
        }
        for (int i = 0; i < cellTriggers.length; i++) {
            cellTriggers[i] = null;
        }
        cellTriggers = null;
        for (int i = 0; i < cellUnits.length; i++) {
            cellUnits[i] = null;
        }
        cellUnits = null;
        for (int i = 0; i < unitData.length; i++) {
            unitData[i] = null;
        }
        unitData = null;
        for (int i = 0; i < blockData.length; i++) {
            blockData[i] = null;
        }
        for (int i = 0; i < spawnGroup.length; i++) {
            spawnGroup[i] = 0;
            spawnIndex[i] = 0;
            spawnParam[i] = 0;
            spawnPeriod[i] = 0;
            spawnerActive[i] = false;
            spawnTimer[i] = 0;
        }
        blockData = null;
        triggered = null;
        spawnBlocked = null;
        initialUnits = null;
        this.script = null;
        System.gc();
    }

    /**
     * Builds count instances of a type with its resource. Type 0 is rebuilt on every call; any
     * other type that already has a pool keeps it as it is, whatever count is asked.
     */
    private static void createPool(int type, int count) {
        if (type != 0 && actorPools[type] != null) {
            return;
        }
        actorPools[type] = new Actor[count];
        for (int i = 0; i < count; i++) {
            actorPools[type][i] = Actor.create(type, ResourceLoader.get(type));
        }
    }

    /**
     * Loads the two image banks, the resource and a single pooled actor for type 31; the result
     * display in paint calls it.
     */
    public static void loadResultAssets() {
        alertImages = ImageBank.load(31, 1);
        labelImages = ImageBank.load(32, 1);
        ResourceLoader.load(31, 2);
        createPool(31, 1);
    }

    /**
     * Drops the two image banks and resource 31; the type 31 pool stays in actorPools.
     */
    public static void releaseResultAssets() {
        if (alertImages != null) {
            alertImages = null;
            ImageBank.release(31);
        }
        if (labelImages != null) {
            labelImages = null;
            ImageBank.release(32);
        }
        ResourceLoader.unload(31);
        System.gc();
    }

    /**
     * Handles one asset per step. Steps 0 and 1 load image banks; steps 7 to 17 and step 19 load a
     * resource (mode 1, mode 2 for step 16) and build its pool; all other steps do nothing. Step
     * 19 returns true as the last step.
     */
    public static boolean loadAssets(int step) {
        switch (step) {
            case 0:
                weaponImages = ImageBank.load(25, 1);
                break;
            case 1:
                hudImages = ImageBank.load(29, 1);
                break;
            case 7:
                ResourceLoader.load(8, 1);
                createPool(8, 10);
                break;
            case 8:
                ResourceLoader.load(11, 1);
                createPool(11, 20);
                break;
            case 9:
                ResourceLoader.load(13, 1);
                createPool(13, 6);
                break;
            case 10:
                ResourceLoader.load(18, 1);
                createPool(18, 10);
                break;
            case 11:
                ResourceLoader.load(12, 1);
                createPool(12, 10);
                break;
            case 12:
                ResourceLoader.load(9, 1);
                createPool(9, 20);
                break;
            case 13:
                ResourceLoader.load(27, 1);
                createPool(27, 1);
                break;
            case 14:
                ResourceLoader.load(28, 1);
                createPool(28, 1);
                break;
            case 15:
                ResourceLoader.load(33, 1);
                createPool(33, 1);
                break;
            case 16:
                ResourceLoader.load(35, 2);
                createPool(35, 1);
                break;
            case 17:
                ResourceLoader.load(34, 1);
                createPool(34, 1);
                break;
            case 19:
                ResourceLoader.load(36, 1);
                createPool(36, 12);
                return true;
            default:
                break;
        }
        return false;
    }

    // 分步加载关卡，全部完成时返回 true
    public static boolean load(GameScreen screen, int level, int step) {
        // Step 0 creates the instance, steps 1 to 5 read the level record in order from one
        // stream, step 6 loads the script, and each later call builds one pool. Steps must
        // therefore be passed in order, and the caller keeps calling until true; an exception is
        // printed and reported as false.
        try {
            switch (step) {
                case 0:
                    loadStep = 0;
                    (instance = new GameStage()).map = new TileMap(128, 132);
                    instance.view = screen;
                    break;
                case 1:
                    // Opens the level's record; the reads in steps 1 to 5 must follow this exact
                    // order.
                    levelStream = GameUtil.openStream("/res/s.bin", level);
                    instance.cellWidth = GameUtil.readShort(levelStream);
                    instance.cellHeight = GameUtil.readShort(levelStream);
                    break;
                case 2: {
                    instance.mapType = levelStream.read();
                    // Map type 2 carries one skipped byte and the map column before the wave data.
                    if (instance.mapType == 2) {
                        GameUtil.readByte(levelStream);
                        instance.mapX = GameUtil.readByte(levelStream);
                    }
                    // The wave data comes from its own file, so this call does not move
                    // levelStream.
                    instance.loadTankGroupData(level);
                    GameUtil.readByte(levelStream);
                    instance.mapY = GameUtil.readByte(levelStream);
                    instance.map.load(instance.mapY, instance.mapX, instance.mapType, true);
                    break;
                }
                case 3:
                    slotCount = levelStream.read();
                    for (int i = 0; i < slotCount; i++) {
                        slotTable[i][0] = GameUtil.readByte(levelStream);
                        byte base = GameUtil.readByte(levelStream);
                        // The pool size is the sum of two bytes.
                        slotTable[i][1] = GameUtil.readByte(levelStream) + base;
                    }
                    // Each trigger record is a length byte followed by that length plus 22 bytes.
                    blockData = new byte[blockCount = GameUtil.readByte(levelStream)][];
                    triggered = new boolean[blockCount];
                    for (int i = 0; i < blockCount; i++) {
                        int length = GameUtil.readByte(levelStream);
                        length += 22;
                        blockData[i] = new byte[length];
                        levelStream.read(blockData[i]);
                    }
                    break;
                case 4:
                    // Room for the predefined units plus 40 dynamic ones; visibleActors gets the
                    // same size.
                    actors = new Actor[(unitDataCount = levelStream.read()) + 40];
                    instance.selectedUnits = new Actor[40];
                    visibleActors = new Actor[unitDataCount + 40];
                    unitData = new byte[unitDataCount][];
                    spawnBlocked = new boolean[unitDataCount];
                    // Each unit record is a length byte followed by that length plus 7 bytes; byte
                    // 0 is the unit type.
                    for (int i = 0; i < unitDataCount; i++) {
                        int length = GameUtil.readByte(levelStream);
                        length += 7;
                        unitData[i] = new byte[length];
                        levelStream.read(unitData[i]);
                    }
                    break;
                case 5: {
                    // The cell grid comes from the map and cell sizes: for example, a 512 by 480
                    // map in 128 by 160 cells has 4 * 3 = 12 cells.
                    instance.cellCount = instance.map.getHeight() / instance.cellHeight * (instance.map.getWidth() / instance.cellWidth);
                    cellTriggers = new byte[instance.cellCount][];
                    for (int i = 0; i < instance.cellCount; i++) {
                        byte count;
                        // Each cell has a signed count byte followed by that many trigger ids; a
                        // count that is not positive leaves the entry null.
                        if ((count = GameUtil.readByte(levelStream)) > 0) {
                            cellTriggers[i] = new byte[count];
                            levelStream.read(cellTriggers[i]);
                        }
                    }
                    initialUnits = new byte[initialCount = GameUtil.readByte(levelStream)];
                    levelStream.read(initialUnits);
                    cellUnits = new byte[instance.cellCount][];
                    for (int i = 0; i < instance.cellCount; i++) {
                        int count;
                        // Cell unit counts are read with read(), so they run from 0 to 255, unlike
                        // the signed trigger counts.
                        if ((count = levelStream.read()) > 0) {
                            cellUnits[i] = new byte[count];
                            levelStream.read(cellUnits[i]);
                        }
                    }
                    levelStream.close();
                    break;
                }
                case 6: {
                    levelStream = null;
                    levelId = level;
                    instance.script = new ScriptList();
                    instance.script.load("/res/lxml.bin", level);
                    // The player buffer is sized in tiles: map width and height divided by the
                    // tile size.
                    Player.createBuffer(instance.map.getWidth() / instance.map.tileWidth, instance.map.getHeight() / instance.map.tileHeight);
                    break;
                }
                default:
                    // Each call handles one slotTable row, and rows past slotCount only advance
                    // loadStep, so this phase takes 45 calls. Type 0 is loaded in resource mode 1
                    // and all other types in mode 2.
                    if (loadStep < 45) {
                        if (loadStep < slotCount) {
                            ResourceLoader.load(slotTable[loadStep][0], slotTable[loadStep][0] == 0 ? 1 : 2);
                            createPool(slotTable[loadStep][0], slotTable[loadStep][1]);
                        }
                        loadStep++;
                    }
                    if (loadStep >= 45) {
                        return true;
                    }
                    break;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the wave file for a level: the cap, the group count, and for each group a y and an x
     * tile, an entry count and three bytes per entry. remaining and reserveCount are rebuilt from
     * the counts.
     */
    private final void loadTankGroupData(int level) {
        InputStream stream = null;
        try {
            this.remaining = 0;
            this.reserveCount = 0;
            stream = GameUtil.openStream("/res/tdb.bin", level);
            this.waveCount = GameUtil.readByte(stream);
            byte groupCount = GameUtil.readByte(stream);
            this.waveData = new byte[groupCount][][];
            this.waveY = new short[groupCount];
            this.waveX = new short[groupCount];
            for (int group = 0; group < groupCount; group++) {
                this.waveY[group] = GameUtil.readShort(stream);
                this.waveX[group] = GameUtil.readShort(stream);
                byte count = GameUtil.readByte(stream);
                // Level 2 sums the first three groups into remaining and keeps the count of later
                // groups as the reserve, the last one read winning. Level 0 always has 4
                // remaining. Other levels sum all groups.
                if (level == 2) {
                    if (group >= 3) {
                        this.reserveCount = count;
                    } else {
                        this.remaining += count;
                    }
                } else if (level == 0) {
                    this.remaining = 4;
                } else {
                    this.remaining += count;
                }
                this.waveData[group] = new byte[count][3];
                for (int i = 0; i < count; i++) {
                    for (int k = 0; k < 3; k++) {
                        this.waveData[group][i][k] = GameUtil.readByte(stream);
                    }
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("loadTankGroupData() error is :").append(e)
                    .append(";   id is :").append(level).toString());
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

}
