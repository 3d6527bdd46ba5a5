/*
 * Walks a new player through the island menus by key presses, checking the menu state, money and
 * owned data after each step; each test starts from an empty record store through Phone.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The island front end: its screens, help, messages, buying, and starting and leaving games. */
public class GameFlowTest
{
    private static final int KEY_6 = '6';

    @Before
    public void newPlayer() throws Exception
    {
        Phone.start();
    }

    @Test
    public void eachScreenAndItsHelpOpenAndTheBackKeyReturnsToTheIsland()
    {
        // Assumes the screen constants from travelScreen to playScreen are consecutive; the left
        // soft key opens help on the page of the screen it came from, and the right soft key goes
        // back to the island, not to that screen.
        for (int screen = GameCanvas.travelScreen; screen <= GameCanvas.playScreen; screen++)
        {
            Phone.open(screen);
            Phone.key(Phone.SOFT_LEFT);
            assertEquals(GameCanvas.helpScreen, GameCanvas.menu.state);
            assertEquals(screen, TravelMenu.helpPage);
            Phone.key(Phone.SOFT_RIGHT);
            assertEquals(GameCanvas.islandScreen, GameCanvas.menu.state);
        }
    }

    @Test
    public void anIslandIsBoughtOnlyWithMoreMoneyThanItsPriceAndAnOwnedOneIsEnteredFree()
    {
        Phone.open(GameCanvas.travelScreen);
        // One '6' moves to the second island; a new player cannot pay for it, so a message with
        // argument 2 shows and fire goes back to the travel list.
        Phone.key(KEY_6);
        Phone.fire();
        assertEquals(GameCanvas.messageScreen, GameCanvas.menu.state);
        assertEquals(2, GameCanvas.menu.menuArgs[0]);
        Phone.fire();
        assertEquals(GameCanvas.travelScreen, GameCanvas.menu.state);

        // With 1001 the purchase leaves 1, so the price is 1000, and the bought island gets level
        // 0.
        GameCanvas.money = 1001;
        Phone.key(KEY_6);
        Phone.fire();
        assertEquals(GameCanvas.islandScreen, GameCanvas.menu.state);
        assertEquals(1, GameCanvas.menu.islandIndex);
        assertEquals(1, GameCanvas.money);
        assertEquals(0, GameCanvas.gameLevels[1][0]);

        Phone.open(GameCanvas.travelScreen);
        // Fire with no key picks the first island, already owned, which opens without taking
        // money.
        Phone.fire();
        assertEquals(GameCanvas.islandScreen, GameCanvas.menu.state);
        assertEquals(0, GameCanvas.menu.islandIndex);
        assertEquals(1, GameCanvas.money);
    }

    @Test
    public void anItemIsBoughtOnce()
    {
        GameCanvas.money = 500;
        Phone.open(GameCanvas.shopScreen);
        // The first item takes 200 of the 500; after fire closes the message, a second fire on the
        // same item gives message argument 0 and takes nothing.
        Phone.fire();
        assertEquals(1, GameCanvas.menu.menuArgs[0]);
        assertEquals(300, GameCanvas.money);
        assertEquals(2, GameCanvas.menu.islandData[0][0]);
        assertEquals(9, GameCanvas.menu.slots[0][0][0][0]);
        Phone.fire();
        assertEquals(GameCanvas.shopScreen, GameCanvas.menu.state);

        Phone.fire();
        assertEquals(GameCanvas.messageScreen, GameCanvas.menu.state);
        assertEquals(0, GameCanvas.menu.menuArgs[0]);
        assertEquals(300, GameCanvas.money);
    }

    @Test
    public void aGameIsPausedResumedAndQuitToTheIsland()
    {
        Phone.open(GameCanvas.playScreen);
        // Slot 1 does not start for a new player, so selectedGame stays 0; two more presses reach
        // slot 3, the shell game.
        Phone.key(KEY_6);
        Phone.fire();
        assertEquals("a locked game does not start", 0, GameCanvas.selectedGame);

        Phone.key(KEY_6);
        Phone.key(KEY_6);
        Phone.fire();
        Phone.waitFor(() -> GameCanvas.shellGame != null, "the shell game");
        Phone.fire();
        assertEquals(1, GameCanvas.mode);
        // Mode 1 runs the game and mode 2 is its in-game menu: the right soft key pauses, fire
        // resumes, and DOWN then fire quits to the play screen with shellGame cleared.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.mode);
        Phone.fire();
        assertEquals(1, GameCanvas.mode);

        Phone.key(Phone.SOFT_RIGHT);
        Phone.action(Canvas.DOWN);
        Phone.fire();
        assertNull(GameCanvas.shellGame);
        assertEquals(0, GameCanvas.mode);
        assertEquals(GameCanvas.playScreen, GameCanvas.menu.state);
    }
}
