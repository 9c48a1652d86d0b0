package jobs;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import harness.Game;

/** The main menu's exit item ends the game's loop and the MIDlet is destroyed (issue 7). */
public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() {
        Game game = Game.start();
        game.mainMenuItem(6);
        game.press(Game.FIRE);
        assertFalse(game.getBool("FenmeRio.initialized"));
        game.waitFor("the MIDlet to be destroyed", () -> game.destroyed());
        game.stop();
    }
}
