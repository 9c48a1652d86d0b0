/*
 * Checks the splash and the main menu on a freshly launched game: start-up records the splash's
 * look before skipping to the menu, and each test then opens one menu item and comes back. The
 * tests share one game but have no fixed order, so a wait before each one holds it until the menu
 * is idle again.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Game;

/** The splash and the main menu with its items (issue 7), from the README's start. */
public class MainMenuTest {
    static Game game;
    /**
     * Recorded during start-up while the splash is up: the main menu canvas has shown fewer than
     * 45 intro frames and has its logo loaded.
     */
    static boolean splashWithLogo;
    /**
     * The splash's top-left pixel with alpha masked off, so 0xffffff means white whatever the
     * alpha byte is.
     */
    static int splashCorner;

    @BeforeClass
    public static void start() {
        game = Game.launch();
        // The splash is drawn by the main menu canvas itself, so that canvas becoming current
        // marks the splash.
        game.waitFor("the splash", () -> game.current() == game.get("MainCanvas.mainMenu"));
        splashWithLogo = game.getInt("MainCanvas.mainMenu.introFrames") < 45 && game.get("MainCanvas.mainMenu.logoImage") != null;
        splashCorner = game.screen().getRGB(0, 0) & 0xffffff;
        game.toMainMenu();
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    @Before
    public void atTheMainMenu() {
        // Menu state 0 and screen state 1 together mean no item is open, whatever the previous
        // test left behind.
        game.waitFor("the main menu", () -> game.current() == game.get("MainCanvas.mainMenu")
            && game.getInt("MainCanvas.mainMenu.state") == 0 && game.getInt("MainCanvas.screenState") == 1);
    }

    @Test
    public void splashThenMenuAt240x320() {
        assertTrue("a white splash with the logo first", splashWithLogo && splashCorner == 0xffffff);
        assertTrue("the splash is over", (game.screen().getRGB(0, 0) & 0xffffff) != 0xffffff);
        assertEquals(240, game.current().getWidth());
        assertEquals(320, game.current().getHeight());
        assertEquals(7, ((String[]) game.get("MainCanvas.mainMenu.menuItems")).length);
        game.mainMenuItem(0);
        // From item 0, UP wraps to item 6, the last of the seven; DOWN then wraps back to 0.
        game.press(Game.UP);
        assertEquals("the cursor wraps to the last item", 6, game.getInt("MainCanvas.mainMenu.selectedItem"));
        game.press(Game.DOWN);
        assertEquals(0, game.getInt("MainCanvas.mainMenu.selectedItem"));
    }

    @Test
    public void loginOpensTheLoginFormAndRskComesBack() {
        game.mainMenuItem(0);
        game.press(Game.FIRE);
        game.waitUntil("MainCanvas.screenState", 8);
        // The login form is drawn on the main canvas, not shown as a screen of its own.
        assertSame(game.get("MainCanvas.instance"), game.current());
        assertNotNull(game.get("MainCanvas.loginForm"));
        game.press(Game.RSK);
        game.waitUntil("MainCanvas.screenState", 1);
    }

    @Test
    public void quickLoginShowsItsAlert() {
        alertOf(1);
    }

    @Test
    public void registerShowsItsAlert() {
        alertOf(2);
    }

    /**
     * Items 1 and 2 each answer FIRE with a non-empty alert whose OK sits on the right soft key;
     * RSK dismisses it.
     */
    private void alertOf(int item) {
        game.mainMenuItem(item);
        game.press(Game.FIRE);
        game.waitFor("the alert", () -> game.alertText() != null);
        assertTrue(game.alertText().length() > 0);
        assertEquals("the alert's OK is on the right soft key", "OK", game.softKeyLabel(Game.RSK));
        game.press(Game.RSK);
        game.waitFor("the alert to go", () -> game.alertText() == null);
    }

    @Test
    public void helpShowsTheHelpText() {
        textForm(4, "MainCanvas.infoText");
    }

    @Test
    public void aboutShowsTheAboutText() {
        textForm(5, "MainCanvas.helpText");
    }

    /**
     * Item 4 is checked against MainCanvas.infoText and item 5 against MainCanvas.helpText; the
     * form's title is the menu item's own label, and its single StringItem carries that text.
     */
    private void textForm(int item, String text) {
        game.mainMenuItem(item);
        game.press(Game.FIRE);
        game.waitFor("the text form", () -> game.current() instanceof Form);
        Form form = (Form) game.current();
        assertEquals(game.get("MainCanvas.mainMenu.menuItems[" + item + "]"), form.getTitle());
        assertEquals(1, form.size());
        assertEquals(game.getString(text), ((javax.microedition.lcdui.StringItem) form.get(0)).getText());
        assertTrue(game.getString(text).length() > 0);
        assertNotNull("the form's back command is on the left soft key", game.softKeyLabel(Game.LSK));
        game.press(Game.LSK);
        game.waitFor("the main menu again", () -> game.current() == game.get("MainCanvas.mainMenu"));
    }
}
