/*
 * Plays the three puzzle games through key and pointer input and reads their private state by
 * reflection to check rules, scores and money. Key presses go through send, which waits on
 * GameCanvas's arrived flags so each key lands in its own frame. GameCanvas.random is seeded with
 * 0 before each test, so boards, hints and shuffles come out the same each run. Helpers at the end
 * open a game from the play screen and check the return to the island.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The fruit cascade (PuzzleBoard), the sudoku (SudokuScreen) and the shell game (ShellGameScreen). */
public class PuzzleGamesTest
{
    /**
     * UP to FIRE are this test's key numbers: indices into the arrived flags and, less UP, into
     * send's table of Canvas actions. ACTIVE, ICE and FROZEN are grid bit masks; ICE is 2048 +
     * 4096 + 8192, FROZEN is 8192 + 2048.
     */
    private static final int UP = 12, DOWN = 13, LEFT = 14, RIGHT = 15, FIRE = 16, ACTIVE = 32768, ICE = 14336, FROZEN = 10240;

    @Before
    public void newPlayerWithIslandsOneAndTwo() throws Exception
    {
        Phone.start();
        GameCanvas.random = new Random(0);
        // Gives islands 1 and 2 level entries, as buying an island does in GameFlowTest.
        GameCanvas.gameLevels[1] = new int[] {0, 0};
        GameCanvas.gameLevels[2] = new int[] {0, 0};
    }

    @Test
    public void aCascadeRoundIsClearedForMoneyShownOnTheIslandAndTheNextLevel()
    {
        play(2);
        // Each swapHint makes one matching swap and lets the cascade settle before clearedCount is
        // read again.
        while (cascade("clearedCount") < cascade("targetCount"))
            swapHint();
        Phone.waitFor(() -> PuzzleBoard.gameState == 6, "the end-of-round panels");
        int won = GameCanvas.money;
        assertTrue(won > 0);
        // maxCombo runs down to 0 while the panel adds the combo bonus; only then does score / 10
        // equal the money already paid.
        Phone.waitFor(() -> cascade("maxCombo") == 0, "the panel to add the combo bonus");
        assertEquals("the panel's total is the money won", won, cascade("score") / 10);
        press(FIRE);
        backOnTheIsland(won);
        assertArrayEquals(new int[] {1, 1}, GameCanvas.gameLevels[2]);
        start(2);
        // 1158 >> 4 = 72 tiles on level 2, after the win raised the level entries to {1, 1}.
        assertEquals("level 2's tiles to clear", 1158 >> 4, cascade("targetCount"));
        assertEquals("level 2 has no bottom row", 0, grid()[6][4] & ACTIVE);
    }

    @Test
    public void theChosenLevelsIceBlocksPicksAndSpreadsBadSwapsGoBackAndTheHintSweeps()
    {
        GameCanvas.gameLevels[2] = new int[] {5, 4};
        play(2);
        // Level entries {5, 4} start level 5, with 1543 >> 4 = 96 tiles to clear.
        assertEquals("level 5's tiles to clear", 1543 >> 4, cascade("targetCount"));
        assertEquals("level 5 starts with its centre frozen", ACTIVE | 65536 | FROZEN, grid()[3][3] & (ACTIVE | 65536 | ICE));
        moveCursor(3, 3);
        press(FIRE);
        // Fire on the frozen centre leaves the board in state 1, nothing picked.
        assertEquals("a frozen fruit cannot be picked", 1, PuzzleBoard.gameState);

        // The hint is the last swap the scan found: a pair scanned after it makes no match.
        Phone.waitFor(() -> cascade("scanRow") == 7, "the hint scan");
        int[][] g = grid();
        int r = cascade("hintRow1"), c = cascade("hintCol1");
        // Steps from the hinted cell along the rows, wrapping to the next row at the end, to the
        // first cell whose right neighbour both have fruit bits (1792), differ in them, and are
        // not FROZEN; the length check comes first so c + 1 stays inside the row.
        do
            r += (c = (c + 1) % g[r].length) == 0 ? 1 : 0;
        while (c + 1 == g[r].length || (g[r][c] & g[r][c + 1] & 1792) == 0 || (g[r][c] & 1792) == (g[r][c + 1] & 1792)
            || (g[r][c] & ICE) == FROZEN || (g[r][c + 1] & ICE) == FROZEN);
        // A copy of the row, to compare after the swap is undone.
        int[] row = g[r].clone();
        moveCursor(c, r);
        press(FIRE, FIRE);
        assertEquals("fire on the picked fruit itself cancels", 1, PuzzleBoard.gameState);
        press(FIRE, RIGHT, FIRE);
        Phone.waitFor(() -> PuzzleBoard.gameState == 1, "a swap with no match to go back");
        assertArrayEquals(row, grid()[r]);

        // One move lets the ice rule run on the level's frozen centre.
        swapHint();
        g = grid();
        if ((g[3][3] & ICE) == FROZEN)
            for (int[] n : new int[][] {{2, 3}, {2, 4}, {3, 2}, {3, 4}, {4, 3}, {4, 4}})
                assertTrue("ice grows on the frozen cell's neighbours", (g[n[0]][n[1]] & ICE) > 0);
        else
            assertEquals("a thawed frozen-start cell freezes again", 2048, g[3][3] & ICE);

        Phone.waitFor(() -> cascade("scanRow") == 7, "the hint scan");
        int sweep = cascade("sweepX");
        // 100 frames is about 7 seconds.
        Phone.frames(100);
        assertEquals("the hint waits", sweep, cascade("sweepX"));
        Phone.waitFor(() -> cascade("sweepX") != sweep, "the hint to sweep");
    }

