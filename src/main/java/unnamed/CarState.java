package unnamed;

// SKELETON: to be filled (issue 6)
public final class CarState {

    public static byte[] frameWidths;
    public static byte[] frameHeights;
    public static byte[] sharedDataA;
    public static byte[] sharedDataB;

    // track position, shared with TrackPhysics
    public int tile;
    public int trackPos;
    public boolean lane;
    public int lapCount;
    public int lastIndex;
    public int distanceTravelled;
    public int stopIndex;
    public MathTables vec = new MathTables();
    public MathTables motion = new MathTables();
    public int heading;
    public int posX;
    public int posY;
    public int speed;
    public boolean hasCheckpoints;

    public int startPos;
    public int initialPos;
    public boolean racing;
    public boolean autoDrive;
    public int aiSpeed;
    public boolean inactive;
    public boolean[] keys = new boolean[2];
    public long lapStart;
    public long pausedTotal;
    public int[] lapTimes = new int[5];
    public int lapsSeen;
    public int leadX;
    public int leadY;
    public int mode;
    public MathTables velocity = new MathTables();
    public int shape;
    public int orient;
    public int anchorX;
    public int anchorY;
    public int inertia;
    public int friction;
    public boolean midContact;
    public boolean contactFlag;
    public boolean contactSkip;
    public int height;
    public int nextTrackPos;
    public boolean mirrored;
    public int baseSpeed;
    public int boost;
    public int distance;

    public CarState(TrackPhysics level, GameScreen screen) {
    }

    public final void finish() {
    }

    public final void resetProgress(int checkpoint) {
    }

    public final void setAttribute(int attribute, int value) {
    }

    public final void prepareRace() {
    }

    public final void loadRoute(byte[] route) {
    }

    public final void setTime(long now) {
    }

    public final void updateTrackPosition() {
    }

    public final void updateAgainst(int simTime, CarState other) {
    }

    public final void update(int simTime) {
    }

    public final void updateAi(int simTime) {
    }

    public final void move(int timeSlice, TrackPhysics level) {
    }

    public final void refresh() {
    }

    public final void setMode(int newMode) {
    }

    public final void reset() {
    }

    public final void applyImpulse(int impulse, MathTables normal, MathTables arm) {
    }

    public final void resetContact() {
    }

    public final boolean isSkidding() {
        return false;
    }
}
