package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Game;

/** J1: log in with account and password; an account or password shorter than the form asks for is refused by the form. */
public class LoginTest {
    static Game game;

    @BeforeClass
    public static void start() {
        game = Game.start();
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    @Test
    public void theFormRefusesShortFieldsAndTheServerListFollowsALogin() {
        Game g = game;
        InWorld.fillLoginForm(g, "1380013800", InWorld.PASSWORD);      // 10 digits
        refused(g, 0);
        InWorld.fillLoginForm(g, InWorld.ACCOUNT, "12345");            // 5 digits
        refused(g, 1);

        InWorld.logIn(g, InWorld.ACCOUNT, InWorld.PASSWORD);
        String[] names = (String[]) g.get("BattleController.listLabels");
        assertEquals("Stand-in server", names[0]);
        assertArrayEquals(new String[] {"1", "exit"}, (String[]) g.get("BattleController.listKeys"));
        assertEquals(InWorld.ACCOUNT, g.getString("MainCanvas.userName"));
        assertNotNull(g.record("USER"));
    }

    /** Submit pressed on a form with a short field: the form stays, its focus back on that field, nothing sent. */
    private static void refused(Game g, int field) {
        g.press(Game.FIRE);
        InWorld.settle(g);
        assertEquals(8, g.getInt("MainCanvas.screenState"));
        assertFalse(g.getBool("MainCanvas.loginForm.ready"));
        assertTrue(g.getBool("MainCanvas.loginForm.hintActive"));
        assertEquals(field, g.getInt("MainCanvas.loginForm.focusIndex"));
        assertEquals(null, g.get("MainCanvas.sender"));
        g.press(Game.RSK);                                             // leave the form
        g.waitFor("the main menu", () -> g.getInt("MainCanvas.screenState") == 1 && g.current() == g.get("MainCanvas.mainMenu"));
    }
}