    @Test
    public void iceStaysInItsCellWhenItsFruitFallsIntoAGap() throws Exception
    {
        play(2);
        // Mode 2 stops the game being stepped while the test edits the board.
        GameCanvas.mode = 2;
        Phone.frames(2);
        // grid returns the board's own array, so these edits reach the game.
        int[][] g = grid();
        g[5][3] &= ~1792;
        // Clears the cell's ICE and low 255 bits and sets ice level 4096.
        g[4][4] = g[4][4] & ~(ICE | 255) | 4096;
        int fruit = g[4][4] & 1792;
        Method drop = PuzzleBoard.class.getDeclaredMethod("dropTiles");
        drop.setAccessible(true);
        drop.invoke(GameCanvas.cascadeGame);
        assertEquals("the fruit falls", fruit, g[5][3] & 1792);
        assertEquals("its ice stays behind", 4096, g[4][4] & ICE);
    }

    private static int cascade(String name)
    {
        // Passing the class reads a static field of PuzzleBoard.
        return value(PuzzleBoard.class, name);
    }

    private static int[][] grid()
    {
        return (int[][]) read(PuzzleBoard.class, "grid");
    }

    /** Waits for the hint scan, swaps the hinted pair by keys, and waits for the cascade to settle. */
    private static void swapHint()
    {
        // scanRow 7 marks the finished hint scan.
        Phone.waitFor(() -> PuzzleBoard.gameState == 1 && cascade("scanRow") == 7, "the hint scan");
        assertTrue("a swap is hinted", cascade("hintCount") > 0);
        // Builds {hintCol1, hintRow1, hintCol2, hintRow2}: even i picks a column, odd i a row, and
        // i / 2 + 1 the cell.
        int[] hint = IntStream.of(0, 1, 2, 3).map(i -> cascade((i % 2 == 0 ? "hintCol" : "hintRow") + (i / 2 + 1))).toArray();
        moveCursor(hint[0], hint[1]);
        // Fire picks the first cell, then RIGHT for a pair in one row, else DOWN.
        press(FIRE, hint[3] == hint[1] ? RIGHT : DOWN);
        // When that move did not reach the hinted column, one LEFT is pressed; the assertion then
        // checks the selection is the hinted second cell.
        if (cascade("selectCol") != hint[2])
            press(LEFT);
        // Packs row and column into one number so a wrong row or column fails the same check.
        assertEquals(hint[3] * 8 + hint[2], cascade("selectRow") * 8 + cascade("selectCol"));
        press(FIRE);
        // State 4 lasts while the swap runs; a match goes on to state 3, and the wait ends once
        // the cascade leaves 3.
        Phone.waitFor(() -> PuzzleBoard.gameState != 4, "the swap");
        assertEquals("the hinted swap makes a match", 3, PuzzleBoard.gameState);
        Phone.waitFor(() -> PuzzleBoard.gameState != 3, "the cascade");
    }

