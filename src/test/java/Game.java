import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs GameHost in MicroEmulator's headless host (one game per test JVM) and reads the game's
 * state. The MIDlet's classes are loaded by MicroEmulator's own class loader, so they are reached
 * by reflection.
 */
final class Game {
    /**
     * The MIDlet's class loader. GameScreen's statics can only be reached through it, and restart
     * replaces it because the new host loads the classes afresh.
     */
    private static ClassLoader loader;

    /**
     * Only the first call starts the host. Later test classes in the same JVM share its running
     * game.
     */
    static synchronized void start() throws Exception {
        if (loader == null) {
            Headless.main(ARGS);
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
    }

    /** GameHost on a 240x320 screen, from the build's classes. */
    private static final String[] ARGS = {"--resizableDevice", "240", "320", "--appclasspath",
            new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath(),
            "GameHost"};

    /**
     * Ends the game as the phone does on leaving it (destroyApp), then starts GameHost in a new
     * headless host that loads the game's classes afresh and keeps the records, as a restart does.
     * The headless host holds the records in memory, so the new one is handed the old one's store
     * before it starts (Headless.main would make it an empty one).
     */
    static synchronized void restart() throws Exception {
        // destroyApp goes first, so the old game has ended before a second one starts on the same
        // records.
        midlet("destroyApp", new Class[] {boolean.class}, new Object[] {Boolean.TRUE});
        // Taken before the new host is built, and set on it before initParams and initMIDlet, so
        // the new MIDlet opens the old records.
        RecordStoreManager records = MIDletBridge.getRecordStoreManager();
        Headless host = new Headless();
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Common common = (Common) emulator.get(host);
        common.setRecordStoreManager(records);
        common.initParams(new ArrayList(Arrays.asList(ARGS)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // The new MIDlet comes from a new class loader. Without this, field and call would reach
        // the ended game's classes.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** A static field of GameScreen. */
    static Object field(String name) throws Exception {
        Field f = loader.loadClass("GameScreen").getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Sets a static field of GameScreen. */
    static void set(String name, Object value) throws Exception {
        Field f = loader.loadClass("GameScreen").getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int intField(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) field(name)).booleanValue();
    }

    /** A static method of GameScreen, called with int or String arguments. */
    static Object call(String name, Object[] args) throws Exception {
        Method[] methods = loader.loadClass("GameScreen").getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            // Matched by name and argument count only: the first method with that count wins, and
            // int parameters take Integer arguments.
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The S instance the host started. */
    static MIDlet midlet() throws Exception {
        return (MIDlet) loader.loadClass("GameHost").getField("game").get(null);
    }

    /** Calls a public method of the S instance the host started. */
    static void midlet(String name, Class[] types, Object[] args) throws Exception {
        midlet().getClass().getMethod(name, types).invoke(midlet(), args);
    }

    /** The phone's keys as MicroEmulator's device sends them. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Presses and releases a key on the game's canvas, as the phone does. */
    static void press(int keyCode) throws Exception {
        Object canvas = field("instance");
        canvas.getClass().getMethod("keyPressed", new Class[] {int.class}).invoke(canvas, new Object[] {new Integer(keyCode)});
        // The waits give the game loop time to see the press and the release apart, and to act
        // before the next key: 200 ms per press in all.
        Thread.sleep(60);
        canvas.getClass().getMethod("keyReleased", new Class[] {int.class}).invoke(canvas, new Object[] {new Integer(keyCode)});
        Thread.sleep(140);
    }

    /** The menu page on top of the page stack, or -1 when no menu page is open. */
    static int page() throws Exception {
        int depth = intField("stackDepth");
        // stackDepth is -1 when no page is open, so it is checked before pageStack is indexed.
        return flag("menuBuilt") && depth >= 0 ? ((int[]) field("pageStack"))[depth] : -1;
    }

    /** A setting byte of the "ropt" record as the game holds it. */
    static int option(int index) throws Exception {
        // Java bytes are signed, so a setting above 127 reads as negative.
        return ((byte[]) field("playerStats"))[index];
    }

    /** Waits up to 40 s for the condition. */
    static boolean waitFor(Condition condition) throws Exception {
        return waitFor(condition, 40000);
    }

    static boolean waitFor(Condition condition, long millis) throws Exception {
        // Polls every 50 ms. An exception thrown by the condition ends the wait and reaches the
        // caller.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Answers the first-start sound prompt with the given soft key and waits for the main menu. */
    static void toMainMenu(int answer) throws Exception {
        start();
        if (!waitFor(() -> flag("dialogOpen") && intField("leftButton") > 0)) {
            throw new AssertionError("the sound prompt shows its buttons");
        }
        press(answer);
        // Page 0 on top of the page stack, with the intro over, is the main menu.
        if (!waitFor(() -> !flag("inIntro") && page() == 0)) {
            throw new AssertionError("the main menu opens");
        }
    }

    /** Waits up to the given time for the game's clock to pass the given value. */
    static boolean clockPasses(int time, long waitMillis) throws Exception {
        long end = System.currentTimeMillis() + waitMillis;
        while (System.currentTimeMillis() < end) {
            // Strictly past, so clockPasses(0, ...) holds only once the clock has started
            // counting.
            if (intField("currentTime") > time) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
