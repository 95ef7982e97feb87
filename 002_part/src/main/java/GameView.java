import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {
    /**
     * The MENU_WITH_ENTRY_* arrays are MENU_BASE with one extra id inserted at position 2; keep
     * the other entries in step with MENU_BASE when editing.
     */
    static final int[] MENU_BASE = {164, 165, 166, 185, 167, 168, 169};
    static final int[] MENU_WITH_ENTRY_170 = {164, 165, 170, 166, 185, 167, 168, 169};
    static final int[] MENU_WITH_ENTRY_171 = {164, 165, 171, 166, 185, 167, 168, 169};
    static final int[] MENU_WITH_ENTRY_172 = {164, 165, 172, 166, 185, 167, 168, 169};
    static final int[] LEVEL_STEPS = {15, 23, 28};
    static final int[] INDEX_ORDER = {4, 8, 12, 7, 5, 9, 10};
    static final int[] STRING_IDS = {279, 280, 281, 282, 284, 285, 286, 288, 289, 290, 292, 293, 296, 297, 295, 294};
    static final int[][] SCREEN_LAYOUTS = {{16, 10, 1, 7, 14, 9, 16, 10, 11, 13}, {28, 2, 1, 12, 17, 2, 3}, {31, 2, 1, -1},
            {25, 2, 1, 4}, {26, 2, 1, 6, 19}, {32, 2, 1, 6, 1, 2}, {39}, {38}, {0}, {18, 2, 1}, {19, 2, 10},
            {20, 2, 10}, {27, 2, 1, -1}, {17, 10, 1, -1, 8}, {21, 2, 1, 15}, {22, 2, 1, 12, 17, 2, 3}, {23, 2, 10},
            {29, 2, 10, 18, 3}, {30, 2, 10, -1}, {33, 2, 10, 6}, {4, 10, 10, 21}, {6, 10, 10, 0}, {7, 10, 10, 21},
            {8, 10, 10, 0}, {16, 10, 1, 7, 14, 20, 9, 16, 10, 11, 13}, {16, 10, 1, 7, 14, 20, 9, 16, 10, 11, 13}};
    /**
     * Ascending thresholds with 31 entries. Steps are 8000 first, then 12000, then 20000 up to
     * 300000, then 50000 up to 1000000.
     */
    static final int[] SCORE_THRESHOLDS = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000,
            220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000,
            750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[][] CAR_PART_TABLE;
    static final int[][] TEAM_TABLE;
    static final int TEAM_COUNT;
    static final int[][] CAR_TABLE;
    static final int CAR_COUNT;
    static final int[][] RANK_TABLE;
    static final int[] SPECIAL_INDICES;
    static boolean quitRequested;
    static int interruptState;
    static Graphics currentGraphics;
    static Image backBuffer;
    static Graphics backBufferGraphics;
    static long frameStartTime;
    static long lastLoopTime;
    static byte[] keyFrameStates;
    static byte[] keyRawStates;
    static byte[] keyBuffer;
    static boolean paused;
    static long currentTime;
    static long drawEndTime;
    static boolean started;
    static int frameCount;
    static int frameDelta;
    private static long lastFrameTime;
    private static long loopStartTime;
    static long elapsedTime;
    public static boolean wrongOrientation;
    static int state;
    static int selectedIndex;
    static int previousSelection;
    static int pendingState;
    static byte subState;
    static boolean redrawAll;
    static boolean resumedFlag;
    static boolean resumedThisFrame;
    static boolean requestThisFrame;
    static boolean requestPending;
    static int loadingStep;
    static Graphics screenGraphics;
    static Image screenImage;
    static Graphics overlayGraphics;
    static int screenOffsetX;
    static int screenOffsetY;
    static Image backgroundImage;
    static Sprite mainSprite;
    static Sprite fontSprite;
    static Sprite[] sprites;
    static byte[] resourceData;
    static boolean resourcesLoaded;
    static int[] menuItems;
    static boolean menuActive;
    static boolean menuChanged;
    static boolean[] optionEnabled;
    static int[] optionValues;
    static int menuSelection;
    static int menuCount;
    static byte[] textBuffer;
    static int menuScroll;
    static int[] menuHistory;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static int[] textLineOffsets;
    static String messageText;
    static String titleText;
    static int textWidth;
    static int textHeight;
    static int textScroll;
    static int textLineCount;
    static boolean textChanged;
    static int trackIndex;
    static int[] trackSegmentX;
    static int[] trackSegmentY;
    static byte[] trackSegmentTypes;
    static int[][] trackLayout;
    static byte[][] trackTiles;
    static byte[][][] trackObjectData;
    static byte[] trackFlags;
    static int[] trackCurves;
    static int[] trackHeights;
    static byte[][] sceneryData;
    static byte[] sceneryTypes;
    static int[][] sceneryPositions;
    static int[][] sceneryFrames;
    static byte[] roadColors;
    static short[][] roadPoints;
    static byte[] laneData;
    static int[] laneOffsets;
    static byte roadStyle;
    static int trackLength;
    static int segmentCount;
    static int lapCount;
    static byte[][][] tileMaps;
    static int[][][] tileAnimations;
    static int[] projectionTable;
    static int horizonY;
    static boolean nightMode;
    static boolean rainMode;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int cameraAngle;
    static int[] cameraShake;
    static byte[][] palettes;
    static int[][] colorTables;
    static int skyColor;
    static int groundColor;
    static int fogColor;
    static boolean tunnelActive;
    static int tunnelTimer;
    static boolean raceStarted;
    static long raceStartTime;
    static int raceTime;
    static int lapTime;
    static int bestLapTime;
    static int currentLap;
    static int playerPosition;
    static int countdown;
    static int countdownTimer;
    static long lastLapTime;
    static int speed;
    static int maxSpeed;
    static int acceleration;
    static int steering;
    static int nitroAmount;
    static int nitroTimer;
    static int gear;
    static int rpm;
    static int damage;
    static int distance;
    static boolean nitroActive;
    static int crashTimer;
    static Image hudImage;
    static boolean hudVisible;
    static Sprite[] hudSprites;
    static int[] hudValues;
    static Image speedometerImage;
    static byte[][] imageData;
    static Image[][] carImages;
    static int[][] carFrameSizes;
    static int carFrame;
    static int carColor;
    static Image miniMapImage;
    static Graphics miniMapGraphics;
    static int miniMapX;
    static int miniMapY;
    static int[] miniMapPointsX;
    static int[] miniMapPointsY;
    static boolean[] miniMapVisible;
    static int opponentCount;
    static int policeCount;
    static int trafficCount;
    static int objectCount;
    static Sprite[] opponentSprites;
    static Sprite policeSprite;
    static Sprite trafficSprite;
    static int copLevel;
    static int copTimer;
    static boolean copChase;
    static short[] effectFrames;
    static short[][] effectPositions;
    static byte[] effectTypes;
    static byte[] effectTimers;
    static Sprite effectSprite;
    static int popupX;
    static int popupY;
    static int popupWidth;
    static int popupHeight;
    static int popupTimer;
    static int popupType;
    static int bonusPoints;
    static int bonusTimer;
    static int comboCount;
    static int comboTimer;
    static int driftPoints;
    static int driftTimer;
    static int jumpHeight;
    static int jumpTimer;
    static int slowMotionTimer;
    static int shakeTimer;
    static int[] scoreDigits;
    static int[] timeDigits;
    static Image[] icons;
    static Image arrowImage;
    static Image logoImage;
    static int fadeLevel;
    static int fadeStep;
    static int transitionTimer;
    static int transitionType;
    static int softKeyLeft;
    static int softKeyRight;
    static int dialogType;
    static int dialogResult;
    static int dialogSelection;
    static int loadingProgress;
    static int loadingTotal;
    static int splashTimer;
    static int introStep;
    static int tutorialStep;
    static int hintIndex;
    static Image[][] frameImages;
    static int careerLevel;
    static int careerRank;
    static int careerMoney;
    static int careerRespect;
    static int eventIndex;
    static int eventType;
    static int eventGoal;
    static int eventReward;
    static byte difficulty;
    static short[] eventResults;
    static int selectedCar;
    static int selectedTrack;
    static int selectedMode;
    static int selectedDriver;
    static int selectedUpgrade;
    static int[] ownedCars;
    static int[] carUpgrades;
    static byte[] carStatus;
    static int garageIndex;
    static int garageScroll;
    static boolean garageChanged;
    static int shopIndex;
    static int shopScroll;
    static int shopPrice;
    static byte[] unlockFlags;
    static short[][][] modelVertices;
    static short[][] modelFaces;
    static int modelCount;
    static int[] modelColors;
    static int[][] modelBounds;
    static byte[] objectTypes;
    static short[][] objectPositions;
    static short[][] objectSizes;
    static int[] objectLanes;
    static int[] objectSpeeds;
    static int activeObjects;
    static byte[] objectStates;
    static short[] objectX;
    static short[] objectZ;
    static byte[] objectFlags;
    static int[] racerPositions;
    static int[] racerSpeeds;
    static int[] racerLanes;
    static int[] racerLaps;
    static int[] racerTimes;
    static int[] racerTargets;
    static int[] racerSkills;
    static int[] racerCars;
    static int[] racerOffsets;
    static int[] racerStates;
    static int[] racerRanks;
    static short[] racerNameIds;
    static RaceCar[][] racerGrid;
    static short[] trafficIds;
    static RaceCar[][] trafficGrid;
    static int racerCount;
    static int[] checkpointPositions;
    static int[] checkpointTimes;
    static int[] checkpointBonuses;
    static int checkpointIndex;
    static int timeLeft;
    static int timeBonus;
    static int warningTimer;
    static int finishTimer;
    static int[] splitTimes;
    static short[] ghostX;
    static short[] ghostZ;
    static int ghostFrame;
    static int replayIndex;
    static int replayLength;
    static int targetScore;
    static int targetTime;
    static int targetPosition;
    static int targetTakedowns;
    static int takedownCount;
    static int takedownTimer;
    static int crashCount;
    static int[] resultValues;
    static int[] resultRewards;
    static int[] resultStars;
    static int resultIndex;
    static RaceCar playerCar;
    static RaceCar leaderCar;
    static boolean finished;
    static int finishPosition;
    static RaceCar targetCar;
    static int targetDistance;
    static RaceCar nearestCar;
    static RaceCar collidedCar;
    static RaceCar overtakenCar;
    static RaceCar[] cars;
    static int carsTotal;
    static int carsPassed;
    static int carsCrashed;
    static int carsAhead;
    static String playerName;
    static int playerRank;
    static long playTime;
    static int earnedMoney;
    static int earnedRespect;
    static int earnedBonus;
    static int earnedTotal;
    static boolean newRecord;
    static int recordValue;
    static int recordType;
    static int recordIndex;
    static boolean recordsChanged;
    static int[][] scorePopups;
    static int scorePopupCount;
    static int scoreDisplayed;
    static boolean scoreAnimating;
    static int scoreStep;
    static boolean messageVisible;
    static boolean messageBlinking;
    static int[] messageQueue;
    static final byte[] nameChars;
    static int nameLength;
    static int nameCursor;
    static boolean nameEditing;
    static final int[] MONEY_STEPS;
    static int betIndex;
    static int betAmount;
    static int betResult;
    static final int[] FONT_CHAR_CODES;
    static boolean[] charAvailable;
    static int fontHeight;
    static int fontSpacing;
    static int lineSpacing;
    static int textX;
    static int textY;
    static int textAnchor;
    static int textColor;
    static int textShadowColor;
    static int[] iconOffsets;
    static int[][] trackConnections;
    static int animationTimer;
    static int[] recordValues;
    private static int inputTimer;
    public static boolean inputActive;
    static int inputRow;
    private static String[][] keyboardLetters;
    static int keyboardRow;
    static int keyboardColumn;
    public static String inputText;
    static int[] highScores;
    static int highScoreCount;
    static int highScoreIndex;
    static final int[] HIGHLIGHT_COLORS;
    static final int[] SHADE_COLORS;
    static int[] particleX;
    static int[] particleY;
    static byte[] particleSpeedX;
    static byte[] particleSpeedY;
    static byte[] particleLife;
    static int particleCount;
    static int particleIndex;
    static int particleColor;
    static int particleRate;
    static int particleTimer;
    static int particleType;
    static int[] sparkX;
    static int[] sparkY;
    static short[] sparkFrames;
    static short[] sparkLife;
    static int sparkCount;
    public static int totalPoints;
    static final int[] RESPECT_LEVELS;
    static final int[] STAR_THRESHOLDS;
    static final int[][] EVENT_TIME_LIMITS;
    static final int[][] EVENT_SCORE_GOALS;
    static final int[][] BOSS_REQUIREMENTS;
    static final int[][] BONUS_REQUIREMENTS;
    static final int[][] CITY_RESPECT_LEVELS;
    static final int[] CITY_EVENT_COUNTS;
    static byte[][] eventProgress;
    static byte[] carUnlocked;
    static byte[] recordUnlocked;
    static byte[][] cityProgress;
    static int[][] cityResults;
    static int cityIndex;
    static int cityScroll;
    static int mapX;
    static int mapY;
    static int mapTargetX;
    static int mapTargetY;
    static boolean mapMoving;
    static int mapStep;
    static int[][] mapMarkers;
    static boolean mapVisible;
    static int mapBlink;
    public static int lastKeyCode;
    public static int pointerX;
    public static int pointerY;
    static int borderWidth;
    static int borderHeight;
    static int borderRadius;
    static int frameColor;
    static int accentColor;
    static boolean demoMode;
    static boolean cheatMode;
    static int headerHeight;
    private static int baseMenuY;
    private static int menuY;
    public static boolean pendingAction;
    public static boolean actionDone;
    public static long actionTime;
    public static boolean actionFailed;
    static int exitTimer;

    static {
        int[] timeSteps = {8000, 4000, 2000};
        int[] moneySteps = {5000, 10000, 25000};
        // The array just above this one is 1000000 at index 30.
        CAR_PART_TABLE = new int[][]{{227, 5, 292}, {228, 3, 293}, {231, 0, 294}, {229, 2, 295}, {230, 19, 296}, {232, 6, 297}};
        TEAM_TABLE = new int[][]{{0, 214, 25, 208, 1}, {3, 217, 25, 208, 1}, {1, 215, 25, 209, 4}, {2, 216, 25, 210, 0},
                {4, 218, 25, 211, 3}, {5, 219, 25, 212, 2}};
        TEAM_COUNT = TEAM_TABLE.length;
        // Each row's first column equals its row position, 0 to 9. CAR_COUNT and carUnlocked are
        // sized from this table, so adding a row grows both.
        CAR_TABLE = new int[][]{{0, 0, 35, 197, 8, 39, 2, 0}, {1, 0, 36, 200, 4, 36, 2, 0}, {2, 0, 37, 205, 1, 33, 1, 65000},
                {3, 0, 38, 202, 5, 37, 1, 105000}, {4, 0, 39, 201, 2, -1, 0, 10000}, {5, 0, 40, 204, 6, 32, 0, 350000},
                {6, 0, 41, 199, 7, 38, 0, 135000}, {7, 0, 42, 203, 0, 35, 0, 240000}, {8, 0, 43, 206, 3, 34, 0, 600000},
                {9, 0, 44, 198, 2, -1, 0, 25000}};
        CAR_COUNT = CAR_TABLE.length;
        RANK_TABLE = new int[][]{{318, -1, 0}, {319, 2, 1}, {320, 4, 3}, {321, 6, 5}, {322, 8, 7}, {323, 10, 9}, {324, 12, 11},
                {325, 15, 14}, {326, -1, 13}};
        SPECIAL_INDICES = new int[]{3, 2, 7, 9};
        currentGraphics = null;
        backBuffer = null;
        backBufferGraphics = null;
        lastLoopTime = -1L;
        paused = false;
        started = false;
        frameCount = 0;
        frameDelta = 0;
        lastFrameTime = 0L;
        loopStartTime = 0L;
        elapsedTime = 0L;
        System.currentTimeMillis();
        overlayGraphics = null;
        menuHistory = new int[3];
        scorePopups = new int[5][2];
        scorePopupCount = 0;
        messageBlinking = false;
        // Fixed capacity of 30 bytes for the name being entered.
        nameChars = new byte[30];
        nameLength = 0;
        nameCursor = 0;
        nameEditing = false;
        MONEY_STEPS = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        FONT_CHAR_CODES = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        charAvailable = null;
        textColor = 0;
        textShadowColor = 0;
        iconOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        trackConnections = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        // Sized from Tables.records so there is one slot per record entry.
        recordValues = new int[Tables.records.length];
        inputTimer = 0;
        inputActive = false;
        // The grid is 6 rows of 9 cells. A null entry is a cell with no key, and the last row is
        // entirely null.
        keyboardLetters = new String[][]{{"A", "B", "C", "D", "E", "F", "G", "H", "I"},
                {"J", "K", "L", "M", "N", "O", "P", "Q", "R"}, {"S", "T", "U", "V", "W", "X", "Y", "Z", "0"},
                {"1", "2", "3", "4", "5", "6", "7", "8", "9"}, {"_", ".", null, null, null, null, null, null, null},
                {null, null, null, null, null, null, null, null, null}};
        HIGHLIGHT_COLORS = new int[]{16777215, 13434879, 10092543};
        SHADE_COLORS = new int[]{13619151, 9408399, 12566463};
        // The particle arrays are parallel and must all share this length of 150; the spark arrays
        // below likewise share 15.
        particleX = new int[150];
        particleY = new int[150];
        particleSpeedX = new byte[150];
        particleSpeedY = new byte[150];
        particleLife = new byte[150];
        particleRate = 1;
        sparkX = new int[15];
        sparkY = new int[15];
        sparkFrames = new short[15];
        sparkLife = new short[15];
        totalPoints = 0;
        // Thirty ascending respect values. The six rows of CITY_RESPECT_LEVELS use each of these
        // values exactly once, 6 × 5 = 30, so the two tables must be edited together.
        RESPECT_LEVELS = new int[]{0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620,
                700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000};
        STAR_THRESHOLDS = new int[]{5, 10, 16, 22, 30};
        // Six rows, matching CITY_EVENT_COUNTS, BOSS_REQUIREMENTS, BONUS_REQUIREMENTS and the
        // first dimension of eventProgress. Within each row the three values decrease.
        EVENT_TIME_LIMITS = new int[][]{{30, 20, 10}, {80, 60, 40}, {40, 30, 20}, {60, 40, 20}, {50, 30, 20}, {100, 80, 60}};
        EVENT_SCORE_GOALS = new int[][]{{45000, 30000, 15000}, {120000, 90000, 60000}, {60000, 45000, 30000}, {90000, 60000, 30000},
                {50000, 30000, 20000}, {200000, 150000, 90000}};
        BOSS_REQUIREMENTS = new int[][]{{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000}};
        BONUS_REQUIREMENTS = new int[][]{{20, 30000}, {20, 30000}, {30, 45000}, {0, 0}, {30, 45000}, {40, 60000}};
        CITY_RESPECT_LEVELS = new int[][]{{0, 10, 30, 100, 240}, {220, 360, 530, 800, 1000}, {50, 60, 190, 330, 440},
                {420, 560, 730, 1200, 1600}, {125, 140, 300, 500, 620}, {700, 900, 1400, 1800, 2000}};
        CITY_EVENT_COUNTS = new int[]{3, 6, 4, 7, 5, 8};
        eventProgress = new byte[6][5];
        carUnlocked = new byte[CAR_COUNT];
        recordUnlocked = new byte[Tables.recordCount];
        cityProgress = new byte[9][4];
        // -256 matches no case in keyIndex, so it differs from every real key code recorded by
        // keyPressed.
        lastKeyCode = -256;
        pointerX = 0;
        pointerY = 0;
        borderRadius = 5;
        frameColor = 16378801;
        accentColor = 16764416;
        demoMode = false;
        cheatMode = false;
        headerHeight = 92;
        baseMenuY = 55;
        menuY = baseMenuY;
        pendingAction = false;
        actionDone = false;
        actionTime = 0L;
        actionFailed = false;
    }

    GameView() {
        // With false, GameCanvas does not suppress key events, so keyPressed and keyReleased below
        // are called.
        super(false);
        // Twenty slots, one for each index keyIndex can return (0 to 19).
        keyFrameStates = new byte[20];
        keyRawStates = new byte[20];
        changeState(1);
        // These fields are assigned after changeState(1), so they hold these values whatever that
        // call sets.
        selectedIndex = -1;
        previousSelection = -1;
        pendingState = -1;
        subState = 0;
        redrawAll = true;
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }

    /**
     * Setting paused first stops run from rendering further frames. Channel 0 is stopped outright
     * when its sound id is 7 or more, so resumeGame will not continue it; lower ids are only
     * paused. Sound errors are swallowed so pausing always completes.
     */
    private static void pauseGame() {
        paused = true;
        interruptState = 2;
        clearKeys();
        try {
            if (!Sound.isPlaying(0)) {
                return;
            }
            if (Sound.playingIds[0] >= 7) {
                Sound.stop(0);
                return;
            }
            Sound.pause(0);
        } catch (Exception e) {}
    }

    private static void resumeGame() {
        redrawAll = true;
        resumedFlag = true;
        clearKeys();
        // Resetting the frame clock means the first frame after resume does not count the paused
        // interval in frameDelta.
        lastFrameTime = System.currentTimeMillis();
        frameStartTime = lastFrameTime;
        try {
            // Below state 43 channel 0 is resumed; from 47 up it is stopped if still playing.
            // States 43 to 46 leave the sound as it is.
            if (state < 43) {
                Sound.resume(0);
            } else if (state >= 47 && Sound.isPlaying(0)) {
                Sound.stop(0);
            }
        } catch (Exception e) {}
        // Cleared last, so the loop only runs a frame once the timers and sound have been reset.
        paused = false;
    }

    static void exitGame() {
        state = -1;
    }

    public final void run() {
        try {
            setCommandListener(null);
            // The back buffer is a fixed 240 × 320, matching the width check in renderFrame.
            backBuffer = Image.createImage(240, 320);
            System.out.println("****************");
            backBufferGraphics = backBuffer.getGraphics();
            started = true;
            // The loop ends only when state goes negative, as exitGame sets it to -1; the midlet
            // is then destroyed.
            while (state >= 0) {
                // A long gap between loops means the app was suspended without notification
                if (System.currentTimeMillis() - lastLoopTime > 2000L && lastLoopTime != -1L
                        && (state >= 15 && state <= 39 || state >= 42 && state <= 51)) {
                    hideNotify();
                    showNotify();
                }
                lastLoopTime = System.currentTimeMillis();
                if (!paused) {
                    frameStartTime = System.currentTimeMillis();
                    loopStartTime = System.currentTimeMillis();
                    renderFrame(getGraphics());
                    drawEndTime = System.currentTimeMillis();
                    flushGraphics();
                    // Caps the loop at one frame every 66 ms, about 15 per second. The 30 ms sleep
                    // inside renderFrame counts toward this.
                    while (System.currentTimeMillis() - frameStartTime < 66L) {
                        Thread.yield();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            currentGraphics.setColor(16711680);
            String firstLine = e.toString().substring(0, 15);
            String secondLine = e.toString().substring(16, e.toString().length() - 1);
            currentGraphics.drawString(firstLine, 0, 40, 0);
            currentGraphics.drawString(secondLine, 0, 60, 0);
            currentGraphics.drawString(e.getMessage(), 0, 80, 0);
        }
        GloftASP4.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {}

    private void renderFrame(Graphics graphics) {
        // Any width other than 240 shows the portrait message instead of a frame; game time does
        // not advance meanwhile.
        if (getWidth() != 240) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            // Anchor 17 is TOP | HCENTER, so the text is centred on x.
            graphics.drawString("PLAY ASPHALT 4 ", getWidth() >> 1, getHeight() >> 1, 17);
            graphics.drawString("SUPPORTED ONLY IN PORTRAIT MODE!!", getWidth() >> 1, (getHeight() >> 1) + 30, 17);
            wrongOrientation = true;
            return;
        }
        // On returning to 240 wide, a pause and resume cycle resets sound and the frame clock, so
        // the rotated period is not counted as game time.
        if (wrongOrientation) {
            wrongOrientation = false;
            hideNotify();
            showNotify();
        }
        if (!started) {
            return;
        }
        if (paused) {
            return;
        }
        // resumedThisFrame is true for exactly one frame after a resume, because resumedFlag is
        // cleared here.
        resumedThisFrame = resumedFlag;
        resumedFlag = false;
        currentTime = System.currentTimeMillis();
        frameDelta = (int) (currentTime - lastFrameTime);
        lastFrameTime = currentTime;
        // A stalled frame advances game time by at most 819 ms.
        if (frameDelta > 819) {
            frameDelta = 819;
        }
        elapsedTime += (long) frameDelta;
        frameCount++;
        try {
            currentGraphics = backBufferGraphics;
            updateFrame();
            // Anchor 20 is TOP | LEFT.
            graphics.drawImage(backBuffer, 0, 0, 20);
        } catch (Exception e) {
            currentGraphics.setColor(16711680);
            String firstLine = e.toString().substring(0, 15);
            String secondLine = e.toString().substring(16, e.toString().length() - 1);
            currentGraphics.drawString(firstLine, 0, 40, 0);
            currentGraphics.drawString(secondLine, 0, 60, 0);
            currentGraphics.drawString(e.getMessage(), 0, 80, 0);
        }
        System.currentTimeMillis();
        // Collects garbage once free heap drops below 50000 bytes.
        if (Runtime.getRuntime().freeMemory() < 50000L) {
            System.gc();
        }
        // Key states are updated after updateFrame, so the frame's logic sees the input as it was
        // when the frame started.
        updateKeys();
        afterFrame();
        try {
            Thread.sleep(30L);
        } catch (Exception e) {}
        // Like resumedThisFrame, a pending request is latched for the next frame only and then
        // cleared.
        requestThisFrame = requestPending;
        requestPending = false;
    }

    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        byte keyIndex = keyIndex(keyCode);
        // A key that is already held is ignored, which is why keyRepeated has no effect here.
        if (keyRawStates[keyIndex] > 0) {
            return;
        }
        // Release every other held key so only one key counts as pressed
        for (int i = 0; i < 20; i++) {
            if (keyRawStates[i] > 0 && keyIndex != i) {
                // A negative value marks a key as released but not yet consumed. keyReleased then
                // leaves such a key alone, because it only flips positive values.
                keyRawStates[i] *= -1;
            }
        }
        keyRawStates[keyIndex] = 1;
    }

    protected final void keyRepeated(int keyCode) {}

    protected final void keyReleased(int keyCode) {
        byte keyIndex = keyIndex(keyCode);
        // Only a held key is flipped. A key already negated by another press stays negative and is
        // not turned back to held.
        if (keyRawStates[keyIndex] > 0) {
            keyRawStates[keyIndex] *= -1;
        }
    }

    // Maps a device key code to a slot in the key state arrays; 0 for unknown keys
    private static byte keyIndex(int keyCode) {
        switch (keyCode) {
            case -7:
                return 19;
            case -6:
                return 18;
            case -5:
                return 15;
            case -4:
                return 14;
            case -3:
                return 13;
            case -2:
                return 12;
            case -1:
                return 11;
            case 35:
                return 17;
            case 42:
                return 16;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            default:
                return 0;
        }
    }
}
