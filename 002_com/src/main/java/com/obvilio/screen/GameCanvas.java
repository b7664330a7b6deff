/*
 * Runs the front end of a 240x320 game as a state machine. paintState is called once per frame and
 * switches on screenState to draw the current screen and react to the key read from
 * engine.getKeyState. The screens are the loader, the starfield intro, the animated main menu, the
 * pause menu, volume, paged help text, the save-overwrite and exit prompts, the stage-text
 * typewriter, the fade and block-slide transitions and the running scene. Many handlers clear both
 * the engine key state and the GameScreen key queue after acting, so one press is not handled on
 * two frames. Static state (currentStage, stageData, tileMap, loadFlag, bgBlocks) carries results
 * between menu choices, the chunked loaders and saveProgress. A normal start runs states 1, 25,
 * 33, 32 and 2, and a new game then runs 17, 4, 31, 30 and finally 5.
 */
package com.obvilio.screen;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.util.ImageLoader;
import com.obvilio.util.Painter;
import com.obvilio.util.SaveStore;
import com.obvilio.data.StageData;
import com.obvilio.data.StageEntry;
import com.obvilio.data.StageList;
import com.obvilio.engine.GameScreen;
import com.obvilio.engine.ImageCache;
import com.obvilio.engine.Sprite;

import java.util.Random;

