package jobs;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Game;

/**
 * J29 team: the stand-in's second player (Lan) invited from the nearby list; the team list and the teammates' hp
 * bars; follow and stop following; the lead handed over; a member kicked; the team left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TeamTest {
    static Game g;

    @BeforeClass
    public static void start() {
        g = InWorld.start("hero");
    }

    @AfterClass
    public static void stop() {
        g.stop();
    }

    static String[] members() {
        return (String[]) g.get("BattleController.memberNames");
    }

    static void invite() {
        Social.social(g, 1);
        Social.waitForList(g, 7);
        Social.option(g, "组队");
        g.waitFor("the team", () -> members() != null && members().length == 2);
        WorldSteps.backToWorld(g);
    }

    /** The menu's team entry (3): the team list, the cursor on Lan's row. */
    static void teamList() {
        Social.menu(g, 3);
        g.waitFor("the team list", () -> g.getInt("BattleController.screenState") == 11 && g.getInt("BattleController.menuState") == 10);
        InWorld.settle(g);
        Social.row(g, Arrays.asList((String[]) g.get("BattleController.memberRoles")).indexOf("901"));
    }

    @Test
    public void a_anInvitedPlayerJoinsAndTheTeamListShowsBoth() {
        invite();
        assertEquals(Arrays.asList("hero/1", "Lan/1"), Arrays.asList(members()));
        assertEquals(Arrays.asList("1001", "901"), Arrays.asList((String[]) g.get("BattleController.memberRoles")));
        assertEquals(5, ((byte[]) g.get("BattleController.memberClasses"))[1]);
        assertEquals(1, ((short[]) g.get("BattleController.memberRooms"))[1]);
        assertEquals(1, g.getInt("BattleController.actors[0].teamFlag"));
        teamList();
        assertEquals("Lan/1", g.call("BattleController.dialog.getLabelBase", 2));
        assertEquals("901", g.call("BattleController.dialog.getSubLabel"));
        WorldSteps.backToWorld(g);
    }

    @Test
    public void b_theTeammatesHpBarComesWithThePoll() {
        // 18 DW: Lan's hp in percent, drawn 48 pixels wide at full hp
        g.waitFor("Lan's hp bar", () -> g.get("BattleController.teammateHpPercent") != null
            && ((byte[]) g.get("BattleController.teammateHpPercent"))[1] == 48);
    }

    /**
     * Following steers the player (BattleController.following) to where the stand-in says Lan stands (case 34). The
     * map's portal (460, 250; the player is put on it, arrows don't move a follower) leads to the menu on entering,
     * whose entry 3 stops following: the arrows move the player again. Back through the other map's portal.
     */
    @Test
    public void c_followAndStopFollowing() {
        teamList();
        Social.option(g, "Go\u0323i");
        g.waitFor("the answer", () -> Social.notice(g).indexOf("You follow Lan") >= 0);
        WorldSteps.backToWorld(g);
        assertTrue(g.getBool("BattleController.following"));
        g.waitFor("the player beside Lan", () -> Math.abs(WorldSteps.x(g) - 300) <= 12 && Math.abs(WorldSteps.y(g) - 230) <= 12);
        g.set("BattleController.player.posX", 484);
        g.set("BattleController.player.posY", 256);
        g.press(Game.FIRE);
        g.waitFor("the menu on entering map2", 20000, () -> "map2".equals(g.getString("BattleController.mapName"))
            && g.getInt("BattleController.subState") == 2 && g.getInt("BattleController.screenState") == 3);
        InWorld.settle(g);
        g.press(Game.NUM3);
        g.waitFor("the answer", () -> Social.notice(g).indexOf("You stop following") >= 0);
        assertFalse(g.getBool("BattleController.following"));
        WorldSteps.backToWorld(g);
        WorldSteps.walkTo(g, 48, 240);
        g.press(Game.FIRE);
        g.waitUntil("BattleController.menuState", 90);
        g.press(Game.FIRE);
        g.waitFor("map1 to load", 20000, () -> "map1".equals(g.getString("BattleController.mapName"))
            && g.getInt("MainCanvas.sceneId") == 12 && g.getInt("BattleController.screenState") != 2);
        InWorld.leaveMenu(g);
    }

    @Test
    public void d_theLeadIsHandedOver() {
        Social.lansMenu(g);
        Social.digit(g, "禅让");
        g.waitFor("Lan leading", () -> members()[0].startsWith("Lan"));
        WorldSteps.backToWorld(g);
    }

    @Test
    public void e_aKickedMemberLeavesAndTheTeamIsGone() {
        teamList();
        Social.option(g, "踢出");
        g.waitFor("no team", () -> g.get("BattleController.memberNames") == null);
        WorldSteps.backToWorld(g);
        Social.menu(g, 3);
        g.waitFor("the hint", () -> g.getString("BattleController.hintText") != null);
        assertEquals(3, g.getInt("BattleController.screenState"));
        WorldSteps.backToWorld(g);
    }

    @Test
    public void f_theTeamIsLeft() {
        invite();
        teamList();
        Social.option(g, "离队");
        g.waitFor("no team", () -> g.get("BattleController.memberNames") == null);
        assertEquals(0, g.getInt("BattleController.actors[0].teamFlag"));
        WorldSteps.backToWorld(g);
    }
}
