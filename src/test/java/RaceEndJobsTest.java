/*
 * Plays career races with key presses and checks what the game records and shows once a race ends:
 * best results and medals, the pause menu, the restart, retry and quit questions, and the result,
 * reputation and unlock screens. The tests run in name order and share one running game, so each
 * starts where the previous one stopped. j34 turns cheat mode on and wins event 0; j35 to j39 keep
 * using, restarting and finally leaving the event 1 race that j35 starts; j40 to j42 walk the
 * screens that follow one win. await waits for a state, then lets the screen draw and checks that
 * the loop still runs. toGarage and startCareerRace reach a running race (state 47) from wherever
 * the game stands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The end of a career race and what follows it (J34-J42), driven by keys like a player: finish,
 * pause, retry, leave, results, reputation and unlock pages. Races are ended with the hidden
 * cheat mode ('9' wins, '7' loses), which the player turns on in the main menu with 2, 1, 6, 8.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceEndJobsTest {
    /**
     * Device key codes: LEFT_SOFT opens the pause menu, RIGHT_SOFT acts as Back, and -3 is also
     * passed directly in toGarage.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Character codes that end a race at once while cheat mode is on.
     */
    static final int WIN = '9', LOSE = '7';

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startGame();
    }

    @After
    public void noGameErrors() {
        Emulator.assertNoGameErrors();
    }

    @Test
    public void j34CareerFinishRecordsBestMedalAndCompletion() throws Exception {
        toMainMenu();
        // Uses Emulator.press directly, because this class has no frame-waiting press helper.
        for (int key : new int[] {'2', '1', '6', '8'}) {
            Emulator.press(key);
        }
        assertTrue("cheat mode", GameView.cheatModeEnabled);
        // -1 marks an event that has no best result or medal yet.
        assertEquals("no best yet", -1, GameView.eventBestResults[0][0]);
        assertEquals("no medal yet", -1, GameView.eventMedals[0][0]);
        int completion = GameView.completionPercent;
        toGarage();
        startCareerRace(0);
        Emulator.press(WIN);
        awaitFinishPrompt();
        assertTrue("finished", GameView.raceFinished);
        assertTrue("won", GameView.raceWon);
        // FIRE at the prompt leaves the race for state 41, where the result is recorded.
        Emulator.press(FIRE);
        await(41, 5000);
        // The best result stored is the timed score, and the medal stored is the finishing rank.
        assertEquals("best time", GameView.timedScore, GameView.eventBestResults[0][0]);
        assertEquals("medal = place", GameView.raceRank, GameView.eventMedals[0][0]);
        assertEquals("first medal +2 %", completion + 2, GameView.completionPercent);
    }

    @Test
    public void j35PauseMenuFreezesTheRaceAndResumeRunsItAgain() throws Exception {
        toGarage();
        startCareerRace(1);
        // Lets the rivals move for a second before the pause, so a frozen position means
        // something.
        Thread.sleep(1000);
        pause();
        assertEquals("returns to", 47, GameView.stateBeforePause);
        // The sum of the rivals' positions must not change over a second while paused.
        long frozen = worldPosition();
        Thread.sleep(1000);
        assertEquals("paused world", frozen, worldPosition());
        Emulator.press(FIRE); // item 0, resume
        await(47, 5000);
        Thread.sleep(1000);
        assertTrue("the race runs again", worldPosition() != frozen);
    }

    @Test
    public void j35bResumeDuringTheFinishJingleReturnsToTheFinishedRace() throws Exception {
        await(47, 5000);
        // WIN finishes the race, and the pause comes 500 ms later, while the finish is still
        // playing.
        Emulator.press(WIN);
        Thread.sleep(500);
        assertTrue(GameView.raceFinished);
        pause();
        Emulator.press(RIGHT_SOFT); // Back resumes too
        await(47, 5000);
        assertTrue("still finished", GameView.raceFinished);
    }

    @Test
    public void j36PauseRestartAsksAndYesRestartsTheRace() throws Exception {
        await(47, 5000);
        pause();
        // Item 1 opens the confirm question, state 44.
        Emulator.press(DOWN); // item 1, restart
        Emulator.press(FIRE);
        await(44, 3000);
        Emulator.press(RIGHT_SOFT); // Back returns to the pause menu, cursor on its first item
        await(43, 3000);
        // Opens the restart question again; its cursor starts on NO (0).
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        await(44, 3000);
        assertEquals("cursor on NO", 0, GameView.menuCursors[1]);
        // DOWN moves to YES, which leads to state 50 and then back to the race.
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        await(50, 3000);
        assertFalse("finish cleared", GameView.raceFinished);
        assertEquals("result clock restarts", 0L, GameView.resultScreenTimer);
        await(47, 15000);
    }

    @Test
    public void j37LostCareerRaceAsksToRetryAndYesRestarts() throws Exception {
        await(47, 5000);
        // After a loss, the retry question (45) can take up to 15 s to appear, with YES (1)
        // preselected.
        Emulator.press(LOSE);
        await(45, 15000);
        assertEquals("cursor on YES", 1, GameView.menuCursors[1]);
        Emulator.press(FIRE);
        await(50, 3000);
        assertFalse(GameView.raceFinished);
        await(47, 15000);
    }

    @Test
    public void j38InstructionsPageTurnsAndBackReturnsToPause() throws Exception {
        await(47, 5000);
        pause();
        // Four DOWN presses reach item 4, the instructions (state 46), whose page index is
        // menuCursors[1].
        for (int i = 0; i < 4; i++) {
            Emulator.press(DOWN);
        }
        Emulator.press(FIRE);
        await(46, 3000);
        assertEquals("controls page", 0, GameView.menuCursors[1]);
        Emulator.press(RIGHT);
        assertEquals("mode page", 1, GameView.menuCursors[1]);
        assertTrue(Emulator.gameRunning());
        // The first Back returns to the pause menu, and the second resumes the race.
        Emulator.press(RIGHT_SOFT);
        await(43, 3000);
        Emulator.press(RIGHT_SOFT);
        await(47, 5000);
    }

    @Test
    public void j39RetryNoLeavesUnloadsAndShowsResultsWithoutBestOrMedal() throws Exception {
        await(47, 5000);
        Emulator.press(LOSE);
        await(45, 15000);
        // UP moves from YES (1) to NO (0).
        Emulator.press(UP); // NO
        Emulator.press(FIRE);
        // Leaving goes through loading (12), which drops the level's draw lists, and then to the
        // results screen (35).
        await(12, 10000);
        assertNull("level unloaded", GameView.layerDrawLists);
        await(35, 30000);
        // Slot 1 of level 0 is the event lost here, so it gets neither a best result nor a medal.
        assertEquals("no best", -1, GameView.eventBestResults[0][1]);
        assertEquals("no medal", -1, GameView.eventMedals[0][1]);
    }

    @Test
    public void j39bQuitRaceFromPauseGoesToMainMenuWithoutResults() throws Exception {
        toGarage();
        startCareerRace(0);
        pause();
        // Five DOWN presses reach item 5, quit race.
        for (int i = 0; i < 5; i++) {
            Emulator.press(DOWN);
        }
        Emulator.press(FIRE);
        await(44, 3000);
        Emulator.press(DOWN); // YES
        Emulator.press(FIRE);
        // Polls for up to 30 s until the main menu appears, failing at once if the results screen
        // shows on the way.
        long end = System.currentTimeMillis() + 30000;
        while (GameView.state != 16 && System.currentTimeMillis() < end) {
            assertTrue("no results after quitting", GameView.state != 35);
            Thread.sleep(20);
        }
        await(16, 1000);
        assertNull("level unloaded", GameView.layerDrawLists);
    }

    @Test
    public void j40ResultsAddPlaceMoneyAndRaceMoney() throws Exception {
        toGarage();
        startCareerRace(1);
        int money = GameView.playerMoney;
        Emulator.press(WIN);
        awaitFinishPrompt();
        Emulator.press(FIRE);
        await(35, 30000);
        // The race earnings are at least the place reward for this mode and rank, and playerMoney
        // already includes them when state 35 shows.
        assertTrue("place money in the total", GameView.raceEarnings >= GameView.RANK_MONEY_REWARDS[GameView.gameMode][GameView.raceRank]);
        assertEquals("money", money + GameView.raceEarnings, GameView.playerMoney);
        // The first FIRE only skips the counting and stays on 35; the second moves on to
        // reputation (36).
        Emulator.press(FIRE); // skips the counting
        assertEquals(35, GameView.state);
        Emulator.press(FIRE);
        await(36, 3000);
    }

    @Test
    public void j41ReputationGrowsAndTheLevelFollowsIt() throws Exception {
        await(36, 5000);
        int earned = GameView.respectEarned;
        // Reputation earned is at least the rank reward for this mode.
        assertTrue("earned " + earned, earned >= GameView.RANK_RESPECT_REWARDS[GameView.gameMode][GameView.raceRank]);
        // OK completes the bar, and cuts the level-up banner when there is one.
        for (int i = 0; i < 4 && GameView.state == 36; i++) {
            Emulator.press(FIRE);
            Thread.sleep(200);
        }
        await(37, 8000);
        int level = GameView.playerLevel;
        // The level is the index for which RESPECT_LEVELS[level - 1] <= total <
        // RESPECT_LEVELS[level]; for example, if the table began 0, 100, 300, a total of 150 would
        // give level 2.
        assertTrue("level " + level + " for " + GameView.respectTotal,
                GameView.RESPECT_LEVELS[level - 1] <= GameView.respectTotal && GameView.respectTotal < GameView.RESPECT_LEVELS[level]);
        assertTrue("past level 1", level > 1);
    }

    @Test
    public void j42UnlockPagesListNewEventsThenOpenTheGarage() throws Exception {
        await(37, 5000);
        boolean listed = false;
        // Passes over a null unlockNotices without failing the loop, so the later check reports
        // that nothing was listed.
        for (int i = 0; GameView.unlockNotices != null && i < GameView.unlockNotices.length; i++) {
            listed |= GameView.unlockNotices[i] != null;
        }
        assertTrue("something new listed", listed);
        // Up to six FIRE presses page through the notices until the garage (22) opens.
        for (int i = 0; i < 6 && GameView.state == 37; i++) {
            Emulator.press(FIRE);
            Thread.sleep(300); // the page's frame sees the key before the state is checked again
        }
        await(22, 10000);
    }

    // ---- helpers ----

    /** Where the rivals are: changes on every race frame in a mode-0 event. */
    private static long worldPosition() {
        // Folds each rival's lap, segment and offset into one number with a factor of 31, so a
        // move by any of the four cars changes the sum.
        long sum = 0;
        for (Vehicle car : new Vehicle[] {GameView.bonusTruck, GameView.blockerCar, GameView.opponentCar, GameView.chaserCar}) {
            sum = sum * 31 + (car.lap * 100000L + car.segment) * 4096 + car.offset;
        }
        return sum;
    }

    private static void await(int state, long millis) throws InterruptedException {
        // The message reports the state the game was in when the wait failed.
        assertTrue("waiting for state " + state + ", at " + GameView.state, Emulator.waitFor(state, millis));
        Thread.sleep(150); // the screen's first frame
        assertTrue("game loop runs", Emulator.gameRunning());
    }

    private static void toMainMenu() throws InterruptedException {
        // FIRE answers the sound question (14), then FIRE on 15 opens the main menu (16).
        await(14, 60000);
        Emulator.press(FIRE);
        await(15, 10000);
        Emulator.press(FIRE);
        await(16, 10000);
    }

    /** From the main menu, a result screen or a loading screen on to the garage (J05, J08, J09). */
    private static void toGarage() throws InterruptedException {
        // Polls for up to 60 s until the garage appears. Each pass reads the state, sleeps 300 ms,
        // and acts only if the state has not changed.
        long end = System.currentTimeMillis() + 60000;
        while (GameView.state != 22 && System.currentTimeMillis() < end) {
            int state = GameView.state;
            // 16 and 21 pass by within a frame on the way to the garage: act only on a screen
            // that stays.
            Thread.sleep(300);
            if (state != GameView.state) {
                continue;
            }
            if (state == 16) {
                // Moves the main menu cursor to row 1 with at most 8 presses, then opens it.
                for (int i = 0; i < 8 && GameView.menuCursors[0] != 1; i++) {
                    Emulator.press(DOWN);
                }
                Emulator.press(FIRE);
            } else if (state == 21) {
                Emulator.press(FIRE); // types A
                Emulator.press(UP);
                Emulator.press(UP);
                Emulator.press(-3); // OK key
                Emulator.press(FIRE);
            } else if (state >= 35 && state <= 37) {
                Emulator.press(FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        await(22, 1000);
    }

    /** Garage, level select, level 0, the given event, OK: the race runs (J15, J16, J27, J28). */
    private static void startCareerRace(int event) throws InterruptedException {
        await(22, 5000);
        Emulator.press(UP); // wraps to level select
        Emulator.press(FIRE);
        // Level select (25): FIRE picks level 0 and opens the event list (26), where each RIGHT
        // press moves one event along.
        await(25, 5000);
        Emulator.press(FIRE);
        await(26, 5000);
        for (int i = 0; i < event; i++) {
            Emulator.press(RIGHT);
        }
        // Only an unlocked event can be started, so the test fails here rather than waiting out
        // the load.
        assertTrue("event unlocked", GameView.eventProgress[0][event] != 0);
        Emulator.press(FIRE);
        // Loading a race can take up to 90 s before state 47 runs.
        await(47, 90000);
    }

    private static void pause() throws InterruptedException {
        // LEFT_SOFT opens the pause menu, state 43.
        Emulator.press(LEFT_SOFT);
        await(43, 3000);
    }

    /** After a finish the result shows for 5 s (no jingle plays here), then the prompt waits. */
    private static void awaitFinishPrompt() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms, for up to 20 s, until resultScreenTimer passes 20480; the race state
        // 47 must then still be showing the prompt.
        while (GameView.resultScreenTimer <= 20480L && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("prompt after the finish", GameView.resultScreenTimer > 20480L);
        await(47, 1000);
    }
}
