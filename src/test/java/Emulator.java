import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, with the test's own class loader so the
 * game's static state can be read back, and hands keys to its canvas. Surefire runs every test
 * class in a fresh JVM, as the game's state is static.
 */
class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet with these extra .jad lines and waits for the menu after the splash. */
    static void start(String... jadLines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Football, , FIFAWC\nMIDlet-Name: Football\nMIDlet-Vendor: Football\nMIDlet-Version: 1.0.0\n");
        for (int i = 0; i < jadLines.length; i++) {
            out.write(jadLines[i] + "\n");
        }
        out.close();
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "FIFAWC", "--propertiesjad", jad.getPath()});
        waitFor("the menu", 30000, new Condition() { public boolean met() { return GameCanvas.gameState == 2; } });
    }

    static GameCanvas canvas() {
        return ((FIFAWC) GameCanvas.midlet).gameCanvas;
    }

    /** Stops the game's loop, so that a test can call into the game without a frame racing it. */
    static void stopLoop() throws Exception {
        Thread loop = (Thread) get(GameCanvas.class, "thread");
        canvas().clearThread();
        loop.join(5000);
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * A menu key. The emulator hands key events to the canvas on the thread that paints it, so a
     * key cannot slip in while a frame reads and clears keyState; it is released once read.
     */
    static void press(int... keyCodes) throws Exception {
        for (int i = 0; i < keyCodes.length; i++) {
            display().keyPressed(keyCodes[i]);
            Thread.sleep(100);
            waitFor("the key to be read", 5000, new Condition() { public boolean met() { return GameCanvas.keyState == 0; } });
            // exit destroys the MIDlet before the key is let go
            if (MIDletBridge.getMIDletContext(GameCanvas.midlet) != null) {
                display().keyReleased(keyCodes[i]);
            }
        }
    }

    /** A match key, held for the given time. */
    static void hold(int keyCode, long millis) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameCanvas.midlet).getDisplayAccess();
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int getInt(Class<?> type, String name) throws Exception {
        return ((Integer) get(type, name)).intValue();
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object call(Class<?> type, String name, Object... args) throws Exception {
        Method[] methods = type.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
