package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Game;

/**
 * J23, J25, J26 with the second player the stand-in plays (Lan, on the village map: herbs on her stall at 12 coins):
 * her booth, giving her an item or coins, and a trade. The role starts with three potions (501), a sword (502) and
 * 100 coins.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerItemsTest {
    static Game g;

    @BeforeClass
    public static void start() {
        g = InWorld.start("hero");
    }

    @Before
    public void walking() {
        ItemsTest.g = g;
        ItemsTest.close();
    }

    @AfterClass
    public static void stop() {
        g.stop();
    }

    /**
     * Lan's menu (the actor menu, screen 5), the option that ends with {@code label} taken. The menu is opened as
     * OK beside her opens it: walking up to her (J7) is not this issue's job.
     */
    static void lan(String label) {
        g.waitFor("Lan in view", () -> "Lan".equals(g.getString("BattleController.actors[0].name")));
        g.call("BattleController.openActorMenu", 0);
        g.waitUntil("BattleController.screenState", 5);
        InWorld.settle(g);
        String[] options = (String[]) g.get("BattleController.dialog.optionLabels");
        int i = 0;
        while (!options[i].endsWith(label)) i++;
        for (int n = 0; g.getInt("MenuPanel.selection[1]") != i; n++) {
            if (n > 12) throw new AssertionError("the cursor does not reach " + label);
            g.press(Game.DOWN);
        }
        g.press(Game.FIRE);
    }

    /** Whether the trade screen shows white text from one row below the item's name (y 205) to y 255 (above the notices). */
    static boolean textInBand() {
        BufferedImage s = g.screen();
        for (int y = 205 + g.getInt("GraphicsUtil.smallFontHeight") + 4; y < 255; y++)
            for (int x = 10; x < 230; x++) if ((s.getRGB(x, y) & 0xffffff) == 0xffffff) return true;
        return false;
    }

    @Test
    public void a1_buyingAHerbFromLansBooth() {
        lan("Người mua tiềm năng");
        ItemsTest.waitForList(5);
        // the row as the booth's painter reads it: the name, the text up to "@", the price from 售价
        assertEquals("Herb Material@ 售价：12", ItemsTest.row());
        // 说明: the herb's text under the row's key, which the booth's painter adds to the row; the rows stay hers
        String key = ((String[]) g.get("BattleController.dialog.keys"))[0];
        ItemsTest.option("说明");
        g.waitFor("the herb's text", () -> "A healing herb, restores 20 HP.".equals(((Hashtable<?, ?>) g.get("BattleController.pendingTexts")).get(key)));
        assertEquals("Herb Material@ 售价：12", ItemsTest.row());
        ItemsTest.option("购买");
        g.waitFor("the herb", () -> ItemsTest.coins() == 100 - 12);
        assertTrue(ItemsTest.notice().contains("You bought a Herb"));
        // the bought herb's text in the bag: the row after its name and kind (the price), then the herb's description
        Object herb = null;
        for (Object k : ItemsTest.bag().keySet()) if ((((Integer) ItemsTest.bag().get(k)).intValue() & 0xfff) == 7) herb = k;
        assertEquals("售价：12。A healing herb, restores 20 HP.", ((Hashtable<?, ?>) g.get("BattleController.descriptionTable")).get(herb));
    }

    @Test
    public void a2_givingCoinsAndARefusedAmount() {
        lan("赠钱");
        ItemsTest.input("0");
        g.waitUntil("BattleController.screenState", 1);
        assertEquals("Xin vui lòng nhập số", g.getString("BattleController.hintText"));
        lan("赠钱");
        ItemsTest.input("8");
        g.waitFor("the gift", () -> ItemsTest.coins() == 88 - 8);
        assertTrue(ItemsTest.notice().contains("You gave 8 coins to Lan"));
    }

    @Test
    public void a3_givingAPotion() {
        lan("赠物");
        g.waitUntil("BattleController.screenState", 12);
        InWorld.settle(g);
        g.press(Game.DOWN);
        ItemsTest.select("501");
        ItemsTest.option("赠送");
        ItemsTest.input("1");
        g.waitFor("the potion to go", () -> ItemsTest.count("501") == 2);
        assertTrue(ItemsTest.notice().contains("You gave 1 Potion to Lan"));
    }

    @Test
    public void a4_aTradeShowsBothOffersLocksAndEndsInTheExchange() {
        lan("Giao dịch");
        g.waitUntil("BattleController.screenState", 26);
        InWorld.settle(g);
        assertEquals("901", g.getString("BattleController.dialog.tradePartnerId"));
        assertEquals(0, g.getInt("BattleController.dialog.ownTradeItems.size"));
        // the sword into my offer; its text, longer than the band below its name, scrolls through the band
        ItemsTest.select("502");
        g.waitFor("the sword's text in the band", () -> textInBand());
        ItemsTest.option("放入");
        g.waitFor("my offer", () -> g.getInt("BattleController.dialog.ownTradeItems.size") == 1);
        // my offer's list (mode 0), lock: the partner's offer arrives (two herbs) and her lock
        g.press(Game.UP);
        g.waitUntil("BattleController.dialog.mode", 0);
        ItemsTest.option("锁定");
        g.waitFor("both locks", () -> g.getBool("BattleController.dialog.selfLocked") && g.getBool("BattleController.dialog.partnerLocked"));
        assertEquals(1, g.getInt("BattleController.dialog.partnerTradeItems.size"));
        assertEquals("Herb", g.getString("BattleController.dialog.partnerTradeItems.head.value.title"));
        assertEquals(2, g.getInt("BattleController.dialog.partnerTradeItems.head.value.count"));
        // the bag half (mode 2) offers the trade once both sides are locked
        g.press(Game.DOWN);
        g.waitUntil("BattleController.dialog.mode", 2);
        ItemsTest.option("Giao dịch");
        g.waitUntil("BattleController.screenState", 1);
        assertFalse(ItemsTest.bag().containsKey("502"));
        assertTrue(ItemsTest.notice().contains("trade with Lan is done"));
    }

    @Test
    public void a5_aCancelledTradeClosesAfterItsConfirmation() {
        lan("Giao dịch");
        g.waitUntil("BattleController.screenState", 26);
        InWorld.settle(g);
        g.press(Game.FIRE);
        InWorld.settle(g);
        assertTrue("the options on screen", Social.optionsOnScreen(g));
        g.press(Game.RSK);
        ItemsTest.option("Huỷ...");
        g.waitFor("the cancel box", () -> g.getBool("BattleController.dialog.cancelPending"));
        g.press(Game.FIRE);
        g.waitUntil("BattleController.screenState", 1);
        assertTrue(ItemsTest.notice().contains("trade was cancelled"));
        assertEquals(null, g.get("BattleController.dialog.tradePartnerId"));
    }
}
