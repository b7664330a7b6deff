package com.obvilio.screen;

/**
 * The slot bytes that saveProgress hands to SaveStore.writeSlot: one byte per unlock flag
 * (GameCanvas.unlockFlags), filled by SceneHost when the game saves and read back on load.
 */
public final class SaveSlot {
    public static byte[] data = new byte[GameCanvas.unlockFlags.length];

    public static void clear() {
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
            GameCanvas.unlockFlags[i] = 0;
        }
    }
}
