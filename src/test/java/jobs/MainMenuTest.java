package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Game;

/** Smoke test of the harness: the game starts as the README starts it and reaches its main menu at 240x320. */
public class MainMenuTest {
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
    public void reachesTheMainMenuAt240x320() {
        assertSame(game.get("MainCanvas.mainMenu"), game.current());
        assertEquals(1, game.getInt("MainCanvas.screenState"));
        assertEquals(240, game.current().getWidth());
        assertEquals(320, game.current().getHeight());
        assertEquals(320, game.getInt("MainCanvas.screenHeight"));
        assertEquals(7, ((String[]) game.get("MainCanvas.mainMenu.menuItems")).length);
        assertEquals(0, game.getInt("MainCanvas.mainMenu.selectedItem"));
    }
}
