package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

import harness.Game;

/**
 * The main menu's settings (issue 7): display flags, sound effects, music, the 2468 arrow keys and the scroll speed,
 * saved to the SYS record when the settings are left, and read back at the next start.
 */
public class SettingsTest {
    Game game;

    @After
    public void stop() {
        if (game != null) game.stop();
    }

    @Test
    public void settingsAreSavedAndReadBackAtTheNextStart() throws IOException {
        game = Game.start();
        game.mainMenuItem(3);
        game.press(Game.FIRE);
        assertEquals(1, game.getInt("MainCanvas.mainMenu.state"));

        // 1: display flags. Toggle all four, then confirm with LSK.
        game.press(Game.DOWN, Game.FIRE);
        assertEquals(3, game.getInt("MainCanvas.mainMenu.state"));
        boolean names = game.getBool("BattleController.showNames"), others = game.getBool("BattleController.menuVisible"),
            messages = game.getBool("BattleController.messageVisible"), minimap = game.getBool("BattleController.showMinimap");
        // A row that is on shows the tick (a 14 x 12 square of 0x30d030) in its box; OK switches it.
        int tick = 14 * 12, ticks = (names ? tick : 0) + (others ? tick : 0) + (messages ? tick : 0) + (minimap ? tick : 0);
        game.waitFor("the ticks of the rows that are on", () -> game.pixels(0x30d030) == ticks);
        game.press(Game.FIRE);
        game.waitFor("the first row's tick switched", () -> game.pixels(0x30d030) == ticks + (names ? -tick : tick));
        game.press(Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE, Game.LSK);
        assertEquals(1, game.getInt("MainCanvas.mainMenu.state"));
        assertEquals(!names, game.getBool("BattleController.showNames"));
        assertEquals(!others, game.getBool("BattleController.menuVisible"));
        assertEquals(!messages, game.getBool("BattleController.messageVisible"));
        assertEquals(!minimap, game.getBool("BattleController.showMinimap"));

        // 2: game environment. Sound effects off, music off, 2468 as arrow keys on.
        game.press(Game.DOWN, Game.FIRE);
        assertEquals(4, game.getInt("MainCanvas.mainMenu.state"));
        assertTrue(game.getBool("SoundPlayer.sfxEnabled"));
        assertTrue(game.getBool("SoundPlayer.musicEnabled"));
        assertFalse(game.getBool("BattleController.autoFightEnabled"));
        game.press(Game.FIRE, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE, Game.LSK);
        assertFalse(game.getBool("SoundPlayer.sfxEnabled"));
        assertFalse(game.getBool("SoundPlayer.musicEnabled"));
        assertTrue(game.getBool("BattleController.autoFightEnabled"));

        // 3: game functions. Scroll speed up to the fastest (6 of 1..6), confirmed with fire.
        game.press(Game.DOWN, Game.FIRE);
        assertEquals(5, game.getInt("MainCanvas.mainMenu.state"));
        game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.FIRE);
        assertEquals(6, game.getInt("BattleController.scrollStep"));

        // Leaving the settings saves SYS.
        game.press(Game.RSK);
        assertEquals(0, game.getInt("MainCanvas.mainMenu.state"));
        DataInputStream sys = new DataInputStream(new ByteArrayInputStream(game.record("SYS")));
        sys.readInt();
        assertEquals(6, sys.readInt());
        sys.readInt();
        assertTrue("2468 as arrows", sys.readBoolean());
        assertFalse("music", sys.readBoolean());
        assertFalse("sound effects", sys.readBoolean());
        assertEquals(!others, sys.readBoolean());
        assertEquals(!names, sys.readBoolean());
        assertEquals(!minimap, sys.readBoolean());
        assertEquals(!messages, sys.readBoolean());

        // Exit, and start again on the same record store.
        game.mainMenuItem(6);
        game.press(Game.FIRE);
        game.waitFor("the game to exit", () -> game.destroyed());
        game = game.restart();
        assertEquals(6, game.getInt("BattleController.scrollStep"));
        assertTrue(game.getBool("BattleController.autoFightEnabled"));
        assertFalse(game.getBool("SoundPlayer.musicEnabled"));
        assertFalse(game.getBool("SoundPlayer.sfxEnabled"));
        assertEquals(!names, game.getBool("BattleController.showNames"));
        assertEquals(!others, game.getBool("BattleController.menuVisible"));
        assertEquals(!messages, game.getBool("BattleController.messageVisible"));
        assertEquals(!minimap, game.getBool("BattleController.showMinimap"));

        // The settings screens show what was read.
        game.mainMenuItem(3);
        game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(4, game.getInt("MainCanvas.mainMenu.state"));
        boolean[] env = (boolean[]) game.get("MainCanvas.mainMenu.checkboxes");
        assertFalse(env[0]);
        assertFalse(env[1]);
        assertTrue(env[2]);
        game.press(Game.RSK, Game.DOWN, Game.FIRE);
        assertEquals(5, game.getInt("MainCanvas.mainMenu.state"));
        assertEquals(6, game.getInt("MainCanvas.mainMenu.speedLevel"));
    }
}
