package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Game;

/** J6: pick a role and enter the world: the map loads, the player stands on it, with the HUD and the menu. */
public class EnterWorldTest {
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
    public void theMapLoadsAndThePlayerStandsOnIt() {
        Game g = game;
        assertEquals(3, g.getInt("MainCanvas.screenState"));
        assertEquals(12, g.getInt("MainCanvas.sceneId"));
        assertEquals(1, g.getInt("BattleController.screenState"));
        assertEquals("map1", g.getString("BattleController.mapName"));
        assertEquals("Village", g.getString("BattleController.regionName"));
        assertEquals(30 * 16, g.getInt("BattleController.mapLimit"));
        assertNotNull(g.get("BattleController.backdrop"));
        int x = g.getInt("BattleController.player.posX"), y = g.getInt("BattleController.player.posY");
        assertEquals(g.getInt("BattleController.startX"), x);
        assertEquals(g.getInt("BattleController.startY"), y);
        assertTrue(x >= 0 && x < g.getInt("BattleController.mapLimit") && y >= 0 && y < g.getInt("BattleController.mapBottom"));
        // the role the stand-in holds: "object-id room x y hp"
        String[] role = g.server().ask("role/hero").trim().split(" ");
        assertEquals("hero", g.getString("BattleController.player.name"));
        assertEquals(Integer.parseInt(role[4]), g.getInt("BattleController.player.hp"));
        // the id the server gave (case 18 OB) is the one the commands carry, e.g. the poll
        assertEquals(role[0], g.getString("BattleController.player.playerId"));
        assertEquals("Cpoll " + role[0] + "~", g.getString("NetworkThread.pollCommand"));
    }

    @Test
    public void theHudAndTheMenuAreThere() {
        Game g = game;
        for (String image : new String[] {"iconFrameImage", "hpMpBarImage", "hpImage", "mpImage", "levelFrameImage"}) {
            assertNotNull(image, g.get("BattleController." + image));
        }
        assertEquals(1, g.getInt("BattleController.playerLevel"));
        g.press(Game.LSK);
        assertEquals(3, g.getInt("BattleController.screenState"));
        String[] items = (String[]) g.get("BattleController.mainMenuItems");
        String[] shown = (String[]) g.get("BattleController.dialog.optionLabels");
        assertEquals(items.length, shown.length);
        assertTrue(shown[0].endsWith(items[0]));
        // drawOptionList centres a box 10 charUnits wide; its first column starts half a unit in
        int unit = g.getInt("GraphicsUtil.charUnit"), screenWidth = g.getInt("MainCanvas.screenWidth");
        int firstColumn = ((screenWidth - unit * 10) >> 1) + (unit >> 1);
        assertTrue("the game menu's first column is at x " + firstColumn, firstColumn >= 0 && unit * 10 <= screenWidth);
        g.press(Game.RSK);
        assertEquals(1, g.getInt("BattleController.screenState"));
    }

    @Test
    public void theWorldPaintedWhileTheMonstersAreReplacedGivesTheActorsLockBack() throws Exception {
        Game g = game;
        // the entering frame's 37 MM on the network thread: the new array, its slots not yet filled, while the
        // frame thread already paints the world that 18 L=1 opened
        Object[] monsters = (Object[]) g.get("BattleController.monsters");
        assertTrue(monsters.length > 0);
        g.set("BattleController.monsters", Array.newInstance(g.gameClass("Creature"), monsters.length));
        InWorld.settle(g);
        g.set("BattleController.monsters", monsters);
        InWorld.settle(g);
        // the lock the players-in-view message (62) waits for on the network thread, and the actors painted again
        assertTrue("the actors' lock is given back", g.getBool("BattleController.actorsLocked"));
        assertTrue(((Vector<?>) g.get("BattleController.drawList")).contains(g.get("BattleController.player")));
    }
}
