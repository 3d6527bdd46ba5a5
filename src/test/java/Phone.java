import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Runs TropixMIDlet in MicroEmulator in this JVM, as a 208 x 208 phone, and presses its keys. */
final class Phone
{
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** A new player on a 208 x 208 phone: an empty record store, one of this JVM's own. */
    static void start() throws Exception
    {
        start(208, 208);
    }

    static void start(int width, int height) throws Exception
    {
        // A directory per process keeps parallel test JVMs from sharing a record store. Deleting
        // it first makes every start a new player.
        File home = new File("target/phone/" + ProcessHandle.current().pid());
        delete(home);
        // Set before the emulator starts so that its file record store is kept under this
        // directory.
        System.setProperty("user.home", home.getAbsolutePath());
        restart(width, height);
    }

    /** Starts the MIDlet again with the record store as it is. */
    static void restart(int width, int height) throws Exception
    {
        // Taken before launching, so the wait below sees the new game thread and not the old one.
        Thread old = GameCanvas.thread;
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "" + width, "" + height, "TropixMIDlet"});
        waitFor(() -> GameCanvas.thread != old && GameCanvas.thread.isAlive(), "the game thread to start");
    }

    /** From the island: fire on the screen's button, then wait for its opening slide. */
    static void open(int screen)
    {
        // The screen must be reachable by '6' presses, or this loop never ends.
        while (GameCanvas.menu.cursor != screen - 1)
            key('6');
        fire();
        waitFor(() -> GameCanvas.menu.state == screen && GameCanvas.transitionState == 0, "the screen to open");
    }

    static void key(int keyCode)
    {
        TropixMIDlet.canvas.keyPressed(keyCode);
        // Held two frames so that at least one game frame sees it down.
        frames(2);
        TropixMIDlet.canvas.keyReleased(keyCode);
        frames(1);
    }

    /** A key by game action: Canvas.FIRE, UP, DOWN, LEFT or RIGHT. */
    static void action(int gameAction)
    {
        key(TropixMIDlet.canvas.getKeyCode(gameAction));
    }

    static void fire()
    {
        action(Canvas.FIRE);
    }

    static void frames(int count)
    {
        try
        {
            // A frame here is a 70 ms sleep and is not synchronised with the game's own frames.
            Thread.sleep(count * 70L);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(BooleanSupplier condition, String what)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            // Fails at once instead of waiting out the 20 s when the game thread has died.
            if (GameCanvas.thread != null && !GameCanvas.thread.isAlive() && TropixMIDlet.canvas != null)
                throw new AssertionError("the game thread died while waiting for " + what);
            frames(1);
        }
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path. Children go first because a
        // directory must be empty to be deleted.
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }
}
