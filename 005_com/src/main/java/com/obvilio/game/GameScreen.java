/*
 * Runs the game's front end on a 240x320 MIDP Canvas as a frame-driven state machine: renderState
 * is handed a Graphics each frame, switches on the shared static state code and draws the splash,
 * loading bars, menus, text pages, intro flyover, dialog scenes, level map, shop, prompts or the
 * battle stage, moving to another screen only by assigning state. Most screen data is static and
 * shared, so counters such as slideStep, planeY1..4 and effectSlots carry over between screens and
 * are reset where a screen is entered. Menu actions read and write progress through GameUtil's
 * save bytes (byte 0 holds maxLevel, byte 6 is tested for an existing save, byte 11 picks the
 * hero). A second constructor builds a splash canvas instead: it decrypts and verifies the bundled
 * /_bb bytes with RC4 and SHA-1, shows the image for 32 timed frames on its own thread, then
 * raises startedCount and calls the MIDlet's hooks; until then timeMillis, openResource and
 * currentDisplayable return 0 or null.
 */
package com.obvilio.game;

import app.audio.AudioPlayer;
import com.obvilio.engine.AnimationSet;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.GameUtil;
import com.obvilio.engine.SpriteSet;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Two constructors give two roles: GameScreen(GameCanvas) is the screen whose renderState draws
 * each frame on a given Graphics, while GameScreen(MIDlet, int) is a self-contained splash canvas
 * with its own paint and run loop. Both share the static fields, so the splash's startedCount
 * gates timeMillis and openResource for every instance.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Menu labels indexed by menuIndex; drawIntro cycles menuIndex between menuMinIndex (2 in the
     * pause menu, 3 in the start menu) and 8, and each index in that range has its own action in
     * drawIntro's switch.
     */
    private static String[] menuItems;
    /**
     * Selected level, used directly as a row of spots (0..22); state 17 stops advancing it at 22
     * and shows the ending instead, and drawBattle derives the dialog script number from it.
     */
    public static int currentLevel;
    /**
     * Number of unlocked levels: drawBattle marks spots 0..maxLevel-1 as cleared and lets the map
     * cursor reach index maxLevel itself; it is stored as save byte 0.
     */
    private static int maxLevel;
    private boolean levelLoaded;
    private int menuIndex;
    /**
     * Horizontal swipe offset of the menu label; drawIntro moves it 4 px per frame during a swipe
     * and clamps it to -(16*slideSpeed) going forward and -maxOffset going back, e.g. -96 and -16
     * in the start menu, -96 and 0 in the pause menu.
     */
    private int slideOffset;
    private int maxOffset;
    private int slideSpeed;
    private int menuMinIndex;
    private String pageText;
    private int textOffset;
    /**
     * Shared 0..4 slide-in counter for drawScene; each step moves the lower panels 17 px and the
     * side columns 1 px. Within this class only loadDialog sets it back to 0, so a later drawScene
     * caller that finds it at 4 gets the panels already in place.
     */
    public static int slideStep;
    /**
     * 0..4 counter for the speaker portrait in state 16, reset for every new script line; a side-0
     * portrait enters from x = -64 and rests at x = 4 on step 4.
     */
    private static int portraitSlide;
    /**
     * Frames elapsed in the current menu swipe; at 5 the swipe ends and drawIntro reads keys
     * again.
     */
    private static int swipeFrames;
    /**
     * Slide step of the bottom glyph in drawIntro, capped at 4; once the increment first exceeds 4
     * (the fifth drawIntro frame) and on every frame after, the arrows, label and keys are active.
     */
    private static int AnimActiveStep;
    /**
     * Frames since the last logo part in state 19; every fourth frame marks the next logoParts
     * entry until logoPartCount reaches 4.
     */
    private static int logoStep;
    /**
     * Frame index of animation set 35, anim 0: the title screen steps it 1..14 and holds it, and
     * drawIntro draws the same held frame.
     */
    private static int AnimActive;
    private boolean scrollingBack;
    private boolean scrollingForward;
    /**
     * Slide steps (0..4, 17 px each) of the two hero groups on the selection screen; after a
     * choice one of them counts back down to 0 to close the screen.
     */
    private static int leftSlide;
    private static int rightSlide;
    private boolean heroChosen;
    private boolean menuIdle;
    private int logoPartCount;
    /**
     * Vertical counters for the four aircraft in drawTitle, each lowered 8 px per frame; the
     * flyover ends once planeY1 is below -120, so starting from 210 it lasts 42 frames and from
     * 282 it lasts 51.
     */
    private static int planeY1;
    private static int planeY2;
    private static int planeY3;
    private static int planeY4;
    /**
     * Set by askSound; makes state 18 draw the bare black prompt instead of the panel, and keeps
     * drawIntro's load path from calling engine.startGame.
     */
    private static boolean startupPrompt;
    /**
     * True from the end of the flyover until the intro script ends; while set, drawScene spawns
     * effects from animation set 34, and finishing the script leads to hero selection rather than
     * level loading.
     */
    private static boolean introPlaying;
    /**
     * Raised when a map spot is confirmed; flashCount then counts the white flashes drawn on even
     * frames before the level's dialog loads, and is restored to 2 afterwards.
     */
    private static boolean activateDialog;
    private static int flashCount;
    /**
     * Marks state 18 as opened from the menu, so the choice returns to state 2 instead of starting
     * the asset load in state 1.
     */
    private boolean isBack;
    /**
     * Curtain counters for state 14: curtainIn grows to 11 while the bars close, then is parked at
     * -1 while curtainOut counts 11 down to 0 as they open.
     */
    private static int curtainIn;
    private static int curtainOut;
    /**
     * Current screen code read by renderState: 0 splash, 1 asset loading, 2 menu, 3 level loading,
     * 4 battle, 8 and 9 text pages, 10 flyover, 12 ending, 13 level map, 14 curtain, 16 dialog, 17
     * score and rank, 18 sound prompt, 19 title, 20 any-key screen, 21 no save, 22 overwrite
     * prompt, 23 shop, 24 hero selection, 25 message, 28 exit prompt; any other value draws only
     * the fade.
     */
    public static int state;
    /**
     * Dialog script loaded by loadDialog and the parsed parts of its current line, number pageNum;
     * all four are nulled when getLine runs out.
     */
    private static String dialogText;
    private static String activeTag;
    private static String activeLabel;
    private static int currentSide;
    private static int pageNum;
    private static String activeBody;
    /**
     * Page within the current dialog or message line; confirm advances it until drawWrappedText
     * reports the last page, then it restarts at 0 for the next line.
     */
    public static int textPage;
    /**
     * Not assigned anything but null in this class; state 25 shows messageTitle and messageBody
     * and nulls all three once the last page is confirmed.
     */
    public static String messageTag;
    public static String messageTitle;
    public static String messageBody;
    /**
     * Five ints filled by GameUtil.loadHeaderedString for the two text pages; index 1 is also the
     * textOffset step per page, indices 1..4 go to drawLines, and index 0 > index 1 turns on one
     * bottom icon.
     */
    private int[] pageLayout;
    private static boolean[] logoParts;
    /**
     * Ring of 10 effect records {anim + 1, frame, x, y}; a first value of 0 marks an empty slot,
     * and a slot draws until its frame reaches the animation's frame count.
     */
    private static int[][] effectSlots;
    private static int effectCursor;
    /**
     * Item ids for the shop in display order; each id indexes itemPrices, itemDurations and
     * itemNames, and drawShop reads itemList[selected], so it needs at least one entry.
     */
    public static int[] itemList;
    private GameCanvas engine;
    /**
     * 0 or 1: chosen on the selection screen or restored from save byte 11; it picks the dialog
     * block (offset 1 or 24) and the Hero.startLevel argument (0 or 23).
     */
    public static int heroIndex;
    /**
     * Step counter for states 1 and 3, drawn as a bar loadStep*240/18 or loadStep*240/53 px wide.
     */
    private int loadStep;
    public static AudioPlayer sound;
    private Image menuBackground;
    private Image titleImage;
    private Image BgImg_Battle;
    /**
     * 23 map locations {x, y, glyph in explosionImages}; row n belongs to level n, so levels run
     * 0..22.
     */
    private static int[][] spots;
    private static int cursorX;
    private static int cursorY;
    /**
     * Tuning values read once from /res/param.bin in the static initializer; those shifted by >>
     * 10 keep only the bits above the low 10 (5120 becomes 5), and PARAM_8, PARAM_23 and PARAM_34
     * are fixed at 1.
     */
    public static final int PARAM_7;
    public static final int PARAM_8;
    public static final int PARAM_15;
    public static final int PARAM_16;
    public static final int PARAM_33;
    public static final int PARAM_34;
    public static final int PARAM_38;
    public static final int PARAM_40;
    public static final int PARAM_41;
    public static final int PARAM_23;
    public static final int PARAM_35;
    public static final int PARAM_12;
    public static final int PARAM_20;
    public static final int PARAM_24;
    public static final int PARAM_27;
    private static String paramData;
    private String panelTitle;
    private static SaveSlot saveStore;
    /**
     * Start of the five-item shop window and the selected position in itemList; drawShop keeps
     * selected within the visible window.
     */
    private int shopFirst;
    private int selected;
    /**
     * Parallel tables indexed by item id, 17 entries each: the price drawShop charges, a per-item
     * duration, and the description shown for the selection.
     */
    private static final int[] itemPrices;
    public static final int[] itemDurations;
    public static final String[] itemNames;
    /**
     * Height of the overlay band: overlayPixels holds 240 x 30 pixels that drawOverlay repeats
     * down the screen, and itemMask holds 20 x 30 ints of which drawShop uses a 21 x 21 block (441
     * ints).
     */
    private static int overlayRows;
    private static int[] itemMask;
    private int endFrames;
    private int fadeAlpha;
    private boolean fading;
    private int fadeColor;
    private int fadeStep;
    private static int[] overlayPixels;
    /**
     * Twenty strings made from the first 80 decrypted bytes as decimal ints, then passed through
     * decodeString one per splash paint; entries 13 and 18 feed the checkBuild methods.
     */
    private static String[] encodedStrings;
    /**
     * Raw bytes of /_bb read in the static initializer; loadImages replaces them with the
     * decrypted payload and drops them once the splash image is built.
     */
    private static byte[] data;
    private int paintCount = 0;
    /**
     * Splash timing: each shown frame adds frameInterval (64 ms) to liveTime, and run loops until
     * liveTime reaches maxDeltaTime (2048), which is 32 frames.
     */
    private int frameInterval;
    private long maxDeltaTime;
    private static long liveTime;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Required value of the encrypted blob's first byte.
     */
    private byte keyVersion = 2;
    /**
     * RC4 permutation and its two indices, carried between rc4Crypt calls so successive calls
     * continue one keystream.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * Running SHA-1 state: five chaining words, the number of bits already compressed, bytes
     * waiting in shaBlock, and the 80-word schedule; resetSha1 allocates the buffers and
     * sha1Finish releases them.
     */
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    private long shaLength;
    private int shaBufLen;
    private byte[] shaBlock;
    private int[] shaWords;
    /**
     * Becomes 1 when the splash loop ends; timeMillis, openResource, currentDisplayable and the
     * splash paint all branch on it.
     */
    private static int startedCount;
    /**
     * Constants for the checkBuild methods: checkBuildB compares against hashSeed13, checkBuildA
     * and checkBuildC against hashSeed18.
     */
    private static int hashSeed0 = 15484806;
    private static long hashSeed1 = -270746416;
    private static int hashSeed2 = -779149751;
    private static long hashSeed3 = 1068487066;
    private static int hashSeed4 = -125527822;
    private static long hashSeed5 = 19526;
    private static int hashSeed6 = -1786851430;
    private static long hashSeed7 = -779149751;
    private static int hashSeed8 = -1882539868;
    private static long hashSeed9 = 1246297464;
    private static int hashSeed10 = -446006778;
    private static long hashSeed11 = -779149751;
    private static int hashSeed12 = 163930757;
    private static long hashSeed13 = -72193853;
    private static int hashSeed14 = -1867857405;
    private static long hashSeed15 = 149611364;
    private static int hashSeed16 = 1333439271;
    private static long hashSeed17 = 1779230842;
    private static int hashSeed18 = 1851579177;
    private static long hashSeed19 = 1771883281;

    static {
        // Class initialisation runs once before any instance exists, so param.bin, /_bb and the
        // fixed tables are loaded for the splash instance as well as for the engine screen.
        encodedStrings = new String[20];
        data = new byte[1946];
        startedCount = 0;
        menuItems = new String[]{"\u5151\u6362\u91d1\u94b1", "\u5347\u7ea7\u4e0a\u9650", "\u8fd4\u56de\u6e38\u620f",
                "\u65b0\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e", "\u5e2e\u52a9",
                "\u5173\u4e8e", "\u9000\u51fa", "\u58f0\u97f3 \u5173"};
        planeY1 = 210;
        planeY2 = 210;
        planeY3 = 210;
        planeY4 = 210;
        flashCount = 2;
        spots = new int[][]{{73, 274, 0}, {47, 245, 1}, {115, 276, 2}, {84, 242, 3}, {131, 238, 4}, {117, 218, 2},
                {146, 198, 3}, {187, 181, 4}, {67, 188, 5}, {28, 159, 6}, {101, 170, 1}, {132, 159, 2}, {187, 154, 1},
                {153, 139, 4}, {200, 133, 4}, {116, 128, 2}, {149, 105, 0}, {188, 104, 5}, {111, 99, 4}, {74, 94, 0},
                {107, 74, 1}, {143, 64, 4}, {179, 68, 3}};
        // Text of entry 0 of param.bin; readScaledValue pulls numbered values from it, and the
        // calls whose result is dropped set no field.
        paramData = GameUtil.loadText("/res/param.bin", 0);
        GameUtil.readScaledValue(paramData, 2);
        PARAM_7 = GameUtil.readScaledValue(paramData, 7) >> 10;
        GameUtil.readScaledValue(paramData, 8);
        PARAM_8 = 1;
        PARAM_12 = GameUtil.readScaledValue(paramData, 12);
        PARAM_15 = GameUtil.readScaledValue(paramData, 15) >> 10;
        PARAM_16 = GameUtil.readScaledValue(paramData, 16);
        GameUtil.readScaledValue(paramData, 19);
        PARAM_20 = GameUtil.readScaledValue(paramData, 20) >> 10;
        GameUtil.readScaledValue(paramData, 21);
        GameUtil.readScaledValue(paramData, 22);
        PARAM_23 = 1;
        PARAM_24 = GameUtil.readScaledValue(paramData, 24) >> 10;
        GameUtil.readScaledValue(paramData, 25);
        GameUtil.readScaledValue(paramData, 26);
        PARAM_27 = GameUtil.readScaledValue(paramData, 27);
        GameUtil.readScaledValue(paramData, 28);
        GameUtil.readScaledValue(paramData, 30);
        PARAM_33 = GameUtil.readScaledValue(paramData, 33) >> 10;
        PARAM_34 = 1;
        PARAM_35 = GameUtil.readScaledValue(paramData, 35);
        PARAM_38 = GameUtil.readScaledValue(paramData, 38) >> 10;
        GameUtil.readScaledValue(paramData, 39);
        PARAM_40 = GameUtil.readScaledValue(paramData, 40) >> 10;
        PARAM_41 = GameUtil.readScaledValue(paramData, 41) >> 10;
        GameUtil.readScaledValue(paramData, 42);
        GameUtil.readScaledValue(paramData, 43);
        // Four logo-part flags that state 19 sets one at a time.
        logoParts = new boolean[4];
        effectSlots = new int[10][4];
        itemPrices = new int[]{800, 800, 600, 600, 1000, 800, 1000, 600, 500, 800, 1000, 800, 5000, 8000, 1000, 1000, 1000};
        itemDurations = new int[]{40, 30, 40, 40, 30, 30, 1, 3, 500, 30, 0, 0, 0, 0, 1, 1, 1};
        itemNames = new String[]{"\u53d8\u4e3a\u56db\u5411\u70ae\u7ba1\u6301\u7eed40\u79d2",
                "\u53d1\u5c04\u706b\u7130\u653b\u51fb\u6301\u7eed30\u79d2",
                "\u70ae\u5f39\u80fd\u591f\u7a7f\u5899\u6301\u7eed40\u79d2",
                "\u963b\u6b62\u654c\u4eba\u5766\u514b\u79fb\u52a840\u79d2",
                "\u65f6\u95f4\u505c\u6b62\u6301\u7eed30\u79d2",
                "\u589e\u52a0\u5766\u514b\u9632\u62a4\u7f69\u6301\u7eed30\u79d2",
                "\u589e\u52a0\u5766\u514b\u4e2a\u6570", "\u8865\u5145\u5766\u514b\u751f\u547d1\u683c",
                "\u5f97\u5230\u91d1\u94b1500", "\u589e\u52a0\u57fa\u5730\u9632\u62a4\u5899\u6301\u7eed30\u79d2",
                "\u547c\u53eb\u7a7a\u4e2d\u652f\u63f4\u6253\u51fb\u654c\u4eba",
                "\u4f20\u9001\u5766\u514b\u56de\u5230\u57fa\u5730",
                "\u7acb\u5373\u53d6\u5f97\u672c\u573a\u6218\u6597\u7684\u80dc\u5229",
                "\u5168\u90e8\u80fd\u529b\u63d0\u5347\u81f3\u9876\u7ea7", "\u88c5\u7532\u7b49\u7ea7\u63d0\u53471\u7ea7",
                "\u706b\u70ae\u7b49\u7ea7\u63d0\u53471\u7ea7", "\u5f15\u64ce\u7b49\u7ea7\u63d0\u53471\u7ea7"};
        overlayRows = 30;
        // Allocated once; fillOverlay and drawShop refill them only when their first pixel no
        // longer holds the wanted colour.
        itemMask = new int[20 * overlayRows];
        overlayPixels = new int[240 * overlayRows];
        // Encrypted splash data
        try {
            // A missing resource or read error is swallowed, leaving data zero-filled; decrypt
            // then rejects it and loadImages ends the MIDlet.
            InputStream resourceAsStream = GameScreen.class.getResourceAsStream("/_bb");
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception e) {}
    }

    /**
     * Sets up the engine screen at state 0 with the start-menu slide values and makes sure save
     * record 1 exists.
     */
    public GameScreen(GameCanvas engine) {
        menuIdle = true;
        logoPartCount = 0;
        String[] promoLines = {"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u793e\u533a", "games.example"};
        fading = false;
        this.engine = engine;
        pageLayout = new int[5];
        state = 0;
        maxOffset = 16;
        slideOffset = -16;
        slideSpeed = 6;
        saveStore = new SaveSlot("three", 1);
        // readSave(1) is indexed at [0] directly, so it must return at least one byte; a zero
        // first byte counts as no record yet and the four bytes {1, 0, 0, 4} are written.
        byte[] record = saveStore.readSave(1);
        if (record[0] == 0) {
            // First start: write the default record
            byte[] defaults = new byte[4];
            defaults[0] = 1;
            defaults[1] = 0;
            defaults[2] = 0;
            defaults[3] = 4;
            saveStore.writeSave(defaults, 1);
        }
    }

    public static boolean isLevelFour() {
        if (currentLevel == 4) {
            return true;
        }
        return false;
    }

    /**
     * Menu background, loaded lazily from image 0 of img.bin and cached; state 4 nulls the cache
     * on every battle frame, so it is reloaded when a menu shows again. Anchor 20 is TOP | LEFT.
     */
    private void drawBackground(Graphics g) {
        if (menuBackground == null) {
            menuBackground = GameUtil.loadImage("/res/img.bin", 0);
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(menuBackground, 0, 0, 20);
    }

    /**
     * Same caching for the battle backdrop, image 5; it serves the map, dialog and flyover screens
     * and is also cleared in state 4.
     */
    private void drawBattleBackground(Graphics dg) {
        if (BgImg_Battle == null) {
            System.out.println("_battleGround.........");
            BgImg_Battle = GameUtil.loadImage("/res/img.bin", 5);
        }
        dg.setClip(0, 0, 240, 320);
        dg.drawImage(BgImg_Battle, 0, 0, 20);
    }

    /**
     * Main and pause menu: draws the logo and the rising bottom panel, then, once the panel rests,
     * shows menuItems[menuIndex] between two arrows and handles keys. Keys 8 and 4 start a
     * five-frame swipe to the next or previous entry, and 16 or 262144 runs the entry's action by
     * setting state and its data. The swipe and key branches exclude each other, so one key is
     * read per frame and none while a swipe runs.
     */
    private void drawIntro(Graphics dg) {
        boolean needBackFlag = false;
        drawBackground(dg);
        AnimationSet ortechIns = AnimationSet.getInstance(35);
        ortechIns.draw(dg, 120, 53, 0, AnimActive, 0);
        SpriteSet grassImage = BattleScene.tileImages;
        // The glyph starts 68 px below its resting place and rises 17 px per frame as
        // AnimActiveStep goes 0, 1, 2, 3, 4.
        grassImage.paint(dg, (240 - grassImage.getGlyphWidth(7)) / 2, 320 - grassImage.getGlyphHeight(1) - grassImage.getGlyphHeight(7) + 68 - AnimActiveStep * 17, 7);
        grassImage.paint(dg, 0, 320 - grassImage.getGlyphHeight(1), 1);
        GameUtil.drawBottomLeftIcons(dg, grassImage, 240, 320, true, false);
        if (++AnimActiveStep > 4) {
            AnimActiveStep = 4;
            needBackFlag = true;
        }
        if (needBackFlag) {
            // Arrow bob of 0 or 2 px: % binds tighter than <<, so this is (frameCount % 2) * 2.
            int aniOffset = engine.frameCount % 2 << 1;
            grassImage.paint(dg, 120, 265 - aniOffset, 23);
            grassImage.paint(dg, 120, 269 + grassImage.getGlyphHeight(22) + 2 + aniOffset, 16407);
            grassImage.paint(dg, 77, 269, 22);
            // The label is cut to the plate drawn just before it.
            dg.setClip(77, 269, grassImage.getGlyphWidth(22), grassImage.getGlyphHeight(22));
            GameUtil.drawOutlinedString(dg, menuItems[menuIndex], 120, 271, 17, 2162688, 16773813);
            if (!menuIdle) {
                // A swipe lasts five frames; ending it also clears both direction flags so the
                // next key chooses afresh.
                if (++swipeFrames >= 5) {
                    swipeFrames = 5;
                    menuIdle = true;
                    scrollingForward = false;
                    scrollingBack = false;
                }
                if (scrollingForward) {
                    slideOffset -= 4;
                    // With slideSpeed 6 the forward limit is -96.
                    if (slideOffset <= -(16 * slideSpeed)) {
                        slideOffset = -(16 * slideSpeed);
                        return;
                    }
                } else if (scrollingBack) {
                    slideOffset += 4;
                    if (slideOffset >= -maxOffset) {
                        slideOffset = -maxOffset;
                        return;
                    }
                }
            } else {
                int pkey;
                // Indices wrap inside menuMinIndex..8: in the start menu (minimum 3), next from 8
                // gives 9, which wraps to 3, and previous from 3 gives 2, which wraps to 8.
                if ((pkey = GameCanvas.pollKey()) == 8) {
                    menuIdle = false;
                    swipeFrames = 0;
                    scrollingForward = true;
                    menuIndex++;
                    if (menuIndex >= 9) {
                        menuIndex = menuMinIndex;
                        return;
                    }
                } else if (pkey == 4) {
                    menuIdle = false;
                    scrollingBack = true;
                    swipeFrames = 0;
                    menuIndex--;
                    if (menuIndex < menuMinIndex) {
                        menuIndex = 8;
                        return;
                    }
                } else if (pkey == 16 || pkey == 262144) {
                    engine.resetInput();
                    switch (menuIndex) {
                        case 2:
                            {
                                // Returning to the battle adds the real time since nowTime
                                // to pausedTime before play resumes.
                                long now = timeMillis();
                                engine.stage.pausedTime += now - engine.stage.nowTime;
                                // State 4 resumes the battle, with the result resources unloaded
                                // and sound track 1 restarted as states 14 and 25 also do.
                                state = 4;
                                BattleScene.unloadResultResources();
                                sound.play(1, -1);
                                return;
                            }
                        case 3:
                            // An existing save (byte 6 above 0) sends a new game through the
                            // overwrite prompt in state 22; otherwise progress is reset here
                            // directly.
                            if (GameUtil.getSaveByte(6) > 0) {
                                state = 22;
                                return;
                            }
                            // From 282 the flyover in drawTitle runs 51 frames, nine more than the
                            // 210 start set by the overwrite prompt.
                            planeY1 = 282;
                            planeY2 = 282;
                            planeY3 = planeY1;
                            planeY4 = planeY1;
                            introPlaying = false;
                            state = 10;
                            for (int i = 0; i < effectSlots.length; i++) {
                                for (int j = 0; j < effectSlots[i].length; j++) {
                                    effectSlots[i][j] = 0;
                                }
                            }
                            if (startupPrompt) {
                                startupPrompt = false;
                            }
                            textOffset = 0;
                            currentLevel = 0;
                            maxLevel = 0;
                            GameUtil.resetRecord();
                            GameUtil.saveRecord();
                            return;
                        case 4:
                            // The record is read first so byte 6 reflects storage; byte 0 restores
                            // maxLevel, and the map opens on that newest level with the crosshair
                            // starting from the top-left corner.
                            GameUtil.loadRecord();
                            if (GameUtil.getSaveByte(6) > 0) {
                                maxLevel = GameUtil.getSaveByte(0);
                                heroIndex = GameUtil.getSaveByte(11) == 0 ? 0 : 1;
                                currentLevel = maxLevel;
                                Hero.loadProgress();
                                if (!startupPrompt) {
                                    engine.startGame();
                                }
                                BattleScene.countdownActive = false;
                                state = 13;
                                cursorX = 0;
                                cursorY = 0;
                                return;
                            }
                            state = 21;
                            return;
                        case 5:
                            // isBack makes the sound prompt come back here instead of starting the
                            // asset load.
                            isBack = true;
                            state = 18;
                            engine.resetInput();
                            return;
                        case 6:
                            // Entries 0 and 1 of string.bin fill pageLayout as well as pageText;
                            // states 8 and 9 share one handler and differ only in the title.
                            pageText = GameUtil.loadHeaderedString("/res/string.bin", 0, pageLayout);
                            panelTitle = "\u5e2e\u52a9";
                            textOffset = 0;
                            state = 8;
                            return;
                        case 7:
                            pageText = GameUtil.loadHeaderedString("/res/string.bin", 1, pageLayout);
                            panelTitle = "\u5173\u4e8e";
                            textOffset = 0;
                            state = 9;
                            return;
                        case 8:
                            state = 28;
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts dialog script stageNo at its first line and first page, splits that line with
     * GameUtil into activeLabel, currentSide and activeBody, and enters state 16 with both slide
     * counters at 0. Callers pass 0 for the intro and currentLevel + 1 or currentLevel + 24 for a
     * level, so level 0 uses script 1 with hero 0 and script 24 with hero 1.
     */
    private void loadDialog(int stageNo) {
        textPage = 0;
        pageNum = 0;
        dialogText = GameUtil.loadText("/res/dialoge.bin", stageNo);
        activeTag = GameUtil.getLine(dialogText, pageNum);
        activeLabel = GameUtil.getBeforePercent(activeTag);
        currentSide = GameUtil.getDigitAfterPercent(activeTag);
        activeBody = GameUtil.getAfterSecondPercent(activeTag);
        state = 16;
        slideStep = 0;
        portraitSlide = 0;
    }

    /**
     * Draws the dialog backdrop and reports whether its slide-in is done: each call advances
     * slideStep up to 4 and returns true once it is 4, which is from the fourth call after a
     * reset. Lower panel rows sit at base - slideStep*17 + 112, so the 196 row starts at 308 and
     * settles at 240. showUnits adds the battle background, overlayMode swaps the sliding panel
     * for fixed curtains (two with isDialog), and extraTile draws a taller panel plus a strip that
     * slides in from the left.
     */
    private boolean drawScene(Graphics dg, boolean showUnits, boolean overlayMode, boolean extraTile, boolean isDialog) {
        SpriteSet tileSet = BattleScene.tileImages;
        dg.setClip(0, 0, 240, 320);
        if (showUnits) {
            drawBattleBackground(dg);
        }
        if (introPlaying) {
            drawEffects(dg);
        }
        if (!overlayMode) {
            if (extraTile) {
                for (int x = 0; x < 30; x++) {
                    tileSet.paint(dg, x * 9, 218 - slideStep * 17 + 112, 12);
                }
                for (int x = 0; x < 40; x++) {
                    for (int y = 0; y < 5; y++) {
                        tileSet.paint(dg, x * 7, 223 - slideStep * 17 + y * 12 + 112, 21);
                    }
                }
            } else {
                for (int x = 0; x < 30; x++) {
                    tileSet.paint(dg, 0 + x * 9, 196 - slideStep * 17 + 112, 12);
                }
                for (int x = 0; x < 34; x++) {
                    for (int y = 0; y < 6; y++) {
                        tileSet.paint(dg, 4 + x * 7, 200 - slideStep * 17 + y * 12 + 112, 21);
                    }
                }
            }
        } else {
            drawCurtain(dg, 129, 134, 112);
            if (isDialog) {
                drawCurtain(dg, 79, 84, 112);
            }
        }
        if (!extraTile) {
            if (!overlayMode) {
                for (int i = 0; i < 69; i++) {
                    // Side columns move inward 1 px per step, 4 px in all, while the overlay
                    // version stays at x 0 and 236.
                    tileSet.paint(dg, -4 + slideStep, 16 + (i << 2), 11);
                    tileSet.paint(dg, 240 - slideStep, 16 + (i << 2), 32779);
                }
            } else {
                for (int x = 0; x < 69; x++) {
                    tileSet.paint(dg, 0, 16 + (x << 2), 11);
                    tileSet.paint(dg, 236, 16 + (x << 2), 32779);
                }
            }
            tileSet.paint(dg, 0, 16, 10);
            tileSet.paint(dg, 233, 16, 32778);
            tileSet.paint(dg, 0, 294, 16394);
            tileSet.paint(dg, 233, 294, 49162);
        }
        // Top and bottom bars are painted after the panels, so they lie over any panel row that
        // passes under them.
        tileSet.paint(dg, 0, 0, 0);
        tileSet.paint(dg, 0, 297, 1);
        if (overlayMode) {
            GameUtil.drawBottomLeftIcons(dg, tileSet, 240, 320, true, true);
        } else {
            GameUtil.drawBottomRightIcons(dg, tileSet, 240, 320, true, false);
        }
        if (extraTile) {
            for (int x = 0; x < 34; x++) {
                tileSet.paint(dg, -39 + slideStep * 17 + x * 3, 242, 18);
            }
            tileSet.paint(dg, -68 + slideStep * 17, 240, 16);
            tileSet.paint(dg, -47 + slideStep * 17, 241, 17);
            tileSet.paint(dg, 55 + slideStep * 17, 241, 32785);
        }
        // The counter saturates at 4, so repeated calls keep returning true until slideStep is
        // reset.
        if (++slideStep >= 4) {
            slideStep = 4;
            return true;
        }
        return false;
    }

    /**
     * Fixed copy of drawScene's lower panel: a separator row at beginY + 112 and a 34 x 6 tile
     * grid from endY + 112.
     */
    private void drawCurtain(Graphics dg, int beginY, int endY, int frame) {
        SpriteSet tileSet = BattleScene.tileImages;
        for (int x = 0; x < 30; x++) {
            tileSet.paint(dg, 0 + x * 9, beginY + 112, 12);
        }
        for (int x = 0; x < 34; x++) {
            for (int y = 0; y < 6; y++) {
                tileSet.paint(dg, 4 + x * 7, endY + y * 12 + 112, 21);
            }
        }
    }

    /**
     * Level map (state 13): draws the cleared spots, steers a crosshair toward
     * spots[currentLevel], and only when it rests on the spot reads keys to move between unlocked
     * spots or to confirm. Confirming flashes the spot and then loads the level's dialog, whose
     * end leads to level loading in state 3.
     */
    private void drawBattle(Graphics dg) {
        drawBattleBackground(dg);
        dg.setClip(0, 0, 240, 320);
        SpriteSet tileSet = BattleScene.tileImages;
        SpriteSet explosiveSet = BattleScene.explosionImages;
        GameUtil.drawBottomRightIcons(dg, tileSet, 240, 320, true, true);
        for (int j = 0; j < maxLevel; j++) {
            explosiveSet.paint(dg, spots[j][0] - explosiveSet.glyphWidths[spots[j][2]] / 2, spots[j][1] - explosiveSet.glyphHeights[spots[j][2]] / 2, spots[j][2]);
        }
        dg.setClip(0, 0, 240, 320);
        int wave = currentLevel;
        boolean xReached = false;
        boolean yReached = false;
        // The cursor moves 16 px in x and 20 px in y per frame and snaps to the target instead of
        // overshooting; a reached flag is set only on a frame that starts on the target, so from
        // (0, 0) to spot 0 at (73, 274) x arrives in 5 frames, y in 14, and the lock shows on
        // frame 15.
        if (cursorX < spots[wave][0]) {
            if ((cursorX += 16) >= spots[wave][0]) {
                cursorX = spots[wave][0];
            }
        } else if (cursorX > spots[wave][0]) {
            if ((cursorX -= 16) <= spots[wave][0]) {
                cursorX = spots[wave][0];
            }
        } else if (cursorX == spots[wave][0]) {
            xReached = true;
        }
        if (cursorY < spots[wave][1]) {
            if ((cursorY += 20) >= spots[wave][1]) {
                cursorY = spots[wave][1];
            }
        } else if (cursorY > spots[wave][1]) {
            if ((cursorY -= 20) <= spots[wave][1]) {
                cursorY = spots[wave][1];
            }
        } else if (cursorY == spots[wave][1]) {
            yReached = true;
        }
        dg.setClip(0, 0, 240, 320);
        boolean stnFlag;
        // Locked: a white ring of radius 15 with lines that stop at the ring and the spot redrawn
        // on top; otherwise red lines cross the whole screen.
        if (xReached && yReached) {
            dg.setColor(255);
            dg.drawArc(spots[wave][0] - 15, spots[wave][1] - 15, 30, 30, 0, 360);
            GameUtil.drawClippedLine(dg, 0, cursorY, spots[wave][0] - 15, cursorY);
            GameUtil.drawClippedLine(dg, cursorX, 0, cursorX, spots[wave][1] - 15);
            GameUtil.drawClippedLine(dg, spots[wave][0] + 15, cursorY, 240, cursorY);
            GameUtil.drawClippedLine(dg, cursorX, spots[wave][1] + 15, cursorX, 320);
            BattleScene.explosionImages.paint(dg, spots[wave][0] - BattleScene.explosionImages.glyphWidths[spots[wave][2]] / 2, spots[wave][1] - BattleScene.explosionImages.glyphHeights[spots[wave][2]] / 2, spots[wave][2]);
            stnFlag = true;
        } else {
            dg.setColor(16711680);
            GameUtil.drawClippedLine(dg, 0, cursorY, 240, cursorY);
            GameUtil.drawClippedLine(dg, cursorX, 0, cursorX, 320);
            stnFlag = false;
        }
        tileSet.paint(dg, 0, 320 - tileSet.getGlyphHeight(1), 1);
        int idx = GameUtil.getSaveByte(0);
        // Marker over the saved level (save byte 0), raised by 0, 2, ..., 14 px as frameCount % 8
        // runs 0..7.
        tileSet.paint(dg, spots[idx][0] - tileSet.getGlyphWidth(30) / 2, spots[idx][1] - tileSet.getGlyphHeight(30) - 8 * (engine.frameCount % 8) / 4, 30);
        dg.setClip(0, 0, 240, 320);
        if (activateDialog) {
            // A flash is drawn and counted only on even frames, so the default two flashes take
            // about four frames before the dialog starts.
            if (flashCount > 0) {
                if (engine.frameCount % 2 == 0) {
                    dg.setColor(16777215);
                    dg.fillArc(spots[currentLevel][0] - 14, spots[currentLevel][1] - 14, 28, 28, 0, 360);
                    flashCount--;
                    return;
                }
            } else {
                activateDialog = false;
                flashCount = 2;
                textOffset = 0;
                if (heroIndex == 0) {
                    loadDialog(currentLevel + 1);
                    return;
                }
                if (heroIndex == 1) {
                    loadDialog(currentLevel + 24);
                    return;
                }
            }
        } else if (stnFlag) {
            // Keys count only while locked: 4 or 2 moves to the next spot up to maxLevel itself,
            // so with maxLevel 3 the cursor can reach spots 0..3, and 8 or 1 moves back, stopping
            // at 0. A changed currentLevel unlocks the cursor, which glides to the new spot.
            int pk;
            if ((pk = GameCanvas.pollKey()) == 16 || pk == 262144) {
                activateDialog = true;
                return;
            }
            if (pk != 4 && pk != 2) {
                if ((pk == 8 || pk == 1) && --currentLevel < 0) {
                    currentLevel = 0;
                }
            } else if (++currentLevel >= maxLevel) {
                currentLevel = maxLevel;
                return;
            }
        }
    }

    /**
     * Spawns one effect per call into the next ring slot, then draws every live slot and advances
     * its frame. For r from 0 to 19 the position is x = 10 + r*11 (10..219) and y = 10 + r*287/20
     * (10..282, since r = 19 gives 272 + 10). The cursor moves before the write, so after a reset
     * the first effect goes to slot 1.
     */
    private static void drawEffects(Graphics g) {
        int rand = GameUtil.randomInt(20);
        int rand2 = GameUtil.randomInt(20);
        int rand3 = GameUtil.randomInt(2);
        int eventX = 10 + rand * 220 / 20;
        int eventY = 10 + rand2 * 287 / 20;
        if (++effectCursor >= effectSlots.length) {
            effectCursor = 0;
        }
        AnimationSet effectIns;
        // During the intro every effect uses animation set 34, anim 0; otherwise set 18 with anim
        // 0 or 1 picked by rand3.
        if (introPlaying) {
            effectIns = AnimationSet.getInstance(34);
            effectSlots[effectCursor][0] = 1;
        } else {
            effectIns = AnimationSet.getInstance(18);
            if (rand3 == 0) {
                effectSlots[effectCursor][0] = 1;
            }
            if (rand3 == 1) {
                effectSlots[effectCursor][0] = 2;
            }
        }
        effectSlots[effectCursor][1] = 0;
        effectSlots[effectCursor][2] = eventX;
        effectSlots[effectCursor][3] = eventY;
        for (int i = 0; i < effectSlots.length; i++) {
            int anim;
            // A slot is drawn while its stored value minus 1 is a valid anim and its frame is
            // below that anim's frame count; a finished slot stays idle until the ring reuses it.
            if ((anim = effectSlots[i][0] - 1) >= 0 && effectSlots[i][1] < effectIns.getFrameSize(anim)) {
                effectIns.draw(g, effectSlots[i][2], effectSlots[i][3], anim, effectSlots[i][1]++, 0);
            }
        }
    }

    /**
     * Full-screen panel for the text, score, prompt and no-save screens: background, a 30 x 7
     * header band, side columns, corners and the title plate. Bottom icons follow from comparing
     * title with the literals its callers pass: the titles of states 8, 9 and 18 get none here
     * because those states draw their own, the state 21 and state 22 titles get their own icon
     * sets, and any other title gets the default pair.
     */
    private void drawPanel(Graphics g, String title) {
        drawBackground(g);
        SpriteSet tileSet = BattleScene.tileImages;
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 7; y++) {
                tileSet.paint(g, 0 + (x << 3), 16 + (y << 2), 13);
            }
        }
        for (int x = 0; x < 63; x++) {
            tileSet.paint(g, 0, 43 + (x << 2), 11);
            tileSet.paint(g, 236, 43 + (x << 2), 32779);
        }
        tileSet.paint(g, 0, 44, 10);
        tileSet.paint(g, 233, 44, 32778);
        tileSet.paint(g, 0, 294, 16394);
        tileSet.paint(g, 233, 294, 49162);
        tileSet.paint(g, 63, 16, 6);
        tileSet.paint(g, 120, 16, 32774);
        tileSet.paint(g, 0, 0, 0);
        tileSet.paint(g, 0, 320 - tileSet.getGlyphHeight(1), 1);
        if (title.compareTo("\u5e2e\u52a9") != 0 && title.compareTo("\u5173\u4e8e") != 0
                && title.compareTo("\u58f0\u97f3\u9009\u9879") != 0) {
            g.setClip(0, 0, 240, 320);
            if (title.compareTo("\u8f7d\u5165\u6e38\u620f") == 0) {
                GameUtil.drawBottomRightIcons(g, tileSet, 240, 320, false, true);
            } else if (title.compareTo("\u65b0\u6e38\u620f") == 0) {
                GameUtil.drawBottomLeftIcons(g, tileSet, 240, 320, true, true);
            } else {
                GameUtil.drawBottomRightIcons(g, tileSet, 240, 320, true, false);
            }
        }
        g.setClip(0, 0, 240, 320);
        GameUtil.drawOutlinedString(g, title, 120, 20, 17, 0, 9032420);
    }

    /**
     * Opens the pause menu from a running, unpaused battle: state 2 with menuMinIndex 2 so entry
     * 2, whose action resumes the battle, can be chosen; it also loads the menu resources and
     * stops the sound. In any other state the call does nothing.
     */
    public final void startLevel() {
        if (state == 4 && !engine.stage.paused) {
            state = 2;
            menuIndex = 2;
            menuMinIndex = 2;
            maxOffset = 0;
            slideOffset = 0;
            engine.resetInput();
            BattleScene.loadResultResources();
            sound.stop2();
        }
    }

    /**
     * Opens the shop over a running, unpaused battle with the window and selection on the first
     * item; ignored otherwise.
     */
    public final void openShop() {
        if (state == 4 && !engine.stage.paused) {
            state = 23;
            shopFirst = 0;
            selected = 0;
            engine.resetInput();
        }
    }

    /**
     * Shows the first-run sound prompt; with isBack false the choice leads on to the asset load in
     * state 1.
     */
    public final void askSound() {
        startupPrompt = true;
        state = 18;
        engine.resetInput();
    }

    /**
     * Creates the shared AudioPlayer and loads the save data; it has to run before any screen uses
     * sound, which this class calls without a null check everywhere except resumeGame.
     */
    public final void initSound() {
        sound = AudioPlayer.create(1, "/res/sound.bin", 4);
        GameUtil.initSaveData(12);
        GameUtil.loadRecord();
    }

    /**
     * Draws one frame of the current state and applies its input; the cases here poll GameCanvas
     * once per frame and change screens only by assigning state, so a new screen first draws on
     * the next call. After the switch an active fade is painted over whatever was drawn.
     */
    public final void renderState(Graphics dg) {
        System.out.println("_state:::" + state);
        try {
            stateSwitch:
            switch (state) {
                case 0:
                    engine.paintSplash(dg);
                    break;
                case 1:
                    {
                        dg.setColor(0);
                        dg.fillRect(0, 0, 240, 320);
                        // The bar is full after 18 steps; at step 9 it is 120 px wide. loadAssets
                        // gets the step before the increment, so it sees 0, 1, 2, ... until it
                        // reports done.
                        int barWidth = loadStep * 240 / 18;
                        dg.setClip(0, 0, 240, 320);
                        dg.setColor(2121273);
                        dg.fillRect(0, 256, 240, 1);
                        dg.fillRect(0, 262, 240, 1);
                        dg.setColor(2845764);
                        dg.fillRect(0, 257, 240, 5);
                        dg.setColor(16772694);
                        dg.fillRect(0, 256, barWidth, 1);
                        dg.setColor(13612561);
                        dg.fillRect(0, 262, barWidth, 1);
                        dg.setColor(15191342);
                        dg.fillRect(0, 257, barWidth, 5);
                        GameUtil.drawOutlinedString(dg, "\u6b63\u5728\u8bfb\u53d6", 120, 254, 33, 0, 9032420);
                        if (BattleScene.loadAssets(loadStep++)) {
                            titleImage = GameUtil.loadImage("/res/img.bin", 1);
                            menuMinIndex = 3;
                            menuIndex = 3;
                            maxOffset = 16;
                            slideOffset = -16;
                            slideSpeed = 6;
                            engine.resetInput();
                            state = 19;
                            sound.play(0, 1);
                        }
                        break;
                    }
                case 2:
                    drawIntro(dg);
                    break;
                case 3:
                    {
                        dg.setColor(0);
                        dg.setClip(0, 0, 240, 320);
                        dg.fillRect(0, 0, 240, 320);
                        // Level loading spans 53 steps: step 0 chooses between reuse and reload,
                        // steps 1..52 feed BattleScene.load with 0..51, and step 53 starts the
                        // level.
                        int barWidth = loadStep * 240 / 53;
                        dg.setClip(0, 0, 240, 320);
                        dg.setColor(2121273);
                        dg.fillRect(0, 256, 240, 1);
                        dg.fillRect(0, 262, 240, 1);
                        dg.setColor(2845764);
                        dg.fillRect(0, 257, 240, 5);
                        dg.setColor(16772694);
                        dg.fillRect(0, 256, barWidth, 1);
                        dg.setColor(13612561);
                        dg.fillRect(0, 262, barWidth, 1);
                        dg.setColor(15191342);
                        dg.fillRect(0, 257, barWidth, 5);
                        GameUtil.drawOutlinedString(dg, "\u6b63\u5728\u8bfb\u53d6", 120, 254, 33, 0, 9032420);
                        switch (loadStep) {
                            case 0:
                                // With a level already loaded, a different level first releases
                                // animations, sprites and the old stage; the inner break falls
                                // through to loadStep++, so loading resumes at step 1. Without a
                                // previous level the step is bumped here and break stateSwitch
                                // skips the shared increment.
                                if (levelLoaded) {
                                    // Same level already in memory: only reset the player
                                    if (BattleScene.levelId == currentLevel) {
                                        // Jumping to 53 skips all loader calls; the next frame
                                        // runs only the restart at step 53.
                                        loadStep = 53;
                                        break stateSwitch;
                                    }
                                    AnimationSet.releaseUnused();
                                    SpriteSet.releaseUnlocked();
                                    engine.stage.release();
                                    engine.stage = null;
                                    System.gc();
                                    break;
                                }
                                loadStep++;
                                break stateSwitch;
                            case 53:
                                // break stateSwitch skips the shared loadStep++, so step 53 runs
                                // once before the curtain in state 14 takes over.
                                engine.stage.reset();
                                engine.stage.initStage();
                                levelLoaded = true;
                                engine.beginLevel();
                                curtainIn = 0;
                                curtainOut = 0;
                                state = 14;
                                break stateSwitch;
                            default:
                                // The stage reference is taken from BattleScene.instance whenever
                                // a step reports true, and the shared increment moves on to the
                                // next step either way.
                                if (BattleScene.load(engine, currentLevel, loadStep - 1)) {
                                    engine.stage = BattleScene.instance;
                                }
                                break;
                        }
                        loadStep++;
                        break;
                    }
                case 4:
                    // Dropping both cached backgrounds each battle frame keeps them out of memory
                    // during play; the draw helpers reload them on demand.
                    menuBackground = null;
                    BgImg_Battle = null;
                    engine.stage.update();
                    engine.stage.paint(dg);
                    break;
                case 8:
                case 9:
                    {
                        drawPanel(dg, panelTitle);
                        GameUtil.drawBottomRightIcons(dg, BattleScene.tileImages, 240, 320, pageLayout[0] > pageLayout[1], true);
                        dg.setClip(0, 0, 240, 320);
                        // drawLines reports the last page; confirm (262144) then wraps textOffset
                        // to 0, otherwise it advances by pageLayout[1], and 524288 returns to the
                        // menu and drops the text.
                        boolean lastPage = GameUtil.drawLines(dg, pageText, textOffset, pageLayout[1], pageLayout[2],
                                pageLayout[3], pageLayout[4], 20);
                        int pkey;
                        if ((pkey = GameCanvas.pollKey()) == 262144) {
                            if (lastPage) {
                                textOffset = 0;
                            } else {
                                textOffset += pageLayout[1];
                            }
                            engine.resetInput();
                            break;
                        }
                        if (pkey == 524288) {
                            textOffset = 0;
                            state = 2;
                            pageText = null;
                            engine.resetInput();
                        }
                        break;
                    }
                case 10:
                    drawTitle(dg);
                    break;
                case 12:
                    {
                        // endFrames counts painted frames, so key 16 is ignored for the first 19
                        // frames; leaving returns to the start menu with entry 3 selected.
                        endFrames++;
                        dg.setColor(0);
                        dg.setClip(0, 0, 240, 320);
                        dg.fillRect(0, 0, 240, 320);
                        GameUtil.drawOutlinedString(dg, "\u795d\u60a8\u6109\u5feb", 120, 178, 33, 0, 9032420);
                        GameUtil.drawOutlinedString(dg, "\u6e38\u620f\u7ed3\u675f", 120, 146, 33, 0, 9032420);
                        GameUtil.drawOutlinedString(dg, "\u63095\u952e\u8fd4\u56de", 120, 318, 33, 0, 9032420);
                        int kp = GameCanvas.pollKey();
                        if (kp == 16 && endFrames >= 20) {
                            menuIndex = 3;
                            menuMinIndex = 3;
                            maxOffset = 16;
                            slideOffset = -16;
                            state = 2;
                        }
                        break;
                    }
                case 13:
                    drawBattle(dg);
                    break;
                case 14:
                    {
                        // Curtain closing, then opening onto the loaded level
                        dg.setClip(0, 0, 240, 320);
                        // Closing phase: bars grow 16 px from top and bottom and 12 px from each
                        // side per frame, meeting at curtainIn 10 (160 + 160 = 320, 120 + 120 =
                        // 240); after the eleventh frame the opening phase starts with curtainOut
                        // 11.
                        if (curtainIn >= 0) {
                            curtainIn++;
                            dg.fillRect(0, 0, 240, 16 * curtainIn);
                            dg.fillRect(0, 0, 12 * curtainIn, 320);
                            dg.fillRect(0, 320 - 16 * curtainIn, 240, 16 * curtainIn);
                            dg.fillRect(240 - 12 * curtainIn, 0, 12 * curtainIn, 320);
                            if (curtainIn > 10) {
                                curtainIn = -1;
                                curtainOut = 11;
                            }
                            break;
                        }
                        // Opening phase paints the new stage under shrinking bars while curtainOut
                        // goes 10, 9, ..., 0; the frame that reaches 0 hands over to the battle in
                        // state 4.
                        engine.stage.paint(dg);
                        dg.setClip(0, 0, 240, 320);
                        dg.setColor(0);
                        curtainOut--;
                        dg.fillRect(0, 0, 240, 16 * curtainOut);
                        dg.fillRect(0, 0, 12 * curtainOut, 320);
                        dg.fillRect(0, 320 - 16 * curtainOut, 240, 16 * curtainOut);
                        dg.fillRect(240 - 12 * curtainOut, 0, 12 * curtainOut, 320);
                        if (curtainOut < 1) {
                            curtainOut = 0;
                            state = 4;
                            BattleScene.unloadResultResources();
                            sound.play(1, -1);
                        }
                        break;
                    }
                case 16:
                    {
                        boolean pageDone = false;
                        boolean ready;
                        // Until drawScene reports the slide-in done, only the backdrop is drawn
                        // and keys are ignored; after that the portrait and text are drawn on
                        // every frame.
                        if (ready = drawScene(dg, true, false, false, false)) {
                            dg.setClip(0, 0, 240, 320);
                            // The portrait follows the speaker label compared with three fixed
                            // names, and currentSide 0 or 1 picks the left or right slot; side 0
                            // slides from x = -64 to 4 as portraitSlide goes 0..4.
                            if (activeLabel.compareTo("\u5e03\u9c81\u65af") == 0) {
                                if (currentSide == 0) {
                                    BattleScene.shellImages.paint(dg, -64 + portraitSlide * 17, 147, 0);
                                } else if (currentSide == 1) {
                                    BattleScene.shellImages.paint(dg, 4, 147, 32768);
                                }
                            }
                            if (activeLabel.compareTo("\u5df4\u5c14") == 0) {
                                if (currentSide == 0) {
                                    BattleScene.effectImages.paint(dg, -64 + portraitSlide * 17, 140, 0);
                                } else if (currentSide == 1) {
                                    BattleScene.effectImages.paint(dg, 166 - portraitSlide * 17 + 64, 140, 32768);
                                }
                            }
                            if (activeLabel.compareTo("\u8389\u5a1c") == 0) {
                                if (currentSide == 0) {
                                    BattleScene.effectImages.paint(dg, -64 + portraitSlide * 17, 173, 32771);
                                } else if (currentSide == 1) {
                                    BattleScene.effectImages.paint(dg, 175 - portraitSlide * 17 + 64, 146, 3);
                                }
                            }
                            int lineHeight = dg.getFont().getHeight() + 2;
                            dg.setClip(0, 0, 240, 320);
                            GameUtil.drawOutlinedString(dg, activeLabel, 31, 248, 20, 263, 16753152);
                            // The result decides what confirm does: a last page moves to the next
                            // script line, any other page advances textPage within this line.
                            pageDone = GameUtil.drawWrappedText(dg, activeBody, textPage, 1, 16, lineHeight + 248, 210,
                                    lineHeight, true, 0, 9032420);
                            if (++portraitSlide >= 4) {
                                portraitSlide = 4;
                            }
                        }
                        int pkey;
                        if ((pkey = GameCanvas.pollKey()) != 16 && pkey != 262144 || !ready) {
                            break;
                        }
                        // A finished line loads the next script line and restarts its portrait
                        // slide; when getLine returns null the script is over, and the intro leads
                        // to hero selection while a level script starts level loading at step 0.
                        if (pageDone) {
                            textPage = 0;
                            pageNum++;
                            if ((activeTag = GameUtil.getLine(dialogText, pageNum)) != null) {
                                portraitSlide = 0;
                                activeLabel = GameUtil.getBeforePercent(activeTag);
                                currentSide = GameUtil.getDigitAfterPercent(activeTag);
                                activeBody = GameUtil.getAfterSecondPercent(activeTag);
                                break;
                            }
                            dialogText = null;
                            activeTag = null;
                            activeLabel = null;
                            activeBody = null;
                            if (introPlaying) {
                                state = 24;
                                heroChosen = false;
                                leftSlide = 0;
                                rightSlide = 0;
                                introPlaying = false;
                                break;
                            }
                            state = 3;
                            loadStep = 0;
                            break;
                        }
                        textPage++;
                        break;
                    }
                case 17:
                    {
                        drawPanel(dg, "\u8fc7\u5173\u7edf\u8ba1");
                        dg.setColor(16580429);
                        GameUtil.drawOutlinedString(dg, "\u6740\u654c\u6570\u76ee", 14, 108, 20, 0, 9032420);
                        GameUtil.drawOutlinedString(dg, "\u7edf\u8ba1\u91d1\u94b1", 14, 130, 20, 0, 9032420);
                        GameUtil.drawOutlinedString(dg, "\u8fc7\u5173\u8bc4\u4ef7", 14, 151, 20, 0, 9032420);
                        GameUtil.drawOutlinedString(dg, String.valueOf(Hero.score), 202, 130, 24, 0, 9032420);
                        GameUtil.drawOutlinedString(dg, String.valueOf(BattleScene.frameCount), 202, 108, 24, 0, 9032420);
                        int rank;
                        // Rank is score / 1500 capped at 3: 3200 gives 2 and 7000 gives 3.
                        if ((rank = Hero.score / 1500) > 3) {
                            rank = 3;
                        }
                        GameUtil.drawOutlinedString(dg,
                                (new String[]{"\u58eb\u5175", "\u5c09\u5b98", "\u6821\u5b98", "\u5c06\u519b"})[rank], 202,
                                151, 24, 0, 9032420);
                        if (engine.frameCount % 8 > 3) {
                            GameUtil.drawOutlinedString(dg, "\u63095\u952e\u7ee7\u7eed", 120, 192, 17, 0, 9032420);
                        }
                        int pkey;
                        if ((pkey = GameCanvas.pollKey()) != 16 && pkey != 262144 && pkey != 524288) {
                            break;
                        }
                        // Levels 0..21 advance to the next level, raise maxLevel if needed and
                        // store it with the hero progress before returning to the map; finishing
                        // level 22 shows the ending instead.
                        if (currentLevel < 22) {
                            if (++currentLevel > maxLevel) {
                                maxLevel = currentLevel;
                            }
                            state = 13;
                            cursorX = 0;
                            cursorY = 0;
                            GameUtil.setSaveByte(0, maxLevel);
                            Hero.saveProgress();
                            GameUtil.saveRecord();
                            break;
                        }
                        state = 12;
                        endFrames = 0;
                        break;
                    }
                case 18:
                    {
                        // lineY lies fontHeight + 6 below 106, and textY = 106 + (fontHeight + 6 -
                        // fontHeight) / 2 = 109 for any font height, leaving 3 px above and below
                        // the text inside the band.
                        int lineY = 106 + GameCanvas.fontHeight + 6;
                        int textY = 106 + (lineY - 106 - GameCanvas.fontHeight) / 2;
                        int color = 1156548;
                        if (startupPrompt) {
                            dg.setColor(0);
                            dg.setClip(0, 0, 240, 320);
                            dg.fillRect(0, 0, 240, 320);
                            dg.setColor(color);
                            dg.drawLine(0, 106, 240, 106);
                            dg.drawLine(0, lineY, 240, lineY);
                            GameUtil.drawOutlinedString(dg, "\u662f\u5426\u5f00\u542f\u58f0\u97f3", 120, textY, 17, 0,
                                    color);
                            GameUtil.drawOutlinedString(dg, "\u662f", 4, 318, 36, 0, color);
                            GameUtil.drawOutlinedString(dg, "\u5426", 236, 318, 40, 0, color);
                        } else {
                            drawPanel(dg, "\u58f0\u97f3\u9009\u9879");
                            GameUtil.drawOutlinedString(dg, "\u662f\u5426\u5f00\u542f\u58f0\u97f3", 120, textY, 17, 0,
                                    color);
                            GameUtil.drawBottomLeftIcons(dg, BattleScene.tileImages, 240, 320, true, true);
                        }
                        int pkey = GameCanvas.pollKey();
                        boolean chosen = false;
                        switch (pkey) {
                            // 262144 turns sound on at volume 70 and 524288 sets volume 0; either
                            // choice leaves the prompt, back to the menu when it was opened from
                            // there, otherwise on to the asset load.
                            case 262144:
                                sound.setVolume(70);
                                sound.enable();
                                chosen = true;
                                break;
                            case 524288:
                                sound.setVolume(0);
                                chosen = true;
                                break;
                            default:
                                break;
                        }
                        if (chosen) {
                            if (isBack) {
                                isBack = false;
                                state = 2;
                            } else {
                                state = 1;
                            }
                            engine.resetInput();
                        }
                        break;
                    }
                case 19:
                    {
                        dg.setClip(0, 0, 240, 320);
                        dg.drawImage(titleImage, 0, 0, 20);
                        AnimationSet ortechIns = AnimationSet.getInstance(35);
                        // Logo frames advance once per frame up to 14 and then hold.
                        if (++AnimActive > 14) {
                            AnimActive = 14;
                        }
                        ortechIns.draw(dg, 120, 55, 0, AnimActive, 0);
                        boolean logoDone;
                        // Every fourth frame marks one more logo part; after four parts (16
                        // frames) the next time logoStep is exactly 4 starts the white flash, and
                        // later frames push logoStep to 5 and back to 4, so the flash fires once.
                        if (++logoStep >= 4) {
                            if (logoStep == 4 && logoPartCount == 4) {
                                startShake(16777215, 100, 50);
                            }
                            if (logoPartCount >= 4) {
                                logoStep = 4;
                                logoDone = true;
                            } else {
                                logoParts[logoPartCount] = true;
                                logoStep = 0;
                                logoPartCount++;
                                logoDone = false;
                            }
                        } else {
                            logoDone = false;
                        }
                        if (logoDone) {
                            // The start prompt shows on 3 of every 5 frames; keys 16 or 262144
                            // open the menu and free the title image.
                            if (engine.frameCount % 5 < 3) {
                                dg.setClip(0, 0, 240, 320);
                                GameUtil.drawOutlinedString(dg, "\u6309 5 \u952e \u5f00 \u59cb", 120, 300, 33, 0,
                                        9032420);
                            }
                            int pkey;
                            if ((pkey = GameCanvas.pollKey()) != 16 && pkey != 262144) {
                                break;
                            }
                            state = 2;
                            titleImage = null;
                            System.gc();
                            BattleScene.loadResultResources();
                        }
                        break;
                    }
                case 20:
                    {
                        dg.setColor(0);
                        dg.setClip(0, 0, 240, 320);
                        dg.fillRect(0, 0, 240, 320);
                        GameUtil.drawOutlinedString(dg, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 290, 17, 0,
                                9032420);
                        AnimationSet banner = AnimationSet.getInstance(33);
                        AnimationSet fire = AnimationSet.getInstance(12);
                        banner.draw(dg, 120, 67, 2, 0, 0);
                        BattleScene.unitPools[0][0].animSet.draw(dg, 120, 140, 1, 0, 0);
                        fire.draw(dg, 114, 150, 11, engine.frameCount % fire.getFrameSize(11), 0);
                        fire.draw(dg, 120, 170, 11, engine.frameCount % fire.getFrameSize(11), 0);
                        fire.draw(dg, 126, 155, 1, engine.frameCount % fire.getFrameSize(1), 0);
                        // Any nonzero key opens the title screen with menu index 4, the load
                        // action, preselected.
                        if (GameCanvas.pollKey() != 0) {
                            titleImage = GameUtil.loadImage("/res/img.bin", 1);
                            menuMinIndex = 3;
                            menuIndex = 4;
                            maxOffset = 16;
                            slideOffset = -16;
                            slideSpeed = 6;
                            BattleScene.countdownActive = false;
                            engine.resetInput();
                            state = 19;
                            sound.play(0, 1);
                        }
                        break;
                    }
                case 21:
                    {
                        drawPanel(dg, "\u8f7d\u5165\u6e38\u620f");
                        GameUtil.drawOutlinedString(dg, "\u60a8\u8fd8\u6ca1\u6709\u5b58\u6863\u8bf7\u8fd4\u56de",
                                120, 100, 17, 0, 9032420);
                        // Only 524288 leaves this screen, back to the menu.
                        if (GameCanvas.pollKey() == 524288) {
                            state = 2;
                        }
                        break;
                    }
                case 22:
                    drawOverwritePrompt(dg);
                    break;
                case 23:
                    drawShop(dg);
                    break;
                case 24:
                    {
                        // Hero selection: both groups slide in from the sides (leftSlide and
                        // rightSlide rise to 4, 17 px per step) and ready is true on every frame
                        // they rest there; keys 1 and 2 pick hero 0 or 1 until a choice is
                        // confirmed.
                        boolean ready = false;
                        dg.setClip(0, 0, 240, 320);
                        drawBackground(dg);
                        BattleScene.tileImages.paint(dg, 0, 0, 0);
                        BattleScene.tileImages.paint(dg, 0, 320 - BattleScene.tileImages.getGlyphHeight(1), 1);
                        // After confirmation one group slides back out; when its counter reaches 0
                        // the map opens and Hero.startLevel receives 0 for hero 0 or 23 for hero
                        // 1. ready stays false meanwhile, so the glow and weapon frames vanish.
                        if (heroChosen) {
                            if (heroIndex == 1) {
                                if (--leftSlide <= 0) {
                                    state = 13;
                                    cursorX = 0;
                                    cursorY = 0;
                                }
                            } else if (heroIndex == 0 && --rightSlide <= 0) {
                                state = 13;
                                cursorX = 0;
                                cursorY = 0;
                            }
                            if (state == 13) {
                                if (heroIndex == 0) {
                                    Hero.startLevel(0);
                                } else {
                                    Hero.startLevel(23);
                                }
                            }
                        } else {
                            if (++leftSlide >= 4) {
                                leftSlide = 4;
                                ready = true;
                            }
                            if (++rightSlide >= 4) {
                                rightSlide = 4;
                                ready = true;
                            }
                        }
                        if (heroIndex == 0) {
                            BattleScene.tileImages.paint(dg, -68 + leftSlide * 17, 239, 2);
                            BattleScene.tileImages.paint(dg, -69 + leftSlide * 17, 254, 4);
                            BattleScene.effectImages.paint(dg, -68 + leftSlide * 17, 139, 0);
                            BattleScene.tileImages.paint(dg, 167 - rightSlide * 17 + 64, 239, 3);
                            BattleScene.tileImages.paint(dg, 170 - rightSlide * 17 + 64, 254, 29);
                            BattleScene.effectImages.paint(dg, 179 - rightSlide * 17 + 64, 145, 2);
                            if (ready) {
                                AnimationSet glow = AnimationSet.getInstance(31);
                                glow.draw(dg, 30, 274, 0, engine.frameCount % glow.getFrameSize(0), 0);
                                BattleScene.weaponImages.paint(dg, 18, 262, 0);
                                BattleScene.weaponImages.paint(dg, 22, 262, 32770);
                                BattleScene.weaponImages.paint(dg, 38, 262, 1);
                                if (engine.frameCount % 2 == 0) {
                                    BattleScene.weaponImages.paint(dg, 18, 262, 4);
                                    BattleScene.weaponImages.paint(dg, 38, 262, 5);
                                }
                            }
                        } else {
                            BattleScene.tileImages.paint(dg, -68 + leftSlide * 17, 239, 32771);
                            BattleScene.tileImages.paint(dg, -68 + leftSlide * 17, 254, 32773);
                            BattleScene.effectImages.paint(dg, -68 + leftSlide * 17, 139, 1);
                            BattleScene.tileImages.paint(dg, 167 - rightSlide * 17 + 64, 239, 32770);
                            BattleScene.tileImages.paint(dg, 170 - rightSlide * 17 + 64, 254, 32772);
                            BattleScene.effectImages.paint(dg, 179 - rightSlide * 17 + 64, 145, 3);
                            if (ready) {
                                AnimationSet glow = AnimationSet.getInstance(31);
                                glow.draw(dg, 210, 274, 0, engine.frameCount % glow.getFrameSize(0), 0);
                                BattleScene.weaponImages.paint(dg, 199, 269, 6);
                                BattleScene.weaponImages.paint(dg, 201, 262, 3);
                                BattleScene.weaponImages.paint(dg, 217, 269, 7);
                                if (engine.frameCount % 2 == 0) {
                                    BattleScene.weaponImages.paint(dg, 199, 269, 8);
                                    BattleScene.weaponImages.paint(dg, 217, 269, 9);
                                }
                            }
                        }
                        GameUtil.drawBottomRightIcons(dg, BattleScene.tileImages, 240, 320, true, false);
                        int pkey;
                        // Confirm counts only when ready; it sets heroChosen and starts the white
                        // flash.
                        if ((pkey = GameCanvas.pollKey()) != 262144 && pkey != 16) {
                            if (pkey == 2) {
                                if (!heroChosen) {
                                    heroIndex = 1;
                                }
                                break;
                            }
                            if (pkey == 1 && !heroChosen) {
                                heroIndex = 0;
                            }
                            break;
                        }
                        if (ready) {
                            heroChosen = true;
                            startShake(16777215, 100, 50);
                        }
                        break;
                    }
                case 25:
                    {
                        boolean pageDone = false;
                        boolean ready;
                        // Message screen with drawScene's extraTile layout; paging works as in
                        // state 16, and the last page returns to the battle with the sound
                        // restarted.
                        if (ready = drawScene(dg, false, false, true, false)) {
                            dg.setClip(0, 0, 240, 320);
                            int lineHeight = dg.getFont().getHeight() + 2;
                            GameUtil.drawOutlinedString(dg, messageTitle, 28, 244, 20, 0, 9032420);
                            pageDone = GameUtil.drawWrappedText(dg, messageBody, textPage, 1, 8, lineHeight + 157 - 18 + 112,
                                    224, lineHeight, true, 0, 9032420);
                        }
                        int pkey;
                        if ((pkey = GameCanvas.pollKey()) != 16 && pkey != 262144 || !ready) {
                            break;
                        }
                        if (pageDone) {
                            messageTag = null;
                            messageTitle = null;
                            messageBody = null;
                            state = 4;
                            BattleScene.unloadResultResources();
                            sound.play(1, -1);
                            break;
                        }
                        textPage++;
                        break;
                    }
                case 28:
                    {
                        dg.setColor(0);
                        dg.fillRect(0, 0, 240, 320);
                        int color = 1156548;
                        GameUtil.drawOutlinedString(dg, "\u786e\u8ba4\u9000\u51fa\uff1f", 120, 116, 17, 0, color);
                        GameUtil.drawOutlinedString(dg, "\u786e\u5b9a", 5, 320 - GameCanvas.fontHeight - 5, 0, 0, color);
                        GameUtil.drawOutlinedString(dg, "\u8fd4\u56de", 205, 320 - GameCanvas.fontHeight - 5, 0, 0, color);
                        int pkey;
                        // 16 or 262144 ends the application through the MIDlet; 524288 returns to
                        // the start menu with entry 3 selected.
                        if ((pkey = GameCanvas.pollKey()) != 16 && pkey != 262144) {
                            if (pkey == 524288) {
                                menuIndex = 3;
                                state = 2;
                            }
                            break;
                        }
                        ((MIDlet) engine.midlet).notifyDestroyed();
                        break;
                    }
                default:
                    break;
            }
            // The fade from startShake is drawn over every state: alpha goes 100, 50 and 0 percent
            // (255, 127, 0 after toAlpha) across three frames, then fading stops.
            if (fading) {
                dg.setClip(0, 0, 240, 320);
                fillOverlay(fadeColor, fadeAlpha);
                drawOverlay(dg, 0, 240, 0, 0, 240, 320, true);
                fadeAlpha -= fadeStep;
                if (fadeAlpha < 0) {
                    fadeAlpha = 0;
                    fading = false;
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Exception: painting err: _state = " + state + "  info = " + e);
            return;
        }
    }

    /**
     * Flyover before the intro dialog (state 10): draws all 23 map spots, moves four aircraft up 8
     * px per frame among random effects, and once planeY1 is below -120 clears the effect ring,
     * sets introPlaying and starts dialog script 0. The aircraft sit at x 48, 96, 144 and 192 with
     * y offsets +120, -50, +50 and -120, so they stay staggered while rising together.
     */
    private void drawTitle(Graphics g) {
        BattleScene.loadBonusPool();
        drawBattleBackground(g);
        SpriteSet tileSet = BattleScene.tileImages;
        SpriteSet explosiveSet = BattleScene.explosionImages;
        for (int i = 0; i < spots.length; i++) {
            explosiveSet.paint(g, spots[i][0] - explosiveSet.glyphWidths[spots[i][2]] / 2, spots[i][1] - explosiveSet.glyphHeights[spots[i][2]] / 2, spots[i][2]);
        }
        boolean flag;
        if (planeY1 >= -120) {
            AnimationSet par = AnimationSet.getInstance(19);
            drawEffects(g);
            par.draw(g, 48, (planeY1 -= 8) + 120, 0, engine.frameCount % par.getFrameSize(0), 0);
            par.draw(g, 96, (planeY2 -= 8) - 50, 0, engine.frameCount % par.getFrameSize(0), 0);
            par.draw(g, 144, (planeY3 -= 8) + 50, 0, engine.frameCount % par.getFrameSize(0), 0);
            par.draw(g, 192, (planeY4 -= 8) - 120, 0, engine.frameCount % par.getFrameSize(0), 0);
            flag = false;
        } else {
            flag = true;
        }
        tileSet.paint(g, 0, 320 - tileSet.getGlyphHeight(1), 1);
        if (flag) {
            for (int i = 0; i < effectSlots.length; i++) {
                for (int j = 0; j < effectSlots[i].length; j++) {
                    effectSlots[i][j] = 0;
                }
            }
            introPlaying = true;
            loadDialog(0);
            return;
        }
    }

    /**
     * Shop over the paused battle (state 23): draws up to five items from shopFirst, the selected
     * item's description and price, and the player's score, then handles moving, buying and
     * leaving. A purchase spawns and activates the item on the player, takes the price from
     * Hero.score, adds the time spent here to pausedTime and returns to state 4.
     */
    private void drawShop(Graphics g) {
        drawBackground(g);
        drawScene(g, false, true, false, true);
        AnimationSet ins = AnimationSet.getInstance(13);
        int len = itemList.length > 5 ? 5 : itemList.length;
        for (int i = 0; i < 5; i++) {
            // The selection frame alternates between a 24 px and a 22 px square, changing every
            // two frames (frameCount % 4 > 1).
            if (selected == shopFirst + i) {
                g.setColor(220, 66, 66);
                g.setClip(0, 0, 240, 320);
                if (engine.frameCount % 4 > 1) {
                    g.drawRect(53 + i * 28 + 3 - 1, 42, 24, 24);
                } else {
                    g.drawRect(53 + i * 28 + 3, 43, 22, 22);
                }
            }
            if (shopFirst + i < itemList.length) {
                ins.draw(g, 53 + i * 28 + 3 + 11 + 1, 55, itemList[shopFirst + i], 0, 0);
            }
            // Grey out this item on the last level
            if (currentLevel == 22 && shopFirst + i == 13) {
                g.setClip(0, 0, 240, 320);
                // toAlpha(80) = 80*261120/100 >> 10 = 204, so the mask is black at 204 of 255; the
                // test above is on list position 13, not on an item id.
                int alphaMask = 0 | toAlpha(80) << 24;
                if (itemMask[0] != alphaMask) {
                    for (int k = 0; k < itemMask.length; k++) {
                        itemMask[k] = alphaMask;
                    }
                }
                g.drawRGB(itemMask, 0, 21, 53 + i * 28 + 3 + 11 - 10, 44, 21, 21, true);
            }
        }
        SpriteSet s = SpriteSet.getDefaultSet(13);
        // Scroll arrows shift 4 px outward during half of every 8 frames.
        int i2 = engine.frameCount % 8 > 3 ? 4 : 0;
        s.paint(g, 43 - i2, 50, 22);
        s.paint(g, i2 + 202, 50, -2147483626);
        g.setClip(0, 0, 240, 320);
        Hero curItem = (Hero) engine.stage.getPlayer();
        // The selected item's description is stored in the player's label and drawn from there.
        curItem.label = itemNames[itemList[selected]];
        GameUtil.drawWrappedText(g, curItem.label, 0, 2, 16, 201, 206, GameCanvas.fontHeight, true, 0, 9032420);
        int p = itemPrices[itemList[selected]];
        GameUtil.drawOutlinedString(g, "\u6240\u9700\u91d1\u94b1\uff1a" + String.valueOf(p), 16, 251, 20, 0, 9032420);
        GameUtil.drawOutlinedString(g, "\u62e5\u6709\u91d1\u94b1\uff1a" + Hero.score, 16, 271, 20, 0, 9032420);
        int pkey = GameCanvas.pollKey();
        // While BattleScene.state is 3 a help box covers the middle of the shop, and any key
        // resumes the stage while still being handled below as a shop key.
        if (BattleScene.state == 3) {
            g.setColor(0);
            g.fillRect(12, 130, 216, 50);
            g.setColor(49, 134, 160);
            g.drawRect(12, 130, 216, 50);
            g.setColor(21, 62, 86);
            g.drawRect(11, 129, 218, 52);
            GameUtil.drawWrappedText(g, "\u5de6\u53f3\u952e\u9009\u62e9\u9053\u5177\uff0c\u63095\u952e\u8d2d\u4e70", 0, 2, 16, 134, 202,
                    GameCanvas.fontHeight, true, 0, 9032420);
            if (pkey != 0) {
                engine.stage.resume();
            }
        }
        switch (pkey) {
            // Left (1) moves the selection and scrolls the window back at its edge, clamping both
            // at 0.
            case 1:
                selected--;
                if (selected < shopFirst) {
                    shopFirst--;
                    if (shopFirst < 0) {
                        shopFirst = 0;
                        selected = 0;
                        return;
                    }
                }
                break;
            case 2:
                // Right (2) scrolls at the window's end and clamps to the list end: with 8 items,
                // shopFirst 3 and selected 7, the press gives 8 and shopFirst 4, then shopFirst 3
                // and selected 7 again.
                selected++;
                if (selected >= shopFirst + len) {
                    shopFirst++;
                    if (shopFirst + len >= itemList.length) {
                        shopFirst = itemList.length - len;
                        selected = itemList.length - 1;
                        return;
                    }
                }
                break;
            case 16:
            case 262144:
                // A purchase needs price ≤ score; on level 22 item id 10 is refused and the shop
                // stays open, though input is still reset. With too little score the key has no
                // effect.
                if (p <= Hero.score) {
                    if (currentLevel != 22 || itemList[selected] != 10) {
                        Unit.spawnUnit(itemList[selected]);
                        curItem.activatePower(itemList[selected]);
                        curItem.startEmitting();
                        Hero.score -= p;
                        // The shop's time is added to pausedTime the same way as when the pause
                        // menu resumes the battle.
                        long now = timeMillis();
                        engine.stage.pausedTime += now - engine.stage.nowTime;
                        state = 4;
                    }
                    engine.resetInput();
                    return;
                }
                break;
            case 524288:
                {
                    long now = timeMillis();
                    engine.stage.pausedTime += now - engine.stage.nowTime;
                    state = 4;
                    engine.resetInput();
                    BattleScene.unloadResultResources();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * New-game confirmation shown when a save exists: 262144 wipes progress and starts the flyover
     * from 210, and 524288 goes back to the menu with the save kept.
     */
    private void drawOverwritePrompt(Graphics g) {
        drawPanel(g, "\u65b0\u6e38\u620f");
        g.setClip(0, 0, 240, 320);
        GameUtil.drawOutlinedString(g, "\u662f\u5426\u8986\u76d6\u5b58\u6863", 120, 100, 17, 0, 9032420);
        int pkey = GameCanvas.pollKey();
        switch (pkey) {
            case 262144:
                planeY1 = 210;
                planeY2 = 210;
                planeY3 = 210;
                planeY4 = 210;
                state = 10;
                for (int i = 0; i < effectSlots.length; i++) {
                    for (int j = 0; j < effectSlots[i].length; j++) {
                        effectSlots[i][j] = 0;
                    }
                }
                introPlaying = false;
                textOffset = 0;
                currentLevel = 0;
                maxLevel = 0;
                GameUtil.resetRecord();
                GameUtil.saveRecord();
                return;
            case 524288:
                state = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Switches a running battle or an open message to the pause menu; in every state it clears
     * input and stops the sound once the player exists.
     */
    public final void resumeGame() {
        if (state == 4 || state == 25) {
            state = 2;
            menuIndex = 2;
            menuMinIndex = 2;
            maxOffset = 0;
            slideOffset = 0;
        }
        engine.resetInput();
        if (sound != null) {
            sound.stop2();
        }
    }

    /**
     * Starts a fade of color unless one is running: renderState paints it from alpha 100 and
     * lowers it by 50 per frame.
     */
    private void startShake(int color, int maxAlpha, int speedPercent) {
        if (fading) {
            return;
        }
        fadeAlpha = 100;
        fadeColor = color;
        fadeStep = 50;
        fading = true;
    }

    /**
     * Maps a percentage to an 8-bit alpha: 261120 is 255 * 1024, so 100 gives 255, 50 gives 127
     * and 80 gives 204.
     */
    private static int toAlpha(int percent) {
        return percent * 261120 / 100 >> 10;
    }

    /**
     * Fills the 240 x 30 band with one ARGB value; since every pixel is set together, a matching
     * first pixel means the fill can be skipped.
     */
    private static void fillOverlay(int color, int alpha) {
        int argb = color | toAlpha(alpha) << 24;
        if (overlayPixels[0] == argb) {
            return;
        }
        for (int i = 0; i < overlayPixels.length; i++) {
            overlayPixels[i] = argb;
        }
    }

    /**
     * Covers the 240 x 320 screen with the 30-row band, drawn at y 0, 30, ..., 300 (11 times), the
     * last one cut to 20 rows; the single full-screen draw applies only when the band is taller
     * than the screen.
     */
    private static void drawOverlay(Graphics dg, int x, int y, int left, int top, int ovWidth, int ovHeight, boolean effect) {
        if (320 < overlayRows) {
            dg.drawRGB(overlayPixels, 0, 240, 0, 0, 240, 320, true);
            return;
        }
        for (int dy = 0; dy < 320; dy += overlayRows) {
            if (dy + overlayRows > 320) {
                dg.drawRGB(overlayPixels, 0, 240, 0, dy + 0, 240, 320 - dy, true);
            } else {
                dg.drawRGB(overlayPixels, 0, 240, 0, dy + 0, 240, overlayRows, true);
            }
        }
    }

    // RC4 key schedule
    private void scrambleKey(byte[] key) {
        // RC4 key scheduling: identity permutation, then swaps driven by j = (j + S[i] + key[i mod
        // length]) mod 256; + binds tighter than &, so the mask folds the signed bytes into
        // 0..255. The key must be non-empty, since i % 0 throws.
        for (int i = 0; i < 256; i++) {
            rc4State[i] = ((byte) i);
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + rc4State[i] + key[(i % key.length)] & 0xFF;

            byte t = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = t;
        }
        // Indices restart at 0 so the keystream begins fresh for the new key.
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Hashes the default-charset bytes from last to first: hash = hash*147 ^ b, starting at 147
     * and wrapping on overflow; bytes are signed, so values above 127 flip the high bits. Example:
     * "A" (65) gives 147*147 = 21609 and 21609 ^ 65 = 21544; an empty string returns 147.
     */
    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    /**
     * Wall-clock time once the splash has finished (startedCount ≥ 1), otherwise 0; the
     * battle-resume paths in this class subtract engine.stage.nowTime from it.
     */
    public static long timeMillis() {
        if (startedCount >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Resource lookup that yields null before the splash has finished; with no class given the
     * name is made absolute and resolved through the String class.
     */
    public static InputStream openResource(Class test, String name) {
        if (startedCount >= 1) {
            if (test != null) {
                return test.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = "/" + name;
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    /**
     * Each char becomes (c - 1) XOR its index, because - binds tighter than ^; for instance 'd'
     * (100) at index 2 becomes 99 ^ 2 = 97, 'a'.
     */
    private String decodeString(String s) {
        char[] bs = new char[s.length()];
        s.getChars(0, s.length(), bs, 0);
        int c = 0;
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (char) (bs[i] - 1 ^ c++);
        }
        return new String(bs);
    }

    /**
     * RC4 output: per byte, i steps by 1, j by S[i], the two entries swap, and the input byte is
     * XORed with S[(S[i] + S[j]) mod 256]. i and j are saved back, so splitting a buffer across
     * calls yields the same output as one call.
     */
    private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int len) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < len; k++) {
            i = i + 1 & 0xFF;
            j = j + rc4State[i] & 0xFF;

            byte t = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = t;

            out[(outOffset + k)] = ((byte) (in[(inOffset + k)] ^ rc4State[(rc4State[i] + rc4State[j] & 0xFF)]));
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * Loads the SHA-1 initial chaining values, with shaH4 ending at 0xC3D2E1F0, and fresh 64-byte
     * and 80-word buffers; sha1Finish nulls those buffers, so each digest needs its own resetSha1
     * before sha1Update.
     */
    private final void resetSha1() {
        shaH0 = 1732584193;
        shaH1 = -271733879;
        shaH2 = -1732584194;
        shaH3 = 271733878;
        shaH4 = 0;

        shaLength = 0L;
        shaBufLen = 0;
        shaH4 = -1009589776;
        shaBlock = new byte[64];
        shaWords = new int[80];
    }

    /**
     * Big-endian store of v into four bytes from offset.
     */
    private static void writeInt(byte[] b, int offset, int v) {
        b[(offset++)] = ((byte) (v >>> 24));
        b[(offset++)] = ((byte) (v >>> 16));
        b[(offset++)] = ((byte) (v >>> 8));
        b[offset] = ((byte) v);
    }

    /**
     * Compresses the 64 bytes at block[offset] into the chaining words: 16 big-endian words are
     * extended to 80 with a 1-bit left rotation, then four 20-round stages use the choose, parity,
     * majority and parity functions with their round constants. shaLength grows by 512 bits per
     * block.
     */
    private void sha1Block(byte[] block, int offset) {
        int[] w = shaWords;
        for (int t = 0; t < 16; t++) {
            // The first byte needs no mask because << 24 shifts its sign-extension bits out.
            w[t] = (block[(offset++)] << 24 | (block[(offset++)] & 0xFF) << 16 | (block[(offset++)] & 0xFF) << 8 | block[(offset++)] & 0xFF);
        }
        for (int t = 16; t < 80; t++) {
            int x = w[(t - 3)] ^ w[(t - 8)] ^ w[(t - 14)] ^ w[(t - 16)];
            w[t] = (x << 1 | x >>> 31);
        }
        int a = shaH0;
        int b = shaH1;
        int c = shaH2;

        int d = shaH3;

        int e = shaH4;
        for (int t = 0; t < 20; t++) {
            // (b ^ 0xFFFFFFFF) is ~b, so the choose function takes c where b has a 1 bit and d
            // where it has a 0.
            int temp = (a << 5 | a >>> 27) + (b & c | (b ^ 0xFFFFFFFF) & d) + e + w[t] + 1518500249;

            e = d;d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
        }
        for (int t = 20; t < 40; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t]
                    + 1859775393;

            e = d;d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
        }
        for (int t = 40; t < 60; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] + -1894007588;

            e = d;d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
        }
        for (int t = 60; t < 80; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t]
                    + -899497514;

            e = d;d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
        }
        shaH0 += a;
        shaH1 += b;
        shaH2 += c;
        shaH3 += d;
        shaH4 += e;
        shaLength += 512L;
    }

    /**
     * Pads the buffered bytes with 0x80, zeros and the 64-bit big-endian bit length, compressing
     * one extra block when the 0x80 lands past byte 55, then writes H0..H4 big-endian to output.
     * decrypt's first digest buffers 7 + 16 = 23 bytes: 0x80 at 23, zeros in 24..55 and 184 in
     * 56..63. A second call, with shaBlock null, only writes the finished words again.
     */
    private final void sha1Finish(byte[] output, int offset) {
        byte[] block = shaBlock;
        if (block != null) {
            int bitsInBlock = shaBufLen;
            // bitsInBlock holds the buffered byte count; shaLength counts only compressed blocks,
            // so those bytes are added as count << 3.
            long bitLen = shaLength + (bitsInBlock << 3);

            block[(bitsInBlock++)] = -128;
            if (bitsInBlock > 56) {
                while (bitsInBlock < 64) {
                    block[(bitsInBlock++)] = 0;
                }
                sha1Block(block, 0);
                bitsInBlock = 0;
            }
            while (bitsInBlock < 56) {
                block[(bitsInBlock++)] = 0;
            }
            writeInt(block, 56, (int) (bitLen >> 32));
            writeInt(block, 60, (int) bitLen);
            sha1Block(block, 0);

            shaBlock = null;
            shaWords = null;
        }
        writeInt(output, offset, shaH0);
        writeInt(output, offset + 4, shaH1);
        writeInt(output, offset + 8, shaH2);
        writeInt(output, offset + 12, shaH3);
        writeInt(output, offset + 16, shaH4);
    }

    /**
     * Finishes the current hash into a new 20-byte array.
     */
    private final byte[] sha1Digest() {
        byte[] output = new byte[20];
        sha1Finish(output, 0);
        return output;
    }

    /**
     * Tops up a partly filled block first, compresses whole 64-byte runs straight from input, and
     * buffers the rest; input too short to complete the pending block is simply appended.
     * resetSha1 must come first, as shaBlock is otherwise null.
     */
    private final void sha1Update(byte[] input, int offset, int len) {
        if (shaBufLen > 0) {
            int need = 64 - shaBufLen;
            if (len >= need) {
                System.arraycopy(input, offset, shaBlock, shaBufLen, need);
                sha1Block(shaBlock, 0);
                shaBufLen = 0;
                offset += need;
                len -= need;
            }
        }
        while (len >= 64) {
            sha1Block(input, offset);
            offset += 64;
            len -= 64;
        }
        System.arraycopy(input, offset, shaBlock, shaBufLen, len);
        shaBufLen += len;
    }

    /**
     * The displayed screen of the splash's MIDlet, or null when nothing is current or the splash
     * has not finished; midlet must already be set by the splash constructor.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : startedCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void markStarted() {
        startedCount++;
    }

    /**
     * Big-endian read of four bytes, each masked to 0..255.
     */
    private static int readInt(byte[] b, int offset) {
        return (b[offset] & 0xFF) << 24 | (b[offset + 1] & 0xFF) << 16 | (b[offset + 2] & 0xFF) << 8 | b[offset + 3] & 0xFF;
    }

    // Verifies the SHA-1 checksum and RC4-decrypts the payload
    private byte[] decrypt(byte[] key, byte[] input) {
        // Accepted layout: byte 0 equals keyVersion (2), bytes 1..7 are hashed with the key, and
        // bytes 8.. are RC4 ciphertext whose plaintext ends in a 20-byte SHA-1; 36 is the minimum
        // length for 8 header, 8 size-and-marker and 20 digest bytes.
        int length = input.length;
        if (length >= 36 && input[0] == keyVersion) {
            resetSha1();
            // RC4 key = SHA-1 of input[1..7] followed by key.
            sha1Update(input, 1, 7);
            sha1Update(key, 0, key.length);
            scrambleKey(sha1Digest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(input, 8, plain, 0, length - 8);
            resetSha1();
            // The check digest covers the 8 header bytes and all plaintext but its last 20 bytes;
            // for the 1946-byte blob that is 1918 of 1938 plaintext bytes, compared with
            // plain[1918..1937].
            sha1Update(input, 0, 8);
            sha1Update(plain, 0, length - 28);
            byte[] digest = sha1Digest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[length - 28 + i]) {
                    // Any mismatch throws, and decryptData turns that into a null result.
                    throw new IllegalArgumentException();
                }
            }
            // The plaintext starts with a big-endian size and a marker that must be -1; the
            // payload after them is length - 36 bytes (1910 here) and is copied into an array of
            // the stated size, so size must be at least that or the copy throws.
            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            byte[] output = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, output, 0, length - 36);
                return output;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] decryptData() {
        try {
            // Builds the 16-byte key from the default-charset bytes of two decoded 8-character
            // literals and decrypts data; any failure, a checksum mismatch included, returns null.
            byte[] key = new byte[16];
            System.arraycopy(decodeString("d92478@5").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("cdabcg33").getBytes(), 0, key, 8, 8);
            return decrypt(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns the decrypted payload into the splash: the first 80 bytes are read as 20 big-endian
     * ints whose decimal strings go to encodedStrings, and the rest is decoded as an image. Any
     * failure, a null payload included, ends the MIDlet.
     */
    private void loadImages() {
        try {
            data = decryptData();
            int offset = 0;
            for (int i = 0; i < encodedStrings.length; i++) {
                encodedStrings[i] = "" + ((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                        | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff);
                offset += 4;
            }
            // 80 = 20 ints x 4 bytes, so the image data begins right after the int table.
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Outlined text: black copies one pixel up, left, right and down, then white on top, all
     * anchored TOP | LEFT (20).
     */
    private static final void DrawEffect(Graphics g, String text, int x, int y) {
        g.setColor(0);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(16777215);
        g.drawString(text, x, y, 20);
    }

    /**
     * Hands control to the GameMIDlet after the splash, reinitialize before resumeCanvas; a MIDlet
     * of another type makes the cast throw, and run swallows that.
     */
    public void callMidletHooks() throws Exception {
        ((GameMIDlet) midlet).reinitialize();
        ((GameMIDlet) midlet).resumeCanvas();
    }

    private void tick() {
    }

    /**
     * Splash-only screen: records the MIDlet, decrypts the splash before anything is shown,
     * switches to full-screen and makes itself the current display. The timed loop starts only
     * when startThread is called.
     */
    public GameScreen(MIDlet dMidlet, int dRealLoadingResFlag) {
        // 64 ms frames and a 2048 ms budget give 32 counted frames; liveTime is static and reset
        // here, so a new splash counts from zero.
        frameInterval = 64;
        maxDeltaTime = 2048L;
        liveTime = 0L;
        midlet = dMidlet;
        loadImages();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        // liveTime advances by frameInterval for each frame drawn while the canvas is shown,
        // whether or not the frame overran, so the splash lasts 32 shown frames; while hidden the
        // loop keeps checking without counting.
        while (liveTime < maxDeltaTime) {
            if (isShown()) {
                long startTime = System.currentTimeMillis();

                tick();
                // serviceRepaints waits for paint to finish, so usedTime includes drawing, and
                // sleeping the rest keeps each frame near 64 ms.
                repaint();
                serviceRepaints();

                int usedTime = (int) (System.currentTimeMillis() - startTime);
                if (usedTime < frameInterval) {
                    try {
                        Thread.sleep(frameInterval - usedTime);
                    } catch (Exception e) {}
                    liveTime += frameInterval;
                } else {
                    liveTime += frameInterval;
                }
            }
        }
        // startedCount becomes 1 only after the loop, which turns on timeMillis, openResource and
        // currentDisplayable and ends the splash paint; hook failures are swallowed.
        markStarted();
        try {
            callMidletHooks();
        } catch (Exception e) {}
    }

    /**
     * Runs the splash loop on a new thread so the caller is not blocked.
     */
    public void startThread() {
        new Thread(this).start();
    }

    /**
     * Before the splash finishes, each paint decodes the next of the 20 encodedStrings, so the
     * first 20 paints decode all of them, and draws the splash image centred (anchor 3 = HCENTER |
     * VCENTER) on black; afterwards this paint draws nothing.
     */
    public void paint(Graphics g) {
        if (startedCount < 1) {
            if (paintCount < encodedStrings.length) {
                encodedStrings[paintCount] = decodeString(encodedStrings[paintCount]);
                paintCount++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (splashImage != null) {
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    // Integrity checks against the decoded protection strings
    public static boolean checkBuildA() {
        // True when hashSeed18 differs from the hash of encodedStrings[18] minus liveTime; the int
        // hash is widened to long, and the result depends on the splash having counted its full
        // 2048 ms and decoded entry 18.
        return hashSeed18 != hashString(encodedStrings[18]) - liveTime;
    }

    public static boolean checkBuildB() {
        // Same comparison with entry 13 against hashSeed13.
        return hashSeed13 != hashString(encodedStrings[13]) - liveTime;
    }

    public static boolean checkBuildC() {
        // Same comparison as checkBuildA, over entry 18 and hashSeed18.
        return hashSeed18 != hashString(encodedStrings[18]) - liveTime;
    }
}
