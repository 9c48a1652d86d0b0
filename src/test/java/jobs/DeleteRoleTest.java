/*
 * Checks role deletion from the slot screen: a role named gone is created in slot 0, and its
 * confirmation is opened twice. RSK declines it, returning to the slot list with the role kept;
 * LSK accepts it, and the alert, the main menu and the server's "no such role" answer show it is
 * gone.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Game;

/** J5: delete a role, with its confirmation. */
public class DeleteRoleTest {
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
    public void theConfirmationCancelsOrDeletes() {
        Game g = game;
        InWorld.logIn(g, InWorld.ACCOUNT, InWorld.PASSWORD);
        InWorld.pickServer(g);
        InWorld.pickLine(g);
        InWorld.createRole(g, "gone", 0);
        // As after creation in CreateRoleTest, the line is picked again before the slots are read.
        InWorld.pickLine(g);
        assertEquals(0, InWorld.slotOf(g, "gone"));

        InWorld.chooseButton(g, 0, 2);                                  // a used slot: enter, back, delete
        g.press(Game.FIRE);
        assertEquals(4, g.getInt("MainCanvas.subState"));              // the confirmation
        g.press(Game.RSK);                                              // no
        assertEquals(2, g.getInt("MainCanvas.subState"));
        assertEquals(0, InWorld.slotOf(g, "gone"));

        InWorld.chooseButton(g, 0, 2);
        g.press(Game.FIRE);
        g.press(Game.LSK);                                              // yes
        g.waitFor("the server's answer", () -> g.alertText() != null);
        assertEquals("The role gone was deleted.", g.alertText());
        g.waitFor("the main menu", () -> g.getInt("MainCanvas.screenState") == 1 && g.current() == g.get("MainCanvas.mainMenu"));
        assertEquals("no such role", g.server().ask("role/gone").trim());

        // A fresh login rebuilds the slot list from the server, so -1 (no slot holds the name)
        // proves the deletion persisted.
        g.toMainMenu();
        InWorld.logIn(g, InWorld.ACCOUNT, InWorld.PASSWORD);
        InWorld.pickServer(g);
        InWorld.pickLine(g);
        assertEquals(-1, InWorld.slotOf(g, "gone"));
    }
}
