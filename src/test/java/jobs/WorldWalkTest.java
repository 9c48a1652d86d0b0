package jobs;

import static jobs.WorldSteps.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Game;

/**
 * J7 walk (arrows, and 2/4/6/8 with that setting on), J8 change map (a portal, the nearby-place list), J9 the region
 * map. One game: the settings' "2468 as arrows" switched on at the main menu, then in the world as "walker".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldWalkTest {
    static Game game;

    @BeforeClass
    public static void start() {
        game = Game.start();
        Game g = game;
        g.mainMenuItem(3);
        g.press(Game.FIRE);
        g.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE, Game.LSK, Game.RSK);
        assertTrue("2468 as arrows", g.getBool("BattleController.autoFightEnabled"));
        InWorld.enter(g, "walker");
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    /**
     * The level's map objects (the stand-in's Village: cells (5, 2) and (26, 3) of 16 px below the walk band's top, y
     * 120) stand on their cells, the 16 x 24 image's foot on the cell, and scroll with the view.
     */
    @Test
    public void j6TheMapObjectsStandAtTheirCellsAndScrollWithTheView() {
        Game g = game;
        g.waitFor("the first object at its cell", () -> objectAt(g, 5 * 16, 120 + 2 * 16));
        walkTo(g, 400, 280);
        assertEquals(240, g.getInt("BattleController.boundLeft"));
        g.waitFor("the second object at its cell", () -> objectAt(g, 26 * 16, 120 + 3 * 16));
    }

    /** The grey 16 x 24 image fills the cell's place on the screen, and not a pixel beside, above or below it. */
    private static boolean objectAt(Game g, int x, int foot) {
        BufferedImage screen = g.screen();
        int left = x - g.getInt("BattleController.boundLeft"), grey = 0x3c3c3c;
        boolean at = (screen.getRGB(left + 8, foot - 25) & 0xffffff) != grey && (screen.getRGB(left + 8, foot) & 0xffffff) != grey;
        for (int y = foot - 24; y < foot; y += 23) {
            at &= (screen.getRGB(left, y) & 0xffffff) == grey && (screen.getRGB(left + 15, y) & 0xffffff) == grey;
            at &= (screen.getRGB(left - 1, y) & 0xffffff) != grey && (screen.getRGB(left + 16, y) & 0xffffff) != grey;
        }
        return at;
    }

    /** The map's art covers the world view outside the backdrop's band (y 96 to 176) too, so nothing leaves trails. */
    @Test
    public void j6TheWorldViewIsPaintedAboveAndBelowTheBackdropsBand() {
        BufferedImage screen = game.screen();
        int sky = screen.getRGB(4, 50) & 0xffffff, ground = screen.getRGB(4, 130) & 0xffffff;
        assertNotEquals(0, sky);
        for (int y = 40; y < 96; y += 5) assertEquals("y " + y, sky, screen.getRGB(4, y) & 0xffffff);
        for (int y = 96; y < 275; y += 5) assertEquals("y " + y, ground, screen.getRGB(4, y) & 0xffffff);
    }

    /** The world view paints its units from the top down: the draw list's sort (sortByKey) orders them by y. */
    @Test
    public void j6TheUnitsArePaintedInTheirOrderOfY() throws Exception {
        Vector<Object> units = new Vector<Object>();
        for (int y : new int[] {0, 1, 2, 2, 3, 2, 4, 2}) {
            Object unit = game.gameClass("Combatant").newInstance();
            Field posY = unit.getClass().getDeclaredField("posY");
            posY.setAccessible(true);
            posY.setInt(unit, y);
            units.addElement(unit);
        }
        game.call("BattleController.sortByKey", units, 0, units.size() - 1);
        int[] ys = new int[units.size()];
        for (int i = 0; i < ys.length; i++) ys[i] = (Integer) Game.field(units.elementAt(i), "posY");
        assertArrayEquals(new int[] {0, 1, 2, 2, 2, 2, 3, 4}, ys);
    }

    @Test
    public void j7aArrowsWalkTheCameraFollowsAndTheServerHearsIt() {
        final Game g = game;
        int x0 = x(g);
        g.hold(Game.RIGHT, 500);
        assertTrue(x(g) > x0);
        walkTo(g, 296, 200);
        assertEquals(296 - 120, g.getInt("BattleController.boundLeft"));
        g.waitFor("the poll to carry the position", () -> {
            String[] r = role(g, "walker");
            return Integer.parseInt(r[2]) == x(g) && Integer.parseInt(r[3]) == y(g);
        });
    }

    @Test
    public void j7bDigitsWalkWithTheSetting() {
        Game g = game;
        int[][] moves = {{Game.NUM6, 1, 0}, {Game.NUM4, -1, 0}, {Game.NUM8, 0, 1}, {Game.NUM2, 0, -1}};
        for (int[] m : moves) {
            g.press(m[0]); // a new direction first turns the player
            int x = x(g), y = y(g);
            g.press(m[0]);
            assertEquals("x after " + (char) m[0], m[1], Integer.signum(x(g) - x));
            assertEquals("y after " + (char) m[0], m[2], Integer.signum(y(g) - y));
        }
    }

    @Test
    public void j7cThePlayerStaysInsideTheMap() {
        Game g = game;
        int right = g.getInt("BattleController.mapLimit"), bottom = g.getInt("BattleController.mapBottom");
        int top = g.getInt("BattleController.objectYOffset");
        walkToEdge(g, Game.UP);
        assertEquals(top, y(g));
        // held against an edge, a blocked step turns: left slides down, right slides up
        walkToEdge(g, Game.LEFT);
        assertEquals(12, x(g));
        assertTrue(y(g) < bottom && y(g) > bottom - 16);
        assertEquals(0, g.getInt("BattleController.boundLeft"));
        walkToEdge(g, Game.RIGHT);
        assertEquals(right - 12, x(g));
        assertEquals(top, y(g));
        assertEquals(right - 240, g.getInt("BattleController.boundLeft"));
    }

    @Test
    public void j8aAPortalChangesTheMap() {
        Game g = game;
        // the map's portal: Gate at (460, 250) to room 2, reached at the map's right edge
        assertEquals("Gate", ((String[]) g.get("BattleController.targetNames"))[0]);
        walkTo(g, 80, 136);
        g.press(Game.FIRE); // out of the portal's reach: nothing happens
        InWorld.settle(g);
        assertEquals("map1", g.getString("BattleController.mapName"));
        walkTo(g, 472, 240);
        g.press(Game.FIRE);
        g.waitFor("map2 to load", 20000, () -> "map2".equals(g.getString("BattleController.mapName"))
            && g.getInt("MainCanvas.sceneId") == 12 && g.getInt("BattleController.screenState") != 2);
        InWorld.leaveMenu(g);
        assertEquals("Field", g.getString("BattleController.regionName"));
        assertEquals("2", role(g, "walker")[1]);
        assertEquals(Arrays.asList("Gate"), Arrays.asList((String[]) g.get("BattleController.targetNames")));
    }

    @Test
    public void j8bTheNearbyListLeadsBackToEveryMonsterOfTheVillage() {
        // the game started again on the Field (wolf, bear), so its first map has fewer monster kinds than the Village
        game = game.restart();
        Game g = game;
        InWorld.enter(g, "walker");
        assertEquals("map2", g.getString("BattleController.mapName"));
        // Field's Gate (20, 250) back to room 1 lies within reach of the Guard (80, 210): OK lists both
        walkTo(g, 48, 240);
        g.press(Game.FIRE);
        g.waitUntil("BattleController.menuState", 90);
        String[] shown = (String[]) g.get("BattleController.dialog.optionLabels");
        assertTrue(shown[0].endsWith("Gate") && shown[1].endsWith("Guard"));
        g.press(Game.FIRE);
        g.waitFor("map1 to load", 20000, () -> "map1".equals(g.getString("BattleController.mapName"))
            && g.getInt("MainCanvas.sceneId") == 12 && g.getInt("BattleController.screenState") != 2);
        InWorld.leaveMenu(g);
        assertEquals("1", role(g, "walker")[1]);
        // each of the Village's monsters has its sprite and is shown, so it is drawn and can be fought
        Object[] monsters = (Object[]) g.get("BattleController.monsters");
        assertEquals(3, monsters.length);
        for (Object m : monsters) {
            assertNotNull(Game.field(m, "name") + "'s sprite", Game.field(m, "sprite"));
            assertEquals(Game.field(m, "name") + " shown", true, Game.field(m, "living"));
        }
    }

    @Test
    public void j9TheRegionMapShowsWhereThePlayerIsAndAsksAboutARegion() {
        Game g = game;
        menuItem(g, 7);
        g.waitUntil("BattleController.screenState", 21);
        // the cell the server's catalogue (case 85) gives the player's region: Village at "1|1"
        assertEquals(1, g.getInt("BattleController.dialog.cursorColumn"));
        assertEquals(1, g.getInt("BattleController.dialog.cursorRow"));
        assertEquals(1, g.getInt("BattleController.dialog.locationColumn"));
        assertEquals(1, g.getInt("BattleController.dialog.locationRow"));
        g.waitFor("the region's label", () -> g.getString("BattleController.roomLabel").startsWith("Village("));
        String fits = g.getString("BattleController.roomLabel").substring(7); // the level 1 player fits 1-5
        g.press(Game.FIRE, Game.FIRE); // the region's menu, then its first entry: view
        g.waitUntil("BattleController.dialog.commandType", 22);
        String[] lines = (String[]) g.get("BattleController.dialog.lines");
        assertEquals("Village (level 1-5)", lines[0]);
        assertTrue(lines[1], lines[1].startsWith("Players: ") && lines[1].contains("walker"));
        assertTrue(lines[2], lines[2].startsWith("Monsters: Wolf Lv1"));
        g.press(Game.RSK); // back to the map, the next region to the right: Field, above the player's level
        g.waitUntil("BattleController.dialog.commandType", 21);
        g.press(Game.RIGHT);
        g.waitFor("the next region", () -> g.getString("BattleController.roomLabel").startsWith("Field("));
        assertNotEquals(fits, g.getString("BattleController.roomLabel").substring(5));
        g.press(Game.FIRE, Game.FIRE);
        g.waitUntil("BattleController.dialog.commandType", 22);
        assertEquals("Field (level 6-10)", ((String[]) g.get("BattleController.dialog.lines"))[0]);
        backToWorld(g);
    }
}
