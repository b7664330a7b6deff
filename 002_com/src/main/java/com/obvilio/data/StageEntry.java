package com.obvilio.data;

import java.util.Vector;

/**
 * A stage: its id (below 12, the row of GameCanvas.stageData) and its rooms, the first of which
 * is where the stage starts.
 */
public final class StageEntry {
    private int id;
    private Vector stages = new Vector();

    public StageEntry(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    public final Vector getStages() {
        return stages;
    }
}
