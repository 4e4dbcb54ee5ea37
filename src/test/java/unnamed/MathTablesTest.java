package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

import org.junit.BeforeClass;
import org.junit.Test;

public class MathTablesTest {

    /**
     * Angles are degrees << 16, so 90 degrees is 90 * 65536; vectors are 16.16, so 65536 is 1.0.
     */
    private static final int DEG = 65536;
    // a quarter of a degree, << 16
    private static final int QUARTER_DEGREE = DEG / 4;

    @BeforeClass
    public static void loadTable() {
        // Every sine, cosine and angle below comes from the table read here.
        MathTables.load(new ResourceReader("/res/j"));
    }

    // TrackPhysics.advance: 270 degrees added when dx < 0, 90 otherwise
    private static int heading(int dx, int dy) {
        return MathTables.atan2Angle(dx, dy) + (dx < 0 ? 270 : 90) * DEG;
    }

    private static void assertVector(int x, int y, int z, MathTables v, int tolerance) {
        assertEquals("x", x, v.x, tolerance);
        assertEquals("y", y, v.y, tolerance);
        assertEquals("z", z, v.z, tolerance);
    }

    @Test
    public void rotateTurnsCounterClockwiseOnScreen() {
        // rotate leaves z alone: 7 in, 7 out.
        MathTables right = new MathTables(65536, 0, 7);
        MathTables out = new MathTables();
        // y grows downward: right turned by 90 is up, by 270 down
        MathTables.rotate(right, 90 * DEG, out);
        assertVector(0, -65536, 7, out, 1);
        MathTables.rotate(right, 270 * DEG, out);
        assertVector(0, 65536, 7, out, 1);
        MathTables down = new MathTables(0, 65536, 0);
        MathTables.rotate(down, 90 * DEG, out);
        assertVector(65536, 0, 0, out, 1);
        // the same vector as input and output
        MathTables.rotate(down, -90 * DEG, down);
        assertVector(-65536, 0, 0, down, 1);
    }

    @Test
    public void sineWrapsAndInterpolates() {
        assertEquals(65536, MathTables.sinOf(90 * DEG));
        assertEquals(-65536, MathTables.sinOf(-90 * DEG));
        // 540 degrees wraps to 180.
        assertEquals(-65536, MathTables.cosOf(540 * DEG));
        // -330 wraps to 30: sin 30 is 0.5, 32768; cos -135 is -0.70711, -46341.
        assertEquals(32768, MathTables.sinOf(-330 * DEG), 2);
        assertEquals(-46341, MathTables.cosOf(-135 * DEG), 2);
        // between whole degrees: sin(30.5) = 0.50754
        assertEquals(33262, MathTables.sinOf(30 * DEG + DEG / 2), 4);
    }

    @Test
    public void atan2PlusTrackOffsetGivesCompassHeading() {
        // the axes: right 90, down 180, left 270, up 0
        assertEquals(90 * DEG, heading(65536, 0));
        assertEquals(180 * DEG, heading(0, 65536));
        assertEquals(270 * DEG, heading(-65536, 0));
        assertEquals(0, heading(0, -65536));
        // The zero vector gives 0 before any offset is added.
        assertEquals(0, MathTables.atan2Angle(0, 0));
        // the four quadrants
        assertEquals(135 * DEG, heading(46341, 46341), QUARTER_DEGREE);
        assertEquals(225 * DEG, heading(-46341, 46341), QUARTER_DEGREE);
        assertEquals(315 * DEG, heading(-46341, -46341), QUARTER_DEGREE);
        assertEquals(45 * DEG, heading(46341, -46341), QUARTER_DEGREE);
        // 30 degrees above the x axis on screen (y up is negative): bearing 60
        assertEquals(60 * DEG, heading(56756, -32768), QUARTER_DEGREE);
        assertEquals(240 * DEG, heading(-56756, 32768), QUARTER_DEGREE);
        // a motion vector straight from rotate
        MathTables motion = new MathTables();
        // Down rotated by 270 is left, (-65536, 0), so the heading is 270.
        MathTables.rotate(new MathTables(0, 65536, 0), 270 * DEG, motion);
        assertEquals(270 * DEG, heading(motion.x, motion.y), QUARTER_DEGREE);
    }

    @Test
    public void normalizeGivesUnitLength() {
        // A 3-4-5 triangle: length 5.0, and unit components 0.6 and -0.8, 39322 and -52429.
        MathTables v = new MathTables(3 * 65536, -4 * 65536, 0);
        assertEquals(5 * 65536, v.measure());
        v.normalize();
        assertVector(39322, -52429, 0, v, 2);
        assertEquals(65536, v.measure(), 2);
        // the camera's vector: large components, z too
        MathTables camera = new MathTables(600000, -400000, -100000);
        camera.normalize();
        assertEquals(65536, camera.measure(), 2);
        MathTables zero = new MathTables();
        zero.normalize();
        // Normalizing a zero vector must leave it zero, not divide by zero.
        assertVector(0, 0, 0, zero, 0);
    }

    // a GameScreen whose constructor has not run (computeImpulse uses only its parameters); its
    // class setup makes a Canvas, which needs a device (no MIDlet is started)
    private static GameScreen bareScreen() throws Exception {
        // Loading GameScreen runs its static setup, which needs a device.
        if (DeviceFactory.getDevice() == null) {
            DeviceFactory.setDevice(new J2SEDevice());
        }
        // Unsafe.allocateInstance makes the object without running any constructor, so all its
        // fields are zero or null.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        return (GameScreen) unsafe.getClass()
                .getMethod("allocateInstance", Class.class).invoke(unsafe, GameScreen.class);
    }

    // a car sliding (mode 1) at the given velocity
    private static CarState slidingCar(int vx) {
        CarState car = new CarState(null, null);
        car.mode = 1;
        car.inertia = 65536;
        car.friction = 65536;
        car.velocity.x = vx;
        return car;
    }

    @Test
    public void headOnImpulseStopsTheApproach() throws Exception {
        GameScreen screen = bareScreen();
        // car a to the right of car b, driving left into it; b drives right
        CarState a = slidingCar(-100000);
        CarState b = slidingCar(80000);
        MathTables relative = new MathTables();
        // a - b: -180000 in x, the two cars closing.
        MathTables.subtract(a.velocity, b.velocity, relative);
        // the unit normal from b to a, and each car's arm from its centre to the contact
        MathTables normal = new MathTables(3 * 65536, 0, 0);
        normal.normalize();
        MathTables armA = new MathTables(-20000, 0, 0);
        MathTables armB = new MathTables(20000, 0, 0);
        assertTrue(MathTables.dot(relative, normal) < 0);

        // as checkPairCollision joins them
        int impulse = screen.computeImpulse(relative, a.inertia, b.inertia, normal, armA, armB,
                a.friction, b.friction, true);
        a.applyImpulse(impulse, normal, armA);
        // Equal and opposite impulses, a along the normal and b against it.
        b.applyImpulse(-impulse, normal, armB);

        MathTables.subtract(a.velocity, b.velocity, relative);
        // After the impulses the cars may no longer close along the normal, within 2 units of
        // rounding.
        assertTrue("still approaching: " + relative.x, MathTables.dot(relative, normal) >= -2);
    }
}
