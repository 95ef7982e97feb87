interface LevelTables {
    public static final int[] shadeSteps = {166, 163, 162, 179};
    public static final int[] menuIconFrames = {6, 14, 12, 4};
    public static final int[] heightSteps = {203, 204, 206, 208};
    public static final int[][] rewardItems = {{237, 29, 281, 6}, {238, 31, 282, 14}, {239, 30, 283, 20}};
    /**
     * Follows the length of rewardItems, so adding a row shifts every LayoutOffsets value from
     * itemStatusLength onward.
     */
    public static final int rewardItemCount = rewardItems.length;
    public static final int[] scoreThresholds = {0, 2000, 5000, 10000};
    /**
     * Garage menu rows (cars, tuning, items, level select): each label is the title of the screen
     * the row opens, and its icon a frame of sprite 33.
     */
    public static final int[] menuTextIds = {176, 180, 179, 175};
    /** Money amounts of the shop offers, one per frame of sprite 46. */
    public static final int[] prices = {5000, 10000, 25000};
    /** Labels of the four car stats shown in the garage. */
    public static final String[] statNames = {"TOP SPEED", "POWER", "ACCELERATION", "HANDLING"};
    /**
     * Forces initialize() to run when the interface is first used; the value itself is never read
     * here.
     */
    boolean initialized = initialize();

    // Leftover table setup; the array is built but not stored.
    static boolean initialize() {
        int[][] idPairs = {{226, 9}, {227, 11}, {228, 12}, {229, 15}, {230, 8}, {231, 14}, {232, 7}};
        return true;
    }
}
