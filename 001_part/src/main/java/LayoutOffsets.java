interface LayoutOffsets {
    /**
     * Each entry of the pointer table takes nine slots, so this block spans entries.length times
     * nine.
     */
    public static final int offsetA = GameView.CAR_TABLE.length * 9;
    /**
     * The block after the pointer entries starts 145 slots in and ends 11 slots past them.
     */
    public static final int offsetB = 145 + GameView.CAR_TABLE.length * 9 + 11;
    public static final int offsetC = offsetB + 36;
    public static final int offsetD = GameView.CAR_TABLE.length;
    /**
     * Offsets from here on chain, each starting where the previous block ends.
     */
    public static final int offsetE = offsetC + offsetD;
    public static final int offsetF = LevelTables.tableRowCount;
    public static final int offsetG = offsetE + offsetF;
    public static final int offsetH = offsetG + 30;
    public static final int offsetI = offsetH + 4;
    public static final int offsetJ = offsetI + 4;
    public static final int offsetK = offsetJ + 4;
    public static final int offsetL = offsetK + 4;
    public static final int offsetM = offsetL + 5 + 4;
    public static final int offsetN = offsetM + 3 + 3;
}
