package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CarState on the shipped tracks and tables, with no host: the car has no GameScreen, and each
 * frame does what GameScreen.stepSprites and moveSprite do to a car (the computer's plan, update,
 * 12 ms moves, the lap bookkeeping). There are no layers here, so a sliding car never hits
 * anything. The last test checks that slicing on the real GameScreen, in the headless MIDlet.
 */
public class CarStateTest {

    // the frame length of GameScreen's ticker
    private static final int FRAME = 50;
    private static final int UNIT = 65536;

    // the race clock of the frames run so far (GameScreen's lastTime)
    private int clock;

    @BeforeClass
    public static void loadTables() {
        // The tables are static, so loading them once serves every test.
        ResourceReader j = new ResourceReader("/res/j");
        TrackPhysics.loadTables(j);
        MathTables.load(j);
        ResourceReader g = new ResourceReader("/res/g");
        // after the 6 palettes and 7 frames: the two data blocks
        CarState.attributeData = g.readBlockAt(13);
        CarState.physicsData = g.readBlockAt(14);
    }

    private static TrackPhysics track(int number, boolean reversed) {
        ResourceReader d = new ResourceReader("/res/d" + number);
        // The fourth block of a track resource is the one TrackPhysics is built from.
        d.skipBlocks(3);
        return new TrackPhysics(d.readBlock(), reversed);
    }

    // a car on the start line as startLevel sets it up, its race clock started
    private CarState car(TrackPhysics level, boolean lane) {
        CarState c = new CarState(level, null);
        c.lane = lane;
        level.advance(c);
        c.initialPos = c.startPos;
        start(c, level);
        return c;
    }

    // the frame in which GameScreen's countdown message ends: setTime(now), then the frame's step
    private void start(CarState c, TrackPhysics level) {
        // The clock is reset here, so every car built by car() races from 0 and the clock caps
        // count from its start.
        clock = 0;
        c.setTime(clock);
        step(c, level, false);
    }

    // one frame of GameScreen.stepSprites for one car; swap: moveSprite's setMode(3) after a lap
    private void frame(CarState c, TrackPhysics level, boolean swap) {
        clock += FRAME;
        step(c, level, swap);
    }

    private void step(CarState c, TrackPhysics level, boolean swap) {
        if (c.autoDrive) {
            // null because there are no other cars to plan against.
            c.updateAgainst(FRAME, null);
        }
        // Inactive cars, the ghosts here, go through updateAi instead of update.
        if (c.inactive) {
            c.updateAi(FRAME);
        } else {
            c.update(FRAME);
        }
        // Math.min makes the last slice the remainder, so the slices always add up to exactly the
        // frame.
        for (int done = 0; done < FRAME; done += 12) {
            c.move(Math.min(12, FRAME - done), level);
            c.refresh();
            // lapsSeen catches up with lapCount, so each lap is booked once. Its time uses the
            // frame's end, so lap times move in 50 ms steps.
            if (c.lapCount > c.lapsSeen) {
                // A ghost's lap times come from its route, not from this loop.
                if (!c.inactive) {
                    c.lapTimes[c.lapCount - 1] = (int) (clock - c.lapStart);
                    if (swap) {
                        c.setMode(3);
                    }
                }
                c.lapStart = clock;
                c.lapsSeen = c.lapCount;
            }
        }
    }

    private static int tileType(TrackPhysics level, int tile) {
        // Masking before the shift keeps a negative byte in 0..15: 0x25 gives 2 and 0xF0 gives 15.
        return (level.tileTypes[tile] & 0xF0) >> 4;
    }

    // where the track puts a car in that lane at that track position
    private static CarState onTrack(TrackPhysics level, int tile, boolean lane, int trackPos) {
        CarState c = new CarState(level, null);
        c.tile = tile;
        c.lane = lane;
        c.trackPos = trackPos;
        level.advance(c);
        return c;
    }

    private static int pixels(int units) {
        return Math.abs(TrackPhysics.unitsToPixels(units));
    }

    // ---- the data ----

    @Test
    public void shippedTablesGiveAttributesAndCollisionConstants() {
        // 60 bytes for 15 values is 4 bytes each.
        assertEquals("3 attributes x 5 values", 60, CarState.attributeData.length);
        CarState c = new CarState(track(1, false), null);
        assertTrue("inverse mass", c.inertia > 0);
        assertTrue("inverse moment", c.friction > 0);
    }

    // ---- in the slot ----

