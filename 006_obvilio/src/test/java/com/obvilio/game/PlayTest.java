/*
 * Plays one session in name order: a new game with its intro, movement and firing, the pause menu,
 * the shop, and an instant win with the save it writes. It goes on to a level script, damage and
 * respawn, items, the save layout, a trap tile and pick-ups. Every test continues from the
 * previous one's state. Positions are fixed point with 10 fraction bits, so posX >> 10 is a pixel,
 * and GameStage.actors[1] is the base in the respawn checks.
 */
package com.obvilio.game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obvilio.engine.GameUtil;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameStage stage() {
        return Game.canvas.stage;
    }

    static Player player() {
        return (Player) stage().getPlayer();
    }

    @Test
    public void a_newGameIntroDialogueThenStageSelect() throws Exception {
        Game.toMenu();
        assertEquals(3, ((Integer) Game.get(Game.canvas.controller, "menuCursor")).intValue());
        Game.press(Game.FIRE);
        assertTrue("intro dialogue", Game.waitState(16, 2000));
        // Presses FIRE every half second, at most 20 times, while dialogue state 16 lasts.
        for (int i = 0; i < 20 && Game.state() == 16; i++) {
            Thread.sleep(500);
            Game.press(Game.FIRE);
        }
        assertEquals("stage select after the dialogue", 13, Game.state());
        assertEquals(3, Player.lives);
        // With only the first stage unlocked, DOWN leaves the selection at index 0.
        Game.press(Game.DOWN);
        assertEquals("only stage 1 is open", 0, GameScreen2.stageIndex);
        Game.press(Game.FIRE);
        // State 14 is loading, and state 4 is play once the iris has opened.
        assertTrue("level loads", Game.waitState(14, 15000));
        assertTrue("iris opens on play", Game.waitState(4, 5000));
    }

    @Test
    public void b_moveAndFire() throws Exception {
        Thread.sleep(300);
        System.out.println("dialogOpen " + stage().dialogOpen + " player " + (player().posX >> 10) + "," + (player().posY >> 10));
        // Closes the mission dialog with FIRE, pressing at most ten times.
        for (int i = 0; i < 10 && stage().dialogOpen; i++) {
            Game.press(Game.FIRE);
            Thread.sleep(300);
        }
        assertFalse("the mission dialog closes", stage().dialogOpen);
        int y = player().posY;
        Game.hold(Game.UP, 800);
        System.out.println("player " + (player().posX >> 10) + "," + (player().posY >> 10) + " action " + player().action);
        // Moving up lowers posY because y grows downward.
        assertTrue("up moves the tank up", player().posY < y);
        int x = player().posX;
        Game.hold(Game.LEFT, 800);
        assertTrue("left moves the tank left", player().posX < x);
        Game.hold(Game.UP, 150);
        // Counts player shells before firing, then polls up to 20 times for a new one, since a
        // shell may be gone soon after launch.
        int shells = count(8);
        Game.hold(Game.FIRE, 200);
        boolean seen = false;
        for (int i = 0; i < 20 && !seen; i++) {
            seen = count(8) > shells;
            Thread.sleep(30);
        }
        assertTrue("fire launches a shell", seen);
        Thread.sleep(3000);
        // This is a diagnostic print only, with no assertion.
        System.out.println("bots " + (count(1) + count(2) + count(3) + count(4) + count(6)) + " remaining " + stage().remaining);
    }

    @Test
    public void c_pauseMenuAndResume() throws Exception {
        Game.press(Game.LSK);
        assertEquals("LSK in play opens the menu", 2, Game.state());
        // In the pause menu the cursor starts on item 2, the resume entry that the title menu
        // lacks.
        assertEquals(2, ((Integer) Game.get(Game.canvas.controller, "menuCursor")).intValue());
        Thread.sleep(600);
        Game.press(Game.FIRE);
        assertEquals("返回游戏 resumes play", 4, Game.state());
    }

    @Test
    public void d_shopBuysWithMoney() throws Exception {
        // 700 is below the 1000 the first item costs, so FIRE must not buy. Raising the score to
        // 2000 leaves 1000 after the purchase.
        Player.score = 700;
        int armour = Player.upgradeLevels[0];
        Game.press(Game.RSK);
        assertEquals("RSK in play opens the shop", 23, Game.state());
        Game.press(Game.FIRE);
        assertEquals("too little money keeps the shop open", 23, Game.state());
        Player.score = 2000;
        Game.press(Game.FIRE);
        assertEquals("a purchase returns to play", 4, Game.state());
        assertEquals("item 14 costs 1000", 1000, Player.score);
        assertEquals("armour level up", armour + 1, Player.upgradeLevels[0]);
    }

    @Test
    public void e_instantWinResultsAndNextStageSaved() throws Exception {
        Player.score = 5200;
        Game.press(Game.RSK);
        // Five RIGHT presses move the shop cursor onto item id 12, whose purchase wins the stage
        // here.
        for (int i = 0; i < 5; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(12, GameScreen2.itemIds[((Integer) Game.get(Game.canvas.controller, "itemCursor")).intValue()]);
        Game.press(Game.FIRE);
        assertTrue("the win shows the results", Game.waitState(17, 8000));
        Thread.sleep(300);
        Game.press(Game.FIRE);
        assertEquals("next: stage select", 13, Game.state());
        assertEquals(1, GameScreen2.stageIndex);
        // Setting 0 stores the unlocked stage index that the selection already points at.
        assertEquals("stage 2 unlocked and saved", 1, com.obvilio.engine.GameUtil.readSetting(0));
        assertEquals(200, com.obvilio.engine.GameUtil.readSetting(6));
    }

    /**
     * Waits for n more frames, giving up after 4 s.
     */
    static void waitFrames(int n) throws Exception {
        Game.untilFrame(Game.canvas.frameCount + n);
    }

    @Test
    public void f_levelScriptRunsItsCommands() throws Exception {
        BattleTest.playStage(1);
        int[] items = GameScreen2.itemIds;
        assertEquals("buyprop sets the shop list", 11, items.length);
        assertEquals(14, items[0]);
        waitFrames(12);
        Actor food = null;
        for (int i = 0; i < GameStage.actors.length; i++) {
            Actor a = GameStage.actors[i];
            if (a != null && a.type == 13) {
                food = a;
            }
        }
        assertNotNull("food drops an item", food);
        assertEquals("item 7", 7, food.action);
        // Tiles are 8 px here, so tile (4, 26) is pixel (32, 208).
        assertEquals("at tile (4, 26)", 32, food.posX >> 10);
        assertEquals(208, food.posY >> 10);
        waitFrames(8);
        assertEquals("disc, food and idle done, the script waits on task 3", 6,
                ((Integer) Game.get(Game.canvas.stage, "scriptPos")).intValue());
    }

    @Test
    public void g_enemyShellCostsOneArmourThenAShortGrace() throws Exception {
        Player p = player();
        // Ammo serves as armour, and an enemy shell with no velocity spawned on the tank hits at
        // once. The first hit takes 3 to 2, and a second hit three frames later is ignored during
        // the grace period. After 20 frames with effect 5 active, a third shell still costs
        // nothing.
        Player.ammo = 3;
        Player.lives = 2;
        waitFrames(20);
        Projectile.spawn(11, 0, p.posX, p.posY, 0, 0, false);
        waitFrames(3);
        assertEquals(2, Player.ammo);
        Projectile.spawn(11, 0, p.posX, p.posY, 0, 0, false);
        waitFrames(3);
        assertEquals("hit protection right after a hit", 2, Player.ammo);
        p.triggerEffect(5);
        waitFrames(20);
        Projectile.spawn(11, 0, p.posX, p.posY, 0, 0, false);
        waitFrames(3);
        assertEquals("the shield item keeps shells off", 2, Player.ammo);
    }

    @Test
    public void h_lastArmourCostsALifeAndTheTankComesBackAtTheBase() throws Exception {
        Player p = player();
        // Clears hasteActive before the hit. The loop then waits until the tank is down or 20
        // frames have passed.
        Game.set(p, "hasteActive", Boolean.FALSE);
        waitFrames(20);
        int lives = Player.lives;
        Player.ammo = 1;
        int frame = Game.canvas.frameCount;
        Projectile.spawn(11, 0, p.posX, p.posY, 0, 0, false);
        for (int i = 0; i < 10000 && p.isAlive() && Game.canvas.frameCount < frame + 20; i++) {
            Thread.sleep(1);
        }
        assertFalse(p.isAlive());
        waitFrames(12);
        assertEquals("one life lost", lives - 1, Player.lives);
        assertTrue("refilled", Player.ammo > 0);
        // The tank respawns 30 px left of the actor in slot 1.
        assertEquals("back 30 px left of the base", (GameStage.actors[1].posX >> 10) - 30, p.posX >> 10);
        assertTrue(p.isAlive());
    }

    @Test
    public void i_itemsTakeEffect() throws Exception {
        Player p = player();
        int lives = Player.lives;
        p.triggerEffect(6);
        assertEquals("item 6 adds a tank", lives + 1, Player.lives);
        Player.ammo = 1;
        p.triggerEffect(7);
        assertEquals("item 7 adds one armour", 2, Player.ammo);
        int score = Player.score;
        p.triggerEffect(8);
        assertEquals("item 8: money, halved by addScore", score + 250, Player.score);
        p.triggerEffect(2);
        assertTrue("item 2: shells through walls", p.freezeActive);
        p.triggerEffect(3);
        assertTrue(p.stunned);
        p.triggerEffect(9);
        // Item 9 puts tile 10 at 14 px up and to the left of the base position.
        assertEquals("item 9: the base wall", 10, Game.canvas.stage.map.getTile((GameStage.actors[1].posX >> 10) - 14, (GameStage.actors[1].posY >> 10) - 14));
        int[] levels = Player.upgradeLevels;
        levels[1] = 0;
        p.triggerEffect(15);
        assertEquals("item 15: gun level", 1, levels[1]);
        p.triggerEffect(13);
        // The three levels sum to 12 and each stops at 4, so all of them are at the top: 12 - 8 =
        // 4.
        assertEquals("item 13: all at top", 4, levels[0] + levels[1] + levels[2] - 8);
        p.triggerEffect(14);
        assertEquals("levels stop at 4", 4, levels[0]);
        assertEquals(GameScreen2.itemDescriptions[14], p.message);
        p.triggerEffect(11);
        assertEquals("item 11 sends the tank to the base", (GameStage.actors[1].posX >> 10) - 30, p.posX >> 10);
    }

    @Test
    public void j_saveLayout() throws Exception {
        // Writes known values, saves and commits, then reads the first record of TANK_RMS raw. The
        // record has 12 bytes, with setting 0 in byte 0, the three levels in bytes 2 to 4, lives
        // in byte 5 and the score in bytes 6 to 9.
        Player.upgradeLevels[0] = 1;
        Player.upgradeLevels[1] = 2;
        Player.upgradeLevels[2] = 3;
        Player.lives = 4;
        Player.score = 70000;
        GameUtil.writeSetting(0, 5);
        Player.saveProgress();
        GameUtil.commit();
        RecordStore rs = RecordStore.openRecordStore("TANK_RMS", false);
        byte[] r = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        assertEquals(12, r.length);
        assertEquals(5, r[0]);
        assertEquals(1, r[2]);
        assertEquals(2, r[3]);
        assertEquals(3, r[4]);
        assertEquals(4, r[5]);
        // 70000 is 0x00011170, stored as 0x70, 0x11, 0x01, 0x00. The top byte needs no mask
        // because it carries the sign.
        assertEquals("score, low byte first", 70000, (r[6] & 0xff) | (r[7] & 0xff) << 8 | (r[8] & 0xff) << 16 | r[9] << 24);
        // Zeroing the score and lives first shows that loadProgress restores them.
        Player.score = 0;
        Player.lives = 0;
        GameUtil.reset();
        Player.loadProgress();
        assertEquals(70000, Player.score);
        assertEquals(4, Player.lives);
        assertEquals("armour refilled to the level's capacity", Actor.stats[0][1], Player.ammo);
        RecordStore first = RecordStore.openRecordStore("three", false);
        assertEquals("first-run record", 1, first.getRecord(1)[0]);
        first.closeRecordStore();
    }
    @Test
    public void k_trapTileDownsTheTank() throws Exception {
        Player p = player();
        Player.ammo = 3;
        int lives = Player.lives;
        // Pixel (24, 100) lies on a trap tile in this level. Within two frames the tank plays
        // action 24, and 25 frames later a life is gone and the tank is back beside the base.
        p.posX = 24 << 10;
        p.posY = 100 << 10;
        waitFrames(2);
        assertEquals("tile 4 plays the tank's end", 24, p.action);
        waitFrames(25);
        assertEquals("a life is lost", lives - 1, Player.lives);
        assertEquals("back at the base", (GameStage.actors[1].posX >> 10) - 30, p.posX >> 10);
    }

    @Test
    public void l_pickUpsByTouch() throws Exception {
        Player p = player();
        Player.ammo = 1;
        // An item 7 dropped under the tank is picked up by touch within three frames.
        p.dropItem(7, p.posX, p.posY);
        waitFrames(3);
        assertEquals("driving over item 7 adds armour", 2, Player.ammo);
        int score = Player.score;
        // Effect 2 is a coin that flies to the counter over about 30 frames and adds 25.
        p.spawnFx(2, p.posX, p.posY);
        waitFrames(30);
        assertEquals("a big coin flies to the counter: 50, halved", score + 25, Player.score);
    }

    /**
     * Counts every non-null actor of the type, whether active or not.
     */
    static int count(int type) {
        int n = 0;
        for (int i = 0; i < GameStage.actors.length; i++) {
            if (GameStage.actors[i] != null && GameStage.actors[i].type == type) {
                n++;
            }
        }
        return n;
    }
}
