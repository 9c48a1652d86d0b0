package jobs;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Game;

/**
 * J33 ranking lists: from the menu that opens on entering the world (its entry 5) and from the game's menu (its
 * entry 8): the stand-in's roles by level (case 18 RS, and case 30 LG for the text screen).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {
    static Game g;

    /** In the world with the menu that opens on entering left open. */
    @BeforeClass
    public static void start() {
        g = Game.start();
        InWorld.arrive(g, "hero");
    }

    @AfterClass
    public static void stop() {
        g.stop();
    }

    static String text() {
        StringBuilder b = new StringBuilder();
        for (String l : (String[]) g.get("BattleController.dialog.descriptionLines")) b.append(l).append('|');
        return b.toString();
    }

    /** Pixels of the colour screen 17 draws its text in, under its title. */
    static int textPixels() {
        BufferedImage screen = g.screen();
        int n = 0;
        for (int y = 26; y < 320; y++) for (int x = 0; x < 240; x++) if ((screen.getRGB(x, y) & 0xffffff) == 0xfaf884) n++;
        return n;
    }

    @Test
    public void a_theRankingFromTheMenuOnEntering() {
        assertEquals(2, g.getInt("BattleController.subState"));
        g.press(Game.NUM5);  // its entry 5 (BattleController.handleMenuAction, subState 2)
        g.waitUntil("BattleController.screenState", 17);
        assertEquals("Ranking|1. Lan Lv5|2. hero Lv1|", text());
        // screen 17 keeps its type 4 menu (LSK edits) and draws the lines under its title
        assertEquals(4, g.getInt("BattleController.dialog.commandType"));
        g.waitFor("the lines drawn", () -> textPixels() > 0);
        assertEquals(Arrays.asList("Lan Lv5", "hero Lv1"), Arrays.asList((String[]) g.get("BattleController.rankList")));
        WorldSteps.backToWorld(g);
    }

    @Test
    public void b_theRankingFromTheGamesMenu() {
        g.set("BattleController.rankList", null);
        Social.menu(g, 8);
        g.waitUntil("BattleController.screenState", 17);
        assertEquals("Ranking|1. Lan Lv5|2. hero Lv1|", text());
        assertNotNull(g.get("BattleController.rankList"));
        WorldSteps.backToWorld(g);
    }
}
