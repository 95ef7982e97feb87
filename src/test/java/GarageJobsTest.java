/*
 * Walks the garage screens through key presses on the shared emulator and checks both GameView's
 * fields and the save record it writes. The tests run in name order, and each starts where the
 * previous one left the game. j08 saves the name that lets toGarage reach the hub, j10c's cheat
 * money pays for the later purchases, and j15 to j17 go on from the screen the previous test left
 * open. The helpers fail as soon as GameView's loop stops, and every test ends with the
 * recorded-error check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The garage jobs (J08-J17) and the buying rules, driven by keys through the program as it starts,
 * from a fresh save: money 0, cars 0-1 owned, cars 2-3 for sale. The hidden cheat mode gives the
 * money and puts everything on sale before the purchases.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GarageJobsTest {
    /**
     * Key codes passed to keyPressed. The digit keys in j10c are sent as their character codes, so
     * '2' arrives as 50.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startGame();
    }

    @After
    public void noGameErrors() {
        Emulator.assertNoGameErrors();
    }

    /** Waits for the state, lets its first frame run and checks that the loop still runs. */
    private static void reach(int state) throws Exception {
        // Polls in 100 ms slices, up to 300 of them (about 30 s), and stops early once the loop
        // has died, so a dead loop fails with its own message rather than a timeout.
        for (int i = 0; i < 300 && GameView.state != state && Emulator.gameRunning(); i++) {
            Emulator.waitFor(state, 100);
        }
        assertTrue("game loop died", Emulator.gameRunning());
        assertTrue("state " + GameView.state + ", expected " + state, GameView.state == state);
        // The 300 ms lets the new state's first frame run, so the next check also covers that
        // frame.
        Thread.sleep(300);
        assertTrue("game loop died", Emulator.gameRunning());
    }

    private static void keys(int... codes) throws Exception {
        for (int code : codes) {
            Emulator.press(code);
        }
        assertTrue("game loop died", Emulator.gameRunning());
    }

    /** Brings the game to the main menu: from boot, or back out of the garage screens. */
    private static void toMainMenu() throws Exception {
        // Takes at most six steps. States 14 and 15 take FIRE, a state below 14 is waited out for
        // up to 60 s, and any other state takes BACK. Each step then waits up to 3 s for state 16.
        for (int i = 0; i < 6 && GameView.state != 16; i++) {
            assertTrue("game loop died", Emulator.gameRunning());
            if (GameView.state == 14 || GameView.state == 15) {
                keys(FIRE);
            } else if (GameView.state < 14) {
                Emulator.waitFor(14, 60000);
            } else {
                keys(BACK);
            }
            Emulator.waitFor(16, 3000);
        }
        reach(16);
    }

    /** Opens the garage hub from wherever the previous test left the game. */
    private static void toGarage() throws Exception {
        // From the main menu, DOWN then FIRE reaches 22 only once a name is saved; before that it
        // opens name entry (21), as j08 shows, so the tests that use this depend on j08 having
        // run.
        if (GameView.state != 22) {
            toMainMenu();
            keys(DOWN, FIRE);
        }
        reach(22);
    }

    /** Opens garage entry n (0 cars, 1 tuning, 2 items, 3 level select). */
    private static void openGarageEntry(int entry, int state) throws Exception {
        toGarage();
        // Entry n is reached by n DOWN presses from the hub's cursor as the hub opens.
        for (int i = 0; i < entry; i++) {
            keys(DOWN);
        }
        keys(FIRE);
        reach(state);
    }

    /** The save record, as the game last wrote it. */
    private static byte[] savedRecord() throws Exception {
        // Opens the first listed record store without creating it. The close runs in finally, even
        // when getRecord throws.
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private static int savedInt(byte[] save, int offset) {
        // Joins four bytes, high byte first. The & 255 stops sign extension: bytes 0, 0, 1, 255
        // give 256 + 255 = 511, whereas an unmasked 255 byte (-1) would set every bit.
        return (save[offset] & 255) << 24 | (save[offset + 1] & 255) << 16 | (save[offset + 2] & 255) << 8 | save[offset + 3] & 255;
    }

    @Test
    public void j08NameEntryTypesTrimsAndSavesTheName() throws Exception {
        toMainMenu();
        keys(DOWN, FIRE);
        reach(21);
        // A, B, a space (bottom row, reached by wrapping up), then OK (row 4, past DEL and the gap).
        keys(FIRE, RIGHT, FIRE, UP, FIRE, UP, RIGHT, RIGHT, RIGHT, FIRE);
        reach(22);
        // The typed text keeps only "AB", so the space typed before OK is trimmed.
        assertEquals("AB", GameView.inputText);
        byte[] save = savedRecord();
        // The saved name is a length byte followed by its characters: 2, then 'A' and 'B'.
        assertEquals(2, save[LayoutOffsets.playerNameStart]);
        assertEquals("AB", new String(save, LayoutOffsets.playerNameStart + 1, 2));
    }

    @Test
    public void j09GarageHubMovesOverItsEntriesAndNameEntryIsSkippedOnceSaved() throws Exception {
        toGarage();
        // Cars 2 and 3 are for sale: the car entry gets its blinking "new" mark once the hub's
        // full redraw (name, active car and its overlay, entries) has run to its end.
        assertTrue("new mark of the car entry placed", GameView.newMarkerX[0] > 0);
        assertEquals("no tier or item is new yet", -1, GameView.newMarkerX[1]);
        keys(DOWN);
        assertEquals(1, GameView.menuCursors[GameView.menuDepth]);
        keys(UP, UP);
        assertEquals("Up from entry 0 wraps to the last", 3, GameView.menuCursors[GameView.menuDepth]);
        keys(BACK);
        reach(16);
        keys(DOWN, FIRE);
        reach(22);
        // Reopening from the main menu now goes straight to the hub (22) rather than to name
        // entry, because the name is saved.
        assertEquals("AB", GameView.inputText);
    }

    @Test
    public void j10aCarPurchaseIsRefusedWhenMoneyIsShort() throws Exception {
        openGarageEntry(0, 27);
        // raceSetup[0] holds the active car. RIGHT then moves to the next car, which j10c shows is
        // car 2.
        assertEquals("the screen opens on the active car", GameView.raceSetup[0], GameView.menuCursors[GameView.menuDepth]);
        keys(RIGHT);
        int car = GameView.menuCursors[GameView.menuDepth];
        int price = GameView.CAR_TABLE[car][7];
        int money = GameView.playerMoney;
        // carUnlocked is 1 for a car on sale and 2 for an owned one, as j10c's purchase shows.
        assertEquals("car " + car + " is for sale", 1, GameView.carUnlocked[car]);
        assertTrue("money " + money + " < price " + price, money < price);
        keys(FIRE);
        assertTrue("the not-enough-money dialog is open", GameView.dialogOpen);
        keys(FIRE);
        assertFalse(GameView.dialogOpen);
        assertEquals(27, GameView.state);
        // A refused purchase leaves money, moneySpent and the car's sale status unchanged.
        assertEquals(money, GameView.playerMoney);
        assertEquals(0, GameView.moneySpent);
        assertEquals(1, GameView.carUnlocked[car]);
        keys(BACK);
        reach(22);
    }

    @Test
    public void j10bLockedTierCanBeNeitherBoughtNorInstalled() throws Exception {
        openGarageEntry(1, 29);
        // Two RIGHTs and FIRE open category 2 on the parts screen (30).
        keys(RIGHT, RIGHT, FIRE);
        reach(30);
        int car = GameView.raceSetup[0];
        keys(DOWN);
        // DOWN moves to tier 1, whose status 0 marks it locked, so FIRE on it changes nothing and
        // opens no dialog.
        assertEquals(0, GameView.upgradeTierStatus[2][1]);
        keys(FIRE);
        assertFalse("no dialog for a locked tier", GameView.dialogOpen);
        assertEquals(30, GameView.state);
        assertEquals(0, GameView.carUpgradeTiers[car][2]);
        assertEquals(0, GameView.upgradeTierStatus[2][1]);
        keys(BACK);
        reach(29);
    }

    @Test
    public void j10cCarIsBoughtWithCheatMoneyThenMadeActive() throws Exception {
        toMainMenu();
        // The digits 2, 1, 6, 8 pressed on the main menu switch cheat mode on, and 3 then sets the
        // money to 99999999.
        keys('2', '1', '6', '8');
        assertTrue("cheat mode on", GameView.cheatModeEnabled);
        keys('3');
        assertEquals(99999999, GameView.playerMoney);
        openGarageEntry(0, 27);
        keys(RIGHT);
        int car = GameView.menuCursors[GameView.menuDepth];
        int price = GameView.CAR_TABLE[car][7];
        assertEquals(2, car);
        keys(FIRE);
        assertTrue("the BUY? dialog is open", GameView.dialogOpen);
        keys(FIRE);
        // A purchase sets the car to 2, takes its CAR_TABLE[car][7] price from the money, adds
        // that price to moneySpent and writes the save.
        assertEquals(2, GameView.carUnlocked[car]);
        assertEquals(99999999 - price, GameView.playerMoney);
        assertEquals(price, GameView.moneySpent);
        // The save holds the money as a big-endian int at playerMoneyStart, so it must match the
        // new balance.
        assertEquals(99999999 - price, savedInt(savedRecord(), LayoutOffsets.playerMoneyStart));
        // FIRE after the purchase makes the bought car active and returns to the hub.
        keys(FIRE);
        reach(22);
        assertEquals(car, GameView.raceSetup[0]);
    }

    @Test
    public void j11PaintColourIsChosenForTheOwnedCar() throws Exception {
        openGarageEntry(0, 27);
        int car = GameView.menuCursors[GameView.menuDepth];
        assertEquals(0, GameView.carUpgradeTiers[car][0]);
        keys(DOWN);
        // The colour cursor sits one level below the car list, at menuDepth + 1, and DOWN moves it
        // from colour 0 to colour 1.
        assertEquals(1, GameView.menuCursors[GameView.menuDepth + 1]);
        keys(FIRE);
        reach(22);
        // The chosen colour is stored in slot 0 of the car's carUpgradeTiers row.
        assertEquals(1, GameView.carUpgradeTiers[car][0]);
        assertEquals(car, GameView.raceSetup[0]);
    }

    @Test
    public void j12TuningCategoriesSlideAndOpenTheChosenOne() throws Exception {
        openGarageEntry(1, 29);
        keys(RIGHT, RIGHT);
        assertEquals(2, GameView.menuCursors[GameView.menuDepth]);
        keys(LEFT);
        assertEquals(1, GameView.menuCursors[GameView.menuDepth]);
        keys(RIGHT, FIRE);
        reach(30);
        assertEquals(2, partsCategory());
    }

    @Test
    public void j13UpgradeTierIsBoughtThenInstalled() throws Exception {
        // Reuses the parts screen that j12 left open when the game is still on it; otherwise opens
        // the screen the same way.
        if (GameView.state != 30) {
            openGarageEntry(1, 29);
            keys(RIGHT, RIGHT, FIRE);
            reach(30);
        }
        int car = GameView.raceSetup[0];
        // Tier prices are stored in thousands, so a value of 3 in upgradeTierValues[2][1][0] costs
        // 3000.
        int price = GameView.upgradeTierValues[2][1][0] * 1000;
        int money = GameView.playerMoney;
        int spent = GameView.moneySpent;
        keys(DOWN);
        assertEquals("tier 1 is for sale", 1, GameView.upgradeTierStatus[2][1]);
        keys(FIRE);
        assertTrue("the BUY? dialog is open", GameView.dialogOpen);
        keys(FIRE);
        assertEquals(2, GameView.upgradeTierStatus[2][1]);
        assertEquals(money - price, GameView.playerMoney);
        assertEquals(spent + price, GameView.moneySpent);
        // Buying marks the tier as 2 but does not install it. Only the FIRE that follows sets
        // carUpgradeTiers[car][2] to 1, on the way back to 29.
        assertEquals(0, GameView.carUpgradeTiers[car][2]);
        keys(FIRE);
        reach(29);
        assertEquals(1, GameView.carUpgradeTiers[car][2]);
    }

    @Test
    public void j14ItemIsChosen() throws Exception {
        openGarageEntry(2, 31);
        // raceSetup[4] holds the chosen item and is -1 before any choice. RIGHT then FIRE picks
        // item 1 and sets its status to 2.
        assertEquals(-1, GameView.raceSetup[4]);
        keys(RIGHT, FIRE);
        reach(22);
        assertEquals(1, GameView.raceSetup[4]);
        assertEquals(2, GameView.itemStatus[1]);
    }

    @Test
    public void j15LevelIsSelected() throws Exception {
        openGarageEntry(3, 25);
        keys(RIGHT, FIRE);
        reach(26);
        // RIGHT then FIRE selects level 1, which is stored in raceSetup[1], and opens the event
        // list (26).
        assertEquals(1, GameView.raceSetup[1]);
    }

    @Test
    public void j16aEventFourWithTheWrongCarOnlyShowsANotice() throws Exception {
        reach(26);
        int level = GameView.raceSetup[1];
        // Event 4 needs the car DUEL_REQUIRED_CARS[level]. With another car active, LEFT lands on
        // entry 4 and FIRE opens only a notice, leaving the state at 26.
        assertTrue(GameView.raceSetup[0] != GameView.DUEL_REQUIRED_CARS[level]);
        keys(LEFT);
        assertEquals(4, GameView.menuCursors[GameView.menuDepth]);
        keys(FIRE);
        assertTrue("the notice is open", GameView.dialogOpen);
        keys(BACK);
        assertFalse(GameView.dialogOpen);
        assertEquals(26, GameView.state);
    }

    @Test
    public void j16bModeFiveEventIsEntryFourAndOpensTheWagerWithItsCar() throws Exception {
        reach(26);
        int level = GameView.raceSetup[1];
        int car = GameView.DUEL_REQUIRED_CARS[level];
        keys(BACK);
        reach(25);
        keys(BACK);
        openGarageEntry(0, 27);
        // Presses RIGHT at most CAR_COUNT times until the cursor shows the required car. The cheat
        // money pays for it, and the car is then made active.
        for (int i = 0; i < GameView.CAR_COUNT && GameView.menuCursors[GameView.menuDepth] != car; i++) {
            keys(RIGHT);
        }
        keys(FIRE, FIRE); // BUY?, YES
        assertEquals("car " + car + " bought", 2, GameView.carUnlocked[car]);
        keys(FIRE);
        reach(22);
        assertEquals(car, GameView.raceSetup[0]);
        openGarageEntry(3, 25);
        keys(RIGHT, FIRE); // level 1 again, as in j15
        reach(26);
        assertEquals(level, GameView.raceSetup[1]);
        keys(LEFT);
        assertEquals(4, GameView.menuCursors[GameView.menuDepth]);
        // Event 4's first parameter is 5, and its progress moves from 1 to 2 once the wager screen
        // (33) opens with raceSetup[2] set to 4.
        assertEquals(5, GameView.eventParams[level][4][0]);
        assertEquals(1, GameView.eventProgress[level][4]);
        keys(FIRE);
        reach(33);
        assertEquals(4, GameView.raceSetup[2]);
        assertEquals(2, GameView.eventProgress[level][4]);
        // Back from the wager returns to its event.
        keys(BACK);
        reach(26);
        // Returning from the wager puts the cursor back on event 4, so FIRE reopens the same
        // wager.
        assertEquals(4, GameView.menuCursors[GameView.menuDepth]);
        keys(FIRE);
        reach(33);
    }

    @Test
    public void j17WagerTakesTheStakeAndStartsTheRace() throws Exception {
        reach(33);
        int money = GameView.playerMoney;
        keys(RIGHT);
        assertEquals(1, GameView.menuCursors[GameView.menuDepth]);
        keys(FIRE);
        // Polls for up to 2 s for the wager screen to close; by then the game may be in state 39,
        // 13 or 40.
        for (int i = 0; i < 100 && GameView.state == 33; i++) {
            Thread.sleep(20);
        }
        assertTrue("state " + GameView.state, GameView.state == 39 || GameView.state == 13 || GameView.state == 40);
        assertEquals(1, GameView.raceSetup[3]);
        // Wager choice 1 is stored in raceSetup[3], and its stake, LevelTables.prices[1], is taken
        // from the money.
        assertEquals(money - LevelTables.prices[1], GameView.playerMoney);
        assertTrue("game loop died", Emulator.gameRunning());
    }

    private static int partsCategory() throws Exception {
        // partsCategory is a private static field of GameView, so it is read by reflection, with
        // getInt(null) since no instance is needed.
        java.lang.reflect.Field field = GameView.class.getDeclaredField("partsCategory");
        field.setAccessible(true);
        return field.getInt(null);
    }
}
