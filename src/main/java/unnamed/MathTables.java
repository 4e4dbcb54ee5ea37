package unnamed;

// SKELETON: to be filled (issue 3)
public final class MathTables {

    public int x;
    public int y;
    public int z;
    public int ticks;
    public static MathTables[] scratch = {new MathTables(), new MathTables()};

    public MathTables() {
    }

    public MathTables(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void clear() {
    }

    public final void copyFrom(MathTables v) {
    }

    public final void normalize() {
    }

    public final int measure() {
        return 0;
    }

    public final void scaleBy(int factor) {
    }

    public final void update() {
    }

    public static final void load(ResourceReader reader) {
    }

    public static final int sinOf(int angle) {
        return 0;
    }

    public static final int cosOf(int angle) {
        return 0;
    }

    public static final int angleOf(int radians) {
        return 0;
    }

    public static final int atan2Angle(int dx, int dy) {
        return 0;
    }

    public static final void rotate(MathTables v, int angle, MathTables out) {
    }

    public static final MathTables compose(MathTables a, MathTables b, MathTables out) {
        return out;
    }

    public static final int dot(MathTables a, MathTables b) {
        return 0;
    }

    public static final int dotTerm(MathTables n, MathTables c, MathTables r) {
        return 0;
    }

    public static final void subtract(MathTables a, MathTables b, MathTables out) {
    }

    public static final int absValue(int value) {
        return 0;
    }
}
