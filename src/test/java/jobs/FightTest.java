package jobs;

import static jobs.Combat.mon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Game;

/**
 * J14, J15, J18, J19 and the level up, one role through them in turn: the monsters on the map, a fight to a
 * monster's death, a level from the boar, attribute points, and the player's death and both revivals.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    static Game game;

    @BeforeClass
    public static void start() {
        game = InWorld.start("hero");
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    @Test
    public void a_monstersArePlacedShownAndWalk() {
        final Game g = game;
        assertEquals(3, g.getInt("BattleController.creatureCount"));
        final int wolf = Combat.monster(g, "Wolf");
        assertEquals(201, g.getInt(mon(wolf) + "id"));
        assertEquals(60, g.getInt(mon(wolf) + "hp"));
        assertTrue(g.getBool(mon(wolf) + "living"));
        assertTrue(g.getBool(mon(wolf) + "shown"));
        // the downloaded sprite (mode 1): eight actions, and its image
        assertEquals(8, ((short[][]) g.get(mon(wolf) + "sprite.frames")).length);
        assertNotNull(g.get(mon(wolf) + "sprite.image"));
        // it is drawn: the sprite's colour at its place on the screen
        Combat.beside(g, wolf);
        int x = g.getInt(mon(wolf) + "posX") - g.getInt("BattleController.boundLeft");
        int y = g.getInt(mon(wolf) + "posY") - g.getInt("BattleController.boundTop");
        BufferedImage screen = g.screen();
        assertEquals(0x6b4a2b, screen.getRGB(x, y - 16) & 0xffffff);
        // a move (packet mode 6) sends a monster walking to its new target
        final int[] from = new int[3];
        for (int i = 0; i < 3; i++) from[i] = g.getInt(mon(i) + "targetX") << 16 | g.getInt(mon(i) + "targetY");
        final int[] walker = {-1};
        g.waitFor("a monster to get a new target", 15000, () -> {
            for (int i = 0; i < 3; i++) {
                if ((g.getInt(mon(i) + "targetX") << 16 | g.getInt(mon(i) + "targetY")) != from[i]) walker[0] = i;
            }
            return walker[0] >= 0;
        });
        final String m = mon(walker[0]);
        g.waitFor("the monster to reach its target", () -> Math.abs(g.getInt(m + "posX") - g.getInt(m + "targetX")) < 4
            && Math.abs(g.getInt(m + "posY") - g.getInt(m + "targetY")) < 4);
    }

    @Test
    public void b_targetsCycleWithPoundAndTheWolfIsFoughtToDeath() throws Exception {
        final Game g = game;
        final int wolf = Combat.monster(g, "Wolf");
        Combat.beside(g, wolf);
        // # numbers every monster on the map; the wolf's digit selects it
        Combat.pick(g, wolf);
        assertEquals(100 + wolf, g.getInt("BattleController.targetCode"));
        assertFalse(g.getBool("BattleController.isConfirming"));
        int exp = g.getInt("BattleController.expCurrent");
        // OK attacks: the hit (packet mode 7) brings the new hp, its damage number (in the colour of the player's own
        // hits: the packet's attacker is the player's id) and the hp bar
        final int hp = g.getInt(mon(wolf) + "hp");
        Combat.ready(g);
        g.press(Game.FIRE);
        g.waitFor("the hit and its damage number", () -> {
            int now = g.getInt(mon(wolf) + "hp");
            return now < hp && ((int[]) g.get(mon(wolf) + "hitNumbers"))[0] == hp - now && g.getBool(mon(wolf) + "saEffect");
        });
        assertTrue(g.getBool(mon(wolf) + "inCombat"));
        // the wolf strikes back: the player's hp is the stand-in's
        g.waitFor("the player's hp", () -> g.getInt("BattleController.player.hp") == Combat.role(g, "hero")[4]);
        assertTrue(g.getInt("BattleController.player.hp") < g.getInt("BattleController.player.maxHp"));
        // the attack goes on by itself until the wolf is dead; case 81: it leaves (unlocked, its id freed, the death
        // strip plays), stops being the target (the stand-in made it one with case 34), and exp grows (case 18 EX)
        Combat.fight(g, wolf, "the wolf's death", () -> g.getInt(mon(wolf) + "id") == 0);
        assertFalse(g.getBool(mon(wolf) + "living"));
        assertEquals(null, g.get("BattleController.currentCombatant"));
        g.waitUntil("BattleController.expCurrent", exp + 25);
    }

    @Test
    public void c_theBoarIsWorthALevel() throws Exception {
        final Game g = game;
        final int boar = Combat.monster(g, "Boar");
        assertEquals(1, g.getInt("BattleController.playerLevel"));
        int points = g.getInt("BattleController.statPoints");
        Combat.fight(g, boar, "the boar's death", () -> g.getInt(mon(boar) + "id") == 0);
        // the killing blow's number (hitNumberTicks counts its steps) goes down one step a frame, as on a living monster
        int steps = g.getInt(mon(boar) + "hitNumberTicks"), frames = 0, t = g.getInt("MainCanvas.frameTime");
        for (long end = System.currentTimeMillis() + 5000; g.getInt(mon(boar) + "hitNumberTicks") > 0 && System.currentTimeMillis() < end; Game.sleep(5)) {
            if (g.getInt("MainCanvas.frameTime") != t) frames++;
            t = g.getInt("MainCanvas.frameTime");
        }
        assertTrue(frames + " frames for " + steps + " steps", steps > 4 && frames >= steps - 1);
        g.waitUntil("BattleController.playerLevel", 2);
        g.waitFor("the level-up effect", () -> g.get("BattleController.upgradeAnim") != null);
        // 25 + 100 exp: level 2 with 25 of 200; hp and mp full; five more attribute points
        assertEquals(25, g.getInt("BattleController.expCurrent"));
        assertEquals(175, g.getInt("BattleController.expRemain"));
        assertEquals(47 * 25 / 200, g.getInt("BattleController.expBarWidth"));
        assertEquals(g.getInt("BattleController.player.maxHp"), g.getInt("BattleController.player.hp"));
        assertEquals(g.getInt("Fighter.maxMp"), g.getInt("Fighter.mp"));
        assertEquals(points + 5, g.getInt("BattleController.statPoints"));
    }

    @Test
    public void d_attributePointsRaiseTheStats() {
        final Game g = game;
        int str = g.getInt("BattleController.strength"), dex = g.getInt("BattleController.agility");
        int intel = g.getInt("BattleController.intelligence"), points = g.getInt("BattleController.statPoints");
        int maxHp = g.getInt("BattleController.player.maxHp");
        // the role page (main menu 1): RIGHT adds a point to the stat under the cursor (no more than there are),
        // LEFT takes one back, DOWN goes to the next stat
        Combat.menu(g, 1);
        assertEquals(14, g.getInt("BattleController.dialog.commandType"));
        for (int k = 0; k <= points; k++) g.press(Game.RIGHT);
        short[] delta = (short[]) g.get("BattleController.dialog.pointDeltas");
        assertEquals(points, delta[0]);
        for (int k = 2; k < points; k++) g.press(Game.LEFT);
        g.press(Game.DOWN, Game.RIGHT);
        delta = (short[]) g.get("BattleController.dialog.pointDeltas");
        assertEquals(2, delta[0]);
        assertEquals(1, delta[1]);
        // OK asks, OK again sends setpoint; the menu closes and the stand-in's stats come back (case 18)
        g.press(Game.FIRE, Game.FIRE);
        g.waitUntil("BattleController.screenState", 1);
        g.waitUntil("BattleController.player.maxHp", maxHp + 4);
        assertEquals(str + 2, g.getInt("BattleController.strength"));
        assertEquals(dex + 1, g.getInt("BattleController.agility"));
        assertEquals(intel, g.getInt("BattleController.intelligence"));
        assertEquals(points - 3, g.getInt("BattleController.statPoints"));
    }

    @Test
    public void e_theBearKillsAndTheRoleRevivesInPlace() throws Exception {
        final Game g = game;
        int x = die(g);
        // row 1 of the death screen: "relive 2", back on the spot with half the hp
        g.press(Game.DOWN, Game.FIRE);
        g.waitUntil("BattleController.screenState", 1);
        int[] role = Combat.role(g, "hero");
        assertEquals(role[4], g.getInt("BattleController.player.hp"));
        assertEquals(g.getInt("BattleController.player.maxHp") / 2, role[4]);
        assertEquals(x, g.getInt("BattleController.player.posX"));
    }

    @Test
    public void f_theBearKillsAgainAndTheRoleRevivesInTown() throws Exception {
        final Game g = game;
        die(g);
        // row 0: "dead", back at the village's arrival point with full hp (the map loads again)
        g.press(Game.FIRE);
        g.waitFor("the map loaded again", 20000, () -> g.getInt("BattleController.screenState") != 6
            && g.getInt("BattleController.screenState") != 2 && g.getInt("BattleController.player.hp") > 0);
        // as on entering the world, the menu opens with the map
        if (g.getInt("BattleController.screenState") == 3) InWorld.leaveMenu(g);
        int[] role = Combat.role(g, "hero");
        assertEquals(role[4], g.getInt("BattleController.player.hp"));
        assertEquals(g.getInt("BattleController.player.maxHp"), role[4]);
        assertEquals(g.getInt("BattleController.startX"), g.getInt("BattleController.player.posX"));
        // the map's monsters came again with it
        assertEquals(3, g.getInt("BattleController.creatureCount"));
        assertTrue(g.getBool(mon(Combat.monster(g, "Bear")) + "living"));
    }

    /** Attacks the bear until its strikes back bring the player to 0 hp; waits for the death screen. Returns the x. */
    static int die(final Game g) throws Exception {
        Combat.fight(g, Combat.monster(g, "Bear"), "the player's death", () -> g.getInt("BattleController.player.hp") <= 0);
        int x = g.getInt("BattleController.player.posX");
        g.waitUntil("BattleController.screenState", 6);
        assertEquals(0, g.getInt("MenuPanel.selection[2]"));
        return x;
    }
}
