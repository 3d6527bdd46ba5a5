/** Tile-matching puzzle board. Handles level loading, cascade logic, swaps and rendering. */
public final class PuzzleBoard {

    /**
     * Indexed [row][col] with rows of 8 and 7 entries, the same shape as grid. loadLevel reads a
     * two-bit field from each entry at bit 2 × level, so one table holds the layout of every
     * level: the field's low bit becomes the active-cell flag (32768) and its high bit the layout
     * flag at 65536.
     */
    private static final long[][] layoutMasks = {
        {1142281296L, 1410683988L, 353719636L, 356848981L, 356848981L, 353654100L, 1427395668L, 1142215760L},
        {1142248528L, 1360352596L, 357651797L, 29693269L, 357651797L, 1360287060L, 1158960208L},
        {68420688L, 1427460432L, 1565869397L, 89478485L, 89478485L, 1565869397L, 1427394896L, 85197904L},
        {353637712L, 1431657809L, 1431655765L, 90011461L, 1431655765L, 1431657809L, 353637712L},
        {923009040L, 1430541584L, 1431655761L, 1431655749L, 1431655749L, 1431655761L, 1430607120L, 872677392L},
        {1464094736L, 1364481296L, 1431655681L, 3306231237L, 1431655681L, 1364546832L, 1413828624L},
        {1414283264L, 1467240464L, 1431590144L, 1162941697L, 1162941697L, 1431655680L, 1416974352L, 1414479872L},
    };

    // Packed level param: lower 4 bits = colour count, remaining bits = number of tiles to clear
    private static final int[] levelParams = { 1030, 1158, 1287, 1415, 1543, 1671, 1799, 1927, 2055, 2151, 2311, 2407, 2567, 2663, 2823, 9607 };

    /**
     * Five seeds per level. loadLevel picks one at random and reseeds GameCanvas.random with it,
     * so the starting colours and every later refill follow from that seed, as long as nothing
     * else draws from the generator in between.
     */
    private static final long[][] seedTable = {
        { 6371169795064814292L, 438679044655965509L, 456904689811137028L, -5808162807291185836L, -6424300907112147387L },
        { 6077439769125149396L, 7297617145921549945L, -6066965525469069307L, -5808162807291185836L, -6424300907112147387L },
        { 6369625301806832340L, -3664323413329788254L, 723985959777165553L, -6461428272798166218L, 7322938500022823528L },
        { 6452290257274100436L, -6459213693710044332L, 4182829524131534036L, -6461428272798166218L, 7322938500022823528L },
        { 6371015975621974740L, -4774470547222997709L, -6888884536238643232L, -5808162807291185836L, -6424300907112147387L },
        { 6374055932769950420L, -1241211586813406787L, 6371049986877247828L, -5808162803792206345L, -6896021597102175693L },
        { 6369571130421369556L, 7297664738047448113L, -4177960954206984883L, -6528727937070194267L, -3605604336707362395L },
        { 6371169760701600578L, -6461428272798166218L, 6371049986877247828L, -5808162803792206345L, 7322938500022823528L },
        { 6371170100541998420L, -6307708864511646446L, -6458935454919770011L, 3577447814689834466L, 6130900013487719720L },
        { 6143843591908569636L, 2388389207153663290L, -5971558519439834932L, 6727687434305619439L, 2387049802486129141L },
        { 6371177800880173860L, -5807861939974124271L, 5000128106013237356L, 3720997289131896414L, 1230064365747062919L },
        { 6371049986877247828L, -5808162803792206345L, -6460873947236776374L, 6171239656185515181L, 6154248645227227853L },
        { 6369573544624932196L, -5808162807291185836L, -6424300907112147387L, 609278994959174830L, -4799351917880385947L },
        { 6371169765246063412L, -5808162807291185836L, -1341856781112662476L, 104818196164580202L, 5046292219133761126L },
        { -5808143361640763404L, -5808143361640763404L, -765808353386011034L, 7666733782624733332L, 4209773517990104732L },
        { 6369308360175666488L, -5807541839481833597L, -6425144766555076908L, 5063811144598620569L, -7269842426139532858L },
    };

    /**
     * The sprite sets are static and shared. The constructor loads each one only while it is null,
     * and dispose nulls them all so the next board reloads them.
     */
    private static FrameSet  casTileSprite, fruitSprite, iceSprite, casSelectSprite, cascBarSprite;

    /**
     * Board phase read by update, render, handleInput and the draw methods. State 1 moves the
     * cursor, 2 picks a swap partner, 4 animates a swap, 3 runs drops and matches until the board
     * settles, and 6 shows the end-of-level panels.
     */
    public  static int gameState;

    /**
     * Each int packs one cell. Bits 0–7 are the fall offset (255 just dropped, 0 at rest). Bits
     * 8–10 are the colour (0 empty, else 1..colorCount). Bits 11–13 are the ice stage (2048 per
     * stage, 10240 is stage 5, fully frozen). Bit 14 (16384) is the side a falling tile came from,
     * bit 15 (32768) marks an active cell, bit 16 (65536) is the layout's second flag, bit 17
     * (131072) marks a match and bit 18 (262144) pending ice growth.
     */
    private static int[][] grid;
    /**
     * Both come from levelParams in loadLevel. The level ends once clearedCount reaches
     * targetCount.
     */
    private static int     targetCount, colorCount;
    /**
     * clearedCount counts every tile removeMarked clears, chain reactions included. comboCount is
     * the match-wave number in the current cascade and maxCombo the largest this level; both feed
     * the money bonus. moneyShown is only the figure counted up on the results panel.
     */
    private static int     clearedCount, score, moneyShown, comboCount, maxCombo;
    /**
     * selectCol/selectRow is either the cursor cell itself or one of its six neighbours, and
     * handleInput keeps it that way. nextCol/nextRow are scratch values for cursor moves.
     */
    private static int     cursorCol, cursorRow, selectCol, selectRow, nextCol, nextRow;
    /**
     * sourceWeight and targetWeight always add up to 1024 and blend the two swapping fruits
     * between their cells. swapStep runs from 0 to 180 in steps of 10 during a swap.
     */
    private static int     sourceWeight, targetWeight, swapStep, barLeft;
    /**
     * scanCol/scanRow is where findHint resumes, and scanRow 7 means the scan is done. hintCount
     * counts the matching swaps found in the current scan.
     */
    private static int     scanCol, scanRow, hintCount;
    /**
     * hintCol1..hintRow2 hold the last matching pair findHint found. sweepX is the left edge of
     * the highlight strip drawn by drawSweep, and sweepDelay is the number of frames left before
     * that strip starts.
     */
    private static int     hintCol1, hintRow1, hintCol2, hintRow2, sweepX, sweepDelay;
    private static Sprite[] tileAnims;   // fruit animations spawned when tiles are cleared

    private GameCanvas host;
    /**
     * False until the first drawScorePanels call, which only lays the panels out and sets their
     * widths to zero.
     */
    private boolean    layoutReady;
    private int        panelWidth, panelHeight, panelY;
    /**
     * Set while the combo panel shows maxCombo and pays it out. Cleared once that panel has shrunk
     * back to zero width.
     */
    private boolean    comboDraining;
    private int        comboWidth, comboHeight, comboY;
    /**
     * pendingBonus is added to score once per combo level and is fixed at a tenth of score when
     * the combo panel finishes opening. drainTimer counts the frames between payouts.
     */
    private int        pendingBonus, drainTimer;

    /**
     * Order matters here. host and the sprites must exist, and tileAnims must be allocated, before
     * generateBoard runs, because its clearing passes call removeMarked, which creates fruit
     * sprites with host and stores them in tileAnims.
     */
    public PuzzleBoard(int level, GameCanvas canvas) {
        this.host = canvas;
        if (cascBarSprite    == null) cascBarSprite    = new FrameSet("cascBar",    2, true, this.host);
        if (iceSprite        == null) iceSprite        = new FrameSet("ice",        5, true, this.host);
        if (casTileSprite    == null) casTileSprite    = new FrameSet("casTile",    3, true, this.host);
        if (casSelectSprite  == null) casSelectSprite  = new FrameSet("casSelect",  3, true, this.host);
        if (fruitSprite      == null) fruitSprite      = new FrameSet("fruit",      7, true, this.host);

        // generateBoard's removeMarked calls convert board pixels through GameCanvas.scaleX/scaleY
        // in these 1000 × 1000 world units, so the size is set before the board is built.
        GameCanvas.worldWidth  = 1000;
        GameCanvas.worldHeight = 1000;
        // host.centerX is used as the horizontal centre throughout, and drawPanel calls centre on
        // it.
        barLeft  = this.host.centerX - 75;
        // Start a fresh hint scan from the top-left cell.
        scanCol = 0;  scanRow = 0;
        hintCount = 0;
        hintCol1 = 0; hintRow1 = 0; hintCol2 = 0; hintRow2 = 0;
        // At rest the blend is all source, so drawFruits draws every fruit on its own cell.
        sourceWeight = 1024;  targetWeight = 0;
        // The hint highlight strip starts at the board's left edge.
        sweepX = this.host.offsetX;
        // Needed before generateBoard, which writes flying fruit into it during set-up and then
        // replaces it.
        tileAnims = new Sprite[21];

        // loadLevel must come first: it allocates grid, sets colorCount and reseeds the generator
        // that generateBoard draws from.
        loadLevel(level);
        generateBoard();

        // Place cursor at first non-ice active cell
        cursorCol = 0; cursorRow = 0;
        // Scan row by row for the first cell that is active and not fully frozen.
        while ((grid[cursorRow][cursorCol] & 32768) == 0 || (grid[cursorRow][cursorCol] & 14336) == 10240) {
            // Rows alternate between 8 and 7 cells, so the wrap point is 8 - cursorRow % 2.
            if (++cursorCol >= 8 - cursorRow % 2) { cursorCol = 0; cursorRow++; }
        }
        // These are zeroed after generateBoard because its clearing passes add to score through
        // removeMarked.
        score = 0; comboCount = 0;  maxCombo = 0;  moneyShown = 0;  pendingBonus = 0;
        this.host.setState(2);
        GameCanvas.playSound(GameCanvas.SOUND_START);
        // Play begins in cursor mode.
        gameState = 1;
    }

