/*
 * Checks how BoxPointerTracker maps screen rectangles to key codes, and how moving into a box,
 * leaving it or releasing inside it drives GameView's keys. The tests run in name order and share
 * one tracker and one game. j48a expects a call before init to fail, and j48b tests the box
 * geometry without the game. j49 and j50 then use the fire box placed in j49 to step through the
 * game's first screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * BoxPointerTracker, called directly. The first tests run before the game exists (the enter
 * notice then goes nowhere); the later ones start the game and use a box that stands for the
 * fire key to answer its first screens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoxPointerTrackerTest {

    @Test(expected = NullPointerException.class)
    public void j48aAddBoxBeforeInitThrows() {
        BoxPointerTracker.addBox(0, 0, 10, 10, 1);
    }

    @Test
    public void j48bBoxesRegisterWithEdgesInsideAndTheSameKeyMoves() {
        BoxPointerTracker.init();
        BoxPointerTracker.addBox(10, 10, 20, 20, 7);
        // Edges count as inside: the box at (10, 10), sized 20 by 20, spans 10 to 30, so (30, 30)
        // hits and (31, 30) misses.
        assertEquals(7, boxAt(30, 30));
        assertEquals(-1, boxAt(31, 30));
        // A second box under key 7 replaces the first, so (20, 20) no longer hits.
        BoxPointerTracker.addBox(100, 100, 5, 5, 7);
        assertEquals(-1, boxAt(20, 20));
        assertEquals(7, boxAt(100, 105));
        BoxPointerTracker.reset();
        // reset clears both the current box and every registered box.
        assertEquals(-1, BoxPointerTracker.getCurrentBox());
        assertEquals(-1, boxAt(100, 105));
    }

    @Test
    public void j49EnteringABoxHoldsItsKeyAndLeavingReleasesIt() throws Exception {
        Emulator.startGame();
        assertTrue("state " + GameView.state, Emulator.waitFor(14, 60000));
        BoxPointerTracker.reset();
        // Spans x 20 to 220 and y 250 to 290; j50's point (30, 290) lies on its bottom edge.
        BoxPointerTracker.addBox(20, 250, 200, 40, -5);
        BoxPointerTracker.updatePointerBox(120, 260);
        assertEquals(-5, BoxPointerTracker.getCurrentBox());
        Thread.sleep(300);
        assertTrue("fire held", GameView.keyRawStates[15] > 0);
        // Entering only holds the key, so the screen stays at 14; leaving the box releases the
        // key, and only then does the game move on.
        assertEquals(14, GameView.state);
        BoxPointerTracker.updatePointerBox(120, 100);
        assertEquals(-1, BoxPointerTracker.getCurrentBox());
        assertTrue("state " + GameView.state, Emulator.waitFor(15, 10000));
        Emulator.assertNoGameErrors();
    }

    @Test
    public void j50ReleaseInABoxReleasesItsKey() throws Exception {
        assertTrue("state " + GameView.state, Emulator.waitFor(15, 60000));
        BoxPointerTracker.updatePointerBox(30, 290);
        Thread.sleep(300);
        assertEquals(15, GameView.state);
        // Releasing inside the box also lets go of its key, which moves the game from 15 to 16.
        BoxPointerTracker.releasePointer(30, 290);
        assertEquals(-1, BoxPointerTracker.getCurrentBox());
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 10000));
        Emulator.assertNoGameErrors();
    }

    private static int boxAt(int x, int y) {
        BoxPointerTracker.updatePointerBox(x, y);
        return BoxPointerTracker.getCurrentBox();
    }
}
