package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Game;

/** J2, J3: the server list, then the line list and the three role slots. */
public class RoleSlotsTest {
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
    public void serverThenLineThenThreeRoleSlots() {
        Game g = game;
        InWorld.logIn(g, InWorld.ACCOUNT, InWorld.PASSWORD);
        InWorld.pickServer(g);
        String[] lines = (String[]) g.get("BattleController.listLabels");
        assertEquals(3, lines.length);                                  // two lines and "back to the main menu"
        assertEquals("Line 1", lines[0]);
        assertEquals("Line 2", lines[1]);
        assertEquals("1", g.getString("MainCanvas.charCode"));          // the server picked

        InWorld.pickLine(g);
        assertEquals("1", g.getString("MainCanvas.levelText"));         // the line picked
        assertEquals(1, g.getInt("NetworkThread.serverType"));          // a line id below 10 stays on HTTP
        assertEquals(10, g.getInt("BattleController.dialog.commandType"));
        String[] labels = (String[]) g.get("MainCanvas.buttonLabels");
        assertArrayEquals(new String[] {labels[0], labels[0], labels[0]}, InWorld.slots(g));   // three empty slots
        // an empty slot offers "create" and "back" (the menu numbers its entries)
        assertArrayEquals(new String[] {"0" + labels[2], "1" + labels[3]}, (String[]) g.get("BattleController.dialog.optionLabels"));
    }
}
