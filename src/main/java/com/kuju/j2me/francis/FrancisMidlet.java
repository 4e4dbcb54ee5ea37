package com.kuju.j2me.francis;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseCanvas;
import unnamed.GameScreen;
import unnamed.MenuCanvas;
import unnamed.ResourceReader;

/**
 * The program's start. It owns the texts and the shared images, and joins the menus (one
 * MenuCanvas) and the race (one GameScreen) into the jobs: main menu, race against the computer,
 * time trial, ghost race, best times, options, help and exit. Best times, unlocked tracks and
 * ghost routes live in memory only, so they last until the program ends.
 */
public final class FrancisMidlet extends MIDlet implements CommandListener {

    /**
     * Read by CarState.signal before each tone. Row 0 of the options menu flips it.
     */
    public static boolean soundEnabled = true;
    /**
     * Read by CarState.signal before each buzz of the player's car. Row 1 of the options menu
     * flips it.
     */
    public static boolean vibrationEnabled = true;
    /** Names of the 14 tracks; 8..14 (levelId 7..13) are tracks 1..7 driven the other way. */
    public static String[] levelNames;
    /**
     * Any background image may be null; drawBackground then leaves that band black.
     */
    public static Image backgroundTopImage;
    public static Image backgroundMiddleImage;
    public static Image backgroundBottomImage;
    public static Image selectionIcon;
    public static Image barFrameImage;
    public static Image barFillImage;
    public static Image barFillEndImage;
    public static Image barFrameEndImage;

    /** The program's texts (getText); 13 is the loading text of GameScreen.drawTitle. */
    private static String[] texts;

    // Menu variants: MenuCanvas.variant tells commandAction which menu sent the command.
    private static final int SPLASH = 0;
    private static final int MAIN = 1;
    private static final int CAR = 2;
    private static final int TRACK = 3;
    private static final int BEST_TRACK = 4;
    private static final int BEST_TABLE = 5;
    private static final int OPTIONS = 6;
    private static final int HELP = 7;
    private static final int PAUSE = 8;
    private static final int RESULT = 9;
    private static final int NAME = 10;
    private static final int NEW_BEST = 11;

    /**
     * Seven layouts, each driven both ways; levelId % 7 picks the layout.
     */
    private static final int TRACKS = 14;
    /** Rows kept per track in the best times table. */
    private static final int RANKS = 3;
    /** Text colours of the paged screens (help and race result). */
    private static final int TEXT_COLOUR = 15658734;
    private static final int HEADLINE_COLOUR = 16772096;

    /**
     * The three attribute values of each of the six cars, passed to GameScreen.startLevel; car i
     * is drawn with palette i of /res/g. Each car has 9 points spread over the three attributes.
     */
    private static final byte[][] carAttributes = {
            {3, 3, 3}, {4, 2, 3}, {2, 4, 3}, {3, 4, 2}, {4, 3, 2}, {2, 3, 4}
    };

    private Display display;
    private MenuCanvas menu;
    private GameScreen game;
    /** The canvas shown last, shown again by a second startApp. */
    private BaseCanvas shown;
    /**
     * Set once, by the first endSplash, and never cleared.
     */
    private boolean splashEnded;
    /** The six cars' pictures: the first car frame of /res/g in each palette, or null. */
    private Image[] carIcons;

    /** The race being chosen or driven, as its playerCount: 1 computer, 0 time trial, 2 ghost. */
    private int playerCount;
    private int car;
    private int levelId;
    /** The best total on the track when a ghost race started: the ghost's time. */
    private int ghostTotal;

    /**
     * A track is open for races and time trials once unlocked. Only the first track starts open.
     */
    private boolean[] unlocked = new boolean[TRACKS];
    /** Best totals in ms per track, best first; 0 marks an empty row. */
    private int[][] bestTimes = new int[TRACKS][RANKS];
    /**
     * bestNames[i][k] belongs to bestTimes[i][k]; keepBestTime shifts both together.
     */
    private String[][] bestNames = new String[TRACKS][RANKS];
    /** The route the best time trial on each track recorded, and the palette its car had. */
    private byte[][] routes = new byte[TRACKS][];
    /**
     * Read only where routes holds a route, and keepBestTime sets both at once.
     */
    private int[] routePalettes = new int[TRACKS];