    /** Moves the cursor by keys, row by row, then along the row (the boards played have no gaps in their rows). */
    private static void moveCursor(int col, int row)
    {
        // Goes row first, then column, at most 16 presses; the single | reads both r and c on
        // every pass, which the press expression needs. From (0, 0) to (3, 3): DOWN three times,
        // then RIGHT three times.
        for (int i = 0, r, c; i < 16 && ((r = cascade("cursorRow")) != row | (c = cascade("cursorCol")) != col); i++)
            press(r != row ? r > row ? UP : DOWN : c > col ? LEFT : RIGHT);
        assertEquals(row * 8 + col, cascade("cursorRow") * 8 + cascade("cursorCol"));
    }

    @Test
    public void aSudokuIsSolvedForItsPrizeShownOnTheIslandAndThenNotOfferedToResume()
    {
        play(1);
        SudokuScreen sudoku = GameCanvas.sudokuGame;
        Phone.waitFor(() -> sudoku.state == 2, "the level menu");
        // UP from the first entry lands on the level the next assertion checks, one with at least
        // 54 empty cells.
        press(UP, FIRE);
        int[][] board = board(sudoku), solution = solve(board);
        assertTrue("a level 3 puzzle", value(sudoku, "emptyCount") >= 54);
        // last is the final empty cell in the snake order of snake(i).
        int last = 80;
        while (board[last / 9][snake(last)] != 0)
            last--;
        for (int i = 0; i < last; i++)
        {
            // Clues are stored negative and empty cells as 0, so only empty cells get a digit:
            // fire, then the digit key.
            if (board[i / 9][snake(i)] == 0)
                send(FIRE, '0' + solution[i / 9][snake(i)]);
            // send, not press, keeps one key per frame without an extra frame's wait.
            send(i % 9 == 8 ? DOWN : i / 9 % 2 == 0 ? RIGHT : LEFT);
        }
        int digit = solution[last / 9][snake(last)];
        // digit % 9 + 1 always differs from digit: 9 gives 1, 4 gives 5.
        press(FIRE, '0' + digit % 9 + 1);
        assertEquals(0, value(sudoku, "emptyCount"));
        assertTrue(value(sudoku, "conflictTotal") > 0);
        assertEquals("a full board with a conflict is no win", 3, sudoku.state);
        press(FIRE, '0' + digit);
        assertEquals(5, sudoku.state);
        // The solved board pays 2400 and state 5 ends the game.
        assertEquals(2400, GameCanvas.money);
        press(FIRE);
        backOnTheIsland(2400);

        start(1);
        Phone.waitFor(() -> GameCanvas.sudokuGame.state != 0, "the sudoku's first menu");
        // After a solve the first menu is the level menu (2), not the resume menu (1).
        assertEquals("a solved board is not offered again", 2, GameCanvas.sudokuGame.state);
    }

    @Test
    public void sudokuCursorDigitsConflictsAndTheResumeMenu()
    {
        play(1);
        Phone.waitFor(() -> GameCanvas.sudokuGame.state == 2, "the level menu");
        // DOWN picks the level the assertion below checks, 49 to 51 empty cells.
        press(DOWN, FIRE);
        SudokuScreen sudoku = GameCanvas.sudokuGame;
        int empty = value(sudoku, "emptyCount");
        assertTrue("a level 2 puzzle", empty >= 49 && empty <= 51);
        press(UP, LEFT);
        // UP then LEFT from (0, 0) wraps to (8, 8), cell 80.
        assertEquals("the cursor wraps", 80, 9 * value(sudoku, "cursorRow") + value(sudoku, "cursorCol"));
        press(DOWN, RIGHT);

        int[][] g = board(sudoku);
        int row = 0, clue, cell;
        // The first row with both a clue and an empty cell; the single | makes both finds run.
        while ((clue = find(g[row], -1)) < 0 | (cell = find(g[row], 0)) < 0)
            row++;
        for (int i = 0; i < row + clue; i++)
            send(i < row ? DOWN : RIGHT);
        press(FIRE);
        assertEquals("a clue cannot be changed", 3, sudoku.state);
        for (int i = clue; i != cell; i = (i + 1) % 9)
            send(RIGHT);
        // A clue of -7 gives key '0' + 7; the cell then stores +7, the same digit as the clue, so
        // both cells count a conflict.
        press(FIRE, '0' - g[row][clue]);
        int[][] conflicts = (int[][]) read(sudoku, "conflicts");
        assertEquals(-g[row][clue], board(sudoku)[row][cell]);
        assertEquals(empty - 1, value(sudoku, "emptyCount"));
        assertTrue(conflicts[row][clue] > 0 && conflicts[row][cell] > 0);
        int total = conflicts[row][cell];
        assertEquals(total, value(sudoku, "conflictTotal"));
        // Key '0' empties the cell and clears both conflict counts.
        press(FIRE, '0');
        assertEquals("0 empties the cell", 0, board(sudoku)[row][cell]);
        assertEquals(0, conflicts[row][clue] + value(sudoku, "conflictTotal"));
        assertEquals(empty, value(sudoku, "emptyCount"));
        press(FIRE, '0' - g[row][clue]);
        int[][] stored = board(sudoku);

        // Quits and reopens twice: choice 1 takes a new board, choice 0 the stored one, and the
        // stored board is still offered the second time.
        for (int choice = 1; choice >= 0; choice--)
        {
            Phone.key(Phone.SOFT_RIGHT);
            assertEquals(2, GameCanvas.mode);
            press(DOWN, FIRE);
            backOnTheIsland(0);
            start(1);
            Phone.waitFor(() -> GameCanvas.sudokuGame.state != 0, "the sudoku's first menu");
            assertEquals("the stored board is offered", 1, GameCanvas.sudokuGame.state);
            if (choice == 1)
                press(DOWN);
            press(FIRE);
            // A new board opens the level menu (2); the stored one resumes play (3).
            assertEquals("a new board, or the stored one", 3 - choice, GameCanvas.sudokuGame.state);
        }
        assertArrayEquals(stored, board(GameCanvas.sudokuGame));
        assertEquals(1, value(GameCanvas.sudokuGame, "level"));
        assertEquals(total, value(GameCanvas.sudokuGame, "conflictTotal"));
        assertEquals(empty - 1, value(GameCanvas.sudokuGame, "emptyCount"));
    }

