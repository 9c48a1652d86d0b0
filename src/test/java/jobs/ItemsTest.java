package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Game;

/**
 * J20-J24: the bag (use, equip, description, drop, stall price), the merchant's shop (buy with a quantity and its
 * refusals, sell), storage, repair, consignment and the market with its pages. One role for the class: a new role's
 * bag holds three potions (key 501) and a worn sword (502), its storage a herb (503), 100 coins.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    static Game g;

    @BeforeClass
    public static void start() {
        g = InWorld.start("hero");
    }

    /** Each job starts from walking (a failed one may have left a screen open). */
    @Before
    public void walking() {
        close();
    }

    @AfterClass
    public static void stop() {
        g.stop();
    }

    // ---- helpers: the keys a player presses -------------------------------------------------------

    static Hashtable<?, ?> bag() {
        return (Hashtable<?, ?>) g.get("BattleController.bagTables[0]");
    }

    /** The count the bag shows for an item key (0 when it is not in the bag). */
    static int count(String key) {
        Object v = bag().get(key);
        return v == null ? 0 : ((Integer) v).intValue() >>> 16;
    }

    /** The key of the elixirs (item code 2) in the bag, or null. */
    static String elixir() {
        for (Object k : bag().keySet()) if ((((Integer) bag().get(k)).intValue() & 0xfff) == 2) return (String) k;
        return null;
    }

    static int coins() {
        return g.getInt("BattleController.silver");
    }

    static String notice() {
        return Social.notice(g);
    }

    /** Main menu (LSK), item 5 "Vật phẩm" (the menu is three columns wide), then down into the bag's grid. */
    static void openBag() {
        g.press(Game.LSK);
        g.waitUntil("BattleController.screenState", 3);
        g.press(Game.DOWN, Game.RIGHT);
        assertEquals(5, g.getInt("MenuPanel.selection[1]"));
        g.press(Game.FIRE);
        g.waitUntil("BattleController.menuState", 16);
        g.press(Game.DOWN);
        g.waitUntil("BattleController.dialog.mode", 2);
    }

    /** In a list whose rows are the dialog's keys (bag grid, mode 2): the cursor onto {@code key}. */
    static void select(String key) {
        for (int n = 0; !key.equals(g.call("BattleController.dialog.getSubLabel")); n++) {
            if (n > 12) throw new AssertionError("no row " + key + " in " + java.util.Arrays.toString((String[]) g.get("BattleController.dialog.keys")));
            g.press(Game.RIGHT);
        }
    }

    /** FIRE opens the selection's options; the option that ends with {@code label} is taken by its digit. */
    static void option(String label) {
        g.press(Game.FIRE);
        g.waitUntil("BattleController.dialog.mode", 1);
        String[] options = (String[]) g.get("BattleController.dialog.optionLabels");
        for (int i = 0; i < options.length; i++) {
            if (options[i].endsWith(label)) {
                g.press(Game.NUM0 + i);
                return;
            }
        }
        throw new AssertionError("no option " + label + " in " + java.util.Arrays.toString(options));
    }

    /** The numeric input box (screen 8): emptied, {@code text} typed, FIRE; waits until it is gone. */
    static void input(String text) {
        g.waitFor("the input box", () -> g.get("BattleController.inputBox") != null);
        InWorld.settle(g);
        for (int n = 0; n < 6 && g.getString("BattleController.inputBox.currentText").length() > 0; n++) g.press(Game.LEFT);
        g.type(text);
        assertEquals(text, g.getString("BattleController.inputBox.currentText"));
        g.press(Game.FIRE);
        g.waitFor("the input box to close", () -> g.get("BattleController.inputBox") == null);
    }

    /**
     * The merchant's line menu, line {@code line} taken by its digit. The player is put beside the merchant first:
     * walking there (J7) is not this job.
     */
    static void merchant(int line) {
        g.set("BattleController.player.posX", 220);
        g.set("BattleController.player.posY", 212);
        g.press(Game.FIRE);
        g.waitUntil("BattleController.screenState", 4);
        InWorld.settle(g);
        g.press(Game.NUM0 + line);
    }

    /** Waits for the list a merchant line asks for (case 40 T=menuState, screen 11). */
    static void waitForList(int menuState) {
        g.waitFor("the list " + menuState, () -> g.getInt("BattleController.menuState") == menuState
            && g.getInt("BattleController.screenState") == 11 && !g.getBool("BattleController.isWaiting"));
        InWorld.settle(g);
    }

    /** The label the list's painter reads for the row under the cursor (MenuPanel.descriptionLines[0]). */
    static String row() {
        return ((String[]) g.get("BattleController.dialog.descriptionLines"))[0];
    }

    /** Back to walking: RSK (back) until screen 1. */
    static void close() {
        WorldSteps.backToWorld(g);
    }

    /** The stand-in's "object-id room x y hp" of the role. */
    static int serverHp() {
        return Integer.parseInt(g.server().ask("role/hero").trim().split(" ")[4]);
    }

    // ---- the bag ------------------------------------------------------------------------------------

    @Test
    public void a1_usingAPotionTakesOneAndTheHpFollowsTheServer() {
        openBag();
        select("501");
        assertEquals(3, count("501"));
        option("Mặc định...");
        g.waitFor("the potion to be used", () -> count("501") == 2);
        assertEquals(serverHp(), g.getInt("BattleController.player.hp"));
        close();
    }

    @Test
    public void a2_usingASwordPutsItOnAndTheEquipmentShowsIt() {
        openBag();
        select("502");
        option("Mặc định...");
        g.waitFor("the sword to leave the bag", () -> !bag().containsKey("502"));
        // the equipment slots of the bag's view (mode 3): weapon slot 0 holds the sword's key and icon
        assertEquals(502, g.getInt("BattleController.equippedIds[0]"));
        assertEquals(3, g.getInt("BattleController.equipCodes[0]") & 0xfff);
        g.press(Game.UP, Game.UP);
        assertEquals(3, g.getInt("BattleController.dialog.mode"));
        assertEquals(0, g.getInt("MenuPanel.selectedSlot"));
        close();
    }

    @Test
    public void a3_theDescriptionComesFromTheServer() {
        openBag();
        select("501");
        g.call("BattleController.descriptionTable.remove", "501");
        option("说明");
        g.waitFor("the description", () -> "Restores 50 HP.".equals(((Hashtable<?, ?>) g.get("BattleController.descriptionTable")).get("501")));
        close();
    }

    @Test
    public void a4_dropIsSentOnlyAfterTheConfirmation() {
        openBag();
        select("501");
        option("Huỷ");
        g.waitFor("the drop confirmation", () -> g.getBool("BattleController.dialog.showOverlay"));
        assertTrue(bag().containsKey("501"));
        g.press(Game.FIRE);
        g.waitFor("the potions to be dropped", () -> !bag().containsKey("501"));
        assertTrue(notice().contains("dropped the Potion"));
        close();
    }

    // ---- the merchant ---------------------------------------------------------------------------------

    @Test
    public void b1_buyingWithAQuantityCostsThePriceTimesTheQuantity() {
        merchant(0);
        waitForList(1);
        assertEquals("Goods", g.getString("BattleController.lastNpcName")); // the title: the function after the name's '-'
        g.press(Game.RIGHT);
        // the row as the list's painter reads it: the name, 价格 and the price, the text
        assertEquals("Elixir 价格30 Consumable", row());
        option("购买");
        input("2");
        g.waitFor("the elixirs", () -> coins() == 100 - 2 * 30);
        assertEquals(2, count(elixir()));
        // the bought item's text in the bag: the row's text, then its description
        assertEquals("Consumable。Restores 30 MP.", ((Hashtable<?, ?>) g.get("BattleController.descriptionTable")).get(elixir()));
        close();
    }

    @Test
    public void b2_aQuantityTheCodeRefusesIsNotSentAndTheServerRefusesWhatCannotBePaid() {
        merchant(0);
        waitForList(1);
        int seq = g.getInt("BattleController.repairCost");
        // "0": the code refuses it with a hint; nothing is sent
        option("购买");
        input("0");
        g.waitUntil("BattleController.screenState", 11);
        assertEquals("Xin vui lòng nhập số lượng mua", g.getString("BattleController.hintText"));
        // an empty amount: the box does not take the OK; back closes it
        option("购买");
        g.waitFor("the input box", () -> g.get("BattleController.inputBox") != null);
        InWorld.settle(g);
        for (int n = 0; n < 6 && g.getString("BattleController.inputBox.currentText").length() > 0; n++) g.press(Game.LEFT);
        g.press(Game.FIRE);
        InWorld.settle(g);
        assertEquals(8, g.getInt("BattleController.screenState"));
        g.press(Game.RSK);
        g.waitUntil("BattleController.screenState", 11);
        assertEquals(seq, g.getInt("BattleController.repairCost"));
        // 9 armours cost 1080 coins
        g.press(Game.RIGHT, Game.RIGHT, Game.RIGHT);
        option("购买");
        input("9");
        g.waitFor("the refusal", () -> notice().contains("You need 1080 coins"));
        assertEquals(40, coins());
        close();
    }

    @Test
    public void b3_sellingOneGivesHalfThePrice() {
        merchant(1);
        waitForList(88);
        g.press(Game.DOWN);
        g.waitUntil("BattleController.dialog.mode", 2);
        String elixir = elixir();
        select(elixir);
        option("Bán");
        input("1");
        g.waitFor("the sale", () -> coins() == 40 + 15);
        assertEquals(1, count(elixir));
        close();
    }

    @Test
    public void b4_storageTakesAnElixirAndGivesBackItsHerb() {
        merchant(2);
        waitForList(2);
        assertEquals("503", ((String[]) g.get("BattleController.listKeys"))[0]);
        // the row, and its description asked for with 说明
        assertEquals("Herb Material", row());
        option("说明");
        g.waitFor("the herb's description", () -> "A healing herb, restores 20 HP.".equals(((Hashtable<?, ?>) g.get("BattleController.pendingTexts")).get("503")));
        // the bag half: the elixir goes in
        g.press(Game.DOWN);
        g.waitUntil("BattleController.dialog.mode", 2);
        String elixir = elixir();
        select(elixir);
        option("Lưu trữ");
        g.waitFor("the elixir in storage", () -> !bag().containsKey(elixir));
        // the storage half: the herb comes out
        g.press(Game.UP);
        g.waitUntil("BattleController.dialog.mode", 0);
        option("Hủy bỏ");
        g.waitFor("the herb in the bag", () -> bag().containsKey("503"));
        close();
    }

    @Test
    public void c1_repairListsTheWornSwordAndRepairingCostsCoins() {
        merchant(3);
        g.waitUntil("BattleController.screenState", 27);
        InWorld.settle(g);
        assertEquals("502", g.getString("BattleController.repairList.head.value.itemKey"));
        assertEquals(30, g.getInt("BattleController.repairList.head.value.durability"));
        int before = coins();
        g.press(Game.FIRE, Game.FIRE);
        g.waitFor("the repair", () -> coins() == before - 40);
        assertNull(g.get("BattleController.repairList.head"));
        // the worn sword's text follows
        g.waitFor("the new durability", () -> String.valueOf(((Hashtable<?, ?>) g.get("BattleController.descriptionTable")).get("502")).endsWith("Durability 50/50."));
        close();
    }

    @Test
    public void c2_aStallPriceIsSentForTheSelectedItem() {
        openBag();
        select("503");
        option("摆摊");
        input("12");
        g.waitFor("the stall", () -> notice().contains("On your stall for 12 coins"));
        close();
    }

    @Test
    public void c3_consignmentTheMarketAndItsPages() {
        merchant(1);
        waitForList(88);
        g.press(Game.DOWN);
        select("503");
        option("Gửi hàng");
        g.waitFor("the input box", () -> g.get("BattleController.inputBox") != null);
        InWorld.settle(g);
        g.type("7");
        g.waitFor("the price", () -> "7".equals(g.getString("BattleController.inputBox.currentText")));
        g.press(Game.DOWN);
        g.waitFor("the count field", () -> g.getInt("BattleController.inputBox.focusIndex") == 1);
        // the count's box (its own colour) is drawn below the price's, whose rows it leaves free
        final int f = g.getInt("GraphicsUtil.smallFontHeight"), priceTop = 55 + f + 7;
        g.waitFor("the count's box below the price's", () -> {
            java.awt.image.BufferedImage screen = g.screen();
            for (int y = priceTop; y <= priceTop + f; y++) for (int x = 0; x < 240; x++) if ((screen.getRGB(x, y) & 0xffffff) == 0xcd9543) return false;
            return (screen.getRGB(66, priceTop + f + 4) & 0xffffff) == 0xcd9543;
        });
        // OK with the count still empty keeps the price
        g.press(Game.FIRE);
        InWorld.settle(g);
        assertEquals("7", g.getString("BattleController.inputBox.currentText"));
        g.type("1");
        g.waitFor("the count", () -> "1".equals(g.getString("BattleController.inputBox.secondText")));
        g.press(Game.FIRE);
        g.waitFor("the consignment", () -> notice().contains("on the market for 7 coins"));
        assertFalse(bag().containsKey("503"));
        close();
        merchant(5);
        waitForList(82);
        assertTrue(((String[]) g.get("BattleController.listLabels"))[0].startsWith("Herb x1"));
        close();
        merchant(4);
        waitForList(80);
        String[] first = (String[]) g.get("BattleController.listLabels");
        assertTrue(first[0].startsWith("Herb x5 Lan"));
        // the market's painter names the row under the cursor by its id
        Object id = g.call("BattleController.dialog.getSubLabel");
        assertEquals("Herb", ((Hashtable<?, ?>) g.get("BattleController.itemNames")).get(id));
        // 说明 on a row: the listed item's own text, in the lines the market's view draws under the row's name
        option("说明");
        g.waitFor("the herb's text", () -> {
            String[] lines = (String[]) g.get("BattleController.dialog.extraLines");
            return lines != null && String.join("", lines).trim().equals("A healing herb, restores 20 HP.");
        });
        g.press(Game.DOWN);
        option("Tiếp theo...");
        g.waitFor("no second page", () -> notice().contains("no more pages"));
        close();
    }
}
