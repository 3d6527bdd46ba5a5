import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * PUFFERPOPPER, level 0 (route F). The colours come from a loaded die: GameCanvas.random always
 * gives dice, so every piece of a wave and every loaded bubble is colour dice (1 green, 2 red)
 * while a piece of it is in play. Route distances used (worked out from route F and the shot's
 * steps): a shot straight up crosses the route near 15000 and then near 5500; aimed hard right
 * (80 degrees) it first meets the route near 19000. Lanes are made or moved only while the game is
 * not stepped (its state 0, or the in-game menu).
 */
public class ChainShooterTest
{
    static final int GREEN = 1, RED = 2;
    /**
     * Volatile because the game thread reads it through GameCanvas.random while the test thread
     * changes it.
     */
    static volatile int dice = GREEN;

    @Test
    public void pickingTheGameAndPoppingEveryWaveWinsTheLevel() throws Exception
    {
        GameScreen game = openGame();
        resume();
        for (int wave = 0; wave < 3; wave++)
        {
            Lane lane = waitForWave(game);
            pause();
            // Moved only while paused; the class notes lanes are never moved while the game is
            // stepped.
            lane.y = 7200;          // all twelve pieces in, the front past the straight shot's line
            resume();
            Phone.fire();
            Phone.waitFor(() -> game.frontLane != lane, "wave " + wave + " to pop");
        }
        Phone.waitFor(() -> game.state == 3, "the results");
        assertArrayEquals(new int[] {1, 1}, GameCanvas.gameLevels[0]);
        assertEquals(39, GameCanvas.money);             // 3 waves of 12 and the shot, 10 a piece
        Phone.waitFor(() -> game.score == 0 && game.scoreTally == 39, "the score to be counted");
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.mode == 0 && GameCanvas.chainGame == null, "the island");
        assertEquals(GameCanvas.playScreen, GameCanvas.menu.state);
    }

    @Test
    public void aShotJoinsTheChainAndAnAimedSwappedShotMakingThreePopsThemAndScores() throws Exception
    {
        GameScreen game = openGame();
        Lane ahead = lane(game, null, "G", 19900, false);
        Lane pair = lane(game, ahead, "RR", 17000, true);
        Lane single = lane(game, pair, "G", 14800, false);    // on the straight shot's line
        // Set before the shot, so the bubble loaded after it is red while the one already in the
        // cannon stays green.
        dice = RED;
        resume();
        Phone.fire();           // green, straight up: it lands on the near side, ahead of the piece
        Phone.waitFor(() -> single.y != 14800, "the shot to join the lane");
        // One place along the route is 450, the same spacing the gap test counts in.
        assertEquals("the piece it hit and the ones ahead move on one place", 14800 + 450, single.y);
        int right = TropixMIDlet.canvas.getKeyCode(Canvas.RIGHT);
        // RIGHT is held rather than tapped so the cannon turns for 35 frames, far enough to aim
        // hard right.
        TropixMIDlet.canvas.keyPressed(right);
        Phone.frames(35);
        TropixMIDlet.canvas.keyReleased(right);
        Phone.action(Canvas.UP);    // red, loaded after the shot, into the cannon
        pause();
        pair.y = 19000;             // where only a shot aimed hard right meets it
        resume();
        Phone.fire();
        // Three reds: the pair and the red shot. hasKind turns false once the count of each is
        // back to 0.
        Phone.waitFor(() -> !Piece.hasKind(RED), "the three reds to pop");
        // The pop itself adds nothing yet; the points reach the score over later frames, 3 pieces
        // at 10 each.
        assertEquals(0, game.score);
        assertSame(ahead, game.frontLane);
        Phone.waitFor(() -> ahead.y > 19900, "the lane ahead to be pushed on, the one behind it gone");
        Phone.waitFor(() -> game.score == 30, "the points to reach the score");
    }

    @Test
    public void aGapClosesAndChainsAndTheLastWaveClearedPaysTheChainBonus() throws Exception
    {
        GameScreen game = openGame();
        // With the green shot the two greens make three, leaving four reds on each side of the
        // gap.
        Lane chain = lane(game, null, "RRRRGGRRRR", 0, true);
        game.frontLane = game.backLane = null;   // kept for the last wave
        resume();
        // Three waves must pass so that the hand-made lane is the last one; the chain bonus is
        // paid only when the last wave is cleared.
        for (int wave = 0; wave < 3; wave++)
        {
            waitForWave(game);
            pause();
            // Dropping each generated wave lets the game move on to the next without a shot.
            game.frontLane = game.backLane = null;
            if (wave == 2)
            {
                game.frontLane = game.backLane = chain;
                chain.y = 7160;     // the greens on the straight shot's line when it gets there
            }
            resume();
        }
        Phone.fire();
        Phone.waitFor(() -> game.frontLane != game.backLane, "the greens to pop and split the lane");
        Lane front = game.frontLane;
        int frontY = front.y;
        // The pieces behind the gap keep their places: 7 behind the front's (its 4 and the 3
        // popped), less the few steps they have moved on since.
        assertTrue(frontY - game.backLane.y > 6 * 450 + 200);
        // No chain until the two lanes meet.
        assertEquals(0, game.chainCount);
        Phone.frames(5);
        assertEquals("the front lane waits", frontY, front.y);
        Phone.waitFor(() -> game.chainCount == 1 && !Piece.hasKind(RED), "the lanes to meet and the reds to chain");
        Phone.waitFor(() -> game.state == 3, "the results");
        assertArrayEquals(new int[] {1, 1}, GameCanvas.gameLevels[0]);
        assertEquals(12, GameCanvas.money);     // (110 + 1 chain * 11) / 10
        Phone.waitFor(() -> game.chainCount == 0 && game.score == 0 && game.scoreTally == 12, "the chain bonus");
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.mode == 0 && GameCanvas.chainGame == null, "the island");
    }

    @Test
    public void theChainReachingTheEndDropsTheCastleAndQuitLeavesWithNothingWon() throws Exception
    {
        GameScreen game = openGame();
        resume();
        Lane lane = waitForWave(game);
        pause();
        // Set with no shot to come, so the front runs to the end of the route.
        lane.y = 20300;
        resume();
        Phone.waitFor(() -> game.state == 9, "the chain to run out");
        Phone.waitFor(() -> GameCanvas.mode == 2, "the castle to fall and the menu");
        Phone.frames(5);
        assertEquals(2, GameCanvas.mode);
        // DOWN then FIRE takes the in-game menu's second entry, leaving the game.
        Phone.action(Canvas.DOWN);
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.mode == 0 && GameCanvas.chainGame == null, "the island");
        assertEquals(GameCanvas.playScreen, GameCanvas.menu.state);
        // Nothing was won: the level stays {0, 0} and the money stays 0.
        assertArrayEquals(new int[] {0, 0}, GameCanvas.gameLevels[0]);
        assertEquals(0, GameCanvas.money);
    }

    /** A new player picks PUFFERPOPPER in the play menu; it waits in its menu, in state 0. */
    private static GameScreen openGame() throws Exception
    {
        Phone.start();
        Phone.action(Canvas.LEFT);
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.menu.state == GameCanvas.playScreen && GameCanvas.transitionState == 0, "the play screen");
        dice = GREEN;
        // Only nextInt() is overridden. It reads dice on every call, so a test can switch the
        // colour mid-game.
        GameCanvas.random = new Random()
        {
            public int nextInt()
            {
                return dice;
            }
        };
        // Clears counts left by pieces of earlier tests in this JVM.
        Piece.resetCounts();
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.chainGame != null && GameCanvas.mode == 2, "the game");
        assertEquals(2, GameCanvas.selectedGame);
        return GameCanvas.chainGame;
    }

    /** A lane behind ahead, front piece at y, colours front first: R red, G green. */
    private static Lane lane(GameScreen game, Lane ahead, String colours, int y, boolean moving)
    {
        Vector pieces = new Vector();
        for (int i = 0; i < colours.length(); i++)
            pieces.addElement(new Piece(colours.charAt(i) == 'R' ? RED : GREEN, game, TropixMIDlet.canvas));
        return new Lane(pieces, moving, ahead, null, y, TropixMIDlet.canvas, game);
    }

    private static Lane waitForWave(GameScreen game)
    {
        Phone.waitFor(() -> game.frontLane != null, "a wave");
        return game.frontLane;
    }

    private static void pause()
    {
        // SOFT_RIGHT opens the in-game menu, which is mode 2; FIRE on its first entry resumes,
        // which is mode 1.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> GameCanvas.mode == 2, "the in-game menu");
    }

    private static void resume()
    {
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.mode == 1, "the game to run");
    }
}
