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
 * J28 other players, friends, enemies: the second player of the stand-in (Lan) in view on the map (case 62), the
 * nearby list, a friend added from it, the friends list (online first), a friend's profile and equipment, a friend
 * removed. (The enemy list is in DuelPkTest: a lost duel fills it.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {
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

    @Test
    public void a_theOtherPlayerInViewIsOnTheMapAndInTheNearbyList() {
        g.waitFor("Lan in view", () -> g.get("BattleController.actors[0]") != null);
        assertEquals("Lan", g.getString("BattleController.actors[0].name"));
        assertEquals("901", g.getString("BattleController.actors[0].playerId"));
        Social.social(g, 1);
        Social.waitForList(g, 7);
        assertEquals("Lan", names()[0]);
        assertEquals("901", ((String[]) g.get("BattleController.listKeys"))[0]);
        WorldSteps.backToWorld(g);
    }

    @Test
    public void b_aFriendAddedFromTheNearbyListIsInTheFriendsList() {
        Social.social(g, 1);
        Social.waitForList(g, 7);
        Social.option(g, "结交");
        g.waitFor("the answer", () -> Social.notice(g).indexOf("friend") >= 0);
        WorldSteps.backToWorld(g);
        Social.social(g, 2);
        Social.waitForList(g, 6);
        assertEquals(1, names().length);
        assertTrue(names()[0], names()[0].startsWith("Lan") && names()[0].indexOf("(Online)") > 0);
        assertEquals("901", ((String[]) g.get("BattleController.listKeys"))[0]);
        WorldSteps.backToWorld(g);
    }

    @Test
    public void c_aFriendsProfileShowsTheFriendAndTheEquipment() {
        Social.social(g, 2);
        Social.waitForList(g, 6);
        Social.option(g, "查看");
        // the profile panel (drawn while profileShown): the name in its title, level [0], sect [2], title [3], guild [4]
        g.waitFor("the profile", () -> g.getInt("BattleController.menuState") == 12 && g.getBool("MenuPanel.profileShown"));
        assertTrue(((String[]) g.get("BattleController.dialog.titles"))[0].startsWith("Lan"));
        assertNotNull(g.get("MenuPanel.headerImage"));
        String[] stats = (String[]) g.get("BattleController.heroStats");
        assertEquals(Arrays.asList("5", "Thi\u1ebfu L\u00e2m", "-", "-"), Arrays.asList(stats[0], stats[2], stats[3], stats[4]));
        // Lan wears the stand-in's sword: the weapon slot
        assertEquals("Sword", ((String[]) g.get("MenuPanel.equipNames"))[0]);
        WorldSteps.backToWorld(g);
    }

    @Test
    public void d_aFriendRemovedLeavesTheFriendsList() {
        Social.social(g, 2);
        Social.waitForList(g, 6);
        Social.option(g, "Xóa");
        g.waitFor("the answer", () -> Social.notice(g).indexOf("no longer") >= 0);
        // the list on the screen is emptied: its one row says so
        g.waitFor("the emptied list", () -> Arrays.asList("You have no friends.").equals(Arrays.asList((String[]) g.get("BattleController.dialog.messageLines"))));
        WorldSteps.backToWorld(g);
        Social.social(g, 2);
        g.waitFor("the empty friends list", () -> Social.notice(g).indexOf("no friends") >= 0);
        WorldSteps.backToWorld(g);
    }

    /** The friends list (case 40 T=6) puts the online friends before the offline ones. */
    @Test
    public void e_onlineFriendsComeFirst() {
        Social.social(g, 1);
        Social.waitForList(g, 7);
        g.call("TokenReader.handleCommands", (Object) new String[] {"C=40=T=6=N=Bao=OL=0=O=7=N=Lan=OL=1=O=901=N=Cam=OL=0=O=8=N=Dan=OL=1=O=9=E=0"});
        Social.waitForList(g, 6);
        String[] n = names(), ids = (String[]) g.get("BattleController.listKeys");
        assertEquals(4, n.length);
        for (int i = 0; i < 4; i++) {
            assertTrue(Arrays.toString(n), n[i].endsWith(i < 2 ? "(Online)..." : "(Offline)"));
            assertEquals(n[i].startsWith("Lan") ? "901" : n[i].startsWith("Dan") ? "9" : n[i].startsWith("Cam") ? "8" : "7", ids[i]);
        }
        WorldSteps.backToWorld(g);
    }
}
