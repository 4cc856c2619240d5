/**
 * Constant lookup tables shared as interface fields: a 16-entry byte table, an 8-entry int table,
 * two tables built once by the static builder methods when the interface initializes (13 rows of 6
 * values, and 4 values), and six identical rows of eight default values.
 */
public interface GameTables {
    byte[] stepMap = new byte[]{0, 3, 0, 3, 2, 5, 2, 5, 0, 3, 1, 4, 1, 4, 1, 4};
    int[] indexes = new int[]{2, 3, 4, 5, 6, 7, 8, 9};

    int[][] patternTable = buildPatternTable();

    int[] offsetTable = buildOffsetTable();

    int[][] defaultPresets = new int[][]{{5, 179, 20, 167, 194, 0, 0, 154}, {5, 179, 20, 167, 194, 0, 0, 154}, {5, 179, 20, 167, 194, 0, 0, 154}, {5, 179, 20, 167, 194, 0, 0, 154}, {5, 179, 20, 167, 194, 0, 0, 154}, {5, 179, 20, 167, 194, 0, 0, 154}};

    static int[][] buildPatternTable()
    {
        return new int[][]{{6, 70, 125, 100, 16, 4}, {6, 25, 145, 200, 16, 4}, {6, 65, 96, 100, 16, 4}, {6, 25, 98, 200, 16, 4}, {6, 100, 100, 100, 16, 4}, {3, 88, 49, 130, 16, 4}, {3, 88, 167, 120, 16, 4}, {6, 25, 146, 200, 16, 4}, {6, 25, 146, 200, 16, 4}, {6, 17, 36, 210, 16, 3}, {6, 65, 137, 120, 16, 4}, {3, 88, 100, 130, 16, 4}, {6, 100, 100, 100, 16, 4}};
    }

    static int[] buildOffsetTable()
    {
        return new int[]{20, 30, 136, 160};
    }
}
