package jobs;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Game;

/**
 * J31 guild: founded through the Herald's "Jian Gang" line (form 8); the guild list from the Herald's "Guild" line;
 * its options: the jobs list and a title set, appoint, rescind, expel (refused for oneself), contribute, the
 * alliance text read and edited, leave.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuildTest {
    static Game g;

    @BeforeClass
    public static void start() {
        g = InWorld.start("hero");
    }

    @AfterClass
    public static void stop() {
        g.stop();
    }

    static String str(int i) {
        return ((String[]) g.get("DialogForm.strings"))[i];
    }

    /** Next to the Herald (NPC 13), FIRE: his line menu; the digit key of the line labelled {@code label}. */
    static void heraldLine(String label) {
        Social.standAt(g, 340, 210);
        g.press(Game.FIRE);
        g.waitUntil("BattleController.screenState", 4);
        InWorld.settle(g);
        int i = Social.indexOf((String[]) g.get("BattleController.dialog.messageLines"), label);
        assertTrue(label, i >= 0 && i < 8);
        g.press(Game.NUM0 + i);
    }

    @Test
    public void a_aGuildIsFounded() {
        heraldLine("Jian Gang");
        g.waitFor("the guild form", () -> g.current().getClass().getName().equals("unnamed.DialogForm"));
        g.sync();
        g.type("Wolves");
        Social.command(g, str(16));
        g.waitFor("the guild", () -> "Wolves".equals(g.getString("BattleController.guildName")));
        assertEquals(50, g.getInt("BattleController.silver"));
        WorldSteps.backToWorld(g);
    }

    /** The Herald's "Guild" line: the guild list (case 40 T=13), the cursor on the first member. */
    static void guildList() {
        heraldLine("Guild");
        g.waitFor("the guild list", () -> g.getInt("BattleController.screenState") == 11 && g.getInt("BattleController.menuState") == 13);
        InWorld.settle(g);
    }

    static String[] names() {
        return (String[]) g.get("BattleController.listLabels");
    }

    @Test
    public void b_theGuildListAndItsJobs() {
        guildList();
        // the list's labels carry their digit keys
        assertEquals(1, names().length);
        assertTrue(names()[0], names()[0].endsWith("hero"));
        assertEquals("1001", ((String[]) g.get("BattleController.listKeys"))[0]);
        assertEquals("Wolves", ((String[]) g.get("BattleController.dialog.titles"))[0]);
        g.press(Game.FIRE);
        InWorld.settle(g);
        assertTrue("the options on screen", Social.optionsOnScreen(g));
        Social.option(g, "职位");
        g.waitFor("the jobs list", () -> g.getInt("BattleController.menuState") == 29);
        assertTrue(names()[0], names()[0].endsWith("hero - Leader"));
        // a member's title: the jobs list's edit option, form 7
        g.waitUntil("BattleController.screenState", 11);
        Social.option(g, "S\u01b0\u0309a \u0111\u00f4\u0309i");
        g.waitFor("the title form", () -> g.current().getClass().getName().equals("unnamed.DialogForm"));
        g.sync();
        g.type("Chief");
        Social.command(g, str(16));
        g.waitFor("the title", () -> Social.notice(g).indexOf("is now Chief") >= 0);
        WorldSteps.backToWorld(g);
    }

    @Test
    public void c_appointAndRescind() {
        guildList();
        Social.option(g, "Bổ nhiệm");
        g.waitFor("appointed", () -> Social.notice(g).indexOf("is now Elder") >= 0);
        WorldSteps.backToWorld(g);
        guildList();
        Social.option(g, "Bãi nhiệm...");
        g.waitUntil("BattleController.screenState", 17);
        g.press(Game.LSK);
        g.waitFor("rescinded", () -> Social.notice(g).indexOf("is now Member") >= 0);
        WorldSteps.backToWorld(g);
    }

    @Test
    public void d_expellingOneselfIsRefused() {
        guildList();
        Social.option(g, "驱逐");
        g.waitUntil("BattleController.screenState", 17);
        g.press(Game.LSK);
        g.waitFor("the refusal", () -> Social.notice(g).indexOf("can't expel yourself") >= 0);
        assertEquals("Wolves", g.getString("BattleController.guildName"));
        WorldSteps.backToWorld(g);
    }

    @Test
    public void e_contributeCoins() {
        guildList();
        Social.option(g, "贡献");
        g.waitUntil("BattleController.screenState", 17);
        g.type("15");
        // the amount box (InputBox.drawDialog: frame and field 0xffaf00, the amount 0xe2b14c) before it is sent
        assertEquals("15", g.getString("BattleController.inputBox.currentText"));
        g.waitFor("the amount box on screen", () -> g.pixels(0xffaf00) > 100 && g.pixels(0xe2b14c) > 0);
        g.press(Game.LSK);
        g.waitFor("the funds", () -> Social.notice(g).indexOf("funds are 15") >= 0);
        assertEquals(35, g.getInt("BattleController.silver"));
        WorldSteps.backToWorld(g);
    }

    /** The alliance text's lines on screen 17 (case 30 LG, "*" splits the lines), joined. */
    static String text() {
        StringBuilder b = new StringBuilder();
        for (String l : (String[]) g.get("BattleController.dialog.descriptionLines")) b.append(l).append(' ');
        return b.toString();
    }

    @Test
    public void f_theAllianceTextIsReadAndEdited() {
        guildList();
        Social.option(g, "盟约");
        g.waitUntil("BattleController.screenState", 17);
        assertTrue(text().startsWith("Wolves"));
        assertTrue(text().indexOf("No alliance yet") > 0);
        // its option, the edit, drawn chosen (0xffef5f) as type 4 draws its options
        g.waitFor("the option on screen", () -> g.pixels(0xffef5f) > 0);
        g.press(Game.FIRE);
        g.waitFor("the alliance form", () -> g.current().getClass().getName().equals("unnamed.DialogForm"));
        g.sync();
        g.type("short");
        Social.command(g, str(16));
        g.waitFor("the alert", () -> g.alertText() != null);
        assertEquals(str(31), g.alertText());
        g.press(Game.RSK);
        g.waitFor("the form again", () -> g.current().getClass().getName().equals("unnamed.DialogForm"));
        g.sync();
        g.type(" and long enough to run past the right edge of the screen");
        Social.command(g, str(16));
        g.waitFor("saved", () -> Social.notice(g).indexOf("alliance text is saved") >= 0);
        WorldSteps.backToWorld(g);
        guildList();
        Social.option(g, "盟约");
        g.waitUntil("BattleController.screenState", 17);
        assertTrue(text().indexOf("short and long enough to run past the right edge of the screen") > 0);
        // each line drawn whole from detailX + 6 stays within the screen
        for (String l : (String[]) g.get("BattleController.dialog.descriptionLines")) {
            int right = g.getInt("MenuPanel.detailX") + 6 + (Integer) g.call("GraphicsUtil.smallFont.stringWidth", l);
            assertTrue(l + " ends at x " + right, right <= g.getInt("MainCanvas.screenWidth"));
        }
        WorldSteps.backToWorld(g);
    }

    @Test
    public void g_theGuildIsLeft() {
        guildList();
        Social.option(g, "退帮");
        g.waitUntil("BattleController.screenState", 17);
        g.press(Game.LSK);
        g.waitFor("no guild", () -> "".equals(g.getString("BattleController.guildName")));
        WorldSteps.backToWorld(g);
        heraldLine("Guild");
        g.waitFor("no guild list", () -> Social.notice(g).indexOf("not in a guild") >= 0);
        WorldSteps.backToWorld(g);
    }
}
