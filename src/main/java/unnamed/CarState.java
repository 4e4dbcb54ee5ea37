package unnamed;

import com.kuju.j2me.francis.FrancisMidlet;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

/**
 * One car of a race. Its track position (tile, trackPos, lane) is shared with TrackPhysics, which
 * turns it into posX/posY/heading. Speeds are track units per second (65536 = one tile = 64 px
 * per second), positions 16.16 tiles, angles degrees << 16 (heading is a compass bearing on
 * screen, clockwise from up).
 * Modes: 0 in its slot, 1 out of it and sliding, 3 changing lane, 4 in the air (fallen off the
 * raised road). The physics tables come from the two data blocks of /res/g (car_tables.py).
 */
public final class CarState {

    // the turned frame sizes (GameScreen sets them after loading the frames)
    public static byte[] frameWidths;
    /**
     * Indexed by shape 0..6. refresh swaps width and height for quarter-turned frames.
     */
    public static byte[] frameHeights;
    // the two data blocks of /res/g: attribute table and physics constants (car_tables.py)
    public static byte[] attributeData;
    public static byte[] physicsData;

    // track position, shared with TrackPhysics
    public int tile;
    public int trackPos;
    public boolean lane;
    public int lapCount;
    public int lastIndex;
    public int distanceTravelled;
    public int stopIndex;
    public MathTables vec = new MathTables();
    /**
     * The direction of travel as a 16.16 unit vector; in the slot, velocity is motion * speed >>
     * 16.
     */
    public MathTables motion = new MathTables();
    public int heading;
    public int posX;
    public int posY;
    /**
     * Units per second. While sliding it is the length of velocity.
     */
    public int speed;
    // set for a computer-driven car: TrackPhysics then calls resetProgress at each tile-type change
    public boolean hasCheckpoints;

    // the trackPos on tile 0 where the car starts (the start line); GameScreen copies it to
    // initialPos, where setTime lines the car up when the race clock starts
    public int startPos;
    public int initialPos;
    // the player's car until it finishes (the route is recorded only while it is set)
    public boolean racing;
    public boolean autoDrive;
    // 0..2, how hard the computer drives: the share of the grip limit it dares, 84, 90 or 96 %
    public int aiSpeed;
    // a ghost: driven by updateAi from a recorded route, never moved or hit
    public boolean inactive;
    // 0 accelerate, 1 lane change
    public boolean[] keys = new boolean[2];
    public long lapStart;
    public long pausedTotal;
    // lapTimes[k] is the time of lap k + 1 in ms; room for more laps than a race has
    public int[] lapTimes = new int[8];
    public int lapsSeen;
    // the camera's look-ahead in track units
    public int leadX;
    public int leadY;
    public int mode;
    // units per second; in the slot it is motion * speed
    public MathTables velocity = new MathTables();
    public int shape;
    public int orient;
    public int anchorX;
    public int anchorY;
    // inverse mass and inverse moment of inertia for GameScreen.computeImpulse (16.16)
    public int inertia;
    public int friction;
    public boolean midContact;
    public boolean contactFlag;
    public boolean contactSkip;
    // height over the ground while falling off the raised road (GameScreen starts it at 16384)
    public int height;
    // during a lane change: trackPos scaled to the other lane (TrackPhysics.computeSpeed)
    public int nextTrackPos;
    // flipped with each lane change: the car runs the other lane of its pair than it started in
    public boolean mirrored;
    // the speed a car keeps when a collision puts it back into its slot: half its slot speed
    public int baseSpeed;
    // 65536 after a perfect start (accelerate held at the last count), then it runs out
    public int boost;
    // the gauge under the track: distance covered per second (the car's speed)
    public int distance;
    // the recorded route, complete once the race is over (prepareRace, loadRoute's format)
    public byte[] route;

    // attributes and physics constants read from the data blocks
    private static final int ATTR_TOP = 0;
    private static final int ATTR_ACCEL = 1;
    private static final int ATTR_GRIP = 2;
    private static final int COAST = 0;
    private static final int SLIDE_DECEL = 1;
    private static final int SPIN_DECAY = 2;
    private static final int INERTIA = 3;
    private static final int FRICTION = 4;
    private static final int GRAVITY = 5;
    private static final int LANE_RATE = 6;
    private static final int SPIN_OUT = 7;
    private static final int STOP_SPEED = 8;
    private static final int REST_TIME = 9;
    private static final int LAUNCH = 10;
    private static final int BOOST_TIME = 11;
    private static final int LANE_TURN = 12;
    private static final int MAX_SLIDE = 13;
    /**
     * Five settings per attribute: attribute a with value v is at a * 5 + v.
     */
    private static int[] attributeTable;
    private static int[] physics;
    /**
     * The arrays last parsed. They are compared by identity, so the same array is never parsed
     * twice.
     */
    private static byte[] parsedAttributes;
    private static byte[] parsedPhysics;