    @Test
    public void heldAtFullSpeedCompletesLapsAndCountsEachOnce() {
        TrackPhysics level = track(1, false);
        // the default car takes the outer lane's curves flat out
        CarState c = car(level, false);
        c.keys[0] = true;
        int lapLength = 0;
        for (int i = 0; i < level.tileTypes.length; i++) {
            // One lap of the outer lane is the sum of every tile's step in it.
            lapLength += level.getStep(i, false);
        }
        int top = 0;
        // The clock cap ends the loop if the car stops lapping, so a failure cannot hang the test.
        while (c.lapCount < 3 && clock < 60000) {
            frame(c, level, false);
            assertEquals("never leaves the slot", 0, c.mode);
            top = Math.max(top, c.speed);
        }
        assertEquals(3, c.lapCount);
        assertEquals("the gauge shows the speed", c.speed, c.distance);
        assertEquals("each lap is one track length", 3 * lapLength, c.distanceTravelled);
        // laps 2 and 3 are flying laps at top speed: length / speed
        int flying = (int) (1000L * lapLength / top);
        // 150 ms is three frames, which includes the lap times' own 50 ms steps.
        assertTrue(c.lapTimes[1] + " vs " + flying, Math.abs(c.lapTimes[1] - flying) < 150);
        assertTrue("the standing start is slower", c.lapTimes[0] > c.lapTimes[1]);
    }

    @Test
    public void withoutAccelerateTheCarSlowsToAStop() {
        TrackPhysics level = track(1, false);
        CarState c = car(level, false);
        c.keys[0] = true;
        for (int i = 0; i < 10; i++) {
            frame(c, level, false);
        }
        int moving = c.speed;
        assertTrue(moving > 0);
        c.keys[0] = false;
        frame(c, level, false);
        assertTrue(c.speed < moving);
        for (int i = 0; i < 40; i++) {
            frame(c, level, false);
        }
        assertEquals(0, c.speed);
    }

    @Test
    public void heldOnTheStartLineUntilTheClockRuns() {
        TrackPhysics level = track(1, false);
        CarState c = new CarState(level, null);
        level.advance(c);
        c.keys[0] = true;
        int x = c.posX;
        // the pre-race run of startLevel: moves only
        for (int i = 0; i < 4096; i++) {
            // 4096 moves of 10 ms, about 41 s, without setTime: the car must not creep.
            c.move(10, level);
        }
        assertEquals(x, c.posX);
        assertEquals(0, c.lapCount);
        // a perfect start: GameScreen sets boost before the clock starts
        c.boost = 65536;
        c.setTime(0);
        assertTrue("launched", c.speed > 0);
        for (int i = 0; i < 60; i++) {
            c.update(FRAME);
        }
        assertEquals("the boost runs out", 0, c.boost);
    }

    @Test
    public void aFrameMovesTheCarByTheFramesTimeOnly() {
        MidletTestSupport.startMidlet();
        // a time trial on track 1 with car 1 (grip 800000), its ticker stopped, driven flat out
        GameScreen g = MidletTestSupport.startRace(MidletTestSupport.ROW_TRIAL, 1, 0);
        g.stopTicker();
        CarState c = g.primarySprite;
        int last = -1;
        for (int i = 0; i < 2000; i++) {
            // Top speed is reached when the speed stops changing between frames. Requiring lap 1
            // and leaving out the last two tiles keeps the measured frame off the finish line.
            boolean flatOut = g.state == 4 && c.mode == 0 && c.keys[0] && c.speed == last;
            if (flatOut && c.lapCount == 1 && c.tile < g.level.tileTypes.length - 2) {
                break;
            }
            last = c.speed;
            MidletTestSupport.drive(g, 800000);
            MidletTestSupport.warp(g, FRAME);
            g.run();
        }
        assertEquals("at top speed in the slot", last, c.speed);
        int before = c.distanceTravelled + c.trackPos;
        // 50 ms is not a multiple of 12: slices of 12, 12, 12, 12 and 2 (the old loop added 12)
        g.stepSprites(FRAME);
        int moved = c.distanceTravelled + c.trackPos - before;
        assertEquals(0, c.mode);
        assertEquals(last, c.speed);
        // Each slice truncates on its own. At 208333 the slices give 4 * 2499 + 416 = 10412, where
        // one 50 ms step would give 10416.
        assertEquals(4 * (last * 12 / 1000) + last * 2 / 1000, moved);
        MidletTestSupport.toMainMenu();
    }

    // ---- out of the slot ----

