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

    /** In the world with the menu that opens on entering left open (its "stop following" entry is tested first). */
    @BeforeClass
    public static void start() {
        g = Game.start();
        InWorld.arrive(g, "hero");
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
    public void a0_stopFollowingFromTheMenuOnEntering() {
        assertEquals(2, g.getInt("BattleController.subState"));
        g.press(Game.NUM3);  // its entry 3 (BattleController.handleMenuAction, subState 2)
        g.waitFor("the answer", () -> Social.notice(g).indexOf("You stop following") >= 0);
        assertEquals(0, g.getInt("BattleController.player.followId"));
        WorldSteps.backToWorld(g);
    }

    @Test
    public void a_anInvitedPlayerJoinsAndTheTeamListShowsBoth() {
        invite();
        assertEquals(Arrays.asList("hero/1", "Lan/1"), Arrays.asList(members()));
        assertEquals(Arrays.asList("1001", "901"), Arrays.asList((String[]) g.get("BattleController.memberRoles")));
        assertEquals(5, ((byte[]) g.get("BattleController.dataBuffer"))[1]);
        assertEquals(1, ((short[]) g.get("BattleController.shortBuffer"))[1]);
        assertEquals(1, g.getInt("BattleController.npcs[0].teamFlag"));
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

    @Test
    public void c_followAndStopFollowing() {
        teamList();
        Social.option(g, "Go\u0323i");
        g.waitFor("the answer", () -> Social.notice(g).indexOf("You follow Lan") >= 0);
        WorldSteps.backToWorld(g);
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
        assertEquals(0, g.getInt("BattleController.npcs[0].teamFlag"));
        WorldSteps.backToWorld(g);
    }
}
