/*
 * Starts the MIDlet and checks that the island screen opens in menu state 0, that the monkey and
 * crab movers change position over time, and that the game thread keeps running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theIslandScreenAppearsAndItsActorsWalk() throws Exception
    {
        Phone.start();
        assertEquals(0, GameCanvas.menu.state);
        // Entries 5 and 6 of a mover are compared as its position.
        int[] monkey = {GameCanvas.menu.movers[0][5], GameCanvas.menu.movers[0][6]};
        int[] crab = {GameCanvas.menu.movers[1][5], GameCanvas.menu.movers[1][6]};
        Phone.waitFor(() -> GameCanvas.menu.movers[0][5] != monkey[0] || GameCanvas.menu.movers[0][6] != monkey[1], "the monkey to walk");
        Phone.waitFor(() -> GameCanvas.menu.movers[1][5] != crab[0] || GameCanvas.menu.movers[1][6] != crab[1], "the crab to walk");
        assertTrue(GameCanvas.thread.isAlive());
    }
}