    private static int[][] board(SudokuScreen sudoku)
    {
        // Copies each row so later moves do not change the snapshot.
        return IntStream.range(0, 9).mapToObj(r -> ((int[][]) read(sudoku, "grid"))[r].clone()).toArray(int[][]::new);
    }

    /** The first cell of a row that is a clue (sign -1) or empty (0), else -1. */
    private static int find(int[] row, int sign)
    {
        return IntStream.range(0, 9).filter(c -> Integer.signum(row[c]) == sign).findFirst().orElse(-1);
    }

    /** The column of the i-th cell going along the rows, left to right, then right to left. */
    private static int snake(int i)
    {
        // i = 10 is row 1, which runs right to left, so its column is 8 - 1 = 7.
        return i / 9 % 2 == 0 ? i % 9 : 8 - i % 9;
    }

    private static int[][] solve(int[][] board)
    {
        // Math.abs turns clues positive so the solver sees the puzzle's digits.
        int[][] g = IntStream.range(0, 9).mapToObj(r -> IntStream.of(board[r]).map(Math::abs).toArray()).toArray(int[][]::new);
        assertTrue("the puzzle has a solution", fill(g, 0));
        return g;
    }

    private static boolean fill(int[][] g, int i)
    {
        int r = i / 9, c = i % 9;
        // Cells already filled are skipped; index 81 means every cell is filled.
        if (i == 81 || g[r][c] != 0)
            return i == 81 || fill(g, i + 1);
        for (g[r][c] = 1; g[r][c] <= 9; g[r][c]++)
        {
            boolean free = true;
            for (int k = 0; k < 9; k++)
                free &= (k == c || g[r][k] != g[r][c]) && (k == r || g[k][c] != g[r][c])
                    && (r / 3 * 3 + k / 3 == r && c / 3 * 3 + k % 3 == c || g[r / 3 * 3 + k / 3][c / 3 * 3 + k % 3] != g[r][c]);
            if (free && fill(g, i + 1))
                return true;
        }
        // Reset to 0 on failure so the callers' later tries see the cell empty again.
        g[r][c] = 0;
        return false;
    }

