interface LayoutOffsets {
    /**
     * Each car takes nine bytes of upgrade tiers, so this block spans CAR_TABLE.length times
     * nine.
     */
    public static final int upgradeTiersLength = GameView.CAR_TABLE.length * 9;
    /**
     * The block after the car tiers, which start at byte 156 (145 + 11), begins where they end.
     */
    public static final int upgradeStatusStart = 145 + GameView.CAR_TABLE.length * 9 + 11;
    public static final int carUnlockedStart = upgradeStatusStart + 36;
    public static final int carUnlockedLength = GameView.CAR_TABLE.length;
    /**
     * Offsets from here on chain, each starting where the previous block ends.
     */
    public static final int itemStatusStart = carUnlockedStart + carUnlockedLength;
    public static final int itemStatusLength = LevelTables.rewardItemCount;
    public static final int eventProgressStart = itemStatusStart + itemStatusLength;
    public static final int respectTotalStart = eventProgressStart + 30;
    public static final int playerMoneyStart = respectTotalStart + 4;
    public static final int moneySpentStart = playerMoneyStart + 4;
    public static final int completionPercentStart = moneySpentStart + 4;
    public static final int playerNameStart = completionPercentStart + 4;
    public static final int raceSetupStart = playerNameStart + 5 + 4;
    public static final int recordLength = raceSetupStart + 3 + 3;
}
