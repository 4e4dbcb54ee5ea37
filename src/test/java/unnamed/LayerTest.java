package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

// Layer's collision and camera rules, with masks only (no tile images)
public class LayerTest {

    // load parses masks with GameScreen.parseCollisionMap, and loading GameScreen makes a Canvas,
    // which needs a device
    @BeforeClass
    public static void device() {
        if (DeviceFactory.getDevice() == null) {
            DeviceFactory.setDevice(new J2SEDevice());
        }
    }

    // a mask block in GameScreen.parseCollisionMap's form; rowByte0 covers pixels x 0..7
    private static byte[] mask(int rowByte0, int rowByte1) {
        // A 4-byte header (its second and fourth bytes 16, the rest 0), then 16 rows of 2 bytes.
        byte[] b = new byte[4 + 32];
        b[1] = 16;
        b[3] = 16;
        for (int y = 0; y < 16; y++) {
            // Row y's left-half byte is at 4 + 2y, its right-half byte just after.
            b[4 + 2 * y] = (byte) rowByte0;
            b[5 + 2 * y] = (byte) rowByte1;
        }
        return b;
    }

    // cols x rows map with the given cells set: {col, row, value}, ...
    private static Layer layer(int cols, int rows, int[] set) {
        // Cells follow the two header bytes in row order: {2, 1, 1} on 4 columns sets byte 2 + 1 *
        // 4 + 2 = 8.
        byte[] map = new byte[2 + cols * rows];
        map[0] = (byte) cols;
        map[1] = (byte) rows;
        for (int i = 0; i < set.length; i += 3) {
            map[2 + set[i + 1] * cols + set[i]] = (byte) set[i + 2];
        }
        // A 130 x 126 view, which the camera test's numbers rely on.
        Layer layer = new Layer(0, 0, 130, 126, false, null);
        // tile 0 empty, 1 solid, 2 solid in its left half only
        layer.load(null, null, null, new byte[][] {mask(0, 0), mask(0xFF, 0xFF), mask(0xFF, 0)});
        layer.setData(map);
        return layer;
    }

    private static boolean[][] solid(int w, int h) {
        boolean[][] m = new boolean[w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                m[x][y] = true;
            }
        }
        return m;
    }

    @Test
    public void tryMoveReportsWallCellsAndContacts() {
        Layer layer = layer(4, 4, new int[] {2, 1, 1, 0, 0, 1, 3, 3, 2});
        // cells is indexed [row][col].
        assertEquals(1, layer.cells[1][2]);
        // a 4x4 car over px 30..33, 18..21 touches cell (2, 1) at px 32..33
        assertTrue(layer.tryMove(30, 18, 4, 4, 0, solid(4, 4), true));
        assertArrayEquals(new int[] {2, -1}, new int[] {layer.normalX[0], layer.normalX[1]});
        assertArrayEquals(new int[] {1, -1}, new int[] {layer.normalY[0], layer.normalY[1]});
        assertArrayEquals(new int[] {2, -1}, new int[] {layer.contactX[0], layer.contactX[1]});
        assertArrayEquals(new int[] {1, -1}, new int[] {layer.contactY[0], layer.contactY[1]});
        // free cells and the empty half of tile 2 give nothing, and an empty list
        assertFalse(layer.tryMove(20, 36, 4, 4, 0, solid(4, 4), true));
        assertEquals(-1, layer.normalX[0]);
        assertEquals(-1, layer.contactY[0]);
        // Cell (3, 3) starts at px 48: x 56..59 falls in tile 2's empty right half, x 52..55 in
        // its solid left half.
        assertFalse(layer.tryMove(56, 52, 4, 4, 0, solid(4, 4), true));
        assertTrue(layer.tryMove(52, 52, 4, 4, 0, solid(4, 4), true));
    }

    @Test
    public void oddOrientSwapsWidthAndHeight() {
        // The solid cell (1, 0) covers px 16..31, 0..15.
        Layer layer = layer(4, 4, new int[] {1, 0, 1});
        boolean[][] car = solid(2, 6);
        // unturned the car is 2 px wide (px 11..12); turned by 90 or 270 it is 6 wide (11..16)
        assertFalse(layer.tryMove(11, 0, 2, 6, 0, car, true));
        assertFalse(layer.tryMove(11, 0, 2, 6, 2, car, true));
        // Six wide from x 11 reaches px 16, the solid cell's first column.
        assertTrue(layer.tryMove(11, 0, 2, 6, 1, car, true));
        assertEquals(5, layer.contactX[0]);
        assertEquals(-1, layer.contactX[1]);
        assertTrue(layer.tryMove(11, 0, 2, 6, 3, car, true));
    }

    @Test
    public void collideHitsAndMisses() {
        boolean[][] a = solid(3, 3);
        boolean[][] b = solid(3, 3);
        int[] xOut = new int[1];
        int[] yOut = new int[1];
        // side by side: not the same pixel (reach 0), but within 1 pixel (reach 1)
        assertFalse(Layer.collide(0, 0, 3, 3, a, 0, 1, 3, 0, 3, 3, b, 0, -1, null, null));
        assertTrue(Layer.collide(0, 0, 3, 3, a, 0, 1, 3, 0, 3, 3, b, 0, 0, xOut, yOut));
        assertEquals(-1, xOut[0]);
        assertEquals(1, yOut[0]);
        // overlapping by one column and two rows; contact relative to b
        assertTrue(Layer.collide(0, 0, 3, 3, a, 0, 1, 2, 1, 3, 3, b, 0, -1, xOut, yOut));
        assertEquals(0, xOut[0]);
        assertEquals(0, yOut[0]);
        assertFalse(Layer.collide(0, 0, 3, 3, a, 0, 1, 10, 10, 3, 3, b, 1, 0, xOut, yOut));
    }

    @Test
    public void cameraStaysInsideTheMap() {
        Layer layer = layer(16, 16, new int[0]); // 256 x 256 px, view 130 x 126
        // A centred car at 128 shows at 130 / 2 = 65 and 126 / 2 = 63.
        layer.follow(128, 128);
        assertEquals(65, layer.toScreenX(128));
        assertEquals(63, layer.toScreenY(128));
        layer.follow(0, 0);
        assertEquals(0, layer.toScreenX(0));
        assertEquals(0, layer.toScreenY(0));
        // Clamped: the camera's left edge stops at 256 - 130 = 126, so x 256 shows at 130.
        layer.follow(1000, 1000);
        assertEquals(130, layer.toScreenX(256));
        assertEquals(126, layer.toScreenY(256));
        // the look-ahead moves the picture, still inside the map
        layer.follow(128, 128);
        // From the centred view, 65 - 30 = 35 and 63 + 34 = 97.
        layer.shift(-30, 34);
        assertEquals(35, layer.toScreenX(128));
        assertEquals(97, layer.toScreenY(128));
        // Clamped at the map's edge again.
        layer.shift(-200, 0);
        assertEquals(130, layer.toScreenX(256));
        // locked: follow and shift leave the camera alone
        layer.setLocked(true);
        layer.follow(0, 0);
        layer.shift(10, 10);
        assertTrue(layer.isLocked());
        assertEquals(130, layer.toScreenX(256));
    }
}
