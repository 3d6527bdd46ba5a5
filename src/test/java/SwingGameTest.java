/*
 * Drives the swing game through the phone harness and, between frames, writes its fields directly
 * to set up each case. Helpers open level 1 from the play screen, end its intro, freeze the loop
 * with the in-game menu mode, and place the player on a tree or in the air before resuming mode 1.
 * The tests then hold keys or wait on fields to check walking, vines, swings, coins, logs, falls,
 * game over, and how a finished level pays money and unlocks levels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The jungle swing game (game 1, the play screen's slot 4): level 1 from the island, and its rules. */
public class SwingGameTest
{
    /** A new player's level 1, opened from the island's play screen: its intro. */
    private static Assets open() throws Exception
    {
        Phone.start();
        Phone.open(GameCanvas.playScreen);
        Phone.action(Canvas.LEFT);
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.swingGame != null && GameCanvas.swingGame.state == 3, "the intro");
        return GameCanvas.swingGame;
    }

    /** A key ends the intro; then the player lands on the first tree. */
    private static Assets play(Assets game)
    {
        Phone.key('0');
        Phone.waitFor(() -> game.state == 0 && game.player[6] == 0, "the player to land on the first tree");
        return game;
    }

    /** Stops the game's steps (the in-game menu's mode) so that its fields can be set between frames. */
    private static void freeze()
    {
        // Two frames pass so that the loop has seen the new mode before any field is changed.
        GameCanvas.mode = 2;
        Phone.frames(2);
    }

    /** The standing player moved onto tree `tree`, dx right of its middle (the player's screen x is player[0]). */
    private static void stand(Assets game, int tree, int dx)
    {
        freeze();
        // World x is worldX + player[0]; for a tree middle at 500, dx 30 and player[0] 60, worldX
        // becomes 470.
        game.worldX = game.objects[tree][0] + dx - game.player[0];
        // The player stands 5 below the tree's y, and that height is also the ground.
        game.groundY = game.player[1] = game.objects[tree][1] + 5;
        game.hitObjectIndex = tree;
        GameCanvas.mode = 1;
    }

    /** The player in the air, at rest, at world x, y. */
    private static void leap(Assets game, int x, int y)
    {
        freeze();
        game.worldX = x - game.player[0];
        game.player[1] = y;
        game.player[3] = 0;
        // 4 is the airborne value; the tests read 0 as standing, 2 and 3 as holding, 5 as jumping
        // off, 6 as dead.
        game.player[6] = 4;
        game.grabbedIndex = game.hitObjectIndex = -1;
        game.scrollOffset = 0;
        game.groundY = GameCanvas.floorY;
        GameCanvas.mode = 1;
    }

    private static void hold(int gameAction, BooleanSupplier until, String what)
    {
        int code = TropixMIDlet.canvas.getKeyCode(gameAction);
        TropixMIDlet.canvas.keyPressed(code);
        Phone.waitFor(until, what);
        TropixMIDlet.canvas.keyReleased(code);
    }

    private static void reachLastTree(Assets game)
    {
        int last = game.objects.length - 1;
        // Dropping the player 8 above the last tree lands them on it, which completes the level
        // (state 2).
        leap(game, game.objects[last][0], game.objects[last][1] - 8);
        Phone.waitFor(() -> game.state == 2, "the level to be complete");
    }

    @Test
    public void levelOneIsPlayedFromTheIslandToItsLastTreeAndPaysIntoMoney() throws Exception
    {
        Assets game = open();
        assertEquals(0, GameCanvas.gameLevels[4][1]);
        int start = game.worldX;
        Phone.frames(4);
        assertEquals("the intro holds the level", start, game.worldX);
        play(game);
        Phone.action(Canvas.RIGHT);
        assertTrue("the player walks", game.worldX > start);

        // Points pay in at a tenth: these 250 points give 25 money.
        game.player[9] = 250;
        reachLastTree(game);
        assertEquals(25, GameCanvas.money);
        Phone.waitFor(() -> game.player[9] == 0 && game.moneyEarned > 0, "the points to drain");
        // Key 8 moves the end menu's choice to 1, key 2 back to 0; each stays held five frames.
        for (int key : new int[] {'8', '2'})
        {
            int choice = key == '8' ? 1 : 0;
            TropixMIDlet.canvas.keyPressed(key);
            Phone.waitFor(() -> game.menuIndex == choice, "the choice to move");
            for (int i = 0; i < 5; i++, Phone.frames(1))
                assertEquals("a held key moves the choice once", choice, game.menuIndex);
            TropixMIDlet.canvas.keyReleased(key);
        }
        // Down then fire picks the option that returns to the island's play screen.
        Phone.action(Canvas.DOWN);
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.mode == 0, "the island");
        assertEquals(GameCanvas.playScreen, GameCanvas.menu.state);
        assertNull(GameCanvas.swingGame);
        Phone.frames(5);
        assertTrue(GameCanvas.thread.isAlive());
        Phone.restart(208, 208);
        assertEquals(25, GameCanvas.money);
        assertArrayEquals(new int[] {1, 1}, GameCanvas.gameLevels[4]);
    }

    @Test
    public void aJumpFromATreesEdgeReachesAVineClimbedAndLeftForTheNextTreeAndASwingCarriesThePlayer() throws Exception
    {
        Assets game = play(open());
        // Tree 6, 30 right of its middle, so walking right soon reaches its edge, where player[11]
        // becomes 2.
        stand(game, 6, 30);
        hold(Canvas.RIGHT, () -> game.player[11] == 2, "the player to stop at the tree's edge");
        int standing = game.player[1];
        Phone.fire();
        assertTrue("the jump rises", game.player[1] < standing);
        Carousel vine = game.carousels[game.objects[7][5]];
        Phone.waitFor(() -> game.player[6] == 3, "the jump to reach the vine");
        assertEquals(game.objects[7][5], game.grabbedIndex);
        // Climbing up ends at point 0, the vine's top, and the next frame puts the player at that
        // point's y.
        hold(Canvas.UP, () -> vine.selected == 0, "the player to climb to the vine's top");
        Phone.frames(1);
        assertEquals(vine.selectedY(), game.player[1]);
        Phone.fire();
        assertEquals(5, game.player[6]);
        Phone.waitFor(() -> game.player[6] == 0, "the player to land");
        assertEquals(8, game.hitObjectIndex);

        Carousel swing = game.carousels[game.objects[1][5]];
        freeze();
        leap(game, swing.points[3][0], swing.points[3][1]);
        Phone.waitFor(() -> game.player[6] == 2, "the player to grab the swing");
        assertEquals(game.objects[1][5], game.grabbedIndex);
        // Once held, the player slides along the swing to its middle point, count / 2.
        Phone.waitFor(() -> swing.selected == swing.count / 2, "the player to slide to the swing's middle");
        freeze();
        assertEquals("the swing carries the player", swing.selectedY(), game.player[1]);
        GameCanvas.mode = 1;
        Phone.action(Canvas.DOWN);
        assertTrue("climbed down", swing.selected > swing.count / 2);
        Phone.fire();
        assertEquals("jumped off, not holding the same swing again", 5, game.player[6]);
        assertEquals(0, game.scrollOffset);
        freeze();
        swing.scrollOffset = 100;
        // Point 0 is drawn at its x minus scrollX plus scrollOffset (100), so a touch there
        // returns index 0.
        assertEquals("a touch meets the point where it is drawn", 0, swing.touch(swing.points[0][0] - swing.scrollX + 100, swing.points[0][1]));
    }

    @Test
    public void aCoinGivesPointsAndHealthUpToAHundredOnce() throws Exception
    {
        Assets game = play(open());
        // Health 50 plus a coin's 20 gives 70; the coin also adds 30 points and raises the coin
        // count in player[8].
        game.player[7] = 50;
        stand(game, 11, -20);
        hold(Canvas.RIGHT, () -> game.player[8] > 0, "the player to walk into the coin");
        Phone.frames(3);
        assertEquals(1, game.player[8]);
        assertEquals(30, game.player[9]);
        assertEquals(70, game.player[7]);

        // From 90, a coin's 20 is capped at 100, while points still rise by 30 to 60.
        game.player[7] = 90;
        stand(game, 19, -20);
        hold(Canvas.RIGHT, () -> game.player[8] > 1, "the player to walk into the next coin");
        assertEquals(60, game.player[9]);
        assertEquals(100, game.player[7]);
    }

    @Test
    public void aLogGivesItsBonusOnceAboveItsTipAndItsTipKills() throws Exception
    {
        Assets game = play(open());
        Carousel log = game.carousels[game.objects[5][5]], other = game.carousels[game.objects[14][5]];
        freeze();
        log.pivot = other.pivot = 20;   // the tip, point 20, 80 below the log's top; it keeps still a while
        log.timer = other.timer = 1000;
        // Falling from y 20 onto log 5 passes above its tip, giving its 30 bonus once; three more
        // frames show it is not paid again.
        leap(game, game.objects[5][0], 20);
        Phone.waitFor(() -> game.player[9] > 0, "the log's bonus");
        Phone.frames(3);
        freeze();
        assertEquals(30, game.player[9]);
        assertTrue("the tip is cut off", log.moving);

        // Dropped at y 80, level with the other log's tip, the player is killed (player[6] 6) and
        // gains no bonus.
        leap(game, game.objects[14][0], 80);
        Phone.waitFor(() -> game.player[6] == 6, "the log's tip to kill the player");
        assertEquals(30, game.player[9]);
    }

    @Test
    public void aFallCostsTwentyHealthAndReturnsToTheLastTreeStoodOn() throws Exception
    {
        Assets game = play(open());
        stand(game, 6, 0);
        Phone.waitFor(() -> game.savedState[0] == 6, "the checkpoint on tree 6");
        // The drop at x 900, y 190 ends in a fall: health goes from 100 to 80 and the player
        // reappears on the checkpoint tree.
        leap(game, 900, 190);
        Phone.waitFor(() -> game.player[7] == 80, "the fall");
        Phone.waitFor(() -> game.player[6] == 0, "the player to land");
        assertEquals(0, game.state);
        assertTrue("on tree 6", Math.abs(game.objects[6][0] - game.worldX - game.player[0]) < 40);
    }

    @Test
    public void losingAllHealthEndsTheGameWhichRetriesTheLevelOrReturnsToTheIsland() throws Exception
    {
        Assets game = play(open());
        game.player[9] = 70;
        game.player[7] = 20;
        // With 20 health, one fall's 20 cost leaves 0 and ends the game (state 1).
        leap(game, 200, 190);
        Phone.waitFor(() -> game.state == 1, "game over");
        assertEquals(0, game.player[7]);

        // Fire retries: a new game object for the same level, with health back at 100 and the 70
        // points dropped.
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.swingGame != game && GameCanvas.swingGame.state == 3, "the level again");
        Assets again = play(GameCanvas.swingGame);
        assertEquals(100, again.player[7]);
        assertEquals(0, again.player[9]);

        again.player[7] = 20;
        leap(again, 200, 190);
        Phone.waitFor(() -> again.state == 1, "game over");
        // Down then fire takes the other choice, back to the island, which clears the swing game.
        Phone.action(Canvas.DOWN);
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.mode == 0, "the island");
        assertEquals(GameCanvas.playScreen, GameCanvas.menu.state);
        assertNull(GameCanvas.swingGame);
    }

    @Test
    public void levelCompleteUnlocksOnlyPastTheFurthestLevelAndContinueStartsTheNext() throws Exception
    {
        Assets first = play(open());
        first.player[9] = 130;
        reachLastTree(first);
        // 130 points pay 13 money, and the level entries become {1, 1}.
        assertEquals(13, GameCanvas.money);
        assertArrayEquals(new int[] {1, 1}, GameCanvas.gameLevels[4]);
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.swingGame != first && GameCanvas.swingGame.state == 3, "level 2");
        assertEquals(first.seedTable[1], GameCanvas.swingGame.seed);

        // With the first entry already 3, finishing level 2 leaves it at 3 and only sets the
        // second to 2.
        GameCanvas.gameLevels[4] = new int[] {3, 1};
        reachLastTree(play(GameCanvas.swingGame));
        assertArrayEquals("a replayed level unlocks none", new int[] {3, 2}, GameCanvas.gameLevels[4]);

        // At {19, 19}, continue opens level 20 from seedTable[19], and finishing it changes
        // neither entry.
        GameCanvas.gameLevels[4] = new int[] {19, 19};
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.swingGame.state == 3 && GameCanvas.swingGame.seed == first.seedTable[19], "level 20");
        reachLastTree(play(GameCanvas.swingGame));
        assertArrayEquals("there is no level past 20", new int[] {19, 19}, GameCanvas.gameLevels[4]);
    }
}
