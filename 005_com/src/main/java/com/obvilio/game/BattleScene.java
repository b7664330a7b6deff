/*
 * Runs one battle stage. A staged loader reads the stage's cell grid, trigger records, unit
 * definitions and pool sizes into static tables, and initStage then spawns the starting units and
 * resets the script and spawn state. Each update call advances a keyword script that can block on
 * camera moves, screen effects, dialogs, waits and end conditions. It also fires trigger records
 * the player walks into, runs timed spawn slots from per-stage group data, and swaps placed units
 * in and out as the camera crosses cell boundaries. paint draws the map, the depth-sorted units,
 * the end-of-stage panel, the active script effect, the countdown and the dialog. World positions
 * are 1024-scaled fixed point and are shifted right by 10 to get pixels.
 */
package com.obvilio.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.config.Property;
import com.obvilio.engine.AnimationSet;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.GameUtil;
import com.obvilio.engine.SpriteSet;

/**
 * The instance is created only by load step 0 and kept in the static instance field. Most tables
 * are static, so loading another stage overwrites the current one.
 */
public final class BattleScene {
    /**
     * Reusable sprites indexed by pool number, which is also the sprite type passed to
     * Sprite.create. An entry is null until createPool fills it, and a sprite counts as in use
     * while its attachedToWorld flag is set.
     */
    public static Sprite[][] unitPools = new Sprite[45][];
    /**
     * Indexed by placed-unit id below unitLimit. killUnit sets an entry when the unit was not
     * inactive; from then on spawnUnit refuses that id, and task conditions 1 and 2 treat it as
     * done.
     */
    private static boolean[] unitDisabled;
    /**
     * One flag per trigger record, set when the record fires, so each record fires at most once
     * between initStage calls.
     */
    private static boolean[] triggered;
    /**
     * Live unit per id. Ids below unitLimit are placed units described by tankDefs; the 40 ids
     * from unitLimit upward are handed out to dynamic spawns.
     */
    public static Sprite[] units;
    /**
     * Compacted copy of the non-null units, rebuilt by update and then sorted in place by paint;
     * entries past activeCount are left over from earlier calls.
     */
    private static Sprite[] activeUnits;
    /**
     * Scratch list of unit ids to spawn once the camera has entered a new cell, so a single cell
     * change can queue at most 40 ids.
     */
    private static byte[] cellBuffer = new byte[40];
    public static BattleScene instance;
    /**
     * Filled by load step 3: [i][0] is a pool index and [i][1] that pool's size, the sum of two
     * stored bytes.
     */
    private static int[][] typeSpawnCounts = new int[45][2];
    /**
     * Trigger records. Byte 0 is the trigger type, bytes 14 to 21 are four little-endian shorts
     * forming the box tested with player.overlaps, and bytes 22 to 24 are the type's parameters.
     */
    private static byte[][] tankRecords;
    /**
     * Unit definitions indexed by placed-unit id. Byte 0 is the pool spawnUnit takes a sprite
     * from, and the whole array is passed to the sprite's load.
     */
    public static byte[][] tankDefs;
    /**
     * Number of cells, counted row-major over the map with cellWidth by cellHeight pixel cells.
     */
    private int cellCount;
    private int cellWidth;
    private int cellHeight;
    /**
     * Cell that held the camera's top-left corner at the last updateVisibleCells or initStage.
     */
    private int currentCell;
    /**
     * Set by addSlot when it stores a sprite; task condition 3 checks for all-empty slots only
     * once this is set.
     */
    private boolean slotsChanged;
    /**
     * Entry number in the dialog text file, taken from byte 22 of a type 7 trigger record.
     */
    private int dialogResId;
    /**
     * Per cell, the ids of trigger records tested against the player while that cell is current;
     * null for cells without triggers.
     */
    private static byte[][] cellUnitIds;
    /**
     * Per cell, the placed-unit ids in ascending order. They are spawned when the cell becomes
     * current and destroyed when it is left; the merge in updateVisibleCells relies on the
     * ascending order.
     */
    private static byte[][] cellStaticIds;
    private static int initUnitCount;
    /**
     * Count of placed units read in load step 4; dynamic spawns use units indexes from here up.
     */
    public static int unitLimit;
    private static int activeCount;
    /**
     * Number of pool specs read in load step 3; the default load steps build pools only for
     * loadStep below this.
     */
    private static int typeCount = 0;
    /**
     * Stage index set in load step 6 and used by initStage to reload the group data.
     */
    public static int levelId = -1;
    /**
     * 0 runs the script normally, 3 does the same and also shows the blinking shop hint, 1 and 2
     * are the end panels set by endStage and clearStage. For any other value update returns at
     * once.
     */
    public static int state;
    private static byte[] initUnitIds;
    /**
     * Stage script entries in file order; scriptPos is the index of the entry that blocked last
     * and resumes there on the next update.
     */
    private com.obvilio.config.PropertyReader dataLoader;
    private int scriptPos;
    /**
     * Counter state for the idle command: timerRunning marks an idle wait in progress, timerTicks
     * counts the updates it has waited.
     */
    private boolean timerRunning;
    private int timerTicks;
    /**
     * Incremented by onEnemyKilled, not by drawing, and reset by initStage.
     */
    public static int frameCount;
    /**
     * Recomputed by update outside autoMode: 10 while any timed slot runs, otherwise the count of
     * solid non-player active units. initStage sets it to -1 so task condition 3 cannot see zero
     * before the first recount.
     */
    private static int enemyBudget;
    private GameCanvas game;
    public com.obvilio.engine.TileMap map;
    private Sprite player;
    /**
     * Forty extra sprites painted above the units. removeUnit and killUnit clear every entry whose
     * soul matches the removed unit's.
     */
    private Sprite[] slots;
    public static SpriteSet uiImages;       // UI sprites
    public static SpriteSet tileImages;
    public static SpriteSet weaponImages;
    public static SpriteSet effectImages;
    public static SpriteSet shellImages;
    public static SpriteSet explosionImages;
    /**
     * Drives the shop-hint blink in state 3.
     */
    private int animTick;
    boolean paused;
    /**
     * menuAnimStep counts the slide-in steps of the end panel (0 to 6) and menuTimer the steps it
     * is held afterwards.
     */
    private static int menuAnimStep = 0;
    private static int menuTimer = 0;
    private int dialogScroll;
    /**
     * Transition progress for the dialog frame, 0 to 4; drawTransition clamps it at 4.
     */
    private int fadeStep;
    /**
     * Subtracted from the elapsed countdown time; the enemy command resets it to 0.
     */
    long pausedTime;
    long nowTime;
    /**
     * Phase 0 shrinks the segmented ring, phase 1 holds it at radius 20 while an echo ring
     * expands. ringAngle is in degrees, 0 to 359, advanced by 15 per paint.
     */
    private int ringPhase;
    private int ringX;
    private int ringY;
    private int ringRadius;
    private int ringBaseRadius;
    private int ringAngle;
    private int ringColor;
    private int ringLife;
    /**
     * 91 entries for angles 0 to 90 degrees, scaled so the last is 1024. sinFixed and cosFixed
     * fold any angle from 0 to 360 onto it, and callers divide the result by 1024.
     */
    private static int[] sinTable = {
        0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265,
        282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527,
        542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748,
        760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912,
        920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005,
        1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024,
    };
    /**
     * beamLength is the growing clip width of effect 3; beamX and beamY are the moving crosshair
     * lines of effect 1, in screen pixels.
     */
    private int beamLength;
    private int beamX;
    private int beamY;
    /**
     * Radius of effect 0; shrinks by 2 per paint and is reset to 12 when the effect ends.
     */
    private int ringSize = 12;
    /**
     * update compares keys with compareTo against these entries by index, so the position of each
     * keyword decides which branch runs for it.
     */
    private static final String[] scriptNames = {          // command keywords
            "weather", "buyprop", "enemy", "food", "ai", "move",
            "disc", "dialog", "task", "unlock", "idle"
    };
    /**
     * Passed to Unit.initSlots and Unit.drawSlots; -1 after initStage until a weather command sets
     * it.
     */
    private int hudIndex;
    static boolean countdownActive;
    private long countdownLength;
    private long countdownStart;
    /**
     * While set, update moves only units whose identifier is 8, 11, 12 or 18, and skips timed
     * spawning and the enemyBudget recount.
     */
    private boolean autoMode;
    /**
     * Handshake with paint: update starts an effect and blocks the script, paint sets effectDone
     * when the animation ends, and the next update clears effectActive and moves past the command.
     */
    private boolean effectActive;
    private boolean effectDone;
    private int effectX;
    private int effectY;
    private int effectType;
    /**
     * Same handshake for dialogs: paint sets dialogDismissed on the closing key press, and the
     * next update clears dialogShown and continues.
     */
    public boolean dialogShown;
    private boolean dialogDismissed;
    private String dialogTitle;
    private String dialogText;
    /**
     * Counts timed slots that have run out of group entries.
     */
    private static int unlockCount = 0;
    /**
     * Six timed spawn slots. Slots 0 to 4 are started by trigger types 3, 4, 5, 2 and 1, and slot
     * 5 by the expiry of the enemy command's countdown. The parallel arrays hold each slot's
     * update counter, next entry, group index, an extra parameter and spawn period.
     */
    private static boolean[] timedFlags = new boolean[6];
    private static int[] timedCounters = new int[6];
    private static int[] timedSteps = new int[6];
    private static int[] timedSlots = new int[6];
    private static int[] timedParams = new int[6];
    private static int[] timedPeriods = new int[6];
    /**
     * Open only from load step 1 to step 5; step 6 drops the reference.
     */
    private static InputStream dataFile = null;
    private static int dataCount;
    private static int loadStep;
    /**
     * Read in load step 2 only when stageMode is 2.
     */
    public int killCount = 0;
    public int levelScore;
    public int stageMode;
    /**
     * groupData[group][entry] holds three bytes: unit type and two target values. groupX and
     * groupY give each group's spawn tile, and groupTotal caps the number of live spawned planes.
     */
    private byte[][][] groupData;
    private short[] groupX;
    private short[] groupY;
    private int groupTotal;
    /**
     * Planes spawned by the timed slots that are still counted; spawning pauses while it is at
     * least groupTotal.
     */
    private int spawnedCount;
    /**
     * Enemies still to beat: summed from group data, decreased by onEnemyKilled, raised by
     * bonusCount when the countdown expires, and forced to 0 by task condition 3.
     */
    public int remaining;
    private int bonusCount;

