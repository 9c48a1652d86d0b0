package jobs;

import static jobs.WorldSteps.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Game;

/**
 * J10 talk to an NPC (dialog pages and options), J11 an NPC's own line menu (with a line asking for an amount), J12
 * quests (take, list with category and state, view, abandon), J13 the reward picker and handing a quest in. One
 * game, in the world as "seeker"; the stand-in's Villager talks, the Elder gives Wolf Hunt and Herb Errand.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcQuestTest {
    static Game game;

    @BeforeClass
    public static void start() {
        game = InWorld.start("seeker");
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    static String[] strings(Game g, String path) {
        return (String[]) g.get(path);
    }

    static String tips(Game g) {
        return String.join("", strings(g, "BattleController.dialog.descriptionLines"));
    }

    /** Near the Elder, OK: his line menu (screen 4) with one line a quest he gives. */
    static void elderLines(Game g) {
        walkTo(g, 120, 216);
        g.press(Game.FIRE);
        g.waitUntil("BattleController.screenState", 4);
    }

    @Test
    public void j10TalkToAnNpcPagesAndOptions() {
        Game g = game;
        int x = x(g);
        g.press(Game.NUM6); // 2/4/6/8 do not walk with the setting off
        assertEquals(x, x(g));
        walkTo(g, 40, 272);
        g.press(Game.FIRE); // the Villager has no lines of his own: the server is asked ("talk ... ask")
        g.waitFor("the Villager's dialog", () -> g.getInt("BattleController.screenState") == 7 && g.getInt("BattleController.subState") == 3);
        assertEquals("Villager", strings(g, "BattleController.messageTitles")[0]);
        assertTrue(tips(g), tips(g).startsWith("Good day, seeker."));
        assertEquals(Arrays.asList("0Rumours", "1Goodbye"), Arrays.asList(strings(g, "BattleController.dialog.messageLines")));
        assertTrue(g.getBool("BattleController.messagesShowing")); // the paint draws the dialog (text, options) while set
        g.press(Game.FIRE); // the first option: sent, answered with two pages
        g.waitFor("the first page", () -> g.getInt("BattleController.subState") == 2 && tips(g).contains("wolf"));
        assertTrue(g.getBool("BattleController.messagesShowing"));
        g.press(Game.FIRE);
        g.waitFor("the second page", () -> tips(g).startsWith("3 quest(s) still wait"));
        g.press(Game.FIRE);
        g.waitUntil("BattleController.screenState", 1);
        g.press(Game.FIRE);
        g.waitUntil("BattleController.subState", 3);
        g.press(Game.DOWN, Game.FIRE); // "Goodbye" (none) closes and sends nothing
        g.waitUntil("BattleController.screenState", 1);
        assertFalse(g.getBool("BattleController.isWaiting"));
        assertFalse(g.getBool("BattleController.messagesShowing"));
    }

    @Test
    public void j11j12aTheElderLinesAndTakingAQuestWithAPickedReward() {
        final Game g = game;
        elderLines(g);
        int elder = npc(g, "Elder");
        assertEquals(Arrays.asList("0Wolf Hunt", "1Herb Errand"), Arrays.asList(strings(g, "BattleController.dialog.messageLines")));
        assertEquals("[0, 0]", Arrays.toString((byte[]) g.get("BattleController.npcUnits[" + elder + "].missionFlags")));
        for (String other : new String[] {"Merchant-Goods", "Herald"}) // their own lines: no quest state, so no suffix or sign
            for (byte flag : (byte[]) g.get("BattleController.npcUnits[" + npc(g, other) + "].missionFlags")) assertTrue(other, flag > 2);
        cursorTo(g, 2, 1, Game.DOWN, Game.UP);
        g.press(Game.FIRE); // "talk <pid> 11 q3": the quest and its rewards, panel 20
        g.waitUntil("BattleController.screenState", 19);
        assertEquals("Herb Errand", g.getString("BattleController.taskTitle"));
        assertEquals(Arrays.asList("Herb x2", "Elixir x1"), Arrays.asList(strings(g, "BattleController.rewardItemNames")));
        g.press(Game.FIRE); // two rewards and none picked: the panel refuses
        InWorld.settle(g);
        assertEquals(19, g.getInt("BattleController.screenState"));
        assertFalse(g.getBool("BattleController.hasPendingTask"));
        g.press(Game.RIGHT, Game.DOWN, Game.RIGHT); // the rewards tab, its picker, the second item
        assertTrue(g.getBool("MenuPanel.rewardPicked"));
        assertEquals(1, g.getInt("MenuPanel.selection[2]"));
        g.press(Game.FIRE); // "talk <pid> 11 complete q3 2": taken; the seeker carries potions, so done at once
        g.waitFor("the quest taken", () -> ((Hashtable<?, ?>) g.get("BattleController.questTitles")).containsKey("3"));
        g.waitUntil("BattleController.screenState", 1);
        g.waitFor("the Elder's lines to follow", () -> Arrays.toString((byte[]) g.get("BattleController.npcUnits[" + elder + "].missionFlags")).equals("[0, 2]"));
        elderLines(g); // Wolf Hunt too, the first reward taken as the panel shows it
        g.press(Game.FIRE);
        g.waitUntil("BattleController.screenState", 19);
        g.press(Game.RIGHT, Game.DOWN, Game.FIRE);
        g.waitFor("the second quest taken", () -> ((Hashtable<?, ?>) g.get("BattleController.questTitles")).containsKey("1"));
        // its place (43 AP: the wolves' lair on this map) is where the player starts when the map loads next
        assertEquals(420, g.getInt("BattleController.startX"));
        assertEquals(256, g.getInt("BattleController.startY"));
        g.waitUntil("BattleController.screenState", 1);
        elderLines(g); // a line of a quest under way answers with its progress, no panel
        g.press(Game.FIRE);
        g.waitFor("the progress", () -> g.getInt("BattleController.screenState") == 7 && tips(g).startsWith("Wolf Hunt: 0/2."));
        g.press(Game.FIRE);
        g.waitUntil("BattleController.screenState", 1);
    }

    @Test
    public void j12bTheQuestListViewAndAbandon() {
        final Game g = game;
        menuItem(g, 6);
        g.waitUntil("BattleController.menuState", 40);
        Hashtable<?, ?> category = (Hashtable<?, ?>) g.get("BattleController.questCategories");
        String[] ids = strings(g, "BattleController.dialog.keys");
        String[] shown = strings(g, "BattleController.dialog.messageLines");
        assertEquals(2, shown.length);
        for (int i = 0; i < 2; i++) {
            boolean wolves = ids[i].equals("1");
            String name = wolves ? "Wolf Hunt" : "Herb Errand";
            String state = wolves ? "(Ch\u01b0a ho\u00e0n th\u00e0nh)" : "(\u0110\u00e3 ho\u00e0n th\u00e0nh)";
            assertEquals("\u3010" + category.get(ids[i]) + "\u3011" + name + state, shown[i]);
        }
        assertNotEquals(category.get("1"), category.get("3")); // main and help quests
        // the selected quest's text under the list
        String wolves = "The Elder asks you to hunt wolves (0/2)", herbs = "The Elder needs a potion for a sick child (1/1)";
        assertEquals(ids[0].equals("1") ? wolves : herbs, tips(g));
        // the tab of the quests to take: "taskHelp <pid> 1" gets the stand-in's list (40 T=50); back and there again
        // shows it as it came, and OK on one asks "taskHelp <pid> 1 <id>" where to get it
        g.press(Game.RIGHT);
        g.waitFor("the quests to take", () -> Arrays.asList("Fur Trade").equals(Arrays.asList(strings(g, "BattleController.dialog.messageLines"))));
        g.press(Game.LEFT);
        g.waitFor("the quests taken", () -> strings(g, "BattleController.dialog.messageLines").length == 2);
        g.press(Game.RIGHT);
        g.waitFor("the quests to take", () -> strings(g, "BattleController.dialog.messageLines").length == 1);
        g.press(Game.FIRE);
        g.waitFor("its help", () -> Social.notice(g).equals("Fur Trade: ask the Guard. The Guard wants wolf furs."));
        g.press(Game.LEFT);
        g.waitFor("the quests taken", () -> Arrays.asList(shown).equals(Arrays.asList(strings(g, "BattleController.dialog.messageLines"))));
        int wolf = ids[0].equals("1") ? 0 : 1;
        cursorTo(g, 2, wolf, Game.DOWN, Game.UP);
        g.press(Game.FIRE, Game.FIRE); // its options, the first: view
        g.waitUntil("BattleController.dialog.commandType", 19);
        assertEquals("Wolf Hunt", strings(g, "BattleController.dialog.titles")[0]);
        assertEquals(wolves, tips(g));
        backToWorld(g);
        menuItem(g, 6);
        g.waitUntil("BattleController.menuState", 40);
        cursorTo(g, 2, wolf, Game.DOWN, Game.UP);
        g.press(Game.FIRE, Game.DOWN, Game.FIRE); // its options, the second: abandon ("taskrec <pid> 2 1")
        g.waitFor("the quest to leave the list", () -> !((Hashtable<?, ?>) g.get("BattleController.questTitles")).containsKey("1"));
        g.waitFor("the list without it", () -> strings(g, "BattleController.dialog.messageLines").length == 1);
        backToWorld(g);
        int elder = npc(g, "Elder");
        g.waitFor("the Elder to offer it again", () -> Arrays.toString((byte[]) g.get("BattleController.npcUnits[" + elder + "].missionFlags")).equals("[0, 2]"));
    }

    @Test
    public void j13HandingInGivesThePickedReward() {
        final Game g = game;
        int coins = g.getInt("BattleController.silver");
        elderLines(g);
        cursorTo(g, 2, 1, Game.DOWN, Game.UP);
        g.press(Game.FIRE); // Herb Errand, goal reached: the panel to hand it in, nothing left to pick
        g.waitUntil("BattleController.screenState", 19);
        assertFalse(g.getBool("BattleController.hasItemReward"));
        assertFalse(g.getBool("BattleController.dialog.taskAvailable"));
        g.press(Game.FIRE);
        g.waitFor("the quest to leave the list", () -> !((Hashtable<?, ?>) g.get("BattleController.questTitles")).containsKey("3"));
        g.waitFor("the reward", () -> g.getInt("BattleController.silver") == coins + 20
            && ((Hashtable<?, ?>) g.get("BattleController.itemNames")).contains("Elixir"));
        g.waitUntil("BattleController.screenState", 1);
        int elder = npc(g, "Elder");
        g.waitFor("the Elder's lines without it", () -> strings(g, "BattleController.npcUnits[" + elder + "].dialogLines").length == 1);
    }

    /**
     * A line whose label ends in the client's deposit text asks for an amount. No server can send that label (its
     * letters lie in U+1Exx, which the client's text decoding cannot carry), so the test puts it on the Villager.
     */
    @Test
    public void j11bAnAmountLineRefusesAnEmptyAmountAndSendsADigitOne() {
        final Game g = game;
        int villager = npc(g, "Villager");
        String at = "BattleController.npcUnits[" + villager + "].";
        g.set(at + "dialogLines", new String[] {"Bank Ti\u1ec1n \u0111\u1eb7t c\u1ecdc"});
        g.set(at + "textLines", new String[] {"deposit"});
        g.set(at + "missionFlags", new byte[] {3});
        walkTo(g, 40, 272);
        g.press(Game.FIRE);
        g.waitUntil("BattleController.screenState", 4);
        g.press(Game.FIRE);
        g.waitUntil("BattleController.screenState", 8);
        g.waitFor("the amount box", () -> g.get("BattleController.inputBox") != null);
        g.press(Game.FIRE, Game.STAR, Game.POUND, Game.FIRE); // empty, then keys that are no digits: refused
        InWorld.settle(g);
        assertEquals(8, g.getInt("BattleController.screenState"));
        assertEquals("", g.get("BattleController.inputBox.inputBuffer").toString());
        g.press(Game.RSK); // cancel: back to the line menu, nothing sent
        g.waitUntil("BattleController.screenState", 4);
        int coins = g.getInt("BattleController.silver");
        g.press(Game.FIRE);
        g.waitFor("the amount box", () -> g.get("BattleController.inputBox") != null);
        g.press(Game.NUM5, Game.NUM0, Game.FIRE); // "talk <pid> 14 deposit 50"
        g.waitUntil("BattleController.screenState", 4);
        g.waitFor("the deposit", () -> g.getInt("BattleController.silver") == coins - 50);
        backToWorld(g);
    }
}
