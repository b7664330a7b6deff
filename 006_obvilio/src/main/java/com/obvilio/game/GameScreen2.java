/*
 * Runs the game's screen-level state machine. paint switches on the static state code and draws
 * one frame of the current screen: loading bars, start screen, main menu, level select, opening
 * dialog, level transition, play, results, shop, popups, and the sound and exit prompts. Most
 * screens also poll a key and choose the next state. drawSlideIn and drawTitledPage draw the
 * shared frames, while drawShop, wrapText and scrollList build the shop page. A level is chosen in
 * state 13, loaded step by step in state 3, revealed in state 14 and played in state 4; openMenu,
 * openShop and resetToMenu move play into the menu or shop.
 */
package com.obvilio.game;

import audio.Sound;
import storage.record.SaveStore;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.GameScreen;
import com.obvilio.engine.GameUtil;
import com.obvilio.engine.ImageBank;
import com.obvilio.engine.ResourceLoader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// ============================================================================
// GameScreen2 - 游戏管理器
// 管理游戏状态、对话框、商店、存档等
// ============================================================================
public final class GameScreen2 {

    // =========================================================================
    // 菜单与状态
    // =========================================================================
    private static String[] menuLabels = {"兑换金钱", "升级上限", "返回游戏", "新游戏", "载入游戏", "声音设置", "帮助",
            "关于", "退出", "声音 关"};

    /**
     * Selected level, 0 to 19; the level select clamps it to unlockedStage, and toStageIndex maps
     * it to a level id before loading.
     */
    public static int stageIndex = 0;
    /**
     * Highest level the level select allows; it is raised on clearing a level, written to setting
     * 0, and read back from that setting when a save is loaded.
     */
    private static int unlockedStage = 0;
    /**
     * Becomes true after the first complete level load; from then on state 3 first decides whether
     * the loaded level can be reused or the old stage must be released.
     */
    private boolean sceneLoaded;
    /**
     * Index into menuLabels of the highlighted main-menu entry, kept between menuFirst and 8.
     */
    private int menuCursor;
    /**
     * Lowest selectable menu entry: 2 when the menu is opened from play so "返回游戏" can be reached,
     * otherwise 3.
     */
    private int menuFirst;
    private String textContent;
    /**
     * Offset into textContent passed to GameUtil.scrollText; each confirm press advances it by
     * textMetrics[1].
     */
    private int textScroll;
    /**
     * Slide step 0 to 4 for drawSlideIn, shared by every panel that uses it; each call advances it
     * and it stays at 4, so state 10 sets it back to 0 to replay the slide.
     */
    public static int transitionStep;
    /**
     * Slide step 0 to 4 of the speaker portrait in the opening dialog, set back to 0 for each new
     * line.
     */
    private static int introStep;
    /**
     * Rise step of the main-menu panel; it stops at 4 and no code here resets it.
     */
    private static int splashStep;
    /**
     * Frames counted toward the next flag on the start screen (see state 19).
     */
    private static int tickCounter;
    /**
     * Frame index of the start animation, advanced up to 15.
     */
    private static int drawCounter;
    /**
     * Number of levelFlags entries set so far on the start screen; at 4 the start prompt can
     * appear.
     */
    private int flagCount = 0;
    /**
     * True while the stand-alone sound question set by openSoundSettings is pending; it selects
     * the plain layout in state 18 and is cleared when a new game starts without a save.
     */
    private static boolean showSoundPrompt;
    /**
     * Set when the sound page is opened from the main menu, so that state 18 returns to the menu
     * instead of going on to asset loading.
     */
    private boolean returnToSound;
    /**
     * Closing counter of the level transition in state 14: it counts up from 0 while bands grow,
     * then is set to -1 to switch to the opening phase.
     */
    private static int fadeOutCounter;
    /**
     * Opening counter of state 14, counting down from 11 to 0 while the bands shrink over the map.
     */
    private static int fadeCounter;
    /**
     * Current screen; paint dispatches on it every frame. Values used here: 0 splash, 1 asset
     * loading, 2 menu, 3 level loading, 4 play, 8 help, 9 about, 10 dialog setup, 12 end, 13 level
     * select, 14 transition, 16 opening dialog, 17 results, 18 sound, 19 start screen, 20 failed,
     * 21 no save, 22 overwrite prompt, 23 shop, 25 popup, 28 exit prompt.
     */
    public static int state;
    /**
     * Whole opening-dialog script read from dialoge.bin; entries are taken from it by index, and
     * it is set to null when the script ends.
     */
    private static String dialogData;
    private static String dialogEntry;
    private static String speakerName;
    private static int speakerSide;
    /**
     * Index of the current entry in dialogData; when GameUtil.nextEntry returns null past the last
     * entry, the dialog ends.
     */
    private static int dialogIndex;
    private static String dialogText;
    /**
     * Line offset of wrapped text, shared by the opening dialog and the popup; each confirm press
     * on unfinished text adds one.
     */
    public static int dialogScroll;
    /**
     * Popup fields used by state 25; the title and body are drawn, and all three are set to null
     * when the popup closes.
     */
    public static String popupText;
    public static String popupTitle;
    public static String popupBody;
    /**
     * Five values filled by GameUtil.readEntry for the help and about texts: comparing [0] with
     * [1] decides whether the first soft key shows, [1] is the paging step, and [1] to [4] go to
     * scrollText.
     */
    private int[] textMetrics;
    /**
     * Four flags set one by one during the start-screen animation.
     */
    private static boolean[] levelFlags = new boolean[4];
    /**
     * Item ids offered in the shop; each is an index into itemPrices, itemDurations and
     * itemDescriptions, and drawShop reads it on every shop frame.
     */
    public static int[] itemIds;
    private GameScreen engine;
    /**
     * Step counter shared by asset loading in state 1 (18 steps fill the bar) and level loading in
     * state 3 (53 steps); each state sets it back to 0 when it finishes.
     */
    private int loadProgress;
    /**
     * Created by loadSound and used by paint, openMenu and resetToMenu.
     */
    public static Sound sound;
    /**
     * Start-screen image, loaded from img.bin when asset loading finishes.
     */
    private Image background;

    // 参数常量（从param.bin读取）
    public static final int paramJ;
    /**
     * Each of these is assigned once in the static block; paramK, paramO and paramS are fixed at 1
     * rather than read from the file.
     */
    public static final int paramK;
    public static final int paramL;
    public static final int paramM;
    public static final int paramN;
    public static final int paramO;
    public static final int paramP;
    public static final int paramQ;
    public static final int paramR;
    public static final int paramS;
    public static final int paramT;
    public static final int paramU;
    public static final int paramV;
    public static final int paramW;
    public static final int paramX;
    /**
     * Text of param.bin, read once in the static block; GameUtil.readParam then takes fields from
     * it by index.
     */
    private static String paramData;

    /**
     * Title that drawTitledPage draws for states 8 and 9.
     */
    private String pageTitle;
    /**
     * Save record store opened by the constructor; only record 1 is touched here.
     */
    private static SaveStore recordStore;
    private Image splashImage;
    /**
     * Top row of the level list; it moves with stageIndex, so the selected level is always drawn
     * in the first visible row at y 36.
     */
    private static int levelScroll;
    /**
     * First of the five visible shop slots, and the highlighted item; both are indices into
     * itemIds.
     */
    private int itemFirst;
    private int itemCursor;

    // 道具价格 (17种物品)
    private static final int[] itemPrices = new int[17];
    // 道具效果数值
    public static final int[] itemDurations = new int[17];
    // 道具描述 (17种)
    public static final String[] itemDescriptions;