    /**
     * Private, so load step 0 is the only place an instance is made.
     */
    private BattleScene() {
    }

    public final void reset() {
        this.game.clearTarget();
        this.map.reset();
    }

    /**
     * Scans from the start and stops at the first slot that is either empty or already holds spr,
     * storing spr in the empty one. If all 40 slots are full and spr is absent, nothing changes.
     */
    public final void addSlot(Sprite spr) {
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] == null) {
                this.slots[i] = spr;
                this.slotsChanged = true;
                return;
            }
            if (this.slots[i] == spr) {
                return;
            }
        }
    }

    public final Sprite getPlayer() {
        return this.player;
    }

    public final int getMapWidth() {
        return (this.map.getPixelWidth());
    }

    public final int getMapHeight() {
        return (this.map.getPixelHeight());
    }

    public final GameCanvas getGame() {
        return this.game;
    }

    public final com.obvilio.engine.TileMap getMap() {
        return this.map;
    }

    /**
     * Returns the shared array and writes the count to result[0]; only the first result[0] entries
     * are current, in the order left by the last update or paint.
     */
    public static Sprite[] getActiveUnits(int[] result) {
        result[0] = activeCount;
        return activeUnits;
    }

    /**
     * In states 0 and 3 this runs the script and the current cell's triggers; states 1 and 2 skip
     * both; any other state returns before units, camera or cells are touched. Afterwards it moves
     * the units, runs timed spawns, recounts enemyBudget, and moves the camera and visible cells.
     */
    public final void update() {
        switch (state) {
            case 0:
            case 3: {
                int loopCount = this.dataLoader.getCount();
                // Entries that don't block run one after another in the same call; a blocking
                // entry leaves scriptPos on itself and is run again next call. A weather, buyprop,
                // move sequence applies the first two at once and then waits on the camera.
                while (this.scriptPos < loopCount) {
                    Property propEntry = this.dataLoader.getEntry(this.scriptPos);
                    boolean stopLoop = false;
                    String key = propEntry.getKey();
                    if (key.compareTo(scriptNames[0]) == 0) {
                        hudIndex = propEntry.parseIntList()[0];
                        Unit.initSlots(hudIndex);
                    } else if (key.compareTo(scriptNames[1]) == 0) {
                        GameScreen.itemList = propEntry.parseIntList();
                    } else if (key.compareTo(scriptNames[2]) == 0) {
                        int[] values = propEntry.parseIntList();
                        countdownStart = GameScreen.timeMillis();
                        // Minutes to milliseconds, so a value of 2 gives 120000. Slot 5 is
                        // prepared but its flag is set only when paint sees the countdown expire.
                        // A counter of 50 with period 50 passes the modulo test at once, so the
                        // first plane appears on the first spawning update.
                        countdownLength = values[0] * 60000;
                        pausedTime = 0L;
                        countdownActive = true;
                        timedCounters[5] = 50;
                        timedSteps[5] = 0;
                        timedSlots[5] = values[1];
                        timedPeriods[5] = 50;
                    } else if (key.compareTo(scriptNames[3]) == 0) {
                        int[] values = propEntry.parseIntList();
                        // values[2] and values[3] are tile column and row; the multiply binds
                        // before the shift, so tile 4 at 16 pixels gives 64 << 10. values[0] is
                        // not read.
                        player.spawnFlash(values[1], values[2] * map.tileColumnWidth << 10, values[3] * map.tileRowHeight << 10);
                    } else if (key.compareTo(scriptNames[4]) == 0) {
                        int value = propEntry.parseIntList()[0];
                        if (value == 1) autoMode = true; else autoMode = false;
                    } else if (key.compareTo(scriptNames[5]) == 0) {
                        int[] values = propEntry.parseIntList();
                        int targetX = values[0] * map.tileColumnWidth;
                        int targetY = values[1] * map.tileRowHeight;
                        // The tile position is scaled to fixed point and half the view's width and
                        // height are subtracted before setTarget. Tile (3, 5) with 16-pixel
                        // columns gives x 48, so 49152 minus half of viewWidth. The script blocks
                        // until isCameraAtTarget reports arrival.
                        game.setTarget((targetX << 10) - game.viewWidth / 2, (targetY << 10) - game.viewHeight / 2);
                        stopLoop = (game.isCameraAtTarget() ? false : true);
                    } else if (key.compareTo(scriptNames[6]) == 0) {
                        int[] values = propEntry.parseIntList();
                        int effX = values[0] * map.tileColumnWidth;
                        int effY = values[1] * map.tileRowHeight;
                        int effType = values[2];
                        // First visit starts the effect and blocks; visits while paint is still
                        // animating keep blocking; the visit after effectDone clears effectActive
                        // and lets the script move on.
                        if (effectActive) {
                            if (effectDone) {
                                effectActive = false;
                            } else stopLoop = true;
                        } else {
                            // The screen position is fixed from the camera at this moment, so the
                            // effect stays at that screen spot even if the camera moves later.
                            effectX = effX - (GameCanvas.cameraX >> 10);
                            effectY = effY - (GameCanvas.cameraY >> 10);
                            if (effType == 1) {
                                beamX = 0;
                                beamY = 0;
                            }
                            if (effType == 3) beamLength = 0;
                            if (effType == 2) {
                                ringPhase = 0;
                                ringX = effectX;
                                ringY = effectY;
                                ringRadius = 50;
                                ringAngle = 45;
                                ringLife = 30;
                                ringColor = 16711680;
                            }
                            effectActive = true;
                            effectDone = false;
                            effectType = effType;
                            stopLoop = true;
                        }
                    } else if (key.compareTo(scriptNames[7]) == 0) {
                        String text = propEntry.getValue();
                        // Same two-visit pattern as effects: the dialog opens and blocks, and the
                        // script moves on only after paint has set dialogDismissed.
                        if (dialogShown) {
                            if (dialogDismissed) {
                                dialogShown = false;
                            } else stopLoop = true;
                        } else {
                            dialogScroll = 0;
                            dialogShown = true;
                            dialogDismissed = false;
                            dialogTitle = "\u4efb\u52a1\u63d0\u793a";
                            dialogText = text;
                            stopLoop = true;
                        }
                    } else if (key.compareTo(scriptNames[8]) == 0) {
                        int[] values = propEntry.parseIntList();
                        // Wait conditions: the entry is passed when stopLoop ends up false and is
                        // retried next call otherwise.
                        switch (values[0]) {
                            case 0: {
                                int[] bbox = new int[]{
                                    GameUtil.readLittleEndian(tankRecords[values[1]], 14, 2),
                                    GameUtil.readLittleEndian(tankRecords[values[1]], 16, 2),
                                    GameUtil.readLittleEndian(tankRecords[values[1]], 18, 2),
                                    GameUtil.readLittleEndian(tankRecords[values[1]], 20, 2)
                                };
                                // Passes only while the player is inside record values[1]'s box
                                // and that record has not fired yet; the trigger pass below can
                                // then fire the same record in this call if it belongs to the
                                // current cell.
                                stopLoop = (this.player.overlaps(bbox[0], bbox[1], bbox[2], bbox[3]) && !triggered[values[1]] ? false : true);
                                break;
                            }
                            case 1: {
                                // Passes once the placed unit values[1] has been killed (disabled)
                                // and its units entry cleared; conditions 1 and 2 test the same
                                // thing.
                                stopLoop = (unitDisabled[values[1]] && units[values[1]] == null ? false : true);
                                break;
                            }
                            case 2: {
                                stopLoop = (unitDisabled[values[1]] && units[values[1]] == null ? false : true);
                                break;
                            }
                            case 3: {
                                // Passes when remaining is at most 0 and, after at least one
                                // addSlot, every slot is empty. It also passes when enemies are
                                // still counted but enemyBudget is exactly 0 (no timed slot
                                // running and no solid non-player unit), and then forces remaining
                                // to 0.
                                if (remaining <= 0) {
                                    boolean checkEmpty = false;
                                    if (slotsChanged) {
                                        boolean allEmpty = false;
                                        for (int i2 = 0; i2 < this.slots.length; i2++) {
                                            if (slots[i2] != null) {
                                                allEmpty = false;
                                                break;
                                            }
                                            allEmpty = true;
                                        }
                                        checkEmpty = allEmpty;
                                    }
                                    if (checkEmpty) {
                                        stopLoop = false;
                                        break;
                                    }
                                }
                                if (remaining > 0 && enemyBudget == 0) {
                                    remaining = 0;
                                    stopLoop = false;
                                    break;
                                }
                                stopLoop = true;
                                break;
                            }
                            case 4: {
                                // Starts the defeat panel and stays blocked; once state is 1,
                                // update no longer runs the script.
                                this.endStage();
                                stopLoop = true;
                                break;
                            }
                            // An unknown condition blocks the script at this entry for good.
                            default: {
                                stopLoop = true;
                            }
                        }
                    } else if (key.compareTo(scriptNames[9]) == 0) {
                        game.clearTarget();
                    } else if (key.compareTo(scriptNames[10]) == 0) {
                        // The first visit starts the wait; each later visit counts one. With a
                        // value of 3, visits 2, 3 and 4 count 1, 2 and 3, and the script passes on
                        // the fourth visit.
                        int ticks = propEntry.parseIntList()[0];
                        if (timerRunning) {
                            ++timerTicks;
                            if (timerTicks >= ticks) {
                                timerRunning = false;
                            } else {
                                stopLoop = true;
                            }
                        } else {
                            timerRunning = true;
                            timerTicks = 0;
                            stopLoop = true;
                        }
                    }
                    if (stopLoop) break;
                    ++scriptPos;
                }
                // fire the triggers of the current cell that the player has entered
                if (cellUnitIds[this.currentCell] != null) {
                    for (int i = 0; i < cellUnitIds[this.currentCell].length; i++) {
                        byte recordId = cellUnitIds[this.currentCell][i];
                        int left = GameUtil.readLittleEndian(tankRecords[recordId], 14, 2);
                        int top = GameUtil.readLittleEndian(tankRecords[recordId], 16, 2);
                        int right = GameUtil.readLittleEndian(tankRecords[recordId], 18, 2);
                        int bottom = GameUtil.readLittleEndian(tankRecords[recordId], 20, 2);
                        if (this.player.overlaps(left, top, right, bottom) && !triggered[recordId]) {
                            // The fired flag is set before the type switch, so even types with no
                            // action here fire only once.
                            int triggerType = GameUtil.readLittleEndian(tankRecords[recordId], 0, 1);
                            triggered[recordId] = true;
                            switch (triggerType) {
                                // Types 1 to 5 arm timed slots 4, 3, 0, 1 and 2 with byte 22 as
                                // group, byte 23 as parameter and byte 24 as period. The counter
                                // starts at 50, so with period 20 the first spawn comes when the
                                // counter reaches 60, ten updates later.
                                case 1:
                                    timedFlags[4] = true;
                                    timedCounters[4] = 50;
                                    timedSteps[4] = 0;
                                    timedSlots[4] = GameUtil.readLittleEndian(tankRecords[recordId], 22, 1);
                                    timedParams[4] = GameUtil.readLittleEndian(tankRecords[recordId], 23, 1);
                                    timedPeriods[4] = GameUtil.readLittleEndian(tankRecords[recordId], 24, 1);
                                    break;
                                case 2:
                                    timedFlags[3] = true;
                                    timedCounters[3] = 50;
                                    timedSteps[3] = 0;
                                    timedSlots[3] = GameUtil.readLittleEndian(tankRecords[recordId], 22, 1);
                                    timedParams[3] = GameUtil.readLittleEndian(tankRecords[recordId], 23, 1);
                                    timedPeriods[3] = GameUtil.readLittleEndian(tankRecords[recordId], 24, 1);
                                    break;
                                case 3:
                                    timedFlags[0] = true;
                                    timedCounters[0] = 50;
                                    timedSteps[0] = 0;
                                    timedSlots[0] = GameUtil.readLittleEndian(tankRecords[recordId], 22, 1);
                                    timedParams[0] = GameUtil.readLittleEndian(tankRecords[recordId], 23, 1);
                                    timedPeriods[0] = GameUtil.readLittleEndian(tankRecords[recordId], 24, 1);
                                    break;
                                case 4:
                                    timedFlags[1] = true;
                                    timedCounters[1] = 50;
                                    timedSteps[1] = 0;
                                    timedSlots[1] = GameUtil.readLittleEndian(tankRecords[recordId], 22, 1);
                                    timedParams[1] = GameUtil.readLittleEndian(tankRecords[recordId], 23, 1);
                                    timedPeriods[1] = GameUtil.readLittleEndian(tankRecords[recordId], 24, 1);
                                    break;
                                case 5:
                                    timedFlags[2] = true;
                                    timedCounters[2] = 50;
                                    timedSteps[2] = 0;
                                    timedSlots[2] = GameUtil.readLittleEndian(tankRecords[recordId], 22, 1);
                                    timedParams[2] = GameUtil.readLittleEndian(tankRecords[recordId], 23, 1);
                                    timedPeriods[2] = GameUtil.readLittleEndian(tankRecords[recordId], 24, 1);
                                    break;
                                case 7:
                                    GameScreen.state = 25;
                                    GameScreen.textPage = 0;
                                    GameScreen.slideStep = 0;
                                    this.dialogResId = GameUtil.readLittleEndian(tankRecords[recordId], 22, 1);
                                    GameScreen.messageTitle = GameUtil.getLine(GameScreen.messageTag = GameUtil.loadText("/res/dialoge.bin",
                                            this.dialogResId), 0);
                                    GameScreen.messageBody = GameUtil.getLine(GameScreen.messageTag, 1);
                                    break;
                                case 9: {
                                    // Two spawnHit calls at the hero's position, shifted right by
                                    // borderX and by borderY respectively.
                                    Sprite hero = (Hero) this.player;
                                    this.player.spawnHit(1, hero.posX + hero.borderX, hero.posY);
                                    this.player.spawnHit(-2147483647, hero.posX + hero.borderY, hero.posY);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
                break;
            }
            case 1:
            case 2: {
                break;
            }
            default: {
                return;
            }
        }
        // Rebuilt on each call in units index order, before paint re-sorts it.
        activeCount = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                activeUnits[activeCount++] = units[i];
            }
        }
        if (this.autoMode) {
            for (int i = 0; i < activeCount; i++) {
                if (!activeUnits[i].attachedToWorld) continue;
                if (activeUnits[i].identifier == 11 || activeUnits[i].identifier == 8 || activeUnits[i].identifier == 18 || activeUnits[i].identifier == 12) {
                    activeUnits[i].update();
                    activeUnits[i].think();
                }
            }
        } else {
            for (int i = 0; i < activeCount; i++) {
                if (activeUnits[i].attachedToWorld) {
                    activeUnits[i].update();
                    activeUnits[i].think();
                }
            }
            // Spawning runs only while GameScreen.state is 4 and fewer than groupTotal spawned
            // planes are alive.
            if (GameScreen.state == 4 && this.spawnedCount < this.groupTotal) {
                for (int i = 0; i < timedFlags.length; i++) {
                    if (timedFlags[i]) {
                        // The post-increment tests the old counter value, so after a spawn resets
                        // it to 1 the next spawn comes when it reaches the period. With period 50
                        // the spawns are 50 updates apart.
                        if (timedCounters[i]++ % timedPeriods[i] == 0) {
                            // A slot whose group is used up is switched off and counted in
                            // unlockCount instead of spawning.
                            if (timedSteps[i] >= groupData[timedSlots[i]].length) {
                                timedFlags[i] = false;
                                ++unlockCount;
                                continue;
                            }
                            // Each entry is a unit type followed by two targets. The group's first
                            // stored short (x) is scaled by tile column width and the second (y) by
                            // row height to give the spawn point.
                            byte[] spawnParams = groupData[timedSlots[i]][timedSteps[i]];
                            byte unitType = spawnParams[0];
                            byte targetY = spawnParams[1];
                            byte targetX = spawnParams[2];
                            ++timedSteps[i];
                            timedCounters[i] = 1;
                            // Type 5 spawns a Creature, which is not counted in spawnedCount;
                            // every other type is taken as an EnemyPlane.
                            if (unitType != 5) {
                                EnemyPlane enemy = (EnemyPlane) this.spawnUnit(unitType, -1);
                                if (enemy != null) {
                                    // spawnAt takes the y pixel before the x pixel, followed by
                                    // the entry's two target bytes.
                                    enemy.spawnAt(unitType, groupY[timedSlots[i]] * map.tileRowHeight,
                                                  groupX[timedSlots[i]] * map.tileColumnWidth, targetY, targetX);
                                    this.spawnedCount++;
                                }
                            } else {
                                Creature creature = (Creature) this.spawnUnit(unitType, -1);
                                if (creature != null) {
                                    creature.spawnAt(groupX[timedSlots[i]] * map.tileColumnWidth, groupY[timedSlots[i]] * map.tileRowHeight);
                                }
                            }
                        }
                    }
                }
            }
            boolean anySlotActive = false;
            for (int i = 0; i < timedFlags.length; i++) {
                if (timedFlags[i]) {
                    anySlotActive = true;
                }
            }
            // The counted value is what task condition 3 compares with zero.
            if (anySlotActive) {
                enemyBudget = 10;
            } else {
                enemyBudget = 0;
                for (int i = 0; i < activeCount; i++) {
                    if (activeUnits[i] == this.player || !activeUnits[i].isSolid()) continue;
                    ++enemyBudget;
                }
            }
        }
        // The camera moves first so updateVisibleCells works from its new position.
        this.game.updateCamera();
        updateVisibleCells();
    }

    /**
     * Draws map, units, player, slots, end panel or shop hint, HUD, script effect, countdown and
     * dialog, in that order, later items on top.
     */
    public final void paint(Graphics g) {
        paintMap(g);
        // order active units by draw layer, then by y
        Sprite[] array = activeUnits;
        int n = activeCount;
        int i = 0;
        // In-place selection sort of the first activeCount entries, so getActiveUnits callers see
        // this order until the next update rebuilds the array.
        while (i < n - 1) {
            int k = i;
            for (int j = i + 1; j < n; j++) {
                Sprite s = array[j];
                Sprite s2 = array[k];
                boolean before;
                if (s == null || s2 == null) {
                    before = false;
                } else {
                    if (Sprite.typeParams[s.identifier] < Sprite.typeParams[s2.identifier] || (Sprite.typeParams[s.identifier] <= Sprite.typeParams[s2.identifier] && s.posY < s2.posY)) {
                        before = true;
                    } else {
                        before = false;
                    }
                }
                if (before) {
                    k = j;
                }
            }
            if (i != k) {
                Sprite sprite = array[i];
                array[i] = array[k];
                array[k] = sprite;
            }
            ++i;
        }
        int camX = GameCanvas.cameraX >> 10;
        int camY = GameCanvas.cameraY >> 10;
        // In edit mode, units that report isDangerous also draw their tiles after their sprite.
        if (com.obvilio.engine.TileMap.isEditMode()) {
            for (int k = 0; k < activeCount; k++) {
                activeUnits[k].draw(g, camX, camY);
                if (activeUnits[k].isDangerous()) {
                    activeUnits[k].drawTiles(g, camX, camY);
                }
            }
        } else {
            for (int k = 0; k < activeCount; k++) {
                activeUnits[k].draw(g, camX, camY);
            }
        }
        // The player and slot sprites are painted after all units, so they appear above them.
        this.player.paint(g);
        for (int k = 0; k < this.slots.length; k++) {
            if (this.slots[k] != null) {
                this.slots[k].paint(g);
            }
        }
        switch (state) {
            case 1:
            case 2: {
                // Panel x is max(300 - step * 80, 120): steps 0 to 5 give 300, 220, 140, then 120
                // three times, each step showing the next frame of the start animation.
                int panelState = state;
                AnimationSet set = AnimationSet.getInstance(33);
                int frameId;
                int startFrame;
                if (panelState == 1) {
                    frameId = 1;
                    startFrame = 0;
                } else {
                    frameId = 2;
                    startFrame = 2;
                }
                if (menuAnimStep < 6) {
                    set.draw(g, (300 - menuAnimStep * 80 > 120 ? 300 - menuAnimStep * 80 : 120), 126, startFrame, menuAnimStep % set.getFrameSize(startFrame), 0);
                    menuAnimStep++;
                    break;
                }
                set.draw(g, 120, 126, frameId, 0, 0);
                // After the slide the panel holds until menuTimer passes 30, then GameScreen moves
                // to state 17 after a defeat or 20 after a clear, and the result resources are
                // loaded.
                if (menuTimer++ > 30) {
                    switch (panelState) {
                        case 1:
                            GameScreen.state = 17;
                            break;
                        case 2:
                            GameScreen.state = 20;
                            break;
                        default:
                            break;
                    }
                    game.resetInput();
                    System.gc();
                    loadResultResources();
                }
                break;
            }
            case 3: {
                // The hint is drawn on 4 of every 8 paints, and the key is polled only on those
                // paints.
                if (++animTick % 8 > 3) {
                    GameUtil.drawWrappedText(g, "金钱已达到1000，按下右软键可以购买道具", 0, 3, 20, 90, 200, GameCanvas.fontHeight + 2, true, 0, 9032420);
                    int key;
                    if ((key = GameCanvas.pollKey()) == 0x80000) {
                        this.game.controller.openShop();
                    }
                }
                break;
            }
            default:
                break;
        }
        Unit.drawAll(g);
        Unit.drawSlots(g, hudIndex);
        Graphics g6 = g;
        // Effects are clipped below the top 12 rows.
        g6.setClip(0, 12, 240, 320);
        if (effectActive) {
            switch (effectType) {
                // From 12 the radius goes 12, 10, 8, 6, 4, 2, so the circle lasts six paints.
                case 0: { // shrinking circle
                    int fx = effectX;
                    int fy = effectY;
                    Graphics t = g6;
                    t.setColor(16776960);
                    t.drawArc(fx - this.ringSize, fy - this.ringSize, 2 * this.ringSize, 2 * this.ringSize, 0, 360);
                    this.ringSize -= 2;
                    if (this.ringSize <= 0) {
                        this.ringSize = 12;
                        this.effectDone = true;
                    }
                    break;
                }
                // The vertical line moves 10 pixels per paint and the horizontal one 20 toward the
                // target, clamping on arrival. For fx 45 the x steps are 10, 20, 30, 40, 45, and
                // xDone is seen on the paint after that.
                case 1: { // crosshair sweep
                    int fx = effectX;
                    int fy = effectY;
                    Graphics t = g6;
                    boolean xDone = false;
                    boolean yDone = false;
                    if (this.beamX < fx) {
                        this.beamX += 10;
                        if (this.beamX >= fx) this.beamX = fx;
                    } else if (this.beamX > fx) {
                        this.beamX -= 10;
                        if (this.beamX <= fx) this.beamX = fx;
                    } else if (this.beamX == fx) {
                        xDone = true;
                    }
                    if (this.beamY < fy) {
                        this.beamY += 20;
                        if (this.beamY >= fy) this.beamY = fy;
                    } else if (this.beamY > fy) {
                        this.beamY -= 20;
                        if (this.beamY <= fy) this.beamY = fy;
                    } else if (this.beamY == fy) {
                        yDone = true;
                    }
                    // The finished frame draws the target circle and four line pieces that stop 15
                    // pixels short of it, then marks the effect done.
                    if (xDone && yDone) {
                        t.setColor(255);
                        t.drawArc(fx - 15, fy - 15, 30, 30, 0, 360);
                        GameUtil.drawClippedLine(t, 0, this.beamY, fx - 15, this.beamY);
                        GameUtil.drawClippedLine(t, this.beamX, 12, this.beamX, fy - 15);
                        GameUtil.drawClippedLine(t, fx + 15, this.beamY, 240, this.beamY);
                        GameUtil.drawClippedLine(t, this.beamX, fy + 15, this.beamX, 284);
                        this.effectDone = true;
                    } else {
                        t.setColor(16711680);
                        GameUtil.drawClippedLine(t, 0, this.beamY, 240, this.beamY);
                        GameUtil.drawClippedLine(t, this.beamX, 12, this.beamX, 284);
                    }
                    break;
                }
                case 2: { // rotating ring
                    Graphics t = g6;
                    // Phase 0 draws only the segments while the radius shrinks by 4, from 50 down
                    // to 22 over eight paints; phase 1 adds full circles.
                    switch (ringPhase) {
                        case 0: {
                            drawSpinRing(t, this.ringX, this.ringY, this.ringRadius, this.ringAngle, this.ringColor, false, true);
                            this.ringRadius -= 4;
                            this.ringAngle = (this.ringAngle + 15) % 360;
                            // After drawing 22 the radius becomes 18, which switches to phase 1
                            // with the radius fixed at 20.
                            if (this.ringRadius < 20) {
                                this.ringPhase = 1;
                                this.ringRadius = 20;
                                this.ringBaseRadius = this.ringRadius;
                            }
                            break;
                        }
                        case 1: {
                            drawSpinRing(t, this.ringX, this.ringY, this.ringRadius, this.ringAngle, this.ringColor, true, true);
                            drawSpinRing(t, this.ringX, this.ringY, this.ringBaseRadius, this.ringAngle, this.ringColor, true, false);
                            this.ringAngle = (this.ringAngle + 15) % 360;
                            this.ringBaseRadius += 4;
                            // The echo grows by 4 per paint and jumps back to the held radius once
                            // past 50; ringLife ends phase 1 after 30 paints.
                            if (this.ringBaseRadius > 50) this.ringBaseRadius = this.ringRadius;
                            this.ringLife--;
                            if (this.ringLife <= 0) this.effectDone = true;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 3: { // growing callout line
                    int fx = effectX;
                    int fy = effectY;
                    Graphics t = g6;
                    if (this.game.frameCount % 2 == 0) {
                        t.setColor(255);
                    } else t.setColor(16777215);
                    // The clip width grows by one per paint, uncovering the callout lines from the
                    // left; the effect ends once it passes 72.
                    if (this.beamLength > 72) {
                        this.effectDone = true;
                        break;
                    }
                    t.setClip(fx - 2, fy - 38, this.beamLength++, 40);
                    t.fillArc(fx - 2, fy - 2, 4, 4, 0, 360);
                    GameUtil.drawClippedLine(t, fx, fy, fx + 20, fy - 20);
                    GameUtil.drawClippedLine(t, fx + 20, fy - 20, fx + 70, fy - 20);
                    t.drawString("", fx + 20, fy - 20 - 2, 36);
                    break;
                }
                default:
                    break;
            }
        }
        if (countdownActive) {
            Graphics g7 = g;
            nowTime = GameScreen.timeMillis();
            // Remaining time is the length minus the time since the start less pausedTime. With a
            // 120000 ms length and 30500 ms elapsed, 89500 ms remain and 89 is shown.
            long timeLeft = this.countdownLength - (this.nowTime - this.pausedTime - this.countdownStart);
            // On expiry the bonus enemies are added to remaining and timed slot 5 starts spawning.
            if (timeLeft <= 0L) {
                timeLeft = 0L;
                this.remaining += this.bonusCount;
                timedFlags[5] = true;
                countdownActive = false;
            }
            long displaySec = timeLeft / 1000L;
            String display = String.valueOf(displaySec);
            g7.setClip(0, 16, 240, 20);
            g7.setColor(16777215);
            g7.drawString("敌人" + display + "秒", 238, 16, 24);
        }
        if (this.dialogShown) {
            Graphics g8 = g;
            boolean needScroll = false;
            // Title and text are drawn only once the transition has finished.
            boolean val = this.drawTransition(g8, true);
            if (val) {
                g8.setClip(0, 0, 240, 320);
                int lineHeight = g8.getFont().getHeight() + 2;
                GameUtil.drawOutlinedString(g8, this.dialogTitle, 28, 244, 20, 0, 9032420);
                needScroll = GameUtil.drawWrappedText(g8, this.dialogText, this.dialogScroll, 1, 8, lineHeight + 157 - 18 + 112, 224, lineHeight, true, 0, 9032420);
            }
            int key;
            // One of two key codes closes or pages the dialog, and only after the transition is
            // done. If drawWrappedText returned true, the press dismisses the dialog, which lets
            // update continue the script; otherwise dialogScroll advances the text.
            if ((((key = GameCanvas.pollKey()) == 16) || (key == 262144)) && (val)) {
                if (needScroll) {
                    if (this.dialogShown) {
                        this.dialogDismissed = true;
                    }
                    this.dialogTitle = null;
                    this.dialogText = null;
                    this.dialogScroll = 0;
                    return;
                }
                this.dialogScroll++;
            }
        }
    }

    /**
     * Only from state 0, so the hint never overrides an end panel.
     */
    public static void showShopHint() {
        if (state == 0) state = 3;
    }

    /**
     * Returns to normal play, resets input and writes 1 to save byte 10.
     */
    public final void resume() {
        state = 0;
        game.resetInput();
        GameUtil.setSaveByte(10, 1);
    }

    /**
     * Ignored while an end panel is already up. Otherwise it starts the state 1 panel, sets
     * paused, restarts the panel animation counters, and stops one sound before playing sound 2
     * once.
     */
    public final void endStage() {
        if (state == 1 || state == 2) {
            return;
        }
        state = 1;
        paused = true;
        menuAnimStep = 0;
        menuTimer = 0;
        GameScreen.sound.stop2();
        GameScreen.sound.play(2, 1);
    }

    /**
     * Like endStage but starts the state 2 panel with sound 3 and leaves paused unchanged; static
     * so it can be called without the instance.
     */
    public static void clearStage() {
        if (state == 1 || state == 2) {
            return;
        }
        state = 2;
        menuAnimStep = 0;
        menuTimer = 0;
        GameScreen.sound.stop2();
        GameScreen.sound.play(3, 1);
    }

    /**
     * Draws the frame pieces shifted by 17 pixels per fadeStep and advances fadeStep. Calls one to
     * three return false, and from the fourth call on fadeStep stays at 4 and the result is true.
     */
    private boolean drawTransition(Graphics g, boolean reversed) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < 30; i++) {
            tileImages.paint(g, i * 9, 218 - fadeStep * 17 + 112, 12);
        }
        for (int i = 0; i < 40; i++) {
            for (int j = 0; j < 5; j++) {
                tileImages.paint(g, i * 7, 223 - fadeStep * 17 + j * 12 + 112, 21);
            }
        }
        tileImages.paint(g, 0, 0, 0);
        tileImages.paint(g, 0, 320 - tileImages.getGlyphHeight(1), 1);
        for (int i = 0; i < 34; i++) {
            tileImages.paint(g, -39 + fadeStep * 17 + i * 3, 242, 18);
        }
        tileImages.paint(g, -68 + fadeStep * 17, 240, 16);
        tileImages.paint(g, -47 + fadeStep * 17, 241, 17);
        tileImages.paint(g, 59 + fadeStep * 17, 241, 32785);
        g.setClip(0, 0, 240, 320);
        fadeStep++;
        if (fadeStep >= 4) { fadeStep = 4; return true; }
        return false;
    }

    public final void paintMap(Graphics g) {
        this.map.paint(g);
    }

    private void drawSpinRing(Graphics g, int cx, int cy, int radius, int startAngle, int color, boolean fullRing, boolean segments) {
        Graphics g2 = g;
        g2.setColor(color);
        if (fullRing) {
            g2.drawRoundRect(cx - radius, cy - radius, radius << 1, radius << 1, 360, 360);
        }
        if (segments) {
            // The minus binds before the shift. Radius 50 gives (5 - 2) << 2 = 12 and segExtra 3,
            // so the tip sits 34 pixels from the centre and the fan spans 9 degrees each side.
            // Radius 20 gives 0 and 0, a tip at 16 and a 6-degree half span.
            int segHalfArc = radius / 10 - 2 << 2;
            int segExtra = radius / 10 - 2;
            int curAngle = startAngle;
            for (int seg = 0; seg < 4; seg++) {
                int sx = cx + cosFixed(curAngle) * (radius - segHalfArc - 4) / 1024;
                int sy = cy + sinFixed(curAngle) * (radius - segHalfArc - 4) / 1024;
                int a0 = curAngle - segExtra - 6;
                int a1 = curAngle + segExtra + 6;
                // Span ends are wrapped into 0 to 359. At curAngle 0 the fan runs from 351 through
                // 359 and 0 to 8, drawing 18 lines.
                if (a0 < 0) a0 += 360;
                if (a1 >= 360) a1 %= 360;
                g.setColor(color);
                // fan of lines from the segment tip to the rim
                while (a0 != a1) {
                    int angle = a0 % 360;
                    int px = cx + cosFixed(angle) * radius / 1024;
                    int py = cy + sinFixed(angle) * radius / 1024;
                    g.drawLine(sx, sy, px, py);
                    a0 = (angle + 1) % 360;
                }
                curAngle = (curAngle + 90) % 360;
            }
        }
    }

    /**
     * Folds the angle into 0 to 90 and fixes the sign: 300 gives -sinTable[60], 200 gives
     * -sinTable[20], 120 gives sinTable[60]. Angles outside 0 to 360 index outside the table.
     */
    private static int sinFixed(int angle) {
        int sign = 1;
        if (angle > 270) { sign = -1; angle = 360 - angle; }
        else if (angle > 180) { sign = -1; angle -= 180; }
        else if (angle > 90) { angle = 180 - angle; }
        return sign * sinTable[angle];
    }

    /**
     * Uses sinTable[90 - a] after the same folding: 120 folds to 60 and returns -sinTable[30]; 200
     * folds to 20 and returns -sinTable[70].
     */
    private static int cosFixed(int angle) {
        int sign = 1;
        if (angle > 270) { angle = 360 - angle; }
        else if (angle > 180) { sign = -1; angle -= 180; }
        else if (angle > 90) { sign = -1; angle = 180 - angle; }
        return sign * sinTable[90 - angle];
    }

    /**
     * Resets the loaded stage for a fresh run: detaches every pooled sprite, clears units and
     * flags, spawns the start units, places the camera and map, reloads group data, and spawns the
     * starting cell's static units. Must follow a completed load, since it reads the tables that
     * load fills.
     */
    public final void initStage() {
        Sprite tmpSpr = null;
        if (GameScreen.checkBuildB()) return;
        this.game.clearTarget();
        // Pool 0 sprites get animation set 0 again; createPool rebuilds pool 0 on each call, so
        // this pool is present after loading.
        for (int i = 0; i < unitPools[0].length; i++) {
            tmpSpr = unitPools[0][i];
            tmpSpr.animSet = AnimationSet.getInstance(0);
        }
        for (int i = 0; i < unitPools.length; i++) {
            for (int j = 0; unitPools[i] != null && j < unitPools[i].length; j++) {
                unitPools[i][j].attachedToWorld = false;
            }
        }
        for (int i = 0; i < unitDisabled.length; i++) {
            unitDisabled[i] = false;
        }
        for (int i = 0; i < triggered.length; i++) {
            triggered[i] = false;
        }
        for (int i = 0; i < units.length; i++) {
            units[i] = null;
        }
        for (int i = 0; i < activeUnits.length; i++) {
            activeUnits[i] = null;
        }
        // Units are spawned by id, so units[0] becomes the player only if id 0 is among the start
        // units and its pool has a free sprite.
        for (int i = 0; i < initUnitIds.length; i++) {
            this.spawnUnit(-1, initUnitIds[i]);
        }
        this.player = units[0];
        this.game.loadStage();
        int sx = GameCanvas.cameraX >> 10;
        int sy = GameCanvas.cameraY >> 10;
        this.map.setPosition(sx, sy);
        // Reloading resets remaining and bonusCount to the group data's values for this stage.
        instance.loadTankGroupData(levelId);
        // Row-major cell index: cellHeight 272, cellWidth 240 and map width 960 give 4 columns, so
        // camera pixel (480, 544) is row 2, column 2, cell 10.
        int cellIdx = sy / this.cellHeight * (this.map.getPixelWidth() / this.cellWidth) + sx / this.cellWidth;
        for (int i = 0; cellStaticIds[cellIdx] != null && i < cellStaticIds[cellIdx].length; i++) {
            this.spawnUnit(-1, cellStaticIds[cellIdx][i]);
        }
        this.scriptPos = 0;
        this.timerRunning = false;
        frameCount = 0;
        this.spawnedCount = 0;
        this.dialogShown = false;
        this.dialogDismissed = false;
        this.paused = false;
        this.dialogScroll = 0;
        this.currentCell = cellIdx;
        this.hudIndex = -1;
        this.countdownLength = 0L;
        this.countdownStart = 0L;
        countdownActive = false;
        state = 0;
        for (int i = 0; i < timedFlags.length; i++) {
            timedFlags[i] = false;
        }
        Unit.clearAll();
        // Keeps task condition 3 from seeing a zero budget before the first recount in update.
        enemyBudget = -1;
    }

    /**
     * Called per kill: one fewer enemy remaining, one more counted kill, and one slot freed under
     * groupTotal so timed spawning can resume.
     */
    public final void onEnemyKilled() {
        this.remaining--;
        frameCount++;
        this.spawnedCount--;
    }

    /**
     * Moves the map with the camera and, when the camera's cell changes, destroys units that
     * belong only to the old cell and spawns those that belong only to the new one.
     */
    public final void updateVisibleCells() {
        int sx = GameCanvas.cameraX >> 10;
        int sy = GameCanvas.cameraY >> 10;
        // On level four only the horizontal map position follows the camera.
        if (GameScreen.isLevelFour()) {
            this.map.setScrollX(sx);
        } else {
            this.map.setPosition(sx, sy);
        }
        int newCell = sy / this.cellHeight * (this.map.getPixelWidth() / this.cellWidth) + sx / this.cellWidth;
        // Nothing to do when the cell is unchanged or the camera lies above or left of the map.
        if (newCell == this.currentCell || newCell < 0) return;
        // both id lists are sorted: destroy units only in the old cell, queue units only in the new one
        int oldIdx = 0;
        int newIdx = 0;
        int buffCount = 0;
        // Merge of two ascending lists. Old [2, 5, 7] and new [5, 8]: 2 and 7 are destroyed, 5 is
        // kept as it is in both, and 8 is queued.
        while (cellStaticIds[this.currentCell] != null && cellStaticIds[newCell] != null && oldIdx < cellStaticIds[this.currentCell].length && newIdx < cellStaticIds[newCell].length) {
            byte oldUnit = cellStaticIds[this.currentCell][oldIdx];
            byte newUnit = cellStaticIds[newCell][newIdx];
            if (oldUnit < newUnit) {
                if (units[oldUnit] != null) units[oldUnit].destroy();
                oldIdx++;
            } else {
                if (oldUnit > newUnit) {
                    cellBuffer[buffCount++] = cellStaticIds[newCell][newIdx++];
                } else {
                    oldIdx++;
                    newIdx++;
                }
            }
        }
        while (cellStaticIds[this.currentCell] != null && oldIdx < cellStaticIds[this.currentCell].length) {
            if (units[cellStaticIds[this.currentCell][oldIdx]] != null) units[cellStaticIds[this.currentCell][oldIdx]].destroy();
            oldIdx++;
        }
        // Ids left in the new list after the merge are queued too, except id 0.
        while (cellStaticIds[newCell] != null && newIdx < cellStaticIds[newCell].length) {
            if (cellStaticIds[newCell][newIdx] != 0) cellBuffer[buffCount++] = cellStaticIds[newCell][newIdx];
            newIdx++;
        }
        // Queued ids are spawned only after all destroys for the old cell have run.
        for (int i = 0; i < buffCount; i++) {
            this.spawnUnit(-1, cellBuffer[i]);
        }
        this.currentCell = newCell;
    }

    /**
     * With a negative poolIndex the pool comes from byte 0 of the unit's definition. A
     * non-negative unitId places that unit at its own index and loads its definition, unless it is
     * disabled; -1 takes the first free dynamic index from unitLimit up and resets the sprite.
     * Returns null when the pool has no free sprite, the id is refused, or no index is free.
     */
    public final Sprite spawnUnit(int poolIndex, int unitId) {
        Sprite item = null;
        try {
            if (poolIndex < 0) poolIndex = tankDefs[unitId][0];
            int i = 0;
            while (i < unitPools[poolIndex].length && (item = unitPools[poolIndex][i]).attachedToWorld) i++;
            if (i >= unitPools[poolIndex].length) return null;
            if (unitId >= 0) {
                if (!unitDisabled[unitId]) {
                    units[unitId] = item.attach(this, unitId);
                    units[unitId].load(tankDefs[unitId]);
                    return item;
                }
                return null;
            }
            for (int i2 = unitLimit; i2 < units.length; i2++) {
                if (units[i2] == null) {
                    units[i2] = item.attach(this, i2);
                    units[i2].reset();
                    return item;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Detaches a unit without disabling its id, so a placed unit can come back when its cell is
     * entered again. Slot entries sharing its soul are cleared. Returns early when
     * GameScreen.checkBuildA reports true or the id is empty.
     */
    public final void removeUnit(int unitId) {
        if (GameScreen.checkBuildA()) return;
        if (units[unitId] == null) return;
        for (int i = 0; i < this.slots.length; i++) {
            if (units[unitId] != null && this.slots[i] != null && units[unitId].soul == this.slots[i].soul) {
                this.slots[i] = null;
            }
        }
        units[unitId].attachedToWorld = false;
        units[unitId] = null;
    }

    /**
     * Like removeUnit, but a placed unit that is not inactive also has its id disabled, so it is
     * never spawned again this run and task conditions 1 and 2 can pass.
     */
    public final void killUnit(int unitId) {
        if (units[unitId] == null) return;
        units[unitId].attachedToWorld = false;
        if (!units[unitId].isInactive()) {
            unitDisabled[unitId] = true;
        }
        for (int i = 0; i < this.slots.length; i++) {
            if (units[unitId] != null && this.slots[i] != null && units[unitId].soul == this.slots[i].soul) {
                this.slots[i] = null;
            }
        }
        units[unitId] = null;
    }

    /**
     * Drops the stage's tables, units and map, then asks the runtime to collect garbage; the scene
     * must be loaded again before further use.
     */
    public final void release() {
        this.map.release(true);
        this.map = null;
        for (int i = 0; i < units.length; i++) {
            units[i] = null;
        }
        units = null;
        for (int i = 0; i < activeUnits.length; i++) {
            activeUnits[i] = null;
        }
        activeUnits = null;
        for (int i = 0; i < unitPools.length; i++) {
            // Pools whose animation set still reports loaded are kept for reuse; the others are
            // dropped.
            if (!AnimationSet.isLoaded(i, 1) && unitPools[i] != null) {
                for (int j = 0; j < unitPools[i].length; j++) unitPools[i][j] = null;
                unitPools[i] = null;
            }
        }
        for (int i = 0; i < cellUnitIds.length; i++) cellUnitIds[i] = null;
        cellUnitIds = null;
        for (int i = 0; i < cellStaticIds.length; i++) cellStaticIds[i] = null;
        cellStaticIds = null;
        for (int i = 0; i < tankDefs.length; i++) tankDefs[i] = null;
        tankDefs = null;
        for (int i = 0; i < tankRecords.length; i++) tankRecords[i] = null;
        tankRecords = null;
        triggered = null;
        unitDisabled = null;
        initUnitIds = null;
        this.dataLoader = null;
        System.gc();
    }

    /**
     * Pool 0 is rebuilt on each call; other pools are built only while still null, so a pool kept
     * from an earlier stage keeps its old size.
     */
    private static void createPool(int poolIndex, int count) {
        if (poolIndex == 0 || unitPools[poolIndex] == null) {
            unitPools[poolIndex] = new Sprite[count];
            for (int j = 0; j < count; j++) {
                unitPools[poolIndex][j] = Sprite.create(poolIndex, AnimationSet.getInstance(poolIndex));
            }
        }
    }

    /**
     * Loads the images and a one-sprite pool for asset number 31, used after an end panel
     * finishes.
     */
    public static void loadResultResources() {
        weaponImages = SpriteSet.load(31, 1);
        shellImages = SpriteSet.load(32, 1);
        effectImages = SpriteSet.load(35, 1);
        explosionImages = SpriteSet.load(36, 1);
        AnimationSet.load(31, 2);
        createPool(31, 1);
    }

    /**
     * Each image set is unloaded only if it is still held, so calling this twice is harmless;
     * animation cache 31 is released either way.
     */
    public static void unloadResultResources() {
        if (weaponImages != null) {
            weaponImages = null;
            SpriteSet.unload(31);
        }
        if (shellImages != null) {
            shellImages = null;
            SpriteSet.unload(32);
        }
        if (effectImages != null) {
            effectImages = null;
            SpriteSet.unload(35);
        }
        if (explosionImages != null) {
            explosionImages = null;
            SpriteSet.unload(36);
        }
        AnimationSet.releaseCache(31);
        System.gc();
    }

    public static void loadBonusPool() {
        AnimationSet.load(19, 1);
        createPool(19, 1);
    }

    /**
     * One loading step per typeIndex; indexes 2 to 6 and any unknown index do nothing.
     */
    public static boolean loadAssets(int typeIndex) {
        switch (typeIndex) {
            case 0:
                uiImages = SpriteSet.load(25, 1);
                break;
            case 1:
                tileImages = SpriteSet.load(29, 1);
                break;
            case 7:
                AnimationSet.load(8, 1);
                createPool(8, 10);
                break;
            case 8:
                AnimationSet.load(11, 1);
                createPool(11, 20);
                break;
            case 9:
                AnimationSet.load(13, 1);
                createPool(13, 6);
                break;
            case 10:
                AnimationSet.load(18, 1);
                createPool(18, 10);
                break;
            case 11:
                AnimationSet.load(12, 1);
                createPool(12, 10);
                break;
            case 12:
                AnimationSet.load(9, 1);
                createPool(9, 20);
                break;
            case 13:
                AnimationSet.load(27, 1);
                createPool(27, 1);
                break;
            case 14:
                AnimationSet.load(28, 1);
                createPool(28, 1);
                break;
            case 15:
                AnimationSet.load(33, 1);
                createPool(33, 1);
                break;
            case 16:
                AnimationSet.load(35, 2);
                createPool(35, 1);
                break;
            case 17:
                AnimationSet.load(34, 1);
                createPool(34, 1);
                break;
            case 18:
                AnimationSet.load(32, 1);
                createPool(32, 10);
                break;
            case 19:
                AnimationSet.load(36, 1);
                createPool(36, 12);
                // Only index 19 returns true, marking the last asset step for the caller.
                return (true);
            default:
                break;
        }
        return (false);
    }

    /**
     * Loads a stage in steps so the caller can spread the work over several calls. Steps 0 to 6
     * must run in order, since each one reads further into the stream opened in step 1. Every
     * later call builds at most one pool, and the method returns true once all 45 pool indexes are
     * done. Any exception prints and returns false, the same as not yet done.
     */
    public static boolean load(GameCanvas screen, int stageIdx, int step) {
        try {
            boolean result = false;
            switch (step) {
                case 0: {
                    loadStep = 0;
                    instance = new BattleScene();
                    // The map is created with a 240 by 272 view size.
                    instance.map = new com.obvilio.engine.TileMap(240, 272);
                    instance.game = screen;
                    break;
                }
                case 1: {
                    dataFile = GameUtil.openDataStream("/res/s.bin", stageIdx);
                    instance.cellWidth = GameUtil.readShort(dataFile);
                    instance.cellHeight = GameUtil.readShort(dataFile);
                    break;
                }
                case 2: {
                    instance.stageMode = dataFile.read();
                    // Stage mode 2 stores a skipped byte and a kill count before the common
                    // fields.
                    if (instance.stageMode == 2) {
                        GameUtil.readByte(dataFile);
                        instance.killCount = GameUtil.readByte(dataFile);
                    }
                    instance.loadTankGroupData(stageIdx);
                    GameUtil.readByte(dataFile);
                    instance.levelScore = GameUtil.readByte(dataFile);
                    // The byte stored as levelScore is also the first argument of map.load.
                    instance.map.load(instance.levelScore, instance.stageMode, true);
                    break;
                }
                case 3: {
                    // Each spec is a pool index followed by two bytes whose sum is that pool's
                    // size.
                    typeCount = dataFile.read();
                    for (int i = 0; i < typeCount; i++) {
                        typeSpawnCounts[i][0] = GameUtil.readByte(dataFile);
                        byte val1 = GameUtil.readByte(dataFile);
                        typeSpawnCounts[i][1] = GameUtil.readByte(dataFile) + val1;
                    }
                    // Each record's stored length byte excludes the fixed 22-byte head, so a
                    // stored 3 makes a 25-byte record, the minimum size that holds parameter bytes
                    // 22 to 24.
                    tankRecords = new byte[dataCount = GameUtil.readByte(dataFile)][];
                    triggered = new boolean[dataCount];
                    for (int i = 0; i < dataCount; i++) {
                        int len = GameUtil.readByte(dataFile);
                        len += 22;
                        tankRecords[i] = new byte[len];
                        dataFile.read(tankRecords[i]);
                    }
                    break;
                }
                case 4: {
                    // Each definition's stored length excludes 7 bytes, which are added before
                    // reading.
                    units = new Sprite[(unitLimit = dataFile.read()) + 40];
                    instance.slots = new Sprite[40];
                    activeUnits = new Sprite[unitLimit + 40];
                    tankDefs = new byte[unitLimit][];
                    unitDisabled = new boolean[unitLimit];
                    for (int i = 0; i < unitLimit; i++) {
                        int len = GameUtil.readByte(dataFile);
                        len += 7;
                        tankDefs[i] = new byte[len];
                        dataFile.read(tankDefs[i]);
                    }
                    break;
                }
                case 5: {
                    // Rows times columns: a 544 by 960 map with 272 by 240 cells gives 2 * 4 = 8
                    // cells.
                    instance.cellCount = instance.map.getPixelHeight() / instance.cellHeight * (instance.map.getPixelWidth() / instance.cellWidth);
                    cellUnitIds = new byte[instance.cellCount][];
                    for (int i = 0; i < instance.cellCount; i++) {
                        byte len;
                        // Trigger list lengths come from readByte and static unit list lengths
                        // from read(); a length of 0 leaves that cell's entry null.
                        if ((len = GameUtil.readByte(dataFile)) > 0) {
                            cellUnitIds[i] = new byte[len];
                            dataFile.read(cellUnitIds[i]);
                        }
                    }
                    initUnitIds = new byte[initUnitCount = GameUtil.readByte(dataFile)];
                    dataFile.read(initUnitIds);
                    cellStaticIds = new byte[instance.cellCount][];
                    for (int i = 0; i < instance.cellCount; i++) {
                        int len;
                        if ((len = dataFile.read()) > 0) {
                            cellStaticIds[i] = new byte[len];
                            dataFile.read(cellStaticIds[i]);
                        }
                    }
                    dataFile.close();
                    break;
                }
                case 6: {
                    dataFile = null;
                    levelId = stageIdx;
                    instance.dataLoader = new com.obvilio.config.PropertyReader();
                    instance.dataLoader.loadProperties("/res/lxml.bin", stageIdx);
                    // The hero's buffer is sized in tiles, map pixels divided by tile size.
                    Hero.createBuffer(instance.map.getPixelWidth() / instance.map.tileColumnWidth, instance.map.getPixelHeight() / instance.map.tileRowHeight);
                    break;
                }
                default: {
                    // Every call past step 6 advances loadStep by one and builds a pool only while
                    // loadStep is below typeCount. With typeCount 3, the first three such calls
                    // build pools and the 45th returns true.
                    if (loadStep < 45) {
                        if (loadStep < typeCount) {
                            AnimationSet.load(typeSpawnCounts[loadStep][0], typeSpawnCounts[loadStep][0] == 0 ? 1 : 2);
                            createPool(typeSpawnCounts[loadStep][0], typeSpawnCounts[loadStep][1]);
                        }
                        ++loadStep;
                    }
                    if (loadStep >= 45) result = true;
                    break;
                }
            }
            return (result);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the spawn groups for one stage and derives remaining and bonusCount from their entry
     * counts. Each group is an x short, a y short, an entry count and three bytes per entry.
     */
    private void loadTankGroupData(int typeId) {
        try {
            this.remaining = 0;
            this.bonusCount = 0;
            InputStream stream = GameUtil.openDataStream("/res/tdb.bin", typeId);
            this.groupTotal = GameUtil.readByte(stream);
            byte count = GameUtil.readByte(stream);
            this.groupData = new byte[count][][];
            this.groupX = new short[count];
            this.groupY = new short[count];
            for (int i = 0; i < count; i++) {
                this.groupX[i] = GameUtil.readShort(stream);
                this.groupY[i] = GameUtil.readShort(stream);
                byte subCount = GameUtil.readByte(stream);
                // Stage 2 counts groups 0 to 2 and takes a later group's size as the bonus, so
                // sizes [3, 4, 5, 6] give remaining 12 and bonus 6. Stage 0 fixes remaining at 4,
                // stage 4 counts only groups 0 to 2, and any other stage counts every group.
                if (typeId == 2) {
                    if (i >= 3) {
                        this.bonusCount = subCount;
                    } else {
                        this.remaining += subCount;
                    }
                } else if (typeId == 0) {
                    this.remaining = 4;
                } else if (typeId != 4 || i < 3) {
                    this.remaining += subCount;
                }
                this.groupData[i] = new byte[subCount][3];
                for (int j = 0; j < subCount; j++) {
                    for (int k = 0; k < 3; k++) {
                        this.groupData[i][j][k] = GameUtil.readByte(stream);
                    }
                }
            }
            stream.close();
            return;
        } catch (Exception e) {
            System.out.println("loadTankGroupData() error is :" + e + ";   id is :" + typeId);
            return;
        }
    }
}
