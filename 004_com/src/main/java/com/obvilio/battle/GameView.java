/*
 * Runs a turn-based battle screen as a state machine that advances one step per paint call. start
 * puts it in state 9, where a sector wipe closes, the map loads and the party's battle screens
 * plus one Hero2 are placed into views. State 10 then opens the wipe, and states 8, 0, 1 and 4
 * cycle through a countdown, per-view turns, action playback and readiness checks. The subState
 * chosen by selectModeOne or selectModeTwo decides whether state 1 ends in defeat (13), rewards
 * (12) or another round. Result dialogs call back into onClosed, which resets the views or returns
 * to the menu.
 */
package com.obvilio.battle;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.CloseListener;
import com.obvilio.util.TextDialog;
import com.obvilio.data.GameData;
import com.obvilio.data.TextInfo;
import com.obvilio.engine.TileMap;
import com.obvilio.resource.ResourceUtil;

public final class GameView implements CloseListener {
    public BattleScreen[] buttons;
    public Hero2[] tiles;
    /**
     * Actors taking part in the current battle; only the first viewCount entries are read, and
     * getInstance sizes the array to four.
     */
    public Actor[] views;
    /**
     * Step of the paint-driven state machine; isRunning treats 0, 1, 4, 8, 9, 10 and 11 as an
     * active battle.
     */
    protected int state;
    private int pendingFlag;
    private int pendingValue;
    private boolean pendingFlag2;
    private GameCanvas player;
    private TextDialog dialog;
    private TileMap engine;
    private boolean exitRequested;
    /**
     * Victory check for state 1: 1 looks for a living BattleScreen, 2 looks for a living Hero2,
     * and 0 runs no check; checks 1 and 2 reset it to 0.
     */
    private int subState;
    private int score;
    private String resultText;
    /**
     * Up to three reward ids are gathered here in state 12; -1 marks an empty slot, so the
     * remaining slots stay -1.
     */
    private int[] rewardSlots = new int[20];
    private boolean finished;
    /**
     * Sweep in degrees of each wipe sector, from 0 to 60; at 60 the six sectors cover the whole
     * screen.
     */
    private int angle;
    private int currentIndex;
    /**
     * Frame countdown consumed by countDownLives; it is set to 3, 6 or 10 before a timed state.
     */
    private int lives;
    private int viewCount;
    private static GameView instance;
    private static final String[] texts = {"逃跑成功！", "失败了！", "获得:", "经验", "金钱:", "钱"};