    /**
     * Static, so the arrays can be dropped without an instance. The shared sprite sets are kept.
     */
    public static final void releaseBuffers() { grid = null; tileAnims = null; }

    /**
     * Also drops the static sprite sets, so a later constructor reloads them from scratch.
     */
    public final void dispose() {
        releaseBuffers();
        casTileSprite = fruitSprite = iceSprite = casSelectSprite = cascBarSprite = null;
        GameCanvas.freeMemory();
    }

    /**
     * Builds grid for one level (0 to 15, the length of levelParams and seedTable), reads its
     * colour count and clear target, and reseeds the generator.
     */
    private void loadLevel(int level) {
        // Example for level 3: mask is 3 << 6. Each entry's bits 6 and 7 are shifted down to 0..3
        // and then up by 15, giving 0, 32768, 65536 or 98304.
        long mask = 3L << level * 2;
        // Seven rows. Even rows hold 8 cells and odd rows 7, matching the half-cell shift of odd
        // rows on screen.
        grid = new int[7][];
        for (int r = 7; --r >= 0;) {
            grid[r] = new int[8 - r % 2];
            for (int c = 8 - r % 2; --c >= 0;)
                grid[r][c] = (int)((layoutMasks[r][c] & mask) >> level * 2) << 15;
        }
        // Example: 1030 gives 1030 & 15 = 6 colours and 1030 >> 4 = 64 tiles, while 9607 gives 7
        // colours and 600 tiles. Every entry has 6 or 7 colours, so colours 1..colorCount fit the
        // three colour bits.
        colorCount  = levelParams[level] & 15;
        targetCount = levelParams[level] >> 4;
        // nextInt() % 5 lies in -4..4, so Math.abs always yields a seed index from 0 to 4.
        GameCanvas.random.setSeed(seedTable[level][Math.abs(GameCanvas.random.nextInt() % 5)]);
    }

    /**
     * Fills every active cell with a random colour, then repeats drop, match and remove until no
     * run of three remains, so play starts without a ready-made match.
     */
    private void generateBoard() {
        // Colours run from 1 to colorCount, because 0 is kept for an empty cell.
        for (int r = 7; --r >= 0;)
            for (int c = 8 - r % 2; --c >= 0;)
                if ((grid[r][c] & 32768) > 0)
                    grid[r][c] |= (Math.abs(GameCanvas.random.nextInt() % colorCount) + 1) << 8;
        // resetFallOffsets zeroes the offsets on every pass. dropTiles only pulls tiles whose
        // offset is 0, so tiles settle at once here instead of animating.
        do {
            resetFallOffsets();
            // In a do-while, continue jumps to the while (true) test, so an unsettled drop just
            // runs another pass. Only a settled board with no matches leaves the loop.
            if (!dropTiles()) continue;
            if (!markMatches()) break;
            // Clears the runs and leaves holes that the next pass refills from row 0.
            removeMarked();
        } while (true);
        // Frozen ice (stage 5, 10240) goes onto cells that carry both layout flags, and only after
        // the board has settled. The matching above therefore ignores it, and removeMarked's
        // thawing cannot undo it.
        for (int r = 7; --r >= 0;)
            for (int c = 8 - r % 2; --c >= 0;)
                if ((grid[r][c] & 32768) > 0 && (grid[r][c] & 65536) > 0) grid[r][c] |= 10240;
        // The sprites and cleared count produced by the set-up passes are discarded, so they
        // neither fly on screen nor count toward the target.
        tileAnims = new Sprite[21];
        clearedCount = 0;
    }

    /**
     * Draws one frame in the current state without advancing anything and without painting the
     * flying fruit.
     */
    public final void render() {
        prepareFrame();
        drawTiles();
        drawCursor();
        drawSweep();
        drawFruits();
        drawIce();
        switch (gameState) {
            // The results panels are drawn in state 6 so they stay visible while the game is
            // paused.
            case 6: drawScorePanels(); break;
        }
        // update sets cascadeGame to null when the results screen is closed. From then on the
        // score box and progress bar are skipped.
        if (GameCanvas.cascadeGame != null) drawScoreAndBar();
    }

    /**
     * Draws the frame and then advances the current state by one step. It returns false on every
     * path.
     */
    public final boolean update() {
        prepareFrame();
        drawTiles();
        drawCursor();
        drawSweep();
        drawFruits();
        drawIce();
        // Flying fruit are painted and moved only here, because render does not call
        // updateFlyingFruit.
        if (GameCanvas.cascadeGame != null) { updateFlyingFruit(); drawScoreAndBar(); }
        switch (gameState) {
            case 1:
            case 2:
                // Each frame advances the hint scan by up to ten cells before reading input.
                findHint();
                handleInput();
                // Checked only in states 1 and 2, so the level ends only after the cascade that
                // crossed the target has fully settled.
                if (clearedCount >= targetCount) {
                    // When both gameLevels[2] entries are equal and the first is below
                    // maxLevels[2], both advance and progress is saved. When they differ, only the
                    // second advances.
                    if (GameCanvas.gameLevels[2][1] == GameCanvas.gameLevels[2][0]) {
                        if (GameCanvas.gameLevels[2][0] < GameCanvas.maxLevels[2]) {
                            GameCanvas.gameLevels[2][0]++;
                            GameCanvas.gameLevels[2][1]++;
                            GameCanvas.saveProgress();
                        }
                    } else GameCanvas.gameLevels[2][1]++;
                    // Money is a tenth of score plus a tenth of score for each combo level. Score
                    // 1000 with maxCombo 3 gives (1000 + 3 * 100) / 10 = 130, the figure the
                    // results panels count up to.
                    GameCanvas.money += (score + maxCombo * (score / 10)) / 10;
                    GameCanvas.saveProgress();
                    host.setState(4);
                    GameCanvas.stopSound();
                    GameCanvas.playSound(GameCanvas.SOUND_LEVEL_DONE);
                    // From the next update on, drawScorePanels runs and consumes score and
                    // maxCombo as it animates.
                    gameState = 6;
                    break;
                }
                // A finished scan that found no matching swap plays the hint sound.
                if (scanRow == 7 && hintCount == 0) GameCanvas.playSound(GameCanvas.SOUND_HINT);
                break;
            case 3:
                // The next drop step waits until every fall offset is zero. The match test then
                // waits until dropTiles reports that nothing moved or spawned. A tile needs four
                // decaying ticks, 255, 191, 127, 63 and 0, plus one more call to report rest.
                if (!tickFallOffsets() || !dropTiles()) break;
                if (markMatches()) {
                    // comboCount is raised before removeMarked runs, so the first wave after a
                    // swap scores 20 per tile, the second 40, and so on.
                    comboCount++;
                    if (comboCount > maxCombo) maxCombo = comboCount;
                    removeMarked();
                } else {
                    // The board has settled with no match. Ice grows once per move, the hint scan
                    // restarts for the new board and the combo chain ends.
                    markAdjacentIce();
                    hintCount = 0; scanCol = 0; scanRow = 0; comboCount = 0;
                    gameState = 1;
                }
                break;
            case 4: animateSwap(); break;
            case 6:
                drawScorePanels();
                // Codes 5 or 16 close the results. dispose nulls grid and the sprites, and
                // clearing cascadeGame stops the score and bar from being drawn.
                if (GameCanvas.isPressed(5) || GameCanvas.isPressed(16)) {
                    GameCanvas.stopSound();
                    dispose();
                    GameCanvas.cascadeGame = null;
                    GameCanvas.clearInput();
                }
                break;
        }
        return false;
    }

    /**
     * Outside the results screen, asks host for state 2 unless the hint sound is the current
     * sound.
     */
    public final void openMenu() {
        switch (gameState) {
            case 6: return;
            default:
                if (GameCanvas.currentSound != GameCanvas.SOUND_HINT) host.setState(2);
        }
    }

