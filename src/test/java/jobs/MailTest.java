package jobs;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Game;

/**
 * J32 mail: the mail box (social entry 5); a letter written (form 13) with coins or an item attached and sent to the
 * stand-in's second player (Lan), who answers at once and sends the attachment back: the new letter's notice and its
 * place in the box (case 89); the letter read; the attachment taken; the letter deleted; a box longer than its page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailTest {
    static Game g;

    @BeforeClass
    public static void start() {
        g = InWorld.start("hero");
    }

    @AfterClass
    public static void stop() {
        g.stop();
    }

    static int letters() {
        return g.getInt("MenuPanel.mailQueue.size");
    }

    /** The menu's social entry (2), its mail entry (5): the mail box. */
    static void mailBox() {
        Social.social(g, 5);
        g.waitUntil("BattleController.screenState", 25);
        InWorld.settle(g);
    }

    /** On a screen with a list of letters or a compose view (mode 0): FIRE opens the options, option i, FIRE. */
    static void option(int i) {
        if (g.getInt("BattleController.dialog.mode") != 1) g.press(Game.FIRE);
        for (int n = 0; g.getInt("MenuPanel.selection[1]") != i; n++) {
            if (n > 8) throw new AssertionError("the option cursor does not reach " + i);
            g.press(g.getInt("MenuPanel.selection[1]") < i ? Game.DOWN : Game.UP);
        }
        g.press(Game.FIRE);
    }

    /** Mail box: "new", the letter form filled (to, title, text) and submitted: the compose screen. */
    static void write(String to, String title, String text) {
        option(0);
        g.waitFor("the letter form", () -> g.current().getClass().getName().equals("unnamed.DialogForm"));
        g.sync();
        g.type(to);
        g.press(Game.DOWN);
        g.type(title);
        g.press(Game.DOWN);
        g.type(text);
        Social.command(g, Social.label((javax.microedition.lcdui.Command) g.get("FenmeRio.formScreen.submitCommand")));
        g.waitUntil("BattleController.screenState", 28);
        InWorld.settle(g);
    }

    @Test
    public void a_theBoxIsEmptyAtFirst() {
        mailBox();
        assertEquals(0, letters());
        WorldSteps.backToWorld(g);
    }

    @Test
    public void b_aLetterWithCoinsIsSentAndAnswered() {
        int coins = g.getInt("BattleController.silver");
        mailBox();
        write("Lan", "Hello", "See you");
        assertEquals("Lan", g.getString("MenuPanel.currentMail.correspondent"));
        g.press(Game.FIRE);
        InWorld.settle(g);
        assertTrue("the options on screen", Social.optionsOnScreen(g));
        // attach: send money (the second of the attach list), the amount typed in the input box
        option(2);
        option(1);
        g.waitUntil("BattleController.screenState", 8);
        InWorld.settle(g);
        g.type("10");
        g.press(Game.LSK);
        g.waitUntil("BattleController.screenState", 28);
        assertTrue(g.getBool("MenuPanel.currentMail.hasAttachment"));
        assertEquals(10, g.getInt("MenuPanel.currentMail.attachmentCount"));
        g.set("BattleController.hintText", null);
        option(0);
        g.waitFor("Lan's answer", () -> letters() == 1);
        assertEquals(coins - 10, g.getInt("BattleController.silver"));
        Object answer = g.get("MenuPanel.mailQueue.head.value");
        assertEquals("Lan", Game.field(answer, "correspondent"));
        assertEquals("Re:Hello", Game.field(answer, "title"));
        assertEquals(Boolean.TRUE, Game.field(answer, "hasAttachment"));
        assertEquals(10, Game.field(answer, "attachmentCount"));
        // the new letter's notice
        assertNotNull(g.getString("BattleController.hintText"));
        WorldSteps.backToWorld(g);
    }

    @Test
    public void c_theLetterIsReadAndItsCoinsTaken() {
        int coins = g.getInt("BattleController.silver");
        mailBox();
        option(1);
        g.waitUntil("BattleController.screenState", 29);
        // the text's lines as the letter's view draws them, built when the answer to "open" has come
        g.waitFor("the letter's text", () -> g.get("BattleController.dialog.extraLines") != null);
        assertEquals("Thank you, hero. I send back what you sent.", String.join("", (String[]) g.get("BattleController.dialog.extraLines")).trim());
        assertTrue(g.getBool("MenuPanel.currentMail.opened"));
        // take the attachment
        g.press(Game.FIRE);
        assertEquals(1, g.getInt("BattleController.dialog.mode"));
        g.press(Game.FIRE);
        g.waitFor("the coins", () -> g.getInt("BattleController.silver") == coins + 10);
        g.waitFor("the letter without attachment", () -> !g.getBool("MenuPanel.currentMail.hasAttachment"));
        WorldSteps.backToWorld(g);
    }

    @Test
    public void d_theLetterIsDeleted() {
        mailBox();
        option(3);
        assertEquals(2, g.getInt("BattleController.dialog.mode"));
        g.press(Game.FIRE);
        g.waitFor("an empty box", () -> letters() == 0);
        WorldSteps.backToWorld(g);
    }

    @Test
    public void e_aLetterWithAnItemGoesAndComesBack() {
        mailBox();
        write("Lan", "Potions", "For you");
        // attach: send an item (the first of the attach list), the bag's first item
        option(2);
        option(0);
        g.waitFor("the bag to pick from", () -> g.getInt("BattleController.dialog.commandType") == 58);
        InWorld.settle(g);
        String key = (String) g.call("BattleController.dialog.getSubLabel");
        g.press(Game.FIRE);
        g.waitFor("the compose screen", () -> g.getInt("BattleController.dialog.commandType") == 57);
        assertEquals(Integer.parseInt(key), g.getInt("MenuPanel.currentMail.attachmentId"));
        // the count goes with the item: the whole of the bag's entry
        final int count = g.getInt("MenuPanel.currentMail.attachmentCount");
        assertTrue(count > 0);
        option(0);
        g.waitFor("Lan's answer", () -> letters() == 1);
        assertEquals(count, Game.field(g.get("MenuPanel.mailQueue.head.value"), "attachmentCount"));
        WorldSteps.backToWorld(g);
        mailBox();
        option(1);
        g.waitUntil("BattleController.screenState", 29);
        g.press(Game.FIRE, Game.FIRE);
        g.waitFor("the letter without attachment", () -> !g.getBool("MenuPanel.currentMail.hasAttachment"));
        WorldSteps.backToWorld(g);
    }

    @Test
    public void f_aLetterWithoutReceiverIsRefused() {
        mailBox();
        option(0);
        g.waitFor("the letter form", () -> g.current().getClass().getName().equals("unnamed.DialogForm"));
        g.sync();
        g.press(Game.DOWN);
        g.type("No one");
        Social.command(g, Social.label((javax.microedition.lcdui.Command) g.get("FenmeRio.formScreen.submitCommand")));
        g.waitFor("the alert", () -> g.alertText() != null);
        assertEquals("请输入传书对象", g.alertText());
        g.press(Game.RSK);
        g.waitFor("the form again", () -> g.current().getClass().getName().equals("unnamed.DialogForm"));
        Social.command(g, Social.label((javax.microedition.lcdui.Command) g.get("FenmeRio.formScreen.backCommand")));
        g.waitFor("the game's screen", () -> g.current().getClass().getName().equals("unnamed.MainCanvas"));
        WorldSteps.backToWorld(g);
    }

    @Test
    public void g_aReplyToALongTitleIsWrittenAndSent() {
        mailBox();
        // the letter from e, "Re:Potions": the reply's title, "回复:" and the title, is cut to the field's 10 characters
        option(2);
        g.waitFor("the reply form", () -> g.current().getClass().getName().equals("unnamed.DialogForm"));
        g.sync();
        assertEquals("回复:Re:Poti", ((javax.microedition.lcdui.TextField) g.get("FenmeRio.formScreen.titleField")).getString());
        assertEquals("Lan", ((javax.microedition.lcdui.TextField) g.get("FenmeRio.formScreen.nameField")).getString());
        g.press(Game.DOWN, Game.DOWN);
        g.type("Thanks");
        Social.command(g, Social.label((javax.microedition.lcdui.Command) g.get("FenmeRio.formScreen.submitCommand")));
        g.waitUntil("BattleController.screenState", 28);
        InWorld.settle(g);
        option(0);
        g.waitFor("Lan's answer", () -> letters() == 2);
        WorldSteps.backToWorld(g);
    }

    @Test
    public void h_aLetterAfterTheLastOneIsDeletedIsInTheBox() {
        mailBox();
        // the last row (the answer from g) deleted, then a new answer: the box lists it after the first
        g.press(Game.DOWN);
        g.waitUntil("MenuPanel.selection[0]", 1);
        option(3);
        g.press(Game.FIRE);
        g.waitFor("one letter", () -> letters() == 1);
        write("Lan", "Again", "Once more");
        option(0);
        g.waitFor("Lan's answer", () -> letters() == 2);
        assertEquals("Re:Again", Game.field(g.get("MenuPanel.mailQueue.head.next.value"), "title"));
        WorldSteps.backToWorld(g);
    }

    @Test
    public void i_theCursorReachesTheLastLetterOfALongBox() {
        final int total = letters() + 20;
        g.server().ask("admin/hero/letters");
        g.waitFor("twenty more letters", () -> letters() == total);
        mailBox();
        int rows = g.getInt("BattleController.dialog.visibleRows");
        assertTrue(rows < total);
        for (int n = 0; n < total; n++) g.press(Game.DOWN);
        assertEquals(total - 1, g.getInt("MenuPanel.selection[0]"));
        assertEquals(total - rows, g.getInt("BattleController.dialog.pageStart[0]"));
        WorldSteps.backToWorld(g);
    }
}