    private static final int FULL_TURN = 360 << 16;
    // degrees << 16 per 16.16 radian: 180 / pi * 65536
    private static final long DEGREES_PER_RADIAN = 3754936L;
    // a race is five laps; the route is complete after the fifth
    private static final int RACE_LAPS = 5;
    // the route keeps a position every SAMPLE_MS of race time, for at most MAX_SAMPLES
    private static final int SAMPLE_MS = 100;
    /**
     * 6000 samples at 100 ms cover 600 s of race. Past that no more samples are kept, and the
     * replay stands on the last one.
     */
    private static final int MAX_SAMPLES = 6000;
    private static final int SAMPLE_BYTES = 6;
    // the computer keeps this far behind a slower car ahead in its lane
    private static final int FOLLOW_GAP = 32768;

    private TrackPhysics level;
    private GameScreen screen;
    private int topSpeed;
    private int acceleration;
    private int grip;
    // sliding: spin in 16.16 radians per second (positive turns clockwise on screen)
    private int spin;
    // falling: vertical speed in height units per second
    private int climb;
    private boolean airborne;
    private int restTime;
    private int slideTime;
    // the position before the last sliding step, which resetContact goes back to
    private int lastX;
    private int lastY;
    private int lastHeading;
    // lane change: the share of the crossing done (16.16); pendingLane waits for a straight
    private int laneProgress;
    private boolean pendingLane;
    private boolean laneKeyHeld;
    // race clock: runs from setTime, in ms of race time (pauses excluded: it adds frame times)
    private boolean clockRunning;
    private int raceTime;
    // GameScreen starts the clock inside a frame whose time it has already measured: laps are
    // timed from setTime's now, so that frame's time does not count here either
    private boolean startFrame;
    // recording: the race time of each lap's end, the samples so far
    private boolean recording;
    private int[] lapMarks = new int[RACE_LAPS];
    private byte[] samples;
    private int sampleCount;
    private int nextSampleTime;
    private int prevTime;
    private int prevX;
    private int prevY;
    private int prevHeading;
    // replay
    private byte[] routeData;
    private int routeLaps;
    private int routeInterval;
    private int routeSamples;
    private int routeOffset;
    private int[] routeMarks;
    private int replayTime;
    // the computer's braking plan: the next tile-type changes ahead and the lane it has there
    private int[] planTile = new int[4];
    private boolean[] planLane = new boolean[4];
    private int planCount;
    private boolean planned;
    private CarState other;
    // scratch car for positions in the other lane and the plan's look-ahead
    private CarState probe;

    public CarState(TrackPhysics level, GameScreen screen) {
        this.level = level;
        this.screen = screen;
        // The tables load first because setAttribute reads attributeTable. Each attribute starts
        // at its middle value, 2.
        loadTables();
        setAttribute(ATTR_TOP, 2);
        setAttribute(ATTR_ACCEL, 2);
        setAttribute(ATTR_GRIP, 2);
        if (physics != null) {
            inertia = physics[INERTIA];
            friction = physics[FRICTION];
        }
        startPos = 0;
        trackPos = startPos;
    }

    // reads the data blocks once each time GameScreen hands over new ones; with none (the
    // calibration run before /res/g is read) the car has no speed and never leaves tile 0
    private static void loadTables() {
        if (attributeData != null && attributeData != parsedAttributes) {
            attributeTable = toInts(attributeData);
            parsedAttributes = attributeData;
        }
        if (physicsData != null && physicsData != parsedPhysics) {
            physics = toInts(physicsData);
            parsedPhysics = physicsData;
        }
    }

