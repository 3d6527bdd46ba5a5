/*
 * Runs the hub between mini-games: an island scene where a monkey and a crab wander and the monkey
 * walks to bought items to refill three needs, plus travel, shop, game-select, help and message
 * screens. update() advances one tick and paint() draws one frame, and both switch on state, which
 * setState changes. update() moves cursors, spends GameCanvas.money and runs the slide-in
 * animations, while paint() draws the matching view through drawScene, drawMeters and drawThought.
 * Purchases live in shopItems, slots and islandData. save() packs these into a 93-byte array, and
 * the constructor reads that array back in the same layout.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TravelMenu {

    /**
     * Three slide counters, one per panel group, each counting toward 0. During screen entry,
     * update() takes [0] from 15 to 7, then [1] to 7 while [0] finishes at 0, then [2] to 0 while
     * [1] finishes. That takes 8 + 8 + 15 = 31 ticks. paint() multiplies them into pixel offsets
     * so the frame pieces slide in.
     */
    private int[] slideOffsets;           // per-panel slide animation values
    /**
     * Sprite sheet holding one icon column per hub button, each column iconWidth wide. The upper
     * row is drawn normally and the lower row when the button is selected. drawMenuButtons picks
     * the cell by clipping and shifting the whole image.
     */
    private Image iconsImage;
    /**
     * Sprite sheet of button backgrounds, buttonWidth by buttonHeight per cell. The first row is
     * the plain state and the second row the highlighted state; drawMenuButtons shows one cell
     * through a clip rectangle.
     */
    private Image buttonsImage;
    /**
     * Ten sprites laid 24 px apart, covering 240 px in total. drawScene paints them only for
     * island 1; the tide row shares their x spacing but is shifted each frame by the wave sway.
     */
    private Sprite[] beachWaves;
    private Sprite[] tideWaves;
    /**
     * Scratch position reused by drawMenuButtons for the bottom-centre of the button being drawn.
     * It holds nothing between frames.
     */
    private int drawX;
    private int drawY;
    /**
     * Advanced by 5 each time island 1 is painted and wrapped at 720. The speed of the waves
     * therefore follows the paint rate, not the update rate.
     */
    private int wavePhase;                // wave animation phase
    /**
     * Cell sizes of the icon and button sheets, plus the two pixel gaps drawMenuButtons uses.
     * buttonOffset lifts the buttons above the bottom bar, and iconGap lifts the icon above the
     * button's base.
     */
    private int iconWidth;
    private int iconHeight;
    private int buttonWidth;
    private int buttonHeight;
    private int buttonOffset;
    private int iconGap;
    private GameCanvas game;

    /**
     * Guard that start() sets after its first call, so game.begin runs only once.
     */
    public boolean started;
    public Random random;
    /**
     * One of the GameCanvas screen constants; both update() and paint() switch on it. Values
     * outside the handled cases do nothing in either method.
     */
    public int state;
    /**
     * Selection index whose range depends on state: 0-2 on the island and travel screens, 0-8 in
     * the shop, 0-4 on the game-select screen and 0-1 in a two-choice message. Every screen wraps
     * it at both ends.
     */
    public int cursor;
    /**
     * Indexed [island][category][position][field], 3x3x3x4. Field 0 is the item frame, or -1 for
     * an empty position, and field 1 is the item's tier, which becomes the monkey's action when it
     * reaches the item. Fields 2 and 3 hold the screen x and y after scaling by setSlot.
     */
    public int[][][][] slots;
    /**
     * One row per island. Entries 0-2 are the three meter levels, clamped to 0-5 by the shop;
     * entry 3 is the purchase price and entry 4 the owned flag, 0 or 1. Island 0 starts owned.
     */
    public int[][] islandData;
    public int[][] shopRows;
    public int[][] shopItems;
    // [0] monkey, [1] crab: 0-2 needs, 3-4 target, 5-6 position, 7 action, 8 timer
    public int[][] movers;
    /**
     * Indexed by item frame, this gives the tier copied into slots[..][1] when an item is placed.
     * On arrival the monkey's action becomes that tier. Values 2-7 select the matching use
     * animation in updateActors, and 0 returns the monkey straight to idle with a 125-tick wait.
     */
    public int[] itemTiers;
    public int islandIndex;
    /**
     * Static so it can be set from outside. The help branch of paint() compares it with the screen
     * constants to choose which page of text to draw.
     */
    public static int helpPage;
    /**
     * Message parameters set by showMessage. [0] selects the text, and [1] is the mode: 0 for a
     * notice that closes itself, 1 for a two-option choice. [2] holds the chosen option, or -1
     * until fire is pressed in mode 1.
     */
    public int[] menuArgs;
    /**
     * Set to +6 or -6 on a horizontal move and stepped back toward 0 by one every tick. While it
     * is non-zero, its sign chooses which hand arrow is drawn pressed, so the press shows for six
     * ticks.
     */
    public int shake;
    /**
     * Position 0-2 of the item the monkey is heading for or using within lane laneIndex, or -1
     * when it has none. Cases 2-4 of updateActors and drawThought index slots with it, so it must
     * be valid whenever the action is 2 or higher.
     */
    public int hitSlot;
    /**
     * -1 while no timed message is running. Mode 0 messages set it to 100 on the first tick and
     * close the message when it reaches 0.
     */
    public int countdown;
    /**
     * Cleared at the start of each input tick on the game-select screen. It becomes 1 for a
     * level-up press and 2 for a level-down press, and paint() uses it to draw the matching arrow
     * pressed.
     */
    public int direction;
    /**
     * Rotation angle in degrees, kept in 0-358 by adding 359 whenever it drops below 0. Use
     * actions 3, 4 and 6 step it and pass it to GameCanvas.computeSinCos.
     */
    public int angle;
    /**
     * Set to 10 on each horizontal move and counted down once per input tick. It throttles keys 14
     * and 15 and also drives the carousel slide in paint(). For example, the item shift is 11 *
     * cooldown px on the travel and shop screens, 110 px right after a move and 0 once settled.
     */
    public int cooldown;
    /**
     * -1 while idle; otherwise the frame of the item in use, or -5 or -6 for special poses.
     * drawScene skips painting slot items whose frame equals it while the monkey is using one.
     * drawMonkey makes the monkey hop when it is -5, and drawScene draws the monkey a second time,
     * over the items, when it is -6.
     */
    public int aimCode;
    /**
     * Category 0-2 the monkey is serving. It indexes both the slots category and the matching need
     * in movers[0][0..2], and -1 means nothing has been chosen since construction.
     */
    public int laneIndex;
    public int itemIcon;                  // thought bubble icon, -1 when hidden
    /**
     * +1 after a move toward lower indices, -1 after a move toward higher ones. paint() finds the
     * item that was just left as cursor + inputDir and slides it out in that direction.
     */
    public int inputDir;
    public int itemAlign;                 // thought bubble placement for the monkey's pose
    public Sprite monkey;
    public Sprite crab;
    public Sprite itemActor;
    /**
     * Static frame sets are loaded by the constructor and released by unload() and
     * resetIslandSprites(). They are shared by every instance and by the static draw calls.
     */
    public static FrameSet beachSprite;
    public static FrameSet tideSprite;
    public static FrameSet palmSprite;
    public static FrameSet tradeSprite;
    public static FrameSet playSprite;
    public static FrameSet travelSprite;
    public static FrameSet arrowsSprite;
    public static FrameSet frontendSprite;
    public static FrameSet islandSprite;
    public static FrameSet monkeySprite;
    public static FrameSet crabSprite;
    public static FrameSet itemSprite;
    public static FrameSet handArrowSprite;

    /**
     * saveData may be null, which gives a fresh game. Otherwise it must use the 93-byte layout
     * written by save(): bytes 0-26 are shop bought flags, 27-80 are slot item and tier pairs, and
     * 81-92 are island meters and owned flags. Island prices are not stored and always come from
     * the defaults here.
     */
    public TravelMenu(byte[] saveData, GameCanvas game) {
        iconWidth = 25;
        iconHeight = 25;
        buttonWidth = 46;
        buttonHeight = 29;
        buttonOffset = 1;
        iconGap = 3;
        
        this.game = game;
        started = false;
        // Starting at 15 makes the first screen entered play its full slide-in.
        slideOffsets = new int[]{15, 15, 15};
        countdown = -1;
        random = new Random();
        // Seeded from the clock so monkey and crab wandering differs between runs.
        random.setSeed(System.currentTimeMillis());
        cooldown = 0;
        hitSlot = -1;
        laneIndex = -1;
        itemIcon = -1;
        itemAlign = 0;
        angle = 0;
        aimCode = 0;
        direction = 0;
        shake = 0;
        frontendSprite = new FrameSet("Frontend", 13, this.game);
        islandSprite = new FrameSet("Island", 4, this.game);
        monkeySprite = new FrameSet("Monkey", 23, this.game);
        crabSprite = new FrameSet("Crab", 3, this.game);
        itemSprite = new FrameSet("Item", 21, this.game);
        beachSprite = new FrameSet("beach", 1, this.game);
        tideSprite = new FrameSet("tide", 1, this.game);
        travelSprite = new FrameSet("Travel", 5, this.game);
        arrowsSprite = new FrameSet("Arrows", 4, this.game);
        palmSprite = new FrameSet("PalmTree", 1, this.game);
        tradeSprite = new FrameSet("Trade", 3, this.game);
        playSprite = new FrameSet("play", 5, this.game);
        handArrowSprite = new FrameSet("hArr", 4, this.game);
        // A single sprite reused for every placed item: drawScene sets its frame and position
        // before each paint.
        itemActor = Sprite.create(itemSprite, 0, 0, 0, Graphics.HCENTER | Graphics.BOTTOM, this.game);
        iconsImage = GameCanvas.loadImage("/newIcons.png");
        buttonsImage = GameCanvas.loadImage("/newButtons.png");
        wavePhase = 0;
        beachWaves = new Sprite[10];
        tideWaves = new Sprite[10];
        // Both wave rows share one base position and differ by offset. Each sprite is moved 24 px
        // per index, and the tide row sits 13 px higher until drawScene starts animating it.
        for (int i = 0; i < beachWaves.length; i++) {
            beachWaves[i] = new Sprite(20, this.game);
            tideWaves[i] = new Sprite(20, this.game);
            beachWaves[i].setFrames(beachSprite);
            tideWaves[i].setFrames(tideSprite);
            beachWaves[i].setPosition(0, this.game.screenHeight - GameCanvas.bottomBarHeight - 110);
            tideWaves[i].setPosition(0, this.game.screenHeight - GameCanvas.bottomBarHeight - 110);
            beachWaves[i].setOffset(i * 24, 0);
            tideWaves[i].setOffset(i * 24, -13);
        }
        // The monkey's three needs start full at 1000, and the crab gets 10 in the same slots.
        // Both start idle at (23, 170). Their idle timers of 100 and 50 ticks set when each first
        // picks a destination.
        movers = new int[2][9];
        movers[0][0] = 1000;
        movers[0][1] = 1000;
        movers[0][2] = 1000;
        movers[0][3] = 0;
        movers[0][4] = 0;
        movers[0][5] = 23;
        movers[0][6] = 170;
        movers[0][7] = 0;
        movers[0][8] = 100;
        movers[1][0] = 10;
        movers[1][1] = 10;
        movers[1][2] = 10;
        movers[1][3] = 0;
        movers[1][4] = 0;
        movers[1][5] = 23;
        movers[1][6] = 170;
        movers[1][7] = 0;
        movers[1][8] = 50;
        // Created at the mover position with frame 0 only. Frame order and position are later
        // rewritten by updateActors and drawMonkey.
        monkey = Sprite.create(monkeySprite, 0, movers[0][5], movers[0][6], Graphics.HCENTER | Graphics.BOTTOM, this.game);
        monkey.setFrameDelay(2);
        monkey.setFrameOrder(new int[]{0});
        crab = Sprite.create(crabSprite, 0, movers[1][5], movers[1][6], Graphics.HCENTER | Graphics.BOTTOM, this.game);
        crab.setFrameDelay(2);
        crab.setFrameOrder(new int[]{0});
        // The hub opens on the island screen.
        state = GameCanvas.islandScreen;
        menuArgs = new int[3];
        slots = new int[3][3][3][4];
        // Every position starts empty (-1) with tier 0. The coordinates are in the base layout and
        // setSlot scales them. Islands 0 and 1 share most coordinates, while island 2 uses its own
        // set.
        setSlot(0, 0, 0, -1, 0, 138, 122);
        setSlot(0, 0, 1, -1, 0, 173, 130);
        setSlot(0, 0, 2, -1, 0, 160, 148);
        setSlot(0, 1, 0, -1, 0, 52, 130);
        setSlot(0, 1, 1, -1, 0, 109, 138);
        setSlot(0, 1, 2, -1, 0, 54, 148);
        setSlot(0, 2, 0, -1, 0, 80, 130);
        setSlot(0, 2, 1, -1, 0, 86, 138);
        setSlot(0, 2, 2, -1, 0, 122, 160);
        setSlot(1, 0, 0, -1, 0, 138, 122);
        setSlot(1, 0, 1, -1, 0, 189, 130);
        setSlot(1, 0, 2, -1, 0, 160, 148);
        setSlot(1, 1, 0, -1, 0, 52, 130);
        setSlot(1, 1, 1, -1, 0, 109, 138);
        setSlot(1, 1, 2, -1, 0, 54, 148);
        setSlot(1, 2, 0, -1, 0, 80, 130);
        setSlot(1, 2, 1, -1, 0, 86, 138);
        setSlot(1, 2, 2, -1, 0, 173, 160);
        setSlot(2, 0, 0, -1, 0, 189, 123);
        setSlot(2, 0, 1, -1, 0, 173, 133);
        setSlot(2, 0, 2, -1, 0, 148, 145);
        setSlot(2, 1, 0, -1, 0, 40, 158);
        setSlot(2, 1, 1, -1, 0, 74, 158);
        setSlot(2, 1, 2, -1, 0, 173, 145);
        setSlot(2, 2, 0, -1, 0, 11, 158);
        setSlot(2, 2, 1, -1, 0, 189, 158);
        setSlot(2, 2, 2, -1, 0, 31, 174);
        // The saved pairs are stored position-major: the outer loop is the position i and the
        // inner loops are island j and category k, hence slots[j][k][i]. save() walks the same
        // order, so changing either loop order breaks old saves. Item -1 survives the byte round
        // trip because Java bytes are signed.
        if (saveData != null) {
            // Pair data starts after the 27 bought flags.
            int pos = 27;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    for (int k = 0; k < 3; k++) {
                        slots[j][k][i][0] = saveData[pos++];
                        slots[j][k][i][1] = saveData[pos++];
                    }
                }
            }
        }
        // 18 entries, one per item frame that a shop row can name. shopItems column 0 indexes this
        // array.
        itemTiers = new int[18];
        itemTiers[0] = 4;
        itemTiers[1] = 7;
        itemTiers[2] = 7;
        itemTiers[3] = 7;
        itemTiers[4] = 7;
        itemTiers[5] = 0;
        itemTiers[6] = 0;
        itemTiers[7] = 5;
        itemTiers[8] = 0;
        itemTiers[9] = 2;
        itemTiers[10] = 2;
        itemTiers[11] = 0;
        itemTiers[12] = 3;
        itemTiers[13] = 7;
        itemTiers[14] = 5;
        itemTiers[15] = 6;
        itemTiers[16] = 7;
        itemTiers[17] = 5;
        // Each row holds: [0] item frame and itemTiers index, [1] price, [2] category, which is
        // both the meter and the slots column it fills, [3] meter increase, [4] bought flag. Rows
        // are interleaved by island through shopRows.
        shopItems = new int[][]{
            {9, 200, 0, 2, 0, 0}, {7, 400, 0, 2, 0, 0}, {17, 800, 0, 2, 0, 0},
            {7, 300, 0, 3, 0, 0}, {9, 600, 0, 3, 0, 0}, {9, 1200, 0, 3, 0, 0},
            {14, 500, 0, 5, 0, 0}, {10, 1000, 0, 5, 0, 0}, {14, 2000, 0, 5, 0, 0},
            {0, 200, 1, 2, 0, 0}, {12, 400, 1, 2, 0, 0}, {15, 800, 1, 2, 0, 0},
            {12, 300, 1, 3, 0, 0}, {15, 600, 1, 3, 0, 0}, {0, 1200, 1, 3, 0, 0},
            {15, 500, 1, 5, 0, 0}, {0, 1000, 1, 5, 0, 0}, {12, 2000, 1, 5, 0, 0},
            {1, 200, 2, 2, 0, 0}, {1, 400, 2, 2, 0, 0}, {16, 800, 2, 2, 0, 0},
            {4, 300, 2, 3, 0, 0}, {3, 600, 2, 3, 0, 0}, {1, 1200, 2, 3, 0, 0},
            {13, 500, 2, 5, 0, 0}, {2, 1000, 2, 5, 0, 0}, {13, 2000, 2, 5, 0, 0}
        };
        // Restores each row's bought flag (column 4) from bytes 0-26, in row order.
        if (saveData != null) {
            for (int i = 0; i < 27; i++) {
                shopItems[i][4] = saveData[i];
            }
        }
        // Columns 0-2 are meters, 3 the price and 4 the owned flag. Island 0 is owned and free,
        // while islands 1 and 2 cost 1000 and 2000.
        islandData = new int[][]{{0, 0, 0, 0, 1}, {0, 0, 0, 1000, 0}, {0, 0, 0, 2000, 0}};
        // Meters 0-2 and the owned flag are restored island by island from bytes 81-92, mirroring
        // the end of save().
        if (saveData != null) {
            islandData[0][0] = saveData[81];
            islandData[1][0] = saveData[82];
            islandData[2][0] = saveData[83];
            islandData[0][1] = saveData[84];
            islandData[1][1] = saveData[85];
            islandData[2][1] = saveData[86];
            islandData[0][2] = saveData[87];
            islandData[1][2] = saveData[88];
            islandData[2][2] = saveData[89];
            islandData[0][4] = saveData[90];
            islandData[1][4] = saveData[91];
            islandData[2][4] = saveData[92];
        }
        // Maps each island's shop cursor 0-8 to a shopItems row. Island i gets rows i, i+3, i+6
        // and so on, so each run of three rows with the same category and increase gives one row
        // to each island. For example, island 1 at cursor 0 gets row 1, which is frame 7 at price
        // 400.
        shopRows = new int[][]{{0, 3, 6, 9, 12, 15, 18, 21, 24},
                                {1, 4, 7, 10, 13, 16, 19, 22, 25},
                                {2, 5, 8, 11, 14, 17, 20, 23, 26}};
    }

    /**
     * Packs the shop flags, slot pairs and island meters and flags into 93 bytes, in exactly the
     * layout the constructor reads. It is called after an island purchase and after an item is
     * placed in a slot. Every stored value is small (flags 0-1, meters 0-5, frames -1 to 17, tiers
     * 0-7), so the byte casts keep them intact.
     */
    private void save() {
        byte[] saveData = new byte[93];
        // Bytes 0-26 hold the bought flag of each shop row.
        for (int i = 0; i < 27; i++) {
            saveData[i] = (byte) shopItems[i][4];
        }
        int pos = 27;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    saveData[pos++] = (byte) slots[j][k][i][0];
                    saveData[pos++] = (byte) slots[j][k][i][1];
                }
            }
        }
        // Meters come before owned flags, and island varies fastest within each group. The price
        // column is not stored.
        saveData[81] = (byte) islandData[0][0];
        saveData[82] = (byte) islandData[1][0];
        saveData[83] = (byte) islandData[2][0];
        saveData[84] = (byte) islandData[0][1];
        saveData[85] = (byte) islandData[1][1];
        saveData[86] = (byte) islandData[2][1];
        saveData[87] = (byte) islandData[0][2];
        saveData[88] = (byte) islandData[1][2];
        saveData[89] = (byte) islandData[2][2];
        saveData[90] = (byte) islandData[0][4];
        saveData[91] = (byte) islandData[1][4];
        saveData[92] = (byte) islandData[2][4];
        game.writeSave(saveData);
    }

    /**
     * Does one tick of the current screen. shake decays on every tick whatever the state. The
     * travel, shop and play screens ignore input until their slide-in has finished, and they
     * return early during each animation tick.
     */
    public final void update() {
        int panel;
        if (shake > 0) {
            shake--;
        } else if (shake < 0) {
            shake++;
        }
        switch (state) {
            // The island screen lets the monkey and crab act, and moves the cursor across the
            // three hub buttons with wrap-around. Fire leaves through the button under the cursor:
            // 0 opens travel, 1 opens the shop and 2 opens the game select.
            case GameCanvas.islandScreen:
                updateActors();
                // Each direction accepts either of two key codes. Here there is no cooldown, so a
                // press moves one step per tick.
                if (GameCanvas.isPressed(14) || GameCanvas.isPressed(4)) {
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        cursor = 2;
                    }
                }
                if (GameCanvas.isPressed(15) || GameCanvas.isPressed(6)) {
                    if (cursor < 2) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                }
                // Each branch resets all three slide counters to 15 before switching. Without
                // that, a screen entered a second time would skip its slide-in, because the
                // counters stay at 0 after the first entry.
                if (GameCanvas.isPressed(16) || GameCanvas.isPressed(5)) {
                    switch (cursor) {
                        case 0:
                            slideOffsets[0] = 15;
                            slideOffsets[1] = 15;
                            slideOffsets[2] = 15;
                            GameCanvas.setScreen(GameCanvas.travelScreen);
                            break;
                        case 1:
                            slideOffsets[0] = 15;
                            slideOffsets[1] = 15;
                            slideOffsets[2] = 15;
                            GameCanvas.setScreen(GameCanvas.shopScreen);
                            break;
                        case 2:
                            slideOffsets[0] = 15;
                            slideOffsets[1] = 15;
                            slideOffsets[2] = 15;
                            GameCanvas.setScreen(GameCanvas.playScreen);
                            break;
                    }
                    return;
                }
                return;
            // Actors keep moving behind the travel view. The next three blocks are the staged
            // slide-in; each returns so no input is read until slideOffsets[2] has reached 0.
            case GameCanvas.travelScreen:
                updateActors();
                if (slideOffsets[0] > 7) {
                    slideOffsets[0]--;
                    return;
                }
                if (slideOffsets[1] > 7) {
                    if (slideOffsets[0] > 0) {
                        slideOffsets[0]--;
                    }
                    slideOffsets[1]--;
                    return;
                }
                if (slideOffsets[2] > 0) {
                    if (slideOffsets[1] > 0) {
                        slideOffsets[1]--;
                    }
                    slideOffsets[2]--;
                    // The transition flag clears on the tick the last panel lands, and input
                    // starts on the following tick.
                    if (slideOffsets[2] == 0) {
                        GameCanvas.transitionState = 0;
                        return;
                    }
                    return;
                }
                if (cooldown > 0) {
                    cooldown--;
                }
                direction = 0;
                // Key 14 is accepted only after cooldown has run out. Key 4 is accepted every tick
                // and restarts the cooldown at 10, so either path starts a fresh 10-tick carousel
                // slide.
                if ((cooldown == 0 && GameCanvas.isPressed(14)) || GameCanvas.isPressed(4)) {
                    cooldown = 10;
                    // Moving toward lower indices marks the previous item as cursor + 1, and the
                    // left hand arrow shows pressed for six ticks.
                    inputDir = 1;
                    shake = 6;
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        cursor = 2;
                    }
                }
                if ((cooldown == 0 && GameCanvas.isPressed(15)) || GameCanvas.isPressed(6)) {
                    cooldown = 10;
                    inputDir = -1;
                    shake = -6;
                    if (cursor < 2) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                }
                if (GameCanvas.isPressed(16) || GameCanvas.isPressed(5)) {
                    // Travelling to an owned island costs nothing. It frees the island and item
                    // frame sets and returns to the island screen with islandIndex now pointing at
                    // the chosen island.
                    if (islandData[cursor][4] == 1) {
                        islandIndex = cursor;
                        resetIslandSprites();
                        GameCanvas.setScreen(GameCanvas.islandScreen);
                        return;
                    }
                    // The price test is strict, so money must exceed the price. With the default
                    // price of 1000 for island 1, money of 1000 is refused and 1001 buys it,
                    // leaving 1.
                    if (GameCanvas.money > islandData[cursor][3]) {
                        islandData[cursor][4] = 1;
                        islandIndex = cursor;
                        GameCanvas.money -= islandData[cursor][3];
                        // Buying island 1 or 2 sets entry 0 and entry 1 of game slot 1 or 2 to 0.
                        // The play screen treats -1 in entry 0 as locked, so this opens that game
                        // at level 0 with level 0 selected.
                        if (cursor == 1) {
                            GameCanvas.gameLevels[1][0] = 0;
                            GameCanvas.gameLevels[1][1] = 0;
                        }
                        if (cursor == 2) {
                            GameCanvas.gameLevels[2][0] = 0;
                            GameCanvas.gameLevels[2][1] = 0;
                        }
                        // The island state goes into this class's save bytes, and GameCanvas then
                        // persists its own progress, including the changed money and gameLevels.
                        save();
                        GameCanvas.saveProgress();
                        GameCanvas.setScreen(GameCanvas.islandScreen);
                        return;
                    }
                    // Message 2 in timed mode; the message branch later returns to the previous
                    // screen.
                    showMessage(2, 0);
                    GameCanvas.setScreen(GameCanvas.messageScreen);
                    return;
                }
                return;
            // The shop does not call updateActors, so the monkey and crab stand still while it is
            // open. Its cursor runs over nine items, 0-8.
            case GameCanvas.shopScreen:
                if (slideOffsets[0] > 7) {
                    slideOffsets[0]--;
                    return;
                }
                if (slideOffsets[1] > 7) {
                    if (slideOffsets[0] > 0) {
                        slideOffsets[0]--;
                    }
                    slideOffsets[1]--;
                    return;
                }
                if (slideOffsets[2] > 0) {
                    if (slideOffsets[1] > 0) {
                        slideOffsets[1]--;
                    }
                    slideOffsets[2]--;
                    if (slideOffsets[2] == 0) {
                        GameCanvas.transitionState = 0;
                        return;
                    }
                    return;
                }
                direction = 0;
                if (cooldown > 0) {
                    cooldown--;
                }
                if ((cooldown == 0 && GameCanvas.isPressed(14)) || GameCanvas.isPressed(4)) {
                    cooldown = 10;
                    inputDir = 1;
                    shake = 6;
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        cursor = 8;
                    }
                }
                if ((cooldown == 0 && GameCanvas.isPressed(15)) || GameCanvas.isPressed(6)) {
                    cooldown = 10;
                    inputDir = -1;
                    shake = -6;
                    if (cursor < 8) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                }
                if (GameCanvas.isPressed(16) || GameCanvas.isPressed(5)) {
                    // panel is the shopItems row for this island and cursor position.
                    panel = shopRows[islandIndex][cursor];
                    // Unlike travel, the shop accepts exact money. An item priced 200 can be
                    // bought with exactly 200, leaving 0.
                    if (GameCanvas.money >= shopItems[panel][1]) {
                        if (shopItems[panel][4] == 0) {
                            GameCanvas.money -= shopItems[panel][1];
                            // Column 2 picks which meter of the current island rises by column 3,
                            // clamped at 5. For example, a meter at 4 bought with +3 becomes 7 and
                            // is cut to 5.
                            switch (shopItems[panel][2]) {
                                case 0:
                                    islandData[islandIndex][0] += shopItems[panel][3];
                                    if (islandData[islandIndex][0] > 5) {
                                        islandData[islandIndex][0] = 5;
                                    }
                                    break;
                                case 1:
                                    islandData[islandIndex][1] += shopItems[panel][3];
                                    if (islandData[islandIndex][1] > 5) {
                                        islandData[islandIndex][1] = 5;
                                    }
                                    break;
                                case 2:
                                    islandData[islandIndex][2] += shopItems[panel][3];
                                    if (islandData[islandIndex][2] > 5) {
                                        islandData[islandIndex][2] = 5;
                                    }
                                    break;
                            }
                            shopItems[panel][4] = 1;
                            // Places the item in the first empty position (frame -1) of its
                            // category on the current island. inserted stops later positions from
                            // also taking it. When all three positions are full the purchase still
                            // counts but nothing is placed, and save is called only when a
                            // position was filled.
                            int inserted = 0;
                            for (int j = 0; j < 3; j++) {
                                if (inserted == 0 && slots[islandIndex][shopItems[panel][2]][j][0] == -1) {
                                    // Item frame 15 is placed as frame 8, while the tier is still
                                    // looked up with 15. itemTiers[15] is 6, so that item makes
                                    // the monkey run action 6.
                                    if (shopItems[panel][0] != 15) {
                                        slots[islandIndex][shopItems[panel][2]][j][0] = shopItems[panel][0];
                                    } else {
                                        slots[islandIndex][shopItems[panel][2]][j][0] = 8;
                                    }
                                    // The tier comes from the shop row's frame, not from the frame
                                    // stored in the slot.
                                    slots[islandIndex][shopItems[panel][2]][j][1] = itemTiers[shopItems[panel][0]];
                                    save();
                                    inserted = 1;
                                }
                            }
                            // Message 1 follows a completed purchase, message 0 a row already
                            // bought, and message 2 a lack of money.
                            showMessage(1, 0);
                            GameCanvas.setScreen(GameCanvas.messageScreen);
                        } else {
                            showMessage(0, 0);
                            GameCanvas.setScreen(GameCanvas.messageScreen);
                        }
                    } else {
                        showMessage(2, 0);
                        GameCanvas.setScreen(GameCanvas.messageScreen);
                    }
                    return;
                }
                return;
            // Game-select screen: five games, cursor 0-4. panel is reused here as the highest
            // level the up and down keys may reach.
            case GameCanvas.playScreen:
                panel = 0;
                if (slideOffsets[0] > 7) {
                    slideOffsets[0]--;
                    return;
                }
                if (slideOffsets[1] > 7) {
                    if (slideOffsets[0] > 0) {
                        slideOffsets[0]--;
                    }
                    slideOffsets[1]--;
                    return;
                }
                if (slideOffsets[2] > 0) {
                    if (slideOffsets[1] > 0) {
                        slideOffsets[1]--;
                    }
                    slideOffsets[2]--;
                    if (slideOffsets[2] == 0) {
                        GameCanvas.transitionState = 0;
                        return;
                    }
                    return;
                }
                direction = 0;
                if (cooldown > 0) {
                    cooldown--;
                }
                if ((cooldown == 0 && GameCanvas.isPressed(14)) || GameCanvas.isPressed(4)) {
                    cooldown = 10;
                    inputDir = 1;
                    shake = 6;
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        cursor = 4;
                    }
                }
                if ((cooldown == 0 && GameCanvas.isPressed(15)) || GameCanvas.isPressed(6)) {
                    cooldown = 10;
                    inputDir = -1;
                    shake = -6;
                    if (cursor < 4) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                }
                // The level limit is the smaller of GameCanvas.maxLevels[cursor] and
                // gameLevels[cursor][0]. For example, with a maximum of 9 and entry 0 at 2, the
                // selection in entry 1 wraps over 0-2.
                panel = GameCanvas.maxLevels[cursor];
                if (GameCanvas.gameLevels[cursor][0] <= panel) {
                    panel = GameCanvas.gameLevels[cursor][0];
                }
                // Level down wraps from 0 to the limit, and level up wraps from the limit to 0.
                // direction records which was pressed so paint() can highlight that arrow.
                if (GameCanvas.isPressed(13) || GameCanvas.isPressed(8)) {
                    if (GameCanvas.gameLevels[cursor][1] > 0) {
                        GameCanvas.gameLevels[cursor][1]--;
                    } else {
                        GameCanvas.gameLevels[cursor][1] = panel;
                    }
                    direction = 2;
                }
                if (GameCanvas.isPressed(12) || GameCanvas.isPressed(2)) {
                    if (GameCanvas.gameLevels[cursor][1] < panel) {
                        GameCanvas.gameLevels[cursor][1]++;
                    } else {
                        GameCanvas.gameLevels[cursor][1] = 0;
                    }
                    direction = 1;
                }
                // Fire is ignored for a game whose entry 0 is -1. Otherwise the cursor maps to a
                // fixed game id in GameCanvas.selectedGame, and no screen change happens here.
                if ((GameCanvas.isPressed(16) || GameCanvas.isPressed(5)) && GameCanvas.gameLevels[cursor][0] > -1) {
                    switch (cursor) {
                        case 0:
                            GameCanvas.selectedGame = 2;
                            break;
                        case 1:
                            GameCanvas.selectedGame = 4;
                            break;
                        case 2:
                            GameCanvas.selectedGame = 3;
                            break;
                        case 3:
                            GameCanvas.selectedGame = 5;
                            break;
                        case 4:
                            GameCanvas.selectedGame = 1;
                            break;
                    }
                }
                return;
            // The help screen has no input handling in this method.
            case GameCanvas.helpScreen:
                return;
            case GameCanvas.messageScreen:
                // Mode 0 counts 100 ticks and then closes, and fire closes it sooner. Either way
                // the message is hidden and the previous screen restored.
                switch (menuArgs[1]) {
                    case 0:
                        if (countdown == -1) {
                            countdown = 100;
                        }
                        if (countdown != 0) {
                            countdown--;
                        } else {
                            countdown = -1;
                            GameCanvas.hideMessage();
                            GameCanvas.previousScreen();
                        }
                        if (GameCanvas.isPressed(16) || GameCanvas.isPressed(5)) {
                            GameCanvas.hideMessage();
                            GameCanvas.previousScreen();
                            return;
                        }
                        return;
                    // Mode 1 toggles the cursor between two options. Fire returns to the previous
                    // screen and leaves the chosen index in menuArgs[2] for the caller.
                    case 1:
                        if (GameCanvas.isPressed(14) || GameCanvas.isPressed(4)) {
                            if (cursor > 0) {
                                cursor--;
                            } else {
                                cursor = 1;
                            }
                        }
                        if (GameCanvas.isPressed(15) || GameCanvas.isPressed(6)) {
                            if (cursor < 1) {
                                cursor++;
                            } else {
                                cursor = 0;
                            }
                        }
                        if (GameCanvas.isPressed(16) || GameCanvas.isPressed(5)) {
                            GameCanvas.previousScreen();
                            menuArgs[2] = cursor;
                        }
                        return;
                }
        }
    }

    /**
     * Calls game.begin(GameCanvas.islandScreen) only once per instance, whatever the number of
     * calls.
     */
    public final void start() {
        if (!started) {
            game.begin(GameCanvas.islandScreen);
            started = true;
        }
    }

    /**
     * Draws the current screen. Every menu screen draws the island backdrop first; the island
     * screen draws it with items and actors, while travel, shop, play and help draw it bare.
     * Elements drawn later cover earlier ones, so panels, arrows and the thought bubble come last.
     */
    public final void paint() {
        int row;
        int i;
        switch (state) {
            case GameCanvas.islandScreen:
                // drawScene with true also paints items, monkey and crab. Meters, title, the
                // bottom strip of seven 37 px tiles and the three buttons follow, and the thought
                // bubble goes last so it is not hidden.
                drawScene(true, islandIndex);
                drawMeters();
                Sprite.drawFrame(frontendSprite, 2, 104, 0, 17, game);
                // Text is centred by starting half its measured width left of game.centerX, the
                // pattern used for every centred label here.
                game.drawText(GameCanvas.texts[23], game.centerX - GameCanvas.textWidth(GameCanvas.texts[23], 1) / 2, game.offsetY + 9, 1);
                for (i = 0; i < 7; i++) {
                    Sprite.drawFrame(frontendSprite, 12, 37 * i, GameCanvas.screenHeight - GameCanvas.bottomBarHeight - 19, 3, game);
                }
                drawMenuButtons(cursor);
                drawThought();
                break;
            // An unowned island shows texts[31] and its price. An owned one shows a two-line
            // travel question in the language set by GameCanvas.language, 0-5.
            case GameCanvas.travelScreen:
                drawScene(false, islandIndex);
                Sprite.drawFrame(frontendSprite, 2, 104, 0, 17, game);
                game.drawText(GameCanvas.texts[24], game.centerX - GameCanvas.textWidth(GameCanvas.texts[24], 1) / 2, game.offsetY + 9, 1);
                game.drawPanel(game.offsetX + 34, game.offsetY + 71, 138, 5, game.centerX);
                if (islandData[cursor][4] == 0) {
                    game.drawText(GameCanvas.texts[31], game.centerX - GameCanvas.textWidth(GameCanvas.texts[31], 1) / 2, game.offsetY + 71 - GameCanvas.lineHeight + 2, 1);
                    game.drawNumber("$", islandData[cursor][3], game.centerX - GameCanvas.numberWidth("$", islandData[cursor][3], 1) / 2, game.offsetY + 71, 1);
                } else {
                    switch (GameCanvas.language) {
                        case 0:
                            game.drawText("TRAVEL TO", game.centerX - GameCanvas.textWidth("TRAVEL TO", 1) / 2, game.offsetY + 71 - GameCanvas.lineHeight + 2, 1);
                            game.drawText("THIS ISLAND?", game.centerX - GameCanvas.textWidth("THIS ISLAND?", 1) / 2, game.offsetY + 71, 1);
                            break;
                        case 1:
                            game.drawText("ALLER A", game.centerX - GameCanvas.textWidth("ALLER A", 1) / 2, game.offsetY + 71 - GameCanvas.lineHeight + 2, 1);
                            game.drawText("CETTE ILE?", game.centerX - GameCanvas.textWidth("CETTE ILE?", 1) / 2, game.offsetY + 71, 1);
                            break;
                        case 2:
                            game.drawText("IN DIESES", game.centerX - GameCanvas.textWidth("IN DIESES", 1) / 2, game.offsetY + 71 - GameCanvas.lineHeight + 2, 1);
                            game.drawText("LAND REISEN?", game.centerX - GameCanvas.textWidth("LAND REISEN?", 1) / 2, game.offsetY + 71, 1);
                            break;
                        case 3:
                            game.drawText("VUOI VIAGGIARE", game.centerX - GameCanvas.textWidth("VUOI VIAGGIARE", 1) / 2, game.offsetY + 71 - GameCanvas.lineHeight + 2, 1);
                            game.drawText("FINO ALLISOLA?", game.centerX - GameCanvas.textWidth("FINO ALLISOLA?", 1) / 2, game.offsetY + 71, 1);
                            break;
                        case 4:
                            game.drawText("yVIAJAR A", game.centerX - GameCanvas.textWidth("yVIAJAR A", 1) / 2, game.offsetY + 71 - GameCanvas.lineHeight + 2, 1);
                            game.drawText("ESTA ISLA?", game.centerX - GameCanvas.textWidth("ESTA ISLA?", 1) / 2, game.offsetY + 71, 1);
                            break;
                        case 5:
                            game.drawText("ODCESTOVAT", game.centerX - GameCanvas.textWidth("ODCESTOVAT", 1) / 2, game.offsetY + 71 - GameCanvas.lineHeight + 2, 1);
                            game.drawText("NA OSTROV?", game.centerX - GameCanvas.textWidth("NA OSTROV?", 1) / 2, game.offsetY + 71, 1);
                            break;
                    }
                }
                // The right panel slides in from x = 104 + 13 * slideOffsets[2]: 299 at the start
                // and 104 once the counter reaches 0.
                Sprite.drawFrame(tradeSprite, 2, 104 + 13 * slideOffsets[2], 124, 17, game);
                if (slideOffsets[2] == 0) {
                    // The item the cursor has just left, wrapped over 0-2, slides out while the
                    // current item slides in.
                    int previousCursor = cursor + inputDir;
                    if (previousCursor > 2) {
                        previousCursor = 0;
                    }
                    if (previousCursor < 0) {
                        previousCursor = 2;
                    }
                    // After a move toward lower indices inputDir is 1 and cooldown 10, so the
                    // current island starts 110 px left and the previous one sits at 0. Each tick
                    // both move 11 px right, until the current island rests at 0 and the previous
                    // one at +110. A forward move mirrors this.
                    int currentShift = -inputDir * (11 * cooldown);
                    int previousShift = inputDir * (110 - 11 * cooldown);
                    Sprite.drawFrame(travelSprite, cursor, 104 + currentShift, 104 + GameCanvas.scaleY(50), 3, game);
                    // Frame 3 is laid over the island frame, and frame 4 is added 23 px left and
                    // 18 px up when the island is not owned.
                    Sprite.drawFrame(travelSprite, 3, 104 + currentShift, 104 + GameCanvas.scaleY(50), 3, game);
                    if (islandData[cursor][4] == 0) {
                        Sprite.drawFrame(travelSprite, 4, (104 - 23) + currentShift, 104 + GameCanvas.scaleY(50) - 18, 20, game);
                    }
                    Sprite.drawFrame(travelSprite, previousCursor, 104 + previousShift, 104 + GameCanvas.scaleY(50), 3, game);
                    Sprite.drawFrame(travelSprite, 3, 104 + previousShift, 104 + GameCanvas.scaleY(50), 3, game);
                    if (islandData[previousCursor][4] == 0) {
                        Sprite.drawFrame(travelSprite, 4, (104 - 23) + previousShift, 104 + GameCanvas.scaleY(50) - 18, 20, game);
                    }
                }
                // The side pieces begin 2 * 15 = 30 px outside each edge and close in as
                // slideOffsets[0] falls to 0.
                Sprite.drawFrame(tradeSprite, 0, -2 * slideOffsets[0], 124, 20, game);
                Sprite.drawFrame(tradeSprite, 0, GameCanvas.screenWidth + 2 * slideOffsets[0], 124, 24, game);
                // The bottom piece sits at y = 127 + slideOffsets[1] * 83 / 15, which is 210 at 15
                // and 127 at 0.
                Sprite.drawFrame(tradeSprite, 1, 0, 127 + slideOffsets[1] * 83 / 15, 36, game);
                if (slideOffsets[2] == 0) {
                    // Money and hand arrows appear only after the slide-in. The money rides the
                    // bottom piece's offset, and each arrow uses its pressed frame while shake has
                    // that arrow's sign.
                    game.drawNumber(" ", GameCanvas.money, game.centerX - GameCanvas.numberWidth(null, GameCanvas.money, 1) / 2, game.offsetY - 12 + 124 + slideOffsets[1] * 83 / 15, 1);
                    Sprite.drawFrame(handArrowSprite, shake > 0 ? 2 : 0, 8, 156, 6, game);
                    Sprite.drawFrame(handArrowSprite, shake < 0 ? 3 : 1, 200, 156, 10, game);
                }
                break;
            // Same frame layout as travel. The text block is skipped for a row already bought, and
            // it names the meter the item raises, its increase and its price.
            case GameCanvas.shopScreen:
                drawScene(false, islandIndex);
                drawMeters();
                row = shopRows[islandIndex][cursor];
                Sprite.drawFrame(frontendSprite, 2, 104, 0, 17, game);
                game.drawText(GameCanvas.texts[25], game.centerX - GameCanvas.textWidth(GameCanvas.texts[25], 1) / 2, game.offsetY + 9, 1);
                if (shopItems[row][4] != 1) {
                    game.drawPanel(game.offsetX + 34, game.offsetY + 70 + GameCanvas.lineHeight - 2, 138, 5, game.centerX);
                    // Category 0 uses texts[19], category 1 texts[20] and category 2 texts[18],
                    // with the meter increase after " X".
                    switch (shopItems[row][2]) {
                        case 0:
                            game.drawText(GameCanvas.texts[19] + " X" + shopItems[row][3], game.centerX - GameCanvas.textWidth(GameCanvas.texts[19] + " X" + shopItems[row][3], 1) / 2, game.offsetY + 70, 1);
                            break;
                        case 1:
                            game.drawText(GameCanvas.texts[20] + " X" + shopItems[row][3], game.centerX - GameCanvas.textWidth(GameCanvas.texts[20] + " X" + shopItems[row][3], 1) / 2, game.offsetY + 70, 1);
                            break;
                        case 2:
                            game.drawText(GameCanvas.texts[18] + " X" + shopItems[row][3], game.centerX - GameCanvas.textWidth(GameCanvas.texts[18] + " X" + shopItems[row][3], 1) / 2, game.offsetY + 70, 1);
                            break;
                    }
                    game.drawText(GameCanvas.texts[31] + " $" + shopItems[row][1], game.centerX - GameCanvas.textWidth(GameCanvas.texts[31] + " $" + shopItems[row][1], 1) / 2, game.offsetY + 70 + GameCanvas.lineHeight, 1);
                }
                Sprite.drawFrame(tradeSprite, 2, 104 + 13 * slideOffsets[2], 124, 17, game);
                if (slideOffsets[2] == 0) {
                    // The previous item wraps over 0-8 here, and both items are drawn at y = 154
                    // from their shop rows' frames.
                    int previousCursor = cursor + inputDir;
                    if (previousCursor > 8) {
                        previousCursor = 0;
                    }
                    if (previousCursor < 0) {
                        previousCursor = 8;
                    }
                    int currentShift = -inputDir * (11 * cooldown);
                    int previousShift = inputDir * (110 - 11 * cooldown);
                    int previousRow = shopRows[islandIndex][previousCursor];
                    Sprite.drawFrame(itemSprite, shopItems[row][0], 104 + currentShift, 154, 3, game);
                    Sprite.drawFrame(itemSprite, shopItems[previousRow][0], 104 + previousShift, 154, 3, game);
                }
                Sprite.drawFrame(tradeSprite, 0, -2 * slideOffsets[0], 124, 20, game);
                Sprite.drawFrame(tradeSprite, 0, GameCanvas.screenWidth + 2 * slideOffsets[0], 124, 24, game);
                Sprite.drawFrame(tradeSprite, 1, 0, 127 + slideOffsets[1] * 83 / 15, 36, game);
                if (slideOffsets[2] == 0) {
                    game.drawNumber(" ", GameCanvas.money, game.centerX - GameCanvas.numberWidth(null, GameCanvas.money, 1) / 2, game.offsetY - 12 + 124 + slideOffsets[1] * 83 / 15, 1);
                    Sprite.drawFrame(handArrowSprite, shake > 0 ? 2 : 0, 8, 156, 6, game);
                    Sprite.drawFrame(handArrowSprite, shake < 0 ? 3 : 1, 200, 156, 10, game);
                }
                break;
            // Locked games, where entry 0 is -1, show texts[45] and placeholder frame 3. Games 1
            // and 3 show texts[22] without a level or arrows. The others show the selected level
            // counted from 1, with up and down arrows highlighted by direction.
            case GameCanvas.playScreen:
                drawScene(false, islandIndex);
                Sprite.drawFrame(frontendSprite, 2, 104, 0, 17, game);
                game.drawText(GameCanvas.texts[26], game.centerX - GameCanvas.textWidth(GameCanvas.texts[26], 1) / 2, game.offsetY + 9, 1);
                game.drawPanel(game.offsetX + 34, game.offsetY + 70 + 5, 138, 5, game.centerX);
                if (GameCanvas.gameLevels[cursor][0] != -1) {
                    if (cursor == 1 || cursor == 3) {
                        game.drawText(GameCanvas.texts[22], game.centerX - GameCanvas.textWidth(GameCanvas.texts[22], 0) / 2, game.offsetY + 70, 0);
                    } else {
                        game.drawText(GameCanvas.texts[21] + " " + (GameCanvas.gameLevels[cursor][1] + 1), game.centerX - GameCanvas.textWidth(GameCanvas.texts[21] + " " + (GameCanvas.gameLevels[cursor][1] + 1), 0) / 2, game.offsetY + 70, 0);
                        Sprite.drawFrame(arrowsSprite, direction == 1 ? 2 : 0, 104, 56, 3, game);
                        Sprite.drawFrame(arrowsSprite, direction == 2 ? 3 : 1, 104, 96, 3, game);
                    }
                } else {
                    game.drawText(GameCanvas.texts[45], game.centerX - GameCanvas.textWidth(GameCanvas.texts[45], 0) / 2, game.offsetY + 70, 0);
                }
                Sprite.drawFrame(tradeSprite, 2, 104 + 13 * slideOffsets[2], 124, 17, game);
                if (slideOffsets[2] == 0) {
                    int previousCursor = cursor + inputDir;
                    if (previousCursor > 4) {
                        previousCursor = 0;
                    }
                    if (previousCursor < 0) {
                        previousCursor = 4;
                    }
                    // The play carousel steps 13 px per cooldown tick, 130 px in total, instead of
                    // the 11 px used by travel and the shop.
                    int currentShift = -inputDir * (13 * cooldown);
                    int previousShift = inputDir * (130 - 13 * cooldown);
                    if (GameCanvas.gameLevels[cursor][0] == -1) {
                        Sprite.drawFrame(frontendSprite, 3, 104 + currentShift, 154, 3, game);
                    } else {
                        Sprite.drawFrame(playSprite, cursor, 104 + currentShift, 154, 3, game);
                    }
                    if (GameCanvas.gameLevels[previousCursor][0] == -1) {
                        Sprite.drawFrame(frontendSprite, 3, 104 + previousShift, 154, 3, game);
                    } else {
                        Sprite.drawFrame(playSprite, previousCursor, 104 + previousShift, 154, 3, game);
                    }
                }
                Sprite.drawFrame(tradeSprite, 0, -2 * slideOffsets[0], 124, 20, game);
                Sprite.drawFrame(tradeSprite, 0, GameCanvas.screenWidth + 2 * slideOffsets[0], 124, 24, game);
                Sprite.drawFrame(tradeSprite, 1, 0, 127 + slideOffsets[1] * 83 / 15, 36, game);
                if (slideOffsets[2] == 0) {
                    game.drawNumber(" ", GameCanvas.money, game.centerX - GameCanvas.numberWidth(null, GameCanvas.money, 1) / 2, game.offsetY - 12 + 124 + slideOffsets[1] * 83 / 15, 1);
                    Sprite.drawFrame(handArrowSprite, shake > 0 ? 2 : 0, 8, 156, 6, game);
                    Sprite.drawFrame(handArrowSprite, shake < 0 ? 3 : 1, 200, 156, 10, game);
                }
                break;
            // Help draws a panel over the bare backdrop. helpPage chooses the page and
            // GameCanvas.language the strings. Body rows start one lineHeight below offsetY + 34,
            // and the header uses font 0 while the body uses font 1.
            case GameCanvas.helpScreen:
                drawScene(false, islandIndex);
                game.drawPanel(game.offsetX + 26, game.offsetY + 27, 156, 138, game.centerX);
                switch (GameCanvas.language) {
                    case 0:
                        if (helpPage == GameCanvas.islandScreen) {
                            game.drawCenteredText("HELP", game.offsetY + 27, 0);
                            game.drawCenteredText("PLAY GAMES TO", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("MAKE MONEY. ", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("BUY ISLANDS", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("TO UNLOCK NEW", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("GAMES.", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("BUY ITEMS TO", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("KEEP YOUR", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                            game.drawCenteredText("MONKEY HAPPY!", game.offsetY + 34 + GameCanvas.lineHeight * 8, 1);
                            game.drawCenteredText("GOOD LUCK", game.offsetY + 34 + GameCanvas.lineHeight * 10, 1);
                        } else if (helpPage == GameCanvas.travelScreen) {
                            game.drawCenteredText("HELP", game.offsetY + 27, 0);
                            game.drawCenteredText("BUY ISLANDS", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("TO UNLOCK GAMES", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("USE 4, 6,", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("AND 5 TO", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("SELECT AN", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("ISLAND AND", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                            game.drawCenteredText("PURCHASE.", game.offsetY + 34 + GameCanvas.lineHeight * 8, 1);
                            game.drawCenteredText("GOOD LUCK", game.offsetY + 34 + GameCanvas.lineHeight * 10, 1);
                        } else if (helpPage == GameCanvas.shopScreen) {
                            game.drawCenteredText("HELP", game.offsetY + 27, 0);
                            game.drawCenteredText("PURCHASE ITEMS", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("TO KEEP YOUR", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("MONKEY HAPPY!", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("USE 4, 6, LEFT", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("AND RIGHT KEYS", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("TO SELECT ITEMS,", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                            game.drawCenteredText("5/FIRE TO BUY.", game.offsetY + 34 + GameCanvas.lineHeight * 8, 1);
                            game.drawCenteredText("GOOD LUCK", game.offsetY + 34 + GameCanvas.lineHeight * 10, 1);
                        } else if (helpPage == GameCanvas.playScreen) {
                            game.drawCenteredText("HELP", game.offsetY + 27, 0);
                            game.drawCenteredText("PLAY GAMES!", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("USE 4, 6, LEFT", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("AND RIGHT KEYS", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("TO SELECT GAME.", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("2, 8, UP, DOWN", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("SELECTS LEVEL.", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("5/FIRE TO PLAY!", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                            game.drawCenteredText("GOOD LUCK", game.offsetY + 34 + GameCanvas.lineHeight * 10, 1);
                        }
                        break;
                    case 1:
                        if (helpPage == GameCanvas.islandScreen) {
                            game.drawCenteredText("AIDE DU ILE", game.offsetY + 27, 0);
                            game.drawCenteredText("JOUEZ AUX MINI", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("JEUX POUR GAGNER", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("DE L'ARGENT", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("ACHETEZ DES ILES", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("POUR DEBLOQUER", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("DE NOUVEAUX JEUX", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("ACHETEZ DES", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                            game.drawCenteredText("CHOSES REND", game.offsetY + 34 + GameCanvas.lineHeight * 8, 1);
                            game.drawCenteredText("VOTRE SINGE", game.offsetY + 34 + GameCanvas.lineHeight * 9, 1);
                            game.drawCenteredText("HEUREUX.", game.offsetY + 34 + GameCanvas.lineHeight * 10, 1);
                        } else if (helpPage == GameCanvas.travelScreen) {
                            game.drawCenteredText("VOYAGER", game.offsetY + 27, 0);
                            game.drawCenteredText("ACHETEZ DES ILES", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("POUR DEBLOQUER", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("DE JEUX.", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("LES TOUCHES 4, 5", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("ET 6 POUR", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("SELECTIONNER", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("UNE ILE ET", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                            game.drawCenteredText("ACHETER.", game.offsetY + 34 + GameCanvas.lineHeight * 8, 1);
                        } else if (helpPage == GameCanvas.shopScreen) {
                            game.drawCenteredText("ACHATS", game.offsetY + 27, 0);
                            game.drawCenteredText("LES TOUCHES", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("4, 6, GAUCHE", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("ET DROITE POUR", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("SELECTIONNER ET", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("5 POUR ACHETER.", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                        } else if (helpPage == GameCanvas.playScreen) {
                            game.drawCenteredText("JOUER", game.offsetY + 27, 0);
                            game.drawCenteredText("LES TOUCHES", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("4, 6 GAUCHE", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("ET DROITE POUR", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("CHOISIR UN JEUX.", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("2, 8, HAUT ET", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("BAS POUR CHOISIR", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("UN NIVEAU ET", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                            game.drawCenteredText("5 POUR JOUER", game.offsetY + 34 + GameCanvas.lineHeight * 8, 1);
                        }
                        break;
                    case 2:
                        if (helpPage == GameCanvas.islandScreen) {
                            game.drawCenteredText("INSLE HILFE", game.offsetY + 27, 0);
                            game.drawCenteredText("VERDIENT GELD", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("DURCH SPIELEN", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("DER MINI-SPIELE.", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("KAUFE INSELN", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("UM NEUE SPIELE", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("ZU ENTSPERREN", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("KAUFE DEINEM", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                            game.drawCenteredText("AFFEN WAS, UM", game.offsetY + 34 + GameCanvas.lineHeight * 8, 1);
                            game.drawCenteredText("IHN BEI LAUNE", game.offsetY + 34 + GameCanvas.lineHeight * 9, 1);
                            game.drawCenteredText("ZU HALTEN", game.offsetY + 34 + GameCanvas.lineHeight * 10, 1);
                        } else if (helpPage == GameCanvas.travelScreen) {
                            game.drawCenteredText("REISEN", game.offsetY + 27, 0);
                            game.drawCenteredText("KAUF INSELN", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("UM SPIELE ZU", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("ENTSPERREN", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("DRmCK 4 ODER 6", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("ZUM AUSWAHLEN", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("UND 5 UM DIESE", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("INSEL ZU KAUFEN", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                        } else if (helpPage == GameCanvas.shopScreen) {
                            game.drawCenteredText("EINKAUFEN", game.offsetY + 27, 0);
                            game.drawCenteredText("DRmCK 4 ODER", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("6 ZUM AUSWAHLEN", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("UND 5 ZUM KAUFEN", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                        } else if (helpPage == GameCanvas.playScreen) {
                            game.drawCenteredText("SPIELEN", game.offsetY + 27, 0);
                            game.drawCenteredText("NUTZE 4, 6 UND", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("LINKS, RECHTS", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("UM EIN SPIEL", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("AUSZUWcHLEN.", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("DRmCKE 2, 8", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("ODER OBEN UND", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("UNTERN UM DEN", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                            game.drawCenteredText("SCHWIERIGKEIT", game.offsetY + 34 + GameCanvas.lineHeight * 8, 1);
                            game.drawCenteredText("AUSZUWcHLEN.", game.offsetY + 34 + GameCanvas.lineHeight * 9, 1);
                            game.drawCenteredText("DRmCKE 5 UM", game.offsetY + 34 + GameCanvas.lineHeight * 10, 1);
                            game.drawCenteredText("DAS SPIEL ZU", game.offsetY + 34 + GameCanvas.lineHeight * 11, 1);
                            game.drawCenteredText("STARTEN.", game.offsetY + 34 + GameCanvas.lineHeight * 12, 1);
                        }
                        break;
                    case 3:
                        if (helpPage == GameCanvas.islandScreen) {
                            game.drawCenteredText("AIUTO", game.offsetY + 27, 0);
                            game.drawCenteredText("GIOCA IL GIOCHI", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("PER FARE I SOLDI", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("COMPRA LE ISOLE", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("PER ATTIVARE", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("IL NUOVO GIOCO", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("COMPRA LE COSE", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("PER FARE", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                            game.drawCenteredText("CONTENTARE ALLA", game.offsetY + 34 + GameCanvas.lineHeight * 8, 1);
                            game.drawCenteredText("TUA SCIMMIA", game.offsetY + 34 + GameCanvas.lineHeight * 9, 1);
                        } else if (helpPage == GameCanvas.travelScreen) {
                            game.drawCenteredText("VIAGGIARE", game.offsetY + 27, 0);
                            game.drawCenteredText("COMPRA LE ISOLE", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("PER ATTIVARE", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("I GIOCHI.", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("USO 4, 6 E 5", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("PER SELEZIONARE", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("UN'ISOLA E PER", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("COMPRARE.", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                        } else if (helpPage == GameCanvas.shopScreen) {
                            game.drawCenteredText("NEGOZIO", game.offsetY + 27, 0);
                            game.drawCenteredText("USO 4,6,DESTRE", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("E SINISTRE DA", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("SELEZIONARE", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("5/FUOCO DA", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("COMPRARE", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                        } else if (helpPage == GameCanvas.playScreen) {
                            game.drawCenteredText("GIOCA", game.offsetY + 27, 0);
                            game.drawCenteredText("USO 4,6,CHIAVI", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("DESTRE E", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("SINISTRE PER", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("SELEZIONARE UN", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("GIOCO.", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("2, 8, SU, GI", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("SELEZIONA LIVELLO", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                            game.drawCenteredText("5/FUOCO A GIOCO", game.offsetY + 34 + GameCanvas.lineHeight * 8, 1);
                        }
                        break;
                    case 4:
                        if (helpPage == GameCanvas.islandScreen) {
                            game.drawCenteredText("AYUDA", game.offsetY + 27, 0);
                            game.drawCenteredText("JUEGA PARA", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("GANAR DINERO", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("COMPRA ISLAS", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("Y GANA NUEVOS", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("JUEGOS.", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("COMPRA OBJETOS", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("PARA QUE TU", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                            game.drawCenteredText("MONO ESTE FELIZ", game.offsetY + 34 + GameCanvas.lineHeight * 8, 1);
                        } else if (helpPage == GameCanvas.travelScreen) {
                            game.drawCenteredText("VIAJES", game.offsetY + 27, 0);
                            game.drawCenteredText("COMPRA ISLAS", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("Y GANA JUEGOS.", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("PULSA 4,5 Y 6", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("PARA ELEGIR", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("UNA ISLA Y", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("COMPRARLA", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                        } else if (helpPage == GameCanvas.shopScreen) {
                            game.drawCenteredText("TIENDA", game.offsetY + 27, 0);
                            game.drawCenteredText("UTILIZA 4, 6", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("IZQUIERDA Y ", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("DERECHA PARA", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("SELECCIONAR", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("Y 5/ACCION", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("PARA ELEGIR", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                        } else if (helpPage == GameCanvas.playScreen) {
                            game.drawCenteredText("JUEGOS", game.offsetY + 27, 0);
                            game.drawCenteredText("PULSA 4, 6", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("IZQUIERDA Y", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("DERECHA PARA", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("ELEGIR JUEGO", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("2,8,ARRIBA", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("Y ABAJO PARA", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("ELEGIR EL", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                            game.drawCenteredText("NIVEL.", game.offsetY + 34 + GameCanvas.lineHeight * 8, 1);
                            game.drawCenteredText("5 PARA JUGAR", game.offsetY + 34 + GameCanvas.lineHeight * 9, 1);
                        }
                        break;
                    case 5:
                        if (helpPage == GameCanvas.islandScreen) {
                            game.drawCenteredText("NaPOVqDA", game.offsetY + 27, 0);
                            game.drawCenteredText("PLaxOVe DOLARY", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("ZhSKas HRANhM", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("HER.", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("KOUPENhM OSTROVA", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("ODEMrEs NOVe HRY.", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("NAKUPOVaNh DqLa", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("TVwM OPIrKaM", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                            game.drawCenteredText("RADOST.", game.offsetY + 34 + GameCanvas.lineHeight * 8, 1);
                        } else if (helpPage == GameCanvas.travelScreen) {
                            game.drawCenteredText("NaPOVqDA", game.offsetY + 27, 0);
                            game.drawCenteredText("NAKUPOVaNhM OSTROVu", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("ODEMrEs HRY.", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("POUxIJ 4, 6 A", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("5 K VYBRaNh A", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("KOUPI OSTROVA", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                        } else if (helpPage == GameCanvas.shopScreen) {
                            game.drawCenteredText("NaPOVqDA", game.offsetY + 27, 0);
                            game.drawCenteredText("NAKUPOVaNh DqLa", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("TVwM OPIrKaM", game.offsetY + 34 + GameCanvas.lineHeight * 2, 1);
                            game.drawCenteredText("RADOST.", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("POUxIJ 4, 6 A", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("5 K VYBRaNh A", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("KOUPI OSTROVA", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                        } else if (helpPage == GameCanvas.playScreen) {
                            game.drawCenteredText("NaPOVqDA", game.offsetY + 27, 0);
                            game.drawCenteredText("HREJ HRY", game.offsetY + 34 + GameCanvas.lineHeight, 1);
                            game.drawCenteredText("POUxIJ 4, 6 PRO", game.offsetY + 34 + GameCanvas.lineHeight * 3, 1);
                            game.drawCenteredText("VwBqR HRY", game.offsetY + 34 + GameCanvas.lineHeight * 4, 1);
                            game.drawCenteredText("2, 8 PRO VwBqR", game.offsetY + 34 + GameCanvas.lineHeight * 5, 1);
                            game.drawCenteredText("vROVNq", game.offsetY + 34 + GameCanvas.lineHeight * 6, 1);
                            game.drawCenteredText("5 PRO ZAHaJENh", game.offsetY + 34 + GameCanvas.lineHeight * 7, 1);
                            game.drawCenteredText("HRY", game.offsetY + 34 + GameCanvas.lineHeight * 8, 1);
                        }
                        break;
                }
                break;
            // The message strip sits 55 px above the bottom bar. menuArgs[0] picks the text: 0 for
            // a row already bought, 1 after a purchase and 2 for a lack of money, matching the
            // showMessage calls in update().
            case GameCanvas.messageScreen:
                game.drawPanel(game.offsetX + 26, GameCanvas.screenHeight - GameCanvas.bottomBarHeight - 59 + 4, 156, GameCanvas.lineHeight, game.centerX);
                switch (menuArgs[0]) {
                    case 0:
                        game.drawText(GameCanvas.texts[32], game.centerX - GameCanvas.textWidth(GameCanvas.texts[32], 1) / 2, GameCanvas.screenHeight - GameCanvas.bottomBarHeight - 59 + 4, 1);
                        break;
                    case 1:
                        game.drawText(GameCanvas.texts[44], game.centerX - GameCanvas.textWidth(GameCanvas.texts[44], 1) / 2, GameCanvas.screenHeight - GameCanvas.bottomBarHeight - 59 + 4, 1);
                        break;
                    case 2:
                        game.drawText(GameCanvas.texts[33], game.centerX - GameCanvas.textWidth(GameCanvas.texts[33], 1) / 2, GameCanvas.screenHeight - GameCanvas.bottomBarHeight - 59 + 4, 1);
                        break;
                }
                break;
        }
    }

    /**
     * Paints the backdrop of the given island. With drawSlots true it then paints that island's
     * placed items with the monkey and crab sorted among them by y, and on island 1 the palms are
     * drawn last over everything. The island argument selects both the backdrop and the slots
     * plane, so the caller passes islandIndex for the current island.
     */
    public final void drawScene(boolean drawSlots, int island) {
        int waveY;
        int waveX;
        int i;
        // Each flag makes sure its actor is painted once inside the item loop. Any actor still
        // undrawn after the loop is painted above every item.
        int monkeyDrawn = 0;
        int crabDrawn = 0;
        // island is the island index (0-2). It selects both the backdrop and the slots plane.
        switch (island) {
            case 0:
                game.drawSkyBackground();
                // Island 0 tiles frame 2 every 16 px across the top, 20 px above the screen edge,
                // then draws the island frame bottom-centred 25 px above the bar.
                for (i = 0; i < game.screenWidth / 16; i++) {
                    Sprite.drawFrame(islandSprite, 2, i * 16, -20, 20, game);
                }
                Sprite.drawFrame(islandSprite, 0, 104, GameCanvas.screenHeight - GameCanvas.bottomBarHeight - 25, Graphics.HCENTER | Graphics.BOTTOM, game);
                break;
            case 1:
                game.drawSkyBackground();
                GameCanvas.computeSinCos(wavePhase);
                // The tide's vertical offset is 7 * sin >> 14, minus 13. It is then capped at -7,
                // so the tide never rises past that offset.
                waveY = (7 * GameCanvas.sin >> 14) - 13;
                // Half the angle is used for the horizontal sway, so it completes one cycle while
                // wavePhase runs 0 to 720. That is why the wrap point below is 720, not 360.
                GameCanvas.computeSinCos(wavePhase / 2);
                waveX = (7 * GameCanvas.cos >> 14) - 13;
                if (waveY > -7) {
                    waveY = -7;
                }
                // Beach sprites keep their fixed offsets. Each tide sprite is moved to its 24 px
                // slot plus the current sway before painting.
                i = -1;
                while (true) {
                    i++;
                    if (i >= beachWaves.length) {
                        break;
                    }
                    beachWaves[i].paint();
                    tideWaves[i].setOffset(i * 24 + waveX, waveY);
                    tideWaves[i].paint();
                }
                wavePhase += 5;
                if (wavePhase >= 720) {
                    wavePhase -= 720;
                }
                break;
            case 2:
                // Island 2 uses a plain background and two fixed frames, one at the top and one
                // bottom-centred at y = 177.
                game.drawPlainBackground();
                Sprite.drawFrame(islandSprite, 3, 104, 0, 17, game);
                Sprite.drawFrame(islandSprite, 1, 104, 177, Graphics.HCENTER | Graphics.BOTTOM, game);
                break;
        }
        // The outer loop is over the position i and the inner steps over categories 0-2. Before an
        // item lower on screen (larger y) than an actor is painted, that actor is drawn first so
        // the item overlaps it.
        if (drawSlots) {
            // monkey and crab are drawn in between the items so that lower items overlap them
            for (i = 0; i < 3; i++) {
                if (slots[island][0][i][0] != -1) {
                    itemActor.setFrameIndex(slots[island][0][i][0]);
                    itemActor.setPosition(slots[island][0][i][2], slots[island][0][i][3]);
                    if (crabDrawn == 0 && slots[island][0][i][3] > movers[1][6]) {
                        crabDrawn = 1;
                        drawCrab();
                    }
                    if (monkeyDrawn == 0 && slots[island][0][i][3] > movers[0][6]) {
                        monkeyDrawn = 1;
                        drawMonkey();
                    }
                    // While the monkey is using an item (hitSlot and laneIndex set and action not
                    // walking), every item whose frame equals aimCode is skipped. drawThought
                    // draws the held copy instead.
                    if (hitSlot == -1 || laneIndex == -1 || movers[0][7] == 1) {
                        itemActor.paint();
                    } else if (slots[island][0][i][0] != aimCode) {
                        itemActor.paint();
                    }
                }
                if (slots[island][1][i][0] != -1) {
                    itemActor.setFrameIndex(slots[island][1][i][0]);
                    itemActor.setPosition(slots[island][1][i][2], slots[island][1][i][3]);
                    if (crabDrawn == 0 && slots[island][1][i][3] > movers[1][6]) {
                        crabDrawn = 1;
                        drawCrab();
                    }
                    if (monkeyDrawn == 0 && slots[island][1][i][3] > movers[0][6]) {
                        monkeyDrawn = 1;
                        drawMonkey();
                    }
                    if (hitSlot == -1 || laneIndex == -1 || movers[0][7] == 1) {
                        itemActor.paint();
                    } else if (slots[island][1][i][0] != aimCode) {
                        itemActor.paint();
                    }
                }
                if (slots[island][2][i][0] != -1) {
                    itemActor.setFrameIndex(slots[island][2][i][0]);
                    itemActor.setPosition(slots[island][2][i][2], slots[island][2][i][3]);
                    // In category 2 the monkey is tested before the crab, the reverse of
                    // categories 0 and 1. This only changes which actor is drawn first when both
                    // pass under the same item.
                    if (monkeyDrawn == 0 && slots[island][2][i][3] > movers[0][6]) {
                        monkeyDrawn = 1;
                        drawMonkey();
                    }
                    if (crabDrawn == 0 && slots[island][2][i][3] > movers[1][6]) {
                        crabDrawn = 1;
                        drawCrab();
                    }
                    if (hitSlot == -1 || laneIndex == -1 || movers[0][7] == 1) {
                        itemActor.paint();
                    } else if (slots[island][2][i][0] != aimCode) {
                        itemActor.paint();
                    }
                }
            }
            if (monkeyDrawn == 0) {
                drawMonkey();
            }
            if (crabDrawn == 0) {
                drawCrab();
            }
            // Action 7 sets aimCode to -6, which paints the monkey again above every item. Because
            // drawMonkey also steps its animation, that pose advances twice per frame.
            if (aimCode == -6) {
                drawMonkey();
            }
        }
        // Palms go on last so they cover items and actors: two at fixed x and two centred on the
        // left and right screen edges.
        if (island == 1) {
            Sprite.drawFrame(palmSprite, 0, 34, 173, Graphics.HCENTER | Graphics.VCENTER, game);
            Sprite.drawFrame(palmSprite, 0, 0, 138, Graphics.HCENTER | Graphics.VCENTER, game);
            Sprite.drawFrame(palmSprite, 0, 174, 173, Graphics.HCENTER | Graphics.VCENTER, game);
            Sprite.drawFrame(palmSprite, 0, GameCanvas.screenWidth, 138, Graphics.HCENTER | Graphics.VCENTER, game);
        }
    }

    /**
     * One tick of the crab and the monkey. The crab alternates idle and walking. The monkey's
     * movers[0][7] drives a state machine: 0 idle, counting needs down; 1 walking to a target; 2-7
     * using an item for 126 ticks before returning to idle.
     */
    public final void updateActors() {
        int dx;
        int dy;
        // Idle crab counts down its timer. At 0 it picks a target x of 104 + nextInt() % 50, which
        // is 55 to 153 since the remainder can be negative. The target y is 35 to 49 px above the
        // bar on islands 0 and 1, and 15 to 29 px on island 2.
        if (movers[1][7] == 0) {
            movers[1][8]--;
            if (movers[1][8] < 1) {
                movers[1][7] = 1;
                if (islandIndex == 0 || islandIndex == 1) {
                    movers[1][3] = 104 + random.nextInt() % 50;
                    movers[1][4] = GameCanvas.screenHeight - GameCanvas.bottomBarHeight - 35 - Math.abs(random.nextInt() % 15);
                } else {
                    movers[1][3] = 104 + random.nextInt() % 50;
                    movers[1][4] = GameCanvas.screenHeight - GameCanvas.bottomBarHeight - 15 - Math.abs(random.nextInt() % 15);
                }
                crab.setFrameOrder(new int[]{1, 2, 0});
            }
        }
        if (movers[1][7] == 1) {
            dx = 0;
            dy = 0;
            if (Math.abs(movers[1][5] - movers[1][3]) > 0) {
                // dx and dy are the signs of the remaining distance, so the crab steps at most 1
                // px per axis per tick, diagonally until one axis matches. For example, from x =
                // 23 toward x = 100 the difference is -77, dx = -1, and x becomes 24.
                dx = (movers[1][5] - movers[1][3]) / Math.abs(movers[1][5] - movers[1][3]);
            }
            if (Math.abs(movers[1][6] - movers[1][4]) > 0) {
                dy = (movers[1][6] - movers[1][4]) / Math.abs(movers[1][6] - movers[1][4]);
            }
            movers[1][5] = movers[1][5] - dx;
            movers[1][6] = movers[1][6] - dy;
            // Within 2 px on both axes counts as arrived. The crab rests for 25 to 49 ticks
            // showing frame 1.
            if (Math.abs(movers[1][5] - movers[1][3]) < 2 && Math.abs(movers[1][6] - movers[1][4]) < 2) {
                movers[1][8] = 25 + Math.abs(random.nextInt()) % 25;
                movers[1][7] = 0;
                crab.setFrameOrder(new int[]{1});
            }
        }
        switch (movers[0][7]) {
            case 0:
                // Every idle tick lowers each need by one, stopping at 0, and runs down the timer.
                // The first decision therefore comes after 100 ticks, when all three needs are
                // 900.
                aimCode = -1;
                movers[0][8]--;
                if (movers[0][0] > 0) {
                    movers[0][0]--;
                }
                if (movers[0][2] > 0) {
                    movers[0][2]--;
                }
                if (movers[0][1] > 0) {
                    movers[0][1]--;
                }
                if (movers[0][8] <= 0) {
                    itemIcon = -1;
                    // The needs are averaged with integer division. At 900 each the average is
                    // exactly 900, not below it, so the monkey wanders instead of seeking an item.
                    if (((movers[0][0] + movers[0][1]) + movers[0][2]) / 3 < 900) {
                        // pick the lowest need and a random item serving it
                        laneIndex = 0;
                        int m = movers[0][0];
                        // The >= tests let ties go to the later need. For example, needs of 850,
                        // 840 and 840 choose lane 2.
                        if (m >= movers[0][1]) {
                            laneIndex = 1;
                            m = movers[0][1];
                        }
                        if (m >= movers[0][2]) {
                            laneIndex = 2;
                        }
                        m = 0;
                        hitSlot = -1;
                        // Each filled position in the lane draws a roll of 0-99, and the highest
                        // roll above 0 wins. Only when every filled position rolls 0, or the lane
                        // is empty, does hitSlot stay -1.
                        for (int i = 0; i < 3; i++) {
                            if (slots[islandIndex][laneIndex][i][0] != -1) {
                                int roll = Math.abs(random.nextInt() % 100);
                                if (m < roll) {
                                    hitSlot = i;
                                    m = roll;
                                }
                            }
                        }
                        if (hitSlot != -1) {
                            movers[0][3] = slots[islandIndex][laneIndex][hitSlot][2];
                            movers[0][4] = slots[islandIndex][laneIndex][hitSlot][3];
                            movers[0][7] = 1;
                            // Facing follows the target's side: frames 0-4 with bubble layout 0
                            // when the target is at or left of the monkey, and frames 5-9 with
                            // layout 1 when it is to the right.
                            if (movers[0][5] >= movers[0][3]) {
                                monkey.setFrameOrder(new int[]{0, 1, 2, 3, 4});
                                itemAlign = 0;
                            }
                            if (movers[0][5] < movers[0][3]) {
                                monkey.setFrameOrder(new int[]{5, 6, 7, 8, 9});
                                itemAlign = 1;
                            }
                        } else {
                            // With no item for the lowest need, that need is refilled to 1000 and
                            // the bubble shows the lane's icon. The monkey then wanders like a
                            // content monkey.
                            movers[0][laneIndex] = 1000;
                            itemIcon = laneIndex;
                        }
                    } else {
                        hitSlot = -1;
                        itemIcon = -1;
                    }
                    if (hitSlot == -1) {
                        movers[0][7] = 1;
                        if (islandIndex == 0 || islandIndex == 1) {
                            // The wander target uses the same x range as the crab, 55 to 153. The
                            // y is 50 to 74 px above the bar on islands 0 and 1, and 30 to 54 px
                            // on island 2.
                            movers[0][3] = 104 + random.nextInt() % 50;
                            movers[0][4] = GameCanvas.screenHeight - GameCanvas.bottomBarHeight - 50 - Math.abs(random.nextInt() % 25);
                        } else {
                            movers[0][3] = 104 + random.nextInt() % 50;
                            movers[0][4] = GameCanvas.screenHeight - GameCanvas.bottomBarHeight - 30 - Math.abs(random.nextInt() % 25);
                        }
                        if (movers[0][5] >= movers[0][3]) {
                            monkey.setFrameOrder(new int[]{0, 1, 2, 3, 4});
                            itemAlign = 0;
                        }
                        if (movers[0][5] < movers[0][3]) {
                            monkey.setFrameOrder(new int[]{5, 6, 7, 8, 9});
                            itemAlign = 1;
                        }
                    }
                    return;
                }
                return;
            case 1:
                dx = 0;
                dy = 0;
                if (Math.abs(movers[0][5] - movers[0][3]) > 0) {
                    dx = (movers[0][5] - movers[0][3]) / Math.abs(movers[0][5] - movers[0][3]);
                }
                if (Math.abs(movers[0][6] - movers[0][4]) > 0) {
                    dy = (movers[0][6] - movers[0][4]) / Math.abs(movers[0][6] - movers[0][4]);
                }
                movers[0][5] = movers[0][5] - dx;
                movers[0][6] = movers[0][6] - dy;
                // On arrival at an item the action becomes that slot's tier, and the timer is set
                // to 125 so the use case runs its setup on the next tick. Arriving from a wander
                // goes back to idle for 50 to 99 ticks, standing in the last facing.
                if (Math.abs(movers[0][5] - movers[0][3]) < 2 && Math.abs(movers[0][6] - movers[0][4]) < 2) {
                    if (hitSlot != -1) {
                        movers[0][7] = slots[islandIndex][laneIndex][hitSlot][1];
                        movers[0][8] = 125;
                        return;
                    }
                    movers[0][7] = 0;
                    movers[0][8] = 50 + Math.abs(random.nextInt()) % 50;
                    if (itemAlign == 0) {
                        monkey.setFrameOrder(new int[]{0});
                        itemIcon = -1;
                        return;
                    }
                    monkey.setFrameOrder(new int[]{5});
                    itemIcon = -1;
                    return;
                }
                return;
            case 2:
                // Use actions share a pattern. On the first tick the timer is 125, so the setup
                // runs: it sets the pose, refills the served need to 1000, shows icon 3 only if
                // the need had been under 900, and chooses a bubble layout. The timer then counts
                // down, and at 0 the monkey returns to idle with a 5-tick wait, 126 ticks after
                // arriving.
                aimCode = slots[islandIndex][laneIndex][hitSlot][0];
                if (movers[0][8] < 125) {
                    if (movers[0][8] < 1) {
                        movers[0][7] = 0;
                        movers[0][8] = 5;
                        monkey.setFrameOrder(new int[]{0});
                        itemAlign = 0;
                        itemIcon = -1;
                    }
                } else {
                    monkey.setFrameOrder(new int[]{13, 12, 13, 14});
                    if (movers[0][laneIndex] < 900) {
                        itemIcon = 3;
                    }
                    movers[0][laneIndex] = 1000;
                    itemAlign = 2;
                }
                movers[0][8] = movers[0][8] - 1;
                return;
            case 3:
                aimCode = slots[islandIndex][laneIndex][hitSlot][0];
                if (movers[0][8] < 125) {
                    // Action 3 turns the angle by 5 degrees per tick. drawThought uses the
                    // resulting sin and cos to circle the held item 10 px around (34, 34), drawing
                    // a grey line from it toward the monkey.
                    angle -= 5;
                    // Angles wrap by adding 359. computeSinCos fills GameCanvas.sin and cos,
                    // which drawThought and drawMonkey read on the same frame.
                    if (angle < 0) {
                        angle += 359;
                    }
                    GameCanvas.computeSinCos(angle);
                    if (movers[0][8] < 1) {
                        movers[0][7] = 0;
                        movers[0][8] = 5;
                        itemIcon = -1;
                        itemAlign = 0;
                        monkey.setFrameOrder(new int[]{0});
                    }
                } else {
                    monkey.setFrameOrder(new int[]{13, 12, 13, 14});
                    if (movers[0][laneIndex] < 900) {
                        itemIcon = 3;
                    }
                    movers[0][laneIndex] = 1000;
                    itemAlign = 2;
                }
                movers[0][8] = movers[0][8] - 1;
                return;
            case 4:
                aimCode = slots[islandIndex][laneIndex][hitSlot][0];
                if (movers[0][8] < 125) {
                    // Action 4 turns twice as fast. drawThought lifts the item 40 px plus |cos *
                    // 20 >> 14| above the monkey, so it bobs.
                    angle -= 10;
                    if (angle < 0) {
                        angle += 359;
                    }
                    GameCanvas.computeSinCos(angle);
                    if (movers[0][8] < 1) {
                        movers[0][7] = 0;
                        movers[0][8] = 5;
                        itemIcon = -1;
                        itemAlign = 0;
                        monkey.setFrameOrder(new int[]{0});
                    }
                } else {
                    monkey.setFrameOrder(new int[]{13, 12, 13, 14});
                    if (movers[0][laneIndex] < 900) {
                        itemIcon = 3;
                    }
                    movers[0][laneIndex] = 1000;
                    itemAlign = 2;
                }
                movers[0][8] = movers[0][8] - 1;
                return;
            case 5:
                // Action 5 does not set aimCode, so it stays -1 from idle. The used item stays
                // drawn, and drawThought draws no held copy for this action.
                if (movers[0][8] < 125) {
                    if (movers[0][8] < 1) {
                        movers[0][7] = 0;
                        movers[0][8] = 5;
                        itemIcon = -1;
                        itemAlign = 0;
                        monkey.setFrameOrder(new int[]{0});
                    }
                } else {
                    monkey.setFrameOrder(new int[]{13, 12, 13, 14});
                    if (movers[0][laneIndex] < 900) {
                        itemIcon = 3;
                    }
                    movers[0][laneIndex] = 1000;
                    itemAlign = 2;
                }
                movers[0][8] = movers[0][8] - 1;
                return;
            case 6:
                if (movers[0][8] < 125) {
                    // Action 6 turns one degree per tick and sets aimCode to -5, which makes
                    // drawMonkey draw the monkey hopping by up to 40 * |sin| >> 14 px. The
                    // setPosition in its setup is overridden on the next drawMonkey call.
                    angle--;
                    if (angle < 0) {
                        angle += 359;
                    }
                    GameCanvas.computeSinCos(angle);
                    aimCode = -5;
                    if (movers[0][8] < 1) {
                        movers[0][7] = 0;
                        movers[0][8] = 5;
                        itemIcon = -1;
                        itemAlign = 0;
                        monkey.setFrameOrder(new int[]{0});
                    }
                } else {
                    monkey.setFrameOrder(new int[]{10, 11});
                    monkey.setPosition(movers[0][5], movers[0][6] + 10);
                    if (movers[0][laneIndex] < 900) {
                        itemIcon = 3;
                    }
                    movers[0][laneIndex] = 1000;
                    itemAlign = 2;
                }
                movers[0][8] = movers[0][8] - 1;
                return;
            case 7:
                // Action 7 moves the monkey 10 px left and 5 px down once at setup, slows its
                // animation to a 7-tick delay and sets aimCode to -6. The delay goes back to 2
                // when the action ends.
                aimCode = -6;
                if (movers[0][8] < 125) {
                    if (movers[0][8] < 1) {
                        movers[0][7] = 0;
                        movers[0][8] = 5;
                        itemIcon = -1;
                        itemAlign = 0;
                        monkey.setFrameOrder(new int[]{0});
                        monkey.setFrameDelay(2);
                    }
                } else {
                    monkey.setFrameOrder(new int[]{20, 21});
                    monkey.setFrameDelay(7);
                    movers[0][5] -= 10;
                    movers[0][6] += 5;
                    if (movers[0][laneIndex] < 900) {
                        itemIcon = 3;
                    }
                    movers[0][laneIndex] = 1000;
                    itemAlign = 3;
                }
                movers[0][8] = movers[0][8] - 1;
                return;
            default:
                return;
        }
    }

    /**
     * Draws the bubble only while itemIcon is not -1, so the held-item overlays below also need a
     * visible bubble. The offset comes from itemAlign. A monkey at or left of x = 104 gets frame
     * 18 with the icon 22 px to the right; otherwise frame 19 is used with the icon 27 px to the
     * left.
     */
    private void drawThought() {
        if (itemIcon != -1) {
            int dx = 0;
            int dy = 0;
            switch (itemAlign) {
                case 0:
                    dx = -15;
                    dy = -20;
                    break;
                case 1:
                    dx = 28;
                    dy = -20;
                    break;
                case 2:
                    dx = 0;
                    dy = -32;
                    break;
                case 3:
                    dx = 15;
                    dy = -32;
                    break;
            }
            if (movers[0][5] <= 104) {
                Sprite.drawFrame(itemSprite, 18, movers[0][5] + dx, movers[0][6] + dy, 36, game);
                switch (itemIcon) {
                    // Icons 0-2 are item frames 9, 0 and 1, the first shop item of categories 0, 1
                    // and 2. Icon 3 is frame 20, shown when a use refilled a need that had dropped
                    // under 900.
                    case 0:
                        Sprite.drawFrame(itemSprite, 9, movers[0][5] + dx + 22, movers[0][6] + dy - 18, 3, game);
                        break;
                    case 1:
                        Sprite.drawFrame(itemSprite, 0, movers[0][5] + dx + 22, movers[0][6] + dy - 18, 3, game);
                        break;
                    case 2:
                        Sprite.drawFrame(itemSprite, 1, movers[0][5] + dx + 22, movers[0][6] + dy - 18, 3, game);
                        break;
                    case 3:
                        Sprite.drawFrame(itemSprite, 20, movers[0][5] + dx + 22, movers[0][6] + dy - 18, 3, game);
                        break;
                }
            } else {
                Sprite.drawFrame(itemSprite, 19, movers[0][5] + dx - 5, movers[0][6] + dy, 40, game);
                switch (itemIcon) {
                    case 0:
                        Sprite.drawFrame(itemSprite, 9, movers[0][5] + dx - 27, movers[0][6] + dy - 18, 3, game);
                        break;
                    case 1:
                        Sprite.drawFrame(itemSprite, 0, movers[0][5] + dx - 27, movers[0][6] + dy - 18, 3, game);
                        break;
                    case 2:
                        Sprite.drawFrame(itemSprite, 1, movers[0][5] + dx - 27, movers[0][6] + dy - 18, 3, game);
                        break;
                    case 3:
                        Sprite.drawFrame(itemSprite, 20, movers[0][5] + dx - 27, movers[0][6] + dy - 18, 3, game);
                        break;
                }
            }
            // During actions 2-4 the held item is drawn again near the monkey, using the frame at
            // slots[islandIndex][laneIndex][hitSlot].
            switch (movers[0][7]) {
                case 2:
                    Sprite.drawFrame(itemSprite, slots[islandIndex][laneIndex][hitSlot][0], movers[0][5] - 6, movers[0][6] - 34, 3, game);
                    return;
                case 3:
                    game.graphics.setColor(128, 128, 128);
                    game.graphics.drawLine(game.offsetX + 34 + (GameCanvas.cos * 10 >> 14), game.offsetY + 34 + (GameCanvas.sin * 10 >> 14), game.offsetX + movers[0][5] - 20, game.offsetY + movers[0][6]);
                    Sprite.drawFrame(itemSprite, slots[islandIndex][laneIndex][hitSlot][0], 34 + (GameCanvas.cos * 10 >> 14), 34 + (GameCanvas.sin * 10 >> 14), 3, game);
                    break;
                case 4:
                    Sprite.drawFrame(itemSprite, slots[islandIndex][laneIndex][hitSlot][0], movers[0][5] - 6, movers[0][6] - 40 - Math.abs(GameCanvas.cos * 20 >> 14), 3, game);
                    return;
            }
        }
    }

    /**
     * The monkey is placed from its mover position each time it is drawn. When aimCode is -5 it
     * shifts 5 px left and hops by the sine term. Each call also advances its animation by one
     * step.
     */
    private void drawMonkey() {
        if (aimCode == -5) {
            monkey.setPosition(movers[0][5] - 5, movers[0][6] + 20 - Math.abs(GameCanvas.sin * 40 >> 14));
        } else {
            monkey.setPosition(movers[0][5], movers[0][6]);
        }
        monkey.paint();
        monkey.advance(true);
    }

    /**
     * The crab is always drawn at its mover position and advances one animation step per call.
     */
    private void drawCrab() {
        crab.setPosition(movers[1][5], movers[1][6]);
        crab.paint();
        crab.advance(true);
    }

    /**
     * Sets the text and mode for the message screen and resets the result to -1. The caller
     * switches to the message screen afterwards.
     */
    private void showMessage(int messageIndex, int mode) {
        menuArgs[0] = messageIndex;
        menuArgs[1] = mode;
        menuArgs[2] = -1;
    }

    /**
     * Stores the item and tier, and scales the base-layout coordinates once so drawScene and
     * updateActors can use them as screen positions.
     */
    private void setSlot(int island, int category, int position, int item, int tier, int x, int y) {
        slots[island][category][position][0] = item;
        slots[island][category][position][1] = tier;
        slots[island][category][position][2] = GameCanvas.scaleX(x);
        slots[island][category][position][3] = GameCanvas.scaleY(y);
    }

    /**
     * Every screen change starts its cursor at 0. The slide counters are not reset here; update()
     * resets them before switching.
     */
    public final void setState(int newState) {
        state = newState;
        cursor = 0;
    }

    /**
     * Releases every frame set this class loaded, with the island and item sets going through
     * resetIslandSprites, which also frees memory.
     */
    public final void unload() {
        crabSprite.unlink(-1);
        frontendSprite.unlink(-1);
        monkeySprite.unlink(-1);
        arrowsSprite.unlink(-1);
        beachSprite.unlink(-1);
        palmSprite.unlink(-1);
        playSprite.unlink(-1);
        tideSprite.unlink(-1);
        tradeSprite.unlink(-1);
        travelSprite.unlink(-1);
        handArrowSprite.unlink(-1);
        resetIslandSprites();
    }

    /**
     * Releases the island and item frame sets and frees memory. Travel to an owned island calls
     * it, as does unload.
     */
    private void resetIslandSprites() {
        islandSprite.unlink(-1);
        itemSprite.unlink(-1);
        GameCanvas.freeMemory();
    }

    /**
     * Draws buttons 2, 1 and 0, centred at (2i + 1)/6 of the screen width; at a width of 240 that
     * is x = 200, 120 and 40. Each button and icon is shown by clipping to one cell and drawing
     * the whole sheet shifted so that cell lands in the clip, one row higher for the selected
     * index.
     */
    private void drawMenuButtons(int selectedIcon) {
        int i = 3;
        while (true) {
            i--;
            if (i < 0) {
                return;
            }
            drawX = game.offsetX + ((2 * i + 1) * GameCanvas.screenWidth) / 6;
            drawY = game.bottomY - GameCanvas.bottomBarHeight - buttonOffset;
            // clipRect narrows the current clip, so resetClip is needed after each cell. Otherwise
            // the next button's clip would be narrowed to an empty area.
            game.graphics.clipRect(drawX - buttonWidth / 2, drawY - buttonHeight,
                              buttonWidth, buttonHeight);
            game.drawImage(buttonsImage, drawX - buttonWidth / 2,
                   drawY - (selectedIcon == i ? buttonHeight * 2 : buttonHeight), 20);
            game.resetClip();
            drawY -= iconGap;
            game.graphics.clipRect(drawX - iconWidth / 2, drawY - iconHeight,
                              iconWidth, iconHeight);
            // Shifting the icon sheet left by i * iconWidth puts column i inside the clip, so
            // button i shows icon column i.
            game.drawImage(iconsImage, drawX - i * iconWidth - iconWidth / 2,
                   drawY - (selectedIcon == i ? iconHeight * 2 : iconHeight), 20);
            game.resetClip();
        }
    }

    /**
     * Three meters at x 34, 102 and 170, showing meters 2, 0 and 1 of the current island. Each
     * fill is clipped to 7 px per level, so level 5 shows 35 px.
     */
    private void drawMeters() {
        byte offset = 25;
        Sprite.drawFrame(frontendSprite, 5, 34 - GameCanvas.scaleX(offset), 32, 20, game);
        Sprite.drawFrame(frontendSprite, 5, 102 - GameCanvas.scaleX(offset), 32, 20, game);
        Sprite.drawFrame(frontendSprite, 5, 170 - GameCanvas.scaleX(offset), 32, 20, game);
        Sprite.drawClipped(frontendSprite, 4, 34 - GameCanvas.scaleX(offset), 32, 20,
                           game.offsetX + 34 - offset, game.offsetY,
                           7 * islandData[islandIndex][2], GameCanvas.screenHeight, game);
        Sprite.drawClipped(frontendSprite, 4, 102 - GameCanvas.scaleX(offset), 32, 20,
                           game.offsetX + 102 - offset, game.offsetY,
                           7 * islandData[islandIndex][0], GameCanvas.screenHeight, game);
        Sprite.drawClipped(frontendSprite, 4, 170 - GameCanvas.scaleX(offset), 32, 20,
                           game.offsetX + 170 - offset, game.offsetY,
                           7 * islandData[islandIndex][1], GameCanvas.screenHeight, game);
        // The face above each meter changes from frames 6, 7 and 8 to frames 9, 10 and 11 once
        // that meter reaches 5.
        Sprite.drawFrame(frontendSprite, 6 + (islandData[islandIndex][2] == 5 ? 1 : 0) * 3, 50, 41, 3, game);
        Sprite.drawFrame(frontendSprite, 7 + (islandData[islandIndex][0] == 5 ? 1 : 0) * 3, 118, 41, 3, game);
        Sprite.drawFrame(frontendSprite, 8 + (islandData[islandIndex][1] == 5 ? 1 : 0) * 3, 186, 41, 3, game);
    }
}