    @Test
    public void tooFastIntoACurveLeavesTheSlotSlidesAndIsPutBack() {
        TrackPhysics level = track(1, false);
        // the inner lane's curves are too tight for the default car at full speed
        CarState c = car(level, true);
        c.keys[0] = true;
        while (c.mode == 0 && clock < 20000) {
            frame(c, level, false);
        }
        assertEquals("sliding", 1, c.mode);
        assertEquals("in a curve", 2, tileType(level, c.tile));
        assertTrue(c.isSkidding());
        int crashTile = c.tile;
        int crashPos = c.trackPos;
        int slideX = c.posX;
        int slideY = c.posY;
        int sliding = c.velocity.measure();
        assertTrue("slides on at its speed", sliding > 100000);
        // a few frames on it has slid away from the track, slower and turned by its spin
        int heading = c.heading;
        for (int i = 0; i < 4; i++) {
            frame(c, level, false);
        }
        assertEquals(1, c.mode);
        assertTrue(pixels(c.posX - slideX) + pixels(c.posY - slideY) > 10);
        assertTrue(c.velocity.measure() < sliding);
        assertTrue("spins", c.heading != heading);
        while (c.mode == 1 && clock < 30000) {
            frame(c, level, false);
        }
        assertEquals("back in the slot", 0, c.mode);
        assertFalse(c.isSkidding());
        // where it left the slot, standing
        assertEquals(crashTile, c.tile);
        assertTrue(c.speed < 20000);
        CarState there = onTrack(level, c.tile, c.lane, c.trackPos);
        assertEquals(there.posX, c.posX);
        assertEquals(there.posY, c.posY);
        assertTrue(Math.abs(c.trackPos - crashPos) < 20000);
    }

    @Test
    public void moreGripTakesTheSameCurveFlatOut() {
        TrackPhysics level = track(1, false);
        CarState c = car(level, true);
        // the slowest top speed with the best grip is under the inner curve's limit
        c.setAttribute(0, 0);
        c.setAttribute(2, 4);
        c.keys[0] = true;
        while (c.lapCount < 1 && clock < 20000) {
            frame(c, level, false);
            assertEquals(0, c.mode);
        }
        assertEquals(1, c.lapCount);
    }

    @Test
    public void fallingFliesAndLandsAndImpulsesPushAndTurn() {
        TrackPhysics level = track(1, false);
        CarState c = car(level, true);
        c.speed = 150000;
        // finish takes the car out of the slot and into mode 1, sliding.
        c.finish();
        assertEquals(1, c.mode);
        // GameScreen.resolveCollision: the car slid off the raised road
        c.height = 16384;
        c.move(12, level);
        assertEquals("in the air", 4, c.mode);
        int lastHeight = c.height;
        while (c.mode == 4) {
            c.move(12, level);
            // Height must fall on every step while in the air.
            assertTrue(c.height < lastHeight);
            lastHeight = c.height;
        }
        assertEquals("landed and sliding", 1, c.mode);
        assertEquals(0, c.height);
        // an impulse along a normal through the centre pushes; off the centre it also turns
        MathTables normal = new MathTables(0, UNIT, 0);
        int vy = c.velocity.y;
        c.applyImpulse(20000, normal, new MathTables(0, 0, 0));
        // Through the centre only the velocity changes, by the impulse times inertia in 16.16; an
        // inertia of 32768 would add 10000.
        assertEquals(vy + (int) ((long) 20000 * c.inertia >> 16), c.velocity.y);
        vy = c.velocity.y;
        int heading = c.heading;
        int x = c.posX;
        // The same push applied 4096 to the side of the centre also sets the car spinning.
        c.applyImpulse(20000, normal, new MathTables(4096, 0, 0));
        assertTrue(c.velocity.y > vy);
        c.move(12, level);
        int turned = c.heading - heading;
        assertTrue("pushed down at its right side it turns clockwise: " + turned, turned > 0 && turned < 65536);
        // resetContact undoes the last move, restoring both position and heading.
        c.resetContact();
        assertEquals("back before the step into the wall", x, c.posX);
        assertEquals(heading, c.heading);
        // lane change and other modes are ignored while sliding; reset puts it back
        c.setMode(3);
        assertEquals(1, c.mode);
        c.reset();
        assertEquals(0, c.mode);
        assertFalse(c.midContact || c.contactFlag || c.contactSkip);
    }

    // ---- lane change ----