    /** Animate and render the two end-of-round score panels, which widen from the centre. */
    private final void drawScorePanels() {
        // Both panels are drawn at the widths left by the previous frame, before this frame
        // changes them.
        host.drawPanel(host.centerX - panelWidth / 2, panelY, panelWidth, panelHeight, host.centerX);
        host.drawPanel(host.centerX - comboWidth / 2, comboY,  comboWidth, comboHeight, host.centerX);

        // The first call only lays the panels out. The combo panel sits below the score panel with
        // room for label lines, and both panels start at width 0.
        if (!layoutReady) {
            panelY  = 4 + host.offsetY + 18 + 5;  panelWidth  = 0;  panelHeight = 14;
            comboY  = panelY + panelHeight + 4 + 18 + 5 + 18 + 5;  comboWidth = 0;  comboHeight = 14;
            layoutReady = true;
            return;
        }

        // The number and label are clipped to the panel's current width, so they are revealed as
        // the panel widens.
        host.graphics.clipRect(host.centerX - panelWidth / 2, host.offsetY, panelWidth, GameCanvas.screenHeight);
        host.drawCenteredNumber(score, host.centerX, panelY + 2);
        host.graphics.clipRect(host.centerX - panelWidth / 2, host.offsetY, panelWidth, GameCanvas.screenHeight);
        host.drawText(GameCanvas.texts[40], host.offsetX + 18 + 4, panelY - GameCanvas.lineHeight, 1);

        // The score panel widens by 8 px per frame up to 164, which takes 21 frames (8 × 20 = 160,
        // then clamped). Nothing below runs until it is fully open.
        if (panelWidth < 164) { if ((panelWidth += 8) > 164) panelWidth = 164; return; }

        if (!comboDraining) {
            // Setting -1 keeps the bonus countdown from firing while the combo panel is still
            // opening. The counter only drifts negative until the combo panel's width reaches 164
            // and sets it to 12.
            if (maxCombo > 0) { comboDraining = true;  drainTimer = -1; return; }

            // This money branch runs when maxCombo is 0, either from the start or after the combo
            // payout has finished. moneyShown is drawn in the combo panel.
            host.graphics.clipRect(host.centerX - comboWidth / 2, host.offsetY, comboWidth, GameCanvas.screenHeight);
            host.drawCenteredNumber(moneyShown, host.centerX, comboY + 2);
            host.graphics.clipRect(host.centerX - comboWidth / 2, host.offsetY, comboWidth, GameCanvas.screenHeight);
            host.drawText(GameCanvas.texts[1], host.offsetX + 18 + 4, comboY - GameCanvas.lineHeight, 1);

            // The combo panel widens while the count-up runs, so both happen together.
            if (comboWidth < 164) { if ((comboWidth += 8) >= 164) comboWidth = 164; }
            // This moves score into moneyShown at a 10:1 ratio, so moneyShown ends as score /
            // 10. For example, 2500 drops by 110 per frame and shows 11 more each time. A
            // remainder below 10 is discarded.
            if      (score > 2000) { moneyShown += 11;  score -= 110; }
            else if (score > 1000) { moneyShown += 7;   score -= 70;  }
            else if (score >= 10)  { moneyShown++;      score -= 10;  }
            else                   { score = 0; }
            return;
        }

        // The combo branch shows maxCombo × 10 under texts[41]. The figure drops as each level is
        // paid out.
        host.graphics.clipRect(host.centerX - comboWidth / 2, host.offsetY, comboWidth, GameCanvas.screenHeight);
        host.drawCenteredNumber(maxCombo * 10, host.centerX, comboY + 2);
        host.graphics.clipRect(host.centerX - comboWidth / 2, host.offsetY, comboWidth, GameCanvas.screenHeight);
        host.drawText(GameCanvas.texts[41], host.offsetX + 18 + 4, comboY - GameCanvas.lineHeight, 1);

        // After the last payout drainTimer must count down from 12 to 0 again before the panel
        // starts to shrink, so the final value stays on screen for about 12 frames.
        if (maxCombo == 0 && drainTimer == 0) {
            // The panel shrinks by 8 px per frame. At 0 the money branch takes over and reopens
            // it, after score has been rounded down to a multiple of 10 (1305 becomes 1300).
            if (comboWidth > 0 && (comboWidth -= 8) <= 0) { comboWidth = 0; comboDraining = false; score -= score % 10; }
        } else {
            if (drainTimer == 0) {
                // Every 12 frames one combo level adds pendingBonus to score. Score 1000 with
                // maxCombo 3 becomes 1300, and 1300 / 10 = 130 matches what update() added to
                // GameCanvas.money.
                if (maxCombo > 0) { maxCombo--; score += pendingBonus; }
                // Payouts are 12 frames apart.
                drainTimer = 12;
            } else drainTimer--;
            // pendingBonus is fixed once, from the score at the moment the panel opens, so each
            // combo level adds the same amount. From 1000 that is 100 each time, not 100, 110 and
            // 121.
            if (comboWidth < 164) if ((comboWidth += 8) >= 164) { comboWidth = 164; pendingBonus = score / 10;  drainTimer = 12; }
        }
    }

    /**
     * The background scene is drawn with a 208 × 188 world, the board's pixel layout. The 1000 ×
     * 1000 world used by removeMarked and updateFlyingFruit is restored straight after.
     */
    private void prepareFrame() {
        GameCanvas.worldWidth  = 208;
        GameCanvas.worldHeight = 188;
        GameCanvas.menu.drawScene(false, 2);
        GameCanvas.worldWidth  = 1000;
        GameCanvas.worldHeight = 1000;
    }

    private void drawScoreAndBar() {
        // The score box above the bottom bar is skipped in state 6, where the results panel shows
        // the score.
        int scoreWidth = GameCanvas.numberWidth(null, score, 0);
        if (gameState != 6) {
            host.drawPanel(host.centerX - scoreWidth / 2, host.bottomY - 60, scoreWidth, 0, host.centerX);
            host.drawNumber(null, score, host.centerX - scoreWidth / 2, host.bottomY - 68, 0);
        }
        // Frame 1 is the empty bar at full width. Frame 0 is the fill, cut to the cleared fraction
        // by the clip below.
        cascBarSprite.drawFrame(1, host.centerX, host.bottomY - GameCanvas.bottomBarHeight, 33);
        // The bar is 151 px wide and centred on host.centerX, with barLeft = host.centerX - 75. For
        // example, 32 of 64 cleared gives 75 px. targetCount from levelParams is never zero.
        host.graphics.clipRect(barLeft, host.offsetY, clearedCount * 151 / targetCount, GameCanvas.screenHeight);
        cascBarSprite.drawFrame(0, host.centerX, host.bottomY - GameCanvas.bottomBarHeight, 33);
        // The clip is reset so later drawing is not cut to the bar.
        host.resetClip();
        host.graphics.clipRect(barLeft, host.offsetY, clearedCount * 151 / targetCount, GameCanvas.screenHeight);
        cascBarSprite.drawFrame(0, host.centerX, host.bottomY - GameCanvas.bottomBarHeight, 33);
        host.resetClip();
    }

    /**
     * Cell (c, r) sits at x = 35 + 19c + 9(r % 2) and y = 16 + 16r from the view offset. For
     * example, row 1, column 0 is at x 44, half a cell right of row 0. Frame 1 is laid over cells
     * carrying the layout flag at 65536.
     */
    private void drawTiles() {
        for (int r = 7; --r >= 0;)
            for (int c = 8 - r % 2; --c >= 0;)
                if ((grid[r][c] & 32768) > 0) {
                    casTileSprite.drawFrame(0, host.offsetX + 35 + c * 19 + r % 2 * 9, host.offsetY + 16 + r * 16, 3);
                    if ((grid[r][c] & 65536) > 0) casTileSprite.drawFrame(1, host.offsetX + 35 + c * 19 + r % 2 * 9, host.offsetY + 16 + r * 16, 3);
                }
    }

    /**
     * Only active cells holding a colour are drawn, and the sprite frame is the colour minus 1.
     */
    private void drawFruits() {
        for (int r = 7; --r >= 0;)
            for (int c = 8 - r % 2; --c >= 0;)
                if ((grid[r][c] & 32768) > 0 && (grid[r][c] & 1792) > 0) {
                    // The fall offset draws a dropping fruit back toward the cell it came from. At
                    // 255, dx = 255 × 19 / 510 = 9 and dy = -16, which is one row up and half a
                    // column over. Both shrink to 0 as tickFallOffsets decays the offset.
                    int dx = (grid[r][c] & 0xFF) * 19 / (255 * 2);
                    // Flag 16384 means the tile came from the upper-right cell, so it is drawn to
                    // the right. Without the flag it came from the upper-left.
                    if ((grid[r][c] & 16384) == 0) dx *= -1;
                    int dy = -((grid[r][c] & 0xFF) * 16 / 255);
                    int x  = host.offsetX + 35 + c * 19 + r % 2 * 9 + dx;
                    int y  = host.offsetY  + 16 + r * 16 + dy;
                    // The cursor fruit and the selected fruit are pulled toward each other's cells
                    // by the swap weights. At rest the weights are 1024 and 0, which leaves
                    // positions unchanged.
                    if (c == cursorCol && r == cursorRow) {
                        int tx = host.offsetX + 35 + selectCol * 19 + selectRow % 2 * 9;
                        int ty = host.offsetY  + 16 + selectRow * 16;
                        // The weights always sum to 1024, so the divisor is never zero.
                        x = (x * sourceWeight + tx * targetWeight) / (sourceWeight + targetWeight);
                        y = (y * sourceWeight + ty * targetWeight) / (sourceWeight + targetWeight);
                    } else if (c == selectCol && r == selectRow) {
                        int tx = host.offsetX + 35 + cursorCol * 19 + cursorRow % 2 * 9;
                        int ty = host.offsetY  + 16 + cursorRow * 16;
                        x = (x * sourceWeight + tx * targetWeight) / (sourceWeight + targetWeight);
                        y = (y * sourceWeight + ty * targetWeight) / (sourceWeight + targetWeight);
                    }
                    fruitSprite.drawFrame(((grid[r][c] & 1792) >> 8) - 1, x, y, 3);
                }
    }

