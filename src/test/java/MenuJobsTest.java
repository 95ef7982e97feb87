/*
 * Drives the running game with key presses through its loading, sound question, title and main
 * menu screens, and then through the Options, Help, Credits, Statistics and Exit screens. After
 * each step it checks the shared static fields of GameView and the record saved in the RMS store.
 * Every test goes on from the state the test before it left, so the fixed name order matters:
 * reset needs the cheat money, and the Yes exit stops the game loop. The press helper waits on
 * GameView.frameCount so that the frame handling a key has run before a test reads any state.
 * savedRecord and savedInt read the stored bytes directly, so a test can tell a value held in
 * memory from one written to the store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu jobs (J02, J04-J06, J18-J24, J26), driven by keys from the boot to the exit. The tests
 * run in name order and go on from where the previous one left the game; the exit ends it, so it
 * comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * Negative values are the device codes for the direction, fire and back keys; number keys are
     * passed to press as their character codes, such as '3'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    // Main menu rows with the promotion entry the stand-in adds at row 2 (MENU_WITH_ENTRY_171).
    static final int OPTIONS = 3, STATISTICS = 4, HELP = 5, CREDITS = 6, EXIT = 7;
    /**
     * The amount the '3' cheat puts into playerMoney; later tests compare both memory and the
     * saved record against it.
     */
    static final int CHEAT_MONEY = 99999999;

    /**
     * One game instance runs for the whole class; no test restarts it, which is why the tests
     * depend on each other's leftover state.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.startGame();
    }

    /**
     * Checked after every test, so a game error fails the test that caused it rather than a later
     * one.
     */
    @After
    public void noGameErrors() {
        Emulator.assertNoGameErrors();
    }

    @Test
    public void j02MenuLoadingFillsTheBarSavesAndOpensTheSoundQuestion() throws Exception {
        // Loading is state 12, and the sound question (14) is already queued in delayedState to
        // follow it.
        assertTrue("state " + GameView.state, Emulator.waitFor(12, 60000));
        assertEquals(14, GameView.delayedState);
        int bar = 0;
        long end = System.currentTimeMillis() + 30000;
        // Polls every 10 ms while loading lasts and keeps the highest loadStep seen; the 30 s
        // deadline ends the loop if loading never leaves state 12.
        while (GameView.state == 12 && System.currentTimeMillis() < end) {
            bar = Math.max(bar, GameView.loadStep);
            Thread.sleep(10);
        }
        assertEquals("state", 14, GameView.state);
        // The bar must have been seen at step 30 or more before state 12 ended.
        assertTrue("bar " + bar, bar >= 30);
        // Loading writes the progress record, and its length must match the layout the offsets
        // describe.
        assertEquals(LayoutOffsets.recordLength, savedRecord().length);
        assertNotNull(GameView.offscreenImage);
        assertNotNull(GameView.introSprite);
        assertNotNull(GameView.spinnerSprite);
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j04TitleWaitsForAnyKeyThenOpensTheMainMenu() throws Exception {
        assertTrue(Emulator.waitFor(14, 60000));
        // FIRE answers the sound question and leads to state 15, which waits for a key.
        press(FIRE);
        assertTrue("state " + GameView.state, Emulator.waitFor(15, 10000));
        Thread.sleep(1000);
        press('A');
        assertEquals("a key the device does not map is no key", 15, GameView.state);
        // '#' is a key the device maps, so it opens the main menu (state 16).
        press('#');
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 10000));
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j05MainMenuCursorMovesAndWraps() throws Exception {
        assertTrue(Emulator.waitFor(16, 60000));
        Thread.sleep(300);
        assertEquals(25, GameView.currentMenuId);
        assertEquals("menu stack reset", 0, GameView.menuDepth);
        assertEquals(0, GameView.menuCursors[0]);
        // Row 0 plus DOWN gives 1; two UPs go to 0 and then wrap to the last row, EXIT (7); one
        // DOWN from 7 wraps back to 0.
        press(DOWN);
        assertEquals(1, GameView.menuCursors[0]);
        press(UP);
        press(UP);
        assertEquals(EXIT, GameView.menuCursors[0]);
        press(DOWN);
        assertEquals(0, GameView.menuCursors[0]);
        assertEquals(16, GameView.state);
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j06CheatModeGivesMoneyAndUnlocksAndTogglesOff() throws Exception {
        toMainMenu();
        assertFalse(GameView.cheatModeEnabled);
        int money = GameView.playerMoney;
        // '3' does nothing unless cheat mode is on, so money must stay as it was.
        press('3');
        assertEquals("'3' without cheat mode", money, GameView.playerMoney);
        typeCheat();
        assertTrue(GameView.cheatModeEnabled);
        press('3');
        assertEquals(CHEAT_MONEY, GameView.playerMoney);
        // The cheat also sets moneyLevel to the last index of SCORE_THRESHOLDS.
        assertEquals(GameView.SCORE_THRESHOLDS.length - 1, GameView.moneyLevel);
        // Cars from index 1, every item, every event slot and upgrade tiers from index 1 must all
        // be nonzero after the cheat; car 0 and tier 0 are not checked.
        for (int i = 1; i < GameView.carUnlocked.length; i++) {
            assertTrue("car " + i, GameView.carUnlocked[i] != 0);
        }
        for (int i = 0; i < GameView.itemStatus.length; i++) {
            assertTrue("item " + i, GameView.itemStatus[i] != 0);
        }
        for (int i = 0; i < GameView.eventProgress.length; i++) {
            for (int j = 0; j < GameView.eventProgress[i].length; j++) {
                assertTrue("event " + i + "," + j, GameView.eventProgress[i][j] != 0);
            }
        }
        for (int i = 0; i < GameView.upgradeTierStatus.length; i++) {
            for (int j = 1; j < GameView.upgradeTierStatus[i].length; j++) {
                assertTrue("tier " + i + "," + j, GameView.upgradeTierStatus[i][j] != 0);
            }
        }
        // The same four keys act as a toggle, so typing them a second time turns cheat mode off.
        typeCheat();
        assertFalse("typed again turns it off", GameView.cheatModeEnabled);
        assertEquals(16, GameView.state);
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j06bWrongKeyRestartsTheCheatSequence() throws Exception {
        toMainMenu();
        assertFalse(GameView.cheatModeEnabled);
        // '2', '1' and then '0' break the sequence, so the following '6' and '8' do not complete
        // it; number keys leave the menu cursor on row 0.
        press('2');
        press('1');
        press('0');
        press('6');
        press('8');
        assertFalse(GameView.cheatModeEnabled);
        assertEquals(0, GameView.menuCursors[0]);
        assertEquals(16, GameView.state);
    }

    @Test
    public void j18OptionsCursorMovesOverThreeItemsAndBackReturns() throws Exception {
        // Options is state 18; its cursor is menuCursors[1], one level below the main menu's
        // menuCursors[0].
        openFromMainMenu(OPTIONS, 18);
        assertEquals(0, GameView.menuCursors[1]);
        press(DOWN);
        press(DOWN);
        assertEquals(2, GameView.menuCursors[1]);
        // One DOWN from item 2 wraps to 0, which shows the menu has exactly three items.
        press(DOWN);
        assertEquals("wraps", 0, GameView.menuCursors[1]);
        press(BACK);
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 5000));
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j19SoundToggleFlipsMusicAndVolume() throws Exception {
        openFromMainMenu(OPTIONS, 18);
        boolean music = GameView.musicEnabled;
        // FIRE on item 0 flips music, and volume() must read 100 when music is on and 0 when it is
        // off.
        press(FIRE);
        assertEquals(!music, GameView.musicEnabled);
        assertEquals(GameView.musicEnabled ? 100 : 0, volume());
        // The second press restores the starting setting, so later tests see the same sound state.
        press(FIRE);
        assertEquals(music, GameView.musicEnabled);
        assertEquals(music ? 100 : 0, volume());
        assertEquals(18, GameView.state);
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j20UnitsToggleFlipsAndIsSavedAtOnce() throws Exception {
        openFromMainMenu(OPTIONS, 18);
        // Item 1 is the units toggle.
        press(DOWN);
        boolean metric = GameView.metricUnits;
        press(FIRE);
        assertEquals(!metric, GameView.metricUnits);
        // Byte 2 of the saved record holds the units flag, 1 for metric and 0 otherwise. Reading
        // it right after the press shows the toggle is saved at once; for example, metric true,
        // one press, metric false, byte 0.
        assertEquals(metric ? 0 : 1, savedRecord()[2]);
        press(FIRE);
        assertEquals(metric, GameView.metricUnits);
        assertEquals(metric ? 1 : 0, savedRecord()[2]);
        // Left on miles per hour for the reset to put back.
        if (metric) {
            press(FIRE);
        }
        assertFalse(GameView.metricUnits);
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j21ResetProgressYesClearsAndSaves() throws Exception {
        // Cheat money and unlocks give the reset something to clear.
        cheatMoney();
        openFromMainMenu(OPTIONS, 18);
        press(DOWN);
        press(DOWN);
        // FIRE on item 2 opens the yes/no question (state 34), whose cursor is menuCursors[2].
        press(FIRE);
        assertTrue("state " + GameView.state, Emulator.waitFor(34, 5000));
        assertEquals("cursor starts on NO", 0, GameView.menuCursors[2]);
        // DOWN moves from NO (0) to YES (1).
        press(DOWN);
        press(FIRE);
        assertTrue("state " + GameView.state, Emulator.waitFor(18, 5000));
        Thread.sleep(300);
        assertEquals("back on the reset item", 2, GameView.menuCursors[1]);
        assertEquals(0, GameView.playerMoney);
        assertEquals(0, GameView.respectTotal);
        assertEquals(0, GameView.moneySpent);
        assertEquals(0, GameView.completionPercent);
        assertEquals("active car", 1, GameView.raceSetup[0]);
        assertEquals(null, GameView.inputText);
        // j20 left miles per hour, so metric here shows that reset restores the default.
        assertTrue("units back to km/h", GameView.metricUnits);
        assertFalse("cheat mode cleared", GameView.cheatModeEnabled);
        // Each car's unlock flag returns to column 6 of its CAR_TABLE row.
        for (int i = 0; i < GameView.carUnlocked.length; i++) {
            assertEquals("car " + i, GameView.CAR_TABLE[i][6], GameView.carUnlocked[i]);
        }
        assertArrayEquals(new byte[GameView.itemStatus.length], GameView.itemStatus);
        // After reset, only the first event of level 0 stays open.
        assertEquals(1, GameView.eventProgress[0][0]);
        assertEquals(0, GameView.eventProgress[0][1]);
        // The money bytes in the stored record must be zero too, which shows reset saved and did
        // not only clear memory.
        assertEquals(0, savedInt(LayoutOffsets.playerMoneyStart));
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j21bResetProgressNoKeepsProgress() throws Exception {
        cheatMoney();
        openFromMainMenu(OPTIONS, 18);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue("state " + GameView.state, Emulator.waitFor(34, 5000));
        // FIRE with the cursor still on NO declines the reset.
        press(FIRE);
        assertTrue("state " + GameView.state, Emulator.waitFor(18, 5000));
        assertEquals(CHEAT_MONEY, GameView.playerMoney);
        // Cheat mode is still on from cheatMoney, so nothing was cleared.
        assertTrue(GameView.cheatModeEnabled);
        Thread.sleep(300);
        assertEquals("back on the reset item", 2, GameView.menuCursors[1]);
        // BACK returns to the main menu so the next test starts there.
        press(BACK);
        assertTrue(Emulator.waitFor(16, 5000));
    }

    @Test
    public void j22HelpPagesTurnWithoutWrapping() throws Exception {
        // Help is state 19; opening it resets menuCursors[0], which then holds the page index.
        openFromMainMenu(HELP, 19);
        int last = GameView.HELP_PAGE_TEXT_IDS.length - 1;
        assertEquals(0, GameView.menuCursors[0]);
        press(LEFT);
        assertEquals("no wrap before page 1", 0, GameView.menuCursors[0]);
        // Two frames after each RIGHT, menuNeedsRedraw[0] must be false again, meaning the new
        // page was drawn.
        for (int i = 0; i < last; i++) {
            press(RIGHT);
            waitFrames(2);
            assertFalse("page " + (i + 2) + " drawn", GameView.menuNeedsRedraw[0]);
        }
        assertEquals(last, GameView.menuCursors[0]);
        // RIGHT on the last page and LEFT on the first leave the index unchanged.
        press(RIGHT);
        assertEquals("no wrap after the last page", last, GameView.menuCursors[0]);
        press(LEFT);
        assertEquals(last - 1, GameView.menuCursors[0]);
        press(BACK);
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 5000));
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j23CreditsScrollThroughTheTextsAndBackReturns() throws Exception {
        // Credits is state 20.
        openFromMainMenu(CREDITS, 20);
        Thread.sleep(300);
        assertNotNull("version line", GameView.appVersion);
        int line = GameView.creditsTextId;
        // After 4 s, the credit text id must have moved past its first value and the text must
        // have scrolled.
        Thread.sleep(4000);
        assertTrue("credit line " + GameView.creditsTextId, GameView.creditsTextId > line);
        assertTrue("scroll " + GameView.textScroll, GameView.textScroll > 0);
        press(BACK);
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 5000));
        // Leaving Credits clears appVersion.
        assertEquals(null, GameView.appVersion);
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j24StatisticsCountCarsAndItems() throws Exception {
        // The cheat marks every item, so the item count must equal the length of itemStatus.
        cheatMoney();
        openFromMainMenu(STATISTICS, 23);
        Thread.sleep(300);
        int owned = 0;
        // Only cars whose flag is exactly 2 are counted as owned.
        for (int i = 0; i < GameView.carUnlocked.length; i++) {
            if (GameView.carUnlocked[i] == 2) {
                owned++;
            }
        }
        // No race is run in this class, so the three medal counts must sum to 0.
        assertEquals("medals", 0, GameView.progressCounts[0] + GameView.progressCounts[1] + GameView.progressCounts[2]);
        assertEquals("cars", owned, GameView.progressCounts[3]);
        assertEquals("items after the cheat", GameView.itemStatus.length, GameView.progressCounts[4]);
        press(BACK);
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 5000));
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j26NoKeepsTheGameInTheMainMenu() throws Exception {
        // Row 7 opens the exit question (state 17) with its cursor on item 0, which keeps the game
        // running.
        openFromMainMenu(EXIT, 17);
        assertEquals(0, GameView.menuCursors[1]);
        press(FIRE);
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 5000));
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j26YesSavesAndQuits() throws Exception {
        toMainMenu();
        // Money set by the cheat lives in memory until the next save, which the exit makes.
        typeCheatIfOff();
        // Sets money in memory only, so the stored value still differs before the exit.
        press('3');
        assertEquals(CHEAT_MONEY, GameView.playerMoney);
        // Because the stored money differs here, a later match can only come from the save made on
        // exit.
        assertTrue("not saved yet", savedInt(LayoutOffsets.playerMoneyStart) != CHEAT_MONEY);
        openFromMainMenu(EXIT, 17);
        press(DOWN);
        assertEquals(1, GameView.menuCursors[1]);
        press(FIRE);
        // State -1 means the game has quit; the loop then allows up to 5 s for the game loop to
        // stop.
        assertTrue("state " + GameView.state, Emulator.waitFor(-1, 10000));
        for (int i = 0; i < 100 && Emulator.gameRunning(); i++) {
            Thread.sleep(50);
        }
        assertFalse("loop ended", Emulator.gameRunning());
        assertEquals(CHEAT_MONEY, savedInt(LayoutOffsets.playerMoneyStart));
    }

    // --- helpers ---

    /**
     * Emulator.press, then waits until the frame that reads the release has run, so a slow frame
     * cannot leave the key unhandled when the test looks.
     */
    private static void press(int key) throws Exception {
        Emulator.press(key);
        waitFrames(2);
    }

    /** Waits until the game has begun n more frames (all but the last one done). */
    private static void waitFrames(int n) throws Exception {
        // Records the current frame and polls every 20 ms up to 250 times (about 5 s). It stops
        // early once n new frames have begun or the state turns negative, as it does on exit, and
        // it returns without failing when time runs out.
        int frame = GameView.frameCount;
        for (int i = 0; i < 250 && GameView.frameCount < frame + n && GameView.state >= 0; i++) {
            Thread.sleep(20);
        }
    }

    private static void toMainMenu() throws Exception {
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 60000));
        // Gives the main menu 200 ms to settle after state 16 appears.
        Thread.sleep(200);
    }

    /** From the main menu, moves the cursor down to row and opens it. */
    private static void openFromMainMenu(int row, int state) throws Exception {
        // A single BACK returns from one screen below the main menu; the callers only ever need to
        // leave one level.
        if (GameView.state != 16) {
            press(BACK);
        }
        toMainMenu();
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        // The check works only if the main menu cursor starts at row 0; for example, row 3 takes
        // three DOWN presses from 0.
        assertEquals(row, GameView.menuCursors[0]);
        press(FIRE);
        assertTrue("state " + GameView.state, Emulator.waitFor(state, 5000));
        Thread.sleep(200);
    }

    private static void typeCheat() throws Exception {
        // 2, 1, 6, 8 is the sequence that toggles cheat mode.
        press('2');
        press('1');
        press('6');
        press('8');
    }

    private static void typeCheatIfOff() throws Exception {
        if (!GameView.cheatModeEnabled) {
            typeCheat();
        }
        assertTrue(GameView.cheatModeEnabled);
    }

    /** Cheat mode on and its money taken, from the main menu. */
    private static void cheatMoney() throws Exception {
        // Same one-step return to the main menu as in openFromMainMenu.
        if (GameView.state != 16) {
            press(BACK);
        }
        toMainMenu();
        typeCheatIfOff();
        press('3');
        assertEquals(CHEAT_MONEY, GameView.playerMoney);
    }

    private static byte[] savedRecord() throws Exception {
        // The game keeps a single record store.
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        try {
            // The progress is read from record id 1.
            return store.getRecord(1);
        } finally {
            // Closed in finally, so a failed read still releases the store.
            store.closeRecordStore();
        }
    }

    private static int savedInt(int offset) throws Exception {
        byte[] b = savedRecord();
        // Builds a big-endian int from four bytes at offset; & 255 stops bytes above 127 from
        // sign-extending. For example, the bytes 0, 0, 1, 2 give 258.
        return (b[offset] & 255) << 24 | (b[offset + 1] & 255) << 16 | (b[offset + 2] & 255) << 8 | b[offset + 3] & 255;
    }

    private static int volume() throws Exception {
        // Reads element 0 of the private static int array volumes in Strings by reflection,
        // because the test has no other access to it.
        java.lang.reflect.Field field = Strings.class.getDeclaredField("volumes");
        field.setAccessible(true);
        return ((int[]) field.get(null))[0];
    }
}
