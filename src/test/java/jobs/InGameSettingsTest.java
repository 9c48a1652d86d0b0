package jobs;

import static org.junit.Assert.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

import harness.Game;

/** J34 and J40: the in-game settings reach the server and the record store; back to login; quit to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameSettingsTest {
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
    public void a_settingsAreSentAndKeptAfterQuitAndRestart() {
        Game g = game;
        // display: others' names on, chat messages off, the minimap off, help off (sends switchHelp 1)
        SystemKeys.settings(g, 1);
        g.waitUntil("BattleController.dialog.commandType", 26);
        boolean others = g.getBool("BattleController.menuVisible");
        for (int row = 1; row <= 4; row++) {
            SystemKeys.row(g, row);
            g.press(Game.FIRE);
        }
        g.press(Game.LSK);
        g.waitUntil("BattleController.screenState", 1);
        assertEquals(!others, g.getBool("BattleController.menuVisible"));
        assertFalse(g.getBool("BattleController.showMinimap"));
        assertFalse(g.getBool("BattleController.showHelp"));
        // the server's notice leaves the player's chat-message setting as it is: the box stays hidden
        g.waitFor("the server's notice", () -> Social.notice(g).equals("Help is off."));
        assertFalse(g.getBool("BattleController.messageVisible"));
        // environment: 2468 as arrows on
        SystemKeys.settings(g, 2);
        g.waitUntil("BattleController.dialog.commandType", 27);
        SystemKeys.row(g, 2);
        g.press(Game.FIRE);
        g.press(Game.LSK);
        g.waitUntil("BattleController.screenState", 1);
        assertTrue(g.getBool("BattleController.autoFightEnabled"));
        // function: gifts level 1, team invitations 1, PK on (all three sent), text scroll speed one step up
        SystemKeys.settings(g, 3);
        g.waitUntil("BattleController.dialog.commandType", 28);
        int speed = g.getInt("BattleController.scrollStep");
        g.press(Game.RIGHT);
        SystemKeys.row(g, 1);
        g.press(Game.RIGHT);
        SystemKeys.row(g, 2);
        g.press(Game.RIGHT);
        SystemKeys.row(g, 3);
        g.press(Game.RIGHT);
        g.press(Game.LSK);
        g.waitFor("the settings the server keeps", () -> {
            String kept = g.server().ask("admin/hero/settings");
            return kept.contains("ai=1") && kept.contains("switchTeam=1") && kept.contains("switchHelp=1");
        });
        assertEquals(1, g.getInt("BattleController.giftAcceptMode"));
        assertEquals(1, g.getInt("BattleController.teamInviteMode"));
        assertEquals(speed + 1, g.getInt("BattleController.scrollStep"));
        g.waitFor("PK on (case 18 PKM)", () -> (g.getInt("BattleController.player.statusFlags") & 0xff) == 18);
        // quit: the main menu; the settings are in SYS and come back at the next start
        SystemKeys.walk(g);
        SystemKeys.quit(g);
        assertNotNull(g.get("MainCanvas.mainMenu"));
        game = g.restart();
        assertEquals(!others, game.getBool("BattleController.menuVisible"));
        assertFalse(game.getBool("BattleController.messageVisible"));
        assertFalse(game.getBool("BattleController.showMinimap"));
        assertFalse(game.getBool("BattleController.showHelp"));
        assertTrue(game.getBool("BattleController.autoFightEnabled"));
        assertEquals(speed + 1, game.getInt("BattleController.scrollStep"));
    }

    @Test
    public void b_backToLoginLogsInAgain() {
        Game g = game;
        if (g.getInt("MainCanvas.screenState") != 3) InWorld.enter(g, "hero");
        SystemKeys.settings(g, 4);
        g.waitUntil("BattleController.subState", 65);
        g.waitFor("the map of the new login", 20000, () -> g.getInt("BattleController.subState") != 65
            && g.getInt("MainCanvas.screenState") == 3 && g.getInt("MainCanvas.sceneId") == 12 && g.getInt("BattleController.screenState") != 2);
        assertEquals("hero", g.getString("BattleController.player.name"));
        assertEquals("map1", g.getString("BattleController.mapName"));
    }
}
