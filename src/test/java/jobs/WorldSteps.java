package jobs;

import harness.Game;

/** The world jobs' steps as a player takes them: walking to a spot, the in-game menu, the menus' cursors. */
final class WorldSteps {
    private WorldSteps() {
    }

    static int x(Game g) {
        return g.getInt("BattleController.player.posX");
    }

    static int y(Game g) {
        return g.getInt("BattleController.player.posY");
    }

    /**
     * Walks with the arrows until the player stands within a step (8 px) of (x, y): x first, then y. A far target
     * holds the key, a near one presses it (a press is one frame's key, one step).
     */
    static void walkTo(Game g, int x, int y) {
        for (int n = 0; n < 150; n++) {
            int dx = x - x(g), dy = y - y(g);
            if (Math.abs(dx) < 8 && Math.abs(dy) < 8) return;
            boolean alongX = Math.abs(dx) >= 8;
            int key = alongX ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP);
            if (Math.abs(alongX ? dx : dy) > 48) g.hold(key, 300);
            else g.press(key);
        }
        throw new AssertionError("the player does not reach " + x + "," + y + " (at " + x(g) + "," + y(g) + ")");
    }

    /** Holds a key until the position stops changing (an edge of the map). */
    static void walkToEdge(Game g, int key) {
        for (int n = 0, last = -1; n < 40; n++) {
            int at = x(g) * 1000 + y(g);
            if (at == last) return;
            last = at;
            g.hold(key, 400);
        }
        throw new AssertionError("the player keeps walking");
    }

    /** Moves menu cursor {@code level} to {@code i} with the given keys, waiting for each step. */
    static void cursorTo(final Game g, final int level, int i, int next, int previous) {
        for (int n = 0; n < 20; n++) {
            final int at = g.getInt("MenuPanel.selection[" + level + "]");
            if (at == i) return;
            g.press(at < i ? next : previous);
            g.waitFor("the cursor to move", () -> g.getInt("MenuPanel.selection[" + level + "]") != at);
        }
        throw new AssertionError("the cursor does not reach " + i);
    }

    /** In the world: opens the in-game menu (LSK) and takes its item {@code item} (FIRE). */
    static void menuItem(Game g, int item) {
        g.press(Game.LSK);
        g.waitUntil("BattleController.screenState", 3);
        cursorTo(g, 1, item, Game.RIGHT, Game.LEFT);
        g.press(Game.FIRE);
    }

    /** Back to walking with RSK (back) until the screen is the world's. */
    static void backToWorld(Game g) {
        for (int n = 0; g.getInt("BattleController.screenState") != 1; n++) {
            if (n > 5) throw new AssertionError("RSK does not lead back to the world");
            g.press(Game.RSK);
            InWorld.settle(g);
        }
    }

    /** The index in BattleController.npcUnits of the NPC named {@code name}. */
    static int npc(Game g, String name) {
        Object[] npcs = (Object[]) g.get("BattleController.npcUnits");
        for (int i = 0; i < npcs.length; i++) if (name.equals(Game.field(npcs[i], "name"))) return i;
        throw new AssertionError("no NPC " + name);
    }

    /** The stand-in's record of a role: object id, room, x, y, hp. */
    static String[] role(Game g, String name) {
        return g.server().ask("role/" + name).trim().split(" ");
    }
}
