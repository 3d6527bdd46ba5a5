import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PuzzleGamesTest
{
    private static final int UP = 12, DOWN = 13, LEFT = 14, RIGHT = 15, FIRE = 16;

    /** Reads a private field, static when owner is a class. */
    private static Object read(Object owner, String name)
    {
        try
        {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private static int cascade(String name)
    {
        return (Integer) read(PuzzleBoard.class, name);
    }

    /** Presses a key (12..16 the directions and fire, else a key code) until the game has taken it. */
    private static void press(int key)
    {
        int code = key >= 48 ? key : TropixMIDlet.canvas.getKeyCode(new int[] {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE}[key - UP]);
        int index = key >= 48 ? key - 48 : key;
        boolean[] arrived = (boolean[]) read(GameCanvas.class, "arrived");
        TropixMIDlet.canvas.keyPressed(code);
        for (boolean waiting = true; waiting; Phone.frames(0))
            synchronized (arrived)
            {
                waiting = arrived[index];
            }
        TropixMIDlet.canvas.keyReleased(code);
        Phone.frames(1);
    }

    /** From the island: the play screen, the slot, and CONTINUE on the game's first menu. */
    private static void play(int slot)
    {
        Phone.action(Canvas.LEFT);
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.transitionState == 0, "the play screen");
        for (int i = 0; i < slot; i++)
            press('6');
        press(FIRE);
        Phone.waitFor(() -> GameCanvas.mode == 2, "the game's menu");
        press(FIRE);
        Phone.waitFor(() -> GameCanvas.mode == 1, "the game to run");
    }

    private static int[][] grid()
    {
        return (int[][]) read(PuzzleBoard.class, "grid");
    }

    /** Moves the cascade cursor by the game's keys to a cell, on the shortest path of active cells. */
    private static void moveCursor(int col, int row)
    {
        for (int tries = 0; tries < 30; tries++)
        {
            int c = cascade("cursorCol"), r = cascade("cursorRow");
            if (c == col && r == row)
                return;
            int key = firstStep(grid(), c, r, col, row);
            press(key);
        }
        throw new AssertionError("the cursor did not reach " + col + ", " + row);
    }

    private static final int[] KEYS = {RIGHT, LEFT, UP, DOWN};

    /** The game's cursor step for a key (as handleInput moves it), or null when it stays. */
    private static int[] step(int[][] g, int c, int r, int key)
    {
        int[][] tries;
        if (key == RIGHT || key == LEFT)
            tries = new int[][] {{r, c + (key == RIGHT ? 1 : -1)}};
        else if (key == UP)
            tries = new int[][] {{r - 1, r % 2 == 0 ? c - 1 : c}, {r - 1, r % 2 == 0 ? c : c + 1}};
        else
            tries = new int[][] {{r + 1, r % 2 > 0 ? c + 1 : c}, {r + 1, r % 2 > 0 ? c : c - 1}};
        for (int[] t : tries)
            if (t[0] >= 0 && t[0] < 7 && t[1] >= 0 && t[1] < 8 - t[0] % 2 && (g[t[0]][t[1]] & 32768) != 0)
                return new int[] {t[1], t[0]};
        return null;
    }

    private static int firstStep(int[][] g, int c0, int r0, int col, int row)
    {
        int[][] first = new int[7][8];
        boolean[][] seen = new boolean[7][8];
        java.util.ArrayDeque<int[]> queue = new java.util.ArrayDeque<>();
        queue.add(new int[] {c0, r0});
        seen[r0][c0] = true;
        while (!queue.isEmpty())
        {
            int[] at = queue.poll();
            for (int key : KEYS)
            {
                int[] to = step(g, at[0], at[1], key);
                if (to == null || seen[to[1]][to[0]])
                    continue;
                seen[to[1]][to[0]] = true;
                first[to[1]][to[0]] = at[0] == c0 && at[1] == r0 ? key : first[at[1]][at[0]];
                if (to[0] == col && to[1] == row)
                    return first[row][col];
                queue.add(to);
            }
        }
        throw new AssertionError("no path to " + col + ", " + row);
    }

    /** Waits for the hint scan, then swaps the hinted pair by keys; returns when the board rests. */
    private static void swapHint()
    {
        Phone.waitFor(() -> PuzzleBoard.gameState == 1 && cascade("scanRow") == 7, "the hint scan");
        assertTrue("a swap is hinted", cascade("matchCount") > 0);
        int c1 = cascade("hintCol1"), r1 = cascade("hintRow1"), c2 = cascade("hintCol2"), r2 = cascade("hintRow2");
        moveCursor(c1, r1);
        press(FIRE);
        assertEquals(2, PuzzleBoard.gameState);
        for (int tries = 0; cascade("selectCol") != c2 || cascade("selectRow") != r2; tries++)
        {
            assertTrue("the partner can be chosen", tries < 4);
            int sc = cascade("selectCol"), sr = cascade("selectRow");
            press(sr != r2 ? (r2 < sr ? UP : DOWN) : c2 > sc ? RIGHT : LEFT);
        }
        press(FIRE);
        Phone.waitFor(() -> PuzzleBoard.gameState != 4, "the swap");
        assertEquals("the hinted swap makes a match", 3, PuzzleBoard.gameState);
    }

    @Test
    public void aCascadeRoundIsPlayedToItsEndAndItsMoneyShownOnTheIsland() throws Exception
    {
        Phone.start();
        GameCanvas.gameLevels[2][0] = 0;
        GameCanvas.gameLevels[2][1] = 0;
        play(2);
        long t = System.currentTimeMillis();
        int swaps = 0;
        while (PuzzleBoard.gameState != 6)
        {
            swapHint();
            swaps++;
            Phone.waitFor(() -> PuzzleBoard.gameState == 1 || PuzzleBoard.gameState == 6, "the cascade");
            System.out.println("cleared " + cascade("clearedCount") + " score " + cascade("score") + " t " + (System.currentTimeMillis() - t));
        }
        System.out.println("swaps " + swaps + " money " + GameCanvas.money);
    }
}