    /**
     * Vertical offset of the shop description text, 0 at the top and negative as the text scrolls
     * down; scrollList changes it and openShop resets it.
     */
    private int textOffset;
    /**
     * Pixels moved per scroll key; openShop sets it to 5.
     */
    private int scrollStep;
    /**
     * Whether the up and down arrows beside the shop text are drawn; scrollList keeps them in step
     * with textOffset.
     */
    private boolean canScrollUp;
    private boolean canScrollDown;
    /**
     * Frames shown on the end screen; confirm is ignored until it reaches 20.
     */
    private int endTimer;
    /**
     * Size used to place the start animation in state 19.
     */
    private int panelWidth = 110;
    private int panelHeight = 28;

    static {
        // 从 param.bin 读取配置参数
        paramData = GameUtil.readString("/res/param.bin", 0);
        GameUtil.readParam(paramData, 2);
        // Shifting right by 10 divides by 1024, rounding toward negative infinity, so a stored
        // 5120 becomes 5; fields read without the shift are kept as they are.
        paramJ = GameUtil.readParam(paramData, 7) >> 10;
        GameUtil.readParam(paramData, 8);
        paramK = 1;
        paramU = GameUtil.readParam(paramData, 12);
        paramL = GameUtil.readParam(paramData, 15) >> 10;
        paramM = GameUtil.readParam(paramData, 16);
        GameUtil.readParam(paramData, 19);
        paramV = GameUtil.readParam(paramData, 20) >> 10;
        GameUtil.readParam(paramData, 21);
        GameUtil.readParam(paramData, 22);
        paramS = 1;
        paramW = GameUtil.readParam(paramData, 24) >> 10;
        GameUtil.readParam(paramData, 25);
        GameUtil.readParam(paramData, 26);
        paramX = GameUtil.readParam(paramData, 27);
        GameUtil.readParam(paramData, 28);
        GameUtil.readParam(paramData, 30);
        paramN = GameUtil.readParam(paramData, 33) >> 10;
        paramO = 1;
        paramT = GameUtil.readParam(paramData, 35);
        paramP = GameUtil.readParam(paramData, 38) >> 10;
        GameUtil.readParam(paramData, 39);
        paramQ = GameUtil.readParam(paramData, 40) >> 10;
        paramR = GameUtil.readParam(paramData, 41) >> 10;
        GameUtil.readParam(paramData, 42);
        GameUtil.readParam(paramData, 43);

        // 道具价格
        itemPrices[0] = 800;
        // The array index is the item id; for example id 12 costs 5000 and id 13 costs 8000, the
        // two highest prices. The shop compares this price with Player.score.
        itemPrices[1] = 800;
        itemPrices[2] = 600;
        itemPrices[3] = 600;
        itemPrices[4] = 1000;
        itemPrices[5] = 800;
        itemPrices[6] = 1000;
        itemPrices[7] = 600;
        itemPrices[8] = 500;
        itemPrices[9] = 800;
        itemPrices[10] = 1000;
        itemPrices[11] = 800;
        itemPrices[12] = 5000;
        itemPrices[13] = 8000;
        itemPrices[14] = 1000;
        itemPrices[15] = 1000;
        itemPrices[16] = 1000;
        // 道具效果数值
        itemDurations[0] = 40;
        // Indexed by item id like the prices; ids 10 to 13 hold 0, and id 8 holds 500, the same
        // amount its description gives.
        itemDurations[1] = 30;
        itemDurations[2] = 40;
        itemDurations[3] = 40;
        itemDurations[4] = 30;
        itemDurations[5] = 30;
        itemDurations[6] = 1;
        itemDurations[7] = 3;
        itemDurations[8] = 500;
        itemDurations[9] = 30;
        itemDurations[10] = 0;
        itemDurations[11] = 0;
        itemDurations[12] = 0;
        itemDurations[13] = 0;
        itemDurations[14] = 1;
        itemDurations[15] = 1;
        itemDurations[16] = 1;

        // 道具描述
        itemDescriptions = new String[]{
            "变为四向炮管持续40秒",
            "发射火焰攻击持续30秒",
            "炮弹能够穿墙持续40秒",
            "阻止敌人坦克移动40秒",
            "时间停止持续30秒",
            "增加坦克防护罩30秒",
            "增加坦克个数",
            "补充坦克生命1格",
            "得到金钱500",
            "增加基地防护墙30秒",
            "呼叫空中支援打击敌人",
            "传送坦克回到基地",
            "立即取得本场战斗胜利",
            "全部能力提升至顶级",
            "装甲等级提升1级",
            "火炮等级提升1级",
            "引擎等级提升1级"
        };
    }

    // =========================================================================
    // 构造方法
    // =========================================================================
    public GameScreen2(GameScreen engine) {
        this.engine = engine;
        // Five slots that GameUtil.readEntry fills; they are reused for both the help and the
        // about text.
        this.textMetrics = new int[5];
        state = 0; // 初始状态：开场

        // 初始化存档
        recordStore = new SaveStore("three", 1);
        // A first byte of 0 in record 1 is taken to mean there is no save data yet, and a
        // four-byte default record is written in its place.
        byte[] header = recordStore.readRecord(1);
        if (header[0] == 0) {
            // 首次运行，初始化存档
            byte[] init = new byte[4];
            init[0] = 1;
            init[1] = 0;
            init[2] = 0;
            init[3] = 4;
            recordStore.writeRecord(init, 1);
        }
    }

    // =========================================================================
    // 动画辅助方法 - 对话框进场动画
    // =========================================================================
    protected final boolean drawSlideIn(Graphics g, boolean drawBorder, boolean captureQuad, boolean drawOverlay, boolean drawCorner) {
        // Draws one frame of a panel sliding in and returns true once transitionStep reaches 4.
        // The step is read before it is incremented, so calls starting from 0 draw at offsets 68,
        // 51, 34 and 17 pixels and return true on the fourth call; later calls draw at offset 0
        // and keep returning true. drawBorder clears the screen first, captureQuad replaces the
        // sliding box with yes/no keys and (with drawCorner) a fixed box raised 38 pixels, and
        // drawOverlay replaces the side frame with a sliding title tab.
        ImageBank fonts = GameStage.hudImages;
        // Top of the box: the screen height minus the bottom bar (frame 1), one text line, the box
        // edge (frame 12) and 8 pixels of margin.
        int boxOffsetY = 160 - fonts.getHeight(1) - engine.fontHeight - fonts.getHeight(12) - 8;
        if (drawBorder) {
            GameUtil.fillArea(g, 0, 0, 128, 160, 0);
        }
        if (!captureQuad) {
            // There are 14 edge tiles 9 pixels apart and a fill of 18 columns of 7-pixel tiles,
            // with enough 12-pixel rows to reach the screen bottom; the whole box is pushed down
            // by (4 - transitionStep) * 17.
            for (int i = 0; i < 14; i++) {
                fonts.drawFrame(g, 0 + i * 9, boxOffsetY + (4 - transitionStep) * 17, 12);
            }
            for (int i = 0; i < 18; i++) {
                for (int j = 0; j < (160 - boxOffsetY) / 12 + 1; j++) {
                    fonts.drawFrame(g, 0 + i * 7, boxOffsetY + 5 + (4 - transitionStep) * 17 + j * 12, 21);
                }
            }
        } else if (drawCorner) {
            // 面板整体上移 38 像素绘制
            int tileWidth = fonts.getWidth(12);
            int fillWidth = fonts.getWidth(21);
            int fillHeight = fonts.getHeight(21);
            int fillTop = boxOffsetY + 5;
            // Tile counts here come from the frame sizes. Subtracting -38 adds 38 pixels of
            // height, so the fill still reaches the bottom after the 38-pixel lift.
            for (int i = 0; i < 128 / tileWidth; i++) {
                fonts.drawFrame(g, 0 + i * tileWidth, boxOffsetY - 38, 12);
            }
            for (int i = 0; i < 128 / fillWidth; i++) {
                for (int j = 0; j < (160 - fillTop - -38) / fillHeight; j++) {
                    fonts.drawFrame(g, 0 + i * fillWidth, fillTop + j * fillHeight - 38, 21);
                }
            }
        }
        if (!drawOverlay) {
            // The side columns slide in from the screen edges: as transitionStep goes from 0 to 4,
            // the left x runs from -4 to 0 and the right x from 128 to 124.
            for (int i = 0; i < (160 - fonts.getHeight(0) - fonts.getHeight(1)) / fonts.getHeight(11); i++) {
                fonts.drawFrame(g, -4 + transitionStep, fonts.getHeight(0) + fonts.getHeight(10) + i * fonts.getHeight(11), 11);
                fonts.drawFrame(g, 128 - transitionStep, fonts.getHeight(0) + fonts.getHeight(10) + i * fonts.getHeight(11), 32779);
            }
            fonts.drawFrame(g, 0, fonts.getHeight(0), 10);
            fonts.drawFrame(g, 128 - fonts.getWidth(10), fonts.getHeight(0), 32778);
            fonts.drawFrame(g, 0, 160 - fonts.getHeight(1) - fonts.getHeight(10), 16394);
            fonts.drawFrame(g, 128 - fonts.getWidth(10), 160 - fonts.getHeight(1) - fonts.getHeight(10), 49162);
        }
        // The top and bottom bars are drawn after the panels, so they cover them.
        fonts.drawFrame(g, 0, 0, 0);
        fonts.drawFrame(g, 0, 160 - fonts.getHeight(1), 1);
        // The raised shop box gets yes/no keys; every other panel gets the normal soft keys.
        if (captureQuad) {
            GameUtil.drawYesNoKeys(g, fonts, 128, 160, true, true);
        } else {
            GameUtil.drawSoftKeys(g, fonts, 128, 160, true, false);
        }
        if (drawOverlay) {
            // The title tab starts 68 pixels to the left (transitionStep - 4 = -4) and reaches its
            // place at step 4; its middle piece repeats in 3-pixel steps between the left pieces
            // and x 107.
            for (int i = 0; i < (108 - fonts.getWidth(16) - fonts.getWidth(17)) / fonts.getWidth(18); i++) {
                fonts.drawFrame(g, fonts.getWidth(16) + fonts.getWidth(17) + (transitionStep - 4) * 17 + i * 3, boxOffsetY - 2 + 2 - fonts.getHeight(16), 18);
            }
            fonts.drawFrame(g, 0 + (transitionStep - 4) * 17, boxOffsetY - 2 - fonts.getHeight(16), 16);
            fonts.drawFrame(g, fonts.getWidth(16) + (transitionStep - 4) * 17, boxOffsetY - 2 + 1 - fonts.getHeight(16), 17);
            fonts.drawFrame(g, 107 + (transitionStep - 4) * 17, boxOffsetY - 2 + 1 - fonts.getHeight(16), 32785);
        }
        // The clamp keeps the step at 4, so later frames draw the panel at rest.
        if (++transitionStep >= 4) {
            transitionStep = 4;
            return true;
        }
        return false;
    }

