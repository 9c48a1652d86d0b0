package jobs;

import harness.Game;

/**
 * Steps of the combat tests. The player is put beside a monster by its position (walking is another job's), the
 * rest goes through the keys: # and a digit pick a target, OK attacks, 1-9 cast, the menus open with LSK.
 */
final class Combat {
    private Combat() {
    }

    static String mon(int i) {
        return "BattleController.monsters[" + i + "].";
    }

    /** The slot of the monster called {@code name} (the stand-in's map 1: Wolf, Boar, Bear). */
    static int monster(Game g, String name) {
        for (int i = 0; i < g.getInt("BattleController.creatureCount"); i++) {
            if (name.equals(g.get(mon(i) + "name"))) return i;
        }
        throw new AssertionError("no monster " + name);
    }

    /** Puts the player 20 px left of monster {@code i}, facing it, with the view on them; waits two frames. */
    static void beside(Game g, int i) {
        g.set("Fighter.flipped", false);
        g.set("BattleController.player.posY", g.getInt(mon(i) + "posY"));
        g.set("BattleController.player.posX", g.getInt(mon(i) + "posX") - 20);
        g.call("BattleController.updateView");
        InWorld.settle(g);
    }

    /** Waits until the common cooldown after the last attack, cast or item (attackCooldown) is over. */
    static void ready(final Game g) {
        g.waitFor("the attack cooldown", () -> g.getInt("MainCanvas.frameTime") - g.getInt("BattleController.lastUseTime")
            >= g.getInt("BattleController.attackCooldown"));
    }

    /** # numbers the targets (keyTargets: digit -> 100 + monster slot); the digit of monster {@code i} picks it. */
    static void pick(Game g, int i) {
        g.press(Game.POUND);
        byte[] keys = (byte[]) g.get("BattleController.keyTargets");
        for (int d = 1; d < keys.length; d++) {
            if (keys[d] == 100 + i) {
                g.press(Game.NUM0 + d);
                return;
            }
        }
        throw new AssertionError("monster " + i + " has no digit after #");
    }

    /**
     * Fights monster {@code i} until {@code done} holds: OK starts the attack, which repeats by itself (attackPending)
     * while the target stays in front and in range; when it has stopped (the monster walked off, or off the screen),
     * the player is put beside it again and OK pressed again.
     */
    static void fight(final Game g, int i, String what, Game.Check done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out fighting for " + what + " (" + g.summary() + ")");
            if ((!g.getBool("BattleController.attackPending") || g.get("BattleController.currentCombatant") == null)
                && g.getInt("BattleController.screenState") == 1) {
                beside(g, i);
                g.press(Game.FIRE);
            }
            Game.sleep(20);
        }
    }

    /** The stand-in's role: object id, room, x, y, hp. */
    static int[] role(Game g, String name) {
        String[] t = g.server().ask("role/" + name).trim().split(" ");
        int[] v = new int[t.length];
        for (int k = 0; k < t.length; k++) v[k] = Integer.parseInt(t[k]);
        return v;
    }

    /** In the world: LSK opens the main menu, digit {@code item} takes its entry (1 the role, 4 the skills). */
    static void menu(Game g, int item) {
        g.press(Game.LSK);
        g.waitUntil("BattleController.screenState", 3);
        g.press(Game.NUM0 + item);
        InWorld.settle(g);
    }
}
