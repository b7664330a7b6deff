/*
 * Tests rules directly rather than through key presses: hero experience and levelling on a new
 * Hero, and the script interpreter's branch op on small scripts built in memory. The script bytes
 * are assembled with DataOutputStream, so every int is big-endian, and run() wraps a script in a
 * length prefix before ByteCursor reads it.
 */
package com.obvilio.battle;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obvilio.script.ByteCursor;
import com.obvilio.script.ScriptInterpreter;

/** The rules under the jobs: experience and levels, and the script interpreter's branches. */
public class RulesTest {
    /**
     * Boots the emulated device once for the class; the returned Game is not kept.
     */
    @BeforeClass
    public static void device() throws Exception {
        Game.boot();
    }

    @Test
    public void experienceAndLevels() {
        Hero h = Hero.create(0);
        // gainExp returns the level-up text, or "" when no level is gained.
        assertEquals("no level below 10 exp", "", h.gainExp(9));
        assertEquals(1, h.getLevel());
        assertEquals("沐止风升级", h.gainExp(22));
        assertEquals("31: level 2 takes 10, level 3 takes 15, 6 over", 3, h.getLevel());
        assertEquals(6, h.getExp());
        assertEquals("hp 3*10+50-10 at level 3, refilled", 70, h.getHp());
        // After setLevel(60) exp reads 0 and a later gain neither levels up nor returns text.
        h.setLevel(60);
        assertEquals(0, h.getExp());
        assertEquals("no exp at level 60", "", h.gainExp(1000));
        assertEquals(60, h.getLevel());
    }

    /** Branch op with arms: all-of (1==1, 2==2) sets v0=1, else sets v0=2. */
    @Test
    public void branchAllOfSkipsElse() throws Exception {
        // Mode 2 needs every condition true: (1,1) and (2,2) both hold, so arm one sets v0 = 1.
        assertEquals(1, run(branch(2, new byte[][] {cmp(1, 1), cmp(2, 2)})));
        // With (2,3) failing, the all-of test fails and the else arm sets v0 = 2.
        assertEquals("a false condition takes the else arm", 2, run(branch(2, new byte[][] {cmp(1, 1), cmp(2, 3)})));
        // Mode 1 passes when any condition holds: (1,2) fails but (2,2) holds, giving 1.
        assertEquals("any-of", 1, run(branch(1, new byte[][] {cmp(1, 2), cmp(2, 2)})));
        // Mode 0 tests its single condition (1,2), which fails, so the else arm runs.
        assertEquals("one condition", 2, run(branch(0, new byte[][] {cmp(1, 2)})));
    }

    /**
     * Each condition is 12 bytes: a and b are each written as a tag byte, a zero byte and a 4-byte
     * int.
     */
    private static byte[] cmp(int a, int b) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeByte(3);
        d.writeByte(0);
        d.writeInt(a);
        d.writeByte(4);
        d.writeByte(0);
        d.writeInt(b);
        return o.toByteArray();
    }

    /** op 1: v0 = value, as a one-op block. */
    private static byte[] setBlock(int value) throws Exception {
        // 16 bytes in all: the int 1, the eight fixed bytes, then the value.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeInt(1);
        d.write(new byte[] {1, 2, 2, 0, 0, 0, 1, 0});
        d.writeInt(value);
        return o.toByteArray();
    }

    /** A script: declare int[1], then branch(mode, conds -> v0=1; else -> v0=2). */
    private static byte[] branch(int mode, byte[][] conds) throws Exception {
        ByteArrayOutputStream a1 = new ByteArrayOutputStream();
        a1.write(mode);
        a1.write(conds.length);
        for (byte[] c : conds) {
            a1.write(c);
        }
        a1.write(setBlock(1));
        ByteArrayOutputStream a2 = new ByteArrayOutputStream();
        a2.write(-1);
        a2.write(0);
        a2.write(setBlock(2));
        // The header before the first arm is 1 + 4 + 5 + 2 bytes plus four ints (16 bytes), 28 in
        // all, so arm one starts at 28 and arm two at 28 + a1.size().
        int start = 1 + 4 + 5 + 2 + 16;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeByte(1);
        d.writeInt(2);
        d.write(new byte[] {0, 0, 0, 0, 1});
        d.writeByte(2);
        d.writeByte(2);
        d.writeInt(start);
        d.writeInt(a1.size());
        d.writeInt(start + a1.size());
        d.writeInt(a2.size());
        d.write(a1.toByteArray());
        d.write(a2.toByteArray());
        return o.toByteArray();
    }

    /**
     * Prefixes the script with its length, reads it through ByteCursor and runs the interpreter to
     * completion with no host. v0 is returned as the first int variable.
     */
    private static int run(byte[] script) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeInt(script.length);
        d.write(script);
        ByteCursor c = ByteCursor.read(new DataInputStream(new ByteArrayInputStream(o.toByteArray())));
        ScriptInterpreter s = new ScriptInterpreter(c, null);
        s.restart(false);
        s.runFrames();
        assertTrue(s.isDone());
        return ((int[]) Game.get(ScriptInterpreter.class, s, "intVars"))[0];
    }
}
