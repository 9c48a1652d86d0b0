package jobs;

import harness.Game;

/**
 * Gets a test into the world the way a player does, through the keys: the login form (account, password, CMNET),
 * the server list, the line list, the role slots (creating the role when the account has none of that name), enter.
 * Each step waits for the game's own state; a step that times out fails with the game's state in its message.
 */
public final class InWorld {
    /** The account and password the helpers type: 11 and 6 digits, the least the login form takes. */
    public static final String ACCOUNT = "13800138000", PASSWORD = "123456";

    private InWorld() {
    }

    /** A fresh game (Game.start()) logged in with role {@code role}, in the world: map loaded, walking state. */
    public static Game start(String role) {
        Game g = Game.start();
        enter(g, role);
        return g;
    }

    /**
     * From the main menu: logs in with {@link #ACCOUNT}, picks the first server and line, creates {@code role} in the
     * first empty slot when the account has no role of that name (male, upright side, first sect), enters the world and
     * leaves the menu that opens with it. Returns with the map loaded (MainCanvas state 3, sceneId 12) and
     * BattleController.screenState 1 (walking).
     */
    public static void enter(Game g, String role) {
        arrive(g, role);
        leaveMenu(g);
    }

    /** As {@link #enter}, with the menu that opens on entering the world left open. */
    public static void arrive(Game g, String role) {
        logIn(g, ACCOUNT, PASSWORD);
        pickServer(g);
        pickLine(g);
        if (slotOf(g, role) < 0) {
            createRole(g, role, 0);
            pickLine(g);
        }
        enterRole(g, slotOf(g, role));
    }

    /** Main menu, login form: types account and password, takes CMNET and submits; waits for the server list. */
    public static void logIn(Game g, String account, String password) {
        fillLoginForm(g, account, password);
        g.press(Game.FIRE);
        waitForList(g, "the server list", 1);
    }

    /**
     * Main menu, login form: account and password typed (a stored account is deleted first), CMNET taken; the focus
     * is left on the submit button (focus 4) for the caller's FIRE.
     */
    public static void fillLoginForm(final Game g, String account, String password) {
        g.mainMenuItem(0);
        g.press(Game.FIRE);
        g.waitUntil("MainCanvas.screenState", 8);
        for (int n = 0; g.getInt("MainCanvas.loginForm.focusIndex") > 0; n++) {
            if (n > 4) throw new AssertionError("the login form's focus does not reach the account");
            g.press(Game.UP);
        }
        clearField(g);
        g.type(account);
        g.press(Game.DOWN);
        clearField(g);
        g.type(password);
        g.press(Game.DOWN, Game.DOWN, Game.FIRE);
        if (g.getInt("MainCanvas.loginForm.focusIndex") != 4 || g.getInt("NetworkThread.serverType") != 1) {
            throw new AssertionError("the login form did not take CMNET");
        }
    }

    /**
     * Waits until the game's frame loop has begun two more frames. A key that arrives while a frame is busy elsewhere
     * (sending the login sleeps 100 ms) is cleared at that frame's end, so each step waits for this before its keys.
     */
    public static void settle(Game g) {
        for (int i = 0; i < 2; i++) {
            int t = g.getInt("MainCanvas.frameTime");
            g.waitFor("the next frame", () -> g.getInt("MainCanvas.frameTime") != t);
        }
    }

    private static void clearField(Game g) {
        for (int n = 0; g.get("MainCanvas.loginForm.inputBuffer").toString().length() > 0; n++) {
            if (n > 12) throw new AssertionError("the login form's field does not empty");
            g.press(Game.LEFT);
        }
    }

    /** Server list: the first server; waits for the line list that comes with the account's roles. */
    public static void pickServer(final Game g) {
        g.press(Game.FIRE);
        waitForList(g, "the line list", 2);
    }

    /** Line list: the first line; waits for the three role slots. */
    public static void pickLine(Game g) {
        g.press(Game.FIRE);
        g.waitUntil("MainCanvas.subState", 2);
        settle(g);
    }

    /** Waits for the list screen (MainCanvas state 7, step 1) of the given kind (inputMode 1 servers, 2 lines). */
    public static void waitForList(Game g, String what, int inputMode) {
        g.waitFor(what, () -> g.getInt("MainCanvas.screenState") == 7 && g.getInt("MainCanvas.subState") == 1
            && g.getInt("MainCanvas.inputMode") == inputMode);
        settle(g);
    }

    /** The role slots' names (an empty slot shows game.res's empty-slot label). */
    public static String[] slots(Game g) {
        return (String[]) g.get("BattleController.menuTitles");
    }

    /** The slot that holds role {@code name}, or -1. */
    public static int slotOf(Game g, String name) {
        String[] s = slots(g);
        for (int i = 0; i < s.length; i++) if (name.equals(s[i])) return i;
        return -1;
    }

