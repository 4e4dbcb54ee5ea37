package unnamed;

/**
 * A 16.16 fixed-point 3-vector and the game's trigonometry. Angles are degrees << 16; sine and
 * cosine come from a table of sin(0..90 degrees) read from /res/j, interpolated linearly.
 * On screen y grows downward, so a positive angle turns counter-clockwise as seen on screen.
 */
public final class MathTables {

    // 360 and 90 degrees, << 16
    private static final int FULL_TURN = 360 << 16;
    private static final int QUARTER_TURN = 90 << 16;

    public int x;
    public int y;
    public int z;
    // a countdown: advance sets it when a car runs off the end of its slot (a fifth of the
    // motion's length), and update() counts it down by one per call, stopping at 0
    public int ticks;
    /**
     * Public and shared: whatever one caller leaves in these lasts only until another caller
     * writes them.
     */
    public static MathTables[] scratch = {new MathTables(), new MathTables()};

    // sin(i degrees) * 65536 for i = 0..90, filled by load
    private static int[] sineTable;

    public MathTables() {
    }

    public MathTables(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void clear() {
        x = 0;
        y = 0;
        z = 0;
        ticks = 0;
    }

    // copies v into this vector
    public final void copyFrom(MathTables v) {
        x = v.x;
        y = v.y;
        z = v.z;
        ticks = v.ticks;
    }

    // scales the vector to length 65536; a zero vector stays zero
    public final void normalize() {
        // The squares are taken in long because one int component past 46340 would overflow when
        // squared. The root of a sum of 16.16 squares is again 16.16, so (3<<16, 4<<16, 0) gives
        // 5<<16.
        long length = squareRoot((long) x * x + (long) y * y + (long) z * z);
        if (length == 0) {
            return;
        }
        // Shifting before the divide keeps 16 fraction bits: (3<<16 << 16) / (5<<16) = 39321,
        // about 0.6.
        x = (int) (((long) x << 16) / length);
        y = (int) (((long) y << 16) / length);
        z = (int) (((long) z << 16) / length);
    }

    // the length in 16.16
    public final int measure() {
        return (int) squareRoot((long) x * x + (long) y * y + (long) z * z);
    }

    // multiplies every component by the 16.16 factor
    public final void scaleBy(int factor) {
        // The shift rounds toward negative infinity, so -1 scaled by 32768 (0.5) stays -1.
        x = (int) ((long) x * factor >> 16);
        y = (int) ((long) y * factor >> 16);
        z = (int) ((long) z * factor >> 16);
    }

    // one step of the ticks countdown
    public final void update() {
        if (ticks > 0) {
            ticks--;
        }
    }

    // reads the sine table: 91 ints from byte 1088 of /res/j
    public static final void load(ResourceReader reader) {
        int[] table = new int[91];
        for (int i = 0; i < table.length; i++) {
            table[i] = reader.readInt(1088 + 4 * i);
        }
        // Until this runs sineTable is null, so sinOf, cosOf and everything built on them throw
        // NullPointerException.
        sineTable = table;
    }

    public static final int sinOf(int angle) {
        angle = wrap(angle);
        // After wrap, 0 <= angle < 360<<16, so quadrant is 0..3 and rest is below a quarter turn.
        int quadrant = angle / QUARTER_TURN;
        int rest = angle - quadrant * QUARTER_TURN;
        // The folds are sin(90 + r) = sin(90 - r), sin(180 + r) = -sin(r) and sin(270 + r) =
        // -sin(90 - r).
        switch (quadrant) {
            case 0:
                return quarterSine(rest);
            case 1:
                return quarterSine(QUARTER_TURN - rest);
            case 2:
                return -quarterSine(rest);
            default:
                return -quarterSine(QUARTER_TURN - rest);
        }
    }

    public static final int cosOf(int angle) {
        // Wrapping first keeps the added quarter turn from overflowing int for angles near
        // Integer.MAX_VALUE.
        return sinOf(wrap(angle) + QUARTER_TURN);
    }

    // radians in 16.16 to degrees << 16 (3754936 = 180 / pi * 65536)
    public static final int angleOf(int radians) {
        return (int) ((long) radians * 3754936L >> 16);
    }

    /**
     * atan(dy / dx) in degrees << 16, within -90..90; dx == 0 gives 90 for dy > 0, -90 for
     * dy < 0 and 0 when both are 0. Found by bisection on the angle with the sine table.
     */
    public static final int atan2Angle(int dx, int dy) {
        // dy == 0 is tested before dx, so (0, 0) gives 0.
        if (dy == 0) {
            return 0;
        }
        if (dx == 0) {
            return dy > 0 ? QUARTER_TURN : -QUARTER_TURN;
        }
        // Negating in long keeps Integer.MIN_VALUE positive.
        long adx = dx < 0 ? -(long) dx : dx;
        long ady = dy < 0 ? -(long) dy : dy;
        // the angle a in 0..90 with sin(a) * |dx| = cos(a) * |dy|; the difference grows with a
        int low = 0;
        int high = QUARTER_TURN;
        while (high - low > 1) {
            int middle = (low + high) >>> 1;
            if (sinOf(middle) * adx < cosOf(middle) * ady) {
                low = middle;
            } else {
                high = middle;
            }
        }
        // The loop ends with high - low == 1, high being the smallest angle where sin * |dx| >=
        // cos * |dy|. The sign is that of dy / dx, so dx = -1, dy = 1 gives about -45 degrees.
        return (dx < 0) != (dy < 0) ? -high : high;
    }

    // out = (x cos a + y sin a, -x sin a + y cos a, z): v turned counter-clockwise on screen by a
    public static final void rotate(MathTables v, int angle, MathTables out) {
        long sin = sinOf(angle);
        long cos = cosOf(angle);
        // Both results go to locals before out is written, so out may be v itself.
        int rx = (int) (v.x * cos + v.y * sin >> 16);
        int ry = (int) (v.y * cos - v.x * sin >> 16);
        out.x = rx;
        out.y = ry;
        out.z = v.z;
    }

    // the cross product a x b into out
    public static final MathTables compose(MathTables a, MathTables b, MathTables out) {
        // Locals again, so out may be a or b.
        int cx = (int) ((long) a.y * b.z - (long) a.z * b.y >> 16);
        int cy = (int) ((long) a.z * b.x - (long) a.x * b.z >> 16);
        int cz = (int) ((long) a.x * b.y - (long) a.y * b.x >> 16);
        out.x = cx;
        out.y = cy;
        out.z = cz;
        return out;
    }

    public static final int dot(MathTables a, MathTables b) {
        return (int) ((long) a.x * b.x + (long) a.y * b.y + (long) a.z * b.z >> 16);
    }

    // n . (c x r), worked out in locals so that no vector is disturbed
    public static final int dotTerm(MathTables n, MathTables c, MathTables r) {
        long cx = (long) c.y * r.z - (long) c.z * r.y >> 16;
        long cy = (long) c.z * r.x - (long) c.x * r.z >> 16;
        long cz = (long) c.x * r.y - (long) c.y * r.x >> 16;
        return (int) (n.x * cx + n.y * cy + n.z * cz >> 16);
    }

    // out = a - b
    public static final void subtract(MathTables a, MathTables b, MathTables out) {
        out.x = a.x - b.x;
        out.y = a.y - b.y;
        out.z = a.z - b.z;
    }

    public static final int absValue(int value) {
        // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
        return value < 0 ? -value : value;
    }

    // angle taken into 0..360 degrees (<< 16)
    private static int wrap(int angle) {
        // Java's % keeps the dividend's sign: -90<<16 stays -90<<16, and the add makes it 270<<16.
        angle %= FULL_TURN;
        return angle < 0 ? angle + FULL_TURN : angle;
    }

    // sine of an angle in 0..90 degrees (<< 16), interpolated between whole degrees
    private static int quarterSine(int angle) {
        int degree = angle >> 16;
        // An exact 90 degrees would otherwise read entry 91, past the table's end.
        if (degree >= 90) {
            return sineTable[90];
        }
        int low = sineTable[degree];
        // The low 16 bits weight the step, so 30.5 degrees gives entry 30 plus half the step to
        // entry 31.
        return low + ((sineTable[degree + 1] - low) * (angle & 0xFFFF) >> 16);
    }

    // the whole square root of a non-negative long, bit by bit
    private static long squareRoot(long value) {
        long root = 0;
        long bit = 1L << 62;
        // Start at the highest power of four not above value. A value of 0 skips the main loop and
        // gives 0.
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                // root ends as the whole part of the square root: 25 gives 5, 24 gives 4.
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
