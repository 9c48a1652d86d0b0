package harness;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The game, started for a job test the way the README starts it: MicroEmulator's headless launcher
 * (org.microemu.app.Headless) with the 240x320 device descriptor, the record store in memory, and the JVM's HTTP
 * proxy pointing at the stand-in game server on a free loopback port. Keys go in through the emulator's input
 * method, as a player's keys do. The game's classes live in the MIDlet class loader of the emulator (a fresh one
 * per start, so a restart begins from fresh statics), so the test reads and writes their fields by reflection:
 * {@link #get(String)} with a path such as "MainCanvas.screenState" or "BattleController.player.name".
 */
public final class Game {
    public static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final int NUM0 = 48, NUM1 = 49, NUM2 = 50, NUM3 = 51, NUM4 = 52, NUM5 = 53, NUM6 = 54, NUM7 = 55,
        NUM8 = 56, NUM9 = 57, STAR = 42, POUND = 35;

    /** Default time a wait gives the game. */
    public static final long TIMEOUT = 10000;

    private static Common emulator;
    private static Game current;

    private final StandIn server;
    private final MIDlet midlet;
    private final ClassLoader loader;
    private final Set<Thread> before;

    private Game(StandIn server, Set<Thread> before) {
        this.server = server;
        this.before = before;
        this.midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("fenmeRio.FenmeRio")) {
            throw new IllegalStateException("the emulator did not start fenmeRio.FenmeRio but " + midlet);
        }
        this.loader = midlet.getClass().getClassLoader();
    }

    // ---- start and stop --------------------------------------------------------------------

    /** A fresh game with an empty record store, at its main menu, with a new player's settings. */
    public static Game start() {
        Game g = launch();
        g.toMainMenu();
        return g;
    }

    /** A fresh game with an empty record store, just launched (the splash is showing or about to). */
    public static Game launch() {
        if (current != null) current.stop();
        if (emulator != null) ((MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
        return boot();
    }

    /**
     * Stops this game and starts the MIDlet again on the same record store and the same stand-in, as a player who
     * leaves the game and starts it again. Returns the new game at its main menu; this object is dead after.
     */
    public Game restart() {
        stop();
        Game g = boot();
        g.toMainMenu();
        return g;
    }

    private static Game boot() {
        System.setProperty("java.awt.headless", "true");
        StandIn server = StandIn.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        if (emulator == null) {
            Headless.main(new String[] {"--device", "fenmerio/device.xml", "--rms", "memory", "fenmeRio.FenmeRio"});
            emulator = (Common) MIDletBridge.getMicroEmulator();
        } else {
            emulator.initMIDlet(true);
        }
        current = new Game(server, before);
        return current;
    }

    /**
     * Stops the game: its own shutdown of the network threads, its main loop and menu loop told to end (as its exit
     * item does), then waits for the MIDlet's threads to end.
     */
    public void stop() {
        if (current == this) current = null;
        try {
            call("NetworkThread.shutdown");
        } catch (RuntimeException e) {
            // nothing was connected
        }
        set("FenmeRio.initialized", false);
        if (get("MainCanvas.mainMenu") != null) set("MainCanvas.mainMenu.stopped", true);
        // A loop of a destroyed MIDlet can hang in serviceRepaints (its event thread is gone): a thread still alive
        // after a short while is interrupted, which ends that wait.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (before.contains(t) || !(t instanceof MIDletThread)) continue;
            try {
                t.join(300);
                if (t.isAlive()) t.interrupt();
                t.join(5000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (t.isAlive()) System.out.println("harness: game thread " + t.getName() + " still running after stop");
        }
        waitFor("the MIDlet to be destroyed", new Check() {
            public boolean ok() {
                return destroyed();
            }
        });
    }

    /** True once the MIDlet is destroyed (its exit, or {@link #stop()}). */
    public boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    public StandIn server() {
        return server;
    }

    // ---- what a player does ----------------------------------------------------------------

    /** Waits out the splash, skips the scroll's unroll with a key that does nothing in the menu, waits for the menu. */
    public void toMainMenu() {
        waitFor("the splash to end", new Check() {
            public boolean ok() {
                return getInt("MainCanvas.mainMenu.introFrames") > 45;
            }
        });
        if (!getBool("MainCanvas.mainMenu.introDone")) press(NUM0);
        waitFor("the main menu", new Check() {
            public boolean ok() {
                return getBool("MainCanvas.mainMenu.introDone") && getInt("MainCanvas.mainMenu.state") == 0
                    && current() == get("MainCanvas.mainMenu");
            }
        });
    }

    /** Moves the main menu's cursor down to item i (0 login, 1 quick login, 2 register, 3 settings, 4 help, 5 about, 6 exit). */
    public void mainMenuItem(int i) {
        for (int n = 0; getInt("MainCanvas.mainMenu.selectedItem") != i; n++) {
            if (n > 7) throw new AssertionError("the main menu cursor does not reach item " + i);
            press(DOWN);
        }
    }

    /**
     * Presses and releases each key in turn, as a player does: the emulator's input method gets the button, the
     * event thread delivers it, and on the game's main canvas the key is held until its frame loop has read it.
     */
    public void press(int... keys) {
        for (int key : keys) {
            J2SEButton b = button(key);
            if (b == null) throw new IllegalArgumentException("the device has no key " + key);
            stroke(b, '\0');
        }
    }

    /** Holds a key down for ms milliseconds (e.g. to walk), then releases it. */
    public void hold(int key, long ms) {
        J2SEButton b = button(key);
        input().buttonPressed(b, '\0');
        sync();
        sleep(ms);
        release(b, '\0');
    }

    /**
     * Types text as on the emulator's keyboard: each character goes in with its key. On a canvas the game gets the
     * character's code (a digit gives 48..57); in a text field the character is appended.
     */
    public void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            stroke(charButton(c), c);
        }
    }

    /**
     * Presses a key and releases it as another, as a keyboard does when shift goes up before the key of a shifted
     * character: * comes back as 8.
     */
    public void pressReleasedAs(int key, int releasedAs) {
        stroke(button(key), '\0', button(releasedAs));
    }

    private void stroke(J2SEButton b, char c) {
        stroke(b, c, b);
    }

    private void stroke(J2SEButton b, char c, J2SEButton released) {
        input().buttonPressed(b, c);
        sync();
        if (onMainCanvas()) {
            waitFor("the game loop to read the key", 3000, new Check() {
                public boolean ok() {
                    return getInt("MainCanvas.lastKey") == -1 || !onMainCanvas();
                }
            });
        }
        release(released, c);
    }

    /**
     * Releases the button and waits until the event thread has delivered the release (the device has no repeat
     * events, so the input method hands it on at once).
     */
    private void release(J2SEButton b, char c) {
        input().buttonReleased(b, c);
        sync();
    }

    /** The label of the command the soft key (LSK or RSK) carries now, or null. */
    public String softKeyLabel(int key) {
        J2SEButton b = button(key);
        if (!(b instanceof SoftButton) || ((SoftButton) b).getCommand() == null) return null;
        return ((SoftButton) b).getCommand().getLabel();
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(int keyCode) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getKeyCode() == keyCode) return b;
        }
        return null;
    }

    private static J2SEButton charButton(char c) {
        if (c >= '0' && c <= '9') return button(c);
        int[] modes = {InputMethod.INPUT_ABC_LOWER, InputMethod.INPUT_ABC_UPPER, InputMethod.INPUT_123};
        for (int m : modes) {
            for (Object o : DeviceFactory.getDevice().getButtons()) {
                J2SEButton b = (J2SEButton) o;
                if (!b.isModeChange() && b.isChar(c, m)) return b;
            }
        }
        return button(NUM0);
    }

    /** Waits until the emulator's event thread has delivered every event queued so far. */
    public void sync() {
        DisplayAccess da = displayAccess();
        if (da == null) return;
        final CountDownLatch done = new CountDownLatch(1);
        da.getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("the emulator's event thread is stuck");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private DisplayAccess displayAccess() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        return c == null || c.getMIDletAccess() == null ? null : c.getMIDletAccess().getDisplayAccess();
    }

    private boolean onMainCanvas() {
        Displayable d = current();
        return d != null && d.getClass().getName().equals("unnamed.MainCanvas");
    }

    // ---- what the player sees --------------------------------------------------------------

    /** The displayable on the screen (the game's canvas, a form, an alert), or null when the MIDlet is gone. */
    public Displayable current() {
        DisplayAccess da = displayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** The text of the alert on the screen, or null when no alert is showing. */
    public String alertText() {
        Displayable d = current();
        return d instanceof Alert ? ((Alert) d).getString() : null;
    }

    /** What the screen shows now: the current displayable painted into a 240x320 image. */
    public BufferedImage screen() {
        final BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = img.createGraphics();
        final J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        DisplayAccess da = displayAccess();
        final CountDownLatch done = new CountDownLatch(1);
        Runnable paint = new Runnable() {
            public void run() {
                try {
                    display.paintDisplayable(g, 0, 0, 240, 320);
                } finally {
                    done.countDown();
                }
            }
        };
        if (da == null) paint.run();
        else da.getDisplay().callSerially(paint);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        g.dispose();
        return img;
    }

    /** How many pixels of {@link #screen()} have colour {@code rgb}. */
    public int pixels(int rgb) {
        BufferedImage screen = screen();
        int n = 0;
        for (int y = 0; y < screen.getHeight(); y++) for (int x = 0; x < screen.getWidth(); x++) if ((screen.getRGB(x, y) & 0xffffff) == rgb) n++;
        return n;
    }

    /** Saves {@link #screen()} as target/screens/name.png and returns the file. */
    public File saveScreen(String name) {
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        try {
            ImageIO.write(screen(), "png", f);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return f;
    }

    /** Record 1 of a record store (the game keeps one record per store), or null when the store does not exist. */
    public byte[] record(String store) {
        try {
            String[] names = RecordStore.listRecordStores();
            boolean found = false;
            for (int i = 0; names != null && i < names.length; i++) found |= names[i].equals(store);
            if (!found) return null;
            RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore(store, false);
            try {
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new IllegalStateException("record store " + store, e);
        }
    }

    // ---- the game's state ------------------------------------------------------------------

    /**
     * The value at a path of fields: a game class's simple name (package unnamed or fenmeRio) or full name, then
     * fields, each optionally indexed: "MainCanvas.screenState", "BattleController.player.name",
     * "BattleController.actors[0].name" (arrays and Vectors). Private fields are read too.
     */
    public Object get(String path) {
        String[] parts = path.split("\\.");
        int i = first(parts);
        Class<?> c = classOf(parts, path);
        Object cur = null;
        for (; i < parts.length; i++) {
            if (i > first(parts)) {
                if (cur == null) throw new AssertionError(path + ": " + parts[i - 1] + " is null");
                c = cur.getClass();
            }
            cur = step(cur, c, parts[i], path);
        }
        return cur;
    }

    public int getInt(String path) {
        return ((Number) get(path)).intValue();
    }

    public boolean getBool(String path) {
        return ((Boolean) get(path)).booleanValue();
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    /** A field path read from an object the game handed out (e.g. an element of a Vector from {@link #get}). */
    public static Object field(Object root, String path) {
        Object cur = root;
        for (String part : path.split("\\.")) cur = step(cur, cur.getClass(), part, path);
        return cur;
    }

    /** Sets the field at a path; numbers are narrowed to the field's type (an int for a byte field is fine). */
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        String[] parts = path.split("\\.");
        Object owner = dot < 0 || parts.length - 1 == first(parts) ? null : get(path.substring(0, dot));
        if (parts.length - 1 > first(parts) && owner == null) throw new AssertionError(path + ": the owner is null");
        Field f = field(owner == null ? classOf(parts, path) : owner.getClass(), parts[parts.length - 1], path);
        try {
            f.set(owner, coerce(f.getType(), value));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(path, e);
        }
    }

    /**
     * Calls a method: "Class.method" (static) or "path.to.object.method", picked by name and argument count. Runs on
     * the test's thread while the game's threads run on: prefer keys, and call only what a test can't reach by them.
     */
    public Object call(String path, Object... args) {
        int dot = path.lastIndexOf('.');
        String owner = path.substring(0, dot), name = path.substring(dot + 1);
        Object target = null;
        Class<?> type;
        try {
            type = gameClass(owner);
        } catch (ClassNotFoundException e) {
            target = get(owner);
            type = target.getClass();
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) continue;
                if (target == null && !Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] p = m.getParameterTypes();
                Object[] a = new Object[args.length];
                for (int i = 0; i < a.length; i++) a[i] = coerce(p[i], args[i]);
                m.setAccessible(true);
                try {
                    return m.invoke(target, a);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException) throw (RuntimeException) t;
                    if (t instanceof Error) throw (Error) t;
                    throw new IllegalStateException(path, t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(path, e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + path + " with " + args.length + " arguments");
    }

    /** A class of the game, from this game's class loader ("MainCanvas", "unnamed.MainCanvas", "FenmeRio"). */
    public Class<?> gameClass(String name) throws ClassNotFoundException {
        if (name.indexOf('.') >= 0) return Class.forName(name, true, loader);
        try {
            return Class.forName("unnamed." + name, true, loader);
        } catch (ClassNotFoundException e) {
            return Class.forName("fenmeRio." + name, true, loader);
        }
    }

    /** How many leading parts of a path name the class: 1 ("MainCanvas") or 2 ("unnamed.MainCanvas"). */
    private static int first(String[] parts) {
        return parts[0].equals("unnamed") || parts[0].equals("fenmeRio") ? 2 : 1;
    }

    private Class<?> classOf(String[] parts, String path) {
        try {
            return first(parts) == 2 ? gameClass(parts[0] + "." + parts[1]) : gameClass(parts[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no game class in " + path);
        }
    }

    private static Object read(Object owner, Field f, String path) {
        try {
            return f.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(path, e);
        }
    }

    private static Object step(Object owner, Class<?> c, String part, String path) {
        String name = part;
        int b = part.indexOf('[');
        if (b >= 0) name = part.substring(0, b);
        Object v = read(owner, field(c, name, path), path);
        while (b >= 0) {
            int e = part.indexOf(']', b);
            int idx = Integer.parseInt(part.substring(b + 1, e).trim());
            if (v == null) throw new AssertionError(path + ": " + name + " is null");
            if (v instanceof List) v = ((List<?>) v).get(idx);
            else if (v instanceof Vector) v = ((Vector<?>) v).elementAt(idx);
            else v = Array.get(v, idx);
            b = part.indexOf('[', e);
        }
        return v;
    }

    private static Field field(Class<?> c, String name, String path) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + c.getName() + " (" + path + ")");
    }

    private static Object coerce(Class<?> type, Object v) {
        if (!(v instanceof Number)) return v;
        Number n = (Number) v;
        if (type == byte.class || type == Byte.class) return n.byteValue();
        if (type == short.class || type == Short.class) return n.shortValue();
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == char.class) return (char) n.intValue();
        return v;
    }

    // ---- waiting ---------------------------------------------------------------------------

    /** A condition on the game, polled by {@link #waitFor}. */
    public interface Check {
        boolean ok() throws Exception;
    }

    /** Polls the condition every 20 ms until it holds; fails after {@link #TIMEOUT} with what was awaited. */
    public void waitFor(String what, Check check) {
        waitFor(what, TIMEOUT, check);
    }

    public void waitFor(String what, long timeoutMs, Check check) {
        long end = System.currentTimeMillis() + timeoutMs;
        Exception last = null;
        while (true) {
            try {
                if (check.ok()) return;
                last = null;
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                AssertionError err = new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what
                    + " (" + summary() + ")");
                if (last != null) err.initCause(last);
                throw err;
            }
            sleep(20);
        }
    }

    /** Waits until the value at the path equals expected (numbers compared by value). */
    public void waitUntil(final String path, final Object expected) {
        waitFor(path + " == " + expected, new Check() {
            public boolean ok() {
                return same(get(path), expected);
            }
        });
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).longValue() == ((Number) b).longValue();
        return a == null ? b == null : a.equals(b);
    }

    /** One line on where the game is: the displayable and the state machines. */
    public String summary() {
        StringBuilder s = new StringBuilder();
        Displayable d = current();
        s.append("screen: ").append(d == null ? "none" : d.getClass().getName());
        if (d instanceof Alert) s.append(" \"").append(((Alert) d).getString()).append('"');
        try {
            s.append(", MainCanvas.screenState ").append(get("MainCanvas.screenState"));
            s.append(", subState ").append(get("MainCanvas.subState"));
            s.append(", BattleController.screenState ").append(get("BattleController.screenState"));
        } catch (RuntimeException e) {
            s.append(", ").append(e);
        }
        return s.toString();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