    /** Role slots: the cursor on slot {@code slot}, the slot's buttons opened (LSK), the cursor on button {@code button}. */
    public static void chooseButton(Game g, int slot, int button) {
        for (int n = 0; g.getInt("MenuPanel.selection[0]") != slot; n++) {
            if (n > 3) throw new AssertionError("the role slot cursor does not reach slot " + slot);
            g.press(Game.DOWN);
        }
        g.press(Game.LSK);
        if (g.getInt("BattleController.dialog.mode") != 1) throw new AssertionError("the slot's buttons did not open");
        for (int n = 0; g.getInt("MenuPanel.selection[1]") != button; n++) {
            if (n > 3) throw new AssertionError("the button cursor does not reach button " + button);
            g.press(Game.DOWN);
        }
    }

    /** Role slots: "create" on the first empty slot, male, upright side, sect {@code sect} (0..2); see the next. */
    public static void createRole(Game g, String name, int sect) {
        createRole(g, name, false, false, sect);
    }

    /**
     * Role slots: "create" on the first empty slot; the creation form filled (name, female or male, the other side or
     * the upright one) and sent on (RSK); the sect picker's entry {@code sect} (0..2) taken. Waits for the line list
     * that the server sends back with the account's roles.
     */
    public static void createRole(Game g, String name, boolean female, boolean otherSide, int sect) {
        openSectPicker(g, name, female, otherSide);
        pickSect(g, sect);
    }

    /** Role slots: "create" on the first empty slot; the creation form filled and sent on (RSK): the sect picker. */
    public static void openSectPicker(Game g, String name, boolean female, boolean otherSide) {
        openCreationForm(g);
        fillCreationForm(g, name, female, otherSide);
        g.press(Game.RSK);
        g.waitUntil("MainCanvas.screenState", 10);
        settle(g);
    }

    /** The sect picker: entry {@code sect} (0..2) taken; waits for the line list the server sends back. */
    public static void pickSect(Game g, int sect) {
        for (int n = 0; g.getInt("MenuPanel.selection[0]") != sect; n++) {
            if (n > 3) throw new AssertionError("the sect cursor does not reach " + sect);
            g.press(Game.RIGHT);
        }
        g.press(Game.FIRE);
        waitForList(g, "the line list after the creation", 2);
    }

    /** Role slots: "create" on the first empty slot; waits for the creation form (a lcdui Form). */
    public static void openCreationForm(Game g) {
        int slot = slotOf(g, ((String[]) g.get("MainCanvas.buttonLabels"))[0]);
        if (slot < 0) throw new AssertionError("no empty role slot");
        chooseButton(g, slot, 0);
        g.press(Game.FIRE);
        g.waitFor("the role creation form", () -> g.current().getClass().getName().equals("unnamed.DialogForm"));
        g.sync();
    }

    /**
     * The creation form: the name typed into its name field (which has the focus), then DOWN through the gender
     * choice (male, female) and the side choice (upright, other), FIRE taking female / the other side.
     */
    public static void fillCreationForm(Game g, String name, boolean female, boolean otherSide) {
        g.type(name);
        g.press(Game.DOWN, Game.DOWN);
        if (female) g.press(Game.FIRE);
        g.press(Game.DOWN, Game.DOWN);
        if (otherSide) g.press(Game.FIRE);
        if (choice(g, "channelChoice") != (female ? 1 : 0) || choice(g, "campChoice") != (otherSide ? 1 : 0)) {
            throw new AssertionError("the creation form did not take the gender and side");
        }
    }

    private static int choice(Game g, String field) {
        return ((javax.microedition.lcdui.ChoiceGroup) g.get("FenmeRio.formScreen." + field)).getSelectedIndex();
    }

    /** Role slots: "enter" on slot {@code slot}; waits until the map is loaded (sceneId 12, MainCanvas state 3). */
    public static void enterRole(final Game g, int slot) {
        chooseButton(g, slot, 0);
        g.press(Game.FIRE);
        g.waitFor("the map to load", 20000, () -> g.getInt("MainCanvas.screenState") == 3 && g.getInt("MainCanvas.sceneId") == 12
            && g.getInt("BattleController.screenState") != 2);
        settle(g);
    }

    /** In the world with the menu that opens on entering: closed with RSK (back); waits for state 1. */
    public static void leaveMenu(Game g) {
        for (int n = 0; g.getInt("MenuPanel.selection[1]") != 0; n++) {
            if (n > 10) throw new AssertionError("the menu cursor does not reach its first entry");
            g.press(Game.UP);
        }
        g.press(Game.RSK);
        g.waitUntil("BattleController.screenState", 1);
        settle(g);
    }
}
