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
 * entry 8): the stand-in's roles by level (case 18 RS, and case 28 for the server's text dialog).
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

    /** White pixels in the text dialog's top box, where its lines are drawn (MenuPanel.drawTextDialog). */
    static int textPixels() {
        BufferedImage screen = g.screen();
        int n = 0;
        for (int y = 37; y < 80; y++) for (int x = 3; x < 237; x++) if ((screen.getRGB(x, y) & 0xffffff) == 0xffffff) n++;
        return n;
    }

    /** The ranking's lines in the server's text dialog (screen 7), under its own title; OK closes it, no edit form. */
    static void theRankingIsShown() {
        g.waitUntil("BattleController.screenState", 7);
        g.waitUntil("BattleController.subState", 2);
        assertEquals("Ranking", ((String[]) g.get("BattleController.dialog.titles"))[0]);
        assertEquals(Arrays.asList("1. Lan Lv5", "2. hero Lv1"), Arrays.asList((String[]) g.get("BattleController.dialog.descriptionLines")));
        g.waitFor("the lines drawn", () -> textPixels() > 0);
        g.press(Game.FIRE);
        g.waitUntil("BattleController.screenState", 1);
        assertEquals("unnamed.MainCanvas", g.current().getClass().getName());
    }

    @Test
    public void a_theRankingFromTheMenuOnEntering() {
        assertEquals(2, g.getInt("BattleController.subState"));
        g.press(Game.NUM5);  // its entry 5 (BattleController.handleMenuAction, subState 2)
        theRankingIsShown();
        assertEquals(Arrays.asList("Lan Lv5", "hero Lv1"), Arrays.asList((String[]) g.get("BattleController.rankList")));
    }

    @Test
    public void b_theRankingFromTheGamesMenu() {
        g.set("BattleController.rankList", null);
        Social.menu(g, 8);
        theRankingIsShown();
        assertNotNull(g.get("BattleController.rankList"));
    }
}
