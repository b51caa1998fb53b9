package unnamed;

/**
 * Game tables and ids shared by the canvas (ResourceUtil loads the tables), the menus and the
 * match. Row ids of the two selectable fighters are 100 and 101.
 */
public final class Constants {

    /** The player's fighter row id (100 or 101). */
    public static byte currentRow = 100;
    /** The opponent's id: an index into opponentNames, or ResourceUtil.SPECIAL_MODE for the rival. */
    public static byte opponent;
    public static byte defaultDifficulty;

    /**
     * Opponent names (texts N0..N9), filled by ResourceUtil.initGame. Indexed by opponent id, so it
     * must be longer than every id in table _M's order rows (0..9; the rival -2 has no entry).
     */
    public static String[] opponentNames = new String[10];
    /** The two selectable fighters' names (texts N32, N33). */
    public static String[] fighterNames = new String[2];

    public static int[][] orderTable;
    public static int[][] tableA, tableB, tableC, tableD, tableE, tableF, tableG, tableH, tableI,
            tableJ, tableK, tableL, tableN, tableO, tableQ, tableR, tableT, tableU;
    public static int[][] rowCache;
    public static byte[][] rowFlags;
    public static int[][] activeRows;
    public static int[][] activeCols;
    public static int[][][] groupA;
    public static int[][][] groupB;

    /**
     * Resets the transient selection state before the fighter screens are built and before a
     * match starts: the opponent goes back to the rival (ResourceUtil.SPECIAL_MODE). A match
     * against the computer starts right after this call, and RaceScreen names that opponent as the
     * rival only when opponent is SPECIAL_MODE; the menu screens set opponent again when they show an
     * opponent. The player's row (currentRow) and the active stat tables stay: the screens that
     * call this still read them.
     */
    public static void init() {
        opponent = ResourceUtil.SPECIAL_MODE;
    }
}
