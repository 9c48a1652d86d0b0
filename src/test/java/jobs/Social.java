package jobs;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import harness.Game;

/**
 * Keys for the social jobs, as a player presses them in the world: the game's menu (LSK opens it, a digit or the
 * arrows and FIRE take an entry, RSK goes back), the option menu of a list (FIRE opens it, FIRE takes an
 * option) and the commands of a lcdui form (on a soft key, or in the emulator's "Menu" list when the form has more
 * commands than soft keys).
 */
final class Social {
    private Social() {
    }

    /** In the world (walking): opens the game's menu and takes its entry {@code item}. */
    static void menu(Game g, int item) {
        g.waitUntil("BattleController.screenState", 1);
        g.press(Game.LSK);
        g.waitUntil("BattleController.screenState", 3);
        entry(g, item);
    }

    /** In the world: the menu's social entry (2), then its entry {@code item} (1 nearby, 2 friends, 3 enemies, 5 mail). */
    static void social(Game g, int item) {
        menu(g, 2);
        g.waitUntil("BattleController.subState", 100);
        entry(g, item);
    }

    /** Waits for the list screen (BattleController state 11) of list type {@code menuState}. */
    static void waitForList(final Game g, final int menuState) {
        g.waitFor("list " + menuState, () -> g.getInt("BattleController.screenState") == 11 && g.getInt("BattleController.menuState") == menuState);
        InWorld.settle(g);
    }

    /** In a grid menu (three entries a row): its digit key, or for entry 10 and on the cursor to it and FIRE. */
    static void entry(Game g, int item) {
        if (item <= 9) {
            g.press(Game.NUM0 + item);
            return;
        }
        for (int n = 0, at; (at = g.getInt("MenuPanel.selection[1]")) != item; n++) {
            if (n > 12) throw new AssertionError("the menu cursor does not reach entry " + item);
            int d = item - at;
            g.press(d >= 3 ? Game.DOWN : d <= -3 ? Game.UP : d > 0 ? Game.RIGHT : Game.LEFT);
        }
        g.press(Game.FIRE);
    }

    /** A list screen (BattleController state 11): the cursor to row {@code row}. */
    static void row(Game g, int row) {
        for (int n = 0; g.getInt("MenuPanel.selection[2]") != row; n++) {
            if (n > 20) throw new AssertionError("the list cursor does not reach row " + row);
            g.press(g.getInt("MenuPanel.selection[2]") < row ? Game.DOWN : Game.UP);
        }
    }

    /** A list screen: FIRE opens the row's options, the cursor goes to the option whose label ends with {@code label}, FIRE. */
    static void option(Game g, String label) {
        if (g.getInt("BattleController.dialog.mode") != 1) g.press(Game.FIRE);
        String[] options = (String[]) g.get("BattleController.dialog.optionLabels");
        int i = indexOf(options, label);
        if (i < 0) throw new AssertionError("no option " + label + " in " + java.util.Arrays.toString(options));
        for (int n = 0; g.getInt("MenuPanel.selection[1]") != i; n++) {
            if (n > 12) throw new AssertionError("the option cursor does not reach " + label);
            g.press(g.getInt("MenuPanel.selection[1]") < i ? Game.DOWN : Game.UP);
        }
        g.press(Game.FIRE);
    }

    /**
     * Whether a list's option pop-up (MenuPanel.drawItemList) shows on the screen: its chosen option is drawn in a
     * colour (0xffd200, the text smoothed) that nothing else on these screens has.
     */
    static boolean optionsOnScreen(Game g) {
        java.awt.image.BufferedImage screen = g.screen();
        int n = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                java.awt.Color c = new java.awt.Color(screen.getRGB(x, y));
                if (c.getRed() >= 0xc0 && c.getBlue() <= 0x10 && c.getGreen() * 100 / c.getRed() >= 75 && c.getGreen() * 100 / c.getRed() <= 88) n++;
            }
        }
        return n > 10;
    }

    static int indexOf(String[] labels, String label) {
        for (int i = 0; labels != null && i < labels.length; i++) if (labels[i] != null && labels[i].endsWith(label)) return i;
        return -1;
    }

    /**
     * A lcdui form: the command labelled {@code label}, from its soft key or through the emulator's "Menu" list
     * (the soft key that opens it, DOWN to the command, FIRE).
     */
    static void command(Game g, String label) {
        for (int key : new int[] {Game.LSK, Game.RSK}) {
            if (label.equals(g.softKeyLabel(key))) {
                g.press(key);
                return;
            }
        }
        int menuKey = "Menu".equals(g.softKeyLabel(Game.LSK)) ? Game.LSK : Game.RSK;
        Displayable form = g.current();
        g.press(menuKey);
        g.waitFor("the command menu", () -> g.current() instanceof List && g.current() != form);
        List list = (List) g.current();
        int i = -1;
        for (int k = 0; k < list.size(); k++) if (list.getString(k).equals(label)) i = k;
        if (i < 0) throw new AssertionError("no command " + label);
        while (list.getSelectedIndex() != i) g.press(Game.DOWN);
        g.press(Game.FIRE);
        g.waitFor("the form's command to run", () -> g.current() != list);
    }

    /**
     * Puts the player at (x, y) and moves the view with it. It stands in for walking there (job J7, which another
     * area mends); everything after it is keys.
     */
    static void standAt(Game g, int x, int y) {
        g.set("BattleController.player.posX", x);
        g.set("BattleController.player.posY", y);
        g.call("BattleController.updateView");
        InWorld.settle(g);
    }

    /** Next to the stand-in's second player (Lan, actors[0]), FIRE: her menu (BattleController state 5). */
    static void lansMenu(Game g) {
        g.waitFor("Lan in view", () -> g.get("BattleController.actors[0]") != null && g.getInt("BattleController.actors[0].hp") > 0);
        standAt(g, g.getInt("BattleController.actors[0].posX") - 8, g.getInt("BattleController.actors[0].posY"));
        g.press(Game.FIRE);
        g.waitUntil("BattleController.screenState", 5);
        InWorld.settle(g);
    }

    /** An open menu: the digit key of the entry whose label ends with {@code label}. */
    static void digit(Game g, String label) {
        int i = indexOf((String[]) g.get("BattleController.dialog.optionLabels"), label);
        if (i < 0 || i > 9) throw new AssertionError("no entry " + label + " for a digit key");
        g.press(Game.NUM0 + i);
    }

    /** The notice the server sent last (case 30 SH) in the message box, its lines joined; empty once the box has gone. */
    static String notice(Game g) {
        String[] lines = (String[]) g.get("BattleController.messageLines");
        StringBuilder b = new StringBuilder();
        for (int i = 0; lines != null && i < lines.length; i++) b.append(lines[i]);
        return b.toString();
    }

    /** The labels of the commands a displayable carries, for a failing test's message. */
    static String label(Command c) {
        return c == null ? null : c.getLabel();
    }
}