    @Test
    public void laneChangeCrossesSidewaysAndEndsInTheOtherLane() {
        TrackPhysics level = track(1, false);
        CarState c = car(level, false);
        c.keys[0] = true;
        frame(c, level, false);
        c.keys[1] = true;
        frame(c, level, false);
        assertEquals("changing lane", 3, c.mode);
        // halfway: off both lanes, between them
        frame(c, level, false);
        CarState from = onTrack(level, c.tile, c.lane, c.trackPos);
        // The target lane's position is nextTrackPos, not trackPos.
        CarState to = onTrack(level, c.tile, !c.lane, c.nextTrackPos);
        int gap = pixels(from.posX - to.posX) + pixels(from.posY - to.posY);
        int offFrom = pixels(c.posX - from.posX) + pixels(c.posY - from.posY);
        int offTo = pixels(c.posX - to.posX) + pixels(c.posY - to.posY);
        assertEquals("the lanes are 16 px apart", 16, gap);
        // The +1 allows for pixel rounding in the two distances.
        assertTrue(offFrom > 0 && offTo > 0 && offFrom + offTo <= gap + 1);
        // At most 10 frames, half a second, for the change to finish.
        for (int i = 0; i < 10 && c.mode == 3; i++) {
            frame(c, level, false);
        }
        assertEquals(0, c.mode);
        assertTrue("in the inner lane", c.lane);
        assertTrue(c.mirrored);
        CarState there = onTrack(level, c.tile, true, c.trackPos);
        assertEquals(there.posX, c.posX);
        assertEquals(there.posY, c.posY);
        // the key is still held: no change back until it is pressed again
        frame(c, level, false);
        assertEquals(0, c.mode);
        c.keys[1] = false;
        frame(c, level, false);
        c.keys[1] = true;
        frame(c, level, false);
        assertEquals(3, c.mode);
    }

    @Test
    public void afterALapTheLaneChangeWaitsForAStraight() {
        TrackPhysics level = track(1, false);
        CarState c = car(level, false);
        c.keys[0] = true;
        // drive into the first curve
        while (tileType(level, c.tile) != 2) {
            frame(c, level, false);
        }
        // Asked for in a curve, the change is held back, not dropped.
        c.setMode(3);
        frame(c, level, false);
        assertEquals("not in a curve", 0, c.mode);
        while (tileType(level, c.tile) == 2) {
            frame(c, level, false);
        }
        frame(c, level, false);
        assertEquals("on the straight after it", 3, c.mode);
    }

    // ---- the computer ----

    @Test
    public void theComputerFinishesFiveLapsByItselfOnEveryTrack() {
        for (int number = 1; number <= 7; number++) {
            for (int aiSpeed = 0; aiSpeed <= 2; aiSpeed++) {
                // aiSpeed 1 runs the track reversed, so both directions are covered.
                TrackPhysics level = track(number, aiSpeed == 1);
                CarState c = car(level, true);
                c.autoDrive = true;
                c.aiSpeed = aiSpeed;
                // the hardest opponent of GameScreen.levelTable
                c.setAttribute(0, 4);
                c.setAttribute(2, 3);
                int slowest = Integer.MAX_VALUE;
                while (c.lapCount < 5 && clock < 120000) {
                    // With swap, each lap asks for a lane change, as moveSprite does.
                    frame(c, level, true);
                    String where = "track " + number + " aiSpeed " + aiSpeed + " at " + clock;
                    // Only modes 0 and 3 are allowed, so the computer never leaves the slot.
                    assertTrue(where, c.mode == 0 || c.mode == 3);
                    if (tileType(level, c.tile) == 2 && c.lane) {
                        slowest = Math.min(slowest, c.speed);
                    }
                }
                assertEquals(5, c.lapCount);
                // If the car never reaches an inner-lane curve, slowest stays Integer.MAX_VALUE
                // and this fails.
                assertTrue("brakes for the inner curves", slowest < 160000);
                assertTrue(c.hasCheckpoints);
            }
        }
    }

    @Test
    public void aHarderComputerIsFaster() {
        int[] total = new int[3];
        for (int aiSpeed = 0; aiSpeed <= 2; aiSpeed++) {
            TrackPhysics level = track(3, false);
            CarState c = car(level, true);
            c.autoDrive = true;
            c.aiSpeed = aiSpeed;
            while (c.lapCount < 5 && clock < 120000) {
                frame(c, level, true);
            }
            assertEquals(5, c.lapCount);
            // car() resets the clock, so each total is the time for five laps.
            total[aiSpeed] = clock;
        }
        assertTrue(total[0] > total[1] && total[1] > total[2]);
    }

    // ---- the ghost ----

