import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator (headless, one per test JVM) and drives it by key codes, the
 * way a person does; screens are read back from the MIDlet's own fields.
 */
class Phone
{
    /**
     * Key codes handed to DisplayAccess.keyPressed as they are.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Check { boolean ok() throws Exception; }

    /** The running MIDlet */
    static MIDlet midlet;

    /** Starts the MIDlet with the app properties of the given JAD and answers "no sound". */
    static void start(String jad) throws Exception
    {
        // A 240 × 320 device running the MIDlet class Chess.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "Chess", "--propertiesjad", jad});
        toMainMenu();
    }

    /** Starts the MIDlet again in the same emulator, whose record stores are kept. */
    static void restart() throws Exception
    {
        // The emulator's Common instance is held only in a private static field.
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        ((Common) f.get(null)).initMIDlet(true);
        toMainMenu();
    }

    static void toMainMenu() throws Exception
    {
        // The instance must differ from the one last seen, so after restart this waits for the new
        // MIDlet instead of taking the old one.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Chess")
                && MIDletBridge.getCurrentMIDlet() != midlet);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("sound question", () -> screen() != null && get(app(), "introScreen") == screen());
        key(SOFT_RIGHT);
        waitFor("main menu", () -> get(app(), "mainMenu") == screen());
    }

    /** Leaves through the main menu's last row, Exit. */
    static void exit() throws Exception
    {
        waitFor("main menu", () -> get(app(), "mainMenu") == screen());
        select(6);
        waitFor("exit", () -> !(Boolean) get(app(), "alive"));
    }

    /** Presses and releases each key, slowly enough for the 100 ms ticks to see it. */
    static void key(int... codes) throws Exception
    {
        for (int code : codes)
        {
            // Looked up for every key, so it follows the MIDlet now held in midlet.
            DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            d.keyPressed(code);
            Thread.sleep(150);
            d.keyReleased(code);
            Thread.sleep(150);
        }
    }

    /** Moves the selection of the current list to the row and presses select. */
    static void select(int row) throws Exception
    {
        // At most 20 steps, so a row that is never reached cannot loop forever; FIRE is pressed
        // either way. The index is read again after every key.
        for (int i = 0; i < 20 && (Integer) get(screen(), "selectedIndex") != row; i++)
            key((Integer) get(screen(), "selectedIndex") > row ? UP : DOWN);
        key(FIRE);
    }

    static Object app()
    {
        return midlet;
    }

    static Class<?> type(String name) throws Exception
    {
        // Loaded through the MIDlet's class loader, so the static fields read are those of the
        // running MIDlet's class.
        return app().getClass().getClassLoader().loadClass(name);
    }

    static Object screen() throws Exception
    {
        return get(type("Chess"), "currentScreen");
    }

    static String title() throws Exception
    {
        return (String) get(screen(), "title");
    }

    static String[] lines() throws Exception
    {
        return (String[]) get(screen(), "lines");
    }

    static String string(int i) throws Exception
    {
        java.lang.reflect.Method m = type("Chess").getDeclaredMethod("getString", int.class);
        m.setAccessible(true);
        return (String) m.invoke(null, i);
    }

    /** A field of an object, or a static field when o is a class. */
    static Object get(Object o, String name) throws Exception
    {
        // getDeclaredField sees only one class's own fields, so superclasses are tried in turn and
        // the nearest declaration wins.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o instanceof Class ? null : o);
            }
            catch (NoSuchFieldException e)
            {
            }
        throw new NoSuchFieldException(name);
    }

    static void waitFor(String what, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (true)
        {
            try
            {
                // Exceptions from the check count as not yet, since fields may be null or screens
                // not built while the MIDlet changes.
                if (check.ok())
                    return;
            }
            catch (Exception e)
            {
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " on " + title() + " " + java.util.Arrays.toString(lines()));
            Thread.sleep(100);
        }
    }
}