    // 关卡序号换算为关卡编号：每四关之后跳过一个编号
    private int toStageIndex(int stage) {
        // Example: stages 0-3 map to 0-3, 4-7 to 5-8 and 8-11 to 10-13; stage 12 and above add 3,
        // so stage 19 loads level id 22.
        if (stage > 11) {
            return stage + 3;
        }
        if (stage > 7) {
            return stage + 2;
        }
        if (stage > 3) {
            return stage + 1;
        }
        return stage;
    }

    // 绘制带标题的页面框
    private void drawTitledPage(Graphics g, String title) {
        // Clears the screen, tiles a header band, then draws the side edges and corners at fixed
        // positions and the top and bottom bars; the title is centred at x 64, y 20.
        GameUtil.fillArea(g, 0, 0, 128, 160, 0);
        ImageBank fonts = GameStage.hudImages;
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 7; j++) {
                fonts.drawFrame(g, 0 + (i << 3), 16 + (j << 2), 13);
            }
        }
        for (int i = 0; i < 36; i++) {
            fonts.drawFrame(g, 0, 43 + (i << 2), 11);
            fonts.drawFrame(g, 124, 43 + (i << 2), 32779);
        }
        fonts.drawFrame(g, 0, 44, 10);
        fonts.drawFrame(g, 121, 44, 32778);
        fonts.drawFrame(g, 0, 182, 16394);
        fonts.drawFrame(g, 121, 182, 49162);
        fonts.drawFrame(g, 15, 16, 6);
        fonts.drawFrame(g, 64, 16, 32774);
        fonts.drawFrame(g, 0, 0, 0);
        fonts.drawFrame(g, 0, 160 - fonts.getHeight(1), 1);
        // The help, about and sound pages draw their own soft keys, so only other titles get them
        // here. The load page passes (false, true) to drawSoftKeys, the new-game page draws yes/no
        // keys, and every other title passes (true, false).
        if (title.compareTo("帮助") != 0 && title.compareTo("关于") != 0
                && title.compareTo("声音选项") != 0) {
            g.setClip(0, 0, 128, 160);
            if (title.compareTo("载入游戏") == 0) {
                GameUtil.drawSoftKeys(g, fonts, 128, 160, false, true);
            } else if (title.compareTo("新游戏") == 0) {
                GameUtil.drawYesNoKeys(g, fonts, 128, 160, true, true);
            } else {
                GameUtil.drawSoftKeys(g, fonts, 128, 160, true, false);
            }
        }
        g.setClip(0, 0, 128, 160);
        GameUtil.drawText(g, title, 64, 20, 17, 0, 9032420);
    }

    // 游戏中打开主菜单
    public final void openMenu() {
        // Acts only during play with no stage dialog open. The cursor starts on "返回游戏" (index 2),
        // and the result assets loaded here are released again when play resumes.
        if (state == 4 && !engine.stage.dialogOpen) {
            state = 2;
            menuCursor = 2;
            menuFirst = 2;
            engine.resetKeys();
            GameStage.loadResultAssets();
            sound.stop();
        }
    }

    // 触发商店
    public final void openShop() {
        // Acts only during play with no stage dialog open; the item strip and the description
        // scroll start at the top, with only the down arrow shown.
        if (state == 4 && !engine.stage.dialogOpen) {
            state = 23; // 商店状态
            scrollStep = 5;
            textOffset = 0;
            canScrollUp = false;
            canScrollDown = true;
            itemFirst = 0;
            itemCursor = 0;
            engine.resetKeys();
        }
    }

    // 触发声音设置
    public final void openSoundSettings() {
        // Selects the stand-alone layout; because returnToSound stays false, answering leads on to
        // asset loading (state 1).
        showSoundPrompt = true;
        state = 18; // 声音设置状态
        engine.resetKeys();
    }

    // 加载声音
    public final void loadSound() {
        // Must run before paint reaches any state that plays or stops sound.
        sound = Sound.load(6, "/res/sound.bin", 4);
        GameUtil.setMode(12);
        GameUtil.reset();
    }

    // =========================================================================
    // 绘制方法 - 主渲染循环
    // =========================================================================
    public final void paint(Graphics g) {
        // The whole dispatch is wrapped so that an exception during a frame is only logged; state
        // keeps its value, so the same screen is tried again on the next paint.
        try {
            switch (state) {
                case 0: // 开场动画
                    engine.drawSplash(g);
                    break;

                case 1: { // INTRO - 加载资源
                    GameUtil.fillArea(g, 0, 0, 128, 160, 0);
                    // The bar grows by 128/18 pixels per step; for example step 9 gives 64 pixels,
                    // half the width, and 18 steps fill it.
                    int lp = loadProgress * 128 / 18;
                    g.setClip(0, 0, 128, 160);

                    g.setColor(2121273);
                    g.fillRect(0, 128, 128, 1);
                    g.fillRect(0, 134, 128, 1);
                    g.setColor(2845764);
                    g.fillRect(0, 129, 128, 5);
                    g.setColor(16772694);
                    g.fillRect(0, 128, lp, 1);
                    g.setColor(13612561);
                    g.fillRect(0, 134, lp, 1);
                    g.setColor(15191342);
                    g.fillRect(0, 129, lp, 5);
                    GameUtil.drawText(g, "正在读取", 64, 126, 33, 0, 9032420);

                    // 加载完成后进入开始画面
                    boolean loaded = GameStage.loadAssets(loadProgress++);
                    if (loaded) {
                        background = GameUtil.loadImage("/res/img.bin", 0);
                        menuFirst = 3;
                        menuCursor = 3;
                        engine.resetKeys();
                        state = 19;
                        sound.play(0, 1);
                        loadProgress = 0;
                    }
                    break;
                }

                case 2: { // MENU - 主菜单
                    GameUtil.fillArea(g, 0, 0, 128, 160, 0);

                    try {
                        // The menu image is created again on every menu frame.
                        splashImage = Image.createImage("/0.png");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    g.drawImage(splashImage, 64, 66 - splashImage.getHeight() / 2, 17);

                    boolean shouldProcessInput = false;
                    boolean shouldExit = false;
                    ImageBank fonts = GameStage.hudImages;

                    // The panel is centred horizontally and rests on the bottom bar; the label
                    // sits 8 pixels in and 12 pixels down inside it.
                    int panelX = (128 - fonts.getWidth(7)) / 2;
                    int panelY = 160 - fonts.getHeight(1) - fonts.getHeight(7);
                    int textX = panelX + 8;
                    int textY = panelY + 12;

                    // The first menu frame draws the panel 68 pixels low and each frame raises it
                    // by 17. On the fifth frame splashStep would pass 4, so the panel comes to
                    // rest and input is read.
                    fonts.drawFrame(g, panelX, panelY + (4 - splashStep) * 17, 7);
                    fonts.drawFrame(g, 0, 160 - fonts.getHeight(1), 1);
                    GameUtil.drawSoftKeys(g, fonts, 128, 160, true, false);
                    if (++splashStep > 4) {
                        splashStep = 4;
                        shouldExit = true;
                    }
                    if (shouldExit) {
                        // Gives 0 or 2 pixels on alternate frames, moving the two arrows apart and
                        // back together.
                        int bobOffset = engine.frameCount % 2 << 1;
                        fonts.drawFrame(g, 64, textY - 4 - bobOffset, 23);
                        fonts.drawFrame(g, 64, textY + fonts.getHeight(22) + 2 + bobOffset, 16407);
                        fonts.drawFrame(g, textX, textY, 22);

                        g.setClip(textX, textY, fonts.getWidth(22), fonts.getHeight(22));
                        // Labels from index 2 up are drawn on every frame; a lower index would
                        // show on only 2 of every 6 frames.
                        if (menuCursor >= 2 || engine.frameCount % 6 > 3) {
                            GameUtil.drawText(g, menuLabels[menuCursor], 64, textY + (fonts.getHeight(22) - engine.fontHeight) / 2, 17, 2162688, 16773813);
                        }

                        int key = engine.pollKey();
                        // Code 4 steps back and code 8 steps forward, wrapping between menuFirst
                        // and 8; for example, with menuFirst 3, stepping back from 3 gives 8 and
                        // stepping forward from 8 gives 3.
                        switch (key) {
                            case 4:
                                menuCursor--;
                                if (menuCursor < menuFirst) {
                                    menuCursor = 8;
                                }
                                break;
                            case 8:
                                menuCursor++;
                                if (menuCursor >= 9) {
                                    menuCursor = menuFirst;
                                }
                                break;
                            case 16:
                            case 262144:
                                shouldProcessInput = true;
                                engine.resetKeys();
                                break;
                        }

                        if (shouldProcessInput) {
                            switch (menuCursor) {
                                case 2: {
                                    // 返回游戏
                                    long millis = System.currentTimeMillis();
                                    engine.stage.pausedMillis += millis - engine.stage.nowMillis;
                                    state = 4;
                                    GameStage.releaseResultAssets();
                                    sound.play(1, -1);
                                    break;
                                }
                                case 3:
                                    // 新游戏
                                    if (GameUtil.readSetting(6) > 0) {
                                        state = 22;
                                    } else {
                                        state = 10;
                                        if (showSoundPrompt) {
                                            showSoundPrompt = false;
                                        }
                                        // Same reset as the overwrite prompt's yes: progress goes
                                        // back to level 0, GameUtil.open and commit run, and state
                                        // 10 starts the opening dialog.
                                        textScroll = 0;
                                        levelScroll = 0;
                                        stageIndex = 0;
                                        unlockedStage = 0;
                                        GameUtil.open();
                                        GameUtil.commit();
                                    }
                                    break;
                                case 4:
                                    // 载入游戏
                                    GameUtil.reset();
                                    if (GameUtil.readSetting(6) > 0) {
                                        // Setting 0 restores unlockedStage, and both the selection
                                        // and the list scroll are set to it before the level
                                        // select opens.
                                        levelScroll = unlockedStage = GameUtil.readSetting(0);
                                        stageIndex = unlockedStage;
                                        Player.loadProgress();
                                        if (!showSoundPrompt) {
                                            engine.clearTarget();
                                        }
                                        GameStage.timerActive = false;
                                        state = 13;
                                    } else {
                                        state = 21;
                                    }
                                    break;
                                case 5:
                                    // 声音设置
                                    returnToSound = true;
                                    state = 18;
                                    engine.resetKeys();
                                    break;
                                case 6:
                                    // 帮助
                                    textContent = GameUtil.readEntry("/res/string.bin", 0, textMetrics);
                                    pageTitle = "帮助";
                                    textScroll = 0;
                                    state = 8;
                                    break;
                                case 7:
                                    // 关于
                                    textContent = GameUtil.readEntry("/res/string.bin", 1, textMetrics);
                                    pageTitle = "关于";
                                    textScroll = 0;
                                    state = 9;
                                    break;
                                case 8:
                                    // 退出
                                    state = 28;
                            }
                        }
                    }
                    break;
                }

                case 3: { // 关卡加载
                    g.setColor(0);
                    g.setClip(0, 0, 128, 160);
                    g.fillRect(0, 0, 128, 160);
                    // Same bar layout as state 1, but scaled over 53 steps; step 53 itself is the
                    // finishing step.
                    int barWidth = (loadProgress * 128) / 53;
                    g.setClip(0, 0, 128, 160);
                    g.setColor(2121273);
                    g.fillRect(0, 128, 128, 1);
                    g.fillRect(0, 134, 128, 1);
                    g.setColor(2845764);
                    g.fillRect(0, 129, 128, 5);
                    g.setColor(16772694);
                    g.fillRect(0, 128, barWidth, 1);
                    g.setColor(13612561);
                    g.fillRect(0, 134, barWidth, 1);
                    g.setColor(15191342);
                    g.fillRect(0, 129, barWidth, 5);
                    GameUtil.drawText(g, "正在读取", 64, 126, 33, 0, 9032420);
                    switch (loadProgress) {
                        case 0:
                            // On a reload the current level id is compared with the one wanted. If
                            // they match, the map is reset and reloaded in place and the counter
                            // jumps straight to 53; otherwise the old stage is released and
                            // dropped, and a full load follows step by step.
                            if (sceneLoaded) {
                                if (GameStage.levelId == toStageIndex(stageIndex)) {
                                    loadProgress = 53;
                                    int px = engine.stage.mapY;
                                    int py = engine.stage.mapX;
                                    int plvl = engine.stage.mapType;
                                    engine.stage.map.reset(false);
                                    engine.stage.map.load(px, py, plvl, true);
                                    ResourceLoader.load(0, 1);
                                } else {
                                    ResourceLoader.endLoad();
                                    ImageBank.releaseUnlocked();
                                    engine.stage.release();
                                    engine.stage = null;
                                    System.gc();
                                    loadProgress++;
                                }
                            } else {
                                loadProgress++;
                            }
                            break;
                        // Last step: the level and view are reset, keys are cleared, and the
                        // opening transition (state 14) begins with both fade counters at 0.
                        case 53:
                            engine.stage.resetLevel();
                            engine.stage.resetView();
                            sceneLoaded = true;
                            engine.clearKeyState();
                            engine.resetKeys();
                            fadeOutCounter = 0;
                            fadeCounter = 0;
                            state = 14;
                            loadProgress = 0;
                            break;
                        default:
                            // Steps 1 to 52 call GameStage.load with 0 to 51; whenever it reports
                            // completion, GameStage.instance becomes the engine's stage.
                            if (GameStage.load(engine, toStageIndex(stageIndex), loadProgress - 1)) {
                                engine.stage = GameStage.instance;
                            }
                            loadProgress++;
                    }
                    break;
                }

                case 4: // PLAYING - 游戏主循环
                    // During play the stage updates and then paints, once per paint call.
                    engine.stage.update();
                    engine.stage.paint(g);
                    break;

                case 8: // 帮助页面
                case 9: { // 关于页面
                    drawTitledPage(g, pageTitle);
                    // The first soft key is shown only when textMetrics[0] exceeds textMetrics[1].
                    GameUtil.drawSoftKeys(g, GameStage.hudImages, 128, 160, textMetrics[0] > textMetrics[1], true);
                    g.setClip(0, 0, 128, 160);
                    // scrollText reports whether the last page is showing; confirm then goes back
                    // to the start, otherwise it moves forward by textMetrics[1].
                    boolean atEnd = GameUtil.scrollText(g, textContent, textScroll, textMetrics[1], textMetrics[2], textMetrics[3], textMetrics[4], 20);
                    int key = engine.pollKey();
                    switch (key) {
                        case 262144: // 确认
                            if (atEnd) {
                                textScroll = 0;
                            } else {
                                textScroll = textScroll + textMetrics[1];
                            }
                            engine.resetKeys();
                            break;
                        case 524288: // 返回
                            // Leaving drops the text and resets the offset; the menu reads the
                            // text again on the next visit.
                            textScroll = 0;
                            state = 2;
                            textContent = null;
                            engine.resetKeys();
                    }
                    break;
                }

                case 10: // 加载开场对话
                    // Sets up the first dialog entry: the script is read whole, entry 0 is split
                    // into speaker, side and text, and both slide steps are cleared so the box and
                    // portrait animate in.
                    dialogScroll = 0;
                    dialogIndex = 0;
                    dialogData = GameUtil.readString("/res/dialoge.bin", 0);
                    dialogEntry = GameUtil.nextEntry(dialogData, dialogIndex);
                    speakerName = GameUtil.getSpeaker(dialogEntry);
                    speakerSide = GameUtil.getSide(dialogEntry);
                    dialogText = GameUtil.getDialogText(dialogEntry);
                    state = 16;
                    transitionStep = 0;
                    introStep = 0;
                    break;

                case 12: { // 游戏结束画面
                    // Counts frames, so confirm is ignored for the first 20.
                    endTimer++;
                    g.setColor(0);
                    g.setClip(0, 0, 128, 160);
                    g.fillRect(0, 0, 128, 160);
                    GameUtil.drawText(g, "祝您愉快", 64, 80, 33, 0, 9032420);
                    GameUtil.drawText(g, "游戏结束", 64, 80 + engine.fontHeight + 2, 33, 0, 9032420);
                    GameUtil.drawText(g, "按5键返回", 64, 130, 17, 0, 9032420);
                    int key = engine.pollKey();
                    // Only key code 16 leaves this screen; the menu then starts on "新游戏", with
                    // entries from index 3.
                    if (key == 16 && endTimer >= 20) {
                        menuCursor = 3;
                        menuFirst = 3;
                        state = 2;
                        engine.resetKeys();
                    }
                    break;
                }

                case 13: { // 选关菜单
                    GameUtil.fillArea(g, 0, 0, 128, 160, 0);
                    // A circle and cross lines are drawn around (30, 44), with a radius of half
                    // the font height.
                    int radius = engine.fontHeight / 2;
                    int lineY = 44;
                    int lineX = 30;
                    g.setClip(0, 0, 128, 160);
                    g.setColor(255);
                    g.drawArc(lineX - radius, lineY - radius, radius * 2, radius * 2, 0, 360);
                    g.drawLine(0, lineY, lineX - radius, lineY);
                    g.drawLine(lineX, 0, lineX, lineY - radius);
                    g.drawLine(radius + lineX, lineY, 128, lineY);
                    g.drawLine(lineX, radius + lineY, lineX, 160);
                    // The clip height is a whole number of rows plus the 36-pixel top; with a
                    // 12-pixel font, 124 / 15 = 8 rows, and 8 * 15 + 36 = 156.
                    g.setClip(0, 0, 128, 124 / (engine.fontHeight + 3) * (engine.fontHeight + 3) + 36);
                    // Row k is drawn at 36 + (k - levelScroll) rows, so the selected level stays
                    // at y 36 while the list moves. Levels up to unlockedStage use colour 65280
                    // and the rest 12040118.
                    for (int k = 0; k < 20; k++) {
                        if (k <= unlockedStage) {
                            g.setColor(65280);
                        } else {
                            g.setColor(12040118);
                        }
                        g.drawString("第 " + (k + 1) + "关", 64, 36 + k * (engine.fontHeight + 3) - levelScroll * (engine.fontHeight + 3), 17);
                    }
                    int key = engine.pollKey();
                    switch (key) {
                        // Selection and scroll move together and are clamped between 0 and
                        // unlockedStage, so a level beyond it cannot be chosen.
                        case 4:
                            stageIndex--;
                            levelScroll--;
                            if (stageIndex < 0) {
                                stageIndex = 0;
                                levelScroll = 0;
                            }
                            break;
                        case 8:
                            stageIndex++;
                            levelScroll++;
                            if (stageIndex > unlockedStage) {
                                stageIndex = unlockedStage;
                                levelScroll = unlockedStage;
                            }
                            break;
                        case 16:
                        case 262144:
                            // Every path into this screen leaves loadProgress at 0, so state 3
                            // starts from its first step.
                            state = 3;
                            engine.resetKeys();
                    }
                    break;
                }

                case 14: // 关卡开场过渡动画
                    g.setClip(0, 0, 128, 160);
                    // Closing phase: four bands in the current colour grow by 8 pixels (top and
                    // bottom) and 6 pixels (sides) per frame. At counter 10 the top and bottom
                    // bands are 80 pixels each and cover the screen; the next frame switches to
                    // the opening phase with fadeCounter at 11.
                    if (fadeOutCounter >= 0) {
                        fadeOutCounter++;
                        g.fillRect(0, 0, 128, 8 * fadeOutCounter);
                        g.fillRect(0, 0, 6 * fadeOutCounter, 160);
                        g.fillRect(0, 160 - 8 * fadeOutCounter, 128, 8 * fadeOutCounter);
                        g.fillRect(128 - 6 * fadeOutCounter, 0, 6 * fadeOutCounter, 160);
                        if (fadeOutCounter > 10) {
                            fadeOutCounter = -1;
                            fadeCounter = 11;
                        }
                    } else {
                        // Opening phase: the map is painted under bands that shrink from 80 pixels
                        // (fadeCounter 10) to 0. At that point play starts, the result assets are
                        // released and the play music restarts.
                        engine.stage.paintMap(g);
                        g.setClip(0, 0, 128, 160);
                        g.setColor(0);
                        fadeCounter--;
                        g.fillRect(0, 0, 128, 8 * fadeCounter);
                        g.fillRect(0, 0, 6 * fadeCounter, 160);
                        g.fillRect(0, 160 - 8 * fadeCounter, 128, 8 * fadeCounter);
                        g.fillRect(128 - 6 * fadeCounter, 0, 6 * fadeCounter, 160);
                        if (fadeCounter < 1) {
                            fadeCounter = 0;
                            state = 4;
                            GameStage.releaseResultAssets();
                            sound.stop();
                            sound.play(1, -1);
                        }
                    }
                    break;

                case 16: { // OPENING - 开场对话框
                    boolean textDone = false;
                    // Baseline for the portraits: the bottom of each portrait sits on this line,
                    // above the text box.
                    int boxTopY = 142 - engine.fontHeight - 5 - 8;
                    boolean shown = drawSlideIn(g, true, false, false, false);
                    if (shown) {
                        g.setClip(0, 0, 128, 160);
                        // 绘制角色头像
                        if (speakerName.compareTo("布鲁斯") == 0 && speakerSide == 0) {
                            GameStage.labelImages.drawFrame(g, 4 - (4 - introStep) * 17, boxTopY - GameStage.labelImages.getHeight(0), 0);
                        }
                        if (speakerName.compareTo("巴尔") == 0 && speakerSide == 1) {
                            GameStage.alertImages.drawFrame(g, 91 + (4 - introStep) * 17, boxTopY - GameStage.alertImages.getHeight(0), 32768);
                        }

                        // 绘制对白文字
                        int textY = 142 - engine.fontHeight - 2;
                        g.setClip(0, 0, 128, 160);
                        // drawWrapped returns true once the last lines of dialogText are visible
                        // at offset dialogScroll.
                        textDone = GameUtil.drawWrapped(g, dialogText, dialogScroll, 1, 16, textY, 98, 0, true, 0, 9032420);
                        if (++introStep >= 4) {
                            introStep = 4;
                        }
                    }
                    // 按下确认键
                    int key = engine.pollKey();
                    switch (key) {
                        case 16:
                        case 262144:
                            // Keys count only after the box has finished sliding in. Unfinished
                            // text scrolls one line; finished text loads the next entry and
                            // replays the portrait slide.
                            if (shown) {
                                if (textDone) {
                                    dialogScroll = 0;
                                    dialogIndex++;
                                    dialogEntry = GameUtil.nextEntry(dialogData, dialogIndex);
                                    if (dialogEntry != null) {
                                        introStep = 0;
                                        speakerName = GameUtil.getSpeaker(dialogEntry);
                                        speakerSide = GameUtil.getSide(dialogEntry);
                                        dialogText = GameUtil.getDialogText(dialogEntry);
                                    } else {
                                        // 对话结束
                                        dialogData = null;
                                        dialogEntry = null;
                                        speakerName = null;
                                        dialogText = null;
                                        Player.resetSlot(0);
                                        state = 13;
                                        loadProgress = 0;
                                    }
                                } else {
                                    dialogScroll++;
                                }
                            }
                    }
                    break;
                }

                case 17: { // 关卡结算画面
                    drawTitledPage(g, "过关统计");
                    g.setColor(16580429);
                    GameUtil.drawText(g, "杀敌数目", 14, 46, 20, 0, 9032420);
                    GameUtil.drawText(g, "统计金钱", 14, 46 + (engine.fontHeight + 2), 20, 0, 9032420);
                    GameUtil.drawText(g, "过关评价", 14, 46 + (engine.fontHeight + 2 << 1), 20, 0, 9032420);
                    // Row one shows GameStage.killCount and row two Player.score, although they
                    // are drawn in the other order.
                    GameUtil.drawText(g, String.valueOf(Player.score), 114, 46 + (engine.fontHeight + 2), 24, 0, 9032420);
                    GameUtil.drawText(g, String.valueOf(GameStage.killCount), 114, 46, 24, 0, 9032420);

                    // Rank rises one step per 1500 points and is capped at 3; for example, a score
                    // of 3200 gives 2 ("校官"), and 4500 or more gives "将军".
                    int rank = Player.score / 1500;
                    if (rank > 3) {
                        rank = 3;
                    }
                    String[] ranks = {"士兵", "尉官", "校官", "将军"};
                    GameUtil.drawText(g, ranks[rank], 114, 46 + (engine.fontHeight + 2 << 1), 24, 0, 9032420);

                    if (engine.frameCount % 8 > 3) {
                        GameUtil.drawText(g, "按5键继续", 64, 110, 17, 0, 9032420);
                    }

                    int key = engine.pollKey();
                    switch (key) {
                        case 16: // 确认
                        case 262144:
                            // Levels 0 to 18 lead to the next one: the selection and list scroll
                            // move to it, unlockedStage is raised if needed and written to setting
                            // 0, and progress is committed. Clearing level 19 ends the game
                            // instead (state 12).
                            if (stageIndex < 19) { // 下一关
                                stageIndex++;
                                levelScroll = stageIndex;
                                if (stageIndex > unlockedStage) {
                                    unlockedStage = stageIndex;
                                }
                                state = 13;
                                GameUtil.writeSetting(0, unlockedStage);
                                Player.saveProgress();
                                GameUtil.commit();
                                engine.resetKeys();
                                break;
                            }
                            state = 12;
                            endTimer = 0;
                            engine.resetKeys();
                    }
                    break;
                }

                case 18: { // 声音设置页面
                    // The prompt is centred between two lines drawn at y 53 and at 53 + font
                    // height + 6.
                    int lineY2 = 53 + engine.fontHeight + 6;
                    int textCenterY = 53 + (lineY2 - 53 - engine.fontHeight) / 2;
                    int lineColor = 1156548;
                    if (showSoundPrompt) {
                        GameUtil.fillArea(g, 0, 0, 128, 160, 0);
                        g.setClip(0, 0, 128, 160);
                        g.setColor(lineColor);
                        g.drawLine(0, 53, 128, 53);
                        g.drawLine(0, lineY2, 128, lineY2);
                        GameUtil.drawText(g, "是否开启声音", 64, textCenterY, 17, 0, lineColor);
                        GameUtil.drawText(g, "是", 4, 158, 36, 0, lineColor);
                        GameUtil.drawText(g, "否", 124, 158, 40, 0, lineColor);
                    } else {
                        drawTitledPage(g, "声音选项");
                        GameUtil.drawText(g, "是否开启声音", 64, textCenterY, 17, 0, lineColor);
                        GameUtil.drawYesNoKeys(g, GameStage.hudImages, 128, 160, true, true);
                    }
                    int sk = engine.pollKey();
                    boolean processed = false;
                    switch (sk) {
                        // Yes sets the volume to 80 and applies it; no only sets the volume to 0.
                        // Either answer leaves the page.
                        case 262144:  // 是
                            sound.setVolume(80);
                            sound.apply();
                            processed = true;
                            break;
                        case 524288:  // 否
                            sound.setVolume(0);
                            processed = true;
                    }
                    if (processed) {
                        // Opened from the main menu, the page returns there; opened by
                        // openSoundSettings, it continues to asset loading.
                        if (returnToSound) {
                            returnToSound = false;
                            state = 2;
                        } else {
                            state = 1;
                        }
                        engine.resetKeys();
                    }
                    break;
                }

                case 19: { // 开始画面
                    // 背景
                    GameUtil.fillArea(g, 0, 0, 128, 160, 0);
                    g.drawImage(background, 0, 0, 20);

                    // 渲染开始动画
                    ResourceLoader startAnim = ResourceLoader.load(35);
                    int animX = (128 - panelWidth) / 2 + 3;
                    int animY = 10;
                    int centerX = animX + 40;
                    // Until drawCounter reaches 15, the animation is drawn twice per frame, at the
                    // current frame and then at the next; after that only frame 15 is drawn.
                    if (drawCounter < 15) {
                        startAnim.draw(g, centerX + panelWidth / 8, animY + panelHeight / 2, 0, drawCounter, 0);
                        drawCounter++;
                    }
                    startAnim.draw(g, centerX + panelWidth / 8, animY + panelHeight / 2, 0, drawCounter, 0);
                    boolean animDone = false;
                    // Every fourth frame sets the next of the four flags. On the fifth such tick
                    // flagCount is already 4, so tickCounter stays at 4 and every later frame
                    // counts as done. The prompt therefore appears after 20 frames, and at once on
                    // later visits, since none of these counters is reset here.
                    if (++tickCounter >= 4) {
                        if (flagCount >= 4) {
                            tickCounter = 4;
                            animDone = true;
                        } else {
                            levelFlags[flagCount] = true;
                            tickCounter = 0;
                            flagCount++;
                        }
                    }
                    if (animDone) {
                        // The prompt blinks, showing on 3 of every 5 frames.
                        if (engine.frameCount % 5 < 3) {
                            g.setClip(0, 0, 128, 160);
                            GameUtil.drawText(g, "按 5 键 开 始", 64, 140, 33, 0, 9032420);
                        }
                        int key = engine.pollKey();
                        switch (key) {
                            case 16:
                            case 262144:
                                // Confirm opens the main menu and loads the result assets it uses.
                                state = 2;
                                engine.resetKeys();
                                System.gc();
                                GameStage.loadResultAssets();
                        }
                    }
                    break;
                }

                case 20: { // 任务失败
                    g.setColor(0);
                    g.setClip(0, 0, 128, 160);
                    g.fillRect(0, 0, 128, 160);
                    GameUtil.drawText(g, "任务失败", 64, 30, 17, 0, 9032420);
                    GameUtil.drawText(g, "按任意键继续", 64, 130, 17, 0, 9032420);
                    int key = engine.pollKey();
                    // Any key returns to the start screen, with the menu cursor on "载入游戏" and
                    // entries from index 3.
                    if (key != 0) {
                        menuFirst = 3;
                        menuCursor = 4;
                        GameStage.timerActive = false;
                        engine.resetKeys();
                        state = 19;
                    }
                    break;
                }

                case 21: { // 无存档
                    drawTitledPage(g, "载入游戏");
                    GameUtil.drawText(g, "没有存档", 64, 80, 17, 0, 9032420);
                    int key = engine.pollKey();
                    switch (key) {
                        // Only code 524288 leaves this page.
                        case 524288:
                            state = 2;
                            engine.resetKeys();
                    }
                    break;
                }

                case 22: { // 确认覆盖存档
                    drawTitledPage(g, "新游戏");
                    g.setClip(0, 0, 128, 160);
                    GameUtil.drawText(g, "是否覆盖存档", 64, 70, 17, 0, 9032420);
                    int key = engine.pollKey();
                    switch (key) {
                        case 262144: // 是，覆盖
                            // Clears progress to level 0 and starts the opening dialog, the same
                            // as a new game when no save exists.
                            state = 10;
                            textScroll = 0;
                            levelScroll = 0;
                            stageIndex = 0;
                            unlockedStage = 0;
                            GameUtil.open();
                            GameUtil.commit();
                            break;
                        case 524288: // 否
                            state = 2;
                            engine.resetKeys();
                    }
                    break;
                }

                case 23: // 商店
                    drawShop(g);
                    break;

                case 25: { // 弹出提示信息
                    boolean textDone = false;
                    boolean shown = drawSlideIn(g, false, false, true, false);
                    if (shown) {
                        g.setClip(0, 0, 128, 160);
                        // The title sits to the right of the tab's two left pieces; the body
                        // starts lower and is wrapped to 108 pixels with a line spacing of font
                        // height plus 2.
                        int textX = GameStage.hudImages.getWidth(16) + GameStage.hudImages.getWidth(17) + 2;
                        int textY = 160 - GameStage.hudImages.getHeight(1) - engine.fontHeight - GameStage.hudImages.getHeight(12) - 8 - 4;
                        int startY = 160 - GameStage.hudImages.getHeight(1) - engine.fontHeight - 4;
                        int lineHeight = g.getFont().getHeight() + 2;
                        // 绘制标题
                        GameUtil.drawText(g, popupTitle, textX, textY, 36, 0, 9032420);
                        // 绘制正文
                        textDone = GameUtil.drawWrapped(g, popupBody, dialogScroll, 1, 10, startY, 108, lineHeight, true, 0, 9032420);
                    }
                    int key = engine.pollKey();
                    switch (key) {
                        case 16:
                        case 262144:
                            if (shown) {
                                // Once the last lines show, confirm clears the popup, returns to
                                // play and releases the result assets; otherwise it scrolls one
                                // line.
                                if (textDone) {
                                    popupText = null;
                                    popupTitle = null;
                                    popupBody = null;
                                    state = 4;
                                    GameStage.releaseResultAssets();
                                } else {
                                    dialogScroll++;
                                }
                            }
                    }
                    break;
                }

                case 28: { // 退出确认
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    int lineColor = 1156548;
                    GameUtil.drawText(g, "确认退出？", 64, 46, 17, 0, lineColor);
                    GameUtil.drawText(g, "确定", 5, 160 - engine.fontHeight - 5, 0, 0, lineColor);
                    GameUtil.drawText(g, "返回", 93, 160 - engine.fontHeight - 5, 0, 0, lineColor);
                    int key = engine.pollKey();
                    switch (key) {
                        case 16:
                        case 262144:
                            ((MIDlet) engine.midlet).notifyDestroyed();
                            break;
                        case 524288:
                            menuCursor = 3;
                            state = 2;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Exception ee = e;
            e.printStackTrace();
            // The log line includes the state number, so the failing screen can be identified.
            final StringBuffer message = new StringBuffer("Exception: painting err: _state = ");
            message.append(state);
            message.append("  info = ");
            message.append(ee);
            System.out.println(message.toString());
        }

    }

    // =========================================================================
    // 绘制方法 - 商店界面
    // =========================================================================
    private void drawShop(Graphics g) {
        // Same box top that drawSlideIn computes; the shop text and arrows are placed relative to
        // y - 38, where the raised box begins.
        int y = 160 - GameStage.hudImages.getHeight(1) - engine.fontHeight - GameStage.hudImages.getHeight(12) - 8;

        GameUtil.fillArea(g, 0, 0, 128, 160, 0);
        // Draws the raised box with yes/no keys; transitionStep still slides the side edges in.
        drawSlideIn(g, false, true, false, true);
        ResourceLoader items = ResourceLoader.load(13);
        int itemCount;
        // itemCount is the smaller of 5 and itemIds.length; it bounds the window when the cursor
        // moves right.
        if (itemIds.length > 5) {
            itemCount = 5;
        } else {
            itemCount = itemIds.length;
        }

        for (int j = 0; j < 5; j = j + 1) {
            // The highlight alternates between a 21-pixel and a 19-pixel square every two frames.
            // Each slot is 23 pixels wide starting at x 10, so slots start at 10, 33, 56, 79 and
            // 102.
            if (itemCursor == itemFirst + j) {
                g.setColor(220, 66, 66);
                g.setClip(0, 0, 128, 160);
                if (engine.frameCount % 4 > 1) {
                    g.drawRect(8 + j * 23 + 2 - 1, 17, 21, 21);
                } else {
                    g.drawRect(8 + j * 23 + 2, 18, 19, 19);
                }
            }
            // Slots past the end of itemIds are left empty.
            if (itemFirst + j < itemIds.length) {
                items.draw(g, 8 + j * 23 + 2 + 9 + 1, 28, itemIds[itemFirst + j], 0, 0);
            }
        }
        ImageBank arrow = ImageBank.load(13);
        int arrowOffset = engine.frameCount % 8 > 3 ? 2 : 0;
        arrow.drawFrame(g, 3 - arrowOffset, 26, 12);
        arrow.drawFrame(g, 123 - arrowOffset, 26, -2147483636);
        g.setClip(0, 0, 128, 160);
        Player player = (Player) engine.stage.getPlayer();
        // The highlighted item's description is stored in player.message and wrapped at 100
        // pixels.
        player.message = itemDescriptions[itemIds[itemCursor]];
        int iPrice = itemPrices[itemIds[itemCursor]];
        String[] lines = wrapText(player.message, 100, g.getFont());
        String[] lines2 = new String[lines.length + 4];
        for (int j = 0; j < lines2.length; j = j + 1) {
            if (j < lines.length) {
                lines2[j] = lines[j];
            } else if (j == lines.length) {
                lines2[j] = "所需金钱：";
            } else if (j == lines.length + 1) {
                StringBuffer price = new StringBuffer("         ");
                price.append(String.valueOf(iPrice));
                lines2[j] = price.toString();
            } else if (j == 2 + lines.length) {
                lines2[j] = "拥有金钱：";
            } else if (j == 3 + lines.length) {
                lines2[j] = "         " + Player.score;
            }
        }
        // The clip covers the text area from y - 33 downward; subtracting -38 adds 38 to its
        // height.
        g.setClip(5, y - 38 + 5, 118, engine.fontHeight + 8 - -38);
        for (int m = 0; m < lines2.length; m = m + 1) {
            // Every line is shifted by textOffset, which scrollList keeps between its bottom limit
            // and 0.
            GameUtil.drawText(g, lines2[m], 14, y - 38 + 5 + textOffset + m * (engine.fontHeight + 2), 20, 0, 9032420);
        }
        ImageBank arrow2 = ImageBank.load(13);
        int yBottom = 160 - GameStage.hudImages.getHeight(1) - 10;
        int yTop = y - 38 + 15;
        int arrowOffset2 = engine.frameCount % 8 > 3 ? 2 : 0;
        if (canScrollUp) {
            arrow2.drawFrame(g, 118, yTop - arrowOffset2, 6);
        }
        if (canScrollDown) {
            arrow2.drawFrame(g, 118, yBottom + arrowOffset2, 16390);
        }
        g.setClip(0, 0, 128, 160);
        int ik = engine.pollKey();
        // When GameStage.state is 3, a hint box is drawn and any key resumes the battle; the
        // switch below still handles that same key in this frame.
        if (GameStage.state == 3) {
            drawDialogBox(g, 11, 64, "左右键选择道具，按5键购买");
            if (ik != 0) {
                engine.stage.resumeBattle();
            }
        }
        switch (ik) {
            case 1: // 上一个道具
                // Moving left of the window shifts itemFirst down by one; at index 0 both values
                // stay at 0.
                itemCursor--;
                if (itemCursor < itemFirst) {
                    itemFirst--;
                    if (itemFirst < 0) {
                        itemFirst = 0;
                        itemCursor = 0;
                    }
                }
                return;
            case 2: // 下一个道具
                // Moving right past the window shifts it by one, clamped so the window ends at the
                // last item. For example, with 8 items, first 3 and cursor 7, the step gives
                // cursor 8 and first 4; since 4 + 5 >= 8, first returns to 3 and cursor to 7.
                itemCursor++;
                if (itemCursor >= itemFirst + itemCount) {
                    itemFirst++;
                    if (itemFirst + itemCount >= itemIds.length) {
                        itemFirst = itemIds.length - itemCount;
                        itemCursor = itemIds.length - 1;
                    }
                }
                return;
            case 4: // 说明文字上滚
                // Scroll bounds: the text starts at y - 33 and may move up until its bottom meets
                // the bottom bar; its height is one line pitch per entry of lines2.
                scrollList('-', y - 38 + 5, 160 - GameStage.hudImages.getHeight(1), lines2.length * (engine.fontHeight + 2));
                engine.resetKeys();
                return;
            case 8: // 说明文字下滚
                scrollList('+', y - 38 + 5, 160 - GameStage.hudImages.getHeight(1), lines2.length * (engine.fontHeight + 2));
                engine.resetKeys();
                return;
            case 16: // 确认
            case 262144: // 确认
                // A purchase needs a price no higher than Player.score. The item id is then
                // spawned and triggered, the player resumed, the price deducted, and play resumes
                // with the paused time added; with too little money the key does nothing.
                if (iPrice <= Player.score) {
                    Bullet.spawn(itemIds[itemCursor]);
                    player.triggerEffect(itemIds[itemCursor]);
                    player.resume();
                    Player.score -= iPrice;
                    long millis = System.currentTimeMillis();
                    engine.stage.pausedMillis += millis - engine.stage.nowMillis;
                    state = 4;
                    engine.resetKeys();
                }
                break;
            case 524288: { // 返回
                // Back adds the paused time, returns to play and releases the result assets.
                long millis = System.currentTimeMillis();
                engine.stage.pausedMillis += millis - engine.stage.nowMillis;
                state = 4;
                engine.resetKeys();
                GameStage.releaseResultAssets();
            }
        }
    }

    // 按像素宽度把文字拆成多行
    private String[] wrapText(String text, int maxWidth, Font font) {
        // A null text gives null. The buffer is sized from the total width (for example, 230
        // pixels at a limit of 100 gives 3 slots) and is trimmed if fewer lines are used.
        if (text == null) {
            return null;
        }
        int length = text.length();
        String[] buffer = new String[font.substringWidth(text, 0, length) / maxWidth + 1];
        int count = 0;
        int start = 0;
        int end = 0;
        // Each pass widens the line one character at a time until its measured width reaches
        // maxWidth or the text ends, and the line takes exactly the measured span. For example,
        // "abc" at 30 pixels stops with end at 4, gives the single line "abc" and ends the loop.
        while (end <= length) {
            int width;
            do {
                width = font.substringWidth(text, start, end - start);
                end++;
            } while (width < maxWidth && end <= length);
            buffer[count] = text.substring(start, end - 1);
            // The next line starts right after the previous one.
            start = end - 1;
            count++;
        }
        if (count < buffer.length) {
            String[] trimmed = new String[count];
            for (int i = 0; i < count; i++) {
                trimmed[i] = buffer[i];
            }
            return trimmed;
        }
        return buffer;
    }

    // =========================================================================
    // 辅助方法 - 滚动列表
    // =========================================================================
    private void scrollList(char direction, int minY, int maxY, int totalHeight) {
        switch (direction) {
            case '+':
                textOffset -= scrollStep;
                canScrollUp = true;
                // Example: minY 80, maxY 150 and 84 pixels of text give a limit of -14; steps of 5
                // reach -15, which is clamped to -14 and hides the down arrow.
                if (minY + textOffset <= maxY - totalHeight) {
                    textOffset = maxY - totalHeight - minY;
                    canScrollDown = false;
                }
                break;
            case '-':
                textOffset += scrollStep;
                canScrollDown = true;
                // Scrolling back past 0 stops at the top and hides the up arrow.
                if (textOffset >= 0) {
                    textOffset = 0;
                    canScrollUp = false;
                }
        }
    }

    // =========================================================================
    // 对话框方法
    // =========================================================================
    protected final void drawDialogBox(Graphics g, int x, int height, String text) {
        // The box is 106 pixels wide at x 11 and centred vertically (for example, height 64 puts
        // its top at 48), with an outer line one pixel larger on each side; the text is wrapped to
        // 94 pixels inside.
        g.setColor(0);
        g.fillRect(11, (160 - height) / 2, 106, height);
        g.setColor(49, 134, 160);
        g.drawRect(11, (160 - height) / 2, 106, height);
        g.setColor(21, 62, 86);
        g.drawRect(10, (160 - height) / 2 - 1, 108, height + 2);
        GameUtil.drawWrapped(g, text, 0, 3, 17, (160 - height) / 2 + 5, 94, engine.fontHeight, true, 0, 9032420);
    }

    // =========================================================================
    // 复位方法
    // =========================================================================
    public final void resetToMenu() {
        // Counts the call in GameMIDlet.pauseCount. From play, popup, opening dialog or failure
        // screen it switches to the menu with "返回游戏" selectable and loads the result assets.
        GameMIDlet.pauseCount++;
        if (state == 4 || state == 25 || state == 16 || state == 20) {
            state = 2;
            menuCursor = 2;
            menuFirst = 2;
            GameStage.loadResultAssets();
        }
        engine.clearKeyState();
        engine.resetKeys();
        // sound stays null until loadSound runs, so it is checked before being stopped.
        if (sound != null) {
            sound.stop();
        }
    }

}
