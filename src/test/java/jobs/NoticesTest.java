package jobs;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.*;

import harness.Game;

/**
 * J35 and J36: the notice box (87 T=0), the help box and its switch (87 T=1), the guide pages, the region catalog (85), a
 * server event (41 call), a server's notice in the message box (30 SH).
 */
public class NoticesTest {
    static Game game;

    @BeforeClass
    public static void start() {
        game = InWorld.start("hero");
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    @After
    public void backToWalking() {
        SystemKeys.walk(game);
    }

    @Test
    public void theNewsComeInANoticeBox() {
        Game g = game;
        SystemKeys.herald(g, 0);
        g.waitUntil("BattleController.screenState", 24);
        assertEquals(52, g.getInt("BattleController.dialog.commandType"));
        assertTrue(g.getString("BattleController.dialog.noticeMessage").startsWith("Welcome to Village."));
    }

    @Test
    public void aHelpBoxComesWhileHelpIsOnAndItsSwitchTurnsHelpOff() {
        Game g = game;
        assertEquals("tip hero\n", g.server().ask("admin/hero/tip"));
        g.waitUntil("BattleController.screenState", 23);
        assertEquals(51, g.getInt("BattleController.dialog.commandType"));
        assertTrue(g.getString("BattleController.dialog.helpMessage").startsWith("Tip for hero"));
        // RSK goes from the text to the box's two choices; the second one switches help off
        g.press(Game.RSK);
        assertEquals(1, g.getInt("BattleController.dialog.mode"));
        g.press(Game.DOWN);
        assertEquals(1, g.getInt("MenuPanel.selection[1]"));
        g.press(Game.LSK);
        g.waitUntil("BattleController.screenState", 1);
        assertFalse(g.getBool("BattleController.showHelp"));
        g.waitFor("help off on the server", () -> g.server().ask("admin/hero/settings").contains("switchHelp=1"));
        assertEquals("help is off for hero\n", g.server().ask("admin/hero/tip"));
    }

    @Test
    public void theGuidePagesOpenFromTheSystemMenu() {
        Game g = game;
        // page 1: a text page that RSK closes
        guidePage(g, 1);
        assertEquals(31, g.getInt("BattleController.dialog.commandType"));
        g.press(Game.RSK);
        g.waitUntil("BattleController.screenState", 1);
        // page 5: a list whose entries open a detail page (41) and come back (35) with LSK; RSK closes it
        guidePage(g, 5);
        assertEquals(35, g.getInt("BattleController.dialog.commandType"));
        g.press(Game.LSK);
        assertEquals(41, g.getInt("BattleController.dialog.commandType"));
        g.press(Game.LSK);
        assertEquals(35, g.getInt("BattleController.dialog.commandType"));
        g.press(Game.RSK);
        g.waitUntil("BattleController.screenState", 1);
    }

    private static void guidePage(Game g, int page) {
        InWorld.settle(g);
        SystemKeys.systemItem(g, 2);
        g.waitUntil("BattleController.subState", 71);
        for (int n = 0; g.getInt("MenuPanel.selection[1]") != page; n++) {
            if (n > 8) throw new AssertionError("the guide cursor does not reach page " + page);
            g.press(Game.RIGHT);
        }
        g.press(Game.LSK);
        g.waitUntil("BattleController.screenState", 22);
    }

    @Test
    public void theRegionCatalogFillsTheWorldMap() {
        Game g = game;
        SystemKeys.herald(g, 2);
        g.waitFor("the catalog", () -> ((java.util.Hashtable<?, ?>) g.get("BattleController.regionTable")).size() == 2);
        String[] village = (String[]) ((java.util.Hashtable<?, ?>) g.get("BattleController.regionTable")).get("1|1");
        assertArrayEquals(new String[] {"1", "Village", "1", "1", "5"}, village);
    }

    /** The server's answer to the PK switch (*) is a notice (case 30 SH): the message box rolls up with it, then goes. */
    @Test
    public void aServerNoticeRollsUpInTheMessageBox() {
        Game g = game;
        g.press(Game.STAR);
        g.waitFor("the notice in the box", () -> Social.notice(g).startsWith("PK mode is on"));
        assertTrue(g.getBool("BattleController.messageVisible"));
        g.waitFor("the box drawn", () -> g.getInt("BattleController.messageScroll") > 0);
        g.waitFor("the box gone", () -> g.get("BattleController.messageLines") == null);
        g.press(Game.STAR);
        g.waitFor("PK off", () -> Social.notice(g).startsWith("PK mode is off"));
    }

    @Test
    public void aServerEventShowsItsTextThenCloses() {
        Game g = game;
        SystemKeys.herald(g, 1);
        g.waitUntil("BattleController.screenState", 18);
        g.waitFor("the event's text", () -> String.join(" ", (String[]) g.get("BattleController.dialog.descriptionLines")).startsWith("Wolf week"));
        g.waitUntil("BattleController.subState", 0);
        g.press(Game.RSK);
        g.waitUntil("BattleController.screenState", 1);
    }
}
