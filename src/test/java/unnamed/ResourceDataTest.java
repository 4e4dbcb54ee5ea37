package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

// ResourceReader's block rules, and the shipped data files read as the game reads them
public class ResourceDataTest {

    @BeforeClass
    public static void tables() {
        // parseCollisionMap is GameScreen's, and loading GameScreen makes a Canvas: a device first
        if (DeviceFactory.getDevice() == null) {
            DeviceFactory.setDevice(new J2SEDevice());
        }
        ResourceReader reader = new ResourceReader("/res/j");
        TrackPhysics.loadTables(reader);
        MathTables.load(reader);
    }

    @Test
    public void blocksAreReadInTurnOrByIndex() {
        ResourceReader reader = new ResourceReader("/res/d1");
        byte[] first = reader.readBlock();
        byte[] third = reader.readBlockAt(2);
        // readBlockAt leaves the position: the next block is the second
        assertArrayEquals(reader.readBlockAt(1), reader.readNext());
        reader.reset();
        reader.skipBlocks(2);
        assertArrayEquals(third, reader.readBlock());
        reader.reset();
        assertArrayEquals(first, reader.readBlock());
        // readInt: the big-endian int at any byte offset, the first block's length at 0
        assertEquals(first.length, reader.readInt(0));
        // Each block's data follows its 4-byte length, so file byte 5 is first[1] and readInt(5)
        // spans first[1] to first[4].
        assertEquals((first[1] & 0xFF) << 24 | (first[2] & 0xFF) << 16 | (first[3] & 0xFF) << 8
                | first[4] & 0xFF, reader.readInt(5));
    }

    @Test
    public void everyFileEndsWithItsLastBlock() {
        assertEnds("/res/a", 3);
        ResourceReader tiles = new ResourceReader("/res/a");
        String[] masks = {"/res/c", "/res/e", "/res/f"};
        for (int i = 0; i < 3; i++) {
            byte[] png = tiles.readBlock();
            // the PNG's width (IHDR) / 16 tiles, a mask block each, 16x16
            int count = (png[18] & 0xFF) << 8 | png[19] & 0xFF;
            // A 256-pixel-wide strip, for example, must be followed by exactly 16 mask blocks.
            assertEnds(masks[i], count / 16);
            assertEquals(16, GameScreen.parseCollisionMap(new ResourceReader(masks[i]).readBlock()).length);
        }
        for (int n = 1; n <= 7; n++) {
            assertEnds("/res/d" + n, 4);
        }
        // palettes, frames, two data blocks, shadows, effects, collision maps, overlays
        assertEnds("/res/g", 6 + 7 + 2 + 7 + 3 + 7 + 2);
        ResourceReader cars = new ResourceReader("/res/g");
        // 25 blocks precede the seven collision maps.
        cars.skipBlocks(6 + 7 + 2 + 7 + 3);
        for (int i = 0; i < 7; i++) {
            byte[] map = cars.readBlock();
            boolean[][] cells = GameScreen.parseCollisionMap(map);
            // Four header bytes, then the cells packed 8 to a byte along the first index: 16x16
            // cells give 4 + 16 * 2 = 36 bytes.
            assertEquals(4 + cells[0].length * ((cells.length + 7) / 8), map.length);
        }
        assertEnds("/res/h", 9 + 2);
        // j: the six track tables then the sine table, 91 ints from byte 1088
        ResourceReader j = new ResourceReader("/res/j");
        // Byte 1088 + 360 = 1448 holds the 91st and last int, 65536 (1 << 16); the file must end 4
        // bytes later.
        assertEquals(65536, j.readInt(1088 + 4 * 90));
        try {
            j.readInt(1088 + 4 * 91);
            fail("/res/j is longer than its tables");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    private static void assertEnds(String path, int blocks) {
        ResourceReader reader = new ResourceReader(path);
        reader.skipBlocks(blocks);
        try {
            // After the expected count, one more skip has to run off the end, so the file holds
            // exactly that many blocks.
            reader.skipBlock();
            fail(path + " has more than " + blocks + " blocks");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    // A car stepped through a whole lap in each lane of every track, both ways round, never jumps
    // and ends where it started, in its own lane (crossovers swap the lanes and back).
    @Test
    public void everyLaneIsContinuousAndClosed() {
        int crossovers = 0;
        for (int n = 1; n <= 7; n++) {
            ResourceReader reader = new ResourceReader("/res/d" + n);
            // The fourth and last block of each d file is the track.
            reader.skipBlocks(3);
            byte[] track = reader.readBlock();
            for (int reversed = 0; reversed < 2; reversed++) {
                TrackPhysics level = new TrackPhysics(track, reversed == 1);
                for (int lane = 0; lane < 2; lane++) {
                    String where = "track " + n + (reversed == 1 ? " reversed" : "") + " lane " + lane;
                    CarState car = new CarState(level, null);
                    car.lane = lane == 1;
                    // Placed once at trackPos 0 so startX and startY are the lap's starting point.
                    level.advance(car);
                    int startX = car.posX;
                    int startY = car.posY;
                    boolean laneSwapped = false;
                    boolean lap = false;
                    while (!lap) {
                        int x = car.posX;
                        int y = car.posY;
                        car.trackPos += 2000;
                        lap = level.advance(car);
                        // This stays set once the lane differs at any step, while the end
                        // assertion still requires the lane to swap back.
                        laneSwapped |= car.lane != (lane == 1);
                        // 2000 units are under 2 pixels
                        int moved = TrackPhysics.unitsToPixels((int) Math.hypot(car.posX - x, car.posY - y));
                        assertTrue(where + " jumps " + moved + " px at tile " + car.tile, moved <= 2);
                    }
                    // Back at trackPos 0, the car must land within 64 units of where it started.
                    car.trackPos = 0;
                    level.advance(car);
                    assertEquals(where, startX, car.posX, 64);
                    assertEquals(where, startY, car.posY, 64);
                    assertEquals(where, lane == 1, car.lane);
                    if (laneSwapped) {
                        crossovers++;
                    }
                }
            }
        }
        assertTrue("a track has a crossover", crossovers > 0);
    }
}