    /**
     * Any exception from a step is printed and swallowed, so the frame ends with whatever state
     * that step had reached.
     */
    public final void paint(Graphics g) {
        try {
            switch (state) {
                // Turn of views[currentIndex]: its effect is drawn and onEnter runs on every frame
                // until requestExit sets exitRequested, and then the next living view takes over.
                case 0:
                    paintWorld(g);
                    try {
                        views[currentIndex].drawEffect(g);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updateViews();
                    views[currentIndex].onEnter();
                    if (exitRequested) {
                        exitRequested = false;
                        advanceView();
                    }
                    break;

                // Plays back actions; once no dialog is open and every view reports ready,
                // subState decides the outcome.
                case 1:
                    paintWorld(g);
                    updateViews();
                    tickViews();
                    boolean allReady = dialog == null && allViewsReady();
                    if (allReady && state != 0) {
                        boolean proceed = false;
                        switch (subState) {
                            // proceed becomes true here only if state was switched to 6 during
                            // this frame; otherwise the round continues through state 11.
                            default:
                                if (state == 6) {
                                    proceed = true;
                                }
                                break;

                            // Every BattleScreen actor is dead: go to state 13, the defeat dialog.
                            case 1:
                                subState = 0;
                                proceed = true;
                                for (int i = 0; i < viewCount; i++) {
                                    if (views[i] instanceof BattleScreen &&
                                            views[i].isAlive()) {
                                        proceed = false;
                                        break;
                                    }
                                }
                                if (proceed) {
                                    state = 13;
                                    proceed = true;
                                }
                                break;

                            // Every Hero2 actor is dead: wait 10 frames in state 12, then tally
                            // the rewards.
                            case 2:
                                subState = 0;
                                proceed = true;
                                for (int i = 0; i < viewCount; i++) {
                                    if (views[i] instanceof Hero2 &&
                                            views[i].isAlive()) {
                                        proceed = false;
                                        break;
                                    }
                                }
                                if (proceed) {
                                    lives = 10;
                                    state = 12;
                                    proceed = true;
                                }
                        }
                        // The battle is not decided: wait 6 frames in state 11, then resume action
                        // playback after currentIndex.
                        if (!proceed) {
                            lives = 6;
                            state = 11;
                        }
                    }
                    break;

                case 2:
                    paintWorld(g);
                    updateViews();
                    break;

                case 3:
                    paintWorld(g);
                    updateViews();
                    break;

                // Once every view is ready after the actions, a new round starts with the 3-frame
                // countdown of state 8.
                case 4:
                    paintWorld(g);
                    updateViews();
                    tickViews();
                    if (allViewsReady()) enterRetry();
                    break;

                default:
                    break;

                case 6:
                    paintWorld(g);
                    updateViews();
                    break;

                // After the countdown, setting currentIndex to -1 makes advanceView pick the first
                // living view, or go straight to state 1 if none is living.
                case 8:
                    paintWorld(g);
                    updateViews();
                    if (countDownLives() && state != 0) {
                        state = 0;
                        currentIndex = -1;
                        advanceView();
                    }
                    break;

                // Closes the wipe by 10 degrees per frame; starting from 0 it takes seven frames
                // to clamp at 60 and set finished.
                case 9:
                    angle += 10;
                    if (angle > 60) {
                        angle = 60;
                        finished = true;
                    }
                    paintTimer(g);
                    if (finished) {
                        int lvl = pendingFlag;
                        int val = pendingValue;
                        boolean f2 = pendingFlag2;
                        loadLevel(lvl, val);
                        subState = 0;
                        exitRequested = false;
                        viewCount = 0;
                        boolean[] act = Party.getInstance().getActive();
                        int n = act.length;
                        int slot = 0;
                        // Each active party member gets the next free BattleScreen, so with
                        // members 0 and 2 active, slots 0 and 1 hold them.
                        for (int i = 0; i < n; i++) {
                            if (act[i]) {
                                buttons[slot].loadEncounter(i, slot, f2);
                                views[viewCount++] = buttons[slot];
                                slot++;
                            }
                        }
                        // With no active member, party index 0 is still loaded into slot 0, so at
                        // least one BattleScreen always takes part.
                        if (viewCount == 0) {
                            buttons[slot].loadEncounter(0, slot, f2);
                            views[viewCount++] = buttons[slot];
                        }
                        // A single Hero2 joins last, primed with the configured value.
                        int rTotal = GameConfig.getInstance().getValue();
                        for (int r = 0; r < 1; r++) {
                            tiles[0].onProgress(rTotal);
                            views[viewCount++] = tiles[0];
                        }
                        engine.resetCamera();
                        // finished is already true here, so this returns at once after setting
                        // state 10.
                        waitForFinish();
                    }
                    break;

                // Opens the wipe by 10 degrees per frame; when angle drops below 0, the round
                // countdown starts and any pending key code is discarded.
                case 10:
                    paintWorld(g);
                    angle -= 10;
                    if (angle < 0) {
                        angle = 0;
                        enterRetry();
                        player.clearKeyCode();
                    }
                    paintTimer(g);
                    break;

                // After 6 frames, resume action playback with the view after currentIndex.
                case 11:
                    paintWorld(g);
                    updateViews();
                    if (countDownLives()) {
                        state = 1;
                        advanceToResult();
                    }
                    break;

                case 12:
                    paintWorld(g);
                    updateViews();
                    if (countDownLives()) {
                        state = 2;
                        currentIndex = -1;
                        // score sums every view's move cost value and is split evenly over the
                        // active party; for example, 90 over 3 members gives 30 each.
                        int total = 0;
                        for (int i = 0; i < viewCount; i++) {
                            total += views[i].getMoveCostValue();
                        }
                        score = total;
                        for (int i = 0; i < 20; i++) {
                            rewardSlots[i] = -1;
                        }
                        Party party = Party.getInstance();
                        int rc = 0;
                        // Only the first three ids that are neither -1 nor 0 become rewards, and
                        // each one also raises that id's level through Party.
                        for (int i = 0; i < viewCount; i++) {
                            int[] victList = views[i].getTargetList();
                            if (victList == null) continue;
                            for (int v = 0; v < victList.length; v++) {
                                if (victList[v] == -1 || victList[v] == 0) continue;
                                if (rc >= 3) continue;
                                rewardSlots[rc++] = victList[v];
                                party.incrementLevel(victList[v]);
                            }
                        }
                        String rewardStr = new String("");
                        rewardStr = rewardStr + texts[2];
                        rewardStr = rewardStr + String.valueOf(score / Party.getInstance().getActiveCount());
                        rewardStr = rewardStr + texts[3];
                        GameData data = GameData.getInstance();
                        // Appends the name of each reward whose TextInfo has a non-empty name;
                        // other rewards add nothing.
                        for (int r = 0; r < 20; r++) {
                            if (rewardSlots[r] == -1) continue;
                            TextInfo ti = data.getTextInfo(rewardSlots[r]);
                            if (ti == null || ti.getName() == null || "".equals(ti.getName()))
                                continue;
                            rewardStr = rewardStr + " ";
                            String n2 = ti.getName();
                            rewardStr = rewardStr + (n2 != null ? n2 : "\u3000");
                        }
                        int pc = 0;
                        // Each BattleScreen holding an enemy receives the same share through
                        // afterDamage, and the text it returns is appended.
                        for (int i5 = 0; i5 < buttons.length; i5++) {
                            if (buttons[i5].enemy != null) {
                                String el = buttons[pc++].afterDamage(score / Party.getInstance().getActiveCount());
                                rewardStr = rewardStr + " " + el;
                            }
                        }
                        resultText = rewardStr;
                        showDialog(resultText);
                    }
                    break;

                // Defeat lasts one frame: it shows the failure dialog and moves to state 3, whose
                // close comes back through onClosed.
                case 13:
                    paintWorld(g);
                    state = 3;
                    currentIndex = -1;
                    score = 0;
                    showDialog(texts[1]);
                    updateViews();
                    break;

                case 14:
                    paintWorld(g);
                    updateViews();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the map from the origin, then each view that canContinue, clipped to the 208 by 208
     * field, then any dialog. Status bars for battle screens that hold an enemy appear only while
     * isRunning.
     */
    private final void paintWorld(Graphics g) {
        engine.setCamera(0, 0);
        engine.paint(g);

        int count = viewCount;
        Actor[] objs = views;
        for (int i = 0; i < count; i++) {
            if (objs[i].canContinue()) {
                g.setClip(0, 0, 208, 208);
                objs[i].paint(g, 0);
            }
        }
        if (dialog != null) {
            dialog.render(g);
        }
        if (isRunning()) {
            if (buttons[0].enemy != null) {
                buttons[0].drawStatusBar(g, 208, 208, 40);
            }
            if (buttons[1].enemy != null) {
                buttons[1].drawStatusBar(g, 0, 208, 36);
            }
        }
    }

    /**
     * States 2, 3, 5, 6, 7, 12, 13 and 14, and any unlisted value, fall through to false.
     */
    public final boolean isRunning() {
        switch (state) {
            case 0:
            case 1:
            case 4:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 12:
            case 13:
            case 14:
        }
        return false;
    }

    /**
     * Clearing dialog first lets state 1 see the views as ready again and stops paintWorld from
     * drawing it.
     */
    public final void onClosed(int reason) {
        dialog = null;
        switch (state) {
            // After the escape-failed message, the current view resets and its turn resumes in
            // state 0.
            case 14:
                views[currentIndex].reset();
                state = 0;
                break;

            // After the reward dialog or the showLose dialog, the battle is torn down and the menu
            // returns.
            case 2:
            case 6:
                backToMenu();
                break;

            // After defeat, the views are cleared and the canvas leaves the battle through command
            // 2.
            case 3:
                resetViews();
                player.state = 0;
                player.onCommand(2);
                break;
        }
    }

    /**
     * State 14 only paints until its dialog closes.
     */
    public final void showFail() {
        state = 14;
        showDialog("逃跑失败");
    }

    /**
     * Read in state 0 on the next paint to end the current view's turn.
     */
    public final void requestExit() {
        this.exitRequested = true;
    }

    /**
     * Searches forward from currentIndex for a living view and hands it the turn through onLeave;
     * when none is left, action playback starts from the first view in state 1.
     */
    private final void advanceView() {
        int idx = -1;
        for (int i = currentIndex + 1; i < viewCount; i++) {
            if (views[i].isLiving()) {
                idx = i;
                break;
            }
        }
        currentIndex = idx;

        if (currentIndex == -1) {
            state = 1;
            currentIndex = -1;
            advanceToResult();
        } else {
            views[currentIndex].onLeave();
        }
    }

    /**
     * Null entries, as left by resetViews, are skipped.
     */
    private final void updateViews() {
        if (views == null) return;
        int count = viewCount;
        Actor[] objs = views;
        for (int i = 0; i < count; i++) {
            if (objs[i] != null) objs[i].nextFrame();
        }
    }

    private final boolean allViewsReady() {
        int count = viewCount;
        Actor[] objs = views;
        for (int i = 0; i < count; i++) {
            if (!objs[i].isReady()) return false;
        }
        return true;
    }

    /**
     * Moves to the next view after currentIndex with an action pending. When none is left, counters
     * reset and state 4 waits for every view to be ready.
     */
    private final void advanceToResult() {
        int idx = -1;
        for (int i = currentIndex + 1; i < viewCount; i++) {
            if (views[i].canBeTargeted()) {
                idx = i;
                break;
            }
        }
        currentIndex = idx;

        if (currentIndex == -1) {
            state = 4;
            int count = viewCount;
            Actor[] objs = views;
            for (int i = 0; i < count; i++) {
                objs[i].resetCounters();
            }
        } else {
            views[currentIndex].startAction();
        }
    }

    private final void tickViews() {
        int count = viewCount;
        Actor[] objs = views;
        for (int i = 0; i < count; i++) {
            objs[i].updateAction();
        }
    }

    /**
     * Makes the next ready frame of state 1 check for a living BattleScreen.
     */
    public final void selectModeOne() {
        subState = 1;
    }

    /**
     * Makes the next ready frame of state 1 check for a living Hero2.
     */
    public final void selectModeTwo() {
        subState = 2;
    }

    /**
     * Ends the battle without rewards; closing its dialog returns to the menu.
     */
    public final void showLose() {
        state = 6;
        currentIndex = -1;
        score = 0;
        showDialog(texts[0]);
    }

    private final void backToMenu() {
        resetViews();
        player.startMenu();
        BattleManager battle = BattleManager.getInstance();
        battle.notifyListeners(GameCanvas.getMenu().overlay);
    }

    /**
     * Only records the arguments; the wipe in state 9 applies them once the screen is covered,
     * passing pendingFlag, which is fixed at 1, and level to loadLevel.
     */
    public final void start(int mode, int level, boolean f1) {
        state = 9;
        finished = false;
        pendingFlag = 1;
        pendingValue = level;
        pendingFlag2 = f1;
    }

    // Covers the screen with six black sectors whose width follows angle
    private final void paintTimer(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        for (int a = 0; a < 6; a++) {
            // The arcs start at 0, 60, up to 300 degrees on a 346-pixel circle centred at (104,
            // 104), which is wide enough to reach the corners of the 208-pixel square.
            g.fillArc(-69, -69, 346, 346, a * 60, angle);
        }
    }

    /**
     * Polls every 100 ms until finished, then enters state 10; an interrupt leaves state as it
     * was.
     */
    private final void waitForFinish() {
        try {
            while (!finished) {
                Thread.sleep(100);
            }
            state = 10;
        } catch (Exception ignored) {
        }
    }

    /**
     * Resets both battle screens' positions, clears both Hero2s' data, empties views and drops any
     * dialog; state 9 rebuilds views from scratch.
     */
    private final void resetViews() {
        for (int i = 0; i < 2; i++) {
            buttons[i].resetPosition();
        }
        for (int i = 0; i < 2; i++) {
            tiles[i].data = null;
            tiles[i].animation = null;
        }
        for (int i = 0; i < views.length; i++) {
            views[i] = null;
        }
        if (dialog != null) dialog = null;
    }

    public final void releaseEngine() {
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }

    /**
     * Lazily builds the single instance with two BattleScreens, two Hero2s and room for four
     * actors.
     */
    public static final GameView getInstance() {
        if (instance == null) {
            GameView view = new GameView();
            view.player = GameCanvas.getInstance();
            view.buttons = new BattleScreen[2];
            for (int i = 0; i < 2; i++) {
                view.buttons[i] = new BattleScreen(view);
            }
            view.tiles = new Hero2[2];
            for (int i = 0; i < 2; i++) {
                view.tiles[i] = new Hero2(view);
            }
            view.views = new Actor[4];
            instance = view;
        }
        return instance;
    }

    /**
     * Reads the map resource only on first use; later battles just reset the camera until
     * releaseEngine drops it. A read error is printed, and the partly read map is kept.
     */
    private final void loadLevel(int levelId, int mapId) {
        if (engine != null) {
            engine.resetCamera();
            return;
        }
        engine = new TileMap(208, 208);
        DataInputStream dis = null;
        try {
            dis = ResourceUtil.openStream("/res/m1.tlmbin", -1);
            engine.read(dis);
        } catch (IOException exc) {
            exc.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ignored) {
                }
            }
        }
        engine.resetCamera();
    }

    private GameView() {
    }

    /**
     * Starts the 3-frame countdown of state 8 before a new round of turns.
     */
    private final void enterRetry() {
        state = 8;
        lives = 3;
    }

    /**
     * Decrements first, so from 3 it returns true on the third call.
     */
    private final boolean countDownLives() {
        lives--;
        return lives <= 0;
    }

    /**
     * Passing this makes onClosed run when the dialog closes.
     */
    private void showDialog(String msg) {
        dialog = TextDialog.getInstance(this);
        dialog.setText(msg);
    }
}
