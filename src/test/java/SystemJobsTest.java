/*
 * Drives the whole game through Emulator from one start that every test shares. start boots the
 * game, waits for state 14, and presses OK twice to reach state 16, the main menu, where each test
 * begins and must end. The tests are named so that fixed name order runs the j-prefixed ones
 * first; the promotion test relies on this, because it needs the marker still unvisited. Every
 * test works on the same game and the same record store. savedRecord reads the device's copy of
 * the record and loadRecords calls the game's own load, so a test can compare the stored bytes,
 * the in-memory fields and what a reload does. Emulator.assertNoGameErrors runs after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * The system jobs (promotion entry, save and load, interruptions, rotation, touch), run through the
 * program as it starts, and the layout of the save record.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemJobsTest {
    /**
     * Set once by start; the rotation test reads it to check that the view's width follows the
     * resize.
     */
    static GameView view;

    @BeforeClass
    public static void start() throws Exception {
        view = Emulator.startGame();
        // Booting can take a long time, so up to a minute is allowed, and the failure message
        // shows which state was reached.
        assertTrue("state " + GameView.state, Emulator.waitFor(14, 60000));
        // Two OK presses move from state 14 through 15 to 16, the main menu that every test starts
        // from.
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(15, 10000));
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(16, 10000));
    }

    @After
    public void noGameErrors() {
        // Runs after every test, so a game error fails the test that caused it rather than a later
        // one.
        Emulator.assertNoGameErrors();
    }

    @Test
    public void j25PromotionEntryOpensThePageClearsItsMarkerAndBackReturns() throws Exception {
        // Each test first waits for state 16, so it does not depend on where the previous test
        // stopped.
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 30000));
        // Byte 5 of the record is the promotion marker. It is 1 only until the entry is first
        // opened, which is why this test must run first by name.
        assertEquals("marker of an unvisited entry", 1, savedRecord()[5]);
        // Item 2 is the promotion entry, and it leads to state 6.
        chooseMainMenuItem(2);
        assertTrue("state " + GameView.state, Emulator.waitFor(6, 10000));
        assertFalse(GameView.showPromotionBadge);
        // Opening the page saves the record at once with byte 5 set to 0, and the badge flag goes
        // false at the same time.
        assertEquals("marker saved as visited", 0, savedRecord()[5]);
        Emulator.press(-7);
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 30000));
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j43NameAndUnitsAreSavedAndTheStartLoadRestoresThem() throws Exception {
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 30000));
        chooseMainMenuItem(1);
        assertTrue("state " + GameView.state, Emulator.waitFor(21, 10000));
        // Type A, B, then walk to the keypad's OK key (row 4, past DEL) and press it.
        Emulator.press(-5);
        // -4 moves the keypad cursor one key on, so OK, -4, OK types "AB".
        Emulator.press(-4);
        Emulator.press(-5);
        for (int i = 0; i < 4; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-5);
        // Confirming the name leads to state 22, and the record is then read back from storage.
        assertTrue("state " + GameView.state, Emulator.waitFor(22, 10000));
        byte[] record = savedRecord();
        // The name is stored as a length byte (2) followed by its ASCII bytes.
        assertEquals(2, record[LayoutOffsets.playerNameStart]);
        assertEquals("AB", new String(record, LayoutOffsets.playerNameStart + 1, 2, "US-ASCII"));
        Emulator.press(-7);
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 10000));

        // Units are saved at once; sound waits for the next save.
        chooseMainMenuItem(3);
        // Item 3 is options (state 18), and the first down press selects the units row.
        assertTrue("state " + GameView.state, Emulator.waitFor(18, 10000));
        boolean units = GameView.metricUnits;
        Emulator.press(-2);
        Emulator.press(-5);
        waitUntil("units toggled", () -> GameView.metricUnits != units);
        // Byte 2 already holds the new units setting, 1 for metric.
        assertEquals(units ? 0 : 1, savedRecord()[2]);
        boolean sound = GameView.musicEnabled;
        // An up press from the units row reaches the sound row.
        Emulator.press(-1);
        Emulator.press(-5);
        waitUntil("sound toggled", () -> GameView.musicEnabled != sound);
        // Byte 3 is expected to still hold the old sound value, which shows that the sound toggle
        // wrote nothing.
        assertEquals(sound ? 1 : 0, savedRecord()[3]);

        // The load the game makes at start reads the record back.
        loadRecords();
        assertEquals("AB", GameView.inputText);
        assertEquals(!units, GameView.metricUnits);
        assertEquals(sound, GameView.musicEnabled);
        Emulator.press(-7);
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 10000));
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j44PausedAppResumesEveryTimeAndARaceOpensThePauseMenu() throws Exception {
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 30000));
        // What the host does when a call or another application takes the device, and gives it back.
        MIDletAccess app = MIDletBridge.getMIDletAccess(GloftASP4.instance);
        for (int i = 0; i < 5; i++) {
            app.pauseApp();
            // The first sleep lets a frame already in progress finish before the count is sampled.
            Thread.sleep(300);
            int frame = GameView.frameCount;
            Thread.sleep(500);
            assertEquals("frames while paused", frame, GameView.frameCount);
            app.startApp();
            Thread.sleep(700);
            // More than five new frames within 700 ms shows that the loop resumed, on each of the
            // five rounds.
            assertTrue("frames after startApp " + i, GameView.frameCount > frame + 5);
        }
        assertEquals(16, GameView.state);

        // Item 0 starts a race. State 47 is awaited for up to 90 seconds because loading comes
        // first.
        chooseMainMenuItem(0);
        assertTrue("state " + GameView.state, Emulator.waitFor(47, 90000));
        app.pauseApp();
        Thread.sleep(500);
        app.startApp();
        // Resuming during a race lands in state 43, the pause menu, not in the race itself.
        assertTrue("state " + GameView.state, Emulator.waitFor(43, 5000));
        Thread.sleep(700);
        int frame = GameView.frameCount;
        Thread.sleep(500);
        // The pause menu must keep drawing frames after the resume.
        assertTrue("frames in the pause menu", GameView.frameCount > frame + 5);

        // Leave the race: pause item 5, then YES.
        for (int i = 0; i < 5; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        // State 44 asks for confirmation. One down press then OK answers YES, and leaving the race
        // returns to the menu.
        assertTrue("state " + GameView.state, Emulator.waitFor(44, 5000));
        Emulator.press(-2);
        Emulator.press(-5);
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 60000));
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j45RotatedScreenShowsTheMessageAndStopsGameTime() throws Exception {
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 30000));
        // A landscape size must set the wrong-orientation flag.
        resizeDisplay(320, 240);
        assertEquals(320, view.getWidth());
        Thread.sleep(300);
        assertTrue(GameView.wrongOrientation);
        int frame = GameView.frameCount;
        long time = GameView.elapsedTime;
        Thread.sleep(700);
        // Both the frame count and the game clock must stand still while the screen is rotated.
        assertEquals("frames while rotated", frame, GameView.frameCount);
        assertEquals("game time while rotated", time, GameView.elapsedTime);

        // Going back to portrait clears the flag and frames resume, while the menu state stays the
        // same throughout.
        resizeDisplay(240, 320);
        Thread.sleep(700);
        assertFalse(GameView.wrongOrientation);
        assertTrue("frames after rotating back", GameView.frameCount > frame);
        assertEquals(16, GameView.state);
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j46TapsPickMenuRowsAndPressTheSoftKeys() throws Exception {
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 30000));
        // Main menu rows are 20 px apart from y 99; a tapped row is chosen a second later.
        Emulator.tap(120, 168);
        assertTrue("state " + GameView.state, Emulator.waitFor(18, 5000));
        // Options: a tap on the units row toggles them on release.
        boolean units = GameView.metricUnits;
        Emulator.tap(120, 155);
        waitUntil("units toggled", () -> GameView.metricUnits != units);
        // Right soft key: back.
        Emulator.tap(210, 310);
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 5000));
        // Exit row, then the left soft key selects the preselected NO.
        Emulator.tap(120, 248);
        assertTrue("state " + GameView.state, Emulator.waitFor(17, 5000));
        // The left soft key at (30, 310) confirms the preselected NO, so the game stays on the
        // menu.
        Emulator.tap(30, 310);
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 5000));
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void saveRecordFollowsLayoutOffsetsAndTheStartLoadReadsItBack() throws Exception {
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 30000));
        // Toggling the units saves the record, so it matches the game before the cheat is entered.
        toggleUnitsInOptions();
        byte[] before = savedRecord();
        assertRecordMatchesGame(before);

        // Cheat mode: money and unlocks change in memory only.
        for (int key : new int[] {'2', '1', '6', '8', '3'}) {
            Emulator.press(key);
        }
        waitUntil("cheat money", () -> GameView.playerMoney == 99999999);
        // The record must be unchanged, and reloading it must bring back the values from before
        // the cheat.
        assertArrayEquals("not saved yet", before, savedRecord());
        loadRecords();
        assertRecordMatchesGame(before);

        // A single '3' is enough to set the cheat money again after the reload.
        Emulator.press('3');
        waitUntil("cheat money again", () -> GameView.playerMoney == 99999999);
        toggleUnitsInOptions();
        // This save writes the cheat money: 99999999 is 0x05F5E0FF, which gives the four bytes
        // expected below.
        byte[] after = savedRecord();
        assertRecordMatchesGame(after);
        // Money is a big-endian int.
        assertArrayEquals(new byte[] {0x05, (byte) 0xF5, (byte) 0xE0, (byte) 0xFF},
                Arrays.copyOfRange(after, LayoutOffsets.playerMoneyStart, LayoutOffsets.playerMoneyStart + 4));
        assertTrue(Emulator.gameRunning());
    }

    /** Waits until the condition holds, as a key or tap takes a frame or two to act. */
    private static void waitUntil(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 20 ms, then checks once more after the deadline, so the failure message
        // names what did not happen.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Two seconds is plenty for a key or a tap, which acts within a frame or two.
        waitUntil(what, condition, 2000);
    }

    /** Every block of the record sits at its LayoutOffsets offset and equals the game's value. */
    private static void assertRecordMatchesGame(byte[] r) {
        assertEquals(LayoutOffsets.recordLength, r.length);
        // Byte 0 must be 1, and bytes 1 to 5 are single-byte settings that mirror GameView fields.
        assertEquals(1, r[0]);
        assertEquals(GameView.languageIndex, r[1]);
        assertEquals(GameView.metricUnits ? 1 : 0, r[2]);
        assertEquals(GameView.musicEnabled ? 1 : 0, r[3]);
        assertEquals(GameView.cameraX, r[4]);
        assertEquals(GameView.showPromotionBadge ? 1 : 0, r[5]);
        // Each event has 5 medal bytes from offset 6 and 5 big-endian results from offset 36. For
        // example, event 1's second result sits at 36 + (5 + 1) × 4 = 60.
        for (int i = 0; i < GameView.eventMedals.length; i++) {
            assertArrayEquals(GameView.eventMedals[i], Arrays.copyOfRange(r, 6 + i * 5, 11 + i * 5));
            for (int j = 0; j < GameView.eventBestResults[i].length; j++) {
                assertEquals(GameView.eventBestResults[i][j], intAt(r, 36 + (i * 5 + j) * 4));
            }
        }
        // Each car has 9 tier bytes from offset 156, and the status block must begin right after
        // them.
        for (int i = 0; i < GameView.CAR_COUNT; i++) {
            assertArrayEquals(GameView.carUpgradeTiers[i], Arrays.copyOfRange(r, 156 + i * 9, 165 + i * 9));
        }
        assertEquals(156 + LayoutOffsets.upgradeTiersLength, LayoutOffsets.upgradeStatusStart);
        // Nine status entries of 4 bytes each.
        for (int i = 0; i < 9; i++) {
            assertArrayEquals(GameView.upgradeTierStatus[i], Arrays.copyOfRange(r, LayoutOffsets.upgradeStatusStart + i * 4, LayoutOffsets.upgradeStatusStart + i * 4 + 4));
        }
        // Each block ends at the next block's start offset, which checks that the layout has no
        // gaps.
        assertArrayEquals(GameView.carUnlocked, Arrays.copyOfRange(r, LayoutOffsets.carUnlockedStart, LayoutOffsets.itemStatusStart));
        assertArrayEquals(GameView.itemStatus, Arrays.copyOfRange(r, LayoutOffsets.itemStatusStart, LayoutOffsets.eventProgressStart));
        for (int i = 0; i < GameView.eventProgress.length; i++) {
            assertArrayEquals(GameView.eventProgress[i], Arrays.copyOfRange(r, LayoutOffsets.eventProgressStart + i * 5, LayoutOffsets.eventProgressStart + i * 5 + 5));
        }
        assertEquals(GameView.respectTotal, intAt(r, LayoutOffsets.respectTotalStart));
        assertEquals(GameView.playerMoney, intAt(r, LayoutOffsets.playerMoneyStart));
        assertEquals(GameView.moneySpent, intAt(r, LayoutOffsets.moneySpentStart));
        assertEquals(GameView.completionPercent, intAt(r, LayoutOffsets.completionPercentStart));
        // A length byte, then the name; no name leaves the length 0.
        String name = GameView.inputText == null ? "" : GameView.inputText;
        assertEquals(name.length(), r[LayoutOffsets.playerNameStart]);
        assertEquals(name, new String(r, LayoutOffsets.playerNameStart + 1, name.length()));
        // The race setup runs to the very end of the record.
        assertArrayEquals(GameView.raceSetup, Arrays.copyOfRange(r, LayoutOffsets.raceSetupStart, LayoutOffsets.recordLength));
    }

    private static int intAt(byte[] r, int offset) {
        // Each byte is masked with 255 before shifting, so a negative byte cannot sign-extend over
        // the higher bytes. The bytes 05 F5 E0 FF give 99999999.
        return (r[offset] & 255) << 24 | (r[offset + 1] & 255) << 16 | (r[offset + 2] & 255) << 8 | r[offset + 3] & 255;
    }

    /** Record 1 of the game's only record store, as the device holds it. */
    private static byte[] savedRecord() throws Exception {
        // The game must keep exactly one store, and the record comes from device storage, not from
        // game memory.
        String[] names = RecordStore.listRecordStores();
        assertEquals(1, names.length);
        return RecordStore.openRecordStore(names[0], false).getRecord(1);
    }

    /** The load the game makes at start (boot state 2). */
    private static void loadRecords() throws Exception {
        // loadRecords is reached through reflection with access forced, and invoke(null) calls it
        // as a static method. It returns whether a record was there.
        Method load = GameView.class.getDeclaredMethod("loadRecords");
        load.setAccessible(true);
        assertTrue("a record was there", (Boolean) load.invoke(null));
    }

    /** Moves the main-menu cursor to the item and presses OK. */
    private static void chooseMainMenuItem(int item) throws Exception {
        // Steps down (-2) or up (-1) toward the item, with at most 10 presses, reading the cursor
        // again before each press.
        for (int i = 0; i < 10 && GameView.menuCursors[0] != item; i++) {
            Emulator.press(GameView.menuCursors[0] < item ? -2 : -1);
        }
        // Fails if the cursor never reached the item, rather than pressing OK on the wrong one.
        assertEquals(item, GameView.menuCursors[0]);
        Emulator.press(-5);
    }

    /** Main menu → options, units row, OK (which saves), back to the main menu. */
    private static void toggleUnitsInOptions() throws Exception {
        chooseMainMenuItem(3);
        assertTrue("state " + GameView.state, Emulator.waitFor(18, 10000));
        boolean units = GameView.metricUnits;
        Emulator.press(-2);
        Emulator.press(-5);
        waitUntil("units toggled", () -> GameView.metricUnits != units);
        Emulator.press(-7);
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 10000));
    }

    /** What MicroEmulator does when its resizable display is resized: new size, then sizeChanged. */
    private static void resizeDisplay(int width, int height) {
        // The cast relies on the emulator's device display being a DeviceDisplayImpl.
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, width, height));
        // sizeChanged tells the running MIDlet's display about the new size, which is how the
        // view's width becomes 320 in the rotation test.
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }
}
