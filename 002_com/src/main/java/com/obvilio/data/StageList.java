package com.obvilio.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import com.obvilio.util.ImageLoader;

/**
 * The stages of the game, read from entry 0 of /res/stage.bin: byte count, then per stage byte
 * id, byte room count and per room byte tileId, byte x, byte y.
 */
public final class StageList {
    private Vector entries = new Vector();

    public StageList(InputStream is) throws IOException {
        int count = ImageLoader.readByte(is);
        for (int i = 0; i < count; i++) {
            StageEntry e = new StageEntry(ImageLoader.readByte(is));
            int rooms = ImageLoader.readByte(is);
            for (int j = 0; j < rooms; j++)
                e.getStages().addElement(new StageData(ImageLoader.readByte(is), ImageLoader.readByte(is), ImageLoader.readByte(is)));
            entries.addElement(e);
        }
        is.close();
    }

    public final Vector getEntries() {
        return entries;
    }
}