    @Test
    public void aRecordedRouteReplaysToTheSameLapsAndLapTimes() {
        TrackPhysics level = track(2, false);
        CarState driver = new CarState(level, null);
        level.advance(driver);
        driver.initialPos = driver.startPos;
        driver.racing = true;
        driver.prepareRace();
        // the pre-race run is not recorded
        for (int i = 0; i < 4096; i++) {
            driver.move(10, level);
        }
        driver.autoDrive = true;
        start(driver, level);
        int[] lapFrames = new int[5];
        int[] xs = new int[2000];
        int[] ys = new int[2000];
        int frames = 0;
        // The route appears once five laps are done; 2000 frames, or 100 s, cap the wait.
        while (driver.route == null && frames < xs.length) {
            frame(driver, level, true);
            xs[frames] = driver.posX;
            ys[frames] = driver.posY;
            frames++;
            // lapFrames holds the 1-based frame count at which each lap first counted. 0 means not
            // yet, which a real count never is.
            if (driver.lapCount > 0 && lapFrames[driver.lapCount - 1] == 0) {
                lapFrames[driver.lapCount - 1] = frames;
            }
        }
        assertNotNull("the route is complete after five laps", driver.route);
        assertEquals(5, driver.lapCount);
        // samples of 100 ms from the clock's start: the race time's worth, no more (the count
        // follows the lap count byte, 5 lap times and the interval)
        int samples = (driver.route[23] & 0xFF) << 24 | (driver.route[24] & 0xFF) << 16
                | (driver.route[25] & 0xFF) << 8 | (driver.route[26] & 0xFF);
        // One sample per 100 ms, counting the one at 0, give or take one: a clock of 61250 gives
        // 613.
        assertEquals(clock / 100 + 1, samples, 1);

        CarState ghost = new CarState(level, null);
        ghost.inactive = true;
        level.advance(ghost);
        ghost.loadRoute(driver.route);
        for (int k = 0; k < 5; k++) {
            assertEquals("lap " + (k + 1), driver.lapTimes[k], ghost.lapTimes[k]);
        }
        start(ghost, level);
        for (int f = 0; f < frames; f++) {
            frame(ghost, level, true);
            // The ghost may drift from the recorded car by 2 px at most in each frame.
            assertTrue("frame " + f, pixels(ghost.posX - xs[f]) <= 2 && pixels(ghost.posY - ys[f]) <= 2);
            for (int k = 0; k < 5; k++) {
                if (lapFrames[k] == f + 1) {
                    assertEquals("the ghost passes lap " + (k + 1) + " in the same frame", k + 1, ghost.lapCount);
                }
            }
        }
        assertEquals(5, ghost.lapCount);
        // move leaves a ghost where the route put it
        int x = ghost.posX;
        ghost.move(12, level);
        assertEquals(x, ghost.posX);
        // no route: the ghost stays on the start line
        CarState none = new CarState(level, null);
        none.inactive = true;
        level.advance(none);
        none.loadRoute(null);
        none.setTime(0);
        int start = none.posX;
        // 5000 ms of updateAi without a route must not move the car.
        none.updateAi(5000);
        assertEquals(start, none.posX);
        assertNull(none.route);
    }

    // ---- drawing ----

    @Test
    public void refreshPicksFrameAndTurnFromTheHeading() {
        // The static tables are set here and cleared in finally so that no other test sees them.
        CarState.frameWidths = new byte[] {8, 12, 14, 16, 17, 16, 14};
        CarState.frameHeights = new byte[] {14, 16, 17, 16, 14, 12, 8};
        try {
            CarState c = new CarState(track(1, false), null);
            // anchorX and anchorY are half the frame's width and height, swapped when orient is
            // odd: heading 120 has shape 2 (14 x 17) and anchors 8, 7.
            int[][] expect = {
                // heading, shape, orient, anchorX, anchorY
                {0, 0, 0, 4, 7}, {44, 3, 0, 8, 8}, {97, 0, 1, 7, 4}, {120, 2, 1, 8, 7},
                {180, 0, 2, 4, 7}, {255, 5, 2, 8, 6}, {356, 6, 3, 4, 7},
            };
            // orient is the quarter turn, and shape is the rest of the heading rounded to the
            // nearest 15 degrees: 255 gives orient 2 and 75 / 15 = 5.
            for (int i = 0; i < expect.length; i++) {
                c.heading = expect[i][0] << 16;
                c.refresh();
                String at = "heading " + expect[i][0];
                assertEquals(at, expect[i][1], c.shape);
                assertEquals(at, expect[i][2], c.orient);
                assertEquals(at, expect[i][3], c.anchorX);
                assertEquals(at, expect[i][4], c.anchorY);
            }
        } finally {
            CarState.frameWidths = null;
            CarState.frameHeights = null;
        }
    }
}
