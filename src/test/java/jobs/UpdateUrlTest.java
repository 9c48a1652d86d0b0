package jobs;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.*;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import harness.Game;

/** J38: an older client is sent the update address (77 T=1) at login: the URL screen, whose confirm hands the URL to the platform and ends the game. */
public class UpdateUrlTest {
    static final Vector<String> messages = new Vector<String>();

    @Test
    public void anOldClientGetsTheUpdatePageAndItsConfirmOpensIt() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.addElement(text);
            }
        });
        Game g = Game.start();
        try {
            g.set("MainCanvas.clientVersion", 0);
            InWorld.fillLoginForm(g, InWorld.ACCOUNT, InWorld.PASSWORD);
            g.press(Game.FIRE);
            g.waitFor("the URL screen", () -> g.getInt("MainCanvas.screenState") == 9 && g.getInt("BattleController.dialog.commandType") == 60);
            assertEquals("http://login.server.example:8338/update", g.getString("FenmeRio.pendingUrl"));
            InWorld.settle(g);
            g.press(Game.LSK);
            g.waitFor("the game to end", g::destroyed);
            g.waitFor("the platform's request", () -> messages.toString().contains("http://login.server.example:8338/update"));
        } finally {
            g.stop();
        }
    }
}
