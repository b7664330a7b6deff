/*
 * A single full-screen canvas runs the game's screen state machine: 0 shows the title screen, 1
 * ticks and paints the scene held in menu, 2 paints the game view, 3 paints the battle screens, 5
 * shows an error and 6 pauses. paint dispatches on state, and setState and the start methods
 * switch it. keyPressed turns raw keys into action codes in keyCode, and other classes poll that
 * field, with 0x10 meaning no key. A stage load runs prepareLoading once, then calls updateLoading
 * and drawLoading each frame until updateLoading returns true. create must run before getInstance
 * returns anything but null.
 */
package com.obvilio.battle;

import com.obvilio.data.GameData;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.Sprite2;
import com.obvilio.resource.GameUtil;
import com.obvilio.ui.ScreenManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    /**
     * Read by getStageName; an index above 8 throws ArrayIndexOutOfBoundsException.
     */
    private String[] stageNames = {
        "无名山道", "稻香村", "武当山小径", "武当山", "西蜀古道",
        "峨眉山", "昆仑山下", "光明顶", "光明顶后山"
    };
    /**
     * Stays null until step 1 of updateLoading succeeds, so states 1 and 3 need a finished load
     * first.
     */
    private static SceneManager menu;
    private static MenuScreen titleScreen;
    private static GameView gameScreen;
    private static ScreenManager battle;
    private static GameCanvas instance;
    /**
     * Set at the start of every paint, so getGraphics returns the Graphics from the most recent
     * frame.
     */
    private static Graphics currentGraphics;
    /**
     * Values set here are 0, 1, 2, 3, 5 and 6; hideNotify also tests 333.
     */
    public int state;
    /**
     * Holds the state that the pause screen (state 6) returns to.
     */
    private int savedState;
    private boolean painting;
    public GameMIDlet midlet;
    private int frameCount;
    private Font font;
    private int lineHeight;
    /**
     * Width of one CJK glyph in the font; it serves as the side margin of the loading bar.
     */
    private int charWidth;
    private String errorMessage;
    public int previousState;
    public int stageIndex;
    public int progress;
    /**
     * The step updateLoading is on, from 0 to 2; it goes back to 0 once a load completes.
     */
    private int loadStep;
    private String title;
    private int barLeft;
    private int barStart;
    private int barRight;
    private int barTop;
    private int loadProgress;
    private int barWidth;
    /**
     * True after the first completed load, so step 0 frees the previous stage before loading the
     * next one.
     */
    private boolean loaded;
    /**
     * The current action code; keyReleased and every state change reset it to 0x10.
     */
    private int keyCode;

    static {
        "功能键0".length();
    }

    private GameCanvas(GameMIDlet midlet) {
        (new String[1])[0] = "";
        setFullScreenMode(true);
        this.midlet = midlet;
        this.painting = false;
        this.loaded = false;
        this.font = GameUtil.font;
        this.lineHeight = font.getHeight();
        this.charWidth = font.substringWidth("牛", 0, 1);
        System.out.println("This is a Nokia!");
    }

    /**
     * Builds the singleton and the title screen, and starts in state 0.
     */
    public final static GameCanvas create(GameMIDlet midlet) {
        instance = new GameCanvas(midlet);
        titleScreen = new MenuScreen(instance);
        gameScreen = GameView.getInstance();
        instance.state = 0;
        return instance;
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    public static Graphics getGraphics() {
        return currentGraphics;
    }

    public final Font getFont() {
        return font;
    }

    /**
     * Any exception thrown while painting is caught, and the state is set to 5. Later frames then
     * show the message instead of throwing again each frame.
     */
    public final void paint(Graphics g) {
        try {
            painting = true;
            frameCount++;
            g.setFont(font);
            currentGraphics = g;
            switch (state) {
                case 0:
                    titleScreen.paint(g);
                    break;

                case 1:
                    // The scene advances by one tick per repaint, so scene logic runs at the paint
                    // rate.
                    menu.tick();
                    menu.paint(g);
                    break;

                case 2:
                    gameScreen.paint(g);
                    break;

                case 3:
                    // Once the battle screens report ready, the scene is drawn first and the
                    // battle is painted over it.
                    if (battle.ready()) {
                        menu.paint(currentGraphics);
                    }
                    battle.paint(g);
                    break;

                case 5:
                    g.setClip(0, 0, 208, 208);
                    g.setColor(0xff0000);
                    // Anchor 20 is TOP|LEFT.
                    g.drawString(errorMessage, 10, 10, 20);
                    break;

                case 6:
                    GameUtil.fillRect(g, 0, 0, 208, 208, 0);
                    // Anchor 17 is TOP|HCENTER, which centres the text on the 208-wide screen. The
                    // next call uses 36, which is BOTTOM|RIGHT.
                    GameUtil.drawOutlinedString(g, "游戏暂停", 104, 104, 17, 
                        GameUtil.colorA, GameUtil.colorB);
                    GameUtil.drawOutlinedString(g, "返回游戏", 208 - 
                        (GameUtil.cjkCharWidth * 5), 200, 36, 0, 16771377);
                    
                    boolean shouldResume = false;
                    if (isMenuKeyDown()) {
                        shouldResume = true;
                    }
                    if (shouldResume) {
                        // Clearing the key stops the resume press from being seen by the restored
                        // screen.
                        keyCode = 0x10;
                        state = savedState;
                        switch (state) {
                            case 0:
                                painting = false;
                                g.setColor(0xff0000);
                                // Returning to the title, or to state 1 while SceneManager.state
                                // is 4, skips playBgm.
                                return;

                            case 1:
                                if (SceneManager.state == 4) {
                                    painting = false;
                                    g.setColor(0xff0000);
                                    return;
                                }
                                break;

                            case 2:
                                GameUtil.playTrack(0, -1);
                                break;

                            case 3:
                                // A restored battle is locked before its music restarts.
                                battle.lock();
                                break;
                        }
                        GameUtil.playBgm();
                    }
                    break;
            }
            painting = false;
            g.setColor(0xff0000);
            return;
        } catch (Exception e) {
            // For example, a NullPointerException thrown in state 3 gives
            // "java.lang.NullPointerException_state:3".
            errorMessage = e.toString() + "_state:" + state;
            state = 5;
            e.printStackTrace();
            return;
        }
    }

    /**
     * Passes the coordinates and flag to the game view, then switches to state 2.
     */
    public final void onPointer(int x, int y, boolean isMenu) {
        gameScreen.start(x, y, isMenu);
        setState(2);
    }

    public final void startMenu() {
        menu.resetMap();
        setState(1);
    }

    /**
     * Fetches the battle screens before entering state 3, because paint in that state uses them;
     * returnFromMenu sets the field back to null.
     */
    public final void startBattle() {
        battle = ScreenManager.getInstance();
        setState(3);
    }

    /**
     * Commands 10 and 11 also load the help text or the about text before the title screen shows.
     */
    public final void onCommand(int command) {
        previousState = state;
        titleScreen.setState(command);
        GameUtil.stopSound();
        if (command == 10) {
            titleScreen.loadHelp();
        } else if (command == 11) {
            titleScreen.loadAbout();
        }
        setState(0);
    }

    /**
     * The old state goes into previousState, which returnFromMenu reads. keyCode is reset so a key
     * held across the switch is not acted on.
     */
    private final void setState(int state) {
        previousState = this.state;
        this.state = state;
        keyCode = 0x10;
    }

    public final void returnFromMenu() {
        battle = null;
        // Only previous state 1 leads somewhere, to startMenu; any other value leaves the state
        // unchanged.
        switch (previousState) {
            case 1:
                startMenu();
                break;

        }
    }

    public static SceneManager getMenu() {
        return menu;
    }

    public final void clearCaches() {
        GameData.init();
        // Both sprite caches are reinitialised with the same size, 132.
        Sprite2.initCache(132);
        com.obvilio.engine.Sprite.initCache(132);
    }

    public final void exitGame() {
        GameUtil.stopSound();
        midlet.destroyApp(false);
    }

    /**
     * Called once per frame. Progress rises by 4 on each call and is capped at 100, so it reaches
     * the cap after 25 calls whatever the real load does.
     */
    public final void drawLoading(Graphics g) {
        GameUtil.fillRect(g, 0, 0, 208, 208, 0);

        //全屏边框
        g.setColor(16442677);
        g.drawRect(4, 4, 200, 200);
        g.setColor(14219722);
        g.drawRect(5, 5, 198, 198);

        //提示标题
        g.setColor(13345794);
        g.drawString(title, 104, lineHeight << 1, Graphics.HCENTER | Graphics.TOP);

        loadProgress += 4;
        if (loadProgress >= 100) {
            loadProgress = 100;
        }
        progress = loadProgress;
        // For example, with charWidth 12, prepareLoading gives barRight 196 and barWidth 184. At
        // progress 50, barStart is then 12 + 184*50/100 = 104.
        barStart = charWidth + barWidth * loadProgress / 100;
        barLeft = barStart;

        g.setClip(0, 0, 208, 208);
        g.setColor(15722154);
        g.setColor(5054481);
        g.setColor(2855170);
        // Four one-pixel lines in different colours at barTop+3 to barTop+6 run from barLeft to
        // barRight. The drawn segment therefore shrinks from full width at progress 0 to a single
        // point at 100.
        g.drawLine(barLeft, barTop + 3, barRight, barTop + 3);
        g.setColor(4449793);
        g.drawLine(barLeft, barTop + 4, barRight, barTop + 4);
        g.setColor(9370977);
        g.drawLine(barLeft, barTop + 5, barRight, barTop + 5);
        g.setColor(13565882);
        g.drawLine(barLeft, barTop + 6, barRight, barTop + 6);
    }

    public final String getStageName(int stage) {
        return stageNames[stage];
    }

    /**
     * Must run before drawLoading, because it sets the bar geometry and resets progress. For
     * example, with lineHeight 16, barTop is 208 - 32 = 176.
     */
    public final void prepareLoading() {
        stageIndex = Party.getInstance().getProgress();
        title = "";
        barStart = charWidth;
        barRight = 208 - charWidth;
        barTop = 208 - (lineHeight << 1);
        barWidth = barRight - barStart;
        loadProgress = 0;
    }

    /**
     * Called repeatedly; it returns true only on the call that finishes step 2.
     */
    public final boolean updateLoading() {
        switch (loadStep) {

            case 0:
                stageIndex = Party.getInstance().getProgress();
                SceneManager.loadStage = 0;
                if (loaded) {
                    // Before a second or later load, the battle manager is reset, the old scene is
                    // unloaded and the game view's engine is released.
                    BattleManager mgr = BattleManager.getInstance();
                    mgr.reset();
                    menu.unload();
                    gameScreen.releaseEngine();
                    loadStep = 1;
                } else {
                    loadStep = 1;
                }
                break;

            case 1:
                {
                    // SceneManager.loadStep may need several calls, and this step repeats until it
                    // returns true.
                    if (SceneManager.loadStep(this, stageIndex)) {
                        menu = SceneManager.getInstance();
                        loadStep = 2;
                    }
                }

                break;

            // Rebuilds the sprites, places the party, enters the scene and switches to state 1,
            // then resets loadStep so the next load starts at step 0.
            case 2:
                menu.rebuildSprites();
                Party party = Party.getInstance();
                party.applyPosition();
                menu.enterScene();
                loaded = true;
                startMenu();
                keyCode = 0x10;
                GameUtil.playTrack(0, -1);
                loadStep = 0;
                ScreenManager.getInstance();
                return true;

            default:
                break;
        }

        return false;
    }

    public final void hideNotify() {
        // Pauses unless it is already paused, the state is 333, or the title (state 0) shows its
        // state 2, 17 or 22; a title state left over from an in-game dialog does not count. Skipping
        // state 6 keeps savedState from being overwritten with the pause state itself.
        if ((state != 0 || titleScreen.state != 2) && state != 333) {

            if (state != 6
                && (state != 0 || titleScreen.state != 17 && titleScreen.state != 22)) {
                savedState = state;
                state = 6;
                GameUtil.stopSound();
            }
        }
    }

    /**
     * Maps raw key codes to action codes. Digits are matched by their character codes and other
     * keys by platform codes. Directions map to 1, 3, 5 and 7, the centre to 4, '0' to 32, '*' to
     * 64, -6 to 0x10000 and -7 to 0x20000. An unlisted key yields 0, the same code as '1'. Each
     * new press overwrites the last.
     */
    protected final void keyPressed(int keyCode) {

        int gameAction = 0;
        switch (keyCode) {

            case 53: // '5'
            case -5:
                gameAction = 4;
                break;

            case 50: // '2'
            case 1:
            case -1:
                gameAction = 1;
                break;

            case 48: // '0'
                gameAction = 32;
                break;

            case 54: // '6'
            case 5:
            case -4:
                gameAction = 5;
                break;

            case 56: // '8'
            case 6:
            case -2:
                gameAction = 7;
                break;

            case 52: // '4'
            case 2:
            case -3:
                gameAction = 3;
                break;

            case 55: // '7'
                gameAction = 6;
                break;

            case 57: // '9'
                gameAction = 8;
                break;

            case 49: // '1'
                gameAction = 0;
                break;

            default:
                break;

            case 51: // '3'
                gameAction = 2;
                break;

            case 42: // '*'
                gameAction = 64;
                break;
            case -6:
                gameAction = 0x10000;
                break;

            case -7:
                gameAction = 0x20000;
                break;
        }

        this.keyCode = gameAction;
    }

    protected final void keyReleased(int keyCode) {
        // Any release clears the action, even if another key is still held down.
        this.keyCode = 0x10;
    }

    public final int getKeyCode() {
        return keyCode;
    }

    public final void clearKeyCode() {
        keyCode = 0x10;
    }    

    public final boolean isFireKeyDown() {
        return keyCode == 0x10000;
    }

    public final boolean isSoftLeftKeyDown() {
        return keyCode == 0x20000;
    }
    /**
     * Returns a label for type 1 or 0, and the empty string for any other type.
     */
    public final String getLeftSoftLabel(int type) {
        if (type == 1) {
            return "功能";
        }
        if (type == 0) {
            return "菜单";
        }
        if (type == 1) {
            return "菜单";
        }
        if (type == 0) {
            return "功能";
        }
        return "";
    }

    public final static String getRightSoftLabel(int type) {
        if (type == 1) {
            return "返回";
        }
        if (type == 0) {
            return "确定";
        }
        if (type == 1) {
            return "确定";
        }
        if (type == 0) {
            return "返回";
        }
        return "";
    }
    
    public final boolean isSelectKeyDown() {
        // True for centre action 4 or for the 0x10000 action from raw key -6.
        return (keyCode == 4) || (keyCode == 0x10000);
    }

    public final boolean isMenuKeyDown() {
        return keyCode == 0x20000;
    }
}
