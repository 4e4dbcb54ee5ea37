/*
 * Runs one race on a 130×130 canvas. It loads the track layers, car images and collision maps step
 * by step while a bar fills on the title screen. It then steps a per-frame state machine from the
 * title states 0 and 1 through a fade (2), a countdown (3) and the race (4) to a finish wipe (5).
 * In each race frame, run slices the elapsed time into car moves through stepSprites and
 * moveSprite. Those moves resolve collisions against the layers and between the two cars with
 * computeImpulse, and the frame ends with a repaint. loadRound and loadImages must finish before
 * startLevel, because the cars, collision masks and layers they build are all used there, and run
 * returns early until a primary car and a level exist.
 */
package unnamed;

import com.kuju.j2me.francis.FrancisMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    
    public FrancisMidlet midlet;
    public AnimationTicker ticker;
    /**
     * Car frames indexed [car][shape]: row 0 is the primary car and row 1 the secondary, with
     * seven shapes each. Row 1 can hold the very same Image objects as row 0 when no palettes are
     * given.
     */
    public Image[][] frames;
    /**
     * One shadow per shape, loaded only while this is null, so it is kept across rounds.
     */
    public Image[] shadowImages;
    /**
     * Animation frames that tickTimers cycles and drawSprite draws under a skidding or boosted
     * car.
     */
    public Image[] effectImages;
    /**
     * Two images picked by overlayIndex, which stepSprites sets to 1 while the primary car is
     * behind the opponent and 0 otherwise. Being static, they are loaded once.
     */
    public static Image[] overlayImages;
    public static int overlayIndex;
    /**
     * animTimer counts down from 100 ms, and each time it drops below zero animFrame moves on by
     * one.
     */
    public int animFrame;
    public int animTimer;
    /**
     * Colours for the distance bar, chosen by bar width so that later entries appear as the bar
     * grows. The 17 entries are spread over 130 pixels.
     */
    public static final int[] progressColors = {
        525824, 1314560, 2169088, 3154944, 4206848, 5324288, 6572800, 7756288,
        9005056, 10253568, 11371264, 12488960, 13606144, 14592000, 15446528,
        16235008, 16761088
    };
    public static Font titleFont;
    public static Font smallFont;
    /**
     * Countdown texts shown from the last index down to index 0. This must be set before
     * startCountdown indexes it.
     */
    public static String[] messages;
    /**
     * Milliseconds left of the split-time display after a lap. It is set to 5000 and counted down
     * by tickTimers.
     */
    public int splitTimer = 0;
    /**
     * Fixed-width time text: index 0 holds the sign, 1–2 the minutes, 4–5 the seconds and 7–9 the
     * milliseconds, with ':' and '.' fixed at 3 and 6.
     */
    public char[] scoreText = {' ', ' ', ' ', ':', ' ', ' ', '.', ' ', ' ', ' '};
    public CarState primarySprite;
    public CarState secondarySprite;
    /**
     * The camera follows focusSprite, which startLevel points at the primary car.
     */
    public CarState focusSprite;
    /**
     * Cars by index, matching the rows of frames: one entry without a second car, two with one.
     */
    public CarState[] sprites;
    /**
     * Per-shape collision masks indexed [shape][x][y]. The array lengths give the unrotated mask
     * width and height.
     */
    public static boolean[][][] collisionMaps;
    /**
     * Four scratch vectors reused by every collision call, so their values only hold within one
     * call.
     */
    public MathTables scratchVec;
    public MathTables offsetVec;
    public MathTables relVec;
    public MathTables otherRelVec;
    public TrackPhysics level;
    /**
     * Three tile layers that are drawn, tested for collisions and moved together by the camera.
     * midLayer and frontLayer get backLayer's image once loadRound finishes.
     */
    public Layer backLayer;
    public Layer midLayer;
    public Layer frontLayer;
    /**
     * 0 for a lone car, 1 for a computer-driven opponent, and 2 for a second car marked inactive
     * that moves through updateAi.
     */
    public int playerCount;
    /**
     * AI speed per mode index, given to the opponent in startLevel.
     */
    public static final byte[] levelModes = {0, 1, 2, 1, 1, 1, 1};
    /**
     * Attribute levels per mode index for the opponent's attributes 0, 1 and 2. A level is only
     * applied when it is above 1.
     */
    public static final byte[][] levelTable;
    public static final int[] offsetX;
    public static final int[] offsetY;
    /**
     * Time the game was paused, or 0 when no pause is outstanding. resumeTimers adds the gap to
     * each car's pausedTotal and clears it.
     */
    private long pauseStart;
    /**
     * Frame state: 0 and 1 show the title screen, 2 fades, 3 counts down, 4 races, and 5 plays the
     * finish wipe before endGame.
     */
    public int state;
    /**
     * Milliseconds left in the current state or message. Each state sets its own starting value.
     */
    public int stateTimer;
    
    /**
     * Sentinel stored in the opponent's lapsSeen when it reaches five laps before the primary car.
     * No lapCount can exceed it, so later laps are ignored, and endGame tests for it.
     */
    private static final int UNSEEN = Integer.MAX_VALUE;
    /**
     * loadProgress counts advanceLoad steps, and loadTotal, set by computeLoadTotal, is the
     * expected count that scales the title bar.
     */
    public int loadProgress;
    public int loadTotal;
    /**
     * ARGB value whose alpha byte carries the fades. paint only tests it against 0 to decide
     * whether to draw the split time.
     */
    public int tintColor;
    public int messageIndex;
    /**
     * Text drawn near the top of the track, or null for none.
     */
    public String message;
    /**
     * Horizontal offset shared by the title, countdown, message and finish wipe. Each state
     * recomputes it from stateTimer.
     */
    public int scrollX;
    /**
     * Wall-clock time of the last frame. Frame deltas, lap times and the order-change throttle all
     * measure from it.
     */
    public long lastTime;
    public long frameDelta;
    /**
     * Time of the last change in race order, moved forward at most once per 1000 ms by
     * stepSprites.
     */
    public long lastMessageTime;
    /**
     * Set when a pause is asked for during the title states. run then stops taking time deltas
     * until a key press or the end of state 1 deals with it.
     */
    public boolean pendingPause;
    /**
     * falseStart is set by pressing accelerate before the last countdown message, and it then
     * blocks boostStart for the rest of that countdown.
     */
    public boolean falseStart;
    public boolean boostStart;
    /**
     * Set before a stop that this screen causes itself, so the next hideNotify is swallowed once
     * instead of pausing the game.
     */
    public boolean ignoreHide;
    /**
     * cameraPos is the fixed point drawShadow projects from, and cameraDelta is scratch space for
     * that projection.
     */
    public MathTables cameraPos;
    public MathTables cameraDelta;
    /**
     * Index into FrancisMidlet.levelNames for the title screen. It is stored before loadRound maps
     * reversed levels onto other data files.
     */
    public int levelIndex;
    
    static {
        levelTable = new byte[][] {
            {3, 3, 3}, {3, 2, 2}, {3, 2, 2}, {4, 2, 3},
            {3, 3, 3}, {4, 3, 3}, {4, 2, 3}
        };
        offsetX = new int[] {0, 130, 130, 0};
        offsetY = new int[] {0, 0, 130, 130};  
        // Both fonts are fetched once for every screen: titleFont for messages, smallFont for the
        // split time, the loading text and the level name.
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }
    
    public GameScreen(FrancisMidlet midlet) {
        super(midlet);
        this.cameraDelta = new MathTables();
        this.animTimer = 100;
        this.midlet = midlet;
        this.scratchVec = new MathTables();
        this.offsetVec = new MathTables();
        this.relVec = new MathTables();
        this.otherRelVec = new MathTables();
        // Fixed shadow projection origin; drawShadow measures each car's offset from it.
        this.cameraPos = new MathTables(524288, 524288, 100000);
        ResourceReader reader;
        // Both table sets come from one sequential reader, so TrackPhysics must read its part
        // before MathTables reads the rest.
        TrackPhysics.loadTables(reader = new ResourceReader("/res/j"));
        MathTables.load(reader);
        reader.close();
        System.gc();     
    }
    
    /**
     * Builds the cars for a round and puts them at their start positions. level must already
     * exist, because each car is advanced on it.
     */
    public final void startLevel(int playerCount, int modeIndex, byte[] carAttributes) {
        this.playerCount = playerCount;
        this.primarySprite = new CarState(this.level, this);
        // The primary car is the one the camera follows, and the one whose racing flag drawSprite
        // checks for the boost effect.
        this.primarySprite.racing = true;
        this.focusSprite = this.primarySprite;
        this.level.advance(this.primarySprite);
        this.primarySprite.initialPos = this.primarySprite.startPos;
        // Player attributes are applied only at value 2 and above, in the order 2, 0, 1. Lower
        // values leave that attribute unset here.
        if (carAttributes[2] >= 2) {
            this.primarySprite.setAttribute(2, carAttributes[2]);
        }
        if (carAttributes[0] >= 2) {
            this.primarySprite.setAttribute(0, carAttributes[0]);
        }
        if (carAttributes[1] >= 2) {
            this.primarySprite.setAttribute(1, carAttributes[1]);
        }
        if (this.playerCount != 0) {
            this.secondarySprite = new CarState(this.level, this);
            // The second car's lane flag is set before advance places it, so it starts in the
            // other lane from the primary car.
            this.secondarySprite.lane = true;
            this.level.advance(this.secondarySprite);
            this.secondarySprite.initialPos = this.secondarySprite.startPos;
            this.sprites = new CarState[] {this.primarySprite, this.secondarySprite};
        } else {
            this.sprites = new CarState[] {this.primarySprite};
            this.secondarySprite = null;
        }
        // With a computer opponent, the opponent takes its speed and attributes from the mode
        // tables. In every other mode prepareRace is called on the primary car, and a two-player
        // second car is marked inactive.
        if (this.playerCount == 1) {
            this.secondarySprite.autoDrive = true;
            this.secondarySprite.aiSpeed = levelModes[modeIndex];
            if (levelTable[modeIndex][0] > 1) {
                this.secondarySprite.setAttribute(0, levelTable[modeIndex][0]);
            }
            if (levelTable[modeIndex][1] > 1) {
                this.secondarySprite.setAttribute(1, levelTable[modeIndex][1]);
            }
            if (levelTable[modeIndex][2] > 1) {
                this.secondarySprite.setAttribute(2, levelTable[modeIndex][2]);
            }
        } else {
            if (playerCount == 2) {
                this.secondarySprite.inactive = true;
            }
            this.primarySprite.prepareRace();
        }
        // Advance the simulation before the race with both midlet flags cleared
        int step = 0;
        // 4096 slices of 10 ms each, 40960 ms of simulated movement in all, run before the race
        // starts. moveSprite may detect collisions and laps during this.
        while (step < 4096) {
            boolean savedSound = FrancisMidlet.soundEnabled;
            boolean savedVibration = FrancisMidlet.vibrationEnabled;
            FrancisMidlet.soundEnabled = false;
            FrancisMidlet.vibrationEnabled = false;
            moveSprite(this.primarySprite, this.secondarySprite, 10);
            FrancisMidlet.soundEnabled = savedSound;
            FrancisMidlet.vibrationEnabled = savedVibration;
            step = step + 1;
        }
    }
    
    /**
     * Puts the second car back at its start with the lane flag cleared and gives it a route.
     * startLevel must have created secondarySprite first.
     */
    public final void loadGhostRoute(byte[] route) {
        this.secondarySprite.lane = false;
        this.level.advance(this.secondarySprite);
        this.secondarySprite.initialPos = this.secondarySprite.startPos;
        this.secondarySprite.loadRoute(route);
    }
    
    /**
     * Creates the 50 ms ticker only when none exists, so a second call keeps the running one, and
     * ignoreHide is reset with each new ticker. The held-key flags are cleared on every call, so a
     * key released while stopped does not stay pressed.
     */
    public final synchronized void startTicker() {
        if (this.ticker == null) {
            stopTicker();
            this.ticker = new AnimationTicker(this, 50);
            this.ignoreHide = false;
        }
        if (primarySprite != null && primarySprite.keys != null) {
            primarySprite.keys[0] = false;
            primarySprite.keys[1] = false;
        }
    }
    
    /**
     * Stops and drops the ticker. It is synchronized with startTicker, so the two never interleave
     * on the ticker field.
     */
    public final synchronized void stopTicker() {
        if (ticker != null) {
            ticker.stop();
            ticker = null;
        }
    }
    
    /**
     * Restarts the frame clock and each car's clock at the same instant. run calls it when the
     * start message ends, so the wait is not counted as frame time.
     */
    private void syncSprites() {        
        long now = System.currentTimeMillis();
        this.lastTime = now;
        this.primarySprite.setTime(now);
        if (this.secondarySprite != null) {
            this.secondarySprite.setTime(now);
        }
    }
    
    private void resumeTimers() {
        // Subtracting lastTime minus now moves lapStart forward by the time since the last frame.
        // With lastTime 10000 and now 13000, lapStart grows by 3000, so the gap is left out of the
        // lap time.
        this.primarySprite.lapStart -= lastTime - System.currentTimeMillis();
        if (this.secondarySprite != null) {
            this.secondarySprite.lapStart -= this.lastTime - System.currentTimeMillis();
        }
        // pauseStart is non-zero only after pauseGame. The pause length is added to each car's
        // pausedTotal once, then cleared.
        if (this.pauseStart != 0) {
            long delta = System.currentTimeMillis() - this.pauseStart;
            this.pauseStart = 0;
            this.primarySprite.pausedTotal += delta;
            if (this.secondarySprite != null) {
                this.secondarySprite.pausedTotal += delta;
            }
        }
        // Resets the frame clock so the next run does not see the whole pause as one frame delta.
        this.lastTime = System.currentTimeMillis();
    }
    
    /**
     * During the fade, countdown and race, the ticker stops at once and the midlet is told, while
     * ignoreHide swallows the next hideNotify. During the title states the pause is only
     * remembered, and in state 5 the call does nothing.
     */
    public final void pauseGame() {
        if (this.state == 4 || this.state == 3 || this.state == 2) {
            stopTicker();
            this.pauseStart = System.currentTimeMillis();
            this.ignoreHide = true;
            this.midlet.onGamePaused();            
        } else if (this.state == 0 || this.state == 1) {
            this.pendingPause = true;
        }
    }
    
    /**
     * A hide just after a pause or a race end only clears ignoreHide. Any other hide pauses the
     * game.
     */
    public final void hideNotify() {
        if (this.ignoreHide) {
            this.ignoreHide = false;
        } else {
            pauseGame();
        }
    }
    
    public final void showNotify() {}
    
    /**
     * One frame: advance the timers for the current state, move the cars while racing, move the
     * camera and repaint. Any exception is caught and dropped, so the rest of that frame is
     * skipped.
     */
    public final void run() {
        if (this.primarySprite == null || this.level == null) {
            return;
        }
        try {            
            int i;
            // While a pause is pending outside state 1, time is frozen: no delta is taken, but the
            // camera and repaint below still run.
            if (!this.pendingPause || this.state == 1) {
                long now = System.currentTimeMillis();
                this.frameDelta = now - this.lastTime;
                this.lastTime = now;
                
                if (this.state == 1) {
                    // Deltas are capped at 100 ms here, so one long stall cannot jump the title
                    // scroll or the message timer.
                    this.stateTimer -= this.frameDelta > 100 ? 100 : this.frameDelta;
                    if (this.stateTimer >= 0) {
                        // scrollX rises towards 50 as stateTimer falls to 0. With 600 left, it is
                        // (400·50)/1000 = 20.
                        this.scrollX = ((1000 - this.stateTimer) * 50) / 1000;
                        repaintGame();
                        flushRepaints();
                        return;
                    }
                    // Leaving state 1 falls through to the state 2 branch below in the same frame.
                    // A pause requested during the title takes effect at this point.
                    this.state = 2;
                    this.stateTimer = 2000;
                    if (this.pendingPause) {
                        this.pendingPause = false;
                        pauseGame();
                    }
                }
                
                if (this.state == 4) {
                    // stateTimer only runs here while the start message is still shown, or after
                    // startAutoDrive set it to 750 at the finish.
                    if (this.message != null || primarySprite.autoDrive) {
                        this.stateTimer -= this.frameDelta > 100 ? 100 : this.frameDelta;
                        if (this.message != null) {
                            // boostStart is dropped for the last 500 ms of the message.
                            if (this.stateTimer - 500 < 0)
                                this.boostStart = false;
                        }
                        if (this.stateTimer < 0) {
                            // When the message expires, syncSprites restarts the clocks. When the
                            // finish timer expires, the 1500 ms finish wipe of state 5 begins.
                            if (this.message != null) {
                                this.message = null;
                                syncSprites();
                            } else {
                                this.splitTimer = 0;
                                this.state = 5;
                                this.stateTimer = 1500;
                                this.scrollX = 0;
                            }
                        }
                    }
                    // The boost is applied again every frame until boostStart is cleared in the
                    // last 500 ms of the message.
                    if (this.boostStart) {
                        primarySprite.boost = 65536;
                    }
                    // Timers and cars use the uncapped frame delta, unlike stateTimer above.
                    tickTimers((int)this.frameDelta);
                    stepSprites((int)this.frameDelta);
                    if (this.splitTimer > 0) {
                        // For the first second of a split display (splitTimer above 4000), the tint
                        // switches every 250 ms. In the last 2500 ms, the alpha fades from 255
                        // down to 0.
                        if (this.splitTimer > 4000 && (this.splitTimer / 250) % 2 == 0)
                            this.tintColor = 0;
                        else
                            this.tintColor = -16777216;
                        if (this.splitTimer < 2500) {
                            // With splitTimer at 1250, alpha is 255·1250/2500 = 127, so tintColor
                            // becomes 127 << 24.
                            i = (255 * this.splitTimer) / 2500;
                            if (i < 0)
                                i = 0;
                            this.tintColor = i << 24;
                        }
                    }
                } else if (this.state == 3) {            
                    // Countdown time is not capped, unlike in states 1 and 4.
                    this.stateTimer -= this.frameDelta;
                    if (this.stateTimer > 500) {
                        // Each message slides from scrollX 80 at 1000 ms to 0 at 500 ms, and then
                        // the tint alpha fades from 255 to 0. At 750 ms, scrollX is (250·160)/1000
                        // = 40.
                        this.scrollX = ((this.stateTimer - 500) * 160) / 1000;
                        if (this.scrollX < 0)
                            this.scrollX = 0;
                    } else {
                        this.scrollX = 0;
                        i = (255 * this.stateTimer) / 500;
                        if (i < 0)
                            i = 0;
                        this.tintColor = i << 24;
                    }
                    if (!this.boostStart && !this.falseStart) {
                        // At messageIndex 1, pressing accelerate sets boostStart. While boostStart
                        // is set, the car is drawn with the effect animation and gets boost =
                        // 65536. Pressing earlier only sets falseStart.
                        if (this.messageIndex == 1) {
                            if (primarySprite.keys[0])
                                this.boostStart = true;
                        } else if (primarySprite.keys[0]) {
                            this.falseStart = true;
                        }
                    }
                    // Each message lasts 1000 ms. When index 0 is reached, both lap clocks start
                    // at the same instant and the race begins while messages[0] is still on
                    // screen.
                    if (this.stateTimer <= 0) {
                        this.messageIndex -= 1;
                        resetRoundText();
                        if (this.messageIndex <= 0) {
                            primarySprite.lapStart = System.currentTimeMillis();
                            if (secondarySprite != null)
                                secondarySprite.lapStart = primarySprite.lapStart;
                            this.scrollX = 0;
                            this.state = 4;
                        }
                    }
                } else if (this.state == 2) {
                    this.stateTimer = (int)(this.stateTimer - this.frameDelta);
                    // i runs from 15 down to 0 over the 2000 ms fade and is shifted into bits
                    // 12–15 of tintColor. With 1000 ms left it is 7.
                    i = (15 * this.stateTimer) / 2000;
                    if (i < 0)
                        i = 0;
                    this.tintColor = i << 12;
                    if (this.stateTimer <= 0)
                        startCountdown();
                } else if (this.state == 5) {
                    // scrollX grows from 0 to 270 over 1500 ms; with 750 ms left it is 270 − 135 =
                    // 135. endGame runs when the timer runs out.
                    this.stateTimer = (int)(this.stateTimer - this.frameDelta);
                    if (this.stateTimer <= 0)
                        endGame();
                    else
                        this.scrollX = 270 - (270 * this.stateTimer) / 1500;
                }
            }
            updateCameraFocus();
            boolean frontLock = this.frontLayer.isLocked();
            boolean midLock = this.midLayer.isLocked();
            boolean backLock = this.backLayer.isLocked();
            this.backLayer.setLocked(backLock);
            this.midLayer.setLocked(midLock);
            this.frontLayer.setLocked(frontLock);
            repaintGame();
            flushRepaints();
        } catch (Exception ex) {}
    }
    
    /**
     * Places all three layers over the focus car, shifted against its velocity. After the finish,
     * or while the primary car drives itself, the shift is reset to zero and follow is not called.
     */
    public final void updateCameraFocus() {
        if (primarySprite.autoDrive || this.state == 5) {
            this.frontLayer.shift(0, 0);
            this.midLayer.shift(0, 0);
            this.backLayer.shift(0, 0);
            return;
        }
        if (this.focusSprite != null) {
            // For a car in mode 0, the track position is recomputed first so that posX and posY
            // are current.
            if (this.focusSprite.mode == 0)
                this.focusSprite.updateTrackPosition();
            int screenX = TrackPhysics.unitsToPixels(this.focusSprite.posX + this.focusSprite.leadX);
            int screenY = TrackPhysics.unitsToPixels(this.focusSprite.posY + this.focusSprite.leadY);
            int offsetX = 0;
            int offsetY = 0;
            if (this.focusSprite.mode == 0) {
                // Velocity is divided before it is scaled, so the shift moves in whole steps of 30
                // or 34 pixels. An x velocity of 600000 gives 2, and 2 times −30 is −60, clamped
                // to −30. Any speed below 250000 on an axis gives no shift there.
                offsetX = -30 * (this.focusSprite.velocity.x / 250000);
                offsetY = -34 * (this.focusSprite.velocity.y / 250000);
                if (offsetX > 30)
                    offsetX = 30;
                if (offsetX < -30)
                    offsetX = -30;
                if (offsetY > 34)
                    offsetY = 34;
                if (offsetY < -34)
                    offsetY = -34;
            }

            // Every layer gets the same follow and shift, so the layers stay aligned with one
            // another.
            this.frontLayer.follow(screenX, screenY);
            this.frontLayer.shift(offsetX, offsetY);
            this.midLayer.follow(screenX, screenY);
            this.midLayer.shift(offsetX, offsetY);
            this.backLayer.follow(screenX, screenY);
            this.backLayer.shift(offsetX, offsetY);
        }
    }
    
    /**
     * Advances the cars by simTime milliseconds and, with a computer opponent, tracks whether the
     * race order changed.
     */
    public final void stepSprites(int simTime) {
        int wasLeading = 0;
        // A self-driving car reacts to the other car before updating. An inactive second car gets
        // only updateAi.
        if (primarySprite.autoDrive) { 
            primarySprite.updateAgainst(simTime, secondarySprite);
        }
        primarySprite.update(simTime);        
        if (secondarySprite != null) {
            if (secondarySprite.autoDrive) {
                secondarySprite.updateAgainst(simTime, primarySprite);
                secondarySprite.update(simTime);
            } else if (secondarySprite.inactive) {
                secondarySprite.updateAi(simTime);
            }
        }
        // wasLeading becomes 1 when the primary car is behind: first by fewer laps, then by a
        // lower tile, then by a smaller track position. playerCount 1 means a second car exists
        // here.
        if (playerCount == 1) {
            if (primarySprite.lapCount < secondarySprite.lapCount) {
                wasLeading = 1;
            } else if (primarySprite.lapCount == secondarySprite.lapCount) {
                if (primarySprite.tile < secondarySprite.tile) {
                    wasLeading = 1;
                } else if (primarySprite.tile == secondarySprite.tile) {
                    if (primarySprite.lane == secondarySprite.lane) {
                        if (primarySprite.trackPos < secondarySprite.trackPos)
                            wasLeading = 1;
                    } else {
                        // Cars in different lanes compare track position as a fraction of their
                        // lane's step, scaled by 4096. trackPos 5000 on a step of 10000 gives
                        // 2048.
                        int stepA = this.level.getStep(primarySprite.tile, primarySprite.lane);
                        int stepB = this.level.getStep(secondarySprite.tile, secondarySprite.lane);
                        if ((primarySprite.trackPos << 12) / stepA < (secondarySprite.trackPos << 12) / stepB) {
                            wasLeading = 1;
                        }
                    }
                }
            }
        }
        int stepIdx = 0;
        // Moves the cars in slices of 12 ms, alternating between them, with a final shorter slice.
        // For example, simTime 30 gives slices of 12 and 12, then 6: the frame moves them simTime.
        while (stepIdx + 12 <= simTime) {
            moveSprite(primarySprite, secondarySprite, 12);
            if (secondarySprite != null) {
                moveSprite(secondarySprite, primarySprite, 12);
            }
            stepIdx += 12;
        }        
        int remainder;
        if ((remainder = simTime % 12) != 0) {
            moveSprite(primarySprite, secondarySprite, remainder);
            if (secondarySprite != null) {
                moveSprite(secondarySprite, primarySprite, remainder);
            }
        }
        
        // Repeats the test above after the cars have moved, so the two results can be compared.
        int isLeading = 0;        
        if (playerCount == 1) {
            if (primarySprite.lapCount < secondarySprite.lapCount) {
                isLeading = 1;
            } else if (primarySprite.lapCount == secondarySprite.lapCount) {
                if (primarySprite.tile < secondarySprite.tile) {
                    isLeading = 1;
                } else if (primarySprite.tile == secondarySprite.tile) {
                    if (primarySprite.lane == secondarySprite.lane) {
                        if (primarySprite.trackPos < secondarySprite.trackPos)
                            isLeading = 1;
                    } else {
                        int stepA = this.level.getStep(primarySprite.tile, primarySprite.lane);
                        int stepB = this.level.getStep(secondarySprite.tile, secondarySprite.lane);
                        if ((primarySprite.trackPos << 12) / stepA < (secondarySprite.trackPos << 12) / stepB) {
                            isLeading = 1;
                        }
                    }
                }
            }
        }
        long sinceMessage;
        // A change in order moves lastMessageTime up to lastTime, but at most once per 1000 ms and
        // only while no message is shown.
        if (isLeading != wasLeading && (sinceMessage = (this.lastTime - this.lastMessageTime)) > 1000)
            if (this.message == null)
                this.lastMessageTime += sinceMessage;
        // overlayIndex stays 0 with no opponent, since isLeading is only set when playerCount is
        // 1.
        overlayIndex = isLeading;
    }

    /**
     * Moves one car by one time slice, checks collisions if it visibly changed, and handles a
     * finished lap. Returns whether a collision occurred.
     */
    public final boolean moveSprite(CarState mover, CarState other, int timeSlice) {
        boolean collided = false;
        int oldScreenX = TrackPhysics.unitsToPixels(mover.posX);
        int oldScreenY = TrackPhysics.unitsToPixels(mover.posY);
        int oldShape = mover.shape;
        int oldOrient = mover.orient;
        mover.move(timeSlice, this.level);
        mover.refresh();
        // Collision tests are skipped when pixel position, shape and orientation are all
        // unchanged, except in state 0, where every step is tested.
        if (oldScreenX != TrackPhysics.unitsToPixels(mover.posX) || oldScreenY != TrackPhysics.unitsToPixels(mover.posY) || oldShape != mover.shape || oldOrient != mover.orient || this.state == 0) {
            if (!mover.inactive) {
                // An inactive other car is passed as null, so only the layers are tested.
                if (other == null || !other.inactive) {
                    collided = resolveCollision(mover, other);
                } else {
                    collided = resolveCollision(mover, null);
                }
            } 
        }
        boolean won = false;
        // A lap is recorded once for each rise in lapCount. Its time runs to lastTime, the current
        // frame's time, not the exact moment of crossing.
        if (mover.lapCount > mover.lapsSeen) {
            int elapsed = (int)(this.lastTime - mover.lapStart);
            mover.lapStart = this.lastTime;
            mover.lapsSeen = mover.lapCount;
            if (!mover.inactive) {
                // lapTimes is indexed from 0, so the first lap goes into slot 0.
                mover.lapTimes[mover.lapCount - 1] = elapsed;
                mover.setMode(3);
                // The fifth lap ends the race. The primary car is handed to auto-driving, while an
                // opponent that gets there first is marked UNSEEN and returns before any split is
                // shown.
                if (mover.lapCount >= 5) {
                    if (mover == primarySprite) {
                        won = true;
                        startAutoDrive();
                    } else if (primarySprite.lapCount < 5) {
                        mover.lapsSeen = UNSEEN;
                        return collided;
                    }
                }
            }
            int diff = -1;
            // With an opponent, a split is shown when the mover is the second car to complete this
            // lap, meaning the other car already has as many laps. In two-player mode only the
            // primary car's laps show it.
            if (other != null && (playerCount == 1 && other.lapCount >= mover.lapCount || playerCount == 2 && mover == primarySprite)) {
                this.splitTimer = 5000;
                int sumMover = 0;
                int sumOther = 0;
                // Totals cover the first lapCount laps of both cars, so the other car's times for
                // those laps must already be filled in.
                for (int i = 0; i < mover.lapCount; i++) {
                    sumMover += mover.lapTimes[i];
                    sumOther += other.lapTimes[i];
                }
                diff = Math.abs(sumMover - sumOther);
                // '+' means the primary car's total is the larger: mover primary with 65000
                // against 63500 gives '+' and diff 1500.
                if (mover == primarySprite && sumMover > sumOther || other == primarySprite && sumMover < sumOther) {
                    this.scoreText[0] = '+';
                } else {
                    this.scoreText[0] = '-';
                }
            } else if (playerCount == 0 && mover == primarySprite) {
                this.splitTimer = 5000;
                if (won) {
                    diff = 0;
                    for (int i = 0; i < mover.lapCount; i++) {
                        diff += mover.lapTimes[i];
                    }
                } else {
                    diff = mover.lapTimes[mover.lapCount - 1];
                }
                this.scoreText[0] = ' ';
            }
            if (diff != -1) {
                // A diff of 83456 ms gives 1 minute, 23 seconds and 456 milliseconds, written
                // 01:23.456. 48 is the code of '0'.
                int minutes = diff / 60000;
                int seconds = diff % 60000 / 1000;
                int milliseconds = diff % 1000;
                this.scoreText[1] = (char)(48 + minutes / 10);
                this.scoreText[2] = (char)(48 + minutes % 10);
                this.scoreText[4] = (char)(48 + seconds / 10);
                this.scoreText[5] = (char)(48 + seconds % 10);
                this.scoreText[7] = (char)(48 + milliseconds / 100);
                this.scoreText[8] = (char)(48 + milliseconds % 100 / 10);
                this.scoreText[9] = (char)(48 + milliseconds % 10);
            }
        }
        return collided;
    }
    
    /**
     * Counts down the split display and steps the effect animation. Adding 100 instead of
     * resetting keeps the leftover time, but at most one frame advances per call.
     */
    public final void tickTimers(int dt) {        
        if (this.splitTimer > 0) {
            this.splitTimer -= dt;
        }
        this.animTimer -= dt;
        if (this.animTimer < 0) {
            this.animFrame++;
            if (this.animFrame >= this.effectImages.length) {
                this.animFrame = 0;
            }
            this.animTimer += 100;
        }
    }

    /**
     * Starts state 3 at the last message. resetRoundText then sets that message's timer, scroll
     * and tint.
     */
    public final void startCountdown() {
        this.state = 3;
        this.stateTimer = 1000;
        this.messageIndex = messages.length - 1;
        this.message = messages[this.messageIndex];
        this.splitTimer = 0;
        this.lastTime = System.currentTimeMillis();
        this.falseStart = false;
        this.boostStart = false;
        this.scrollX = 260;
        resetRoundText();
    }

    /**
     * Shows messages[messageIndex] for a fresh 1000 ms, starting at scrollX 80 with the tint alpha
     * at 255.
     */
    public final void resetRoundText() {
        this.message = messages[this.messageIndex];
        this.stateTimer = 1000;
        this.scrollX = 80;
        this.tintColor = -16777216;
    }

    /**
     * Hands the primary car to the automatic driver after it finishes. State 4 then counts down
     * the 750 ms before the finish wipe.
     */
    public final void startAutoDrive() {
        primarySprite.autoDrive = true;
        primarySprite.racing = false;
        this.stateTimer = 750;
    }

    /**
     * finishedRace is true only in the computer-opponent mode, and only when the opponent did not
     * reach five laps first. ignoreHide is set before stopping, so a following hideNotify does not
     * call pauseGame.
     */
    public final void endGame() {
        this.ignoreHide = true;
        boolean finishedRace = playerCount == 1 && secondarySprite.lapsSeen != UNSEEN;
        stopTicker();
        this.midlet.onRaceFinished(finishedRace);
    }    
    
    /**
     * Tests the given car against the other car with pixel collision maps.
     */
    public final boolean checkSpriteCollision(CarState a) {
        boolean hit = false;
        int anchorX = a.anchorX;
        int anchorY = a.anchorY;
        int x = TrackPhysics.unitsToPixels(a.posX) - anchorX;
        int y = TrackPhysics.unitsToPixels(a.posY) - anchorY;
        // Mask width and height come from the mask array lengths. For odd orientations, which
        // include every orient where (orient & 3) == 3, the box is rotated and the two swap.
        byte aWidth = (byte)collisionMaps[a.shape].length;
        byte aHeight = (byte)collisionMaps[a.shape][0].length;
        byte aColWidth = aWidth;
        byte aColHeight = aHeight;
        if ((a.orient & 3) == 3 || (a.orient & 1) == 1) {
            aColWidth = aHeight;
            aColHeight = aWidth;
        }
        byte aSpriteWidth = CarState.frameWidths[a.shape];
        byte aSpriteHeight = CarState.frameHeights[a.shape];
        byte aDrawWidth = aSpriteWidth;
        byte aDrawHeight = aSpriteHeight;
        if ((a.orient & 3) == 3 || (a.orient & 1) == 1) {
            aDrawWidth = aSpriteHeight;
            aDrawHeight = aSpriteWidth;
        }
        // For these orientations the box is aligned to the far edge of the drawn frame by the gap
        // between frame and mask size. A 20-pixel frame over a 16-pixel mask moves it 4 pixels.
        if (a.orient == 1 || a.orient == 2 || a.orient == 4 || a.orient == 7) {
            x += aDrawWidth - aColWidth;
        }
        if (a.orient == 2 || a.orient == 3 || a.orient == 8 || a.orient == 5) {
            y += aDrawHeight - aColHeight;
        }
        CarState b = null;
        // Only the primary and secondary cars are paired; any other car finds no partner and
        // reports no hit.
        if (a == primarySprite) {
            b = secondarySprite;
        } else if (a == secondarySprite) {
            b = primarySprite;
        }
        if (b != null && !a.inactive && !b.inactive) {
            int bAnchorX = b.anchorX;
            int bAnchorY = b.anchorY;
            int bx = TrackPhysics.unitsToPixels(b.posX) - bAnchorX;
            int by = TrackPhysics.unitsToPixels(b.posY) - bAnchorY;
            byte bWidth = (byte)collisionMaps[b.shape].length;
            byte bHeight = (byte)collisionMaps[b.shape][0].length;
            byte bColWidth = bWidth;
            byte bColHeight = bHeight;
            if ((b.orient & 3) == 3 || (b.orient & 1) == 1) {
                bColWidth = bHeight;
                bColHeight = bWidth;
            }
            byte bSpriteWidth = CarState.frameWidths[b.shape];
            byte bSpriteHeight = CarState.frameHeights[b.shape];
            byte bDrawWidth = bSpriteWidth;
            byte bDrawHeight = bSpriteHeight;
            if ((b.orient & 3) == 3 || (b.orient & 1) == 1) {
                bDrawWidth = bSpriteHeight;
                bDrawHeight = bSpriteWidth;
            }
            if (b.orient == 1 || b.orient == 2 || b.orient == 4 || b.orient == 7) {
                bx += bDrawWidth - bColWidth;
            }
            if (b.orient == 2 || b.orient == 3 || b.orient == 8 || b.orient == 5) {
                by += bDrawHeight - bColHeight;
            }
            // The box test filters pairs before the per-pixel collide. No contact point is asked
            // for and no impulse is applied.
            if (rectsOverlap(x, y, aColWidth, aColHeight, bx, by, bColWidth, bColHeight)) {
                hit = Layer.collide(x, y, aWidth, aHeight, collisionMaps[a.shape], a.orient, 1, bx, by, bWidth, bHeight, collisionMaps[b.shape], b.orient, -1, null, null);
            }
        }
        return hit;
    }
    
    /**
     * Tests the car against the track layers and, failing that, against the other car,
     * and applies the resulting impulse.
     */
    public final boolean resolveCollision(CarState car, CarState other) {
        boolean hit = false;
        int anchorX = car.anchorX;
        int anchorY = car.anchorY;
        int x = TrackPhysics.unitsToPixels(car.posX) - anchorX;
        int y = TrackPhysics.unitsToPixels(car.posY) - anchorY;
        byte width = (byte)collisionMaps[car.shape].length;
        byte height = (byte)collisionMaps[car.shape][0].length;
        byte colWidth = width;
        byte colHeight = height;
        if ((car.orient & 3) == 3 || (car.orient & 1) == 1) {
            colWidth = height;
            colHeight = width;
        }
        byte spriteWidth = CarState.frameWidths[car.shape];
        byte spriteHeight = CarState.frameHeights[car.shape];
        byte drawWidth = spriteWidth;
        byte drawHeight = spriteHeight;
        if ((car.orient & 3) == 3 || (car.orient & 1) == 1) {
            drawWidth = spriteHeight;
            drawHeight = spriteWidth;
        }
        if (car.orient == 1 || car.orient == 2 || car.orient == 4 || car.orient == 7) {
            x += drawWidth - colWidth;
        }
        if (car.orient == 2 || car.orient == 3 || car.orient == 8 || car.orient == 5) {
            y += drawHeight - colHeight;
        }
        Layer hitLayer = null;
        // In mode 1 the front layer is always tested, and the mid layer counts as a hit only once
        // midContact is set. Before that, overlapping the mid layer only sets contactFlag. Leaving
        // it again sets midContact and height 16384, unless contactSkip absorbs that one exit.
        if (car.mode == 1) {
            hitLayer = this.frontLayer;
            hit = this.frontLayer.tryMove(x, y, width, height, car.orient, collisionMaps[car.shape], true);
            if (!hit) {
                if (car.midContact) {
                    hitLayer = this.midLayer;
                    hit = this.midLayer.tryMove(x, y, width, height, car.orient, collisionMaps[car.shape], true);
                } else if (this.midLayer.tryMove(x, y, width, height, car.orient, collisionMaps[car.shape], true)) {
                    if (!car.contactFlag) {
                        car.contactFlag = true;
                    }
                } else if (car.contactFlag) {
                    car.contactFlag = false;
                    if (car.contactSkip) {
                       car.contactSkip = false;
                    } else {
                        car.midContact = true;
                        car.height = 16384;
                    }
                }
            }
        } else if (car.mode == 4 && car.height < 5904) {
            hitLayer = this.midLayer;
            hit = this.midLayer.tryMove(x, y, width, height, car.orient, collisionMaps[car.shape], true);
            if (hit) {
                car.midContact = true;
                car.mode = 1;
            }
        }        
        if (hit) {
            boolean stepped = false;
            // A mode 3 car is moved to nextTrackPos in the other lane and mirrored. It is marked
            // stepped, so no push-out point is computed for it.
            if (car.mode == 3) {
                stepped = true;
                car.trackPos = car.nextTrackPos;
                car.lane = !car.lane;
                car.mirrored = !car.mirrored;
                car.reset();
                car.speed = car.baseSpeed;
            } else if (car.mode == 0) {
                car.reset();
                car.speed = car.baseSpeed;
                car.updateTrackPosition();
                this.level.consume(car, 8192);
            }
            int sumMoveX = 0;
            int sumMoveY = 0;
            int sumContactX = 0;
            int sumContactY = 0;
            int contactCount = 0;
            // Contacts are read until the first −1 in normalX or the end of the array, and their
            // sums are averaged by contactCount.
            for (int i = 0; i < hitLayer.normalX.length && hitLayer.normalX[i] != -1; i++) {
                sumMoveX += hitLayer.normalX[i];
                sumMoveY += hitLayer.normalY[i];
                sumContactX += hitLayer.contactX[i];
                sumContactY += hitLayer.contactY[i];
                contactCount++;
            }
            int cx = TrackPhysics.pixelsToUnits(x + sumContactX / contactCount);
            int cy = TrackPhysics.pixelsToUnits(y + sumContactY / contactCount);
            int moveX = 0;
            int moveY = 0;
            if (!stepped) {
                // The push-out point is the average contact cell scaled by cell size, plus half a
                // cell, converted to track units.
                moveX = TrackPhysics.pixelsToUnits(sumMoveX * hitLayer.cellW / contactCount + (hitLayer.cellW >> 1));
                moveY = TrackPhysics.pixelsToUnits(sumMoveY * hitLayer.cellH / contactCount + (hitLayer.cellH >> 1));
            }
            this.relVec.clear();
            // relVec points from the centre of the collision box to the averaged contact point.
            this.relVec.x = cx - TrackPhysics.pixelsToUnits(x + (colWidth >> 1));
            this.relVec.y = cy - TrackPhysics.pixelsToUnits(y + (colHeight >> 1));
            this.scratchVec.clear();
            this.scratchVec.x = (car.speed >> 8) * (this.relVec.y >> 8);
            this.scratchVec.y = (car.speed >> 8) * (this.relVec.x >> 8);
            this.scratchVec.copyFrom(car.velocity);
            this.offsetVec.clear();
            // The normal is the scratch vector when stepped, or otherwise the direction from the
            // push-out point to the box centre. Either way it is normalised before the impulse.
            if (stepped) {
                this.offsetVec.x = this.scratchVec.x;
                this.offsetVec.y = this.scratchVec.y;
            } else {
                this.offsetVec.x = TrackPhysics.pixelsToUnits(x + (colWidth >> 1)) - moveX;
                this.offsetVec.y = TrackPhysics.pixelsToUnits(y + (colHeight >> 1)) - moveY;
            }
            this.offsetVec.normalize();
            // One-body impulse: massB and the second coefficient are 0, so only this car's inertia
            // and friction shape it.
            int impulse = computeImpulse(this.scratchVec, car.inertia, 0, this.offsetVec, this.relVec, null, car.friction, 0, false);
            car.applyImpulse(impulse, this.offsetVec, this.relVec);
        } else if (other != null && (car.mode != 4 && other.mode != 4 || car.mode == 4 && other.mode == 4)) {
            hit = checkPairCollision(car, other);
        }
        // Any hit, whether on a layer or a car, calls resetContact and refresh on the car.
        if (hit) {
           car.resetContact();
           car.refresh();
        }
       return hit;
    }
    
    /**
     * Tests two cars against each other and applies equal and opposite impulses on contact.
     */
    public final boolean checkPairCollision(CarState a, CarState b) {
        boolean hit = false;
        int ax = TrackPhysics.unitsToPixels(a.posX) - a.anchorX;
        int ay = TrackPhysics.unitsToPixels(a.posY) - a.anchorY;
        int bx = TrackPhysics.unitsToPixels(b.posX) - b.anchorX;
        int by = TrackPhysics.unitsToPixels(b.posY) - b.anchorY;
        byte aWidth = (byte)collisionMaps[a.shape].length;
        byte aHeight = (byte)collisionMaps[a.shape][0].length;
        byte bWidth = (byte)collisionMaps[b.shape].length;
        byte bHeight = (byte)collisionMaps[b.shape][0].length;
        byte aColWidth;
        byte aColHeight;
        // Box sizes swap for odd orientations, as in resolveCollision.
        if ((a.orient & 3) != 3 && (a.orient & 1) != 1) {
            aColWidth = aWidth;
            aColHeight = aHeight;
        } else {
            aColWidth = aHeight;
            aColHeight = aWidth;
        }
        byte bColWidth;
        byte bColHeight;
        if ((b.orient & 3) != 3 && (b.orient & 1) != 1) {
            bColWidth = bWidth;
            bColHeight = bHeight;
        } else {
            bColWidth = bHeight;
            bColHeight = bWidth;
        }
        byte aSpriteWidth = CarState.frameWidths[a.shape];
        byte aSpriteHeight = CarState.frameHeights[a.shape];
        byte aDrawWidth = aSpriteWidth;
        byte aDrawHeight = aSpriteHeight;
        if ((a.orient & 3) == 3 || (a.orient & 1) == 1) {
            aDrawWidth = aSpriteHeight;
            aDrawHeight = aSpriteWidth;
        }
        if (a.orient == 1 || a.orient == 2 || a.orient == 4 || a.orient == 7) {
            ax += aDrawWidth - aColWidth;
        }
        if (a.orient == 2 || a.orient == 3 || a.orient == 8 || a.orient == 5) {
            ay += aDrawHeight - aColHeight;
        }
        byte bSpriteWidth = CarState.frameWidths[b.shape];
        byte bSpriteHeight = CarState.frameHeights[b.shape];
        byte bDrawWidth = bSpriteWidth;
        byte bDrawHeight = bSpriteHeight;
        if ((b.orient & 3) == 3 || (b.orient & 1) == 1) {
            bDrawWidth = bSpriteHeight;
            bDrawHeight = bSpriteWidth;
        }
        if (b.orient == 1 || b.orient == 2 || b.orient == 4 || b.orient == 7) {
            bx += bDrawWidth - bColWidth;
        }
        if (b.orient == 2 || b.orient == 3 || b.orient == 8 || b.orient == 5) {
            by += bDrawHeight - bColHeight;
        }
        if (rectsOverlap(ax, ay, aColWidth, aColHeight, bx, by, bColWidth, bColHeight)) {
            // collide writes the contact point, relative to b's box, into these one-element
            // arrays.
            int[] xOut = new int[1];
            int[] yOut = new int[1];
            hit = Layer.collide(
                    ax, ay, aWidth, aHeight, collisionMaps[a.shape], a.orient, 1,
                    bx, by, bWidth, bHeight, collisionMaps[b.shape], b.orient,
                    0, xOut, yOut
            );
            if (hit) {
                // On a tile whose high nibble in tileTypes is 5 and whose previous tile is not
                // type 6, two mode 0 cars in opposite lanes are separated by their gap. Under
                // 12000 apart both reset; below 22000, only the car behind resets (b when
                // a.trackPos is larger).
                if (a.mode == 0 && b.mode == 0 && a.tile == b.tile && a.lane != b.lane) {
                    int tileType = (this.level.tileTypes[a.tile] & 240) >> 4;
                    int gap = a.trackPos - b.trackPos;
                    if (tileType == 5) {
                        int prevTileType = (this.level.tileTypes[a.tile - 1] & 240) >> 4;
                        if (prevTileType != 6) {
                            if (MathTables.absValue(gap) < 12000) {
                                a.reset();
                                b.reset();
                            } else if (gap > 0 && gap < 22000) {
                                b.reset();
                            } else if (gap < 0 && gap > -22000) {
                                a.reset();
                            }
                        }
                    }
                }
                // Cars in mode 3 jump to the other lane as in resolveCollision, and mode 4 cars
                // are reset.
                if (a.mode == 3) {
                    a.trackPos = a.nextTrackPos;
                    a.lane = !a.lane;
                    a.mirrored = !a.mirrored;
                    a.reset();
                    a.speed = a.baseSpeed;
                } else if (a.mode == 4) {
                    a.reset();
                }
                if (b.mode == 3) {
                    b.trackPos = b.nextTrackPos;
                    b.lane = !b.lane;
                    b.mirrored = !b.mirrored;
                    b.reset();
                    b.speed = b.baseSpeed;
                } else if (b.mode == 4) {
                    b.reset();
                }
                int hitX = TrackPhysics.pixelsToUnits(xOut[0] + bx);
                int hitY = TrackPhysics.pixelsToUnits(yOut[0] + by);
                this.relVec.clear();
                this.relVec.x = hitX - TrackPhysics.pixelsToUnits(ax + (aColWidth >> 1));
                this.relVec.y = hitY - TrackPhysics.pixelsToUnits(ay + (aColHeight >> 1));
                this.otherRelVec.clear();
                this.otherRelVec.x = hitX - TrackPhysics.pixelsToUnits(bx + (bColWidth >> 1));
                this.otherRelVec.y = hitY - TrackPhysics.pixelsToUnits(by + (bColHeight >> 1));
                MathTables vA = MathTables.scratch[0];
                vA.clear();
                int speedA;
                // The lever term uses speed in mode 1 and baseSpeed in every other mode.
                if (a.mode == 1) {
                    speedA = a.speed >> 8;
                } else {
                    speedA = a.baseSpeed >> 8;
                }
                vA.x = speedA * (this.relVec.y >> 8);
                vA.y = speedA * (this.relVec.x >> 8);
                vA.copyFrom(a.velocity);
                MathTables vB = MathTables.scratch[1];
                vB.clear();
                int speedB;
                if (b.mode == 1) {
                    speedB = b.speed >> 8;
                } else {
                    speedB = b.baseSpeed >> 8;
                }
                vB.x = speedB * (this.otherRelVec.y >> 8);
                vB.y = speedB * (this.otherRelVec.x >> 8);
                vB.copyFrom(b.velocity);
                this.scratchVec.clear();
                // The impulse works on the relative velocity vA − vB.
                MathTables.subtract(vA, vB, this.scratchVec);
                this.offsetVec.clear();
                // The normal points from the centre of b's box to the centre of a's.
                this.offsetVec.x = TrackPhysics.pixelsToUnits(ax + (aColWidth >> 1))
                        - TrackPhysics.pixelsToUnits(bx + (bColWidth >> 1));
                this.offsetVec.y = TrackPhysics.pixelsToUnits(ay + (aColHeight >> 1))
                        - TrackPhysics.pixelsToUnits(by + (bColHeight >> 1));
                this.offsetVec.normalize();
                int impulse = computeImpulse(this.scratchVec, a.inertia, b.inertia, this.offsetVec,
                        this.relVec, this.otherRelVec, a.friction, b.friction, true);
                // a receives the impulse and b its negation, so the two pushes are equal and
                // opposite along offsetVec.
                a.applyImpulse(impulse, this.offsetVec, this.relVec);
                b.applyImpulse(-impulse, this.offsetVec, this.otherRelVec);
            }
        }
        return hit;
    }
    
    // Impulse along the contact normal for one body, or for two when twoBodies is set
    public final int computeImpulse(MathTables vel, int massA, int massB, MathTables normal, MathTables r1, MathTables r2, int elasticity, int otherElasticity, boolean twoBodies) {
        int impulse = 0;
        MathTables scratch = MathTables.scratch[0];
        int termB = 0;
        scratch.clear();
        // Each body adds to the denominator a dotTerm of the normal and its lever arm composed
        // with the normal, scaled by that body's coefficient.
        MathTables crossA = MathTables.compose(r1, normal, scratch);
        crossA.scaleBy(elasticity);
        int termA = MathTables.dotTerm(normal, crossA, r1);
        if (twoBodies) {
            scratch.clear();
            MathTables crossB = MathTables.compose(r2, normal, scratch);
            crossB.scaleBy(otherElasticity);
            termB = MathTables.dotTerm(normal, crossB, r2);
        }
        // approach is the velocity along the normal. The impulse has the opposite sign and is
        // divided by the summed masses and lever terms.
        int approach = MathTables.dot(vel, normal);
        // The product is formed in long, so approach × 131072 cannot overflow int before the
        // division. The result is cast back to int.
        impulse = (int)(-(long)approach * 131072L / (massA + massB + termA + termB));
        return impulse;
    }
    
    /**
     * The edges are inclusive, so rectangles that only touch (a1x == bx) still count as
     * overlapping. This is only a cheap filter before the per-pixel test.
     */
    public static final boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        int a1x = ax + aw;
        int a1y = ay + ah;
        int b1x = bx + bw;
        int b1y = by + bh;
        boolean overlap;
        if (a1x < bx) {
            overlap = false;
        } else if (a1y < by) {
            overlap = false;
        } else if (ax > b1x) {
            overlap = false;
        } else if (ay > b1y) {
            overlap = false;
        } else {
            overlap = true;
        }

        return overlap;
    }
    
    /**
     * Draws the title screen in states 0 and 1. Otherwise it draws the layers, shadows, cars,
     * overlay, split time, distance bar or finish wipe, and the current message. Any Throwable
     * ends that frame's drawing quietly.
     */
    public final void paint(Graphics g) {
        try {
            if (this.state == 0 || this.state == 1) {
                drawTitle(g);
                return;
            }
            g.setColor(0);
            g.fillRect(0, 0, 130, 130);
            // Until loadRound has built the back layer and its image, only the black screen is
            // shown.
            if (this.backLayer == null || this.backLayer.image == null) {
                g.setColor(0);
                g.fillRect(0, 0, 130, 130);
                return;
            }       
            this.backLayer.draw(g);
            if (this.state != 5) {
                // Cars are clipped to the top 126 rows, leaving the bottom 4 rows for the distance
                // bar.
                g.setClip(0, 0, 130, 126);
                if (this.frames != null) {
                    // Shadows go under both cars, with the second car's shadow drawn first.
                    if (this.secondarySprite != null) {
                        drawShadow(g, 1);
                    }
                    drawShadow(g, 0);
                    if (this.playerCount == 2 && this.secondarySprite != null) {
                        drawSprite(g, 1);
                        drawSprite(g, 0);
                    } else if (this.secondarySprite != null) {
                        // With an opponent, the lower car is drawn first so that a higher car
                        // appears on top. In two-player mode the second car is always drawn under
                        // the primary.
                        if (this.secondarySprite.height <= this.primarySprite.height) {
                            drawSprite(g, 1);
                            drawSprite(g, 0);
                        } else {
                            drawSprite(g, 0);
                            drawSprite(g, 1);
                        }

                    } else {
                        drawSprite(g, 0);
                    }
                }
                if (this.playerCount == 1 && GameScreen.overlayImages != null) {
                    g.setClip(0, 0, 130, 130);
                    // Anchor 33 is BOTTOM|HCENTER, so the overlay's bottom centre sits at (118,
                    // 122).
                    g.drawImage(GameScreen.overlayImages[overlayIndex], 118, 122, 33);
                }
            }
            if (this.state == 4) {
                if (this.splitTimer > 0) {
                    g.setFont(GameScreen.smallFont);
                    // A tintColor of 0 is the blink-off phase set in run, which hides the text.
                    if (this.tintColor != 0) {
                        g.setColor(0);
                        // A black copy one pixel down and right gives the text a shadow; anchor 65
                        // is BASELINE|HCENTER.
                        g.drawChars(this.scoreText, 0, this.scoreText.length, 66, 64, 65);
                        // Red for '+', green for '-', and blue for an unsigned lap time.
                        if (this.scoreText[0] == '+') {
                            g.setColor(16711680);
                        } else if (this.scoreText[0] == '-') {
                            g.setColor(65280);
                        } else {
                            g.setColor(255);
                        }
                        g.drawChars(this.scoreText, 0, this.scoreText.length, 65, 63, 65);
                    }
                }
                g.setClip(0, 0, 130, 130);
                // Bar width is distance scaled from 170000 to 130 pixels and capped. A distance of
                // 85000 gives 65 pixels and colour index 65·17/130 = 8.
                int barWidth = (this.focusSprite.distance * 130) / 170000;
                if (barWidth >= 130) {
                    barWidth = 130;
                }
                int colorIndex = barWidth * GameScreen.progressColors.length / 130;
                if (colorIndex >= GameScreen.progressColors.length) {
                    colorIndex = GameScreen.progressColors.length - 1;
                }
                g.setColor(GameScreen.progressColors[colorIndex]);
                g.fillRect(0, 126, barWidth, 4);
                g.setColor(0);
                g.fillRect(barWidth, 126, 130 - barWidth, 4);
            } else if (this.state != 2) {
                if (this.state == 5) {
                    drawFinishWipe(g);

                }
            }
            if (this.message != null) {
                g.setFont(GameScreen.titleFont);
                g.setColor(0);
                // Anchor 17 is TOP|HCENTER, and scrollX slides the message left of centre.
                g.drawString(this.message, 66 - this.scrollX, 58, 17);
                g.setColor(16711680);
                g.drawString(this.message, 65 - this.scrollX, 57, 17);
            }
        } catch (Throwable exc) {}
    }
    
    /**
     * Draws car index at its position relative to the middle layer. When the car is on the ground
     * and either skidding or racing with a boosted start, the effect animation is drawn centred on
     * its anchor first, so it sits underneath.
     */
    public final void drawSprite(Graphics g, int index) {
        CarState sprite;
        (sprite = this.sprites[index]).refresh();
        int orient = sprite.orient;
        int anchorX = sprite.anchorX;
        int anchorY = sprite.anchorY;
        Image frame = this.frames[index][sprite.shape];
        int worldX = TrackPhysics.unitsToPixels(sprite.posX) - anchorX;
        int worldY = TrackPhysics.unitsToPixels(sprite.posY) - anchorY;
        int screenX = this.midLayer.toScreenX(worldX);
        int screenY = this.midLayer.toScreenY(worldY);
        if (!sprite.inactive) {
            if (sprite.height == 0) {
                if (sprite.isSkidding() || sprite.racing && this.boostStart && this.state == 4) {
                    g.drawImage(this.effectImages[this.animFrame], screenX + anchorX, screenY + anchorY, 3);
                }
            }
        }
        // Anchor 20 is TOP|LEFT, and drawTile is also given orient.
        drawTile(g, frame, screenX, screenY, 20, orient);

    }
    
    /**
     * Draws a shadow only for an active car off the ground (height not 0), projected from
     * cameraPos through the car.
     */
    public final void drawShadow(Graphics g, int index) {
        CarState s;
        (s = this.sprites[index]).refresh();
        if (s.inactive || s.height == 0) {
            return;
        }
        int orient = s.orient;
        int anchorX = s.anchorX;
        int anchorY = s.anchorY;
        this.cameraDelta.x = s.posX - this.cameraPos.x;
        this.cameraDelta.y = s.posY - this.cameraPos.y;
        this.cameraDelta.z = s.height - this.cameraPos.z;
        // scale is taken from the raw z gap before normalising. For height 16384, dz is 16384 −
        // 100000 = −83616, and scale is 1073741824 / −83616 ≈ −12841.
        int scale = (s.height << 16) / this.cameraDelta.z;
        this.cameraDelta.normalize();
        // Both factors drop their low 8 bits before multiplying, which keeps the product in int
        // range.
        int shadowX = s.posX - (scale >> 8) * (this.cameraDelta.x >> 8);
        int shadowY = s.posY - (scale >> 8) * (this.cameraDelta.y >> 8);
        int worldX = TrackPhysics.unitsToPixels(shadowX) - anchorX;
        int worldY = TrackPhysics.unitsToPixels(shadowY) - anchorY;
        int screenX = this.midLayer.toScreenX(worldX);
        int screenY = this.midLayer.toScreenY(worldY);

        drawTile(g, this.shadowImages[s.shape], screenX, screenY, 20, orient);
    }
    
    /**
     * Wipes the screen from the left as scrollX grows. It paints black up to scrollX, then white
     * 16×16 squares in the 130 pixels behind that edge, and the car frame with a two-line marker
     * just ahead of it.
     */
    public final void drawFinishWipe(Graphics g) {
        g.setClip(0, 0, 130, 130);
        g.setColor(0);
        g.fillRect(0, 0, this.scrollX, 130);
        int rowStart = 16;
        int minX;
        if ((minX = this.scrollX - 130) < 0) {
            minX = 0;
        }
        // Columns step left 16 pixels from the edge. rowStart alternates between 0 and 16 and
        // squares repeat every 32 rows, which forms a checker pattern.
        for (int column = this.scrollX; column > minX; column -= 16) {
            if (rowStart == 16) {
                rowStart = 0;
            } else {
                rowStart = 16;
            }
            for (int row = rowStart; row < 130; row += 32) {
                g.setColor(16777215);
                g.fillRect(column - 16, row, 16, 16);
            }
        }
        int arrowX;
        // The car is drawn only while its x stays below 130, and arrowY places the lines at half
        // the frame's width below y 65.
        if ((arrowX = this.scrollX + 10) < 130) {
            drawTile(g, this.frames[0][0], arrowX, 65, 20, 1);
        }
        int arrowY = 65 + this.frames[0][0].getWidth() / 2;
        g.setColor(0);
        g.drawLine(arrowX, arrowY, arrowX - 10, arrowY - 10);
        g.drawLine(arrowX, arrowY, arrowX - 10, arrowY + 10);
    }
    
    /**
     * Draws the background and a four-segment bar, plus the loading text during state 0 and the
     * level name in the corner.
     */
    public final void drawTitle(Graphics g) {        
        g.setClip(0, 0, 130, 130);
        FrancisMidlet.drawBackground(g);
        int barProgress = 0;
        if (this.state == 0) {
            if (this.loadTotal > 0) {
                // barProgress runs from 0 to 5 with loadProgress/loadTotal; 20 of 50 gives 2,
                // filling two segments. Only four segments exist, so 4 and 5 both show a full bar.
                barProgress = this.loadProgress * 5 / this.loadTotal;
            }
        } else {
            barProgress = 5;
        }
        int barX = 13;
        for (int i = 0; i < 4; i++) {
            g.drawImage(FrancisMidlet.barFrameImage, barX, 58, 20);
            g.drawImage(FrancisMidlet.barFrameImage, barX + 10, 58, 20);
            // Each fill is drawn one pixel further left than the last, per segment.
            int offset = barX + 1 - i;
            
            if (i < barProgress) {
                g.drawImage(FrancisMidlet.barFillImage, offset + 10, 60, 20);
                g.drawImage(FrancisMidlet.barFillImage, offset, 60, 20);
                g.drawImage(FrancisMidlet.barFillEndImage, offset + 20, 60, 20);
            }
            barX += 20;
        }
        g.drawImage(FrancisMidlet.barFrameEndImage, barX, 58, 20);
        g.setFont(GameScreen.smallFont);
        if (this.state == 0) {
            int dots;
            String title;
            // The dots cycle through one, two and three as loadProgress grows, one step at a time.
            if ((dots = this.loadProgress % 3) == 0) {
                title = FrancisMidlet.getText(13) + ".";
            } else if (dots == 1) {
                title = FrancisMidlet.getText(13) + "..";
            } else {
                title = FrancisMidlet.getText(13) + "...";
            }
            g.setColor(3355443);
            g.drawString(title, 14, 41, 20);
            g.setColor(15658734);
            g.drawString(title, 13, 40, 20);
        }
        g.setFont(GameScreen.smallFont);
        g.setColor(3355443);
        // Anchor 24 is TOP|RIGHT, so the name is right-aligned at x 126, with a shadow one pixel
        // down and right.
        g.drawString(FrancisMidlet.levelNames[this.levelIndex], 127, 91, 24);
        g.setColor(15658734);
        g.drawString(FrancisMidlet.levelNames[this.levelIndex], 126, 90, 24);
    }
    
    /**
     * Predicts how many advanceLoad steps loadRound and loadImageSet will take, so the title bar
     * fills in proportion.
     */
    public final void computeLoadTotal(int levelId, int players) {
        this.loadTotal = 29;
        // Each layer already loaded saves the 1 + 1 + 4 steps that loadRound spends creating it.
        if (this.backLayer != null) {
            this.loadTotal -= 6;
        }
        if (this.midLayer != null) {
            this.loadTotal -= 6;
        }
        if (this.frontLayer != null) {
            this.loadTotal -= 6;
        }
        this.loadTotal += 7;
        // A second car adds one step per frame. Shadows add 7, effects 3 and collision maps 2,
        // matching what loadImageSet does while each set is still null.
        if (players != 0) {
            this.loadTotal += 7;
        }
        if (this.shadowImages == null) {
            this.loadTotal += 7;
        }
        if (this.effectImages == null) {
            this.loadTotal += 3;
        }
        if (GameScreen.collisionMaps == null) {
            this.loadTotal += 2;
        }
    }
    
    /**
     * Adds steps and repaints the title while loading. It returns true once state has left 0,
     * which every loader treats as a request to stop, close its readers and return true.
     */
    public final boolean advanceLoad(int steps) {
        this.loadProgress += steps;
        if (this.state == 0) {
            repaintGame();
            flushRepaints();
        }
        return this.state != 0;
    }
    
    /**
     * Loads the three layers and the track for levelId step by step, reusing layers that are
     * already built. Returns true if loading was stopped early, or false when the round is ready.
     */
    public final boolean loadRound(int levelId, boolean reversed) {
        this.levelIndex = levelId;
        if (reversed) {
            // Reversed levels reuse the data files of the level 7 below.
            levelId -= 7;
        }
        System.gc();
        this.scrollX = 260;
        // layerReader gives one block per newly built layer, in the order back, mid, front.
        // levelReader gives one map block per layer and then the track block.
        ResourceReader layerReader = new ResourceReader("/res/a");
        ResourceReader levelReader = new ResourceReader("/res/d" + (levelId + 1));
        if (this.backLayer == null) {
            byte[] layers = layerReader.readBlock();
            this.backLayer = new Layer(0, 0, 130, 126, false, null);
            advanceLoad(1);
            ResourceReader maskReader = new ResourceReader("/res/c");
            advanceLoad(1);
            this.backLayer.load(layers, null, maskReader, null);
            advanceLoad(4);
        }
        byte[] mapData = levelReader.readBlock();
        advanceLoad(1);
        this.backLayer.setData(mapData);
        if (advanceLoad(1)) {
            layerReader.close();
            levelReader.close();
            return true;
        }
        System.gc();
        if (this.midLayer == null) {
            byte[] layers = layerReader.readBlock();
            this.midLayer = new Layer(0, 0, 130, 126, true, null);
            advanceLoad(1);
            ResourceReader maskReader = new ResourceReader("/res/e");
            advanceLoad(1);
            this.midLayer.load(layers, null, maskReader, null);
            advanceLoad(4);
        }
        mapData = levelReader.readBlock();
        advanceLoad(1);
        this.midLayer.setData(mapData);
        if (advanceLoad(1)) {
            layerReader.close();
            levelReader.close();
            return true;
        }
        System.gc();
        if (this.frontLayer == null) {
            byte[] layers = layerReader.readBlock();
            this.frontLayer = new Layer(0, 0, 130, 126, false, null);
            advanceLoad(1);
            ResourceReader maskReader = new ResourceReader("/res/f");
            advanceLoad(1);
            this.frontLayer.load(layers, null, maskReader, null);
            advanceLoad(4);
        }
        layerReader.close();
        mapData = levelReader.readBlock();
        advanceLoad(1);
        this.frontLayer.setData(mapData);
        if (advanceLoad(1)) {
            levelReader.close();
            return true;
        }
        System.gc();        
        this.level = new TrackPhysics(levelReader.readBlock(), reversed);
        levelReader.close();
        // Clear cells 44..55 from the 4x4 block at the goal tile
        int goalIndex = this.level.tilePositions.length - 1;
        // The last tile position packs the goal tile into two nibbles, and each is multiplied by 4
        // to give cell column and row. 0x35 gives column 12 and row 20.
        int goalTx = (this.level.tilePositions[goalIndex] & 240) >> 2;
        int goalTy = (this.level.tilePositions[goalIndex] & 15) << 2;
        for (int tx = goalTx; tx < goalTx + 4; tx++) {
            for (int ty = goalTy; ty < goalTy + 4; ty++) {
                if (this.frontLayer.cells[ty][tx] >= 44
                        && this.frontLayer.cells[ty][tx] <= 55) {
                    this.frontLayer.cells[ty][tx] = 0;
                }
            }
        }
        if (advanceLoad(1)) return true;
        
        System.gc();
        // The mid and front layers are given backLayer's image after backLayer has finished.
        this.backLayer.finish();
        this.midLayer.image = this.backLayer.image;
        this.midLayer.finish();
        this.frontLayer.image = this.backLayer.image;
        this.frontLayer.finish();
        
        // calibrate runs last, after every layer has finished.
        this.level.calibrate();

        System.gc();
        return false;
    }
    
    public final boolean loadImages(boolean secondCar, int palette, int secondPalette) {
        return loadImageSet(secondCar, palette, secondPalette);
    }
    
    /**
     * Reads car frames, physics data, shadows, effects, collision maps and overlays from one
     * sequential reader. Sets that are already loaded have their blocks skipped, so the reader
     * stays aligned. Returns true if loading was stopped early.
     */
    public final boolean loadImageSet(boolean secondCar, int palette, int secondPalette) {
        this.frames = new Image[2][7];
        ResourceReader reader = new ResourceReader("/res/g");
        advanceLoad(1);
        byte[] paletteData = null;
        byte[] secondPaletteData = null;
        // −1 means no palette for that car.
        if (palette != -1) {
            paletteData = reader.readBlockAt(palette);
        }
        if (secondPalette != -1) {
            secondPaletteData = reader.readBlockAt(secondPalette);
        }
        int i;
        byte[] data;
        reader.skipBlocks(6);
        for (i = 0; i < this.frames[0].length; i++) {
            byte[] frameData = reader.readBlock();
            // patchPalette rewrites frameData in place, so each image is created straight after
            // the patch it needs. With both palettes, the second patch overwrites the first. With
            // only the first palette, the second car's frame is built from the unpatched data
            // before patching.
            if (paletteData != null && secondPaletteData != null) {
                GameScreen.patchPalette(frameData, paletteData);
                this.frames[0][i] = Image.createImage(frameData, 0, frameData.length);
                if (secondCar) {
                    GameScreen.patchPalette(frameData, secondPaletteData);
                    this.frames[1][i] = Image.createImage(frameData, 0, frameData.length);
                    advanceLoad(1);
                }
            } else if (secondPaletteData != null) {
                this.frames[0][i] = Image.createImage(frameData, 0, frameData.length);
                if (secondCar) {
                    GameScreen.patchPalette(frameData, secondPaletteData);
                    this.frames[1][i] = Image.createImage(frameData, 0, frameData.length);
                    advanceLoad(1);
                }
            } else if (paletteData != null) {
                if (secondCar) {
                    this.frames[1][i] = Image.createImage(frameData, 0, frameData.length);
                    advanceLoad(1);
                }
                GameScreen.patchPalette(frameData, paletteData);
                this.frames[0][i] = Image.createImage(frameData, 0, frameData.length);
            } else {
                this.frames[0][i] = Image.createImage(frameData, 0, frameData.length);
                if (secondCar) {
                    // Without palettes, both cars share the same Image objects.
                    this.frames[1][i] = this.frames[0][i];
                    advanceLoad(1);
                }
            }
            if (advanceLoad(1)) {
                reader.close();
                return true;
            }
        }
        System.gc();
        // Frame sizes are taken from the first car's images once and then kept, because the
        // collision code reads them for every shape.
        if (CarState.frameWidths == null) {
            CarState.frameWidths = new byte[7];
            CarState.frameHeights = new byte[7];
            i = 0;
            while (i < 7) {
                CarState.frameWidths[i] = (byte)this.frames[0][i].getWidth();
                CarState.frameHeights[i] = (byte)this.frames[0][i].getHeight();
                i++;
            }
        }
        // These two blocks are read on every call, whichever sets were cached.
        CarState.attributeData = reader.readBlock();
        CarState.physicsData = reader.readBlock();
        if (this.shadowImages == null) {
            this.shadowImages = new Image[7];
            i = 0;
            while (i < this.shadowImages.length) {
                data = reader.readBlock();
                this.shadowImages[i] = Image.createImage(data, 0, data.length);
                if (advanceLoad(1)) {
                    reader.close();
                    return true;
                }
                i++;
            }
        } else {
            i = 0;
            while (i < 7) {
                reader.skipBlock();
                i++;
            }
        }
        System.gc();
        if (this.effectImages == null) {
            this.effectImages = new Image[3];
            i = 0;
            while (i < this.effectImages.length) {
                data = reader.readBlock();
                this.effectImages[i] = Image.createImage(data, 0, data.length);
                if (advanceLoad(1)) {
                    reader.close();
                    return true;
                }
                i++;
            }
        } else {
            i = 0;
            while (i < 3) {
                reader.skipBlock();
                i++;
            }
        }

        System.gc();
        if (GameScreen.collisionMaps == null) {
            GameScreen.collisionMaps = new boolean[7][][];
            i = 0;
            while (i < 7) {
                data = reader.readBlock();
                GameScreen.collisionMaps[i] = GameScreen.parseCollisionMap(data);
                i++;
            }
            if (this.advanceLoad(2)) {
                reader.close();
                return true;
            }
        }
        if (GameScreen.overlayImages == null) {
            GameScreen.overlayImages = new Image[2];
            data = reader.readBlock();
            GameScreen.overlayImages[0] = Image.createImage(data, 0, data.length);
            data = reader.readBlock();
            GameScreen.overlayImages[1] = Image.createImage(data, 0, data.length);
        }
        reader.close();
        System.gc();
        return false;
    }
    
    /**
     * Reads width and height from bytes 1 and 3, then a bit grid from byte 4 on. Each row is
     * padded to whole bytes, with bits taken low bit first. Width 10 gives 2 bytes per row, and
     * pixel (9, 1) is bit 1 of byte 1·2 + 1 + 4 = 7.
     */
    public final static boolean[][] parseCollisionMap(byte[] data) {
        byte width = data[1];
        byte height = data[3];
        // The map is indexed [x][y], which is why callers take width from length and height from
        // [0].length.
        boolean[][] map = new boolean[width][height];
        int rowBytes = width / 8;
        if (width % 8 != 0) {
            rowBytes++;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                map[x][y] = (data[y * rowBytes + x / 8 + 4] & 1 << x % 8) != 0;
            }
        }
        return map;
    }
        
    // Replaces the data of the PLTE chunk in the PNG bytes
    public final static void patchPalette(byte[] pngData, byte[] paletteData) {
        // Chunks start after the 8-byte PNG signature, and each spans its length plus 12 bytes for
        // the length, type and CRC fields.
        int offset = 8;
        // If no match is found before offset 1860, the data is left as it is.
        while (offset < 1860) {
            // The chunk length is read big-endian from four bytes.
            int length = pngData[offset] << 24
                | pngData[offset + 1] << 16
                | pngData[offset + 2] << 8
                | pngData[offset + 3];
            if (pngData[offset + 4] == 80
                    && pngData[offset + 5] == 76
                    && pngData[offset + 6] == 84
                    && pngData[offset + 7] == 69) {
                // Copies the chunk data and its 4-byte CRC, so paletteData must hold both. The
                // chunk length is not changed, so the new palette must be the same size.
                System.arraycopy(paletteData, 0, pngData, offset + 8, length + 4);
                return;
            }
            offset += length + 12;
        }
    }
    
    /**
     * Ignored before state 2, or before a car with keys exists. Any key clears a pending pause and
     * restores the timers, key 13 pauses, and no driving keys are taken while auto-driving.
     */
    public final void onKeyPressed(int keyCode) {
        if (primarySprite == null || primarySprite.keys == null || this.state <= 1)
            return;
        if (this.pendingPause) {
            this.pendingPause = false;
            resumeTimers();
        }
        if (keyCode == 13) {
            pauseGame();
        }
        if (primarySprite.autoDrive)
            return;
        // Keys 2, 5, 19 and 17 set keys[0], which the countdown reads as accelerate. Keys 4, 15, 6
        // and 16 all set keys[1].
        switch (keyCode) {
            case 2:
            case 5:
            case 19:
            case 17:
                primarySprite.keys[0] = true;
                return;
            case 4:
            case 15:
                primarySprite.keys[1] = true;
                return;
            case 6:
            case 16:
                primarySprite.keys[1] = true;
                return;
        }
    }
    
    /**
     * Unlike presses, releases are handled in every state, so a key let go during a title state
     * still clears its flag.
     */
    public final void onKeyReleased(int keyCode) {
        if (primarySprite == null || primarySprite.autoDrive || primarySprite.keys == null)
            return;
        switch (keyCode) {
            case 2:
            case 5:
            case 19:
            case 17:
                primarySprite.keys[0] = false;
                return;
            case 4:
            case 15:
                primarySprite.keys[1] = false;
                return;
            case 6:
            case 16:
                primarySprite.keys[1] = false;
                return;
        }
    }
}
