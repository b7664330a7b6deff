/*
 * Drives the game's menus, loading, dialogs and result screens as a state machine that runs one
 * frame per render call. Each frame draws the screen for the current state, polls one key from the
 * engine and may change state, so the new screen appears on the next frame. Boot and level loading
 * spread their work over frames by stepping the shared counter Scene.loadStep towards 20 while a
 * progress bar is shown. Play itself runs in states 5 and 20 by updating and drawing the Scene
 * held in stage. Score, per-level flags and times live in a 32-byte RecordBuffer, which
 * loadSaveData must open before any menu reads it.
 */
package com.obvilio.actor;

import audio.MidiPlayerBase;
import com.obvilio.engine.AudioSystem;
import com.obvilio.engine.BitmapFont;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.GameEngine;
import com.obvilio.util.ByteReader;
import com.obvilio.util.RecordBuffer;
import com.obvilio.util.TextRenderer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The int state picks which branch of render runs. previousState records where the sound and text
 * screens return to: 2 for the main menu, 3 for the in-game menu, and anything else (such as the
 * initial 0) for the splash screen.
 */
public final class GameScreen {
    /**
     * Upper bound for selectedIndex in the in-game menu: with 4, the index stays in 0..3, one row
     * per entry of subMenuIconIds.
     */
    private int menuSize = 4;
    private int selectedIndex;
    /**
     * Checked before levelIndex is incremented after a cleared level.
     */
    private int maxLevel = 7;
    /**
     * Current level. It indexes save bytes 1+levelIndex (unlock flag) and 14+levelIndex (time), as
     * well as getRequiredScore and levelIconIndex.
     */
    private int levelIndex;
    /**
     * Set at load step 18 and cleared only at boot step 0. After the first level load, later loads
     * therefore take the same-level or swap branches of state 4.
     */
    private boolean loaded;
    /**
     * Highlighted main menu row, clamped to 0..5 by the six entries of menuIconIds.
     */
    private int cursor;
    private String message;
    /**
     * Index of the first text line shown. Paging in states 10 and 11 advances it by textParams[1].
     */
    private int messageOffset;
    private int previousState;
    public int state;
    private int tickCount;
    private GameEngine engine;
    private Scene stage;
    private RecordBuffer saveData;
    /**
     * Type code that state 23 waits for; matchKey compares it with each polled key.
     */
    private int pendingValue;
    /**
     * State 15 uses entries 0 and 1 as the two soft-key captions.
     */
    private static final String[] texts = new String[] {
        "\u662f", "\u5426", "\u7ee7\u7eed", "\u8fd4\u56de", "\u6253\u5f00\u58f0\u97f3\uff1f", 
        "\u6e05\u9664\u5b58\u6863\uff1f"
    };
    /**
     * Static, so it is shared across instances. It moves in steps of 20 between 0 and 100, and at
     * 0 the music is not restarted.
     */
    private static int soundVolume = 60;
    private MidiPlayerBase sound;
    private BitmapFont levelIcons;
    /**
     * Static, and each readText call overwrites it, so it always describes the last loaded
     * message. [0] is compared with [1], the line count per page. [2] and [3] are the left and top
     * position, masked to 0..255. [4] is the extra gap between lines.
     */
    private static int[] textParams = new int[5];
    private Image background;
    private BitmapFont uiSprites;
    private BitmapFont buttonSprites;
    private BitmapFont iconSprites;
    /**
     * X of the highlighted main menu button. loadResources and cursor moves reset it to the
     * resting column, so the button slides left again.
     */
    private int cursorX;
    /**
     * Shared by the bobbing arrows of the main menu, in-game menu and level info screen.
     */
    private int animTick;
    /**
     * Icon frame for each of the six main menu rows, indexed by cursor.
     */
    private static final byte menuIconIds[] = {
        0, 1, 2, 3, 4, 5
    };
    /**
     * buttonSprites frames for the four in-game menu rows. Row 0 resumes, 1 opens sound settings,
     * 2 shows text 19 and 3 returns to the main menu.
     */
    private static final byte subMenuIconIds[] = {
        2, 3, 1, 0
    };
    public int timeLeft;
    int score;
    public int nextPhase;
    /**
     * The result screen opens the cut scene only when this equals exactly 60 and the last level
     * was cleared.
     */
    public int bonusCount;
    /**
     * Five map slots, read together with levelY: three on the row at y 60 and two on the row at y
     * 120.
     */
    private static final int levelX[] = {
        55, 105, 155, 80, 130
    };
    private static final int levelY[] = {
        60, 60, 60, 120, 120
    };
    /**
     * Map slot 0..4 chosen in drawLevelMap. Its levelTypes entry decides the unlock rule and the
     * room passed to changeRoom.
     */
    private int selectedLevel;
    /**
     * Icon frame per map slot, also used as the room type. Value 5 (slot 1) marks levels that
     * unlock through save flags instead of score.
     */
    private static byte levelTypes[] = {
        0, 5, 3, 1, 4
    };
    /**
     * fadeTick counts frames in state 25, and fadeStep is the progress value sent to Scene every
     * 10 frames.
     */
    private int fadeTick;
    private int fadeStep;
    private Image splashImage;
    private int splashTick;
    /**
     * Stays 0 until initLevelMap sets it to 7. It caps level browsing and marks the last level on
     * the result screen.
     */
    private int maxLevelIndex;
    /**
     * Frame in levelIcons for each levelIndex 0..7.
     */
    private static final int levelIconIndex[] = {
        7, 4, 6, 5, 3, 1, 2, 0
    };
    private FrameAnimator actorA;
    private FrameAnimator actorB;
    private FrameAnimator actorC;
    /**
     * Shared position for whichever of the three animators the cut scene draws in a given frame.
     */
    private int actorX;
    private int actorY;
    private int actorTick;

    /**
     * Starts in state 0, so render only forwards to engine.paintScene until onEnter begins the
     * boot sequence.
     */
    public GameScreen(GameEngine engine) {
        fadeStep = 5;
        selectedLevel = 0;
        bonusCount = 0;
        timeLeft = 0;
        score = 0;
        
        this.engine = engine;
        state = 0;
    }

    public final GameEngine getEngine() {
        return engine;
    }

    public final Scene getStage() {
        return stage;
    }

    /**
     * The background is re-read on every call because resetGame drops it. The three sprite sheets
     * are loaded once and kept.
     */
    private void loadResources() {
        background = ByteReader.readImage("/res/opng.bin", 1);
        if (uiSprites == null)
            uiSprites = BitmapFont.load(50, 2);
        if (buttonSprites == null)
            buttonSprites = BitmapFont.load(51, 1);
        if (iconSprites == null)
            iconSprites = BitmapFont.load(53, 2);
        // Resting column of the highlighted main menu button; state 2 slides it left from here.
        cursorX = 240 - buttonSprites.getWidth(4) - 30;
    }

