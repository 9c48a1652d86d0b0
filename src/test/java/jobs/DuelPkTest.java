package jobs;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Game;

/**
 * J30 duel and PK, and the enemy list (J28) that a lost duel fills: the * key and the function settings switch PK
 * on and off and the flag follows the server; a duel asked of the stand-in's second player (Lan) from her menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelPkTest {
    static Game g;

    @BeforeClass
    public static void start() {
        g = InWorld.start("hero");
    }

    @AfterClass
    public static void stop() {
        g.stop();
    }

    static String[] names() {
        return (String[]) g.get("BattleController.listLabels");
    }

    static boolean pk() {
        return (g.getInt("BattleController.player.statusFlags") & 0xff) == 18;
    }

    @Test
    public void a_theStarKeySwitchesPkOnAndOff() {
        assertFalse(pk());
        g.press(Game.STAR);
        g.waitFor("PK on", () -> pk());
        assertTrue(Social.notice(g).indexOf("PK mode is on") >= 0);
        g.press(Game.STAR);
        g.waitFor("PK off", () -> !pk());
        // a keyboard's * whose release comes as 8 (shift let go first) does not hold the next one
        g.pressReleasedAs(Game.STAR, Game.NUM8);
        g.waitFor("PK on", () -> pk());
        g.press(Game.STAR);
        g.waitFor("PK off again", () -> !pk());
    }

    /** System (0), settings (1), the function settings (3): the PK row (2), LEFT flips it, FIRE applies. */
    static void pkSetting() {
        Social.menu(g, 0);
        g.waitUntil("BattleController.subState", 19);
        Social.entry(g, 1);
        g.waitUntil("BattleController.subState", 16);
        g.press(Game.NUM3);
        g.waitFor("the function settings", () -> g.getInt("BattleController.dialog.commandType") == 28);
        InWorld.settle(g);
        while (g.getInt("MenuPanel.selection[1]") < 2) g.press(Game.DOWN);
        g.press(Game.LEFT);
        g.press(Game.FIRE);
    }

    @Test
    public void b_theSettingSwitchesPkOnAndOff() {
        pkSetting();
        g.waitFor("PK on", () -> pk());
        WorldSteps.backToWorld(g);
        pkSetting();
        g.waitFor("PK off", () -> !pk());
        WorldSteps.backToWorld(g);
    }

    /** A duel asked of Lan: she takes it up and wins (her level is higher), so she goes on the enemy list. */
    @Test
    public void c_aLostDuelPutsTheWinnerOnTheEnemyList() {
        Social.social(g, 3);
        g.waitFor("the hint", () -> g.getString("BattleController.hintText") != null);
        assertEquals(3, g.getInt("BattleController.screenState"));
        WorldSteps.backToWorld(g);
        Social.lansMenu(g);
        Social.digit(g, "比武");
        g.waitFor("the duel's end", () -> Social.notice(g).indexOf("Lan wins") >= 0);
        assertEquals("901", ((Hashtable<?, ?>) g.get("BattleController.enemyIds")).get("Lan"));
        WorldSteps.backToWorld(g);
    }

    /** The enemy list: her equipment, where she is, and off the list. */
    @Test
    public void d_theEnemyList() {
        Social.social(g, 3);
        Social.waitForList(g, 14);
        assertEquals("Lan", g.call("BattleController.dialog.getLabelBase", 2));
        assertEquals("901", g.call("BattleController.dialog.getSubLabel"));
        Social.option(g, "Mang...");
        g.waitFor("her equipment", () -> g.getInt("BattleController.menuState") == 12);
        assertEquals("Sword", ((String[]) g.get("MenuPanel.equipNames"))[0]);
        WorldSteps.backToWorld(g);
        Social.social(g, 3);
        Social.waitForList(g, 14);
        Social.option(g, "探寻");
        g.waitFor("where she is", () -> Social.notice(g).indexOf("Village") >= 0);
        WorldSteps.backToWorld(g);
        Social.social(g, 3);
        Social.waitForList(g, 14);
        Social.option(g, "Xóa");
        g.waitFor("her off the list", () -> ((Hashtable<?, ?>) g.get("BattleController.enemyIds")).isEmpty());
        WorldSteps.backToWorld(g);
    }
}