    /**
     * Paints each live flying fruit and then moves it. A slot is freed once its fruit reaches the
     * edge of the 1000 × 1000 world.
     */
    private void updateFlyingFruit() {
        for (int i = 21; --i >= 0;) {
            if (tileAnims[i] == null) continue;
            tileAnims[i].paint();
            // Each frame, x closes 4% of its gap to worldWidth and y grows by 4% of x. A fruit at
            // (500, 200) moves to (520, 220).
            int ox = tileAnims[i].posX + (GameCanvas.worldWidth - tileAnims[i].posX) * 40 / GameCanvas.worldWidth;
            int oy = tileAnims[i].posY + tileAnims[i].posX * 40 / GameCanvas.worldWidth;
            // Whichever bound is reached first ends the flight.
            if (oy >= GameCanvas.worldHeight || ox >= GameCanvas.worldWidth) { tileAnims[i] = null; continue; }
            tileAnims[i].setPosition(ox, oy);
        }
    }

    /**
     * Draws ice over every active cell with a stage from 1 to 5.
     */
    private void drawIce() {
        for (int r = 7; --r >= 0;)
            for (int c = 8 - r % 2; --c >= 0;) {
                int cell;
                if (((cell = grid[r][c]) & 32768) <= 0 || (cell & 14336) <= 0) continue;
                int px = host.offsetX + 35 + c * 19 + r % 2 * 9;
                int py = host.offsetY  + 16 + r * 16;
                // Stages 1..5 (2048..10240) map to frames 0..4 of the five-frame ice set.
                iceSprite.drawFrame(((cell & 14336) >> 11) - 1, px, py, 3);
                // In cursor mode, a cursor resting on a fully frozen cell gets frame 2 of the
                // selection set on top of the ice.
                if (r == cursorRow && c == cursorCol && gameState == 1 && (cell & 14336) == 10240)
                    casSelectSprite.drawFrame(2, host.offsetX + 35 + cursorCol * 19 + cursorRow % 2 * 9, host.offsetY + 16 + cursorRow * 16, 3);
            }
    }

    /** Decay all fall-animation offsets by 64; returns true once every offset has reached zero */
    private static final boolean tickFallOffsets() {
        // Stays true only if no occupied cell had an offset left on entry. A cell that reaches 0
        // during this call still reports false, so one more call is needed to confirm rest.
        boolean settled = true;
        for (int r = 7; --r >= 0;)
            for (int c = 8 - r % 2; --c >= 0;) {
                int cell;
                if (((cell = grid[r][c]) & 32768) > 0 && (cell & 1792) > 0) {
                    int offset = cell & 255;
                    if (offset > 0) {
                        settled = false;
                        // Clamped at 0 because 63 - 64 would give -1, and ORing a negative offset
                        // back in would set every high bit of the cell.
                        if ((offset -= 64) < 0) offset = 0;
                        grid[r][c] = cell & ~255 | offset;
                    }
                }
            }
        return settled;
    }

    /**
     * Clears the fall offset of every cell, active or not. Only generateBoard uses it, so the
     * set-up passes skip the fall animation.
     */
    private static final void resetFallOffsets() {
        for (int r = 7; --r >= 0;)
            for (int c = 8 - r % 2; --c >= 0;) grid[r][c] &= ~255;
    }

    /** Grow the ice by one stage on every active neighbour of a fully frozen cell and on occupied marked tiles */
    private static final void markAdjacentIce() {
        for (int r = 7; --r >= 0;)
            for (int c = 8 - r % 2; --c >= 0;) {
                // A fully frozen cell flags each active neighbour that is not fully frozen. On
                // even rows (8 cells) the neighbours are c - 1 and c + 1 in the same row, plus c -
                // 1 and c in the odd rows above and below. c < 7 guards both right-hand ones
                // because odd rows end at index 6.
                if ((grid[r][c] & 14336) == 10240) {
                    if (r % 2 == 0) {
                        if (c < 7) {
                            if ((grid[r][c+1] & 32768) > 0 && (grid[r][c+1] & 14336) != 10240) grid[r][c+1] |= 262144;
                            if (r > 0 && (grid[r-1][c] & 32768) > 0 && (grid[r-1][c] & 14336) != 10240) grid[r-1][c] |= 262144;
                            if (r < 6 && (grid[r+1][c] & 32768) > 0 && (grid[r+1][c] & 14336) != 10240) grid[r+1][c] |= 262144;
                        }
                        if (c > 0) {
                            if ((grid[r][c-1] & 32768) > 0 && (grid[r][c-1] & 14336) != 10240) grid[r][c-1] |= 262144;
                            if (r > 0 && (grid[r-1][c-1] & 32768) > 0 && (grid[r-1][c-1] & 14336) != 10240) grid[r-1][c-1] |= 262144;
                            if (r < 6 && (grid[r+1][c-1] & 32768) > 0 && (grid[r+1][c-1] & 14336) != 10240) grid[r+1][c-1] |= 262144;
                        }
                    } else {
                        // On odd rows (7 cells) the neighbours are c ± 1 in the same row, plus c
                        // and c + 1 in the even rows above and below. Those always exist because
                        // even rows have 8 cells.
                        if (c < 6 && (grid[r][c+1] & 32768) > 0 && (grid[r][c+1] & 14336) != 10240) grid[r][c+1] |= 262144;
                        if (c > 0 && (grid[r][c-1] & 32768) > 0 && (grid[r][c-1] & 14336) != 10240) grid[r][c-1] |= 262144;
                        if (r > 0) {
                            if ((grid[r-1][c] & 32768) > 0 && (grid[r-1][c] & 14336) != 10240) grid[r-1][c] |= 262144;
                            if ((grid[r-1][c+1] & 32768) > 0 && (grid[r-1][c+1] & 14336) != 10240) grid[r-1][c+1] |= 262144;
                        }
                        if (r < 6) {
                            if ((grid[r+1][c] & 32768) > 0 && (grid[r+1][c] & 14336) != 10240) grid[r+1][c] |= 262144;
                            if ((grid[r+1][c+1] & 32768) > 0 && (grid[r+1][c+1] & 14336) != 10240) grid[r+1][c+1] |= 262144;
                        }
                    }
                } else if ((grid[r][c] & 65536) > 0 && (grid[r][c] & 1792) > 0) {
                    grid[r][c] |= 262144;
                }
            }
        // Growth is applied in a second pass, so a cell frozen during this call does not spread
        // ice in the same call. A cell flagged by several frozen neighbours still grows only one
        // stage (2048). Flagged cells are never already frozen, so the highest they reach is stage
        // 5.
        for (int r = 7; --r >= 0;)
            for (int c = 8 - r % 2; --c >= 0;)
                if ((grid[r][c] & 262144) > 0) { grid[r][c] += 2048; grid[r][c] &= ~262144; }
    }

    /** Scan the grid for horizontal and diagonal runs of ≥ 3; tag them with the marked flag */
    private static final boolean markMatches() {
        boolean found = false;
        for (int r = 7; --r >= 0;)
            for (int c = 8 - r % 2; --c >= 0;) {
                int cell;
                // Inactive, empty and fully frozen cells cannot start a run.
                if (((cell = grid[r][c]) & 32768) <= 0 || (cell & 1792) <= 0 || (cell & 14336) == 10240) continue;
                // Every cell is tested before any is removed, so crossing runs are all marked and
                // a tile shared by two runs is counted once.
                if (hasMatchAt(c, r)) { grid[r][c] |= 131072; found = true; }
            }
        return found;
    }

