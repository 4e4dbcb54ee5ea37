package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.kuju.j2me.francis.FrancisMidlet;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The headless harness: starts the real FrancisMidlet in MicroEmulator's headless mode, once per
 * test class (surefire gives each class a JVM of its own), and drives it with the key codes of
 * device/francis.xml through the shown GameHost, as the phone would.
 */
public abstract class MidletTestSupport {

    // key codes of the device profile; BaseCanvas.mapKey turns them into 12, 13 and 15..19
    public static final int SOFT1 = -1;
    public static final int SOFT2 = -4;
    public static final int UP = -59;
    public static final int DOWN = -60;
    public static final int LEFT = -61;
    public static final int RIGHT = -62;
    public static final int SELECT = -26;

    // FrancisMidlet's menu variants (MenuCanvas.variant)
    public static final int SPLASH = 0;
    public static final int MAIN = 1;
    public static final int CAR = 2;
    public static final int TRACK = 3;
    public static final int BEST_TRACK = 4;
    public static final int BEST_TABLE = 5;
    public static final int OPTIONS = 6;
    public static final int HELP = 7;
    public static final int PAUSE = 8;
    public static final int RESULT = 9;
    public static final int NAME = 10;
    public static final int NEW_BEST = 11;

    // main menu rows
    public static final int ROW_RACE = 0;
    public static final int ROW_TRIAL = 1;
    public static final int ROW_GHOST = 2;
    public static final int ROW_BEST = 3;
    public static final int ROW_OPTIONS = 4;
    public static final int ROW_HELP = 5;
    public static final int ROW_EXIT = 6;

    /**
     * In milliseconds, for every waitFor without its own timeout.
     */
    public static final long TIMEOUT = 10000;

    protected static FrancisMidlet midlet;
    protected static GameHost host;

