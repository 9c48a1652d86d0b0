package jobs;

import static org.junit.Assert.*;

import org.junit.*;

import harness.Game;

/**
 * J37, J38 (in game) and J39: the SMS recharge answers unpaid (the emulator has no sms: connection), the WAP line
 * gives the recharge address, the redeem and recommend forms refuse what is too short and send the rest.
 */
public class RechargeAndFormsTest {
    static Game game;

    @BeforeClass
    public static void start() {
        game = InWorld.start("hero");
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    @After
    public void backToWalking() {
        if (game.current() != null && game.current().getClass().getName().equals("unnamed.DialogForm")) submit(game, false);
        SystemKeys.walk(game);
    }

    @Test
    public void theSmsRechargeFailsAndSaysSoInTheChat() {
        Game g = game;
        SystemKeys.herald(g, 3);
        g.waitFor("the chat line about the SMS", () -> lastChatLine(g) != null);
        // the failure line, not "Nap tien tin nhan da duoc gui..." (sent): sendSms found no sms: connection
        assertEquals("N\u1ea1p ti\u1ec1n g\u1eedi tin nh\u1eafn SMS th\u1ea5t b\u1ea1i", lastChatLine(g));
    }

    @Test
    public void theWapLineGivesTheRechargeAddress() {
        Game g = game;
        SystemKeys.herald(g, 4);
        String url = "http://login.server.example:8338/recharge";
        g.waitFor("the recharge address", () -> url.equals(g.getString("FenmeRio.pendingUrl")));
        g.waitFor("the notice", () -> Social.notice(g).equals("The recharge page is " + url));
        // its four lines stay a while, as long as four one-line notices, and the box goes
        assertEquals(4, ((String[]) g.get("BattleController.messageLines")).length);
        g.waitFor("the box gone", () -> g.get("BattleController.messageLines") == null);
    }

    @Test
    public void theRedeemFormRefusesShortInputAndSendsTheCode() {
        Game g = game;
        SystemKeys.herald(g, 5);
        waitForForm(g);
        g.type("12345");
        g.press(Game.DOWN);
        g.type("GIFT0001");
        submit(g, true);
        g.waitFor("the refusal", () -> g.alertText() != null);
        g.press(Game.RSK);
        waitForForm(g);
        g.press(Game.UP);
        g.type("6");
        submit(g, true);
        g.waitFor("the server's answer", () -> Social.notice(g).equals("The code GIFT0001 is not valid."));
    }

    @Test
    public void theRecommendFormRefusesAShortPhoneNumberAndSendsTheRest() {
        Game g = game;
        SystemKeys.systemItem(g, 3);
        waitForForm(g);
        g.type("Lan");
        g.press(Game.DOWN);
        g.type("1390000000");
        submit(g, true);
        g.waitFor("the refusal", () -> g.alertText() != null);
        g.press(Game.RSK);
        waitForForm(g);
        g.press(Game.DOWN);
        g.type("1");
        submit(g, true);
        g.waitFor("the server's answer", () -> Social.notice(g).equals("Your recommendation to 13900000001 was sent."));
    }

    private static void waitForForm(Game g) {
        g.waitFor("the form", () -> g.current() != null && g.current().getClass().getName().equals("unnamed.DialogForm"));
        g.sync();
    }

    /** The form's submit (or its back) command: the soft key that carries it. */
    private static void submit(Game g, boolean ok) {
        String[] strings = (String[]) g.get("DialogForm.strings");
        String label = strings[ok ? 16 : 17];
        g.press(label.equals(g.softKeyLabel(Game.LSK)) ? Game.LSK : Game.RSK);
    }

    private static String lastChatLine(Game g) {
        String[] lines = (String[]) ((Object[]) g.get("GameMessageHandler.chatMessages"))[0];
        String last = null;
        for (String l : lines) if (l != null) last = l;
        return last;
    }
}
