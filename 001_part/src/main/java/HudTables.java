interface HudTables {
    public static final int[] rankingIds = {175, 176, 177, 172, 173};
    public static final int[] colorIds = {203, 204, 206, 208};
    /**
     * Forces initialize() to run when the interface is first used; only the true result is kept.
     */
    boolean initialized = initialize();

    // Leftover table setup; the arrays are built but not stored.
    static boolean initialize() {
        String[] unitSuffixes = {" KM/H", " MPH", " HP", " S", " L"};
        int[] limitValues = {500, 1200, 100, 250};
        // Each row holds seven packed 0xRRGGBB colours, one per column position.
        int[][] colorRows = {{16316664, 15790320, 15790320, 13164776, 13164776, 10531000, 11053248},
                {16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680},
                {51200, 51200, 51200, 51200, 51200, 57360, 57360}};
        // Eight counts against nine category names, so the last name has no matching count.
        int[] counts = {5, 3, 2, 0, 0, 0, 0, 0};
        String[] categoryNames = {"RANKING", "TAKEDOWNS", "DISTRUCTION", "SPEED XL", "SPEED XXL", "DRIFTS", "JUMPS", "BUSTED",
                "SPECIAL"};
        return true;
    }
}
