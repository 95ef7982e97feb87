import javax.microedition.lcdui.Graphics;

/**
 * One car of a race, by kind: 0 the player, 1 the opponent that stands for the racer just ahead
 * (in mode 5 the one duel opponent), 2 the bonus truck, 3 the blocker, 4 traffic, 5 the hovering
 * boss drawn as a backdrop, 6 the chaser. Positions lie on the track GameView loads: segment
 * 0..GameView.trackSegmentCount-1 of 1024 units (1 unit = 1 cm), offset inside it, lap, and lane = lateral
 * offset from the road centre in the same units. Speeds are m/s in 12-bit fixed point (4096 =
 * 1 m/s, negative for oncoming traffic); times count 4096 per second like GameView.frameTimeStep.
 */
final class Vehicle {
    /** The player's race sheet: anim 1 straight, anim 2 turning right (mirrored for left). */
    static SpriteSheet playerSprite;
    /** Sheet 11, the blocker (kind 3): anim 0 holds its sizes from far to near. */
    static SpriteSheet blockerSprite;
    /** Sheet 6: frame 0 is the player's shadow. */
    static SpriteSheet shadowSprite;
    /** Sheet 8: anim 0 the boost flame, anim 1 impact sparks. */
    static SpriteSheet flameSprite;
    /** Sheet 7 (palette 0 darkened by GameView): anim 0 tyre smoke, frame 1 the shadow bitmap, anim 2 rain splash. */
    static SpriteSheet smokeSprite;
    /** Sheet 4, the boss (kind 5): anim 0 loops while it hovers. */
    static SpriteSheet bossSprite;
    /** Sheet 9 in the player's second colour: anims params[10] (straight) and params[11] (turning) under the body when !solid. */
    static SpriteSheet labelSprite;
    /** The player's gear, 1..speedSteps.length-1; GameView prints it and reads the rev band around it. */
    static int gear = 1;
    /** Time since the start signal. */
    static int raceTime;
    /** Index in GameView.cars of the traffic car the player is closing in on for a near miss, -1 for none. */
    static int nearMissIndex = -1;
    /** The player's place (1 = first) as GameView last ranked it; a better one is an overtake. */
    static int racePosition = 1;
    /** Hits the player took since the last respawn; each makes the next one hurt more. */
    static int hitCount;
    /** Contact cool-down: while it runs no new damage or reward is counted and the player flashes. */
    static int contactCooldown;
    /** Scales every top speed and the steering grip; 4096 = 1.0. */
    static int speedScale = 4096;
    static int gripScale = 4096;
    /** Boost time left; GameView trails its gauge over it. */
    static int boostTime;
    /** Set by GameView while the launch key is held in the countdown. */
    static int revHoldTimer;
    /** Health of the seven racers ahead, [i][0] left of [i][1]; index 0 is the leader (the mode-4 target). */
    static int[][] racerHealth = new int[7][2];
    /** Per lane (allocated by GameView.loadLevel): [i][0] lane centre, [i][1] +1 with the player, -1 oncoming. */
    static int[][] laneTable;
    /** Per segment: [0] racing line (lateral), [1] corner speed factor (4096 = flat out). */
    static int[][] pathTables;
    /** Player only, from pack /7: per effect (0 flame, 1 smoke) and lean (-1, 0, 1) a list of dx, dy, flip bytes. */
    static byte[][] trailPoints;
    /** Race-only buffers that GameView drops when it leaves a race. */
    static Object sharedTable;
    static byte[][] shapeData;
    static javax.microedition.lcdui.Image renderImage;
    static Graphics renderGraphics;
    private static Vehicle[] all;
    private static int sparkTime;
    private static int wrongWayTime;

    int type;
    int racerIndex;
    int place;
    int effectiveSpeed;
    int state;
    int prevState;
    int boostStage = 1;
    int cameraView;
    int laneNumber;
    boolean solid;
    boolean active;
    boolean visible;
    boolean crashed;
    boolean hit;
    boolean spinning;
    boolean attached;
    int radius;
    int accelerationTime;
    int durability;
    int spinTimer;
    int[] topSpeeds = new int[4];
    int[] speedSteps = new int[1];
    short[] params = new short[12];
    byte paintCount;
    int segment;
    int offset;
    int lap;
    int lane;
    int lateralSpeed;
    int speed;
    int lastSpeed;
    int speedLimit;
    int pushSpeed;
    int height;
    int screenX;
    int screenY;
    int lean;
    private int baseY;
    private int scale;
    private int verticalSpeed;
    private int airTime;
    private int timer;
    private int cruise;
    private int dodgeTime;
    private int revs;
    private int revShakeY;
    private int offRoad;
    /** The player's controls, set by GameView.handleGameInput: steer -1 left, 0, 1 right. */
    int steer;
    boolean braking;
    boolean throttle;

