/*
 * Plays a session that changes saved progress, quits the MIDlet, and checks after a restart that
 * the values come back from storage. One test travels to island 1, buys a shop item, opens the
 * sudoku and leaves its board from the in-game menu, then quits with two right soft keys. Money is
 * zeroed before the restart, so the asserted 200 can only have been reloaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Money, unlocked games, islands, items and the sudoku board survive a restart. */
public class SaveTest
{
    /**
     * The character code of the keypad's 6, sent to the canvas as a raw key code.
     */
    private static final int KEY_6 = '6';

    /** From the island: the sudoku in play slot 1, past the in-game menu it opens with. */
    private static void startSudoku()
    {
        Phone.open(GameCanvas.playScreen);
        Phone.key(KEY_6);
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.sudokuGame != null, "the sudoku");
        Phone.fire();
    }

    @Test
    public void theGameIsAsItWasAfterARestart() throws Exception
    {
        Phone.start();
        assertEquals(-1, GameCanvas.gameLevels[1][0]);
        GameCanvas.money = 1600;
        Phone.open(GameCanvas.travelScreen);
        Phone.key(KEY_6);
        Phone.fire();
        assertEquals(1, GameCanvas.menu.islandIndex);
        Phone.open(GameCanvas.shopScreen);
        Phone.fire();
        // The purchase took 1600 - 200 = 1400.
        assertEquals(200, GameCanvas.money);
        Phone.fire();
        Phone.key(Phone.SOFT_RIGHT);

        startSudoku();
        Phone.waitFor(() -> GameCanvas.sudokuGame.state == 2, "the level menu");
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.sudokuGame.state == 3, "the board");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.action(Canvas.DOWN);
        Phone.fire();
        // Leaving the board through the in-game menu drops the sudoku, which the restarted game
        // later offers to resume.
        assertNull(GameCanvas.sudokuGame);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> !GameCanvas.thread.isAlive(), "the MIDlet to quit");

        GameCanvas.money = 0;
        Phone.restart(208, 208);
        assertEquals(200, GameCanvas.money);
        assertEquals(0, GameCanvas.gameLevels[1][0]);
        assertEquals(1, GameCanvas.menu.islandData[1][4]);
        assertEquals(1, GameCanvas.menu.shopItems[1][4]);
        assertEquals(7, GameCanvas.menu.slots[1][0][0][0]);

        startSudoku();
        Phone.waitFor(() -> GameCanvas.sudokuGame.state == 1, "the offer to resume the stored board");
        assertTrue(GameCanvas.thread.isAlive());
    }
}
