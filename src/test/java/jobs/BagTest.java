/*
 * Drives a game started in the world as "hero" through key presses and reads of its fields, to
 * check the bag's unequip, decompose, delete and pack options. One Game serves the whole class,
 * and name order fixes the run order, so each test starts from what the one before left. a1 leaves
 * the sword in the bag, a2 turns two potions into two scraps, a3 adds the sword's scrap for three,
 * a4 destroys that scrap, and a5 moves the last potion to the pack and back.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Game;

/**
 * J20/J21, the bag's other options: unequip from the equipment slots, decompose (a stack asks for the count, a
 * single item goes at once), delete, and the pack: an item moved to it, the pack's tab, and back. The role starts
 * with three potions (501) and a sword (502).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagTest {
    /**
     * Set once in start, lent to ItemsTest before each test and stopped after the last one.
     */
    static Game g;

    @BeforeClass
    public static void start() {
        g = InWorld.start("hero");
    }

    @Before
    public void walking() {
        // ItemsTest's helpers act on their own static game, so it must point at this one before
        // close or any other helper runs.
        ItemsTest.g = g;
        ItemsTest.close();
    }

    @AfterClass
    public static void stop() {
        g.stop();
    }

    /** The key of the scrap (item code 9) in the bag, or null. */
    static String scrap() {
        Hashtable<?, ?> bag = ItemsTest.bag();
        // Only the low 12 bits of a bag value are compared with the scrap's code, whatever the
        // bits above hold. For example, 0x2009 & 0xfff gives 9. The first matching key wins.
        for (Object k : bag.keySet()) if ((((Integer) bag.get(k)).intValue() & 0xfff) == 9) return (String) k;
        return null;
    }

    /** Waits until no request is pending (the bag takes no key meanwhile). */
    static void idle() {
        // Polls until isWaiting is false and then lets the game settle, so the next key press is
        // not lost while a request is pending.
        g.waitFor("the reply", () -> !g.getBool("BattleController.isWaiting"));
        InWorld.settle(g);
    }

    static Hashtable<?, ?> pack() {
        // Index 2 is the pack's table, matching the tab order checked in a5.
        return (Hashtable<?, ?>) g.get("BattleController.bagTables[2]");
    }

    @Test
    public void a1_unequipFromTheEquipmentSlot() {
        ItemsTest.openBag();
        ItemsTest.select("502");
        ItemsTest.option("Mặc định...");
        g.waitFor("the sword on", () -> g.getInt("BattleController.equippedIds[0]") == 502);
        idle();
        g.press(Game.UP, Game.UP);
        // After equipping, two UP presses must land on dialog mode 3, from which the unequip
        // option is chosen.
        assertEquals(3, g.getInt("BattleController.dialog.mode"));
        ItemsTest.option("Gỡ bỏ...");
        g.waitFor("the sword off", () -> g.getInt("BattleController.equippedIds[0]") == 0 && ItemsTest.bag().containsKey("502"));
        assertTrue(Arrays.asList((String[]) g.get("BattleController.dialog.keys")).contains("502"));
        assertTrue(ItemsTest.notice().contains("You took off the Sword"));
    }

    @Test
    public void a2_decomposingAStackAsksForTheCountAndRefusesTooMany() {
        ItemsTest.openBag();
        ItemsTest.select("501");
        ItemsTest.option("Phân hủy");
        ItemsTest.input("5");
        // Five is more than the three potions held, so the game returns to screen state 11 with
        // the refusal hint and the count stays at 3.
        g.waitUntil("BattleController.screenState", 11);
        assertEquals("B\u1ea5t h\u1ee3p ph\u00e1p s\u1ed1 kh\u00f4ng decomposable", g.getString("BattleController.hintText"));
        assertEquals(3, ItemsTest.count("501"));
        ItemsTest.option("Phân hủy");
        ItemsTest.input("2");
        // Two of three potions decomposed leaves one potion and a scrap stack counting 2.
        g.waitFor("two potions decomposed", () -> ItemsTest.count("501") == 1 && scrap() != null);
        assertEquals(2, ItemsTest.count(scrap()));
    }

    @Test
    public void a3_decomposingASingleItemAsksNothing() {
        ItemsTest.openBag();
        ItemsTest.select("502");
        ItemsTest.option("Phân hủy");
        // The single sword goes without a count prompt, adding one scrap to a2's two, which makes
        // three.
        g.waitFor("the sword decomposed", () -> !ItemsTest.bag().containsKey("502") && ItemsTest.count(scrap()) == 3);
        assertEquals(11, g.getInt("BattleController.screenState"));
    }

    @Test
    public void a4_deleteDestroysTheItem() {
        ItemsTest.openBag();
        String scrap = scrap();
        ItemsTest.select(scrap);
        ItemsTest.option("Xóa");
        g.waitFor("the scrap destroyed", () -> !ItemsTest.bag().containsKey(scrap));
        assertTrue(ItemsTest.notice().contains("You destroyed the Scrap"));
    }

    @Test
    public void a5_aPotionIntoThePackItsTabAndBack() {
        ItemsTest.openBag();
        ItemsTest.select("501");
        ItemsTest.option("Đối với gói");
        // The whole single potion left from a2 moves, so the bag no longer holds its key.
        g.waitFor("the potion in the pack", () -> pack().containsKey("501") && !ItemsTest.bag().containsKey("501"));
        idle();
        // the tabs: bag (0), quest items (1), pack (2)
        g.press(Game.UP);
        g.waitUntil("BattleController.dialog.mode", 0);
        g.press(Game.RIGHT);
        // Menu states 16, 17 and 18 stand for the bag, quest item and pack tabs, so each RIGHT
        // moves one tab and two LEFTs return to 16.
        assertEquals(17, g.getInt("BattleController.menuState"));
        g.press(Game.RIGHT);
        assertEquals(18, g.getInt("BattleController.menuState"));
        idle();
        assertEquals(2, g.getInt("MenuPanel.selection[0]"));
        assertEquals(Arrays.asList("501"), Arrays.asList((String[]) g.get("BattleController.dialog.keys")));
        // the pack's potion back into the bag
        g.press(Game.DOWN);
        // DOWN on the pack's only item must reach dialog mode 2 before the same option moves it
        // back into the bag.
        g.waitUntil("BattleController.dialog.mode", 2);
        ItemsTest.option("Đối với gói");
        g.waitFor("the potion back in the bag", () -> ItemsTest.bag().containsKey("501") && pack().isEmpty());
        idle();
        // the bag's tab shows it again
        g.press(Game.UP, Game.LEFT, Game.LEFT);
        assertEquals(16, g.getInt("BattleController.menuState"));
        assertTrue(Arrays.asList((String[]) g.get("BattleController.dialog.keys")).contains("501"));
    }
}
