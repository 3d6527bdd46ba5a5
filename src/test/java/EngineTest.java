/*
 * Drives the canvas in MicroEmulator through Phone: a held key, the layout on a 240 x 320 screen,
 * and the static sine and cosine. Each UI test starts a new player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The canvas every file calls: input, layout and fixed-point trigonometry. */
public class EngineTest
{
    @Test
    public void aPressActsOnceHoweverLongTheKeyIsHeld() throws Exception
    {
        Phone.start();
        int right = TropixMIDlet.canvas.getKeyCode(Canvas.RIGHT);
        TropixMIDlet.canvas.keyPressed(right);
        // The key is held for 5 frames (about 350 ms), yet the island cursor moves from 0 to 1
        // only once; key 15 reads down until the release.
        Phone.frames(5);
        assertTrue(GameCanvas.isKeyDown(15));
        assertEquals(1, GameCanvas.menu.cursor);
        TropixMIDlet.canvas.keyReleased(right);
        Phone.frames(1);
        assertFalse(GameCanvas.isKeyDown(15));
    }

    @Test
    public void onALargerScreenTheLayoutIsCentred() throws Exception
    {
        Phone.start(240, 320);
        // The 208 x 208 layout is centred: (240 - 208) / 2 = 16, (320 - 208) / 2 = 56, the bottom
        // is 56 + 208 = 264, and layout x 104 becomes 104 + 16 = 120.
        assertEquals(16, GameCanvas.offsetX);
        assertEquals(56, GameCanvas.offsetY);
        assertEquals(120, GameCanvas.centerX);
        assertEquals(264, GameCanvas.bottomY);
        assertEquals(120, TropixMIDlet.canvas.toScreenX(104));
        Phone.action(Canvas.LEFT);
        assertTrue(GameCanvas.thread.isAlive());

        Phone.open(GameCanvas.playScreen);
        for (int i = 0; i < 3; i++)
            Phone.key('6');
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.shellGame != null, "the shell game");
        int x = field("dollarX"), w = field("dollarW");
        // 2x + w within 1 of 240 puts the label's middle within half a pixel of x = 120.
        assertTrue("the shell game's sand-dollar label is centred", Math.abs(2 * x + w - 240) <= 1);
    }

    private static int field(String name) throws Exception
    {
        Field field = ShellGameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(GameCanvas.shellGame);
    }

    @Test
    public void sineAndCosineTakeAnyAngleInDegrees()
    {
        GameCanvas.computeSinCos(-30);
        // Fixed point with 16384 as 1: sin(-30) is -0.5, cos(-30) is about 0.866 x 16384 = 14189,
        // and 450 degrees comes out as 90.
        assertEquals(-8192, GameCanvas.sin);
        assertEquals(14189, GameCanvas.cos);
        GameCanvas.computeSinCos(450);
        assertEquals(16384, GameCanvas.sin);
        assertEquals(0, GameCanvas.cos);
    }
}
