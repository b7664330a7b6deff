package com.obvilio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the jobs rest on, called on the game's own classes. */
public class RulesTest {
    private static Method method(String cls, String name, Class<?>... types) throws Exception {
        Method m = Class.forName(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    /** Level costs rise 0, 10, 30, 60, 90, 120 over the six selectable levels. */
    @Test
    public void levelCosts() throws Exception {
        Method cost = method("com.obvilio.menu.GameFlow", "getLevelCost", int.class);
        int[] costs = new int[6];
        for (int i = 0; i < 6; i++) {
            costs[i] = (Integer) cost.invoke(null, i);
        }
        assertArrayEquals(new int[] {0, 10, 30, 60, 90, 120}, costs);
    }

    /** Every key a prompt or key hint can name (0..11) is satisfied by the key mask that key gives, and by no other. */
    @Test
    public void promptKeysMatchTheirMasks() throws Exception {
        Method matches = method("com.obvilio.menu.GameFlow", "matchesKey", int.class, int.class);
        Method mask = method("com.obvilio.menu.Sprite", "getBitMask", int.class);
        for (int k = 0; k < 12; k++) {
            for (int j = 0; j < 12; j++) {
                boolean ok = (Boolean) matches.invoke(null, k, mask.invoke(null, j));
                assertEquals("prompt " + k + ", key " + j, k == j, ok);
            }
        }
    }

    /** The save is the first record, 32 bytes; points are read back little-endian from bytes 10..13. */
    @Test
    public void saveLayout() throws Exception {
        byte[] save = new byte[32];
        Method write = method("com.obvilio.util.RecordStorage", "writeInt", int.class, int.class, int.class);
        Method read = method("com.obvilio.util.RecordStorage", "readValue", int.class, int.class);
        java.lang.reflect.Constructor<?> c = Class.forName("com.obvilio.util.RecordStorage").getDeclaredConstructor();
        c.setAccessible(true);
        Object store = c.newInstance();
        java.lang.reflect.Field data = store.getClass().getDeclaredField("data");
        data.setAccessible(true);
        data.set(store, save);
        write.invoke(store, 10, 4, 0x01020304);
        write.invoke(store, 14 + 5, 1, 200);
        assertEquals(0x01020304, read.invoke(store, 10, 4));
        assertArrayEquals(new byte[] {4, 3, 2, 1, 0, 0, 0, 0, 0, (byte) 200}, java.util.Arrays.copyOfRange(save, 10, 20));
    }

    /** The score is the clock's seconds rounded up: 1 ms left is 1 s, 1000 ms is 1 s, 1001 ms is 2 s. */
    @Test
    public void secondsLeftRoundUp() throws Exception {
        Class<?> cls = Class.forName("com.obvilio.menu.PlayerSprite");
        Object hero = cls.getConstructor(int.class, Class.forName("com.obvilio.engine.CompositeSprite")).newInstance(0, null);
        Method set = cls.getMethod("setTimeLeft", int.class);
        Method seconds = cls.getMethod("getTimeSecondsLeft");
        int[][] cases = {{0, 0}, {1, 1}, {1000, 1}, {1001, 2}, {200000, 200}};
        for (int[] c : cases) {
            set.invoke(hero, c[0]);
            assertEquals(c[1], seconds.invoke(hero));
        }
    }
}