    /**
     * Removes each matched cell. It launches a flying fruit, clears the cell, scores it and fully
     * thaws its six neighbours.
     */
    private void removeMarked() {
        for (int r = 7; --r >= 0;)
            for (int c = 8 - r % 2; --c >= 0;) {
                int cell;
                if (((cell = grid[r][c]) & 131072) <= 0) continue;
                // Takes the highest free slot of the 21. If every slot is busy, the tile is still
                // removed but gets no sprite.
                for (int i = 21; --i >= 0;) {
                    if (tileAnims[i] == null) {
                        // Board pixels in a 208-wide layout are scaled into view units, which is
                        // why worldWidth must be back at 1000.
                        tileAnims[i] = Sprite.create(fruitSprite, ((cell & 1792) >> 8) - 1,
                            GameCanvas.scaleX(35 + c * 19 + r % 2 * 9), GameCanvas.scaleY(16 + r * 16), 3, host);
                        break;
                    }
                }
                // ~147200 clears the match flag (131072), the ice (14336) and the colour (1792)
                // together. The active and layout flags and the fall offset are left as they are.
                grid[r][c] &= ~147200;
                clearedCount++;
                // Each tile scores 20 points times the current wave number, and comboCount is 1 on
                // the first wave after a swap.
                score += 20 * comboCount;
                // Ice on all six neighbours is cleared outright, whatever its stage, frozen cells
                // included. The guards follow the same row-length rules as markAdjacentIce.
                if (r % 2 == 0) {
                    if (c < 7) { grid[r][c+1] &= ~14336; if (r > 0) grid[r-1][c] &= ~14336; if (r < 6) grid[r+1][c] &= ~14336; }
                    if (c > 0) { grid[r][c-1] &= ~14336; if (r > 0) grid[r-1][c-1] &= ~14336; if (r < 6) grid[r+1][c-1] &= ~14336; }
                } else {
                    if (c < 6) grid[r][c+1] &= ~14336;
                    if (c > 0) grid[r][c-1] &= ~14336;
                    if (r > 0) { grid[r-1][c] &= ~14336; grid[r-1][c+1] &= ~14336; }
                    if (r < 6) { grid[r+1][c] &= ~14336; grid[r+1][c+1] &= ~14336; }
                }
            }
    }

    /** Check horizontal, diagonal-upper, and diagonal-lower for a run of 3+ matching colour */
    private static final boolean hasMatchAt(int col, int row) {
        // Runs are counted along three lines through the cell, adding the matches on each side to
        // the cell itself. A step stops at the row end, an inactive cell, a fully frozen cell or a
        // different colour.
        int color = grid[row][col] & 1792;
        int run = 1;
        int x, y; int cell;
        // Horizontal line, where the row is 8 - row % 2 cells long.
        for (x = col + 1; x < 8 - row % 2 && ((cell = grid[row][x]) & 32768) > 0 && (cell & 14336) != 10240 && (cell & 1792) == color; x++) run++;
        for (x = col - 1; x >= 0             && ((cell = grid[row][x]) & 32768) > 0 && (cell & 14336) != 10240 && (cell & 1792) == color; x--) run++;
        if (run >= 3) return true;
        run = 1;
        // Down-right, then up-left. Moving down from row y the column grows by y % 2, and moving
        // up it changes by y % 2 - 1. From (3, 2) the line reaches (3, 3) and (4, 4) below, and
        // (2, 1) and (2, 0) above.
        for (x = col + row % 2, y = row + 1; x < 8 - y % 2 && y < 7            && ((cell = grid[y][x]) & 32768) > 0 && (cell & 14336) != 10240 && (cell & 1792) == color; x += y % 2, y++) run++;
        for (x = col + (row % 2 - 1), y = row - 1; x >= 0  && y >= 0            && ((cell = grid[y][x]) & 32768) > 0 && (cell & 14336) != 10240 && (cell & 1792) == color; x += y % 2 - 1, y--) run++;
        if (run >= 3) return true;
        run = 1;
        // Up-right, then down-left, using the same column steps as the diagonal above.
        for (x = col + row % 2, y = row - 1; x < 8 - y % 2 && y >= 0           && ((cell = grid[y][x]) & 32768) > 0 && (cell & 14336) != 10240 && (cell & 1792) == color; x += y % 2, y--) run++;
        for (x = col + (row % 2 - 1), y = row + 1; x >= 0  && y < 7            && ((cell = grid[y][x]) & 32768) > 0 && (cell & 14336) != 10240 && (cell & 1792) == color; x += y % 2 - 1, y++) run++;
        return run >= 3;
    }

    /**
     * One swap frame. Steps 0..80 and 100..170 set the blend weights from GameCanvas.sin. Step 90
     * exchanges the colours and tests for a match, and step 180 ends an unmatched swap.
     */
    private void animateSwap() {
        if (swapStep < 90) {
            GameCanvas.computeSinCos(swapStep);
            // The target weight follows the sine, and the source weight is its complement to 1024.
            targetWeight = GameCanvas.sin >> 4;
            sourceWeight = 1024 - targetWeight;
            swapStep += 10;
        } else if (swapStep == 90) {
            int cursorColor = grid[cursorRow][cursorCol] & 1792;
            grid[cursorRow][cursorCol] = grid[cursorRow][cursorCol] & ~1792 | grid[selectRow][selectCol] & 1792;
            grid[selectRow][selectCol] = grid[selectRow][selectCol] & ~1792 | cursorColor;
            // A match keeps the exchange and hands over to the cascade in state 3, with the
            // weights back at rest so each fruit is now drawn on its new cell.
            if (hasMatchAt(cursorCol, cursorRow) || hasMatchAt(selectCol, selectRow)) {
                swapStep = 0; sourceWeight = 1024; targetWeight = 0; gameState = 3;
            } else {
                // No match, so the colours are put back and the animation carries on from step
                // 100.
                grid[selectRow][selectCol] = grid[selectRow][selectCol] & ~1792 | grid[cursorRow][cursorCol] & 1792;
                grid[cursorRow][cursorCol] = grid[cursorRow][cursorCol] & ~1792 | cursorColor;
                swapStep += 10;
            }
        } else if (swapStep < 180) {
            GameCanvas.computeSinCos(swapStep);
            targetWeight = GameCanvas.sin >> 4;
            sourceWeight = 1024 - targetWeight;
            swapStep += 10;
        } else {
            // The swap finished without a match, so the game returns to cursor mode at rest.
            swapStep = 0; sourceWeight = 1024; targetWeight = 0; gameState = 1;
        }
    }

    /** Apply gravity: shift tiles down into empty slots; spawn new tiles from the top */
    private boolean dropTiles() {
        // Ends as true only when no tile moved and no tile was spawned.
        boolean settled = true;
        // Rows 6 down to 1 are filled bottom-up, so a gap left in row r - 1 is filled later in the
        // same pass and a column sinks one step per call. A tile that has just moved carries
        // offset 255 and cannot move again until it settles. Row 0 is refilled separately below.
        for (int r = 7; --r > 0;)
            for (int c = 8 - r % 2; --c >= 0;) {
                int cell;
                // Only active empty cells pull a tile down.
                if (((cell = grid[r][c]) & 32768) <= 0 || (cell & 1792) != 0) continue;
                // The upper-right source, column c + r % 2 in the row above, is tried first. c < 7
                // keeps it inside a 7-cell odd row when r is even, and the source must be at rest
                // and below stage 5.
                if (c < 7 && ((cell = grid[r-1][c + r % 2]) & 32768) > 0 && (cell & 1792) > 0 && (cell & 255) == 0 && (cell & 14336) < 10240) {
                    // Ice stages 1–4 do not stop a tile from falling, but the stage stays behind:
                    // only the source's colour bits (1792) are cleared, and only the colour is
                    // copied.
                    grid[r][c] |= (cell & 1792 | 255 | 16384);
                    grid[r-1][c + r % 2] &= ~1792;
                    settled = false;
                } else if (c > 0 - r % 2 && ((cell = grid[r-1][c + r % 2 - 1]) & 32768) > 0 && (cell & 1792) > 0 && (cell & 255) == 0 && (cell & 14336) < 10240) {
                    grid[r][c] |= (cell & 1792 | 255);
                    grid[r][c] &= ~16384;
                    grid[r-1][c + r % 2 - 1] &= ~1792;
                    settled = false;
                }
            }
        // Row 0 has no row above, so each active empty cell there gets a new random colour with
        // the full fall offset.
        for (int c = 8; --c >= 0;) {
            int cell;
            if (((cell = grid[0][c]) & 32768) <= 0 || (cell & 1792) != 0) continue;
            grid[0][c] |= ((Math.abs(GameCanvas.random.nextInt() % colorCount) + 1) << 8 | 255 | 16384);
            settled = false;
        }
        return settled;
    }

    /**
     * While a partner is being picked, frame 1 marks the selected cell and frame 0 the cursor. In
     * cursor mode only the cursor is drawn, with frame 1.
     */
    private void drawCursor() {
        if (gameState == 2) {
            casSelectSprite.drawFrame(1, host.offsetX + 35 + selectCol * 19 + selectRow % 2 * 9, host.offsetY + 16 + selectRow * 16, 3);
            casSelectSprite.drawFrame(0, host.offsetX + 35 + cursorCol * 19 + cursorRow % 2 * 9, host.offsetY + 16 + cursorRow * 16, 3);
        } else if (gameState == 1) {
            casSelectSprite.drawFrame(1, host.offsetX + 35 + cursorCol * 19 + cursorRow % 2 * 9, host.offsetY + 16 + cursorRow * 16, 3);
        }
    }