    Vehicle(int kind) {
        type = kind;
        visible = kind == 0;
    }

    void copyFrom(Vehicle v) {
        solid = v.solid;
        radius = v.radius;
        accelerationTime = v.accelerationTime;
        durability = v.durability;
        paintCount = v.paintCount;
        speedSteps = v.speedSteps;
        System.arraycopy(v.topSpeeds, 0, topSpeeds, 0, 4);
        params = new short[12];
        System.arraycopy(v.params, 0, params, 0, 12);
    }

    void release() {
        active = visible = false;
        params = null;
        speedSteps = null;
        topSpeeds = null;
        if (type == 0) {
            trailPoints = null;
            all = null;
        }
    }

    /** Clears the crash, spin and jump state and lets the car race on. */
    void reset() {
        crashed = spinning = hit = false;
        spinTimer = lateralSpeed = lean = height = verticalSpeed = airTime = dodgeTime = 0;
        state = prevState = 2;
    }

    /** Puts the car on lap and segment, offset + ahead units on (either may leave the segment). */
    void placeAt(int lap, int segment, int offset, int ahead) {
        this.lap = lap;
        this.segment = segment;
        this.offset = 0;
        advance(offset + ahead);
    }

    /** Moves d units along the track; the lap counts up each time the segment wraps past the last. */
    void advance(int d) {
        int n = GameView.trackSegmentCount;
        offset += d;
        while (offset >= 1024) {
            offset -= 1024;
            if (++segment >= n) {
                segment = 0;
                lap++;
            }
        }
        while (offset < 0) {
            offset += 1024;
            if (--segment < 0) {
                segment = n - 1;
                lap--;
            }
        }
    }

    void attachTo(Vehicle v, int ahead) {
        placeAt(v.lap, v.segment, v.offset, ahead);
        reset();
        lane = v.lane;
        speed = v.speed;
        active = visible = true;
    }

    /** Track distance from v to this car, positive when this one is ahead. */
    int distanceTo(Vehicle v) {
        return ((lap - v.lap) * GameView.trackSegmentCount + segment - v.segment << 10) + offset - v.offset;
    }

    /** The lead this car still holds over the player. */
    int leadOverPlayer() {
        return distanceTo(GameView.playerCar);
    }

    static void beginRace() {
        raceTime = revHoldTimer = 0;
        Vehicle p = GameView.playerCar;
        p.revs = p.revShakeY = 0;
        for (int i = 1; all != null && i < all.length; i++) {
            if (all[i] != null && all[i].active) {
                all[i].state = 2;
            }
        }
        // GameView flags a launch with the revs in the band; it gives a second of boost.
        if ((GameView.hudDirtyFlags & 0x80000) != 0) {
            boostTime = 4096;
            p.setBoostStage(2);
        }
    }

    /** Lane centres from GameView's lane maths; the lane mask marks the lanes driven the player's way. */
    private static void computeLanes() {
        for (int i = 0; i < 8; i++) {
            laneTable[i][0] = GameView.firstLaneCenter + i * GameView.laneWidth;
            laneTable[i][1] = GameView.forwardLaneMask == 0 || (GameView.forwardLaneMask >> i & 1) != 0 ? 1 : -1;
        }
    }

