package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Game;

/** J4: create a role (name, gender, side, sect) and see it in its slot; a name with a forbidden character is refused. */
public class CreateRoleTest {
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
    public void aRoleIsCreatedInItsSlotAndAForbiddenNameIsRefused() {
        Game g = game;
        InWorld.logIn(g, InWorld.ACCOUNT, InWorld.PASSWORD);
        InWorld.pickServer(g);
        InWorld.pickLine(g);

        InWorld.openCreationForm(g);
        InWorld.fillCreationForm(g, "a@b", false, false);
        g.press(Game.RSK);
        g.waitFor("the refusal", () -> g.alertText() != null);
        assertEquals(((String[]) g.get("DialogForm.strings"))[13], g.alertText());
        assertEquals(7, g.getInt("MainCanvas.screenState"));            // no sect picker, nothing sent
        assertEquals("no such role", g.server().ask("role/a@b").trim());
        g.waitFor("the form again", () -> g.current() == g.get("FenmeRio.formScreen"));
        g.press(Game.LSK);                                              // back to the slots
        g.waitFor("the role slots", () -> g.current() == g.get("MainCanvas.instance") && g.getInt("MainCanvas.subState") == 2);
        InWorld.settle(g);

        InWorld.openSectPicker(g, "mai", true, true);                   // female, the other side
        // the picker's lower box: its top edge 8 px below the upper box, which is 130 px tall under the title bar
        assertEquals(0xce5400, g.screen().getRGB(120, g.getInt("MenuPanel.titleHeight") + 3 + 130 + 8) & 0xffffff);
        InWorld.pickSect(g, 2);                                         // its third sect
        InWorld.pickLine(g);
        assertEquals("mai", InWorld.slots(g)[0]);
        assertEquals("逍遥", g.getString("MenuPanel.roleList[0].faction"));
        assertEquals("女性", g.getString("MenuPanel.roleList[0].gender"));
        assertEquals("1", g.getString("MenuPanel.roleList[0].level"));          // the level the slot draws after "Cấp:"
        assertTrue(g.server().ask("role/mai").matches("\\d+ .*\\s*"));
    }
}
