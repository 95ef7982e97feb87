/*
 * Drives the game from boot into a race through key presses on the shared emulator. Each test
 * starts where the previous one, in name order, left the game. The class setup starts the MIDlet
 * once. After each test, any exception recorded from the game's own code fails that test.
 */
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game's jobs, run through the program as it starts: the MIDlet in MicroEmulator's headless
 * 240x320 device, GameView's own thread, and the keys a player presses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    static GameView view;

    @BeforeClass
    public static void start() throws Exception {
        view = Emulator.startGame();
    }

    @After
    public void noGameErrors() {
        Emulator.assertNoGameErrors();
    }

    @Test
    public void j01BootShowsLogoThenTheSoundQuestion() throws Exception {
        assertTrue("state " + GameView.state, Emulator.waitFor(14, 60000));
    }

    @Test
    public void j03SoundQuestionAnsweredOpensTitleThenMainMenu() throws Exception {
        assertTrue(Emulator.waitFor(14, 60000));
        Emulator.press(-5);
        assertTrue("state " + GameView.state, Emulator.waitFor(15, 10000));
        Emulator.press(-5);
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 10000));
    }

    @Test
    public void j05FramesThatThrowAreCaughtAndTheLoopGoesOn() throws Exception {
        assertTrue(Emulator.waitFor(16, 60000));
        // As on the device, the VM's own exceptions carry no message meanwhile.
        HotSpotDiagnosticMXBean vm = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        vm.setVMOption("ShowCodeDetailsInExceptionMessages", "false");
        SpriteSheet font = GameView.fonts[1];
        try {
            // While the font at index 1 is null for 300 ms, the frames that use it throw a
            // NullPointerException. The finally block restores both the font and the VM option,
            // even if the sleep is interrupted.
            GameView.fonts[1] = null;
            Thread.sleep(300);
        } finally {
            GameView.fonts[1] = font;
            vm.setVMOption("ShowCodeDetailsInExceptionMessages", "true");
        }
        Thread.sleep(3000);
        // After three seconds, the loop must still be running on the same screen, which shows that
        // the failing frames were caught.
        assertTrue(Emulator.gameRunning());
        assertTrue("state " + GameView.state, Emulator.waitFor(16, 1000));
        // Those frames' exceptions were meant; the recorder reports them a moment late.
        synchronized (Emulator.errors) {
            // removeIf returns true only when some GameView NullPointerException was recorded, so
            // this also proves that the frames threw. Removing those entries keeps the After check
            // from failing this test.
            assertTrue(Emulator.errors.toString(), Emulator.errors.removeIf(e -> e.startsWith("GameView.") && e.endsWith("NullPointerException")));
        }
    }

    @Test
    public void j07RandomRaceStartsAndThePlayerCarDrives() throws Exception {
        assertTrue(Emulator.waitFor(16, 60000));
        Emulator.press(-5);
        assertTrue("state " + GameView.state, Emulator.waitFor(47, 90000));
        // Reads the player car's position before three seconds of driving.
        int segment = GameView.playerCar.segment;
        Thread.sleep(3000);
        // A changed segment or a finished lap shows that the car moved.
        assertTrue("segment " + GameView.playerCar.segment, GameView.playerCar.segment != segment || GameView.playerCar.lap > 0);
    }
}
