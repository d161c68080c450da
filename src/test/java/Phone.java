/*
 * Runs the MIDlet in a headless MicroEmulator on a daemon thread and gives the tests key presses,
 * polling waits and reflective access to the canvas. start launches only once per JVM, so every
 * test class sees the same game and must put it into the state it needs. Fields are looked up by
 * name along the canvas's class chain and methods on GameCanvas itself, so the tests depend on
 * those names.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless, once per test JVM, and plays it with the phone's
 * key codes. The game's own state is read and set by name.
 */
final class Phone {

    /**
     * The negative codes are the device's direction, select and soft keys; STAR is the character
     * code of '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, STAR = 42;

    static MIDlet midlet;
    static GameCanvas canvas;

    private Phone() {
    }

    /** Starts the phone and waits for the main menu, skipping the splash screens with a key. */
    static synchronized GameCanvas start() throws Exception {
        // Together with synchronized, this null check makes the launch happen once no matter how
        // many test classes call start.
        if (canvas == null) {
            launch();
            waitFor(() -> (Integer) get("scene") == -10);
            press(SELECT);
            waitFor(() -> (Integer) get("scene") == -9);
            press(SELECT);
            waitFor(() -> (Integer) get("scene") == 0 && !(Boolean) get("paintBusy"));
        }
        return canvas;
    }

    /** Starts the phone and waits for its canvas, without any key. */
    static void launch() throws Exception {
        // The emulator gets a daemon thread so it cannot keep the test JVM alive. Record stores
        // live in memory, so each JVM starts with empty stores. The MIDlet loads through the
        // system class loader, so the casts to GameCanvas match.
        Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "yoya"}));
        t.setDaemon(true);
        t.start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void press(int key) {
        // The release follows at once, so the game sees a tap; hold keeps the key down across
        // ticks.
        display().keyPressed(key);
        display().keyReleased(key);
    }

    static void hold(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    /** Holds a key down until the check holds, then lets it go. */
    static void holdUntil(int key, Check done) throws Exception {
        hold(key);
        waitFor(done);
        release(key);
    }

    /** Presses a key and waits until the game has handled it. */
    static void pressAndWait(int key, Check done) throws Exception {
        press(key);
        waitFor(done);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(Check c) throws Exception {
        // Polls every 10 ms for up to 20 s; a timeout reports the scene, hero position, hero state
        // and key mask to show where play got stuck.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; scene " + get("scene") + ", hero at " + get("playerX") + ","
                        + get("playerY") + " in state 0x" + Integer.toHexString((Integer) get("heroState")) + ", keys 0x"
                        + Integer.toHexString((Integer) get("keyMask")));
            Thread.sleep(10);
        }
    }

    /** Waits for n game ticks. */
    static void ticks(int n) throws Exception {
        int start = (Integer) get("frameCounter");
        // frameCounter wraps at 10000, so the difference is taken modulo 10000: going from 9998 to
        // 1 gives (1 - 9998 + 10000) % 10000 = 3 ticks.
        waitFor(() -> ((Integer) get("frameCounter") - start + 10000) % 10000 >= n);
    }

    private static Field field(String name) throws Exception {
        // Starts at the runtime class and walks up, so fields declared on GameCanvas are found
        // through a subclass instance.
        for (Class<?> c = canvas.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    static Object call(String name, Object... args) throws Exception {
        // Only GameCanvas's own methods are searched, matched by name and argument count, and the
        // first match wins; invoke unboxes the boxed int arguments.
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
