/*
 * Runs one game, logged in as "hero", through three tests in name order that share its state:
 * admin requests sent through the server empty the resource cache, refill it from the record
 * store, then delete the store so the files arrive again, and finally a portal walk and a new
 * login check that later maps still load.
 */
package jobs;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.*;
import org.junit.runners.MethodSorters;

import harness.Game;

/** J42: files kept in the record store (flag 1) are loaded by 37 G, evicted by 37 N/D, deleted by 37 R, and asked for again (clearrms) when missing; later maps load. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourceSyncTest {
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
    public void a_evictedFilesComeBackFromTheRecordStore() {
        Game g = game;
        // Both files must already be in the record store, or the refill below would prove nothing.
        assertNotNull(g.record("map1"));
        assertNotNull(g.record("100"));
        g.server().ask("admin/hero/evict");
        g.waitFor("the files out of the cache", () -> !cache(g).containsKey("map1") && !cache(g).containsKey("100"));
        g.server().ask("admin/hero/keep");
        g.waitFor("the files back in the cache", () -> cache(g).containsKey("map1") && cache(g).containsKey("100"));
        // Equal bytes show that the cache was refilled from the record store's copy.
        assertArrayEquals(g.record("map1"), (byte[]) cache(g).get("map1"));
        assertTrue(g.getBool("GameMessageHandler.rmsOk"));
    }

    @Test
    public void b_aMissingRecordAsksTheServerForTheFilesAgain() {
        Game g = game;
        // After "forget" deletes the store, "keep" finds the record missing, so the client asks
        // for the files again.
        g.server().ask("admin/hero/forget");
        g.waitFor("the store deleted", () -> g.record("map1") == null);
        g.server().ask("admin/hero/keep");
        g.waitFor("the server's answer to clearrms", () -> Social.notice(g).equals("Sending the map files again."));
        // the map loads again from the files sent again, which are kept in the record store again
        g.waitFor("map1 to load again", 20000, () -> g.record("100") != null && g.getInt("MainCanvas.sceneId") == 12
            && g.getInt("BattleController.screenState") != 2);
        assertTrue(g.getBool("GameMessageHandler.rmsOk"));
        assertArrayEquals(g.record("map1"), (byte[]) cache(g).get("map1"));
    }

    @Test
    public void c_afterTheClearrmsLaterMapsLoad() {
        Game g = game;
        SystemKeys.walk(g);
        // the portal Gate (460, 250) to room 2
        WorldSteps.walkTo(g, 472, 240);
        g.press(Game.FIRE);
        // Scene 12 with screenState other than 2 is what these tests wait for as a map that has
        // finished loading; each wait allows 20000 ms.
        g.waitFor("map2 to load", 20000, () -> "map2".equals(g.getString("BattleController.mapName"))
            && g.getInt("MainCanvas.sceneId") == 12 && g.getInt("BattleController.screenState") != 2);
        assertNotNull(g.record("map2"));
        InWorld.leaveMenu(g);
        // Settings entry 4 starts a new login. subState 65 marks it under way, and the wait below
        // ends once it has passed.
        SystemKeys.settings(g, 4);
        g.waitUntil("BattleController.subState", 65);
        g.waitFor("the map of the new login", 20000, () -> g.getInt("BattleController.subState") != 65
            && g.getInt("MainCanvas.screenState") == 3 && g.getInt("MainCanvas.sceneId") == 12 && g.getInt("BattleController.screenState") != 2);
        assertEquals("map2", g.getString("BattleController.mapName"));
        assertNotNull(g.get("BattleController.backdrop"));
    }

    /**
     * Reads the cache afresh on each call, so the waitFor conditions always see what it holds now.
     */
    private static Hashtable<?, ?> cache(Game g) {
        return (Hashtable<?, ?>) g.get("GraphicsUtil.resourceCache");
    }
}