    @Test
    public void shellRoundsAreWonAndLostAndTheGameIsLeftThroughItsMenu()
    {
        play(3);
        ShellGameScreen shell = GameCanvas.shellGame;
        Phone.frames(1);
        LinkedSprite[] shells = (LinkedSprite[]) read(shell, "shells");
        for (int i = 0; i < 3; i++)
            assertEquals("the shell over the pearl is raised", i == value(shell, "pearlShell") ? 21428 : 25714, shells[i].posY);
        press(FIRE);
        Phone.waitFor(() -> shell.state == 3, "the shuffle to end");
        // Two LEFT and three RIGHT end on shell 2, so the arrow stops at both ends.
        press(LEFT, LEFT, RIGHT, RIGHT, RIGHT);
        assertEquals("the arrow stops at the ends", 2, value(shell, "selectedShell"));
        // Moves from shell 2 to pearlShell, 2 - pearlShell presses.
        for (int i = value(shell, "pearlShell"); i < 2; i++)
            press(LEFT);
        press(FIRE);
        Phone.waitFor(() -> shell.state == 6, "the shell to lift");
        // The win pays 5; fire returns to state 0.
        assertEquals(5, GameCanvas.money);
        press(FIRE);
        assertEquals(0, shell.state);

        // A tap at the middle of the 208 x 208 screen starts a new round.
        TropixMIDlet.canvas.pointerPressed(104, 104);
        Phone.waitFor(() -> shell.state == 3, "the second shuffle to end");
        int wrong = (value(shell, "pearlShell") + 1) % 3;
        // Assumes the arrow starts at the middle shell: wrong 2 needs one RIGHT, wrong 0 one LEFT,
        // wrong 1 none.
        for (int i = 1; i != wrong; i += wrong - 1)
            press(wrong > 1 ? RIGHT : LEFT);
        TropixMIDlet.canvas.pointerPressed(104, 104);
        Phone.waitFor(() -> shell.state == 6, "the shells to lift");
        // 5 won, then 10 lost, leaves -5.
        assertEquals("the second round's 10 is lost", -5, GameCanvas.money);

        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.mode);
        press(DOWN, FIRE);
        backOnTheIsland(-5);
    }

    @Test
    public void aTapDuringTheShuffleIsNoPick()
    {
        play(3);
        ShellGameScreen shell = GameCanvas.shellGame;
        press(FIRE);
        Phone.waitFor(() -> shell.state == 2, "the shuffle");
        // This tap falls in state 2, while the shells move.
        TropixMIDlet.canvas.pointerPressed(104, 104);
        Phone.waitFor(() -> shell.state != 2, "the shuffle to end");
        Phone.frames(3);
        assertEquals("the pick waits for the player", 3, shell.state);
    }

    /** Reads a private field: of the class when owner is one, else of the object. */
    private static Object read(Object owner, String name)
    {
        try
        {
            // A Class as owner means a static field of that class, read with a null object.
            Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private static int value(Object owner, String name)
    {
        // Unboxes, so the field must be an int.
        return (Integer) read(owner, name);
    }

    /** Presses keys (UP..FIRE, or '0'..'9'), one a frame, and waits for the frame that takes the last to end. */
    private static void press(int... keys)
    {
        send(keys);
        Phone.frames(1);
    }

    /** Presses keys, and returns once a frame has taken the last, so that a next press falls in the next frame. */
    private static void send(int... keys)
    {
        for (int key : keys)
            send(key);
    }

    private static void send(int key)
    {
        // Digit keys are sent as their own key codes; UP to FIRE map, through key - UP, to the
        // Canvas action's key code.
        int code = key >= '0' ? key : TropixMIDlet.canvas.getKeyCode(new int[] {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE}[key - UP]);
        boolean[] arrived = (boolean[]) read(GameCanvas.class, "arrived");
        TropixMIDlet.canvas.keyPressed(code);
        // Polls every 2 ms, holding the array's lock, until the flag at the key's index reads
        // false: digits use 0 to 9, UP to FIRE use 12 to 16.
        for (boolean waiting = true; waiting; LockSupport.parkNanos(2000000))
            synchronized (arrived)
            {
                waiting = arrived[key >= '0' ? key - '0' : key];
            }
        TropixMIDlet.canvas.keyReleased(code);
    }

    /** From the island: the play screen, the slot (0..4), the game, and CONTINUE on the game's first menu. */
    private static void play(int slot)
    {
        Phone.open(GameCanvas.playScreen);
        start(slot);
    }

    private static void start(int slot)
    {
        // Each '6' moves the play menu one slot on.
        for (int i = 0; i < slot; i++)
            press('6');
        press(FIRE);
        Phone.waitFor(() -> GameCanvas.mode == 2, "the game's menu");
        // Fire on the game's first menu picks CONTINUE, and the game runs in mode 1.
        press(FIRE);
        assertEquals(1, GameCanvas.mode);
    }

    private static void backOnTheIsland(int money)
    {
        Phone.waitFor(() -> GameCanvas.mode == 0, "the island");
        assertEquals(GameCanvas.playScreen, GameCanvas.menu.state);
        assertEquals(money, GameCanvas.money);
    }
}
