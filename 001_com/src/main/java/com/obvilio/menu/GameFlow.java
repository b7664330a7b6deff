package com.obvilio.menu;

import app.midi.AbstractMidiPlayer;
import com.obvilio.engine.CompositeSprite;
import com.obvilio.engine.GameView;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.TouchHandler;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.RecordStorage;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Controls the high-level game flow: logo screen, main menu, level loading,
 * pause menu, text dialogs, level result screens and various
 * informational screens (about, help, settings). The numeric "state" field
 * selects which screen is being drawn and acts as a small state machine.
 *
 * The current state is stored in the public "state" field. Screen sizes are
 * hard-coded to a 128x149 display.
 */
public final class GameFlow {
    // Main menu entries
    private static final String[] mainMenuItems = {
        "\u65b0\u7684\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", " \u6e38\u620f\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"
    };

    // Pause menu entries
    private static final String[] pauseMenuItems = {
        "\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"
    };

    // Number of active items in the pause menu
    private int menuCount = 4;

    // Selected index in pause menu
    private int selectedIndex;

    /**
     * Upper bound for levelIndex after a completed level; reaching it leads to the thank-you
     * screen.
     */
    private int levelLimit = 20;

    // Index of the selected level on the level select screen
    private int levelIndex;

    // True once level data is loaded and ready to play
    private boolean loaded;

    // Cursor for cycling through items in various screens
    private int cursor;

    // The currently displayed text block (help / storyline / result)
    private String text;

    // Scroll offset for the displayed text block
    private int textOffset;

    // Stored previous flow state (e.g. to return from help to pause menu)
    private int previousState;

    // Current flow state, consumed by paint() and updated by input handling
    public int state;

    // Global frame counter incremented every paint cycle
    private int frameCounter;

    // Back-reference to the core game engine
    private GameView engine;

    // The live tile map screen
    private TileMap screen;

    // Persistent record store for save data
    private RecordStorage saveStore;

    // Key code the timed message (state 23) waits for
    private int pendingKey;

    // Soft-key labels used by the in-game dialogs
    private static final String[] dialogLabels = { "\u662f", "\u5426", "\u7ee7\u7eed", "\u8fd4\u56de", "\u6253\u5f00\u58f0\u97f3\uff1f", "\u6e05\u9664\u5b58\u6863\uff1f" };

    // Music and sound effect volume (0-100)
    private static int volume = 60;

    // Audio player for background music
    private AbstractMidiPlayer sound;

    // Sprite used on the level select screen
    private Sprite levelSprite;

    // Text metrics scratch array filled by ResourceReader
    private static int[] textMetrics = new int[5];

    // Frame counter used to animate the level select arrows
    private int animTick;

    // Its length gives the number of main menu items
    private static final byte[] indexTable = {0, 1, 2, 3, 4, 5};

    // Points earned in the current level (temporary)
    public int score = 0;

    // Total accumulated points across sessions
    int points = 0;

    // Play phase; set to 1 when a level starts loading
    public int phase;

    // Rivals that finished ahead of the hero in the current level
    public int rivalsFinished;

    // Background image for the press-any-key title screen
    private Image background;

    // Frame counter used to blink the press-any-key prompt
    private int blinkTimer;

    // Highest selectable level index on the level select screen
    private int maxIndex;

    // Sprite frame shown for each level on the level select screen
    private static final int[] levelPositions = {7, 4, 6, 5, 3, 1, 2, 0};

    // Trophy animation shown on the final level
    private FrameAnimation trophy;

    // Current X/Y position of the trophy animation
    private int trophyX;
    private int trophyY;

    // Frame counter inside the trophy animation sequence
    private int animStep;

    public GameFlow(GameView gameView) {
        this.engine = gameView;
        this.state = 0;
    }

    public final GameView getEngine() {
        return this.engine;
    }

    public final TileMap getScreen() {
        return this.screen;
    }

    /**
     * Draws the "confirm" soft label in the bottom-right of the dialog.
     */
    private static void drawConfirmButton(Graphics graphics) {
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(16726272);
        // Anchor 40 is RIGHT | BOTTOM, which pins the label to the bottom-right corner.
        graphics.drawString("\u786e\u5b9a", 126, 147, 40);
    }

    /**
     * Draws the "back / cancel" soft label in the bottom-left of the dialog.
     */
    private static void drawBackButton(Graphics graphics) {
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(16726272);
        // Anchor 36 is LEFT | BOTTOM, which pins the label to the bottom-left corner.
        graphics.drawString("\u8fd4\u56de", 2, 147, 36);
    }

    /**
     * Draws a generic label string in the (126,147) softkey area. The param
     * "slot" is unused.
     */
    private static void drawLabel(Graphics graphics, String text, int slot) {
        graphics.setColor(16726272);
        graphics.drawString(text, 126, 147, 40);
    }

    /**
     * Clears the screen and draws the standard dialog panel.
     */
    private void drawFrame(Graphics graphics) {
        GraphicsUtil.clearArea(graphics, 0, 0, 128, 149, 0);
        drawPanel(graphics, 5, 10, 118, 119, 12);
        graphics.setClip(0, 0, 128, 149);
    }

