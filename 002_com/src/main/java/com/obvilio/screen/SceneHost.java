package com.obvilio.screen;

/**
 * The story state that outlives a scene: the quest marker, the scripted halt and pose requests
 * the actors read (events), and the hand-over of that state to and from the save.
 */
public final class SceneHost {
    public boolean haltOn;
    public int haltTarget;
    public boolean markerOn;
    public int markerTarget;
    public boolean actionOn;
    /** Quest step restored by attach, taken over by the next scene that loads. */
    public int savedStep;

    public static SceneHost create() {
        return new SceneHost();
    }

    public final void unlock(int i) {
        GameCanvas.unlockFlags[i] = 1;
    }

    /**
     * Takes over a loaded save: the slot bytes become the unlock flags, position 3 the quest
     * step of the stage.
     */
    public final void attach(GameCanvas gc) {
        gc.saveStore.readSlot(SaveSlot.data);
        for (int i = 0; i < SaveSlot.data.length; i++)
            GameCanvas.unlockFlags[i] = SaveSlot.data[i];
        savedStep = gc.saveStore.readInt(3, 1);
    }

    /**
     * Gets the state ready for saveProgress. Mode 1 saves in the middle of a stage, so the
     * player's place becomes the stage's start; mode 0 saves a cleared stage.
     */
    public final void setMode(GameCanvas gc, int mode) {
        GameMode scene = gc.getScene();
        if (mode == 1) {
            MapData p = scene.getPlayer();
            GameCanvas.stageData[GameCanvas.currentStage][1] = p.posX >> 13;
            GameCanvas.stageData[GameCanvas.currentStage][2] = p.posY >> 13;
        }
        for (int i = 0; i < SaveSlot.data.length; i++)
            SaveSlot.data[i] = (byte) GameCanvas.unlockFlags[i];
        gc.lastSave = GameCanvas.currentStage;
    }
}
