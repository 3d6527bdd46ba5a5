/*
 * Runs a sudoku mini-game as a state machine held in the public field state. State 0 tries to
 * restore a save, 1 offers continue or new game, 2 picks one of three levels, 3 moves a cursor, 4
 * waits for a digit and 5 shows the reward. The host calls update each frame to draw and read
 * keys, paint to redraw only, back to leave, and release to save an unfinished board and drop its
 * arrays. New puzzles are read from a packed resource, shuffled in a way that keeps them valid,
 * and stored in grid with clues negative. Placed digits update conflict counts until a full board
 * with none pays out.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SudokuScreen {

    /**
     * Scratch buffer used by generatePuzzle for 41 packed puzzle bytes and by saveGame and
     * restoreGame for the 82-byte record; each of them sets it back to null when done.
     */
    private byte[] packedCells;
    /**
     * Board values: negative for a given clue (its digit is the absolute value), 0 for empty, 1 to
     * 9 for a digit the player entered. Conflict checks and digit drawing use Math.abs, so the
     * sign only marks which cells are fixed.
     */
    private int[][] grid;
    /**
     * Source puzzle as decoded from the resource, before row, column and digit shuffling; set to
     * null once grid has been built from it.
     */
    private int[][] givens;
    /**
     * Relabelling table indexed by source digit. Entry 0 stays 0 so empty cells stay empty, and
     * entries 1 to 9 hold a permutation of -1 to -9, which makes every copied clue negative.
     */
    private int[] digitMap;
    /**
     * For each destination row, the source row it copies from. It is a permutation of 0 to 8 that
     * keeps each band of three rows together, as colOrder does for columns, so the shuffled grid
     * stays a valid sudoku.
     */
    private int[] rowOrder;
    private int[] colOrder;
    /**
     * Digit read in state 4 for the current frame, -1 when no digit key was pressed; placeDigit
     * acts only on 0 to 9, where 0 clears the cell.
     */
    private int inputDigit;
    private int cursorCol;
    private int cursorRow;
    /**
     * Difficulty 0 to 2. It picks the block of seven puzzles, the reward and the cursor row in the
     * level menu, and it is kept in the last byte of the save record.
     */
    private int level;
    /**
     * Continue menu row: 0 resumes the restored board, 1 goes to level choice.
     */
    private int menuIndex;
    /**
     * Per cell, how many other cells in its row, column or box hold the same absolute digit;
     * drawBoard tints entered cells whose count is positive.
     */
    private int[][] conflicts;
    /**
     * Number of conflicting cell pairs on the board, each pair counted once; kept by markConflicts
     * and unmarkConflicts, and a win needs it to be 0.
     */
    private int conflictTotal;
    /**
     * Empty cells left; placeDigit detects a full board when its decrement reaches 0.
     */
    private int emptyCount;
    private FrameSet boardSprites;
    /**
     * Screen state: 0 restore attempt, 1 continue menu, 2 level menu, 3 cursor moving, 4 waiting
     * for a digit, 5 win screen.
     */
    public int state;
    private GameCanvas canvas;
    private Image digitImage;

    public SudokuScreen(GameCanvas canvas) {
        this.canvas = canvas;
        digitImage = GameCanvas.loadImage("/dm.png");
        boardSprites = new FrameSet("Bamboo", 4, true, this.canvas);
        menuIndex = 0;
        level = 0;
        this.canvas.setState(2);
        GameCanvas.playSound(GameCanvas.SOUND_START);
        // Starting at 0 makes the first update call restoreGame and then choose between the
        // continue menu and level choice.
        state = 0;
    }

    public final void release() {
        // Only states 3 and 4 hold a board in play, so only a game left mid-play is saved; menus
        // and the win screen, whose record was already erased, save nothing.
        switch (state) {
            case 3:
            case 4:
                saveGame(false);
                break;
        }
        // Every array and image reference is dropped, so the screen cannot draw again after this;
        // freeMemory runs once they are gone.
        packedCells = null;
        digitMap = null;
        rowOrder = null;
        colOrder = null;
        givens = null;
        grid = null;
        conflicts = null;
        boardSprites = null;
        digitImage = null;
        GameCanvas.freeMemory();
    }

    // Restores a saved game; returns false when none is stored.
    private boolean restoreGame() {
        // Counters and arrays are reset first so conflicts can be rebuilt from nothing while the
        // cells are copied back.
        conflictTotal = 0;
        emptyCount = 0;
        conflicts = new int[9][9];
        grid = new int[9][9];
        packedCells = GameCanvas.loadSavedBytes();
        if (packedCells == null) {
            return false;
        }
        // Byte 81 holds the level, or -1 after a win erased the game; a missing record or that
        // marker both return false, which sends the player to level choice.
        if (packedCells[81] == -1) {
            return false;
        }
        // Cells are copied from 8,8 back toward 0,0 and each nonzero cell is marked as it arrives.
        // Cells not yet copied are still 0 and match no digit, so each conflicting pair is counted
        // once, when its second cell is copied. Example: 4s at row 0, columns 7 and 2 add one to
        // conflictTotal when column 2 is read.
        int row = 9;
        while (--row >= 0) {
            int col = 9;
            while (--col >= 0) {
                if ((grid[row][col] = packedCells[row * 9 + col]) != 0) {
                    markConflicts(col, row);
                }
            }
        }
        level = packedCells[81];
        packedCells = null;
        // emptyCount is not part of the record, so it is counted again from the restored grid.
        countEmpty();
        return true;
    }

    private void saveGame(boolean erase) {
        // Record layout: 81 cell bytes in row-major order at row*9+col, keeping the sign of clues,
        // then the level in byte 81. An erase writes only the -1 marker and leaves the cell bytes
        // 0.
        packedCells = new byte[82];
        if (erase) {
            packedCells[81] = -1;
        } else {
            int row = 9;
            while (--row >= 0) {
                int col = 9;
                while (--col >= 0) {
                    packedCells[row * 9 + col] = (byte) grid[row][col];
                }
            }
            packedCells[81] = (byte) level;
        }
        GameCanvas.saveBytes(packedCells);
        packedCells = null;
    }

    /**
     * Builds grid from puzzle number index of the "sandokus" resource, where each puzzle takes 41
     * bytes, so puzzle n starts at byte 41*n. update passes level*7 plus 0 to 6, so each level
     * draws from its own block of seven puzzles.
     */
    private void generatePuzzle(int index) {
        conflicts = new int[9][9];
        grid = new int[9][9];
        packedCells = new byte[41];
        givens = new int[9][9];
        digitMap = new int[10];
        rowOrder = new int[9];
        colOrder = new int[9];
        InputStream puzzles = getClass().getResourceAsStream("sandokus");
        try {
            puzzles.skip(41 * index);
            for (int idx = 0; idx < 41; idx++) {
                packedCells[idx] = (byte) puzzles.read();
            }
        } catch (IOException e) {
        } finally {
            try {
                puzzles.close();
            } catch (IOException e) {
            }
        }
        int row = 0;
        int col = 0;
        // Bytes 0 to 39 each hold two cells, high nibble first, filled in row-major order; 40
        // bytes cover 80 cells and byte 40 holds the last cell, 8,8, whole. Example: byte 0x35 at
        // j = 0 gives cell 0,0 the value 3 and cell 0,1 the value 5.
        for (int j = 0; j < 40; j++) {
            byte cur = packedCells[j];
            int lowDigit = cur & 0xf;
            // Masking after the shift removes sign extension: the byte -110 (0x92) shifts to -7,
            // and -7 & 0xf gives 9.
            givens[row][col] = cur >> 4 & 0xf;
            if (++col > 8) {
                col = 0;
                row++;
            }
            givens[row][col] = lowDigit;
            if (++col > 8) {
                col = 0;
                row++;
            }
        }
        givens[8][8] = packedCells[40];
        packedCells = null;
        // Seeding from the clock gives each new game different shuffles of the same stored puzzle.
        GameCanvas.random.setSeed(System.currentTimeMillis());
        // Band order: the first band is 0 to 2, and the second is the first plus 1 or 2 mod 3, so
        // it always differs. The third is 3 minus their sum, the one left over, since 0+1+2 = 3.
        // Example: 2, then (2+1+1)%3 = 1, then 3-3 = 0.
        colOrder[0] = Math.abs(GameCanvas.random.nextInt() % 3);
        rowOrder[0] = Math.abs(GameCanvas.random.nextInt() % 3);
        colOrder[3] = (colOrder[0] + 1 + Math.abs(GameCanvas.random.nextInt() % 2)) % 3;
        rowOrder[3] = (rowOrder[0] + 1 + Math.abs(GameCanvas.random.nextInt() % 2)) % 3;
        colOrder[6] = 3 - (colOrder[0] + colOrder[3]);
        rowOrder[6] = 3 - (rowOrder[0] + rowOrder[3]);
        // Slots 0, 3 and 6 hold the band order chosen above. Each one is read into colBand or
        // rowBand before it is overwritten, then spread over three slots as band*3 plus a
        // within-band order. For example, band 1 with order 2,0,1 gives rows 5,3,4.
        for (int band = 0; band < 3; band++) {
            int colBand = colOrder[band * 3];
            colOrder[band * 3] = Math.abs(GameCanvas.random.nextInt() % 3);
            colOrder[band * 3 + 1] = (colOrder[band * 3] + 1 + Math.abs(GameCanvas.random.nextInt() % 2)) % 3;
            colOrder[band * 3 + 2] = 3 - (colOrder[band * 3 + 1] + colOrder[band * 3]);
            colOrder[band * 3] += colBand * 3;
            colOrder[band * 3 + 1] += colBand * 3;
            colOrder[band * 3 + 2] += colBand * 3;
            int rowBand = rowOrder[band * 3];
            rowOrder[band * 3] = Math.abs(GameCanvas.random.nextInt() % 3);
            rowOrder[band * 3 + 1] = (rowOrder[band * 3] + 1 + Math.abs(GameCanvas.random.nextInt() % 2)) % 3;
            rowOrder[band * 3 + 2] = 3 - (rowOrder[band * 3 + 1] + rowOrder[band * 3]);
            rowOrder[band * 3] += rowBand * 3;
            rowOrder[band * 3 + 1] += rowBand * 3;
            rowOrder[band * 3 + 2] += rowBand * 3;
        }
        // Entry d starts as -d, so 0 maps to 0 and every clue digit turns negative before the
        // swaps mix the mapping.
        int d = 10;
        while (--d >= 0) {
            digitMap[d] = -d;
        }
        // Twenty random swaps among indices 1 to 9 permute the negated digits. Index 0 is never
        // touched, and a draw with x equal to y leaves the table unchanged.
        int swap = 20;
        while (--swap >= 0) {
            int x = Math.abs(GameCanvas.random.nextInt() % 9) + 1;
            int y = Math.abs(GameCanvas.random.nextInt() % 9) + 1;
            int tmp = digitMap[x];
            digitMap[x] = digitMap[y];
            digitMap[y] = tmp;
        }
        int r = 9;
        while (--r >= 0) {
            int c = 9;
            while (--c >= 0) {
                // The destination cell r,c takes the source cell at the shuffled row and column,
                // with its digit relabelled.
                grid[r][c] = digitMap[givens[rowOrder[r]][colOrder[c]]];
            }
        }
        // Only grid survives; conflicts stays all zero here, and the caller resets conflictTotal
        // and counts emptyCount.
        digitMap = null;
        colOrder = null;
        rowOrder = null;
        givens = null;
    }

    /**
     * Redraws the current state without reading keys, using the same drawing as the matching
     * branches of update, so a layout change must be made in both; state 0 draws only the
     * background scene.
     */
    public final void paint() {
        GameCanvas.menu.drawScene(false, 2);
        switch (state) {
            case 1:
                canvas.drawPanel(canvas.offsetX + 26, canvas.centerY - 2 * GameCanvas.lineHeight, 156, GameCanvas.lineHeight * 2, canvas.centerX);
                canvas.drawText(GameCanvas.texts[14], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[14], 1) / 2, canvas.centerY - 2 * GameCanvas.lineHeight, 1);
                canvas.drawText(GameCanvas.texts[42], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[42], 1) / 2, canvas.centerY - GameCanvas.lineHeight, 1);
                // The cursor sits menuIndex-2 lines from centre: index 0 lines up with texts[14]
                // at centerY-2*lineHeight, and index 1 with texts[42].
                canvas.drawImage(GameCanvas.cursorImage, canvas.offsetX + 26, canvas.centerY + (menuIndex - 2) * GameCanvas.lineHeight + 2, 20);
                break;
            case 2:
                canvas.drawPanel(canvas.offsetX + 41, canvas.centerY - 2 * GameCanvas.lineHeight, 124, GameCanvas.lineHeight * 3, canvas.centerX);
                canvas.drawText(GameCanvas.texts[27], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[27], 1) / 2, canvas.centerY - 2 * GameCanvas.lineHeight, 1);
                canvas.drawText(GameCanvas.texts[28], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[28], 1) / 2, canvas.centerY - GameCanvas.lineHeight, 1);
                canvas.drawText(GameCanvas.texts[29], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[29], 1) / 2, canvas.centerY, 1);
                canvas.drawImage(GameCanvas.cursorImage, canvas.offsetX + 41, canvas.centerY + (level - 2) * GameCanvas.lineHeight + 2, 20);
                break;
            case 3:
            case 4:
                drawStatus();
                drawBoard();
                break;
            case 5:
                drawBoard();
                canvas.drawPanel(canvas.offsetX + 29, canvas.centerY - 3 * GameCanvas.lineHeight, 148, GameCanvas.lineHeight * 4, canvas.centerX);
                canvas.drawText(GameCanvas.texts[36], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[36], 1) / 2, canvas.centerY - 3 * GameCanvas.lineHeight, 1);
                if (GameCanvas.language == 0) {
                    canvas.drawText("YOU'VE WON", canvas.centerX - GameCanvas.textWidth("YOU'VE WON", 1) / 2, canvas.centerY - 2 * GameCanvas.lineHeight, 1);
                }
                // The reward shown per level matches the amount placeDigit adds to money.
                switch (level) {
                    case 0:
                        canvas.drawText("800", canvas.centerX - GameCanvas.textWidth("800", 1) / 2, canvas.centerY - GameCanvas.lineHeight, 1);
                        break;
                    case 1:
                        canvas.drawText("1200", canvas.centerX - GameCanvas.textWidth("1200", 1) / 2, canvas.centerY - GameCanvas.lineHeight, 1);
                        break;
                    case 2:
                        canvas.drawText("2400", canvas.centerX - GameCanvas.textWidth("2400", 1) / 2, canvas.centerY - GameCanvas.lineHeight, 1);
                        break;
                }
                canvas.drawText(GameCanvas.texts[1], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[1], 1) / 2, canvas.centerY, 1);
                break;
        }
    }

    /**
     * Called every frame: draws the current state, then acts on keys; it returns false on every
     * path.
     */
    public final boolean update() {
        GameCanvas.menu.drawScene(false, 2);
        switch (state) {
            case 0:
                if (restoreGame()) {
                    state = 1;
                } else {
                    state = 2;
                }
                // clearInput after a state switch keeps the key that caused it from being read
                // again by the next state.
                GameCanvas.clearInput();
                break;
            case 1:
                canvas.drawPanel(canvas.offsetX + 26, canvas.centerY - 2 * GameCanvas.lineHeight, 156, GameCanvas.lineHeight * 2, canvas.centerX);
                canvas.drawText(GameCanvas.texts[14], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[14], 1) / 2, canvas.centerY - 2 * GameCanvas.lineHeight, 1);
                canvas.drawText(GameCanvas.texts[42], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[42], 1) / 2, canvas.centerY - GameCanvas.lineHeight, 1);
                canvas.drawImage(GameCanvas.cursorImage, canvas.offsetX + 26, canvas.centerY + (menuIndex - 2) * GameCanvas.lineHeight + 2, 20);
                if (GameCanvas.isPressed(13) || GameCanvas.isPressed(8) || GameCanvas.isPressed(12) || GameCanvas.isPressed(2)) {
                    // With two entries, XOR with 1 flips between 0 and 1 for either direction key.
                    menuIndex ^= 1;
                } else if (GameCanvas.isPressed(16) || GameCanvas.isPressed(5)) {
                    GameCanvas.clearInput();
                    // 0 resumes the restored board in state 3; 1 goes to level choice, where a new
                    // puzzle replaces the board.
                    switch (menuIndex) {
                        case 0:
                            state = 3;
                            return false;
                        case 1:
                            state = 2;
                            return false;
                    }
                }
                break;
            case 2:
                canvas.drawPanel(canvas.offsetX + 41, canvas.centerY - 2 * GameCanvas.lineHeight, 124, GameCanvas.lineHeight * 3, canvas.centerX);
                canvas.drawText(GameCanvas.texts[27], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[27], 1) / 2, canvas.centerY - 2 * GameCanvas.lineHeight, 1);
                canvas.drawText(GameCanvas.texts[28], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[28], 1) / 2, canvas.centerY - GameCanvas.lineHeight, 1);
                canvas.drawText(GameCanvas.texts[29], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[29], 1) / 2, canvas.centerY, 1);
                canvas.drawImage(GameCanvas.cursorImage, canvas.offsetX + 41, canvas.centerY + (level - 2) * GameCanvas.lineHeight + 2, 20);
                if (GameCanvas.isPressed(12) || GameCanvas.isPressed(2)) {
                    // Going up from level 0 wraps to 2, and the next branch wraps 2 down to 0 by
                    // modulo.
                    if (--level < 0) {
                        level = 2;
                    }
                } else if (GameCanvas.isPressed(13) || GameCanvas.isPressed(8)) {
                    level++;
                    level %= 3;
                } else if (GameCanvas.isPressed(16) || GameCanvas.isPressed(5)) {
                    // The counters are reset here because generatePuzzle leaves them alone, and
                    // conflictTotal may still hold the value of a restored board.
                    generatePuzzle(level * 7 + Math.abs(GameCanvas.random.nextInt() % 7));
                    conflictTotal = 0;
                    emptyCount = 0;
                    countEmpty();
                    state = 3;
                    GameCanvas.clearInput();
                }
                break;
            case 3:
            case 4:
                drawStatus();
                drawBoard();
                handleInput();
                break;
            case 5:
                drawBoard();
                canvas.drawPanel(canvas.offsetX + 29, canvas.centerY - 3 * GameCanvas.lineHeight, 148, GameCanvas.lineHeight * 4, canvas.centerX);
                canvas.drawText(GameCanvas.texts[36], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[36], 1) / 2, canvas.centerY - 3 * GameCanvas.lineHeight, 1);
                if (GameCanvas.language == 0) {
                    canvas.drawText("YOU'VE WON", canvas.centerX - GameCanvas.textWidth("YOU'VE WON", 1) / 2, canvas.centerY - 2 * GameCanvas.lineHeight, 1);
                }
                switch (level) {
                    case 0:
                        canvas.drawText("800", canvas.centerX - GameCanvas.textWidth("800", 1) / 2, canvas.centerY - GameCanvas.lineHeight, 1);
                        break;
                    case 1:
                        canvas.drawText("1200", canvas.centerX - GameCanvas.textWidth("1200", 1) / 2, canvas.centerY - GameCanvas.lineHeight, 1);
                        break;
                    case 2:
                        canvas.drawText("2400", canvas.centerX - GameCanvas.textWidth("2400", 1) / 2, canvas.centerY - GameCanvas.lineHeight, 1);
                        break;
                }
                canvas.drawText(GameCanvas.texts[1], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[1], 1) / 2, canvas.centerY, 1);
                // Leaving the win screen releases the board and clears GameCanvas.sudokuGame.
                if (GameCanvas.isPressed(5) || GameCanvas.isPressed(16)) {
                    // The sound started in placeDigit is stopped before the board is released.
                    GameCanvas.stopSound();
                    release();
                    GameCanvas.sudokuGame = null;
                    GameCanvas.clearInput();
                }
                break;
        }
        return false;
    }

    /**
     * The win screen ignores back, so the player has to confirm it through update, which releases
     * the game. Every other state, state 0 included, calls canvas.setState(2); saving an
     * unfinished board happens in release, not here.
     */
    public final void back() {
        switch (state) {
            case 5:
                break;
            default:
            case 1:
            case 2:
            case 3:
            case 4:
                canvas.setState(2);
                break;
        }
    }

    private void drawStatus() {
        // A panel above the bottom bar shows texts[37] while the cursor moves and texts[38] while
        // a digit is awaited.
        canvas.drawPanel(canvas.offsetX + 36, canvas.bottomY - GameCanvas.bottomBarHeight - 18 - 5, 135, 0, 36);
        switch (state) {
            case 3:
                canvas.drawText(GameCanvas.texts[37], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[37], 1) / 2, canvas.bottomY - GameCanvas.bottomBarHeight - 18 - 5 - GameCanvas.lineHeight / 2, 1);
                return;
            case 4:
                canvas.drawText(GameCanvas.texts[38], canvas.centerX - GameCanvas.textWidth(GameCanvas.texts[38], 1) / 2, canvas.bottomY - GameCanvas.bottomBarHeight - 18 - 5 - GameCanvas.lineHeight / 2, 1);
                break;
        }
    }

    private void countEmpty() {
        emptyCount = 0;
        int row = 9;
        while (--row >= 0) {
            int col = 9;
            while (--col >= 0) {
                if (grid[row][col] == 0) {
                    emptyCount++;
                }
            }
        }
    }

    /**
     * Needs grid[row][col] to hold a nonzero digit. Count starts at -2 because the cell matches
     * itself once in the row scan and once in the column scan. The box scan skips the cell's own
     * row and column, already covered, so count ends as the number of other matching cells. Each
     * of those gets one added, and this cell's entry is overwritten with count, which also drops
     * its two self increments. Example: a 7 with one other 7 in its row and one in its box gives
     * count 2.
     */
    private int markConflicts(int col, int row) {
        int[][] grid = this.grid;
        int[][] conflicts = this.conflicts;
        int count = -2;
        int abs = Math.abs(grid[row][col]);
        int k = 9;
        while (--k >= 0) {
            if (Math.abs(grid[row][k]) == abs) {
                count++;
                conflicts[row][k]++;
            }
            if (Math.abs(grid[k][col]) == abs) {
                count++;
                conflicts[k][col]++;
            }
        }
        int boxLeft = col / 3 * 3;
        int boxTop;
        int boxRow = (boxTop = row / 3 * 3) + 3;
        while (--boxRow >= boxTop) {
            int boxCol = boxLeft + 3;
            while (--boxCol >= boxLeft) {
                if (boxCol != col && boxRow != row && Math.abs(grid[boxRow][boxCol]) == abs) {
                    count++;
                    conflicts[boxRow][boxCol]++;
                }
            }
        }
        conflicts[row][col] = count;
        conflictTotal += count;
        return count;
    }

    /**
     * Mirror of markConflicts, called while grid still holds the old digit, before it is
     * overwritten. It takes one from each matching cell, zeroes this cell and subtracts the same
     * pair count, so conflictTotal keeps counting pairs.
     */
    private int unmarkConflicts(int col, int row) {
        int[][] grid = this.grid;
        int[][] conflicts = this.conflicts;
        int count = -2;
        int abs = Math.abs(grid[row][col]);
        int k = 9;
        while (--k >= 0) {
            if (Math.abs(grid[row][k]) == abs) {
                count++;
                conflicts[row][k]--;
            }
            if (Math.abs(grid[k][col]) == abs) {
                count++;
                conflicts[k][col]--;
            }
        }
        int boxLeft = col / 3 * 3;
        int boxTop;
        for (int boxRow = boxTop = row / 3 * 3; boxRow < boxTop + 3; boxRow++) {
            for (int boxCol = boxLeft; boxCol < boxLeft + 3; boxCol++) {
                if (boxCol != col && boxRow != row && Math.abs(grid[boxRow][boxCol]) == abs) {
                    count++;
                    conflicts[boxRow][boxCol]--;
                }
            }
        }
        conflicts[row][col] = 0;
        conflictTotal -= count;
        return count;
    }

    private void handleInput() {
        switch (state) {
            case 3:
                // Movement wraps on both axes: up from row 0 goes to row 8, and down from row 8
                // returns to 0 by modulo; columns work the same way.
                if (GameCanvas.isPressed(2) || GameCanvas.isPressed(12)) {
                    if (--cursorRow < 0) {
                        cursorRow += 9;
                    }
                } else if (GameCanvas.isPressed(8) || GameCanvas.isPressed(13)) {
                    cursorRow++;
                    cursorRow %= 9;
                } else if (GameCanvas.isPressed(4) || GameCanvas.isPressed(14)) {
                    if (--cursorCol < 0) {
                        cursorCol += 9;
                    }
                } else if (GameCanvas.isPressed(6) || GameCanvas.isPressed(15)) {
                    cursorCol++;
                    cursorCol %= 9;
                } else if ((GameCanvas.isPressed(5) || GameCanvas.isPressed(16)) && grid[cursorRow][cursorCol] >= 0) {
                    GameCanvas.clearInput();
                    state = 4;
                }
                break;
            case 4:
                // Reset every frame so placeDigit ignores frames where no digit key was pressed.
                inputDigit = -1;
                // These keys leave digit entry without changing the cell.
                if (GameCanvas.isPressed(16) || GameCanvas.isPressed(10) || GameCanvas.isPressed(11)) {
                    GameCanvas.clearInput();
                    state = 3;
                } else {
                    if (GameCanvas.isPressed(1)) {
                        inputDigit = 1;
                    } else if (GameCanvas.isPressed(2)) {
                        inputDigit = 2;
                    } else if (GameCanvas.isPressed(3)) {
                        inputDigit = 3;
                    } else if (GameCanvas.isPressed(4)) {
                        inputDigit = 4;
                    } else if (GameCanvas.isPressed(5)) {
                        inputDigit = 5;
                    } else if (GameCanvas.isPressed(6)) {
                        inputDigit = 6;
                    } else if (GameCanvas.isPressed(7)) {
                        inputDigit = 7;
                    } else if (GameCanvas.isPressed(8)) {
                        inputDigit = 8;
                    } else if (GameCanvas.isPressed(9)) {
                        inputDigit = 9;
                    } else if (GameCanvas.isPressed(0)) {
                        inputDigit = 0;
                    }
                    placeDigit();
                }
                break;
        }
    }

    /**
     * Removes the old digit's conflicts and counts the cell as empty, writes the new value, then
     * for 1 to 9 marks conflicts and counts the cell as filled again. Example: replacing a 5 with
     * 0 leaves emptyCount one higher, while replacing a 5 with 3 leaves it unchanged.
     */
    private void placeDigit() {
        if (inputDigit >= 0) {
            GameCanvas.clearInput();
            if (grid[cursorRow][cursorCol] > 0) {
                unmarkConflicts(cursorCol, cursorRow);
                emptyCount++;
            }
            grid[cursorRow][cursorCol] = inputDigit;
            if (inputDigit > 0) {
                markConflicts(cursorCol, cursorRow);
                // A full board that still has conflicts stays in play until the conflicts are
                // cleared.
                if (--emptyCount == 0 && conflictTotal == 0) {
                    switch (level) {
                        case 0:
                            GameCanvas.money += 800;
                            break;
                        case 1:
                            GameCanvas.money += 1200;
                            break;
                        case 2:
                            GameCanvas.money += 2400;
                            break;
                    }
                    GameCanvas.saveProgress();
                    // Erasing the record makes the next start go straight to level choice instead
                    // of offering the solved board.
                    saveGame(true);
                    canvas.setState(4);
                    GameCanvas.stopSound();
                    GameCanvas.playSound(GameCanvas.SOUND_LEVEL_DONE);
                    state = 5;
                    return;
                }
            }
            // Any accepted digit, including 0 for clearing, returns to cursor mode.
            state = 3;
        }
    }

    /**
     * The board is 9 cells of 15 px, 135 px square, placed at offsetX+36, offsetY+15. Every grid
     * line is drawn two pixels wide.
     */
    private void drawBoard() {
        Graphics gfx = canvas.graphics;
        gfx.setColor(16776666);
        gfx.fillRect(canvas.offsetX + 36, canvas.offsetY + 15, 135, 135);
        gfx.setColor(14994009);
        int i = 9;
        // Each pass draws a line at i*15 and another one pixel before it, in both directions, for
        // i from 8 down to 0.
        while (--i >= 0) {
            gfx.drawLine(canvas.offsetX + 36, canvas.offsetY + 15 + i * 15, canvas.offsetX + 36 + 135 - 1, canvas.offsetY + 15 + i * 15);
            gfx.drawLine(canvas.offsetX + 36, canvas.offsetY + 15 + i * 15 - 1, canvas.offsetX + 36 + 135 - 1, canvas.offsetY + 15 + i * 15 - 1);
            gfx.drawLine(canvas.offsetX + 36 + i * 15, canvas.offsetY + 15, canvas.offsetX + 36 + i * 15, canvas.offsetY + 15 + 135 - 1);
            gfx.drawLine(canvas.offsetX + 36 + i * 15 - 1, canvas.offsetY + 15, canvas.offsetX + 36 + i * 15 - 1, canvas.offsetY + 15 + 135 - 1);
        }
        // The cursor fill appears only on editable cells; on a clue cell only the outline drawn
        // last shows.
        if (grid[cursorRow][cursorCol] >= 0) {
            gfx.setColor(14671354);
            gfx.fillRect(canvas.offsetX + 36 + cursorCol * 15 + 1, canvas.offsetY + 15 + cursorRow * 15 + 1, 13, 13);
        }
        gfx.setColor(160);
        int r = 9;
        while (--r >= 0) {
            int c = 9;
            while (--c >= 0) {
                // The clue fill takes precedence, so a clue counted in a conflict is not tinted;
                // only entered cells show the conflict fill.
                if (grid[r][c] < 0) {
                    gfx.setColor(15787408);
                    gfx.fillRect(canvas.offsetX + 36 + c * 15 + 1, canvas.offsetY + 15 + r * 15 + 1, 13, 13);
                } else if (conflicts[r][c] > 0) {
                    gfx.setColor(16751803);
                    gfx.fillRect(canvas.offsetX + 36 + c * 15 + 1, canvas.offsetY + 15 + r * 15 + 1, 13, 13);
                }
                if (grid[r][c] != 0) {
                    // Offsets of 6 and 5 from the cell corner place the 5x7 glyph inside the
                    // 13-pixel cell interior.
                    drawDigit(Math.abs(grid[r][c]), (canvas.offsetX + 36 + c * 15) + 7 - 1, (canvas.offsetY + 15 + r * 15) + 7 - 2);
                }
            }
        }
        // The frame is drawn over the digits and grid lines, and the cursor outline is drawn after
        // it so it stays visible on top.
        drawBambooFrame();
        gfx.setColor(16711680);
        gfx.drawRect(canvas.offsetX + 36 + cursorCol * 15, canvas.offsetY + 15 + cursorRow * 15, 14, 14);
    }

    private void drawBambooFrame() {
        int baseX = canvas.offsetX + 36;
        int baseY = canvas.offsetY + 15;
        int off = 0;
        // Pieces of frame 0 step 19 px from offset 0 to 114, seven per row, along the four box
        // borders at y 0, 45, 90 and 135, each shifted 2 px up. The next loop adds one piece per
        // row at x 135 with a different anchor value.
        while (off < 116) {
            int n = 4;
            while (--n >= 0) {
                boardSprites.drawFrame(0, baseX + off, baseY + 45 * n - 2, 20);
            }
            off += 19;
        }
        int m = 4;
        while (--m >= 0) {
            boardSprites.drawFrame(0, baseX + 135, baseY + 45 * m - 2, 24);
        }
        off = 0;
        // The same layout with frame 1 runs down the four vertical box borders, closed by one
        // piece per column at y 135.
        while (off < 116) {
            int n = 4;
            while (--n >= 0) {
                boardSprites.drawFrame(1, baseX + 45 * n - 2, baseY + off, 20);
            }
            off += 19;
        }
        int n = 4;
        while (--n >= 0) {
            boardSprites.drawFrame(1, baseX + 45 * n - 2, baseY + 135, 36);
        }
        // Frame 2 marks each of the 16 border crossings, shifted 5 px up and left, and frame 3 is
        // drawn once per border row at x 126.
        int q = 4;
        while (--q >= 0) {
            int p = 4;
            while (--p >= 0) {
                boardSprites.drawFrame(2, baseX + 45 * p - 5, baseY + 45 * q - 5, 20);
            }
            boardSprites.drawFrame(3, baseX + 135 - 9, baseY + 45 * q - 5, 20);
        }
    }

    // Digits are stacked vertically in one image; clip to a single 5x7 glyph.
    private void drawDigit(int digit, int x, int y) {
        // Glyph d sits at image rows 7*(d-1) to 7*d-1, so shifting the image up by that amount
        // brings it into the clip. Example: digit 3 draws the image 14 px higher. The clip is
        // reset afterward so later drawing is not confined to the glyph.
        canvas.graphics.clipRect(x, y, 5, 7);
        canvas.drawImage(digitImage, x, y - 7 * (digit - 1), 20);
        canvas.resetClip();
    }

}
