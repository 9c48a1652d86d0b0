package jobs;

import static jobs.Combat.mon;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Game;

/**
 * J16 and J17, one role through them in turn: the skill list (case 16), keys bound to skills (savekey, back with
 * the next login), a cast after its chant, the code's refusals (a passive skill takes no key, a skill on cooldown or
 * without the mana does not cast), an upgrade, and the heal's status effect that shows and expires (case 86).
 * The stand-in's first school: 101 Toughness (passive), 102 Strike, 103 Whirl (500 ms chant, 5 s cooldown, 10 MP),
 * 104 Heal (no target).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillTest {
    static Game game;

    @BeforeClass
    public static void start() {
        game = InWorld.start("hero");
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    static int[] slot(Game g, int key) {
        return ((int[][]) g.get("BattleController.skillSlots"))[key];
    }

    @Test
    public void a_theSkillListShowsNamesCostsAndCooldowns() {
        Game g = game;
        Combat.menu(g, 4);
        assertEquals(8, g.getInt("BattleController.menuState"));
        assertEquals(11, g.getInt("BattleController.screenState"));
        assertArrayEquals(new String[] {"Toughness", "Strike", "Whirl", "Heal"},
            java.util.Arrays.copyOf((String[]) g.get("BattleController.skillNames"), 4));
        assertEquals(103, g.getInt("BattleController.skillIds[2]"));
        assertEquals(10, g.getInt("BattleController.skillManaCost[2]"));
        assertEquals(5000, g.getInt("BattleController.skillCooldownMs[2]"));
        String text = g.getString("BattleController.skillDescriptions[2]");
        assertTrue(text, text.contains("5秒冷却") && text.endsWith("10。  "));
        assertTrue(g.getString("BattleController.skillDescriptions[0]").startsWith("被动技能"));
    }

    @Test
    public void b_skillsAreBoundToKeysAndAPassiveOneIsRefused() {
        Game g = game;
        // the cursor on the passive skill: no key for it
        assertEquals(0, g.getInt("MenuPanel.selection[2]"));
        g.press(Game.NUM1);
        assertTrue(g.getString("BattleController.hintText").contains("th\u1ee5 \u0111\u1ed9ng"));
        assertEquals(0, slot(g, 0)[0]);
        // Strike on 1, Whirl on 2, Heal on 3
        for (int k = 1; k <= 3; k++) {
            g.press(Game.RIGHT, Game.NUM0 + k);
            assertArrayEquals(new int[] {k, k, 0, 1}, slot(g, k - 1));
        }
        // RSK leaves the list; the keys are taken (status 2) and sent (savekey)
        g.press(Game.RSK);
        g.waitUntil("BattleController.screenState", 1);
        assertArrayEquals(new int[] {1, 1, 0, 2}, slot(g, 0));
    }

    @Test
    public void c_aSkillCastsAfterItsChantOnAPickedTarget() {
        final Game g = game;
        final int wolf = Combat.monster(g, "Wolf");
        Combat.beside(g, wolf);
        // no target picked yet: Whirl needs one and does not start
        g.press(Game.NUM2);
        assertEquals("Mục tiêu lỗi", g.getString("BattleController.hintText"));
        assertFalse(g.getBool("BattleController.player.chanting"));
        Combat.pick(g, wolf);
        final int hp = g.getInt(mon(wolf) + "hp");
        final int mp = g.getInt("Fighter.mp");
        Combat.ready(g);
        Combat.beside(g, wolf);
        g.press(Game.NUM2);
        // the chant (500 ms) first, the cast (and the hit) after it
        assertTrue(g.getBool("BattleController.player.chanting"));
        assertEquals(hp, g.getInt(mon(wolf) + "hp"));
        g.waitFor("the chant's end", () -> !g.getBool("BattleController.player.chanting"));
        g.waitFor("the hit", () -> g.getInt(mon(wolf) + "hp") < hp);
        g.waitUntil("Fighter.mp", mp - 10);
        g.waitFor("the skill's cooldown", () -> slot(g, 1)[3] > 2);
    }

    @Test
    public void d_aSkillOnItsCooldownDoesNotCast() {
        Game g = game;
        int since = slot(g, 1)[3];
        Combat.ready(g);
        g.press(Game.NUM2);
        assertFalse(g.getBool("BattleController.player.chanting"));
        assertEquals(since, slot(g, 1)[3]);
    }

    @Test
    public void e_aSkillWithoutTheManaDoesNotCast() {
        Game g = game;
        int mp = g.getInt("Fighter.mp");
        g.set("Fighter.mp", 4);
        Combat.ready(g);
        g.press(Game.NUM1);
        assertEquals("MP kh\u00f4ng \u0111\u1ea7y \u0111\u1ee7", g.getString("BattleController.hintText"));
        assertFalse(g.getBool("BattleController.player.chanting"));
        assertEquals(2, slot(g, 0)[3]);
        g.set("Fighter.mp", mp);
    }

    @Test
    public void f_anUpgradeRaisesTheSkillsLevel() {
        Game g = game;
        assertEquals(1, g.getInt("BattleController.skillPoints"));
        assertEquals(1, g.getInt("BattleController.skillLevels[1]"));
        Combat.menu(g, 4);
        // Strike, OK for its options, OK on the first ("Nâng cấp...": ugr_sk)
        g.press(Game.RIGHT, Game.FIRE);
        assertEquals(1, g.getInt("BattleController.dialog.mode"));
        g.press(Game.FIRE);
        g.waitUntil("BattleController.skillLevels[1]", 2);
        g.waitUntil("BattleController.skillPoints", 0);
        assertTrue(g.getString("BattleController.skillDetails[1]").contains("170 percent"));
        g.press(Game.RSK);
        g.waitUntil("BattleController.screenState", 1);
    }

    @Test
    public void g_theHealsStatusEffectShowsAndExpires() {
        final Game g = game;
        Combat.ready(g);
        g.press(Game.NUM3);
        // case 86 IC=3 for 4 s: the icon is on; the countdown (and the stand-in's TM=0) takes it off
        g.waitFor("the status effect", () -> ((Vector<?>) g.get("BattleController.player.effects")).contains((byte) 3));
        assertTrue(g.getInt("BattleController.player.effectLevel3") > 0);
        g.waitFor("the status effect to expire", () -> ((Vector<?>) g.get("BattleController.player.effects")).isEmpty());
        assertEquals(0, g.getInt("BattleController.player.effectTimer3"));
    }

    @Test
    public void z_theKeysComeBackWithTheNextLogin() {
        Game g = game.restart();
        game = g;
        InWorld.enter(g, "hero");
        for (int k = 0; k < 3; k++) assertArrayEquals(new int[] {k + 1, k + 1, 0, 2}, slot(g, k));
    }
}
