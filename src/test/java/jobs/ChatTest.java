package jobs;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Game;

/**
 * J27 chat: from the world, the menu's chat entry, the chat list and key 0 open the chat form; a message on a
 * channel is sent and shows in that channel's log; a channel is switched off and on; an empty message is refused.
 */
public class ChatTest {
    static Game g;

    @BeforeClass
    public static void start() {
        g = InWorld.start("hero");
    }

    @AfterClass
    public static void stop() {
        g.stop();
    }

    /** The chat form's texts (a resource of the game): 16 send, 18 channel off, 19 channel on, 31 "no message". */
    static String str(int i) {
        return ((String[]) g.get("DialogForm.strings"))[i];
    }

    static String[] log(int channel) {
        return (String[]) g.get("GameMessageHandler.chatMessages[" + channel + "]");
    }

    static int count(int channel, String text) {
        int n = 0;
        for (String s : log(channel)) if (s != null && s.indexOf(text) >= 0) n++;
        return n;
    }

    /** From the world: the menu's chat entry, the chat list, key 0: the chat form, the focus on the message. */
    static void openForm() {
        Social.menu(g, 9);
        g.waitFor("the chat list", () -> g.getInt("BattleController.screenState") == 11 && g.getInt("BattleController.subState") == 15);
        g.press(Game.NUM0);
        g.waitFor("the chat form", () -> g.current().getClass().getName().equals("unnamed.DialogForm"));
        g.sync();
    }

    static void backToGame() {
        g.waitFor("the game's screen", () -> g.current().getClass().getName().equals("unnamed.MainCanvas"));
        InWorld.settle(g);
        if (g.getInt("BattleController.screenState") != 1) g.press(Game.RSK);
        g.waitUntil("BattleController.screenState", 1);
    }

    static ChoiceGroup channels() {
        return (ChoiceGroup) g.get("FenmeRio.formScreen.channelChoice");
    }

    @Test
    public void aPublicMessageShowsOnceInThePublicLog() {
        openForm();
        assertEquals(0, channels().getSelectedIndex());
        g.type("hello all");
        Social.command(g, str(16));
        backToGame();
        g.waitFor("the message in the public log", () -> count(1, "hello all") > 0);
        // the player's own line, once (the stand-in sends it only to the others in the map)
        InWorld.settle(g);
        assertEquals(Arrays.toString(log(1)), 1, count(1, "hello all"));
        assertTrue(log(1)[0].startsWith("hero"));
    }

    @Test
    public void aPrivateMessageGoesToItsReceiverWhoAnswers() {
        openForm();
        g.type("hi Lan");
        g.press(Game.DOWN);
        g.type("Lan");
        g.press(Game.DOWN, Game.DOWN);
        g.press(Game.FIRE);
        assertEquals(1, channels().getSelectedIndex());
        Social.command(g, str(16));
        backToGame();
        // the own line (logged by the client) and the answer of Lan (the stand-in's second player)
        g.waitFor("Lan's answer in the private log", () -> count(2, "Lan: You said") == 1);
        String[] senders = (String[]) g.get("GameMessageHandler.chatSenders[2]");
        assertEquals("-1", senders[0]);
        assertTrue(log(2)[0].endsWith("hi Lan"));
        assertEquals("Lan", senders[1]);
    }

    @Test
    public void theEighthChannelIsChosenAndSentOn() {
        openForm();
        // the form lists all eight channels (strings 2 to 9); the eighth (code 7) sends to the name typed
        assertEquals(8, channels().size());
        g.type("hi on K8");
        g.press(Game.DOWN);
        g.type("Lan");
        for (int i = 0; i < 8; i++) g.press(Game.DOWN);
        g.press(Game.FIRE);
        assertEquals(7, channels().getSelectedIndex());
        Social.command(g, str(16));
        backToGame();
        g.waitFor("Lan's answer in the private log", () -> count(2, "You said \"hi on K8\"") == 1);
    }

    @Test
    public void aChannelIsSwitchedOffAndOnAgain() {
        openForm();
        final int bit = 1 << 2;  // the public channel's code is 2
        assertTrue((g.getInt("GameMessageHandler.channelFlags") & bit) != 0);
        assertTrue(channels().getString(0).endsWith(str(1)));
        Social.command(g, str(18));
        g.waitFor("the channel off at the server", () -> (g.getInt("GameMessageHandler.channelFlags") & bit) == 0);
        // the toggle keeps the label's first two characters: the whole channel name
        assertEquals(str(2) + str(0), channels().getString(0));
        Social.command(g, str(19));
        g.waitFor("the channel on at the server", () -> (g.getInt("GameMessageHandler.channelFlags") & bit) != 0);
        assertTrue(channels().getString(0).endsWith(str(1)));
        Social.command(g, Social.label((javax.microedition.lcdui.Command) g.get("FenmeRio.formScreen.backCommand")));
        backToGame();
    }

    @Test
    public void anEmptyMessageIsRefused() {
        openForm();
        String[] before = log(1).clone();
        Social.command(g, str(16));
        g.waitFor("the alert", () -> g.alertText() != null);
        assertEquals(str(31), g.alertText());
        g.press(Game.RSK);
        g.waitFor("the chat form again", () -> g.current().getClass().getName().equals("unnamed.DialogForm"));
        assertArrayEquals(before, log(1));
        Social.command(g, Social.label((javax.microedition.lcdui.Command) g.get("FenmeRio.formScreen.backCommand")));
        backToGame();
    }
}