    /**
     * Drawn only after a finished scan has found at least one matching swap. It highlights the
     * last pair found.
     */
    private void drawSweep() {
        if (scanRow != 7 || hintCount <= 0) return;
        // After the 200-frame delay set by findHint, a 7 px wide clip strip moves 3 px per frame
        // and reveals frame 2 over the two hint cells. It wraps to the left edge once it passes
        // host.rightX.
        if (sweepDelay == 0) {
            host.graphics.clipRect(sweepX, host.offsetY, 7, GameCanvas.screenHeight);
            casTileSprite.drawFrame(2, host.offsetX + 35 + hintCol1 * 19 + hintRow1 % 2 * 9, host.offsetY + 16 + hintRow1 * 16, 3);
            casTileSprite.drawFrame(2, host.offsetX + 35 + hintCol2 * 19 + hintRow2 % 2 * 9, host.offsetY + 16 + hintRow2 * 16, 3);
            host.resetClip();
            if ((sweepX += 3) > host.rightX) sweepX = host.offsetX;
        } else sweepDelay--;
    }

    /** Advance the hint scanner by up to 10 cells per call, testing swap-direction candidates */
    private void findHint() {
        // scanRow 7 means the scan is done until update's cascade branch resets it.
        if (scanRow >= 7) return;
        // Up to ten cells are checked per call, so the 53 cells (four rows of 8, three of 7) take
        // six frames.
        int budget = 10;
        while (--budget >= 0) {
            // Each adjacent pair is tested once, from its upper or left cell: the right neighbour
            // and the two neighbours below. Colours are only ever placed on active cells, so
            // checking the colour bits is enough.
            if ((grid[scanRow][scanCol] & 1792) > 0 && (grid[scanRow][scanCol] & 14336) != 10240) {
                // The right neighbour exists while scanCol < 7 on even rows and scanCol < 6 on odd
                // rows.
                if (scanCol < 8 - (scanRow % 2 + 1) && (grid[scanRow][scanCol+1] & 1792) > 0 && (grid[scanRow][scanCol+1] & 14336) != 10240 && trySwap(scanCol, scanRow, scanCol+1, scanRow)) {
                    hintCol1 = scanCol; hintRow1 = scanRow; hintCol2 = scanCol+1; hintRow2 = scanRow; hintCount++;
                }
                if (scanRow < 6) {
                    // Below an odd row the neighbours are columns c and c + 1. Both exist because
                    // the even row below has 8 cells.
                    if (scanRow % 2 > 0) {
                        if ((grid[scanRow+1][scanCol] & 1792) > 0 && (grid[scanRow+1][scanCol] & 14336) != 10240 && trySwap(scanCol, scanRow, scanCol, scanRow+1)) {
                            hintCol1 = scanCol; hintRow1 = scanRow; hintCol2 = scanCol; hintRow2 = scanRow+1; hintCount++;
                        }
                        if ((grid[scanRow+1][scanCol+1] & 1792) > 0 && (grid[scanRow+1][scanCol+1] & 14336) != 10240 && trySwap(scanCol, scanRow, scanCol+1, scanRow+1)) {
                            hintCol1 = scanCol; hintRow1 = scanRow; hintCol2 = scanCol+1; hintRow2 = scanRow+1; hintCount++;
                        }
                    } else {
                        // Below an even row the neighbours are c - 1 and c. Both are guarded
                        // because the odd row below ends at index 6.
                        if (scanCol > 0 && (grid[scanRow+1][scanCol-1] & 1792) > 0 && (grid[scanRow+1][scanCol-1] & 14336) != 10240 && trySwap(scanCol, scanRow, scanCol-1, scanRow+1)) {
                            hintCol1 = scanCol; hintRow1 = scanRow; hintCol2 = scanCol-1; hintRow2 = scanRow+1; hintCount++;
                        }
                        if (scanCol < 7 && (grid[scanRow+1][scanCol] & 1792) > 0 && (grid[scanRow+1][scanCol] & 14336) != 10240 && trySwap(scanCol, scanRow, scanCol, scanRow+1)) {
                            hintCol1 = scanCol; hintRow1 = scanRow; hintCol2 = scanCol; hintRow2 = scanRow+1; hintCount++;
                        }
                    }
                }
            }
            // Finishing row 6 ends the scan and sets a 200-frame delay before drawSweep starts.
            if (++scanCol >= 8 - scanRow % 2) { scanCol = 0; scanRow++; if (scanRow == 7) { sweepDelay = 200; return; } }
        }
    }

    /**
     * Tests whether swapping the colours of a and b would make a run, calling hasMatchAt on both
     * cells. The grid is restored on both paths, so only the return value differs.
     */
    private static boolean trySwap(int ac, int ar, int bc, int br) {
        int colorA = grid[ar][ac] & 1792;
        grid[ar][ac] = grid[ar][ac] & ~1792 | grid[br][bc] & 1792;
        grid[br][bc] = grid[br][bc] & ~1792 | colorA;
        if (hasMatchAt(ac, ar) || hasMatchAt(bc, br)) {
            // b is set first from a's current colour, which is b's original, and then a from colorA.
            grid[br][bc] = grid[br][bc] & ~1792 | grid[ar][ac] & 1792;
            grid[ar][ac] = grid[ar][ac] & ~1792 | colorA;
            return true;
        }
        grid[br][bc] = grid[br][bc] & ~1792 | grid[ar][ac] & 1792;
        grid[ar][ac] = grid[ar][ac] & ~1792 | colorA;
        return false;
    }