    private void drawLeftKey(Graphics g) {
        // Places frame 5 at x 2 with its bottom edge at y 318.
        buttonSprites.draw(g, 2, 318 - buttonSprites.getHeight(5), 5);
    }

    private void drawRightKey(Graphics g) {
        // Right-aligns frame 8 with a 2 px margin, bottom edge at y 318.
        buttonSprites.draw(g, 240 - buttonSprites.getWidth(8) - 2, 318 - buttonSprites.getHeight(8), 8);
    }

    private void drawNavButton(Graphics g, int x, int y) {
        // Draws frame 6 in the same bottom-left spot as drawLeftKey.
        buttonSprites.draw(g, 2, 318 - buttonSprites.getHeight(6), 6);
    }

    private final void drawTopBar(Graphics g) {
        // Frame 13 sits at the top. Frames 14 and 10 go side by side just below it, and frame 27
        // is right-aligned 5 px from the screen edge.
        int rightX = 61 + uiSprites.getWidth(14);
        int titleY = 1 + uiSprites.getHeight(13);
        uiSprites.draw(g, 28, 1, 13);
        uiSprites.draw(g, 61, titleY + 1, 14);
        uiSprites.draw(g, rightX, titleY + 1, 10);
        uiSprites.draw(g, 240 - uiSprites.getWidth(27) - 5, 1, 27);
    }

    private void drawBackground(Graphics g) {
        if (background != null)
            g.drawImage(background, 0, 0, 0);
        // drawButton leaves the clip set to the panel, so the clip is reset to the full 240x320
        // screen before returning.
        drawButton(g, 10, 20, 220, 275, 12);
        if (uiSprites != null)
            uiSprites.draw(g, 5, 15, 11);
        g.setClip(0, 0, 240, 320);
    }

    private static final void playBeep() {
        try {
            // Plays tone 90 for 200 ms at the current volume. A MediaException is only printed.
            Manager.playTone(90, 200, soundVolume);
            return;
        }
        catch(MediaException e) {
            e.printStackTrace();
        }
    }

    private static void drawProgressBar(Graphics g, int x, int y, int cur, int max, int barWidth, int outerHeight, int barY) {
        // max is raised to at least 1 so the division cannot be by zero, and cur is capped so the
        // fill never exceeds the track.
        if(max <= 0)
            max = 1;
        if(cur > max)
            cur = max;
        // Maps cur onto a 160 px track. For example, load step 10 of 20 gives 10*160/20 = 80 px of
        // fill.
        int progress = cur * 160 / max;
        g.setColor(16726432);
        g.drawLine(40, 190, 199, 190);
        g.drawLine(40, 193, 199, 193);
        g.drawLine(39, 191, 39, 192);
        g.drawLine(200, 191, 200, 192);
        g.setColor(65280);
        g.fillRect(40, 191, progress, 2);
    }

    public final void loadText(String file, int index) {
        // Replaces both message and the shared textParams, and restarts at the first line.
        message = ByteReader.readText(file, index, textParams);
        messageOffset = 0;
    }

    private static final boolean drawTextBox(Graphics g, String text, int start) {
        g.setColor(16725401);
        // Draws text only, with no frame. The boolean from TextRenderer.drawText decides in states
        // 10 and 11 whether paging wraps back to the start.
        return TextRenderer.drawText(g, text, start, textParams[1], textParams[2] & 0xff, textParams[3] & 0xff, textParams[4], 20);
    }

    private final boolean drawDialog(Graphics g, String text, int start) {
        int left = textParams[2] & 0xff;
        int top = textParams[3] & 0xff;
        int lines = textParams[1];
        // Line pitch is the font height plus the gap from textParams[4].
        int height = textParams[4] + g.getFont().getHeight();
        // The box reaches 10 px past the text on every side and is centred horizontally. For
        // example, with left 30 it starts at x 20 and is 240-60+20 = 200 px wide.
        drawButton(g, left - 10, top - 10, 240 - (left << 1) + 20, lines * height + 20 - textParams[4], 6);
        g.setClip(0, 0, 240, 320);
        g.setColor(16725401);
        return TextRenderer.drawText(g, text, start, lines, left, top, height, 20);
    }

    private void resetGame() {
        // Dropping the background means any screen that draws it afterwards must call
        // loadResources first.
        background = null;
        state = 4;
        Scene.loadStep = 0;
        nextPhase = 1;
    }

    public final void onResume() {
        // Acts only during play: startGame switches state 5 to 3, so the in-game menu is showing
        // after a resume.
        if(state == 5)
            startGame();
    }

    public final void onEnter() {
        state = 1;
        Scene.loadStep = 0;
    }

    public final void loadSaveData() {
        // Opens the 32-byte record that every menu reads through saveData; this must happen before
        // any of those states render.
        saveData = RecordBuffer.open("SUPERRUN_V1.0", 32);
    }

