import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements Runnable {
    /**
     * The MENU_WITH_ENTRY_* arrays are MENU_BASE with one extra id inserted at position 2; keep
     * the other entries in step with MENU_BASE when editing.
     *
     * The lists hold text ids for the main menu entries.
     */
    static final int[] MENU_BASE = {164, 165, 166, 185, 167, 168, 169};
    static final int[] MENU_WITH_ENTRY_170 = {164, 165, 170, 166, 185, 167, 168, 169};
    static final int[] MENU_WITH_ENTRY_171 = {164, 165, 171, 166, 185, 167, 168, 169};
    static final int[] MENU_WITH_ENTRY_172 = {164, 165, 172, 166, 185, 167, 168, 169};
    /**
     * Order matters: item 0 shows the sound setting, item 1 shows metricUnits, and item 2 opens
     * state 34.
     */
    static final int[] OPTIONS_TEXT_IDS = {15, 23, 28};
    /**
     * Indexed by menuCursors[0] in the pause dialogs.
     */
    // text ids of the pause menu items
    static final int[] PAUSE_MENU_TEXT_IDS = {4, 8, 12, 7, 5, 9, 10};
    // ---- static data tables ----
    /**
     * One text per help page. The length sets the page count and the n/16 counter.
     */
    static final int[] HELP_PAGE_TEXT_IDS = {279, 280, 281, 282, 284, 285, 286, 288, 289, 290, 292, 293, 296, 297, 295, 294};
    static final int[][] MENU_TABLE = {{16, 10, 1, 7, 14, 9, 16, 10, 11, 13}, {28, 2, 1, 12, 17, 2, 3}, {31, 2, 1, -1},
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
    // --- 静的フィールド (Static Fields) ---
    static final int[][] GAME_MODE_TABLE;
    static final int[][] LEVEL_TABLE;
    static final int LEVEL_COUNT;
    static final int[][] CAR_TABLE;
    static final int CAR_COUNT;
    static final int[][] RACE_RESULT_ROWS;
    static final int[] CHEAT_KEY_SEQUENCE;
    static boolean dialogOpen;
    static int dialogChoice;
    static Graphics currentGraphics;
    static Image backBuffer;
    static Graphics backBufferGraphics;
    static long frameStartTime;
    static long lastLoopTime;
    // [キー入力]
    /**
     * Entries are tested as negative for a key event in this frame, and as 1 during the countdown.
     */
    static byte[] keyFrameStates;
    static byte[] keyRawStates;
    static byte[] promotionKeyMap;
    static boolean paused;
    /**
     * When the player vehicle is inactive, its label bitmap is built from two renders merged into
     * one. The sprite 9 frame sits at its own offset added to the player frame's offset, and the
     * merged box covers both. Example: the player frame is at x -10, width 20, and the first frame
     * is at x 2, width 8. Then firstLeft is -8, left is -10 and width is max(10, 0) - (-10) = 20.
     */
    static long currentTime;
    static long drawEndTime;
    static boolean started;
    // [状態管理]
    static int frameCount;
    static int frameDelta;
    private static long lastFrameTime;
    private static long loopStartTime;
    static long elapsedTime;
    public static boolean wrongOrientation;
    static int state;
    static int previousState;
    static int delayedState;
    static int stateBeforePause;
    static byte subState;
    static boolean redrawAll;
    static boolean resumedFlag;
    static boolean resumedThisFrame;
    static boolean stateChangedThisFrame;
    static boolean stateChangePending;
    /**
     * Frame time at 4096 units per second, divided by 3 during slow motion.
     */
    static int frameTimeStep;
    static Graphics offscreenGraphics;
    static Image offscreenImage;
    static Graphics savedGraphics;
    static int languageIndex;
    static int logoTimer;
    static Image splashImage;
    static SpriteSheet introSprite;
    static SpriteSheet spinnerSprite;
    static SpriteSheet[] levelSprites;
    static byte[] loadingTextBytes;
    static boolean showPromotionBadge;
    /**
     * One cursor per menu level, indexed by 0, 1, 2, menuDepth or menuDepth + 1. The menuNeedsRedraw
     * entry at the same index marks that level as changed.
     */
    static int[] menuCursors;
    static boolean menuActive;
    static boolean confirmSoundEnabled;
    static boolean[] menuNeedsRedraw;
    static int[] menuStack;
    static int menuDepth;
    static int currentMenuId;
    static byte[] raceSetup;
    static int gameMode;
    static int[] medalThresholds;
    static boolean raceWon;
    static boolean raceFinished;
    static int[] raceStats;
    static String creditsLine;
    static String appVersion;
    static int creditsCharIndex;
    static int creditsTextId;
    static int textScroll;
    static int creditsLogoFramesLeft;
    static boolean randomRace;
    static int randomRaceLevel;
    static int[] upgradeNameIds;
    static int[] upgradeIconIds;
    static byte[] upgradeTierCounts;
    static int[][] upgradeTierNameIds;
    static byte[][] upgradeTierExtraBytes;
    static byte[][][] upgradeTierValues;
    static byte[] upgradeStatPercents;
    static int[] installedStatBonuses;
    static int[] previewStatBonuses;
    static byte[][] carUpgradeTiers;
    static byte[] previewUpgradeTiers;
    static int[][] carAllowedTierMasks;
    static int[][] carPaintColors;
    static byte[] carSpriteIds;
    static short[][] carBaseStats;
    static byte[] levelPickFlags;
    static int[] optionLabelWidths;
    static byte listItemCount;
    static int mainMenuScroll;
    static int mainMenuVisibleRows;
    static int selectorY;
    static byte[][][] eventOutlines;
    static int[][][] eventParams;
    static int[] carRecordFirstBytes;
    static int trackMapAnimFrame;
    /** Selects the unit used by {@link #toDisplaySpeed(int)}. */
    static boolean metricUnits;
    static boolean musicEnabled;
    static int cameraX;
    static int playerLevel;
    static int completionPercent;
    static int cameraAngle;
    static int[] progressCounts;
    static byte[][] eventMedals;
    static int[][] eventBestResults;
    static int playerMoney;
    static int moneySpent;
    static int rankTier;
    static boolean reputationRedraw;
    static int moneyLevel;
    static boolean leveledUp;
    static long levelBannerTimer;
    static int spawnMeter;
    static int raceEarnings;
    static int boostCharge;
    static int boostGainScale;
    static int alertTimer;
    static int alertTextId;
    static int alertDistance;
    static long resultScreenTimer;
    static int hudDirtyFlags;
    static int gaugeValue;
    static int gaugeLag;
    static int gaugeTrail;
    static int drawnGaugeLag;
    static int drawnGaugeTrail;
    static int shownRank;
    static int needleAngle;
    static int drawnNeedleAngle;
    static int speedBannerTimer;
    static boolean speedBannerPending;
    static int speedBannerRewardIndex;
    static Image speedBannerImage;
    static boolean bannerGrayscalePending;
    static SpriteSheet[] spriteTable;
    static int[] sharedPixelBuffer;
    static Image speedometerImage;
    static byte[][] bitmapBounds;
    static Image[][] carImages;
    static int[][] bitmapPixels;
    static int noticeTimer;
    static int noticeTextId;
    static Image noticeImage;
    static Graphics noticeGraphics;
    static int noticeBuildStep;
    static int floatTextHead;
    static int[] floatTextValues;
    static int[] floatTextTimers;
    static boolean[] floatTextFlags;
    static int comboScore;
    static int comboCountdown;
    static int comboHits;
    static int respawnDelay;
    static SpriteSheet[] fonts;
    static SpriteSheet hudSprite;
    static SpriteSheet headerSprite;
    static int objectiveCount;
    static int slowMotionRemaining;
    static boolean slowMotionActive;
    static short[] fontCharMap;
    static short[][] fontMetricSets;
    static byte[] modeHelpText;
    static byte[] loadingTipText;
    static SpriteSheet loadingScreenSprite;
    static int loadStep;
    // [カメラ・視点]
    static int popupY;
    static int cameraHeight;
    static int cameraDistance;
    static int popupTimer;
    static int cameraHeading;
    static int smoothedRoadPitch;
    static int cameraSegment;
    static int cameraOffset;
    static int cameraLateralX;
    static int cameraSideShift;
    static int smoothedPlayerHeight;
    static int backdropScrollBase;
    static int backdropClimbBase;
    static int cameraBlendTimer;
    static int horizonScreenY;
    static int[] levelImageParams;
    // Pixel buffers for building gradient row images.
    static int[] gradientMapPixels;
    // Resource and rendering helper objects.
    static Image[] gradientSourceImages;
    static Image farBackdropImage;
    static Image nearBackdropImage;
    static int farBackdropScrollX;
    static int farBackdropBaseY;
    static int farBackdropY;
    static int nearBackdropScrollX;
    static int nearBackdropBaseY;
    static int nearBackdropY;
    static int farParallaxDivisor;
    static int nearParallaxDivisor;
    static int cameraPitch;
    static int topFillColor;
    static int backdropGapColor;
    static int nearStripFadeColor;
    static int groundFogColor;
    static int sceneryFogColor;
    static int fogStartDepth;
    static Image[][] roadStripImages;
    static int groundColorEven;
    static int groundColorOdd;
    static int roadHalfWidth;
    static int careerRespect;
    static int leftRayColor;
    static int rightRayColor;
    static int bottomFillColor;
    static int eventReward;
    static byte laneCount;
    static short[] roadStripLaneWidths;
    static int forwardLaneMask;
    static int laneWidth;
    static int firstLaneCenter;
    static int forwardLaneCount;
    // Level data read by loadLevel.
    static int trackSegmentCount;
    static int[] segmentCurves;
    static int[] segmentPitches;
    static byte[] segmentLaneFlags;
    static int rivalCount;
    static int garageScroll;
    static boolean garageChanged;
    static int opponentHealthScale;
    static int shopScroll;
    static int shapeCount;
    static byte[] shapeRecordCounts;
    static short[][][] shapeRecords;
    static short[][] modelFaces;
    static int wallTypeCount;
    static int[] wallTypeWidths;
    static int[][] wallTypeColors;
    static byte[] wallTypeSides;
    static short[][] sceneryBodySprites;
    static short[][] sceneryInteriorSprites;
    static int[] sceneryHeights;
    static int[] objectSpeeds;
    static int sceneryPlacementCount;
    static byte[] sceneryPlacementTypes;
    static short[] sceneryPlacementOffsetsX;
    static short[] segmentObjectCodes;
    static byte[] segmentWallFlags;
    static int[] layerSegments;
    static int[] layerRoadX;
    static int[] layerRoadDepth;
    static int[] layerRoadY;
    static int[] layerStepX;
    static int[] layerStepDepth;
    static int[] layerStepY;
    static int[] layerScales;
    static int[] layerClipBottoms;
    static int[] layerClipLefts;
    static int[] layerClipWidths;
    static short[] layerDrawCounts;
    static Vehicle[][] layerDrawLists;
    static short[] layerBaseCounts;
    static Vehicle[][] layerBaseLists;
    static int roadTopY;
    static int[] roadScreenX;
    static int[] roadScreenY;
    static int[] roadScreenWidths;
    static int blockOffsetX;
    static int blockFrontShade;
    static int blockDarkSideShade;
    static int blockLightSideShade;
    static int blockTypeCount;
    static int[] blockColors;
    static short[] blockWidths;
    static short[] blockHeights;
    static int tunnelSideColorEven;
    static int tunnelTopColorEven;
    static int tunnelSideColorOdd;
    static int tunnelTopColorOdd;
    static int tunnelCapColor;
    static int tunnelCapSideWidth;
    static int tunnelCapRise;
    static int tunnelHeight;
    static int uprightWallColorEven;
    static int uprightWallColorOdd;
    static int[] cameraViewDistances;
    static int[] cameraViewHeights;
    static int[] cameraViewPitches;
    static int playerSpriteIndex;
    static Vehicle playerCar;
    static Vehicle bonusTruck;
    static boolean finished;
    static int finishPosition;
    static Vehicle blockerCar;
    static int targetDistance;
    static Vehicle bossCar;
    static Vehicle opponentCar;
    static Vehicle chaserCar;
    static Vehicle[] trafficCars;
    static int raceRank;
    static int timedScore;
    static int carsCrashed;
    static int carsAhead;
    static String infoLabel;
    static int infoLabelFrames;
    static long penaltySeconds;
    static int countdownStepTime;
    static int countdownPhase;
    static int startGaugeProgress;
    static int inputLockTimer;
    static boolean crashInProgress;
    static int crashCountdown;
    static int duelOpponentLead;
    static int targetLapCount;
    static boolean targetReached;
    static int[][] radialRays;
    static int radialRayShift;
    static int cheatKeyIndex;
    static boolean cheatModeEnabled;
    static int animationTick;
    static boolean carPanelRedrawPending;
    static boolean quitBlocked;
    static int[] maxUpgradeSums;
    static final byte[] numberText;
    static int numberTextStart;
    static int numberTextEnd;
    static boolean longCurveAhead;
    static final int[] REWARD_POINT_STEPS;
    static int previousSpawnMeter;
    static int blockerSpawnTimer;
    static int bossSpawnTimer;
    static final int[] FONT_CHAR_CODES;
    static boolean[] spriteSlotsToLoad;
    static int shakeDuration;
    static int shakeTimeLeft;
    static int shakeAmplitudeX;
    static int shakeAmplitudeY;
    static int shakeDirection;
    static int shakeStrength;
    static int viewOriginX;
    static int viewOriginY;
    static int[] speedLinePoints;
    static int[][] speedLinePointSets;
    static int animationTimer;
    static int[] newMarkerX;
    private static int partsCategory;
    public static boolean partsPanelRedrawPending;
    static int menuSlideOffset;
    // [名前入力]
    // ユーザー名の入力処理(キーパッド操作、カーソル位置等)に使用します。
    /**
     * Null entries are gaps in the keypad, and the touch width of each gap goes to the next key to
     * its left.
     */
    private static String[][] keyboardLetters;
    static int keyboardRow;
    static int keyboardColumn;
    public static String inputText;
    // [天候エフェクト]
    // コース上の位置ごとの強さ (値, 周回, 位置) の3つ組
    static int[] weatherKeys;
    static int weatherKeyCount;
    static int weatherValue;
    static final int[] SNOW_COLORS;
    static final int[] RAIN_COLORS;
    static int[] particleX;
    static int[] particleY;
    static byte[] particleColorIndex;
    static byte[] particleVelocityX;
    static byte[] particleVelocityY;
    static int weatherSegment;
    static int lastWeatherSegment;
    static int particleGroupRotation;
    static int weatherType;
    static int weatherLevel;
    static int rainDropCount;
    static int[] splashX;
    static int[] splashDepth;
    static short[] splashRow;
    static short[] splashFrame;
    static int splashCount;
    public static int optionMarkerY;
    static final int[] RESPECT_LEVELS;
    static final int[] STAR_THRESHOLDS;
    static final int[][] RANK_RESPECT_REWARDS;
    static final int[][] RANK_MONEY_REWARDS;
    static final int[][] DUEL_REWARDS;
    static final int[][] TARGET_MODE_REWARDS;
    static final int[][] CITY_RESPECT_LEVELS;
    static final int[] DUEL_REQUIRED_CARS;
    static byte[][] eventProgress;
    static byte[] carUnlocked;
    static byte[] itemStatus;
    static byte[][] upgradeTierStatus;
    static int[][] unlockNotices;
    static int unlockSection;
    static int unlockScroll;
    static int respectTotal;
    static int respectEarned;
    static int levelBarPoints;
    static int levelBarWidth;
    static boolean levelBarAnimating;
    static int reputationSpriteX;
    static int[][] resultRows;
    static boolean resultsComplete;
    static int resultRowsPending;
    public static int lastKeyCode;
    public static int pointerX;
    public static int pointerY;
    static int touchRingX;
    static int touchRingY;
    /** Diameter of the touch feedback ring. */
    static int touchRingDiameter;
    static int touchRingFadeColor;
    static int touchRingColor;
    static boolean pointerHeld;
    static boolean pointerUp;
    static int headerHeight;
    private static int baseMenuY;
    private static int menuY;
    public static boolean menuConfirmPending;
    public static boolean dialogConfirmPending;
    public static long pointerReleaseTime;
    public static boolean nameInputResetPending;
    static int choiceTopY;

    static {
        int[] timeSteps = {8000, 4000, 2000};
        // The array just above this one is 1000000 at index 30.
        GAME_MODE_TABLE = new int[][]{{227, 5, 292}, {228, 3, 293}, {231, 0, 294}, {229, 2, 295}, {230, 19, 296}, {232, 6, 297}};
        LEVEL_TABLE = new int[][]{{0, 214, 25, 208, 1}, {3, 217, 25, 208, 1}, {1, 215, 25, 209, 4}, {2, 216, 25, 210, 0},
                {4, 218, 25, 211, 3}, {5, 219, 25, 212, 2}};
        LEVEL_COUNT = LEVEL_TABLE.length;
        // Each row's first column equals its row position, 0 to 9. CAR_COUNT and carUnlocked are
        // sized from this table, so adding a row grows both.
        CAR_TABLE = new int[][]{{0, 0, 35, 197, 8, 39, 2, 0}, {1, 0, 36, 200, 4, 36, 2, 0}, {2, 0, 37, 205, 1, 33, 1, 65000},
                {3, 0, 38, 202, 5, 37, 1, 105000}, {4, 0, 39, 201, 2, -1, 0, 10000}, {5, 0, 40, 204, 6, 32, 0, 350000},
                {6, 0, 41, 199, 7, 38, 0, 135000}, {7, 0, 42, 203, 0, 35, 0, 240000}, {8, 0, 43, 206, 3, 34, 0, 600000},
                {9, 0, 44, 198, 2, -1, 0, 25000}};
        CAR_COUNT = CAR_TABLE.length;
        RACE_RESULT_ROWS = new int[][]{{318, -1, 0}, {319, 2, 1}, {320, 4, 3}, {321, 6, 5}, {322, 8, 7}, {323, 10, 9}, {324, 12, 11},
                {325, 15, 14}, {326, -1, 13}};
        CHEAT_KEY_SEQUENCE = new int[]{3, 2, 7, 9};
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
        savedGraphics = null;
        medalThresholds = new int[3];
        radialRays = new int[5][2];
        radialRayShift = 0;
        quitBlocked = false;
        // Fixed capacity of 30 bytes for the name being entered.
        numberText = new byte[30];
        numberTextStart = 0;
        numberTextEnd = 0;
        longCurveAhead = false;
        REWARD_POINT_STEPS = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        FONT_CHAR_CODES = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        spriteSlotsToLoad = null;
        viewOriginX = 0;
        viewOriginY = 0;
        speedLinePoints = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        speedLinePointSets = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        // Sized from LevelTables.menuTextIds so there is one slot per record entry.
        newMarkerX = new int[LevelTables.menuTextIds.length];
        partsCategory = 0;
        partsPanelRedrawPending = false;
        // The grid is 6 rows of 9 cells. A null entry is a cell with no key, and the last row is
        // entirely null.
        keyboardLetters = new String[][]{{"A", "B", "C", "D", "E", "F", "G", "H", "I"},
                {"J", "K", "L", "M", "N", "O", "P", "Q", "R"}, {"S", "T", "U", "V", "W", "X", "Y", "Z", "0"},
                {"1", "2", "3", "4", "5", "6", "7", "8", "9"}, {"_", ".", null, null, null, null, null, null, null},
                {null, null, null, null, null, null, null, null, null}};
        SNOW_COLORS = new int[]{16777215, 13434879, 10092543};
        RAIN_COLORS = new int[]{13619151, 9408399, 12566463};
        // The particle arrays are parallel and must all share this length of 150; the spark arrays
        // below likewise share 15.
        particleX = new int[150];
        particleY = new int[150];
        particleColorIndex = new byte[150];
        particleVelocityX = new byte[150];
        particleVelocityY = new byte[150];
        weatherType = 1;
        splashX = new int[15];
        splashDepth = new int[15];
        splashRow = new short[15];
        splashFrame = new short[15];
        optionMarkerY = 0;
        // Thirty ascending respect values. The six rows of CITY_RESPECT_LEVELS use each of these
        // values exactly once, 6 × 5 = 30, so the two tables must be edited together.
        RESPECT_LEVELS = new int[]{0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620,
                700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000};
        STAR_THRESHOLDS = new int[]{5, 10, 16, 22, 30};
        // Six rows, matching DUEL_REQUIRED_CARS, DUEL_REWARDS, TARGET_MODE_REWARDS and the
        // first dimension of eventProgress. Within each row the three values decrease.
        RANK_RESPECT_REWARDS = new int[][]{{30, 20, 10}, {80, 60, 40}, {40, 30, 20}, {60, 40, 20}, {50, 30, 20}, {100, 80, 60}};
        RANK_MONEY_REWARDS = new int[][]{{45000, 30000, 15000}, {120000, 90000, 60000}, {60000, 45000, 30000}, {90000, 60000, 30000},
                {50000, 30000, 20000}, {200000, 150000, 90000}};
        DUEL_REWARDS = new int[][]{{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000}};
        TARGET_MODE_REWARDS = new int[][]{{20, 30000}, {20, 30000}, {30, 45000}, {0, 0}, {30, 45000}, {40, 60000}};
        CITY_RESPECT_LEVELS = new int[][]{{0, 10, 30, 100, 240}, {220, 360, 530, 800, 1000}, {50, 60, 190, 330, 440},
                {420, 560, 730, 1200, 1600}, {125, 140, 300, 500, 620}, {700, 900, 1400, 1800, 2000}};
        DUEL_REQUIRED_CARS = new int[]{3, 6, 4, 7, 5, 8};
        eventProgress = new byte[6][5];
        carUnlocked = new byte[CAR_COUNT];
        itemStatus = new byte[LevelTables.rewardItemCount];
        upgradeTierStatus = new byte[9][4];
        // -256 matches no case in keyIndex, so it differs from every real key code recorded by
        // keyPressed.
        lastKeyCode = -256;
        pointerX = 0;
        pointerY = 0;
        touchRingDiameter = 5;
        touchRingFadeColor = 16378801;
        touchRingColor = 16764416;
        pointerHeld = false;
        pointerUp = false;
        headerHeight = 92;
        baseMenuY = 55;
        menuY = baseMenuY;
        menuConfirmPending = false;
        dialogConfirmPending = false;
        pointerReleaseTime = 0L;
        nameInputResetPending = false;
    }

    GameView() {
        // With false, GameCanvas does not suppress key events, so keyPressed and keyReleased below
        // are called.
        super(false);
        // Twenty slots, one for each index keyIndex can return (0 to 19).
        keyFrameStates = new byte[20];
        keyRawStates = new byte[20];
        setScreen(1);
        // These fields are assigned after changeState(1), so they hold these values whatever that
        // call sets.
        previousState = -1;
        delayedState = -1;
        stateBeforePause = -1;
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
        dialogChoice = 2;
        clearKeyStates();
        try {
            if (!Strings.isPlaying(0)) {
                return;
            }
            if (Strings.channelSoundIds[0] >= 7) {
                Strings.stopSound(0);
                return;
            }
            Strings.pauseSound(0);
        } catch (Exception e) {}
    }

    private static void resumeGame() {
        redrawAll = true;
        resumedFlag = true;
        clearKeyStates();
        // Resetting the frame clock means the first frame after resume does not count the paused
        // interval in frameDelta.
        lastFrameTime = System.currentTimeMillis();
        frameStartTime = lastFrameTime;
        try {
            // Below state 43 channel 0 is resumed; from 47 up it is stopped if still playing.
            // States 43 to 46 leave the sound as it is.
            if (state < 43) {
                Strings.resumeSound(0);
            } else if (state >= 47 && Strings.isPlaying(0)) {
                Strings.stopSound(0);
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
            currentGraphics.drawString(String.valueOf(e.getMessage()), 0, 80, 0);
        }
        GloftASP4.instance.destroyApp(true);
    }

    // The host's flushGraphics shows the off-screen buffer through paint, so paint draws it.
    public final void paint(Graphics graphics) {
        super.paint(graphics);
    }

    private void renderFrame(Graphics graphics) {
        // Any width other than 240 shows the portrait message instead of a frame; game time does
        // not advance meanwhile.
        if (getWidth() != 240) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            // Anchor 17 is TOP | HCENTER, so the text is centred on x.
            graphics.drawString("PLAY ASPHALT 4 ", getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("SUPPORTED ONLY IN PORTRAIT MODE!!", getWidth() >> 1, (getHeight() >> 1) + 30, Graphics.TOP | Graphics.HCENTER);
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
        elapsedTime += frameDelta;
        frameCount++;
        try {
            currentGraphics = backBufferGraphics;
            runStateMachine();
            // Anchor 20 is TOP | LEFT.
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            currentGraphics.setColor(16711680);
            String firstLine = e.toString().substring(0, 15);
            String secondLine = e.toString().substring(16, e.toString().length() - 1);
            currentGraphics.drawString(firstLine, 0, 40, 0);
            currentGraphics.drawString(secondLine, 0, 60, 0);
            currentGraphics.drawString(String.valueOf(e.getMessage()), 0, 80, 0);
        }
        System.currentTimeMillis();
        // Collects garbage once free heap drops below 50000 bytes.
        if (Runtime.getRuntime().freeMemory() < 50000L) {
            System.gc();
        }
        // Key states are updated after updateFrame, so the frame's logic sees the input as it was
        // when the frame started.
        updateKeyState();
        handlePointerInput();
        try {
            Thread.sleep(30L);
        } catch (Exception e) {}
        // Like resumedThisFrame, a pending request is latched for the next frame only and then
        // cleared.
        stateChangedThisFrame = stateChangePending;
        stateChangePending = false;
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

    /**
     * Copies each key counter into keyFrameStates for this frame, then advances it. A held key counts
     * up, and a negative value lasts one frame before the slot returns to 0.
     */
    private static void updateKeyState() {
        for (int i = 0; i < 20; i++) {
            keyFrameStates[i] = keyRawStates[i];

            if (keyRawStates[i] == 0) {
                continue;
            }

            if (keyRawStates[i] < 0) {
                keyRawStates[i] = 0;
            } else if (keyRawStates[i] < 126) {
                keyRawStates[i]++;
                // Slots 18 and 19 turn negative right after their first step. They show positive
                // for one frame, negative for the next, then 0, even while still set. Example: 1
                // becomes -2, then 0.
                if (i >= 18) {
                    keyRawStates[i] = (byte) (keyRawStates[i] * -1);
                }
            }
        }
    }

    private static void clearKeyStates() {
        for (int i = 0; i < 20; i++) {
            keyFrameStates[i] = 0;
            keyRawStates[i] = 0;
        }
    }

    /**
     * Only negative snapshots count, and slot 0 is never checked.
     */
    private static boolean anyKeyReleased() {
        for (int i = 1; i < 20; i++) {
            if (keyFrameStates[i] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The screen being left is kept in previousState, so revertScreen returns to it. Two reverts in a
     * row swap back and forth between the same two screens.
     */
    private static void setScreen(int screen) {
        previousState = state;
        state = screen;
        subState = 0;
        redrawAll = true;
        stateChangePending = true;
    }

    /**
     * The value in nextScreen is kept and only shown later, by showPendingScreen.
     */
    static void setScreenThen(int screen, int nextScreen) {
        setScreen(screen);
        delayedState = nextScreen;
    }

    private static void showPendingScreen() {
        setScreen(delayedState);
    }

    private static void revertScreen() {
        setScreen(previousState);
    }

    private static void initGame() throws Exception {
        Vehicle.sharedTable = null;

        slowMotionRemaining = 0;
        slowMotionActive = false;
        raceWon = false;
        raceFinished = true;
        spriteTable = new SpriteSheet[51];
        fonts = new SpriteSheet[4];

        // 15000 px
        sharedPixelBuffer = new int[15000];
        // Sprite code and the scaled and composed bitmap paths all use this one array as scratch
        // space. Any output written through it must fit in 15000 ints.
        SpriteSheet.pixelBuffer = sharedPixelBuffer;

        raceSetup = new byte[6];
        carUpgradeTiers = new byte[CAR_COUNT][9];
        raceStats = new int[22];

        initMenuArrays();

        installedStatBonuses = new int[5];
        Strings.initSounds(9, 50);
        languageIndex = -1;
        confirmSoundEnabled = false;
        musicEnabled = false;

        eventMedals = new byte[6][5];
        eventBestResults = new int[6][5];

        // This must run after raceSetup and carUpgradeTiers are allocated, because resetCareerData
        // writes into both.
        resetCareerData();
        showPromotionBadge = true;
    }
    
    private static void resetCareerData() {
        playerMoney = 0;
        respectTotal = 0;
        levelBarWidth = 0;
        moneySpent = 0;
        completionPercent = 0;
        updateLevel();
        raceSetup[4] = -1;
        raceSetup[1] = 0;
        raceSetup[2] = 0;
        raceSetup[0] = 1;
        raceSetup[3] = 0;
        raceSetup[5] = 0;

        for (int i = 0; i < CAR_COUNT; i++) {
            for (int j = 0; j < 9; j++) {
                carUpgradeTiers[i][j] = 0;
            }
        }

        moneyLevel = 0;
        metricUnits = true;
        cheatKeyIndex = 0;
        cheatModeEnabled = false;
        inputText = null;
    }

   
    static void showNotice(int textId) {
        noticeTimer = 0;
        noticeBuildStep = 2;
        noticeTextId = textId;
    }

    /**
     * Each call does one step, counting noticeBuildStep down 2, 1, 0. Below 0 the call does nothing
     * until showNotice sets it again.
     */
    private static void buildNoticeStep() {
        if (noticeBuildStep < 0) {
            return;
        }
        switch (noticeBuildStep) {
            case 2:
                noticeGraphics.setColor(2244064);
                noticeGraphics.fillRect(0, 0, 191, 26);
                noticeGraphics.setColor(16777215);
                noticeGraphics.drawRect(0, 0, 190, 25);
                break;
            case 1:
                fonts[3].currentPalette = 0;
                // The text is anchored at (95, 13), about the middle of the 191 x 26 box drawn in
                // step 2.
                fonts[3].drawText(noticeGraphics, Strings.getText(noticeTextId), 95, 13, 3);
                break;
            case 0:
                noticeTimer = 16384;
                break;
        }
        noticeBuildStep--;
    }

    private static void drawNotice(int x, int y) {
        currentGraphics.drawImage(noticeImage, x, y, 0);
    }

    private static void loadTuningData(int id) throws Exception {
        Strings.seek(id);

        // Index 0 is never read, so it stays 0, and computeStats always gives dest[0] = 0.
        upgradeStatPercents = new byte[5];
        for (int i = 1; i < 5; i++) {
            upgradeStatPercents[i] = (byte) Strings.readByte();
        }

        upgradeNameIds = new int[9];
        upgradeIconIds = new int[9];
        upgradeTierCounts = new byte[9];
        upgradeTierNameIds = new int[9][];
        upgradeTierExtraBytes = new byte[9][];
        upgradeTierValues = new byte[9][][];

        for (int i = 0; i < 9; i++) {
            upgradeNameIds[i] = Strings.readShort();
            upgradeIconIds[i] = Strings.readByte();

            upgradeTierCounts[i] = (byte) Strings.readByte();

            // Every category needs at least one tier, because tier 0's name id is stored at index 0
            // without a check.
            int tiersCount = upgradeTierCounts[i];

            upgradeTierNameIds[i] = new int[tiersCount];

            upgradeTierValues[i] = new byte[tiersCount][5];
            upgradeTierExtraBytes[i] = new byte[tiersCount];

            // tier 0
            upgradeTierNameIds[i][0] = Strings.readShort();

            // tier >=1
            for (int j = 1; j < tiersCount; j++) {
                int nameIdAndSigns = Strings.readShort();
                // The low 12 bits hold the tier's name text id, and the top bits are a sign mask for
                // stats 1 to 4. Example: 0x3064 gives text id 100 and sign mask 3, so stats 1 and 2
                // are negative.
                upgradeTierNameIds[i][j] = nameIdAndSigns & 0xFFF;
                upgradeTierExtraBytes[i][j] = (byte) Strings.readByte();

                // frame[0] byte
                upgradeTierValues[i][j][0] = (byte) Strings.readByte();

                // upper bits of the first value hold the sign of each stat
                int signs = nameIdAndSigns >> 12;
                int magnitudeNibbles = Strings.readShort();

                for (int k = 1; k < 5; k++) {
                    // Four 4-bit magnitudes, one per stat, lowest nibble first. Example: 0x4321
                    // with sign mask 3 gives -1, -2, 3, 4.
                    upgradeTierValues[i][j][k] = (byte) ((magnitudeNibbles >> (4 * (k - 1))) & 0xF);
                    if (((signs >> (k - 1)) & 1) != 0) {
                        upgradeTierValues[i][j][k] = (byte) (-upgradeTierValues[i][j][k]);
                    }
                }
            }
        }

        maxUpgradeSums = new int[5];
        computeMaxStats();
    }

    /**
     * For each stat, this adds up the best tier value across all categories. Tier 0 is left all
     * zeros, so each category adds at least 0. maxUpgradeSums must be freshly zeroed, or the sums pile
     * up.
     */
    private static void computeMaxStats() {
        for (int k = 1; k < 5; k++) {
            for (int i = 0; i < 9; i++) {
                byte maxVal = upgradeTierValues[i][0][k];
                for (int j = 1; j < upgradeTierCounts[i]; j++) {
                    if (maxVal < upgradeTierValues[i][j][k]) {
                        maxVal = upgradeTierValues[i][j][k];
                    }
                }
                maxUpgradeSums[k] += maxVal;
            }
        }
    }

    /**
     * tiers[i] must be below the tier count of category i. The result is in 12-bit fixed point,
     * scaled by a percentage.
     */
    private static void computeStats(int[] dest, byte[] tiers) {
        for (int k = 0; k < 5; k++) {
            dest[k] = 0;
        }

        for (int i = 0; i < 9; i++) {
            for (int k = 0; k < 5; k++) {
                dest[k] += upgradeTierValues[i][tiers[i]][k];
            }
        }

        for (int k = 0; k < 5; k++) {
            // This parses as ((sum * pct) << 12) / 100. Example: sum 5, pct 20 gives 409600 / 100
            // = 4096, which is 1.0.
            dest[k] = (dest[k] * upgradeStatPercents[k] << 12) / 100;
        }
    }

    /**
     * Applies a 12-bit fixed-point change to the base. Stat 3 counts the opposite way. Example:
     * base 200, scale 1024 gives 250, or 150 when k is 3.
     */
    private static int scaleStat(int base, int k, int[] stats) {
        int scale = stats[k];
        if (k == 3) {
            scale = -scale;
        }
        return base + ((base * scale) >> 12);
    }

    private static void resetPartPreview(int row) {
        for (int i = 0; i < 9; i++) {
            previewUpgradeTiers[i] = carUpgradeTiers[row][i];
        }
    }

    private static void applyStatsToVehicle(Vehicle vehicle, int[] stats) {
        for (int i = 0; i < 4; i++) {
            vehicle.topSpeeds[i] = scaleStat(vehicle.topSpeeds[i], 1, stats);
        }
        vehicle.accelerationTime = scaleStat(vehicle.accelerationTime, 3, stats);
    }

  
    /**
     * Combines every part of one frame into a tight w x h ARGB array. Parts drawn later cover
     * earlier ones, except where they are transparent.
     */
    private static void composeFrameBitmap(int index, int spriteId, int frame) {
        SpriteSheet sheet = spriteTable[spriteId];

        int[] srcRect = new int[4];
        sheet.computeBounds(srcRect, frame, 0, 0, 0);

        int left = srcRect[0];
        int top = srcRect[1];
        int w = srcRect[2] - srcRect[0];
        int h = srcRect[3] - srcRect[1];

        // Memory is collected before the w * h allocation, which can be large.
        System.gc();

        int[] dest = new int[w * h];

        byte partsCount = sheet.partCounts[frame];
        // Each part takes four bytes: module index, x, y and flip flags. That is why the offset is
        // shifted left by 2.
        int partPos = sheet.partOffsets[frame] << 2;

        for (int i = 0; i < partsCount; i++) {
            byte partIndex = sheet.partData[partPos++];
            int dx = sheet.partData[partPos++] - left;
            int dy = sheet.partData[partPos++] - top;
            byte attr = sheet.partData[partPos++];

            byte tileW = sheet.frameWidth[partIndex];
            byte tileH = sheet.frameHeight[partIndex];

            int flipX = ((attr & 1) != 0) ? 1 : 0;
            int flipY = ((attr & 2) != 0) ? 1 : 0;

            if (sheet.pixelData != null) {
                sheet.decodePixels(partIndex, 0);
            } else if (sheet.cachedImages != null && sheet.cachedImages[sheet.currentPalette] != null
                    && sheet.cachedImages[sheet.currentPalette][partIndex] != null) {
                copyImagePixels(sheet.cachedImages[sheet.currentPalette][partIndex], sharedPixelBuffer, 0, tileW, 0, 0, tileW, tileH);
            }

            int srcPos = 0;
            int y1, y2, step;

            if (flipY != 0) {
                y1 = tileH - 1;
                y2 = -1;
                step = -1;
            } else {
                y1 = 0;
                y2 = tileH;
                step = 1;
            }

            for (int row = y1; row != y2; row += step) {
                int idx = (dy + row) * w + dx;

                if (flipX == 0) {
                    int rem = tileW;
                    while (rem-- > 0) {
                        // Pixels with zero alpha are skipped, so they leave what is already in
                        // dest.
                        if ((sharedPixelBuffer[srcPos] & 0xFF000000) != 0) {
                            dest[idx] = sharedPixelBuffer[srcPos];
                        }
                        srcPos++;
                        idx++;
                    }
                } else {
                    // For a mirrored row, srcPos jumps to the row's last pixel and reads backwards.
                    // The srcPos++ below then lands on the next row's start. Example: tileW 4 reads
                    // 3, 2, 1, 0, then srcPos is 4.
                    srcPos += tileW - 1;
                    for (int col = 0; col < tileW; col++) {
                        if ((sharedPixelBuffer[srcPos - col] & 0xFF000000) != 0) {
                            dest[idx] = sharedPixelBuffer[srcPos - col];
                        }
                        idx++;
                    }
                    srcPos++;
                }
            }
        }

        bitmapPixels[index] = dest;
        // These are stored as signed bytes and read back as bytes by drawScaledBitmap. Each value
        // must lie within -128..127 to read back unchanged.
        bitmapBounds[index] = new byte[4];
        bitmapBounds[index][0] = (byte) w;
        bitmapBounds[index][1] = (byte) h;
        bitmapBounds[index][2] = (byte) left;
        bitmapBounds[index][3] = (byte) top;
    }

    static void drawScaledBitmap(int index, int scale, int dx, int dy, int flags) {
        int[] pixels = bitmapPixels[index];
        // The scale is 12-bit fixed point, where 4096 is 1x. It is capped at 2x.
        if (scale > 8192) {
            scale = 8192;
        }

        byte srcW = bitmapBounds[index][0];
        byte srcH = bitmapBounds[index][1];
        byte offX = bitmapBounds[index][2];
        byte offY = bitmapBounds[index][3];

        int dstW = (srcW * scale) >> 12;
        int dstH = (srcH * scale) >> 12;
        int scaledOffX = (offX * scale) >> 12;
        int scaledOffY = (offY * scale) >> 12;

        int sx0, sy0, sdx, sdy;

        if ((flags & 1) == 0) {
            sx0 = 0;
            sdx = 1;
        } else {
            sx0 = dstW - 1;
            sdx = -1;
        }

        if ((flags & 2) == 0) {
            sy0 = 0;
            sdy = 1;
        } else {
            sy0 = dstH - 1;
            sdy = -1;
        }

        for (int i = 0, sy = sy0; i < dstH; i++, sy += sdy) {
            for (int j = 0, sx = sx0; j < dstW; j++, sx += sdx) {
                // Nearest-neighbour sampling around the centre, clamped to the source edges.
                // Example: srcW 40 at 8192 gives dstW 80. Column 0 maps to source 0, and column 79
                // maps to 19 + 20 = 39.
                int srcX = (((j - (dstW >> 1)) << 12) / scale) + (srcW >> 1);
                int srcY = (((i - (dstH >> 1)) << 12) / scale) + (srcH >> 1);

                if (srcX < 0) {
                    srcX = 0;
                }
                if (srcX >= srcW) {
                    srcX = srcW - 1;
                }
                if (srcY < 0) {
                    srcY = 0;
                }
                if (srcY >= srcH) {
                    srcY = srcH - 1;
                }

                // Mirroring happens here, by writing the output in reverse order. The source
                // sampling stays the same.
                sharedPixelBuffer[sx + sy * dstW] = pixels[srcX + srcY * srcW];
            }
        }

        int drawX = dx + scaledOffX;
        int drawY = dy + scaledOffY;

        try {
            currentGraphics.drawRGB(sharedPixelBuffer, 0, dstW, drawX, drawY, dstW, dstH, true);
        } catch (Exception e) {
        }
    }

    /**
     * Only pixels that are not fully transparent get the new alpha. Setting alpha 0 therefore
     * cannot be undone by a later call.
     */
    private static void setAlpha(int index, int alpha) {
        int[] pixels = bitmapPixels[index];
        int len = pixels.length;
        int a = alpha & 255;
        for (int i = len - 1; i >= 0; i--) {
            if ((pixels[i] & 0xFF000000) != 0) {
                pixels[i] = (pixels[i] & 0xFFFFFF) | (a << 24);
            }
        }
    }

    private static void fillClippedRect(int x, int y, int width, int height) {
        int clipX = currentGraphics.getClipX();
        int clipRight = clipX + currentGraphics.getClipWidth();

        int clipY = currentGraphics.getClipY();
        int clipBottom = clipY + currentGraphics.getClipHeight();

        // Returns with no drawing when the rectangle lies fully outside the clip. Otherwise each
        // edge is trimmed to the clip.
        if (x >= clipRight || x + width < clipX || y >= clipBottom || y + height < clipY) {
            return;
        }

        if (x < clipX) {
            int diff = clipX - x;
            x += diff;
            width -= diff;
        }

        if (x + width >= clipRight) {
            width -= (x + width) - clipRight;
        }

        if (y < clipY) {
            int diff = clipY - y;
            y += diff;
            height -= diff;
        }

        if (y + height >= clipBottom) {
            height -= (y + height) - clipBottom;
        }

        currentGraphics.fillRect(x, y, width, height);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        currentGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Builds the text right-aligned at the end of numberText, writing backwards. The label goes
     * last, then a space, then the digits. The result is the slice from numberTextStart up to
     * numberTextEnd.
     */
    private static void formatNumber(int num, int textID, int dotpos) {
        int digitCount = 0;
        boolean neg = false;
        if (num < 0) {
            num = -num;
            neg = true;
        }

        int pos = numberText.length - 1;

        if (textID >= 0) {
            byte[] label = Strings.getTextBytes(textID);
            int labelLen = label.length;
            pos -= labelLen;

            System.arraycopy(label, 0, numberText, pos + 1, labelLen);
            numberText[pos--] = ' ';
        }

        do {
            digitCount++;
            // Example: -12345 with dotpos 2 and no label gives "-123.45".
            numberText[pos--] = (byte) ((num % 10) + '0');
            num /= 10;

            if (dotpos == digitCount) {
                numberText[pos--] = '.';
            }

            if (num > 0) {
                int id = textID;
                // Only these two text ids get a space between each group of three digits.
                if (id == 328 || id == 108) {
                    if (digitCount % 3 == 0) {
                        numberText[pos--] = ' ';
                    }
                }
            }
        } while (pos >= 0 && num > 0);

        if (neg && pos >= 0) {
            numberText[pos--] = '-';
        }

        numberTextStart = pos + 1;
        numberTextEnd = numberText.length;
    }

    private static int drawNumberWidth(int num, int textID, int dotpos, int fontId, int x, int y, int anchor) {
        formatNumber(num, textID, dotpos);
        // The sprite draws only the formatted slice. The range is reset to -1 afterwards so later
        // text is not cut.
        SpriteSheet.lineStart = numberTextStart;
        SpriteSheet.lineEnd = numberTextEnd;
        drawUtf8Text(numberText, fontId, x, y, anchor);
        SpriteSheet.lineStart = -1;
        SpriteSheet.lineEnd = -1;
        return SpriteSheet.textWidth;
    }
   

    /**
     * Returns where the line should break: the last space before the width is reached, or the end
     * of the text or a newline. A first word that is too long breaks right after itself rather
     * than giving an empty line.
     */
    private static int wrapTextIndex(String text, int fontId, int start, int maxWidth) {
        int i = start;
        int length = text.length();
        boolean inWord = true;
        int lineWidth = 0;

        int j = i;
        int k = i;
        while (lineWidth < maxWidth) {
            if (i == length || text.charAt(i) == '\n') {
                if (inWord) {
                    fonts[fontId].layoutText(text, j, i);
                    lineWidth += SpriteSheet.textWidth;
                }

                if (lineWidth < maxWidth || k == start) {
                    k = i;
                }
                return k;
            }

            if (inWord) {
                if (text.charAt(i) == ' ') {
                    fonts[fontId].layoutText(text, j, i);
                    lineWidth += SpriteSheet.textWidth;
                    if (lineWidth >= maxWidth) {
                        if (k == start) {
                            k = i;
                        }
                        return k;
                    }

                    k = i;
                    inWord = false;
                } else {
                    i++;
                }
            } else if (text.charAt(i) == ' ') {
                // Spaces between words are measured as the width of the glyph at index 3.
                lineWidth += fonts[fontId].fontMetrics[3];
                i++;
            } else {
                j = i;
                inWord = true;
            }
        }

        return k;
    }

    private static byte[] wrapUtf8(byte[] textBytes, int fontId, int maxWidth) {
        try {
            String text = new String(textBytes, "UTF-8");
            text = wrapText(text, fontId, maxWidth);
            return text.getBytes("UTF-8");
        } catch (Exception e) {
        }
        // Returns null if UTF-8 conversion fails.
        return null;
    }

  
    private static String wrapText(String text, int fontId, int maxWidth) {
        int len = text.length();
        String wrapped = new String(text);
        for (int i = 0; i < len;) {
            int breakIndex = wrapTextIndex(text, fontId, i, maxWidth);
            // When no progress is made and the character is not a newline, the rest of the text is
            // left as is. This avoids an endless loop.
            if (breakIndex == i && text.charAt(breakIndex) != '\n') {
                breakIndex = len;
            }
            if (breakIndex < len) {
                // One character is replaced by '\n', so the length stays the same and indexes into
                // text still match wrapped.
                wrapped = new StringBuffer().append(wrapped.substring(0, breakIndex)).append('\n').append(wrapped.substring(breakIndex + 1)).toString();
            }
            i = breakIndex + 1;
        }
        return wrapped;
    }

    private static void drawTextById(int id, int fontId, int x, int y, int anchor) {
        fonts[fontId].drawTextEx(currentGraphics, Strings.getText(id), x, y, anchor, false);
    }

    private static void drawTextByIdEx(int id, int fontId, int x, int y, int anchor, boolean outlined) {
        fonts[fontId].drawTextEx(currentGraphics, Strings.getText(id), x, y, anchor, outlined);
    }

    private static void drawText(String text, int fontId, int x, int y, int anchor) {
        fonts[fontId].drawTextEx(currentGraphics, text, x, y, anchor, false);
    }

    private static void drawTextEx(String text, int fontId, int x, int y, int anchor, boolean outlined) {
        fonts[fontId].drawTextEx(currentGraphics, text, x, y, anchor, outlined);
    }

    private static void drawUtf8Text(byte[] textBytes, int fontId, int x, int y, int anchor) {
        try {
            fonts[fontId].drawTextEx(currentGraphics, new String(textBytes, "UTF-8"), x, y, anchor, false);
        } catch (Exception e) {
        }
    }

    private static void drawUtf8TextEx(byte[] textBytes, int fontId, int x, int y, int anchor, boolean outlined) {
        try {
            fonts[fontId].drawTextEx(currentGraphics, new String(textBytes, "UTF-8"), x, y, anchor, outlined);
        } catch (Exception e) {
        }
    }

    private static int drawMultilineUtf8Text(byte[] textBytes, int fontId, int x, int y, int anchor) {
        try {
            return fonts[fontId].drawTextBlock(currentGraphics, new String(textBytes, "UTF-8"), x, y, anchor);
        } catch (Exception e) {
        }
        return 0;
    }

    private static int drawMultilineText(String text, int fontId, int x, int y, int anchor) {
        return fonts[fontId].drawTextBlock(currentGraphics, text, x, y, anchor);
    }

    private static boolean saveRecord() throws Exception {
        RecordStore recordStore = null;
        byte[] data = new byte[LayoutOffsets.recordLength];

        recordStore = RecordStore.openRecordStore("Asphalt4", true);

        // Layout: bytes 0-5 hold settings, 6-35 hold badges (6 x 5), and 36-155 hold best scores
        // (30 big-endian ints). Car colour slots start at 156, nine bytes per stage.
        data[0] = 1;
        data[1] = (byte) languageIndex;
        data[2] = (byte) (metricUnits ? 1 : 0);
        data[4] = (byte) cameraX;
        data[3] = (byte) (musicEnabled ? 1 : 0);
        data[5] = (byte) (showPromotionBadge ? 1 : 0);

        for (int i = 0; i < eventMedals.length; i++) {
            System.arraycopy(eventMedals[i], 0, data, 6 + i * 5, 5);
        }

        for (int i = 0; i < eventBestResults.length; i++) {
            for (int k = 0; k < eventBestResults[i].length; k++) {
                // Each score is stored big-endian, four bytes at 36 + (row * rowLength + column) *
                // 4.
                data[36 + ((i * eventBestResults[i].length) + k) * 4] = (byte) (eventBestResults[i][k] >>> 24);
                data[36 + ((i * eventBestResults[i].length) + k) * 4 + 1] = (byte) (eventBestResults[i][k] >>> 16);
                data[36 + ((i * eventBestResults[i].length) + k) * 4 + 2] = (byte) (eventBestResults[i][k] >>> 8);
                data[36 + ((i * eventBestResults[i].length) + k) * 4 + 3] = (byte) (eventBestResults[i][k] & 255);
            }
        }

        for (int i = 0; i < CAR_COUNT; i++) {
            System.arraycopy(carUpgradeTiers[i], 0, data, 156 + i * 9, 9);
        }

        System.arraycopy(itemStatus, 0, data, LayoutOffsets.itemStatusStart, LayoutOffsets.itemStatusLength);

        for (int i = 0; i < 9; i++) {
            System.arraycopy(upgradeTierStatus[i], 0, data, LayoutOffsets.upgradeStatusStart + i * 4, 4);
        }

        for (int i = 0; i < eventProgress.length; i++) {
            System.arraycopy(eventProgress[i], 0, data, LayoutOffsets.eventProgressStart + i * eventProgress[i].length, eventProgress[i].length);
        }

        System.arraycopy(carUnlocked, 0, data, LayoutOffsets.carUnlockedStart, LayoutOffsets.carUnlockedLength);

        data[LayoutOffsets.respectTotalStart] = (byte) (respectTotal >>> 24);
        data[LayoutOffsets.respectTotalStart + 1] = (byte) (respectTotal >>> 16);
        data[LayoutOffsets.respectTotalStart + 2] = (byte) (respectTotal >>> 8);
        data[LayoutOffsets.respectTotalStart + 3] = (byte) (respectTotal & 255);

        data[LayoutOffsets.playerMoneyStart] = (byte) (playerMoney >>> 24);
        data[LayoutOffsets.playerMoneyStart + 1] = (byte) (playerMoney >>> 16);
        data[LayoutOffsets.playerMoneyStart + 2] = (byte) (playerMoney >>> 8);
        data[LayoutOffsets.playerMoneyStart + 3] = (byte) (playerMoney & 255);

        data[LayoutOffsets.moneySpentStart] = (byte) (moneySpent >>> 24);
        data[LayoutOffsets.moneySpentStart + 1] = (byte) (moneySpent >>> 16);
        data[LayoutOffsets.moneySpentStart + 2] = (byte) (moneySpent >>> 8);
        data[LayoutOffsets.moneySpentStart + 3] = (byte) (moneySpent & 255);

        data[LayoutOffsets.completionPercentStart] = (byte) (completionPercent >>> 24);
        data[LayoutOffsets.completionPercentStart + 1] = (byte) (completionPercent >>> 16);
        data[LayoutOffsets.completionPercentStart + 2] = (byte) (completionPercent >>> 8);
        data[LayoutOffsets.completionPercentStart + 3] = (byte) (completionPercent & 255);

        if (inputText != null && inputText.length() > 0) {
            // A length byte comes first, then the name bytes.
            data[LayoutOffsets.playerNameStart] = (byte) inputText.length();
            System.arraycopy(inputText.getBytes(), 0, data, LayoutOffsets.playerNameStart + 1, inputText.length());
        }

        System.arraycopy(raceSetup, 0, data, LayoutOffsets.raceSetupStart, 6);

        // The save always lives in record 1. The method returns true when an existing record is
        // overwritten, and false on the first save, which adds the record instead.
        if (recordStore.getNumRecords() > 0) {
            recordStore.setRecord(1, data, 0, data.length);
            return true;
        } else {
            onFirstSave();
            recordStore.addRecord(data, 0, data.length);
            return false;
        }
    }

    /**
     * Runs once, on the very first save, while the record store is still empty, that is on the
     * first start. The speed units then follow the phone's locale: miles per hour for the United
     * States and the United Kingdom, kilometres per hour elsewhere. Later saves never come here, so
     * the player's own choice in the options is kept. The record being added still holds the
     * default; the next save, which the menu loading makes right after the boot, stores the units.
     */
    private static void onFirstSave() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null) {
            return;
        }
        // Locales read like "en-US" or "en_GB", so only the country at the end is compared.
        locale = locale.toUpperCase();
        metricUnits = !locale.endsWith("US") && !locale.endsWith("GB");
    }

	private static boolean loadRecords() throws Exception
	{
		RecordStore recordStore = RecordStore.openRecordStore("Asphalt4", true);
		byte[] data = null;

		// read the first record
		if (recordStore.getNumRecords() > 0)
			data = recordStore.getRecord(1);

		// A record of any other size is treated as missing, and defaults are rebuilt and saved.
		if (data != null && data.length == LayoutOffsets.recordLength)
		{
			// If the first byte is not 1, the record is kept but nothing is read, and the defaults
			// in memory stay.
			if (data[0] == 1)
			{
				languageIndex =            data[1];
				metricUnits =          (data[2] != 0);
				musicEnabled =              (data[3] != 0);
				cameraX =                  data[4];
				showPromotionBadge =         (data[5] != 0);

				// Badge ids fill bytes 6 to 35 in rows of 5.
				for (int i = 0; i < eventMedals.length; i++)
					System.arraycopy(data, 6 + i * 5, eventMedals[i], 0, 5);

				// big-endian ints
				for (int i = 0; i < eventBestResults.length; i++)
					for (int j = 0; j < eventBestResults[i].length; j++)
						eventBestResults[i][j] = (data[36 + (i * eventBestResults[i].length + j) * 4] & 0xFF) << 24 | (data[36 + (i * eventBestResults[i].length + j) * 4 + 1] & 0xFF) << 16 | (data[36 + (i * eventBestResults[i].length + j) * 4 + 2] & 0xFF) << 8 | data[36 + (i * eventBestResults[i].length + j) * 4 + 3] & 0xFF;

				// Car slots start at 156, so the scores before them fill 120 bytes, that is 30
				// ints.
				for (int i = 0; i < CAR_COUNT; i++)
					System.arraycopy(data, 156 + i * 9, carUpgradeTiers[i], 0, 9);

				System.arraycopy(data, LayoutOffsets.itemStatusStart, itemStatus, 0, LayoutOffsets.itemStatusLength);
				for (int i = 0; i < 9; i++)
					System.arraycopy(data, LayoutOffsets.upgradeStatusStart + i * 4, upgradeTierStatus[i], 0, 4);
				for (int i = 0; i < eventProgress.length; i++)
					System.arraycopy(data, LayoutOffsets.eventProgressStart + i * eventProgress[i].length, eventProgress[i], 0, eventProgress[i].length);
				System.arraycopy(data, LayoutOffsets.carUnlockedStart, carUnlocked, 0, LayoutOffsets.carUnlockedLength);
				respectTotal = (data[LayoutOffsets.respectTotalStart] & 0xFF) << 24 | (data[LayoutOffsets.respectTotalStart + 1] & 0xFF) << 16 | (data[LayoutOffsets.respectTotalStart + 2] & 0xFF) << 8 | data[LayoutOffsets.respectTotalStart + 3] & 0xFF;
				playerMoney = (data[LayoutOffsets.playerMoneyStart] & 0xFF) << 24 | (data[LayoutOffsets.playerMoneyStart + 1] & 0xFF) << 16 | (data[LayoutOffsets.playerMoneyStart + 2] & 0xFF) << 8 | data[LayoutOffsets.playerMoneyStart + 3] & 0xFF;
				moneySpent = (data[LayoutOffsets.moneySpentStart] & 0xFF) << 24 | (data[LayoutOffsets.moneySpentStart + 1] & 0xFF) << 16 | (data[LayoutOffsets.moneySpentStart + 2] & 0xFF) << 8 | data[LayoutOffsets.moneySpentStart + 3] & 0xFF;
				completionPercent = (data[LayoutOffsets.completionPercentStart] & 0xFF) << 24 | (data[LayoutOffsets.completionPercentStart + 1] & 0xFF) << 16 | (data[LayoutOffsets.completionPercentStart + 2] & 0xFF) << 8 | data[LayoutOffsets.completionPercentStart + 3] & 0xFF;

				// name is stored as a length byte followed by its bytes
				byte nameLength;
				// The length byte is signed, so a stored name can hold at most 127 bytes.
				byte[] nameBytes = new byte[nameLength = data[LayoutOffsets.playerNameStart]];
				System.arraycopy(data, LayoutOffsets.playerNameStart + 1, nameBytes, 0, nameLength);

				// Decoded with the platform's default encoding.
				inputText = new String(nameBytes);
				System.arraycopy(data, LayoutOffsets.raceSetupStart, raceSetup, 0, 6);
			}

			return true;
		}

		resetRecords();

		// save default values
		saveRecord();
		return false;
	}

	private static void resetRecords() throws Exception
	{
		// Initialize default values
		for (int i = 0; i < eventMedals.length; i++)
		{
			for (int j = 0; j < eventMedals[i].length; j++)
			{
				// -1 marks an empty slot. eventBestResults needs at least the rows and row lengths of
				// palettes.
				eventMedals[i][j] = -1;
				eventBestResults[i][j] = -1;
			}
		}

		resetProgress();
	}

	static void startCrash()
	{
		// crashInProgress guards against starting the crash twice.
		if (!crashInProgress)
		{
			cameraLateralX = playerCar.lane;
			crashInProgress = true;
			boostCharge = 0;
			crashCountdown = 14336;
			Vehicle.resetTraffic();
			playerCar.boostStage = 1;
			setScreen(48);
		}
	}

	private static void applyReward(boolean deducts, int rewardIndex, int boostGain, int meterGain, int statIndex, int countIndex, boolean combo) {
		int points = REWARD_POINT_STEPS[rewardIndex];
		spawnMeter += boostGain;
		// meterGain is scaled by boostGainScale as a 12-bit fraction. With boostGainScale 2048 and meterGain
		// 512, this adds 256.
		boostCharge += meterGain * boostGainScale >> 12;
		if (boostCharge > 4096)
		{
			boostCharge = 4096;
		}

		hudDirtyFlags |= 524288;
		// Bit 4 is set only outside modes 2 to 5.
		if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2)
		{
			hudDirtyFlags |= 4;
		}

		if (gameMode == 4 && deducts)
		{
			// Clamped so a non-negative raceEarnings never drops below zero.
			if (points > raceEarnings)
			{
				points = raceEarnings;
			}

			raceEarnings -= points;
			hudDirtyFlags |= 64;
			raceStats[statIndex] -= points;
			// A negative countIndex means no counter is incremented.
			if (countIndex < 0)
			{
				return;
			}
		}
		else
		{
			boolean bossActive = bossCar.active;
			if (combo)
			{
				comboScore += points;
				++comboHits;
				comboCountdown = 8192;
			}
			else
			{
				// With the boss active, points are added to raceEarnings twice, here and below.
				if (bossActive)
				{
					raceEarnings += points;
					raceStats[13] += points;
				}

				hudDirtyFlags |= 64;
			}

			raceEarnings += points;
			raceStats[statIndex] += points;
			if (countIndex < 0)
			{
				return;
			}
		}

		++raceStats[countIndex];
	}

	static void queueFloatText(int rewardIndex, boolean flag)
	{
		floatTextValues[floatTextHead] = rewardIndex;
		floatTextTimers[floatTextHead] = 4096;
		floatTextFlags[floatTextHead] = flag;
		// Wrapping at 1 leaves a single slot, so each call overwrites the previous text.
		floatTextHead++;

		if (floatTextHead == 1)
			floatTextHead = 0;
	}

	static void drawFloatText(int x, int y)
	{
		for (int i = 0; i < 1; i++)
			if (floatTextTimers[i] > 0)
			{
				// text rises up to 30 pixels as its timer runs out
				int k = (4096 - floatTextTimers[i]) * 30 / 4096;
				fonts[3].currentPalette = 0;
				// The stored value is an index into REWARD_POINT_STEPS, not the shown number.
				drawText("+" + REWARD_POINT_STEPS[floatTextValues[i]], 3, x, y - k, 17);
				floatTextTimers[i] -= frameTimeStep;
			}
	}

	static void triggerEvent(int eventId)
	{
		switch (eventId)
		{
			case 0:
				applyReward(false, 2, 2, 10, 5, 6, false);
				break;
			case 1:
				applyReward(false, 3, 3, 20, 7, 8, false);
				break;
			case 2:
				applyReward(true, 1, 2, 25, 13, -1, false);
				break;
			case 3:
				if (playerCar.speed > 227555)
				{
					applyReward(false, 3, 3, 512, 11, 12, false);
				}
				break;
			case 4:
				applyReward(false, 3, 1, 16, 9, 10, false);
				break;
			case 5:
				if (gameMode != 4 && playerCar.speed > 170666)
				{
					// reward scales with speed between the two thresholds
					int ratio = playerCar.speed >= 341333 ? 4096 : (playerCar.speed - 170666 << 12) / 170667;
					// At ratio 2048 this gives speedBannerRewardIndex 7, boost gain 6 and meter gain 768. At
					// full ratio it gives 10, 10 and 1024, so REWARD_POINT_STEPS needs at least 11 entries.
					speedBannerRewardIndex = 4 + (Math.min(Math.max(ratio, 0), 4096) * 6 >> 12);
					applyReward(true, speedBannerRewardIndex, 2 + (Math.min(Math.max(ratio, 0), 4096) * 8 >> 12),
							512 + (Math.min(Math.max(ratio, 0), 4096) * 512 >> 12), 13, -1, false);
					speedBannerPending = true;
					cameraSideShift = 0;
					speedBannerTimer = 16384;
					setScreen(49);
				}
				break;
			case 6:
				applyReward(true, 4, 2, 85, 3, 4, false);
				break;
			case 7:
			case 12:
				applyReward(true, 3, 5, 51, 3, 4, false);
				break;
			case 8:
			case 10:
			case 14:
				applyReward(eventId != 14, 5, 5, 256, 3, 4, true);
				break;
			case 11:
				applyReward(true, 5, 5, 256, 3, 4, true);
				break;
			case 13:
				applyReward(true, 5, 5, 256, 3, 4, true);
				break;
			case 15:
				if (playerCar.lap >= 2)
				{
					// This return skips the clamps and the alert below.
					return;
				}

				// Example: a remaining distance of 50 gives (50 << 10) / 100 = 512.
				alertDistance = trackSegmentCount - playerCar.segment + duelOpponentLead;
				alertDistance <<= 10;
				alertDistance /= 100;
				break;
			case 20:
				targetReached = true;
				// fall through
			case 16:
				applyReward(false, 8, 15, 1536, 1, 2, true);
				break;
			case 17:
				applyReward(true, 9, 20, 2048, 1, 2, true);
				break;
			case 18:
				applyReward(false, 9, 20, 1536, 1, 2, true);
				break;
			case 19:
				applyReward(true, 8, 15, 768, 1, 2, true);
				break;
			default:
				break;
		}

		if (spawnMeter > 250)
		{
			spawnMeter = 250;
		}

		if (boostCharge > 4096)
		{
			boostCharge = 4096;
		}

		// A new alert replaces a running one only when its eventId + 73 is at least the current
		// deadline. Modes 2 and 3 never raise one.
		if ((alertTimer <= 0 || eventId + 73 >= alertTextId) && gameMode != 3 && gameMode != 2)
		{
			if (alertTimer > 0)
			{
				hudDirtyFlags |= 128;
			}

			hudDirtyFlags |= 1;
			alertTextId = eventId + 73;
			alertTimer = 16384;
		}
	}

	static void startSlowMotion()
	{
		slowMotionRemaining = 12288;
		slowMotionActive = true;
	}

	private static void countCrash(Vehicle vehicle)
	{
		// Only types 1 and 3 add ammo; every crash still sets bit 16.
		if (vehicle.type == 3 || vehicle.type == 1)
		{
			objectiveCount++;
		}

		hudDirtyFlags |= 16;
	}

	/**
	 * Event map. With hitKind 0, mode 4 gives 17 for type 3, else 20 for variant 0, else 19. Other
	 * modes give 17 for type 3 and 16 for type 1. With any other hitKind, type 2 gives 12 in mode
	 * 4, else 7. Type 3 gives 11. Type 1 gives 14 or 13 in mode 4, 9 or 8 when hitKind is 3, else
	 * 10. Every other type returns with no event.
	 */
	static void onVehicleHit(Vehicle vehicle, int hitKind) {
		byte eventId;
		label49: {
			if (hitKind == 0) {
				if (gameMode == 4) {
					eventId = (byte)(vehicle.type == 3 ? 17 : (vehicle.racerIndex == 0 ? 20 : 19));
				} else {
					if (gameMode == 1) {
						countCrash(vehicle);
					}

					if (vehicle.type == 3) {
						eventId = 17;
					} else {
						if (vehicle.type != 1) {
							return;
						}

						eventId = 16;
					}
				}
			} else {
				label54: {
					if (vehicle.type == 2) {
						eventId = (byte)(gameMode == 4 ? 12 : 7);
					} else {
						if (vehicle.type != 1) {
							if (vehicle.type != 3) {
								return;
							}

							eventId = 11;
							break label49;
						}

						if (gameMode == 4) {
							eventId = (byte)(vehicle.racerIndex == 0 ? 14 : 13);
							break label54;
						}

						if (hitKind == 3) {
							// Event 9 has no case in triggerEvent, so it grants no reward but can
							// still raise the alert.
							eventId = (byte)(playerCar.boostStage > 1 ? 9 : 8);
							break label54;
						}

						eventId = 10;
						break label49;
					}
				}
			}
		}

		triggerEvent(eventId);
	}

	private static void updateSpawns(int elapsed) throws Exception
	{
		if (gameMode == 5)
		{
			byte spawnFactor = raceSetup[3];
			if (!blockerCar.active)
			{
				blockerSpawnTimer += elapsed;
				if (blockerSpawnTimer >= 20480)
				{
					Vehicle.spawnBlocker();
					blockerSpawnTimer = 0;
				}
			}

			if (!bossCar.active)
			{
				// Spawn speed scales with raceSetup[3] + 1. A factor of 1 fills the timer twice
				// as fast.
				bossSpawnTimer += elapsed * (spawnFactor + 1);
				if (bossSpawnTimer >= 40960)
				{
					Vehicle.spawnBoss();
					bossSpawnTimer = 0;
				}
			}

			if (playerCar.lap >= 2 && !opponentCar.active)
			{
				finished = garageChanged;
			}

			return;
		}

		if (gameMode == 0 || gameMode == 1)
		{
			// previousSpawnMeter follows the meter down, so a threshold crossed again after a drop spawns
			// again.
			if (previousSpawnMeter > spawnMeter)
			{
				previousSpawnMeter = spawnMeter;
			}

			// Spawns happen only on the frame the meter crosses 95 or 172 upward.
			if (spawnMeter >= 95 && previousSpawnMeter < 95)
			{
				Vehicle.spawnBlocker();
			}

			if (spawnMeter >= 172 && previousSpawnMeter < 172)
			{
				Vehicle.spawnBonus();
			}

			if (spawnMeter >= 210)
			{
				if (bossSpawnTimer >= 20480)
				{
					// When this check fails, bossSpawnTimer stays full, so the boss spawns as soon as
					// it passes.
					if (playerCar.lap < targetLapCount || playerCar.segment <= trackSegmentCount - 20)
					{
						Vehicle.spawnBoss();
						bossSpawnTimer = 0;
					}
				}
				else
				{
					bossSpawnTimer += elapsed;
				}
			}

			if (spawnMeter >= 250 && gameMode != 2 && gameMode != 3)
			{
				// The respawn timer is held at zero while the bullet is active.
				if (blockerCar.active)
				{
					blockerSpawnTimer = 0;
				}
				else if (blockerSpawnTimer >= 40960)
				{
					Vehicle.spawnBlocker();
					blockerSpawnTimer = 0;
				}
				else
				{
					blockerSpawnTimer += elapsed;
				}
			}

			previousSpawnMeter = spawnMeter;
		}
	}

	private static int loadVehicle(int index, Vehicle vehicle)
	{
		int result = -1;
		// Read errors are swallowed. result stays -1 only if the first byte fails, and later
		// fields keep whatever was read so far.
		try
		{
			Strings.open("/7");
			Strings.seek(index);
			vehicle.placeAt(0, 0, 0, 0);
			result = Strings.readByte();
			vehicle.solid = Strings.readByte() != 0;
			vehicle.radius = Strings.readShort() << 12;
			vehicle.accelerationTime = Strings.toFixed(Strings.readShort(), 8);

			// speeds are stored in km/h and converted to fixed-point m/s
			for (int i = 0; i < 4; i++)
			{
				// Example: 36 km/h becomes (36 << 12) * 10 / 36 = 40960.
				vehicle.topSpeeds[i] = (Strings.readShort() << 12) * 10 / 36;
			}

			int stepCount = Strings.readByte();
			vehicle.speedSteps = new int[stepCount + 1];
			// speedSteps always starts with 0, so its length is stepCount + 1.
			vehicle.speedSteps[0] = 0;

			for (int i = 0; i < stepCount; i++)
			{
				vehicle.speedSteps[i + 1] = (Strings.readShort() << 12) * 10 / 36;
			}

			// params[3] is never written and stays 0.
			vehicle.params = new short[12];
			// The stored byte is hundredths. 50 becomes 2048.
			vehicle.params[0] = (short)((Strings.readByte() * 10 << 12) / 1000);
			vehicle.params[1] = (short)((Strings.readByte() * 10 << 12) / 1000);
			vehicle.params[2] = (short)(Strings.readByte() * 100);
			vehicle.durability = vehicle.params[2];
			vehicle.params[4] = (short)Strings.readByte();
			vehicle.params[5] = (short)Strings.readByte();
			vehicle.params[6] = (short)Strings.readByte();
			vehicle.params[7] = (short)Strings.readByte();
			vehicle.params[8] = (short)Strings.readByte();
			vehicle.params[9] = (short)(Strings.readByte() * 10);
			vehicle.params[10] = (short)Strings.readByte();
			vehicle.params[11] = (short)Strings.readByte();

			// only the player's vehicle keeps the triplet data, others skip it
			if (vehicle.type == 0)
			{
				Vehicle.trailPoints = new byte[6][];
				for (int i = 0; i < 6; i++)
				{
					int count = Strings.readByte();
					Vehicle.trailPoints[i] = new byte[count * 3];
					if (count > 0)
					{
						Strings.readBytes(Vehicle.trailPoints[i], 0, count * 3);
					}
				}
			}
			else
			{
				for (int i = 0; i < 6; i++)
				{
					Strings.skip(Strings.readByte() * 3);
				}
			}

			vehicle.paintCount = (byte)Strings.readByte();
		}
		catch (Exception e)
		{
		}

		return result;
	}

	private static void loadCarInfo(int index) throws Exception
	{
		Strings.seek(CAR_TABLE[index][0]);
		carRecordFirstBytes[index] = Strings.readByte();
		// The 13 bytes equal the solid flag, radius, grip and four gear speeds as loadVehicle
		// reads them. The 11 equals its single-byte params. Keep the two layouts in step.
		Strings.skip(13);
		Strings.skip(2 * Strings.readByte() + 11);

		for (int i = 0; i < 6; i++)
		{
			Strings.skip(Strings.readByte() * 3);
		}

		int colorCount = Strings.readByte();
		carPaintColors[index] = new int[colorCount];

		for (int i = 0; i < colorCount; i++)
		{
			carPaintColors[index][i] = 0xFF000000 | Strings.readByte() << 16 | (Strings.readByte() & 255) << 8 | Strings.readByte() & 255;
		}

		carSpriteIds[index] = (byte)Strings.readByte();
		carBaseStats[index][0] = (short)Strings.readShort();
		carBaseStats[index][1] = (short)Strings.readShort();
		carBaseStats[index][2] = (short)Strings.readByte();
		carBaseStats[index][3] = (short)Strings.readByte();
		int entryCount = Strings.readByte();

		for (int i = 0; i < entryCount; i++)
		{
			// slot comes from the file and must be within the row.
			int slot = Strings.readByte();
			carAllowedTierMasks[index][slot] = Strings.readShort();
		}

		// Bit 0 is set on the first 9 slots; slot 0 is then replaced below.
		for (int i = 0; i < 9; i++)
		{
			carAllowedTierMasks[index][i] |= 1;
		}

		// every color enabled
		carAllowedTierMasks[index][0] = (1 << colorCount) - 1;
	}

	private static void loadGlyphs()
	{
		fontCharMap = new short[560];
		fontMetricSets = new short[4][4];

		try
		{
			int glyphCount = FONT_CHAR_CODES.length;

			int i;
			for (i = 0; i < fontCharMap.length; i++)
				fontCharMap[i] = 0;

			for (i = 0; i < glyphCount; i++)
				fontCharMap[FONT_CHAR_CODES[i]] = (byte) i;

			for (i = 0; i < 4; i++)
			{
				// Each font i reads its four offsets from entry 1 + i.
				Strings.seek(1 + i);

				for (int j = 0; j < 4; j++)
					fontMetricSets[i][j] = (short) Strings.readShort();
			}
		}
		catch (Exception e)
		{

		}
	}

	private static void loadFont(int entryIndex, int fontIndex) throws Exception
	{
		fonts[fontIndex] = new SpriteSheet();
		// i must be 0 to 3, since only four offset rows exist.
		fonts[fontIndex].loadData(Strings.readEntry(entryIndex), 0, 0, -1);
		fonts[fontIndex].charMap = fontCharMap;
		fonts[fontIndex].fontMetrics = fontMetricSets[fontIndex];
	}

	private static void releaseFontImages()
	{
		SpriteSheet sprite;

		// Sprites 2 and 1 lose all frames. Their array slots stay non-null after release.
		if ((sprite = fonts[2]) != null)
		{
			if (sprite.cachedImages != null)
			{
				for (int i = 0; i < sprite.paletteCount; ++i)
				{
					if (sprite.cachedImages[i] != null)
					{
						for (int j = 0; j < sprite.cachedImages[i].length; ++j)
							sprite.cachedImages[i][j] = null;

						sprite.cachedImages[i] = null;
					}
				}
			}

			sprite.releaseBuffers();
		}

		if ((sprite = fonts[1]) != null)
		{
			if (sprite.cachedImages != null)
			{
				for (int i = 0; i < sprite.paletteCount; ++i)
				{
					if (sprite.cachedImages[i] != null)
					{
						for (int j = 0; j < sprite.cachedImages[i].length; ++j)
							sprite.cachedImages[i][j] = null;

						sprite.cachedImages[i] = null;
					}
				}
			}

			sprite.releaseBuffers();
		}

		// the first two frame sets of sprite 0 are kept
		if ((sprite = fonts[0]) != null)
		{
			if (sprite.cachedImages != null)
				for (int i = 0; i < sprite.paletteCount; ++i)
					if (i != 1 && i != 0)
						if (sprite.cachedImages[i] != null)
							for (int j = 0; j < sprite.cachedImages[i].length; ++j)
								sprite.cachedImages[i][j] = null;

			sprite.releaseBuffers();
		}
	}

/**
 * Main game canvas.
 */
    /**
     * All level state is static and each call overwrites it. Arrays guarded by a positive count
     * keep their previous contents when that count is zero; only the palette arrays are nulled.
     */
    private static void loadLevel(int levelIndex, int eventIndex) {
        // Any exception ends the load silently, leaving this level's fields set so far mixed with
        // the previous level's.
        try {
            Strings.open("/2");
            Strings.seek(levelIndex);
            int eventCount = Strings.readByte();
            int trackVariant = 0;
            // Every entry is walked to keep the stream aligned, but only the one at eventIndex is
            // kept. eventIndex must be below the count, or the path and marker arrays are not
            // rebuilt for this level.
            for (int i = 0; i < eventCount; i++) {
                Strings.skip(7);
                if (i == eventIndex) {
                    trackVariant = Strings.readByte();
                } else {
                    Strings.readByte();
                }
                Strings.skip(38);
                int weatherEntryCount = Strings.readByte();
                if (i == eventIndex) {
                    weatherKeyCount = weatherEntryCount;
                    // Three ints per path entry, read as short, byte and short: the same 5 bytes
                    // skipped for other entries.
                    weatherKeys = new int[weatherKeyCount * 3];
                    for (int j = 0; j < weatherKeyCount; j++) {
                        weatherKeys[j * 3 + 0] = Strings.readShort();
                        weatherKeys[j * 3 + 1] = Strings.readByte();
                        weatherKeys[j * 3 + 2] = Strings.readShort();
                    }
                } else {
                    Strings.skip(5 * weatherEntryCount);
                }
                int objectCodeCount = Strings.readShort();
                if (i == eventIndex) {
                    segmentObjectCodes = new short[objectCodeCount];
                    for (int j = 0; j < objectCodeCount; j++) {
                        short eventObjectCode = (short) Strings.readShort();
                        segmentObjectCodes[j] = eventObjectCode;
                    }
                } else {
                    Strings.skip(objectCodeCount * 2);
                }
            }
            levelImageParams = new int[7];
            levelImageParams[0] = Strings.readByte();
            levelImageParams[1] = Strings.readByte();
            farBackdropBaseY = 66 + Strings.readByte();
            nearBackdropBaseY = 66 + Strings.readByte();
            farParallaxDivisor = Strings.readByte();
            nearParallaxDivisor = Strings.readByte();
            // Colours are stored as three RGB bytes and made fully opaque.
            topFillColor = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            backdropGapColor = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            nearStripFadeColor = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            groundFogColor = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            sceneryFogColor = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            fogStartDepth = Strings.readShort();
            levelImageParams[2] = Strings.readByte();
            levelImageParams[3] = Strings.readByte();
            levelImageParams[4] = Strings.readShort();
            levelImageParams[5] = Strings.readShort();
            levelImageParams[6] = Strings.readShort();
            groundColorEven = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            groundColorOdd = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            // These three bytes are read only to keep the stream aligned.
            Strings.readByte();
            Strings.readByte();
            Strings.readByte();
            roadHalfWidth = Strings.readShort();
            careerRespect = Strings.readShort();
            leftRayColor = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            rightRayColor = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            int laneInfo = (byte) Strings.readByte();
            laneCount = (byte) ((laneInfo & 0x70) >> 4);
            forwardLaneMask = laneInfo & 0xf;
            // Zero in bits 4-6 gives a zero laneCount, which throws here and ends the load. For
            // example, roadHalfWidth 100 and laneCount 4 give laneWidth 50 and firstLaneCenter -75, so
            // four steps of 50 from -75 are centred on zero.
            laneWidth = (roadHalfWidth * 2) / laneCount;
            firstLaneCenter = (-(laneWidth * laneCount) / 2) + (laneWidth / 2);
            forwardLaneCount = 0;
            // Counts the set bits of forwardLaneMask among the low laneCount bits; higher mask bits are
            // ignored.
            for (int i = 0; i < laneCount; i++) {
                if (((forwardLaneMask >> i) & 1) == 1) {
                    forwardLaneCount++;
                }
            }
            bottomFillColor = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            eventReward = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            garageScroll = Strings.readByte();
            // 255 stands for no default sprite.
            if (garageScroll == 255) {
                garageScroll = -1;
            }
            tunnelSideColorEven = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            tunnelTopColorEven = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            tunnelSideColorOdd = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            tunnelTopColorOdd = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            tunnelCapColor = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            tunnelCapSideWidth = Strings.readShort();
            tunnelCapRise = Strings.readShort();
            tunnelHeight = Strings.readShort();
            uprightWallColorEven = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            uprightWallColorOdd = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
            blockOffsetX = Strings.readShort();
            blockFrontShade = Strings.readByte();
            blockDarkSideShade = Strings.readByte();
            blockLightSideShade = Strings.readByte();
            blockTypeCount = Strings.readByte();
            if (blockTypeCount != 0) {
                blockColors = new int[blockTypeCount];
                blockWidths = new short[blockTypeCount];
                blockHeights = new short[blockTypeCount];
                for (int i = 0; i < blockTypeCount; i++) {
                    int blockColor = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
                    blockColors[i] = blockColor;
                    short blockWidth = (short) Strings.readShort();
                    blockWidths[i] = blockWidth;
                    short blockHeight = (short) Strings.readShort();
                    blockHeights[i] = blockHeight;
                }
            } else {
                // A zero count leaves these null, so readers must check before use.
                blockColors = null;
                blockWidths = null;
                blockHeights = null;
            }
            int sceneryTypeCount = Strings.readShort();
            if (sceneryTypeCount > 0) {
                sceneryHeights = new int[sceneryTypeCount];
                objectSpeeds = new int[sceneryTypeCount];
                sceneryBodySprites = new short[sceneryTypeCount][];
                sceneryInteriorSprites = new short[sceneryTypeCount][];
                for (int i = 0; i < sceneryTypeCount; i++) {
                    // 255 marks a missing entry.
                    int bodySpriteId = Strings.readByte();
                    if (bodySpriteId == 255) {
                        bodySpriteId = -1;
                    }
                    int bodyFrame = Strings.readByte();
                    if (bodyFrame == 255) {
                        bodyFrame = -1;
                    }
                    int interiorSpriteId = Strings.readByte();
                    if (interiorSpriteId == 255) {
                        interiorSpriteId = -1;
                    }
                    int interiorFrame = Strings.readByte();
                    if (interiorFrame == 255) {
                        interiorFrame = -1;
                    }
                    // A pair is stored only when both halves are present. Otherwise the slot stays
                    // null, which prepareBonusSprites skips.
                    if (bodySpriteId >= 0 && bodyFrame >= 0) {
                        sceneryBodySprites[i] = new short[2];
                        sceneryBodySprites[i][0] = (short) bodySpriteId;
                        sceneryBodySprites[i][1] = (short) bodyFrame;
                    }
                    if (interiorSpriteId >= 0 && interiorFrame >= 0) {
                        sceneryInteriorSprites[i] = new short[3];
                        sceneryInteriorSprites[i][0] = (short) interiorSpriteId;
                        sceneryInteriorSprites[i][1] = (short) interiorFrame;
                        sceneryInteriorSprites[i][2] = 0;
                    }
                    sceneryHeights[i] = Strings.readShort();
                    objectSpeeds[i] = Strings.readShort();
                }
            }
            shapeCount = Strings.readShort();
            if (shapeCount > 0) {
                shapeRecordCounts = new byte[shapeCount];
                shapeRecords = new short[shapeCount][][];
                modelFaces = new short[shapeCount][];
                for (int i = 0; i < shapeCount; i++) {
                    int faceCount = Strings.readByte();
                    if (faceCount > 0) {
                        modelFaces[i] = new short[faceCount * 2];
                        for (int j = 0; j < modelFaces[i].length; j++) {
                            modelFaces[i][j] = (short) Strings.readShort();
                        }
                    }
                    shapeRecordCounts[i] = (byte) Strings.readByte();
                    shapeRecords[i] = new short[shapeRecordCounts[i]][];
                    for (int j = 0; j < shapeRecordCounts[i]; j++) {
                        // The type byte is read signed. Types 0 to 3 each have a fixed operand
                        // layout; any other value leaves the slot null and reads no operands.
                        int recordType = (byte) Strings.readByte();
                        if (recordType == 0) {
                            shapeRecords[i][j] = new short[4];
                            shapeRecords[i][j][0] = (short) recordType;
                            shapeRecords[i][j][1] = (short) Strings.readByte();
                            shapeRecords[i][j][2] = (short) Strings.readByte();
                            shapeRecords[i][j][3] = (short) Strings.readByte();
                        } else if (recordType == 1 || recordType == 3) {
                            shapeRecords[i][j] = new short[5];
                            shapeRecords[i][j][0] = (short) recordType;
                            shapeRecords[i][j][1] = (short) Strings.readShort();
                            shapeRecords[i][j][2] = (short) Strings.readShort();
                            shapeRecords[i][j][3] = (short) Strings.readShort();
                            shapeRecords[i][j][4] = (short) Strings.readShort();
                        } else if (recordType == 2) {
                            shapeRecords[i][j] = new short[7];
                            shapeRecords[i][j][0] = (short) recordType;
                            shapeRecords[i][j][1] = (short) Strings.readShort();
                            shapeRecords[i][j][2] = (short) Strings.readShort();
                            shapeRecords[i][j][3] = (short) Strings.readShort();
                            shapeRecords[i][j][4] = (short) Strings.readShort();
                            shapeRecords[i][j][5] = (short) Strings.readShort();
                            shapeRecords[i][j][6] = (short) Strings.readShort();
                        }
                    }
                }
            }
            wallTypeCount = Strings.readShort();
            if (wallTypeCount > 0) {
                wallTypeWidths = new int[wallTypeCount];
                wallTypeSides = new byte[wallTypeCount];
                wallTypeColors = new int[wallTypeCount][2];
                for (int i = 0; i < wallTypeCount; i++) {
                    wallTypeWidths[i] = Strings.readShort();
                    wallTypeSides[i] = (byte) Strings.readByte();
                    for (int j = 0; j < 2; j++) {
                        wallTypeColors[i][j] = (255 << 24) | (Strings.readByte() << 16) | ((Strings.readByte() & 255) << 8) | (Strings.readByte() & 255);
                    }
                }
            }
            sceneryPlacementCount = Strings.readShort();
            if (sceneryPlacementCount > 0) {
                sceneryPlacementTypes = new byte[sceneryPlacementCount];
                sceneryPlacementOffsetsX = new short[sceneryPlacementCount];
                for (int i = 0; i < sceneryPlacementCount; i++) {
                    sceneryPlacementTypes[i] = (byte) Strings.readByte();
                    sceneryPlacementOffsetsX[i] = (short) Strings.readShort();
                }
            }
            Vehicle.laneTable = new int[8][];
            for (int i = 0; i < 8; i++) {
                Vehicle.laneTable[i] = new int[2];
            }
            // Read only to keep the stream aligned.
            Strings.readByte();
            for (int j = 0; j < trackVariant; j++) {
                trackSegmentCount = Strings.readShort();
                // Skips the blocks before the one chosen by the car's modifier byte. Each entry is
                // 5 bytes, matching the packed short, marker short and marker byte read below.
                // trackSegmentCount is overwritten on each pass, and only the final read counts.
                Strings.skip(trackSegmentCount * (1 + 2 + 2));
            }
            trackSegmentCount = Strings.readShort();
            segmentCurves = new int[trackSegmentCount];
            segmentPitches = new int[trackSegmentCount];
            segmentLaneFlags = new byte[trackSegmentCount];
            // Each entry packs two signed 5-bit angles and a 6-bit flag field.
            for (int j = 0; j < trackSegmentCount; j++) {
                int packedSegment = Strings.readShort();
                int angleField = (packedSegment >> 11) & 0x1f;
                if (angleField > 15) {
                    angleField -= 32;
                }
                // Each signed field in -16..15 is scaled by 2048/360, truncating toward zero: 15
                // gives 85 and -16 gives -91.
                segmentCurves[j] = (angleField << 11) / 360;
                angleField = (packedSegment >> 6) & 0x1f;
                if (angleField > 15) {
                    angleField -= 32;
                }
                segmentPitches[j] = (angleField << 11) / 360;
                segmentLaneFlags[j] = (byte) (packedSegment & 0x3f);
            }
            for (int i = 0; i < trackSegmentCount; i++) {
                short trackObjectCode = (short) Strings.readShort();
                // A marker from the selected car entry takes precedence; the per-object value only
                // fills zero slots. segmentObjectCodes must be at least trackSegmentCount long.
                if (segmentObjectCodes[i] == 0) {
                    segmentObjectCodes[i] = trackObjectCode;
                }
                // Top nibble 4 means the low 11 bits index sceneryPlacementTypes, and that unsigned byte
                // in turn indexes sceneryBodySprites. In modes 4 and 5 such markers are dropped unless
                // that entry's second value is 1.
                if ((segmentObjectCodes[i] & 0xf000) == 16384) {
                    int placementType = sceneryPlacementTypes[segmentObjectCodes[i] & 0x7ff] & 0xff;
                    short placedBodyFrame = sceneryBodySprites[placementType][1];
                    if ((gameMode == 5 || gameMode == 4) && placedBodyFrame != 1) {
                        segmentObjectCodes[i] = 0;
                    }
                }
            }
            segmentWallFlags = new byte[trackSegmentCount];
            for (int i = 0; i < trackSegmentCount; i++) {
                segmentWallFlags[i] = (byte) Strings.readByte();
            }
            // Slots 0-9 come first, then one slot per bonus entry; prepareBonusSprites renders bonus i
            // into slot 10 + i.
            bitmapPixels = new int[10 + sceneryTypeCount][];
            bitmapBounds = new byte[10 + sceneryTypeCount][];
            // Engine sound is off in modes 2, 3 and 5.
            garageChanged = gameMode != 5 && gameMode != 2 && gameMode != 3;
            playerSpriteIndex = 0;
            cameraViewDistances = new int[4];
            cameraViewDistances[0] = 420;
            cameraViewDistances[1] = 420;
            cameraViewDistances[2] = 400;
            cameraViewDistances[3] = 390;
            cameraViewHeights = new int[4];
            cameraViewHeights[0] = 128;
            cameraViewHeights[1] = 128;
            cameraViewHeights[2] = 120;
            cameraViewHeights[3] = 115;
            cameraViewPitches = new int[4];
            cameraViewPitches[0] = 0;
            cameraViewPitches[1] = 0;
            cameraViewPitches[2] = 10;
            cameraViewPitches[3] = 20;
            Strings.close();
        } catch (Exception e) {
        }
    }

    /**
     * With render true, renders each bonus body into frame slot 10 + i and then frees the body and
     * interior sprites. With false, it only flags the tile indices in spriteSlotsToLoad.
     */
    private static void prepareBonusSprites(boolean render) {
        for (int i = 0; i < sceneryBodySprites.length; i++) {
            if (sceneryBodySprites[i] != null) {
                short bodySpriteId = sceneryBodySprites[i][0];
                short bodyFrame = sceneryBodySprites[i][1];
                if (render) {
                    composeFrameBitmap(10 + i, bodySpriteId, bodyFrame);
                } else {
                    markSpriteNeeded(bodySpriteId);
                }
                if (sceneryInteriorSprites[i] != null) {
                    short interiorSpriteId = sceneryInteriorSprites[i][0];
                    if (interiorSpriteId >= 0 && !render) {
                        markSpriteNeeded(interiorSpriteId);
                    }
                }
            }
        }
        // Clearing runs as a separate pass, so every render in the first loop happens before any
        // body slot is nulled, even when entries share a sprite index.
        if (render) {
            for (int i = 0; i < sceneryBodySprites.length; i++) {
                if (sceneryBodySprites[i] != null) {
                    short bodySpriteId = sceneryBodySprites[i][0];
                    clearSprite(bodySpriteId);
                }
                if (sceneryInteriorSprites[i] != null) {
                    short interiorSpriteId = sceneryInteriorSprites[i][0];
                    // Expects the interior sprite slot to be loaded.
                    SpriteSheet interiorSheet = spriteTable[interiorSpriteId];
                    if (interiorSheet.pixelData != null) {
                        interiorSheet.cacheImages(0, 0, -1, -1);
                        interiorSheet.releaseBuffers();
                    }
                }
            }
        }
        // Collects after the sprite references are dropped.
        System.gc();
    }

    private static void buildRoadStrips(int stripSet) throws Exception {
        // fillGradientRow later reads gradientMapPixels as a 64 by 16 pixel map.
        copyImagePixels(gradientSourceImages[stripSet], gradientMapPixels, 0, 64, 0, 0, 64, 16);
        // The source image is dropped and collected before the row images are allocated, so the
        // two are not held at once.
        gradientSourceImages[stripSet] = null;
        System.gc();
        // Widths 22 to 518 in steps of 4 make 125 row images, each one pixel high.
        // roadStripImages[stripSet] needs at least 125 slots and sharedPixelBuffer at least 518 ints.
        buildGradientImages(gradientMapPixels, roadStripImages[stripSet], 22, 518, nearStripFadeColor, groundFogColor, levelImageParams[5], levelImageParams[6], levelImageParams[4]);
    }

    private static void buildGradientImages(int[] colorMap, Image[] rowImages, int minWidth, int maxWidth, int wideFadeColor, int narrowFadeColor, int narrowFadeEnd, int wideFadeStart, int rowDivisor) {
        int j = 0;
        for (int i = minWidth; i <= maxWidth; i += 4) {
            int fadeWeight = 0;
            int fadeColor = 0;
            if (i >= wideFadeStart) {
                // Weight climbs from 0 at wideFadeStart to 256 at maxWidth, fading wide rows
                // toward wideFadeColor. maxWidth must differ from wideFadeStart or this divides
                // by zero.
                fadeWeight = (((i - wideFadeStart) << 8) / (maxWidth - wideFadeStart));
                fadeColor = wideFadeColor;
            } else if (i <= narrowFadeEnd) {
                // The mirror ramp is 0 at narrowFadeEnd and 256 at minWidth; both terms
                // are negative, so the quotient is positive. Widths between the two thresholds
                // keep weight 0 and the map colours unchanged.
                fadeWeight = (((i - narrowFadeEnd) << 8) / (minWidth - narrowFadeEnd));
                fadeColor = narrowFadeColor;
            }
            int x = (256000 / i);
            // Picks the source map row from the width. With rowDivisor 50, width 100 gives 2560 and
            // 768, so row 0; width 22 gives 11636 and 3490, so row 2. An rowDivisor of zero throws.
            int rowPos = (x * 15 / rowDivisor);
            int mapRow = rowPos % 16;
            fillGradientRow(colorMap, sharedPixelBuffer, i, mapRow, 1, fadeColor, fadeWeight);
            rowImages[j++] = Image.createRGBImage(sharedPixelBuffer, i, 1, false);
        }
    }

    private static void fillGradientRow(int[] colorMap, int[] pixels, int width, int startRow, int rowCount, int fadeColor, int fadeWeight) {
        // Fixed-point step with 8 fraction bits, sized so that half the row walks the 64 map
        // columns. Width 100 gives 327, and 50 steps reach 16350, which is source column 63.
        int step = 32768 / width;
        for (int i = 0; i < rowCount; i++) {
            int mapRow = (startRow + i);
            // Wrap the source row into the 16 rows of the 64-pixel-wide map.
            for (; mapRow >= 16; mapRow -= 16) {
            }
            int mapPos = 64 * mapRow << 8;
            int rowStart = i * width;
            // Rows are mirrored around their centre.
            for (int j = 0; j < width >> 1; j++) {
                int mapColor = colorMap[mapPos >> 8];
                // The last column of a map row has no right neighbour, so it is used unblended
                // rather than mixed with the next row's first pixel.
                if (((mapPos >> 8) + 1) % 64 != 0) {
                    int nextColor = colorMap[(mapPos >> 8) + 1];
                    mapColor = blendColor(nextColor, mapColor, mapPos & 0xff);
                }
                int c = blendColor(fadeColor, mapColor, fadeWeight);
                pixels[rowStart + j] = c;
                pixels[rowStart + (width - j - 1)] = c;
                mapPos += step;
            }
        }
    }

    /**
     * Mixes fgColor over bgColor with weight out of 256, clamped at both ends. The result is always
     * opaque, whatever alpha the inputs carry.
     */
    private static int blendColor(int fgColor, int bgColor, int weight) {
        if (weight <= 0) return bgColor;
        if (weight >= 256) return fgColor;
        int r = 0xff0000;
        int g = 0x00ff00;
        int b = 0x0000ff;
        int c = 0xff << 24;
        int invWeight = 256 - weight;
        // Red products can pass 2^31 and turn negative; the shift then sign-extends, but the mask
        // keeps only the red byte, which is still correct. With weight 128, red 255 over red 0 gives
        // 0x7F800000, shifted 0x7F8000, masked 0x7F0000, which is red 127.
        c |= ((fgColor & r) * weight + (bgColor & r) * invWeight) >> 8 & r;
        c |= ((fgColor & g) * weight + (bgColor & g) * invWeight) >> 8 & g;
        c |= ((fgColor & b) * weight + (bgColor & b) * invWeight) >> 8 & b;
        return c;
    }

    private static void markSpriteNeeded(int spriteIndex) {
        // spriteIndex must be within spriteSlotsToLoad.
        spriteSlotsToLoad[spriteIndex] = true;
    }

    private static SpriteSheet loadSprite(int entryIndex, boolean unusedFlag, int startFrame, int endFrame) throws Exception {
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadData(Strings.readEntry(entryIndex), 0, startFrame, endFrame);
        return sheet;
    }

    private static void loadSpriteSlot(int spriteIndex, boolean unusedFlag) throws Exception {
        // The sprite slot and the resource entry share the same index.
        spriteTable[spriteIndex] = loadSprite(spriteIndex, unusedFlag, 0, -1);
    }

    private static void clearSprite(int spriteIndex) {
        spriteTable[spriteIndex] = null;
    }

    /**
     * This drops every per-race table, image and actor so the later System.gc can reclaim them.
     * Vehicles get release() before their references are cleared. The pack unloaded first depends
     * on raceSetup[5], which must still hold the value used when it was loaded.
     */
    private static void releaseRaceResources() throws Exception {
        levelImageParams = null;
        speedBannerImage = null;
        Strings.deallocateChannel(0);
        Strings.closeChannel(0);
        Strings.unloadSound(2 + raceSetup[5]);
        Strings.unloadSound(5);
        Strings.unloadSound(6);
        Strings.unloadSound(7);
        Strings.unloadSound(8);
        layerSegments = null;
        layerRoadX = null;
        layerRoadDepth = null;
        layerRoadY = null;
        layerStepX = null;
        layerStepDepth = null;
        layerStepY = null;
        layerScales = null;
        layerClipBottoms = null;
        layerClipLefts = null;
        layerClipWidths = null;
        layerDrawCounts = null;
        layerBaseCounts = null;
        weatherKeys = null;
        if (layerDrawLists != null) {
            for (int index = 0; index < layerDrawLists.length; index++) {
                layerDrawLists[index] = null;
            }
            layerDrawLists = null;
        }
        if (layerBaseLists != null) {
            for (int index = 0; index < layerBaseLists.length; index++) {
                layerBaseLists[index] = null;
            }
            layerBaseLists = null;
        }
        roadScreenX = null;
        roadScreenY = null;
        roadScreenWidths = null;
        farBackdropImage = null;
        nearBackdropImage = null;
        segmentCurves = null;
        segmentPitches = null;
        segmentLaneFlags = null;
        blockColors = null;
        blockWidths = null;
        blockHeights = null;
        sceneryHeights = null;
        objectSpeeds = null;
        roadStripLaneWidths = null;
        if (sceneryBodySprites != null) {
            for (int index = 0; index < sceneryBodySprites.length; index++) {
                sceneryBodySprites[index] = null;
            }
            sceneryBodySprites = null;
        }
        if (sceneryInteriorSprites != null) {
            for (int index = 0; index < sceneryInteriorSprites.length; index++) {
                sceneryInteriorSprites[index] = null;
            }
            sceneryInteriorSprites = null;
        }
        sceneryPlacementTypes = null;
        sceneryPlacementOffsetsX = null;
        segmentObjectCodes = null;
        segmentWallFlags = null;
        if (roadStripImages != null) {
            for (int index = 0; index < roadStripImages.length; index++) {
                if (roadStripImages[index] != null) {
                    for (int col = 0; col < roadStripImages[index].length; col++) {
                        roadStripImages[index][col] = null;
                    }
                }
                roadStripImages[index] = null;
            }
            roadStripImages = null;
        }
        shapeRecordCounts = null;
        modelFaces = null;
        if (shapeRecords != null) {
            for (int index = 0; index < shapeRecords.length; index++) {
                if (shapeRecords[index] != null) {
                    for (int col = 0; col < shapeRecords[index].length; col++) {
                        shapeRecords[index][col] = null;
                    }
                    shapeRecords[index] = null;
                }
            }
            shapeRecords = null;
        }
        cameraViewDistances = null;
        cameraViewHeights = null;
        cameraViewPitches = null;
        Vehicle.playerSprite = null;
        Vehicle.blockerSprite = null;
        Vehicle.shadowSprite = null;
        Vehicle.flameSprite = null;
        Vehicle.smokeSprite = null;
        Vehicle.bossSprite = null;
        Vehicle.labelSprite = null;
        hudSprite = null;
        headerSprite = null;
        if (playerCar != null) {
            playerCar.release();
            playerCar = null;
        }
        if (chaserCar != null) {
            chaserCar.release();
            chaserCar = null;
        }
        if (bossCar != null) {
            bossCar.release();
            bossCar = null;
        }
        if (blockerCar != null) {
            blockerCar.release();
            blockerCar = null;
        }
        if (bonusTruck != null) {
            bonusTruck.release();
            bonusTruck = null;
        }
        if (opponentCar != null) {
            opponentCar.release();
            opponentCar = null;
        }
        if (trafficCars != null) {
            for (int index = 0; index < trafficCars.length; index++) {
                if (trafficCars[index] != null) {
                    trafficCars[index].release();
                    trafficCars[index] = null;
                }
            }
            trafficCars = null;
        }
        if (Vehicle.pathTables != null) {
            for (int index = 0; index < Vehicle.pathTables.length; index++) {
                Vehicle.pathTables[index] = null;
            }
            Vehicle.pathTables = null;
        }
        floatTextValues = null;
        floatTextTimers = null;
        floatTextFlags = null;
        if (bitmapBounds != null) {
            for (int index = 0; index < bitmapBounds.length; index++) {
                bitmapBounds[index] = null;
            }
            bitmapBounds = null;
        }
        if (carImages != null) {
            for (int index = 0; index < carImages.length; index++) {
                carImages[index] = null;
            }
            carImages = null;
        }
        if (bitmapPixels != null) {
            for (int index = 0; index < bitmapPixels.length; index++) {
                bitmapPixels[index] = null;
            }
            bitmapPixels = null;
        }
        noticeImage = null;
        noticeGraphics = null;
        Vehicle.renderImage = null;
        Vehicle.renderGraphics = null;
        Strings.releaseTexts();
        // A negative raceSetup[4] falls back to row 1 of LevelTables.rewardItems.
        byte itemIndex = raceSetup[4] < 0 ? 1 : raceSetup[4];
        int keptSpriteIndex = LevelTables.rewardItems[itemIndex][1];
        // keep only the sprite of the current level loaded
        for (int i = 0; i < 51; i++) {
            if (i != keptSpriteIndex) {
                clearSprite(i);
            }
        }
        wallTypeWidths = null;
        wallTypeSides = null;
        wallTypeColors = null;
        Vehicle.shapeData = null;
        releaseFontImages();
        // This runs last, after all references above are cleared.
        System.gc();
    }

    // starts a screen shake unless a stronger one is still running
    static void startShake(int duration, int amplitudeX, int amplitudeY, int strength) {
        if (shakeTimeLeft <= 0 || shakeStrength <= strength) {
            shakeDuration = duration;
            shakeAmplitudeX = amplitudeX;
            shakeAmplitudeY = amplitudeY;
            shakeStrength = strength;
            shakeDirection = 1;
            shakeTimeLeft = duration;
        }
    }

    private static void resetShake() {
        shakeTimeLeft = 0;
        setOrigin(0, 0);
    }

    private static void updateShake(int delta) throws Exception {
        // While slowMotionActive or crashInProgress is set the countdown is frozen as well, so a shake
        // resumes where it stopped.
        if (slowMotionActive) {
            return;
        }
        if (crashInProgress) {
            return;
        }
        if (shakeTimeLeft > 0) {
            // amplitude fades out with the remaining time (12-bit fixed point)
            int shake = (shakeTimeLeft * shakeStrength << 12) / shakeDuration;
            setOrigin((shakeAmplitudeX * shake >> 12) * shakeDirection, (shakeAmplitudeY * shake >> 12) * shakeDirection);
            // The sign flips every frame so the view jitters around the rest position instead of
            // drifting to one side.
            shakeDirection = -shakeDirection;
            shakeTimeLeft -= delta;
            // The origin is put back once the time runs out; otherwise the last offset would stay
            // applied to every later draw.
            if (shakeTimeLeft <= 0) {
                setOrigin(0, 0);
                return;
            }
        }
    }

    /**
     * Graphics.translate is relative, so only the change from the offset already applied is passed
     * on; viewOriginX and viewOriginY always hold the offset in effect. Going from (3, 0) to (-3, 0)
     * translates by -6.
     */
    private static void setOrigin(int x, int y) {
        currentGraphics.translate(x - viewOriginX, y - viewOriginY);
        viewOriginX = x;
        viewOriginY = y;
    }

    private static void clipToPlayArea() {
        // This clips to the play area between the top bar, which ends at y 54, and the bottom bar,
        // which starts at y 289.
        setClip(0, 54, 240, 235);
    }

    /**
     * The current shake offset is subtracted so the clip stays at the same place on the physical
     * screen while the origin is shaken.
     */
    private static void setClip(int x, int y, int w, int h) {
        currentGraphics.setClip(x - viewOriginX, y - viewOriginY, w, h);
    }

    private static void intersectClip(int x, int y, int w, int h) {
        currentGraphics.clipRect(x - viewOriginX, y - viewOriginY, w, h);
    }

    private static void drawHeader2() {
        headerSprite.drawFrame(currentGraphics, 2, 18, 70, 0);
    }

    private static void drawRaceHud() throws Exception {
        // The HUD is drawn with the shake offset removed, so only the play area moves.
        setOrigin(0, 0);
        if (startGaugeProgress < 3276 && raceSetup[4] == 0) {
            if (gaugeValue < gaugeLag) {
                fonts[3].currentPalette = 0;
                drawMultilineText(wrapText(Strings.getText(94), 3, 160), 3, 120, 150, 17);
            }
            // bounceY runs from 140 to 240 as startGaugeProgress goes from 0 to 3276.
            int bounceY = 140 + 100 * startGaugeProgress / 3276;
            spriteTable[LevelTables.rewardItems[0][1]].drawFrame(currentGraphics, 0, bounceY, 320, 0);
        }
        if (inputLockTimer > 0) {
            hudSprite.drawFrame(currentGraphics, 20, 120, 160, 0);
        }
        if (crashInProgress) {
            drawCrashScreen();
            drawBackdrop();
        } else if (slowMotionActive) {
            setClip(0, 0, 240, 320);
            drawMessage(Strings.getTextBytes(alertTextId), 292, 17);
            // Setting these makes the next drawBoostGauge see a change and repaint the bar, unless
            // its targets happen to equal exactly these values.
            drawnGaugeTrail = 4096;
            drawnGaugeLag = 0;
        } else {
            // each frame repaints one group of HUD parts in turn
            int mask = 1 << frameCount % 6;
            setClip(0, 0, 240, 320);
            if (redrawAll) {
                drawnGaugeTrail = 4096;
                drawnGaugeLag = 0;
                mask |= 0x40;
                currentGraphics.setColor(topFillColor);
                fillClippedRect(0, 0, 240, 54);
                currentGraphics.setColor(bottomFillColor);
                fillClippedRect(0, 289, 240, 31);
                if (gameMode == 0 || gameMode == 1) {
                    fonts[3].currentPalette = 0;
                    fonts[3].drawFrame(currentGraphics, 134, 132, 15, 0);
                }
                drawBackdrop();
                int flagsBase;
                int flagValue;
                if (gameMode != 3 && gameMode != 2) {
                    flagsBase = hudDirtyFlags;
                    flagValue = 65784;
                } else {
                    flagsBase = hudDirtyFlags;
                    flagValue = 80072;
                }
                // hudDirtyFlags holds dirty flags, one bit per HUD part; each part clears its bit after
                // drawing. Modes 2 and 3 mark a different set, including the 0x800..0x2000 time
                // panels.
                hudDirtyFlags = flagsBase | flagValue;
                if (gameMode != 4 && gameMode != 5 && gameMode != 3 && gameMode != 2) {
                    hudDirtyFlags |= 4;
                }
                if (alertTimer > 0 && gameMode != 3 && gameMode != 2) {
                    hudDirtyFlags |= 1;
                }
                if ((hudDirtyFlags & 0x10) != 0) {
                    fonts[3].currentPalette = 0;
                    drawText("/", 3, 34, 3, 17);
                }
                fonts[3].currentPalette = 0;
                int labelX;
                int lapColumnX;
                if (gameMode != 2 && gameMode != 3) {
                    labelX = 60;
                    lapColumnX = 69;
                } else {
                    labelX = 3;
                    lapColumnX = 9;
                }
                int lapTotalX = lapColumnX;
                drawTextById(23, 3, labelX, 5, 20);
                drawText(new StringBuffer().append("/").append(targetLapCount).toString(), 3, lapTotalX, 20, 20);
            }
            if (hudDirtyFlags != 0) {
                currentGraphics.setColor(topFillColor);
                if ((mask & 0x42) != 0) {
                    if ((hudDirtyFlags & 2) != 0) {
                        fonts[3].currentPalette = 0;
                        fonts[3].drawFrame(currentGraphics, 134, 132, 15, 0);
                        hudDirtyFlags &= ~2;
                    }
                    if ((hudDirtyFlags & 4) != 0) {
                        int barWidth;
                        // The meter runs 0..250 and maps to 0..104 pixels; 125 gives 52. The
                        // highlighted copy is clipped to that width so it covers only the filled
                        // part.
                        if ((barWidth = spawnMeter * 104 / 250) > 0) {
                            setClip(132, 0, barWidth, 54);
                            fonts[3].currentPalette = 1;
                            fonts[3].drawFrame(currentGraphics, 134, 132, 15, 0);
                            setClip(0, 0, 240, 320);
                            fonts[3].currentPalette = 0;
                        }
                        hudDirtyFlags &= ~4;
                    }
                }
                if ((hudDirtyFlags & 8) != 0 && (mask & 0x44) != 0) {
                    // The lap shown is clamped to 1..targetLapCount, so it never reads 0 before the
                    // start or past the last lap.
                    int shownLap = Math.min(Math.max(playerCar.lap, 1), targetLapCount);
                    fonts[3].currentPalette = 0;
                    int valueX = 69;
                    if (gameMode == 3 || gameMode == 2) {
                        valueX = 9;
                    }
                    fillClippedRect(valueX - 7, 20, 7, 9);
                    drawText(new StringBuffer().append("").append(shownLap).toString(), 3, valueX, 20, 24);
                    hudDirtyFlags &= ~8;
                }
                if (gameMode != 3 && gameMode != 2 && (hudDirtyFlags & 0x10) != 0 && (mask & 0x48) != 0) {
                    fillClippedRect(1, 3, 30, 29);
                    int frame;
                    SpriteSheet icon;
                    int rankPalette;
                    if (gameMode == 1) {
                        frame = objectiveCount;
                        icon = fonts[3];
                        rankPalette = 0;
                    } else {
                        frame = raceRank + 1;
                        if (raceRank < 3) {
                            icon = fonts[3];
                            rankPalette = 1;
                        } else {
                            icon = fonts[3];
                            rankPalette = 0;
                        }
                    }
                    icon.currentPalette = rankPalette;
                    fonts[3].drawFrame(currentGraphics, 135 + frame, 1, 3, 0);
                    hudDirtyFlags &= ~0x10;
                }
                if (gameMode != 3 && gameMode != 2 && (hudDirtyFlags & 0x20) != 0 && (mask & 0x48) != 0) {
                    int totalMinusOne = gameMode == 1 ? medalThresholds[0] - 1 : rivalCount;
                    fillClippedRect(39, 3, 12, 9);
                    fonts[3].currentPalette = 0;
                    drawText(new StringBuffer().append("").append(totalMinusOne + 1).toString(), 3, 39, 3, 20);
                    hudDirtyFlags &= ~0x20;
                }
                if ((hudDirtyFlags & 0x40) != 0 && (mask & 0x50) != 0) {
                    fillClippedRect(168, 0, 70, 12);
                    fonts[3].currentPalette = 1;
                    drawNumberWidth(raceEarnings, 108, 0, 3, 238, 0, 24);
                    hudDirtyFlags &= ~0x40;
                    fonts[3].currentPalette = 0;
                }
                if ((hudDirtyFlags & 0x200) != 0) {
                    hudDirtyFlags &= ~0x200;
                }
                if ((hudDirtyFlags & 0x400) != 0) {
                    fillClippedRect(0, 33, 30, 21);
                    hudDirtyFlags &= ~0x400;
                }
                if ((mask & 0x41) != 0) {
                    if ((hudDirtyFlags & 0x80) != 0) {
                        int rectX;
                        int rectY;
                        int rectW;
                        if (gameMode != 4 && gameMode != 5) {
                            rectX = 30;
                            rectY = 33;
                            rectW = 210;
                        } else {
                            rectX = 0;
                            rectY = 33;
                            rectW = 240;
                        }
                        fillClippedRect(rectX, rectY, rectW, 21);
                        hudDirtyFlags &= ~0x80;
                    }
                    if ((hudDirtyFlags & 1) != 0) {
                        if (alertTextId != -1) {
                            String label = Strings.getText(alertTextId);
                            fonts[3].layoutText(label, 0, label.length());
                            int labelWidth = SpriteSheet.textWidth;
                            // The label is centred on x 120. Outside modes 4 and 5 it is kept
                            // right of x 30, the same column the 0x80 clear leaves alone.
                            int labelLeft = 120 - (labelWidth >> 1);
                            if (gameMode != 4 && gameMode != 5 && labelLeft < 30) {
                                labelLeft = 30;
                            }
                            if (alertTextId == 88) {
                                int shownDistance = alertDistance;
                                if (!metricUnits) {
                                    // The value is rescaled by 1000/914 when metricUnits is off;
                                    // 100 becomes 109.
                                    shownDistance = shownDistance * 1000 / 914;
                                }
                                formatNumber(shownDistance, metricUnits ? 106 : 107, 0);
                                fonts[3].layoutText(new String(numberText, "UTF-8"), numberTextStart, numberTextEnd);
                                labelLeft -= SpriteSheet.textWidth >> 1;
                                // The span is set only for this draw and reset to -1 afterwards,
                                // so later text is not affected by it.
                                SpriteSheet.lineStart = numberTextStart;
                                SpriteSheet.lineEnd = numberTextEnd;
                                drawUtf8Text(numberText, 3, labelLeft + labelWidth, 38, 20);
                                SpriteSheet.lineStart = -1;
                                SpriteSheet.lineEnd = -1;
                            }
                            drawTextById(alertTextId, 3, labelLeft, 38, 20);
                            if (alertTextId != 88) {
                                Math.min(comboHits, 3);
                            }
                        }
                        hudDirtyFlags &= ~1;
                    }
                }
                if (playerCar.cameraView != -1) {
                    if ((hudDirtyFlags & 0x800) != 0) {
                        int[] values;
                        int valueIndex;
                        if (gameMode == 3) {
                            int rank;
                            // The rank is capped at 2 so it stays within the three medalThresholds
                            // entries and the three labels 66..68. Mode 2 reads the entries in
                            // reverse order.
                            if ((rank = raceRank) > 2) {
                                rank = 2;
                            }
                            fonts[3].currentPalette = 2;
                            drawTextById(66 + rank, 3, 120, 5, 17);
                            values = medalThresholds;
                            valueIndex = 0 + rank;
                            drawText(formatTime(values[valueIndex], TIME_MINUTE | TIME_SECOND | TIME_CENTI), 3, 120, 22, 17);
                        } else if (gameMode == 2) {
                            int rank;
                            // In mode 2 a positive raceRank is shifted down by one before the
                            // cap.
                            if ((rank = raceRank > 0 ? raceRank - 1 : raceRank) > 2) {
                                rank = 2;
                            }
                            fonts[3].currentPalette = 2;
                            drawTextById(66 + rank, 3, 120, 5, 17);
                            values = medalThresholds;
                            valueIndex = 2 - rank;
                            drawText(formatTime(values[valueIndex], TIME_MINUTE | TIME_SECOND | TIME_CENTI), 3, 120, 22, 17);
                        }
                        hudDirtyFlags &= ~0x800;
                    }
                    if ((hudDirtyFlags & 0x1000) != 0) {
                        fonts[3].currentPalette = 3;
                        int labelTextId;
                        int labelFont;
                        int labelTextX;
                        int labelTextY;
                        int labelAnchor;
                        if (gameMode == 3) {
                            drawTextById(47, 3, 120, 40, 17);
                            fonts[3].currentPalette = 2;
                            labelTextId = 69;
                            labelFont = 3;
                            labelTextX = 235;
                            labelTextY = 40;
                            labelAnchor = 24;
                            drawTextById(labelTextId, labelFont, labelTextX, labelTextY, labelAnchor);
                        } else if (gameMode == 2) {
                            labelTextId = 48;
                            labelFont = 3;
                            labelTextX = 120;
                            labelTextY = 40;
                            labelAnchor = 17;
                            drawTextById(labelTextId, labelFont, labelTextX, labelTextY, labelAnchor);
                        }
                        fonts[3].currentPalette = 3;
                        drawText(formatTime(timedScore, TIME_MINUTE | TIME_SECOND | TIME_CENTI), 3, 120, 58, 17);
                    }
                    if ((hudDirtyFlags & 0x2000) != 0) {
                        if (gameMode == 3) {
                            if (penaltySeconds > 0L) {
                                drawText(new StringBuffer().append("+").append(penaltySeconds).append(".0 S").toString(), 3, 235, 58, 24);
                            } else {
                                drawText("0.0 S", 3, 235, 58, 24);
                            }
                        } else if (gameMode == 2) {
                            if (carsAhead > 0) {
                                fonts[3].currentPalette = 0;
                                drawText(new StringBuffer().append("").append(carsCrashed).toString(), 3, 120, 80, 17);
                            }
                            if (infoLabel != null && infoLabelFrames > 0) {
                                fonts[3].currentPalette = 1;
                                drawText(infoLabel, 3, 120, 120, 17);
                                infoLabelFrames--;
                            }
                        }
                    }
                }
                if ((hudDirtyFlags & 0x10000) != 0 && (mask & 0x60) != 0) {
                    drawSpeedometer();
                    hudDirtyFlags &= ~0x10000;
                }
            }
            drawHeader2();
            drawBoostGauge();
            setClip(0, 0, 240, 320);
            if ((gameMode == 0 || gameMode == 1) && spawnMeter == 250) {
                if (state == 47 || state == 48 || state == 49 || state == 51) {
                    SpriteSheet icon;
                    int frame;
                    // With a full meter in these states the icon palette toggles every 8 frames to
                    // make it blink.
                    if ((animationTick >> 3 & 1) == 0) {
                        icon = fonts[3];
                        frame = 0;
                    } else {
                        icon = fonts[3];
                        frame = 1;
                    }
                    icon.currentPalette = frame;
                }
                fonts[3].drawFrame(currentGraphics, 134, 132, 15, 0);
            }
            fonts[3].currentPalette = 0;
            if (noticeTimer > 0) {
                // noticeTimer counts down by the frame time, and the bitmap is shown until it
                // reaches zero.
                noticeTimer -= frameTimeStep;
                drawNotice(25, 114);
            }
        }
        // The results table is drawn whenever raceState is -1, on top of whichever branch ran
        // above. Mode 4 shows only the heading.
        if (playerCar.cameraView == -1) {
            fonts[3].currentPalette = 0;
            drawTextById(49, 3, 120, 40, 17);
            int lineY = 70;
            String label = "";
            if (gameMode == 4) {
                fonts[3].currentPalette = 1;
                return;
            }
            for (int line = 0; line < 3; line++) {
                fonts[3].currentPalette = 1;
                drawTextById(66 + line, 3, 110, lineY, 24);
                String text;
                if (gameMode == 1) {
                    // In mode 1 the table lists plain numbers; modes 2 and 3 list times in
                    // opposite orders. Any other mode reuses the previous label, starting from an
                    // empty string.
                    text = new StringBuffer().append("").append(medalThresholds[2 - line]).append(" ").toString();
                    label = text;
                } else {
                    int[] values;
                    int valueIndex;
                    if (gameMode == 2) {
                        values = medalThresholds;
                        valueIndex = 2 - line;
                        text = formatTime(values[valueIndex], TIME_MINUTE | TIME_SECOND | TIME_CENTI);
                        label = text;
                    } else if (gameMode == 3) {
                        values = medalThresholds;
                        valueIndex = 0 + line;
                        text = formatTime(values[valueIndex], TIME_MINUTE | TIME_SECOND | TIME_CENTI);
                        label = text;
                    }
                }
                drawText(label, 3, 130, lineY, 20);
                lineY += 15;
            }
        }
    }

    private static void updateNeedleAngle(int deltaTime) {
        needleAngle = 1024;
        int lo = playerCar.speedSteps[Vehicle.gear - 1];
        int hi = playerCar.speedSteps[Vehicle.gear];
        int t;
        int clamped;
        // t is the progress through the current checkpoint segment scaled to 512 and clamped to
        // 0..768, so needleAngle ends up in 1024..1792. Halfway through a segment gives 256, so
        // the angle is 1280. Vehicle.gear must be at least 1, and the two checkpoints
        // must differ, or the division fails.
        if ((t = (playerCar.speed - lo) * 512 / (hi - lo)) > 768) {
            clamped = 768;
            t = clamped;
        } else if (t < 0) {
            clamped = 0;
            t = clamped;
        }
        needleAngle += t;
        if (playerCar.speed != playerCar.lastSpeed) {
            // When the player moved, the angle blends from drawnNeedleAngle toward the target with weight
            // deltaTime * 5 clamped to 0..4096. A deltaTime of 400 gives 2000/4096, about halfway. The
            // animationTick & 0x10 term then adds 0 or 16, switching every 16 frames.
            needleAngle = drawnNeedleAngle + (Math.min(Math.max(deltaTime * 5, 0), 4096) * ((needleAngle & 0x7ff) - drawnNeedleAngle) >> 12);
            needleAngle += animationTick & 0x10;
        }
    }

    private static void drawCrashScreen() {
        int slideA = 0;
        int slideB = 0;
        int lineLen = 0;
        // progress counts up as crashCountdown falls from 14336. Over the first 2048 units the black
        // bars slide in; at 1024 the top is 20 high and the bottom 17. Over the next 1638 units
        // the line grows from 0 to 169 pixels.
        int progress = 14336 - crashCountdown;
        setClip(0, 0, 240, 320);
        int topH;
        int bottomH;
        if (progress < 2048) {
            topH = 40 * progress / 2048;
            bottomH = 35 * progress / 2048;
        } else {
            topH = 40;
            bottomH = 35;
            lineLen = progress < 3686 ? 169 * (progress - 2048) / 1638 : 169;
        }
        byte itemIndex;
        if ((itemIndex = raceSetup[4]) == 1) {
            fonts[3].currentPalette = 0;
            drawMultilineText(wrapText(Strings.getText(95), 3, 160), 3, 120, 60, 17);
            spriteTable[LevelTables.rewardItems[itemIndex][1]].drawFrame(currentGraphics, 0, -20, 320, 0);
        }
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 240, topH);
        // The bottom fill is taller than the space left and is cut off by the clip at the screen
        // edge.
        currentGraphics.fillRect(0, 320 - bottomH, 240, 320);
        // The header sprite and its title move with the top bar, so they slide in together.
        spriteTable[28].drawFrame(currentGraphics, 0, 0, topH - 40, 0);
        currentGraphics.setColor(7704471);
        currentGraphics.drawLine(240, 20, 240 - lineLen, 20);
        fonts[0].currentPalette = 0;
        drawTextById(70, 0, 120, 25 - (40 - topH), 17);
        if (state != 43) {
            fonts[3].currentPalette = 0;
            drawTextById(72, 3, 120, 303 + (35 - bottomH), 3);
        }
        // While the line is growing the bottom sprite is revealed in step with it; after that its
        // animation loops with animationTick.
        if (progress > 2048) {
            if (progress < 3686) {
                Vehicle.drawRevealed(spriteTable[28], 0, 0, 285, progress - 2048, 3686);
                return;
            }
            int animationFrameCount = spriteTable[28].getRecordCount(1);
            spriteTable[28].drawRecord(currentGraphics, 1, animationTick % animationFrameCount, 0, 285, 0);
        }
    }

    private static void drawMessage(byte[] message, int y, int anchor) {
        currentGraphics.setColor(0);
        fillClippedRect(0, 0, 240, 54);
        fillClippedRect(0, 289, 240, 31);
        // The top and bottom bars are always cleared to black; the message text is skipped in
        // state 43 or when there is none.
        if (message != null && state != 43) {
            drawUtf8Text(wrapUtf8(message, 3, 230), 3, 120, y, anchor);
        }
        drawBackdrop();
    }

    private static void drawBoostGauge() {
        // The bar is repainted only when a target moved; the drawn values are cached in drawnGaugeTrail
        // and drawnGaugeLag at the end. A value from 0..4096 maps to x 21..112; for example 2048 lands
        // at 45 + 21 + 9 = 75.
        if (drawnGaugeTrail != gaugeTrail || drawnGaugeLag != gaugeLag) {
            int barX;
            // The clip starts at the smaller of the old and new positions, so the part left behind
            // by a shrinking bar is covered by the background frame.
            setClip(barX = (Math.min(drawnGaugeLag, gaugeLag) * 91 >> 12) + 21, 305, 103, 12);
            hudSprite.drawFrame(currentGraphics, 6, 21, 319, 0);
            int valueX = (gaugeValue * 91 >> 12) + 21 + 9;
            int lagX = (gaugeLag * 91 >> 12) + 21 + 9;
            int trailX = (gaugeTrail * 91 >> 12) + 21 + 9;
            // slanted bar, one line per pixel row
            for (int row = 0; row < 9; row++) {
                currentGraphics.setColor(HudTables.barColors[0][row]);
                // Each row starts one pixel further left, which slants the bar's edges.
                currentGraphics.drawLine(valueX - row, 306 + row, 121 - row, 306 + row);
                if (gaugeValue != gaugeTrail) {
                    currentGraphics.setColor(HudTables.barColors[1][row]);
                    currentGraphics.drawLine(trailX - row, 306 + row, valueX - row, 306 + row);
                }
                if (gaugeValue != gaugeLag) {
                    currentGraphics.setColor(HudTables.barColors[2][row]);
                    currentGraphics.drawLine(lagX - row, 306 + row, valueX - row, 306 + row);
                }
            }
            drawnGaugeTrail = gaugeTrail;
            drawnGaugeLag = gaugeLag;
        }
    }

    // Draws a centred box sized for the given number of lines plus the footer bar; returns the box top.
    private static int drawMessageBox(int lineCount, int color, int firstTextId, int secondTextId) {
        // Each line takes 17 px, plus one extra line and 20 px of padding. lineCount 2 gives 71 px
        // high with top (320 - 71) / 2 = 124.
        int height = 17 * (lineCount + 1) + 20;
        int top = (320 - height) / 2;
        currentGraphics.setColor(color);
        fillClippedRect(0, top, 240, height);
        int footerX;
        int footerY;
        int footerWidth;
        int footerHeight;
        // The footer bar runs to the bottom of the 320-pixel screen, starting at 285 or 289.
        if (crashInProgress) {
            footerX = 0;
            footerY = 285;
            footerWidth = 240;
            footerHeight = 35;
        } else {
            footerX = 0;
            footerY = 289;
            footerWidth = 240;
            footerHeight = 31;
        }
        fillClippedRect(footerX, footerY, footerWidth, footerHeight);
        String firstText = null;
        String secondText = null;
        // A negative id means no text. A failed lookup leaves that text null.
        try {
            if (secondTextId >= 0) {
                secondText = Strings.getText(secondTextId);
            }
            if (firstTextId >= 0) {
                firstText = Strings.getText(firstTextId);
            }
        } catch (Exception ignored) {}
        showTextPairAt(firstText, secondText, 0);
        return top;
    }

    private static void drawBackdrop() {
        spriteTable[47].drawFrame(currentGraphics, 6, 0, 320, 0);
    }

    private static void drawSpeedometer() {
        // When the HUD is not dirty, only the speed and gauge area is redrawn. The clip is reset
        // to the full 240x320 screen at the end.
        if (!redrawAll) {
            setClip(148, 294, 70, 24);
        }
        hudSprite.drawFrame(currentGraphics, 7, 231, 320, 0);
        if (gameMode == 4) {
            hudSprite.drawFrame(currentGraphics, 8, 231, 320, 0);
        }
        fonts[0].currentPalette = 0;
        drawTextById(metricUnits ? 25 : 26, 0, 184, 313, 20);
        fonts[3].currentPalette = 0;
        drawNumberWidth(toDisplaySpeed(playerCar.speed), -1, 0, 3, 182, 307, 24);
        fonts[3].currentPalette = 1;
        drawText(new StringBuffer().append("").append(Vehicle.gear).toString(), 3, 207, 302, 24);
        // gauge needle
        int needleX = 201 + (Strings.cosTable[needleAngle & 0x7ff] * 11 >> 12);
        int needleY = 317 + (Strings.cosTable[512 - needleAngle & 0x7ff] * 11 >> 12);
        currentGraphics.setColor(0);
        currentGraphics.drawLine(201, 319, needleX, needleY);
        currentGraphics.drawLine(203, 317, needleX, needleY);
        currentGraphics.setColor(9575936);
        currentGraphics.drawLine(201, 317, needleX, needleY);
        currentGraphics.drawLine(201, 318, needleX, needleY);
        currentGraphics.drawLine(202, 317, needleX, needleY);
        currentGraphics.drawLine(202, 318, needleX, needleY);
        drawnNeedleAngle = needleAngle;
        setClip(0, 0, 240, 320);
    }

    /**
     * Drawn after drawRaceHud on the frames that put a big graphic in the middle: every countdown
     * frame, the speed banner and every frame after the finish. drawRaceHud redraws the speed and
     * rev gauge only when its dirty bit 0x10000 comes round, but here the needle has to follow needleAngle
     * on every frame. In the countdown this matters for the launch: at GO the launch band is read
     * from drawnNeedleAngle, which only drawSpeedometer sets, to the needle angle it has just drawn.
     */
    private static void redrawSpeedometer() {
        // drawRaceHud has already removed the shake offset, so the gauge is drawn in place.
        drawSpeedometer();
        // The gauge is up to date, so the next HUD pass need not draw it again.
        hudDirtyFlags &= ~0x10000;
    }

    // Projects the next ten road segments from the camera onto the screen.
    private static void projectRoad() throws Exception {
        int farX = 0;
        int farDepth = 0;
        int farY = 0;
        int segment = cameraSegment;
        int curve = cameraHeading;
        int pitch = segmentPitches[segment] - smoothedRoadPitch;
        int x = -cameraLateralX;
        int depth = -cameraOffset;
        int base = -cameraHeight;
        // Height of the player above the start of its segment: player.offset times the sine of
        // the pitch difference. If the camera trails into the previous segment, a full 1024-unit
        // segment's rise is added, which is 0 on a level road.
        int rise = playerCar.offset * Strings.cosTable[512 - (segmentPitches[playerCar.segment] - smoothedRoadPitch) & 0x7ff] >> 12;
        if (playerCar.segment != cameraSegment) {
            // cosTable[512 - a] is the sine, since angles wrap at 2048 (mask 0x7ff). "<< 10 >>
            // 12" scales by 1024 / 4096.
            rise += Strings.cosTable[512 - (segmentPitches[cameraSegment] - smoothedRoadPitch) & 0x7ff] << 10 >> 12;
        }
        int y = base - (rise + smoothedPlayerHeight);
        int roadWidth = roadHalfWidth << 1;
        int stepDepth = 0;
        int i;
        for (i = 0; i < 10; i++) {
            layerDrawCounts[i] = 0;
            layerBaseCounts[i] = 0;
            int stepX = -Strings.cosTable[512 - curve & 0x7ff];
            stepDepth = Strings.cosTable[curve & 0x7ff] * Strings.cosTable[pitch & 0x7ff] >> 12;
            short stepY = Strings.cosTable[512 - pitch & 0x7ff];
            layerSegments[i] = segment;
            layerRoadX[i] = x;
            layerRoadDepth[i] = depth;
            layerRoadY[i] = y;
            layerStepX[i] = stepX;
            layerStepDepth[i] = stepDepth;
            layerStepY[i] = stepY;
            int nearX = x - roadHalfWidth;
            int nearDepth = depth;
            int nearY = y;
            // Each segment advances a unit direction of up to 4096 shifted right by 2, so a
            // segment is 1024 units long. This matches the 1024 added to cameraOffset in
            // updateFrame, and ten segments reach 10240.
            x += stepX >> 2;
            depth += stepDepth >> 2;
            y += stepY >> 2;
            farX = x - roadHalfWidth;
            farDepth = depth;
            farY = y;
            // A width and scale of 0 mark a segment not in front of the near plane. renderRoad
            // skips a segment unless both its ends are nonzero.
            roadScreenWidths[i] = 0;
            layerScales[i] = 0;
            if (farDepth >= 500) {
                // clip the near end to the near plane
                if (nearDepth < 500) {
                    nearX = (farX - nearX) * (500 - nearDepth) / (farDepth - nearDepth) + nearX;
                    nearY = (farY - nearY) * (500 - nearDepth) / (farDepth - nearDepth) + nearY;
                    nearDepth = 500;
                }
                int scale = (popupY << 12) / nearDepth;
                int screenY = horizonScreenY - (nearY * scale >> 12);
                int screenX = 120 + (nearX * scale >> 12);
                int width;
                // The minimum width 22 matches the narrowest road strip. Widening a narrower road
                // moves screenX left by half the added width, so the road stays centred.
                if ((width = roadWidth * scale >> 12) < 22) {
                    screenX += width - 22 >> 1;
                    width = 22;
                } else if (width > 518) {
                    int excess = width - 518;
                    screenX += (excess >> 1) + excess * cameraLateralX / (roadHalfWidth << 1);
                    width = 518;
                }
                roadScreenX[i] = screenX;
                roadScreenY[i] = screenY;
                roadScreenWidths[i] = width;
                layerScales[i] = scale;
            }
            // The track is a loop, so segment indices wrap at trackSegmentCount.
            segment++;
            if (segment >= trackSegmentCount) {
                segment = 0;
            }
            curve += segmentCurves[segment];
            pitch = segmentPitches[segment] - smoothedRoadPitch;
        }
        roadScreenWidths[i] = 0;
        layerScales[i] = 0;
        // The last far point is stored only when it lies beyond the near plane and the road still
        // heads away. Otherwise entry 10 keeps width 0 and marks no visible end. The arrays
        // therefore need 11 entries.
        if (farDepth >= 500 && stepDepth > 0) {
            int scale = (popupY << 12) / farDepth;
            int screenY = horizonScreenY - (farY * scale >> 12);
            int screenX = 120 + (farX * scale >> 12);
            int width = roadWidth * scale >> 12;
            layerRoadX[i] = x;
            layerRoadDepth[i] = depth;
            layerRoadY[i] = y;
            if (width < 22) {
                screenX += width - 22 >> 1;
                width = 22;
            }
            roadScreenX[i] = screenX;
            roadScreenY[i] = screenY;
            roadScreenWidths[i] = width;
            layerScales[i] = scale;
        }
    }

    // Draws the projected road front to back, with side walls and ground fill.
    private static void renderRoad() {
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftWallX = 0;
        int rightWallX = 0;
        int wallStarted = 0;
        int leftWall = 0;
        int rightWall = 0;
        int segment = cameraSegment;
        roadTopY = 289;
        int bottom = 289;
        int left = 0 - viewOriginX;
        int width = 240;
        int right = left + 240;
        currentGraphics.setColor(16711680);
        clipToPlayArea();
        for (int i = 0; i < 10; i++) {
            int leftDone = 0;
            int rightDone = 0;
            if (roadScreenWidths[i] != 0 && roadScreenWidths[i + 1] != 0) {
                // The clip window in effect for each drawn segment is recorded. Index 10 receives
                // the final window after the loop.
                layerClipBottoms[i] = bottom;
                layerClipLefts[i] = left;
                layerClipWidths[i] = width;
                int nearX = roadScreenX[i];
                int nearY = roadScreenY[i];
                int nearWidth = roadScreenWidths[i];
                int farX = roadScreenX[i + 1];
                int farY = roadScreenY[i + 1];
                int farWidth = roadScreenWidths[i + 1];
                // Bits 2-3 and 4-5 give how many lanes are cut from the left and right. If
                // together they reach laneCount, the road collapses to zero width at its centre
                // and no strips are drawn.
                int leftLanes = segmentLaneFlags[segment] >> 2 & 3;
                int rightLanes = segmentLaneFlags[segment] >> 4 & 3;
                int nearLeft;
                int farLeft;
                int nearRoadWidth;
                int farRoadWidth;
                if (leftLanes <= 0 && rightLanes <= 0) {
                    nearLeft = nearX;
                    farLeft = farX;
                    nearRoadWidth = nearWidth;
                    farRoadWidth = farWidth;
                } else if (leftLanes + rightLanes >= laneCount) {
                    nearLeft = nearX + (nearWidth >> 1);
                    farLeft = farX + (farWidth >> 1);
                    nearRoadWidth = 0;
                    farRoadWidth = 0;
                } else {
                    int nearLaneWidth = nearWidth / laneCount;
                    int farLaneWidth = farWidth / laneCount;
                    int nearCut = nearLaneWidth * leftLanes;
                    int farCut = farLaneWidth * leftLanes;
                    nearLeft = nearX + nearCut;
                    nearRoadWidth = nearWidth - (nearCut + nearLaneWidth * rightLanes);
                    farLeft = farX + farCut;
                    farRoadWidth = farWidth - (farCut + farLaneWidth * rightLanes);
                }
                // A change in lane layout restarts the wall, so its sides are re-read and the
                // first piece reaches the screen edge.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    wallStarted = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte flags = segmentWallFlags[segment];
                if (nearY >= 54 && farY <= 289) {
                    int depth = layerRoadDepth[i];
                    // Fog is 0 up to fogStartDepth and reaches 256 at depth 10240, the end of ten
                    // segments. With fogStartDepth 5120, depth 7680 gives (2560 << 8) / 5120 = 128.
                    int fog = depth > fogStartDepth ? (depth - fogStartDepth << 8) / (10240 - fogStartDepth) : 0;
                    // The top two flag bits choose the side treatment. 0x80 fills upright blocks
                    // from row 54 down to roadTopY, with sides taken from bits 0 and 1. 0x40 draws
                    // sloped walls whose type is the low nibble.
                    if ((flags & 0xc0) == 128) {
                        if (wallStarted == 0) {
                            leftWall = (flags & 1) != 0 ? 1 : 0;
                            rightWall = (flags & 2) != 0 ? 1 : 0;
                        }
                        int baseColor = (segment & 1) == 0 ? uprightWallColorEven : uprightWallColorOdd;
                        int color = blendColor(sceneryFogColor, baseColor, fog);
                        currentGraphics.setColor(color);
                        int top = roadTopY;
                        if (leftWall != 0) {
                            int start;
                            int end;
                            if (nearLeft < farLeft) {
                                start = nearLeft;
                                end = farLeft;
                            } else {
                                start = farLeft;
                                end = nearLeft;
                                if (nearLeft > left) {
                                    layerClipWidths[i] += layerClipLefts[i] - end;
                                    layerClipLefts[i] = end;
                                }
                            }
                            if (end > right) {
                                end = right;
                            }
                            if (end > left) {
                                // A new wall, or the nearest segment, is extended out to the
                                // screen edge, offset by the shake.
                                if (wallStarted == 0 || i == 0) {
                                    start = 0 - viewOriginX;
                                }
                                if (start < left) {
                                    start = left;
                                }
                                currentGraphics.fillRect(start, 54, end - start, top - 54);
                                // The left wall narrows the window [left, right) that every
                                // farther segment is clipped to.
                                width += left - end;
                                left = end;
                            }
                            leftDone = 1;
                        }
                        if (rightWall != 0) {
                            int outer = nearLeft + nearRoadWidth;
                            int inner;
                            if ((inner = farLeft + farRoadWidth) > outer) {
                                int swap = outer;
                                outer = inner;
                                inner = swap;
                                if (swap < right) {
                                    layerClipWidths[i] = inner - layerClipLefts[i];
                                }
                            }
                            if (inner < left) {
                                inner = left;
                            }
                            if (inner < right) {
                                if (wallStarted == 0 || i == 0) {
                                    outer = 240 - viewOriginX;
                                }
                                if (outer > right) {
                                    outer = right;
                                }
                                currentGraphics.fillRect(inner, 54, outer - inner, top - 54);
                                width = inner - left;
                            }
                            rightDone = 1;
                        }
                        wallStarted = 1;
                    }
                    right = left + width;
                    // If the far end is lower on screen than the near end, the segment faces away
                    // and is not filled. Only the clip bottom is pulled up to the near row.
                    if (nearY < farY) {
                        if (nearY < bottom) {
                            bottom = nearY + 1;
                        }
                        layerClipBottoms[i] = bottom;
                    } else if (nearY >= farY) {
                        int row = nearY;
                        // Rows at or below roadTopY are already covered by nearer segments, and
                        // row 289 and below is the footer. Starting above both means each screen
                        // row is filled at most once.
                        if (nearY >= roadTopY) {
                            row = roadTopY - 1;
                        } else if (row >= 289) {
                            row = 288;
                        }
                        if (farY < 54) {
                            farY = 54;
                        }
                        if (row >= farY && layerClipWidths[i] > 0) {
                            int groundBase = (segment & 1) == 0 ? groundColorEven : groundColorOdd;
                            int groundColor = blendColor(groundFogColor, groundBase, fog);
                            if ((flags & 0xc0) == 64) {
                                int wallType = flags & 0xf;
                                int wallBase = wallTypeColors[wallType][segment & 1];
                                int wallColor = blendColor(sceneryFogColor, wallBase, fog);
                                int wallWidth = wallTypeWidths[wallType];
                                int farScale = layerScales[i + 1];
                                if (wallStarted == 0) {
                                    leftWall = 0;
                                    rightWall = 0;
                                    byte sides = wallTypeSides[wallType];
                                    int nearOffset = wallWidth * layerScales[i] >> 12;
                                    if ((sides & 1) != 0) {
                                        leftWallX = nearLeft - nearOffset;
                                        leftWall = 1;
                                    }
                                    if ((sides & 2) != 0) {
                                        rightWallX = nearLeft + nearRoadWidth + nearOffset;
                                        rightWall = 1;
                                    }
                                    wallStarted = 1;
                                }
                                int farOffset = wallWidth * farScale >> 12;
                                int leftLimit = 0;
                                if (leftWall != 0) {
                                    int previousX = leftWallX;
                                    int nextX;
                                    leftWallX = nextX = farLeft - farOffset;
                                    fillRightEdge(previousX, nextX, nearLeft + 2, farLeft + 2, nearY, farY, left, groundColor, wallColor);
                                    leftDone = 1;
                                    leftLimit = Math.max(nearLeft, farLeft);
                                }
                                if (rightWall != 0) {
                                    int previousX = rightWallX;
                                    int nextX;
                                    rightWallX = nextX = farLeft + farRoadWidth + farOffset;
                                    fillLeftEdge(previousX, nextX, nearLeft + nearRoadWidth - 2, farLeft + farRoadWidth - 2, nearY, farY, leftLimit, right, groundColor, wallColor);
                                    rightDone = 1;
                                }
                            }
                            if (leftDone == 0) {
                                int edge = Math.min(Math.max(nearLeft, farLeft) + 2, right);
                                if (left < edge) {
                                    currentGraphics.setColor(groundColor);
                                    currentGraphics.fillRect(left, farY, edge - left, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int edge = Math.max(Math.min(nearLeft + nearRoadWidth, farLeft + farRoadWidth) - 2, left);
                                if (right > edge) {
                                    currentGraphics.setColor(groundColor);
                                    currentGraphics.fillRect(edge, farY, right - edge, nearY - farY);
                                }
                            }
                            // 16.16 fixed-point steps per scanline
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            int xPos = (nearX << 16) + (row - nearY) * xStep;
                            int widthPos = (nearWidth << 16) + (row - nearY) * widthStep;
                            int newTop;
                            if (leftLanes + rightLanes < laneCount) {
                                Image[] strips = roadStripImages[segment & 1];
                                while (row >= farY) {
                                    int stripWidth = widthPos >> 16;
                                    // Strip images are pre-rendered in 4-pixel width steps
                                    // starting at 22. A width of 100 picks index 19. The clamps to
                                    // 22..518 in projectRoad keep the index between 0 and 124.
                                    int index = stripWidth - 22 >> 2;
                                    int imageWidth = strips[index].getWidth();
                                    int stripX = (xPos >> 16) - (imageWidth - stripWidth >> 1);
                                    int srcX = roadStripLaneWidths[index] * leftLanes;
                                    int destX = stripX + srcX;
                                    int drawWidth = imageWidth - (srcX + roadStripLaneWidths[index] * rightLanes);
                                    int overflow;
                                    if ((overflow = destX - layerClipLefts[i]) < 0) {
                                        drawWidth += overflow;
                                        srcX -= overflow;
                                        destX = layerClipLefts[i];
                                    }
                                    int excess;
                                    if ((excess = layerClipLefts[i] + layerClipWidths[i] - (destX + drawWidth)) < 0) {
                                        drawWidth += excess;
                                    }
                                    if (drawWidth > 0) {
                                        currentGraphics.drawRegion(strips[index], srcX, 0, drawWidth, 1, 0, destX, row, Graphics.TOP | Graphics.LEFT);
                                    }
                                    row--;
                                    xPos -= xStep;
                                    widthPos -= widthStep;
                                }
                                newTop = row + 1;
                            } else {
                                newTop = farY;
                            }
                            // roadTopY moves up to the last row filled, so the farther segments
                            // drawn next cannot paint over this one.
                            roadTopY = newTop;
                        }
                    }
                }
                if (++segment >= trackSegmentCount) {
                    segment = 0;
                }
                // Flag 0x20 ends the current wall after this segment.
                if ((flags & 0x20) != 0) {
                    wallStarted = 0;
                }
            } else if (++segment >= trackSegmentCount) {
                segment = 0;
            }
        }
        layerClipLefts[10] = left;
        layerClipWidths[10] = width;
    }

    private static void updateFrame(int delta) throws Exception {
        // true when the next eight segments all keep turning the same way
        longCurveAhead = false;
        // longCurveAhead needs the current curve and the next eight to share a nonzero sign. A straight
        // or a reversal breaks it, because the product is then <= 0.
        if (segmentCurves[playerCar.segment] != 0) {
            int turnChanges = 0;
            for (int ahead = 1; ahead <= 8; ahead++) {
                int nextCurve = segmentCurves[(playerCar.segment + ahead) % trackSegmentCount];
                if (segmentCurves[playerCar.segment] * nextCurve <= 0) {
                    turnChanges = 1;
                    break;
                }
            }
            if (turnChanges == 0) {
                longCurveAhead = true;
            }
        }
        playerCar.updatePlayer(delta);
        playerCar.move(delta);
        // Modes 2 and 3 neither update nor check rival, opponent, blocker or chaser. The ghost and
        // others run in every mode.
        if (gameMode != 2 && gameMode != 3) {
            bonusTruck.updateRival(delta);
            bonusTruck.move(delta);
        }
        if (gameMode != 2 && gameMode != 3) {
            opponentCar.updateOpponent(delta);
            opponentCar.move(delta);
        }
        if (gameMode != 2 && gameMode != 3) {
            blockerCar.updateBlocker(delta);
            blockerCar.move(delta);
        }
        bossCar.updateGhost(delta);
        for (int k = 0; k < trafficCars.length; k++) {
            trafficCars[k].updateTraffic(delta);
        }
        // Contacts are checked only after every object has moved this frame. While the player is
        // crashed, no further contacts are handled.
        playerCar.checkContact();
        if (!playerCar.crashed) {
            for (int k = 0; k < trafficCars.length; k++) {
                if (trafficCars[k].active) {
                    trafficCars[k].handleContact();
                }
            }
            if (gameMode != 2 && gameMode != 3 && opponentCar.active) {
                opponentCar.checkContact();
                opponentCar.handleContact();
            }
            if (gameMode != 2 && gameMode != 3 && bonusTruck.active) {
                bonusTruck.handleContact();
            }
        }
        if (gameMode != 2 && gameMode != 3) {
            chaserCar.updateChaser(delta);
        }
        if (gameMode != 2 && gameMode != 3 && !playerCar.crashed && blockerCar.active) {
            blockerCar.checkContact();
            blockerCar.handleContact();
        }
        if (!raceFinished) {
            if (gameMode == 5) {
                if (!opponentCar.active) {
                    // With the opponent inactive, rank is 0 only when leadOverPlayer() is 0 or less.
                    raceRank = opponentCar.leadOverPlayer() <= 0 ? 0 : 1;
                } else {
                    raceRank = 0;
                    if (opponentCar.distanceTo(playerCar) > -100) {
                        raceRank = raceRank + 1;
                    }
                }
            } else if (gameMode == 2) {
                // Rank drops one tier each time timedScore reaches the next limit: rank 3 checks
                // medalThresholds[0], 2 checks [1] and 1 checks [2]. At most one step happens per
                // frame.
                if (raceRank > 0 && timedScore >= medalThresholds[3 - raceRank]) {
                    raceRank--;
                    if (shownRank != raceRank) {
                        redrawAll = true;
                    }
                    if (raceRank < 0) {
                        raceRank = 0;
                    }
                }
            } else if (gameMode == 3) {
                // Penalty seconds become milliseconds in long arithmetic. With limits {60000,
                // 90000, 120000}, a total of 95000 gives rank 2, and a total of exactly 120000
                // gives 3.
                if (timedScore + penaltySeconds * 1000L < medalThresholds[2]) {
                    for (int k = 0; k < 3; k++) {
                        int limit = medalThresholds[0 + k];
                        if (timedScore + penaltySeconds * 1000L <= limit) {
                            raceRank = k;
                            break;
                        }
                    }
                } else {
                    raceRank = 3;
                }
                if (shownRank != raceRank) {
                    redrawAll = true;
                }
            } else {
                raceRank = opponentCar.place;
                if (opponentCar.active && opponentCar.distanceTo(playerCar) > -100) {
                    raceRank = raceRank + 1;
                }
            }
        }
        // Modes 2 and 3 have already compared shownRank above to mark the HUD dirty, so shownRank
        // must be updated only here.
        if (shownRank != raceRank) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
                hudDirtyFlags |= 0x10;
            }
            shownRank = raceRank;
        }
        horizonScreenY = 190 + (cameraPitch >> 1);
        cameraSideShift = 0;
        // smoothedPlayerHeight eases toward the player height by delta * 5 / 4096 of the gap each frame. Delta
        // 100 closes about 12%, and delta 820 or more snaps. The clamp keeps it from overshooting.
        smoothedPlayerHeight += Math.min(Math.max(delta * 5, 0), 4096) * (playerCar.height - smoothedPlayerHeight) >> 12;
        cameraSegment = playerCar.segment;
        cameraOffset = playerCar.offset - (640 + cameraDistance);
        int baseX;
        int angle;
        // Trailing by 640 + cameraDistance may put the camera in the previous segment. Only one
        // step back is handled, so the trail must not exceed 1024 + player.offset.
        if (cameraOffset < 0) {
            cameraOffset += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += trackSegmentCount;
            }
            cameraHeading = -(segmentCurves[playerCar.segment] * playerCar.offset) >> 10;
            cameraLateralX = playerCar.lane;
            cameraLateralX -= Strings.cosTable[512 - cameraHeading & 0x7ff] << 10 >> 12;
            baseX = cameraLateralX;
            angle = cameraHeading + segmentCurves[playerCar.segment];
        } else {
            cameraHeading = segmentCurves[playerCar.segment] * (1024 - playerCar.offset) >> 10;
            baseX = playerCar.lane;
            angle = cameraHeading;
        }
        cameraLateralX = baseX - (Strings.cosTable[512 - angle & 0x7ff] * playerCar.offset >> 12);
        if (!speedBannerPending) {
            cameraLateralX += cameraSideShift;
        }
        // Pitch eases the same way at delta * 3, snapping from delta 1366.
        smoothedRoadPitch += Math.min(Math.max(delta * 3, 0), 4096) * (segmentPitches[cameraSegment] - smoothedRoadPitch) >> 12;
        int travel = backdropScrollBase + (segmentCurves[playerCar.segment] * playerCar.offset >> 10);
        // The backdrop offset wraps every 2048 units and is mapped onto 240 pixels. A value of
        // 1024 gives 120 px. The separate far and near divisors set how fast each layer moves.
        farBackdropScrollX = 240 * ((travel << 7) / farParallaxDivisor & 0x7ff) >> 11;
        nearBackdropScrollX = 240 * ((travel << 7) / nearParallaxDivisor & 0x7ff) >> 11;
        int climb = backdropClimbBase + (segmentPitches[playerCar.segment] * playerCar.offset >> 10);
        int farTilt = ((Strings.cosTable[512 - smoothedRoadPitch & 0x7ff] << 13) / farParallaxDivisor >> 12) + cameraPitch;
        int nearTilt = ((Strings.cosTable[512 - smoothedRoadPitch & 0x7ff] << 13) / nearParallaxDivisor >> 12) + cameraPitch;
        farBackdropY = farBackdropBaseY + (climb << 2) / farParallaxDivisor + farTilt;
        nearBackdropY = nearBackdropBaseY + (climb << 2) / nearParallaxDivisor + nearTilt;
        updateSpawns(delta);
        updateShake(delta);
        if (gameMode == 5) {
            // handleSlalomState runs only on the frame state changes to 2.
            if (playerCar.state == 2 && playerCar.state != playerCar.prevState) {
                attachOpponent();
            }
            // The event fires on every frame spent in a segment whose index is a multiple of 50.
            if (!opponentCar.active && opponentCar.leadOverPlayer() > 0 && playerCar.segment % 50 == 0) {
                triggerEvent(15);
            }
        }
    }

    /**
     * Reads the driving keys once per race frame (state 47), before the world moves, and sets the
     * player car's controls, which updatePlayer applies. The car accelerates by itself: Left and
     * Right ('4', '6') steer, Down ('8') brakes, and fire, Up, '5' or '2' fire the boost, the keys
     * that rev the engine in the countdown. The touch bands in handlePointerInput press the same
     * keys. While the input lock after GO (inputLockTimer) runs, and after the finish, the keys are
     * not read.
     */
    private static void handleGameInput() throws Exception {
        int steer = 0;
        boolean brake = false;
        if (inputLockTimer <= 0 && !raceFinished) {
            // A held key counts up from 1; a negative value marks its release and is not held.
            if (keyFrameStates[13] > 0 || keyFrameStates[5] > 0) {
                steer = -1;
            } else if (keyFrameStates[14] > 0 || keyFrameStates[7] > 0) {
                steer = 1;
            }
            brake = keyFrameStates[12] > 0 || keyFrameStates[9] > 0;
            // 1 is the first frame of a press, so a held key fires one boost only. A boost spends
            // the whole gauge and lasts two units of boostTime per unit of gauge: a full gauge of
            // 4096 gives 8192, two seconds. The gauge trail in the HUD runs down over that time.
            if ((keyFrameStates[15] == 1 || keyFrameStates[11] == 1 || keyFrameStates[6] == 1 || keyFrameStates[3] == 1)
                    && Vehicle.boostTime <= 0 && boostCharge > 0 && !playerCar.crashed) {
                Vehicle.boostTime = boostCharge << 1;
                boostCharge = 0;
            }
        }
        playerCar.steer = steer;
        playerCar.braking = brake;
        // After the finish the car rolls on without throttle until the results.
        playerCar.throttle = !brake && !raceFinished;
    }

    /**
     * One frame of the crash (state 48) that startCrash opened. The player has no control: the car
     * slides on and loses speed while the world and the other racers move on, and the camera
     * follows it as in the race. The caller counts crashCountdown down and then respawns the car.
     */
    private static void updateCrash() throws Exception {
        playerCar.steer = 0;
        playerCar.braking = false;
        playerCar.throttle = false;
        // A running boost ends with the crash, as the gauge did in startCrash.
        Vehicle.boostTime = 0;
        // The slide takes frameTimeStep * 3 / 4096 of the speed each frame, 15% at frameTimeStep 204,
        // so the car stops well within the 3.5 seconds of the crash. The speed is shifted down
        // first so the product stays inside an int.
        playerCar.speed -= (playerCar.speed >> 4) * Math.min(Math.max(frameTimeStep * 3, 0), 4096) >> 8;
        // updateFrame moves the world and the camera; while playerCar.crashed is set it handles
        // no contacts.
        updateFrame(frameTimeStep);
    }

/**
 * Static-state renderer for a 240-pixel-wide view whose play area spans y 54 to 289. Track layers
 * run from 0 (nearest) to 9. Several per-layer arrays are also read at index 10, so they need at
 * least eleven entries.
 */
    /**
     * Draws layers 9 down to 0 so nearer scenery and vehicles overwrite farther ones. Points
     * project as x = 120 + (x * scale >> 12) and y = horizonScreenY - (y * scale >> 12), where scale is
     * the layer's layerScales entry in 1/4096 units. With scale 2048, a point 100 units right of
     * centre lands at x 170.
     */
    private static void drawTrack() throws Exception {
        int prevWallLeft = 0;
        int prevWallRight = 0;
        int prevWallTop = 0;
        int prevWallDrawn = 0;
        // radialRayShift is read by the ray drawing in drawScene, so drawTrack must run before that
        // each frame.
        radialRayShift = (layerRoadX[3] - layerRoadX[0]) / 10;
        for (int layer = 9; layer >= 0; layer--) {
            clipToPlayArea();
            currentGraphics.clipRect(layerClipLefts[layer], 54, layerClipWidths[layer], layerClipBottoms[layer] - 54);
            int segment = layerSegments[layer];
            int roadX = layerRoadX[layer];
            int depth = layerRoadDepth[layer];
            int roadY = layerRoadY[layer];
            int scale = layerScales[layer];
            // Fog rises linearly from 0 at fogStartDepth to 256 at 10240. With fogStartDepth 2048 and depth
            // 6144 it is (4096 << 8) / 8192 = 128. fogStartDepth must stay below 10240 whenever depth
            // can exceed it, or this divides by zero.
            int fog = depth > fogStartDepth ? ((depth - fogStartDepth) << 8) / (10240 - fogStartDepth) : 0;
            // The banner is drawn only on the layer whose layerSegments is 0, and only while its depth
            // exceeds 500.
            if (segment == 0 && depth > 500) {
                int bannerTopWorldY = roadY + 800;
                int bannerBottomWorldY = roadY + 500;
                int bannerLeft = roadScreenX[layer];
                int bannerRight = bannerLeft + roadScreenWidths[layer];
                int bannerTop = horizonScreenY - ((bannerTopWorldY * scale) >> 12);
                int bannerBottom = horizonScreenY - ((bannerBottomWorldY * scale) >> 12);
                // checkered banner: two rows of eight alternating black and white cells
                for (int cellRow = 0; cellRow < 2; cellRow++) {
                    // The starting shade comes from the row parity, so the two rows are offset by
                    // one cell.
                    int shade = cellRow & 1;
                    for (int cellColumn = 0; cellColumn < 8; cellColumn++) {
                        currentGraphics.setColor(shade == 0 ? 0 : 16777215);
                        // The +1 on width and height keeps the truncation of >> 3 and >> 1 from
                        // leaving gaps between cells.
                        fillClippedRect((((bannerRight - bannerLeft) * cellColumn) >> 3) + bannerLeft, (((bannerBottom - bannerTop) * cellRow) >> 1) + bannerTop,
                                ((bannerRight - bannerLeft) >> 3) + 1, ((bannerBottom - bannerTop) >> 1) + 1);
                        shade = (shade + 1) & 1;
                    }
                }
                currentGraphics.setColor(0);
                currentGraphics.drawLine(bannerLeft, bannerTop, bannerLeft, roadScreenY[layer]);
                currentGraphics.drawLine(bannerRight, bannerTop, bannerRight, roadScreenY[layer]);
            }
            if (bossCar.visible && layer == 2) {
                bossCar.drawBackdrop();
            }
            byte wallFlags = segmentWallFlags[segment];
            // A wall needs both bits of 192 set. Bit 16 then adds side and top pieces.
            if (wallFlags != 0 && (wallFlags & 192) == 192) {
                int wallLeft;
                int wallRight;
                int wallTop;
                // Layer 0 walls span the full 240-pixel width, shifted by viewOriginX, and start at
                // the play-area top of 54.
                if (layer == 0) {
                    wallLeft = 0 - viewOriginX;
                    wallRight = 240 - viewOriginX;
                    wallTop = 54;
                } else {
                    wallLeft = roadScreenX[layer];
                    wallRight = wallLeft + roadScreenWidths[layer];
                    wallTop = horizonScreenY - (((roadY + tunnelHeight) * scale) >> 12);
                }
                // connect this wall segment to the one drawn for the previous (farther) layer
                if (prevWallDrawn != 0) {
                    // Colour pairs alternate with the parity of layerSegments, which stripes successive
                    // wall segments.
                    int sideColor = (segment & 1) == 0 ? tunnelSideColorEven : tunnelSideColorOdd;
                    int topColor = (segment & 1) == 0 ? tunnelTopColorEven : tunnelTopColorOdd;
                    if (fog > 0) {
                        sideColor = blendColor(sceneryFogColor, sideColor, fog);
                        topColor = blendColor(sceneryFogColor, topColor, fog);
                    }
                    // prevWallDrawn is set only after a farther layer drew a wall, so layer + 1 here is
                    // at most 9.
                    int prevWallBottom = roadScreenY[layer + 1];
                    currentGraphics.setColor(topColor);
                    fillClippedRect(wallLeft, wallTop, wallRight - wallLeft, prevWallTop - wallTop);
                    currentGraphics.setColor(sideColor);
                    int wallBottom = roadScreenY[layer];
                    fillTriangle(wallLeft, wallTop, wallLeft, wallBottom, prevWallLeft, prevWallTop);
                    fillTriangle(prevWallLeft, prevWallTop, wallLeft, wallBottom, prevWallLeft, prevWallBottom);
                    fillTriangle(wallRight, wallTop, wallRight, wallBottom, prevWallRight, prevWallTop);
                    fillTriangle(prevWallRight, prevWallTop, wallRight, wallBottom, prevWallRight, prevWallBottom);
                }
                prevWallLeft = wallLeft;
                prevWallRight = wallRight;
                prevWallTop = wallTop;
                prevWallDrawn = 1;
                if ((wallFlags & 16) != 0) {
                    // tunnelCapSideWidth is in 1/1024 of the band width. A 200-pixel band with tunnelCapSideWidth
                    // 256 gives 50-pixel side pieces.
                    int capSideWidth = ((wallRight - wallLeft) * tunnelCapSideWidth) >> 10;
                    int capBottom = roadScreenY[layer];
                    // tunnelHeight must not be 0. The top piece rises by tunnelCapRise/tunnelHeight times the wall's own
                    // height.
                    int capTop = wallTop - (capBottom - wallTop) * tunnelCapRise / tunnelHeight;
                    int capColor = tunnelCapColor;
                    if (fog > 0) {
                        capColor = blendColor(sceneryFogColor, capColor, fog);
                    }
                    currentGraphics.setColor(capColor);
                    fillClippedRect(wallLeft - capSideWidth, capTop, capSideWidth, capBottom - capTop);
                    fillClippedRect(wallRight, capTop, capSideWidth, capBottom - capTop);
                    fillClippedRect(wallLeft, capTop, wallRight - wallLeft, wallTop - capTop);
                    // Clearing prevWallDrawn stops the next nearer wall from joining onto this capped
                    // one.
                    prevWallDrawn = 0;
                }
            }
            short objectCode = segmentObjectCodes[segment];
            // The top four bits pick the kind: 4096 is a sprite, 12288 a vector shape and 8192 a
            // block. Bit 2048 mirrors it, and the low eleven bits index the data tables. Requiring
            // depth > 500 also keeps the division below away from zero.
            if (objectCode != 0 && depth > 500) {
                if ((objectCode & 61440) == 4096) {
                    boolean mirrored = (objectCode & 2048) != 0;
                    int sceneryIndex = objectCode & 2047;
                    short placementOffsetX = sceneryPlacementOffsetsX[sceneryIndex];
                    int sceneryType = sceneryPlacementTypes[sceneryIndex] & 255;
                    int spriteWorldX = placementOffsetX + roadX;
                    int spriteWorldY = sceneryHeights[sceneryType] + roadY;
                    // Scale is capped at 4096, which is full size. With cameraDistance 0 and depth
                    // 1280 it is (640 << 12) / 1280 = 2048, half size.
                    drawScaledBitmap(10 + sceneryType, Math.min(4096, ((640 + cameraDistance) << 12) / depth),
                            120 + ((spriteWorldX * scale) >> 12), horizonScreenY - ((spriteWorldY * scale) >> 12), mirrored ? 1 : 0);
                }
                if ((objectCode & 61440) == 12288 && layer != 0 && layer < 15) {
                    boolean shapeMirrored = (objectCode & 2048) != 0;
                    int shapeIndex = objectCode & 2047;
                    int shapeColor = 0;
                    // Records run in order: type 0 sets the colour for the records after it, 1 is
                    // a rectangle, 2 a triangle and 3 a line. Drawing records that come before any
                    // type 0 use colour 0.
                    for (int recordIndex = 0; recordIndex < shapeRecordCounts[shapeIndex]; recordIndex++) {
                        short[] data = shapeRecords[shapeIndex][recordIndex];
                        if (data[0] == 0) {
                            // data[1..3] hold red, green and blue. Each must be 0 to 255, or the
                            // channels overlap.
                            shapeColor = data[3] + (data[2] << 8) + (data[1] << 16);
                            if (fog != 0) {
                                shapeColor = blendColor(sceneryFogColor, shapeColor, fog);
                            }
                        } else if (data[0] == 1) {
                            int rectLeftX;
                            int rectRightX;
                            // Mirroring negates x and swaps the two edges, so the width stays
                            // positive.
                            if (shapeMirrored) {
                                rectRightX = -data[1] + roadX;
                                rectLeftX = rectRightX - data[3];
                            } else {
                                rectLeftX = data[1] + roadX;
                                rectRightX = rectLeftX + data[3];
                            }
                            int rectBottomY = data[2] + roadY;
                            int rectTopY = rectBottomY + data[4];
                            int rectScreenLeft = 120 + ((rectLeftX * scale) >> 12);
                            int rectScreenRight = 120 + ((rectRightX * scale) >> 12);
                            int rectScreenTop = horizonScreenY - ((rectTopY * scale) >> 12);
                            int rectScreenBottom = horizonScreenY - ((rectBottomY * scale) >> 12);
                            currentGraphics.setColor(shapeColor);
                            fillClippedRect(rectScreenLeft, rectScreenTop, rectScreenRight - rectScreenLeft, rectScreenBottom - rectScreenTop);
                        } else if (data[0] == 2) {
                            // the top two bits of each y value select a layer further back
                            int layerOffset0 = data[2] >> 14;
                            int layerOffset1 = data[4] >> 14;
                            int layerOffset2 = data[6] >> 14;
                            // Every vertex layer must be at most 9. A zero scale on any of the
                            // three layers drops the whole triangle.
                            if (layer + layerOffset0 < 10 && layer + layerOffset1 < 10 && layer + layerOffset2 < 10) {
                                int scale0 = layerScales[layer + layerOffset0];
                                int scale1 = layerScales[layer + layerOffset1];
                                int scale2 = layerScales[layer + layerOffset2];
                                if (scale0 != 0 && scale1 != 0 && scale2 != 0) {
                                    // Only the low 13 bits are height, so bit 13 is ignored.
                                    int worldY0 = (data[2] & 8191) + layerRoadY[layer + layerOffset0];
                                    int worldY1 = (data[4] & 8191) + layerRoadY[layer + layerOffset1];
                                    int worldY2 = (data[6] & 8191) + layerRoadY[layer + layerOffset2];
                                    int worldX0;
                                    int worldX1;
                                    int worldX2;
                                    if (shapeMirrored) {
                                        worldX0 = -data[1] + layerRoadX[layer + layerOffset0];
                                        worldX1 = -data[3] + layerRoadX[layer + layerOffset1];
                                        worldX2 = -data[5] + layerRoadX[layer + layerOffset2];
                                    } else {
                                        worldX0 = data[1] + layerRoadX[layer + layerOffset0];
                                        worldX1 = data[3] + layerRoadX[layer + layerOffset1];
                                        worldX2 = data[5] + layerRoadX[layer + layerOffset2];
                                    }
                                    int screenX0 = 120 + ((worldX0 * scale0) >> 12);
                                    int screenX1 = 120 + ((worldX1 * scale1) >> 12);
                                    int screenX2 = 120 + ((worldX2 * scale2) >> 12);
                                    int screenY0 = horizonScreenY - ((worldY0 * scale0) >> 12);
                                    int screenY1 = horizonScreenY - ((worldY1 * scale1) >> 12);
                                    int screenY2 = horizonScreenY - ((worldY2 * scale2) >> 12);
                                    currentGraphics.setColor(shapeColor);
                                    fillTriangle(screenX0, screenY0, screenX1, screenY1, screenX2, screenY2);
                                }
                            }
                        } else if (data[0] == 3) {
                            int layerOffset0b = data[2] >> 14;
                            int layerOffset1b = data[4] >> 14;
                            // Unlike triangles, lines accept layer 10 as an end, so layerScales,
                            // layerRoadY and layerRoadX are read at index 10.
                            if (layer + layerOffset0b <= 10 && layer + layerOffset1b <= 10) {
                                int lineScale0 = layerScales[layer + layerOffset0b];
                                int lineScale1 = layerScales[layer + layerOffset1b];
                                if (lineScale0 != 0 && lineScale1 != 0) {
                                    int lineWorldY0 = (data[2] & 8191) + layerRoadY[layer + layerOffset0b];
                                    int lineWorldY1 = (data[4] & 8191) + layerRoadY[layer + layerOffset1b];
                                    int lineWorldX0;
                                    int lineWorldX1;
                                    if (shapeMirrored) {
                                        lineWorldX0 = -data[1] + layerRoadX[layer + layerOffset0b];
                                        lineWorldX1 = -data[3] + layerRoadX[layer + layerOffset1b];
                                    } else {
                                        lineWorldX0 = data[1] + layerRoadX[layer + layerOffset0b];
                                        lineWorldX1 = data[3] + layerRoadX[layer + layerOffset1b];
                                    }
                                    int lineScreenX0 = 120 + ((lineWorldX0 * lineScale0) >> 12);
                                    int lineScreenX1 = 120 + ((lineWorldX1 * lineScale1) >> 12);
                                    int lineScreenY0 = horizonScreenY - ((lineWorldY0 * lineScale0) >> 12);
                                    int lineScreenY1 = horizonScreenY - ((lineWorldY1 * lineScale1) >> 12);
                                    currentGraphics.setColor(shapeColor);
                                    currentGraphics.drawLine(lineScreenX0, lineScreenY0, lineScreenX1, lineScreenY1);
                                }
                            }
                        }
                    }
                }
                if ((objectCode & 61440) == 8192) {
                    // A block takes its back face from layer + 1, so layer 9 is skipped. The
                    // continue also skips this layer's vehicle drawing below.
                    if (layer >= 9) {
                        continue;
                    }
                    boolean blockMirrored = (objectCode & 2048) != 0;
                    int blockIndex = objectCode & 2047;
                    int blockLeftX = roadHalfWidth + blockOffsetX;
                    short blockWidth = blockWidths[blockIndex];
                    if (blockMirrored) {
                        // When mirrored, the span from blockLeftX to blockLeftX + blockWidth is
                        // reflected to run from -blockLeftX - blockWidth to -blockLeftX.
                        blockLeftX = (-blockLeftX) - blockWidth;
                    }
                    int blockRightX = blockLeftX + blockWidth;
                    int frontLeft = 120 + (((roadX + blockLeftX) * scale) >> 12);
                    int frontRight = 120 + (((roadX + blockRightX) * scale) >> 12);
                    int frontTop = horizonScreenY - (((roadY + blockHeights[blockIndex]) * scale) >> 12);
                    int frontBottom = horizonScreenY - ((roadY * scale) >> 12);
                    int backScale = layerScales[layer + 1];
                    int backRoadY = layerRoadY[layer + 1];
                    int backTop = horizonScreenY - (((backRoadY + blockHeights[blockIndex]) * backScale) >> 12);
                    int backBottom = horizonScreenY - ((backRoadY * backScale) >> 12);
                    // The front face is mixed with black by blockFrontShade. The side faces use
                    // white with blockLightSideShade or black with blockDarkSideShade, so the faces get distinct
                    // shades.
                    int frontColor = blendColor(blockColors[blockIndex], 0, blockFrontShade);
                    if (fog != 0) {
                        frontColor = blendColor(sceneryFogColor, frontColor, fog);
                    }
                    currentGraphics.setColor(frontColor);
                    fillClippedRect(frontLeft, frontTop, frontRight - frontLeft, frontBottom - frontTop);
                    int backRight = 120 + (((layerRoadX[layer + 1] + blockRightX) * backScale) >> 12);
                    int backLeft = 120 + (((layerRoadX[layer + 1] + blockLeftX) * backScale) >> 12);
                    // draw whichever side face of the block is visible from the camera
                    if (backRight > frontRight) {
                        int lightSideColor = blendColor(blockColors[blockIndex], 16777215, blockLightSideShade);
                        if (fog != 0) {
                            lightSideColor = blendColor(sceneryFogColor, lightSideColor, fog);
                        }
                        currentGraphics.setColor(lightSideColor);
                        fillTriangle(frontRight, frontTop, backRight, backTop, frontRight, frontBottom);
                        fillTriangle(backRight, backTop, frontRight, frontBottom, backRight, backBottom);
                    } else {
                        int darkSideColor = blendColor(blockColors[blockIndex], 0, blockDarkSideShade);
                        if (fog != 0) {
                            darkSideColor = blendColor(sceneryFogColor, darkSideColor, fog);
                        }
                        currentGraphics.setColor(darkSideColor);
                        fillTriangle(backLeft, backTop, frontLeft, frontTop, backLeft, backBottom);
                        fillTriangle(frontLeft, frontTop, backLeft, backBottom, frontLeft, frontBottom);
                    }
                }
            }
            // A layer's vehicles are drawn after its scenery: drawBase entries first, then the
            // depth-sorted draw list. registerVehicle fills both lists before drawTrack runs.
            if (layer <= 12) {
                Vehicle[] baseList = layerBaseLists[layer];
                short baseCount = layerBaseCounts[layer];
                for (int i = 0; i < baseCount; i++) {
                    baseList[i].drawBase();
                }
                Vehicle[] drawList = layerDrawLists[layer];
                short drawCount = layerDrawCounts[layer];
                for (int j = 0; j < drawCount; j++) {
                    drawList[j].draw();
                }
            }
        }
        clipToPlayArea();
    }

    /**
     * Fills around a sloped edge from (bottomX, bottomY) to (topX, topY). innerColor runs from
     * leftBound up to the edge, and outerColor runs out to the larger of edgeA and edgeB. Nothing
     * is drawn unless that larger value passes leftBound.
     */
    private static void fillRightEdge(int bottomX, int topX, int edgeA, int edgeB, int bottomY, int topY, int leftBound,
            int outerColor, int innerColor) {
        int clippedBottomY = bottomY;
        int cornerX;
        int cornerY;
        int farX;
        if (topX > bottomX) {
            if (bottomX < leftBound) {
                // The bottom end slides along the edge onto leftBound. Top (100, 50), bottom (20,
                // 150) and leftBound 40 give y = 50 + 100 * -60 / -80 + 1 = 126.
                clippedBottomY = topY + (bottomY - topY) * (leftBound - topX) / (bottomX - topX) + 1;
                bottomX = leftBound;
            }
            cornerX = bottomX;
            cornerY = topY;
            farX = topX;
        } else {
            if (topX < leftBound) {
                topX = leftBound;
            }
            cornerX = topX;
            cornerY = bottomY;
            farX = bottomX;
        }
        int max = Math.max(edgeA, edgeB);
        if (max > leftBound) {
            if (max > farX) {
                currentGraphics.setColor(outerColor);
                // Outer colour goes first, so the inner triangle and rectangle paint over the part
                // up to the edge.
                currentGraphics.fillRect(cornerX, topY, max - cornerX, bottomY - topY);
            }
            currentGraphics.setColor(innerColor);
            if (farX > leftBound) {
                currentGraphics.fillTriangle(bottomX, clippedBottomY, topX, topY, cornerX, cornerY);
            }
            if (cornerX > leftBound) {
                currentGraphics.fillRect(leftBound, topY, cornerX - leftBound, bottomY - topY);
            }
        }
    }

    /**
     * Mirror image of fillRightEdge: innerColor runs from the edge to rightBound, and outerColor
     * runs from min(edgeA, edgeB), clamped to leftBound, up to the edge.
     */
    private static void fillLeftEdge(int bottomX, int topX, int edgeA, int edgeB, int bottomY, int topY, int leftBound,
            int rightBound, int outerColor, int innerColor) {
        int clippedBottomY = bottomY;
        int cornerX;
        int nearX;
        int cornerY;
        if (topX < bottomX) {
            if (bottomX > rightBound) {
                clippedBottomY = topY + (bottomY - topY) * (rightBound - topX) / (bottomX - topX) + 1;
                bottomX = rightBound;
            }
            cornerX = bottomX;
            nearX = topX;
            cornerY = topY;
        } else {
            if (topX > rightBound) {
                topX = rightBound;
            }
            cornerX = topX;
            nearX = bottomX;
            cornerY = bottomY;
        }
        int min = Math.min(edgeA, edgeB);
        if (min < rightBound) {
            if (min < nearX) {
                currentGraphics.setColor(outerColor);
                if (min < leftBound) {
                    min = leftBound;
                }
                currentGraphics.fillRect(min, topY, cornerX - min, bottomY - topY);
            }
            currentGraphics.setColor(innerColor);
            if (nearX < rightBound) {
                currentGraphics.fillTriangle(bottomX, clippedBottomY, topX, topY, cornerX, cornerY);
            }
            if (cornerX < rightBound) {
                currentGraphics.fillRect(cornerX, topY, rightBound - cornerX, bottomY - topY);
            }
        }
    }

    /**
     * Drawing goes back to front: sky, far layer, ground and backdrop images, then track with
     * vehicles, HUD, and effects on top.
     */
    private static void drawScene() throws Exception {
        projectRoad();
        clipToPlayArea();
        renderRoad();
        clipToPlayArea();
        // The bottom image is cut at roadTopY. bottomEnd then bounds the middle fill and trims
        // farBackdropImage.
        int height = nearBackdropImage.getHeight();
        int bottomEnd = nearBackdropY + height;
        if (bottomEnd > roadTopY) {
            height = roadTopY - nearBackdropY;
            bottomEnd = roadTopY;
        }
        updateEffects(true);
        if (layerClipWidths[10] > 0) {
            clipToPlayArea();
            // fill the strip uncovered by the vertical camera shake
            if (viewOriginY > 0) {
                currentGraphics.setColor(topFillColor);
                // A positive shake uncovers a strip above y 54 and a negative one a strip below
                // 289. Both are painted before the band clip is set.
                currentGraphics.fillRect(0 - viewOriginX, 54 - viewOriginY, 240, viewOriginY);
            } else if (viewOriginY < 0) {
                currentGraphics.setColor(bottomFillColor);
                currentGraphics.fillRect(0 - viewOriginX, 289, 240, -viewOriginY);
            }
            currentGraphics.clipRect(layerClipLefts[10], 54, layerClipWidths[10], 235);
            int bgHeight = farBackdropImage.getHeight();
            int bgEnd = farBackdropY + bgHeight;
            if (bgEnd > roadTopY) {
                bgHeight = roadTopY - farBackdropY;
                bgEnd = roadTopY;
            }
            if (farBackdropY > 54) {
                currentGraphics.setColor(topFillColor);
                currentGraphics.fillRect(0 - viewOriginX, 54, 240, Math.min(farBackdropY, roadTopY) - 54);
            }
            // The gap between the images gets backdropGapColor. If farBackdropImage reaches past bottomEnd,
            // it is cut there instead.
            if (bgEnd < bottomEnd) {
                currentGraphics.setColor(backdropGapColor);
                fillClippedRect(0 - viewOriginX, bgEnd, 240, bottomEnd - bgEnd);
            } else {
                bgHeight = bottomEnd - farBackdropY;
            }
            // both images wrap horizontally around their scroll offset
            if (bgHeight > 0) {
                // The image must be 240 wide, with offset between 0 and 240. With offset 40,
                // columns 0 to 199 go to x 40 and columns 200 to 239 to x 0.
                currentGraphics.drawRegion(farBackdropImage, 0, 0, 240 - farBackdropScrollX, bgHeight, 0, farBackdropScrollX - viewOriginX, farBackdropY, 0);
                currentGraphics.drawRegion(farBackdropImage, 240 - farBackdropScrollX, 0, farBackdropScrollX, bgHeight, 0, -viewOriginX, farBackdropY, 0);
            }
            if (height > 0) {
                currentGraphics.drawRegion(nearBackdropImage, 0, 0, 240 - nearBackdropScrollX, height, 0, nearBackdropScrollX - viewOriginX, nearBackdropY, 0);
                currentGraphics.drawRegion(nearBackdropImage, 240 - nearBackdropScrollX, 0, nearBackdropScrollX, height, 0, -viewOriginX, nearBackdropY, 0);
            }
            if (bottomEnd < roadTopY) {
                currentGraphics.setColor(groundFogColor);
                currentGraphics.fillRect(0 - viewOriginX, bottomEnd, 240, roadTopY - bottomEnd);
            }
        }
        if (!crashInProgress) {
            for (int i = 0; i < trafficCars.length; i++) {
                registerVehicle(trafficCars[i]);
            }
        }
        // In modes 2 and 3 only the player and, outside crashInProgress, cars are registered.
        if (gameMode != 2 && gameMode != 3) {
            registerVehicle(chaserCar);
        }
        if (gameMode != 2 && gameMode != 3) {
            registerVehicle(bonusTruck);
        }
        if (gameMode != 2 && gameMode != 3) {
            registerVehicle(opponentCar);
        }
        if (gameMode != 2 && gameMode != 3) {
            registerVehicle(blockerCar);
        }
        // The player is registered last. An equal-depth vehicle is placed after earlier ones, so
        // the player draws over them.
        registerVehicle(playerCar);
        drawTrack();
        drawEffects(currentGraphics, true);
        if (!crashInProgress && playerCar.boostStage > 1) {
            clipToPlayArea();
            intersectClip(1, 55, 238, 233);
            for (int i = 0; i < 5; i++) {
                int angle = radialRays[i][0];
                // Angles use 2048 steps per turn. Subtracting from 512, a quarter turn, turns the
                // cosine lookup into a sine.
                int cos = Strings.cosTable[(512 - angle) & 0x7ff] << 4;
                int sin = Strings.cosTable[angle & 0x7ff] << 4;
                // Each ray runs from radius 20 around (120, 170 + cameraPitch) out to this length,
                // with the outer end shifted by radialRayShift.
                int length = (60 - cameraPitch + radialRays[i][1]) / 10;
                currentGraphics.setColor(angle >= 624 && angle <= 1416 ? leftRayColor : rightRayColor);
                currentGraphics.drawLine(120 + ((cos * 20) >> 12), 170 + cameraPitch + ((sin * 20) >> 12),
                        120 + radialRayShift + ((cos * length) >> 12), 170 + cameraPitch + ((sin * length) >> 12));
            }
            if (playerCar.boostStage > 2) {
                // Picks one of eight point sets, advancing every two animationTick ticks.
                int[] points = speedLinePointSets[(animationTick >> 1) & 7];
                for (int j = 0; j < points.length; j++) {
                    // speedLinePoints holds three ints per point: x, y and an inset from 289.
                    int base = points[j] * 3;
                    int startX = speedLinePoints[base] + playerCar.screenX - playerCar.lean * 15;
                    int startY = speedLinePoints[base + 1] + playerCar.screenY;
                    int endY = 289 - speedLinePoints[base + 2];
                    // extend the line away from the vanishing point at (120, 125)
                    int endX = startY == 125 ? startX
                            : 120 - (((((120 - startX) << 12) / (125 - startY)) * (125 - endY)) >> 12);
                    // Start (100, 200) with endY 289 gives (20 << 12) / -75 = -1092, times -164
                    // and >> 12 gives 43, so endX is 77.
                    currentGraphics.setColor(14600869);
                    currentGraphics.drawLine(startX, startY, endX, endY);
                }
            }
        }
    }

    /**
     * Adds a visible vehicle to the list of the layer it falls on. Vehicles past layer 9, on layer
     * 9 at depth cameraOffset or more, or failing projectOnto are left out.
     */
    private static void registerVehicle(Vehicle vehicle) {
        if (!vehicle.visible) {
            return;
        }
        // Wraps at trackSegmentCount: with trackSegmentCount 200, layerSegments[0] 198 and x 3, the layer is 5. Only
        // one wrap is applied, so both values are taken to lie within 0 to trackSegmentCount - 1.
        int layer = vehicle.segment - layerSegments[0];
        if (layer < 0) {
            layer += trackSegmentCount;
        }
        if (layer >= 9 && (layer != 9 || vehicle.offset >= cameraOffset)) {
            return;
        }
        if (!vehicle.projectOnto(layer)) {
            return;
        }
        int drawCount = layerDrawCounts[layer];
        Vehicle[] drawList = layerDrawLists[layer];
        // When the layer list is full, the vehicle is silently left out of draw().
        if (drawCount < drawList.length) {
            // keep the layer's list sorted from far to near
            int insertIndex = 0;
            // Sorted by depth, largest first. A new vehicle goes after all vehicles of equal
            // depth.
            while (insertIndex < drawCount && drawList[insertIndex].offset >= vehicle.offset) {
                insertIndex++;
            }
            for (int k = drawCount; k > insertIndex; k--) {
                drawList[k] = drawList[k - 1];
            }
            drawList[insertIndex] = vehicle;
            layerDrawCounts[layer]++;
        }
        // Kinds 0 and 4 also go to layerBaseLists for drawBase, whether or not the main list had room.
        // No bounds check is made, so each layerBaseLists row must hold every such vehicle that can
        // land on that layer.
        if (vehicle.type == 0 || vehicle.type == 4) {
            layerBaseLists[layer][layerBaseCounts[layer]] = vehicle;
            layerBaseCounts[layer]++;
        }
    }

	private static void resetLevel() throws Exception {
		weatherValue = weatherKeys[0];
		if (weatherValue >= 140) {
			Strings.random(0, 100);
		}
		initEffects();
		// Focal length of the race projection (projectRoad, Vehicle.projectOnto, the splashes): 500,
		// the near plane's depth, so the scale there is 4096. Camera height 128 then puts the road's
		// near row at 318 and the player (depth 1060) at screenY 250, as the touch boxes expect.
		popupY = 500;
		cameraDistance = 1220;
		// Camera height, view 0's value in cameraViewHeights; left 0 until a view blend runs, the road lay
		// flat on the horizon.
		cameraHeight = 128;
		cameraPitch = 0;
		raceWon = false;
		raceFinished = false;
		for (int i = 0; i < 2; i++) {
			trafficCars[i].active = false;
		}
		// In modes 2 and 3 these actors keep whatever active state they had.
		if (gameMode != 2 && gameMode != 3) {
			bonusTruck.active = false;
		}
		if (gameMode != 2 && gameMode != 3) {
			opponentCar.active = false;
		}
		if (gameMode != 2 && gameMode != 3) {
			blockerCar.active = false;
		}
		bossCar.active = false;
		if (gameMode != 2 && gameMode != 3) {
			chaserCar.active = false;
		}
		playerCar.placeAt(0, trackSegmentCount - 1, 1023, 0);
		playerCar.speed = 0;
		playerCar.lateralSpeed = 0;
		playerCar.active = true;
		Vehicle.raceTime = 0;
		Vehicle.nearMissIndex = -1;
		cameraHeading = 0;
		smoothedRoadPitch = 0;
		cameraSegment = playerCar.segment;
		cameraOffset = playerCar.offset - 640;
		cameraLateralX = playerCar.lane;
		cameraSideShift = 0;
		backdropScrollBase = 0;
		backdropClimbBase = 0;
		// step back one track segment when the offset falls before its start
		if (cameraOffset < 0) {
			cameraOffset += 1024;
			cameraSegment--;
			// Segment 0 wraps to the last segment, trackSegmentCount - 1, so the track is handled as a
			// loop.
			if (cameraSegment < 0) {
				cameraSegment += trackSegmentCount;
			}
		}
		farBackdropScrollX = 0;
		nearBackdropScrollX = 0;
		horizonScreenY = 190;
		spawnMeter = 0;
		// 4096 is 1.0 in 12-bit fixed point
		Vehicle.speedScale = 4096;
		Vehicle.gripScale = 4096;
		int upgradedStat = carBaseStats[raceSetup[0]][3];
		// The shift binds after the multiply, so this adds upgradedStat * installedStatBonuses[4] / 4096. For
		// example, 200 with 2048 gives 300.
		upgradedStat += upgradedStat * installedStatBonuses[4] >> 12;
		// This gives boostGainScale as the base stat over the boosted one in 12-bit fixed point; 200
		// over 300 gives 2730. The stat must be nonzero and installedStatBonuses[4] above -4096, or the
		// divisor reaches zero and the division throws.
		boostGainScale = carBaseStats[raceSetup[0]][3] * 4096 / upgradedStat;
		boostCharge = 1024;
		raceEarnings = 0;
		countdownStepTime = 0;
		countdownPhase = 0;
		startGaugeProgress = 0;
		crashInProgress = false;
		cameraLateralX = playerCar.lane;
		objectiveCount = 0;
		alertTextId = -1;
		alertTimer = 0;
		finished = garageChanged;
		finishPosition = 16384;
		rivalCount = 7;
		for (int i = 0; i < 7; i++) {
			if (i < 3) {
				// The first three racerHealth maxima get 30 * opponentHealthScale / 128, the rest 20 *
				// opponentHealthScale / 128. With opponentHealthScale 128 that is 30 and 20. Both slots
				// start equal.
				Vehicle.racerHealth[i][1] = 30 * opponentHealthScale >> 7;
			} else {
				Vehicle.racerHealth[i][1] = 20 * opponentHealthScale >> 7;
			}
			Vehicle.racerHealth[i][0] = Vehicle.racerHealth[i][1];
		}
		if (gameMode != 2 && gameMode != 3) {
			Vehicle.resetOpponents();
		}
		// Mode 5 gives 1, mode 3 gives 0, mode 2 gives 3 and every other mode gives rivalCount.
		// That is why rivalCount must already be set to 7 above.
		raceRank = gameMode == 5 ? 1 : gameMode == 3 ? 0
			      : gameMode == 2 ? 3 : rivalCount;
		fillRandomTable();
		resultScreenTimer = 0L;
		for (int i = 0; i < raceStats.length; i++) {
			raceStats[i] = 0;
		}
		playerCar.lap = 0;
		Vehicle.racePosition = 1;
		if (gameMode == 5)
			duelOpponentLead = 20;
		else if (gameMode == 4) {
			raceEarnings = 30000;
			// raceStats was zeroed above, so this leaves entry 13 at exactly 30000.
			raceStats[13] += 30000;
			boostCharge = 4096;
		} else if (gameMode == 3) {
			// This runs after the generic lap = 0 and position reset above, so these modes
			// override them.
			playerCar.placeAt(0, trackSegmentCount - 1, -7168, 0);
			playerCar.speedLimit = 68266;
			penaltySeconds = 0L;
			playerCar.lap = -1;
		} else if (gameMode == 2) {
			playerCar.placeAt(0, trackSegmentCount - 1, -7168, 0);
			playerCar.speedLimit = 68266;
			carsCrashed = 0;
			carsAhead = 0;
			infoLabel = "";
			infoLabelFrames = 0;
			playerCar.lap = -1;
		}
		timedScore = 0;
		speedBannerPending = false;
		speedBannerTimer = 0;
		noticeTimer = 0;
		noticeBuildStep = -1;
		noticeTextId = -1;
		floatTextHead = 0;
		for (int i = 0; i < 1; i++) {
			floatTextTimers[i] = 0;
		}
		comboScore = 0;
		comboCountdown = 0;
		comboHits = 0;
		farBackdropY = farBackdropBaseY;
		nearBackdropY = nearBackdropBaseY;
		farBackdropScrollX = 0;
		nearBackdropScrollX = 0;
		Vehicle.resetTrackObjects();
		slowMotionRemaining = 0;
		slowMotionActive = false;
		hudDirtyFlags = 0;
		// The targets copy boostCharge after the mode branch, so mode 4 starts them at 4096 and
		// other modes at 1024.
		gaugeValue = boostCharge;
		gaugeTrail = boostCharge;
		gaugeLag = boostCharge;
		drawnGaugeLag = 0;
		drawnGaugeTrail = 4096;
		shownRank = raceRank;
		drawnNeedleAngle = 1024;
		popupTimer = 0;
		Vehicle.resetParticles();
		resetShake();
		animationTick = 0;
		cameraBlendTimer = 0;
		smoothedPlayerHeight = 0;
		Vehicle.hitCount = 0;
		Vehicle.contactCooldown = 0;
		targetReached = false;
		longCurveAhead = false;
		// The queue is dropped entirely, so whatever uses it next has to allocate a new one.
		if (unlockNotices != null) {
			for (int i = 0; i < unlockNotices.length; i++) {
				unlockNotices[i] = null;
			}
			unlockNotices = null;
		}
	}

	private static void initMenuArrays() {
		menuCursors = new int[10];
		menuNeedsRedraw = new boolean[10];
		menuStack = new int[10];
		menuActive = true;
		progressCounts = new int[5];
	}

	/**
	 * The stack depth goes to 0 and menuId becomes the current MENU_TABLE row. Cursors and change
	 * flags are reset for all 10 menus.
	 */
	private static void openMenu(int menuId) {
		for (int i = 0; i < 10; i++) {
			menuCursors[i] = 0;
			menuNeedsRedraw[i] = false;
		}
		menuDepth = 0;
		currentMenuId = menuId;
		menuActive = true;
	}

	private static void selectMenuItem(int item) {
		System.out.println("Menu_setSelection::" + item);
		int target;
		// Column 0 of an MENU_TABLE row holds its screen, and item N reads column N + 3. A -1
		// there means go back.
		if ((target = MENU_TABLE[currentMenuId][item + 3]) == -1) {
			goBackMenu();
		} else {
			int screen = MENU_TABLE[target][0];
			// menuStack holds 10 entries, so nesting deeper than 10 menus throws.
			menuStack[menuDepth] = currentMenuId;
			setScreen(screen);
			currentMenuId = target;
			menuDepth++;
		}
	}

	private static void goBackMenu() {
		// At the root menu this does nothing.
		if (menuDepth > 0) {
			menuDepth--;
			currentMenuId = menuStack[menuDepth];
			menuActive = true;
			setScreen(MENU_TABLE[currentMenuId][0]);
		}
	}

	/**
	 * Returns true only on a confirm key, which is checked first, so no movement is applied in
	 * that frame. A negative keyFrameStates entry means pressed. Both up pairs decrement and both down
	 * pairs increment. Without wrap the cursor stops at 0 and count - 1. count must be at least 1.
	 */
	private static boolean handleMenuInput(int menu, int count, int prevKey,
					       int nextKey, boolean wrap) {
		if (menuActive && (keyFrameStates[15] < 0 || keyFrameStates[18] < 0
				    || keyFrameStates[6] < 0)) {
			if (confirmSoundEnabled) {
				// Sound failures are ignored, so confirming still succeeds without audio.
				try {
					if (!Strings.isPlaying(0)) {
						Strings.playSound(7, 0, 1);
					}
				} catch (Exception exception) {
					/* empty */
				}
			}
			return true;
		}
		if ((prevKey == 11 || prevKey == 3)
		    && (keyFrameStates[11] < 0 || keyFrameStates[3] < 0)) {
			if (menuCursors[menu] == 0) {
				if (wrap) {
					menuCursors[menu] = count - 1;
				}
			} else {
				menuCursors[menu]--;
			}
			menuNeedsRedraw[menu] = true;
		}
		if ((prevKey == 13 || prevKey == 5)
		    && (keyFrameStates[13] < 0 || keyFrameStates[5] < 0)) {
			if (menuCursors[menu] == 0) {
				if (wrap) {
					menuCursors[menu] = count - 1;
				}
			} else {
				menuCursors[menu]--;
			}
			menuNeedsRedraw[menu] = true;
		}
		if ((nextKey == 12 || nextKey == 9)
		    && (keyFrameStates[12] < 0 || keyFrameStates[9] < 0)) {
			if (menuCursors[menu] == count - 1) {
				if (wrap) {
					menuCursors[menu] = 0;
				}
			} else {
				menuCursors[menu]++;
			}
			menuNeedsRedraw[menu] = true;
		}
		if ((nextKey == 14 || nextKey == 7)
		    && (keyFrameStates[14] < 0 || keyFrameStates[7] < 0)) {
			if (menuCursors[menu] == count - 1) {
				if (wrap) {
					menuCursors[menu] = 0;
				}
			} else {
				menuCursors[menu]++;
			}
			menuNeedsRedraw[menu] = true;
		}
		return false;
	}

	private static void drawIntroScreen() {
		currentGraphics.setColor(0);
		fillClippedRect(0, 0, 240, 320);
		introSprite.currentPalette = 1;
		introSprite.drawFrame(currentGraphics, 0, 120, 120, 0);
		drawCopyright(false);
	}

	private static void drawSpinner() {
		int spinnerFrameCount = spinnerSprite.getRecordCount(0);
		int frame;
		// Frames past the sprite's count fall back to 0. With 10 frames the spinner plays 0 to 9,
		// then holds frame 0 for 50 ticks of every 60.
		if ((frame = animationTick % 60) >= spinnerFrameCount) {
			frame = 0;
		}
		spinnerSprite.drawRecord(currentGraphics, 0, frame, 120, 0, 0);
	}

	private static void drawCopyright(boolean highlighted) {
		SpriteSheet sprite;
		if (highlighted) {
			sprite = fonts[1];
			sprite.currentPalette = 1;
		} else {
			sprite = fonts[1];
			sprite.currentPalette = 0;
		}
		drawText("\u00a9 2008 EXAMPLE GAMES", 1, 120, 294, 17);
	}

	/**
	 * The first argument is ignored.
	 */
	private static void setSelectorPosition(int x, int y) {
		selectorY = y;
	}

	private static void updateSelectorPosition(int x, int y) {
		selectorY = y;
	}

	/**
	 * Music changes take effect through applyVolume and are not saved. The units toggle is written
	 * out straight away.
	 */
	private static boolean toggleOption(int option) throws Exception {
		boolean handled = false;
		if (option == 0) {
			if (keyFrameStates[15] < 0 || keyFrameStates[18] < 0 || keyFrameStates[6] < 0) {
				musicEnabled = !musicEnabled;
				applyVolume();
				handled = true;
			}
		} else if (option == 1
			   && (keyFrameStates[15] < 0 || keyFrameStates[18] < 0
			       || keyFrameStates[6] < 0)) {
			metricUnits = !metricUnits;
			handled = true;
			saveRecord();
		}
		return handled;
	}

	/**
	 * This must be paired with restoreGraphics. A second swap before restoring would overwrite the
	 * saved screen context.
	 */
	private static void swapGraphicsIn() {
		savedGraphics = currentGraphics;
		currentGraphics = offscreenGraphics;
	}

	private static void restoreGraphics() {
		currentGraphics = savedGraphics;
		savedGraphics = null;
	}

	private static void drawBackground() {
		currentGraphics.drawImage(offscreenImage, 0, 0, 0);
	}

	/**
	 * Images are built only when the palette's first frame is missing. A true result means a build
	 * took place.
	 */
	private static boolean ensureSpriteLoaded(int carIndex, int palette) {
		boolean loaded = false;
		SpriteSheet sprite;
		if ((sprite = spriteTable[CAR_TABLE[carIndex][2]]).cachedImages == null
		    || sprite.cachedImages[palette] == null || sprite.cachedImages[palette][0] == null) {
			sprite.cacheImages(palette, 0, 0, -1);
			loaded = true;
		}
		return loaded;
	}

	/**
	 * Only frame 0 of each palette is dropped; the palette arrays themselves are kept.
	 */
	private static void releaseSprite(int carIndex) {
		SpriteSheet sprite;
		if ((sprite = spriteTable[CAR_TABLE[carIndex][2]]).cachedImages == null) {
			return;
		}
		for (int palette = 0; palette <= carPaintColors[carIndex].length; palette++) {
			if (sprite.cachedImages[palette] != null) {
				sprite.cachedImages[palette][0] = null;
			}
		}
	}

	private static boolean updateYesNoPage(int menu) {
		// redrawAll forces a full redraw and resets the cursor to the first option.
		if (menuNeedsRedraw[menu] || redrawAll) {
			if (redrawAll) {
				menuCursors[menu] = 0;
			}
			redrawAll = false;
			menuNeedsRedraw[menu] = false;
			swapGraphicsIn();
			setClip(0, 0, 240, 320);
			drawIntroScreen();
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 77, 240, 120);
			String message = wrapText(
				Strings.getText(state == 34 ? 237 : 5), 3, 220);
			fonts[3].currentPalette = 0;
			drawMultilineText(message, 3, 120, 87, 17);
			showMessageIds(2, 1, 0);
			restoreGraphics();
			setClip(0, 0, 240, 320);
			menuNeedsRedraw[menu] = false;
		}
		drawBackground();
		for (int option = 0; option < 2; option++) {
			if (menuCursors[menu] == option) {
				fonts[0].currentPalette = 1;
			} else {
				fonts[0].currentPalette = 0;
			}
			try {
				Strings.open("/5");
				loadSpriteSlot(33, true);
			} catch (Exception exception) {
				System.out.println("while loading........"
						   + exception);
			}
			// Rows are 20 px apart starting at y = 142, matching the selector position below.
			spriteTable[33].drawFrame(currentGraphics, 42, 80, 142 + 20 * option - 6, 0);
			drawTextById(option == 1 ? 14 : 13, 0, 120,
				     142 + 20 * option, 6);
		}
		drawSpinner();
		drawSelector(true, 45, 142 + menuCursors[menu] * 20 - 3, true);
		// The back key closes the page with the cursor reset to 0.
		if (keyFrameStates[19] < 0) {
			menuCursors[menu] = 0;
			return true;
		}
		return handleMenuInput(menu, 2, 11, 12, true);
	}

	private static void loadLoadingScreen() throws Exception {
		int spriteIndex;
		// A negative item selects sprite 31. drawLoadingScreen instead falls back to item 1 when no
		// preview has been loaded.
		if (raceSetup[4] >= 0) {
			spriteIndex = LevelTables.rewardItems[raceSetup[4]][1];
		} else {
			spriteIndex = 31;
		}
		if (spriteTable != null && spriteTable[spriteIndex] != null) {
			loadingScreenSprite = spriteTable[spriteIndex];
		} else {
			loadingScreenSprite = loadSprite(spriteIndex, false, 0, -1);
			loadingScreenSprite.cacheImages(0, 0, -1, -1);
		}
	}

	private static void drawLoadingScreen() {
		setClip(0, 0, 240, 320);
		currentGraphics.setColor(14607345);
		fillClippedRect(0, 0, 240, 320);
		SpriteSheet sprite;
		if (loadingScreenSprite != null) {
			loadingScreenSprite.currentPalette = 0;
			sprite = loadingScreenSprite;
		} else {
			int itemIndex;
			if (raceSetup[4] < 0) {
				itemIndex = 1;
			} else {
				itemIndex = raceSetup[4];
			}
			int spriteIndex = LevelTables.rewardItems[itemIndex][1];
			spriteTable[spriteIndex].currentPalette = 0;
			sprite = spriteTable[spriteIndex];
		}
		sprite.drawFrame(currentGraphics, 0, 0, 270, 0);
		fonts[0].currentPalette = 0;
		if (loadingTipText != null) {
			drawMultilineUtf8Text(loadingTipText, 0, 120, 140, 3);
		}
		drawProgressBar(120, 50);
		fonts[2].currentPalette = 1;
	}

	private static void drawProgressBar(int x, int y) {
		// A 180 px bar is centred on x, with a 1 px outline around a 2 px fill.
		x -= 90;
		y--;
		currentGraphics.setColor(0);
		currentGraphics.drawRect(x - 1, y - 1, 181, 3);
		currentGraphics.setColor(4737096);
		fillClippedRect(x, y, 180, 2);
		fonts[0].currentPalette = 0;
		drawUtf8Text(loadingTextBytes, 0, 120, y - 1 - 2, 33);
	}

	private static void drawFillBar(int x, int y, int value,
					int max) {
		x -= 90;
		y--;
		if (value > 0) {
			currentGraphics.setColor(16747057);
			// The fill is value / max of 180 px; 30 of 60 gives 90. max must be nonzero.
			fillClippedRect(x, y, value * 180 / max, 2);
		}
	}

	private static void pickLoadingTip() {
		loadingTipText = null;
		fonts[1].currentPalette = 1;
		loadingTipText = wrapUtf8(Strings.getTextBytes(Strings.random(259, 266)), 2, 170);
	}

	private static void setMetricUnits() {
		metricUnits = true;
	}

	private static void drawInfoPanel(Graphics graphics, String title,
					  int iconFrame, int backgroundFrame, int bottomY,
					  String leftLabel, String rightLabel,
					  boolean showPitch, boolean showLevelBar)
	    throws Exception {
		if (backgroundFrame >= 0) {
			spriteTable[33].drawFrame(currentGraphics, backgroundFrame, 120, 320, 2);
			spriteTable[33].drawFrame(currentGraphics, backgroundFrame, 120, 0, 0);
		}
		currentGraphics.setColor(0);
		currentGraphics.fillRect(0, 34, 240, bottomY - 34);
		currentGraphics.setColor(1585208);
		currentGraphics.fillTriangle(0, 34, 0, bottomY, 240, bottomY);
		spriteTable[33].drawFrame(currentGraphics, 3, 120, bottomY, 0);
		spriteTable[33].drawFrame(currentGraphics, 1, 120, 0, 0);
		fonts[2].currentPalette = 0;
		drawText(title, 2, 140, 18, 3);
		if (iconFrame >= 0) {
			spriteTable[33].drawFrame(currentGraphics, iconFrame, 17, 21, 0);
		}
		if (showPitch) {
			System.out.println("MENU_ITEM_FRAME_PITCH_ON ******** 3");
			spriteTable[33].drawFrame(currentGraphics, 0, 25, bottomY - 3, 0);
		}
		if (showLevelBar) {
			spriteTable[33].drawFrame(currentGraphics, 2, 120, 304, 0);
			// The level is capped at 29, and it must be at least 1 because levelSlot - 1 is used
			// as an index.
			int levelSlot = playerLevel < 30 ? playerLevel : 29;
			int progressWidth;
			// The fraction of the way from the previous threshold to the next is scaled to 240 px.
			// Thresholds 1000 and 2000 with a score of 1500 give 120.
			progressWidth = (240
				 * (respectTotal - RESPECT_LEVELS[levelSlot - 1])
				 / (RESPECT_LEVELS[levelSlot]
				    - RESPECT_LEVELS[levelSlot - 1]));
			currentGraphics.setColor(7639706);
			currentGraphics.fillRect(0, 280, 240, 5);
			currentGraphics.setColor(0);
			currentGraphics.fillRect(1, 281, 238, 3);
			currentGraphics.setColor(6610664);
			currentGraphics.fillRect(1, 281, levelBarWidth - 2, 3);
			if (levelBarWidth < progressWidth && levelBarAnimating) {
				int levelBarFrameCount = spriteTable[33].getRecordCount(0);
				spriteTable[33].drawRecord(currentGraphics, 0, animationTick % levelBarFrameCount,
					      levelBarWidth, 281, 0);
			}
			// Tick marks fall at 40, 80, 120, 160 and 200 px.
			for (int mark = 1; mark < 6; mark++) {
				graphics.setColor(7639706);
				graphics.fillRect(mark * 40, 281, 1, 3);
			}
			fonts[2].currentPalette = 1;
			drawText(formatMoney(playerMoney), 2, 10, 289, 20);
			fonts[1].currentPalette = 0;
			drawText(Strings.getText(187), 1, 155, 290, 20);
			drawText(String.valueOf(playerLevel), 2, 230, 289, 24);
		}
		graphics.setColor(16777215);
		graphics.fillRect(0, 304, 240, 16);
		showTextPair(leftLabel, rightLabel);
	}

	// Returns 0 while the dialog stays open.
	private static int drawDialog(String text, int type, int top,
				      int width, int height) {
		currentGraphics.setColor(16777215);
		// Subtraction binds before the shift, so this centres the box on the 240 px width. A width
		// of 200 gives x = 20.
		currentGraphics.fillRect(240 - width >> 1, top, width, height);
		currentGraphics.setColor(0);
		currentGraphics.fillRect((240 - width >> 1) + 1, top + 1, width - 2,
					height - 2);
		fonts[1].currentPalette = 1;
		drawMultilineText(text, 1, 120, top + 10, 17);
		int cursorY;
		int textY = cursorY = top + height - 26;
		int firstRowY = 0;
		int secondRowY = 0;
		fonts[1].currentPalette = 1;
		if (type == 0) {
			textY += 0;
			cursorY += 0;
			firstRowY = textY - 2;
			drawTextById(14, 1, 120, textY, 17);
			textY += 12;
			secondRowY = textY - 2;
			drawTextById(13, 1, 120, textY, 17);
			// dialogChoice is 1 or 2 and picks the row: 1 stays on the first row, 2 moves down 12
			// px.
			cursorY += (dialogChoice - 1) * 12;
		} else if (type == 1) {
			textY += 0;
			cursorY += 0;
			firstRowY = textY - 2;
			secondRowY = textY - 2;
			drawTextById(0, 1, 120, textY, 17);
		}
		spriteTable[47].drawFrame(currentGraphics, 7, 55, cursorY, 0);
		// Back, or a tap on the second row, closes with 2. Confirm, or a tap on the first row,
		// closes with the current row, except type 1, which always yields 2.
		if (keyFrameStates[19] >= 0 && !inRect(100, secondRowY, 40, 12)) {
			if (keyFrameStates[15] >= 0 && keyFrameStates[18] >= 0 && keyFrameStates[6] >= 0
			    && !inRect(100, firstRowY, 40, 12)) {
				if ((type == 0
				     && (keyFrameStates[11] < 0 || keyFrameStates[3] < 0))
				    || keyFrameStates[12] < 0 || keyFrameStates[9] < 0) {
					// 3 - x swaps between 1 and 2.
					dialogChoice = 3 - dialogChoice;
				}
				return 0;
			}
			dialogOpen = false;
			if (type == 1) {
				return 2;
			}
			return dialogChoice;
		}
		dialogOpen = false;
		return 2;
	}

	private static void showMessageIds(int leftId, int rightId, int palette) {
		try {
			// A negative id leaves that side blank. A failed string lookup draws nothing at all.
			showTextPairAt(leftId < 0 ? null : Strings.getText(leftId),
				       rightId < 0 ? null : Strings.getText(rightId), palette);
		} catch (Exception exception) {
			/* empty */
		}
	}

	private static void showTextPair(String left, String right) {
		showTextPairAt(left, right, 0);
	}

	private static void showTextPairAt(String left, String right,
					   int palette) {
		fonts[0].currentPalette = palette;
		if (left != null) {
			spriteTable[47].drawFrame(currentGraphics, 4, 240, 320, 0);
			drawText(left, 0, 222, 317, 40);
		}
		// The right label appears only in the listed game states; the left label appears whenever
		// it is non-null.
		if (right != null && (state == 25 || state == 27
		    || state == 31 || state == 29 || state == 35
		    || state == 36 || state == 37)) {
			spriteTable[47].drawFrame(currentGraphics, 5, 0, 320, 0);
			drawText(right, 0, 18, 317, 36);
		}
	}

	private static void drawSelector(boolean primary, int x, int y,
					 boolean blink) {
		int frame = primary ? 0 : 2;
		if (blink) {
			// The frame alternates every 4 ticks: frames 0 and 1 for the primary selector, 2 and 3
			// otherwise.
			frame = frameCount % 8 < 4 ? 2 : 3;
			if (primary) {
				frame = frameCount % 8 < 4 ? 0 : 1;
			}
		}
		spriteTable[47].drawFrame(currentGraphics, frame, x, y, 0);
	}

	private static void countItems() {
		for (int i = 0; i < progressCounts.length; i++) {
			progressCounts[i] = 0;
		}
		for (int row = 0; row < eventMedals.length; row++) {
			for (int col = 0; col < eventMedals[row].length;
			     col++) {
				// Badge values other than 0, 1 and 2 are not counted.
				if (eventMedals[row][col] == 0) {
					progressCounts[0]++;
				} else if (eventMedals[row][col] == 1) {
					progressCounts[1]++;
				} else if (eventMedals[row][col] == 2) {
					progressCounts[2]++;
				}
			}
		}
		for (int i = 0; i < carUnlocked.length; i++) {
			// Only cars whose entry is 2 count as owned here.
			if (carUnlocked[i] == 2) {
				progressCounts[3]++;
			}
		}
		for (int i = 0; i < itemStatus.length; i++) {
			if (itemStatus[i] != 0) {
				progressCounts[4]++;
			}
		}
	}

    private static void drawGarageMenu() throws Exception {
        byte carIndex = raceSetup[0];
        if (stateChangedThisFrame) {
            // A full redraw puts the cursor back on the first entry.
            menuCursors[menuDepth] = 0;
        }
        if (stateChangedThisFrame || menuNeedsRedraw[menuDepth]) {
            swapGraphicsIn();
            if (stateChangedThisFrame) {
                int i;
                // -1 hides the "new" marker of a menu entry, 0 asks for it to be placed
                for (i = 0; i < 4; i++) {
                    newMarkerX[i] = -1;
                }
                for (i = 1; i < carUnlocked.length; i++) {
                    if (carUnlocked[i] == 1) {
                        newMarkerX[0] = 0;
                        break;
                    }
                }
                for (i = 0; i < upgradeTierStatus.length; i++) {
                    int j;
                    for (j = 1; j < upgradeTierStatus[i].length; j++) {
                        if (upgradeTierStatus[i][j] == 1) {
                            newMarkerX[1] = 0;
                            break;
                        }
                    }
                }
                for (i = 0; i < itemStatus.length; i++) {
                    if (itemStatus[i] == 1) {
                        newMarkerX[2] = 0;
                        break;
                    }
                }
                drawInfoPanel(currentGraphics, Strings.getText(174) + "\n", 13, 11, 110, Strings.getText(2), Strings.getText(1), false, true);
                fonts[2].currentPalette = 0;
                fonts[2].drawText(currentGraphics, inputText, 140, 20, 1);
                i = CAR_TABLE[carIndex][4];
                int j = CAR_TABLE[carIndex][2];
                spriteTable[j].currentPalette = carUpgradeTiers[carIndex][0];
                spriteTable[j].drawFrame(currentGraphics, 0, 170, 98, 0);
                spriteTable[48].drawFrame(currentGraphics, i, 45, 60, 0);
                if (CAR_TABLE[carIndex][5] > 0) {
                    int k = spriteTable[j].getPartY(0, 0);
                    int l = spriteTable[j].getPartX(0, 0);
                    spriteTable[9].currentPalette = carUpgradeTiers[carIndex][1];
                    spriteTable[9].drawFrame(currentGraphics, CAR_TABLE[carIndex][5], 170 + l, 98 + k, 0);
                }
            }
            byte itemIndex;
            // A negative raceSetup[4] means no overlay. Clipping to 280 px keeps the overlay out
            // of the bottom 40 px, and the full 320 px clip is restored afterwards.
            if ((itemIndex = raceSetup[4]) >= 0) {
                int i = LevelTables.rewardItems[itemIndex][1];
                setClip(0, 0, 240, 280);
                spriteTable[i].currentPalette = 0;
                spriteTable[i].drawFrame(currentGraphics, 0, -30, 270, 0);
                setClip(0, 0, 240, 320);
            }
            int i = 135;
            for (int j = 0; j < LevelTables.menuTextIds.length; j++) {
                int k = 1;
                if (menuCursors[menuDepth] == j) {
                    k = 0;
                }
                fonts[2].currentPalette = k;
                drawTextById(LevelTables.menuTextIds[j], 2, 80, i, 6);
                // A requested marker gets the x just past the label, read from SpriteSheet.textWidth right
                // after the label is drawn.
                if (newMarkerX[j] == 0) {
                    newMarkerX[j] = 80 + SpriteSheet.textWidth + 4;
                }
                spriteTable[33].drawFrame(currentGraphics, LevelTables.menuIconFrames[j], 60, i + 2, 0);
                i += 30;
            }
            menuNeedsRedraw[menuDepth] = menuNeedsRedraw[menuDepth] = false;
            restoreGraphics();
        }
        drawBackground();
        for (int i = 0; i < LevelTables.menuTextIds.length; i++) {
            if (newMarkerX[i] > 0) {
                // Markers blink: visible for 5 of every 10 frames.
                if (frameCount % 10 < 5) {
                    spriteTable[33].drawFrame(currentGraphics, 24, newMarkerX[i], 135 + i * 30 - 4, 0);
                }
            }
        }
        // Rows are 30 px apart from y 135, matching the menu layout above.
        drawSelector(true, 10, 135 + menuCursors[menuDepth] * 30 + 2 + 0, true);
        if (handleMenuInput(menuDepth, LevelTables.menuTextIds.length, 11, 12, true)) {
            selectMenuItem(menuCursors[menuDepth]);
        }
        if (keyFrameStates[19] < 0) {
            goBackMenu();
        }
    }

    private static void drawStatsPage() throws Exception {
        if (stateChangedThisFrame) {
            // Counts are refreshed before the page is drawn, so progressCounts is current.
            countItems();
            swapGraphicsIn();
            drawInfoPanel(currentGraphics, Strings.getText(185), 13, 11, 0, Strings.getText(2), null, false, true);
            if (inputText != null) {
                fonts[1].currentPalette = 0;
                drawText(inputText, 1, 120, 45, 17);
            }
            fonts[1].currentPalette = 0;
            drawTextById(304, 1, 120, 75, 17);
            fonts[2].currentPalette = 2;
            drawTextById(305 + rankTier, 2, 120, 95, 17);
            fonts[1].currentPalette = 0;
            drawTextEx(Strings.getText(188), 1, 135, 260, 24, false);
            drawTextEx(completionPercent + "%", 1, 140, 259, 20, false);
            fonts[0].currentPalette = 0;
            fonts[1].currentPalette = 0;
            int i = 130;
            for (int j = 0; j < 5; j++) {
                drawTextEx(Strings.getText(HudTables.labelIds[j]), 1, 135, i, 24, false);
                String s = "" + progressCounts[j];
                if (j == 3) {
                    // Entry 3 is shown against CAR_COUNT and entry 4 against a fixed 3, as in
                    // "2/3".
                    s = s + "/" + CAR_COUNT;
                } else if (j == 4) {
                    s = s + "/3";
                }
                drawTextEx(s, 1, 140, i + 0, 20, false);
                i += 20;
            }
            restoreGraphics();
        }
        drawBackground();
        if (keyFrameStates[19] < 0) {
            goBackMenu();
        }
    }

    private static void drawUpgradePage() throws Exception {
        byte carIndex = raceSetup[0];
        int flashOffset = 0;
        int i = 201;
        // Number of options in the current non-colour submenu.
        int optionCount = upgradeTierCounts[partsCategory];
        int statOrPrice;
        int k;
        drawTuningScreen(partsCategory);
        if (menuNeedsRedraw[menuDepth] || stateChangedThisFrame) {
            if (stateChangedThisFrame) {
                // On a full redraw the cursor starts on the installed option.
                menuCursors[menuDepth] = carUpgradeTiers[carIndex][partsCategory];
            }
            currentGraphics.setColor(5304568);
            flashOffset = 0;
            // A one-pixel coloured frame around a black 184x60 list area.
            currentGraphics.fillRect(28, 195, 186, 62);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(29, 196, 184, 60);
            if (partsCategory == 0) {
                // colour choices are drawn as swatches
                k = 0;
                for (flashOffset = 0; flashOffset < carPaintColors[carIndex].length; flashOffset++) {
                    if (flashOffset == menuCursors[menuDepth]) {
                        currentGraphics.setColor(5560319);
                        currentGraphics.fillRect(46, i - 2, 104, 11);
                    }
                    currentGraphics.setColor(carPaintColors[carIndex][flashOffset]);
                    currentGraphics.fillRect(48, i, 100, 7);
                    i += 13;
                }
            } else {
                for (k = 0; k < optionCount; k++) {
                    if (menuCursors[menuDepth] == k) {
                        fonts[0].currentPalette = 1;
                    } else if (carUpgradeTiers[carIndex][partsCategory] == k) {
                        fonts[0].currentPalette = 2;
                    } else {
                        fonts[0].currentPalette = 0;
                    }
                    // Option 0 has its own label; the others show their name followed by their
                    // index.
                    String s = k == 0 ? Strings.getText(250) : Strings.getText(upgradeTierNameIds[partsCategory][k]) + " " + k;
                    drawText(s, 0, 63, i, 20);
                    // The price appears only while the option is for sale; it is stored in
                    // thousands, so 12 shows as 12000.
                    if (upgradeTierStatus[partsCategory][k] == 1) {
                        s = formatMoney(upgradeTierValues[partsCategory][k][0] * 1000);
                        drawText(s, 0, 188, i, 24);
                    }
                    i += 13;
                }
            }
            restoreGraphics();
            menuNeedsRedraw[menuDepth] = false;
        }
        drawBackground();
        // previewStatBonuses come from the previewed parts and installedStatBonuses from the installed ones; the
        // bars below show the difference.
        computeStats(previewStatBonuses, previewUpgradeTiers);
        computeStats(installedStatBonuses, carUpgradeTiers[raceSetup[0]]);
        i = 105;
        for (k = 0; k < 4; k++) {
            fonts[1].currentPalette = 1;
            int installedStat = scaleStat(carBaseStats[raceSetup[0]][k], 1 + k, installedStatBonuses);
            statOrPrice = scaleStat(carBaseStats[raceSetup[0]][k], 1 + k, previewStatBonuses);
            drawStatBar(installedStat, statOrPrice, k, 102, i);
            if (k == 0) {
                int unitTextId = metricUnits ? 18 : 19;
                // shown in miles unless metric units are chosen
                int displayedSpeed = !metricUnits ? statOrPrice * 1000 / 1609 : statOrPrice;
                drawTextEx(displayedSpeed + " " + Strings.getText(unitTextId), 1, 180, i, 20, false);
                if (installedStat != statOrPrice) {
                    // Frame 4 marks a higher preview value and frame 3 a lower one. The number is
                    // redrawn over itself in that frame.
                    fonts[1].currentPalette = installedStat < statOrPrice ? 4 : 3;
                    drawTextEx(displayedSpeed + "", 1, 180, i, 20, false);
                }
            } else if (k == 2) {
                // Shown with one decimal, so 57 reads "5.7"; here a lower value gets frame 4.
                String s = statOrPrice / 10 + "." + statOrPrice % 10;
                drawTextEx(s + " " + Strings.getText(k + 19), 1, 180, i, 20, false);
                if (installedStat != statOrPrice) {
                    fonts[1].currentPalette = installedStat < statOrPrice ? 3 : 4;
                    drawTextEx(s, 1, 180, i, 20, false);
                }
            } else {
                drawTextEx(statOrPrice + " " + Strings.getText(k + 19), 1, 180, i, 20, false);
                if (installedStat != statOrPrice) {
                    fonts[1].currentPalette = installedStat < statOrPrice ? 4 : 3;
                    drawTextEx(statOrPrice + "", 1, 180, i, 20, false);
                }
            }
            i += 14;
        }
        if (dialogOpen) {
            // purchase dialog for the selected part
            String s = "";
            // k stays 1 unless the option is for sale (state 1) and playerMoney covers the price; s
            // stays empty when it is not for sale.
            k = 1;
            int selectedTier = menuCursors[menuDepth];
            statOrPrice = upgradeTierValues[partsCategory][selectedTier][0] * 1000;
            if (upgradeTierStatus[partsCategory][selectedTier] == 1) {
                if (playerMoney < statOrPrice) {
                    s = Strings.getText(11);
                } else {
                    s = Strings.getText(6);
                    k = 0;
                }
            }
            int choice = drawDialog(s, k, 155, 184, 100);
            if (k == 0) {
                fonts[1].currentPalette = 3;
                drawTextEx(formatMoney(statOrPrice), 1, 120, 178, 17, false);
            }
            // Buying marks the option as owned (2), takes the price from playerMoney and adds it to
            // moneySpent. If saveRecord throws, these changes stay in memory, but the redraw flags
            // are not set.
            if (choice == 1) {
                try {
                    upgradeTierStatus[partsCategory][selectedTier] = 2;
                    playerMoney -= statOrPrice;
                    moneySpent += statOrPrice;
                    saveRecord();
                    menuNeedsRedraw[menuDepth] = true;
                    partsPanelRedrawPending = true;
                    return;
                } catch (Exception e) {
                }
            }
            return;
        }
        for (k = 0; k < optionCount; k++) {
            // Same row positions as the list: 13 px apart from y 201.
            int iy = 201 + k * 13 + 0;
            if (menuCursors[menuDepth] == k) {
                // The arrow shifts 2 px left for half of every 10 frames, so it bobs.
                if (frameCount % 10 < 5) {
                    flashOffset = 0;
                } else {
                    flashOffset = -2;
                }
                spriteTable[47].drawFrame(currentGraphics, 7, 32 + flashOffset, iy, 0);
            }
            // Only submenus above 1 and options above 0 show a state icon: locked for state 0, a
            // blinking marker for state 1.
            if (k > 0 && partsCategory > 1) {
                if (upgradeTierStatus[partsCategory][k] == 0) {
                    spriteTable[33].drawFrame(currentGraphics, 20, 44, iy - 3, 0);
                } else if (upgradeTierStatus[partsCategory][k] == 1) {
                    if (frameCount % 10 < 5) {
                        spriteTable[33].drawFrame(currentGraphics, 24, 44, iy, 0);
                    }
                }
            }
            if (upgradeTierStatus[partsCategory][menuCursors[menuDepth]] == 0) {
                flashOffset = 0;
                currentGraphics.setColor(16777215);
                currentGraphics.fillRect(0, 304, 120, 16);
            }
        }
        // The colour submenu has one entry per swatch; the others take their count from
        // upgradeTierCounts.
        if (handleMenuInput(menuDepth, partsCategory == 0 ? carPaintColors[carIndex].length : upgradeTierCounts[partsCategory], 11, 12, true)) {
            // Options for sale (state 1, above index 0, outside the colour submenu) open the
            // purchase dialog. Any other option is installed unless its state is 0.
            if (partsCategory == 0 || menuCursors[menuDepth] <= 0 || upgradeTierStatus[partsCategory][menuCursors[menuDepth]] != 1) {
                if (upgradeTierStatus[partsCategory][menuCursors[menuDepth]] != 0) {
                    carUpgradeTiers[carIndex][partsCategory] = (byte) menuCursors[menuDepth];
                    selectMenuItem(0);
                    saveRecord();
                }
            } else {
                dialogOpen = true;
                dialogChoice = 1;
            }
        }
        // Moving the cursor previews the hovered option, so the stat bars compare it with the
        // installed one.
        if (keyFrameStates[11] < 0 || keyFrameStates[3] < 0 || keyFrameStates[12] < 0 || keyFrameStates[9] < 0) {
            previewUpgradeTiers[partsCategory] = (byte) menuCursors[menuDepth];
        }
        if (keyFrameStates[19] < 0) {
            // Leaving discards the preview position and returns the cursor to the installed
            // choice.
            menuCursors[menuDepth] = carUpgradeTiers[carIndex][partsCategory];
            goBackMenu();
        }
    }

    private static void updateTuningMenu() throws Exception {
        if (stateChangedThisFrame) {
            // Screen mode 22 starts at the first category; otherwise the cursor returns to the
            // last opened submenu.
            menuCursors[menuDepth] = previousState == 22 ? 0 : partsCategory;
            resetPartPreview(raceSetup[0]);
        }
        byte carIndex = raceSetup[0];
        drawTuningScreen(menuCursors[menuDepth]);
        drawSelector(false, 40, 178, true);
        drawSelector(true, 200, 178, true);
        // The last position is the extra entry. Choosing it resets partsCategory to 0 and passes
        // 1 instead of 0.
        if (handleMenuInput(menuDepth, upgradeIconIds.length + 1, 13, 14, true)) {
            int i;
            if (menuCursors[menuDepth] != upgradeIconIds.length) {
                partsCategory = menuCursors[menuDepth];
                i = 0;
            } else {
                partsCategory = 0;
                i = 1;
            }
            selectMenuItem(i);
        }
        int i;
        int j;
        // start the strip sliding and preview the parts of the new and the neighbouring category
        if (keyFrameStates[13] >= 0 && keyFrameStates[5] >= 0) {
            if (keyFrameStates[14] < 0 || keyFrameStates[7] < 0) {
                menuSlideOffset = 30;
                if (menuCursors[menuDepth] != upgradeIconIds.length) {
                    i = menuCursors[menuDepth];
                    // Wraps over 9 positions, so i = 0 gives the neighbour 8.
                    j = (i + 9 - 1) % 9;
                    // With CAR_TABLE[carIndex][5] negative, category 1 does not exist, so the cursor
                    // steps past it.
                    if (CAR_TABLE[carIndex][5] < 0 && i == 1) {
                        menuCursors[menuDepth] = (menuCursors[menuDepth] + 1) % 9;
                        i = menuCursors[menuDepth];
                    }
                    // The previews of the landing and neighbouring categories are reset to the
                    // installed choices.
                    previewUpgradeTiers[i] = carUpgradeTiers[carIndex][i];
                    previewUpgradeTiers[j] = carUpgradeTiers[carIndex][j];
                }
            }
        } else {
            menuSlideOffset = -30;
            if (menuCursors[menuDepth] != upgradeIconIds.length) {
                i = menuCursors[menuDepth];
                j = (i + 1) % 9;
                if (CAR_TABLE[carIndex][5] < 0 && i == 1) {
                    menuCursors[menuDepth] = (menuCursors[menuDepth] + 9 - 1) % 9;
                    i = menuCursors[menuDepth];
                }
                previewUpgradeTiers[i] = carUpgradeTiers[carIndex][i];
                previewUpgradeTiers[j] = carUpgradeTiers[carIndex][j];
            }
        }
        if (menuSlideOffset > 0) {
            menuSlideOffset -= 3;
            if (menuSlideOffset < 0) {
                menuSlideOffset = 0;
            }
        } else if (menuSlideOffset < 0) {
            menuSlideOffset += 3;
            if (menuSlideOffset > 0) {
                menuSlideOffset = 0;
            }
        }
        if (keyFrameStates[19] < 0) {
            goBackMenu();
        }
    }

    private static void drawTuningScreen(int selectedCategory) throws Exception {
        byte carIndex = raceSetup[0];
        // The header panel and stat labels are drawn only on a full redraw or an explicit refresh.
        if (stateChangedThisFrame || partsPanelRedrawPending) {
            swapGraphicsIn();
            menuSlideOffset = 0;
            drawInfoPanel(currentGraphics, Strings.getText(180), 14, 11, 160, Strings.getText(2), Strings.getText(1), false, true);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 35, 240, 125);
            spriteTable[32].drawFrame(currentGraphics, 1, 120, 35, 0);
            int j = CAR_TABLE[carIndex][4];
            spriteTable[48].drawFrame(currentGraphics, j, 45, 50, 0);
            short[] baseStats = carBaseStats[raceSetup[0]];
            computeStats(previewStatBonuses, previewUpgradeTiers);
            computeStats(installedStatBonuses, carUpgradeTiers[raceSetup[0]]);
            int k = 105;
            for (int l = 0; l < 4; l++) {
                fonts[1].currentPalette = 1;
                drawTextEx(LevelTables.statNames[l], 1, 100, k, 24, false);
                spriteTable[33].drawFrame(currentGraphics, 21, 102, k, 0);
                // The stat figures appear only in game state 29.
                if (state == 29) {
                    int installedStat = scaleStat(baseStats[l], 1 + l, installedStatBonuses);
                    int previewStat = scaleStat(baseStats[l], 1 + l, previewStatBonuses);
                    drawStatBar(installedStat, previewStat, l, 102, k);
                    if (l == 0) {
                        int unitTextId = metricUnits ? 18 : 19;
                        // shown in miles unless metric units are chosen
                        int displayedSpeed = !metricUnits ? previewStat * 1000 / 1609 : previewStat;
                        drawTextEx(displayedSpeed + " " + Strings.getText(unitTextId), 1, 180, k, 20, false);
                        if (installedStat != previewStat) {
                            fonts[1].currentPalette = installedStat < previewStat ? 4 : 3;
                            drawTextEx(displayedSpeed + "", 1, 180, k, 20, false);
                        }
                    } else if (l == 2) {
                        String s = previewStat / 10 + "." + previewStat % 10;
                        drawTextEx(s + " " + Strings.getText(l + 19), 1, 180, k, 20, false);
                        if (installedStat != previewStat) {
                            fonts[1].currentPalette = installedStat < previewStat ? 3 : 4;
                            drawTextEx(s, 1, 180, k, 20, false);
                        }
                    } else {
                        drawTextEx(previewStat + " " + Strings.getText(l + 19), 1, 180, k, 20, false);
                        if (installedStat != previewStat) {
                            fonts[1].currentPalette = installedStat < previewStat ? 4 : 3;
                            drawTextEx(previewStat + "", 1, 180, k, 20, false);
                        }
                    }
                }
                k += 14;
            }
            restoreGraphics();
        }
        // The car is drawn with the previewed parts (previewUpgradeTiers), so it shows the hovered choice.
        if (menuNeedsRedraw[menuDepth] && state == 30 || stateChangedThisFrame) {
            swapGraphicsIn();
            int j = CAR_TABLE[carIndex][2];
            spriteTable[j].currentPalette = previewUpgradeTiers[0];
            spriteTable[j].drawFrame(currentGraphics, 0, 140, 93, 0);
            if (CAR_TABLE[carIndex][5] > 0) {
                int k = spriteTable[j].getPartY(0, 0);
                int l = spriteTable[j].getPartX(0, 0);
                spriteTable[9].currentPalette = previewUpgradeTiers[1];
                spriteTable[9].drawFrame(currentGraphics, CAR_TABLE[carIndex][5], 140 + l, 93 + k, 0);
            }
            restoreGraphics();
        }
        if (state == 30 && (menuNeedsRedraw[menuDepth] || stateChangedThisFrame)) {
            swapGraphicsIn();
        } else {
            drawBackground();
        }
        if (state != 30 || stateChangedThisFrame || partsPanelRedrawPending) {
            // category strip: five icons starting at the selected one, wrapping around
            int j = upgradeIconIds.length + 1;
            // Icons sit 30 px apart, and menuSlideOffset shifts the whole strip while it slides.
            int k = 60 + menuSlideOffset;
            int l = selectedCategory;
            // When category 1 is hidden, l grows each time it is met, so the strip still shows
            // five icons.
            for (int i1 = selectedCategory; i1 < l + 5; i1++) {
                // Adding j before the modulus wraps the index. With j = 9, i1 = 10 maps to slot 1.
                int slotCategory = (j + i1) % j;
                if (CAR_TABLE[carIndex][5] < 0 && slotCategory == 1) {
                    l++;
                } else {
                    if (slotCategory == j - 1) {
                        spriteTable[49].currentPalette = 0;
                        spriteTable[49].drawFrame(currentGraphics, 18, k, 167, 0);
                    } else {
                        int iconFrame = upgradeIconIds[slotCategory];
                        // The selected icon is highlighted only once the slide offset is back to
                        // 0.
                        if (selectedCategory == slotCategory && menuSlideOffset == 0) {
                            spriteTable[49].currentPalette = 0;
                        } else {
                            spriteTable[49].currentPalette = 1;
                        }
                        spriteTable[49].drawFrame(currentGraphics, iconFrame, k, 167, 0);
                        // Categories above 1 blink a marker in state 29 while any of their options
                        // is for sale.
                        if (slotCategory > 1) {
                            for (int l1 = 1; l1 < upgradeTierStatus[slotCategory].length; l1++) {
                                if (upgradeTierStatus[slotCategory][l1] == 1 && frameCount % 10 < 5 && state == 29) {
                                    spriteTable[33].drawFrame(currentGraphics, 24, k + 2, 164, 0);
                                    break;
                                }
                            }
                        }
                    }
                    k += 30;
                }
            }
            currentGraphics.setClip(0, 0, 240, 280);
            spriteTable[29].currentPalette = 0;
            spriteTable[29].drawFrame(currentGraphics, 0, 173, 320, 0);
            currentGraphics.setClip(0, 0, 240, 320);
            fonts[2].currentPalette = 1;
            if (selectedCategory != j - 1) {
                drawText(Strings.getText(upgradeNameIds[selectedCategory]), 2, 8, 210, 20);
                if (selectedCategory != 0) {
                    fonts[1].currentPalette = 0;
                    drawTextEx(Strings.getText(upgradeTierNameIds[selectedCategory][carUpgradeTiers[carIndex][selectedCategory]]), 1, 8, 245, 20, false);
                    if (carUpgradeTiers[carIndex][selectedCategory] > 0) {
                        drawTextEx(" " + carUpgradeTiers[carIndex][selectedCategory], 1, 8 + SpriteSheet.textWidth, 245, 20, false);
                    }
                }
            } else {
                drawTextById(186, 2, 8, 210, 20);
            }
        }
        // partsPanelRedrawPending is consumed on every call; menuNeedsRedraw is cleared only in state 29.
        partsPanelRedrawPending = false;
        if (state == 29) {
            menuNeedsRedraw[menuDepth] = false;
        }
    }

    private static void drawStatBar(int installedValue, int previewValue, int index, int xbase, int ybase) {
        short[] baseStats;
        // The bar's full scale is the base stat raised by maxUpgradeSums times upgradeStatPercents percent.
        // For example, base 200, bonus 5 and data 4 give 200 * 120 / 100 = 240. A max of zero
        // throws ArithmeticException in the divisions below, and values above max run past the 64
        // px track.
        int max = (baseStats = carBaseStats[raceSetup[0]])[index] * (100 + maxUpgradeSums[index + 1] * upgradeStatPercents[index + 1]) / 100;
        int l;
        int r;
        int c;
        // l and r are the pixel ends of the smaller and larger value. Green marks a gain and red a
        // loss, except index 2, where lower is better and the colours swap.
        if (installedValue < previewValue) {
            l = 64 * installedValue / max;
            r = 64 * previewValue / max;
            c = index == 2 ? 16711680 : 51200;
        } else {
            l = 64 * previewValue / max;
            r = 64 * installedValue / max;
            c = index == 2 ? 51200 : 16711680;
        }
        int lx = xbase + l;
        int rx = xbase + r;
        int endx = xbase + 64;
        // slanted bar drawn line by line
        for (int row = 1; row < 6; row++) {
            // Each of the five rows is shifted 5, 4, 3, 2, 1 px right, which slants the bar.
            int shift = 6 - row;
            if (rx < endx) {
                currentGraphics.setColor(15790320);
                currentGraphics.drawLine(rx + shift, ybase + row, endx + shift, ybase + row);
            }
            // Equal values draw no coloured segment, only the grey remainder.
            if (l < r) {
                currentGraphics.setColor(c);
                currentGraphics.drawLine(lx + shift, ybase + row, rx + shift, ybase + row);
            }
        }
    }

    private static void handleEventMenu() throws Exception {
        if (stateChangedThisFrame) {
            // Screen mode 33 opens with entry 4 selected; otherwise the cursor starts at 0.
            menuCursors[menuDepth] = previousState == 33 ? 4 : 0;
        }
        drawTrackScreen(menuCursors[menuDepth]);
        drawSelector(false, 42, 112, true);
        drawSelector(true, 198, 112, true);
        byte level = raceSetup[1];
        // Entry 4 is only allowed when raceSetup[0] equals this value.
        int requiredCar = DUEL_REQUIRED_CARS[level];
        if (dialogOpen) {
            short lineSpacing = fonts[1].fontMetrics[2];
            drawDialog(Strings.getText(3), 1, 70, 200, 150);
            fonts[1].currentPalette = 1;
            int firstBlockHeight = drawMultilineText(wrapText(Strings.getParagraph(9), 1, 200), 1, 120, 110, 17);
            drawMultilineText(wrapText(Strings.getParagraph(10), 1, 200), 1, 120, 110 + firstBlockHeight + lineSpacing * 3, 17);
            // The required name goes one line spacing below the first text block, and the second
            // block starts three spacings below it.
            int nameY = 110 + firstBlockHeight + lineSpacing;
            fonts[1].currentPalette = 3;
            drawText(wrapText(Strings.getParagraph(CAR_TABLE[requiredCar][3]), 1, 200), 1, 120, nameY, 17);
            return;
        }
        // Entries whose eventProgress value is 0 ignore the select key.
        if (handleMenuInput(menuDepth, eventParams[raceSetup[1]].length, 13, 14, true) && eventProgress[raceSetup[1]][menuCursors[menuDepth]] != 0) {
            if (raceSetup[0] != requiredCar && menuCursors[menuDepth] == 4) {
                dialogOpen = true;
                dialogChoice = 1;
            } else {
                raceSetup[2] = (byte) menuCursors[menuDepth];
                // Choosing an entry records it and sets its flag to 2; entries whose first frame
                // value is 5 pass 1 instead of 0.
                selectMenuItem(eventParams[raceSetup[1]][menuCursors[menuDepth]][0] == 5 ? 1 : 0);
                eventProgress[raceSetup[1]][raceSetup[2]] = 2;
            }
        }
        if (keyFrameStates[19] < 0) {
            goBackMenu();
        }
    }

    /**
     * Draws the track list for group raceSetup[1], with selectedTrack as the selected track.
     */
    private static void drawTrackScreen(int selectedTrack) throws Exception
    {
        byte level = raceSetup[1];
        
        // static part of the screen, redrawn only when needed
        if (stateChangedThisFrame || menuNeedsRedraw[menuDepth]) {
            swapGraphicsIn();
            
            // draw title and background
            drawInfoPanel(currentGraphics, Strings.getText(177), 4,
                7 + 4, 100 + 10,
                Strings.getText(2), eventProgress[level][selectedTrack] == 0 ?
                    null : Strings.getText(1),
                true, true);

            spriteTable[33].drawFrame(currentGraphics, 8, 120, 45, 0);
            byte rewardItem = 0;
            // A negative raceSetup[4] falls back to entry 1.
            if (raceSetup[4] < 0) {
                rewardItem = 1;
            } else {
                rewardItem = raceSetup[4];
            }
            int rewardSpriteId = LevelTables.rewardItems[rewardItem][1];

            spriteTable[rewardSpriteId].currentPalette = 0;
            // The clip keeps the sprite drawn at 272 out of the bottom 40 rows; the full 240x320
            // clip is restored right after.
            setClip(0, 0, 240, 280);
            spriteTable[rewardSpriteId].drawFrame(currentGraphics, 0, 0, 272, 0);
            setClip(0, 0, 240, 320);
            
            menuNeedsRedraw[menuDepth] = false;
            restoreGraphics();
        }
        
        // background
        if (state == 33) {
            swapGraphicsIn();
        } else {
            drawBackground();
        }
        
        // track list
        int y = 24;
        for (int j = 0; j < eventParams[level].length; j++) {
            int type = eventParams[level][j][0];
            SpriteSheet s;
            int iconId;

            // 0 is locked and 1 is unlocked and blinking; any other non-zero value is unlocked.
            if (eventProgress[level][j] == 0) {
                s = spriteTable[33];
                iconId = 10;
            } else {
                iconId = GAME_MODE_TABLE[type][1];
                
                // palette belongs to the shared sprite, so it is set again for every row.
                if (selectedTrack == j) {
                    spriteTable[49].currentPalette = 0;
                } else {
                    spriteTable[49].currentPalette = 1;
                }
                s = spriteTable[49];
            }
            s.drawFrame(currentGraphics, iconId, y, 45, 0);

            if (selectedTrack == j) {
                spriteTable[33].drawFrame(currentGraphics, 9, y, 45, 0);
            }
            
            // blinking icon
            if (eventProgress[level][j] == 1 && frameCount % 10 < 5) {
                spriteTable[33].drawFrame(currentGraphics, 24, y + 0,
                              85, 0);
            }

            y += 48;
        }

        // big/selected track logo
        int type = eventParams[level][selectedTrack][0];
        // A locked track shows text 236 in place of its name.
        int textKey = eventProgress[level][selectedTrack] == 0 ? 236 :
            GAME_MODE_TABLE[type][0];
        fonts[2].currentPalette = 1;
        drawTextById(textKey,
                2,
                120, 112,
                Graphics.HCENTER | Graphics.TOP);

        // info
        if (eventProgress[level][selectedTrack] != 0 && state != 33) {
            if (menuActive)
            {
                // rotating 3D outline of the track
                int lastX = 0;
                int lastY = 0;
                byte[] steps = eventOutlines[raceSetup[1]][menuCursors[menuDepth]];
                // i runs to 32 and i & 31 wraps back to sample 0, so the 33rd point closes the
                // outline onto the first.
                for (int i = 0; i <= 32; i++)
                {
                    // cosTable is indexed modulo 2048 per turn and each sample adds 64, so 32
                    // samples make one full turn; elapsedTime >> 7 rotates the whole outline over
                    // time.
                    int angle = ((int)(elapsedTime >> 7) + i) << 6;
                    int s = i & 31;
                    // The low five bits of a step are the radius in twelfths of 4096: 12 gives
                    // 4096 (1.0), and the maximum 31 gives 10581.
                    int r = ((steps[s] & 31) << 12) / 12;
                    // The signed byte shifted right by 5 gives -4..3; minus one and divided by 8,
                    // this is a height offset from -2560 to 1024 in 4096 units.
                    int heightOffset = (((steps[s] >> 5) - 1) << 12) >> 3;
                    int x = (r * Strings.cosTable[angle & 0x7ff]) >> 12;
                    // 512 is a quarter turn of the 2048-entry table, so this reads the sine.
                    int z = (r * Strings.cosTable[(512 - angle) & 0x7ff]) >> 12;
                    int pointY = heightOffset + (z >> 2);

                    // This is 2^26 over (8.0 + z) in 12-bit units. At z = 0, persp is 2048 (0.5),
                    // and a point at x = 4096 lands 16 pixels right of the center at 155. Since r
                    // is at most 10581, persp stays at most 3024 and persp * x * 32 stays near
                    // 1.0e9, under the int limit; a larger radius scale or factor would overflow.
                    int persp = 0x4000000 / (32768 + z);
                    int px = 155 + (((persp * x) * 32) >> 12 >> 12);
                    int py = 180 - (((persp * pointY) * 32) >> 12 >> 12);

                    if (i > 0)
                    {
                        // Nearer points get larger persp and more light: shade runs from 2048 to
                        // 4096, half to full brightness. At z = 0 it is 3072, giving color (188,
                        // 157, 33). Shade never exceeds 4096, so no channel exceeds its base
                        // value.
                        int shade = 2048 + ((Math.min(Math.max((persp * persp * 2) >> 12, 0), 4096) * 2048) >> 12);
                        int cr = (251 * shade) >> 12;
                        int cg = (210 * shade) >> 12;
                        int cb = (45 * shade) >> 12;

                        currentGraphics.setColor((cr << 16) + (cg << 8) + cb);
                        // Three offset lines give the outline a thickness of about two pixels.
                        currentGraphics.drawLine(lastX, lastY, px, py);
                        currentGraphics.drawLine(lastX, lastY + 1, px, py + 1);
                        currentGraphics.drawLine(lastX + 1, lastY, px + 1, py);
                    }

                    lastX = px;
                    lastY = py;
                }
            }
            fonts[1].currentPalette = 0;
            drawTextEx(
                    eventParams[level][selectedTrack][3] + Strings.getText(233),
                    1,
                    160, 215 - 5,
                    Graphics.HCENTER | Graphics.TOP,
                    false
                    );
            // -1 means no result recorded yet.
            if (eventBestResults[level][selectedTrack] != -1)
            {
                fonts[1].currentPalette = 2;
                drawText(
                        Strings.getText(234),
                        1,
                        160,
                        230 - 5,
                        Graphics.HCENTER | Graphics.TOP
                        );
                fonts[1].currentPalette = 0;

                // best result, formatted by track type
                String bestResultText = null;
                // Track types outside 0..5 leave bestResultText null, and nothing is drawn.
                switch (eventParams[level][selectedTrack][0])
                {
                    case 0:
                        bestResultText = Strings.getText(275 + eventMedals[level][selectedTrack]);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        bestResultText = GameView.formatTime(eventBestResults[level][selectedTrack],
                                 GameView.TIME_MINUTE |
                                 GameView.TIME_SECOND |
                                 GameView.TIME_CENTI);
                        break;
                    case 1:
                        bestResultText = eventBestResults[level][selectedTrack] + " " + Strings.getText(278);
                        break;
                }
                if (bestResultText != null)
                    drawTextEx(bestResultText,
                            1,
                            160,
                            240,
                            Graphics.HCENTER | Graphics.TOP,
                            false
                            );
            }
        }
        else
        {
            // not unlocked yet: show what is required
            String requirementText = Strings.getText(266) +
                    levelForScore(CITY_RESPECT_LEVELS[level][selectedTrack]);
            fonts[0].currentPalette = 0;
            fonts[1].currentPalette = 0;

            drawMultilineText(wrapText(requirementText, 1, 120),
                    1,
                    160,
                    160 - 0,
                    Graphics.HCENTER | Graphics.TOP);
        }
        fonts[2].currentPalette = 1;
        drawTextById(LEVEL_TABLE[level][1],
                     2,
                     160, 140,
                     Graphics.HCENTER | Graphics.TOP);
        
        // badge sliding across the bottom
        if (eventMedals[level][selectedTrack] != -1) {
            int badgeRecordCount = spriteTable[50].getRecordCount(0);
            // badgeRecord runs 0..badgeRecordCount - 1, then holds at 0 for 20 steps; with
            // badgeRecordCount = 100 the cycle is 120 steps.
            int badgeRecord = animationTick % (badgeRecordCount + 20);
            if (badgeRecord >= badgeRecordCount) badgeRecord = 0;
            // The badge id picks the palette.
            spriteTable[50].currentPalette = eventMedals[level][selectedTrack];
            spriteTable[50].drawRecord(currentGraphics, 0, badgeRecord, 240 - 20, 272, 0);
        }
    }
    
    private static final int TIME_MINUTE = 1;
    private static final int TIME_SECOND = 2;
    private static final int TIME_MILLISECOND = 4;
    private static final int TIME_CENTI = 8;
    private static final int TIME_DECI = 16;
    
    /**
     * Formats a millisecond count by the TIME_ flags. With MINUTE | SECOND | CENTI, 83456 gives
     * "01:23.45", and flags 0 give the raw number. Minutes are not wrapped, so 100 or more show
     * three digits. MILLISECOND is checked before CENTI, and CENTI before DECI.
     */
    private static String formatTime(long time, int timeFlags) {
        int m = (int)(time / (60 * 1000));
        int s = (int)((time % (60 * 1000)) / 1000);
        int totalSeconds = (int)(time / 1000);
        int totalCentiseconds = (int) time / 10;
        int totalDeciseconds = (int) time / 100;
        int milliPart = (int)(time % 1000);
        int centiPart = (int)((time % 1000) / 10);
        int deciPart = (int)((time % 1000) / 100);
        String text = "";
        
        if (timeFlags == 0) {
            text += time;
        } else {
            if ((timeFlags & TIME_MINUTE) != 0) {
                text = (m < 10 ? "0" : "") + m;
            }
            
            if ((timeFlags & TIME_SECOND) != 0) {
                if ((timeFlags & TIME_MINUTE) != 0) {
                    text += ":" + (s < 10 ? "0" : "") + s;
                } else {
                    // Without MINUTE the seconds are a total: 83456 gives "83".
                    text = "" + totalSeconds;
                }
            }
            
            if ((timeFlags & TIME_MILLISECOND) != 0) {
                // milliseconds
                if ((timeFlags & TIME_SECOND) == 0) {
                    // Without SECOND, each sub-second flag replaces the whole text with the total
                    // count in its own unit.
                    text = "" + time;
                } else {
                    text += "." + (milliPart < 10 ? "00" : (milliPart < 100 ? "0" : "")) + milliPart;
                }
            } else if ((timeFlags & TIME_CENTI) != 0) {
                if ((timeFlags & TIME_SECOND) != 0) {
                    text += "." + (centiPart < 10 ? "0" : "") + centiPart;
                } else {
                    text = "" + totalCentiseconds;
                }
            } else if ((timeFlags & TIME_DECI) != 0) {
                if ((timeFlags & TIME_SECOND) != 0) {
                    text += "." + deciPart;
                } else {
                    text = "" + totalDeciseconds;
                }
            }
        }
        
        return text;
    }
    
    /**
     * Groups digits by three with spaces and appends " $": 1234567 gives "1 234 567 $", -4500
     * gives "-4 500 $", and 0 gives "0 $".
     */
    private static String formatMoney(int money) {
        String sign = money < 0 ? "-" : "";
        money = Math.abs(money);
        int remaining = money;
        String s = "";
        int i = 0;
        
        // digits from the right, a space after every third one
        while (remaining >= 10) {
            // i counts digits already placed, so a space goes in before every third one; the remaining !=
            // money test keeps a space off the right end.
            s = (remaining % 10) + ((i % 3 == 0) && (remaining != money) ? " " : "") + s;
            remaining /= 10;
            i++;
        }
        
        s = sign + remaining + ((i % 3 == 0) && (remaining != money) ? " " : "") + s;
        s += " $";
        
        return s;
    }

    private static void drawRaceResults() throws Exception {
        System.out.println("Menu_drawRaceResultsScreen");
        
        if (stateChangedThisFrame) {
            // Sets every bit: bits 0..9 mark row labels still to draw into the static layer, and
            // bits 16..25 mark row values still counting.
            resultRowsPending = 0xffffffff;
            resultsComplete = false;
            levelBannerTimer = 0;
            
            // Column 0 is the value shown and column 1 the target. Rows 1..8 take their targets
            // from raceStats through RACE_RESULT_ROWS; the targets of rows 0 and 9 are not set here.
            resultRows[0][0] = 0;
            for (int i = 1; i <= 8; i++) {
                resultRows[i][0] = 0;
                resultRows[i][1] = raceStats[RACE_RESULT_ROWS[i][2]];
            }
            
            swapGraphicsIn();

            drawInfoPanel(currentGraphics,
                          Strings.getText(184), 15,
                          7 + 4, 59 + 38,
                          null, Strings.getText(0),
                          false, false);
            
            // medal
            int titleId = 274;
            int y = 45;
            if (raceWon) {
                titleId = 273;
                if (gameMode != 4 && gameMode != 5 && gameMode != 1) {
                    int medalId = raceRank;
                    fonts[3].getFrameRight(136 + medalId);
                    fonts[3].currentPalette = raceRank == 1 ||
                        raceRank == 2 ? 0 : 1;
                    drawTextById(314 + medalId,
                        3,
                        120, 77,
                        Graphics.HCENTER | Graphics.TOP);
                    y = 50;
                }
            }
            fonts[2].currentPalette = 0;
            drawText(Strings.getText(titleId),
                    2,
                    120, y,
                    Graphics.HCENTER | Graphics.TOP);
            
            restoreGraphics();
        }
        
        // background
        drawBackground();

        fonts[1].currentPalette = 0;
        fonts[2].currentPalette = 2;
        // rows count up one after another; bit j marks the label, bit j + 16 the value
        for (int j = 0; j < 10; j++) {
            // the last row is shown only in one mode
            if (j != 9 || gameMode == 5 && raceWon) {
                if ((resultRowsPending & (1 << (j + 0))) != 0) {
                    swapGraphicsIn();
                    
                    drawTextByIdEx(318 + j,
                            1,
                            20, 110 + (j * 16),
                            Graphics.TOP | Graphics.LEFT,
                            false);

                    restoreGraphics();
                    resultRowsPending &= ~(1 << (j + 0));
                }
                
                // draw scrolling score
                if ((resultRowsPending & (1 << (j + 0 + 16))) != 0) {
                    drawText(
                            formatMoney(resultRows[0 + j][0]),
                            2,
                            220, 110 + (j * 16),
                            Graphics.TOP | Graphics.RIGHT
                            );
                }
                
                // stop at the first row still counting
                if (!advanceValue(resultRows[0 + j], resultRows[0 + j][1] / 20)) {
                    break;
                }

                swapGraphicsIn();
                
                drawText(
                        formatMoney(resultRows[0 + j][0]),
                        2,
                        220, 110 + (j * 16),
                        Graphics.TOP | Graphics.RIGHT
                        );
                
                restoreGraphics();
                resultRowsPending &= ~(1 << (j + 0 + 16));
            }
            // Reached only when no row broke out early, even if row 9 itself was skipped.
            if (j == 9) {
                resultsComplete = true;
            }
        }
        
        // total
        if (resultsComplete) {
            fonts[2].currentPalette = 0;
            drawText(Strings.getText(240),
                    2,
                    20, 294,
                    Graphics.TOP | Graphics.LEFT
                    );
            
            drawText(formatMoney(raceEarnings),
                    2,
                    220, 294,
                    Graphics.TOP | Graphics.RIGHT
                    );
        }
        // accept keys
        if (keyFrameStates[15] < 0 || keyFrameStates[18] < 0 || keyFrameStates[6] < 0) {
            if (resultsComplete) {
                saveRecord();
                if (respectEarned > 0) {
                    setScreen(36);
                } else {
                    // Screen 37 starts from the first entry of section 0.
                    setScreen(37);
                    unlockSection = 0;
                    unlockScroll = 0;
                }
            } else {
                // skip the counting
                for (int i = 0; i < 10; i++) {
                    advanceValue(resultRows[0 + i], 0);
                }
                resultsComplete = true;
            }
        }
    }

    private static void drawReputation() throws Exception {
        System.out.println("Menu_drawReputationScreen");
        
        // When raceSetup[4] is 2, texts move 35 pixels right and the medal block is replaced by
        // a wrapped text and sprite 30.
        int transformX = raceSetup[4] == 2 ? +35 : 0;
        
        if (stateChangedThisFrame || reputationRedraw) {
            reputationRedraw = false;
            swapGraphicsIn();
            levelBannerTimer = 0;
            reputationSpriteX = 0;
            levelBarAnimating = true;

            // draw title
            drawInfoPanel(currentGraphics,
                    Strings.getText(184), 15,
                    7 + 4, 59 + 38,
                    null, Strings.getText(0),
                    false, true);
            
            if (raceSetup[4] != 2) {
                int y = 45;
                if (gameMode != 4 && gameMode != 5 && gameMode != 5 && gameMode != 1) {
                    // medal
                    int medalId = raceRank;
                    fonts[3].getFrameRight(136 + medalId);
                    fonts[3].currentPalette = raceRank == 1 ||
                        raceRank == 2 ? 0 : 1;
                    drawTextById(314 + medalId,
                        3,
                        120, 77,
                        Graphics.HCENTER | Graphics.TOP);
                    y = 50;
                }
                
                fonts[1].currentPalette = 1;
                drawText(Strings.getText(273),
                        1,
                        120, y,
                        Graphics.HCENTER | Graphics.TOP);
            } else {
                fonts[1].currentPalette = 1;

                drawMultilineText(wrapText(Strings.getParagraph(303), 1, 240),
                        1,
                        120, 60,
                        Graphics.HCENTER | Graphics.TOP);

                setClip(0, 0, 240, 280);
                spriteTable[30].currentPalette = 0;
                spriteTable[30].drawFrame(currentGraphics, 0, reputationSpriteX, 310, 0);
                setClip(0, 0, 240, 320);
            }

            fonts[1].currentPalette = 0;
            drawTextById(301,
                    1,
                    120 + transformX, 130,
                    Graphics.HCENTER | Graphics.TOP);

            // points, one digit sprite each, centered
            int hundredsDigit = respectEarned / 100;
            int tensDigit = respectEarned % 100 / 10;
            int onesDigit = respectEarned % 10;

            int hundredsWidth = fonts[3].getFrameRight(135 + hundredsDigit);
            int tensWidth = fonts[3].getFrameRight(135 + tensDigit);
            int onesWidth = fonts[3].getFrameRight(135 + onesDigit);
            
            fonts[3].currentPalette = 1;
            
            int numberX;
            if (hundredsDigit > 0) {
                numberX = (240 - (hundredsWidth + tensWidth + onesWidth + 12) >> 1) + transformX;
                fonts[3].drawFrame(currentGraphics, 135 + hundredsDigit, numberX, 145, 0);
            } else {
                numberX = (240 - (tensWidth + onesWidth + 6) >> 1) + transformX;
                hundredsWidth = -6;
            }

            int tensX = numberX + hundredsWidth + 6;
            int onesX = tensX + tensWidth + 6;
            fonts[3].drawFrame(currentGraphics, 135 + tensDigit, tensX, 145, 0);
            fonts[3].drawFrame(currentGraphics, 135 + onesDigit, onesX, 145, 0);

            // The "+" is right-aligned 6 pixels before the first digit.
            drawText("+",
                    3,
                    numberX - 6, 150,
                    Graphics.TOP | Graphics.RIGHT);
            
            restoreGraphics();
        }

        // background
        drawBackground();

        // progress bar
        int levelIndex = (playerLevel < 30 ? playerLevel : 29);
        int targetBarWidth = 240 *
                (respectTotal - RESPECT_LEVELS[levelIndex - 1])
                / (RESPECT_LEVELS[levelIndex] - RESPECT_LEVELS[levelIndex - 1]);

        // A grey 240x5 frame holds a black 238x3 inside and a cyan fill levelBarWidth - 2 pixels wide.
        currentGraphics.setColor(0x74929A);
        currentGraphics.fillRect(0, 280, 240, 5);
        currentGraphics.setColor(0x000000);
        currentGraphics.fillRect(1, 281, 238, 3);
        currentGraphics.setColor(0x64DEE8);
        currentGraphics.fillRect(1, 281, levelBarWidth - 2, 3);

        // A moving shine runs on the fill's edge while it is short of the target.
        if (levelBarWidth < targetBarWidth && levelBarAnimating) {
            int shineRecordCount = spriteTable[33].getRecordCount(0);
            spriteTable[33].drawRecord(currentGraphics, 0, animationTick % shineRecordCount, levelBarWidth, 281, 0);
        }

        // Ticks at 40, 80, ... 200 split the bar into sixths.
        for (int i = 1; i < 6; i++) {
            currentGraphics.setColor(0x74929A);
            currentGraphics.fillRect(40 * i, 281, 1, 3);
        }

        fonts[0].currentPalette = 0;
        levelIndex = (playerLevel < 30 ? playerLevel : 29);
        // The figure shown grows with levelBarPoints from the lower threshold, not with respectTotal.
        int p = RESPECT_LEVELS[levelIndex - 1] + levelBarPoints;
        int n = RESPECT_LEVELS[levelIndex];
        drawText(Strings.getText(301) + ": " + p + "/" +
                n,
                0,
                120 + transformX, 267 - 7,
                Graphics.HCENTER | Graphics.TOP);
        
        if (levelBarAnimating) {
            // The level banner starts only once the bar is done and leveledUp is set, lasting
            // 12288 units of frameTimeStep. Otherwise levelBannerTimer stays 0 and the screen waits for
            // a key.
            if (stepProgressBar() && leveledUp) {
                levelBarAnimating = false;
                levelBannerTimer = 12288L;
            }
        } else if (levelBannerTimer > 0) {
            // new level
            currentGraphics.setColor(0x000000);
            currentGraphics.fillRect(0, 105, 240, 70);

            fonts[1].currentPalette = 1;
            drawTextById(302,
                    1,
                    120 + 0, 120 + 0,
                    Graphics.HCENTER | Graphics.TOP);
            
            int levelTextId;
            if (playerLevel >= 10) {
                // tens digit left of the center, ones digit right of it
                levelTextId = 135 + playerLevel / 10;
                int xTens = 120 - fonts[3].getFrameRight(levelTextId) - 2;
                fonts[3].drawFrame(currentGraphics,
                               levelTextId, xTens,
                               135, 0);

                levelTextId = 135 + playerLevel % 10;
                fonts[3].drawFrame(currentGraphics,
                               levelTextId, 122,
                               135, 0);
            }
            else {
                levelTextId = 135 + playerLevel;
                fonts[3].drawFrame(currentGraphics,
                        levelTextId,
                        240 - fonts[3].getFrameRight(levelTextId) >>
                        1,
                        135, 0);
            }
            
            levelBannerTimer -= frameTimeStep;
            // At exactly 0 neither branch would run again and the screen would never leave; -1
            // triggers the exit below. Overshooting past zero exits as well.
            if (levelBannerTimer == 0) {
                levelBannerTimer = -1;
            }
        }
        
        // accept keys
        if (keyFrameStates[15] < 0 || keyFrameStates[18] < 0 || keyFrameStates[6] < 0) {
            updateLevel();
            
            // complete the progress bar
            stepProgressBar();
            
            // With the bar and any slide finished, a press only cuts the banner short. Otherwise
            // it forces the end and shows the banner only if leveledUp is set, leaving at once if
            // not.
            if (!levelBarAnimating && (raceSetup[4] != 2 || reputationSpriteX >= -9)) {
                if (levelBannerTimer > 0) {
                    levelBannerTimer = -1;
                }
            } else {
                reputationSpriteX = -9;
                levelBarAnimating = false;
                levelBannerTimer = leveledUp ? 12288L : -1L;
            }
        }

        // leave the screen
        if (levelBannerTimer < 0) {
            unlockRewards();
            saveRecord();
            setScreen(37);
            unlockSection = 0;
            unlockScroll = 0;
        }
    }

    private static void openMainMenu() throws Exception
    {
        // Strings are loaded unless channelSoundIds[0] has reached 7.
        if (Strings.channelSoundIds[0] < 7)
        {
            Strings.releaseSounds();
        }
        setScreen(16);

        // With randomRace set, screen 16 is set but no menu is opened.
        if (randomRace) {
            return;
        }
        
        openMenu(InGamePromotion.isPromoActive() ? 25 :
            InGamePromotion.isPromoActive() ? 24 : 0);
        selectMenuItem(1);
    }
    
    private static void drawUnlockPage() throws Exception {
        System.out.println("Menu_UnlockPage");
        
        if (unlockNotices == null) {
            openMainMenu();
            return;
        }
        
        // An empty section is skipped, one per call; after section 4 the main menu opens.
        if (unlockNotices[unlockSection] == null) {
            if (unlockSection == 4) {
                openMainMenu();
            } else {
                unlockSection++;
                unlockScroll = 0;
            }
            return;
        }
        
        // draw title
        drawInfoPanel(currentGraphics,
                Strings.getText(257), 15,
                7 + 4, 59 + 48,
                null, Strings.getText(195),
                false, true);
        
        fonts[2].currentPalette = 1;
        drawText(Strings.getText(267),
                2,
                120, 95 - 40,
                Graphics.HCENTER | Graphics.TOP);
        
        drawMultilineText(wrapText(Strings.getText(268 + unlockSection),
                             2, 240),
                     2,
                     120, 70,
                     Graphics.HCENTER | Graphics.TOP);
        
        String text = null;
        int textX = 0;
        int textY = 0;
        int anchor = 0;
        int iconId = 0;
        int iconFrame = 0;
        int iconX = 0;
        int iconY = 0;
        int row = 0;
        int count = 0;
        
        // entries end at the array end or at -1; high 16 bits and low 16 bits are two ids
        for (int j = 0; j < unlockNotices[unlockSection].length && unlockNotices[unlockSection][j] != -1; j++) {
            
            // only three entries fit on the screen
            if (j >= unlockScroll && j < unlockScroll + 3) {
                // Arithmetic shift, so 0x00030007 gives groupId 3 and itemId 7.
                int groupId = unlockNotices[unlockSection][j] >> 16;
                int itemId = unlockNotices[unlockSection][j] & 0xFFFF;
                if (unlockSection == 0) {
                    text = Strings.getText(LEVEL_TABLE[itemId][1]);
                    iconId = itemId;
                    iconFrame = 0;
                    textX = 120;
                    textY = 145;
                    anchor = Graphics.HCENTER | Graphics.TOP;
                    iconX = 240 - levelSprites[iconId].getFrameWidth(0) >> 1;
                    iconY = 170;
                } else if (unlockSection == 1) {
                    text = Strings.getText(LEVEL_TABLE[groupId][1]) + "\n" +
                            Strings.getText(GAME_MODE_TABLE[itemId][0]);
                    textX = 80;
                    textY = 145 + row * 40;
                    anchor = Graphics.TOP | Graphics.LEFT;
                    iconId = 49;
                    iconFrame = GAME_MODE_TABLE[itemId][1];
                    iconX = 50;
                    iconY = textY - 6;
                } else if (unlockSection == 2) {
                    text = Strings.getText(CAR_TABLE[itemId][3]);
                    textX = 120;
                    textY = 145;
                    anchor = Graphics.HCENTER | Graphics.TOP;
                    iconId = CAR_TABLE[itemId][2];
                    iconFrame = 0;
                    iconX = 120;
                    iconY = 240;
                } else if (unlockSection == 3) {
                    text = Strings.getText(upgradeNameIds[groupId]) + "\n" +
                            Strings.getText(upgradeTierNameIds[groupId][itemId]) + " " +
                            itemId;
                    textX = 80;
                    textY = 145 + row * 40;
                    anchor = Graphics.TOP | Graphics.LEFT;
                    iconId = 49;
                    iconFrame = upgradeIconIds[groupId];
                    iconX = 50;
                    iconY = textY + 0;
                } else if (unlockSection == 4) {
                    text = Strings.getText(LevelTables.rewardItems[itemId][0]);
                    textX = 120;
                    textY = 122;
                    anchor = Graphics.HCENTER | Graphics.TOP;
                    iconId = LevelTables.rewardItems[itemId][1];
                    iconFrame = 0;
                    iconX = 240 - spriteTable[iconId].getFrameRight(0) >> 1;
                    iconY = 260;
                }
                
                fonts[1].currentPalette = 1;
                fonts[1].currentPalette = 0;
                drawText(text,
                        1,
                        textX, textY,
                        anchor);
                
                setClip(0, 0, 240, 320);
                // icon
                if (unlockSection == 0) {
                    levelSprites[iconId].currentPalette = 0;
                    levelSprites[iconId].drawFrameSprite(currentGraphics, iconFrame, iconX,
                                        iconY, 0);
                } else {
                    // Sprite icons are clipped to the top 280 rows; the full clip is restored
                    // afterwards.
                    setClip(0, 0, 240, 280);
                    spriteTable[iconId].drawFrame(currentGraphics, iconFrame, iconX, iconY, 0);
                }
                setClip(0, 0, 240, 320);
                row++;
            }
            count++;
        }

        // scroll up
        if (unlockScroll > 0) {
            spriteTable[47].drawFrame(currentGraphics, 6, 120, 155 - 40, 2);
        }

        // scroll down
        if (unlockScroll + 3 < count) {
            spriteTable[47].drawFrame(currentGraphics, 6, 120, 270, 0);
        }

        // accept keys
        if (keyFrameStates[15] < 0 || keyFrameStates[18] < 0 || keyFrameStates[6] < 0) {
            if (unlockSection == 4) {
                openMainMenu();
            } else {
                unlockSection++;
                unlockScroll = 0;
            }
        }
        // scroll keys
        if (keyFrameStates[11] < 0 || keyFrameStates[3] < 0) {
            // unlockScroll stays within 0..count - 3.
            if (unlockScroll > 0) {
                unlockScroll--;
            }
        } else if (keyFrameStates[12] < 0 || keyFrameStates[9] < 0) {
            if ((unlockScroll + 3) < count) {
                unlockScroll++;
            }
        }
    }

	private static void handleNameEntry() throws Exception {
		int rowCount = keyboardLetters.length;
		int colCount = keyboardLetters[0].length;

		// An existing name skips the entry screen entirely.
		if (stateChangedThisFrame) {
			if(inputText!=null&&inputText.length()>0) {
				if(previousState==16){
					selectMenuItem(0);
				}else{
					goBackMenu();
				}
				return;
			}
			
			keyboardRow=0;
			keyboardColumn=0;

			inputText=new String();

			// 空白・削除・決定キーを配置
			keyboardLetters[rowCount-1][0]=" ";
			keyboardLetters[rowCount-2][2]=Strings.getText(2);
			keyboardLetters[rowCount-2][colCount-3]=Strings.getText(0);

			swapGraphicsIn();
			
			//タイトル
			spriteTable[33].drawFrame(currentGraphics,11,120,320,2);
			spriteTable[33].drawFrame(currentGraphics,11,120,0,0);
			fonts[1].currentPalette=0;
			
			drawText(Strings.getText(182),1,120,35,Graphics.HCENTER|Graphics.TOP);
			
			spriteTable[33].drawFrame(currentGraphics,32,120,60,0);
			spriteTable[33].drawFrame(currentGraphics,25,120,60,0);
			restoreGraphics();
		}
		drawBackground();
		
		int boardWidth=22*colCount-2;
		// Rightmost cell: the board is 22*cols-2 wide and centred in 240. With 10 columns it is
		// 218 wide, the margin is 11 and this gives 209.
		int cellX = ((((240-boardWidth)>>1)+boardWidth))-20;
		int cellY = 110;
		int cellWidth =20;
		int cellHeight=24;
		for(int r=0;r<rowCount;r++){
			// Columns run right to left so that an empty cell widens the next key to its left. An
			// empty cell adds 2 here and 20 below, so one gap gives the next key 20+22=42 pixels.
			for(int c=colCount-1;c>=0;c--){

				if(keyboardLetters[r][c]!=null){
					if(keyboardRow==r&&keyboardColumn==c){
						currentGraphics.setColor(0x183038);
						currentGraphics.fillRect(cellX,cellY,cellWidth,cellHeight);
						fonts[1].currentPalette=1;

					}else{
						fonts[1].currentPalette=0;
					}
					currentGraphics.setColor(0xffffff);
					currentGraphics.drawRect(cellX,cellY,cellWidth-1,cellHeight-1);
					drawText(keyboardLetters[r][c],1,cellX+(cellWidth>>1),cellY+(cellHeight>>1),Graphics.HCENTER|Graphics.VCENTER);
					// Reset to 0 because the 20 added below brings the next key back to a normal
					// 20-pixel cell.
					cellWidth = 0;
				}else{
					// 空きセルの分だけ次のセルを広げる
					cellWidth += 2;
				}
				
				cellX-=22;
				cellWidth += 20;
			}
			cellX = (((240-boardWidth)>>1)+boardWidth)-20;
			cellWidth = 20;
			cellY+=cellHeight+2;
		}
		fonts[2].currentPalette=1;
		drawText(inputText,2,120,66,Graphics.HCENTER|Graphics.TOP);

		int cursorY = 66;
		
		int width;
		if(inputText.length()<8){
			// The cursor blinks, visible 5 frames out of every 10.
			if(frameCount%10<5){
				// 入力済み文字列の幅を測って末尾にカーソルを表示
				fonts[2].layoutText(inputText,0,inputText.length());
				width = SpriteSheet.textWidth;
				int cursorX=((240-width)>>1)+width+2;
				int anchor = Graphics.LEFT|Graphics.TOP;
				// With an empty name the width is 0, so the cursor is centred.
				if(width<=0){
					cursorX=120;
					anchor = Graphics.HCENTER|Graphics.TOP;
				}
				drawText("_",2, cursorX, cursorY, anchor);
			}
		}
		
		showTextPair(Strings.getText(2), Strings.getText(1));
		
		// キー操作
		if(keyFrameStates[15]<0){
			
			// Confirm only works while no direction key is held in the same frame.
			if(keyFrameStates[11]==0&&keyFrameStates[12]==0&&
			   keyFrameStates[13]==0&&keyFrameStates[14]==0 ){
				String keyLabel = keyboardLetters[keyboardRow][keyboardColumn];
				
				int nameLength = inputText.length();
				
				if(keyLabel.equals(Strings.getText(0))){
					
					// OK
					System.out.println("ok pressed");
					if(nameLength>0){
						// Spaces are only appended to a non-empty name and deleted from the end,
						// so the first character is never a space and this trim always leaves at
						// least one character.
						for (;inputText.substring(inputText.length()-1).equals(" ");) {
							inputText = inputText.substring(0,inputText.length()-1);
						}
						
						try {
							saveRecord();
						} catch (Exception e) {
							e.printStackTrace();
						}
						selectMenuItem(0);
					}
				}else if(keyLabel.equals(" ")){
					// A space can't start the name and the limit is 8 characters.
					if(nameLength>0&&nameLength<8){ // ８文字まで
						inputText+=keyLabel;
					}
				}else if(keyLabel.equals(Strings.getText(2))){
					// DEL
					if(nameLength>0){
						inputText = inputText.substring(0, nameLength-1);
					}
				}else{
					if(nameLength<8){ // ８文字まで
						inputText+=keyLabel;
					}
				}
			}
		}
		if(keyFrameStates[11]<0||keyFrameStates[3]<0){
			System.out.println("k_up");
			// Adding rowCount-1 keeps the result non-negative before the modulo.
			keyboardRow=(keyboardRow+rowCount-1)%rowCount;
			moveCursor(-1);
		}else if(keyFrameStates[12]<0||keyFrameStates[9]<0){
			System.out.println("k_down");
			keyboardRow=(keyboardRow+1)%rowCount;
			moveCursor(-1);
		}else if(keyFrameStates[13]<0||keyFrameStates[5]<0){
			System.out.println("k_left");
			keyboardColumn=(keyboardColumn+colCount-1)%colCount;
			moveCursor(-1);
		}else if(keyFrameStates[14]<0||keyFrameStates[7]<0){
			System.out.println("k_right");
			keyboardColumn=(keyboardColumn+1)%colCount;
			moveCursor(1);
		}
	
		if(keyFrameStates[19]<0) {
			goBackMenu();
			// Cleared so that the next entry starts with an empty name instead of skipping the
			// screen.
			inputText=null;
		}
	
	}

	// カーソル位置が空きセルなら同じ行の次のキーへ移動
	private static void moveCursor(int direction) {
		System.out.println("direction"+direction);
		// Scans the row in the given direction and stops after one full turn.
		if(keyboardLetters[keyboardRow][keyboardColumn]==null){
			int cols=keyboardLetters[0].length;
			int c = keyboardColumn;
			do{
				c=(c+cols+direction)%cols;
				if(keyboardLetters[keyboardRow][c]!=null){
					keyboardColumn = c;
					return;
				}
			}while(c!=keyboardColumn);
		}
	}

	private static void resetStar(int idx) {
		splashRow[idx] = (short)Strings.random(0,2);
		splashX[idx] = Strings.random(-(roadHalfWidth+300),roadHalfWidth+300);
		splashDepth[idx] = Strings.random(0,1024);
		splashFrame[idx] = 0;
	}

	private static void spawnParticle(int idx) {
		if (weatherType == 1) {
			particleX[idx] = Strings.random(-800, 800);
			particleY[idx] = Strings.random(120, 1400);
			// 横方向の速度は0以外になるまで選び直す
			particleVelocityX[idx] = 0;
			while (particleVelocityX[idx] == 0) {
				particleVelocityX[idx] = (byte) Strings.random(-2, 2);
			}
			particleVelocityY[idx] = (byte) Strings.random(1, 4);
			particleColorIndex[idx] = (byte) Strings.random(0, SNOW_COLORS.length - 1);
		} else if (weatherType == 2) {
			int spreadFactor = 1;
			// Distance thresholds raise the sideways spread from 1 to 3.
			if (playerCar.speed > 341333) {
				spreadFactor = 3;
			} else if (playerCar.speed > 227555) {
				spreadFactor = 2;
			}
			particleX[idx] = Strings.random(0, 240);
			particleY[idx] = Strings.random(-100, 54);
			int dx = particleX[idx] - 120;
			// Drops fan outward from the centre: x=200 at speed 2 gives (80*2)/80 = 2.
			particleVelocityX[idx] = (byte) (dx * spreadFactor / 80);
			particleVelocityY[idx] = 15;
			particleColorIndex[idx] = (byte) Strings.random(0, RAIN_COLORS.length - 1);
		}
	}

	private static void spawnGroup(int group) {
		// Ten groups of 15 share 135 slots, so with particleGroupRotation 0, group 9 lands on group 0's block
		// (135%135=0).
		int base = (group + particleGroupRotation) * 15 % 135;
		for (int idx = 0; idx < 15; idx++) {
			// Active count per group is level*15/4: 3, 7, 11 or 15 for levels 1 to 4.
			if (idx < weatherLevel * 15 / 4) {
				spawnParticle(base + idx);
			}
		}
	}

	private static void initEffects() {
		weatherType = 0;
		weatherSegment = cameraSegment;
		lastWeatherSegment = cameraSegment;
		particleGroupRotation = 0;
		for (int group = 0; group < 10; group++) {
			spawnGroup(group);
		}
		for (int idx = 0; idx < 15; idx++) {
			resetStar(idx);
		}
	}

	private static void updateEffects(boolean update) {
		if (!update) {
			return;
		}
		weatherSegment = cameraSegment;
		if (weatherSegment != lastWeatherSegment) {
			particleGroupRotation++;
			particleGroupRotation %= 10;
			lastWeatherSegment = weatherSegment;
			spawnGroup(9);
		}
		weatherType = 0;
		int course = randomRace ? randomRaceLevel : raceSetup[1];
		// Course type 3 always shows snow at full level and ignores the weather keys.
		if (LEVEL_TABLE[course][0] == 3) {
			weatherType = 1;
			weatherLevel = 4;
			return;
		}
		if (playerCar.lap > 0 && playerCar.lap <= targetLapCount) {
			// Position across laps. Keys are (value, lap, x) triples in course order, and the
			// first pair that spans pos wins. Example: 100 at 0 and 200 at 1000 give 125 at pos
			// 250.
			int pos = playerCar.lap * trackSegmentCount + playerCar.segment;
			for (int key = 0; key < weatherKeyCount - 1; key++) {
				int value = weatherKeys[key * 3 + 0];
				int lap = weatherKeys[key * 3 + 1];
				int keySegment = weatherKeys[key * 3 + 2];
				int start = lap * trackSegmentCount + keySegment;
				int nextValue = weatherKeys[(key + 1) * 3 + 0];
				int nextLap = weatherKeys[(key + 1) * 3 + 1];
				int nextKeySegment = weatherKeys[(key + 1) * 3 + 2];
				int end = nextLap * trackSegmentCount + nextKeySegment;
				if (pos >= start && pos <= end) {
					// 区間内で線形補間
					weatherValue = (pos - start) * (nextValue - value) / (end - start) + value;
					if (weatherValue >= 140) {
						Strings.random(0, 100);
					}
					// Below 155 there is no rain. From 155 to 199 the level is 1 or 2, and from
					// 200 up it is 3 or 4.
					if (weatherValue >= 155) {
						weatherType = 2;
						if (weatherValue >= 200) {
							weatherLevel = Strings.random(3, 4);
							break;
						}
						weatherLevel = Strings.random(1, 2);
						break;
					}
					weatherType = 0;
					break;
				}
			}
		}
		// If no key pair matched, weatherLevel keeps its previous value for these lookups.
		rainDropCount = HudTables.dropCounts[weatherLevel];
		splashCount = HudTables.splashCounts[weatherLevel];
	}

	private static void drawEffects(Graphics g,boolean update) {
		if(weatherType==0||weatherLevel==0){
			return;
		}
		clipToPlayArea();

		if (weatherType==1) {
			int flakeSize = 5;
			for (int row=0; row<10; row++) {
				// Flake size per row pair is 4, 3, 2, 1, 1. It never drops below 1.
				if (row%2==0 && --flakeSize<=0)
					flakeSize=1;
				
				int segmentIndex=layerSegments[row];
				int roadY=layerRoadY[row];
				int layerScale=layerScales[row];
				int roadX=roadScreenX[row];
				int roadWidth=roadScreenWidths[row];
				
				byte wallFlags = segmentWallFlags[segmentIndex];
				// A marker byte with both top bits set hides the effect for that row.
				if((wallFlags&192)==192) {
					continue;
				}
				
				int base = (row+particleGroupRotation)*15%135;
				for (int idx=0; idx<15; idx++) {
					int pIdx = base+idx;
					int screenX = roadX + (roadWidth>>1) + (roadX + roadHalfWidth + laneWidth + particleX[pIdx] * layerScale >> 12);
					// Off-screen or spent flakes are respawned only while within the active count;
					// the rest are skipped.
					if(particleY[pIdx]<=0 || screenX<=0 ||screenX>=240) {
						if(idx<weatherLevel*15/4) {
							spawnParticle(pIdx);
							screenX= roadX + (roadWidth>>1) + (roadX + roadHalfWidth + laneWidth + particleX[pIdx] * layerScale >> 12);
						}else {
							continue;
						}
					}
					int screenY = horizonScreenY - ((roadY + particleY[pIdx] + smoothedPlayerHeight) * layerScale >> 12);
					if(update) {
						if(weatherType==2 && playerCar.speed>50){
						}else{
							particleX[pIdx] += particleVelocityX[pIdx] * 5;
						}
						particleY[pIdx] -= particleVelocityY[pIdx] * 5;
					}
					// Skips points at the projection focus or outside the 240x320 screen.
					if(screenX==(roadX+(roadWidth>>1)) || screenY==horizonScreenY ||screenX<0 ||screenY<0|| screenX>240||screenY>320) continue;
					
					g.setColor(SNOW_COLORS[particleColorIndex[pIdx]]);
					g.fillRect(screenX, screenY, flakeSize, flakeSize);
				}
			}
				
		} else if (weatherType==2) { 
			int index = layerSegments[0];
			byte wallFlags   = segmentWallFlags[index];
			if((wallFlags&192)==192){
				return;
			}
			for (int i = 0; i < rainDropCount; i++) {
				if(i<rainDropCount && particleY[i]>54){
					g.setColor(RAIN_COLORS[particleColorIndex[i]]);
					int length = Strings.random(20,25) - particleVelocityX[i];
					g.drawLine(particleX[i], particleY[i], 
							particleX[i]+particleVelocityX[i], particleY[i]+length);
				}
				if(update) {
					particleX[i] += particleVelocityX[i];
					// Drops speed up by 2 each frame.
					particleVelocityY[i] += 2;
					particleY[i] += particleVelocityY[i];
					// Leaving x 0..240 or passing y 289 respawns the drop.
					if (particleX[i] < 0|| particleX[i] > 240 || particleY[i] > 289) {
						spawnParticle(i);
					}
				}

				// 着地したしぶき
				if(i<splashCount){
					short splashLayer = splashRow[i];
					// Perspective divisor; splashes with a divisor of zero or less are skipped to
					// avoid dividing by it.
					int perspectiveDepth =(layerStepDepth[splashLayer]*splashDepth[i]>>12)+layerRoadDepth[splashLayer];
					if(perspectiveDepth>0) {
						int screenX=120 + ((layerStepX[splashLayer]*splashDepth[i]>>12)+splashX[i]+layerRoadX[splashLayer])*popupY/perspectiveDepth;
						int worldY =(layerStepY[splashLayer]*splashDepth[i]>>12)+layerRoadY[splashLayer];
						int screenY =horizonScreenY- worldY*popupY/perspectiveDepth;
						
						Vehicle.smokeSprite.drawRecord(currentGraphics, 2, splashFrame[i], screenX,screenY,0);
						if(update) {
							splashFrame[i]++;
							// A splash shows frames 0 and 1, then is respawned.
							if(splashFrame[i]==2) {
								resetStar(i);
							}
						}
					}
				}
			}
		}
	}

/**
 * A GameCanvas whose game runs as one static state machine. runStateMachine advances the current
 * state by one frame, and many states spread slow work over several frames through subState.
 */
    // Runs one frame of the current state.
    private static void runStateMachine() throws Exception {
        int value = 0;
        int index = 0;
        int x = 0;
        int y = 0;
        int length = 0;
        // frame delta in fixed point, 4096 per second
        frameTimeStep = resumedThisFrame ? 273 : (frameDelta << 12) / 1000;
        // States from 47 up belong to the race. There, a resume or a negative keys[18] opens the
        // pause menu, and stateBeforePause records the state to return to.
        if (state >= 47 && (resumedThisFrame || keyFrameStates[18] < 0)) {
            Strings.stopSound(0);
            stateBeforePause = state;
            setScreen(43);
            clearKeyStates();
        }
        switch (state) {
            case 0:
                System.out.println("STATE_SAVE_AND_QUIT");
                // Each step takes its own frame: clear the screen, save, wait for sound channel 0
                // to stop, then quit unless quitBlocked.
                if (subState == 0) {
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(0, 0, 240, 320);
                    if (Strings.channelSoundIds[0] < 7) {
                        Strings.releaseSounds();
                    }
                    subState++;
                    break;
                }
                if (subState == 1) {
                    saveRecord();
                    subState++;
                    break;
                }
                if (subState == 2) {
                    if (!Strings.isPlaying(0)) {
                        subState++;
                    }
                    break;
                }
                if (!quitBlocked) {
                    setScreen(-1);
                }
                break;
            case 1:
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, 240, 320);
                // subState rises every frame, so initGame runs on the second frame, after one black
                // frame has been drawn.
                if (subState == 1) {
                    initGame();
                    Strings.open("/4");
                    splashImage = Strings.loadImage(1);
                    Strings.close();
                    logoTimer = 0;
                    setScreen(2);
                }
                subState++;
                break;
            case 2:
                setClip(0, 0, 240, 320);
                currentGraphics.setColor(16777215);
                fillClippedRect(0, 0, 240, 320);
                currentGraphics.drawImage(splashImage, (240 - splashImage.getWidth()) >> 1, (320 - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                // loads one resource group per frame while the logo is shown
                switch (loadStep) {
                    case 1:
                        System.out.println("init.................");
                        InGamePromotion.init(GloftASP4.instance, GloftASP4.display, 240, 320);
                        System.out.println(new StringBuffer().append("IGP.IsAvailable()::").append(InGamePromotion.isAvailable()).toString());
                        loadRecords();
                        break;
                    case 2:
                        Strings.open("/1");
                        break;
                    case 3:
                        Strings.loadTextPack(0, -1, -1);
                        break;
                    case 4:
                        loadGlyphs();
                        Strings.close();
                        break;
                    case 5:
                        Strings.open("/3");
                        break;
                    case 6:
                        Strings.loadTextGroup(2);
                        Strings.close();
                        break;
                    case 7:
                        offscreenImage = Image.createImage(240, 320);
                        offscreenGraphics = offscreenImage.getGraphics();
                        break;
                    case 8:
                        Strings.open("/5");
                        break;
                    case 9:
                        loadFont(0, 0);
                        fonts[0].cacheImages(0, 0, -1, -1);
                        fonts[0].releaseBuffers();
                        break;
                    case 10:
                        loadFont(2, 2);
                        fonts[2].cacheImages(0, 0, -1, -1);
                        fonts[2].cacheImages(1, 0, -1, -1);
                        fonts[2].releaseBuffers();
                        break;
                    case 11:
                        loadLoadingScreen();
                        break;
                    default:
                        break;
                }
                logoTimer += frameTimeStep;
                // loadStep stops at 14, so steps 12 to 14 load nothing. After that, only the
                // 16384-unit, 4-second logo time gates the move on.
                if (loadStep <= 13) {
                    loadStep++;
                    break;
                }
                if (logoTimer > 16384) {
                    languageIndex = 0;
                    loadingTextBytes = Strings.getTextBytes(2 + languageIndex);
                    setScreenThen(12, 14);
                    splashImage = null;
                }
                break;
            case 4:
            case 7:
                {
                    // When keys[i] is negative, entry i of this map gives the key passed on. Its
                    // 20 entries bound the loop in states 6 and 8.
                    promotionKeyMap = new byte[20];
                    promotionKeyMap[0] = 0;
                    promotionKeyMap[11] = 21;
                    promotionKeyMap[12] = 32;
                    promotionKeyMap[13] = 23;
                    promotionKeyMap[14] = 24;
                    promotionKeyMap[15] = 25;
                    promotionKeyMap[3] = 21;
                    promotionKeyMap[5] = 23;
                    promotionKeyMap[6] = 25;
                    promotionKeyMap[7] = 24;
                    promotionKeyMap[9] = 32;
                    promotionKeyMap[16] = 0;
                    promotionKeyMap[18] = 25;
                    promotionKeyMap[19] = 26;
                    String igpText = Strings.getText(173);
                    unloadMenuResources();
                    int next;
                    // Only state 4 opens the promotion and saves; state 7 goes straight to
                    // updating it.
                    if (state == 4) {
                        InGamePromotion.enter(igpText, 0);
                        showPromotionBadge = false;
                        saveRecord();
                        next = 6;
                    } else {
                        next = 8;
                    }
                    setScreen(next);
                    break;
                }
            case 6:
            case 8:
                {
                    byte igpKey = 0;
                    // When several keys are active, the highest index wins.
                    for (int i = 0; i != promotionKeyMap.length; i++) {
                        if (keyFrameStates[i] < 0) {
                            igpKey = promotionKeyMap[i];
                        }
                    }
                    InGamePromotion.paint(currentGraphics);
                    if (InGamePromotion.update(igpKey)) {
                        // The map is dropped when the promotion finishes, so states 6 and 8 must
                        // be entered through 4 or 7.
                        promotionKeyMap = null;
                        setScreenThen(12, 16);
                    }
                    break;
                }
            case 12:
                // A resume restarts loading from subState 0, after closing the open pack and
                // dropping the menu graphics.
                if (resumedThisFrame) {
                    popupY = 0;
                    Strings.close();
                    unloadMenuResources();
                    introSprite = null;
                    System.gc();
                    subState = 0;
                }
                if (subState == 0) {
                    if (loadingScreenSprite == null) {
                        subState = 1;
                        break;
                    }
                    drawLoadingScreen();
                    subState = 2;
                    break;
                }
                if (subState == 1) {
                    if (loadingScreenSprite == null) {
                        Strings.open("/5");
                        loadLoadingScreen();
                        Strings.close();
                    }
                    drawLoadingScreen();
                    popupY = 0;
                    subState++;
                    break;
                }
                if (subState == 2) {
                    if (redrawAll) {
                        loadingScreenSprite = null;
                        System.gc();
                        loadStep = 0;
                        popupY = 0;
                        redrawAll = false;
                    }
                    drawFillBar(120, 50, loadStep, 39);
                    if (advanceMenuLoadStep()) {
                        // Entering cup screen 35 resets the cup and results and saves before
                        // playing sound 1. Other targets, except 14 and 18, play sound 0.
                        if (delayedState == 35) {
                            addProgress();
                            updateScore();
                            saveRecord();
                            Strings.playSound(1, 0, 1);
                        } else if (delayedState != 14 && delayedState != 18) {
                            Strings.playSound(0, 0, 1);
                        }
                        // The sound question sets confirmSoundEnabled itself once a choice is made.
                        if (delayedState != 14) {
                            confirmSoundEnabled = true;
                        }
                        // Keys are cleared so input from the loading frames does not act on the
                        // next screen.
                        clearKeyStates();
                        showPendingScreen();
                    }
                }
                break;
            case 13:
                introSprite = null;
                drawLoadingScreen();
                if (subState == 1) {
                    unloadMenuResources();
                    showPendingScreen();
                    break;
                }
                // The unload waits until sound channel 0 has stopped, then happens one frame
                // later.
                if (!Strings.isPlaying(0)) {
                    subState++;
                }
                break;
            case 14:
                {
                    System.out.println("STATE_ASK_SOUND");
                    if (stateChangedThisFrame || resumedThisFrame) {
                        // Cursor 0 means sound off and cursor 1 means sound on.
                        menuCursors[0] = 0;
                    }
                    currentGraphics.setColor(14607345);
                    fillClippedRect(0, 0, 240, 320);
                    fonts[2].currentPalette = 1;
                    drawMultilineUtf8Text(wrapUtf8(Strings.getTextBytes(12), 2, 240), 2, 120, 190, 3);
                    for (int i = 0; i < 2; i++) {
                        int itemY = 225 + i * 20;
                        if (i == menuCursors[0]) {
                            fonts[1].currentPalette = 1;
                            if (!dialogConfirmPending) {
                                spriteTable[33].drawFrame(currentGraphics, 0, 25, itemY - 10, 0);
                            } else {
                                fonts[1].currentPalette = 2;
                                int frames = spriteTable[33].getRecordCount(2);
                                spriteTable[33].drawRecord(currentGraphics, 2, animationTick % frames, 25, itemY - 10, 0);
                            }
                        } else {
                            spriteTable[33].drawFrame(currentGraphics, 41, 25, itemY - 10, 0);
                            fonts[1].currentPalette = 0;
                        }
                        drawTextByIdEx(13 + i, 1, 110, itemY, 6, false);
                    }
                    showMessageIds(-1, 1, 0);
                    drawSelector(true, 10, 225 + menuCursors[0] * 20 - 3, false);
                    if (handleMenuInput(0, 2, 11, 12, true)) {
                        musicEnabled = menuCursors[0] == 1;
                        applyVolume();
                        Strings.playSound(0, 0, 1);
                        confirmSoundEnabled = true;
                        setScreen(15);
                    }
                    break;
                }
            case 15:
                if (redrawAll) {
                    redrawAll = false;
                }
                setClip(0, 0, 240, 320);
                drawBackground();
                // blinking prompt
                if ((elapsedTime & 0x1ffL) <= 255L) {
                    fonts[0].currentPalette = 1;
                    drawTextById(331, 0, 120, 270, 33);
                }
                drawCopyright(true);
                drawSpinner();
                if (anyKeyReleased()) {
                    setScreen(16);
                }
                break;
            case 16:
                runMainMenu();
                break;
            case 17:
                if (updateYesNoPage(1)) {
                    selectMenuItem(menuCursors[1]);
                }
                break;
            case 18:
                // optionMarkerY starts 7 pixels above the first item and steps 25 pixels with the
                // items.
                optionMarkerY = 123;
                if (stateChangedThisFrame) {
                    // Coming back from the reset question leaves the cursor on item 2, the item
                    // that opens it.
                    if (previousState == 34) {
                        menuCursors[1] = 2;
                    } else {
                        menuCursors[1] = 0;
                    }
                    if (Strings.channelSoundIds[0] == 0) {
                        Strings.stopSound(0);
                    }
                    listItemCount = (byte) OPTIONS_TEXT_IDS.length;
                    // The static frame is drawn once into the offscreen image on entry and
                    // restored on each frame.
                    swapGraphicsIn();
                    setClip(0, 0, 240, 320);
                    drawIntroScreen();
                    currentGraphics.setColor(0);
                    fonts[2].currentPalette = 1;
                    drawTextById(166, 2, 120, 105, 3);
                    showTextPair(Strings.getText(2), Strings.getText(1));
                    restoreGraphics();
                    redrawAll = false;
                    menuNeedsRedraw[1] = true;
                }
                drawBackground();
                for (int i = 0; i < listItemCount; i++) {
                    if (menuCursors[1] == i) {
                        fonts[0].currentPalette = 1;
                        fonts[1].currentPalette = 2;
                    } else {
                        fonts[0].currentPalette = 0;
                        fonts[1].currentPalette = 0;
                    }
                    drawTextByIdEx(OPTIONS_TEXT_IDS[i], 1, 70, 130 + i * 25, 6, false);
                    optionLabelWidths[i] = SpriteSheet.textWidth + fonts[0].fontMetrics[3];
                    optionLabelWidths[i] = SpriteSheet.textWidth;
                }
                for (int i = 0; i < listItemCount; i++) {
                    if (menuCursors[1] == i) {
                        fonts[0].currentPalette = 1;
                        fonts[1].currentPalette = 2;
                    } else {
                        fonts[0].currentPalette = 0;
                        fonts[1].currentPalette = 0;
                    }
                    int valueId = -1;
                    if (i == 0) {
                        valueId = musicEnabled ? 16 : 17;
                    } else if (i == 1) {
                        valueId = metricUnits ? 18 : 19;
                    }
                    if (valueId != -1) {
                        drawUtf8TextEx(Strings.getTextBytes(valueId), 1, 180, 130 + i * 25, 3, false);
                    }
                    spriteTable[33].drawFrame(currentGraphics, 42, 57, optionMarkerY, 0);
                    optionMarkerY += 25;
                }
                drawSpinner();
                drawSelector(true, 18, 130 + menuCursors[1] * 25 - 3, true);
                menuNeedsRedraw[1] = toggleOption(menuCursors[1]);
                // Only item 2 opens another screen, the reset question in state 34.
                if (handleMenuInput(1, listItemCount, 11, 12, true) && menuCursors[1] == 2) {
                    setScreen(34);
                }
                if (keyFrameStates[19] < 0) {
                    goBackMenu();
                }
                break;
            case 19:
                {
                    System.out.println("STATE_MENU_HELP in MM");
                    if (redrawAll) {
                        if (stateChangedThisFrame) {
                            menuCursors[0] = 0;
                            if (Strings.channelSoundIds[0] == 0) {
                                Strings.stopSound(0);
                            }
                        }
                        menuNeedsRedraw[0] = true;
                        redrawAll = false;
                        setClip(0, 0, 240, 320);
                        menuActive = false;
                    }
                    // A help page is drawn into the offscreen image only when the page changes.
                    if (menuNeedsRedraw[0]) {
                        swapGraphicsIn();
                        setClip(0, 0, 240, 320);
                        currentGraphics.setColor(0);
                        currentGraphics.fillRect(0, 0, 240, 320);
                        drawInfoPanel(currentGraphics, Strings.getText(167), 29, -1, 0, Strings.getText(2), null, false, false);
                        fonts[1].currentPalette = 1;
                        drawMultilineUtf8Text(wrapUtf8(Strings.getTextBytes(HELP_PAGE_TEXT_IDS[menuCursors[0]]), 1, 110), 1, 120, 160, 3);
                        String pageText = new StringBuffer().append("").append(menuCursors[0] + 1).append("/").append(HELP_PAGE_TEXT_IDS.length).toString();
                        drawText(pageText, 0, 120, 280, 17);
                        restoreGraphics();
                        menuNeedsRedraw[0] = false;
                    }
                    drawBackground();
                    if (menuCursors[0] != 0) {
                        drawSelector(false, 40, 160, true);
                    }
                    // Each arrow shows only when there is a page to move to.
                    if (menuCursors[0] != HELP_PAGE_TEXT_IDS.length - 1) {
                        drawSelector(true, 200, 160, true);
                    }
                    handleMenuInput(0, HELP_PAGE_TEXT_IDS.length, 13, 14, false);
                    if (keyFrameStates[19] < 0) {
                        // menuActive is set before goBack runs.
                        menuActive = true;
                        goBackMenu();
                    }
                    break;
                }
            case 20:
                {
                    if (redrawAll) {
                        setClip(0, 0, 240, 320);
                        currentGraphics.setColor(0);
                        fillClippedRect(0, 0, 240, 320);
                        drawInfoPanel(currentGraphics, Strings.getText(168), 30, -1, 0, Strings.getText(2), null, false, false);
                        redrawAll = false;
                        if (stateChangedThisFrame) {
                            swapGraphicsIn();
                            setClip(0, 0, 240, 320);
                            currentGraphics.setColor(0);
                            fillClippedRect(0, 0, 240, 320);
                            restoreGraphics();
                            // Starting at -1 makes the first frame's scroll position 0.
                            textScroll = -1;
                            creditsTextId = 30;
                            creditsCharIndex = 0;
                            creditsLine = Strings.getText(creditsTextId);
                            creditsLogoFramesLeft = 0;
                            if (Strings.channelSoundIds[0] == 0) {
                                Strings.stopSound(0);
                            }
                            appVersion = GloftASP4.instance.getAppProperty("MIDlet-Version");
                            if (appVersion == null || appVersion.length() == 0) {
                                appVersion = "0.0.0";
                            }
                        }
                    }
                    // the credits scroll through a 315 pixel ring of 15 pixel rows
                    int scroll = (textScroll + 1) % 315;
                    int row = scroll / 15;
                    if (creditsLogoFramesLeft > 0) {
                        swapGraphicsIn();
                        // The logo block is drawn once, on the first of its 59 frames. The
                        // remaining frames only let the scroll pass over it, with no text rows
                        // drawn.
                        if (creditsLogoFramesLeft == 59) {
                            fillClippedRect(0, scroll, 240, 59);
                            // Marks the current line as used up, so the next row fetches the
                            // following string.
                            creditsCharIndex = creditsLine.length() + 1;
                            currentGraphics.setColor(16777215);
                            currentGraphics.fillRect(60, scroll, 120, 40);
                            spriteTable[48].drawFrame(currentGraphics, 9, 120, scroll + fonts[0].fontMetrics[1], 0);
                            // When the 59-pixel block runs past the bottom of the 320-pixel image,
                            // the overflow is drawn again at the top so the ring wraps.
                            if (scroll + creditsLogoFramesLeft > 320) {
                                int overflow = 320 - scroll - fonts[0].fontMetrics[1];
                                currentGraphics.setColor(0);
                                fillClippedRect(0, 0, 240, 59 - overflow);
                                currentGraphics.setColor(16777215);
                                fillClippedRect(60, 0, 120, 40 - overflow);
                                spriteTable[48].drawFrame(currentGraphics, 9, 120, -overflow, 0);
                            }
                            currentGraphics.setColor(0);
                        }
                        restoreGraphics();
                        creditsLogoFramesLeft--;
                    } else if (textScroll / 15 != row) {
                        if (creditsCharIndex >= creditsLine.length()) {
                            creditsTextId++;
                            if (creditsTextId <= 162) {
                                creditsLine = null;
                                String line = Strings.getText(creditsTextId);
                                if (creditsTextId == 31) {
                                    // String 31 is followed by the MIDlet-Version value, or by
                                    // 0.0.0 when that property is missing or empty.
                                    line = new StringBuffer().append(line).append(appVersion).toString();
                                } else if (creditsTextId == 150) {
                                    creditsLogoFramesLeft = 59;
                                }
                                creditsLine = line;
                                creditsCharIndex = 0;
                            } else if (creditsTextId > 183) {
                                textScroll = -1;
                                creditsTextId = 30;
                                creditsCharIndex = 0;
                                creditsLine = Strings.getText(creditsTextId);
                            }
                        }
                        swapGraphicsIn();
                        int rowY = row * 15;
                        fillClippedRect(0, rowY, 240, 15);
                        if (creditsLine.length() != 0 && creditsTextId <= 162 && creditsLogoFramesLeft == 0) {
                            int start;
                            // Leading spaces are skipped so a wrapped line never starts with a
                            // blank.
                            for (start = creditsCharIndex; start < creditsLine.length() && creditsLine.charAt(start) == ' '; start++) {}
                            // findLineBreak gives the end of the part that fits in 230 pixels.
                            // creditsCharIndex moves on one more after drawing, to step over the break
                            // character.
                            creditsCharIndex = wrapTextIndex(creditsLine, 1, start, 230);
                            SpriteSheet.lineStart = start;
                            SpriteSheet.lineEnd = creditsCharIndex;
                            fonts[1].currentPalette = 1;
                            fonts[0].currentPalette = 1;
                            // lines starting with this marker are headings
                            if (creditsLine.charAt(0) == '\u00a5') {
                                fonts[0].currentPalette = 4;
                                fonts[1].currentPalette = 3;
                                // The marker character itself is not drawn when the heading starts
                                // at position 0.
                                if (SpriteSheet.lineStart == 0) {
                                    SpriteSheet.lineStart++;
                                }
                            }
                            drawTextEx(creditsLine, 1, 120, rowY + fonts[0].fontMetrics[1], 17, false);
                            // The substring range is static state read by the text drawing, so it
                            // is reset to -1 at once to keep later text whole.
                            SpriteSheet.lineStart = -1;
                            SpriteSheet.lineEnd = -1;
                            creditsCharIndex++;
                        }
                        restoreGraphics();
                    }
                    textScroll = scroll;
                    if (scroll < 255) {
                        // The offscreen image is a ring of 315 rows shown in the 255-pixel window
                        // from y 36 to 290, so it is drawn in two pieces. With scroll 100, ring
                        // rows 160 to 314 fill screen rows 36 to 190 here, and ring rows 0 to 99
                        // fill rows 191 to 290 below.
                        setClip(0, 36, 240, 255 - scroll);
                        currentGraphics.drawImage(offscreenImage, 0, 36 - scroll - 60, 0);
                    }
                    int visible = Math.min(scroll, 255);
                    // The ring rows up to the scroll position always end at the window bottom.
                    // Once scroll reaches 255, this single draw fills the window. Ring rows from
                    // scroll to scroll plus 59 are never shown, so content drawn there stays
                    // hidden until the scroll passes over it.
                    setClip(0, 291 - visible, 240, visible);
                    currentGraphics.drawImage(offscreenImage, 0, 291 - scroll, 0);
                    if (keyFrameStates[19] < 0) {
                        appVersion = null;
                        goBackMenu();
                    }
                    break;
                }
            case 21:
                handleNameEntry();
                break;
            case 22:
                drawGarageMenu();
                break;
            case 23:
                drawStatsPage();
                break;
            case 25:
                drawLevelSelectScreen();
                break;
            case 26:
                handleEventMenu();
                break;
            case 27:
                drawCarScreen();
                break;
            case 29:
                updateTuningMenu();
                break;
            case 30:
                drawUpgradePage();
                break;
            case 31:
                drawItemDetailScreen();
                break;
            case 33:
                runShopScreen();
                break;
            case 34:
                if (updateYesNoPage(2)) {
                    // Choice 1 wipes records, unlocks and statistics and saves them. Either answer
                    // returns to the options.
                    if (menuCursors[2] == 1) {
                        resetRecords();
                        resetCareerData();
                        setMetricUnits();
                        saveRecord();
                        applyVolume();
                    }
                    setScreen(18);
                }
                break;
            case 35:
                drawRaceResults();
                break;
            case 36:
                drawReputation();
                break;
            case 37:
                drawUnlockPage();
                break;
            case 38:
                {
                    // picks a random level among the unlocked ones
                    randomRace = true;
                    // listItemCount is reused here as the count of unlocked levels.
                    listItemCount = 0;
                    for (int i = 0; i < LEVEL_COUNT; i++) {
                        // A level counts as unlocked when eventParams[i][0][2] is at most
                        // rankTier.
                        if (eventParams[i][0][2] <= rankTier) {
                            levelPickFlags[i] = 1;
                            listItemCount++;
                        } else {
                            levelPickFlags[i] = 0;
                        }
                    }
                    // The walk below stops on the remaining-th level flagged 1, so remaining must
                    // lie between 1 and listItemCount. With flags 1, 0, 1, 1 and remaining 2, it
                    // stops after index 2 and randomRaceLevel is 2.
                    int remaining = Strings.random(0, listItemCount) + 1;
                    int level = 0;
                    while (remaining > 0) {
                        if (levelPickFlags[level] == 1) {
                            remaining--;
                        }
                        level++;
                    }
                    randomRaceLevel = (byte) (level - 1);
                    setScreen(39);
                    break;
                }
            case 39:
                {
                    // A random level always uses difficulty 0.
                    int level = randomRace ? randomRaceLevel : raceSetup[1];
                    byte difficulty = randomRace ? 0 : raceSetup[2];
                    if (Strings.channelSoundIds[0] == 0 || !Strings.isPlaying(0)) {
                        Strings.stopSound(0);
                        Strings.playSound(7, 0, 1);
                    }
                    // raceSetup[5] cycles through 0, 1 and 2 and picks race music 2, 3 or 4.
                    raceSetup[5] = (byte) ((raceSetup[5] + 1) % 3);
                    // For each level and difficulty, column 0 holds the mode, 5 the theme, 6 to 8
                    // the medal thresholds and 9 the lap target.
                    gameMode = eventParams[level][difficulty][0];
                    medalThresholds[0] = eventParams[level][difficulty][6];
                    medalThresholds[1] = eventParams[level][difficulty][7];
                    medalThresholds[2] = eventParams[level][difficulty][8];
                    targetLapCount = eventParams[level][difficulty][9];
                    modeHelpText = Strings.getTextBytes(GAME_MODE_TABLE[gameMode][2]);
                    opponentHealthScale = eventParams[level][difficulty][5];
                    pickLoadingTip();
                    drawLoadingScreen();
                    popupY = 0;
                    setScreenThen(13, 40);
                    break;
                }
            case 40:
                if (resumedThisFrame) {
                    subState = 0;
                    popupY = 0;
                    Strings.close();
                    releaseRaceResources();
                    System.gc();
                }
                if (subState == 0) {
                    if (popupY == 0) {
                        drawLoadingScreen();
                        subState++;
                        popupY = 0;
                    }
                    break;
                }
                if (redrawAll) {
                    System.gc();
                    popupY = 0;
                    loadStep = 0;
                    redrawAll = false;
                }
                drawFillBar(120, 50, loadStep, 28);
                if (advanceRaceLoadStep()) {
                    setScreen(50);
                }
                break;
            case 41:
                drawLoadingScreen();
                if (subState == 1) {
                    releaseRaceResources();
                    modeHelpText = null;
                    // A finished non-random race goes to the cup screen. Otherwise the main menu
                    // opens with its list reset.
                    if (raceFinished && !randomRace) {
                        setScreenThen(12, 35);
                        break;
                    }
                    setScreenThen(12, 16);
                    menuDepth = 0;
                    currentMenuId = 0;
                    menuStack[0] = 0;
                    break;
                }
                // The level is unloaded only after sound channel 0 has stopped.
                if (!Strings.isPlaying(0)) {
                    subState++;
                }
                break;
            case 42:
                {
                    // A resume here returns to the pause menu instead.
                    if (resumedThisFrame) {
                        setScreen(43);
                        clearKeyStates();
                        break;
                    }
                    // 20480 units, 5 seconds, is the result jingle window. After it, the race
                    // music is prepared unless the race is finished.
                    if (resultScreenTimer > 0L && resultScreenTimer < 20480L) {
                        Strings.prepareSound(raceWon ? 5 : 6, 0);
                    } else if (!raceFinished) {
                        Strings.prepareSound(2 + raceSetup[5], 0);
                    }
                    boolean resume = true;
                    if (!Strings.isPlaying(0)) {
                        if (resultScreenTimer > 0L && resultScreenTimer < 20480L) {
                            resume = Strings.playSound(raceWon ? 5 : 6, 0, 1);
                        } else if (!raceFinished) {
                            resume = Strings.playSound(2 + raceSetup[5], 0, 0);
                        }
                    }
                    // resume stays true when nothing needs starting. When playSound returns false,
                    // this state is tried again on the next frame.
                    if (resume) {
                        setScreen(stateBeforePause);
                        clearKeyStates();
                    }
                    break;
                }
            case 43:
                updatePauseMenu();
                break;
            case 44:
                System.out.println("STATE_GAME_PAUSE_CONFIRM");
                if (redrawAll) {
                    drawScene();
                    drawRaceHud();
                    menuCursors[1] = 0;
                    menuNeedsRedraw[1] = true;
                    redrawAll = false;
                }
                if (menuNeedsRedraw[1]) {
                    setClip(0, 0, 240, 320);
                    int boxY = drawMessageBox(4, 0, 2, 1);
                    boxY += 18;
                    // menuCursors[0] is the pause item being confirmed: 5 leaves the race, 6 saves
                    // and quits, and 1 restarts.
                    if (menuCursors[0] == 5 || menuCursors[0] == 6 || menuCursors[0] == 1) {
                        fonts[3].currentPalette = 0;
                        drawTextById(PAUSE_MENU_TEXT_IDS[menuCursors[0]], 3, 120, boxY, 3);
                    }
                    boxY += 25;
                    fonts[0].currentPalette = 1;
                    drawTextById(18, 0, 120, boxY, 3);
                    boxY += 25;
                    choiceTopY = boxY - 6;
                    for (int i = 0; i < 2; i++) {
                        if (i == menuCursors[1]) {
                            spriteTable[47].drawFrame(currentGraphics, 0, 50, boxY - 3 + 17 * i, 0);
                            fonts[0].currentPalette = 1;
                        } else {
                            fonts[0].currentPalette = 0;
                        }
                        try {
                            Strings.open("/5");
                            loadSpriteSlot(33, true);
                        } catch (Exception e) {
                            System.out.println(new StringBuffer().append("while loading........").append(e).toString());
                        }
                        spriteTable[33].drawFrame(currentGraphics, 42, 80, boxY + 17 * i - 6, 0);
                        drawTextById(i == 0 ? 19 : 20, 0, 120, boxY + 17 * i, 3);
                    }
                    menuNeedsRedraw[1] = false;
                }
                if (keyFrameStates[19] < 0) {
                    Strings.playSound(8, 0, 1);
                    setScreen(43);
                    break;
                }
                confirmSoundEnabled = menuCursors[0] != 1 || menuCursors[1] == 0;
                if (handleMenuInput(1, 2, 11, 12, true)) {
                    confirmSoundEnabled = true;
                    // Choice 0 returns to the pause menu.
                    if (menuCursors[1] == 0) {
                        setScreen(43);
                        break;
                    }
                    // won and finished are cleared so the exit paths do not treat the race as
                    // completed.
                    raceWon = false;
                    raceFinished = false;
                    if (menuCursors[0] == 5) {
                        setScreen(41);
                        break;
                    }
                    if (menuCursors[0] == 6) {
                        setScreen(0);
                        break;
                    }
                    if (menuCursors[0] == 1) {
                        resetLevel();
                        setScreen(50);
                    }
                }
                break;
            case 45:
                System.out.println("STATE_GAME_ASK_RETRY");
                if (redrawAll) {
                    Strings.stopSound(0);
                    drawScene();
                    drawRaceHud();
                    // The cursor starts on choice 1, which restarts; choice 0 leaves the race.
                    menuCursors[1] = 1;
                    menuNeedsRedraw[1] = true;
                    redrawAll = false;
                }
                if (menuNeedsRedraw[1]) {
                    setClip(0, 0, 240, 320);
                    int boxY = drawMessageBox(3, 0, -1, 1);
                    boxY += 18;
                    drawUtf8Text(wrapUtf8(Strings.getTextBytes(24), 3, 240), 3, 120, boxY, 3);
                    boxY += 25;
                    choiceTopY = boxY - 6;
                    for (int i = 0; i < 2; i++) {
                        if (i == menuCursors[1]) {
                            spriteTable[47].drawFrame(currentGraphics, 0, 50, boxY - 3 + 17 * i, 0);
                            fonts[0].currentPalette = 1;
                        } else {
                            fonts[0].currentPalette = 0;
                        }
                        drawTextById(i == 0 ? 19 : 20, 0, 120, boxY + 17 * i, 3);
                    }
                    menuNeedsRedraw[1] = false;
                }
                confirmSoundEnabled = menuCursors[1] == 0;
                if (handleMenuInput(1, 2, 11, 12, true)) {
                    confirmSoundEnabled = true;
                    if (menuCursors[1] == 0) {
                        setScreen(41);
                        break;
                    }
                    resetLevel();
                    setScreen(50);
                }
                break;
            case 46:
                {
                    System.out.println("STATE_GAME_INSTRUCTIONS");
                    if (redrawAll) {
                        if (stateChangedThisFrame) {
                            menuCursors[1] = 0;
                        }
                        drawScene();
                        drawRaceHud();
                        menuNeedsRedraw[1] = true;
                        redrawAll = false;
                    }
                    if (menuNeedsRedraw[1]) {
                        byte[] text = wrapUtf8(menuCursors[1] == 0 ? Strings.getTextBytes(21) : modeHelpText, 0, 200);
                        // The line count is one more than the number of newlines, and it sizes the
                        // dialog box.
                        int lines = 1;
                        for (int i = 0; i < text.length; i++) {
                            if (text[i] == 10) {
                                lines++;
                            }
                        }
                        drawScene();
                        // redrawAll is raised only around drawSpeedometer, so the HUD is redrawn in full
                        // over the fresh scene.
                        redrawAll = true;
                        drawRaceHud();
                        redrawAll = false;
                        setClip(0, 0, 240, 320);
                        int boxY = drawMessageBox(lines + 1, 0, 2, -1);
                        boxY += 18;
                        fonts[3].currentPalette = 0;
                        drawTextById(PAUSE_MENU_TEXT_IDS[menuCursors[0]], 3, 120, boxY, 3);
                        // Text is centred at 17 pixels per line below the title; 3 lines are
                        // centred 42 pixels below boxY.
                        int textY = boxY + (17 * lines / 2 + 17);
                        fonts[0].currentPalette = 1;
                        drawMultilineUtf8Text(text, 0, 120, textY, 3);
                        menuNeedsRedraw[1] = false;
                    }
                    // bounce runs from -3 to 2, so the arrows shift by 0 to 3 pixels.
                    int bounce = frameCount % 6 - 3;
                    int arrowHeight = spriteTable[47].getFrameBottom(7);
                    int arrowWidth = spriteTable[47].getFrameRight(7);
                    int offset = bounce > 0 ? bounce : -bounce;
                    currentGraphics.setColor(0);
                    if (menuCursors[1] >= 1) {
                        currentGraphics.fillRect(0, 160 - arrowHeight, arrowWidth * 2, 3 * arrowHeight);
                        spriteTable[47].drawFrame(currentGraphics, 7, 14 - offset, 160, 1);
                    }
                    if (menuCursors[1] < 1) {
                        currentGraphics.fillRect(240 - 2 * arrowWidth, 160 - arrowHeight, arrowWidth * 2, 3 * arrowHeight);
                        spriteTable[47].drawFrame(currentGraphics, 7, 226 + offset, 160, 0);
                    }
                    if ((keyFrameStates[13] < 0 || keyFrameStates[5] < 0) && menuCursors[1] >= 1) {
                        menuCursors[1]--;
                        menuNeedsRedraw[1] = true;
                    }
                    if ((keyFrameStates[14] < 0 || keyFrameStates[7] < 0) && menuCursors[1] < 1) {
                        menuCursors[1]++;
                        menuNeedsRedraw[1] = true;
                    }
                    if (keyFrameStates[19] < 0) {
                        Strings.playSound(8, 0, 1);
                        revertScreen();
                    }
                    break;
                }
            case 47:
                {
                    // debug keys that end the race at once
                    if (cheatModeEnabled) {
                        if (keyFrameStates[10] < 0) {
                            playerCar.lap = targetLapCount + 1;
                            if (gameMode == 0 || gameMode == 3 || gameMode == 2) {
                                raceRank = (byte) Strings.random(0, 3);
                            } else if (gameMode == 5) {
                                raceRank = 0;
                            } else if (gameMode == 1) {
                                raceRank = 0;
                                objectiveCount = medalThresholds[Strings.random(0, 3)];
                            } else if (gameMode == 4) {
                                targetReached = true;
                                raceRank = 0;
                            }
                        }
                        if (keyFrameStates[8] < 0) {
                            playerCar.lap = targetLapCount + 1;
                            if (gameMode == 0 || gameMode == 3 || gameMode == 2) {
                                raceRank = 4;
                            } else if (gameMode == 5) {
                                raceRank = 1;
                            } else if (gameMode == 1) {
                                objectiveCount = 0;
                            } else if (gameMode == 4) {
                                Vehicle.racerHealth[0][0] = Vehicle.racerHealth[0][1];
                            }
                        }
                    }
                    // The race ends when the player passes the lap target. It also ends in mode 4
                    // once the target is reached and slow motion is over, and in mode 1 once
                    // objectiveCount reaches medalThresholds[0].
                    raceFinished = playerCar.lap > targetLapCount || gameMode == 4 && slowMotionRemaining <= 0 && targetReached || gameMode == 1 && objectiveCount >= medalThresholds[0];
                    // Race time counts only in modes 3, 4 and 5, only before the finish, and not
                    // while cameraView is -1.
                    if (!raceFinished && playerCar.cameraView != -1 && (gameMode == 3 || gameMode == 4 || gameMode == 5)) {
                        timedScore += frameDelta;
                    }
                    if (inputLockTimer >= 0) {
                        inputLockTimer -= frameTimeStep;
                    }
                    if (slowMotionRemaining > 0) {
                        slowMotionRemaining -= frameTimeStep;
                        boolean slow;
                        if (slowMotionRemaining > 0 && !raceFinished) {
                            // Everything after this line in the frame runs at one third speed,
                            // including the combo, world and vehicle updates; a frameTimeStep of 204
                            // becomes 68. timedScore above counts real frameDelta and is not
                            // slowed.
                            frameTimeStep /= 3;
                            slow = true;
                        } else {
                            slowMotionRemaining = 0;
                            redrawAll = true;
                            slow = false;
                        }
                        slowMotionActive = slow;
                    }
                    handleGameInput();
                    if (comboCountdown > 0) {
                        comboCountdown -= frameTimeStep;
                        if (comboCountdown <= 0) {
                            int rewardIndex = 0;
                            boolean bonus = bossCar.active;
                            // level becomes the first threshold not below comboScore, capped at
                            // the last entry.
                            for (; comboScore > REWARD_POINT_STEPS[rewardIndex] && rewardIndex < REWARD_POINT_STEPS.length - 1; rewardIndex++) {}
                            // Only the gap up to the threshold is added: with comboScore 120 and a
                            // threshold of 150, that is 30 points. An active bonus vehicle also
                            // adds the whole threshold. stats[13] tracks the same amounts.
                            raceEarnings += REWARD_POINT_STEPS[rewardIndex] - comboScore;
                            raceStats[13] += REWARD_POINT_STEPS[rewardIndex] - comboScore;
                            if (bonus) {
                                raceEarnings += REWARD_POINT_STEPS[rewardIndex];
                                raceStats[13] += REWARD_POINT_STEPS[rewardIndex];
                            }
                            hudDirtyFlags |= 0x40;
                            queueFloatText(rewardIndex, bonus);
                            comboHits = 0;
                            comboScore = 0;
                        }
                    }
                    if (!slowMotionActive && alertTimer > 0) {
                        // The bonus timer is frozen during slow motion.
                        alertTimer -= frameTimeStep;
                        if (alertTimer <= 0) {
                            hudDirtyFlags |= 0x80;
                        }
                    }
                    if (popupTimer > 0) {
                        // Shake decays by 200 per second, which is 9 per frame at frameTimeStep 204.
                        popupTimer -= 200 * frameTimeStep >> 12;
                        if (popupTimer < 0) {
                            popupTimer = 0;
                        }
                    }
                    updateFrame(frameTimeStep);
                    // The banner image is filled in state 49 and handed on here, after the world
                    // update of the next race frame.
                    if (bannerGrayscalePending) {
                        applyGrayscale(speedBannerImage, 4096);
                        bannerGrayscalePending = false;
                    }
                    updateNeedleAngle(frameTimeStep);
                    buildNoticeStep();
                    if (raceFinished) {
                        // At the finish, all three gauge values snap to the target.
                        gaugeValue = boostCharge;
                        gaugeLag = boostCharge;
                        gaugeTrail = boostCharge;
                    } else if (!slowMotionActive && Vehicle.boostTime <= 0) {
                        // Outside slow motion and boost, the value snaps to the target at once.
                        // gaugeLag follows one frame later, when the two already match.
                        if (gaugeValue != boostCharge) {
                            gaugeValue = boostCharge;
                        } else {
                            gaugeLag = gaugeValue;
                        }
                        gaugeTrail = gaugeValue;
                    } else {
                        gaugeValue = boostCharge;
                        if (slowMotionActive) {
                            int diff;
                            if ((diff = gaugeValue - gaugeLag) > 0) {
                                // During slow motion, gaugeLag closes the gap in proportion to the
                                // time left, so it meets the value as slow motion ends. This state
                                // sets slowMotionActive true only while slowMotionRemaining stays above
                                // zero.
                                gaugeLag += frameTimeStep * diff / slowMotionRemaining;
                            }
                            if (gaugeLag > gaugeValue) {
                                gaugeLag = gaugeValue;
                            }
                        } else {
                            gaugeLag = gaugeValue;
                        }
                        if (Vehicle.boostTime <= 0) {
                            gaugeTrail = gaugeValue;
                        } else {
                            int diff;
                            if ((diff = gaugeTrail - gaugeValue) > 0) {
                                // gaugeTrail falls at a rate that reaches gaugeValue as the boost
                                // runs out. A gap of 1024 with boostTime 2048 gives rate 2048,
                                // which is 102 per frame at frameTimeStep 204.
                                int rate = (diff << 12) / Vehicle.boostTime;
                                gaugeTrail -= rate * frameTimeStep >> 12;
                            }
                            if (gaugeTrail < gaugeValue) {
                                gaugeTrail = gaugeValue;
                            }
                        }
                    }
                    drawScene();
                    drawRaceHud();
                    if (speedBannerTimer > 0) {
                        speedBannerTimer -= frameTimeStep;
                        redrawSpeedometer();
                        int slideX = 0;
                        int slideY = 0;
                        // speedBannerTimer counts down at 4096 units per second. Above 12288, the
                        // banner slides down from up to 110 pixels higher. In its last second it
                        // slides right, by 71 pixels at 2048.
                        if (speedBannerTimer < 4096) {
                            slideX = (4096 - speedBannerTimer) * 142 / 4096;
                        } else if (speedBannerTimer > 12288) {
                            slideY = (speedBannerTimer - 12288) * 110 / 4096;
                        }
                        currentGraphics.setColor(16777215);
                        fillClippedRect(98 + slideX, 60 - slideY, speedBannerImage.getWidth() + 4, 104);
                        currentGraphics.drawImage(speedBannerImage, 100 + slideX, 62 - slideY, Graphics.TOP | Graphics.LEFT);
                        fillClippedRect(98 + slideX, 60 - slideY + 100 + 4, 124, 16);
                        drawNumberWidth(REWARD_POINT_STEPS[speedBannerRewardIndex], 108, 0, 2, 160 + slideX, 178 - slideY, 33);
                    }
                    if (cameraBlendTimer > 0) {
                        cameraBlendTimer -= frameTimeStep;
                        if (cameraBlendTimer < 0) {
                            cameraBlendTimer = 0;
                        }
                        int viewDistance = cameraViewDistances[playerCar.cameraView];
                        // Each frame moves the camera a share of the remaining gap toward the
                        // values of the current view. That share shrinks to nothing over 6144
                        // units, 1.5 seconds.
                        cameraDistance = viewDistance + (cameraDistance - viewDistance) * cameraBlendTimer / 6144;
                        int height = cameraViewHeights[playerCar.cameraView];
                        cameraHeight = height + (cameraHeight - height) * cameraBlendTimer / 6144;
                        int pitch = cameraViewPitches[playerCar.cameraView];
                        cameraPitch = pitch + (cameraPitch - pitch) * cameraBlendTimer / 6144;
                    }
                    if (raceFinished) {
                        raceWon = false;
                        if (gameMode == 5) {
                            raceWon = raceRank == 0;
                        } else if (gameMode == 1) {
                            raceWon = objectiveCount >= medalThresholds[2];
                        } else if (gameMode == 0) {
                            raceWon = raceRank <= 2;
                        } else if (gameMode == 4) {
                            raceWon = targetReached;
                        } else if (gameMode == 3) {
                            // penaltySeconds is in seconds while timedScore is in milliseconds.
                            // Clearing it keeps the bonus from being added again on every finished
                            // frame.
                            timedScore = (int) (timedScore + penaltySeconds * 1000L);
                            penaltySeconds = 0L;
                            raceWon = raceRank < 3;
                        } else if (gameMode == 2) {
                            raceWon = raceRank < 3;
                        }
                        redrawSpeedometer();
                        if (raceWon && gameMode != 4) {
                            int medal = raceRank;
                            byte cup = raceSetup[1];
                            // This block runs on every frame after the finish, so the reward flag
                            // makes the unlock and the 2 medal points happen once.
                            if (gameMode == 5 && carUnlocked[DUEL_REQUIRED_CARS[cup] + 1] == 0) {
                                carUnlocked[DUEL_REQUIRED_CARS[cup] + 1] = 1;
                                queueUnlockNotice(2, DUEL_REQUIRED_CARS[cup] + 1);
                                completionPercent += 2;
                            }
                            if (gameMode == 1) {
                                // In mode 1, medalThresholds run from the highest requirement at
                                // index 0 to the lowest at index 2, and the medal is the first one
                                // reached.
                                if (objectiveCount >= medalThresholds[0]) {
                                    medal = 0;
                                } else if (objectiveCount >= medalThresholds[1]) {
                                    medal = 1;
                                } else if (objectiveCount >= medalThresholds[2]) {
                                    medal = 2;
                                }
                            }
                            // Medal 0 uses frame 19 and medal 2 uses frame 17.
                            hudSprite.drawFrame(currentGraphics, 17 + (2 - medal), 120, 163, 0);
                        }
                        currentGraphics.setColor(0);
                        for (int lineY = 153; lineY < 168; lineY += 2) {
                            currentGraphics.drawLine(0, lineY, 240, lineY);
                        }
                        if (gameMode == 4 || !raceWon) {
                            drawTextById(raceWon ? 62 : 63, 3, 120, 160, 3);
                        }
                        if (playerCar.effectiveSpeed == 0) {
                            if (gameMode != 1 && gameMode == 4 && raceWon && animationTick % 4 < 2) {
                                drawNumberWidth(raceEarnings, 108, 0, 3, 120, 80, 17);
                            }
                            // The result jingle starts on the first finished frame, while
                            // resultScreenTimer is still 0.
                            if (resultScreenTimer == 0L) {
                                Strings.playSound(raceWon ? 5 : 6, 0, 1);
                            }
                            // The result screen waits until the jingle has ended and 20480 units,
                            // 5 seconds, have passed, or until 40960 units, 10 seconds, in any
                            // case.
                            if (!Strings.isPlaying(0) && resultScreenTimer > 20480L || resultScreenTimer > 40960L) {
                                Strings.stopSound(0);
                                // A lost race outside random mode asks about retrying instead of
                                // showing the prompt.
                                if (!raceWon && !randomRace) {
                                    setScreen(45);
                                    break;
                                }
                                if (frameCount % 16 < 8) {
                                    fonts[3].currentPalette = 0;
                                    drawMultilineText(wrapText(Strings.getText(103), 3, 220), 3, 120, 255, 17);
                                }
                                // Until key 15, key 6 or a pointer inside the prompt box arrives,
                                // the frame ends here and resultScreenTimer stops advancing.
                                if (keyFrameStates[15] >= 0 && keyFrameStates[6] >= 0 && !inRect(50, 245, 140, 40)) {
                                    break;
                                }
                                // Random levels leave records, medals and points untouched.
                                if (!randomRace) {
                                    byte cup = raceSetup[1];
                                    byte difficulty = raceSetup[2];
                                    if (gameMode == 0 || gameMode == 4 || gameMode == 3 || gameMode == 5) {
                                        // A best of -1 means no record yet. Modes 0, 3, 4 and 5
                                        // keep the lowest timedScore, mode 2 keeps the highest,
                                        // and mode 1 keeps the highest objectiveCount.
                                        if (eventBestResults[cup][difficulty] == -1 || timedScore < eventBestResults[cup][difficulty]) {
                                            eventBestResults[cup][difficulty] = timedScore;
                                        }
                                    } else if (gameMode == 2) {
                                        if (eventBestResults[cup][difficulty] == -1 || timedScore > eventBestResults[cup][difficulty]) {
                                            eventBestResults[cup][difficulty] = timedScore;
                                        }
                                    } else if (gameMode == 1 && (eventBestResults[cup][difficulty] == -1 || objectiveCount > eventBestResults[cup][difficulty])) {
                                        eventBestResults[cup][difficulty] = objectiveCount;
                                    }
                                    if (gameMode == 5) {
                                        raceEarnings += LevelTables.prices[raceSetup[3]] * 2;
                                        resultRows[9][1] = LevelTables.prices[raceSetup[3]] * 2;
                                    } else if (gameMode == 1) {
                                        if (objectiveCount >= medalThresholds[0]) {
                                            raceRank = 0;
                                        } else if (objectiveCount >= medalThresholds[1]) {
                                            raceRank = 1;
                                        } else if (objectiveCount >= medalThresholds[2]) {
                                            raceRank = 2;
                                        }
                                    }
                                    raceStats[16] = raceEarnings;
                                    // A medal of -1 means none yet. The first medal for a cup and
                                    // difficulty gives 2 medal points; after that, only a lower
                                    // placing replaces it.
                                    if (eventMedals[cup][difficulty] == -1) {
                                        completionPercent += 2;
                                        eventMedals[cup][difficulty] = (byte) raceRank;
                                    } else if (eventMedals[cup][difficulty] > (byte) raceRank) {
                                        eventMedals[cup][difficulty] = (byte) raceRank;
                                    }
                                    // The total is capped at 8 digits.
                                    if (playerMoney > 99999999) {
                                        playerMoney = 99999999;
                                    }
                                }
                                setScreen(41);
                                break;
                            }
                            resultScreenTimer += frameTimeStep;
                        }
                    }
                    redrawAll = false;
                    if ((frameCount & 7) == 0) {}
                    break;
                }
            case 48:
                updateCrash();
                drawScene();
                drawRaceHud();
                crashCountdown -= frameTimeStep;
                if (crashCountdown <= 0) {
                    // keys[15] is cleared so a held key does not act on the first frame after the
                    // respawn.
                    keyFrameStates[15] = 0;
                    spawnMeter = 0;
                    Vehicle.respawnPlayer();
                    Vehicle.resetTraffic();
                    if (chaserCar != null) chaserCar.active = false;
                    crashInProgress = false;
                    // 819 units give 0.2 seconds of black screen in state 51 before the race
                    // resumes.
                    respawnDelay = 819;
                    setScreenThen(51, 47);
                    // With raceSetup[4] at 1, a crash costs 1 point; otherwise it costs half the
                    // points rounded down, 37 of 75.
                    int penalty = raceSetup[4] == 1 ? 1 : raceEarnings / 2;
                    raceEarnings -= penalty;
                    // stats[14] totals the points lost and stats[15] counts crashes.
                    raceStats[14] -= penalty;
                    raceStats[15]++;
                }
                break;
            case 49:
                {
                    // renders the scene into the banner image
                    Graphics screenGraphics = currentGraphics;
                    currentGraphics.setColor(16777215);
                    setClip(0, 0, 240, 320);
                    fillClippedRect(0, 0, 240, 320);
                    // Until graphics is restored below, all drawing goes into speedBannerImage.
                    currentGraphics = speedBannerImage.getGraphics();
                    // The banner covers the scene from x 120 minus half its width, with its bottom
                    // edge at y 289. The translation is undone before the number is drawn at the
                    // banner's corner.
                    currentGraphics.translate(-(120 - speedBannerImage.getWidth() / 2), -(289 - speedBannerImage.getHeight()));
                    drawScene();
                    currentGraphics.translate(120 - speedBannerImage.getWidth() / 2, 289 - speedBannerImage.getHeight());
                    drawNumberWidth(toDisplaySpeed(playerCar.effectiveSpeed), metricUnits ? 25 : 26, 0, 2, 0, 0, 20);
                    currentGraphics = screenGraphics;
                    bannerGrayscalePending = true;
                    speedBannerPending = false;
                    setScreen(47);
                    break;
                }
            case 50:
                {
                    // countdownStepTime only runs from step 3 on; each earlier step takes one frame.
                    if (countdownPhase >= 3) {
                        countdownStepTime += frameTimeStep;
                    }
                    boolean holding = true;
                    int remainingHold;
                    if (Vehicle.revHoldTimer > 0) {
                        remainingHold = Vehicle.revHoldTimer - frameTimeStep;
                    } else {
                        holding = false;
                        remainingHold = 0;
                    }
                    Vehicle.revHoldTimer = remainingHold;
                    playerCar.updateIdle(frameTimeStep, 10240, 6, holding);
                    int imageId = -1;
                    // Input lock and player speed are held fixed on every countdown frame.
                    inputLockTimer = 0;
                    playerCar.speed = 200;
                    switch (countdownPhase) {
                        case 0:
                            inputLockTimer = 0;
                            countdownPhase++;
                            needleAngle = 1024;
                            break;
                        case 1:
                            if (Strings.isPlaying(0)) {
                                Strings.stopSound(0);
                            }
                            Strings.playSound(2 + raceSetup[5], 0, 0);
                            countdownPhase++;
                            break;
                        case 2:
                            countdownPhase++;
                            countdownStepTime = 0;
                            break;
                        case 3:
                            {
                                // camera zooms in from afar
                                cameraDistance = 420;
                                int progress;
                                // progress runs from 0 to 4096 over 6144 units, 1.5 seconds. The
                                // squared remainder eases the camera from 1220 down to 420.
                                // Halfway, at 3072, ease is 1024 and the distance is 620.
                                if ((progress = (countdownStepTime << 12) / 6144) > 4096) {
                                    progress = 4096;
                                }
                                int rest = 4096 - progress;
                                int ease = rest * rest >> 12;
                                cameraDistance += 800 * ease >> 12;
                                if (cameraDistance < 420) {
                                    cameraDistance = 420;
                                }
                                if (playerCar.cameraView != -1) {
                                    playerCar.cameraView = 0;
                                }
                                if (countdownStepTime > 6144) {
                                    // With raceSetup[4] at 0, the gauge target is full before
                                    // step 4 starts filling the gauge.
                                    if (raceSetup[4] == 0) {
                                        gaugeLag = 4096;
                                        boostCharge = 4096;
                                    }
                                    countdownStepTime = 0;
                                    countdownPhase++;
                                }
                                break;
                            }
                        case 4:
                            cameraDistance = 420;
                            // The gauge fills at half of frameTimeStep, 2048 per second, and
                            // countdownStepTime is held at zero while gaugeValue is below gaugeLag.
                            // startGaugeProgress reaches 3276 after about 1.6 seconds.
                            if (startGaugeProgress < 3276) {
                                if (gaugeValue < gaugeLag) {
                                    countdownStepTime = 0;
                                    gaugeValue += frameTimeStep >> 1;
                                    if (gaugeValue > gaugeLag) {
                                        gaugeValue = gaugeLag;
                                    }
                                    gaugeTrail = gaugeValue;
                                }
                                startGaugeProgress += frameTimeStep >> 1;
                                break;
                            }
                            if (countdownStepTime > 2457) {
                                countdownStepTime = 0;
                                // Modes 2 and 3 skip the three countdown images and go straight to
                                // the start.
                                if (gameMode != 2 && gameMode != 3) {
                                    countdownPhase++;
                                } else {
                                    countdownPhase = 8;
                                }
                            }
                            break;
                        case 5:
                            cameraDistance = 420;
                            imageId = 9;
                            // Steps 5 to 7 show images 9, 8 and 7 for 2457 units each, about 0.6
                            // seconds. Falling through lets the next image start in the same
                            // frame.
                            if (countdownStepTime <= 2457) {
                                break;
                            }
                            countdownStepTime = 0;
                            countdownPhase++;
                            // fall through
                        case 6:
                            cameraDistance = 420;
                            imageId = 8;
                            if (countdownStepTime <= 2457) {
                                break;
                            }
                            countdownStepTime = 0;
                            countdownPhase++;
                            // fall through
                        case 7:
                            if (playerCar.cameraView != -1) {
                                playerCar.cameraView = 1;
                            }
                            imageId = 7;
                            if (countdownStepTime > 2457) {
                                countdownStepTime = 0;
                                countdownPhase++;
                                imageId = -1;
                            }
                            break;
                        case 8:
                            {
                                imageId = -1;
                                if (gameMode == 1 || gameMode == 5 || gameMode == 0) {
                                    playerCar.effectiveSpeed = 0;
                                }
                                inputLockTimer = 3000;
                                // a launch with the revs in the right band gives a full gauge
                                int launch;
                                // launch maps drawnNeedleAngle so that 1280 gives 2048 and 1536 gives
                                // 4096. Only revs inside that band fill the gauge and set flag
                                // 0x80000.
                                if ((launch = ((drawnNeedleAngle - 1024) << 12) / 512) >= 2048 && launch <= 4096) {
                                    boostCharge = 4096;
                                    hudDirtyFlags |= 0x80000;
                                }
                                Vehicle.beginRace();
                                setScreen(47);
                                hudDirtyFlags |= 0x40000;
                                break;
                            }
                        default:
                            break;
                    }
                    if (gameMode == 2 || gameMode == 3) {
                        updateFrame(frameTimeStep);
                    }
                    drawScene();
                    drawRaceHud();
                    redrawSpeedometer();
                    if (imageId != -1) {
                        // Alpha stays 255 for the first 1638 units, then falls linearly to 1 at
                        // 2457; at 2048 it is 127.
                        setAlpha(imageId, Math.min(Math.max(countdownStepTime > 1638 ? ((2457 - countdownStepTime) << 8) / 819 : 255, 1), 255));
                        // The image grows from scale 341 to 4096 over the first 1638 units; at 819
                        // it is 2218.
                        drawScaledBitmap(imageId, countdownStepTime < 1638 ? 341 + countdownStepTime * 3755 / 1638 : 4096, 120, 160, 0);
                    }
                    if (keyFrameStates[15] <= 0 && keyFrameStates[11] <= 0 && keyFrameStates[6] <= 0 && keyFrameStates[3] <= 0) {
                        // With no throttle key, needleAngle eases toward 1024 by min(3 times
                        // frameTimeStep, 4096) in 4096ths of the gap each frame, which is 612/4096 at
                        // frameTimeStep 204. With a key held, it eases toward 1792.
                        needleAngle += Math.min(Math.max(frameTimeStep * 3, 0), 4096) * (1024 - needleAngle) >> 12;
                        break;
                    }
                    // A keys value of 1 starts a 3276-unit rev hold, 0.8 seconds.
                    if (keyFrameStates[15] == 1 || keyFrameStates[11] == 1 || keyFrameStates[6] == 1 || keyFrameStates[3] == 1) {
                        Vehicle.revHoldTimer = 3276;
                    }
                    playerCar.rev(frameTimeStep);
                    needleAngle += Math.min(Math.max(frameTimeStep * 3, 0), 4096) * (1792 - needleAngle) >> 12;
                    break;
                }
            case 51:
                currentGraphics.setColor(0);
                setClip(0, 0, 240, 320);
                currentGraphics.fillRect(0, 0, 240, 320);
                respawnDelay -= frameTimeStep;
                if (respawnDelay < 0) {
                    playerCar.placeAt(playerCar.lap, playerCar.segment, playerCar.offset, 0);
                    // Segments with 0x8 in their top four bits are skipped, 1024 at a time, until
                    // the player stands on another kind.
                    while ((segmentObjectCodes[playerCar.segment] & 0xf000) == 32768) {
                        playerCar.advance(1024);
                    }
                    cameraLateralX = playerCar.speed;
                    playerCar.hit = false;
                    playerCar.spinning = false;
                    playerCar.spinTimer = 0;
                    Vehicle.boostTime = 0;
                    Vehicle.nearMissIndex = -1;
                    Vehicle.resetHazards();
                    // Outside modes 2 and 3, the ghost is placed at the player's lap, segment and
                    // offset and reset.
                    if (gameMode != 2 && gameMode != 3 && opponentCar.active) {
                        opponentCar.placeAt(playerCar.lap, playerCar.segment, playerCar.offset, 9216);
                        opponentCar.effectiveSpeed = 0;
                        opponentCar.speed = 0;
                        opponentCar.pushSpeed = 0;
                        opponentCar.reset();
                    }
                    // In mode 5, a respawn before lap 2 adds 30 to duelOpponentLead.
                    if (gameMode == 5 && playerCar.lap < 2) {
                        duelOpponentLead += 30;
                        triggerEvent(15);
                    }
                    if (gameMode != 2 && gameMode != 3) {
                        bonusTruck.active = false;
                    }
                    // 16384 units is 4 seconds.
                    finishPosition = 16384;
                    clearKeyStates();
                    showPendingScreen();
                }
                break;
            default:
                break;
        }
        animationTick++;
    }

	private static void updatePauseMenu() throws Exception {
	    System.out.println("Game_Pause");
	    
		if (redrawAll) {
			if ((resumedThisFrame || stateChangedThisFrame) || stateChangePending) {
				// Any pending screen change puts the cursor back on the first item.
				menuCursors[1] = menuCursors[0] = 0;
			}
			menuNeedsRedraw[0] = true;
		}
		
		// full redraw of the menu
		if (redrawAll) {
			if ((resumedThisFrame || stateChangedThisFrame)) {
				drawScene();
				drawRaceHud();
			}
			
			setClip(0, 0, 240, 320);
			fonts[0].currentPalette = 1;
			int startY = drawMessageBox(7, 0, 2, 1);
			
			startY += 18;
			fonts[3].currentPalette = 0;
            drawTextById(3, 3, 120, startY, Graphics.VCENTER|Graphics.HCENTER);
			startY += 17;

            for (int i = 0; i < 7;
			) {
				drawMenuItem(startY, i);
				startY += 17;
				++i;
			}
			
			redrawAll = false;
			menuNeedsRedraw[0] = false;
		} else if (menuNeedsRedraw[0]) {
			currentGraphics.setColor(0);
			// Clears the cursor column to the left of the item text.
			currentGraphics.fillRect(0, 82, 70, 156);
			
			if (menuNeedsRedraw[1]) {
				// Items are drawn vertically centred at 117 + n * 17, so each 17 pixel band starts
				// 8 pixels above that: 109.
				currentGraphics.fillRect(90, 109 + menuCursors[0]*17, 150, 17);
			}
			
			int firstItemY = 82 + 35;
            drawMenuItem(firstItemY + menuCursors[0] * 17, menuCursors[0]); // selected menu item
			if (menuCursors[0] != menuCursors[1]) {
                drawMenuItem(firstItemY + menuCursors[1] * 17, menuCursors[1]); // previously selected menu item
			}
			menuNeedsRedraw[0] = false;
		}
		
        if (menuCursors[0] == 2) // sound option
            menuNeedsRedraw[0] = toggleOption(0);
        else if (menuCursors[0] == 3) // units option
            menuNeedsRedraw[0] = toggleOption(1);
		confirmSoundEnabled = menuCursors[0] != 0;
		// Remembered so that the next frame can redraw the item the cursor left.
		menuCursors[1] = menuCursors[0];

        if (handleMenuInput(0, PAUSE_MENU_TEXT_IDS.length, 11, 12, true))
		switch(menuCursors[0])
		{
		case 0:
			confirmSoundEnabled = true;
			setScreen(42);
			break;
		case 1:
			setScreen(44);
			break;
        case 2: // sound on / off
            menuNeedsRedraw[1] = true;
            break;
        case 3: // metric / imperial
			menuNeedsRedraw[1] = true;
			break;
        case 4:
			setScreen(46);
			break;
        case 5:
			setScreen(44); 
			break;
        case 6:
	        setScreen(44);
	        break;
        }

		if (keyFrameStates[19] < 0) {
			setScreen(42);
		}
	}
	
	private static void drawMenuItem(int y, int item) {
	    System.out.println("drawIGMenuItem");
		// The selected item reloads string pack /5 and sprite slot 33 on every draw. A load
		// failure is only printed and drawing continues.
		if (menuCursors[0] == item) {
			spriteTable[47].drawFrame(
					currentGraphics, 0, 25, y - 3, 0);
	            try{
	              Strings.open("/5"); 
	              loadSpriteSlot(33, true);
	             
	            }catch(Exception ex){
	              System.out.println("while loading........"+ex);
	            }
			spriteTable[33].drawFrame(currentGraphics, 42, 70, y - 3 - 3, 0);
			fonts[0].currentPalette = 1;
		} else {
			spriteTable[33].drawFrame(currentGraphics, 42, 70, y - 3 - 3, 0);
			fonts[0].currentPalette = 0;
		}

		int valueTextId = -1;
        if (item == 2) // sound option
            valueTextId = (musicEnabled ? 14 : 13);
        else if (item == 3) // metric / imperial option
            valueTextId = (metricUnits ? 25 : 26);
		if (valueTextId == -1) {
            drawTextById(PAUSE_MENU_TEXT_IDS[item], 0, 90, y, Graphics.VCENTER | Graphics.LEFT);
		} else {
            drawText(Strings.getText(PAUSE_MENU_TEXT_IDS[item]) + Strings.getText(valueTextId), 0, 90, y, Graphics.VCENTER | Graphics.LEFT);
		}
	}
	
	
	private static void applyVolume() throws Exception {
		Strings.setVolume(0 , musicEnabled ? 100 : 0);
	    
	}


	
	private static void attachOpponent() {
        opponentCar.attached = true;
        // Shifted by 10, that is times 1024: an offset of 3 becomes 3072.
        opponentCar.attachTo(playerCar, duelOpponentLead << 10);
        opponentCar.state = 2;
        opponentCar.laneNumber = playerCar.laneNumber;

        finished = false;
	}

	/**
	 * Returns the first i where score <= SCORE_THRESHOLDS[i + 1]. For example, 8000 gives 0,
	 * 8001 gives 1, and anything above 1000000 gives 30.
	 */
	private static int findLevelIndex(int score) {
		int i;
		for (i = 0; i < SCORE_THRESHOLDS.length - 1; ++i) {
			if (score <= SCORE_THRESHOLDS[i + 1]) {
				break;
			}
		}
		return i;
	}
	
	/**
	 * Copies a w by h block out of the image, then re-spaces its rows from a stride of w to a
	 * stride of destStride, starting at offset destOffset. For example, with destStride 10, w 8, h 3 and destOffset
	 * 5, the rows end up at 5, 15 and 25. pixels must hold at least destOffset + (h - 1) * destStride + w
	 * entries.
	 */
	static void copyImagePixels(Image image, int[] pixels, int destOffset, int destStride, int startX, int startY, int w, int h) {
	    image.getRGB(pixels, 0, w, startX, startY, w, h);
	    int strideGap = (destStride - w);
	    // This is the offset the last row gets one step past the end, so each pass of the loop
	    // only has to subtract strideGap.
	    destOffset += strideGap * h;
	    // A total shift of zero means every row already sits where it belongs.
	    if (destOffset == 0) {
	        return;
	    }
	    
	    // move the rows from the back so that nothing is overwritten before it is copied
	    for (int y = h - 1; y >= 0; --y) {
	        destOffset -= strideGap;
	        
	        int sourceIndex = y * w;
	        for (int x = 0; x < w; ++x) {
	            pixels[sourceIndex + destOffset + x] = pixels[sourceIndex + x];
	            pixels[sourceIndex +           x] = 0;
	        }
	    }
	}

	private static void resetProgress() {
        for (int i = 0; i < carUnlocked.length; i++) {
            // CAR_TABLE needs at least as many rows as carUnlocked.
            carUnlocked[i] = (byte) CAR_TABLE[i][6];
        }

        for (int i = 0; i < itemStatus.length; i++) {
            itemStatus[i] = 0;
        }

        for (int i = 0; i < eventProgress.length; i++) {
            for (int j = 0; j < eventProgress[i].length; j++) {
                eventProgress[i][j] = 0;
            }
        }

        for (int i = 0; i < upgradeTierStatus.length; i++) {
            for (int j = 0; j < upgradeTierStatus[i].length; j++) {
                upgradeTierStatus[i][j] = (i == 0 || i == 1 || j == 0) ? (byte) 2 : (byte) 0;
            }
        }

        // Leaves the first item of the first row available after a reset.
        eventProgress[0][0] = 1;
	}

	/**
	 * Turns every 0 into 1 but keeps other values such as 2. carUnlocked[0] and column 0 of upgradeTierStatus
	 * are left alone.
	 */
	private static void unlockEverything() {
        for (int i = 1; i < carUnlocked.length; i++) {
            if (carUnlocked[i] == 0) carUnlocked[i] = 1;
        }

        for (int i = 0; i < itemStatus.length; i++) {
            if (itemStatus[i] == 0) itemStatus[i] = 1;
        }

        for (int i = 0; i < eventProgress.length; i++) {
            for (int j = 0; j < eventProgress[i].length; j++) {
                if (eventProgress[i][j] == 0) eventProgress[i][j] = 1;
            }
        }

        for (int i = 0; i < upgradeTierStatus.length; i++) {
            for (int j = 1; j < upgradeTierStatus[i].length; j++) {
                if (upgradeTierStatus[i][j] == 0) upgradeTierStatus[i][j] = 1;
            }
        }
	}

	private static void unlockRewards() {
        for (int i = 0; i < itemStatus.length; i++) {
            // Each reward unlocks once, when the level reaches its required value, and adds 2 to
            // completionPercent.
            if (itemStatus[i] == 0 && playerLevel >= LevelTables.rewardItems[i][3]) {
                itemStatus[i] = 1;
                queueUnlockNotice(4, i);
                completionPercent += 2;
			}
		}
	}

	private static void unlockEvents() {
        for (int i = 0; i < eventProgress.length; i++) {
			for (int j = 0; j < eventProgress[i].length; j++) {
                if (respectTotal >= CITY_RESPECT_LEVELS[i][j] && eventProgress[i][j] == 0) {
                    eventProgress[i][j] = 1;
					// Packs the row into the high 16 bits and the frame value into the low bits.
					// Column 0 also reports the row itself.
					queueUnlockNotice(1, (i << 16) + eventParams[i][j][0]);
					if (j == 0) {
						queueUnlockNotice(0, i);
					}
				}
			}
		}
	}

	private static void unlockUpgradeTiers() {
        // Summed as a long because the int fields are only promoted here.
        long total = playerMoney + moneySpent;
        // Rows 0 and 1 and column 0 are skipped; resetProgress presets them to 2.
        for (int i = 2; i < upgradeTierStatus.length; i++) {
            for (int j = 1; j < upgradeTierStatus[i].length; j++) {
                if (total >= upgradeTierValues[i][j][0] * 10000 && upgradeTierStatus[i][j] == 0) {
                    upgradeTierStatus[i][j] = 1;
					// Packs the row into the high 16 bits and the column into the low bits.
					queueUnlockNotice(3, (i << 16) + j);
                    completionPercent++;
				}
			}
		}
	}

	private static void addProgress() {
		int currentScore = respectTotal;
		respectEarned = 0;
        // Nothing is earned once the cap is reached, so the cap bonus below is granted only once.
        if (currentScore < RESPECT_LEVELS[29]) {
			if (gameMode == 5) {
				if (raceRank == 0) {
					respectEarned = DUEL_REWARDS[raceSetup[1]][0];
				}

			} else if (gameMode == 4) {
                if (targetReached) {
					respectEarned = TARGET_MODE_REWARDS[raceSetup[1]][0];
				}
            } else if (raceRank < 3) {
				respectEarned = RANK_RESPECT_REWARDS[gameMode][raceRank];
			}

			// Integer division: 250 becomes 300, but anything under 5 gains nothing.
			if (raceSetup[4] == 2) {  // 20% extra
                respectEarned += (respectEarned / 5);
			}
			respectTotal += respectEarned;
            if (respectTotal >= RESPECT_LEVELS[29]) {
                completionPercent++;
                respectTotal = RESPECT_LEVELS[29];
			}
			unlockEvents();
		}
	}

	private static void updateLevel() {
	    int prevLevel = playerLevel;
        playerLevel = levelForScore(respectTotal);
	    leveledUp = playerLevel > prevLevel;

        // Level 30 has no band of its own, so it reuses the last band. Because respectTotal is
        // capped at RESPECT_LEVELS[29], the bar then shows a full 240.
        int idx = playerLevel < 30 ? playerLevel : 29;
        int barValue;
        // The bar is 240 pixels wide. Two equal neighbouring thresholds would divide by zero. The
        // product stays in int range only while a band is under about 8.9 million points.
        levelBarWidth = barValue = 240 * (respectTotal - RESPECT_LEVELS[idx - 1]) / (RESPECT_LEVELS[idx] - RESPECT_LEVELS[idx - 1]);
        if (playerLevel != 30) {
            for (int i = 0; i < STAR_THRESHOLDS.length; i++) {
                // rankTier becomes the first gear step above the level. It is left unchanged if no
                // step is above it.
                if (playerLevel < STAR_THRESHOLDS[i]) {
                    rankTier = i;
                    break;
                }
            }
        } else {
            rankTier = STAR_THRESHOLDS.length;
        }
		unlockRewards();
	}

	/**
	 * Returns 1..30, with RESPECT_LEVELS[result - 1] <= score < RESPECT_LEVELS[result] below the
	 * cap. This keeps idx - 1 at zero or more for callers.
	 */
	private static int levelForScore(int score) {
		int result = 30; // default at max level
        for (int i = 1; i < 30; i++) {
            if (score < RESPECT_LEVELS[i]) {
                result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Moves the bar 4 pixels per call and returns true once it reaches the score's position.
	 * maxPixels is taken before any level change in this call.
	 */
	private static boolean stepProgressBar() {
        int idx = playerLevel < 30 ? playerLevel : 29;
        int maxPixels = 240 * (respectTotal - RESPECT_LEVELS[idx - 1]) / (RESPECT_LEVELS[idx] - RESPECT_LEVELS[idx - 1]);

        levelBarWidth += 4;
        // Converts the bar back into points. For example, with an 8000 point band, levelBarWidth 120
        // gives 4000.
        levelBarPoints = levelBarWidth * (RESPECT_LEVELS[idx] - RESPECT_LEVELS[idx - 1]) / 240;

        if (levelBarWidth >= 240) {
            if (playerLevel < 30) {
                playerLevel++;
                reputationRedraw = true;
				// At level 30 the bar stays full instead of restarting.
				if (playerLevel < 30) {
					levelBarWidth = 0;
				}
                leveledUp = true;
			}
		}

        if (levelBarWidth >= maxPixels) {
            levelBarWidth = maxPixels;
            levelBarPoints = respectTotal - RESPECT_LEVELS[idx - 1];
            return true;
		}
		return false;
	}

	private static void updateScore() {
		if (gameMode == 5) {
			if (raceRank == 0) {
				resultRows[0][1] = DUEL_REWARDS[raceSetup[1]][1];
			}
		} else if (gameMode == 4) {
            if (targetReached) {
				resultRows[0][1] = TARGET_MODE_REWARDS[raceSetup[1]][1];
			}
		} else if (raceRank < 3) {
			// If no branch applies, resultRows[0][1] keeps its previous value.
			resultRows[0][1] = RANK_MONEY_REWARDS[gameMode][raceRank];
		}

		raceEarnings += resultRows[0][1];
		// Adds the whole running raceEarnings, not only this call's amount.
		playerMoney += raceEarnings;

		unlockUpgradeTiers();
	}

	/**
	 * values[0] moves toward values[1] and is clamped there. Returns true once it arrives.
	 */
	private static boolean advanceValue(int[] values, int delta) {
		if (delta <= 0) {
            values[0] = values[1]; // jump straight to the target
			return true;
		}

        values[0] += delta;
        if (values[0] >= values[1]) {
            values[0] = values[1];
			return true;
		}
		return false;
	}

    /**
     * Five event types with 10 slots each, allocated on first use. -1 marks a free slot, so -1 can
     * never be stored as data.
     */
    private static void queueUnlockNotice(int eventType, int eventData) {
        if (unlockNotices == null) {
            unlockNotices = new int[5][];
		}

        if (unlockNotices[eventType] == null) {
            unlockNotices[eventType] = new int[10];
            for (int i = 0; i < unlockNotices[eventType].length; i++) {
                unlockNotices[eventType][i] = -1;
            }
		}

        // store in the first free slot; events beyond the capacity are dropped
        for (int i = 0; i < unlockNotices[eventType].length; i++) {
            if (unlockNotices[eventType][i] == -1) {
                unlockNotices[eventType][i] = eventData;
				return;
			}
		}
	}

	protected final void pointerPressed(int x, int y){
	    InGamePromotion.onPointerPressed(x, y);
            pointerX = x;
            pointerY = y;
	     touchRingX = x;
	     touchRingY = y;
	     pointerHeld = true;
	     pointerUp = false;
	  }

	protected final void pointerReleased(int x, int y){
	    pointerReleaseTime = System.currentTimeMillis();
		InGamePromotion.onPointerReleased(x, y);
            pointerX = x;
            pointerY = y;
	     // In state 47 the release position is dropped so that it does not count as a tap.
	     if(state == 47){
	     pointerX = -1;
	     pointerY = -1;
         }
	     // Releases whatever key the press was mapped to. -256 marks that none is held.
	     keyReleased(lastKeyCode);
	     lastKeyCode = -256;
	     pointerHeld = false;
	     pointerUp = true;
	  }

	protected final void pointerDragged(int x, int y){
	    InGamePromotion.onPointerDragged(x, y);
            pointerX = x;
            pointerY = y;
	     if(state == 47){
	     pointerX = x;
	     pointerY = y;
	     touchRingX = x;
	     touchRingY = y;
	  		}
	  }

	private void handleArrowTaps(int leftArrowX, int rightArrowX, int arrowY) {
        if (inRect(leftArrowX - 35, arrowY - 12, 35, 32)) {
			clearPointer();
			keyPressed(-3);
			keyReleased(-3);
        } else if (inRect(rightArrowX, arrowY - 12, 35, 32)) {
			keyPressed(-4);
			keyReleased(-4);
		}
	}
	private void handleSoftKeys() {
		// left soft key area
		if(pointerUp && inRect(0, 300, 60, 20))
		{
			if(state!=14 && state!=16 && state!=43 && state!=18 && state!=21 && state!=45 && state!=44 && state!=34
                    && state != 22)
			{
				keyPressed(-6);
				keyReleased(-6);
			}

		} 
		// right soft key area
		else if(pointerUp && inRect(180, 300, 60, 20))
		{
			keyPressed(-7);
			keyReleased(-7);
		} 

		
		}
	private static void clearPointer() {
		pointerX = -1;
		pointerY = -1;
	}

    /**
     * Puts the touch keypad of the name entry (state 21) back to its start once the garage has
     * opened after a keypad tap: the cursor goes back to the first key, and the fire key that the
     * tap pressed is dropped, so nothing of it reaches the garage or the next entry.
     */
    private static void resetNameInput() {
        keyboardRow = 0;
        keyboardColumn = 0;
        keyRawStates[15] = 0;
        keyFrameStates[15] = 0;
        // -256 marks that no key is held, as in pointerReleased.
        if (lastKeyCode == -5) {
            lastKeyCode = -256;
        }
    }

    /**
     * Called by BoxPointerTracker when the pointer moves into another box. A box stands for the
     * key code it was added with, so entering it presses that key; the press releases the key of
     * the box left behind. Key -1 means the pointer has left every box, and then the held key is
     * released, as pointerReleased does.
     */
    static void onBoxEntered(int key) {
        GameView view = GloftASP4.canvas;
        if (view == null) {
            return;
        }
        if (key == -1) {
            view.keyReleased(lastKeyCode);
            lastKeyCode = -256;
        } else {
            view.keyPressed(key);
        }
    }

	private static boolean inRect(int x, int y, int w, int h) {
        // Edges are inclusive, so a rect of width 60 matches 61 columns.
        return !(x > pointerX || pointerX > (x + w) || y > pointerY || pointerY > (y + h));
    }

/**
 * Game canvas whose state lives in static fields. Touch hit boxes are hard-coded in 240x320 screen
 * coordinates, and a synthetic keyPressed/keyReleased pair stands in for a full key tap.
 */
    /** Maps touch input on the current screen to key events. */
    private void handlePointerInput() {
        // Every path ends with clearPointer. The keypad state returns early, so it makes that
        // call itself.
        handleSoftKeys();
        switch (state) {
            case 6:
                System.out.println("IGP Status");
                break;
            case 11:
                // The rows are 14 px apart but 18 px tall, so neighbours overlap by 4 px. The
                // else-if order gives the upper row the overlap. These rows fire on any pointer
                // activity, not only on release.
                if (inRect(92, 55, 90, 18)) {
                    keyPressed(-5);
                    keyReleased(-5);
                    languageIndex = 0;
                } else if (inRect(92, 69, 90, 18)) {
                    keyPressed(-5);
                    keyReleased(-5);
                    languageIndex = 1;
                } else if (inRect(92, 83, 90, 18)) {
                    keyPressed(-5);
                    keyReleased(-5);
                    languageIndex = 2;
                } else if (inRect(92, 97, 90, 18)) {
                    keyPressed(-5);
                    keyReleased(-5);
                    languageIndex = 3;
                } else if (inRect(92, 111, 90, 18)) {
                    keyPressed(-5);
                    keyReleased(-5);
                    languageIndex = 4;
                } else if (inRect(92, 125, 90, 18)) {
                    keyPressed(-5);
                    keyReleased(-5);
                    languageIndex = 5;
                }
                redrawAll = true;
                break;
            case 14:
                if (inRect(40, 213, 160, 20)) {
                    if (pointerUp) {
                        dialogConfirmPending = true;
                    }
                    menuCursors[0] = 0;
                } else if (inRect(40, 233, 160, 20)) {
                    if (pointerUp) {
                        dialogConfirmPending = true;
                    }
                    menuCursors[0] = 1;
                }
                menuNeedsRedraw[0] = true;
                // Confirm only after the pointer has been held for a second
                if (dialogConfirmPending && System.currentTimeMillis() - pointerReleaseTime > 1000L) {
                    keyPressed(-5);
                    keyReleased(-5);
                    dialogConfirmPending = false;
                }
                break;
            case 15:
                if (inRect(0, 0, 240, 320) && pointerUp) {
                    keyPressed(-5);
                    keyReleased(-5);
                }
                break;
            case 16: {
                // The number of rows depends on the promotion's menu type, so menuCursors[0] can
                // reach 7.
                int count = InGamePromotion.getMenuType() != -1 ? 8 : 7;
                for (int i = 0; i < count; i++) {
                    // For i = 0 the row top is 87 + 20 - 8 = 99. Rows are 20 px apart and 18 px
                    // tall, which leaves a 2 px dead gap.
                    if (inRect(65, 87 + (i + 1) * 20 - 8, 160, 18)) {
                        if (pointerUp) {
                            menuConfirmPending = true;
                        }
                        menuCursors[0] = i;
                        menuNeedsRedraw[0] = true;
                        break;
                    }
                }
                if (menuConfirmPending && System.currentTimeMillis() - pointerReleaseTime > 1000L) {
                    keyPressed(-5);
                    keyReleased(-5);
                    menuConfirmPending = false;
                }
                break;
            }
            case 17:
                if (inRect(95, 130, 50, 20)) {
                    if (pointerUp) {
                        keyPressed(-5);
                        keyReleased(-5);
                    }
                    menuCursors[1] = 0;
                } else if (inRect(95, 150, 50, 20)) {
                    if (pointerUp) {
                        keyPressed(-5);
                        keyReleased(-5);
                    }
                    menuCursors[1] = 1;
                }
                menuNeedsRedraw[1] = true;
                break;
            case 18:
                for (int i = 0; i < OPTIONS_TEXT_IDS.length; i++) {
                    if (inRect(65, 130 + i * 25 - 8, 150, 18)) {
                        if (pointerUp) {
                            keyPressed(-5);
                            keyReleased(-5);
                        }
                        menuCursors[1] = i;
                        menuNeedsRedraw[1] = true;
                        break;
                    }
                }
                break;
            case 19:
            case 46:
                if (pointerUp) {
                    handleArrowTaps(40, 200, 160);
                }
                break;
            case 21: {
                // keyboardLetters needs at least one row, and every row is assumed to be as wide as
                // the first.
                int rows = keyboardLetters.length;
                int cols = keyboardLetters[0].length;
                int rowWidth = 22 * cols - 2;
                // (240 - rowWidth) >> 1 centres the row, and adding rowWidth - 20 moves to the
                // rightmost key. For example, 10 columns gives rowWidth 218 and startX 11 + 198 =
                // 209.
                int startX = (240 - rowWidth >> 1) + rowWidth - 20;
                int x = startX;
                int y = 110;
                int w = 20;
                // Keys are laid out right to left; empty slots widen the next key
                for (int row = 0; row < rows; row++) {
                    for (int col = cols - 1; col >= 0; col--) {
                        if (keyboardLetters[row][col] != null) {
                            if (inRect(x, y, w, 24)) {
                                keyboardRow = row;
                                keyboardColumn = col;
                                keyPressed(-5);
                                // pointerUp is set after clearPointer, so this assignment
                                // overrides whatever that call leaves in it. nameInputResetPending makes
                                // state 22 reset the name input once.
                                clearPointer();
                                pointerUp = true;
                                nameInputResetPending = true;
                                return;
                            }
                            // w is reset to 0 and the + 20 below brings it back to 20. Each null
                            // slot adds 22, so a key followed by k gaps is 20 + 22k wide, covering
                            // those gaps.
                            w = 0;
                        } else {
                            w += 2;
                        }
                        x -= 22;
                        w += 20;
                    }
                    x = startX;
                    w = 20;
                    y += 26;
                }
                break;
            }
            case 22:
                System.out.println(new StringBuffer().append("frmName::").append(nameInputResetPending).toString());
                // nameInputResetPending is consumed here, so resetNameInput runs only once per keypad press.
                if (nameInputResetPending) {
                    resetNameInput();
                    nameInputResetPending = false;
                }
                for (int i = 0; i < LevelTables.menuTextIds.length; i++) {
                    if (inRect(45, 135 + i * 30 - 8, 150, 28)) {
                        if (pointerUp) {
                            keyPressed(-5);
                            keyReleased(-5);
                        }
                        menuCursors[menuDepth] = i;
                        menuNeedsRedraw[menuDepth] = true;
                        break;
                    }
                }
                break;
            case 25:
                if (pointerUp) {
                    handleArrowTaps(42, 198, 147);
                }
                break;
            case 26:
                for (int i = 0; i < eventParams[0].length; i++) {
                    if (inRect(0 + i * 48 + 1, 45, 46, 48)) {
                        // A tap on an item other than the current one only moves the cursor. A tap
                        // on the item already selected confirms it.
                        if (menuCursors[menuDepth] == i) {
                            keyPressed(-5);
                            keyReleased(-5);
                        } else {
                            menuCursors[menuDepth] = i;
                        }
                        menuNeedsRedraw[menuDepth] = true;
                        break;
                    }
                }
                if (pointerUp) {
                    handleArrowTaps(42, 198, 112);
                }
                break;
            case 27:
                if (pointerUp) {
                    handleArrowTaps(42, 198, 122);
                }
                // The option list is chosen by the outer cursor and the choice is stored one level
                // deeper, so menuCursors and menuNeedsRedraw need at least menuDepth + 2 entries.
                for (int i = 0; i < carPaintColors[menuCursors[menuDepth]].length; i++) {
                    if (pointerUp && inRect(200, 160 + i * 12, 8, 8)) {
                        if (menuCursors[menuDepth + 1] == i && pointerUp) {
                            keyPressed(-5);
                            keyReleased(-5);
                        } else {
                            menuCursors[menuDepth + 1] = i;
                            menuNeedsRedraw[menuDepth + 1] = true;
                        }
                    }
                }
                if (pointerUp && inRect(60, 180, 125, 75)) {
                    keyPressed(-5);
                    keyReleased(-5);
                }
                break;
            case 29:
                if (pointerUp) {
                    handleArrowTaps(40, 200, 175);
                }
                break;
            case 30:
                for (int i = 0; i < 4; i++) {
                    if (inRect(28, 195 + 13 * i + 3, 184, 12)) {
                        if (menuCursors[menuDepth] == i) {
                            keyPressed(-5);
                            keyReleased(-5);
                        } else {
                            menuCursors[menuDepth] = i;
                        }
                        menuNeedsRedraw[menuDepth] = true;
                        break;
                    }
                }
                break;
            case 31:
                if (pointerUp) {
                    handleArrowTaps(42, 198, 112);
                }
                break;
            case 33:
                for (int i = 0; i < LevelTables.prices.length; i++) {
                    if (inRect(24 + 64 * i - 24, 119, 48, 74)) {
                        if (menuCursors[menuDepth] == i) {
                            keyPressed(-5);
                            keyReleased(-5);
                        } else {
                            menuCursors[menuDepth] = i;
                        }
                        menuNeedsRedraw[menuDepth] = true;
                        break;
                    }
                }
                if (pointerUp) {
                    handleArrowTaps(42, 198, 232);
                }
                break;
            case 34:
                for (int i = 0; i < 2; i++) {
                    if (inRect(110, 142 + i * 20 - 8, 50, 18)) {
                        if (pointerUp) {
                            keyPressed(-5);
                            keyReleased(-5);
                        }
                        menuCursors[2] = i;
                        menuNeedsRedraw[2] = true;
                        break;
                    }
                }
                break;
            case 35:
                if (inRect(2, 2, 236, 264)) {
                    keyPressed(-5);
                    keyReleased(-5);
                }
                break;
            case 36:
                if (inRect(2, 2, 236, 264)) {
                    keyPressed(-5);
                    keyReleased(-5);
                }
                break;
            case 37:
                if (inRect(2, 2, 236, 264)) {
                    keyPressed(-5);
                    keyReleased(-5);
                }
                break;
            case 43:
                for (int i = 0; i < 7; i++) {
                    if (inRect(80, 115 + i * 17 - 6, 120, 14)) {
                        menuCursors[0] = i;
                        if (pointerUp) {
                            keyPressed(-5);
                            keyReleased(-5);
                        }
                        menuNeedsRedraw[0] = true;
                        break;
                    }
                }
                break;
            case 44:
            case 45:
                for (int i = 0; i < 2; i++) {
                    if (inRect(90, choiceTopY + i * 17, 130, 14)) {
                        if (pointerUp) {
                            keyPressed(-5);
                            keyReleased(-5);
                        }
                        menuCursors[1] = i;
                        menuNeedsRedraw[1] = true;
                        break;
                    }
                }
                break;
            case 47:
                // In-game: left/right halves steer, the area around the player fires or brakes
                if (pointerX > 0 && pointerY > 141 && pointerX < 90 && pointerY < 289) {
                    keyPressed(-3);
                }
                if (pointerX > 150 && pointerY > 141 && pointerX < 240 && pointerY < 289) {
                    keyPressed(-4);
                }
                // With the player at screenY 250, the band above the player runs from y 125 to 232
                // and the band below it from 232 to 289.
                // pointerX is -1 with no touch; the player boxes must not match it while the car
                // is not yet projected (screenX and screenY still 0 at the start of a race).
                if (pointerX >= 0 && pointerX > playerCar.screenX - 25 && pointerY > playerCar.screenY - 125 && pointerX < playerCar.screenX + 25 && pointerY < playerCar.screenY - 18 || inRect(21, 305, 99, 9)) {
                    keyPressed(-5);
                }
                if (pointerX >= 0 && pointerX > playerCar.screenX - 25 && pointerY > playerCar.screenY - 18 && pointerX < playerCar.screenX + 25 && pointerY < 289) {
                    keyPressed(-2);
                }
                if (inRect(0, 300, 60, 20)) {
                    keyPressed(-6);
                    keyReleased(-6);
                }
                drawTouchRing();
                break;
            case 50:
                if (inRect(5, 33, 22, 23)) {
                    keyPressed(-6);
                    keyReleased(-6);
                }
                break;
            default:
                break;
        }
        clearPointer();
    }

    private static void drawTouchRing() {
        // The ring is drawn only for drags that start strictly between y 74 and 269.
        if (touchRingX > 0 && touchRingY > 74 && touchRingX < 240 && touchRingY < 269) {
            if (pointerHeld && !pointerUp) {
                // Growing ring while the pointer is held
                currentGraphics.setColor(touchRingColor);
                // Four arcs with diameters one pixel apart form a ring about 2 px thick.
                currentGraphics.drawArc(touchRingX - touchRingDiameter / 2, touchRingY - touchRingDiameter / 2, touchRingDiameter, touchRingDiameter, 0, 360);
                currentGraphics.drawArc(touchRingX - (touchRingDiameter - 1) / 2, touchRingY - (touchRingDiameter - 1) / 2, touchRingDiameter - 1, touchRingDiameter - 1, 0, 360);
                currentGraphics.drawArc(touchRingX - (touchRingDiameter - 2) / 2, touchRingY - (touchRingDiameter - 2) / 2, touchRingDiameter - 2, touchRingDiameter - 2, 0, 360);
                currentGraphics.drawArc(touchRingX - (touchRingDiameter - 3) / 2, touchRingY - (touchRingDiameter - 3) / 2, touchRingDiameter - 3, touchRingDiameter - 3, 0, 360);
                // Starting from 0, the diameter goes 5, 10, 15, 20 and then stops growing.
                if (touchRingDiameter < 20) {
                    touchRingDiameter += 5;
                }
            } else if (touchRingDiameter >= 0) {
                // Shrinking ring after release
                currentGraphics.setColor(touchRingFadeColor);
                currentGraphics.drawArc(touchRingX - touchRingDiameter / 2, touchRingY - touchRingDiameter / 2, touchRingDiameter, touchRingDiameter, 0, 360);
                currentGraphics.drawArc(touchRingX - (touchRingDiameter - 1) / 2, touchRingY - (touchRingDiameter - 1) / 2, touchRingDiameter - 1, touchRingDiameter - 1, 0, 360);
                currentGraphics.drawArc(touchRingX - (touchRingDiameter - 2) / 2, touchRingY - (touchRingDiameter - 2) / 2, touchRingDiameter - 2, touchRingDiameter - 2, 0, 360);
                currentGraphics.drawArc(touchRingX - (touchRingDiameter - 3) / 2, touchRingY - (touchRingDiameter - 3) / 2, touchRingDiameter - 3, touchRingDiameter - 3, 0, 360);
                // Shrinking continues while touchRingDiameter is still at least 0, so the last ring is
                // drawn at 0 and touchRingDiameter ends at -5. After that nothing is drawn until the size
                // is raised again.
                touchRingDiameter -= 5;
            }
        }
        // This test is independent of the ring test and also runs when no ring is drawn.
        if (touchRingX > 0 && touchRingY > 220 && touchRingX < 240 && touchRingY < 230) {
            redrawAll = true;
        }
    }

    /**
     * radialRays needs at least 5 rows of at least 2 entries each.
     */
    private static void fillRandomTable() {
        for (int i = 0; i < 5; i++) {
            radialRays[i][0] = Strings.random(0, 2048);
            radialRays[i][1] = Strings.random(0, 50);
        }
    }

    /** Converts the image to grey in bands, scaling brightness by intensity / 4096. */
    private static void applyGrayscale(Image image, int intensity) {
        Graphics g = image.getGraphics();
        // sharedPixelBuffer must hold at least one full image row. Otherwise rowCount is 0 and y never
        // advances.
        int rowCount = sharedPixelBuffer.length / image.getWidth();
        int w = image.getWidth();
        int height = image.getHeight();
        int y = 0, nextY = 0;

        while (y < height) {
            if ((nextY = y + rowCount) > height) nextY = height;
            copyImagePixels(image, sharedPixelBuffer, 0, w, 0, y, w, nextY - y);
            for (int i = 0; i < w * (nextY - y); i++) {
                // The result is the plain average of the three colour channels, and alpha is
                // dropped. For example, 0x906030 gives (144 + 96 + 48) / 3 = 96.
                int gray = ((sharedPixelBuffer[i] & 0xFF) + (sharedPixelBuffer[i] >> 8 & 0xFF) + (sharedPixelBuffer[i] >> 16 & 0xFF)) / 3;
                // 4096 keeps brightness and 2048 halves it, so 96 becomes 48. Values above 4096
                // can push gray past 255 and spill into the neighbouring channel.
                gray = gray * intensity >> 12;
                sharedPixelBuffer[i] = gray + (gray << 8) + (gray << 16);
            }
            // processAlpha is false, so the zero alpha left by the rebuild does not make the
            // pixels transparent.
            g.drawRGB(sharedPixelBuffer, 0, w, 0, y, w, nextY - y, false);
            y = nextY;
        }
    }

    private static int toDisplaySpeed(int v) {
        // Zero returns 0 without scaling.
        if (v == 0) return 0;
        int scaled;
        int divisor;
        if (metricUnits) {
            // v is fixed point with 12 fraction bits. For example, 4096 gives 147456 / 10 = 14745,
            // and >> 12 gives 3.
            scaled = v * 36;
            divisor = 10;
        } else {
            // 4096 gives 9162752 / 1000 = 9162, and >> 12 gives 2. v * 2237 overflows int once v
            // exceeds about 960000.
            scaled = v * 2237;
            divisor = 1000;
        }
        // Dividing before the shift truncates twice. For negative v, the division rounds toward
        // zero and the shift rounds down.
        return scaled / divisor >> 12;
    }

    // Runs one loading step per call and returns true once loading has finished.
    private static boolean advanceMenuLoadStep() throws Exception {
        System.gc();
        switch (loadStep) {
            case 1: 
                Strings.open("/3");
                Strings.loadTextGroup(0, languageIndex);
                Strings.close();
                break;
            case 3: {
                GameView.saveRecord();
                if (offscreenImage == null) {
                    // The full-screen image is created only when absent, so repeated loads reuse
                    // it until unloadMenuResources clears it.
                    offscreenImage = Image.createImage(240, 320);
                    offscreenGraphics = offscreenImage.getGraphics();
                }
                carAllowedTierMasks = new int[CAR_COUNT][9];
                carPaintColors = new int[CAR_COUNT][];
                carSpriteIds = new byte[CAR_COUNT];
                carBaseStats = new short[CAR_COUNT][6];
                previewUpgradeTiers = new byte[9];
                previewStatBonuses = new int[5];
                carRecordFirstBytes = new int[CAR_COUNT];
                Strings.open("/7");
                popupY = 0;
                break;
            }
            case 4: {
                // Steps 3 and 4 share the "/7" stream. It stays open across calls while one
                // traffic entry is loaded per call, and is closed on the call after the last one.
                if (popupY < CAR_COUNT) {
                    GameView.loadCarInfo(popupY);
                    --loadStep;
                    ++popupY;
                    break;
                }
                Strings.close();
                break;
            }
            case 5: {
                // Steps 5 to 8 read from the "/4" stream opened here, which is closed in step 8.
                Strings.open("/4");
                break;
            }
            case 6: {
                introSprite = new SpriteSheet();
                introSprite = GameView.loadSprite(26, false, 0, -1);
                introSprite.cacheImages(1, 0, -1, -1);
                introSprite.currentPalette = 0;
                GameView.swapGraphicsIn();
                introSprite.drawFrame(currentGraphics, 0, 120, 120, 0);
                GameView.restoreGraphics();
                introSprite.releaseBuffers();
                System.gc();
                break;
            }
            case 7: {
                spinnerSprite = GameView.loadSprite(27, false, 0, -1);
                spinnerSprite.cacheImages(0, 0, -1, -1);
                spinnerSprite.releaseBuffers();
                break;
            }
            case 8: {
                levelSprites = new SpriteSheet[6];
                for (int i = 0; i < 6; ++i) {
                    GameView.levelSprites[i] = GameView.loadSprite(28 + i, false, 0, -1);
                }
                Strings.close();
                break;
            }
            case 9: {
                // Steps 10 to 25 read from the "/5" stream opened here, which is closed in step
                // 25.
                Strings.open("/5");
                break;
            }
            case 10: {
                // The old layer sprite is dropped and collected before the replacement is loaded,
                // so both are not held at once.
                GameView.fonts[0] = null;
                System.gc();
                GameView.loadFont(0, 0);
                GameView.fonts[0].cacheImages(1, 0, -1, -1);
                GameView.fonts[0].cacheImages(0, 0, -1, -1);
                GameView.fonts[0].cacheImages(2, 0, -1, -1);
                GameView.fonts[0].cacheImages(3, 0, -1, -1);
                GameView.fonts[0].cacheImages(4, 0, -1, -1);
                GameView.fonts[0].releaseBuffers();
                break;
            }
            case 11: {
                GameView.fonts[1] = null;
                System.gc();
                GameView.loadFont(1, 1);
                GameView.fonts[1].cacheImages(1, 0, -1, -1);
                GameView.fonts[1].cacheImages(0, 0, -1, -1);
                GameView.fonts[1].cacheImages(2, 0, -1, -1);
                GameView.fonts[1].cacheImages(3, 0, -1, -1);
                GameView.fonts[1].cacheImages(4, 0, -1, -1);
                GameView.fonts[1].releaseBuffers();
                break;
            }
            case 12: {
                GameView.fonts[2] = null;
                System.gc();
                GameView.loadFont(2, 2);
                GameView.fonts[2].cacheImages(1, 0, -1, -1);
                GameView.fonts[2].cacheImages(0, 0, -1, -1);
                GameView.fonts[2].cacheImages(2, 0, -1, -1);
                GameView.fonts[2].releaseBuffers();
                break;
            }
            case 13: {
                GameView.loadFont(3, 3);
                GameView.fonts[3].cacheImages(0, 0, -1, -1);
                GameView.fonts[3].cacheImages(1, 0, -1, -1);
                GameView.fonts[3].releaseBuffers();
                break;
            }
            case 14: {
                popupY = 0;
                spriteTable[9] = GameView.loadSprite(9, false, 8, 21);
                break;
            }
            case 16: {
                if (popupY < CAR_COUNT) {
                    // Cars with a sprite id of -1 have no slot to load and are skipped.
                    if (GameView.carSpriteIds[popupY] != -1) {
                        GameView.loadSpriteSlot(GameView.carSpriteIds[popupY], false);
                    }
                    --loadStep;
                    ++popupY;
                    break;
                }
                popupY = 0;
                break;
            }
            case 17: {
                if (popupY < LevelTables.rewardItemCount) {
                    GameView.loadSpriteSlot(29 + popupY, false);
                    ++popupY;
                    --loadStep;
                    break;
                }
                popupY = 0;
                break;
            }
            case 18: {
                GameView.loadSpriteSlot(32, true);
                break;
            }
            case 19: {
                GameView.loadSpriteSlot(33, true);
                break;
            }
            case 20: {
                GameView.loadSpriteSlot(34, true);
                GameView.loadSpriteSlot(49, true);
                break;
            }
            case 21: {
                if (popupY < CAR_COUNT) {
                    GameView.loadSpriteSlot(GameView.CAR_TABLE[popupY][2], false);
                    ++popupY;
                    --loadStep;
                    break;
                }
                byte selectedCar;
                GameView.ensureSpriteLoaded(selectedCar = GameView.raceSetup[0], GameView.carUpgradeTiers[selectedCar][0]);
                popupY = 0;
                break;
            }
            case 22: {
                GameView.loadSpriteSlot(45, true);
                break;
            }
            case 23: {
                GameView.loadSpriteSlot(46, false);
                GameView.loadSpriteSlot(47, true);
                break;
            }
            case 24: {
                GameView.loadSpriteSlot(48, false);
                break;
            }
            case 25: {
                GameView.loadSpriteSlot(50, true);
                Strings.close();
                break;
            }
            case 31: {
                Strings.open("/1");
                GameView.loadTuningData(5);
                byte largest = 0;
                for (int i = 0; i < 9; ++i) {
                    if (largest < GameView.upgradeTierCounts[i])
                        largest = GameView.upgradeTierCounts[i];
                }
                // The sort buffers are sized to the longest of the largest group, the car list,
                // the level list and 9. This lets the same levelPickFlags and optionLabelWidths sort any of
                // those lists. Example: group sizes up to 12, 8 cars and 5 levels give 12.
                int size = Math.max(largest, CAR_COUNT);
                size = Math.max(size, LEVEL_COUNT);
                size = Math.max(size, 9);
                GameView.levelPickFlags = new byte[size];
                GameView.listItemCount = 0;
                GameView.optionLabelWidths = new int[size];
                Strings.close();
                break;
            }
            case 32: {
                GameView.eventOutlines = new byte[LEVEL_COUNT][][];
                GameView.eventParams = new int[LEVEL_COUNT][][];
                Strings.open("/2");
                for (int level = 0; level < LEVEL_COUNT; ++level) {
                    // Fields are read in stream order, not index order, so the sequence of reads
                    // must match the data layout. The 32-byte block follows them.
                    Strings.seek(GameView.LEVEL_TABLE[level][0]);
                    int count = Strings.readByte();
                    GameView.eventOutlines[level] = new byte[count][32];
                    GameView.eventParams[level] = new int[count][10];
                    for (int entry = 0; entry < count; ++entry) {
                        GameView.eventParams[level][entry][0] = Strings.readByte();
                        GameView.eventParams[level][entry][6] = Strings.readShort();
                        GameView.eventParams[level][entry][7] = Strings.readShort();
                        GameView.eventParams[level][entry][8] = Strings.readShort();
                        GameView.eventParams[level][entry][1] = Strings.readByte();
                        GameView.eventParams[level][entry][9] = Strings.readByte();
                        GameView.eventParams[level][entry][2] = Strings.readByte();
                        GameView.eventParams[level][entry][3] = Strings.readShort();
                        GameView.eventParams[level][entry][4] = Strings.readByte();
                        GameView.eventParams[level][entry][5] = Strings.readByte();
                        Strings.readBytes(GameView.eventOutlines[level][entry], 0, 32);
                        // Variable-length data is skipped: a count byte followed by 5 bytes per
                        // item, then a short point count followed by 2 bytes per point.
                        Strings.skip(5 * Strings.readByte());
                        int pointCount = Strings.readShort();
                        Strings.skip(pointCount * 2);
                        // Only entry types 2 and 3 have their three coordinates scaled by 1000.
                        // Example: 15 becomes 15000.
                        if (GameView.eventParams[level][entry][0] == 3 || GameView.eventParams[level][entry][0] == 2) {
                            GameView.eventParams[level][entry][6] *= 1000;
                            GameView.eventParams[level][entry][7] *= 1000;
                            GameView.eventParams[level][entry][8] *= 1000;
                        }
                    }
                }
                Strings.close();
                break;
            }
            case 33: {
                Strings.open("/6");
                Strings.loadSound(0);
                Strings.loadSound(1);
                Strings.loadSound(7);
                Strings.loadSound(8);
                Strings.close();
                break;
            }
            case 34: {
                // Mode 1 is chosen only when delayedState is 35; every other state uses mode 0.
                Strings.prepareSound(GameView.delayedState == 35 ? 1 : 0, 0);
                GameView.applyVolume();
                break;
            }
            case 35: {
                moneyLevel = GameView.levelForScore(playerMoney);
                break;
            }
            case 37: {
                GameView.updateLevel();
                break;
            }
            case 39: {
                return true;
            }
            default:
                break;
        }
        ++loadStep;
        return false;
    }

    /**
     * Frees the level data and sprites, keeping only the sprite named by the level table for the
     * selected slot.
     */
    private static void unloadMenuResources() throws Exception {
        offscreenImage = null;
        offscreenGraphics = null;
        // A negative raceSetup[4] falls back to slot 1. advanceRaceLoadStep step 16 uses the same
        // rule, so the sprite kept here is the one finished there.
        byte rewardItem = GameView.raceSetup[4] < 0 ? 1 : GameView.raceSetup[4];
        int keptSprite = LevelTables.rewardItems[rewardItem][1];
        for (int index = 0; index < 51; ++index) {
            if (index == keptSprite)
                continue;
            GameView.clearSprite(index);
        }
        Strings.deallocateChannel(0);
        Strings.closeChannel(0);
        // These entries match the tracks 0, 1, 7 and 8 loaded in advanceMenuLoadStep step 33.
        Strings.unloadSound(0);
        Strings.unloadSound(1);
        Strings.unloadSound(7);
        Strings.unloadSound(8);
        GameView.upgradeStatPercents = null;
        GameView.upgradeNameIds = null;
        GameView.upgradeIconIds = null;
        GameView.upgradeTierCounts = null;
        GameView.upgradeTierNameIds = null;
        GameView.upgradeTierExtraBytes = null;
        GameView.upgradeTierValues = null;
        GameView.previewStatBonuses = null;
        GameView.carAllowedTierMasks = null;
        GameView.previewUpgradeTiers = null;
        GameView.levelPickFlags = null;
        GameView.eventOutlines = null;
        GameView.eventParams = null;
        GameView.carRecordFirstBytes = null;
        GameView.releaseFontImages();
        Strings.releaseTexts();
        // sprites may already be null when nothing from the menu steps was loaded.
        if (GameView.levelSprites != null) {
            for (int index = 0; index < GameView.levelSprites.length; ++index) {
                GameView.levelSprites[index].releaseBuffers();
                GameView.levelSprites[index] = null;
            }
            GameView.levelSprites = null;
        }
        GameView.creditsLine = null;
        GameView.spinnerSprite = null;
    }

    /**
     * This second staged loader follows the same one-step-per-call rule and returns true at step
     * 28.
     */
    private static boolean advanceRaceLoadStep() throws Exception {
        System.gc();
        switch (loadStep) {
            case 1: {
                GameView.saveRecord();
                // spriteSlotsToLoad has one flag per sprite slot 0..50. Steps 11 to 13 set the flags, step
                // 14 loads the marked slots, and step 27 drops the array.
                GameView.spriteSlotsToLoad = new boolean[51];
                Strings.open("/3");
                Strings.loadTextGroup(1, languageIndex);
                GameView.resultRows = new int[10][3];
                break;
            }
            case 2: {
                Strings.open("/6");
                Strings.loadSound(2 + GameView.raceSetup[5]);
                Strings.loadSound(5);
                Strings.loadSound(6);
                Strings.loadSound(7);
                Strings.loadSound(8);
                Strings.prepareSound(2 + GameView.raceSetup[5], 0);
                // The per-racer arrays hold 10 entries and the per-checkpoint arrays hold 11.
                GameView.layerSegments = new int[10];
                GameView.layerRoadX = new int[11];
                GameView.layerRoadDepth = new int[11];
                GameView.layerRoadY = new int[11];
                GameView.layerStepX = new int[10];
                GameView.layerStepDepth = new int[10];
                GameView.layerStepY = new int[10];
                GameView.layerScales = new int[11];
                GameView.layerClipBottoms = new int[10];
                GameView.layerClipLefts = new int[11];
                GameView.layerClipWidths = new int[11];
                GameView.layerDrawCounts = new short[10];
                GameView.layerDrawLists = new Vehicle[10][10];
                GameView.layerBaseCounts = new short[10];
                GameView.layerBaseLists = new Vehicle[10][10];
                GameView.roadScreenX = new int[11];
                GameView.roadScreenY = new int[11];
                GameView.roadScreenWidths = new int[11];
                GameView.speedBannerImage = Image.createImage(120, 100);
                break;
            }
            case 3: {
                if (GameView.randomRace) {
                    GameView.loadLevel(GameView.LEVEL_TABLE[GameView.randomRaceLevel][0], 0);
                    break;
                }
                GameView.loadLevel(GameView.LEVEL_TABLE[GameView.raceSetup[1]][0], GameView.raceSetup[2]);
                break;
            }
            case 5: {
                Strings.open("/4");
                GameView.farBackdropImage = Strings.loadImage(GameView.levelImageParams[0]);
                GameView.nearBackdropImage = Strings.loadImage(GameView.levelImageParams[1]);
                GameView.gradientMapPixels = new int[1024];
                GameView.gradientSourceImages = new Image[2];
                GameView.roadStripImages = new Image[2][125];
                GameView.popupY = 0;
                break;
            }
            case 6: {
                GameView.gradientSourceImages[GameView.popupY] = Strings.loadImage(GameView.levelImageParams[2 + GameView.popupY]);
                GameView.popupY++;
                if (GameView.popupY < 2) {
                    GameView.loadStep--;
                    break;
                }
                GameView.popupY = 0;
                break;
            }
            case 7: {
                // popupY is left at 2 after this step. Step 13 resets it before the next use.
                GameView.buildRoadStrips(GameView.popupY++);
                if (GameView.popupY < 2) {
                    GameView.loadStep--;
                }
                break;
            }
            case 8: {
                GameView.roadStripLaneWidths = new short[125];
                for (int i = 0; i < 125; ++i) {
                    if (GameView.roadStripImages[0][i] == null) continue;
                    // Column count is the frame width divided by laneCount, so laneCount must be
                    // nonzero. Example: width 96 with laneCount 16 gives 6. Null frames keep a
                    // count of 0.
                    GameView.roadStripLaneWidths[i] = (short)(GameView.roadStripImages[0][i].getWidth() / GameView.laneCount);
                }
                GameView.levelImageParams = null;
                GameView.gradientMapPixels = null;
                System.gc();
                break;
            }
            case 9: {
                GameView.speedometerImage = Strings.loadImage(36);
                Strings.close();
                break;
            }
            case 10: {
                GameView.prepareBonusSprites(false);
                break;
            }
            case 11: {
                GameView.markSpriteNeeded(6);
                GameView.markSpriteNeeded(8);
                GameView.markSpriteNeeded(7);
                GameView.markSpriteNeeded(10);
                break;
            }
            case 12: {
                // Any exception here is swallowed, and the marks after the failing call in this
                // block are skipped.
                try {
                    GameView.markSpriteNeeded(26);
                    GameView.markSpriteNeeded(47);
                    GameView.markSpriteNeeded(28);
                    GameView.markSpriteNeeded(27);
                }
                catch (Exception exception) {
                }
                break;
            }
            case 13: {
                GameView.playerCar = new Vehicle(0);
                GameView.playerSpriteIndex = GameView.loadVehicle(GameView.CAR_TABLE[GameView.raceSetup[0]][0], GameView.playerCar);
                GameView.markSpriteNeeded(GameView.playerSpriteIndex);
                if (!GameView.playerCar.solid) {
                    GameView.markSpriteNeeded(9);
                }
                GameView.trafficCars = new Vehicle[2];
                for (int i = 0; i < 2; ++i) {
                    GameView.trafficCars[i] = new Vehicle(4);
                }
                // Modes 2 and 3 create no pacer, ghost, rival or escort vehicle.
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    GameView.markSpriteNeeded(5);
                    GameView.bonusTruck = new Vehicle(2);
                    GameView.bonusTruck.params = new short[12];
                    GameView.bonusTruck.params[6] = 120;
                    GameView.bonusTruck.params[9] = 200;
                }
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    int index = 0;
                    GameView.opponentCar = new Vehicle(1);
                    GameView.opponentCar.copyFrom(GameView.playerCar);
                    // The ghost copies the player and then halves params[9]. Example: 200 becomes
                    // 100 through integer division.
                    GameView.opponentCar.params[9] /= 2;
                }
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    GameView.blockerCar = new Vehicle(3);
                    GameView.loadVehicle(10, GameView.blockerCar);
                    GameView.blockerCar.params[9] /= 2;
                    GameView.markSpriteNeeded(11);
                }
                GameView.bossCar = new Vehicle(5);
                GameView.markSpriteNeeded(4);
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    GameView.chaserCar = new Vehicle(6);
                    GameView.chaserCar.params = new short[12];
                    GameView.chaserCar.params[6] = 200;
                    GameView.chaserCar.params[9] = 200;
                    GameView.markSpriteNeeded(23);
                }
                System.gc();
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    GameView.markSpriteNeeded(23);
                }
                GameView.markSpriteNeeded(3);
                GameView.popupY = 0;
                Strings.open("/5");
                break;
            }
            case 14: {
                // Finds the next marked slot and loads one slot per call. The stream is closed
                // once no marked slot remains.
                while (GameView.popupY < 51 && GameView.spriteSlotsToLoad[GameView.popupY] != true) {
                    ++GameView.popupY;
                }
                if (GameView.popupY < 51) {
                    GameView.loadSpriteSlot(GameView.popupY, false);
                    ++GameView.popupY;
                    --GameView.loadStep;
                    break;
                }
                GameView.popupY = 0;
                Strings.close();
                break;
            }
            case 15: {
                for (int i = 0; i < GameView.spriteTable[7].palettes[0].length; ++i) {
                    // Every pixel with nonzero alpha becomes black at alpha 0x66 (about 40%).
                    // Fully transparent pixels stay transparent.
                    if ((GameView.spriteTable[7].palettes[0][i] & 0xFF000000) == 0) continue;
                    GameView.spriteTable[7].palettes[0][i] = 0x66000000;
                }
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    GameView.spriteTable[11].cacheImages(0, 0, -1, -1);
                    GameView.spriteTable[11].releaseBuffers();
                }
                GameView.spriteTable[6].cacheImages(0, 0, -1, -1);
                GameView.spriteTable[6].releaseBuffers();
                GameView.spriteTable[8].cacheImages(0, 0, -1, -1);
                GameView.spriteTable[8].releaseBuffers();
                GameView.spriteTable[7].cacheImages(0, 0, -1, -1);
                GameView.spriteTable[7].releaseBuffers();
                break;
            }
            case 16: {
                GameView.spriteTable[4].cacheImages(0, 0, -1, -1);
                GameView.spriteTable[4].releaseBuffers();
                GameView.spriteTable[26].cacheImages(0, 0, -1, -1);
                GameView.spriteTable[26].releaseBuffers();
                GameView.spriteTable[47].cacheImages(0, 0, -1, -1);
                GameView.spriteTable[47].releaseBuffers();
                GameView.spriteTable[28].cacheImages(0, 0, -1, -1);
                GameView.spriteTable[28].releaseBuffers();
                GameView.spriteTable[27].cacheImages(0, 0, -1, -1);
                GameView.spriteTable[27].releaseBuffers();
                byte rewardItem = GameView.raceSetup[4] < 0 ? 1 : GameView.raceSetup[4];
                int spriteIndex = LevelTables.rewardItems[rewardItem][1];
                GameView.spriteTable[spriteIndex].cacheImages(0, 0, -1, -1);
                GameView.spriteTable[spriteIndex].releaseBuffers();
                break;
            }
            case 17: {
                GameView.spriteTable[10].setImage(GameView.speedometerImage);
                GameView.speedometerImage = null;
                System.gc();
                // Layer 3 is replaced by sprite slot 3, which is given the shared frame index and
                // offset tables.
                GameView.fonts[3] = GameView.spriteTable[3];
                GameView.fonts[3].charMap = GameView.fontCharMap;
                GameView.fonts[3].fontMetrics = GameView.fontMetricSets[3];
                GameView.fonts[3].cacheImages(0, 0, -1, -1);
                GameView.fonts[3].cacheImages(1, 0, -1, -1);
                GameView.hudSprite = GameView.spriteTable[26];
                GameView.headerSprite = GameView.spriteTable[27];
                Vehicle.playerSprite = GameView.spriteTable[GameView.playerSpriteIndex];
                Vehicle.blockerSprite = GameView.spriteTable[11];
                Vehicle.shadowSprite = GameView.spriteTable[6];
                Vehicle.flameSprite = GameView.spriteTable[8];
                Vehicle.smokeSprite = GameView.spriteTable[7];
                Vehicle.bossSprite = GameView.spriteTable[4];
                break;
            }
            case 18: {
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    int paintCount = GameView.playerCar.paintCount;
                    // A colour equal to the selected car's slot 0 colour is moved on by one,
                    // wrapping at paintCount. With an paintCount of 1 the wrap lands back on the
                    // same colour.
                    int color = Strings.random(0, paintCount);
                    if (color == GameView.carUpgradeTiers[GameView.raceSetup[0]][0]) {
                        color = (color + 1) % paintCount;
                    }
                    GameView.spriteTable[GameView.playerSpriteIndex].currentPalette = color;
                    SpriteSheet sprite = GameView.spriteTable[GameView.playerSpriteIndex];
                    int group = sprite.getRecordFrame(2, 0);
                    GameView.composeFrameBitmap(0, GameView.playerSpriteIndex, group);
                    sprite = GameView.spriteTable[GameView.playerSpriteIndex];
                    group = sprite.getRecordFrame(1, 0);
                    if (GameView.playerCar.solid) {
                        GameView.composeFrameBitmap(1, GameView.playerSpriteIndex, group);
                    } else {
                        // Render both frames and merge them into one bitmap.
                        GameView.composeFrameBitmap(1, 9, GameView.spriteTable[9].getRecordFrame(GameView.playerCar.params[10], 0));
                        int[] firstPixels = GameView.bitmapPixels[1];
                        byte firstWidth = GameView.bitmapBounds[1][0];
                        byte firstHeight = GameView.bitmapBounds[1][1];
                        byte firstX = GameView.bitmapBounds[1][2];
                        byte firstY = GameView.bitmapBounds[1][3];
                        // Each render's result is held in locals, and its slot is cleared before
                        // the next render. That way only one rendered bitmap at a time is
                        // referenced from bitmapPixels.
                        GameView.bitmapPixels[1] = null;
                        GameView.bitmapBounds[1] = null;
                        System.gc();
                        GameView.composeFrameBitmap(1, GameView.playerSpriteIndex, group);
                        int[] secondPixels = GameView.bitmapPixels[1];
                        byte secondWidth = GameView.bitmapBounds[1][0];
                        byte secondHeight = GameView.bitmapBounds[1][1];
                        byte secondX = GameView.bitmapBounds[1][2];
                        byte secondY = GameView.bitmapBounds[1][3];
                        GameView.bitmapPixels[1] = null;
                        GameView.bitmapBounds[1] = null;
                        System.gc();
                        int firstLeft = firstX + secondX;
                        int firstTop = firstY + secondY;
                        int left = Math.min(secondX, firstLeft);
                        int top = Math.min(secondY, firstTop);
                        int width = Math.max(secondX + secondWidth, firstLeft + firstWidth) - left;
                        int height = Math.max(secondY + secondHeight, firstTop + firstHeight) - top;
                        int[] merged = new int[width * height];
                        // The first render is copied whole, row by row, transparent pixels
                        // included. The second render is written only where its alpha is nonzero,
                        // so the player frame always lands on top.
                        for (int row = 0; row < firstHeight; ++row) {
                            System.arraycopy(firstPixels, row * firstWidth, merged, (firstTop - top + row) * width + (firstLeft - left), firstWidth);
                        }
                        for (int row = 0; row < secondHeight; ++row) {
                            for (int col = 0; col < secondWidth; ++col) {
                                if ((secondPixels[row * secondWidth + col] & 0xFF000000) == 0) continue;
                                merged[(secondY - top + row) * width + (secondX - left + col)] = secondPixels[row * secondWidth + col];
                            }
                        }
                        GameView.bitmapPixels[1] = merged;
                        // Width, height, left and top are stored as bytes. A merged box wider or
                        // taller than 127 pixels, or an offset outside -128..127, would wrap when
                        // read back.
                        GameView.bitmapBounds[1] = new byte[4];
                        GameView.bitmapBounds[1][0] = (byte)width;
                        GameView.bitmapBounds[1][1] = (byte)height;
                        GameView.bitmapBounds[1][2] = (byte)left;
                        GameView.bitmapBounds[1][3] = (byte)top;
                    }
                }
                // An active player vehicle skips step 19 with this extra increment, so loadStep
                // advances by two. Otherwise popupY is reset for step 19's two passes.
                if (GameView.playerCar.solid) {
                    ++GameView.loadStep;
                    break;
                }
                GameView.popupY = 0;
                break;
            }
            case 19: {
                SpriteSheet sprite = GameView.spriteTable[9];
                byte color = GameView.carUpgradeTiers[GameView.raceSetup[0]][1];
                // Pass 0 uses the group id in params[10] and pass 1 uses params[11], both with the
                // colour from slot 1 of the selected car.
                short groupId = GameView.playerCar.params[GameView.popupY == 0 ? 10 : 11];
                for (int recordIndex = 0; recordIndex < sprite.getRecordCount(groupId); ++recordIndex) {
                    int group = sprite.getRecordFrame(groupId, recordIndex);
                    for (int partIndex = 0; partIndex < sprite.getPartCount(group); ++partIndex) {
                        int frame = sprite.getPartFrame(group, partIndex);
                        sprite.cacheImages(color, frame, frame, -1);
                    }
                }
                ++GameView.popupY;
                if (GameView.popupY < 2) {
                    GameView.loadStep--;
                    break;
                }
                // The sprite is released and handed to Vehicle only after both passes have set
                // their frames.
                sprite.releaseBuffers();
                sprite.currentPalette = color;
                Vehicle.labelSprite = sprite;
                GameView.clearSprite(9);
                break;
            }
            case 20: {
                GameView.composeFrameBitmap(6, 10, 0);
                SpriteSheet sprite = GameView.spriteTable[GameView.playerSpriteIndex];
                byte color = GameView.carUpgradeTiers[GameView.raceSetup[0]][0];
                sprite.currentPalette = color;
                sprite.cacheImages(color, 0, -1, -1);
                sprite.releaseBuffers();
                break;
            }
            case 22: {
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    GameView.composeFrameBitmap(3, 5, 2);
                    GameView.composeFrameBitmap(2, 5, 1);
                    GameView.clearSprite(5);
                }
                System.gc();
                break;
            }
            case 23: {
                GameView.composeFrameBitmap(5, 7, 1);
                GameView.prepareBonusSprites(true);
                break;
            }
            case 24: {
                if (GameView.gameMode != 2 && GameView.gameMode != 3) {
                    SpriteSheet sprite = GameView.spriteTable[23];
                    sprite.cacheImages(0, 0, -1, -1);
                    sprite.releaseBuffers();
                    GameView.composeFrameBitmap(4, 23, 0);
                    for (int frameIndex = 0; frameIndex < sprite.frameCount; ++frameIndex) {
                        // Slots 3 and 4 of the current state are kept; the others are cleared
                        // after the frame has been rendered.
                        if (frameIndex >= 3 && frameIndex <= 4) continue;
                        sprite.cachedImages[sprite.currentPalette][frameIndex] = null;
                    }
                }
                break;
            }
            case 25: {
                GameView.composeFrameBitmap(7, 26, 19);
                GameView.composeFrameBitmap(8, 26, 18);
                GameView.composeFrameBitmap(9, 26, 17);
                GameView.applyStatsToVehicle(GameView.playerCar, GameView.installedStatBonuses);
                break;
            }
            case 26: {
                GameView.noticeImage = Image.createImage(191, 26);
                GameView.noticeGraphics = GameView.noticeImage.getGraphics();
                GameView.floatTextValues = new int[1];
                GameView.floatTextTimers = new int[1];
                GameView.floatTextFlags = new boolean[1];
                GameView.resetLevel();
                break;
            }
            case 27: {
                // spriteSlotsToLoad is no longer needed after step 14 and is released here.
                GameView.spriteSlotsToLoad = null;
                break;
            }
            case 28: {
                return true;
            }
            default:
                break;
        }
        ++GameView.loadStep;
        return false;
    }

/**
 * Each screen method runs once per frame. It redraws its static part only when stateChangedThisFrame or
 * menuNeedsRedraw[menuDepth] is set, then draws the animated parts every frame. A negative keyFrameStates entry
 * is treated as a press.
 */
    private static void drawItemDetailScreen() throws Exception {
        if (stateChangedThisFrame || menuNeedsRedraw[menuDepth]) {
            if (stateChangedThisFrame) {
                // A negative saved item means none has been chosen yet, so the cursor starts on
                // item 0.
                if (raceSetup[4] < 0) {
                    menuCursors[menuDepth] = 0;
                } else {
                    menuCursors[menuDepth] = raceSetup[4];
                }
            }

            swapGraphicsIn();
            spriteTable[32].getFrameRight(0);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 120, 240, 210);
            spriteTable[32].drawFrame(currentGraphics, 0, 120, 110, 0);
            int spriteIndex = LevelTables.rewardItems[menuCursors[menuDepth]][1];
            int x = 120 - (spriteTable[spriteIndex].getFrameRight(0) >> 1);
            spriteTable[spriteIndex].currentPalette = 0;
            // Locked items (status 0) are drawn with palette 1. They show the unlock requirement
            // instead of their description.
            if (itemStatus[menuCursors[menuDepth]] == 0) {
                spriteTable[spriteIndex].currentPalette = 1;
            }

            // The clip is limited to height 280 while the item sprite is drawn, then set back to
            // the full 240x320 screen.
            setClip(0, 0, 240, 280);
            spriteTable[spriteIndex].drawFrame(currentGraphics, 0, x, 270, 0);
            setClip(0, 0, 240, 320);
            String confirmText = itemStatus[menuCursors[menuDepth]] == 0 ? null : Strings.getText(1);
            drawInfoPanel(currentGraphics, Strings.getText(179), 12, -1, 110, Strings.getText(2), confirmText, true, true);
            fonts[2].currentPalette = 1;
            drawTextById(LevelTables.rewardItems[menuCursors[menuDepth]][0], 2, 120, 112, 17);
            fonts[2].currentPalette = 2;
            if (itemStatus[menuCursors[menuDepth]] == 0) {
                String wrapped = wrapText(new StringBuffer().append(Strings.getText(266)).append(LevelTables.rewardItems[menuCursors[menuDepth]][3]).toString(),
                    2, 240);
                drawMultilineText(wrapped, 2, 120, 70, 3);
            } else {
                int descriptionId = LevelTables.rewardItems[menuCursors[menuDepth]][2];
                String description = Strings.getParagraph(descriptionId);
                String wrapped = wrapText(description, 2, 240);
                drawMultilineText(wrapped, 2, 120, 70, 3);
            }

            // Clearing the flag means the static part is drawn only once, until the cursor moves
            // again.
            menuNeedsRedraw[menuDepth] = false;
            restoreGraphics();
        }

        drawBackground();
        drawSelector(false, 42, 112, true);
        drawSelector(true, 198, 112, true);
        if (handleMenuInput(menuDepth, LevelTables.rewardItems.length, 13, 14, true)) {
            int item = menuCursors[menuDepth];
            if (itemStatus[item] != 0) {
                // The choice is saved as a byte and the item is marked 2. Only items with a
                // nonzero status can be chosen.
                raceSetup[4] = (byte) item;
                itemStatus[item] = 2;
                saveRecord();
                goBackMenu();
            }
        }

        if (keyFrameStates[19] < 0) {
            goBackMenu();
        }

    }

    private static void drawCarScreen() throws Exception {
        int carCount = CAR_TABLE.length;
        int car = menuCursors[menuDepth];
        // carPanelRedrawPending is set after a purchase so the next frame redraws the panel with the new
        // ownership.
        if (stateChangedThisFrame || menuNeedsRedraw[menuDepth] || carPanelRedrawPending) {
            if (carPanelRedrawPending) {
                carPanelRedrawPending = false;
            }

            if (stateChangedThisFrame) {
                // On entry, the screen starts on the active car and that car's saved color.
                menuCursors[menuDepth] = raceSetup[0];
                menuCursors[menuDepth + 1] = carUpgradeTiers[menuCursors[menuDepth]][0];
                menuSlideOffset = 0;
                car = menuCursors[menuDepth];
            }

            // A car that is not owned is drawn with palette index one past its last color option.
            // An owned car uses its chosen color.
            int colorIndex = carPaintColors[car].length;
            if (carUnlocked[menuCursors[menuDepth]] != 0) {
                colorIndex = menuCursors[menuDepth + 1];
            }

            ensureSpriteLoaded(car, colorIndex);
            swapGraphicsIn();
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 120, 240, 160);
            spriteTable[32].drawFrame(currentGraphics, 0, 120, 120, 0);
            currentGraphics.setColor(7893088);
            String confirmText = carUnlocked[car] == 0 ? null : Strings.getText(1);
            drawInfoPanel(currentGraphics, Strings.getText(176), 6, -1, 120, Strings.getText(2), confirmText, true, true);
            short[] stats = carBaseStats[menuCursors[menuDepth]];
            fonts[1].currentPalette = 1;
            if (carUnlocked[car] == 0) {
                drawMultilineText(Strings.getParagraph(7), 1, 150, 50, 17);
                String wrapped = wrapText(Strings.getParagraph(8), 1, 110);
                drawMultilineText(wrapped, 1, 150, 80, 17);
                // the track whose win unlocks this car
                int requirement = LEVEL_TABLE[0][1];

                // Entries hold the car index minus one, and the first match wins. If no entry
                // matches, as for car 0, the requirement shown is track 0's.
                for (int i = 0; i < DUEL_REQUIRED_CARS.length; ++i) {
                    if (DUEL_REQUIRED_CARS[i] + 1 == car) {
                        requirement = LEVEL_TABLE[i][1];
                        break;
                    }
                }

                fonts[1].currentPalette = 3;
                drawTextById(requirement, 1, 150, 65, 17);
            } else {
                int y = 44;

                for (int i = 0; i < 4; ++i) {
                    drawTextEx(new StringBuffer().append(Strings.getText(HudTables.statLabels[i])).append(":").toString(), 1, 150,
                        y, 24, false);
                    short value = stats[i];
                    StringBuffer line;
                    if (i == 0) {
                        int unitId = 18;
                        if (!metricUnits) {
                            // non-metric units: convert the stored speed
                            unitId = 19;
                            // The stored speed is scaled by 153/250 in int arithmetic before the
                            // short cast, and the result is truncated. For example, 200 is shown
                            // as 122.
                            value = (short) (value * 153 / 250);
                        }

                        line = new StringBuffer().append(value).append(" ").append(Strings.getText(unitId));
                    } else if (i == 2) {
                        // Stat 2 is stored in tenths, so 57 is shown as "5.7".
                        String decimal = new StringBuffer().append(value / 10).append(".").append(value %
                            10).toString();
                        line = new StringBuffer().append(decimal).append(" ").append(Strings.getText(i + 19));
                    } else {
                        line = new StringBuffer().append(value).append(" ").append(Strings.getText(i + 19));
                    }

                    drawTextEx(line.toString(), 1, 160, y, 20, false);
                    y += 15;
                }
            }

            spriteTable[48].drawFrame(currentGraphics, CAR_TABLE[menuCursors[menuDepth]][4], 38, 58, 0);
            // Subtraction binds tighter than the shift, so this is (240 - (10 * carCount - 3)) >>
            // 1, which centres a row of 7 px dots spaced 10 px apart. With 8 cars: 10 * 8 - 3 =
            // 77, and (240 - 77) >> 1 = 81.
            int dotX = 240 - (10 * carCount - 3) >> 1;

            for (int i = 0; i < carCount; ++i) {
                int color = 5211028;
                int x = dotX;
                int y = 121;
                int size = 7;
                // The active car is drawn yellow and the browsed car blue. Both use a 9 px square
                // moved up-left by 1 so it stays centred over the 7 px slot. Locked cars are drawn
                // darker.
                if (i == raceSetup[0]) {
                    color = 16776960;
                    x = dotX - 1;
                    y = 120;
                    size = 9;
                } else if (i == car) {
                    color = 5560319;
                    x = dotX - 1;
                    y = 120;
                    size = 9;
                } else if (carUnlocked[i] == 0) {
                    color = 6448486;
                }

                currentGraphics.setColor(color);
                currentGraphics.fillRect(x, y, size, size);
                dotX += 10;
            }

            menuNeedsRedraw[menuDepth] = false;
            restoreGraphics();
        }

        // This is cleared every frame, so only a color change made in this frame triggers the
        // sprite reload below.
        menuNeedsRedraw[menuDepth + 1] = false;
        drawBackground();
        drawSelector(false, 42, 122, !dialogOpen);
        drawSelector(true, 198, 122, !dialogOpen);
        int current = menuCursors[menuDepth];
        int carSprite = CAR_TABLE[current][2];
        int palette = carPaintColors[current].length;
        if (carUnlocked[current] != 0) {
            palette = menuCursors[menuDepth + 1];
        }

        spriteTable[carSprite].currentPalette = palette;
        spriteTable[carSprite].drawFrame(currentGraphics, 0, 120, 245, 0);
        fonts[2].currentPalette = 1;
        drawMultilineText(wrapText(Strings.getParagraph(CAR_TABLE[menuCursors[menuDepth]][3]), 2, 240), 2, 120, 145, 17);
        if (menuSlideOffset < 0) {
            menuSlideOffset += 4;
            if (menuSlideOffset > 0) {
                menuSlideOffset = 0;
            }
        } else if (menuSlideOffset > 0) {
            menuSlideOffset -= 4;
            if (menuSlideOffset < 0) {
                menuSlideOffset = 0;
            }
        }

        menuSlideOffset = 0;
        String text;
        if (menuSlideOffset == 0) {
            if (carUnlocked[menuCursors[menuDepth]] == 0) {
                fonts[2].currentPalette = 1;
                drawText(Strings.getText(236), 2, 120, 226, 17);
            } else if (carUnlocked[menuCursors[menuDepth]] == 1) {
                if (frameCount % 15 < 10) {
                    fonts[1].currentPalette = 1;
                    drawTextById(330, 1, 120, 226, 17);
                }

                fonts[2].currentPalette = 2;
                text = new StringBuffer().append(CAR_TABLE[menuCursors[menuDepth]][7]).append(" $").toString();
                drawText(text, 2, 120, 170, 17);
            } else {
                int y = 160;

                for (int i = 0; i < carPaintColors[menuCursors[menuDepth]].length; ++i) {
                    if (i == menuCursors[menuDepth + 1]) {
                        currentGraphics.setColor(5560319);
                        currentGraphics.fillRect(198, y - 2, 12, 12);
                    }

                    currentGraphics.setColor(carPaintColors[menuCursors[menuDepth]][i]);
                    currentGraphics.fillRect(200, y, 8, 8);
                    y += 12;
                }
            }
        }

        if (dialogOpen) {
            int buyCar = menuCursors[menuDepth];
            int font = 0;
            int price = CAR_TABLE[buyCar][7];
            text = Strings.getText(6);
            if (playerMoney < price) {
                font = 1;
                text = wrapText(Strings.getText(11), font, 180);
            }

            int choice = drawDialog(text, font, 80, 180, 80);
            if (choice == 1) {
                try {
                    carUnlocked[buyCar] = 2;
                    playerMoney -= price;
                    moneySpent += price;
                    saveRecord();
                    carPanelRedrawPending = true;
                } catch (Exception e) {
                }
            }

            if (playerMoney >= price) {
                fonts[1].currentPalette = 3;
                text = formatMoney(price);
                drawTextEx(text, 1, 120, 105, 17, false);
            }
            // Returning here keeps list, color and back input from reaching the car list while the
            // dialog is open.
            return;
        }

        // Ownership values: 0 is locked with no confirm, 1 is for sale and opens the buy dialog, 2
        // is owned, and confirming it makes it the active car with its color.
        if (handleMenuInput(menuDepth, CAR_TABLE.length, 13, 14, true) && carUnlocked[menuCursors[menuDepth]] != 0) {
            if (carUnlocked[menuCursors[menuDepth]] == 1) {
                dialogOpen = true;
                dialogChoice = 1;
            } else {
                System.out.println("car color");
                raceSetup[0] = (byte) menuCursors[menuDepth];
                carUpgradeTiers[menuCursors[menuDepth]][0] = (byte) menuCursors[menuDepth + 1];
                saveRecord();
                selectMenuItem(0);
            }
        } else if (menuSlideOffset == 0 && carUnlocked[menuCursors[menuDepth]] == 2 && handleMenuInput(menuDepth +
            1, carPaintColors[menuCursors[menuDepth]].length, 11, 12, true)) {
            carUpgradeTiers[menuCursors[menuDepth]][0] = (byte) menuCursors[menuDepth + 1];
            saveRecord();
        }

        // After a car change, the color cursor takes the new car's saved color.
        if (menuNeedsRedraw[menuDepth]) {
            menuSlideOffset = 116;
            menuCursors[menuDepth + 1] = carUpgradeTiers[menuCursors[menuDepth]][0];
        }

        // `car` was read before this frame's input, so the sprite released here belongs to the car
        // shown before the change. A new sprite is loaded here only for a color change.
        if (menuNeedsRedraw[menuDepth] || menuNeedsRedraw[menuDepth + 1]) {
            releaseSprite(car);
            if (menuNeedsRedraw[menuDepth + 1]) {
                ensureSpriteLoaded(car, menuCursors[menuDepth + 1]);
            }
        }

        if (keyFrameStates[19] < 0) {
            releaseSprite(car);
            goBackMenu();
        }
    }

    private static void drawLevelSelectScreen() throws Exception {
        if (stateChangedThisFrame || menuNeedsRedraw[menuDepth + 1]) {
            if (stateChangedThisFrame) {
                menuNeedsRedraw[menuDepth] = true;
                // Screen mode 26 starts on the saved track, and every other mode starts on track
                // 0.
                if (previousState == 26) {
                    menuCursors[menuDepth] = raceSetup[1];
                } else {
                    menuCursors[menuDepth] = 0;
                }
            }

            swapGraphicsIn();
            drawInfoPanel(currentGraphics, Strings.getText(175), 5, 11, 145, Strings.getText(2),
                eventProgress[menuCursors[menuDepth]][0] == 0 ? null : Strings.getText(1), true, true);
            spriteTable[33].drawFrame(currentGraphics, 7, 120, 40, 0);
            fonts[2].currentPalette = 1;
            drawTextById(LEVEL_TABLE[menuCursors[menuDepth]][1], 2, 120, 147, 17);
            spriteTable[34].drawFrame(currentGraphics, LEVEL_TABLE[menuCursors[menuDepth]][4], 55, 176, 0);
            fonts[1].currentPalette = 0;
            drawText(Strings.getText(207), 1, 90, 205, 24);
            fonts[1].currentPalette = 2;
            drawTextById(LEVEL_TABLE[menuCursors[menuDepth]][3], 1, 90, 221, 24);
            levelSprites[menuCursors[menuDepth]].currentPalette = eventProgress[menuCursors[menuDepth]][0] == 0 ? 1 : 0;
            levelSprites[menuCursors[menuDepth]].drawFrameSprite(currentGraphics, 0, 102, 175, 0);
            if (eventProgress[menuCursors[menuDepth]][0] == 0) {
                currentGraphics.setColor(0);
                currentGraphics.fillRect(209, 224, spriteTable[33].getFrameRight(20) + 6, spriteTable[33].getFrameBottom(20) + 2);
                spriteTable[33].drawFrame(currentGraphics, 20, 212, 225, 0);
                fonts[0].currentPalette = 0;
                fonts[1].currentPalette = 0;
                String requirement = new StringBuffer().append(Strings.getText(266)).append(levelForScore(CITY_RESPECT_LEVELS[menuCursors[menuDepth]][0])).toString();
                drawTextEx(requirement, 1, 120, 245, 17, false);
            }

            restoreGraphics();
            menuNeedsRedraw[menuDepth + 1] = false;
        }

        // Moving to another track restarts its map animation.
        if (menuNeedsRedraw[menuDepth]) {
            trackMapAnimFrame = 0;
        }

        menuNeedsRedraw[menuDepth] = false;
        drawBackground();
        drawSelector(false, 42, 147, true);
        drawSelector(true, 198, 147, true);

        // markers of the other tracks on the map
        for (int track = 0; track < LEVEL_COUNT; ++track) {
            if (track != menuCursors[menuDepth]) {
                int x = 120 + spriteTable[33].getPartX(7, track);
                int y = 40 + spriteTable[33].getPartY(7, track);
                int hasNew = 0;

                // A track marker animates if any of its slots is 1. It is drawn still if slot 0 is
                // unlocked, and not drawn at all when the track is locked.
                for (int i = 0; i < eventProgress[track].length; ++i) {
                    if (eventProgress[track][i] == 1) {
                        hasNew = 1;
                        break;
                    }
                }

                if (hasNew != 0) {
                    int markerFrameCount = spriteTable[33].getRecordCount(1);
                    spriteTable[33].drawRecord(currentGraphics, 1, animationTick % markerFrameCount, x, y, 0);
                } else if (eventProgress[track][0] != 0) {
                    spriteTable[33].drawFrame(currentGraphics, 33, x, y, 0);
                }
            }
        }

        int trackAnim = 0 + menuCursors[menuDepth];
        int mapFrameCount = spriteTable[45].getRecordCount(trackAnim);
        spriteTable[45].currentPalette = eventProgress[menuCursors[menuDepth]][0] == 0 ? 1 : 0;
        spriteTable[45].drawRecord(currentGraphics, trackAnim, trackMapAnimFrame, 120, 40, 0);
        // The track animation plays once and then holds its last frame.
        if (trackMapAnimFrame < mapFrameCount - 1) {
            ++trackMapAnimFrame;
        }

        // Input is ignored until the animation reaches frame 2, so a key held from the previous
        // screen cannot act straight away.
        if (trackMapAnimFrame >= 2) {
            if (handleMenuInput(menuDepth, LEVEL_TABLE.length, 13, 14, true) && eventProgress[menuCursors[menuDepth]][0] != 0) {
                raceSetup[1] = (byte) menuCursors[menuDepth];
                selectMenuItem(0);
            }

            // Any left or right key marks the info panel for a full redraw on the next frame.
            if (keyFrameStates[13] < 0 || keyFrameStates[5] < 0 || keyFrameStates[14] < 0 || keyFrameStates[7] < 0) {
                menuNeedsRedraw[menuDepth + 1] = true;
                System.gc();
            }
        }

        if (keyFrameStates[19] < 0) {
            goBackMenu();
        }

    }

    private static void runMainMenu() throws Exception {
        // cheat key sequence: a wrong key restarts it, the full sequence toggles cheat mode
        if (keyFrameStates[CHEAT_KEY_SEQUENCE[cheatKeyIndex]] < 0) {
            ++cheatKeyIndex;
        } else if (anyKeyReleased()) {
            cheatKeyIndex = 0;
        }

        if (cheatKeyIndex == CHEAT_KEY_SEQUENCE.length) {
            cheatKeyIndex = 0;
            cheatModeEnabled = !cheatModeEnabled;
        }

        // With cheat mode on, key 4 sets the money, recomputes the rank from it and fills the
        // defaults.
        if (cheatModeEnabled && keyFrameStates[4] < 0) {
            playerMoney = 99999999;
            moneyLevel = findLevelIndex(playerMoney);
            redrawAll = true;
            unlockEverything();
        }

        int[] items = MENU_BASE;
        // Menu type -1 and any unknown value keep the plain list. The other lists insert one extra
        // entry at position 2.
        switch (InGamePromotion.getMenuType()) {
        case -1:
            items = MENU_BASE;
            break;
        case 0:
            System.out.println("MENU_MORE_GAMES");
            items = MENU_WITH_ENTRY_171;
            break;
        case 1:
            System.out.println("MENU_FREE_CHAT");
            items = MENU_WITH_ENTRY_172;
            break;
        case 2:
            items = MENU_WITH_ENTRY_170;
            break;
        default:
            break;
        }

        if (stateChangedThisFrame) {
            randomRace = false;
            mainMenuScroll = 0;
            // At most 9 rows are shown, and the scroll code below moves this window.
            mainMenuVisibleRows = items.length > 9 ? 9 : items.length;
            openMenu(InGamePromotion.isPromoActive() ? 25 : InGamePromotion.isPromoActive() ? 24 : 0);
            // Rows are 20 px apart starting at y 109. For example, cursor row 2 with offset 0 is
            // at y 149.
            setSelectorPosition(80, 109 + (menuCursors[0] - mainMenuScroll) * 20);
            subState = 0;
            swapGraphicsIn();
            setClip(0, 0, 240, 320);
            drawIntroScreen();
            fonts[2].currentPalette = 1;
            drawTextById(163, 2, 120, 87, 3);
            menuNeedsRedraw[menuDepth] = false;
            restoreGraphics();
        }

        setClip(0, 0, 240, 320);
        updateSelectorPosition(80, 109 + (menuCursors[0] - mainMenuScroll) * 20);
        drawBackground();

        for (int row = mainMenuScroll; row < mainMenuScroll + mainMenuVisibleRows; ++row) {
            int y = 109 + (row - mainMenuScroll) * 20;
            fonts[1].currentPalette = 0;
            // The extra entries 170, 171 and 172 use palette 2, and palette 3 when selected.
            if (items[row] == 171 || items[row] == 170 || items[row] == 172) {
                fonts[1].currentPalette = 2;
            }

            if (row == menuCursors[0]) {
                fonts[1].currentPalette = 1;
                if (items[row] == 171 || items[row] == 170 || items[row] == 172) {
                    fonts[1].currentPalette = 3;
                }

                if (menuConfirmPending) {
                    fonts[1].currentPalette = 2;
                    int cursorAnimationLength = spriteTable[33].getRecordCount(2);
                    spriteTable[33].drawRecord(currentGraphics, 2, animationTick % cursorAnimationLength, 80 + cursorAnimationLength - 50, y - 10, 0);
                } else {
                    int offset = (spriteTable[33].getFrameRight(0) >> 1) - 122;
                    spriteTable[33].drawFrame(currentGraphics, 0, 80 + offset, y - 10, 0);
                }
            } else {
                int offset = (spriteTable[33].getFrameRight(41) >> 1) - 122;
                spriteTable[33].drawFrame(currentGraphics, 41, 80 + offset, y - 10, 0);
            }

            drawTextByIdEx(items[row], 1, 80, y, 6, false);
        }

        if (frameCount % 10 < 5 && InGamePromotion.isPromoActive() && showPromotionBadge) {
            spriteTable[33].drawFrame(currentGraphics, 24, 220, 145, 0);
        }

        drawSpinner();
        drawSelector(true, 33, selectorY - 3, true);
        if (handleMenuInput(0, items.length, 11, 12, true)) {
            selectMenuItem(menuCursors[0]);
        }

        if (mainMenuScroll > 0) {
            spriteTable[47].drawFrame(currentGraphics, 6, 120, 77, 2);
        }

        if (mainMenuScroll + mainMenuVisibleRows < items.length) {
            spriteTable[47].drawFrame(currentGraphics, 6, 120, 272, 0);
        }

        // keep the cursor inside the visible rows, wrapping at both ends
        if (keyFrameStates[11] >= 0 && keyFrameStates[3] >= 0) {
            if (keyFrameStates[12] < 0 || keyFrameStates[9] < 0) {
                if (menuCursors[0] >= mainMenuScroll + mainMenuVisibleRows && mainMenuScroll + mainMenuVisibleRows < items.length) {
                    ++mainMenuScroll;
                }

                if (menuCursors[0] == 0) {
                    mainMenuScroll = 0;
                }
            }
        } else {
            if (menuCursors[0] < mainMenuScroll && mainMenuScroll > 0) {
                --mainMenuScroll;
            }

            // A wrap to the last entry shows the final window. For example, 12 items with 9 rows
            // gives an offset of 3.
            if (menuCursors[0] == items.length - 1) {
                mainMenuScroll = items.length - mainMenuVisibleRows;
            }
        }

        showTextPair(null, Strings.getText(1));
        if (cheatModeEnabled) {
            fonts[2].currentPalette = 0;
            drawText("CHEAT MODE", 2, 60, 10, 18);
        }

    }

    private static void runShopScreen() throws Exception {
        byte track = raceSetup[1];
        byte slot = raceSetup[2];
        if (stateChangedThisFrame) {
            if (stateChangedThisFrame) {
                menuCursors[menuDepth] = 0;
            }

            drawTrackScreen(slot);
            spriteTable[33].drawFrame(currentGraphics, 3, 120, 110, 2);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 110, 240, 120);
            currentGraphics.setColor(1585208);
            currentGraphics.fillTriangle(0, 110, 0, 230, 240, 230);
            spriteTable[33].drawFrame(currentGraphics, 3, 120, 230, 0);
            spriteTable[33].drawFrame(currentGraphics, 22, 120, 120, 0);
            int x = 24;

            // Offers are 64 px apart starting at x 24. Ones the player cannot afford are drawn
            // with palette 1.
            for (int i = 0; i < LevelTables.prices.length; ++i) {
                if (playerMoney < LevelTables.prices[i]) {
                    spriteTable[46].currentPalette = 1;
                } else {
                    spriteTable[46].currentPalette = 0;
                }

                spriteTable[46].drawFrame(currentGraphics, i, x, 143, 0);
                x += 64;
            }

            System.out.println("MENU_ITEM_FRAME_PITCH_ON ******** 7");
            spriteTable[33].drawFrame(currentGraphics, 0, 25, 227, 0);
            String leftText = Strings.getText(2);
            String rightText = Strings.getText(1);
            showTextPair(leftText, rightText);
            restoreGraphics();
            menuNeedsRedraw[menuDepth] = false;
        }

        drawBackground();
        fonts[1].currentPalette = 1;
        fonts[0].currentPalette = 1;
        String priceText = formatMoney(LevelTables.prices[menuCursors[menuDepth]]);
        drawText(priceText, 1, 120, 232, 17);
        // The highlight uses the same 64 px pitch and x 24 start as the offers.
        spriteTable[33].drawFrame(currentGraphics, 23, 64 * menuCursors[menuDepth] + 24, 120, 0);
        drawSelector(false, 42, 232, true);
        drawSelector(true, 198, 232, true);
        if (handleMenuInput(0, LevelTables.prices.length, 13, 14, true)) {
            raceSetup[3] = (byte) menuCursors[menuDepth];
            playerMoney -= LevelTables.prices[menuCursors[menuDepth]];
            // A slot value of 1 makes that track's map marker animate. Setting it to 2 stops the
            // animation but keeps the slot unlocked.
            if (eventProgress[track][slot] == 1) {
                eventProgress[track][slot] = 2;
            }

            selectMenuItem(0);
        }

        // step to the previous or next offer the player can afford
        if ((keyFrameStates[13] < 0 || keyFrameStates[5] < 0) && playerMoney > LevelTables.prices[menuCursors[menuDepth]]) {
            int next;
            // Adding the length before the modulo keeps the index from going negative when it
            // steps back from 0. With 3 prices and the cursor on 0, the order tried is 2, then 1.
            // The loop stops once it comes back to the start.
            for (int index = menuCursors[menuDepth]; (next = (index + LevelTables.prices.length - 1) % LevelTables.prices.length) != menuCursors[menuDepth]; index = next) {
                if (playerMoney >= LevelTables.prices[next]) {
                    menuCursors[menuDepth] = next;
                    menuNeedsRedraw[menuDepth] = true;
                    break;
                }
            }
        } else if ((keyFrameStates[14] < 0 || keyFrameStates[7] < 0) && playerMoney > LevelTables.prices[menuCursors[menuDepth]]) {
            int next;
            for (int index = menuCursors[menuDepth]; (next = (index + 1) % LevelTables.prices.length) != menuCursors[menuDepth]; index = next) {
                if (playerMoney >= LevelTables.prices[next]) {
                    menuCursors[menuDepth] = next;
                    menuNeedsRedraw[menuDepth] = true;
                    break;
                }
            }
        }

        if (keyFrameStates[19] < 0) {
            goBackMenu();
        }

    }
}
