/*
 * Static lookup data: the angle in degrees for each of the 256 turning steps, filled once in the
 * static block; two parallel arrays that pair character subroutine addresses with the characters
 * they draw; and goodab, which maps a screen direction back to the steps that could have drawn it.
 */
package de.alsator.asteroids;

/**
 * Angles of the turning steps, and the character subroutines of the vector picture.
 */
final class Tables {

    private Tables() {}

    /** Degrees of each turning step: step ab has the game's angle unit (3 * ab) mod 256. */
    static final double[] ANGLE = new double[256];

    /** The letter O shares the picture of 0 and stands as '0', so the score reads right. */
    static final int[] JSRLADDR = {
        0xa78, 0xa80, 0xa8d, 0xa93, 0xa9b, 0xaa3, 0xaaa, 0xab3, 0xaba, 0xac1,
        0xac7, 0xacd, 0xad2, 0xad8, 0xadd, 0xae3, 0xaea, 0xaf3, 0xafb, 0xb02,
        0xb08, 0xb0e, 0xb13, 0xb1a, 0xb1f, 0xb26, 0xb2c, 0xb2e, 0xb32, 0xb3a,
        0xb41, 0xb48, 0xb4f, 0xb56, 0xb5b, 0xb63};

    /**
     * Index i here is the character drawn by JSRLADDR[i], so both arrays must keep the same length
     * and order.
     */
    static final char[] JSRLCHAR = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
        'K', 'L', 'M', 'N', '0', 'P', 'Q', 'R', 'S', 'T',
        'U', 'V', 'W', 'X', 'Y', 'Z', ' ', '1', '2', '3',
        '4', '5', '6', '7', '8', '9'};

    static {
        for (int ab = 0; ab < 256; ab++) {
            // Each step moves 3 units, and 3 and 256 share no factor, so every unit is reached
            // exactly once: step 1 is 4.21875 degrees, and step 86 wraps to unit 2, 2.8125
            // degrees.
            ANGLE[ab] = (3 * ab % 256) * 360.0 / 256.0;
        }
    }

    /**
     * The game draws units 4p..4p+3 as picture p, pointing along unit 4p + 1.5. Returns, sorted,
     * the four steps whose unit shows the picture nearest to the screen direction. The array is
     * new each call, since Util.arrayadd changes it in place.
     */
    static int[] goodab(int sdx, int sdy) {
        // atan2 takes dy first and returns radians in -pi..pi, which scale to -128..128 units.
        double unit = Math.atan2(sdy, sdx) * 256.0 / (2.0 * Math.PI);
        // floorMod wraps negative picture numbers: unit 30 gives round(7.125) = 7, while unit -10
        // gives round(-2.875) = -3, which becomes 61.
        int p = (int) Math.floorMod(Math.round((unit - 1.5) / 4.0), 64L);
        int[] goodab = new int[4];
        int n = 0;
        for (int ab = 0; ab < 256; ab++) {
            // Each unit belongs to exactly one step, so each of the 64 pictures matches exactly
            // four steps, in rising order: picture 7 gives 10, 95, 180, 181, and the array never
            // overflows.
            if (3 * ab % 256 / 4 == p) goodab[n++] = ab;
        }
        return goodab;
    }
}
