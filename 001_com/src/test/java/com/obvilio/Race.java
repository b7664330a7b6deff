package com.obvilio;

/** The racing game as the tests see it: its MIDlet on the handset, and its flow state by name. */
final class Race {
    /** GameFlow states the tests wait for. */
    static final int MAIN_MENU = 2, PAUSE = 3, PLAY = 5, TIME_OUT_TEXT = 8, HELP = 10, ABOUT = 11,
            COMPLETE = 13, SOUND = 14, ERASE_SAVE = 15, LEVEL_SELECT = 16, STORY = 17, PROMPT = 23,
            EVENT_TEXT = 24, TITLE = 26, NO_SAVE = 30, POINTS_TOO_LOW = 33, TROPHY = 34;

    final Handset handset;

    private Race(Handset handset) {
        this.handset = handset;
    }

    static Race boot() throws Exception {
        return new Race(Handset.boot("com.obvilio.engine.GameMIDlet"));
    }

    Object view() throws Exception {
        return Handset.get(handset.midlet, "canvas");
    }

    Object flow() throws Exception {
        return Handset.get(view(), "sceneManager");
    }

    int state() throws Exception {
        return Handset.getInt(flow(), "state");
    }

    void waitState(int state, long timeoutMillis) throws Exception {
        Handset.waitFor("state " + state, timeoutMillis, () -> state() == state);
    }

    /** The player sprite of the running level. */
    Object hero() throws Exception {
        return Handset.get(Handset.get(flow(), "screen"), "hero");
    }

    int heroInt(String field) throws Exception {
        return Handset.getInt(hero(), field);
    }

    void press(int key) throws Exception {
        handset.press(key);
    }

    /** From the start: logo, loader, sound settings (confirm), title (any key) to the main menu. */
    void toMainMenu() throws Exception {
        waitState(SOUND, 20000);
        press(Handset.SOFT_RIGHT);
        waitState(TITLE, 3000);
        press(Handset.FIRE);
        waitState(MAIN_MENU, 3000);
    }

    /** Main menu, new game on an empty save: story page, then the level select at level 0. */
    void newGame() throws Exception {
        press(Handset.FIRE);
        waitState(STORY, 3000);
        press(Handset.SOFT_RIGHT);
        waitState(LEVEL_SELECT, 3000);
    }

    /** Level select: enter the shown level and wait until the race runs. */
    void enterLevel() throws Exception {
        press(Handset.FIRE);
        waitState(PLAY, 10000);
    }
}