    /** Handle cursor movement and swap-target selection based on key input */
    private void handleInput() {
        // In cursor mode each key moves the cursor to one neighbouring active cell if there is
        // one; otherwise the cursor stays. Fully frozen cells can be visited but not selected.
        if (gameState == 1) {
            // Codes 15 or 6 move right within the row.
            if (GameCanvas.isPressed(15) || GameCanvas.isPressed(6)) {
                if (cursorCol < 7 - cursorRow % 2) {
                    nextCol = cursorCol + 1;
                    if ((grid[cursorRow][nextCol] & 32768) != 0) { cursorCol = nextCol; return; }
                }
            } else if (GameCanvas.isPressed(14) || GameCanvas.isPressed(4)) {
                // Codes 14 or 4 move left within the row.
                if (cursorCol > 0) {
                    nextCol = cursorCol - 1;
                    if ((grid[cursorRow][nextCol] & 32768) != 0) { cursorCol = nextCol; return; }
                }
            } else if (GameCanvas.isPressed(12) || GameCanvas.isPressed(2) || GameCanvas.isPressed(1)) {
                // Codes 12, 2 or 1 move up. The upper-left neighbour is tried first, then the
                // upper-right one if the first is missing or inactive. Upper-left is column c - 1
                // from an even row and c from an odd row.
                nextRow = cursorRow - 1;
                if (nextRow >= 0) {
                    nextCol = cursorRow % 2 == 0 ? cursorCol - 1 : cursorCol;
                    if (nextCol >= 0 && (grid[nextRow][nextCol] & 32768) != 0) { cursorRow = nextRow; cursorCol = nextCol; return; }
                    nextCol++;
                    if (nextCol < 8 - nextRow % 2 && (grid[nextRow][nextCol] & 32768) != 0) { cursorRow = nextRow; cursorCol = nextCol; return; }
                }
            } else if (GameCanvas.isPressed(13) || GameCanvas.isPressed(8) || GameCanvas.isPressed(9)) {
                // Codes 13, 8 or 9 move down. The lower-right neighbour (c + r % 2) is tried
                // first, then the lower-left one.
                nextRow = cursorRow + 1;
                if (nextRow < 7) {
                    nextCol = cursorRow % 2 > 0 ? cursorCol + 1 : cursorCol;
                    if (nextCol < 8 - nextRow % 2 && (grid[nextRow][nextCol] & 32768) != 0) { cursorRow = nextRow; cursorCol = nextCol; return; }
                    nextCol--;
                    if (nextCol >= 0 && (grid[nextRow][nextCol] & 32768) != 0) { cursorRow = nextRow; cursorCol = nextCol; return; }
                }
            } else if (GameCanvas.isPressed(3)) {
                // Code 3 moves only up-right: column c + 1 from an odd row and c from an even row.
                // Column 7 of an even row has no upper-right neighbour, so it goes up-left
                // instead.
                nextRow = cursorRow - 1;
                if (cursorRow % 2 > 0) nextCol = cursorCol + 1;
                else if (cursorCol == 7) nextCol = cursorCol - 1;
                else nextCol = cursorCol;
                if (nextRow >= 0 && (grid[nextRow][nextCol] & 32768) != 0) { cursorRow = nextRow; cursorCol = nextCol; return; }
            } else if (GameCanvas.isPressed(7)) {
                // Code 7 moves only down-left: column c - 1 from an even row and c from an odd
                // row. Column 0 of an even row goes down-right instead.
                nextRow = cursorRow + 1;
                if (cursorRow % 2 == 0 && cursorCol != 0) nextCol = cursorCol - 1;
                else nextCol = cursorCol;
                if (nextRow < 7 && (grid[nextRow][nextCol] & 32768) != 0) { cursorRow = nextRow; cursorCol = nextCol; return; }
            } else if ((GameCanvas.isPressed(16) || GameCanvas.isPressed(5)) && (grid[cursorRow][cursorCol] & 14336) != 10240) {
                selectCol = cursorCol; selectRow = cursorRow; gameState = 2; return;
            }
        } else if (gameState == 2) {
            // Confirming while the selection is still on the cursor cancels; otherwise the swap
            // animation starts. The key handling below still runs in the same call.
            if (GameCanvas.isPressed(5) || GameCanvas.isPressed(16)) {
                if (selectRow == cursorRow && selectCol == cursorCol) gameState = 1;
                else gameState = 4;
            } else if (GameCanvas.isPressed(11) || GameCanvas.isPressed(10)) {
                gameState = 1;
            }
            // The selection keys move the partner among the cursor's six neighbours. The choice
            // depends on where the selection is now, preferring the neighbour nearest to it on the
            // pressed side, and only active cells that are not fully frozen qualify. On even rows
            // the neighbours above and below are columns c - 1 and c.
            if (cursorRow % 2 == 0) {
                if (selectCol == cursorCol && selectRow == cursorRow) {
                    // From the cursor itself, up tries the upper-left neighbour and then the
                    // upper-right one.
                    if (GameCanvas.isPressed(12) || GameCanvas.isPressed(2)) {
                        if (cursorRow > 0) {
                            if (cursorCol > 0 && (grid[cursorRow-1][cursorCol-1] & 32768) > 0 && (grid[cursorRow-1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow-1; }
                            else if (cursorCol < 7 && (grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                        }
                    } else if (GameCanvas.isPressed(13) || GameCanvas.isPressed(8)) {
                        // Down tries the lower-right neighbour (c) and then the lower-left one (c
                        // - 1).
                        if (cursorRow < 6) {
                            if (cursorCol < 7 && (grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                            else if (cursorCol > 0 && (grid[cursorRow+1][cursorCol-1] & 32768) > 0 && (grid[cursorRow+1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow+1; }
                        }
                    } else if (GameCanvas.isPressed(15) || GameCanvas.isPressed(6)) {
                        // Right tries the right neighbour, then upper-right, then lower-right.
                        if (cursorCol < 7) {
                            if ((grid[cursorRow][cursorCol+1] & 32768) > 0 && (grid[cursorRow][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow; }
                            else if (cursorRow > 0 && (grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                            else if (cursorRow < 6 && (grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                        }
                    } else if (GameCanvas.isPressed(14) || GameCanvas.isPressed(4)) {
                        // Left tries the left neighbour, then lower-left, then upper-left.
                        if (cursorCol > 0) {
                            if ((grid[cursorRow][cursorCol-1] & 32768) > 0 && (grid[cursorRow][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow; }
                            else if (cursorRow < 6 && (grid[cursorRow+1][cursorCol-1] & 32768) > 0 && (grid[cursorRow+1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow+1; }
                            else if (cursorRow > 0 && (grid[cursorRow-1][cursorCol-1] & 32768) > 0 && (grid[cursorRow-1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow-1; }
                        }
                    } else if (GameCanvas.isPressed(12) || GameCanvas.isPressed(2)) {
                        if (cursorRow > 0) {
                            if (cursorCol > 0 && (grid[cursorRow-1][cursorCol-1] & 32768) > 0 && (grid[cursorRow-1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow-1; }
                            else if (cursorCol < 7 && (grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                        }
                    } else if ((GameCanvas.isPressed(13) || GameCanvas.isPressed(8)) && cursorRow < 6) {
                        if (cursorCol < 7 && (grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                        else if (cursorCol > 0 && (grid[cursorRow+1][cursorCol-1] & 32768) > 0 && (grid[cursorRow+1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow+1; }
                    }
                } else if (selectCol == cursorCol + 1 && selectRow == cursorRow) {
                    if (GameCanvas.isPressed(14) || GameCanvas.isPressed(4)) {
                        if (cursorCol > 0 && (grid[cursorRow][cursorCol-1] & 32768) > 0 && (grid[cursorRow][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow; }
                    } else if (GameCanvas.isPressed(12) || GameCanvas.isPressed(2)) {
                        if (cursorRow > 0) {
                            if ((grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                            else if (cursorCol > 0 && (grid[cursorRow-1][cursorCol-1] & 32768) > 0 && (grid[cursorRow-1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow-1; }
                        }
                    } else if ((GameCanvas.isPressed(13) || GameCanvas.isPressed(8)) && cursorRow < 6) {
                        if ((grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                        else if (cursorCol > 0 && (grid[cursorRow+1][cursorCol-1] & 32768) > 0 && (grid[cursorRow+1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow+1; }
                    }
                } else if (selectCol == cursorCol - 1 && selectRow == cursorRow) {
                    if (GameCanvas.isPressed(15) || GameCanvas.isPressed(6)) {
                        if (cursorCol < 7 && (grid[cursorRow][cursorCol+1] & 32768) > 0 && (grid[cursorRow][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow; }
                    } else if (GameCanvas.isPressed(12) || GameCanvas.isPressed(2)) {
                        if (cursorRow > 0) {
                            if ((grid[cursorRow-1][cursorCol-1] & 32768) > 0 && (grid[cursorRow-1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow-1; }
                            else if (cursorCol < 7 && (grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                        }
                    } else if ((GameCanvas.isPressed(13) || GameCanvas.isPressed(8)) && cursorRow < 6) {
                        if ((grid[cursorRow+1][cursorCol-1] & 32768) > 0 && (grid[cursorRow+1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow+1; }
                        else if (cursorCol < 7 && (grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                    }
                } else if (selectCol == cursorCol - 1 && selectRow == cursorRow - 1) {
                    if (GameCanvas.isPressed(14) || GameCanvas.isPressed(4)) {
                        if ((grid[cursorRow][cursorCol-1] & 32768) > 0 && (grid[cursorRow][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow; }
                    } else if (GameCanvas.isPressed(15) || GameCanvas.isPressed(6)) {
                        if (cursorCol < 7) {
                            if ((grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                            else if ((grid[cursorRow][cursorCol+1] & 32768) > 0 && (grid[cursorRow][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow; }
                        }
                    } else if ((GameCanvas.isPressed(13) || GameCanvas.isPressed(8)) && cursorRow < 6) {
                        if ((grid[cursorRow+1][cursorCol-1] & 32768) > 0 && (grid[cursorRow+1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow+1; }
                        else if (cursorCol < 7 && (grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                    }
                } else if (selectCol == cursorCol - 1 && selectRow == cursorRow + 1) {
                    if (GameCanvas.isPressed(14) || GameCanvas.isPressed(4)) {
                        if ((grid[cursorRow][cursorCol-1] & 32768) > 0 && (grid[cursorRow][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow; }
                    } else if (GameCanvas.isPressed(15) || GameCanvas.isPressed(6)) {
                        if (cursorCol < 7) {
                            if ((grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                            else if ((grid[cursorRow][cursorCol+1] & 32768) > 0 && (grid[cursorRow][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow; }
                        }
                    } else if ((GameCanvas.isPressed(12) || GameCanvas.isPressed(2)) && cursorRow > 0) {
                        if ((grid[cursorRow-1][cursorCol-1] & 32768) > 0 && (grid[cursorRow-1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow-1; }
                        else if (cursorCol < 7 && (grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                    }
                } else if (selectCol == cursorCol && selectRow == cursorRow - 1) {
                    if (GameCanvas.isPressed(15) || GameCanvas.isPressed(6)) {
                        if ((grid[cursorRow][cursorCol+1] & 32768) > 0 && (grid[cursorRow][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow; }
                    } else if (GameCanvas.isPressed(14) || GameCanvas.isPressed(4)) {
                        if (cursorCol > 0) {
                            if ((grid[cursorRow-1][cursorCol-1] & 32768) > 0 && (grid[cursorRow-1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow-1; }
                            else if ((grid[cursorRow][cursorCol-1] & 32768) > 0 && (grid[cursorRow][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow; }
                        }
                    } else if ((GameCanvas.isPressed(13) || GameCanvas.isPressed(8)) && cursorRow < 6) {
                        if ((grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                        else if (cursorCol > 0 && (grid[cursorRow+1][cursorCol-1] & 32768) > 0 && (grid[cursorRow+1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow+1; }
                    }
                } else if (selectCol == cursorCol && selectRow == cursorRow + 1) {
                    if (GameCanvas.isPressed(15) || GameCanvas.isPressed(6)) {
                        if ((grid[cursorRow][cursorCol+1] & 32768) > 0 && (grid[cursorRow][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow; }
                    } else if (GameCanvas.isPressed(14) || GameCanvas.isPressed(4)) {
                        if (cursorCol > 0) {
                            if ((grid[cursorRow+1][cursorCol-1] & 32768) > 0 && (grid[cursorRow+1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow+1; }
                            else if ((grid[cursorRow][cursorCol-1] & 32768) > 0 && (grid[cursorRow][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow; }
                        }
                    } else if ((GameCanvas.isPressed(12) || GameCanvas.isPressed(2)) && cursorRow > 0) {
                        if ((grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                        else if (cursorCol > 0 && (grid[cursorRow-1][cursorCol-1] & 32768) > 0 && (grid[cursorRow-1][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow-1; }
                    }
                }
            } else if (selectCol == cursorCol && selectRow == cursorRow) {
                // From the cursor itself, up tries upper-left (c) and then upper-right (c + 1).
                if (GameCanvas.isPressed(12) || GameCanvas.isPressed(2)) {
                    if (cursorRow > 0) {
                        if ((grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                        else if ((grid[cursorRow-1][cursorCol+1] & 32768) > 0 && (grid[cursorRow-1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow-1; }
                    }
                } else if (GameCanvas.isPressed(13) || GameCanvas.isPressed(8)) {
                    // Down tries lower-right (c + 1) and then lower-left (c).
                    if (cursorRow < 6) {
                        if ((grid[cursorRow+1][cursorCol+1] & 32768) > 0 && (grid[cursorRow+1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow+1; }
                        else if ((grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                    }
                } else if (GameCanvas.isPressed(15) || GameCanvas.isPressed(6)) {
                    // Right tries the right neighbour, then upper-right, then lower-right.
                    if (cursorCol < 6 && (grid[cursorRow][cursorCol+1] & 32768) > 0 && (grid[cursorRow][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow; }
                    else if (cursorRow > 0 && (grid[cursorRow-1][cursorCol+1] & 32768) > 0 && (grid[cursorRow-1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow-1; }
                    else if (cursorRow < 6 && (grid[cursorRow+1][cursorCol+1] & 32768) > 0 && (grid[cursorRow+1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow+1; }
                } else if (GameCanvas.isPressed(14) || GameCanvas.isPressed(4)) {
                    // Left tries the left neighbour, then lower-left, then upper-left.
                    if (cursorCol > 0 && (grid[cursorRow][cursorCol-1] & 32768) > 0 && (grid[cursorRow][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow; }
                    else if (cursorRow < 6 && (grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                    else if (cursorRow > 0 && (grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                } else if (GameCanvas.isPressed(12) || GameCanvas.isPressed(2)) {
                    if (cursorRow > 0) {
                        if ((grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                        else if ((grid[cursorRow-1][cursorCol+1] & 32768) > 0 && (grid[cursorRow-1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow-1; }
                    }
                } else if ((GameCanvas.isPressed(13) || GameCanvas.isPressed(8)) && cursorRow < 6) {
                    if ((grid[cursorRow+1][cursorCol+1] & 32768) > 0 && (grid[cursorRow+1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow+1; }
                    else if ((grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                }
            } else if (selectCol == cursorCol + 1 && selectRow == cursorRow) {
                if (GameCanvas.isPressed(14) || GameCanvas.isPressed(4)) {
                    if (cursorCol > 0 && (grid[cursorRow][cursorCol-1] & 32768) > 0 && (grid[cursorRow][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow; }
                } else if (GameCanvas.isPressed(12) || GameCanvas.isPressed(2)) {
                    if (cursorRow > 0) {
                        if ((grid[cursorRow-1][cursorCol+1] & 32768) > 0 && (grid[cursorRow-1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow-1; }
                        else if ((grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                    }
                } else if ((GameCanvas.isPressed(13) || GameCanvas.isPressed(8)) && cursorRow < 6) {
                    if ((grid[cursorRow+1][cursorCol+1] & 32768) > 0 && (grid[cursorRow+1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow+1; }
                    else if ((grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                }
            } else if (selectCol == cursorCol - 1 && selectRow == cursorRow) {
                if (GameCanvas.isPressed(15) || GameCanvas.isPressed(6)) {
                    if (cursorCol < 6 && (grid[cursorRow][cursorCol+1] & 32768) > 0 && (grid[cursorRow][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow; }
                } else if (GameCanvas.isPressed(12) || GameCanvas.isPressed(2)) {
                    if (cursorRow > 0) {
                        if ((grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                        else if ((grid[cursorRow-1][cursorCol+1] & 32768) > 0 && (grid[cursorRow-1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow-1; }
                    }
                } else if ((GameCanvas.isPressed(13) || GameCanvas.isPressed(8)) && cursorRow < 6) {
                    if ((grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                    else if ((grid[cursorRow+1][cursorCol+1] & 32768) > 0 && (grid[cursorRow+1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow+1; }
                }
            } else if (selectCol == cursorCol && selectRow == cursorRow - 1) {
                if (GameCanvas.isPressed(14) || GameCanvas.isPressed(4)) {
                    if (cursorCol > 0 && (grid[cursorRow][cursorCol-1] & 32768) > 0 && (grid[cursorRow][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow; }
                } else if (GameCanvas.isPressed(15) || GameCanvas.isPressed(6)) {
                    if ((grid[cursorRow-1][cursorCol+1] & 32768) > 0 && (grid[cursorRow-1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow-1; }
                    else if (cursorCol < 6 && (grid[cursorRow][cursorCol+1] & 32768) > 0 && (grid[cursorRow][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow; }
                } else if ((GameCanvas.isPressed(13) || GameCanvas.isPressed(8)) && cursorRow < 6) {
                    if ((grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                    else if ((grid[cursorRow+1][cursorCol+1] & 32768) > 0 && (grid[cursorRow+1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow+1; }
                }
            } else if (selectCol == cursorCol && selectRow == cursorRow + 1) {
                if (GameCanvas.isPressed(14) || GameCanvas.isPressed(4)) {
                    if (cursorCol > 0 && (grid[cursorRow][cursorCol-1] & 32768) > 0 && (grid[cursorRow][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow; }
                } else if (GameCanvas.isPressed(15) || GameCanvas.isPressed(6)) {
                    if ((grid[cursorRow+1][cursorCol+1] & 32768) > 0 && (grid[cursorRow+1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow+1; }
                    else if (cursorCol < 6 && (grid[cursorRow][cursorCol+1] & 32768) > 0 && (grid[cursorRow][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow; }
                } else if ((GameCanvas.isPressed(12) || GameCanvas.isPressed(2)) && cursorRow > 0) {
                    if ((grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                    else if ((grid[cursorRow-1][cursorCol+1] & 32768) > 0 && (grid[cursorRow-1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow-1; }
                }
            } else if (selectCol == cursorCol + 1 && selectRow == cursorRow - 1) {
                if (GameCanvas.isPressed(15) || GameCanvas.isPressed(6)) {
                    if (cursorCol < 6 && (grid[cursorRow][cursorCol+1] & 32768) > 0 && (grid[cursorRow][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow; }
                } else if (GameCanvas.isPressed(14) || GameCanvas.isPressed(4)) {
                    if ((grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                    else if (cursorCol > 0 && (grid[cursorRow][cursorCol-1] & 32768) > 0 && (grid[cursorRow][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow; }
                } else if ((GameCanvas.isPressed(13) || GameCanvas.isPressed(8)) && cursorRow < 6) {
                    if ((grid[cursorRow+1][cursorCol+1] & 32768) > 0 && (grid[cursorRow+1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow+1; }
                    else if ((grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                }
            } else if (selectCol == cursorCol + 1 && selectRow == cursorRow + 1) {
                if (GameCanvas.isPressed(15) || GameCanvas.isPressed(6)) {
                    if (cursorCol < 6 && (grid[cursorRow][cursorCol+1] & 32768) > 0 && (grid[cursorRow][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow; }
                } else if (GameCanvas.isPressed(14) || GameCanvas.isPressed(4)) {
                    if ((grid[cursorRow+1][cursorCol] & 32768) > 0 && (grid[cursorRow+1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow+1; }
                    else if (cursorCol > 0 && (grid[cursorRow][cursorCol-1] & 32768) > 0 && (grid[cursorRow][cursorCol-1] & 14336) != 10240) { selectCol = cursorCol-1; selectRow = cursorRow; }
                } else if ((GameCanvas.isPressed(12) || GameCanvas.isPressed(2)) && cursorRow > 0) {
                    if ((grid[cursorRow-1][cursorCol+1] & 32768) > 0 && (grid[cursorRow-1][cursorCol+1] & 14336) != 10240) { selectCol = cursorCol+1; selectRow = cursorRow-1; }
                    else if ((grid[cursorRow-1][cursorCol] & 32768) > 0 && (grid[cursorRow-1][cursorCol] & 14336) != 10240) { selectCol = cursorCol; selectRow = cursorRow-1; }
                }
            }
            // Presses are cleared after partner-picking has read them. Cursor mode returns without
            // clearing.
            GameCanvas.clearInput();
        }
    }
}