    private static int[] toInts(byte[] data) {
        // Trailing bytes that do not fill an int are dropped.
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; i++) {
            values[i] = (data[4 * i] & 0xFF) << 24 | (data[4 * i + 1] & 0xFF) << 16
                    | (data[4 * i + 2] & 0xFF) << 8 | (data[4 * i + 3] & 0xFF);
        }
        return values;
    }

    private static int constant(int index) {
        return physics == null ? 0 : physics[index];
    }

    // advance found the end of the slot (tile type 0): the car runs off it at the speed set there
    public final void finish() {
        leaveSlot();
    }

    /**
     * The computer's braking plan restarts from its checkpoint n (0: planned afresh). TrackPhysics
     * calls it at each tile-type change, where the first checkpoint has just been reached.
     */
    public final void resetProgress(int checkpoint) {
        // Checkpoints before n are kept, and the plan is extended from the last kept one. A
        // negative n empties the plan; an n past the plan keeps all of it.
        if (checkpoint < planCount) {
            planCount = checkpoint < 0 ? 0 : checkpoint;
        }
        planned = false;
    }

    // attribute 0 top speed, 1 acceleration, 2 grip; value 0..4 picks the row of data block A
    public final void setAttribute(int attribute, int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 4) {
            value = 4;
        }
        // Attribute 1 with value 3 reads entry 8. Without a table every setting is 0.
        int setting = attributeTable == null ? 0 : attributeTable[attribute * 5 + value];
        if (attribute == ATTR_TOP) {
            topSpeed = setting;
        } else if (attribute == ATTR_ACCEL) {
            acceleration = setting;
        } else if (attribute == ATTR_GRIP) {
            grip = setting;
        }
    }

    // records this car's route through the race, from the moment the race clock starts
    public final void prepareRace() {
        recording = true;
        route = null;
        // Room for 64 samples to start with; recordTo doubles the array as it fills.
        samples = new byte[64 * SAMPLE_BYTES];
        sampleCount = 0;
        for (int i = 0; i < lapMarks.length; i++) {
            lapMarks[i] = 0;
        }
    }

    /**
     * Route format (big-endian): lap count L (1 byte), L lap times in ms (ints), the sample
     * interval in ms (short), the sample count N (int), then N samples of 6 bytes: posX >> 6 and
     * posY >> 6 (shorts, 1/16 px) and the heading as a share of a full turn (unsigned short,
     * heading = value * 360). Sample k is the car's position at race time k * interval; lap k
     * ends when the race time passes the sum of the first k lap times.
     */
    public final void loadRoute(byte[] data) {
        routeData = null;
        routeLaps = 0;
        replayTime = 0;
        if (data == null || data.length < 1) {
            return;
        }
        int laps = data[0] & 0xFF;
        int offset = 1 + 4 * laps;
        // The header with the sample interval and count is incomplete, so nothing is replayed.
        if (data.length < offset + 6) {
            return;
        }
        // At least eight slots, more for a longer route.
        lapTimes = new int[laps > 8 ? laps : 8];
        routeMarks = new int[laps];
        int sum = 0;
        for (int k = 0; k < laps; k++) {
            lapTimes[k] = readInt(data, 1 + 4 * k);
            sum += lapTimes[k];
            // Running totals: laps of 30000 and 31000 ms give marks 30000 and 61000.
            routeMarks[k] = sum;
        }
        routeLaps = laps;
        // An unsigned short; 0 falls back to SAMPLE_MS.
        routeInterval = (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
        if (routeInterval <= 0) {
            routeInterval = SAMPLE_MS;
        }
        routeSamples = readInt(data, offset + 2);
        routeOffset = offset + 6;
        // a cut-off route replays as far as it goes
        int room = (data.length - routeOffset) / SAMPLE_BYTES;
        if (routeSamples > room) {
            routeSamples = room;
        }
        // A count read as a negative int replays nothing.
        if (routeSamples < 0) {
            routeSamples = 0;
        }
        routeData = data;
    }

    /**
     * The countdown is over: the car's race clock starts now. Until then a car stays on the start
     * line (move holds it); here it is lined up at initialPos on tile 0, in case the pre-race run
     * pushed it, and a perfect start (boost) sends it off at the launch speed.
     */
    public final void setTime(long now) {
        lapStart = now;
        pausedTotal = 0;
        // A second call leaves the car where it is. A ghost is placed by updateAi instead.
        if (!clockRunning && !inactive) {
            tile = 0;
            trackPos = initialPos;
            lapCount = 0;
            lapsSeen = 0;
            distanceTravelled = 0;
            for (int i = 0; i < lapTimes.length; i++) {
                lapTimes[i] = 0;
            }
            reset();
            if (boost > 0) {
                // A full boost of 65536 gives the whole launch speed; a smaller boost gives that
                // share of it.
                speed = (int) ((long) constant(LAUNCH) * boost >> 16);
            }
        }
        clockRunning = true;
        startFrame = true;
        raceTime = 0;
        replayTime = 0;
        nextSampleTime = 0;
        prevTime = 0;
        // The first sample, at race time 0, is the position set here.
        prevX = posX;
        prevY = posY;
        prevHeading = heading;
    }

    // position and heading from the track position (lane as it is)
    public final void updateTrackPosition() {
        if (level.advance(this)) {
            completeLap();
        }
    }

    // the computer's driving: accelerate unless a curve ahead (or a slower car) says brake
    public final void updateAgainst(int simTime, CarState other) {
        this.other = other;
        hasCheckpoints = true;
        keys[1] = false;
        if (mode == 0 || mode == 3) {
            keys[0] = throttle(level);
        }
    }

    /**
     * The frame's input and clocks. The lane key starts a lane change when pressed; the
     * accelerate key is applied to the speed by move, slice by slice, so a long frame drives the
     * same as short ones. The route is sampled here, before the frame's moves.
     */
    public final void update(int simTime) {
        if (inactive || !clockRunning) {
            return;
        }
        if (startFrame) {
            startFrame = false;
            simTime = 0;
        }
        // Sampled before raceTime moves on, so each position matches the time it was reached.
        if (recording && racing) {
            recordTo(raceTime, posX, posY, heading);
        }
        raceTime += simTime;
        // Only a new press starts a change, so a held key starts one change, not one per frame.
        if (keys[1] && !laneKeyHeld && mode == 0) {
            startLaneChange();
        }
        laneKeyHeld = keys[1];
        if (boost > 0) {
            int time = constant(BOOST_TIME);
            // The boost runs out linearly over BOOST_TIME ms. With 1000 there, a 50 ms frame takes
            // 3276 off.
            boost = time <= 0 ? 0 : boost - (int) (65536L * simTime / time);
            if (boost < 0) {
                boost = 0;
            }
        }
    }

    // a ghost: its position at the race time from the route, its laps as the route passes them
    public final void updateAi(int simTime) {
        if (routeData == null || !clockRunning) {
            return;
        }
        if (startFrame) {
            startFrame = false;
            simTime = 0;
        }
        replayTime += simTime;
        // Laps pass on the route's lap marks, not on the track.
        while (lapCount < routeLaps && replayTime >= routeMarks[lapCount]) {
            lapCount++;
        }
        if (routeSamples == 0) {
            return;
        }
        // With a 100 ms interval and replayTime 1234, index is 12 and share is 22282, 0.34 of the
        // way to sample 13.
        int index = replayTime / routeInterval;
        int share = (int) (((long) (replayTime % routeInterval) << 16) / routeInterval);
        // Past the last sample the ghost stands on it.
        if (index >= routeSamples - 1) {
            index = routeSamples - 1;
            share = 0;
        }
        int next = index + 1 < routeSamples ? index + 1 : index;
        int x0 = sampleX(index);
        int y0 = sampleY(index);
        int dx = sampleX(next) - x0;
        int dy = sampleY(next) - y0;
        int h0 = sampleHeading(index);
        posX = x0 + (int) ((long) dx * share >> 16);
        posY = y0 + (int) ((long) dy * share >> 16);
        heading = wrap(h0 + (int) ((long) signedTurn(sampleHeading(next) - h0) * share >> 16));
        // The distance between the two samples per interval, scaled to units per second; it is 0
        // once the ghost stands.
        speed = next == index ? 0 : (int) (length(dx, dy) * 1000 / routeInterval);
        distance = speed;
    }

    /**
     * One time slice: in the slot (modes 0 and 3) the car drives along the track, out of it
     * (modes 1 and 4) it slides or flies freely. A ghost is left where updateAi put it.
     */
    public final void move(int timeSlice, TrackPhysics level) {
        if (inactive) {
            return;
        }
        if (mode == 0 || mode == 3) {
            drive(timeSlice, level);
        } else {
            slide(timeSlice);
        }
        // the camera looks ahead a quarter second of travel, easing toward it
        int ease = timeSlice > 200 ? 200 : timeSlice;
        leadX += (int) ((long) (velocity.x / 4 - leadX) * ease / 200);
        leadY += (int) ((long) (velocity.y / 4 - leadY) * ease / 200);
        distance = speed;
    }

    private void drive(int timeSlice, TrackPhysics level) {
        int turnedFrom = heading;
        if (!clockRunning) {
            // held on the start line until the countdown is over
            speed = 0;
        } else {
            if (autoDrive) {
                keys[0] = throttle(level);
            }
            // A full boost doubles the acceleration.
            int accel = acceleration + (int) ((long) acceleration * boost >> 16);
            if (keys[0] && speed < topSpeed) {
                speed += accel * timeSlice / 1000;
                if (speed > topSpeed) {
                    speed = topSpeed;
                }
            } else {
                // Holding accelerate above topSpeed (after a hit, up to twice it) coasts down to
                // topSpeed and no further.
                int floor = keys[0] ? topSpeed : 0;
                speed -= constant(COAST) * timeSlice / 1000;
                if (speed < floor) {
                    speed = floor;
                }
            }
        }
        baseSpeed = speed / 2;
        if (pendingLane && mode == 0 && isStraight(tile)) {
            startLaneChange();
        }
        trackPos += (int) ((long) speed * timeSlice / 1000);
        // advance moves at most one tile per call
        int guard = level.tileTypes.length + 1;
        do {
            if (level.advance(this)) {
                completeLap();
            }
            if (mode != 0 && mode != 3) {
                // the end of the slot: finish() has sent the car sliding
                return;
            }
        } while (trackPos >= level.getStep(tile, lane) && --guard > 0);
        if (mode == 3) {
            crossLanes(timeSlice, level);
        }
        velocity.x = (int) ((long) motion.x * speed >> 16);
        velocity.y = (int) ((long) motion.y * speed >> 16);
        velocity.z = 0;
        // too fast for the curve: the car leaves its slot
        int radius = radius(tileType(tile), lane);
        // The grip needed, v * v / r, is more than the car has. Long, because speed squared
        // overflows an int.
        if (radius > 0 && (long) speed * speed > (long) grip * radius) {
            leaveSlot();
            // it spins the way the track was turning
            int turn = signedTurn(heading - turnedFrom);
            spin = turn > 0 ? constant(SPIN_OUT) : turn < 0 ? -constant(SPIN_OUT) : 0;
        }
    }

    // a lane change in progress: sideways across to the other lane, turned toward it
    private void crossLanes(int timeSlice, TrackPhysics level) {
        nextTrackPos = level.computeSpeed(this);
        laneProgress += (int) ((long) constant(LANE_RATE) * timeSlice / 1000);
        // 65536 is the whole crossing. The car then runs the other lane, with nextTrackPos as its
        // track position.
        if (laneProgress >= 65536) {
            trackPos = nextTrackPos;
            lane = !lane;
            mirrored = !mirrored;
            mode = 0;
            laneProgress = 0;
            updateTrackPosition();
            // The plan's lanes were worked out for the old lane, so it is planned afresh.
            resetProgress(0);
            return;
        }
        CarState p = probe();
        p.tile = tile;
        p.lane = !lane;
        p.trackPos = nextTrackPos;
        // The probe stands at the same point in the other lane, so dx, dy is the way across.
        level.advance(p);
        int dx = p.posX - posX;
        int dy = p.posY - posY;
        // eased: 3t^2 - 2t^3
        long t = laneProgress;
        // At t 32768 (halfway), 49152 - 16384 gives 32768, half the way across. t cubed stays
        // under 2^49, inside a long.
        int share = (int) ((3 * t * t >> 16) - (2 * t * t * t >> 32));
        // Added to the position that advance gave for this lane, so each slice starts from the
        // lane again.
        posX += (int) ((long) dx * share >> 16);
        posY += (int) ((long) dy * share >> 16);
        // the other lane on the right of the direction of travel turns the car clockwise
        long side = -(long) motion.y * dx + (long) motion.x * dy;
        // 0 at both ends and 65536 halfway, so the car turns most mid-crossing and runs straight
        // again at the end.
        int bell = (int) (4 * t * (65536 - t) >> 16);
        int tilt = (int) ((long) constant(LANE_TURN) * bell >> 16);
        heading = wrap(heading + (side > 0 ? tilt : side < 0 ? -tilt : 0));
    }

    private void startLaneChange() {
        mode = 3;
        laneProgress = 0;
        pendingLane = false;
        nextTrackPos = level.computeSpeed(this);
    }

    // out of the slot: slides along its last direction, spinning, until friction stops it
    private void slide(int timeSlice) {
        // Kept before the step so that resetContact can undo it.
        lastX = posX;
        lastY = posY;
        lastHeading = heading;
        posX += (int) ((long) velocity.x * timeSlice / 1000);
        posY += (int) ((long) velocity.y * timeSlice / 1000);
        heading = wrap(heading + (int) (((long) spin * DEGREES_PER_RADIAN >> 16) * timeSlice / 1000));
        // GameScreen lifts a car that slides off the raised road to 16384: it flies (mode 4)
        if (height > 0 && !airborne) {
            airborne = true;
            climb = 0;
            mode = 4;
        }
        if (airborne) {
            // Only in the air: gravity pulls climb down until the car lands.
            climb -= constant(GRAVITY) * timeSlice / 1000;
            height += (int) ((long) climb * timeSlice / 1000);
            if (height <= 0) {
                // landed: it slides on the ground below the road
                height = 0;
                climb = 0;
                airborne = false;
                mode = 1;
            }
        }
        int moving = length(velocity.x, velocity.y);
        // The sliding speed falls only on the ground; in the air the car keeps its velocity.
        if (height == 0) {
            int loss = constant(SLIDE_DECEL) * timeSlice / 1000;
            if (moving <= loss) {
                velocity.x = 0;
                velocity.y = 0;
                moving = 0;
            } else {
                // Scaling both parts by the same factor keeps the direction.
                velocity.x = (int) ((long) velocity.x * (moving - loss) / moving);
                velocity.y = (int) ((long) velocity.y * (moving - loss) / moving);
                moving -= loss;
            }
        }
        spin -= (int) (((long) spin * constant(SPIN_DECAY) >> 16) * timeSlice / 1000);
        speed = moving;
        slideTime += timeSlice;
        if (height == 0 && moving < constant(STOP_SPEED)) {
            restTime += timeSlice;
        } else {
            restTime = 0;
        }
        // stopped for a moment (or sliding too long): put back into the slot
        if (height == 0 && (restTime >= constant(REST_TIME) || slideTime >= constant(MAX_SLIDE))) {
            reset();
        }
    }

    // leaves the slot (a curve taken too fast, or the end of the slot): sliding, mode 1
    private void leaveSlot() {
        velocity.x = (int) ((long) motion.x * speed >> 16);
        velocity.y = (int) ((long) motion.y * speed >> 16);
        velocity.z = 0;
        spin = 0;
        mode = 1;
        height = 0;
        climb = 0;
        airborne = false;
        restTime = 0;
        slideTime = 0;
        laneProgress = 0;
        pendingLane = false;
        lastX = posX;
        lastY = posY;
        lastHeading = heading;
        resetProgress(0);
        signal(true);
    }

    public final void refresh() {
        int h = wrap(heading);
        // Heading 100 degrees is quadrant 1, 10 degrees in, and (10 + 7.5) / 15 gives shape 1. 87
        // degrees gives shape 6, the 90 degree frame of quadrant 0.
        int quadrant = h / (90 << 16);
        // the nearest of the seven frames 0, 15 .. 90 degrees, turned by whole quarters
        shape = (h - quadrant * (90 << 16) + (15 << 15)) / (15 << 16);
        orient = quadrant & 3;
        if (frameWidths == null || frameHeights == null) {
            anchorX = 0;
            anchorY = 0;
        } else if ((orient & 1) == 0) {
            anchorX = frameWidths[shape] / 2;
            anchorY = frameHeights[shape] / 2;
        } else {
            // Odd quarters are drawn turned 90 degrees, so width and height swap.
            anchorX = frameHeights[shape] / 2;
            anchorY = frameWidths[shape] / 2;
        }
    }

    /**
     * GameScreen asks for mode 3, a lane change, after each lap. It is only for a car in its
     * slot, and it waits for a straight, so that it never throws a car off a curve; a sliding
     * car ignores it.
     */
    public final void setMode(int newMode) {
        // A car already changing lane or out of the slot keeps its mode. A request waits in
        // pendingLane until a straight.
        if (newMode == 3 && mode == 0) {
            pendingLane = true;
        }
    }

    // back into the slot at its track position, standing
    public final void reset() {
        mode = 0;
        speed = 0;
        spin = 0;
        height = 0;
        climb = 0;
        airborne = false;
        velocity.clear();
        midContact = false;
        contactFlag = false;
        contactSkip = false;
        restTime = 0;
        slideTime = 0;
        laneProgress = 0;
        if (level != null) {
            updateTrackPosition();
        }
        lastX = posX;
        lastY = posY;
        lastHeading = heading;
        resetProgress(0);
    }

    /**
     * velocity += impulse * inertia * normal, spin += friction * (arm x normal) * impulse, all in
     * 16.16, as GameScreen.computeImpulse reckons it. A car in its slot only takes the part along
     * the track, as a change of speed.
     */
    public final void applyImpulse(int impulse, MathTables normal, MathTables arm) {
        long push = (long) impulse * inertia >> 16;
        int dvx = (int) (push * normal.x >> 16);
        int dvy = (int) (push * normal.y >> 16);
        if (mode == 0 || mode == 3) {
            // Only the part along the track counts; the slot takes the sideways part.
            speed += (int) ((long) dvx * motion.x + (long) dvy * motion.y >> 16);
            if (speed < 0) {
                speed = 0;
            } else if (speed > 2 * topSpeed) {
                speed = 2 * topSpeed;
            }
            velocity.x = (int) ((long) motion.x * speed >> 16);
            velocity.y = (int) ((long) motion.y * speed >> 16);
            return;
        }
        velocity.x += dvx;
        velocity.y += dvy;
        // arm x normal, the z part of the cross product, sets which way the car spins.
        long cross = (long) arm.x * normal.y - (long) arm.y * normal.x >> 16;
        spin += (int) ((cross * impulse >> 16) * friction >> 16);
        speed = length(velocity.x, velocity.y);
    }

    // a hit has been answered: a sliding car goes back to where it was before the step into it
    public final void resetContact() {
        if (mode == 1 || mode == 4) {
            posX = lastX;
            posY = lastY;
            heading = lastHeading;
        }
        restTime = 0;
    }

    // out of the slot and still moving on the ground: GameScreen draws the skid effect
    public final boolean isSkidding() {
        return mode == 1 && height == 0 && speed >= constant(STOP_SPEED);
    }

    // ---- the computer's plan ----

    /**
     * Accelerate unless that would make a curve ahead (or the one the car is in) too fast: each
     * tile-type change ahead within braking reach is a checkpoint with its own limit, and the car
     * must be able to coast down to that limit before it gets there.
     */
    private boolean throttle(TrackPhysics level) {
        if (!planned) {
            plan(level);
        }
        // while a lane change is due or under way either lane may be the one, so the tighter counts
        boolean eitherLane = mode == 3 || pendingLane;
        // The tile under the car is checked first, with no distance to brake in.
        if (!underLimit(tile, lane, eitherLane, 0)) {
            return false;
        }
        for (int k = 0; k < planCount; k++) {
            long ahead = level.distanceTo(this, planTile[k]) - trackPos;
            if (!underLimit(planTile[k], planLane[k], eitherLane, ahead)) {
                return false;
            }
        }
        CarState o = other;
        // The computer follows only a slower car in its slot in the same lane, on this tile or the
        // next.
        if (o != null && !o.inactive && o.mode == 0 && o.lane == lane && speed > o.speed) {
            int gap = -1;
            if (o.tile == tile) {
                gap = o.trackPos - trackPos;
            } else if (o.tile == (tile + 1) % level.tileTypes.length) {
                // Across the tile boundary: what is left of this tile plus the other car's way
                // into the next one.
                gap = level.getStep(tile, lane) - trackPos + o.trackPos;
            }
            if (gap > 0 && gap < FOLLOW_GAP) {
                return false;
            }
        }
        return true;
    }

    // whether the speed can still be braked to the limit of that tile within the given distance
    private boolean underLimit(int index, boolean inLane, boolean eitherLane, long ahead) {
        int type = tileType(index);
        int radius = radius(type, inLane);
        if (eitherLane) {
            int otherRadius = radius(type, !inLane);
            if (otherRadius < radius) {
                radius = otherRadius;
            }
        }
        if (radius == 0) {
            return true;
        }
        int level = aiSpeed < 0 ? 0 : aiSpeed > 2 ? 2 : aiSpeed;
        int share = 84 + 6 * level;
        // limit is grip * radius * share^2, so at 90 % it is 0.81 of grip * radius. Dividing by
        // 10000 first keeps the product inside a long.
        long limit = (long) grip * radius / 10000 * share * share;
        // decided again every slice: leave room for a few slices of travel at this speed
        long reach = ahead - (long) speed * 40 / 1000 - 2048;
        if (reach < 0) {
            reach = 0;
        }
        // one more slice of acceleration must still be brakeable
        long next = speed + acceleration * 12 / 1000;
        // v^2 <= limit + 2 * coast * d: coasting over d can still bring the speed down to the
        // limit.
        return next * next <= limit + 2L * constant(COAST) * reach;
    }

    // the checkpoints: the next tile-type changes, as far ahead as braking can reach
    private void plan(TrackPhysics level) {
        planned = true;
        if (singleType(level)) {
            planCount = 0;
            return;
        }
        CarState p = probe();
        // The coasting distance from top speed plus one tile. A COAST of 0 counts as 1, so there
        // is no division by zero.
        long horizon = (long) topSpeed * topSpeed / (2L * (constant(COAST) > 0 ? constant(COAST) : 1)) + 65536;
        if (planCount > 0) {
            p.tile = planTile[planCount - 1];
            p.lane = planLane[planCount - 1];
        } else {
            p.tile = tile;
            p.lane = lane;
        }
        p.trackPos = 0;
        long covered = level.distanceTo(this, p.tile) - trackPos;
        // At most four checkpoints, and only within braking reach.
        while (planCount < planTile.length && covered <= horizon) {
            int from = p.tile;
            boolean fromLane = p.lane;
            // Runs the probe to the next tile-type change and leaves that tile in stopIndex.
            covered += level.distanceTo(p, -1);
            int stop = p.stopIndex;
            boolean there = laneAt(level, from, fromLane, stop);
            planTile[planCount] = stop;
            planLane[planCount] = there;
            planCount++;
            p.tile = stop;
            p.lane = there;
        }
    }

    // the lane a car has on tile `to` when it runs from `from` in lane `inLane`
    private static boolean laneAt(TrackPhysics level, int from, boolean inLane, int to) {
        int n = level.tileTypes.length;
        int i = from;
        // At most one lap of tiles, even if `to` is never met.
        for (int guard = 0; i != to && guard < n; guard++) {
            int j = (i + 1) % n;
            // Where two tiles are not passable straight on, the crossover swaps the lanes.
            if (!level.isPassable(typeOf(level, i), typeOf(level, j), dirOf(level, i), dirOf(level, j))) {
                inLane = !inLane;
            }
            i = j;
        }
        return inLane;
    }

    // a track of one tile type has no type changes: distanceTo(-1) would never stop on it
    private static boolean singleType(TrackPhysics level) {
        int first = typeOf(level, 0);
        for (int i = 1; i < level.tileTypes.length; i++) {
            if (typeOf(level, i) != first) {
                return false;
            }
        }
        return true;
    }

    // ---- helpers ----

    private int tileType(int index) {
        return typeOf(level, index);
    }

    private static int typeOf(TrackPhysics level, int index) {
        return (level.tileTypes[index] & 0xF0) >> 4;
    }

    private static int dirOf(TrackPhysics level, int index) {
        return (level.tileTypes[index] & 0x8) >> 3;
    }

    // a lane change starts only on straight tiles (not curves, not crossovers)
    private boolean isStraight(int index) {
        int type = tileType(index);
        return type != 2 && type != 3 && type != 5;
    }

    /**
     * The curve radius of a lane on a tile type, as TrackPhysics.advance draws it (0 = no curve):
     * type 2 curves 30199 forward (inner lane) and 46583 reverse, type 3 84482 and 100873, the
     * arcs of a crossover (type 5) 263168.
     */
    private static int radius(int type, boolean forward) {
        switch (type) {
            case 2:
                return forward ? 30199 : 46583;
            case 3:
                return forward ? 84482 : 100873;
            case 5:
                return 263168;
            default:
                return 0;
        }
    }

    private CarState probe() {
        if (probe == null) {
            // Built with no screen, so a probe never sounds or buzzes.
            probe = new CarState(level, null);
        }
        // The probe's mode and lap count are cleared for each use.
        probe.mode = 0;
        probe.lapCount = 0;
        return probe;
    }

    private void completeLap() {
        lapCount++;
        if (recording && clockRunning) {
            if (lapCount <= lapMarks.length) {
                lapMarks[lapCount - 1] = raceTime;
            }
            // Recording ends here, so laps after the fifth never finish the route again.
            if (lapCount >= RACE_LAPS) {
                finishRoute();
            }
        }
        signal(false);
    }

    // a tone (and for the player's car a buzz) on a crash or a lap; the host may refuse either
    private void signal(boolean crash) {
        if (screen == null) {
            return;
        }
        boolean own = screen.primarySprite == this;
        // Tones sound for any car's crash, but only for the player's own laps.
        if (FrancisMidlet.soundEnabled && (crash || own)) {
            try {
                // playTone takes a note, ms and a volume 0..100: a low 300 ms note on a crash, a
                // high 120 ms one on a lap.
                Manager.playTone(crash ? 40 : 84, crash ? 300 : 120, 80);
            } catch (Throwable e) {
            }
        }
        if (FrancisMidlet.vibrationEnabled && own) {
            try {
                // The buzz length in ms.
                Display.getDisplay(screen.midlet).vibrate(crash ? 300 : 100);
            } catch (Throwable e) {
            }
        }
    }

    // ---- the route ----

    // samples the car's position at each sample time up to `time`, between the last call's
    // position and this one
    private void recordTo(int time, int x, int y, int h) {
        int span = time - prevTime;
        while (nextSampleTime <= time && sampleCount < MAX_SAMPLES) {
            // When no time has passed since the last call, the sample is the current position.
            int share = span <= 0 ? 65536 : (int) (((long) (nextSampleTime - prevTime) << 16) / span);
            int sx = prevX + (int) ((long) (x - prevX) * share >> 16);
            int sy = prevY + (int) ((long) (y - prevY) * share >> 16);
            int sh = wrap(prevHeading + (int) ((long) signedTurn(h - prevHeading) * share >> 16));
            if ((sampleCount + 1) * SAMPLE_BYTES > samples.length) {
                byte[] grown = new byte[samples.length * 2];
                System.arraycopy(samples, 0, grown, 0, samples.length);
                samples = grown;
            }
            int at = sampleCount * SAMPLE_BYTES;
            // A short holds about ±2047 px in 1/16 px.
            putShort(samples, at, sx >> 6);
            putShort(samples, at + 2, sy >> 6);
            // wrap keeps the heading under 360 << 16, so the value stays under 65536. Up to 359
            // units of precision are lost.
            putShort(samples, at + 4, sh / 360);
            sampleCount++;
            nextSampleTime += SAMPLE_MS;
        }
        prevTime = time;
        prevX = x;
        prevY = y;
        prevHeading = h;
    }

    // the race is over: the route (loadRoute's format) is complete
    private void finishRoute() {
        recordTo(raceTime, posX, posY, heading);
        // one sample past the finish, where the car's speed takes it, so the replay reaches the
        // line at the lap's time
        int ahead = nextSampleTime - raceTime;
        // The next sample time, with the position carried on at the current velocity.
        recordTo(nextSampleTime, posX + (int) ((long) velocity.x * ahead / 1000),
                posY + (int) ((long) velocity.y * ahead / 1000), heading);
        recording = false;
        int laps = RACE_LAPS;
        int offset = 1 + 4 * laps;
        byte[] data = new byte[offset + 6 + sampleCount * SAMPLE_BYTES];
        data[0] = (byte) laps;
        int before = 0;
        for (int k = 0; k < laps; k++) {
            // lapMarks hold the race time at each lap's end, and the route keeps each lap's own
            // time.
            putInt(data, 1 + 4 * k, lapMarks[k] - before);
            before = lapMarks[k];
        }
        putShort(data, offset, SAMPLE_MS);
        putInt(data, offset + 2, sampleCount);
        System.arraycopy(samples, 0, data, offset + 6, sampleCount * SAMPLE_BYTES);
        samples = null;
        route = data;
    }

    private int sampleX(int k) {
        return readShort(routeData, routeOffset + k * SAMPLE_BYTES) << 6;
    }

    private int sampleY(int k) {
        return readShort(routeData, routeOffset + k * SAMPLE_BYTES + 2) << 6;
    }

    private int sampleHeading(int k) {
        // Masked so the heading reads unsigned.
        return (readShort(routeData, routeOffset + k * SAMPLE_BYTES + 4) & 0xFFFF) * 360;
    }

    private static void putShort(byte[] data, int at, int value) {
        data[at] = (byte) (value >> 8);
        data[at + 1] = (byte) value;
    }

    private static void putInt(byte[] data, int at, int value) {
        data[at] = (byte) (value >> 24);
        data[at + 1] = (byte) (value >> 16);
        data[at + 2] = (byte) (value >> 8);
        data[at + 3] = (byte) value;
    }

    private static int readShort(byte[] data, int at) {
        // The cast gives positions their sign.
        return (short) ((data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF));
    }

    private static int readInt(byte[] data, int at) {
        return (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8
                | (data[at + 3] & 0xFF);
    }

    // ---- fixed-point angles and lengths ----

    // an angle taken into 0..360 degrees (<< 16)
    private static int wrap(int angle) {
        angle %= FULL_TURN;
        return angle < 0 ? angle + FULL_TURN : angle;
    }

    // an angle difference taken into -180..180 degrees (<< 16)
    private static int signedTurn(int angle) {
        angle = wrap(angle);
        // Exactly 180 degrees stays +180.
        return angle > FULL_TURN / 2 ? angle - FULL_TURN : angle;
    }

    // the length of (x, y)
    private static int length(int x, int y) {
        return new MathTables(x, y, 0).measure();
    }
}
