package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obvilio.config.PropertyReader;
import com.obvilio.engine.AnimationSet;
import com.obvilio.engine.SpriteSet;
import com.obvilio.engine.TileMap;

/**
 * The stage data the level load reads (s.bin, m.bin, tdb.bin, lxml.bin, a.bin, t.bin), through
 * the part's own loaders, none of which passes the protection gate.
 */
public class StageDataTest {
    @BeforeClass
    public static void device() throws Exception {
        // Images need MicroEmulator's device; the part's own start ends at its gate.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--device",
            "device/device.xml", "com.obvilio.engine.GameMIDlet"});
    }

    private static BattleScene loadStage(int stage) {
        boolean done = false;
        // GameScreen state 3 passes steps 0 to 51 and expects the last to report done.
        for (int step = 0; step < 52; step++) {
            done = BattleScene.load(null, stage, step);
            assertEquals("stage " + stage + " step " + step, step == 51, done);
        }
        return BattleScene.instance;
    }

    @Test
    public void everyLevelLoadsWithHeroBaseAndKillTarget() {
        for (int stage = 0; stage <= 22; stage++) {
            BattleScene scene = loadStage(stage);
            assertEquals(stage, BattleScene.levelId);
            TileMap map = scene.getMap();
            assertEquals(240, map.getPixelWidth());
            // Only stage 4 climbs: its map is four screens tall.
            assertEquals(stage == 4 ? 1088 : 272, map.getPixelHeight());
            // The frame of walls blocks, the inside is open.
            assertEquals(1, map.getTile(0, 100));
            assertEquals(0, map.getTile(120, 100));
            assertEquals(1, map.getTile(100, map.getPixelHeight() - 1));
            // Unit 0 must be the hero (initStage takes the player from it), unit 1 the base.
            assertEquals(0, BattleScene.tankDefs[0][0]);
            assertEquals(27, BattleScene.tankDefs[1][0]);
            assertTrue(BattleScene.unitPools[0][0] instanceof Hero);
            assertTrue(BattleScene.unitPools[1][0] instanceof EnemyPlane);
            // tdb.bin: stage 0 always needs 4 kills, the others the entries of their groups.
            assertEquals(4, scene.remaining);
            assertEquals(16, map.halfWidth * 2);
        }
    }

    @Test
    public void stageScriptsEndInAWin() {
        for (int stage = 0; stage <= 22; stage++) {
            PropertyReader script = new PropertyReader();
            script.loadProperties("/res/lxml.bin", stage);
            int n = script.getCount();
            assertEquals("buyprop", script.getEntry(0).getKey());
            // The shop offers all 17 items of GameScreen's tables.
            assertEquals(17, script.getEntry(0).parseIntList().length);
            assertEquals("3", script.getEntry(n - 2).getValue());
            assertEquals("task", script.getEntry(n - 1).getKey());
            assertEquals(4, script.getEntry(n - 1).parseIntList()[0]);
        }
    }

    @Test
    public void animationsCoverTheFramesTheCodeDraws() {
        GameScreen.heroIndex = 1;
        AnimationSet hero = AnimationSet.load(0, 1);
        assertNotNull(hero);
        // Slot 0 takes a.bin entry 23 for hero 1, and a second load keeps it.
        assertEquals(hero, AnimationSet.load(0, 1));
        for (int id = 1; id < 45; id++) {
            AnimationSet set = AnimationSet.load(id, 2);
            assertNotNull("a.bin " + id, set);
            // Hero frames reach 36, and the HUD digits of the sprite sets glyph 42.
            assertTrue(set.getFrameCount() > 36);
        }
        // The title draws frame 0 of slot 35 at steps 0 to 14.
        assertEquals(15, AnimationSet.getInstance(35).getFrameSize(0));
        assertTrue(SpriteSet.load(29, 1).glyphWidths.length > 42);
    }
}
