/*
 * Scores a QR symbol matrix, where 1 is a dark module, with the four standard mask penalty rules
 * (runs, 2x2 blocks, finder-like patterns and dark balance), and decides which modules each of the
 * eight mask patterns flips. The scores are independent of one another, and each reads only the
 * matrix array and its dimensions.
 */
package app.qrcode;

import com.google.zxing.qrcode.encoder.ByteMatrix;

abstract class QrMaskPenalty {

    /**
     * Weights for the block, finder and balance rules; the run rule adds its base of 3 inline in
     * countRuns.
     */
    private static final int PENALTY_N2 = 3;
    private static final int PENALTY_N3 = 40;
    private static final int PENALTY_N4 = 10;

    // Runs of five or more equal modules, counted both horizontally and vertically.
    static int computeRunPenalty(ByteMatrix matrix) {
        return countRuns(matrix, true) + countRuns(matrix, false);
    }

    /**
     * Scans rows when horizontal and columns otherwise, with the same loop. prev starts at -1, so
     * the first module always opens a new run.
     */
    private static int countRuns(ByteMatrix matrix, boolean horizontal) {
        int outer = horizontal ? matrix.getHeight() : matrix.getWidth();
        int inner = horizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] array = matrix.getArray();
        int penalty = 0;
        for (int i = 0; i < outer; i++) {
            int runLength = 0;
            int prev = -1;
            for (int j = 0; j < inner; j++) {
                byte value = horizontal ? array[i][j] : array[j][i];
                if (value == prev) {
                    runLength++;
                } else {
                    if (runLength >= 5) {
                        // A run scores 3 plus one per module beyond five: a row of 1,1,1,1,1,1,0
                        // adds 3 + 1 = 4 when the 0 ends the run of six.
                        penalty += 3 + (runLength - 5);
                    }
                    runLength = 1;
                    prev = value;
                }
            }
            // A run still open at the end of the line is scored here, since no differing module
            // closed it.
            if (runLength >= 5) {
                penalty += 3 + (runLength - 5);
            }
        }
        return penalty;
    }

    // 2x2 blocks of equal modules.
    static int computeBlockPenalty(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;
        // Blocks overlap: a 3x3 all-dark area holds four 2x2 blocks, giving 4 * 3 = 12.
        for (int i = 0; i < height - 1; i++) {
            byte[] row = array[i];
            byte[] next = array[i + 1];
            for (int j = 0; j < width - 1; j++) {
                byte value = row[j];
                if (value == row[j + 1] && value == next[j] && value == next[j + 1]) {
                    penalty++;
                }
            }
        }
        return PENALTY_N2 * penalty;
    }

    // Finder-like 1:1:3:1:1 patterns with four light modules on either side.
    static int computeFinderPenalty(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                byte[] row = array[i];
                // Matches dark, light, dark, dark, dark, light, dark along the row. It counts only
                // when the four modules before or after are all light; positions outside the
                // matrix count as light, so at j = 0 the empty left range already qualifies.
                if (j + 6 < width
                        && row[j] == 1
                        && row[j + 1] == 0
                        && row[j + 2] == 1 && row[j + 3] == 1 && row[j + 4] == 1
                        && row[j + 5] == 0 && row[j + 6] == 1
                        && (isLightRow(row, j - 4, j) || isLightRow(row, j + 7, j + 11))) {
                    penalty++;
                }
                // Same pattern checked downward in column j, with the light border taken above or
                // below.
                if (i + 6 < height
                        && array[i][j] == 1 && array[i + 1][j] == 0
                        && array[i + 2][j] == 1 && array[i + 3][j] == 1 && array[i + 4][j] == 1
                        && array[i + 5][j] == 0 && array[i + 6][j] == 1
                        && (isLightColumn(array, j, i - 4, i) || isLightColumn(array, j, i + 7, i + 11))) {
                    penalty++;
                }
            }
        }
        // Each horizontal and each vertical match adds 40.
        return PENALTY_N3 * penalty;
    }

    // Deviation of the dark module ratio from 50%, in steps of 5%.
    static int computeBalancePenalty(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int cols = matrix.getWidth();
        int rows = matrix.getHeight();
        int dark = 0;
        for (int i = 0; i < rows; i++) {
            byte[] row = array[i];
            for (int j = 0; j < cols; j++) {
                if (row[j] == 1) {
                    dark++;
                }
            }
        }
        int total = matrix.getHeight() * matrix.getWidth();
        // Integer arithmetic truncates to whole 5% steps: a 21x21 matrix has 441 modules, and 260
        // dark give |520 - 441| * 10 / 441 = 1, so 10. Exactly half dark gives 0.
        return PENALTY_N4 * (Math.abs(2 * dark - total) * 10 / total);
    }

    /**
     * x is the column and y the row, as used in the formulas. For example, pattern 3 at x=1, y=2
     * flips because 3 % 3 == 0, and pattern 5 at x=2, y=3 flips because 6 & 1 and 6 % 3 are both
     * 0. Patterns outside 0 to 7 throw.
     */
    static boolean shouldFlip(int pattern, int x, int y) {
        switch (pattern) {
            case 0:
                return ((x + y) & 1) == 0;
            case 1:
                return (y & 1) == 0;
            case 2:
                return x % 3 == 0;
            case 3:
                return (x + y) % 3 == 0;
            case 4:
                return (((y / 2) + (x / 3)) & 1) == 0;
            case 5:
                return ((x * y) & 1) + ((x * y) % 3) == 0;
            case 6:
                return (((((x * y) & 1) + ((x * y) % 3)) & 1) == 0);
            case 7:
                return (((((x * y) % 3) + ((x + y) & 1)) & 1) == 0);
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + pattern);
        }
    }

    /**
     * Checks the half-open range from to to, clamped to the row, so any part of the range beyond
     * an edge is treated as light.
     */
    private static boolean isLightRow(byte[] row, int from, int to) {
        for (int x = Math.max(from, 0); x < Math.min(to, row.length); x++) {
            if (row[x] == 1) return false;
        }
        return true;
    }

    /**
     * Column version of isLightRow: rows from to to in column col, clamped to the matrix height.
     */
    private static boolean isLightColumn(byte[][] array, int col, int from, int to) {
        for (int y = Math.max(from, 0); y < Math.min(to, array.length); y++) {
            if (array[y][col] == 1) return false;
        }
        return true;
    }

}