    static void resetTrackObjects() {
        int n = GameView.trackSegmentCount;
        int w = GameView.laneWidth;
        computeLanes();
        // The AI keeps to the inside of the next four segments' turn and slows for it.
        pathTables = new int[2][n];
        int half = GameView.roadHalfWidth - w / 2;
        for (int s = 0; s < n; s++) {
            int c = 0;
            for (int j = 0; j < 4; j++) {
                c += GameView.segmentCurves[(s + j) % n];
            }
            pathTables[0][s] = Math.max(-half, Math.min(half, -c * GameView.roadHalfWidth / 128));
            pathTables[1][s] = Math.max(2048, 4096 - Math.abs(c) * 12);
        }
        Vehicle[] c = GameView.trafficCars;
        all = new Vehicle[]{GameView.playerCar, GameView.opponentCar, GameView.bonusTruck, GameView.blockerCar,
                GameView.chaserCar, GameView.bossCar, c[0], c[1]};
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null) {
                all[i].visible = all[i].active;
                all[i].timer = 2048 + i * 3072;
            }
        }
        gear = 1;
        wrongWayTime = 0;
    }

    static void resetOpponents() {
        Vehicle o = GameView.opponentCar;
        Vehicle p = GameView.playerCar;
        int mode = GameView.gameMode;
        computeLanes();
        o.reset();
        o.state = o.prevState = 0;
        o.attached = false;
        o.place = mode == 5 ? 0 : 6;
        o.racerIndex = mode == 4 || mode == 5 ? 0 : 6;
        o.speed = o.pushSpeed = o.effectiveSpeed = 0;
        o.placeAt(p.lap, p.segment, p.offset, 1024);
        o.laneNumber = Math.min(1, GameView.laneCount - 1);
        o.lane = laneTable[o.laneNumber][0];
        o.active = o.visible = mode != 5;
    }

    static void resetParticles() {
        sparkTime = wrongWayTime = boostTime = revHoldTimer = 0;
        Vehicle p = GameView.playerCar;
        p.revs = p.revShakeY = 0;
        p.boostStage = 1;
    }

    static void resetTraffic() {
        Vehicle[] c = GameView.trafficCars;
        for (int i = 0; i < c.length; i++) {
            c[i].active = c[i].visible = c[i].crashed = false;
            c[i].timer = 2048 + i * 3072;
        }
        nearMissIndex = -1;
    }

    /** Gets the player going again after a crash. */
    static void respawnPlayer() {
        Vehicle p = GameView.playerCar;
        p.reset();
        p.speed = p.pushSpeed = p.effectiveSpeed = 0;
        p.durability = p.params[2];
        p.laneNumber = laneOf(p.lane);
        if (laneTable[p.laneNumber][1] < 0) {
            p.laneNumber = pickLane(1);
        }
        p.lane = laneTable[p.laneNumber][0];
        p.boostStage = 1;
        for (int i = 0; all != null && i < all.length; i++) {
            if (all[i] != null) {
                all[i].hit = false;
                all[i].pushSpeed = 0;
            }
        }
    }

    /** At the respawn: no hits pending, and pursuers right on the player drop back. */
    static void resetHazards() {
        hitCount = contactCooldown = sparkTime = 0;
        Vehicle p = GameView.playerCar;
        Vehicle[] h = {GameView.blockerCar, GameView.chaserCar};
        for (int i = 0; i < 2; i++) {
            if (h[i] != null && h[i].active && Math.abs(h[i].distanceTo(p)) < 2048) {
                h[i].placeAt(p.lap, p.segment, p.offset, -3072);
                h[i].speed = 0;
            }
        }
    }

    static void spawnBlocker() {
        spawn(GameView.blockerCar, -2560, GameView.playerCar.laneNumber + 1, GameView.playerCar.speed, 25);
    }

    static void spawnBonus() {
        Vehicle v = GameView.bonusTruck;
        if (v != null) {
            spawn(v, 9216, pickLane(1), kmh(v.params[6]), 30);
        }
    }

    static void spawnBoss() {
        spawn(GameView.bossCar, 2560, GameView.playerCar.laneNumber, GameView.playerCar.speed, 15);
    }

    private static void spawn(Vehicle v, int ahead, int laneIndex, int speed, int seconds) {
        if (v == null) {
            return;
        }
        Vehicle p = GameView.playerCar;
        v.reset();
        v.placeAt(p.lap, p.segment, p.offset, ahead);
        v.laneNumber = Math.max(0, Math.min(laneIndex, GameView.laneCount - 1));
        v.lane = laneTable[v.laneNumber][0];
        v.speed = v.cruise = speed;
        v.pushSpeed = 0;
        v.timer = seconds << 12;
        v.active = v.visible = true;
        if (v.type == 3) {
            v.durability = v.params[2];
        }
    }

    void updatePlayer(int dt) {
        lastSpeed = speed;
        prevState = state;
        if (state == 0 && GameView.state == 47) {
            state = 2;
        }
        if (lap < 0) {
            cameraView = -1;
        }
        // steer, braking and throttle come from GameView.handleGameInput; a spinning or airborne car ignores them
        boolean racing = state == 2 && !crashed && !GameView.raceFinished;
        boolean control = racing && !spinning && height <= 0;
        if (state == 2) {
            raceTime += dt;
        }
        lean = spinning ? GameView.frameCount % 3 - 1 : control ? steer : 0;
        gripScale = GameView.weatherType == 2 ? 3276 : 4096;
        int w = GameView.laneWidth;
        int want = lean * ((w * (4096 + params[0]) >> 12) * gripScale >> 12);
        want = (int) ((long) want * Math.min(speed, kmh(80)) / kmh(80));
        lateralSpeed += (want - lateralSpeed) * Math.min(dt * 6, 4096) / 4096;
        if (boostTime > 0) {
            boostTime -= dt;
        }
        setBoostStage(boostTime <= 0 ? 1 : speed > topSpeeds[2] ? 3 : 2);
        if (braking && control) {
            speedTo(0, dt, 40960 + params[1] * 10);
        } else if (throttle && control) {
            int top = (offRoad != 0 ? topSpeeds[0] : topSpeeds[boostTime > 0 ? 3 : 2]) * speedScale >> 12;
            speedTo(top, dt, 81920);
        } else if (!throttle && !crashed) {
            // rolling out after the finish until it stands, when GameView shows the result
            speedTo(0, dt, 49152);
        }
        if (speedLimit > 0 && speed > speedLimit) {
            speed = speedLimit;
        }
        if (spinning && (spinTimer -= dt) <= 0) {
            spinning = false;
        }
        if ((contactCooldown -= dt) <= 0) {
            contactCooldown = 0;
            hit = false;
        }
        sparkTime -= dt;
        laneNumber = laneOf(lane);
        if (!racing) {
            return;
        }
        if (GameView.gameMode != 2 && GameView.gameMode != 3) {
            if (GameView.raceRank + 1 < racePosition) {
                GameView.triggerEvent(1);
            }
            racePosition = GameView.raceRank + 1;
        } else if (GameView.gameMode == 2 && lap >= 0 && speed > kmh(150)) {
            GameView.timedScore += GameView.frameDelta;
        }
        if (laneTable[laneNumber][1] < 0 && speed > kmh(100)) {
            if ((wrongWayTime += dt) >= 8192) {
                wrongWayTime = 0;
                GameView.triggerEvent(2);
            }
        } else {
            wrongWayTime = 0;
        }
        // Near miss: passing the traffic car it closed in on, close by and without touching it.
        Vehicle[] c = GameView.trafficCars;
        int near = halfWidth() + w / 3;
        if (nearMissIndex >= 0) {
            Vehicle t = c[nearMissIndex];
            if (!t.active || t.crashed) {
                nearMissIndex = -1;
            } else if (t.distanceTo(this) < -400) {
                if (speed > kmh(100) && Math.abs(t.lane - lane) < near + t.halfWidth()) {
                    GameView.triggerEvent(speed > kmh(200) ? 3 : 0);
                }
                nearMissIndex = -1;
            }
        } else {
            for (int i = 0; i < c.length; i++) {
                int g = c[i].distanceTo(this);
                if (c[i].active && !c[i].crashed && g > 0 && g < 2048 && Math.abs(c[i].lane - lane) < near + c[i].halfWidth()) {
                    nearMissIndex = i;
                }
            }
        }
    }

    void updateOpponent(int dt) {
        visible = active;
        if (!active || state == 0) {
            return;
        }
        Vehicle p = GameView.playerCar;
        int gap = distanceTo(p);
        if (crashed) {
            driveToward(dt, 0, lane);
            if (spinTimer <= 0) {
                if (!attached && place > 0) {
                    nextRacer(p);
                } else {
                    active = visible = false;
                }
            }
            return;
        }
        int t = (topSpeeds[2] * speedScale >> 12) * pathTables[1][segment] >> 12;
        if (!attached) {
            // Held near the player: quicker behind it, slower the further it gets ahead.
            t = t * (gap < 0 ? 4505 : Math.max(2458, 4096 - Math.max(0, gap - 4096) / 12)) >> 12;
        }
        driveToward(dt, t, dodgeTime > 0 ? laneTable[laneNumber][0] : pathTables[0][segment]);
        // Left well behind, it turns into the next racer ahead, out of sight.
        if (!attached && gap < -3072 && place > 0) {
            nextRacer(p);
        }
    }

    private void nextRacer(Vehicle p) {
        place--;
        racerIndex = GameView.gameMode == 4 ? 0 : place;
        reset();
        placeAt(p.lap, p.segment, p.offset, 9216);
        speed = p.speed;
        laneNumber = pickLane(1);
        lane = laneTable[laneNumber][0];
    }

    void updateRival(int dt) {
        visible = active;
        if (!active) {
            return;
        }
        int gap = distanceTo(GameView.playerCar);
        // cruises in its lane; once its time is up it pulls away
        timer -= dt;
        driveToward(dt, (timer > 0 ? cruise : cruise * 3 / 2) * speedScale >> 12, laneTable[laneNumber][0]);
        if (gap < -3072 || gap > 12288) {
            active = visible = false;
        }
    }

    void updateBlocker(int dt) {
        visible = active;
        if (!active) {
            return;
        }
        Vehicle p = GameView.playerCar;
        int gap = distanceTo(p);
        int w = GameView.laneWidth;
        timer -= dt;
        int t;
        int x;
        if (timer <= 0) {
            t = topSpeeds[3];
            x = lane;
        } else if (gap < 1024) {
            // pulls out beside the player and overtakes
            t = p.speed + kmh(40);
            x = p.lane + (lane < p.lane ? -w : w);
        } else {
            // then cuts into the player's lane and brakes in front of it
            t = Math.max(p.speed - kmh(15), kmh(40));
            x = p.lane;
        }
        driveToward(dt, Math.min(t, topSpeeds[3] * speedScale >> 12), dodgeTime > 0 ? laneTable[laneNumber][0] : x);
        if (timer <= 0 && (gap > 10240 || gap < -4096) || crashed && spinTimer <= 0) {
            active = visible = false;
        }
    }

    void updateGhost(int dt) {
        visible = active;
        if (!active) {
            return;
        }
        Vehicle p = GameView.playerCar;
        // Hovers ahead of the player, sweeping across the road; when its time is up it flies off.
        timer -= dt;
        placeAt(p.lap, p.segment, p.offset, timer > 0 ? 2560 : 2560 - timer);
        int phase = (raceTime >> 3) & 2047;
        lane = (Math.abs(phase - 1024) - 512) * GameView.roadHalfWidth >> 9;
        height = 500 + ((GameView.frameCount & 8) != 0 ? 16 : 0);
        if (timer < -16384) {
            active = visible = false;
        }
    }

    void updateTraffic(int dt) {
        Vehicle p = GameView.playerCar;
        if (!active) {
            visible = false;
            if (p.state == 2 && !GameView.crashInProgress && (timer -= dt) <= 0) {
                int i = Strings.random(0, GameView.laneCount);
                spawn(this, Strings.random(8192, 9728), i, laneTable[i][1] * kmh(Strings.random(50, 90)), 0);
            }
            return;
        }
        driveToward(dt, crashed ? 0 : cruise, laneTable[laneNumber][0]);
        move(dt);
        int gap = distanceTo(p);
        if (gap < -2048 || gap > 12288) {
            active = visible = false;
            timer = Strings.random(1024, 8192);
        }
    }

    void updateChaser(int dt) {
        Vehicle p = GameView.playerCar;
        if (!active) {
            visible = false;
            // Comes after the player while GameView's heat meter is full.
            if (GameView.gameMode < 2 && GameView.spawnMeter >= 250 && p.state == 2 && (timer -= dt) <= 0) {
                spawn(this, -2560, p.laneNumber, p.speed, 20);
            }
            return;
        }
        timer -= dt;
        driveToward(dt, timer > 0 ? p.speed + kmh(30) : kmh(params[6]) * speedScale >> 12, timer > 0 ? p.lane : lane);
        move(dt);
        contact(p);
        int gap = distanceTo(p);
        if (timer <= 0 && (gap < -4096 || gap > 10240) || crashed && spinTimer <= 0) {
            active = visible = false;
            timer = 20480;
        }
    }

    /** Countdown: revs fall back over decay unless held; the body shakes up to amplitude pixels with them. */
    void updateIdle(int dt, int decay, int amplitude, boolean holding) {
        if (!holding) {
            revs -= Math.min(revs, (dt << 12) / decay);
        }
        revShakeY = (revs * amplitude >> 12) * ((GameView.frameCount & 1) * 2 - 1);
    }

    void rev(int dt) {
        revs = Math.min(4096, revs + (dt << 1));
    }

    void move(int dt) {
        if (!active && type != 0) {
            return;
        }
        pushSpeed = pushSpeed * (4096 - Math.min(dt * 3, 4096)) / 4096;
        effectiveSpeed = speed + pushSpeed;
        if (type == 0 && effectiveSpeed < 0) {
            effectiveSpeed = 0;
        }
        int s = segment;
        int l = lap;
        advance((effectiveSpeed * dt >> 12) * 100 >> 12);
        lane += lateralSpeed * dt >> 12;
        if (type != 0) {
            int w = halfWidth();
            int left = edge(segment, -1) + w;
            int right = edge(segment, 1) - w;
            if (left < right) {
                lane = Math.max(left, Math.min(right, lane));
            }
            return;
        }
        if (height <= 0) {
            // Curves push the car outwards in proportion to its speed, in lanes (GameView.laneWidth wide)
            // as the steering is: at 150 km/h a curve of 6 degrees a segment pushes about 0.9 of a
            // lane a second, whatever the road's width.
            lane += (GameView.segmentCurves[segment] * (speed >> 8) * dt >> 18) * GameView.laneWidth / 400;
        }
        fly(dt);
        int g = gear;
        gear = 1;
        while (gear < speedSteps.length - 1 && speed >= speedSteps[gear]) {
            gear++;
        }
        if (g != gear || speed != lastSpeed) {
            GameView.hudDirtyFlags |= 0x10000;
        }
        if (lap != l) {
            GameView.hudDirtyFlags |= 8;
            if (l < 0) {
                // crossing the start line of a rolling start: the clock and race camera begin
                cameraView = 1;
                speedLimit = 0;
                GameView.redrawAll = true;
            }
        }
        if (segment != s && state == 2 && (GameView.segmentObjectCodes[segment] & 0xf000) == 0x4000) {
            GameView.triggerEvent(5);
        }
    }

    /** Height above the road: crests throw the car up, gravity brings it back. */
    private void fly(int dt) {
        int g = speed * 100 >> 12;
        int road = g * (GameView.segmentPitches[segment] * 201 >> 4) >> 12;
        if (height <= 0 && verticalSpeed - road < 150) {
            verticalSpeed = road;
            height = 0;
            return;
        }
        height += (verticalSpeed - road) * dt >> 12;
        verticalSpeed -= 980 * dt >> 12;
        airTime += dt;
        if (height <= 0) {
            height = 0;
            verticalSpeed = road;
            if (airTime > 2048 && state == 2) {
                GameView.triggerEvent(4);
            }
            airTime = 0;
        }
    }

    /** The player against the road: a gap to fall into, walls to scrape; the AI looks for a free lane. */
    void checkContact() {
        int w = halfWidth();
        if (type != 0) {
            for (int i = 0; all != null && i < all.length; i++) {
                Vehicle c = all[i];
                if (c != null && c != this && c.active && c.type != 0 && c.type != 5) {
                    int g = c.distanceTo(this);
                    if (g > 0 && g < 2560 && c.speed < speed && Math.abs(c.lane - lane) < w + c.halfWidth()) {
                        laneNumber = laneOf(c.lane) == 0 ? Math.min(1, GameView.laneCount - 1) : laneOf(c.lane) - 1;
                        dodgeTime = 8192;
                        if (g < 800 && c.speed >= 0) {
                            speed = Math.max(c.speed, speed - (speed >> 4));
                        }
                    }
                }
            }
            return;
        }
        if (crashed || state != 2) {
            return;
        }
        int left = edge(segment, -1);
        int right = edge(segment, 1);
        boolean over = GameView.raceFinished;
        if (left >= right) {
            if (height <= 0 && !over) {
                crash();
            }
            return;
        }
        offRoad = lane - w < left || lane + w > right ? 1 : 0;
        // Walls stand at the open road's edges; elsewhere the grass ends a lane beyond the road.
        boolean wall = (GameView.segmentWallFlags[segment] & 0xc0) != 0;
        int lo = wall ? left : -GameView.roadHalfWidth - GameView.laneWidth;
        int hi = wall ? right : GameView.roadHalfWidth + GameView.laneWidth;
        if (lane - w < lo || lane + w > hi) {
            lane = lane - w < lo ? lo + w : hi - w;
            lateralSpeed = -lateralSpeed / 2;
            speed -= speed >> 4;
            sparkTime = 1024;
            if (wall && contactCooldown <= 0 && !over) {
                contactCooldown = 2048;
                GameView.startShake(1024, 3, 0, 1);
                damage(150);
            }
        }
    }

    void handleContact() {
        contact(GameView.playerCar);
    }

    /** This car against the player p: push apart, trade speed, damage both, tell GameView. */
    private void contact(Vehicle p) {
        int gap = distanceTo(p);
        int lat = lane - p.lane;
        int w = halfWidth() + p.halfWidth();
        if (!active || p.crashed || p.state != 2 || GameView.raceFinished || Math.abs(gap) >= 400 || Math.abs(lat) >= w || p.height > 200) {
            return;
        }
        int hard = Math.abs(p.speed - speed) * 36 / 40960 + Math.abs(p.lateralSpeed - lateralSpeed) * 36 / 1000;
        nearMissIndex = type == 4 ? -1 : nearMissIndex;
        if (speed < 0 && hard > 120) {
            // head-on into oncoming traffic
            crashed = spinning = true;
            spinTimer = 8192;
            p.crash();
            return;
        }
        int dir = lat < 0 ? -1 : 1;
        int push = w - Math.abs(lat) + 1 >> 1;
        lane += dir * push;
        p.lane -= dir * push;
        lateralSpeed += dir * 400;
        p.lateralSpeed -= dir * 400;
        int kind = 1;
        if (gap > 200 || gap < -200) {
            // end to end: the one behind is rammed back, the one ahead shoved on
            int mid = speed + p.speed >> 1;
            kind = gap > 0 ? 3 : 2;
            pushSpeed += (gap > 0 ? 1 : -1) * (Math.abs(p.speed - speed) >> 1);
            p.speed = mid - (gap > 0 ? kmh(5) : -kmh(5));
            speed = mid;
            p.advance(gap > 0 ? gap - 400 : gap + 400);
        }
        if (contactCooldown > 0) {
            return;
        }
        contactCooldown = 2048;
        sparkTime = 1024;
        p.hit = true;
        GameView.startShake(2048, 4, 2, 1 + hard / 60);
        if (hard > 60 && kind == 1) {
            p.spinning = true;
            p.spinTimer = 3072;
        }
        if (type == 4) {
            crashed = spinning = true;
            spinTimer = 4096;
            GameView.triggerEvent(6);
        } else {
            GameView.onVehicleHit(this, kind);
        }
        int d = strength(p) * (4 + hard / 5) / 200;
        if (type == 1 && (racerHealth[racerIndex][0] -= d) <= 0 || type == 3 && (durability -= d * 100) <= 0) {
            crash();
        }
        p.damage(strength(this) * (4 + hard / 5) / 4);
    }

    /** Player damage in durability units; repeated hits hurt more and cost a second in mode 3. */
    private void damage(int d) {
        durability -= d + d * hitCount / 8;
        hitCount++;
        if (GameView.gameMode == 3) {
            GameView.penaltySeconds++;
        }
        if (durability <= 0) {
            crash();
        }
    }

    /** The player crashes (GameView runs the crash and respawn); an AI racer is taken down. */
    private void crash() {
        crashed = spinning = true;
        state = 1;
        spinTimer = type == 0 ? 14336 : 8192;
        if (type == 0) {
            GameView.startShake(4096, 6, 4, 3);
            GameView.startCrash();
        } else {
            GameView.onVehicleHit(this, 0);
            GameView.startSlowMotion();
        }
    }

    /** Common AI step: speed towards target, lane towards x, spin out and stop when crashed. */
    private void driveToward(int dt, int target, int x) {
        if (crashed || spinning) {
            target = 0;
            x = lane;
            spinning = (spinTimer -= dt) > 0;
        }
        speedTo(target, dt, 40960);
        int w = GameView.laneWidth;
        int want = Math.max(-w, Math.min(w, (x - lane) * 2));
        lateralSpeed += (want - lateralSpeed) * Math.min(dt * 4, 4096) / 4096;
        lean = spinning ? GameView.frameCount % 3 - 1 : lateralSpeed > w >> 2 ? 1 : lateralSpeed < -(w >> 2) ? -1 : 0;
        dodgeTime -= dt;
    }

    /** Accelerates (accelerationTime = seconds from 0 to 100 km/h, less pull past topSpeeds[1]) or brakes towards target. */
    private void speedTo(int target, int dt, int brake) {
        if (speed >= target) {
            speed = Math.max(target, speed - (brake * dt >> 12));
            return;
        }
        int a = accelerationTime > 0 ? (int) ((long) kmh(100) * 4096 / accelerationTime) : 16384;
        if (speed > topSpeeds[1] && target > topSpeeds[1]) {
            a = (int) ((long) a * (target - speed) / (target - topSpeeds[1])) + 2048;
        }
        speed = Math.min(target, speed + (a * dt >> 12));
    }

    private void setBoostStage(int s) {
        if (boostStage != s) {
            boostStage = s;
            if (cameraView > 0) {
                cameraView = s;
                GameView.cameraBlendTimer = 6144;
            }
        }
    }

    private int halfWidth() {
        return radius > 0 ? radius >> 12 : GameView.laneWidth >> 2;
    }

    private int strength(Vehicle v) {
        return v.params[9] > 0 ? v.params[9] : 100;
    }

    private static int kmh(int k) {
        return (k << 12) * 10 / 36;
    }

    /** Lateral limit of the open road on segment s: side -1 left, 1 right, less the lanes cut there. */
    private static int edge(int s, int side) {
        return side * (GameView.roadHalfWidth - (GameView.segmentLaneFlags[s] >> (side < 0 ? 2 : 4) & 3) * GameView.laneWidth);
    }

    private static int laneOf(int x) {
        int w = GameView.laneWidth;
        return Math.max(0, Math.min(GameView.laneCount - 1, (x - GameView.firstLaneCenter + w / 2) / w));
    }

    private static int pickLane(int dir) {
        int n = GameView.laneCount;
        int i = Strings.random(0, n);
        for (int k = 0; k < n && laneTable[i][1] != dir; k++) {
            i = (i + 1) % n;
        }
        return i;
    }

    boolean projectOnto(int layer) {
        int d = GameView.layerRoadDepth[layer] + (GameView.layerStepDepth[layer] * offset >> 12);
        if (d < 500) {
            return false;
        }
        int x = GameView.layerRoadX[layer] + (GameView.layerStepX[layer] * offset >> 12) + lane;
        int y = GameView.layerRoadY[layer] + (GameView.layerStepY[layer] * offset >> 12);
        int f = GameView.popupY;
        screenX = 120 + x * f / d;
        baseY = GameView.horizonScreenY - y * f / d;
        screenY = GameView.horizonScreenY - (y + height) * f / d;
        scale = (640 + GameView.cameraDistance << 12) / d;
        return true;
    }

    void draw() {
        Graphics g = GameView.currentGraphics;
        int x = screenX;
        int y = screenY + revShakeY;
        int flip = spinning ? GameView.frameCount >> 1 & 1 : lean < 0 ? 1 : 0;
        if (type == 0) {
            if (!hit || (GameView.frameCount & 2) == 0) {
                if (!solid) {
                    labelSprite.drawRecord(g, params[lean == 0 ? 10 : 11], 0, x, y, flip);
                }
                playerSprite.drawRecord(g, lean == 0 ? 1 : 2, 0, x, y, flip);
            }
            if (boostStage > 1) {
                drawEffect(flameSprite, 0, 0, x, y);
            }
            if (spinning || crashed || braking && speed > kmh(30) || offRoad != 0 && speed > kmh(60) || revs > 2048) {
                drawEffect(smokeSprite, 1, 0, x, y);
            }
            if (sparkTime > 0) {
                drawEffect(flameSprite, -1, 1, x, y - 10);
            }
            GameView.drawFloatText(x, y - 60);
        } else if (type == 3) {
            int n = frames(blockerSprite, 0);
            if (n > 0) {
                drawCarBitmap(5, 0, baseY);
                blockerSprite.drawRecord(g, 0, Math.min(n - 1, scale * (n - 1) >> 12), x, y, flip);
            }
        } else {
            if (type != 4) {
                drawCarBitmap(5, 0, baseY);
            }
            drawCarBitmap(type == 1 ? (lean == 0 ? 1 : 0) : type == 2 ? (lean == 0 ? 3 : 2) : type == 4 ? 6 : 4, flip, y);
        }
    }

    /** The ground part under the player and traffic: their shadow. */
    void drawBase() {
        if (type == 0) {
            shadowSprite.drawFrame(GameView.currentGraphics, 0, screenX, baseY, 0);
        } else {
            drawCarBitmap(5, 0, baseY);
        }
    }

    void drawBackdrop() {
        int n = frames(bossSprite, 0);
        if (n > 0 && projectOnto(2)) {
            bossSprite.drawRecord(GameView.currentGraphics, 0, GameView.frameCount % n, screenX, screenY, 0);
        }
    }

    /** One of GameView's pre-rendered bitmaps at this car's scale, shrunk to fit its pixel buffer. */
    private void drawCarBitmap(int id, int flip, int y) {
        if (GameView.bitmapPixels == null || GameView.bitmapPixels[id] == null) {
            return;
        }
        byte[] d = GameView.bitmapBounds[id];
        int s = scale;
        while (s > 256 && (d[0] * s >> 12) * (d[1] * s >> 12) > GameView.sharedPixelBuffer.length) {
            s -= s >> 3;
        }
        GameView.drawScaledBitmap(id, s, screenX, y, flip);
    }

    /** Frames in anim of s, 0 when the sheet has no such anim. */
    private static int frames(SpriteSheet s, int anim) {
        return s.recordCounts != null && anim < s.recordCounts.length ? s.getRecordCount(anim) : 0;
    }

    /** Draws an effect anim at the player's trail points of group for its lean, or at the car's point. */
    private void drawEffect(SpriteSheet s, int group, int anim, int x, int y) {
        int n = frames(s, anim);
        if (n == 0) {
            return;
        }
        Graphics g = GameView.currentGraphics;
        int f = GameView.frameCount % n;
        byte[] t = trailPoints == null || group < 0 ? null : trailPoints[group * 3 + lean + 1];
        if (t == null || t.length < 3) {
            s.drawRecord(g, anim, f, x, y, 0);
            return;
        }
        for (int i = 0; i + 2 < t.length; i += 3) {
            s.drawRecord(g, anim, f, x + t[i], y + t[i + 1], t[i + 2] & 3);
        }
    }

    /** Draws frame of s at (x, y), showing only the right-hand amount/total of its width. */
    static void drawRevealed(SpriteSheet s, int frame, int x, int y, int amount, int total) {
        Graphics g = GameView.currentGraphics;
        int[] b = new int[4];
        s.computeBounds(b, frame, x, y, 0);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int left = b[2] - (b[2] - b[0]) * Math.max(0, Math.min(amount, total)) / total;
        g.clipRect(left, b[1], b[2] - left, b[3] - b[1]);
        s.drawFrame(g, frame, x, y, 0);
        g.setClip(cx, cy, cw, ch);
    }
}