    @BeforeClass
    public static void startMidlet() {
        // The system class loader lets the tests cast to the MIDlet's own classes and read their
        // fields.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "device/francis.xml",
                "com.kuju.j2me.francis.FrancisMidlet"});
        // Both must hold: the MIDlet is current and its GameHost is on the display.
        waitFor("the MIDlet starts", () -> currentMidlet() instanceof FrancisMidlet
                && Display.getDisplay(currentMidlet()).getCurrent() instanceof GameHost);
        midlet = (FrancisMidlet) currentMidlet();
        host = (GameHost) Display.getDisplay(midlet).getCurrent();
        // the profile's direction keys reach mapKey's game actions (the softkeys it maps by code)
        assertEquals(Canvas.UP, host.getGameAction(UP));
        assertEquals(Canvas.DOWN, host.getGameAction(DOWN));
        assertEquals(Canvas.LEFT, host.getGameAction(LEFT));
        assertEquals(Canvas.RIGHT, host.getGameAction(RIGHT));
        assertEquals(Canvas.FIRE, host.getGameAction(SELECT));
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, TIMEOUT);
    }

    public static void waitFor(String what, BooleanSupplier condition, long timeout) {
        // Polls every 10 ms; on a timeout the failure names what is shown.
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what + "; shown: " + describe());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static String describe() {
        // host is null until startMidlet has set it.
        BaseCanvas shown = host == null ? null : host.game;
        if (shown instanceof MenuCanvas) {
            MenuCanvas m = (MenuCanvas) shown;
            return "menu mode " + m.mode + " variant " + m.variant + " selected " + m.selected
                    + " fading " + m.fading + " holding " + m.holding;
        }
        if (shown instanceof GameScreen) {
            return "game state " + ((GameScreen) shown).state;
        }
        return String.valueOf(shown);
    }

    public static void press(int keyCode) {
        // Down and up are delivered at once on this thread, so the canvas has handled both before
        // press returns.
        host.keyPressed(keyCode);
        host.keyReleased(keyCode);
    }

    /** The shown menu, or null while the race is shown. */
    public static MenuCanvas menu() {
        BaseCanvas shown = host.game;
        return shown instanceof MenuCanvas ? (MenuCanvas) shown : null;
    }

    public static GameScreen game() {
        BaseCanvas shown = host.game;
        return shown instanceof GameScreen ? (GameScreen) shown : null;
    }

    /** Waits until the menu of this variant is shown and takes keys (no fade or hold running). */
    public static MenuCanvas waitMenu(final int variant) {
        waitFor("menu variant " + variant + " takes keys", () -> {
            MenuCanvas m = menu();
            // mode < 5 leaves out the splash modes 5 and 6; a null ticker means the menu is not
            // running.
            return m != null && m.variant == variant && m.mode < 5 && !m.fading && !m.holding
                    && m.ticker != null;
        });
        return menu();
    }

    /** Moves the selection down (with wrap) to the row and selects it. */
    public static void choose(int variant, int row) {
        MenuCanvas m = waitMenu(variant);
        // Only moves down, so reaching a row above the selection relies on the wrap. A disabled or
        // missing row fails the assertion after 20 presses.
        for (int i = 0; i < 20 && m.selected != row; i++) {
            press(DOWN);
        }
        assertEquals("row reached in menu " + variant, row, m.selected);
        press(SELECT);
    }

    /** Ends the splash if it still runs, then backs out of whatever is shown to the main menu. */
    public static MenuCanvas toMainMenu() {
        // At most 50 rounds of 100 ms, plus any waits in choose and typeName.
        for (int i = 0; i < 50; i++) {
            MenuCanvas m = menu();
            GameScreen g = game();
            if (m != null && m.variant == MAIN && m.mode == 0 && !m.fading && !m.holding) {
                return m;
            }
            if (g != null) {
                // Loading, countdown and racing take the right softkey, which opens the pause menu
                // handled below.
                if (g.state >= 2 && g.state <= 4) {
                    press(SOFT2);
                } else if (g.state != 0) {
                    // a race a test left with its ticker stopped goes on to its end
                    g.startTicker();
                }
            } else if (m != null && (m.mode >= 5 || !m.fading && !m.holding)) {
                if (m.variant == PAUSE) {
                    choose(PAUSE, 1);
                } else if (m.variant == NAME) {
                    // Name entry is filled and confirmed, not backed out of.
                    typeName('2', '3', '4');
                } else if (m.mode >= 5) {
                    press(SELECT);
                } else {
                    press(SOFT2);
                }
            }
            sleep(100);
        }
        fail("no way back to the main menu from " + describe());
        return null;
    }

    /** Types three letters, one digit key each (multi-tap: one press is the key's first letter). */
    public static void typeName(char a, char b, char c) {
        MenuCanvas m = waitMenu(NAME);
        assertEquals("text entry", 4, m.mode);
        // A char passes as its key code: '2' is 50, MIDP's KEY_NUM2.
        press(a);
        press(b);
        press(c);
        // Three letters leave the cursor on slot 2, the last.
        assertEquals(2, m.cursorPos);
        // the left softkey on the filled last slot confirms
        press(SOFT1);
    }

    /** From the main menu: the race kind's row, a car, then a track; waits for the race to load. */
    public static GameScreen startRace(int mainRow, int car, int track) {
        toMainMenu();
        choose(MAIN, mainRow);
        choose(CAR, car);
        choose(TRACK, track);
        return waitRace();
    }

    /** Waits for the chosen race to load; a race that fails to load goes back to the main menu. */
    public static GameScreen waitRace() {
        // Up to 30 s: a race that fails to load returns to the main menu, which ends the wait too.
        waitFor("the race loads", () -> game() != null && game().state >= 1
                || menu() != null && menu().variant == MAIN, 30000);
        assertTrue("the race loaded (a failure is printed on stderr)", game() != null);
        return game();
    }

    /**
     * Fast-forwards the shown race with its ticker stopped: before each frame the game's clock is
     * moved back so that the frame sees 50 ms (the ticker's period; see warp), and the test drives
     * with the accelerate key (see drive). Returns when the race has handed over to the menus
     * (the result), with the states and messages seen in turn, e.g. "1 2 3:3 3:2 3:1 4:GO! 4 5".
     */
    public static String finishRace(GameScreen g, int grip) {
        // With the ticker stopped, only this loop runs frames.
        g.stopTicker();
        StringBuilder seen = new StringBuilder();
        String last = "";
        // At most 60000 frames of 50 ms, 50 minutes of game time.
        for (int frame = 0; frame < 60000 && host.game == g; frame++) {
            // Keys are only sent from state 2 on.
            if (g.state >= 2) {
                drive(g, grip);
            }
            warp(g, 50);
            g.run();
            // Each state, with its message if one shows; only changes are recorded.
            String now = g.message == null ? "" + g.state : g.state + ":" + g.message;
            if (!now.equals(last)) {
                seen.append(seen.length() == 0 ? "" : " ").append(now);
                last = now;
            }
        }
        assertTrue("the race ended: " + seen, host.game != g);
        return seen.toString();
    }

    /**
     * Holds the accelerate key (up) but lets go where the car would be too fast for a curve: in a
     * curve tile, or before one when braking (200000 units/s^2 coasting, car_tables BLOCK_B) has
     * to start. A car leaves its slot in a curve when speed^2 > grip * radius (inner lane 30199,
     * outer 46583); grip is the driven car's (car_tables BLOCK_A 10..14 by its third attribute).
     */
    public static void drive(GameScreen g, int grip) {
        CarState car = g.primarySprite;
        int tiles = g.level.tileTypes.length;
        // After the last tile the next one is tile 0.
        int next = (car.tile + 1) % tiles;
        long speed = car.speed;
        long here = curveLimit(g, car.tile, car.lane, grip);
        long ahead = curveLimit(g, next, car.lane, grip);
        long left = g.level.getStep(car.tile, car.lane) - car.trackPos;
        // margins of one frame: up to 15000 units/s gained, up to 10000 units moved
        boolean brake = speed + 15000 > here
                || speed > ahead && (speed * speed - ahead * ahead) / 400000 > left - 10000;
        // keys[0] is the car's up key; a key event is only sent when its state has to change.
        if (brake && car.keys[0]) {
            host.keyReleased(UP);
        } else if (!brake && !car.keys[0]) {
            host.keyPressed(UP);
        }
    }

    private static long curveLimit(GameScreen g, int tile, boolean lane, int grip) {
        // Only tiles whose high nibble is 2 are curves; all others set no limit.
        if ((g.level.tileTypes[tile] & 0xF0) >> 4 != 2) {
            return Long.MAX_VALUE / 2;
        }
        // From speed^2 > grip * radius, less 3%: grip 800000 on the inner lane gives about 155432
        // * 0.97 = 150769.
        return (long) (Math.sqrt((double) grip * (lane ? 30199 : 46583)) * 0.97);
    }

    /**
     * Moves the race's clock so that the next frame sees exactly ms of game time: lastTime and
     * the times kept against it (the cars' lap starts) shift together, so lap times stay whole.
     */
    public static void warp(GameScreen g, int ms) {
        // Chosen so that the clock read by the next frame is exactly ms past lastTime.
        long shift = System.currentTimeMillis() - ms - g.lastTime;
        g.lastTime += shift;
        // The message timer moves too, so messages last in game time.
        g.lastMessageTime += shift;
        if (g.primarySprite != null) {
            g.primarySprite.lapStart += shift;
        }
        if (g.secondarySprite != null) {
            g.secondarySprite.lapStart += shift;
        }
    }

    /** Milliseconds as the race and its result show them: 83456 gives "01:23.456". */
    public static String time(int ms) {
        return String.format("%02d:%02d.%03d", ms / 60000, ms % 60000 / 1000, ms % 1000);
    }

    /** Milliseconds as the best times table shows them: 83456 gives "83.45". */
    public static String tableTime(int ms) {
        return String.format("%d.%02d", ms / 1000, ms % 1000 / 10);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static MIDlet currentMidlet() {
        return MIDletBridge.getCurrentMIDlet();
    }
}
