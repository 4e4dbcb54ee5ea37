package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.kuju.j2me.francis.FrancisMidlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test per job of GAPS.md section 2, each pressing the phone's key codes on the real MIDlet
 * from the main menu (the first from the splash) and checking what the player sees change. They
 * share one MIDlet, in name order: the splash comes first and exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends MidletTestSupport {

    /** The grip of the cars the tests drive (the third attribute 3: car_tables BLOCK_A[13]). */
    private static final int GRIP = 800000;

    @Test
    public void job01SplashThenMainMenu() {
        // The harness has just started the MIDlet, so this first test finds the first splash still
        // shown.
        MenuCanvas m = menu();
        assertEquals("first splash", 5, m.mode);
        // a key skips the first splash's fade and the ticker moves on to the second (unless the
        // first ran out just then), where a key ends the splash
        press(SELECT);
        // Wait for mode 5 to end before reading variant: it stays SPLASH only if the second splash
        // followed, and a key there ends it.
        waitFor("the first splash ends", () -> m.mode != 5);
        if (m.variant == SPLASH) {
            assertEquals("second splash", 6, m.mode);
            press(SELECT);
        }
        waitMenu(MAIN);
        assertEquals(0, m.mode);
        assertArrayEquals(new String[] {"Race", "Time trial", "Ghost race", "Best times", "Options",
                "Help", "Exit"}, m.items);
    }

    @Test
    public void job02MenusWrapSkipDisabledAndGoBack() {
        // toMainMenu also ends the splash or anything an earlier test left open.
        MenuCanvas m = toMainMenu();
        assertEquals(0, m.selected);
        // seven rows, four visible: up from the top wraps to exit and scrolls the list
        press(UP);
        assertEquals(ROW_EXIT, m.selected);
        // topIndex 3 shows rows 3..6, the last four, so the exit row is on screen.
        assertEquals(3, m.topIndex);
        press(DOWN);
        assertEquals(ROW_RACE, m.selected);
        // Wrapping down to row 0 scrolls the list back to the top.
        assertEquals(0, m.topIndex);
        // no ghost has been recorded yet, so the ghost race row is greyed and skipped
        assertFalse(m.enabled[ROW_GHOST]);
        // From row 0, the first down reaches row 1 and the second skips the disabled row 2 to land
        // on row 3.
        press(DOWN);
        press(DOWN);
        assertEquals(ROW_BEST, m.selected);
        // Up from row 3 skips row 2 again.
        press(UP);
        assertEquals(ROW_TRIAL, m.selected);
        // select holds briefly, then opens the car list; the right softkey goes back
        press(SELECT);
        // Checked right after the press; waitMenu would wait the hold out.
        assertTrue(m.holding);
        waitMenu(CAR);
        assertEquals(6, m.items.length);
        assertEquals(6, m.iconImages.length);
        press(SOFT2);
        waitMenu(MAIN);
    }

    @Test
    public void job03RaceAgainstComputerWinUnlocksNextTrack() {
        GameScreen g = startRace(ROW_RACE, 1, 0);
        assertEquals(1, g.playerCount);
        assertTrue("the computer drives the second car", g.secondarySprite.autoDrive);
        assertEquals("Meadow", FrancisMidlet.levelNames[g.levelIndex]);
        // The driving margins in drive assume GRIP is this car's grip.
        String seen = finishRace(g, GRIP);
        // title, fade, countdown (last message first), race, finish wipe
        assertTrue(seen, seen.startsWith("1 2 3:3 3:2 3:1 4:GO! 4 5"));
        MenuCanvas m = waitMenu(RESULT);
        assertEquals(3, m.mode);
        assertEquals("You won!", m.pages[0][0]);
        assertEquals("Unlocked: Harbour", m.pages[0][1]);
        press(SELECT);
        waitMenu(MAIN);
        // Go back to the track list only to see the unlock; the right softkey then leaves it
        // without racing.
        choose(MAIN, ROW_RACE);
        choose(CAR, 0);
        m = waitMenu(TRACK);
        assertTrue("the won track's successor is open", m.enabled[1]);
        assertFalse(m.enabled[2]);
        press(SOFT2);
    }

    @Test
    public void job04TimeTrialNameEntryBestTimes() {
        // Each digit key pressed once gives its first letter, so '2', '3' and '4' spell "ADG".
        MenuCanvas m = recordTimeTrial(1, '2', '3', '4');
        // Column 1 holds the names; row 0 is the top entry.
        assertEquals("ADG", m.columns[1][0]);
        press(SOFT2);
        m = waitMenu(MAIN);
        // job05 relies on this recorded ghost.
        assertTrue("a ghost is recorded", m.enabled[ROW_GHOST]);
    }

    @Test
    public void job05GhostRace() {
        // Records a ghost only if none exists, so this test also passes run on its own.
        if (!toMainMenu().enabled[ROW_GHOST]) {
            recordTimeTrial(1, '2', '3', '4');
            toMainMenu();
        }
        choose(MAIN, ROW_GHOST);
        choose(CAR, 2);
        MenuCanvas m = waitMenu(TRACK);
        assertTrue("the recorded track", m.enabled[0]);
        // Ghosts are kept per track, and only the first track was recorded.
        assertFalse("no ghost on track 2", m.enabled[1]);
        press(SELECT);
        GameScreen g = waitRace();
        assertEquals(2, g.playerCount);
        assertTrue("the ghost replays its route", g.secondarySprite.inactive);
        finishRace(g, GRIP);
        assertTrue("the ghost went round", g.secondarySprite.lapCount >= 3);
        m = waitMenu(RESULT);
        assertTrue(String.valueOf(m.pages[0][0]), ((String) m.pages[0][0]).startsWith("Total "));
        // "host" past index 0 matches "Ghost" or "ghost" whatever the capital.
        assertTrue(String.valueOf(m.pages[0][1]), ((String) m.pages[0][1]).indexOf("host") > 0);
        // Leaves the result screen so the next test starts from the main menu.
        toMainMenu();
    }

    @Test
    public void job06PauseAndContinue() {
        GameScreen g = startRace(ROW_TRIAL, 0, 0);
        // The test steps the frames itself: up to 200 frames of 100 ms, 20 s of game time, to
        // reach racing.
        g.stopTicker();
        for (int i = 0; i < 200 && g.state < 4; i++) {
            warp(g, 100);
            g.run();
        }
        assertEquals("racing", 4, g.state);
        press(SOFT2);
        MenuCanvas m = waitMenu(PAUSE);
        assertEquals(2, m.mode);
        // Pausing drops the ticker, so no frame runs while the menu is up.
        assertNull("the race stands still", g.ticker);
        long lapStart = g.primarySprite.lapStart;
        sleep(300);
        choose(PAUSE, 0);
        // game() == g: the same race is shown again, not a new one.
        waitFor("the race is shown again", () -> game() == g && g.ticker != null);
        assertTrue("it waits for a key", g.pendingPause);
        press(UP);
        assertFalse(g.pendingPause);
        // Continuing moves lapStart on by the paused wall time, so the lap time leaves out the 300
        // ms sleep.
        assertTrue("the paused time is out of the lap", g.primarySprite.lapStart - lapStart >= 300);
        // the phone hiding the game pauses it too; quit leaves the race
        host.hideNotify();
        waitMenu(PAUSE);
        choose(PAUSE, 1);
        waitMenu(MAIN);
        assertNull(g.ticker);
    }

    @Test
    public void job07BestTimesTable() {
        toMainMenu();
        choose(MAIN, ROW_BEST);
        MenuCanvas m = waitMenu(BEST_TRACK);
        assertEquals(14, m.items.length);
        assertTrue("every track has a table", allTrue(m.enabled));
        choose(BEST_TRACK, 13);
        waitMenu(BEST_TABLE);
        // The table is mode 1, with columns for rank, name and time.
        assertEquals(1, m.mode);
        assertArrayEquals(new String[] {"1", "2", "3"}, m.columns[0]);
        // Only the first track gets times in these tests, so the last track's table is empty.
        assertEquals("---", m.columns[1][0]);
        press(SOFT2);
        waitMenu(BEST_TRACK);
        assertEquals("the list opens at the shown track", 13, m.selected);
        press(SOFT2);
        waitMenu(MAIN);
    }

    @Test
    public void job08OptionsToggleSoundAndVibration() {
        toMainMenu();
        // The current settings are read first so the test works from either value and can put them
        // back.
        boolean sound = FrancisMidlet.soundEnabled;
        boolean vibration = FrancisMidlet.vibrationEnabled;
        choose(MAIN, ROW_OPTIONS);
        MenuCanvas m = waitMenu(OPTIONS);
        assertEquals("Sound: " + (sound ? "On" : "Off"), m.items[0]);
        choose(OPTIONS, 0);
        // m is not fetched again: the same MenuCanvas relabels its items in place.
        waitMenu(OPTIONS);
        assertEquals(!sound, FrancisMidlet.soundEnabled);
        assertEquals("Sound: " + (sound ? "Off" : "On"), m.items[0]);
        choose(OPTIONS, 1);
        waitMenu(OPTIONS);
        assertEquals(!vibration, FrancisMidlet.vibrationEnabled);
        assertEquals("Vibration: " + (vibration ? "Off" : "On"), m.items[1]);
        assertEquals("the toggled row stays selected", 1, m.selected);
        // toggle both back for the other tests
        choose(OPTIONS, 0);
        choose(OPTIONS, 1);
        waitMenu(OPTIONS);
        assertEquals(sound, FrancisMidlet.soundEnabled);
        assertEquals(vibration, FrancisMidlet.vibrationEnabled);
        press(SOFT2);
        waitMenu(MAIN);
    }

    @Test
    public void job09HelpPages() {
        toMainMenu();
        choose(MAIN, ROW_HELP);
        MenuCanvas m = waitMenu(HELP);
        assertEquals(3, m.mode);
        // One SELECT per page; the press on the last page leaves the help.
        int pages = m.pages.length;
        assertTrue(pages > 1);
        // the first page runs past the screen: down scrolls it, up scrolls back
        waitFor("the page overflows", () -> m.overflow);
        press(DOWN);
        // One down moves the text 16 px up.
        assertEquals(-16, m.pixelScroll);
        press(UP);
        assertEquals(0, m.pixelScroll);
        for (int page = 0; page < pages; page++) {
            assertEquals(page, m.pageIndex);
            press(SELECT);
        }
        waitMenu(MAIN);
        // back leaves the help at once
        choose(MAIN, ROW_HELP);
        waitMenu(HELP);
        press(SOFT2);
        waitMenu(MAIN);
    }

    @Test
    public void job10ExitFromMainMenu() {
        toMainMenu();
        choose(MAIN, ROW_EXIT);
        // Destroying the MIDlet changes MIDletBridge's current MIDlet; this is why exit runs last.
        waitFor("the MIDlet is destroyed", () -> currentMidlet() != midlet);
        assertNull(menu().ticker);
    }

    /** A time trial on track 1 with the car, to the name entry; returns the best times shown. */
    private static MenuCanvas recordTimeTrial(int car, char a, char b, char c) {
        GameScreen g = startRace(ROW_TRIAL, car, 0);
        // A time trial has no second car.
        assertEquals(0, g.playerCount);
        assertNull(g.secondarySprite);
        finishRace(g, GRIP);
        // The result's total must equal the sum of the first five lap times; warp keeps each of
        // them whole.
        int total = 0;
        for (int i = 0; i < 5; i++) {
            total += g.primarySprite.lapTimes[i];
        }
        MenuCanvas m = waitMenu(RESULT);
        assertEquals("Total " + time(total), m.pages[0][0]);
        press(SELECT);
        typeName(a, b, c);
        waitMenu(NEW_BEST);
        assertEquals(1, m.mode);
        // The table truncates to hundredths: 83456 ms shows as "83.45".
        assertEquals(tableTime(total), m.columns[2][0]);
        return m;
    }

    /**
     * An empty array gives true.
     */
    private static boolean allTrue(boolean[] flags) {
        for (int i = 0; i < flags.length; i++) {
            if (!flags[i]) {
                return false;
            }
        }
        return true;
    }
}