import audio.AudioPlayer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas {
    /**
     * Set from save value 5 being non-zero, both after the preload in state 1 and in onTrigger.
     */
    private boolean musicReady;
    public static final String[] characterNames = {"\u5c0f\u6817\u65ec", "\u5c0f\u827e", "\u590f\u6811\u9759",
            "\u5434\u826f", "\u897f\u6751\u592a\u90ce", "\u6c88\u73cd\u73e0", "\u84dd\u739b", "\u9646\u8b66\u957f",
            "\u5c0f\u53f6\u8b66\u5458", "\u590f\u6811\u60a6\u5b50", "\uff1f\uff1f\uff1f"};
    public static final int[] unlockFlags = new int[10];
    public static final String[] itemNames = new String[35];
    public static StageList stageList;
    /**
     * Stage being played or loaded; state 17 copies savedProgress into it, and checkStageText,
     * drawTextPage and GameMode.loadStage read it.
     */
    public static int currentStage;
    /**
     * Selected row, shared by the seven-row main menu and the five-row pause menu; it is clamped
     * at both ends rather than wrapped, and several exits reset it to 0.
     */
    private int menuIndex;
    private int volumeIndex;
    private String pageText;
    private int textScroll = 0;
    /**
     * Selects the branch paintState runs each frame; it is public and also has a setter, so code
     * outside this class can switch screens.
     */
    public int screenState = 0;
    private int frameCounter;
    public GameScreen engine;
    protected GameMode currentScene;
    public SaveStore saveStore;
    protected SceneHost sceneHost;
    public static AudioPlayer soundManager;
    public static boolean soundOn;
    /**
     * Filled by ImageLoader.loadText; drawCreditsText compares entries 0 and 1 to decide whether
     * to show the next-page key, uses entry 1 as the scroll step and passes entries 1 to 4 to
     * Painter.drawPagedText.
     */
    private static int[] pageInfo = new int[5];
    /**
     * Y of the first menu row; row i sits i times (gap plus row-sprite height) below it.
     */
    private int menuTop = 46 + 2;
    /**
     * Main menu animation phase: 0 setup, 1 backdrop slides in, 2 rows cascade in, 3 idle and
     * taking keys, 4 everything slides out.
     */
    private int animStep;
    private int slideX;
    private int[] menuX = new int[7];
    private int slideSpeed;
    private int slideAccel;
    private int menuSpeed;
    private int menuSettled;
    /**
     * Target screen held while the main menu plays its slide-out; drawMainMenu copies it into
     * screenState when phase 4 finishes.
     */
    private int returnState = 0;
    private int menuGap;
    private int menuColor;
    public int savedSlot;
    public static int saveStatus;
    /**
     * Order must match the switch on menuIndex in drawMainMenu; entry 2 is drawn with the
     * alternate box colour whenever it is not selected.
     */
    private String[] mainMenuItems = {"\u65b0\u7684\u6e38\u620f", "\u8f7d\u5165\u8fdb\u5ea6", "\u66f4\u591a\u6e38\u620f",
            "\u97f3\u91cf\u63a7\u5236", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Order must match the switch on menuIndex in drawOptionsMenu.
     */
    private String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u97f3\u91cf\u63a7\u5236", "\u5e2e\u52a9",
            "\u8fdb\u5165\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Four volume rows with a parallel label colour table; soundPalette gives one colour per bar
     * segment, and the top row uses all ten.
     */
    private String[] soundLevels = {"\u5927", "\u4e2d", "\u5c0f", "\u5173\u95ed"};
    private int[] levelColors = {16656172, 16763460, 3997656, 7706367};
    private int[] soundPalette = {7864298, 9437124, 12189583, 14810983, 16772439, 16766251, 16757291, 16746278, 16732701, 16714507};
    /**
     * Holds 84; drawOptionsMenu uses it both as the box width and as the base x of the row text.
     */
    private int menuY = 28 + 56;
    /**
     * Set when exit is chosen from the pause menu, so that answering no in state 20 returns to the
     * running scene (5) instead of the main menu.
     */
    private boolean exitPending;
    private int titleY = 7 + 56;
    private int soundLabelX = 75;
    /**
     * Left end of the loading bar; with logoY this places the bar in state 4 at x 62, y 146.
     */
    private int logoX = 120 - 77;
    private int logoY = 320 - 176;
    private Image logoImage;
    /**
     * Stage number to load next; state 17 copies it into currentStage and saveProgress writes it
     * to save value 1.
     */
    private int savedProgress;

    /**
     * saveStore stays null until initGame runs, so initGame must be called before paintState
     * reaches any state that reads or writes the save. The first state, 0, only asks the engine to
     * draw.
     */
    public GameCanvas(GameScreen engine) {
        this.engine = engine;
        this.sceneHost = SceneHost.create();
        this.screenState = 0;
    }

    public final GameMode getScene() {
        return this.currentScene;
    }

    public final GameScreen getEngine() {
        return this.engine;
    }

    public final SceneHost getSceneHost() {
        return this.sceneHost;
    }

    /**
     * Draws one menu capsule. Sprite l is the left cap (36 for a selected row, 37 otherwise),
     * followed by a body w pixels wide and a right cap that is always drawn from sprites 38 and
     * 39. Outline and highlight lines go on rows 0 to 2 and the last three rows, and vertical
     * strokes go at w+6 to w+9. Then the body is filled with bgColor.
     */
    public static void drawMenuBox(Graphics g, int x, int y, int l, int r, int m, int w, int bgColor) {
        g.setClip(0, 0, 240, 320);
        g.setColor(6827264);
        g.fillRect(x + GameMode.layout.widthOf(l), y, w, 1);
        g.fillRect(x + GameMode.layout.widthOf(l), y + 2, w, 1);
        g.fillRect(x + GameMode.layout.widthOf(l), y + GameMode.layout.heightOf(l) - 1, w, 1);
        g.fillRect(x + GameMode.layout.widthOf(l), y + GameMode.layout.heightOf(l) - 3, w, 1);
        g.drawLine(x + GameMode.layout.widthOf(l) + w + 6, y + GameMode.layout.heightOf(38), x + GameMode.layout.widthOf(l) + w + 6, y + GameMode.layout.heightOf(l) - GameMode.layout.heightOf(39));
        g.drawLine(x + GameMode.layout.widthOf(l) + w + 9, y + GameMode.layout.heightOf(38), x + GameMode.layout.widthOf(l) + w + 9, y + GameMode.layout.heightOf(l) - GameMode.layout.heightOf(39));
        g.setColor(16768392);
        g.fillRect(x + GameMode.layout.widthOf(l), y + 1, w, 1);
        g.setColor(16756551);
        g.fillRect(x + GameMode.layout.widthOf(l), y + GameMode.layout.heightOf(l) - 2, w, 1);
        g.drawLine(x + GameMode.layout.widthOf(l) + w + 7, y + GameMode.layout.heightOf(38), x + GameMode.layout.widthOf(l) + w + 7, y + GameMode.layout.heightOf(l) - GameMode.layout.heightOf(39));
        g.drawLine(x + GameMode.layout.widthOf(l) + w + 8, y + GameMode.layout.heightOf(38), x + GameMode.layout.widthOf(l) + w + 8, y + GameMode.layout.heightOf(l) - GameMode.layout.heightOf(39));
        GameMode.layout.drawSprite(g, x, y, l);
        GameMode.layout.drawSprite(g, x + GameMode.layout.widthOf(l) + w, y, 38);
        GameMode.layout.drawSprite(g, x + GameMode.layout.widthOf(l) + w, y + GameMode.layout.heightOf(l) - GameMode.layout.heightOf(39), 39);
        g.setClip(0, 0, 240, 320);
        g.setColor(bgColor);
        g.fillRect(x + GameMode.layout.widthOf(l), y + 3, w + 6, GameMode.layout.heightOf(l) - 6);
        // The alternate colour, which the main menu uses for row 2, also fills a six-pixel strip
        // into the left cap, with a stepped corner made of four lines that grow one pixel per row.
        if (bgColor == 16711680) {
            g.fillRect(x + GameMode.layout.widthOf(l) - 6, y + 7, 6, GameMode.layout.heightOf(l) - 10);
            g.drawLine(x + GameMode.layout.widthOf(l) - 6 + 3, y + 3, x + GameMode.layout.widthOf(l), y + 3);
            g.drawLine(x + GameMode.layout.widthOf(l) - 6 + 2, y + 4, x + GameMode.layout.widthOf(l), y + 4);
            g.drawLine(x + GameMode.layout.widthOf(l) - 6 + 1, y + 5, x + GameMode.layout.widthOf(l), y + 5);
            g.drawLine(x + GameMode.layout.widthOf(l) - 6, y + 6, x + GameMode.layout.widthOf(l), y + 6);
        }
    }

    /**
     * Draws the main menu and advances its slide animation by one frame. Keys are read only in
     * phase 3. A choice that changes screenState is caught at the end of the method: the state is
     * restored to 2 and phase 4 plays the slide-out before returnState is applied.
     */
    private void drawMainMenu(Graphics g) {
        Painter.fillArea(g, 0, 0, 240, 320, 11644838);
        g.setColor(14539210);
        g.fillRect(0 + 7, 0 + 15, 240 - 14, 320 - 45);
        drawFrameClippedBorder(g, 0 + 7, 0 + 15, 240 - 14, 320 - 45, 6);
        g.setClip(0, 0, 240, 320);
        switch (this.animStep) {
            case 0:
                // Backdrop starts off-screen at x 240 and moves 30, then 40, 50 and so on per
                // frame. It is drawn at 240, 210, 170, 120 and 60, and the next step gives -10,
                // which is clamped to 46 and ends phase 1.
                this.slideX = 240;
                this.menuGap = 3;
                this.slideSpeed = 30;
                this.slideAccel = 10;
                this.menuSpeed = 40;
                this.menuSettled = 0;
                // Every row starts hidden at x -80 and later slides in to its resting x of 27.
                for (int i = 0; i < this.menuX.length; i++)
                    this.menuX[i] = -80;

                g.drawImage(this.backdropImage, this.slideX, 84, 0);
                this.slideX -= this.slideSpeed;
                this.slideSpeed += this.slideAccel;
                this.animStep++;
                break;
            case 1:
                g.drawImage(this.backdropImage, this.slideX, 84, 0);
                this.slideX -= this.slideSpeed;
                this.slideSpeed += this.slideAccel;
                if (this.slideX <= 46) {
                    this.slideX = 46;
                    this.slideSpeed = 30;
                    this.animStep++;
                }
                break;
            case 2:
                g.drawImage(this.backdropImage, 46, 84, 0);
                // Rows from menuSettled onward move as a chain: the leading row gains menuSpeed,
                // and each later row sits menuSpeed behind the row before it. On the first frame
                // rows 0, 1 and 2 go to -40, -80 and -120. A row that reaches 27 is clamped and
                // counted, and the next row becomes the leader in the same pass.
                for (int i = this.menuSettled; i < this.menuX.length; i++) {
                    if (i == this.menuSettled)
                        this.menuX[i] += this.menuSpeed;
                    else
                        this.menuX[i] = this.menuX[i - 1] - this.menuSpeed;
                    if (this.menuX[i] >= 27) {
                        this.menuX[i] = 27;
                        this.menuSettled++;
                    }
                }
                // Speed grows by slideAccel each frame, so the cascade accelerates the same way
                // the backdrop did.
                this.menuSpeed += this.slideAccel;
                for (int i = 0; i < this.mainMenuItems.length; i++) {
                    g.setClip(0, 0, 240, 320);
                    if (i != this.menuIndex) {
                        if (i != 2)
                            this.menuColor = 11512472;
                        else
                            this.menuColor = 16711680;
                        drawMenuBox(g, this.menuX[i], this.menuTop + i * (this.menuGap + GameMode.layout.heightOf(37)), 37, 38, 39, 80, this.menuColor);
                        Painter.drawText(g, this.mainMenuItems[i], this.menuX[i] + 66, this.menuTop + i * (this.menuGap + GameMode.layout.heightOf(37)) + GameMode.layout.heightOf(37) - 4, 9992042, 16775849, 33);
                    } else if (this.menuSettled >= i + 1) {
                        drawMenuBox(g, 44, this.menuTop + i * (this.menuGap + GameMode.layout.heightOf(36)), 36, 38, 39, 80, 14799255);
                        Painter.drawText(g, this.mainMenuItems[i], 110, this.menuTop + i * (this.menuGap + GameMode.layout.heightOf(36)) + GameMode.layout.heightOf(36) - 4, 14843904, 16775500, 33);
                    } else {
                        drawMenuBox(g, this.menuX[i], this.menuTop + i * (this.menuGap + GameMode.layout.heightOf(36)), 36, 38, 39, 80, 14799255);
                        Painter.drawText(g, this.mainMenuItems[i], this.menuX[i] + 66, this.menuTop + i * (this.menuGap + GameMode.layout.heightOf(36)) + GameMode.layout.heightOf(36) - 4, 14843904, 16775500, 33);
                    }
                }
                // When all seven rows have settled, the menu goes idle; menuSettled and menuSpeed
                // are reset so phase 4 can reuse them for the slide-out.
                if (this.menuSettled == this.menuX.length) {
                    this.animStep++;
                    this.menuSettled = 0;
                    this.menuSpeed = 40;
                }
                break;
            case 3:
                g.drawImage(this.backdropImage, 46, 84, 0);
                for (int i = 0; i < this.mainMenuItems.length; i++) {
                    g.setClip(0, 0, 240, 320);
                    if (i != this.menuIndex) {
                        if (i != 2)
                            this.menuColor = 11512472;
                        else
                            this.menuColor = 16711680;
                        drawMenuBox(g, this.menuX[i], this.menuTop + i * (this.menuGap + GameMode.layout.heightOf(37)), 37, 38, 39, 80, this.menuColor);
                        Painter.drawText(g, this.mainMenuItems[i], 66 + 27, this.menuTop + i * (this.menuGap + GameMode.layout.heightOf(37)) + GameMode.layout.heightOf(37) - 4, 9992042, 16775849, 33);
                    } else {
                        drawMenuBox(g, 44, this.menuTop + i * (this.menuGap + GameMode.layout.heightOf(36)), 36, 38, 39, 80, 14799255);
                        Painter.drawText(g, this.mainMenuItems[i], 110, this.menuTop + i * (this.menuGap + GameMode.layout.heightOf(36)) + GameMode.layout.heightOf(36) - 4, 14843904, 16775500, 33);
                    }
                }
                break;
            case 4:
                g.drawImage(this.backdropImage, this.slideX, 84, 0);
                this.slideX += this.slideSpeed;
                this.slideSpeed += this.slideAccel;
                if (this.slideX >= 240) {
                    this.slideX = 240;
                    this.slideSpeed = 30;
                }
                // Slide-out runs the chain in reverse: the leader loses menuSpeed, and rows behind
                // trail menuSpeed to the right, clamped so they never pass 27, until every row
                // reaches -115.
                for (int i = this.menuSettled; i < this.menuX.length; i++) {
                    if (i == this.menuSettled)
                        this.menuX[i] -= this.menuSpeed;
                    else
                        this.menuX[i] = this.menuX[i - 1] + this.menuSpeed;
                    if (this.menuX[i] <= -115) {
                        this.menuX[i] = -115;
                        this.menuSettled++;
                    }
                    if (this.menuX[i] >= 27)
                        this.menuX[i] = 27;
                }
                this.menuSpeed += this.slideAccel;
                for (int i = 0; i < this.mainMenuItems.length; i++) {
                    g.setClip(0, 0, 240, 320);
                    if (i != this.menuIndex) {
                        if (i != 2)
                            this.menuColor = 11512472;
                        else
                            this.menuColor = 16711680;
                        drawMenuBox(g, this.menuX[i], this.menuTop + i * (this.menuGap + GameMode.layout.heightOf(37)), 37, 38, 39, 80, this.menuColor);
                        Painter.drawText(g, this.mainMenuItems[i], this.menuX[i] + 66, this.menuTop + i * (this.menuGap + GameMode.layout.heightOf(37)) + GameMode.layout.heightOf(37) - 4, 9992042, 16775849, 33);
                    } else {
                        drawMenuBox(g, this.menuX[i], this.menuTop + i * (this.menuGap + GameMode.layout.heightOf(36)), 36, 38, 39, 80, 14799255);
                        Painter.drawText(g, this.mainMenuItems[i], this.menuX[i] + 66, this.menuTop + i * (this.menuGap + GameMode.layout.heightOf(36)) + GameMode.layout.heightOf(36) - 4, 14843904, 16775500, 33);
                    }
                }
                // When the last row is off-screen, the animation resets to phase 0 and the saved
                // target screen takes over, so coming back to state 2 replays the slide-in.
                if (this.menuSettled == this.menuX.length) {
                    this.menuSettled = 0;
                    this.menuSpeed = 40;
                    this.animStep = 0;
                    this.screenState = this.returnState;
                }
                break;
        }
        drawSoftKeys(g, "\u786e\u8ba4", "\u9000\u51fa");
        // Input is ignored while the menu is moving, so a choice cannot be made before the rows
        // settle.
        if (this.animStep == 3)
            switch (this.engine.getKeyState()) {
                // Key state 4 moves the selection one row up and 8 one row down, clamped to rows 0
                // to 6.
                case 4:
                    this.menuIndex--;
                    if (this.menuIndex < 0)
                        this.menuIndex = 0;
                    GameScreen.clearKeyQueue();
                    this.engine.clearKeyState();
                    break;

                case 8:
                    this.menuIndex++;
                    if (this.menuIndex >= this.mainMenuItems.length)
                        this.menuIndex = this.mainMenuItems.length - 1;
                    GameScreen.clearKeyQueue();
                    this.engine.clearKeyState();
                    break;

                // Key states 16 and 0x10000 both activate the selected row.
                case 16:
                case 0x10000:
                    GameScreen.clearKeyQueue();
                    this.engine.clearKeyState();
                    switch (this.menuIndex) {
                        case 0:
                            // Save value 81 is the save status; 0 means a new game can start at
                            // once, and any other value leads to the overwrite prompt (state 15).
                            saveStatus = this.saveStore.readValue(81, 1);
                            if (saveStatus == 0) {
                                // Fresh game: the store and slot data are wiped, the 12x3 stage
                                // table is rebuilt from stageList, the stage counters are zeroed
                                // and introPending makes state 31 play the opening text.
                                this.saveStore.reset();
                                SaveSlot.clear();
                                resetStageArray();
                                loadStageData(0);
                                this.lastSave = -1;
                                currentStage = 0;
                                this.savedProgress = 0;
                                setSoundEnabled(false);
                                this.introPending = true;
                                this.screenState = 17;
                                break;
                            }
                            this.screenState = 15;
                            break;

                        case 1:
                            saveStatus = this.saveStore.readValue(81, 1);
                            // Status 2 means a save exists. Values 1 and 4 and the stage triples
                            // at offsets i*3 to i*3+2 are read back in the same layout
                            // saveProgress writes. Any other status goes to the empty-archive
                            // screen, state 27.
                            if (saveStatus == 2) {
                                if (this.currentScene != null)
                                    this.currentScene = null;
                                currentStage = this.saveStore.readInt(1, 1);
                                resetStageArray();
                                for (int i = 0; i < stageData.length; i++) {
                                    stageData[i][0] = this.saveStore.readAt(i * 3, 1);
                                    stageData[i][1] = this.saveStore.readAt(i * 3 + 1, 1);
                                    stageData[i][2] = this.saveStore.readAt(i * 3 + 2, 1);
                                }

                                this.lastSave = this.saveStore.readInt(4, 1);
                                // Reads the same value 1 that currentStage just got, so state 17
                                // reloads the saved stage.
                                this.savedProgress = this.saveStore.readInt(1, 1);
                                this.sceneHost.attach(this);
                                this.screenState = 17;
                                setSoundEnabled(false);
                                break;
                            }
                            this.screenState = 27;
                            break;

                        case 2:
                            // Asks the platform to open an external request; if it reports true,
                            // the MIDlet is shut down. Any exception is dropped and the menu
                            // stays.
                            try {
                                if (((MIDlet) this.engine.midlet).platformRequest("http://games.example/go/more"))
                                    this.engine.midlet.shutdown();
                                GameScreen.clearKeyQueue();
                                this.engine.clearKeyState();
                            } catch (Exception _ex) {
                            }
                            break;

                        case 3:
                            this.screenState = 23;
                            break;

                        case 4:
                            // Help and About load entries 0 and 1 of the packed string resource,
                            // reset scrolling and switch to the paged text view.
                            this.pageText = ImageLoader.loadText("/res/string.bin", 0, pageInfo);
                            this.textScroll = 0;
                            this.screenState = 10;
                            break;

                        case 5:
                            this.pageText = ImageLoader.loadText("/res/string.bin", 1, pageInfo);
                            this.textScroll = 0;
                            this.screenState = 11;
                            break;

                        case 6:
                            this.screenState = 20;
                            GameScreen.clearKeyQueue();
                            this.engine.clearKeyState();
                            break;
                    }
                    GameScreen.clearKeyQueue();
                    this.engine.clearKeyState();
                    break;

                // Key state 131072 goes straight to the exit prompt from any row.
                case 131072:
                    this.screenState = 20;
                    GameScreen.clearKeyQueue();
                    this.engine.clearKeyState();
                    break;
            }
        // A state change made by the input above is turned into a slide-out: the target is stored,
        // the state is forced back to 2, and phase 4 starts on the next frame.
        if (this.screenState != 2 && this.animStep == 3) {
            this.returnState = this.screenState;
            this.screenState = 2;
            this.animStep = 4;
        }
    }

    /**
     * With flag set, the sound-on choice is stored as 1 in save value 0 before playing. The player
     * then plays the range i to j only if sound is on.
     */
    public final void playSound(int i, int j, boolean flag) {
        if (flag) {
            this.saveStore.writeInt(0, 1, 1);
            soundOn = true;
        }
        if (soundOn)
            soundManager.playRange(i, j);
    }

    /**
     * Calls start on the player whenever sound is on, whatever the flag. Only a true flag turns
     * sound off and stores -1 in save value 0. Many callers pass false, and for them only the
     * start call runs.
     */
    public final void setSoundEnabled(boolean flag) {
        if (soundOn)
            soundManager.start();
        if (flag) {
            this.saveStore.writeInt(0, 1, -1);
            soundOn = false;
        }
    }

    /**
     * Left label at x 10 and right label at x 230, both 5 px above the bottom edge; a null left
     * label is skipped. As Graphics anchors, 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    private static void drawSoftKeys(Graphics g, String leftText, String rightText) {
        g.setClip(0, 0, 240, 320);
        if (leftText != null)
            Painter.drawText(g, leftText, 10, 320 - 5, 6827264, 16768392, 36);
        Painter.drawText(g, rightText, 240 - 10, 320 - 5, 6827264, 16768392, 40);
    }

    /**
     * Shared by states 19 and 27; only key state 131072 leaves, back to the main menu.
     */
    private void drawArchiveEmpty(Graphics g) {
        Painter.fillArea(g, 0, 0, 240, 320, 0);
        Painter.drawText(g, "\u6682\u65e0\u5b58\u6863", 120, 160, 16740643, 16449399, 17);
        drawSoftKeys(g, null, "\u8fd4\u56de");
        switch (this.engine.getKeyState()) {
            case 131072:
                this.screenState = 2;
                GameScreen.clearKeyQueue();
                this.engine.clearKeyState();
                break;
        }
    }

    /**
     * Pause menu: the same capsule style as the main menu but with fixed positions and an 11 px
     * row gap, so it takes input on every frame.
     */
    private void drawOptionsMenu(Graphics g) {
        Painter.fillArea(g, 0, 0, 240, 320, 11644838);
        g.setColor(14539210);
        g.fillRect(0 + 7, 0 + 15, 240 - 14, 320 - 45);
        drawFrameClippedBorder(g, 0 + 7, 0 + 15, 240 - 14, 320 - 45, 6);
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.backdropImage, 46, 84, 0);
        for (int i = 0; i < this.pauseMenuItems.length; i++) {
            g.setClip(0, 0, 240, 320);
            if (i != this.menuIndex) {
                drawMenuBox(g, 27, this.menuTop + i * (11 + GameMode.layout.heightOf(37)), 37, 38, 39, this.menuY, 11512472);
                Painter.drawText(g, this.pauseMenuItems[i], this.menuY + 9, this.menuTop + i * (11 + GameMode.layout.heightOf(37)) + GameMode.layout.heightOf(37) - 4, 9992042, 16775849, 33);
            } else {
                drawMenuBox(g, 44, this.menuTop + i * (11 + GameMode.layout.heightOf(36)), 36, 38, 39, this.menuY, 14799255);
                Painter.drawText(g, this.pauseMenuItems[i], this.menuY + 9 + 17, this.menuTop + i * (11 + GameMode.layout.heightOf(37)) + GameMode.layout.heightOf(37) - 4, 14843904, 16775500, 33);
            }
        }
        drawSoftKeys(g, "\u786e\u8ba4", "\u9000\u51fa");
        switch (this.engine.getKeyState()) {
            case 4:
                this.menuIndex--;
                if (this.menuIndex < 0)
                    this.menuIndex = 0;
                this.engine.clearKeyState();
                GameScreen.clearKeyQueue();
                break;

            case 8:
                this.menuIndex++;
                if (this.menuIndex >= this.pauseMenuItems.length)
                    this.menuIndex = this.pauseMenuItems.length - 1;
                this.engine.clearKeyState();
                break;

            case 16:
            case 0x10000:
                switch (this.menuIndex) {
                    case 0:
                        // Resume returns to the running scene and restarts the music stored in
                        // savedSlot.
                        this.screenState = 5;
                        playSound(this.savedSlot, -1, false);
                        break;

                    case 1:
                        this.screenState = 28;
                        break;

                    case 2:
                        this.pageText = ImageLoader.loadText("/res/string.bin", 0, pageInfo);
                        this.textScroll = 0;
                        this.screenState = 29;
                        break;

                    case 3:
                        // Saving here depends on GameMode.loadDelay being 0, which state 30 sets.
                        // The scene host is switched to mode 1 and saved first, then state 41 asks
                        // whether to go to the main menu.
                        if (GameMode.loadDelay == 0) {
                            this.sceneHost.setMode(this, 1);
                            saveProgress();
                        }
                        this.screenState = 41;
                        this.menuIndex = 0;
                        setSoundEnabled(false);
                        saveStatus = 1;
                        break;

                    case 4:
                        this.screenState = 20;
                        this.exitPending = true;
                        break;
                }
                this.engine.clearKeyState();
                GameScreen.clearKeyQueue();
                break;

            // Key state 131072 resumes play, the same as the first row.
            case 131072:
                this.screenState = 5;
                playSound(this.savedSlot, -1, false);
                this.engine.clearKeyState();
                GameScreen.clearKeyQueue();
                break;
        }
    }

    /**
     * Volume screen. Argument i is 0 when opened from the main menu (state 23) and 1 from the
     * pause menu (state 28); it chooses where the back key returns. Each row shows a bar of 10, 6,
     * 2 or 0 segments.
     */
    private void drawSoundMenu(Graphics g, int i) {
        Painter.fillArea(g, 0, 0, 240, 320, 11644838);
        g.setColor(14539210);
        g.fillRect(0 + 7, 0 + 15, 240 - 14, 320 - 45);
        drawFrameClippedBorder(g, 0 + 7, 0 + 15, 240 - 14, 320 - 45, 6);
        g.setClip(0, 0, 240, 320);
        Painter.drawText(g, "\u58f0\u97f3\u9009\u62e9", 120, this.titleY, 9522973, 16768392, 17);
        for (int j = 0; j < this.soundLevels.length; j++) {
            g.setClip(0, 0, 240, 320);
            if (j != this.volumeIndex)
                Painter.drawText(g, this.soundLevels[j], this.soundLabelX, this.menuTop + 71 + j * this.engine.fontHeight, 6827264, this.levelColors[j], 17);
            else {
                Painter.drawText(g, this.soundLevels[j], this.soundLabelX, this.menuTop + 71 + j * this.engine.fontHeight, 6827264, this.levelColors[j], 17);
                // Marker sprite 25 at x 38 shows the selected row.
                GameMode.layout.drawSprite(g, 38, this.menuTop + 71 + j * this.engine.fontHeight, 25);
            }
            // Bar segments start 19 px right of the label and step 9 px apart. For row 1, whose y
            // comes from the font height, the six segments sit at x 94, 103, 112, 121, 130 and
            // 139.
            int k = this.soundLabelX + 19;
            int l = (this.menuTop + 71 + j * this.engine.fontHeight) + 5;
            int i1 = 0;
            switch (j) {
                case 0:
                    i1 = this.soundPalette.length;
                    break;

                case 1:
                    i1 = 6;
                    break;

                case 2:
                    i1 = 2;
                    break;

                case 3:
                    i1 = 0;
                    break;
            }
            g.setClip(0, 0, 240, 320);
            for (int j1 = 0; j1 < i1; j1++) {
                g.setColor(9522973);
                g.drawRect(k + j1 * 9, l, 6, 9);
                g.setColor(this.soundPalette[j1]);
                g.fillRect(k + j1 * 9 + 1, l + 1, 5, 8);
            }

        }
        drawSoftKeys(g, "\u8bbe\u7f6e", "\u8fd4\u56de");
        switch (this.engine.getKeyState()) {
            case 4:
                this.volumeIndex--;
                if (this.volumeIndex < 0)
                    this.volumeIndex = 0;
                GameScreen.clearKeyQueue();
                this.engine.clearKeyState();
                break;

            case 8:
                this.volumeIndex++;
                if (this.volumeIndex >= this.soundLevels.length)
                    this.volumeIndex = this.soundLevels.length - 1;
                GameScreen.clearKeyQueue();
                this.engine.clearKeyState();
                break;

            case 16:
            case 0x10000:
                // Rows 0 to 2 turn sound on, persist that, play range 0 to 1 and set volume 80, 50
                // or 20. Row 3 turns sound off and persists -1.
                switch (this.volumeIndex) {
                    case 0:
                        playSound(0, 1, true);
                        soundManager.setVolume(80);
                        break;

                    case 1:
                        playSound(0, 1, true);
                        soundManager.setVolume(50);
                        break;

                    case 2:
                        playSound(0, 1, true);
                        soundManager.setVolume(80 / 4);
                        break;

                    case 3:
                        setSoundEnabled(true);
                        break;
                }
                GameScreen.clearKeyQueue();
                this.engine.clearKeyState();
                break;

            case 131072:
                // Going back to the pause menu also calls setSoundEnabled(false), which calls
                // start on the player when sound is on.
                if (i == 0)
                    this.screenState = 2;
                else {
                    this.screenState = 3;
                    setSoundEnabled(false);
                }
                GameScreen.clearKeyQueue();
                this.engine.clearKeyState();
                break;
        }
    }

    public final void setScreenState(int newState) {
        this.screenState = newState;
    }

    /**
     * Paged text view for the text loaded into pageText. Argument i picks the return screen: 0 for
     * the main menu (states 10 and 11) and 1 for the pause menu (state 29).
     */
    private void drawCreditsText(Graphics g, int i) {
        Painter.fillArea(g, 0, 0, 240, 320, 11644838);
        g.setColor(14539210);
        g.fillRect(0 + 7, 0 + 15, 240 - 14, 320 - 45);
        drawFrameClippedBorder(g, 0 + 7, 0 + 15, 240 - 14, 320 - 45, 6);
        g.setClip(0, 0, 240, 320);
        if (pageInfo[0] > pageInfo[1])
            drawSoftKeys(g, "\u4e0b\u4e00\u9875", "\u8fd4\u56de");
        else
            drawSoftKeys(g, null, "\u8fd4\u56de");
        g.setColor(7164741);
        // Its boolean result drives paging: when it is true, the next-page key restarts at offset
        // 0 instead of moving on by pageInfo[1].
        boolean flag = Painter.drawPagedText(g, this.pageText, this.textScroll, pageInfo[1], pageInfo[2], pageInfo[3], pageInfo[4], 0);
        int keyState;
        if ((keyState = this.engine.getKeyState()) == 0x10000) {
            if (flag)
                this.textScroll = 0;
            else
                this.textScroll += pageInfo[1];
            GameScreen.clearKeyQueue();
            this.engine.clearKeyState();
        } else if (keyState == 0x20000) {
            // Back resets the scroll and drops pageText, so the text is loaded again the next time
            // the page opens.
            this.textScroll = 0;
            if (i == 0)
                this.screenState = 2;
            else
                this.screenState = 3;
            this.pageText = null;
            GameScreen.clearKeyQueue();
            this.engine.clearKeyState();
        }
    }

    // scrollbar layout fields
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int lineHeightBox;
    private int visibleLines;
    private int totalLines;
    private int scrollIndex;
    /**
     * Width of the scrollbar column; drawArrow also uses it as the arrow size, and it is the gap
     * between the track and each arrow.
     */
    private int scrollbarWidth = 6;
    private int scrollPad = 0;
    private int thumbWidth = 4;
    private int thumbSize = 10;
    private int scrollTrackColor = 0x333333;
    private int scrollBackColor = 0x333333;
    private int thumbColor = 0x555555;
    private int scrollCenterX;
    private int scrollTop;
    private int thumbX;
    private int thumbLeft;
    private int scrollBottom;
    /**
     * Thumb position in 1/1024 pixel units; drawScrollText shifts it right by 10 when drawing.
     */
    private int scrollOffset;
    private int trackHeight;
    private int trackEnd;
    private int trackLength;
    private int scrollStep;

    /**
     * Acts only while play is running (state 5), where it opens the pause menu through exitToMenu.
     */
    public final void resumeFromPause() {
        if (this.screenState == 5)
            exitToMenu();
    }

    /**
     * State 1 runs the chunked resource loader, one step per frame.
     */
    public final void requestLoad() {
        this.screenState = 1;
    }

    /**
     * Opens the save store, reads the save status from value 81 and creates the audio player. It
     * must run before any state that touches saveStore or soundManager.
     */
    public final void initGame() {
        this.saveStore = SaveStore.open("KONAN0.6", 6);
        saveStatus = this.saveStore.readValue(81, 1);
        soundManager = AudioPlayer.createPlayer(1, "/res/sound.bin", 4);
    }

    private int randomMode;
    private int grayLevel;
    private int transitionStep;
    private static String[] stageTexts;
    private int textIndex;
    private int subState;
    private boolean introPending;
    public boolean flashOn;
    /**
     * Ten slots for the pieces drawTextPage cuts the stage text into; the prefix pieces and every
     * character after '@' must fit in it.
     */
    private String lineBuffer[] = new String[10];
    /**
     * Alternates between 0 and 1 during the typewriter, so one piece is printed every second
     * frame.
     */
    private int lineTimer;
    private int lineIndex;
    private int lineStartX;
    private int lineX;
    private int lineY;
    private int lineAdvance;
    private int lineHeight;

    /**
     * Draws one frame for the current screenState and handles its keys. The try/catch prints any
     * exception and returns, leaving the state unchanged, so the same branch runs again on the
     * next frame.
     */
    public final void paintState(Graphics g) {
        try {
            switch (this.screenState) {
                case 0:
                    this.engine.drawStage(g);
                    break;

                case 1:
                    GameScreen.clearKeyQueue();
                    // Preload runs in steps: each frame passes the growing loadFlag until
                    // GameMode.preload reports done, and the loading text is drawn meanwhile.
                    if (GameMode.preload(loadFlag)) {
                        String s = ImageLoader.loadString("/res/txt.bin", 0);
                        int pos = 0;
                        int end = 0;
                        // Parses records shaped id-count-v1-...-v(2*count)- into tileMap[id]. For
                        // example, "3-2-10-20-30-40-" gives tileMap[3] = {10, 20, 30, 40}, and
                        // parsing stops once pos reaches the end. Every number must end with '-',
                        // and ids must be below 10.
                        while (end >= 0) {
                            int dash = s.indexOf('-', pos);
                            int id = Integer.parseInt(s.substring(pos, dash));
                            int start = dash + 1;
                            end = s.indexOf('-', start);
                            int count = Integer.parseInt(s.substring(start, end));
                            tileMap[id] = new int[count << 1];
                            pos = end + 1;
                            for (int c2 = 0; c2 < count << 1; c2++) {
                                end = s.indexOf('-', pos);
                                tileMap[id][c2] = Integer.parseInt(s.substring(pos, end));
                                pos = end + 1;
                            }

                            if (pos >= s.length())
                                break;
                        }

                        System.gc();
                        backdropImage = ImageLoader.loadImage("/res/l0.bin", 0);
                        loadFlag++;
                        currentStage = 0;
                        menuIndex = 0;
                        resetStageArray();
                        loadStageData(0);
                        System.gc();
                        playSound(0, -1, false);
                        screenState = 25;
                        // Sets up the intro: the two-star orbit starts shrinking and there is one
                        // star x per screen row for 320 rows over a 240 px width.
                        starExpanding = true;
                        particleCount = 320;
                        particleRange = 240;
                        particleY = new int[particleCount];
                        for (int i1 = 0; i1 < particleCount; i1++) {
                            // The remainder lies between -719 and 719 and is halved. Values of 240
                            // or more become -1, which marks a row with no star.
                            particleY[i1] = (random.nextInt() % (3 * particleRange)) / 2;
                            if (particleY[i1] >= particleRange)
                                particleY[i1] = -1;
                        }

                        frameCounter = 0;
                        musicReady = saveStore.readInt(5, 1) != 0;
                    } else {
                        loadFlag++;
                    }
                    Painter.fillArea(g, 0, 0, 240, 320, 0);
                    Painter.drawText(g, "\u8f7d\u5165\u6e38\u620f\u4e2d\uff0c\u8bf7\u7b49\u5019....", 120, 177, 2515967, 11337212, 17);
                    break;

                case 2:
                    drawMainMenu(g);
                    break;

                case 3:
                    drawOptionsMenu(g);
                    break;

                case 4:
                    Painter.fillArea(g, 0, 0, 240, 320, 0);
                    int x = logoX + 19;
                    int y = logoY + 2;
                    int width = 240 - 2 * logoX - 40 + 4;
                    // Loading bar: the width is 240 - 86 - 40 + 4 = 118 and progress is clamped to
                    // loadTotal (10). The fill is worked out in 1/1024 fixed point: at progress 5,
                    // (118<<10)/10 = 12083, times 5 is 60415, and shifting right by 10 gives 58
                    // px.
                    int progress = loadFlag;
                    GameMode.layout.drawSprite(g, logoX, logoY, 43, 0);
                    // Same sprite drawn mirrored at the right end; the high bit passed with the id
                    // selects the flipped form.
                    GameMode.layout.drawSprite(g, 240 - logoX, logoY, 0x80000000 | 43, 0);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(6827264);
                    g.drawLine(x, y, x + width, y);
                    g.drawLine(x, y + 8, x + width, y + 8);
                    g.setColor(16768392);
                    g.drawLine(x, y + 1, x + width, y + 1);
                    g.setColor(15106560);
                    g.drawLine(x, y + 8 - 1, x + width, y + 8 - 1);
                    g.setColor(6827264);
                    g.drawLine(x, y + 2, x + width, y + 2);
                    g.drawLine(x, y + 8 - 2, x + width, y + 8 - 2);
                    g.setColor(196744);
                    g.fillRect(x, y + 3, width, 3);
                    g.setColor(3275007);
                    if (progress >= loadTotal)
                        progress = loadTotal;
                    int fill = (width << 10) / loadTotal * progress >> 10;
                    g.fillRect(x, y + 3, fill, 3);
                    g.setColor(3246335);
                    g.fillRect(x, y + 4, fill, 1);
                    // Stage loading also runs in steps keyed by loadFlag, which state 17 reset to
                    // 0. When it finishes, the new scene starts, sprites not reused are freed, the
                    // block table is reset with black blocks and the stage-text state 31 follows.
                    if (GameMode.loadStage(this, currentStage, loadFlag)) {
                        currentScene = GameMode.nextMode;
                        loadFlag++;
                        Sprite.freeUnused();
                        currentScene.begin();
                        screenState = 31;
                        frameCounter = 0;
                        drawBackgroundBlocks(0);
                        engine.clearKeyState();
                    } else {
                        loadFlag++;
                    }
                    g.setClip(0, 0, 240, 320);
                    Painter.drawText(g, "\u8f7d\u5165\u6e38\u620f\u4e2d\uff0c\u8bf7\u7b49\u5019....", 120, 177, 2515967, 11337212, 17);
                    GameScreen.clearKeyQueue();
                    break;

                case 5:
                    // Running game: the scene is updated and then drawn once per frame.
                    currentScene.update();
                    currentScene.render(g);
                    break;

                case 8:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);

                    g.setClip(0, 0, 240, 320);
                    Painter.drawText(g, "\u6e38\u620f\u5931\u8d25", 120, 160, 2515967, 11337212, 17);
                    Painter.drawText(g, "\u7ee7\u7eed", 230, 320 - 10, 0, 12577679, 40);
                    switch (this.engine.getKeyState()) {
                        // Game-over exit to the main menu: music slot 0 is restarted and the
                        // selection reset.
                        case 131072:
                            this.menuIndex = 0;
                            this.screenState = 2;
                            setSoundEnabled(false);

                            this.savedSlot = 0;
                            playSound(0, -1, false);
                            GameScreen.clearKeyQueue();
                            this.engine.clearKeyState();
                            break;
                    }
                    break;

                case 10:
                case 11:
                    drawCreditsText(g, 0);
                    break;

                case 14:
                    break;

                case 15:
                    Painter.fillArea(g, 0, 0, 240, 320, 0);
                    Painter.drawText(g, "\u662f\u5426\u8986\u76d6\u5b58\u6863", 120, 160, 16740643, 16449399, 17);
                    drawSoftKeys(g, "\u662f", "\u5426");
                    switch (this.engine.getKeyState()) {
                        // Confirming the overwrite repeats the fresh-game setup from the main menu
                        // and returns at once, without touching the key queue.
                        case 65536:
                            this.saveStore.reset();
                            SaveSlot.clear();
                            resetStageArray();
                            loadStageData(0);
                            screenState = 17;
                            saveStatus = 0;
                            lastSave = -1;
                            currentStage = 0;
                            savedProgress = 0;
                            introPending = true;
                            setSoundEnabled(false);
                            engine.clearKeyState();
                            return;

                        case 131072:
                            screenState = 2;
                            engine.clearKeyState();
                            break;
                    }
                    break;

                case 17:
                    // Bridge to loading: the stage comes from savedProgress, and any pending mode
                    // is prepared and activated, with Sprite.markUnused called before state 4
                    // later calls Sprite.freeUnused. loadFlag is reset so the bar starts empty.
                    currentStage = savedProgress;
                    Painter.fillArea(g, 0, 0, 240, 320, 0);
                    if (GameMode.nextMode != null) {
                        GameMode.nextMode.prepare();
                        Sprite.markUnused();
                        GameMode.nextMode.activate();
                    }
                    setSoundEnabled(false);
                    screenState = 4;
                    loadFlag = 0;
                    break;

                case 19:
                    drawArchiveEmpty(g);
                    break;

                case 20:
                    Painter.fillArea(g, 0, 0, 240, 320, 0);
                    Painter.drawText(g, "\u662f\u5426\u9000\u51fa\u6e38\u620f", 120, 160, 2515967, 11337212, 17);
                    drawSoftKeys(g, "\u662f", "\u5426");
                    switch (this.engine.getKeyState()) {
                        case 16:
                        // Confirming exit closes the save store and shows the logo screen, state
                        // 38, before the MIDlet is destroyed.
                        case 65536:
                            this.saveStore.close();
                            setSoundEnabled(false);
                            logoImage = ImageLoader.loadImage("/res/logoPng.bin", 14);
                            screenState = 38;
                            break;

                        case 131072:
                            if (this.exitPending) {
                                screenState = 5;
                                this.exitPending = false;
                                break;
                            }
                            screenState = 2;
                            break;

                        // With no key pressed, the prompt simply stays up for another frame.
                        default:
                            return;
                    }
                    GameScreen.clearKeyQueue();
                    this.engine.clearKeyState();
                    break;

                case 21:
                    // Closing sequence: subState 0 lays out the text page from the last textIndex
                    // and sets up the text box, 1 and 2 print the scene lines one at a time, 3
                    // fades, and 4 shows the final screen until the key state 131072 goes back to
                    // the main menu.
                    switch (this.subState) {
                        case 0:
                            drawTextPage(g);
                            g.setClip(0, 0, 240, 320);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            currentScene.setTextBox(0, 240 - 20, 80, 240, 100, g.getFont(), 11816448, 16764239);
                            subState++;
                            currentScene.setTextMode(14, 2, 0);
                            break;

                        case 1:
                            currentScene.nextLine();
                            currentScene.setFont(g.getFont());
                            currentScene.drawText(g, 4268550);
                            if (currentScene.lineText != "-1")
                                Painter.drawText(g, currentScene.lineText, currentScene.textX, currentScene.textY, currentScene.textColor, currentScene.shadowColor, 33);
                            currentScene.drawCursor(g);
                            subState++;
                            break;

                        case 2:
                            currentScene.drawText(g, 4268550);
                            currentScene.drawCursor(g);
                            // When a line finishes, GameMode.lineNo moves on. After the last line
                            // the text ends and the fade begins; otherwise the next line starts.
                            if (currentScene.advance(g, GameMode.skipAll)) {
                                GameMode.lineNo++;
                                if (GameMode.lineNo >= currentScene.lineCount) {
                                    currentScene.finishText();
                                    subState = 3;
                                    drawTextPage(g);
                                    g.setClip(0, 0, 240, 320);
                                    g.setColor(0);
                                    g.fillRect(0, 0, 240, 320);
                                    break;
                                }
                                subState = 1;
                                currentScene.resetText();
                            }
                            break;

                        case 3:
                            if (fadeDone(g)) {
                                GameScreen.clearKeyQueue();
                                resetFade(15, 0, 0, 0);
                                subState = 4;
                                frameCounter = 0;
                                textScroll = 0;
                            }
                            break;

                        case 4:
                            g.setClip(0, 0, 240, 320);
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);

                            g.setClip(0, 0, 240, 320);
                            Painter.drawText(g, "\u8c22\u8c22\u89c2\u8d4f", 120, 160, 2515967, 11337212, 17);
                            Painter.drawText(g, "\u7ee7\u7eed", 230, 320 - 10, 0, 12577679, 40);
                            switch (this.engine.getKeyState()) {
                                case 131072:
                                    this.menuIndex = 0;
                                    this.screenState = 2;
                                    this.menuIndex = 0;
                                    setSoundEnabled(false);
                                    this.savedSlot = 0;
                                    playSound(0, -1, false);
                                    this.subState = 0;
                                    GameScreen.clearKeyQueue();
                                    this.engine.clearKeyState();
                                    break;
                            }
                            break;
                    }
                    break;

                case 23:
                    drawSoundMenu(g, 0);
                    break;

                case 25:
                    tickCount++;
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(112);
                    // Runs from the bottom row up, so each row copies its upper neighbour before
                    // that neighbour is overwritten. Each star moves one row down and 2 px right
                    // per frame, wrapping at 240, and row 0 gets a new random x.
                    for (int j1 = particleCount - 1; j1 > 0; j1--)
                        if (particleY[j1 - 1] != -1)
                            particleY[j1] = (particleY[j1 - 1] + 2) % particleRange;
                        else
                            particleY[j1] = particleY[j1 - 1];

                    particleY[0] = (random.nextInt() % (3 * particleRange)) / 2;
                    if (particleY[0] >= particleRange)
                        particleY[0] = -1;
                    g.setColor(0, 0, 0);
                    // Clears the star area again with the width and height swapped from
                    // particleRange and particleCount, which covers the full 240x320 screen.
                    g.fillRect(0, 0, particleRange, particleCount);
                    for (int k1 = 0; k1 < particleCount; k1++) {
                        int l1;
                        if ((l1 = particleY[k1]) == -1)
                            continue;
                        // Each star is skipped on frames where randomIndex(3) returns 2, which
                        // makes it twinkle; otherwise it gets a random grey between 100 and 255.
                        randomMode = Painter.randomIndex(3);
                        if (randomMode != 2) {
                            grayLevel = Painter.randomBetween(100, 255);
                            g.setColor(grayLevel, grayLevel, grayLevel);
                            g.drawLine(l1, k1, l1, k1);
                        }
                    }

                    g.setColor(16777215);
                    if (starExpanding) {
                        // The two star sprites sit at opposite ends of an ellipse centred at (120,
                        // 150). The cos and sin results are shifted right by 10, so they are used
                        // as 1024ths. The X radius drops by 3 each frame to a minimum of 12, and
                        // the Y radius is a quarter of it, never below 3.
                        starX1 = ((Painter.cosFixed(starAngle) * starRadiusX) >> 10) + 120;
                        starY1 = ((Painter.sinFixed(starAngle) * starRadiusY) >> 10) + 150;
                        starX2 = ((Painter.cosFixed((starAngle + 180) % 360) * starRadiusX) >> 10) + 120;
                        starY2 = ((Painter.sinFixed((starAngle + 180) % 360) * starRadiusY) >> 10) + 150;
                        // The angle range picks the frame and flip values passed to drawFrame, so
                        // each sprite faces the right way as it goes round.
                        if (starAngle <= 60 && starAngle >= 0 || starAngle >= 300 && starAngle <= 360) {
                            starDirA = 1;
                            starDirB = 0x80000001;
                        } else if (starAngle <= 120 && starAngle >= 60) {
                            starDirA = 0;
                            starDirB = 2;
                        } else if (starAngle <= 240 && starAngle >= 120) {
                            starDirA = 0x80000001;
                            starDirB = 1;
                        } else {
                            starDirA = 2;
                            starDirB = 0;
                        }
                        // The sprite higher on screen (smaller y) is drawn first, so the lower one
                        // overlaps it and appears in front.
                        if (starY1 < starY2) {
                            Sprite.getSprite(0).drawFrame(g, starX1, starY1, starDirA, 0, 0);
                            Sprite.getSprite(1).drawFrame(g, starX2, starY2, starDirB, 0, 0);
                        } else {
                            Sprite.getSprite(1).drawFrame(g, starX2, starY2, starDirB, 0, 0);
                            Sprite.getSprite(0).drawFrame(g, starX1, starY1, starDirA, 0, 0);
                        }
                        starAngle = (starAngle + 10) % 360;
                        if (starExpanding) {
                            starRadiusX -= 3;
                            starRadiusY = starRadiusX / 4;
                        }
                        if (starRadiusX < 12)
                            starRadiusX = 12;
                        if (starRadiusY < 3)
                            starRadiusY = 3;
                        // The orbit stops at angle 180 once the horizontal gap is between 1 and 23
                        // px. The next frame draws the final pose and starts the fade.
                        if (starAngle == 180 && starX2 - starX1 <= 23 && starX2 - starX1 > 0)
                            starExpanding = false;
                    } else {
                        Sprite.getSprite(1).drawFrame(g, starX2, starY2, 1, 0, 0);
                        Sprite.getSprite(0).drawFrame(g, starX1, starY1, 0x80000001, 0, 0);
                        resetFade(15, 0, 0, 0);
                        screenState = 33;
                    }
                    int keyState = 0;
                    // Any key skips the intro, releases the star array and starts the fade early.
                    if ((keyState = engine.getKeyState()) != 0) {
                        particleY = null;
                        System.gc();
                        resetFade(15, 0, 0, 0);
                        screenState = 33;
                    }
                    GameScreen.clearKeyQueue();
                    engine.clearKeyState();
                    break;

                case 26:
                    g.setClip(0, 0, 240, 320);
                    // First frame: the block table is reset to black. After that the blocks slide
                    // left each frame until slideBackground reports they have covered the screen.
                    // Then the scene's progress is kept, the host is switched to mode 0, the game
                    // is saved and state 17 loads the next stage.
                    if (transitionStep == 0) {
                        drawBackgroundBlocks(0);
                        transitionStep = 1;
                    } else {
                        if (slideBackground(g, 1)) {
                            screenState = 17;
                            transitionStep = 0;
                            savedProgress = currentScene.progress;
                            currentScene.clearState();
                            sceneHost.setMode(this, 0);
                            saveProgress();
                        }
                    }
                    break;

                case 27:
                    drawArchiveEmpty(g);
                    break;

                case 28:
                    drawSoundMenu(g, 1);
                    break;

                case 29:
                    drawCreditsText(g, 1);
                    break;

                case 30:
                    currentScene.update();
                    currentScene.render(g);
                    g.setClip(0, 0, 240, 320);
                    // Four solid black frames (steps 0 to 3) come before the blocks slide off to
                    // the right to reveal the scene. Play then starts with music slot 2, coloured
                    // blocks are rebuilt for drawWaves, and saving from the pause menu is allowed
                    // again.
                    if (transitionStep <= 3) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        transitionStep++;
                    } else if (slideBackground(g, 0)) {
                        screenState = 5;
                        savedSlot = 2;
                        playSound(savedSlot, -1, false);
                        drawBackgroundBlocks(1);
                        GameMode.loadDelay = 0;
                        transitionStep = 0;
                    }
                    break;

                case 31:
                    // No clear during subStates 3 and 4, so the glyphs the typewriter prints one
                    // by one build up on the same frame. A flash alternates red and black on even
                    // frames until frameCounter passes 10.
                    if (subState != 3 && subState != 4) {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        if (flashOn) {
                            frameCounter++;
                            if (frameCounter % 2 == 0) {
                                g.setColor(13370372);
                                g.fillRect(0, 0, 240, 320);
                            }
                            if (frameCounter > 10) {
                                flashOn = false;
                                frameCounter = 0;
                            }
                        }
                    }

                    switch (subState) {
                        case 0:
                            loadTexts();
                            // The opening text plays only after a fresh start (introPending).
                            // Otherwise checkStageText looks for text for this stage, and if there
                            // is none it jumps straight to state 30.
                            if (introPending) {
                                currentScene.setTextBox(0, 240 - 20, 30, 240, 100, g.getFont(), 7344233, 15844594);
                                subState++;
                                currentScene.setTextMode(14, 1, 0);
                                introPending = false;
                                flashOn = false;
                                playSound(0, -1, false);
                            } else {
                                subState = 3;
                                GameMode.loadDelay = 10;
                                if (checkStageText()) {
                                    drawTextPage(g);
                                    g.setClip(0, 0, 240, 320);
                                    g.setColor(0);
                                    g.fillRect(0, 0, 240, 320);
                                }
                            }
                            break;

                        case 1:
                            currentScene.nextLine();
                            currentScene.setFont(g.getFont());
                            currentScene.drawText(g, 4268550);
                            if (currentScene.lineText != "-1")
                                Painter.drawText(g, currentScene.lineText, currentScene.textX, currentScene.textY, currentScene.textColor, currentScene.shadowColor, 33);
                            subState++;
                            break;

                        case 2:
                            currentScene.drawText(g, 4268550);
                            if (currentScene.advance(g, GameMode.skipAll)) {
                                GameMode.lineNo++;
                                if (GameMode.lineNo >= currentScene.lineCount) {
                                    currentScene.finishText();
                                    setSoundEnabled(false);
                                    subState = 3;
                                    GameMode.loadDelay = 10;
                                    if (checkStageText()) {
                                        drawTextPage(g);
                                        g.setClip(0, 0, 240, 320);
                                        g.setColor(0);
                                        g.fillRect(0, 0, 240, 320);
                                    }
                                } else {
                                    subState = 1;
                                    currentScene.resetText();
                                }
                            }
                            break;

                        case 3:
                            boolean linePrinted = false;
                            int color = 0xffffff;
                            if (lineTimer == 0) {
                                g.setColor(color);
                                // For stage 0 the buffer starts with "@", so the break happens
                                // before the first glyph and the whole text prints on the second
                                // line, starting at lineStartX. For other stages the name, colon
                                // and prefix print on the first line, and the "@" after them
                                // starts the second line.
                                if (currentStage == 0) {
                                    if (lineBuffer[lineIndex].endsWith("@")) {
                                        lineIndex++;
                                        lineY += lineHeight;
                                        lineX = lineStartX;
                                    }
                                    Painter.drawText(g, lineBuffer[lineIndex++], lineX, lineY, 2515967, 11337212, 0);
                                    lineX += lineAdvance;
                                    if (lineBuffer[lineIndex] == null)
                                        linePrinted = true;
                                } else {
                                    Painter.drawText(g, lineBuffer[lineIndex++], lineX, lineY, 2515967, 11337212, 0);
                                    lineX += lineAdvance;
                                    if (lineBuffer[lineIndex] == null)
                                        linePrinted = true;
                                    else if (lineBuffer[lineIndex].endsWith("@")) {
                                        lineIndex++;
                                        lineY += lineHeight;
                                        lineX = lineStartX;
                                    }
                                }
                            }
                            // Once the last piece is out, subState 4 waits 6 frames and then hands
                            // over to the slide-in, state 30.
                            if (linePrinted) {
                                subState++;
                                lineTimer = 0;
                            }
                            lineTimer++;
                            if (lineTimer >= 2)
                                lineTimer = 0;
                            break;

                        case 4:
                            lineTimer++;
                            if (lineTimer >= 6) {
                                screenState = 30;
                                subState = 0;
                                lineTimer = 0;
                                lineIndex = 0;
                            }
                            break;
                    }
                    break;

                case 32:
                    Painter.fillArea(g, 0, 0, 240, 320, 0);
                    g.drawImage(backgroundImage, 0, 0, 0);
                    Painter.drawText(g, "\u63095\u952e\u7ee7\u7eed", 120, 300, 16740643, 16449399, 33);
                    // Only key state 16 leaves the title picture; other presses are discarded
                    // because the queue is cleared every frame.
                    if ((keyState = this.engine.getKeyState()) == 16) {
                        System.gc();
                        this.screenState = 2;
                        this.frameCounter = 0;
                    }
                    GameScreen.clearKeyQueue();
                    this.engine.clearKeyState();
                    break;

                case 33:
                    // States 33, 34 and 35 run the same fade over whatever is already on screen,
                    // then go to the title picture, the closing sequence or game over,
                    // respectively.
                    if (fadeDone(g)) {
                        GameScreen.clearKeyQueue();
                        resetFade(15, 0, 0, 0);
                        screenState = 32;
                        frameCounter = 0;
                        textScroll = 0;
                    }
                    break;

                case 34:
                    if (fadeDone(g)) {
                        GameScreen.clearKeyQueue();
                        resetFade(15, 0, 0, 0);
                        screenState = 21;
                        frameCounter = 0;
                        textScroll = 0;
                    }
                    break;

                case 35:
                    if (fadeDone(g)) {
                        GameScreen.clearKeyQueue();
                        resetFade(15, 0, 0, 0);
                        screenState = 8;
                        frameCounter = 0;
                        textScroll = 0;
                    }
                    break;

                case 36:
                    this.engine.drawSplash(g);
                    break;

                case 38:
                    Painter.fillArea(g, 0, 0, 240, 320, 0);
                    // Anchor 17 (TOP|HCENTER) centres the logo horizontally, and the y value
                    // centres it vertically.
                    g.drawImage(logoImage, 120, (320 - logoImage.getHeight()) / 2, 17);
                    Painter.drawText(g, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 160 - engine.fontHeight, 0, 16777215, 17);
                    Painter.drawText(g, "\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 160, 0, 16777215, 17);
                    Painter.drawText(g, "wap.games.example", 120, 160 + engine.fontHeight, 0, 16777215, 17);
                    drawSoftKeys(g, "\u786e\u8ba4", "\u9000\u51fa");
                    switch (this.engine.getKeyState()) {
                        case 16:
                        case 65536:
                            this.screenState = 40;
                            try {
                                ((MIDlet) this.engine.midlet).platformRequest("http://games.example/go/more");
                                ((MIDlet) this.engine.midlet).notifyDestroyed();
                                GameScreen.clearKeyQueue();
                                this.engine.clearKeyState();
                            } catch (Exception _ex) {
                            }
                            return;

                        case 131072:
                            ((MIDlet) this.engine.midlet).notifyDestroyed();
                            GameScreen.clearKeyQueue();
                            this.engine.clearKeyState();
                            break;
                    }
                    break;

                case 39:
                    Painter.fillArea(g, 0, 0, 240, 320, 16777215);
                    g.setColor(0);
                    // The offer text is wrapped to 190 px on every frame and then drawn by
                    // drawScrollText, which also handles scrolling with key states 4 and 8.
                    creditLines = GameMode.wrapText(new String("\u66f4\u591a\u4e50\u8da3\u5c3d\u5728\u5176\u4e2d\u3002\u66f4\u591a\u7cbe\u5f69\u7684\u5185\u5bb9\u7b49\u4f60\u6765\u6311\u6218\u3002\u6c38\u4e45\u5f00\u901a\u67ef\u6960-\u5bc6\u5ba4\u6740\u4eba\u4e8b\u4ef6\u5173\u5361\uff0c\u4ec5\u970012\u5143\uff0c\u4e00\u6b21\u6fc0\u6d3b\u7ec8\u8eab\u4f7f\u7528\uff0c\u9700\u8981\u4f7f\u7528CMWAP\u8054\u7f51\uff0c\u5982\u679c\u60a8\u66fe\u6fc0\u6d3b\u8fc7\u672c\u6e38\u620f\u5219\u6b64\u6b21\u6fc0\u6d3b\u4e0d\u6263\u8d39!"), g.getFont(), 190);
                    drawScrollText(g, 0, 20, 20, 215, 270);
                    drawSoftKeys(g, "\u786e\u5b9a", "\u9000\u51fa");

                    switch (engine.getKeyState()) {
                        case 65536:
                            screenState = 36;
                            break;

                        case 131072:
                            ((MIDlet) engine.midlet).notifyDestroyed();
                            GameScreen.clearKeyQueue();
                            engine.clearKeyState();
                            break;
                    }
                    engine.clearKeyState();
                    GameScreen.clearKeyQueue();
                    break;

                case 40:
                    ((MIDlet) engine.midlet).notifyDestroyed();
                    break;

                case 41:
                    // Only the bottom 40 px strip is cleared, so the prompt appears over the last
                    // game frame.
                    g.setClip(0, 280, 240, 320 - 280);
                    g.setColor(0);
                    g.fillRect(0, 280, 240, 320 - 280);

                    Painter.drawText(g, "\u662f\u5426\u8fdb\u5165\u4e3b\u83dc\u5355", 60, 300, 9992042, 16775849, 20);
                    drawSoftKeys(g, "\u662f", "\u5426");
                    switch (engine.getKeyState()) {
                        case 16:
                        case 65536:
                            screenState = 2;
                            break;

                        case 131072:
                            screenState = 5;
                            playSound(savedSlot, -1, false);
                            break;
                    }
                    engine.clearKeyState();
                    GameScreen.clearKeyQueue();
                    break;

                case 100:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(16711680);
                    g.drawString(null, 0, 0, 20);
                    g.drawString(null, 0, 0, 20);
                    return;

                default:
                    return;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Parses text resource 1, shaped N-s0-s1-...-, into N strings; an item cannot itself contain
     * '-'. The strings alternate a stage number and that stage's text.
     */
    private static void loadTexts() {
        String s = ImageLoader.loadString("/res/txt.bin", 1);
        int k = 0;
        int j1 = s.indexOf('-', 0);
        int l = Integer.parseInt(s.substring(0, j1));
        int k1 = j1 + 1;
        stageTexts = new String[l];
        while (k < l) {
            j1 = s.indexOf('-', k1);
            stageTexts[k++] = s.substring(k1, j1);
            k1 = j1 + 1;
        }

        System.gc();
    }

    private boolean checkStageText() {
        // Checks even indices for a stage number equal to currentStage. On a match, textIndex is
        // left on the text after it. For example, with {"0", t0, "3", t3} and stage 3 the match is
        // at 2 and textIndex becomes 3. With no match, the state moves straight to the slide-in.
        for (textIndex = 0; textIndex < stageTexts.length; ) {
            if (currentStage == Integer.parseInt(stageTexts[textIndex])) {
                textIndex++;
                return true;
            }
            textIndex += 2;
        }

        screenState = 30;
        subState = 0;
        lineTimer = 0;
        lineIndex = 0;
        return false;
    }

    // Splits the current stage text into single glyphs for the typewriter display
    private void drawTextPage(Graphics g) {
        // Cuts stageTexts[textIndex] into buffer pieces. Stages other than 0 get: name before the
        // fullwidth colon, the colon itself, the text up to '@', then a "@" marker. Stage 0 gets
        // only the marker. After these come one piece per remaining character.
        int lineCount = 0, i = 0, firstLineChars = 0, totalChars = 0;
        for (int i1 = 0; i1 < lineBuffer.length; i1++)
            lineBuffer[i1] = null;

        if (currentStage != 0) {
            int colonIdx = stageTexts[textIndex].indexOf("\uFF1A", 0);
            lineBuffer[lineCount++] = stageTexts[textIndex].substring(0, colonIdx);
            lineBuffer[lineCount++] = "\uFF1A";
            i = colonIdx + 1;
        }
        int atIdx = stageTexts[textIndex].indexOf("@", i);
        if (currentStage != 0)
            lineBuffer[lineCount++] = stageTexts[textIndex].substring(i, atIdx);
        lineBuffer[lineCount++] = "@";
        firstLineChars = lineCount - 1;

        i = atIdx + 1;
        do {
            lineBuffer[lineCount++] = stageTexts[textIndex].substring(i, i + 1);
            i++;
            totalChars++;
        } while (i < stageTexts[textIndex].length());

        int w1 = g.getFont().stringWidth("10");
        int wM = g.getFont().stringWidth("\u6211"); // "我"
        // The first line is centred as if each of its pieces were as wide as "10". With a 12 px
        // width and three pieces, x = (240 - 36 - 2) / 2 = 101.
        lineX = (240 - firstLineChars * w1 - (firstLineChars - 1)) / 2;
        // The glyph line is centred from the width of one CJK glyph plus 1 px gaps. Six 12 px
        // glyphs give (240 - 72 - 5) / 2 = 81, and each printed piece then advances lineAdvance,
        // which is 13 here.
        lineStartX = (240 - totalChars * wM - (totalChars - 1)) / 2;
        lineY = 160;
        lineHeight = g.getFont().getHeight();
        lineAdvance = g.getFont().stringWidth("\u6211") + 1; // "我"
        System.gc();
    }

    /**
     * Writes savedProgress to value 1 and lastSave to value 4, the slot data, and each stage
     * triple at offsets i*3 to i*3+2, then the scene's saveValue to value 3. This layout must stay
     * the same as the one the main menu's load branch reads.
     */
    public final void saveProgress() {
        this.saveStore.writeInt(1, 1, this.savedProgress);
        this.saveStore.writeInt(4, 1, this.lastSave);
        this.saveStore.writeSlot(SaveSlot.data);
        for (int i = 0; i < stageData.length; i++) {
            this.saveStore.writeAt(i * 3, 1, stageData[i][0]);
            this.saveStore.writeAt(i * 3 + 1, 1, stageData[i][1]);
            this.saveStore.writeAt(i * 3 + 2, 1, stageData[i][2]);
        }

        this.saveStore.close();
        this.saveStore.flush();
        this.saveStore.writeInt(3, 1, this.currentScene.saveValue);
        this.saveStore.close();
    }

    public static int getStageIndex() {
        return currentStage;
    }

    /**
     * From play (state 5) it opens the pause menu with the first row selected. In any other state
     * it only calls setSoundEnabled(false) and clears keys.
     */
    public final void exitToMenu() {
        if (this.screenState == 5) {
            setSoundEnabled(false);
            this.screenState = 3;
            this.menuIndex = 0;
            this.engine.clearKeyState();
            GameScreen.clearKeyQueue();
        } else {
            setSoundEnabled(false);
            this.engine.clearKeyState();
            GameScreen.clearKeyQueue();
        }
    }

    public static int getStageId() {
        return currentStage;
    }

    /**
     * Always replaces the table with a new 12x3 array of zeros.
     */
    private static void resetStageArray() {
        if (stageData != null)
            stageData = null;
        stageData = new int[12][3];

    }

    /**
     * For each stageList entry, copies the tile id and the two offsets of that entry's first stage
     * into the row named by the entry's id. Ids must be within 0 to 11, and rows without an entry
     * stay zero.
     */
    private static void loadStageData(int i) {
        for (int j = 0; j < stageList.getEntries().size(); j++) {
            int k = ((StageEntry) stageList.getEntries().elementAt(j)).getId();
            stageData[k][0] = ((StageData) ((StageEntry) stageList.getEntries().elementAt(j)).getStages().elementAt(0)).getTileId();
            stageData[k][1] = ((StageData) ((StageEntry) stageList.getEntries().elementAt(j)).getStages().elementAt(0)).getOffsetX();
            stageData[k][2] = ((StageData) ((StageEntry) stageList.getEntries().elementAt(j)).getStages().elementAt(0)).getOffsetY();

        }

    }

    /**
     * Draws the ornate frame around the rectangle (i, j, k, l). The frame's image group (16) is
     * cached first, and a load error is only printed. Corner sprite 6 goes top-left and, with both
     * flip bits set, bottom-right. Edge sprites 5, 7, 10 and 8 go next to the corners, and
     * four-line bands run along each edge from 51 px past the corner piece.
     */
    public final void drawFrameClippedBorder(Graphics g, int i, int j, int k, int l, int i1) {
        try {
            if (ImageCache.getCached(16) == null)
                ImageCache.preload(16, 2);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        int j1 = GameMode.layout.widthOf(6);
        int k1 = GameMode.layout.heightOf(6);
        GameMode.layout.drawSprite(g, i, j, 6);
        GameMode.layout.drawSprite(g, i + k, j + l, 6 | 0x80000000 | 0x40000000);
        g.setClip(0, 0, 240, 320);
        GameMode.layout.drawSprite(g, i + j1, j, 5);
        GameMode.layout.drawSprite(g, i, j + k1, 7);
        GameMode.layout.drawSprite(g, (i + k - j1) - 51, (j + l) - 5, 10);
        GameMode.layout.drawSprite(g, (i + k) - 5, ((j + l) - k1) - 51, 8);
        g.setClip(0, 0, 240, 320);
        g.setColor(6827264);
        g.drawLine(i + j1 + 51, j, (i + k) - 1, j);
        g.setColor(16768392);
        g.drawLine(i + j1 + 51, j + 1, (i + k) - 1, j + 1);
        g.setColor(16756551);
        g.drawLine(i + j1 + 51, j + 2, (i + k) - 2, j + 2);
        g.setColor(6827264);
        g.drawLine(i + j1 + 51, j + 3, (i + k) - 3, j + 3);
        g.setClip(0, 0, 240, 320);
        g.setColor(6827264);
        g.drawLine((i + k) - j1 - 51, (j + l) - 1, i, (j + l) - 1);
        g.setColor(16768392);
        g.drawLine((i + k) - j1 - 51, (j + l) - 2, i + 1, (j + l) - 2);
        g.setColor(16756551);
        g.drawLine((i + k) - j1 - 51, (j + l) - 3, i + 2, (j + l) - 3);
        g.setColor(6827264);
        g.drawLine((i + k) - j1 - 51, (j + l) - 4, i + 3, (j + l) - 4);
        g.setColor(6827264);
        g.drawLine(i, j + l - 1, i, j + k1 + 51);
        g.setColor(16768392);
        g.drawLine(i + 1, j + -2 + l, i + 1, j + k1 + 51);
        g.setColor(16756551);
        g.drawLine(i + 2, j + -3 + l, i + 2, j + k1 + 51);
        g.setColor(6827264);
        g.drawLine(i + 3, j + -4 + l, i + 3, j + k1 + 51);
        g.setColor(6827264);
        g.drawLine(-1 + (i + k), j, -1 + (i + k), ((j + l) - k1) - 51);
        g.setColor(16768392);
        g.drawLine(-1 + (i + k) - 1, j + 1, -1 + (i + k) - 1, ((j + l) - k1) - 51);
        g.setColor(16756551);
        g.drawLine(-1 + (i + k) - 2, j + 2, -1 + (i + k) - 2, ((j + l) - k1) - 51);
        g.setColor(6827264);
        g.drawLine(-1 + (i + k) - 3, j + 3, -1 + (i + k) - 3, ((j + l) - k1) - 51);
    }

    /**
     * Draws a full-width bar: a fill l high from y j+1, a five-line band along its top inset by
     * the widths of the end sprites, and a six-line band along its bottom. End sprites 1 and 2 go
     * at either side and sprite 0 is centred on the lower edge.
     */
    public static void drawFrameBorder(Graphics g, int j, int i, int l) {
        g.setClip(0, 0, 240, 320);
        g.setColor(9779787);
        g.fillRect(0, j + 1, i, l);
        g.setClip(0, 0, 240, 320);
        g.setColor(6828032);
        g.drawLine(GameMode.layout.widthOf(1), j + 1, i - GameMode.layout.widthOf(2), j + 1);
        g.setColor(16637318);
        g.drawLine(GameMode.layout.widthOf(1), j + 1 + 1, i - GameMode.layout.widthOf(2), j + 1 + 1);
        g.setColor(16756550);
        g.drawLine(GameMode.layout.widthOf(1), j + 1 + 2, i - GameMode.layout.widthOf(2), j + 1 + 2);
        g.setColor(16756550);
        g.drawLine(GameMode.layout.widthOf(1), j + 1 + 3, i - GameMode.layout.widthOf(2), j + 1 + 3);
        g.setColor(6828032);
        g.drawLine(GameMode.layout.widthOf(1), j + 1 + 4, i - GameMode.layout.widthOf(2), j + 1 + 4);
        g.setColor(6827520);
        g.drawLine(0, j + l, i, j + l);
        g.setColor(16691016);
        g.drawLine(0, j + l + 1, i, j + l + 1);
        g.setColor(6958336);
        g.drawLine(0, j + l + 2, i, j + l + 2);
        g.setColor(16767882);
        g.drawLine(0, j + l + 3, i, j + l + 3);
        g.setColor(16756296);
        g.drawLine(0, j + l + 4, i, j + l + 4);
        g.setColor(16756296);
        g.drawLine(0, j + l + 4, i, j + l + 4);
        g.setColor(7025929);
        g.drawLine(0, j + l + 5, i, j + l + 5);
        GameMode.layout.drawSprite(g, 0, j, 1);
        GameMode.layout.drawSprite(g, i - GameMode.layout.widthOf(2), j, 2);
        GameMode.layout.drawSprite(g, (i - GameMode.layout.widthOf(0)) / 2, (j + l) - 3, 0);
        g.setClip(0, 0, 240, 320);
    }

    private boolean waveInit = true;
    /**
     * Point lists for two random polylines as (x, y offset) pairs; waveCount is the number of
     * points in use.
     */
    private int[][] waveTop = new int[10 << 3][2];
    private int[][] waveBottom = new int[10 << 3][2];
    private int waveCount = 1;
    private int waveX;
    private int waveXBottom;
    private byte waveHeightTop;
    private byte waveWidthTop;
    private byte waveHeightBottom;
    private byte waveWidthBottom;
    int waveBase = 110;

    /**
     * On the first call, two random lines are built: each point is 3 or more px right of the last
     * and up to 20 px below waveBase, until x passes 240. Every later call only redraws them.
     */
    public final void drawBackground(Graphics g) {
        if (this.waveInit) {
            this.waveTop[0][0] = 0;
            this.waveTop[0][1] = 0;
            this.waveBottom[0][0] = 0;
            this.waveBottom[0][1] = 0;
            this.waveCount = 1;
            this.waveX = 0;
            this.waveXBottom = 0;
            do {
                this.waveHeightTop = (byte) Painter.randomBelow(20);
                this.waveWidthTop = (byte) (Painter.randomIndex(10) + 3);
                this.waveHeightBottom = (byte) Painter.randomBelow(20);
                this.waveWidthBottom = (byte) (Painter.randomIndex(10) + 3);
                this.waveTop[this.waveCount][0] = this.waveX + this.waveWidthTop;
                this.waveTop[this.waveCount][1] = this.waveHeightTop;
                this.waveBottom[this.waveCount][0] = this.waveXBottom + this.waveWidthBottom;
                this.waveBottom[this.waveCount][1] = this.waveHeightBottom;
                this.waveCount++;
                this.waveX += this.waveWidthTop;
                this.waveXBottom += this.waveWidthBottom;
            } while (this.waveX <= 240);
            this.waveInit = false;

        }

        // Each middle point draws the segments to both neighbours, so inner segments are drawn
        // twice.
        for (int k1 = 1; k1 < waveCount - 1; k1++) {
            g.setColor(4357375);
            g.drawLine(waveTop[k1 - 1][0], waveBase + waveTop[k1 - 1][1], waveTop[k1][0], waveBase + waveTop[k1][1]);
            g.drawLine(waveTop[k1][0], waveBase + waveTop[k1][1], waveTop[k1 + 1][0], waveBase + waveTop[k1 + 1][1]);
            g.setColor(15038);
            g.drawLine(waveBottom[k1 - 1][0], waveBase + waveBottom[k1 - 1][1], waveBottom[k1][0], waveBase + waveBottom[k1][1]);
            g.drawLine(waveBottom[k1][0], waveBase + waveBottom[k1][1], waveBottom[k1 + 1][0], waveBase + waveBottom[k1 + 1][1]);
        }
    }

    /**
     * Fills bgBlocks as 170 rows of 5 blocks, each [x, y, width, height, colour]. Rows are 1 or 2
     * px tall and stacked from y 0, and if the heights fall short the last row stretches to reach
     * 320. Widths are 64 to 127. Block 0 ends at the right edge and each later block sits just
     * left of the one before; with widths 80 and 70, x is 160 and then 90.
     */
    private void drawBackgroundBlocks(int i) {
        int k = 0;
        for (int l = 0; l < bgBlocks.length; l++) {
            int k1 = Painter.randomIndex(2) + 1;
            if (l == bgBlocks.length - 1 && k < 320)
                k1 = 320 - k;
            for (int l1 = 0; l1 < bgBlocks[l].length; l1++) {
                bgBlocks[l][l1][3] = k1;
                // With i == 1 each block gets one of six colours; otherwise it is black, as used
                // by the transitions.
                if (i == 1)
                    switch (Painter.randomIndex(6)) {
                        case 0:
                            bgBlocks[l][l1][4] = 12609318;
                            break;

                        case 1:
                            bgBlocks[l][l1][4] = 13806594;
                            break;

                        case 2:
                            bgBlocks[l][l1][4] = 16772997;
                            break;

                        case 3:
                            bgBlocks[l][l1][4] = 15387691;
                            break;

                        case 4:
                            bgBlocks[l][l1][4] = 13808661;
                            break;

                        case 5:
                            bgBlocks[l][l1][4] = 12886274;
                            break;

                        default:
                            bgBlocks[l][l1][4] = 15387691;
                            break;
                    }
                else
                    bgBlocks[l][l1][4] = 0;
                bgBlocks[l][l1][2] = Painter.randomIndex(64) + 64;
                if (l1 == 0) {
                    bgBlocks[l][l1][0] = 240 - bgBlocks[l][l1][2];
                    bgBlocks[l][l1][1] = k;
                } else {
                    bgBlocks[l][l1][0] = bgBlocks[l][l1 - 1][0] - bgBlocks[l][l1][2];
                    bgBlocks[l][l1][1] = k;
                }
            }

            k += k1;
        }

    }

    /**
     * Draws every block, then moves each 48 px right (240*48/240). A block that passes x 240 is
     * recycled: the row's entries shift down one index, and the last block gets a new width of 64
     * to 127, placed left of block 3 and given the old block 0's colour. k2-- runs the same index
     * again because it now holds another block. The recycling relies on block 0 being the
     * rightmost, as drawBackgroundBlocks sets up.
     */
    public final void drawWaves(Graphics g) {
        for (int i1 = 0; i1 < bgBlocks.length; i1++) {
            for (int k1 = 0; k1 < bgBlocks[i1].length; k1++) {
                g.setColor(bgBlocks[i1][k1][4]);
                g.fillRect(bgBlocks[i1][k1][0], bgBlocks[i1][k1][1], bgBlocks[i1][k1][2], bgBlocks[i1][k1][3]);
            }
        }
        for (int i2 = 0; i2 < bgBlocks.length; i2++) {
            for (int k2 = 0; k2 < bgBlocks[i2].length; k2++) {
                bgBlocks[i2][k2][0] += 240 * 48 / 240;
                if (bgBlocks[i2][k2][0] > 240) {
                    int i3 = Painter.randomIndex(240 * 64 / 240) + 240 * 64 / 240;
                    int k3 = bgBlocks[i2][0][4];
                    for (int k4 = 0; k4 < 4; k4++) {
                        bgBlocks[i2][k4][0] = bgBlocks[i2][k4 + 1][0];
                        bgBlocks[i2][k4][2] = bgBlocks[i2][k4 + 1][2];
                        bgBlocks[i2][k4][4] = bgBlocks[i2][k4 + 1][4];
                    }

                    bgBlocks[i2][4][0] = bgBlocks[i2][3][0] - i3;
                    bgBlocks[i2][4][2] = i3;
                    bgBlocks[i2][4][4] = k3;
                    k2--;
                }
            }
        }
    }

    /**
     * Draws the blocks and moves them 48 px per frame. With i == 0 they are drawn in place and
     * move right; with i == 1 they are drawn 640 px to the right and move left.
     */
    private boolean slideBackground(Graphics g, int i) {
        for (int i1 = 0; i1 < bgBlocks.length; i1++) {
            for (int k1 = 0; k1 < bgBlocks[i1].length; k1++) {
                g.setColor(bgBlocks[i1][k1][4]);
                switch (i) {
                    case 0:
                        g.fillRect(bgBlocks[i1][k1][0], bgBlocks[i1][k1][1], bgBlocks[i1][k1][2], bgBlocks[i1][k1][3]);
                        break;

                    default:
                        g.fillRect(640 + bgBlocks[i1][k1][0], bgBlocks[i1][k1][1], bgBlocks[i1][k1][2], bgBlocks[i1][k1][3]);
                        break;
                }
            }
        }

        int slideDir;
        if (i == 1)
            slideDir = -48;
        else
            slideDir = 48;
        for (int j2 = 0; j2 < bgBlocks.length; j2++) {
            for (int k2 = 0; k2 < bgBlocks[j2].length; k2++)
                bgBlocks[j2][k2][0] += slideDir;

        }

        // Done for i == 1 when block 0's right edge plus 640 drops below 240. Starting from an
        // edge at 240, that needs a drop of more than 640, which takes 14 frames (672). Done for i
        // == 0 when the leftmost block, index 4, passes x 320.
        if ((640 + bgBlocks[0][0][0] + bgBlocks[0][0][2]) - 0 < 240 / 2 * 2 && i == 1 || bgBlocks[0][4][0] > 240 / 2 * 2 + 80 && i == 0)
            return true;
        return false;
    }

    private int fadeStep;
    private int fadeTime;
    private int fadeEnd;
    private short pixelBuffer[] = null;
    private short pixelPattern;

    /**
     * Its arguments are not read; every fade gets the same timing, 15 units per step up to 225,
     * and a new 240x20 strip buffer.
     */
    private void resetFade(int i, int j, int k, int l) {
        fadeTime = 0;
        fadeEnd = 15 * 15;
        fadeStep = fadeEnd / 15;
        pixelPattern = 0;
        pixelBuffer = null;
        pixelBuffer = new short[4800];
    }

    /**
     * Each call adds 45, giving an alpha nibble of 3, 6, 9, 12 and 15. Colour bits are zero, so
     * every call lays a black layer of that opacity over the previous frame. Format 0x115c is
     * DirectGraphics 4444 ARGB. Seventeen 20-row strips cover all 320 rows, and the result is true
     * on the sixth call (270 > 225).
     */
    private boolean fadeDone(Graphics g) {
        fadeTime += fadeStep * 2 + fadeStep;
        short val = (short) (fadeTime / fadeStep);
        if (val < 0)
            val = 0;
        if (val > 15)
            val = 15;
        g.setClip(0, 0, 240, 320);
        short pixel = (short) ((short) (val << 12) | pixelPattern);
        for (int i = 0; i < pixelBuffer.length; i++)
            pixelBuffer[i] = pixel;

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for (int row = 0; row < 17; row++)
            dg.drawPixels(pixelBuffer, true, 0, 240, 0, row * 20, 240, 20, 0, 0x115c);
        return fadeTime > fadeEnd;
    }

    private static int triggerKey = 2;

    /**
     * When i equals triggerKey and j is 0, musicReady is refreshed from save value 5. The method
     * returns false on every path.
     */
    public final boolean onTrigger(int i, int j) {
        if (i == triggerKey && j == 0) {
            this.musicReady = this.saveStore.readInt(5, 1) != 0;
            if (!this.musicReady)
                return false;
        }
        return false;
    }

    public final boolean isPressed(int i) {
        return false;
    }

    private static int pageIndex = 0;
    private boolean resumeFlag;
    private String creditLines[];

    /**
     * Draws creditLines in a fixed box at (20, 20), 209 px wide with room for 270/fontHeight
     * lines, plus a scrollbar. It also moves scrollIndex and the thumb on key states 4 and 8, and
     * both values persist in fields between frames. The caller clears the keys afterwards.
     */
    private void drawScrollText(Graphics g, int x, int y, int width, int lineVisible, int textColor) {
        int textY = 0; // y offset for text drawing

        this.boxX = 20;
        this.boxY = 20;
        this.boxWidth = 215 - this.scrollbarWidth; // leave room for scrollbar
        this.lineHeightBox = g.getFont().getHeight();
        this.visibleLines = 270 / this.lineHeightBox; // lines that fit in view
        if (this.visibleLines == 0)
            this.visibleLines = 1;
        this.totalLines = this.creditLines.length;

        this.scrollCenterX = this.boxX + this.boxWidth + this.scrollbarWidth / 2;
        this.scrollTop = this.boxY;
        this.thumbX = this.scrollCenterX - this.thumbWidth / 2;
        this.thumbLeft = this.scrollCenterX - this.thumbSize / 2;
        this.scrollBottom = this.scrollTop + this.scrollbarWidth;
        // With a 16 px font: 16 visible lines, track 250, end 243 and length 243 - 15 + 1 = 229.
        this.trackHeight = this.visibleLines * this.lineHeightBox - this.scrollbarWidth;
        this.trackEnd = this.trackHeight - this.scrollbarWidth - 1;
        this.trackLength = this.trackEnd - (this.thumbSize * 3) / 2 + 1;

        int scrollableLines = this.totalLines - this.visibleLines + 1;

        if (scrollableLines != 0) {
            // Thumb step per line in 1/1024 px. With 30 lines there are 15 scroll positions, and
            // (229<<10)/15 = 15633, about 15.3 px per line. A result of 0 is replaced by 120.
            this.scrollStep = (this.trackLength << 10) / scrollableLines;
            if (this.scrollStep == 0)
                this.scrollStep = 120;
        }
        // draw each line of text
        for (int i = this.scrollIndex; i < this.scrollIndex + this.visibleLines && i < this.creditLines.length; ++i) {
            g.setColor(0x000000);
            g.drawString(this.creditLines[i], this.boxX, this.boxY + textY, 0 | 4 | 16);
            textY += this.lineHeightBox;
        }

        // draw scrollbar
        if (this.visibleLines < this.totalLines) {
            // The track and thumb are drawn only when the track is at least twice the thumb size;
            // the arrows are drawn whenever there are more lines than fit.
            if (this.trackEnd >= this.thumbSize << 1) {
                g.setColor(this.scrollBackColor);
                g.fillRect(this.thumbX, this.scrollTop + this.scrollbarWidth, this.thumbWidth, this.trackEnd);
                g.setColor(this.thumbColor);
                g.fillArc(this.thumbLeft, this.scrollBottom + (this.scrollOffset >> 10), this.thumbSize,
                        this.thumbSize, 0, 360);
            }

            drawArrow(g, this.scrollCenterX, this.scrollTop, SHAPE_RIGHT, this.scrollbarWidth, this.scrollTrackColor);
            // The lower arrow sits at the track end when there is room, otherwise just below the
            // upper arrow.
            if (this.trackHeight > this.scrollbarWidth)
                drawArrow(g, this.scrollCenterX, this.scrollTop + this.trackHeight, SHAPE_UP, this.scrollbarWidth,
                        this.scrollTrackColor);
            else
                drawArrow(g, this.scrollCenterX, this.scrollTop + (this.scrollbarWidth << 1) + 1, SHAPE_UP,
                        this.scrollbarWidth, this.scrollTrackColor);

        }

        // handle key input
        int i = engine.getKeyState();
        if (i == 4) { // key up
            this.scrollIndex -= 1;
            if (this.scrollIndex < 0) this.scrollIndex = 0;
            this.scrollOffset -= this.scrollStep;
            if (this.scrollOffset < 0) this.scrollOffset = 0;
            System.out.println(this.scrollIndex);
        } else if ((i == 8)) { // key down
            if (this.visibleLines < this.totalLines) {
                this.scrollIndex += 1;
                if (this.scrollIndex > this.totalLines - this.visibleLines)
                    this.scrollIndex = this.totalLines - this.visibleLines;
                this.scrollOffset += this.scrollStep;
                if (this.scrollOffset > (this.trackLength << 10))
                    this.scrollOffset = (this.trackLength << 10);
                System.out.println(this.scrollIndex);
            }
        }
    }

    /**
     * Draws size lines, moving each end by its own step on every pass. SHAPE_RIGHT steps (-1, +1)
     * and (+1, +1), so with size 6 the lines are 1, 3, ..., 11 px wide going down, a triangle with
     * its tip at the top. SHAPE_UP is the same shape flipped to widen upward; dir 0 and SHAPE_LEFT
     * give vertical triangles widening right and left.
     */
    private static void drawArrow(Graphics g, int baseX, int baseY, int dir, int size, int color) {
        g.setColor(color);
        int lineX1 = baseX;
        int lineY1 = baseY;
        int lineX2 = baseX;
        int lineY2 = baseY;
        int dx1 = 0, dy1 = 0;
        int dx2 = 0, dy2 = 0;
        if (dir == 0) {
            dx1 = 1;
            dx2 = 1;
            dy1 = -1;
            dy2 = 1;
        } else if (dir == SHAPE_LEFT) {
            dx1 = -1;
            dx2 = -1;
            dy1 = -1;
            dy2 = 1;
        } else if (dir == SHAPE_RIGHT) {
            dx1 = -1;
            dx2 = 1;
            dy1 = 1;
            dy2 = 1;
        } else if (dir == SHAPE_UP) {
            dx1 = -1;
            dx2 = 1;
            dy1 = -1;
            dy2 = -1;
        }
        for (int i = 0; i < size; i++) {
            g.drawLine(lineX1, lineY1, lineX2, lineY2);
            lineX1 += dx1;
            lineY1 += dy1;
            lineX2 += dx2;
            lineY2 += dy2;
        }
    }

    private static int SHAPE_NONE = 0;
    private static int SHAPE_LEFT = 1;
    private static int SHAPE_RIGHT = 2;
    private static int SHAPE_UP = 3;

    public final void clearFlag() {
        this.resumeFlag = false;
    }

    /**
     * -1 marks a fresh game; it is restored from save value 4 and written back by saveProgress.
     */
    public int lastSave = -1;
    int selectedCell = 0;

    /**
     * One [tile id, x offset, y offset] row per stage, 12 rows; rebuilt from stageList or from the
     * save.
     */
    public static int[][] stageData;

    public static Image[][] tileImages = new Image[10][];
    private Image backdropImage;
    public static Image backgroundImage;
    /**
     * Filled by the state 1 parser, indexed by record id; each row holds count x 2 numbers.
     */
    public static int[][] tileMap = new int[10][];
    /**
     * Shared step counter for the chunked preload and the stage load. State 17 resets it to 0, and
     * state 4 also uses it as the loading bar's progress out of loadTotal.
     */
    private static int loadFlag = 0;
    private static int loadTotal = 10;
    private int starX1 = 50;
    private int starY1 = 50;
    private int starX2 = 50;
    private int starY2 = 50;
    private int starAngle;
    /**
     * Starting orbit radii for the intro stars; they shrink by 3 and to a quarter of that per
     * frame, stopping at 12 and 3.
     */
    private int starRadiusX = 100;
    private int starRadiusY = 30;
    private int starDirA;
    private int starDirB;
    private boolean starExpanding;
    private int tickCount;
    private int particleCount;
    private int particleRange;
    private int[] particleY;

    private Random random = new Random();
    /**
     * Block table used by drawBackgroundBlocks, drawWaves and slideBackground; see
     * drawBackgroundBlocks for the five fields.
     */
    private static int[][][] bgBlocks = new int[170][5][5];
}
