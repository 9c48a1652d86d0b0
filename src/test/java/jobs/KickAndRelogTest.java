/*
 * Drives one logged-in game, shared by all four tests, through server admin commands for hero: an
 * error text, a re-login order, a dropped connection and a kick. Each test starts where the last
 * one left off, so they run in name order, and the kick, which removes hero from the world, comes
 * last.
 */
package jobs;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.*;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.junit.runners.MethodSorters;

import harness.Game;

/**
 * J41 and the re-login: the server's error text (30 Err), its re-login order (30 L=3; the entering menu's link to the
 * publisher's page), a lost connection, the kick (18 Err).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KickAndRelogTest {
    static Game game;
    /**
     * Texts shown through the emulator's message listener, collected for the whole run; the
     * re-login test looks in them for the page request handed to the platform.
     */
    static final Vector<String> messages = new Vector<String>();

    @BeforeClass
    public static void start() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.addElement(text);
            }
        });
        game = InWorld.start("hero");
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    @Test
    public void a_anErrorInTheGameIsAChatLine() {
        Game g = game;
        g.server().ask("admin/hero/error");
        g.waitFor("the chat line", () -> {
            // The chat store is an array whose first element holds the chat lines as a String
            // array.
            for (String l : (String[]) ((Object[]) g.get("GameMessageHandler.chatMessages"))[0]) {
                if ("The server could not save hero's bag.".equals(l)) return true;
            }
            return false;
        });
        // The error changes no screen: the main canvas stays in state 3, the state inTheWorldAgain
        // waits for on the map.
        assertEquals(3, g.getInt("MainCanvas.screenState"));
    }

    @Test
    public void b_theServersReloginOrderLogsInAgain() {
        Game g = game;
        g.server().ask("admin/hero/relog");
        g.waitUntil("BattleController.screenState", 2);
        inTheWorldAgain(g);
        // the menu that comes with entering: its item 4 hands the publisher's page to the platform and goes on playing
        for (int n = 0; g.getInt("MenuPanel.selection[1]") != 4; n++) {
            if (n > 6) throw new AssertionError("the menu cursor does not reach item 4");
            g.press(Game.DOWN);
        }
        assertTrue(((String[]) g.get("BattleController.dialog.optionLabels"))[4].endsWith("Trang chủ"));
        g.press(Game.LSK);
        g.waitUntil("BattleController.screenState", 1);
        g.waitFor("the platform's request", () -> messages.toString().contains("http://www.publisher.example"));
        InWorld.settle(g);
    }

    @Test
    public void c_aLostConnectionLogsInAgainByItself() {
        Game g = game;
        g.server().ask("admin/hero/drop");
        // the client tears the session down and logs in again by itself; the server answers with the roles
        g.waitUntil("MainCanvas.screenState", 4);
        // After the automatic login the line list comes again, so the line and hero's slot are
        // picked as in a fresh login.
        InWorld.waitForList(g, "the line list after the new login", 2);
        InWorld.pickLine(g);
        InWorld.enterRole(g, InWorld.slotOf(g, "hero"));
        inTheWorldAgain(g);
        InWorld.leaveMenu(g);
    }

    @Test
    public void d_aKickShowsTheTextAndGoesBackToTheMainMenu() {
        Game g = game;
        g.server().ask("admin/hero/kick");
        g.waitFor("the alert", () -> "The server has disconnected hero.".equals(g.alertText()));
        // The main canvas must be in state 1 with a MainMenuCanvas on screen, given a limit of
        // 15000.
        g.waitFor("the main menu", 15000, () -> g.getInt("MainCanvas.screenState") == 1 && g.current() != null
            && g.current().getClass().getName().equals("unnamed.MainMenuCanvas"));
        // The server confirms the kick: hero is no longer in the world.
        assertEquals("no such player in the world\n", g.server().ask("admin/hero/settings"));
    }

    private static void inTheWorldAgain(Game g) {
        // Scene 12 on screen state 3 marks the map, and BattleController.screenState must also
        // have left 2, the state the re-login passes through.
        g.waitFor("the map after the new login", 30000, () -> g.getInt("MainCanvas.screenState") == 3 && g.getInt("MainCanvas.sceneId") == 12
            && g.getInt("BattleController.screenState") != 2);
        assertEquals("hero", g.getString("BattleController.player.name"));
        assertEquals("map1", g.getString("BattleController.mapName"));
    }
}
