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

    /** The saved points (bytes 10..13, little-endian) and the score byte of each level (14..19). */
    static int savedPoints(byte[] save) {
        return (save[10] & 0xff) | (save[11] & 0xff) << 8 | (save[12] & 0xff) << 16 | save[13] << 24;
    }

    byte[] save() throws Exception {
        return Handset.record("SUPERRUN_V1.0");
    }

    /** Plays on until the level-complete screen, answering the tutorial prompts of level 0. */
    void raceToFinish(long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (state() != COMPLETE) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("level not completed, state " + state());
            }
            if (state() == PROMPT) {
                press(Handset.getInt(flow(), "pendingKey") == 11 ? '#' : Handset.UP);
            }
            Thread.sleep(50);
        }
    }

    /** Boots and starts a new game on level 0. */
    static Race newRace() throws Exception {
        Race race = boot();
        race.toMainMenu();
        race.newGame();
        race.enterLevel();
        return race;
    }

    /** Boots, starts a new game and completes level 0; leaves the level select on level 1. */
    static Race afterFirstLevel() throws Exception {
        Race race = newRace();
        race.raceToFinish(20000);
        race.press(Handset.SOFT_RIGHT);
        race.waitState(LEVEL_SELECT, 3000);
        return race;
    }

    /** Moves the level select to the given level with the right/left keys. */
    void selectLevel(int level) throws Exception {
        while (Handset.getInt(flow(), "levelIndex") < level) {
            press(Handset.RIGHT);
        }
        while (Handset.getInt(flow(), "levelIndex") > level) {
            press(Handset.LEFT);
        }
    }

    /** Level select: enter the shown level and wait until the race runs. */
    void enterLevel() throws Exception {
        press(Handset.FIRE);
        waitState(PLAY, 10000);
    }

    /** A creature of this type in a dynamic slot (past the level's fixed slots), or null. */
    Object spawned(int type) throws Exception {
        Object[] sprites = (Object[]) Handset.getStatic(hero(), "com.obvilio.menu.TileMap", "sprites");
        int first = (Integer) Handset.getStatic(hero(), "com.obvilio.menu.TileMap", "firstDynamicSlot");
        for (int i = first; i < sprites.length; i++) {
            if (sprites[i] != null && Handset.getInt(sprites[i], "type") == type) {
                return sprites[i];
            }
        }
        return null;
    }
}