    /**
     * Plays a short test beep at the current volume level.
     */
    private static final void playBeep() {
        try {
            Manager.playTone(90, 200, volume);
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a horizontal progress bar at a fixed position. Only "value" and
     * "max" affect the drawing.
     */
    private static void drawProgressBar(Graphics graphics, int x, int y, int value, int max, int width, int height, int curve) {
        // Guards the division below. A value above max is clamped, so the fill never runs past the
        // frame.
        if (max <= 0) max = 1;
        if (value > max) value = max;
        // Scales into the 85 px between the frame lines at x 20 and 106. For example, loadStep 10
        // of 20 gives 850 / 20 = 42 px.
        int progressWidth = (value * 85) / max;
        graphics.setColor(16726432);
        graphics.drawLine(21, 104, 105, 104);
        graphics.drawLine(21, 107, 105, 107);
        graphics.drawLine(20, 105, 20, 106);
        graphics.drawLine(106, 105, 106, 106);
        graphics.setColor(0x00FF00);
        graphics.fillRect(21, 105, progressWidth, 2);
    }

    /**
     * Loads a text block from the given resource file and marks the text scroll
     * as being at the very top.
     */
    public final void loadText(String fileName, int index) {
        this.text = ResourceReader.loadString(fileName, index, textMetrics);
        this.textOffset = 0;
    }

    /**
     * Draws a page of wrapped text using the current text metrics. Returns
     * true when the last page is shown.
     */
    private static final boolean drawTextBox(Graphics graphics, String text, int scrollY) {
        graphics.setColor(16725401);
        return GraphicsUtil.drawLines(graphics, text, scrollY, textMetrics[1], textMetrics[2] & 0xFF, textMetrics[3] & 0xFF, textMetrics[4], 20);
    }

    /**
     * Draws a panel sized to the text area, then renders the text lines
     * inside. This is used for tutorial dialogs and informational screens.
     */
    private final boolean drawScrollableText(Graphics graphics, String text, int scrollY) {
        // The masks read the stored left and top as unsigned values from 0 to 255.
        int left = textMetrics[2] & 0xFF;
        int top = textMetrics[3] & 0xFF;
        int maxLines = textMetrics[1];
        // The line pitch is the font height plus the extra gap in textMetrics[4].
        int lineSpacing = textMetrics[4] + graphics.getFont().getHeight();
        // The height covers maxLines pitches plus 10 px of padding top and bottom, minus the gap
        // after the last line. For example, font 12, gap 2 and 5 lines give 14 * 5 + 20 - 2 = 88.
        int boxHeight = lineSpacing * maxLines + 20 - textMetrics[4];
        // The panel reaches 10 px beyond the text on each side and is centred in the 128 px width.
        // For example, left 14 gives x 4 and width 128 - 28 + 20 = 120.
        drawPanel(graphics, left - 10, top - 10, 128 - (left << 1) + 20, boxHeight, 6);
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(16725401);
        return GraphicsUtil.drawLines(graphics, text, scrollY, maxLines, left, top, lineSpacing, 20);
    }

    /**
     * Sets up the level-loading sequence: zeroes the progress step and moves
     * the state machine to state 4 so paint() takes over progress bar drawing.
     */
    private void beginLoading() {
        this.state = 4;
        // State 4 reads loadStep from 0. loaded is kept, so the loader can reuse or replace the
        // current screen.
        TileMap.loadStep = 0;
        this.phase = 1;
    }

    /**
     * If gameplay is running (state 5), opens the pause menu.
     */
    public final void resumeIfNeeded() {
        if (this.state == 5) {
            resumeGame();
        }
    }

    /**
     * Displays the progress bar and sets the state machine to state 1.
     * Used during the initial boot sequence before any menu is shown.
     */
    public final void showLoading() {
        this.state = 1;
        TileMap.loadStep = 0;
    }

    /**
     * Opens the record store ("SUPERRUN_V1.0") that holds the game progress.
     */
    public final void openSaveStore() {
        // This must run before the main menu, the new-game dialog or the level select, which all
        // read or write saveStore.
        saveStore = RecordStorage.open("SUPERRUN_V1.0", 32);
    }

    /**
     * Main paint dispatch. Called every frame. Branches into the correct
     * screen renderer based on the current state.
     */
    public final void paint(Graphics graphics) {
        // Input is read and the state changed while the frame is drawn, so a new state is first
        // drawn on the next call.
        frameCounter++;
        switch (this.state) {
            default:
                break;

            case 0:
                /* Logo screen. */
                engine.drawLogo(graphics);
                break;

            case 1:
                /*
                 * Initial loader. Steps through 20 increments, then creates
                 * the sound player and opens the sound settings.
                 */
                switch (TileMap.loadStep) {
                    // Step 0 clears the level choice and the loaded flag, so the first level load
                    // takes the first-load path in state 4.
                    case 0:
                        engine.clearKeyHistory();
                        levelIndex = 0;
                        loaded = false;
                        cursor = 0;
                        TileMap.loadStep++;
                        break;

                    // Steps 10 and 15 advance without calling TileMap.advanceLoad; every other
                    // step below 20 calls it.
                    case 10:
                        TileMap.loadStep++;
                        break;

                    case 15:
                        TileMap.loadStep++;
                        break;

                    case 20:
                        // The music player is created only here. The pause menu, sound settings
                        // and resumeGame all call it, so they depend on this loader having reached
                        // step 20.
                        sound = AbstractMidiPlayer.create(2, "/res/sound.bin", 1);
                        // On first boot previousState is still 0 because no menu has run yet.
                        // Confirming the sound settings therefore leads on to the title screen
                        // (state 26) rather than to a menu.
                        state = 14;
                        TouchHandler.getInstance();
                        TouchHandler.getInstance();
                        break;

                    default:
                        TileMap.advanceLoad();
                        break;
                }

                GraphicsUtil.clearArea(graphics, 0, 0, 128, 149, 0);
                graphics.setColor(16726432);
                graphics.drawString("\u52a0\u8f7d\u6570\u636e\u4e2d", 64, 74, 17);
                drawProgressBar(graphics, 0, 0, TileMap.loadStep, 20, 85, 2, 0);
                break;

            case 2:
                /*
                 * Main menu. Renders six items with a scrolling cursor and
                 * triggers different sub-screens based on selection. When the
                 * user selects "continue", the flow goes to the level select
                 * screen after verifying save data.
                 */
                GraphicsUtil.clearArea(graphics, 0, 0, 128, 149, 0);
                drawFrame(graphics);
                graphics.setColor(255);
                // indexTable's length (6) sets how many entries are drawn and the cursor's upper
                // bound. It must not exceed the length of mainMenuItems.
                int itemCount = indexTable.length;
                for (int i = 0; i < itemCount; i++) {
                    if (i == cursor) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(255);
                    }
                    // Anchor 17 is HCENTER | TOP. Items are 16 px apart, starting at y 20.
                    graphics.drawString(mainMenuItems[i], 64, 20 + (i << 4), 17);
                }
                int menuKey = engine.getKeyState();
                if (menuKey == 4) {
                    cursor--;
                    if (cursor < 0) cursor = 0;
                } else if (menuKey == 8) {
                    cursor++;
                    if (cursor >= itemCount) cursor = itemCount - 1;
                } else if (menuKey == 16 || menuKey == 131072) {
                    switch (cursor) {
                        case 0:
                            /* New game: check if save data exists */
                            if (saveStore.readValue(10, 4) == 0) {
                                state = 17;
                                loadText("/res/h.bin", 15);
                            } else {
                                state = 15;
                            }
                            break;

                        case 1:
                            /* Continue: verify save data before entering level select */
                            int saveKey = saveStore.readValue(10, 4);
                            // A zero value here shows the missing-save dialog (state 30) instead
                            // of the level select.
                            if (saveKey != 0) {
                                enterLevelSelect();
                                // enterLevelSelect does not touch points, so reading it afterwards
                                // still gives the level select its value before the next frame
                                // draws it.
                                points = saveStore.readValue(10, 4);
                            } else {
                                state = 30;
                            }
                            break;

                        case 2:
                            previousState = state;
                            state = 14;
                            TouchHandler.getInstance();
                            TouchHandler.getInstance();
                            sound.stop2();
                            break;

                        case 3:
                            text = ResourceReader.loadString("/res/h.bin", 19, textMetrics);
                            textOffset = 0;
                            previousState = state;
                            state = 10;
                            break;

                        case 4:
                            previousState = state;
                            text = ResourceReader.loadString("/res/h.bin", 20, textMetrics);
                            textOffset = 0;
                            state = 11;
                            break;

                        case 5:
                            saveStore.save();
                            sound.stop2();
                            engine.midlet.requestExit();
                            break;
                    }
                }
                // Both key buffers are cleared every frame, so the next frame starts with no
                // pending key.
                engine.clearKeyHistory();
                engine.clearKey();
                break;

            case 3:
                /*
                 * Pause menu. Overlays a centered popup with four entries.
                 * Selecting "return to game" resumes immediately.
                 */
                TileMap screen3 = this.screen;
                screen3.paint(graphics);
                drawPanel(graphics, 21, 20, 85, 109, 0);
                for (int i = 0; i < this.menuCount; i++) {
                    if (i == this.selectedIndex) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(255);
                    }
                    graphics.drawString(pauseMenuItems[i], 64, 30 + i * engine.fontHeight, 17);
                }
                drawConfirmButton(graphics);
                drawBackButton(graphics);
                int pauseKey = engine.getKeyState();
                if (pauseKey == 4) {
                    if (this.selectedIndex > 0) {
                        this.selectedIndex--;
                    }
                } else if (pauseKey == 8) {
                    if (this.selectedIndex < this.menuCount - 1) {
                        this.selectedIndex++;
                    }
                } else if (pauseKey == 16 || pauseKey == 131072) {
                    switch (this.selectedIndex) {
                        case 0:
                            /* Return to game */
                            this.state = 5;
                            // Music restarts only when it is audible and not already playing;
                            // resumeGame stopped it when the game was paused.
                            if (volume > 0 && !this.sound.isPlaying()) {
                                this.sound.play(0, 10000);
                            }
                            break;

                        case 1:
                            /* Sound settings */
                            this.previousState = this.state;
                            this.state = 14;
                            TouchHandler.getInstance();
                            TouchHandler.getInstance();
                            this.sound.stop2();
                            break;

                        case 2:
                            /* Help */
                            this.previousState = this.state;
                            this.state = 10;
                            this.loadText("/res/h.bin", 19);
                            this.cursor = 0;
                            break;

                        case 3:
                            /* Return to main menu */
                            this.state = 2;
                            this.cursor = 0;
                            break;
                    }
                } else if (pauseKey == 65536) {
                    /* Back key also returns to game */
                    this.state = 5;
                    if (volume > 0 && !this.sound.isPlaying()) {
                        this.sound.play(0, 10000);
                    }
                }
                engine.clearKey();
                break;

            case 4:
                /*
                 * Level loading. Calls TileMap.load() repeatedly; when the
                 * level is ready it clears input, advances to state 5 for play,
                 * and lets update() take over.
                 */
                int levelId = this.levelIndex;
                try {
                    // Each frame performs one loading step. Steps 15 to 20 are handled the same
                    // way on every path. Lower steps fall to the default branch, which picks a
                    // path from loaded and from whether TileMap.levelIndex already equals the
                    // requested level.
                    switch (TileMap.loadStep) {
                        default:
                            // First load since the boot loader cleared loaded. Only step 14 is
                            // advanced here; every other step is handed to TileMap.load, so
                            // progress below 15 rests on that call.
                            if (!this.loaded) {
                                switch (TileMap.loadStep) {
                                    case 14:
                                        TileMap.loadStep++;
                                        break;

                                    default:
                                        this.screen = TileMap.load(this, levelId);
                                        break;
                                }
                            } else if (TileMap.levelIndex == levelId) {
                                this.screen.resetEngine();
                                TileMap.loadStep++;
                            } else {
                                // A different level is being loaded. Step 0 drops the sprite cache
                                // and step 1 disposes the old screen before TileMap.load builds
                                // the new one. Step 14 releases sprites the new level left unused.
                                switch (TileMap.loadStep) {
                                    case 0:
                                        CompositeSprite.resetCache();
                                        TileMap.loadStep++;
                                        break;

                                    case 1:
                                        this.screen.dispose();
                                        TileMap.loadStep++;
                                        break;

                                    case 14:
                                        CompositeSprite.releaseUnused();
                                        TileMap.loadStep++;
                                        break;

                                    default:
                                        this.screen = TileMap.load(this, levelId);
                                        break;
                                }
                            }
                            break;

                        case 15:
                            this.screen.reset();
                            // Steps 16 and 17 are skipped, so the bar jumps from 15 to 18 of 20.
                            TileMap.loadStep = 18;
                            break;

                        case 18:
                            // loaded stays true from here on. Later entries into state 4 take the
                            // reuse or replace paths above instead of the first-load path.
                            this.loaded = true;
                            engine.clearKey();
                            TileMap.loadStep++;
                            break;

                        case 19:
                            TileMap.loadStep++;
                            break;

                        case 20:
                            this.state = 5;
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GraphicsUtil.clearArea(graphics, 0, 0, 128, 149, 0);
                graphics.setColor(16726432);
                graphics.drawString("\u52a0\u8f7d\u6570\u636e\u4e2d", 64, 74, 17);
                drawProgressBar(graphics, 0, 0, TileMap.loadStep, 20, 85, 2, 0);
                break;

            case 5:
            case 20:
                /* Main gameplay: update all sprites and draw the scene */
                this.screen.update();
                this.screen.paint(graphics);
                break;

            case 6:
            case 7:
                break;

            case 8:
                /*
                 * Story/help page. Draws the dialog frame, current text block,
                 * softkeys, then waits for input to either continue or go back.
                 */
                TileMap screen8 = this.screen;
                screen8.paint(graphics);
                drawFrame(graphics);
                drawScrollableText(graphics, this.text, this.textOffset);
                drawLabel(graphics, "\u7ee7\u7eed", 2);
                drawBackButton(graphics);
                int storyKey = engine.getKeyState();
                // Continue resets the level and passes through state 31, which switches to play
                // (state 5) on the next frame.
                if (storyKey == 131072) {
                    this.screen.resetEngine();
                    this.screen.reset();
                    this.state = 31;
                } else if (storyKey == 65536) {
                    enterLevelSelect();
                }
                engine.clearKey();
                break;

            case 9:
                /*
                 * Hero finish sequence: updates the hero and draws the scene.
                 */
                PlayerSprite hero9 = (PlayerSprite) this.screen.getHero();
                hero9.moveStep();
                hero9.updateFinish();
                this.screen.paint(graphics);
                break;

            case 10:
            case 11:
                /*
                 * Scrollable informational text (help, credits). The continue
                 * key pages down; back returns to the pause menu or main menu.
                 */
                drawFrame(graphics);
                boolean atEnd = drawTextBox(graphics, this.text, this.textOffset);
                // textMetrics[1] is the number of lines drawn per page. The continue label is
                // shown only when textMetrics[0] exceeds it.
                if (textMetrics[0] > textMetrics[1]) {
                    drawLabel(graphics, "\u7ee7\u7eed", 2);
                }
                drawBackButton(graphics);
                int scrollKey = engine.getKeyState();
                if (scrollKey == 131072) {
                    // Continuing from the last page wraps back to the top.
                    if (atEnd) {
                        this.textOffset = 0;
                    } else {
                        this.textOffset += textMetrics[1];
                    }
                } else if (scrollKey == 65536) {
                    // Back returns to the pause menu only when the screen was opened from it
                    // (state 3); any other origin goes to the main menu. The text is released
                    // either way.
                    if (this.previousState == 3) {
                        this.state = 3;
                    } else {
                        this.state = 2;
                    }
                    this.textOffset = 0;
                    this.text = null;
                }
                engine.clearKey();
                break;

            case 12:
                break;

            case 13:
                /*
                 * Level complete ("评价"). Shows time remaining, score, and then
                 * advances to the next level select. On the final level this
                 * launches the trophy animation.
                 */
                TileMap screen13 = this.screen;
                screen13.paint(graphics);
                drawFrame(graphics);
                graphics.setColor(16725401);
                graphics.drawString("\u8bc4\u4ef7", 64, 15, 17);
                graphics.drawString("\u5269\u4f59\u65f6\u95f4\uff1a", 20, 30, 20);
                graphics.drawString(new StringBuffer().append(this.score).append("\u79d2").toString(), 20, 50, 20);
                graphics.drawString(new StringBuffer().append("\u83b7\u5f97\u79ef\u5206\uff1a").append(this.score).toString(), 20, 70, 0);
                drawConfirmButton(graphics);
                int completeKey = engine.getKeyState();
                // The key is cleared before it is acted on, so the confirm press does not reach
                // the next screen.
                engine.clearKey();
                if (completeKey == 16 || completeKey == 131072) {
                    // Points are written with the same (10, 4) pair that readValue uses in the
                    // main menu and on the level select. Each level's score goes to its own
                    // one-length slot at 14 + levelIndex, so levels 0 to 5 use slots 14 to 19.
                    this.saveStore.writeInt(10, 4, this.points);
                    this.saveStore.writeInt(14 + this.levelIndex, 1, this.score);
                    this.saveStore.save();
                    // Completing the last selectable level (maxIndex) plays the trophy scene
                    // instead of returning to the selector.
                    if (this.levelIndex == this.maxIndex) {
                        /* Final level: start the trophy animation */
                        this.trophy = FrameAnimation.create(CompositeSprite.load(0, 2));
                        this.animStep = 0;
                        // The trophy starts just off the right edge. Steps 0 to 19 move it 12 px
                        // left each time: 128 - 240 = -112. Step 20 switches its frame in place.
                        // Steps 21 to 34 move it back 14 x 12 = 168 px, to x 56, where it stays.
                        this.trophyX = 128;
                        this.trophyY = 99;
                        this.trophy.setFrame(-2147483640);
                        this.state = 34;
                    } else {
                        enterLevelSelect();
                        // levelIndex moves on to the next level but never past levelLimit.
                        // Reaching the limit shows the thank-you screen (state 29) instead of the
                        // selector.
                        if (this.levelIndex < this.levelLimit) {
                            this.levelIndex++;
                        }
                        if (this.levelIndex >= this.levelLimit) {
                            this.text = null;
                            this.state = 29;
                        }
                    }
                }
                break;

            case 14:
                /*
                 * Sound settings. Left/right keys adjust volume and play a test
                 * beep. Confirm applies the volume and returns to the main menu,
                 * the pause menu, or continues to the title screen.
                 */
                drawFrame(graphics);
                graphics.setClip(0, 0, 128, 149);
                graphics.setColor(16726432);
                graphics.drawString("\u58f0\u97f3\u8bbe\u7f6e", 64, 37, 17);
                graphics.drawString("\u5de6\u53f3\u952e\u8c03\u8282\u58f0\u97f3", 64, 77, 17);
                graphics.drawString("\u5c0f", 22, 52, 17);
                graphics.drawString("\u5927", 106, 52, 17);
                /* Volume bar */
                int barWidth = volume * 58 / 100;
                graphics.setClip(0, 0, 128, 149);
                graphics.setColor(16725401);
                graphics.fillRect(32, 64, 64, 9);
                graphics.setColor(16574614);
                graphics.fillRect(35, 67, 58, 3);
                graphics.setColor(6356832);
                graphics.fillRect(35, 67, barWidth, 3);
                drawConfirmButton(graphics);
                int soundKey = engine.getKeyState();
                boolean confirm = false;
                // The 131072 key always confirms. The 65536 key confirms only when the screen was
                // opened from the pause menu. Both apply the current volume.
                if (soundKey == 131072 || (soundKey == 65536 && this.previousState == 3)) {
                    confirm = true;
                }
                switch (soundKey) {
                    case 1:
                        // Volume moves in steps of 20 from its start of 60, so it stays on 0, 20,
                        // 40, 60, 80 or 100. No beep is played once it reaches 0.
                        if (volume > 0) {
                            volume -= 20;
                        }
                        if (volume > 0) {
                            playBeep();
                        }
                        break;

                    case 2:
                        // Raising the volume always beeps, even when it is already at 100.
                        if (volume < 100) {
                            volume += 20;
                        }
                        playBeep();
                        break;
                }
                engine.clearKey();
                if (confirm) {
                    this.sound.setVolume(volume);
                    if (volume > 0) {
                        this.sound.play(0, 10000);
                    }
                    // Any previousState other than 2 or 3, as on the boot path, goes on to the
                    // title screen and loads its background.
                    if (this.previousState == 2) {
                        this.state = 2;
                    } else if (this.previousState == 3) {
                        this.state = 3;
                    } else {
                        this.state = 26;
                        this.background = ResourceReader.loadImage("/res/opng.bin", 0);
                        this.blinkTimer = 0;
                    }
                    TouchHandler.getInstance();
                }
                break;

            case 15:
                /*
                 * New-game confirmation dialog. Warns that any existing save
                 * will be erased, and gives the user a choice to go ahead or
                 * back out.
                 */
                GraphicsUtil.drawSoftKeys(graphics, 0, 0, 128, 149, dialogLabels[0], dialogLabels[1]);
                drawFrame(graphics);
                drawConfirmButton(graphics);
                drawBackButton(graphics);
                graphics.setClip(0, 0, 128, 149);
                graphics.setColor(16725392);
                graphics.drawString("\u65b0\u7684\u6e38\u620f\u4f1a\u6e05\u9664", 64, 54, 17);
                graphics.drawString("\u5b58\u6863\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", 64, 74, 17);
                int confirmKey15 = engine.getKeyState();
                if (confirmKey15 == 131072) {
                    // The zeroed range (0, 32) spans the points slot at (10, 4) and the per-level
                    // slots at 14 to 19. The points field is reset to match.
                    saveStore.writeInt(0, 32, 0);
                    saveStore.save();
                    this.points = 0;
                    this.state = 17;
                    loadText("/res/h.bin", 15);
                } else if (confirmKey15 == 65536) {
                    this.state = 2;
                }
                engine.clearKey();
                break;

            case 16:
                /*
                 * Level selector. Shows the current level icon in the center
                 * with arrows indicating navigation. Requires a minimum score
                 * to enter a level.
                 */
                drawLevelSelect(graphics);
                int levelKey = engine.getKeyState();
                if (levelKey == 16 || levelKey == 131072) {
                    // The check uses the points read from the save store, not the points field.
                    int score16 = saveStore.readValue(10, 4);
                    if (score16 >= getLevelCost(levelIndex)) {
                        beginLoading();
                    } else {
                        state = 33;
                    }
                } else if (levelKey == 65536) {
                    state = 2;
                } else {
                    // Keys 1 and 2 step through the levels, clamped to 0 to maxIndex.
                    switch (levelKey) {
                        case 1:
                            /* d-pad left: previous level */
                            if (levelIndex > 0) {
                                levelIndex--;
                            }
                            break;

                        case 2:
                            /* d-pad right: next level */
                            if (levelIndex < maxIndex) {
                                levelIndex++;
                            }
                            break;

                        default:
                            break;
                    }
                }
                engine.clearKey();
                engine.clearKeyHistory();
                break;

            case 17:
                /*
                 * New-game storyline intro. Displays the designated text block.
                 * Confirm continues to level select; back returns to the main menu.
                 */
                drawFrame(graphics);
                drawConfirmButton(graphics);
                drawBackButton(graphics);
                graphics.setClip(0, 0, 128, 149);
                drawTextBox(graphics, this.text, this.textOffset);
                int storyKey17 = engine.getKeyState();
                if (storyKey17 == 131072) {
                    resetLevelSelect();
                } else if (storyKey17 == 65536) {
                    state = 2;
                }
                engine.clearKey();
                break;

            case 18:
                /*
                 * Page with outlined boxes. Confirm starts loading the level;
                 * back opens the level select.
                 */
                clearScreen(graphics);
                GraphicsUtil.drawSoftKeys(graphics, 0, 0, 128, 149, "\u8df3\u8fc7", dialogLabels[1]);
                graphics.setColor(16777215);
                graphics.drawRect(12, 60, 40, 40);
                graphics.drawRect(12, 120, 40, 40);
                graphics.drawRect(12, 180, 40, 40);
                graphics.drawRect(76, 60, 40, 40);
                graphics.drawRect(76, 120, 40, 40);
                graphics.drawRect(76, 180, 40, 40);
                graphics.drawRect(12, 20, 104, 20);
                int skipKey = engine.getKeyState();
                if (skipKey == 131072) {
                    beginLoading();
                } else if (skipKey == 65536) {
                    enterLevelSelect();
                }
                engine.clearKey();
                engine.clearKeyHistory();
                break;

            case 19:
                /*
                 * Empty text page. Key 65536 starts loading the level; key
                 * 131072 opens the level select at the first level.
                 */
                clearScreen(graphics);
                graphics.setColor(16777215);
                graphics.drawString("", 64, 74, 17);
                int returnKey = engine.getKeyState();
                if (returnKey == 65536) {
                    beginLoading();
                    break;
                }
                if (returnKey == 131072) {
                    resetLevelSelect();
                }
                break;

            case 23:
                /*
                 * Timed message dialog. Draws the gameplay screen and an overlay
                 * text box; a key press matching the pending key returns to gameplay.
                 */
                TileMap screen23 = this.screen;
                screen23.paint(graphics);
                drawScrollableText(graphics, this.text, this.textOffset);
                // The key is not cleared here. On a match the text is released and play resumes.
                boolean done23 = matchesKey(this.pendingKey, engine.getKeyState());
                if (done23) {
                    this.state = 5;
                    this.textOffset = 0;
                    this.text = null;
                }
                break;

            case 24:
                /*
                 * Level event text page over the scene. Continue returns to gameplay.
                 */
                this.screen.paint(graphics);
                drawScrollableText(graphics, this.text, this.textOffset);
                drawLabel(graphics, "\u7ee7\u7eed", 2);
                if (engine.getKeyState() == 131072) {
                    this.state = 5;
                    this.textOffset = 0;
                    this.text = null;
                }
                engine.clearKey();
                break;

            case 26:
                /*
                 * Press-any-key title animation. Flashes the prompt text over
                 * a static background image.
                 */
                graphics.setClip(0, 0, 128, 149);
                if (this.background != null) {
                    graphics.drawImage(this.background, 0, 0, 0);
                }
                graphics.setClip(0, 0, 128, 149);
                graphics.setColor(16774656);
                // The prompt first appears after 10 frames, then shows for 2 frames out of every
                // 4.
                if (this.blinkTimer > 10 && (this.blinkTimer % 4 < 2)) {
                    int anchor = 17;
                    int yPos = 74;
                    int xPos = 64;
                    String prompt = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
                    int textX = xPos;
                    int textY = yPos;
                    int anch = anchor;
                    graphics.setColor(16726432);
                    // Four copies offset by 1 px form an outline around the centred text drawn
                    // last.
                    graphics.drawString(prompt, textX - 1, textY, anch);
                    graphics.drawString(prompt, textX + 1, textY, anch);
                    graphics.drawString(prompt, textX, textY - 1, anch);
                    graphics.drawString(prompt, textX, textY + 1, anch);
                    graphics.setColor(15914363);
                    graphics.drawString(prompt, textX, textY, anch);
                }
                this.blinkTimer++;
                int key26 = engine.getKeyState();
                // Any key leaves this screen, and the background image reference is dropped with
                // it.
                if (key26 != 0) {
                    this.state = 2;
                    this.background = null;
                    engine.clearKeyHistory();
                    engine.clearKey();
                }
                break;

            case 28:
                break;

            case 29:
                /*
                 * Game-completed thank-you screen.
                 */
                drawFrame(graphics);
                graphics.setColor(16725401);
                graphics.drawString("\u611f\u8c22\u8bd5\u73a9\uff01", 64, 74, 17);
                drawConfirmButton(graphics);
                int finalKey = engine.getKeyState();
                if (finalKey == 16 || finalKey == 131072) {
                    this.state = 2;
                    engine.clearKey();
                }
                break;

            case 30:
                /*
                 * Save-data-missing error dialog.
                 */
                drawFrame(graphics);
                graphics.setColor(16725401);
                graphics.drawString("\u6ca1\u6709\u5b58\u6863!", 64, 74, 17);
                drawConfirmButton(graphics);
                int errorKey = engine.getKeyState();
                if (errorKey == 16 || errorKey == 131072 || errorKey == 65536) {
                    this.state = 2;
                    engine.clearKey();
                }
                break;

            case 31:
                /*
                 * Returns directly to gameplay.
                 */
                this.state = 5;
                break;

            case 32:
                /*
                 * Hero settle sequence: updates the hero and draws the scene.
                 */
                PlayerSprite hero2 = (PlayerSprite) this.screen.getHero();
                hero2.moveStep();
                hero2.updateTimeOut();
                this.screen.paint(graphics);
                break;

            case 33:
                /*
                 * Insufficient-points warning. Returns to level select when
                 * confirm is pressed.
                 */
                drawLevelSelect(graphics);
                drawPanel(graphics, 20, 42, 88, 64, 6);
                // The clip is limited to the panel, so the message is cut at its 88 x 64 bounds.
                graphics.setClip(20, 42, 88, 64);
                graphics.setColor(16726272);
                graphics.drawString("\u60a8\u7684\u79ef\u5206\u4e0d\u591f", 64, 64, 17);
                int backKey = engine.getKeyState();
                if (backKey == 131072) {
                    this.state = 16;
                    engine.clearKey();
                }
                break;

            case 34:
                /*
                 * Trophy cut-scene. Slides the trophy to the left, switches its
                 * frame, slides it back to the right, then holds it and shows the
                 * caption. Confirm returns to the level selector.
                 */
                GraphicsUtil.clearArea(graphics, 0, 0, 128, 149, 0);
                drawPanel(graphics, 5, 10, 118, 129, 12);
                if (this.animStep < 20) {
                    FrameAnimation ti = this.trophy;
                    this.trophyX -= 12;
                    ti.draw(graphics, this.trophyX, this.trophyY);
                } else if (this.animStep == 20) {
                    this.trophy.setFrame(8);
                    this.trophy.draw(graphics, this.trophyX, this.trophyY);
                } else if (this.animStep < 35) {
                    FrameAnimation ti2 = this.trophy;
                    this.trophyX += 12;
                    ti2.draw(graphics, this.trophyX, this.trophyY);
                } else {
                    if (this.animStep == 35) {
                        this.trophy.setFrame(33);
                    }
                    this.trophy.draw(graphics, this.trophyX, this.trophyY);
                }
                graphics.setClip(0, 0, 128, 149);
                graphics.setColor(16726272);
                // The caption appears from step 36, one frame after the last frame switch at step
                // 35.
                if (this.animStep > 35) {
                    graphics.drawString("\u52c7\u593a\u51a0\u519b\uff01", 64, 25, 17);
                }
                // animStep keeps growing while the final pose is held; every value from 36 up
                // draws the same picture.
                this.animStep++;
                drawConfirmButton(graphics);
                int trophyKey = engine.getKeyState();
                if (trophyKey == 131072) {
                    this.state = 16;
                    engine.clearKey();
                }
                break;
        }
    }

    /**
     * Shows a temporary overlay message (state 23) that waits for a specific
     * key press before returning to gameplay.
     */
    public final void showTimedMessage(int keyCode, int stringIndex) {
        this.state = 23;
        loadText("/res/h.bin", stringIndex);
        // Every frame, state 23 compares this code with the engine key state through matchesKey.
        // The overlay stays up until they match.
        this.pendingKey = keyCode;
    }

    /**
     * Returns true when the key mask "current" corresponds to the key code
     * "expected".
     */
    public static final boolean matchesKey(int expected, int current) {
        boolean match = false;
        // Only the exact single values listed can match. Any other value of current returns false.
        switch (current) {
            case 1:
                if (expected == 4) match = true;
                break;
            case 2:
                if (expected == 6) match = true;
                break;
            case 4:
                if (expected == 2) match = true;
                break;
            case 8:
                if (expected == 8) match = true;
                break;
            case 16:
                if (expected == 5) match = true;
                break;
            case 32:
                if (expected == 10) match = true;
                break;
            case 64:
                if (expected == 11) match = true;
                break;
            case 128:
                if (expected == 0) match = true;
                break;
            case 256:
                if (expected == 1) match = true;
                break;
            case 1024:
                if (expected == 3) match = true;
                break;
            case 8192:
                if (expected == 7) match = true;
                break;
            case 32768:
                if (expected == 9) match = true;
                break;
        }
        return match;
    }

    private final void enterLevelSelect() {
        this.state = 16;
        // maxIndex is always reset to 5 here, and the level sprite is loaded again on every entry.
        this.maxIndex = 5;
        this.levelSprite = Sprite.load(34, 2);
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 149);
    }

    /**
     * Pauses gameplay: opens the pause menu and stops the music.
     */
    public final void resumeGame() {
        if (this.state == 5) {
            // This acts only during play (state 5). The music stops and the key history is cleared
            // as the pause menu opens.
            this.state = 3;
            this.sound.stop2();
            this.engine.clearKeyHistory();
        }
    }

    /**
     * Clears the engine's current key.
     */
    public final void repaintEngine() {
        this.engine.clearKey();
    }

    public static final int getFireKey() {
        return 131072;
    }

    private final void resetLevelSelect() {
        enterLevelSelect();
        // Unlike enterLevelSelect alone, this also starts from the first level.
        this.levelIndex = 0;
    }

    /**
     * Draws a popup panel: a light outer fill with a slightly darker inner
     * fill. "roundness" is unused.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height, int roundness) {
        // This leaves the clip on the panel rectangle. Callers reset it to the full screen before
        // drawing outside the panel.
        graphics.setClip(x, y, width, height);
        graphics.setColor(15925162);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(15914363);
        // The inner fill is inset 3 px on every side. For example, a 118 x 119 panel gets a 112 x
        // 113 inner area.
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
    }

    /**
     * Draws the level selector: current level icon in the center, the points
     * requirement text, the total points on hand, animated navigation arrows,
     * and soft labels.
     */
    private final void drawLevelSelect(Graphics graphics) {
        drawFrame(graphics);
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(16725401);
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(16725401);
        graphics.drawString(new StringBuffer().append("\u5f53\u524d\u79ef\u5206\uff1a").append(this.points).toString(), 64, 107, 17);
        if (this.levelSprite != null) {
            // levelPositions has 8 entries. The selector keeps levelIndex within 0 to maxIndex
            // (5), so the lookup stays in range.
            this.levelSprite.paint(graphics, 44, 24, levelPositions[this.levelIndex]);
        }
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(16725401);
        graphics.drawString(new StringBuffer().append("\u9700\u8981").append(getLevelCost(this.levelIndex)).append("\u70b9").toString(), 64, 64, 17);
        graphics.drawString("\u79ef\u5206\u624d\u80fd\u8fdb\u5165", 64, 80, 17);
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(16725401);
        // The subtraction binds before the shift, so this is (triangleWave(...) - 1) * 2.
        int arrowBase = GraphicsUtil.triangleWave(this.animTick, 4, 4) - 1 << 1;
        this.animTick++;
        // Each arrow is drawn only when there is a level in that direction.
        if (this.levelIndex > 0) {
            graphics.drawChar('<', 24 + arrowBase, 39, 20);
        }
        if (this.levelIndex < this.maxIndex) {
            graphics.drawChar('>', 104 - arrowBase, 39, 20);
        }
        drawConfirmButton(graphics);
        drawBackButton(graphics);
    }

    /**
     * Returns the points cost required to enter the given level.
     */
    private static int getLevelCost(int levelIndex) {
        // Costs rise with the index. Any index outside 0 to 7 costs 200.
        switch (levelIndex) {
            case 0:
                return 0;
            case 1:
                return 10;
            case 2:
                return 30;
            case 3:
                return 60;
            case 4:
                return 90;
            case 5:
                return 120;
            case 6:
                return 300;
            case 7:
                return 380;
            default:
                return 200;
        }
    }
}
