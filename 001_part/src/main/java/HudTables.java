interface HudTables {
    public static final int[] rankingIds = {175, 176, 177, 172, 173};
    public static final int[] colorIds = {203, 204, 206, 208};
    /** Labels of the statistics page counts: gold, silver, bronze medals, owned cars, items. */
    public static final int[] labelIds = {314, 315, 316, 193, 194};
    /** Labels of the four car stats, each followed by its unit text. */
    public static final int[] statLabels = {189, 190, 191, 192};
    /**
     * Colours of the slanted stat bar, one row per role (current value, drop, rise); each row holds
     * nine packed 0xRRGGBB colours, one per pixel row of the bar.
     */
    public static final int[][] barColors = {{16316664, 15790320, 15790320, 13164776, 13164776, 10531000, 11053248, 10531000, 11053248},
            {16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680},
            {51200, 51200, 51200, 51200, 51200, 57360, 57360, 57360, 57360}};
    /** Rain drops and splashes drawn per weather level 0..4; at most 150 drops and 15 splashes. */
    public static final int[] dropCounts = {0, 40, 70, 110, 150};
    public static final int[] splashCounts = {0, 4, 7, 11, 15};
    /**
     * Forces initialize() to run when the interface is first used; only the true result is kept.
     */
    boolean initialized = initialize();

    // Leftover table setup; the arrays are built but not stored.
    static boolean initialize() {
        String[] unitSuffixes = {" KM/H", " MPH", " HP", " S", " L"};
        int[] limitValues = {500, 1200, 100, 250};
        // Eight counts against nine category names, so the last name has no matching count.
        int[] counts = {5, 3, 2, 0, 0, 0, 0, 0};
        String[] categoryNames = {"RANKING", "TAKEDOWNS", "DISTRUCTION", "SPEED XL", "SPEED XXL", "DRIFTS", "JUMPS", "BUSTED",
                "SPECIAL"};
        return true;
    }
}