    public final void render(Graphics g) {
        // Counts render calls.
        tickCount++;
        try {
            // Each branch returns after its frame. Any exception is caught after the switch, so
            // the frame just ends and state keeps its value.
            switch(state) {
            case 0: // '\0'
                engine.paintScene(g);
                return;

            case 1: { // '\001'
                // initial loading screen
                switch(Scene.loadStep) {
                case 0: // '\0'
                    // Step 0 clears input and resets level progress, including loaded, before any
                    // resources are read.
                    engine.clearKeys();
                    levelIndex = 0;
                    loaded = false;
                    cursor = 0;
                    Scene.loadStep++;
                    break;

                case 15: // '\017'
                    // The sprite sheets must exist before step 20 hands over to the sound screen,
                    // which draws with uiSprites.
                    loadResources();
                    Scene.loadStep++;
                    break;

                case 20: // '\024'
                    sound = MidiPlayerBase.create(1, "/res/sound.bin", 2);
                    // previousState is still 0 here, so leaving the sound screen falls through to
                    // splash state 26.
                    state = 14;
                    AudioSystem.stopAll();
                    AudioSystem.stopAll();
                    break;

                default:
                    // This code advances the counter itself only at steps 0 and 15; all other
                    // steps are passed to Scene.loadResources.
                    Scene.loadResources();
                    break;
                }
                TextRenderer.clearRect(g, 0, 0, 240, 320, 0);
                g.setColor(16726432);
                g.drawString("\u52A0\u8F7D\u6570\u636E\u4E2D", 120, 160, 17);
                drawProgressBar(g, 0, 0, Scene.loadStep, 20, 160, 2, 0);
                return;
            }

            case 2: { // main menu
                // Resting column of unselected rows; the highlighted row slides left from it.
                int realx = 240 - buttonSprites.getWidth(4) - 30;
                int x2 = cursorX;
                int menu_y = buttonSprites.getHeight(4) + 1;
                // Each frame moves cursorX left by a third of the distance from the column to x
                // 30, stopping once another step would pass x 60. For example, with a 100 px
                // sprite the column is 110 and the step is 26, so the button moves 110 to 84 and
                // stops there.
                int speedx = (realx - 30) / 3;
                int itemCount = menuIconIds.length;
                if (cursorX >= speedx + 60) {
                    cursorX -= speedx;
                    if (cursorX < 60)
                        cursorX = 60;
                }
                g.drawImage(background, 0, 0, 0);
                drawTopBar(g);
                // The arrow sits 8 px above the top of the selected row, which starts at y 100.
                int y2 = 92 + cursor * menu_y;
                // Subtraction binds before the shift, so the offset is (centerOffset - 4) * 2.
                int animoffset = TextRenderer.centerOffset(animTick, 4, 16) - 4 << 1;
                animTick++;
                for(int idx = 0; idx < itemCount; idx++)
                    if(idx == cursor) {
                        buttonSprites.draw(g, x2, 100 + idx * menu_y, 4);
                        uiSprites.draw(g, x2 + 20, 100 + idx * menu_y + 7, menuIconIds[idx]);
                    } else {
                        buttonSprites.draw(g, realx, 100 + idx * menu_y, 4);
                        uiSprites.draw(g, realx + 20, 100 + idx * menu_y + 7, menuIconIds[idx]);
                    }

                uiSprites.draw(g, 7, y2 + animoffset, 11);
                drawLeftKey(g);
                int key2 = engine.pollKey();
                // Key 4 moves to the previous row and key 8 to the next. When the row actually
                // changes, cursorX resets so the new highlight slides in; at either end the cursor
                // clamps without restarting the slide.
                if(key2 == 4) {
                    cursor--;
                    if(cursor < 0)
                        cursor = 0;
                    else
                        cursorX = 240 - buttonSprites.getWidth(4) - 30;
                } else if(key2 == 8) {
                    cursor++;
                    if(cursor >= itemCount)
                        cursor = itemCount - 1;
                    else
                        cursorX = 240 - buttonSprites.getWidth(4) - 30;
                } else if(key2 == 16 || key2 == 65536) {
                    switch(cursor) {
                    case 0: // '\0'
                        // A score of zero at save offset 10 means no game was started, so the
                        // intro text (entry 15) is shown directly. Otherwise state 15 asks before
                        // clearing the save.
                        if(saveData.readInt(10, 4) == 0) {
                            state = 17;
                            loadText("/res/h.bin", 15);
                        } else {
                            state = 15;
                        }
                        break;

                    case 1: // '\001'
                        if(saveData.readInt(10, 4) != 0) {
                            score = saveData.readInt(10, 4);
                            // initLevelMap sets state 16, but the next line replaces it with 35.
                            // Continuing therefore lands on the level map, with levelIcons and
                            // maxLevelIndex prepared.
                            initLevelMap();
                            state = 35;
                            loadText("/res/h.bin", selectedLevel + 1);
                            if(saveData.readInt(2, 1) != 0) {
                            }
                            break;
                        }
                        state = 30;
                        break;

                    case 2: // '\002'
                        // Remembering state 2 makes the sound screen return to this menu.
                        previousState = state;
                        state = 14;
                        AudioSystem.stopAll();
                        AudioSystem.stopAll();
                        sound.stop2();
                        break;

                    case 3: // '\003'
                        message = ByteReader.readText("/res/h.bin", 19, textParams);
                        messageOffset = 0;
                        previousState = state;
                        state = 10;
                        break;

                    case 4: // '\004'
                        previousState = state;
                        message = ByteReader.readText("/res/h.bin", 20, textParams);
                        messageOffset = 0;
                        state = 11;
                        break;

                    case 5: // '\005'
                        // Writes the save, stops the music and then calls engine.input.reset().
                        saveData.save();
                        sound.stop2();
                        engine.input.reset();
                        break;
                    }
                }
                // Input is cleared after every menu frame, so one press triggers at most one
                // action.
                engine.clearKeys();
                engine.flush();
                return;
            }

            case 3: { // in-game menu drawn over the stage
                int restX = 240 - buttonSprites.getWidth(4) - 30;
                int selectedX = cursorX;
                // Rows are spaced 3 px wider than the sprite, versus 1 px in the main menu.
                int rowHeight = buttonSprites.getHeight(4) + 3;
                int itemCount = subMenuIconIds.length;
                int arrowY = 92 + selectedIndex * rowHeight;
                int animOffset = TextRenderer.centerOffset(animTick, 4, 16) - 4 << 1;
                animTick++;
                stage.draw(g);
                for(int idx = 0; idx < itemCount; idx++)
                    if(idx == selectedIndex) {
                        buttonSprites.draw(g, selectedX, 100 + idx * rowHeight, 4);
                        buttonSprites.draw(g, selectedX + 25, 100 + idx * rowHeight + 7, subMenuIconIds[idx]);
                    } else {
                        buttonSprites.draw(g, restX, 100 + idx * rowHeight, 4);
                        buttonSprites.draw(g, restX + 25, 100 + idx * rowHeight + 7, subMenuIconIds[idx]);
                    }
                if(uiSprites != null)
                    uiSprites.draw(g, 7, arrowY + animOffset, 11);
                drawLeftKey(g);
                drawRightKey(g);
                int key = engine.pollKey();
                if(key == 4) {
                    if(selectedIndex > 0)
                        selectedIndex--;
                } else if(key == 8) {
                    // Keeps selectedIndex within the four rows.
                    if(selectedIndex < menuSize - 1)
                        selectedIndex++;
                } else if(key == 16 || key == 65536) {
                    switch(selectedIndex) {
                    case 0: // '\0'
                        // The music restarts only if the volume is above 0 and it is not already
                        // playing.
                        state = 5;
                        if(soundVolume > 0 && !sound.isPlaying())
                            sound.play(0, 10000);
                        break;

                    case 1: // '\001'
                        previousState = state;
                        state = 14;
                        AudioSystem.stopAll();
                        AudioSystem.stopAll();
                        sound.stop2();
                        break;

                    case 2: // '\002'
                        previousState = state;
                        state = 10;
                        loadText("/res/h.bin", 19);
                        cursor = 0;
                        break;

                    case 3: // '\003'
                        state = 2;
                        // resetGame dropped the background, and state 2 draws it without a null
                        // check, so it is reloaded here.
                        loadResources();
                        cursor = 0;
                        break;
                    }
                } else
                if(key == getFireKeyCode()) {
                    state = 5;
                    if(soundVolume > 0 && !sound.isPlaying())
                        sound.play(0, 10000);
                }
                engine.flush();
                return;
            }

            // Level loading advances one Scene.loadStep per frame, out of 20. Stages 15, 18, 19
            // and 20 are handled before the branches below, so every path ends with reset, the
            // loaded flag, one idle frame and then play.
            case 4: { // level loading screen
                // Captured before the steps run so each branch compares against the level being
                // loaded.
                int oldLevel = levelIndex;
                try {
                    switch(Scene.loadStep) {
                    case 18: // '\022'
                        loaded = true;
                        engine.flush();
                        Scene.loadStep++;
                        break;

                    case 15: // '\017'
                        // After resetting the stage, the counter jumps straight to 18.
                        stage.reset();
                        Scene.loadStep = 18;
                        break;

                    case 19: // '\023'
                        Scene.loadStep++;
                        break;

                    case 20: // '\024'
                        state = 5;
                        break;

                    default:
                        // First load ever: every step except 14 builds the stage through
                        // Scene.loadScene, and step 14 moves on to 15.
                        if(!loaded) {
                            switch(Scene.loadStep) {
                            case 14: // '\016'
                                Scene.loadStep++;
                                break;

                            default:
                                stage = Scene.loadScene(this, oldLevel);
                                break;
                            }
                        } else if(Scene.levelId == oldLevel) {
                            switch(Scene.loadStep) {
                            case 0: // '\0'
                                stage.clearCamera();
                                stage.changeRoom(getSelectedLevelType());
                                break;
                            }
                            Scene.loadStep++;
                        } else {
                            // Changing level swaps the scene: step 0 prepares the canvas, step 1
                            // releases the old stage, step 14 finishes the canvas, and other steps
                            // call loadScene.
                            switch(Scene.loadStep) {
                            case 14: // '\016'
                                GameCanvas.afterSceneReload();
                                Scene.loadStep++;
                                System.out.println((new StringBuffer()).append("_loadProcess : ").append(Scene.loadStep).toString());
                                break;

                            case 1: // '\001'
                                stage.release();
                                Scene.loadStep++;
                                break;

                            case 0: // '\0'
                                GameCanvas.beforeSceneReload();
                                Scene.loadStep++;
                                break;

                            default:
                                stage = Scene.loadScene(this, oldLevel);
                                break;
                            }
                        }
                        break;
                    }
                } catch(Exception exception) {
                    // A failing step is printed, and the progress screen below is still drawn for
                    // this frame.
                    exception.printStackTrace();
                }
                TextRenderer.clearRect(g, 0, 0, 240, 320, 0);
                g.setColor(16726432);
                g.drawString("\u52A0\u8F7D\u6570\u636E\u4E2D", 120, 160, 17);
                drawProgressBar(g, 0, 0, Scene.loadStep, 20, 160, 2, 0);
                return;
            }

            case 5:
                stage.update();
                stage.draw(g);
                return;

            case 6: // '\006'
                return;

            case 7: // '\007'
                return;

            // Key 65536 retries by resetting the stage and going through state 31 back to play.
            // Key 131072 returns to the level map with fresh resources.
            case 8: { // '\b'
                stage.draw(g);
                drawDialog(g, message, messageOffset);
                drawNavButton(g, 6, 0);
                drawRightKey(g);
                int keyState;
                if((keyState = engine.pollKey()) == 65536) {
                    stage.clearCamera();
                    stage.reset();
                    state = 31;
                } else
                if(keyState == 131072){
                    enterLevelScreen();
                    loadResources();
                }
                engine.flush();
                return;
            }

            case 9: { // '\t'
                // This state runs the player's finish sequence only; no key is read here.
                Player2 player;
                (player = (Player2)stage.getPlayer()).update();
                player.updateFinish();
                stage.draw(g);
                return;
            }

            case 10: // '\n'
            case 11: { // '\013'
                drawBackground(g);
                boolean finished = drawTextBox(g, message, messageOffset);
                // The paging hint appears only when the message has more lines than fit on one
                // page.
                if(textParams[0] > textParams[1])
                    drawNavButton(g, 6, 0);
                drawRightKey(g);
                int keyState;
                // Each key 65536 press shows the next page. When drawText reports the end, the
                // offset wraps to the first line.
                if((keyState = engine.pollKey()) == 65536) {
                    if(finished)
                        messageOffset = 0;
                    else
                        messageOffset += textParams[1];
                } else
                if(keyState == 131072) {
                    // Returns to the in-game menu if it opened this screen; otherwise goes to the
                    // main menu.
                    if(previousState == 3)
                        state = 3;
                    else
                        state = 2;
                    messageOffset = 0;
                    message = null;
                }
                engine.flush();
                return;
            }

            case 12: // '\f'
                return;

            case 13: { // level result
                stage.draw(g);
                drawBackground(g);
                g.setColor(16725401);
                g.drawString("\u8BC4\u4EF7", 120, 40, 17);
                g.drawString((new StringBuffer()).append("\u5269\u4F59\u65F6\u95F4\uFF1A").append(timeLeft).append("\u79D2").toString(), 50, 70, 20);
                g.drawString((new StringBuffer()).append("\u83B7\u5F97\u79EF\u5206\uFF1A").append(timeLeft).toString(), 50, 100, 0);
                // Grades by seconds left: 20 or more, 10 to 19, or under 10.
                if(timeLeft >= 20) {
                    g.drawString("\u592A\u5FEB\u4E86\uFF0C\u60A8\u7684\u901F", 50, 160, 20);
                    g.drawString("\u5EA6\u771F\u662F\u8D85\u4E4E\u60F3\u50CF\uFF01", 50, 180, 20);
                } else
                if(timeLeft >= 10) {
                    g.drawString("\u60A8\u8FD8\u53EF\u4EE5\u66F4\u5FEB\u7684\uFF0C", 50, 160, 20);
                    g.drawString("\u518D\u52A0\u628A\u52B2\u5427\uFF01", 50, 180, 20);
                } else {
                    g.drawString("\u597D\u9669\uFF01\u5DEE\u4E00\u70B9\u513F", 50, 160, 20);
                    g.drawString("\u5C31\u88AB\u6DD8\u6C70\u4E86\u3002", 50, 180, 20);
                }
                drawLeftKey(g);
                int keyState = engine.pollKey();
                engine.flush();
                // Waits on this screen until key 16 or 65536.
                if(keyState != 16 && keyState != 65536)
                    return;
                // Three outcomes: the last level with bonusCount 60 opens cut scene 34, the last
                // level otherwise shows text 16 in state 36, and any other level moves on to the
                // map.
                if(levelIndex == maxLevelIndex && bonusCount == 60) {
                    actorA = FrameAnimator.create(GameCanvas.load(0, 2));
                    actorC = FrameAnimator.create(GameCanvas.load(60, 2));
                    actorB = FrameAnimator.create(GameCanvas.load(34, 2));
                    actorTick = 0;
                    actorX = 35;
                    actorY = 213;
                    actorA.setFrame(2);
                    actorC.setFrame(6);
                    actorB.setFrame(0);
                    loadResources();
                    // Marks save byte 2, then resets levelIndex to the first level.
                    saveData.writeInt(2, 1, 1);
                    levelIndex = 0;
                    state = 34;
                } else
                if(levelIndex == maxLevelIndex) {
                    saveData.writeInt(1, 1, 1);
                    levelIndex = 0;
                    state = 36;
                    loadText("/res/h.bin", 16);
                } else {
                    // Writes the unlock flag for the next level before levelIndex increments. For
                    // example, clearing level 2 writes byte 4, which is read as 1+levelIndex once
                    // levelIndex becomes 3.
                    if(levelTypes[selectedLevel] == 5)
                        saveData.writeInt(1 + levelIndex + 1, 1, 1);
                    if(levelIndex < maxLevel)
                        levelIndex++;
                    enterLevelScreen();
                }
                // Runs for all three outcomes. levelIndex has already changed by now, so after
                // clearing level 2 the time is written at byte 14+3 = 17.
                loadResources();
                saveData.writeInt(10, 4, score);
                saveData.writeInt(14 + levelIndex, 1, timeLeft);
                saveData.save();
                return;
            }

            case 14: { // sound settings
                boolean done = false;
                drawBackground(g);
                g.setClip(0, 0, 240, 320);
                g.setColor(16726432);
                g.drawString("\u58F0\u97F3\u8BBE\u7F6E", 120, 106, 17);
                g.drawString("\u5DE6\u53F3\u952E\u8C03\u8282\u58F0\u97F3\u5927\u5C0F", 120, 180, 17);
                g.drawString("\u5C0F", 40, 155, 17);
                g.drawString("\u5927", 200, 155, 17);
                // The track is 120 px from x 60, with a cap sprite at each end and middle tiles
                // between them.
                int trackWidth = 120;
                int volume = soundVolume;
                int tileWidth = uiSprites.getWidth(24);
                int capWidth = uiSprites.getWidth(23);
                // Rounds up so the tiles cover the gap. For example, caps 6 px wide and tiles 10
                // px wide give (120-12+9)/10 = 11 tiles.
                int tileCount = (trackWidth - (capWidth << 1) + tileWidth - 1) / tileWidth;
                // Scales volume onto a 114 px bar: 60 gives 6840/100 = 68 px.
                int width = (volume * 114) / 100;
                uiSprites.draw(g, 60, 160, 23);
                // Frame 23, the same cap as on the left, with the 0x80000000 bit set, matching the
                // flag drawButton uses on right-hand pieces.
                uiSprites.draw(g, 180, 160, -2147483625);
                for(int idx = 0; idx < tileCount; idx++)
                    uiSprites.draw(g, 60 + capWidth + idx * tileWidth, 160, 24);

                g.setClip(0, 0, 240, 320);
                g.setColor(16574614);
                g.fillRect(63, 163, 114, 3);
                g.setColor(16725401);
                g.fillRect(63, 163, width, 3);
                drawLeftKey(g);
                int keyState;
                // Key 65536 always closes the screen; key 131072 closes it only when it was opened
                // from the in-game menu.
                if((keyState = engine.pollKey()) == 65536 || keyState == 131072 && previousState == 3)
                    done = true;
                switch(keyState) {
                case 1: // '\001'
                    // Key 1 lowers by 20 and beeps only if the result is still above 0. At 0 it
                    // stays at 0.
                    if(soundVolume > 0)
                        soundVolume -= 20;
                    if(soundVolume > 0)
                        GameScreen.playBeep();
                    break;

                case 2: // '\002'
                    // Key 2 raises by 20 up to 100 and beeps even when already at 100.
                    if(soundVolume < 100)
                        soundVolume += 20;
                    GameScreen.playBeep();
                    break;
                }
                engine.flush();
                if(done) {
                    // The new volume is applied on exit. The music restarts only if the volume is
                    // above 0.
                    sound.setVolume(soundVolume);
                    if(soundVolume > 0)
                        sound.play(0, 10000);
                    if(previousState == 2)
                        state = 2;
                    else
                    if(previousState == 3)
                        state = 3;
                    else {
                        state = 26;
                        // Frame 0 of the same image file as the menu background, shown as the
                        // splash.
                        splashImage = ByteReader.readImage("/res/opng.bin", 0);
                        splashTick = 0;
                    }
                    AudioSystem.stopAll();
                }
                return;
            }

            case 15: { // confirm that a new game clears the save
                String yesLabel = texts[0];
                String noLabel = texts[1];
                TextRenderer.clearRect(g, 0, 0, 240, 320, 0);
                // White captions are anchored 36 (bottom-left) and 40 (bottom-right) at the
                // screen's bottom corners.
                g.setColor(16777215);
                if(yesLabel != null)
                    g.drawString(yesLabel, 3, 318, 36);
                if(noLabel != null)
                    g.drawString(noLabel, 237, 318, 40);
                drawBackground(g);
                drawLeftKey(g);
                drawRightKey(g);
                g.setClip(0, 0, 240, 320);
                g.setColor(16725392);
                g.drawString("\u65B0\u7684\u6E38\u620F\u4F1A\u6E05\u9664", 120, 140, 17);
                g.drawString("\u5B58\u6863\uFF0C\u662F\u5426\u7EE7\u7EED\uFF1F", 120, 160, 17);
                int ks;
                if((ks = engine.pollKey()) == 65536) {
                    // Zeroes all 32 bytes of the save, then resets score and shows the intro text.
                    saveData.writeInt(0, 32, 0);
                    saveData.save();
                    score = 0;
                    state = 17;
                    loadText("/res/h.bin", 15);
                } else
                if(ks == 131072)
                    state = 2;
                engine.flush();
                return;
            }

            case 16: { // level selection
                drawLevelInfo(g);
                int keyState;
                if((keyState = engine.pollKey()) == 16 || keyState == 65536) {
                    // Unlock flag for the current level, read from save byte 1+levelIndex.
                    int progress = saveData.readInt(1 + levelIndex, 1);
                    // The rule follows the map slot, not the level: slot type 5 needs the flag
                    // set, other slots need the stored score at or above the level's threshold.
                    // Without enough score, popup state 33 opens.
                    if(levelTypes[selectedLevel] == 5) {
                        if(progress != 0)
                            resetGame();
                    } else
                    if(saveData.readInt(10, 4) >= GameScreen.getRequiredScore(levelIndex))
                        resetGame();
                    else
                        state = 33;
                } else
                if(keyState == 131072) {
                    state = 35;
                    loadText("/res/h.bin", selectedLevel + 1);
                } else {
                    switch(keyState) {
                    // Keys 1 and 2 browse levels within 0..maxLevelIndex.
                    case 1: // '\001'
                        if(levelIndex > 0)
                            levelIndex--;
                        break;

                    case 2: // '\002'
                        if(levelIndex < maxLevelIndex)
                            levelIndex++;
                        break;
                    }
                }
                engine.flush();
                engine.clearKeys();
                return;
            }

            case 17: { // '\021'
                drawBackground(g);
                drawLeftKey(g);
                drawRightKey(g);
                g.setClip(0, 0, 240, 320);
                drawTextBox(g, message, messageOffset);
                int ks1;
                // Key 65536 goes on to the level map with the current slot's text; key 131072 goes
                // back to the main menu.
                if((ks1 = engine.pollKey()) == 65536) {
                    state = 35;
                    loadText("/res/h.bin", selectedLevel + 1);
                } else
                if(ks1 == 131072)
                    state = 2;
                engine.flush();
                return;
            }

            case 23: { // '\027'
                stage.draw(g);
                drawDialog(g, message, messageOffset);
                // Play resumes only when the polled key maps to pendingValue. Any other key leaves
                // the prompt up.
                boolean matched = GameScreen.matchKey(pendingValue, engine.pollKey());
                if(matched) {
                    state = 5;
                    messageOffset = 0;
                    message = null;
                }
                return;
            }

            case 24: { // '\030'
                stage.draw(g);
                g.setClip(0, 0, 240, 320);
                if(message != null)
                    drawDialog(g, message, messageOffset);
                else {
                    g.setColor(0);
                    g.drawString("\u63095\u952E\u5F00\u59CB\u6E38\u620F", 120, 160, 17);
                }
                int ks;
                // Key 16 starts the countdown with progress 4.
                if((ks = engine.pollKey()) == 16) {
                    state = 25;
                    fadeStep = 4;
                    Scene.setLoadProgress(fadeStep);
                    fadeTick = 0;
                    engine.flush();
                }
                return;
            }

            case 25: { // '\031'
                stage.draw(g);
                Scene.drawLoadingAt(g, 120, 160);
                fadeTick++;
                // Progress rises every 10 frames: 5 at frame 10, 6 at 20, 7 at 30, 8 at 40. Play
                // starts at frame 43, the first frame with remainder 3 after progress reaches 8.
                if(fadeTick % 10 == 0)
                    Scene.setLoadProgress(++fadeStep);
                if(fadeTick % 10 == 3 && fadeStep == 8) {
                    state = 5;
                    Player2 player;
                    (player = (Player2)stage.getPlayer()).prepareLanding();
                    engine.flush();
                    engine.clearKeys();
                }
                return;
            }

            case 26: { // '\032'
                g.setClip(0, 0, 240, 320);
                g.drawImage(splashImage, 0, 0, 0);
                drawTopBar(g);
                g.setClip(0, 0, 240, 320);
                g.setColor(16774656);
                // The prompt appears after 10 frames and then blinks two frames on, two frames
                // off.
                if(splashTick > 10 && splashTick % 4 < 2) {
                    String s = "\u6309\u4EFB\u610F\u952E\u7EE7\u7EED";
                    // outlined text
                    g.setColor(16726432);
                    g.drawString(s, 119, 220, 17);
                    g.drawString(s, 121, 220, 17);
                    g.drawString(s, 120, 219, 17);
                    g.drawString(s, 120, 221, 17);
                    g.setColor(15914363);
                    g.drawString(s, 120, 220, 17);
                }
                splashTick++;
                // Any key leaves the splash, and the image is dropped once the main menu takes
                // over.
                if(engine.pollKey() != 0) {
                    state = 2;
                    splashImage = null;
                    engine.clearKeys();
                    engine.flush();
                }
                return;
            }

            case 30: { // '\036'
                drawBackground(g);
                g.setColor(16725401);
                g.drawString("\u6CA1\u6709\u5B58\u6863!", 120, 160, 17);
                drawLeftKey(g);
                int keyState;
                // Key 16, 65536 or 131072 returns to the main menu.
                if((keyState = engine.pollKey()) == 16 || keyState == 65536 || keyState == 131072) {
                    state = 2;
                    engine.flush();
                }
                return;
            }

            case 31: // '\037'
                // Passes through one frame before play resumes, after state 8 has reset the stage.
                state = 5;
                return;

            case 32: { // ' '
                // This state runs the player's time-over sequence only; no key is read here.
                Player2 player;
                (player = (Player2)stage.getPlayer()).update();
                player.updateTimeOver();
                stage.draw(g);
                return;
            }

            case 33: { // '!'
                drawLevelInfo(g);
                drawButton(g, 60, 100, 120, 120, 6);
                // Text is clipped to the popup drawn over the level info.
                g.setClip(60, 100, 120, 120);
                g.setColor(16726272);
                g.drawString("\u60A8\u7684\u79EF\u5206\u4E0D\u591F", 120, 120, 17);
                int keyState;
                if((keyState = engine.pollKey()) == 65536) {
                    state = 16;
                    engine.flush();
                }
                return;
            }

            case 34: { // cut scene after the last level
                drawBackground(g);
                // Timeline in frames. 0 to 9: actorC walks 4 px per frame, from x 39 to 75. 10 to
                // 19: actorC stands. 20 to 24: actorB. 25 to 38: actorA frame 2. At 39 it switches
                // to frame 8. 40 to 54: it runs 8 px per frame up to x 195. From 55 the message
                // box stays.
                if(actorTick < 10) {
                    actorX += 4;
                    actorC.render(g, actorX, actorY);
                } else
                if(actorTick < 20)
                    actorC.render(g, actorX, actorY);
                else
                if(actorTick < 25)
                    actorB.render(g, actorX, actorY);
                else
                if(actorTick < 39)
                    actorA.render(g, actorX, actorY);
                else
                if(actorTick == 39) {
                    actorA.setFrame(8);
                    actorA.render(g, actorX, actorY);
                } else
                if(actorTick < 55) {
                    actorX += 8;
                    actorA.render(g, actorX, actorY);
                } else {
                    actorA.render(g, actorX, actorY);
                    int msx = 35;
                    int msy = 50;
                    int msw = 170;
                    int msh = 120;
                    drawButton(g, msx, msy, msw, msh, 6);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(16725401);
                    g.drawString("\u54E6\u8036!\u6062\u590D\u4EBA\u8EAB\u4E86,", 40, 60, 20);
                    g.drawString("\u543C\u543C!\u627E\u516C\u4E3B\u53BB!", 40, 80, 20);
                }
                actorTick++;
                drawLeftKey(g);
                int keyState;
                // Key 65536 skips to level selection at any point in the scene.
                if((keyState = engine.pollKey()) == 65536) {
                    state = 16;
                    message = null;
                    messageOffset = 0;
                    engine.flush();
                }
                return;
            }

            case 35: // '#'
                drawLevelMap(g);
                return;

            case 36: { // '$'
                drawBackground(g);
                drawTextBox(g, message, messageOffset);
                drawLeftKey(g);
                int keyState;
                if((keyState = engine.pollKey()) == 65536) {
                    // initLevelMap prepares the level data, and enterLevelScreen then replaces
                    // state 16 with the map.
                    initLevelMap();
                    enterLevelScreen();
                    engine.flush();
                }
                break;
            }

            case 20: // '\024'
                // Runs the stage exactly like state 5.
                stage.update();
                stage.draw(g);
                return;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private final void drawLevelMap(Graphics g) {
        drawBackground(g);
        int count = levelX.length;
        // Save byte 1 gates slot 1, and once it is nonzero every slot passes the selection check
        // below.
        int progress = saveData.readInt(1, 1);
        for(int idx = 0; idx < count; idx++) {
            if(selectedLevel == idx)
                drawButton(g, levelX[idx] - 10, levelY[idx] - 10, 49, 59, 6);
            else
                drawButton(g, levelX[idx] - 8, levelY[idx] - 8, 45, 55, 7);
            // Locked slots show frame 2 shifted 5 px right: slot 3 below 40 points, slot 4 below
            // 100, and slot 1 until save byte 1 is set.
            if(idx == 3 && score < 40 || idx == 4 && score < 100 || idx == 1 && progress == 0)
                iconSprites.draw(g, 5 + levelX[idx] - 1, levelY[idx], 2);
            else
                iconSprites.draw(g, levelX[idx] - 1, levelY[idx], levelTypes[idx]);
        }
        drawButton(g, 32, 170, 176, 100, 7);
        g.setClip(0, 0, 240, 320);
        g.setColor(16725401);
        // A locked slot shows its requirement instead of the loaded text.
        if(score < 40 && selectedLevel == 3 || score < 100 && selectedLevel == 4 || selectedLevel == 1 && progress == 0) {
            if(selectedLevel == 3) {
                g.drawString("\u96C5\u6674\uFF0C\u4F53\u529B\uFF1A16", 38, 180, 20);
                g.drawString("\u79EF\u5206\u8FBE\u523040\u65F6\u5F00\u542F", 38, 200, 20);
            } else
            if(selectedLevel == 1) {
                g.drawString("\u68A6\u5E7B\u738B\u5B50,\u4F53\u529B:\uFF1F", 38, 180, 20);
                g.drawString("\u901A\u5173\u540E\u624D\u80FD\u5F00\u542F", 38, 200, 20);
            } else
            if(selectedLevel == 4) {
                g.drawString("\u6881\u826F\uFF0C\u4F53\u529B20", 38, 180, 20);
                g.drawString("\u79EF\u5206\u8FBE\u5230100\u65F6\u5F00\u542F", 38, 200, 20);
            }
            g.drawString("\u4F60\u672A\u8FBE\u5230\u9009\u62E9\u6761\u4EF6", 38, 220, 20);
        } else {
            drawTextBox(g, message, messageOffset);
        }
        drawLeftKey(g);
        drawRightKey(g);
        int key;
        if((key = engine.pollKey()) == 65536) {
            // Choosing an allowed slot opens level selection; a locked slot ignores the key.
            if(selectedLevel == 0 || selectedLevel == 2 || selectedLevel == 4 && score >= 100 || selectedLevel == 3 && score >= 40 || progress > 0) {
                initLevelMap();
                message = null;
                messageOffset = 0;
            }
        } else
        if(key == 131072) {
            state = 2;
            message = null;
            messageOffset = 0;
        } else {
            switch(key) {
            // LEFT/RIGHT
            case 1: // '\001'
                if(selectedLevel > 0)
                    selectedLevel--;
                // The text reloads even when the index is already at 0 or 4.
                loadText("/res/h.bin", selectedLevel + 1);
                break;

            case 2: // '\002'
                if(selectedLevel < 4)
                    selectedLevel++;
                loadText("/res/h.bin", selectedLevel + 1);
                break;
            }
        }
        engine.flush();
    }

    private void enterLevelScreen() {
        // Shows the map with the text for the current slot, entry selectedLevel+1.
        state = 35;
        loadText("/res/h.bin", selectedLevel + 1);
    }

    public final void promptValue(int cur, int msgId) {
        // Pauses play until the key matching cur is pressed. For example, promptValue(6, id) waits
        // for key code 2.
        state = 23;
        loadText("/res/h.bin", msgId);
        pendingValue = cur;
    }

    public static final boolean matchKey(int type, int key) {
        boolean flag = false;
        // Maps each key code to one type: 1 to 4, 2 to 6, 4 to 2, 8 to 8, 16 to 5, 32 to 11, 42 to
        // 10, 128 to 0, 256 to 1, 1024 to 3, 8192 to 7, 32768 to 9. Any other key never matches.
        switch(key) {
        case 1: // '\001'
            if(type == 4)
                flag = true;
            break;

        case 2: // '\002'
            if(type == 6)
                flag = true;
            break;

        case 4: // '\004'
            if(type == 2)
                flag = true;
            break;

        case 8: // '\b'
            if(type == 8)
                flag = true;
            break;

        case 16: // '\020'
            if(type == 5)
                flag = true;
            break;

        case 32: // ' '
            if(type == 11)
                flag = true;
            break;

        case 42: // '*'
            if(type == 10)
                flag = true;
            break;

        case 128: 
            if(type == 0)
                flag = true;
            break;

        case 256: 
            if(type == 1)
                flag = true;
            break;

        case 1024: 
            if(type == 3)
                flag = true;
            break;

        case 8192: 
            if(type == 7)
                flag = true;
            break;

        case 32768: 
            if(type == 9)
                flag = true;
            break;

        default:
            break;
        }
        return flag;
    }

    /**
     * initialize the level map
     */
    private final void initLevelMap() {
        // Callers may replace state 16 right after this call; the continue and post-ending paths
        // both switch to the map.
        state = 16;
        maxLevelIndex = 7;
        levelIcons = BitmapFont.load(34, 2);
    }

    /**
     * Pauses a running game and opens the in-game menu.
     */
    public final void startGame() {
        if(state == 5) {
            // Only a running game is paused. clearKeys discards pending input before the menu
            // starts polling.
            state = 3;
            sound.stop2();
            engine.clearKeys();
        }
    }

    /**
     * Called on each jump; the handset vibrates briefly.
     */
    public final void shakeScreen() {
        // Display.getDisplay takes a MIDlet, so engine.input is the application's MIDlet; the
        // vibration lasts 50 ms.
        Display.getDisplay(engine.input).vibrate(50);
    }

    public final void refreshView() {
        engine.flush();
    }

    public static final int getFireKeyCode() {
        // The same code acts as back or cancel on most screens and as resume in the in-game menu.
        return 131072;
    }

    private final void drawButton(Graphics g, int x, int y, int width, int height, int buttonType) {
        // Without sprites, types 6 and 22, or 7 and 12, get a filled box with a 3 px border in one
        // of two colours. Other types only set the clip.
        if(uiSprites == null) {
            g.setClip(x, y, width, height);
            switch(buttonType) {
            case 6:
            case 22:
                g.setColor(15925162);
                g.fillRect(x, y, width, height);
                g.setColor(15914363);
                g.fillRect(x + 3, y + 3, width - 6, height - 6);
                break;

            case 7:
            case 12:
                g.setColor(15383392);
                g.fillRect(x, y, width, height);
                g.setColor(15914363);
                g.fillRect(x + 3, y + 3, width - 6, height - 6);
                return;

            default:
                break;
            }
            return;
        }
        int cornerWidth = uiSprites.getWidth(buttonType);
        int cornerHeight = uiSprites.getHeight(buttonType);
        // Clipping to the box keeps edge tiles and corners drawn at x+width and y+height inside
        // it.
        g.setClip(x, y, width, height);
        switch(buttonType) {
        case 6:
            drawPatch(g, x, y, width, height, cornerWidth, cornerHeight, 17, 18, 15914363);
            break;

        case 7:
            drawPatch(g, x, y, width, height, cornerWidth, cornerHeight, 19, 20, 15914363);
            break;

        case 12:
            drawPatch(g, x, y, width, height, cornerWidth, cornerHeight, 15, 16, 16574614);
            break;

        case 22:
            drawPatch(g, x, y, width, height, cornerWidth, cornerHeight, 25, 26, 15914363);
            break;

        default:
            break;
        }
        // The four corners use the same frame with flag bits 0x80000000 for the right side and
        // 0x40000000 for the bottom.
        uiSprites.draw(g, x, y, buttonType);
        uiSprites.draw(g, x + width, y, buttonType | 0x80000000);
        uiSprites.draw(g, x, y + height, buttonType | 0x40000000);
        uiSprites.draw(g, x + width, y + height, buttonType | 0x80000000 | 0x40000000);
    }

    private final void drawPatch(Graphics g, int x, int y, int width, int height, int cornerWidth, int cornerHeight, int topRow, int sideRow, int fillColor) {
        g.setColor(fillColor);
        // The interior is filled first so the tiles draw over its edges.
        g.fillRect(x + cornerWidth, y + cornerHeight, width - (cornerWidth << 1), height - (cornerHeight << 1));
        int rowHeight = uiSprites.getHeight(topRow);
        // Rounds up to cover the side. For example, height 100, corner 8 and tile 10 give
        // (84+9)/10 = 9 tiles, and the clip trims the overflow.
        int rowCount = (height - (cornerHeight << 1) + rowHeight - 1) / rowHeight;
        for(int y1 = 0; y1 < rowCount; y1++) {
            // The first frame is tiled down the left and right edges, with the 0x80000000 bit on
            // the right.
            uiSprites.draw(g, x, y + cornerHeight + y1 * rowHeight, topRow);
            uiSprites.draw(g, x + width, y + cornerHeight + y1 * rowHeight, topRow | 0x80000000);
        }
        
        // The second frame is tiled along the top and bottom edges, with the 0x40000000 bit on the
        // bottom.
        topRow = sideRow;
        int colWidth = uiSprites.getWidth(topRow);
        int colCount = (width - (cornerWidth << 1) + colWidth - 1) / colWidth;
        for(int x1 = 0; x1 < colCount; x1++) {
            uiSprites.draw(g, x + cornerWidth + x1 * colWidth, y, sideRow);
            uiSprites.draw(g, x + cornerWidth + x1 * colWidth, y + height, topRow | 0x40000000);
        }
    }

    public final int getSelectedLevelType() {
        return levelTypes[selectedLevel];
    }

    private final void drawLevelInfo(Graphics g) {
        drawBackground(g);
        
        drawButton(g, 50, 45, 100, 40, 6);
        g.setClip(0, 0, 240, 320);
        g.setColor(16725401);
        g.drawString((new StringBuffer()).append("\u7B2C ").append(levelIndex + 1).append(" \u5173").toString(), 100, 52, 17);
        // Unlock flag for this level. It matters only when the selected slot's type is 5.
        int success = saveData.readInt(1 + levelIndex, 1);
        g.setClip(0, 0, 240, 320);
        g.setColor(16725401);
        if(levelTypes[selectedLevel] != 5)
            g.drawString((new StringBuffer()).append("\u9700\u8981\u79EF\u5206").append(getRequiredScore(levelIndex)).append("\u624D\u80FD\u8FDB\u5165").toString(), 120, 198, 17);
        else
        if(success == 0) {
            g.drawString("\u60A8\u9700\u8981\u5B8C\u6210\u524D\u9762", 120, 198, 17);
            g.drawString("\u7684\u5173\u5361\u624D\u80FD\u8FDB\u5165", 120, 218, 17);
        } else {
            g.drawString("\u60A8\u53EF\u4EE5\u8FDB\u5165\u672C\u5173!", 120, 198, 17);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(16725401);
        g.drawString((new StringBuffer()).append("\u5F53\u524D\u79EF\u5206\uFF1A").append(score).toString(), 120, 248, 17);
        drawButton(g, 80, 95, 80, 80, 6);
        if(levelIcons != null)
            levelIcons.draw(g, 80, 95, levelIconIndex[levelIndex]);
        g.setClip(0, 0, 240, 320);
        g.setColor(16725401);
        // Same offset formula as the menus but over a smaller range: (centerOffset - 1) * 2.
        int arrowOffset = TextRenderer.centerOffset(animTick, 4, 4) - 1 << 1;
        animTick++;
        // Each arrow appears only when there is a level on that side. Frame 21 with the 0x80000000
        // bit points left.
        if(levelIndex > 0)
            uiSprites.draw(g, 60 + arrowOffset, 130, -2147483627);
        if(levelIndex < maxLevelIndex)
            uiSprites.draw(g, 180 - arrowOffset, 130, 21);
        drawLeftKey(g);
        drawRightKey(g);
    }

    private static int getRequiredScore(int index) {
        // Score needed per level: 0, 10, 40, 100, 150, 220, 320, 480 for indices 0 to 7, and 200
        // for any other index.
        switch(index) {
        case 0: // '\0'
            return 0;

        case 1: // '\001'
            return 10;

        case 2: // '\002'
            return 40;

        case 3: // '\003'
            return 100;

        case 4: // '\004'
            return 150;

        case 5: // '\005'
            return 220;

        case 6: // '\006'
            return 320;

        case 7: // '\007'
            return 480;
        }
        return 200;
    }

}