    // A finished timed run that made the table and waits for its name (pendingRank -1: none).
    private int pendingRank = -1;
    /**
     * pendingTotal and pendingRoute mean something only while pendingRank >= 0.
     */
    private int pendingTotal;
    private byte[] pendingRoute;

    public static final void drawBackground(Graphics g) {
        // The top image from y 0, the bottom image up to y 130, and the middle image repeated
        // down the gap between them; the placeholders are 34, 16 and 20 pixels high.
        g.setClip(0, 0, 130, 130);
        // Black under everything, so a missing or narrow image leaves black rather than the
        // previous frame.
        g.setColor(0);
        g.fillRect(0, 0, 130, 130);
        int top = 0;
        int bottom = 130;
        if (backgroundTopImage != null) {
            g.drawImage(backgroundTopImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            top = backgroundTopImage.getHeight();
        }
        if (backgroundBottomImage != null) {
            g.drawImage(backgroundBottomImage, 0, 130, Graphics.BOTTOM | Graphics.LEFT);
            bottom = 130 - backgroundBottomImage.getHeight();
        }
        // When the top and bottom images meet or overlap there is no gap, and nothing is tiled.
        if (backgroundMiddleImage != null && bottom > top) {
            // The clip stops the last row of tiles from running over the bottom image.
            g.setClip(0, top, 130, bottom - top);
            for (int y = top; y < bottom; y += backgroundMiddleImage.getHeight()) {
                for (int x = 0; x < 130; x += backgroundMiddleImage.getWidth()) {
                    g.drawImage(backgroundMiddleImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Callers draw on after this and expect the whole 130 by 130 area open again.
            g.setClip(0, 0, 130, 130);
        }
    }

    public static final String getText(int id) {
        // texts is filled by the first startApp; before that this throws a NullPointerException.
        return texts[id];
    }

    protected final void startApp() {
        // Only the first startApp sets menu, so a later call is a resume after pauseApp.
        if (menu != null) {
            // Back from pauseApp: the current screen is shown again and its ticker restarted. A
            // race that was running waits in the pause menu.
            Displayable current = display.getCurrent();
            if (current != null) {
                display.setCurrent(current);
            }
            if (shown == game && game.state >= 2 && game.state <= 4) {
                game.pauseGame();
            } else if (shown == game && game.state != 0) {
                game.startTicker();
            } else if (shown == menu) {
                menu.startTicker();
            }
            return;
        }
        // Other code reads these by index, so moving an entry means changing every getText and
        // texts[] use.
        texts = new String[] {
                // 0..6: the main menu
                "Race", "Time trial", "Ghost race", "Best times", "Options", "Help", "Exit",
                // 7..15: softkeys and rows
                "Select", "Back", "Continue", "Quit", "Sound", "Vibration", "Loading", "On", "Off",
                // 16..23: results and the name entry
                "You won!", "You lost", "Total", "Lap", "New best! Your name:", "OK", "Next",
                "Clear",
                // 24..27: the pause menu's title, the result notes
                "Paused", "Unlocked:", "Ghost", "You beat the ghost!",
                // 28..33: the cars, named after their palettes
                "Red", "Blue", "Yellow", "Green", "White", "Purple",
                // 34..37: the help pages, longer than the screen where they need to scroll
                "Hold 2, 5, up or fire to speed up, and let go before the curves or the car slides "
                        + "off the track. 4, 6, left or right change lane; crossovers swap the "
                        + "lanes. The right softkey pauses.",
                "Race: beat the computer over five laps to unlock the next track. Tracks 8 to 14 "
                        + "run the other way.",
                "Time trial: five laps against the clock. A best time keeps your name and records "
                        + "your ghost.",
                "Ghost race: race the ghost of the best time trial on a track.",
        };
        levelNames = new String[] {
                "Meadow", "Harbour", "Canyon", "Forest", "Docks", "Summit", "Castle",
                "Meadow Rev", "Harbour Rev", "Canyon Rev", "Forest Rev", "Docks Rev",
                "Summit Rev", "Castle Rev",
        };
        // the first track is open from the start; each win opens the next
        unlocked[0] = true;
        // Static labels, read by every menu screen.
        MenuCanvas.selectLabel = texts[7];
        MenuCanvas.backLabel = texts[8];
        // countdown texts, last shown first: "3", "2", "1", then "GO!" as the race starts
        GameScreen.messages = new String[] {"GO!", "1", "2", "3"};

        display = Display.getDisplay(this);
        menu = new MenuCanvas(this, display, true);
        menu.variant = SPLASH;
        showCanvas(menu);
        // the splash runs on the menu's ticker, which calls endSplash after modes 5 and 6
        menu.startTicker();
    }

    protected final void pauseApp() {
        stopTickers();
    }

    protected final void destroyApp(boolean unconditional) {
        stopTickers();
    }

    private void stopTickers() {
        if (menu != null) {
            menu.stopTicker();
        }
        if (game != null) {
            game.stopTicker();
        }
    }

    /** Ends the splash with the main menu; the menu's ticker and a key may both call it. */
    public final synchronized void endSplash() {
        if (splashEnded) {
            return;
        }
        splashEnded = true;
        showMainMenu();
    }

    /** GameScreen.pauseGame has stopped the race: the pause menu offers continue and quit. */
    public final synchronized void onGamePaused() {
        // mode 2: continue (the first row) confirms after the hold, quit at once; back continues
        menu.showItemsWithImages(new String[] {texts[9], texts[10]}, texts[24], null, PAUSE,
                texts[7], texts[8], null, 2);
        showCanvas(menu);
    }

    /**
     * The finish wipe has ended (on the race's ticker thread). finishedRace is true when the
     * player beat the computer. Shows the result; a win opens the next track, and a timed run
     * (time trial or ghost race) that makes the track's table waits for a name.
     */
    public final synchronized void onRaceFinished(boolean finishedRace) {
        int[] laps = game.primarySprite.lapTimes;
        int total = 0;
        // A race is five laps. lapTimes has eight slots and the rest stay unread.
        for (int i = 0; i < 5; i++) {
            total += laps[i];
        }
        String headline;
        String note = null;
        pendingRank = -1;
        if (playerCount == 1) {
            headline = finishedRace ? texts[16] : texts[17];
            // The last track opens nothing. A win on levelId 6 opens levelId 7, the first reversed
            // track.
            if (finishedRace && levelId + 1 < TRACKS && !unlocked[levelId + 1]) {
                unlocked[levelId + 1] = true;
                note = texts[25] + " " + levelNames[levelId + 1];
            }
        } else {
            headline = texts[18] + " " + formatTime(total);
            if (playerCount == 2) {
                // Only a strictly faster total beats the ghost; a tie shows the ghost's time.
                note = total < ghostTotal ? texts[27] : texts[26] + " " + formatTime(ghostTotal);
            }
            int rank = 0;
            // the rank after every kept time that is not slower; a tie keeps the older first
            while (rank < RANKS && bestTimes[levelId][rank] != 0
                    && bestTimes[levelId][rank] <= total) {
                rank++;
            }
            // A total slower than all three kept times asks for no name, and RESULT goes straight
            // back to the main menu.
            if (rank < RANKS) {
                pendingRank = rank;
                pendingTotal = total;
                // the route is complete once the race is over; only a new best keeps it
                byte[] route = game.primarySprite.route;
                pendingRoute = null;
                // Only rank 0 keeps a route, because the ghost is always the track's best. A ghost
                // race that sets a new best replaces the ghost too.
                if (rank == 0 && route != null) {
                    pendingRoute = new byte[route.length];
                    System.arraycopy(route, 0, pendingRoute, 0, route.length);
                }
            }
        }
        // the headline, the note, then the five lap times
        int count = note == null ? 6 : 7;
        Object[] lines = new Object[count];
        int[] anchors = new int[count];
        int[] colours = new int[count];
        int n = 0;
        lines[n++] = headline;
        if (note != null) {
            lines[n++] = note;
        }
        for (int i = 0; i < 5; i++) {
            lines[n++] = texts[19] + " " + (i + 1) + " " + formatTime(laps[i]);
        }
        for (int i = 0; i < count; i++) {
            anchors[i] = Graphics.TOP | Graphics.HCENTER;
            colours[i] = i == 0 ? HEADLINE_COLOUR : TEXT_COLOUR;
        }
        showPages(new Object[][] {lines}, new int[][] {anchors}, new int[][] {colours}, RESULT);
    }

    /**
     * Synchronized with the race callbacks, which run on the ticker thread. ok is the select
     * softkey; any other command counts as back.
     */
    public final synchronized void commandAction(Command c, Displayable d) {
        boolean ok = c == menu.okCommand;
        int row = menu.selected;
        switch (menu.variant) {
            case SPLASH:
                // the right softkey on a splash that has finished fading
                endSplash();
                break;
            case MAIN:
                if (!ok) {
                    break;
                }
                if (row <= 2) {
                    // rows 0..2 are the race, the time trial and the ghost race
                    playerCount = row == 0 ? 1 : row == 1 ? 0 : 2;
                    showCars();
                } else if (row == 3) {
                    showTracks(BEST_TRACK, 0);
                } else if (row == 4) {
                    showOptions(0);
                } else if (row == 5) {
                    Object[][] pages = new Object[4][];
                    int[][] anchors = new int[4][];
                    int[][] colours = new int[4][];
                    for (int i = 0; i < 4; i++) {
                        pages[i] = new Object[] {texts[34 + i]};
                        anchors[i] = new int[] {Graphics.TOP | Graphics.HCENTER};
                        colours[i] = new int[] {TEXT_COLOUR};
                    }
                    showPages(pages, anchors, colours, HELP);
                } else {
                    // notifyDestroyed does not call destroyApp, so the tickers are stopped here
                    // first.
                    destroyApp(true);
                    notifyDestroyed();
                }
                break;
            case CAR:
                if (ok) {
                    car = row;
                    showTracks(TRACK, 0);
                } else {
                    showMainMenu();
                }
                break;
            case TRACK:
                if (ok) {
                    startRace(row);
                } else {
                    showCars();
                }
                break;
            case BEST_TRACK:
                if (ok) {
                    // Kept so that back from the table reopens the list at this track.
                    levelId = row;
                    menu.showTable(bestTable(row), BEST_TABLE, null, texts[8], null, null);
                } else {
                    showMainMenu();
                }
                break;
            case BEST_TABLE:
                // back to the track list, at the track whose table was shown
                showTracks(BEST_TRACK, levelId);
                break;
            case OPTIONS:
                if (!ok) {
                    showMainMenu();
                    break;
                }
                if (row == 0) {
                    soundEnabled = !soundEnabled;
                } else {
                    vibrationEnabled = !vibrationEnabled;
                }
                // The menu is rebuilt so the row shows the new On or Off, with the cursor kept on
                // it.
                showOptions(row);
                break;
            case HELP:
                // select turns the page, the last page and back return to the main menu
                if (ok && menu.pageIndex < menu.pages.length - 1) {
                    menu.pageIndex++;
                    // A new page starts unscrolled.
                    menu.pixelScroll = 0;
                    menu.overflow = false;
                } else {
                    showMainMenu();
                }
                break;
            case PAUSE:
                // Only select on row 1 quits; select on row 0 and back both continue.
                if (ok && row == 1) {
                    showMainMenu();
                } else {
                    // Continue (or back): the game waits for a key, which takes the paused time
                    // out of the lap (GameScreen.resumeTimers).
                    menu.stopTicker();
                    game.pendingPause = true;
                    showCanvas(game);
                    game.startTicker();
                }
                break;
            case RESULT:
                // Any softkey ends the result screen. A waiting run first needs its name.
                if (pendingRank >= 0) {
                    // three letters, multi-tap; the name cannot be skipped (no first right label)
                    menu.showTextInput(texts[20], new char[3], NAME, 0, texts[21], texts[22], null,
                            texts[23], null);
                } else {
                    showMainMenu();
                }
                break;
            case NAME:
                // Any command other than OK leaves the entry screen as it is, and the run keeps
                // waiting in pendingRank.
                if (ok) {
                    keepBestTime(nameOf(menu.inputChars));
                    menu.showTable(bestTable(levelId), NEW_BEST, null, texts[8], null, null);
                }
                break;
            case NEW_BEST:
                showMainMenu();
                break;
        }
    }

    private void showCanvas(BaseCanvas canvas) {
        // shown is the canvas that startApp restarts after a pause.
        shown = canvas;
        canvas.show(display);
    }

    private void showMainMenu() {
        // the ghost race needs a recorded route on some track
        boolean anyRoute = false;
        for (int i = 0; i < TRACKS; i++) {
            anyRoute |= routes[i] != null;
        }
        String[] items = new String[7];
        System.arraycopy(texts, 0, items, 0, 7);
        // The ghost race row stays disabled until some track has a route.
        menu.showItemsWithImagesEnabled(items, null, null, MAIN, texts[7], null, null, 0,
                new boolean[] {true, true, anyRoute, true, true, true, true});
        showCanvas(menu);
    }

    private void showCars() {
        String[] items = new String[6];
        System.arraycopy(texts, 28, items, 0, 6);
        menu.showItemsWithImages(items, null, carIcons(), CAR, texts[7], texts[8], null, 0);
        showCanvas(menu);
    }

    /**
     * The 14 tracks. For a race or a time trial the locked ones are disabled, for a ghost race
     * those without a recorded route; the best times list has them all.
     */
    private void showTracks(int variant, int row) {
        boolean[] enabled = new boolean[TRACKS];
        for (int i = 0; i < TRACKS; i++) {
            enabled[i] = variant == BEST_TRACK
                    || (playerCount == 2 ? routes[i] != null : unlocked[i]);
        }
        menu.showItemsWithImagesEnabled(levelNames, null, null, variant, texts[7], texts[8], null,
                0, enabled);
        // Row 0 is the list's default, so only a later row needs selecting and scrolling to.
        if (row > 0) {
            // back from a table: the list opens at that table's track (all rows are enabled there)
            menu.selected = row;
            menu.scrollToSelection(false);
        }
        showCanvas(menu);
    }

    private void showOptions(int row) {
        menu.showItemsWithImages(new String[] {
                texts[11] + ": " + texts[soundEnabled ? 14 : 15],
                texts[12] + ": " + texts[vibrationEnabled ? 14 : 15]},
                null, null, OPTIONS, texts[7], texts[8], null, 0);
        menu.selected = row;
        showCanvas(menu);
    }

    private void showPages(Object[][] pages, int[][] anchors, int[][] colours, int variant) {
        // showPages keeps the last paged screen's overflow flag; each screen starts unscrolled
        menu.overflow = false;
        menu.showPages(pages, anchors, colours, variant, texts[21], texts[8], null);
        showCanvas(menu);
    }

    /** The cars' pictures: the first car frame (block 6 of /res/g) in each car's palette. */
    private Image[] carIcons() {
        // A failed load leaves carIcons null, so the next car menu tries again.
        if (carIcons == null) {
            try {
                ResourceReader reader = new ResourceReader("/res/g");
                byte[] frame = reader.readBlockAt(6);
                Image[] icons = new Image[6];
                for (int i = 0; i < 6; i++) {
                    // patchPalette writes into the PNG, so each car gets a copy of the frame
                    byte[] png = new byte[frame.length];
                    System.arraycopy(frame, 0, png, 0, frame.length);
                    GameScreen.patchPalette(png, reader.readBlockAt(i));
                    icons[i] = Image.createImage(png, 0, png.length);
                }
                reader.close();
                carIcons = icons;
            } catch (Exception e) {
                // without pictures the list shows the names alone
            }
        }
        return carIcons;
    }

    /** Loads the chosen track on a thread of its own, showing the loading bar, then starts it. */
    private void startRace(int id) {
        levelId = id;
        // Read before the race, so a new best set in this race does not move the ghost's mark.
        ghostTotal = bestTimes[id][0];
        // The menu's ticker stops before the load thread shows the game canvas.
        menu.stopTicker();
        // The load gets a thread of its own, so commandAction returns at once and the loading bar
        // can paint while the track loads.
        new Thread(new Runnable() {
            public void run() {
                loadRace();
            }
        }).start();
    }

    private void loadRace() {
        try {
            if (game == null) {
                game = new GameScreen(this);
            }
            // the computer's car takes the next palette; a ghost has the palette of its record
            int secondPalette = -1;
            if (playerCount == 1) {
                // Car 5 gives the computer palette 0.
                secondPalette = (car + 1) % 6;
            } else if (playerCount == 2) {
                secondPalette = routePalettes[levelId];
            }
            // State 0 and the progress are set before the canvas shows. The bar then starts empty,
            // and startApp leaves the ticker off.
            game.state = 0;
            game.loadProgress = 0;
            game.computeLoadTotal(levelId, playerCount);
            showCanvas(game);
            // levelId 7..13 are tracks 1..7 reversed: loadRound takes 7 off for them
            game.loadRound(levelId, levelId >= 7);
            game.loadImages(playerCount != 0, car, secondPalette);
            // The layout index 0..6: levelId 9 drives layout 2 reversed.
            game.startLevel(playerCount, levelId % 7, carAttributes[car]);
            if (playerCount == 2) {
                game.loadGhostRoute(routes[levelId]);
            }
            // fresh per-race state that run and paint read before the countdown sets it: a message
            // left from a quit race would show during the fade, and a pause left pending would
            // hold the new race
            game.message = null;
            game.pendingPause = false;
            // Timing starts from now, so the first frame's time leaves out the load.
            game.lastTime = System.currentTimeMillis();
            game.stateTimer = 1000;
            game.state = 1;
            game.startTicker();
        } catch (Throwable e) {
            // a track that cannot be loaded returns to the menus
            e.printStackTrace();
            // This runs on the load thread, and the lock keeps it apart from commandAction and the
            // race callbacks.
            synchronized (this) {
                showMainMenu();
            }
        }
    }

    /** The best times table of a track: rank, name, time; empty rows show dashes. */
    private String[][] bestTable(int id) {
        // Column by column (ranks, names, times), with RANKS rows each.
        String[][] columns = new String[3][RANKS];
        for (int i = 0; i < RANKS; i++) {
            columns[0][i] = String.valueOf(i + 1);
            boolean empty = bestTimes[id][i] == 0;
            columns[1][i] = empty ? "---" : bestNames[id][i];
            columns[2][i] = empty ? "--.--" : tableTime(bestTimes[id][i]);
        }
        return columns;
    }

    /** Puts the waiting run into its track's table; a new best also becomes the track's ghost. */
    private void keepBestTime(String name) {
        if (pendingRank < 0) {
            return;
        }
        // Rows below the new one move down one, and the slowest kept time drops out. With
        // pendingRank 0, row 1 goes to row 2 and row 0 to row 1.
        for (int i = RANKS - 1; i > pendingRank; i--) {
            bestTimes[levelId][i] = bestTimes[levelId][i - 1];
            bestNames[levelId][i] = bestNames[levelId][i - 1];
        }
        bestTimes[levelId][pendingRank] = pendingTotal;
        bestNames[levelId][pendingRank] = name;
        if (pendingRank == 0 && pendingRoute != null) {
            routes[levelId] = pendingRoute;
            // The ghost is drawn in the palette of the car that set the time.
            routePalettes[levelId] = car;
        }
        pendingRank = -1;
        pendingRoute = null;
    }

    /** The entered letters; a zero char is an empty slot and is left out. */
    private static String nameOf(char[] chars) {
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != 0) {
                name.append(chars[i]);
            }
        }
        return name.toString();
    }

    /** Milliseconds as MM:SS.mmm, like the race's split times: 83456 gives "01:23.456". */
    private static String formatTime(int ms) {
        int minutes = ms / 60000;
        int seconds = ms % 60000 / 1000;
        int millis = ms % 1000;
        return "" + minutes / 10 + minutes % 10 + ":" + seconds / 10 + seconds % 10 + "."
                + millis / 100 + millis % 100 / 10 + millis % 10;
    }

    /**
     * Milliseconds as seconds and hundredths, 83456 gives "83.45": the table's time column ends
     * at x 122 and its names start at x 36, so a time beside three wide letters has about 40
     * pixels, too few for the race's MM:SS.mmm.
     */
    private static String tableTime(int ms) {
        // The time is truncated, not rounded: 83459 also gives "83.45".
        int hundredths = ms % 1000 / 10;
        return ms / 1000 + "." + hundredths / 10 + hundredths % 10;
    }
}
