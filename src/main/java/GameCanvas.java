import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * The engine: a full-screen canvas whose thread steps and draws the island menu or the running
 * game into an off-screen image. The picture is laid out for a 208 x 208 area, centred on the
 * screen, with the soft-key bar along its bottom.
 */
public class GameCanvas
    extends Canvas
    implements Runnable, PlayerListener
{
    public static Thread thread;
    private static int flags;
    private static boolean running;
    private static Image buffer;
    public static Graphics graphics;
    public static Random random = new Random();

    // Layout: the 208 area on the screen and the world size that Sprite positions are given in.
    public static final int screenWidth = 208, screenHeight = 208, bottomBarHeight = 20;
    public static int offsetX, offsetY, centerX, centerY, rightX, bottomY;
    public static int worldWidth = screenWidth, worldHeight = screenHeight - bottomBarHeight;
    // The swing game's floor: falling past it, out of the picture, costs health.
    public static final int floorY = 208;

    // Fixed-point sine and cosine (1 << 14 is 1.0) of the angle given to computeSinCos.
    public static int sin, cos;

    // Keys 0-9 digits, 10 *, 11 #, 12 up, 13 down, 14 left, 15 right, 16 fire.
    // Presses arrive in arrived and are taken into pressed at the start of a frame.
    private static boolean[] pressed = new boolean[17];
    private static boolean[] arrived = new boolean[17];
    private static boolean[] held = new boolean[17];
    public static int keyPressCount, keyReleaseCount;
    private static int softKey;         // 1 left, 2 right, handled by the thread
    private static boolean tapped;      // a pointer press, taken like a key press

    private static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static String[] texts;
    // The code's strings write the font's accented capitals as lower-case letters: each letter stands
    // for the capital at its place in accents.
    private static final String letters = "acehmqrsuvwxy", accents = "ÁÄÉÍÜĚČŠŮÚÝŽ¿";
    public static int lineHeight;
    public static int language;
    public static Image cursorImage;

    // Progress: money, per game slot {furthest level, chosen level} (-1 locked) and highest level.
    public static int money;
    public static int[][] gameLevels;
    public static int[] maxLevels = {16, 0, 15, 0, 19};

    // The island menu and its screens.
    public static TravelMenu menu;
    public static final int islandScreen = 0, travelScreen = 1, shopScreen = 2, playScreen = 3, helpScreen = 4, messageScreen = 5;
    public static int transitionState;
    private static int lastScreen;

    // The game chosen in the play screen (0 none), and the one object of each game while it runs.
    public static int selectedGame;
    public static Assets swingGame;
    public static GameScreen chainGame;
    public static PuzzleBoard cascadeGame;
    public static SudokuScreen sudokuGame;
    public static ShellGameScreen shellGame;
    // 0 island menu, 1 game running, 2 in-game menu, 4 level over (the game shows its own end).
    public static int mode;
    private static int menuIndex;

    public static final int TRACK_MAIN = 0, SOUND_HINT = 1, SOUND_CLICK = 2, SOUND_START = 3,
        SOUND_LEVEL_DONE = 4, SOUND_SCORE = 5, SOUND_SHUFFLE = 6;
    public static int currentSound = -1;
    private static Player player;

    public GameCanvas()
    {
        setFullScreenMode(true);
    }

    public void init()
    {
        // Centres the 208 area on the screen. On a screen smaller than 208 the offsets go negative
        // and the edges are cut off.
        offsetX = (getWidth() - screenWidth) / 2;
        offsetY = (getHeight() - screenHeight) / 2;
        // 104 is half of 208.
        centerX = offsetX + 104;
        centerY = offsetY + 104;
        rightX = offsetX + screenWidth;
        bottomY = offsetY + screenHeight;
        // The buffer covers the whole screen, so paint draws it at 0, 0 and the margins around the
        // area are part of it.
        buffer = Image.createImage(getWidth(), getHeight());
        graphics = buffer.getGraphics();
        lineHeight = textFont.getHeight();

        String locale = System.getProperty("microedition.locale");
        String[] codes = {"en", "fr", "de", "it", "es", "cs"};
        language = 0;
        // A null locale keeps English (0). Otherwise the code the locale starts with picks the
        // text table.
        for (int i = 0; i < codes.length; i++)
            if (locale != null && locale.startsWith(codes[i]))
                language = i;
        texts = split(readResource("/text_" + codes[language] + ".txt"));
        cursorImage = loadImage("/cursor.png");

        // A new player has the games of island 0 (slots 0, 3 and 4); islands 1 and 2 unlock 1 and 2.
        money = 0;
        gameLevels = new int[][] {{0, 0}, {-1, -1}, {-1, -1}, {0, 0}, {0, 0}};
        byte[] progress = load("progress");
        if (progress != null)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(progress));
            try
            {
                // The read order has to match saveProgress: the money int, then two bytes per
                // slot. A short record keeps the values read before it ended and the defaults
                // after.
                money = in.readInt();
                for (int i = 0; i < gameLevels.length; i++)
                {
                    // readByte is signed, so -1 (locked) comes back as -1. A level above 127 would
                    // come back negative.
                    gameLevels[i][0] = in.readByte();
                    gameLevels[i][1] = in.readByte();
                }
            }
            catch (IOException e)
            {
            }
        }
        menu = new TravelMenu(load("islands"), this);
        menu.start();

        // Bit 0 of flags stays set from here until run starts, which is what isFlagSet(0) reports.
        flags = 1;
        thread = new Thread(this);
    }

    public static boolean isFlagSet(int flag)
    {
        return (flags & (1 << flag)) != 0;
    }

    public void run()
    {
        // The thread is only made in init; bit 0 is cleared once it runs.
        flags &= ~1;
        running = true;
        // A MIDlet started again in this VM has a thread of its own, and this one ends.
        while (running && thread == Thread.currentThread())
        {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // Aims at one frame per 60 ms. A 20 ms tick sleeps 40 ms; a tick of 58 ms or more
            // still sleeps 5 ms.
            long rest = 60 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 5 ? rest : 5);
            }
            catch (InterruptedException e)
            {
            }
        }
        // The back key on the island quits.
        if (!running)
            TropixMIDlet.instance.endApp();
    }

    /** One frame: the presses since the last, the soft keys, the menu or the game, the soft-key bar. */
    private void tick()
    {
        int key;
        // Same lock as keyPressed and pointerPressed, so a press arriving between the copy and the
        // clear is not lost.
        synchronized (arrived)
        {
            key = softKey;
            softKey = 0;
            if (shellGame != null)
                shellGame.tapPending = tapped && mode == 1;
            tapped = false;
            for (int i = 0; i < arrived.length; i++)
            {
                // pressed is replaced every frame, so a press not handled in its frame is gone in
                // the next.
                pressed[i] = arrived[i];
                arrived[i] = false;
            }
        }
        if (mode == 0)
        {
            // Help is reached only from screens below helpScreen and not during a transition.
            // helpPage keeps the screen it came from.
            if (key == 1 && menu.state < helpScreen && transitionState == 0)
            {
                TravelMenu.helpPage = menu.state;
                menu.setState(helpScreen);
            }
            else if (key == 2 && menu.state == islandScreen)
                running = false;
            else if (key == 2 && transitionState == 0)
                setScreen(islandScreen);
            // A game chosen in the play screen starts on the next frame. The menu is neither
            // updated nor drawn in that frame.
            if (selectedGame != 0)
                startGame();
            else
            {
                menu.update();
                menu.paint();
            }
        }
        else
        {
            if (key == 2 && mode == 1)
                pause();
            if (mode == 2)
                updateGameMenu();
            else
                stepGame(true);
            // With every game object null, as the in-game quit leaves them, this returns to the
            // play screen in the same frame.
            if (game() == null)
                begin(playScreen);
        }
        drawSoftKeys();
    }

    private void startGame()
    {
        // The menu's images are dropped before the game loads its own.
        menu.unload();
        // Sets mode 1 and the island world size before the game's constructor runs.
        prepareLevel();
        switch (selectedGame)
        {
            case 1:
                startLevel();
                break;
            case 2:
                // Game 2 plays slot 0's chosen level, game 3 slot 2's and game 1 slot 4's.
                chainGame = new GameScreen(gameLevels[0][1], this);
                break;
            case 3:
                cascadeGame = new PuzzleBoard(gameLevels[2][1], this);
                break;
            case 4:
                sudokuGame = new SudokuScreen(this);
                break;
            case 5:
                shellGame = new ShellGameScreen(this);
                break;
        }
    }

    /** Steps the game, which draws itself, or with step false only draws it. */
    private static void stepGame(boolean step)
    {
        switch (selectedGame)
        {
            case 1:
                if (step)
                    swingGame.update();
                // swingGame is tested again after update. A stepped game scrolls as it draws; a
                // still one only renders.
                if (swingGame != null && step)
                    swingGame.renderScrolling();
                else if (swingGame != null)
                    swingGame.render();
                break;
            case 2:
                if (step)
                    chainGame.update();
                else
                    chainGame.render();
                break;
            case 3:
                if (step)
                    cascadeGame.update();
                else
                    cascadeGame.render();
                break;
            case 4:
                if (step)
                    sudokuGame.update();
                else
                    sudokuGame.paint();
                break;
            case 5:
                if (step)
                    shellGame.update();
                else
                    shellGame.draw();
                break;
        }
    }

    /**
     * Any value other than 1 to 4 gives the shell game.
     */
    private static Object game()
    {
        switch (selectedGame)
        {
            case 1:
                return swingGame;
            case 2:
                return chainGame;
            case 3:
                return cascadeGame;
            case 4:
                return sudokuGame;
            default:
                return shellGame;
        }
    }

    /** Each game's own way to its menu; the swing game has none and is paused here. */
    private static void pause()
    {
        // Only the swing game is paused by switching to the in-game menu here. The others open
        // their own and set the mode themselves.
        switch (selectedGame)
        {
            case 1:
                mode = 2;
                break;
            case 2:
                chainGame.suspend();
                break;
            case 3:
                cascadeGame.openMenu();
                break;
            case 4:
                sudokuGame.back();
                break;
            case 5:
                shellGame.openMenu();
                break;
        }
    }

    /** The in-game menu over the still game: continue, or quit to the island. */
    private static void updateGameMenu()
    {
        stepGame(false);
        // 41 + 124 + 41 is 206, so the panel sits in the middle of the 208 area, spanning the two
        // lines at centerY - lineHeight and centerY.
        drawPanel(offsetX + 41, centerY - lineHeight, 124, lineHeight * 2, centerX);
        drawCenteredText(texts[14], centerY - lineHeight, 1);
        drawCenteredText(texts[5], centerY, 1);
        // menuIndex 0 puts the cursor on the first line and 1 on the second.
        drawImage(cursorImage, offsetX + 41, centerY + (menuIndex - 1) * lineHeight + 2, 20);
        // With two entries, any up or down press flips between them.
        if (isPressed(12) || isPressed(2) || isPressed(13) || isPressed(8))
            menuIndex ^= 1;
        else if ((isPressed(16) || isPressed(5)) && menuIndex == 0)
        {
            mode = 1;
            if (swingGame != null)
                swingGame.resume();
        }
        else if (isPressed(16) || isPressed(5))
        {
            // Quit: each game lets go of what it holds. Clearing every object then makes tick
            // return to the play screen.
            switch (selectedGame)
            {
                case 2:
                    chainGame.release();
                    break;
                case 3:
                    cascadeGame.dispose();
                    break;
                case 4:
                    sudokuGame.release();
                    break;
                case 5:
                    shellGame.stop();
                    break;
            }
            swingGame = null;
            chainGame = null;
            cascadeGame = null;
            sudokuGame = null;
            shellGame = null;
        }
    }

    private static void drawSoftKeys()
    {
        graphics.setColor(0x202020);
        graphics.fillRect(offsetX, bottomY - bottomBarHeight, screenWidth, bottomBarHeight);
        // Centres the text line vertically in the bar.
        int y = bottomY - bottomBarHeight + (bottomBarHeight - lineHeight) / 2;
        // Shown under the same screen test tick uses for opening help.
        if (mode == 0 && menu.state < helpScreen)
            drawText(texts[2], offsetX + 4, y, 1);
        if (mode == 0 || mode == 1)
        {
            // No right label in the in-game menu (mode 2) or at a level's end (mode 4).
            String label = texts[mode == 0 ? 3 : 4];
            drawText(label, rightX - 4 - textWidth(label, 1), y, 1);
        }
    }

    /** Enters the island menu at a screen, with no game running. */
    public static void begin(int screen)
    {
        stopSound();
        prepareLevel();
        // prepareLevel sets mode 1, so mode 0 has to come after it.
        mode = 0;
        selectedGame = 0;
        menu.setState(screen);
    }

    /** The world size of the island scene, and a running game. */
    public static void prepareLevel()
    {
        // Undoes any world size a game set, so the island scene maps one world unit to one pixel
        // again.
        worldWidth = screenWidth;
        worldHeight = screenHeight - bottomBarHeight;
        mode = 1;
        menuIndex = 0;
    }

    /** Starts the swing game at the chosen level. */
    public static void startLevel()
    {
        swingGame = new Assets(gameLevels[4][1], TropixMIDlet.canvas);
    }

    /** The mode of the running game: 2 shows the in-game menu, 4 lets the game end its level. */
    public static void setState(int newMode)
    {
        mode = newMode;
        menuIndex = 0;
    }

    public static void setScreen(int screen)
    {
        // Only a message remembers the screen under it, for previousScreen. Every other screen but
        // the island starts a transition.
        if (screen == messageScreen)
            lastScreen = menu.state;
        else if (screen != islandScreen)
            transitionState = 1;
        menu.setState(screen);
    }

    public static void previousScreen()
    {
        menu.setState(lastScreen);
    }

    public static void hideMessage()
    {
        menu.countdown = -1;
    }

    protected void showNotify()
    {
    }

    protected void hideNotify()
    {
        // Only a running game is paused when the canvas is hidden. One already in a menu or ending
        // stays as it is.
        if (mode == 1)
            pause();
        stopSound();
    }

    protected void paint(Graphics g)
    {
        // paint can come before init has made the buffer.
        if (buffer != null)
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Input

    protected void keyPressed(int keyCode)
    {
        int key = keyIndex(keyCode);
        synchronized (arrived)
        {
            // -6 and -7 are the left and right soft keys. Only the last one pressed in a frame is
            // acted on, and they are never marked held.
            if (keyCode == -6 || keyCode == -7)
                softKey = keyCode == -6 ? 1 : 2;
            else if (key >= 0)
            {
                arrived[key] = true;
                held[key] = true;
            }
        }
        // Counts every press, soft keys and unmapped keys included.
        keyPressCount++;
    }

    protected void keyReleased(int keyCode)
    {
        int key = keyIndex(keyCode);
        if (key >= 0)
            held[key] = false;
        keyReleaseCount++;
    }

    protected void pointerPressed(int x, int y)
    {
        synchronized (arrived)
        {
            tapped = true;
        }
    }

    private int keyIndex(int keyCode)
    {
        // Digits are tested before game actions, so on phones where 2, 4, 6, 8 or 5 are also
        // directions they arrive as digits. Callers check both, as updateGameMenu does.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return keyCode - KEY_NUM0;
        if (keyCode == KEY_STAR)
            return 10;
        if (keyCode == KEY_POUND)
            return 11;
        if (keyCode == -6 || keyCode == -7)
            return -1;
        switch (getGameAction(keyCode))
        {
            case UP:
                return 12;
            case DOWN:
                return 13;
            case LEFT:
                return 14;
            case RIGHT:
                return 15;
            case FIRE:
                return 16;
        }
        return -1;
    }

    /** True when the key was pressed since the presses were last cleared. */
    public static boolean isPressed(int key)
    {
        return pressed[key];
    }

    public static boolean isKeyDown(int key)
    {
        return held[key];
    }

    /** Drops the presses handled, so that one press acts once; each frame takes only new ones. */
    public static void clearInput()
    {
        // Clears only this frame's presses; held keys and presses still arriving are kept.
        for (int i = 0; i < pressed.length; i++)
            pressed[i] = false;
    }

    // Geometry

    public static int toScreenX(int x)
    {
        // With worldWidth 6000, x = 3000 gives offsetX + 104. x * 208 must stay within int range,
        // so x stays below about 10 million.
        return offsetX + x * screenWidth / worldWidth;
    }

    public static int toScreenY(int y)
    {
        // The world's height maps onto the 188 rows above the soft-key bar.
        return offsetY + y * (screenHeight - bottomBarHeight) / worldHeight;
    }

    /** Layout units of the 208 area to world units. */
    public static int scaleX(int x)
    {
        // The inverse of toScreenX without the offset: with worldWidth 6000, 104 becomes 3000.
        return x * worldWidth / screenWidth;
    }

    public static int scaleY(int y)
    {
        return y * worldHeight / (screenHeight - bottomBarHeight);
    }

    public static void computeSinCos(int angle)
    {
        // Rounds to the nearest unit. Angle 30 gives sin 8192; angle 90 gives cos 0. Negative
        // angles keep their sign through %.
        double radians = Math.toRadians(angle % 360);
        sin = (int) Math.floor(Math.sin(radians) * 16384 + 0.5);
        cos = (int) Math.floor(Math.cos(radians) * 16384 + 0.5);
    }

    // Drawing

    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (IOException e)
        {
            // Unchecked, and nothing here catches it: a missing image ends whatever frame asked
            // for it.
            throw new RuntimeException("missing image " + path);
        }
    }

    public static void drawImage(Image image, int x, int y, int anchor)
    {
        graphics.drawImage(image, x, y, anchor);
    }

    /** Font 0 is the title font, 1 the text font. */
    public static void drawText(String text, int x, int y, int font)
    {
        graphics.setFont(font == 0 ? titleFont : textFont);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(glyphs(text), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawCenteredText(String text, int y, int font)
    {
        drawText(text, centerX - textWidth(text, font) / 2, y, font);
    }

    public static int textWidth(String text, int font)
    {
        return (font == 0 ? titleFont : textFont).stringWidth(glyphs(text));
    }

    private static String glyphs(String text)
    {
        // Every lower-case letter found in letters is swapped for the character at the same index
        // in accents. Both strings must stay the same length, and text meant to be plain must not
        // use those letters.
        for (int i = 0; i < letters.length(); i++)
            text = text.replace(letters.charAt(i), accents.charAt(i));
        return text;
    }

    public static void drawNumber(String prefix, int number, int x, int y, int font)
    {
        drawText((prefix == null ? "" : prefix) + number, x, y, font);
    }

    public static int numberWidth(String prefix, int number, int font)
    {
        return textWidth((prefix == null ? "" : prefix) + number, font);
    }

    public static void drawCenteredNumber(int number, int x, int y)
    {
        drawText("" + number, x - numberWidth(null, number, 1) / 2, y, 1);
    }

    /**
     * A panel behind text at x, y, w, h, reaching a line above and below so that the text drawn
     * around it stands on it. centre is where the callers centre it; x and w place it.
     */
    public static void drawPanel(int x, int y, int w, int h, int centre)
    {
        graphics.setColor(0x103050);
        // Grows the panel 4 px on each side and a line above and below, with 8 px corner arcs.
        graphics.fillRoundRect(x - 4, y - lineHeight, w + 8, h + 2 * lineHeight, 8, 8);
        graphics.setColor(0xF0E0A0);
        graphics.drawRoundRect(x - 4, y - lineHeight, w + 8, h + 2 * lineHeight, 8, 8);
    }

    public static void resetClip()
    {
        graphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
    }

    public static void clearScreen()
    {
        resetClip();
        graphics.setColor(0x80C8F0);
        graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
    }

    /** Sky fading from deep to pale blue down the area. */
    public static void drawSkyBackground()
    {
        clearScreen();
        // Eight 24 px bands give 192 rows, reaching 4 px under the soft-key bar, which is drawn
        // over them later. Each band adds 0x0A0A06 without a carry between channels: band 7 is
        // 0x76B6EA.
        for (int i = 0; i < 8; i++)
        {
            graphics.setColor(0x3070C0 + i * 0x0A0A06);
            graphics.fillRect(offsetX, offsetY + i * 24, screenWidth, 24);
        }
    }

    public static void drawPlainBackground()
    {
        resetClip();
        graphics.setColor(0x2080B0);
        graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
    }

    /** The sea above the line y and the sand below it. */
    public static void setWaveLine(int y)
    {
        drawPlainBackground();
        graphics.setColor(0xE8D090);
        // y is in buffer pixels, not world units.
        graphics.fillRect(0, y, buffer.getWidth(), buffer.getHeight() - y);
    }

    public static void freeMemory()
    {
        System.gc();
    }

    // Saves, kept in the phone's record store

    public static void saveProgress()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // 4 bytes of money, then 2 per slot: 14 bytes for five slots. init reads the same
            // layout.
            out.writeInt(money);
            for (int i = 0; i < gameLevels.length; i++)
            {
                out.writeByte(gameLevels[i][0]);
                out.writeByte(gameLevels[i][1]);
            }
        }
        catch (IOException e)
        {
        }
        store("progress", bytes.toByteArray());
    }

    /** The island menu's record, with the money spent on it. */
    public static void writeSave(byte[] data)
    {
        store("islands", data);
        // Money is spent in the island menu, so it is saved with the islands' record.
        saveProgress();
    }

    /** The sudoku board's record. */
    public static void saveBytes(byte[] data)
    {
        store("sudoku", data);
    }

    public static byte[] loadSavedBytes()
    {
        return load("sudoku");
    }

    private static void store(String name, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // Each store holds one record, id 1. The first write adds it and later writes
            // overwrite it. Any failure drops the save without notice.
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    private static byte[] load(String name)
    {
        try
        {
            // Opened with create true, so a store that is not there yet is made empty and gives
            // null.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // Text table: one line an entry

    private static byte[] readResource(String path)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            InputStream in = GameCanvas.class.getResourceAsStream(path);
            int b;
            // A read error keeps the bytes read before it.
            while ((b = in.read()) != -1)
                bytes.write(b);
            in.close();
        }
        catch (IOException e)
        {
        }
        return bytes.toByteArray();
    }

    private static String[] split(byte[] data)
    {
        String all;
        try
        {
            // The text tables hold accented letters, so they are decoded as UTF-8 where the
            // platform supports it.
            all = new String(data, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            all = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        // Running to i == length takes the last line. A file ending in a newline gives a trailing
        // empty entry, and CRLF line ends leave '\r' on each entry.
        for (int i = 0; i <= all.length(); i++)
        {
            if (i == all.length() || all.charAt(i) == '\n')
            {
                lines.addElement(all.substring(start, i));
                start = i + 1;
            }
        }
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        return table;
    }

    // Sound: one player at a time, the level music and the main track looping

    /** Plays a sound; one that is asked for while it still plays plays on. */
    public static void playSound(int id)
    {
        // A sound already playing is not restarted. currentSound goes back to -1 when a sound ends
        // or is stopped.
        if (id == currentSound)
            return;
        stopSound();
        try
        {
            player = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
            // playSound is static, so the canvas instance is taken from the MIDlet as the
            // listener.
            player.addPlayerListener(TropixMIDlet.canvas);
            if (id == TRACK_MAIN || id == SOUND_START)
                player.setLoopCount(-1);
            player.start();
            currentSound = id;
        }
        catch (Exception e)
        {
            // No audio here: the game goes on silently.
            player = null;
        }
    }

    /** A sound that has played to its end, and loops no more, is no longer the current one. */
    public void playerUpdate(Player p, String event, Object data)
    {
        // p == player ignores events from players already replaced or closed.
        if (p == player && event == PlayerListener.END_OF_MEDIA && p.getState() != Player.STARTED)
            currentSound = -1;
    }

    public static void stopSound()
    {
        if (player != null)
            player.close();
        player = null;
        currentSound = -1;
    }
}
