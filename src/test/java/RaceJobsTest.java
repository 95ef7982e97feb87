import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race jobs (J27-J33, J47) and the player car (Vehicle), in one career race started from the
 * garage: the cheat mode unlocks the events, and event 1 of the first level (mode 0, a race
 * against the opponent, the blocker and traffic) is raced by holding keys as a player does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceJobsTest {
    private static int held;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startGame();
    }

    @After
    public void releaseKeys() {
        hold(0);
        Emulator.assertNoGameErrors();
    }

    @Test
    public void j27CareerRaceLoadsFromTheGarage() throws Exception {
        assertTrue(Emulator.waitFor(14, 60000));
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(15, 10000));
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(16, 10000));
        for (int key : new int[]{50, 49, 54, 56, 51}) { // cheat mode 2,1,6,8, then '3' unlocks the events
            Emulator.press(key);
        }
        Emulator.press(-2);
        Emulator.press(-5);
        assertTrue("name entry, state " + GameView.state, Emulator.waitFor(21, 5000));
        Emulator.press(-5); // types "A"
        Emulator.press(-1);
        Emulator.press(-1);
        Emulator.press(-3); // onto OK
        Emulator.press(-5);
        assertTrue("garage, state " + GameView.state, Emulator.waitFor(22, 5000));
        for (int i = 0; i < 3; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        assertTrue("level select, state " + GameView.state, Emulator.waitFor(25, 5000));
        Thread.sleep(500);
        Emulator.press(-5);
        assertTrue("event select, state " + GameView.state, Emulator.waitFor(26, 5000));
        Thread.sleep(500);
        Emulator.press(-4);
        Emulator.press(-5);
        assertTrue("race loading, state " + GameView.state, Emulator.waitFor(40, 25000));
        assertTrue("countdown, state " + GameView.state, Emulator.waitFor(50, 60000));
        byte[] level = pack("/2/" + GameView.LEVEL_TABLE[GameView.raceSetup[1]][0]);
        int event = eventStart(level, GameView.raceSetup[2]);
        assertEquals("mode of the event", level[event] & 255, GameView.gameMode);
        assertEquals("laps of the event", level[event + 8] & 255, GameView.targetLapCount);
        assertEquals(0, GameView.gameMode);
        assertTrue(GameView.playerCar.active && GameView.opponentCar.active);
        assertTrue(Emulator.gameRunning());
    }

    /** Rule: the track of the chosen level and event, and the active car's stats, are what /2 and /7 hold. */
    @Test
    public void j27LevelAndCarAreLoadedFromThePacks() throws Exception {
        byte[] level = pack("/2/" + GameView.LEVEL_TABLE[GameView.raceSetup[1]][0]);
        int n = 1;
        while (s16(level, level.length - 5 * n - 2) != n) {
            n++;
        }
        int at = level.length - 5 * n;
        int[] eventMarkers = markers(level, eventStart(level, GameView.raceSetup[2]));
        assertEquals("segments", n, GameView.trackSegmentCount);
        for (int j = 0; j < n; j++) {
            int packed = s16(level, at + 2 * j);
            assertEquals("curve " + j, (signed5(packed >> 11) << 11) / 360, GameView.segmentCurves[j]);
            assertEquals("pitch " + j, (signed5(packed >> 6) << 11) / 360, GameView.segmentPitches[j]);
            assertEquals("lane cut " + j, packed & 0x3f, GameView.segmentLaneFlags[j]);
            int marker = eventMarkers[j] != 0 ? eventMarkers[j] : s16(level, at + 2 * n + 2 * j);
            assertEquals("marker " + j, (short) marker, GameView.segmentObjectCodes[j]);
            assertEquals("flags " + j, level[at + 4 * n + j], GameView.segmentWallFlags[j]);
        }
        byte[] car = pack("/7/" + GameView.CAR_TABLE[GameView.raceSetup[0]][0]);
        Vehicle p = GameView.playerCar;
        assertEquals(car[1] != 0, p.solid);
        assertEquals(s16(car, 2) << 12, p.radius);
        assertEquals(scale(Strings.toFixed(s16(car, 4), 8), -GameView.installedStatBonuses[3]), p.accelerationTime);
        for (int i = 0; i < 4; i++) {
            assertEquals("gear speed " + i, scale(kmh(s16(car, 6 + 2 * i)), GameView.installedStatBonuses[1]), p.topSpeeds[i]);
        }
        int steps = car[14] & 255;
        assertEquals(steps + 1, p.speedSteps.length);
        for (int i = 0; i < steps; i++) {
            assertEquals("shift point " + i, kmh(s16(car, 15 + 2 * i)), p.speedSteps[i + 1]);
        }
        int b = 15 + 2 * steps;
        assertEquals(((car[b] & 255) * 10 << 12) / 1000, p.params[0]);
        assertEquals(((car[b + 1] & 255) * 10 << 12) / 1000, p.params[1]);
        assertEquals((car[b + 2] & 255) * 100, p.params[2]);
        for (int i = 4; i <= 8; i++) {
            assertEquals("param " + i, car[b + i - 1] & 255, p.params[i]);
        }
        assertEquals((car[b + 8] & 255) * 10, p.params[9]);
    }

    @Test
    public void j28CountdownRevsAndLaunchesTheRace() throws Exception {
        assertTrue(GameView.state == 50 || Emulator.waitFor(50, 10000));
        hold(-5); // holding fire revs the engine
        int rpm = 0;
        long end = System.currentTimeMillis() + 15000;
        while (GameView.state == 50 && System.currentTimeMillis() < end) {
            rpm = Math.max(rpm, GameView.needleAngle);
            Thread.sleep(20);
        }
        hold(0);
        assertTrue("revs " + rpm, rpm > 1300);
        assertEquals("race running", 47, GameView.state);
        assertEquals("camera zoomed in", 420, GameView.cameraDistance);
        Thread.sleep(1500);
        assertEquals(2, GameView.playerCar.state);
        assertTrue("the car drives off", GameView.playerCar.speed > 0 && !GameView.playerCar.braking);
        assertTrue(Emulator.gameRunning());
    }

    /** Issue 13: in every camera view the road reaches the HUD with the car on it, and each frame draws every play row. */
    @Test
    public void j28bRoadFillsThePlayAreaInEveryCameraView() throws Exception {
        Vehicle p = GameView.playerCar;
        for (int view = 3; view >= 0; view--) {
            p.cameraView = view;
            GameView.cameraBlendTimer = 6144; // the camera eases to the view's values in 1.5 s
            drive(false, 2500, () -> false);
            int near = 0;
            while (GameView.roadScreenWidths[near] == 0) {
                near++;
            }
            int nearY = GameView.roadScreenY[near];
            assertTrue("view " + view + ": near road row " + nearY, nearY >= 289);
            assertTrue("view " + view + ": car at " + p.screenY, p.screenY > GameView.horizonScreenY && p.screenY < nearY);
            Graphics g = GameView.backBuffer.getGraphics();
            g.setColor(0xff00ff);
            g.fillRect(0, 54, 240, 235);
            Thread.sleep(300);
            int[] rgb = new int[240 * 235];
            GameView.backBuffer.getRGB(rgb, 0, 240, 0, 54, 240, 235);
            for (int i = 0; i < rgb.length; i++) {
                assertTrue("view " + view + ": row " + (54 + i / 240) + " not drawn", (rgb[i] & 0xffffff) != 0xff00ff);
            }
        }
        p.cameraView = 1;
        hold(0);
    }

    @Test
    public void j29DrivingSteersAndAHitPaysMoney() throws Exception {
        Vehicle p = GameView.playerCar;
        int segment = p.segment;
        assertTrue("80 km/h", fastEnough());
        int lane = p.lane;
        hold(-4);
        Thread.sleep(800);
        assertEquals("steering right", 1, p.steer);
        assertTrue("lane " + lane + " -> " + p.lane, p.lane > lane + GameView.laneWidth / 4);
        hold(0);
        assertTrue("segment " + segment + " -> " + p.segment, p.segment != segment);
        int money = GameView.raceEarnings;
        assertTrue("a hit on the opponent", drive(true, 30000, ramming(GameView.opponentCar, () -> GameView.raceEarnings > money)));
        assertTrue("money " + money + " -> " + GameView.raceEarnings, GameView.raceEarnings > money);
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j30ComboRoundsMoneyUpAfterTwoSeconds() throws Exception {
        final int[] sum = new int[2];
        assertTrue("a combo ends", drive(true, 60000, ramming(GameView.opponentCar, new Condition() {
            public boolean met() {
                if (GameView.comboCountdown > 0 && GameView.comboScore > 0) {
                    sum[0] = GameView.comboScore;
                    sum[1] = GameView.raceEarnings;
                }
                return sum[0] > 0 && GameView.comboCountdown <= 0;
            }
        })));
        hold(0);
        int step = 0;
        while (GameView.REWARD_POINT_STEPS[step] < sum[0] && step < GameView.REWARD_POINT_STEPS.length - 1) {
            step++;
        }
        assertEquals("combo sum cleared", 0, GameView.comboScore);
        assertTrue("float text +" + GameView.REWARD_POINT_STEPS[step], GameView.floatTextTimers[0] > 0 && GameView.floatTextValues[0] == step);
        int bonus = GameView.floatTextFlags[0] ? GameView.REWARD_POINT_STEPS[step] : 0;
        assertEquals("money rounded up to the step", sum[1] + GameView.REWARD_POINT_STEPS[step] - sum[0] + bonus, GameView.raceEarnings);
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j31FastPastASpeedCameraTakesTheSnapshot() throws Exception {
        final int money = GameView.raceEarnings;
        assertTrue("snapshot banner", drive(false, 90000, new Condition() {
            public boolean met() {
                return GameView.speedBannerTimer > 0 || GameView.state == 49;
            }
        }));
        assertTrue("reward " + money + " -> " + GameView.raceEarnings, GameView.raceEarnings > money);
        // A busy machine may run no frame for a while: drive on until the banner has moved.
        drive(false, 3000, () -> GameView.speedBannerTimer < 16384);
        hold(0);
        assertTrue("banner sliding, distance " + GameView.speedBannerTimer, GameView.speedBannerTimer > 0 && GameView.speedBannerTimer < 16384);
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j32TakingTheOpponentDownSlowsTimeForThreeSeconds() throws Exception {
        // A fresh race, so the one the earlier tests drove cannot end before the takedown:
        // pause, restart, YES.
        Emulator.press(-6);
        assertTrue("pause, state " + GameView.state, Emulator.waitFor(43, 3000));
        restartFromPause();
        assertTrue("race again, state " + GameView.state, Emulator.waitFor(47, 15000));
        long end = System.currentTimeMillis() + 5000;
        while (GameView.slowMotionRemaining > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The opponent has one meter point left, so the first hit takes it down.
        for (int[] meter : Vehicle.racerHealth) {
            meter[0] = 1;
        }
        assertTrue("the opponent is taken down, state " + GameView.state, drive(true, 90000, ramming(GameView.opponentCar, new Condition() {
            public boolean met() {
                return GameView.slowMotionRemaining > 0;
            }
        })));
        hold(0);
        int slow = worldTime(800);
        assertTrue("slow motion", GameView.slowMotionActive);
        long end2 = System.currentTimeMillis() + 12000;
        while (GameView.slowMotionRemaining > 0 && System.currentTimeMillis() < end2) {
            Thread.sleep(20);
        }
        assertTrue("slow motion over: timer " + GameView.slowMotionRemaining + ", state " + GameView.state, !GameView.slowMotionActive && GameView.slowMotionRemaining == 0);
        int normal = worldTime(800);
        assertTrue("world time " + slow + " then " + normal, slow * 2 < normal);
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j33CrashCostsHalfTheMoneyAndRespawns() throws Exception {
        final int[] before = new int[2];
        // The player's car has one durability point left, so the first hit wrecks it; the
        // opponent's racerHealth is full again, so the same hit does not take it down.
        for (int[] meter : Vehicle.racerHealth) {
            meter[0] = meter[1];
        }
        GameView.playerCar.durability = 1;
        assertTrue("the player crashes", drive(true, 90000, ramming(GameView.opponentCar, new Condition() {
            public boolean met() {
                before[1] = GameView.raceStats[15];
                return GameView.state == 48;
            }
        })));
        before[0] = GameView.raceEarnings; // the crash frame's rewards are in; nothing is paid in state 48
        hold(0);
        assertTrue(GameView.playerCar.crashed);
        assertTrue("black frame, state " + GameView.state, Emulator.waitFor(51, 6000));
        assertTrue("race again, state " + GameView.state, Emulator.waitFor(47, 3000));
        assertEquals("money halved", before[0] - before[0] / 2, GameView.raceEarnings);
        assertEquals("crash counted", before[1] + 1, GameView.raceStats[15]);
        Vehicle p = GameView.playerCar;
        assertTrue("back on the road", !p.crashed && p.durability == p.params[2] && Math.abs(p.lane) <= GameView.roadHalfWidth);
        assertTrue(Emulator.gameRunning());
    }

    @Test
    public void j47TouchBandsSteerAndTheCornerPauses() throws Exception {
        assertTrue(Emulator.waitFor(47, 5000));
        assertTrue("80 km/h", fastEnough());
        Vehicle p = GameView.playerCar;
        int lane = p.lane;
        GloftASP4.canvas.pointerPressed(30, 200);
        Thread.sleep(800);
        int steer = p.steer;
        int moved = p.lane;
        GloftASP4.canvas.pointerReleased(30, 200);
        assertEquals("left band steers left", -1, steer);
        assertTrue("lane " + lane + " -> " + moved, moved < lane - GameView.laneWidth / 4);
        Thread.sleep(300);
        assertEquals("released", 0, p.steer);
        // A race drops a touch once it is lifted, so the finger stays on the corner until a
        // frame has read it; a frame slower than a short tap would otherwise miss it.
        GloftASP4.canvas.pointerPressed(30, 310);
        boolean paused = Emulator.waitFor(43, 2000);
        GloftASP4.canvas.pointerReleased(30, 310);
        assertTrue("pause, state " + GameView.state, paused);
        // Resuming (state 42) waits for the race music to start, which never happens without an
        // audio device here; restart the race from the pause menu instead (item 1, YES).
        restartFromPause();
        assertTrue(Emulator.gameRunning());
    }

    /** From the pause menu: item 1 (restart), then YES; the countdown opens. */
    private static void restartFromPause() throws InterruptedException {
        Emulator.press(-2);
        Emulator.press(-5);
        assertTrue("restart question, state " + GameView.state, Emulator.waitFor(44, 2000));
        Emulator.press(-2);
        Emulator.press(-5);
        assertTrue("restarted, state " + GameView.state, Emulator.waitFor(50, 5000));
    }

    /** Issue #6: the player car drives and steers among the other cars, passes or hits them, and laps. */
    @Test
    public void v06PlayerCarOvertakesOrHitsCarsAndFinishesALap() throws Exception {
        assertTrue(Emulator.waitFor(47, 10000));
        final Vehicle p = GameView.playerCar;
        // the standing start lies just before the line, so the first lap counts once it is crossed
        assertTrue(drive(false, 20000, new Condition() {
            public boolean met() {
                return p.lap >= 1 && p.segment > 5;
            }
        }));
        final int lap = p.lap;
        final boolean[] met = new boolean[2];
        final int[] money = {GameView.raceEarnings, GameView.raceStats[5] + GameView.raceStats[3] + GameView.raceStats[7]};
        assertTrue("lap " + lap + " -> " + p.lap, drive(false, 120000, new Condition() {
            public boolean met() {
                for (int i = 0; i < GameView.trafficCars.length; i++) {
                    Vehicle c = GameView.trafficCars[i];
                    // a traffic car ahead that the player then leaves behind, or a contact
                    met[0] |= c.active && c.distanceTo(p) < -200 && c.distanceTo(p) > -1500;
                }
                met[1] |= p.hit || GameView.raceEarnings > money[0];
                return p.lap > lap;
            }
        }));
        hold(0);
        assertTrue("overtook or hit another car", met[0] || met[1]);
        assertTrue(Emulator.gameRunning());
    }

    // ---- driving like a player: hold Left/Right towards a car (ram) or away from the cars ahead ----

    interface Condition {
        boolean met();
    }

    private static boolean drive(boolean ram, long millis, Condition until) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (until.met()) {
                return true;
            }
            Vehicle p = GameView.playerCar;
            if (GameView.state != 47) {
                hold(0);
            } else if (ram) {
                Vehicle t = GameView.blockerCar.active ? GameView.blockerCar : GameView.opponentCar;
                if (!t.active || t.distanceTo(p) > 12000) {
                    for (Vehicle c : GameView.trafficCars) {
                        if (c.active && c.distanceTo(p) > 0) {
                            t = c;
                        }
                    }
                }
                steerTo(t.lane);
            } else {
                steerTo(freeLane());
            }
            Thread.sleep(30);
        }
        return until.met();
    }

    /**
     * Until the condition is met, puts car c 300 units ahead in the player's lane and 30 km/h slower
     * (attachTo, as the race start places the opponent), at most once a second and not while a combo
     * runs: the next frames ram it through the game's own contact code, however fast they come.
     */
    private static Condition ramming(final Vehicle c, final Condition until) {
        final long[] next = {0};
        return () -> {
            if (until.met()) {
                return true;
            }
            if (GameView.state == 47 && GameView.comboCountdown <= 0 && System.currentTimeMillis() >= next[0]) {
                c.attachTo(GameView.playerCar, 300);
                c.speed -= kmh(30);
                next[0] = System.currentTimeMillis() + 1000;
            }
            return false;
        };
    }

    /** The lane centre (GameView's lane maths) with the most room to the next car ahead. */
    private static int freeLane() {
        Vehicle p = GameView.playerCar;
        Vehicle[] others = {GameView.opponentCar, GameView.blockerCar, GameView.bonusTruck, GameView.trafficCars[0], GameView.trafficCars[1]};
        int best = 0;
        int room = -1;
        for (int i = 0; i < GameView.laneCount; i++) {
            int l = GameView.firstLaneCenter + i * GameView.laneWidth;
            int r = 100000 - Math.abs(l - p.lane) / 4;
            for (Vehicle c : others) {
                int gap = c == null ? -1 : c.distanceTo(p);
                if (c != null && c.active && gap > -600 && Math.abs(c.lane - l) < GameView.laneWidth * 3 / 4) {
                    r = Math.min(r, gap);
                }
            }
            if (r > room) {
                room = r;
                best = l;
            }
        }
        return best;
    }

    /** Drives on without hitting anything until the car does 80 km/h, where steering has full effect. */
    private static boolean fastEnough() throws Exception {
        return drive(false, 20000, new Condition() {
            public boolean met() {
                return GameView.state == 47 && GameView.playerCar.speed > 91022;
            }
        });
    }

    /** How far the race clock (Vehicle.raceTime, 4096 a second) runs in the given real time. */
    private static int worldTime(long millis) throws Exception {
        int t = Vehicle.raceTime;
        Thread.sleep(millis);
        return Vehicle.raceTime - t;
    }

    private static void steerTo(int lane) {
        int d = lane - GameView.playerCar.lane;
        hold(d > 60 ? -4 : d < -60 ? -3 : 0);
    }

    private static void hold(int key) {
        if (held != key) {
            if (held != 0) {
                GloftASP4.canvas.keyReleased(held);
            }
            held = key;
            if (key != 0) {
                GloftASP4.canvas.keyPressed(key);
            }
        }
    }

    // ---- pack reading ----

    private static byte[] pack(String name) throws Exception {
        InputStream in = RaceJobsTest.class.getResourceAsStream(name);
        byte[] data = new byte[in.available()];
        new DataInputStream(in).readFully(data);
        in.close();
        return data;
    }

    /** Offset of event e in a /2 level entry (the layout loadLevel walks). */
    private static int eventStart(byte[] d, int e) {
        int at = 1;
        for (int i = 0; i < e; i++) {
            at += 46;
            at += 1 + 5 * (d[at] & 255);
            at += 2 + 2 * s16(d, at);
        }
        return at;
    }

    private static int[] markers(byte[] d, int event) {
        int at = event + 46;
        at += 1 + 5 * (d[at] & 255);
        int[] m = new int[s16(d, at)];
        for (int i = 0; i < m.length; i++) {
            m[i] = s16(d, at + 2 + 2 * i);
        }
        return m;
    }

    private static int s16(byte[] d, int at) {
        return (d[at] & 255) | (d[at + 1] & 255) << 8;
    }

    private static int signed5(int v) {
        v &= 0x1f;
        return v > 15 ? v - 32 : v;
    }

    private static int kmh(int k) {
        return (k << 12) * 10 / 36;
    }

    private static int scale(int base, int by) {
        return base + (base * by >> 12);
    }
}
