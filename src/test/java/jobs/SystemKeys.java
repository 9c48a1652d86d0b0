package jobs;

import harness.Game;

/**
 * Keys for the system jobs, from the walking state: the in-game menu's "system" entry and its items, the settings
 * screens, and the Herald's line menu (news, event, regions, SMS and WAP recharge, redeem).
 */
final class SystemKeys {
    private SystemKeys() {
    }

    /** Main menu (LSK), its entry 0 (reached by wrapping right past the last one), chosen with LSK: the system menu. */
    static void systemMenu(Game g) {
        g.press(Game.LSK);
        g.waitUntil("BattleController.subState", 1);
        for (int n = 0; g.getInt("MenuPanel.selection[1]") != 0; n++) {
            if (n > 12) throw new AssertionError("the menu cursor does not reach the system entry");
            g.press(Game.RIGHT);
        }
        g.press(Game.LSK);
        g.waitUntil("BattleController.subState", 19);
    }

    /** The system menu's item {@code item} (1 settings, 2 guide, 3 recommend, 4 quit), chosen with LSK. */
    static void systemItem(Game g, int item) {
        systemMenu(g);
        for (int n = 0; g.getInt("MenuPanel.selection[1]") != item; n++) {
            if (n > 4) throw new AssertionError("the system menu cursor does not reach " + item);
            g.press(Game.RIGHT);
        }
        g.press(Game.LSK);
    }

    /** Settings item {@code item} (1 display, 2 environment, 3 function, 4 back to login), chosen with LSK. */
    static void settings(Game g, int item) {
        systemItem(g, 1);
        g.waitUntil("BattleController.dialog.commandType", 24);
        for (int n = 0; g.getInt("MenuPanel.selection[1]") != item; n++) {
            if (n > 5) throw new AssertionError("the settings cursor does not reach " + item);
            g.press(Game.DOWN);
        }
        g.press(Game.LSK);
    }

    /** On a settings screen: the cursor down to row {@code row}. */
    static void row(Game g, int row) {
        for (int n = 0; g.getInt("MenuPanel.selection[1]") != row; n++) {
            if (n > 6) throw new AssertionError("the settings row cursor does not reach " + row);
            g.press(Game.DOWN);
        }
    }

    /**
     * The Herald's line {@code line} (0 news, 1 event, 2 regions, 3 SMS, 4 WAP, 5 redeem), chosen with LSK. The player
     * is put beside the Herald (walking there is the world jobs' part), FIRE opens the line menu. The line menu's
     * cursor is set on the line: its DOWN key scrolls the talk tips instead (NPC line menu, a world job).
     */
    static void herald(Game g, int line) {
        g.set("BattleController.player.posX", 330);
        g.set("BattleController.player.posY", 210);
        InWorld.settle(g);
        g.press(Game.FIRE);
        g.waitUntil("BattleController.screenState", 4);
        ((int[]) g.get("MenuPanel.selection"))[2] = line;
        g.press(Game.LSK);
    }

    /** Back to walking: RSK (the in-game back key); the notice box (24) closes with its confirm, LSK. */
    static void walk(Game g) {
        for (int n = 0; g.getInt("BattleController.screenState") != 1; n++) {
            if (n > 5) throw new AssertionError("the game does not go back to walking: " + g.summary());
            g.press(g.getInt("BattleController.screenState") == 24 ? Game.LSK : Game.RSK);
        }
        InWorld.settle(g);
    }

    /** The system menu's quit: waits for the main menu (MainCanvas state 1) that case 100 brings back. */
    static void quit(Game g) {
        systemItem(g, 4);
        g.waitFor("the main menu after quitting", 15000, () -> g.getInt("MainCanvas.screenState") == 1 && g.current() != null
            && g.current().getClass().getName().equals("unnamed.MainMenuCanvas"));
    }
}
