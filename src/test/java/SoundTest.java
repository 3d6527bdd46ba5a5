import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

import org.junit.Test;

/** A game's sounds start where it plays them and stop when it ends; with no audio, none plays. */
public class SoundTest
{
    @Test
    public void theShellGamesMusicPlaysUntilItIsQuit() throws Exception
    {
        // Every id from TRACK_MAIN to SOUND_SHUFFLE needs its own /soundN.wav resource, e.g.
        // /sound5.wav for id 5.
        for (int id = GameCanvas.TRACK_MAIN; id <= GameCanvas.SOUND_SHUFFLE; id++)
            assertNotNull(GameCanvas.class.getResourceAsStream("/sound" + id + ".wav"));
        Phone.start();
        Phone.action(Canvas.LEFT);
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.transitionState == 0, "the slide to end");
        Phone.action(Canvas.LEFT);
        Phone.key('4');
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.shellGame != null, "the shell game");
        // Without Clip lines nothing plays, and currentSound stays -1 throughout.
        boolean audio = AudioSystem.isLineSupported(new Line.Info(Clip.class));
        assertEquals(audio ? GameCanvas.TRACK_MAIN : -1, GameCanvas.currentSound);
        Phone.fire();
        // The click is short: it is checked while the key that plays it is down.
        int fire = TropixMIDlet.canvas.getKeyCode(Canvas.FIRE);
        TropixMIDlet.canvas.keyPressed(fire);
        Phone.frames(2);
        assertEquals(audio ? GameCanvas.SOUND_CLICK : -1, GameCanvas.currentSound);
        TropixMIDlet.canvas.keyReleased(fire);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.action(Canvas.DOWN);
        Phone.fire();
        // Quitting the game stops its sound, so -1 holds with or without audio.
        assertEquals(-1, GameCanvas.currentSound);
    }
}
