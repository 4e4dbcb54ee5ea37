/*
 * Draws and drives a 130×130 menu screen whose mode field picks the layout: splash images, a
 * scrolling list or three-column table with a highlighted row, paged mixed text and images, or
 * multi-tap text entry. A show method fills that mode's data, resets scroll and transition
 * counters and makes sure an AnimationTicker is running with this canvas as its Runnable. Each
 * run() counts down fade and hold frames, toggles the cursor blink, moves splash mode 5 to 6,
 * sends a pending command once the hold ends, and repaints. onKeyPressed first swallows keys
 * during a fade or hold, then hands mode 4 to handleTextKey and other modes to navigation or to
 * the CommandListener with okCommand or cancelCommand. paint and scrolling share row positions
 * through listTop, topIndex and pixelScroll, and every selection change runs moveSelection and
 * then scrollToSelection.
 */
package unnamed;

import com.kuju.j2me.francis.FrancisMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen with several presentation types controlled by the
 * {@link #mode} field:
 *
 * <ul>
 *   <li><b>0</b> - Item list with optional images and header</li>
 *   <li><b>1</b> - Three-column text table</li>
 *   <li><b>2</b> - Item list where any row but the first confirms at once</li>
 *   <li><b>3</b> - Paged text and images</li>
 *   <li><b>4</b> - Multi-tap text entry with blinking cursor</li>
 *   <li><b>5</b> - First splash image</li>
 *   <li><b>6</b> - Second splash image</li>
 * </ul>
 */
public final class MenuCanvas extends BaseCanvas implements Runnable {

    // ── State machine ----------------------------------------------------
    /** animation ticker (null when idle) */
    public AnimationTicker ticker;
    /** frames remaining in fade-in */
    public int fadeCount = 0;
    /** frames remaining in hold-pending */
    public int holdCount = 0;
    /** hold frames started when a selection is confirmed */
    public int holdDuration = 0;
    /** offset advanced 16 pixels per tick while fading or holding */
    public int scrollOffset;
    /** time (ms) of the next cursor blink toggle */
    public long nextBlinkTime;
    /** fine-grained vertical scroll (pixels) */
    public int pixelScroll;
    /** index of the first visible row */
    public int topIndex;

    // ── Mode and row state ----------------------------------------------
    /** active mode 0-6 */
    public int mode;
    /** "which variant" hint passed by caller */
    public int variant;
    /** row count visible at once */
    public int visibleRows;

    /**
     * Softkey texts after truncateText; paint draws them in the bottom corners only when no fade
     * or hold is running, and in mode 4 updateTextCursor replaces them on every tick.
     */
    public String leftLabel;
    public String rightLabel;
    /** optional images, one per item */
    public Image[] iconImages;
    /** mode 0, 2 entries */
    public String[] items;
    /**
     * Per-row flags for modes 0–2, as long as the rows; null means every row counts as enabled. A
     * false row is painted grey, is skipped by moveSelection and cannot be confirmed.
     */
    public boolean[] enabled;
    /**
     * Index of the highlighted row; moveSelection sets it to -1 when enabled has no true entry,
     * and scrollToSelection then leaves the scroll as it was.
     */
    public int selected;
    /** pixel Y where row 0 is drawn in mode 0/1 */
    public int listTop;

    // ── Modes 1/3 / title -----------------------------------------------
    /** [col][row] mode 1 */
    public String[][] columns;
    /** per-page contents mode 3 */
    public Object[][] pages;
    /** per-page anchors mode 3 */
    public int[][] alignments;
    /** per-page image transform or text color mode 3 */
    public int[][] extras;
    /**
     * Page drawn by paintPages; showPages resets it to 0 and the page counter shows it plus one.
     */
    public int pageIndex;
    /** mode 3: content ran past the safe region */
    public boolean overflow;
    /**
     * Header text for the list modes and mode 4; showTable sets it to null.
     */
    public String title;

    /** mode 4: entered characters */
    public char[] inputChars;
    /** mode 4: time (ms) of the last digit key, -1 when none */
    public long lastKeyTime;
    /** mode 4: key currently being cycled */
    public int lastKey;
    /** mode 4: index into key map's letter list */
    public int keyRepeat;
    /** mode 4: position of the text cursor */
    public int cursorPos;
    /**
     * Mode 4 softkey pairs: updateTextCursor uses leftLabels[0] on a filled last slot and
     * leftLabels[1] on other filled slots, rightLabels[0] at an empty first slot and
     * rightLabels[1] on any filled slot.
     */
    public String[] leftLabels = new String[2];
    public String[] rightLabels = new String[2];

    // ── Resources --------------------------------------------------------
    public Image[] splashImages;

    /**
     * Both fonts are bold proportional at Font.SIZE_MEDIUM (0); font draws content, softkeyFont is
     * what truncateText measures labels with.
     */
    public Font font;
    public Font softkeyFont;

    // ── Commands ---------------------------------------------------------
    public CommandListener listener;
    /**
     * Command parked by a list confirm; run passes it to the listener once holdCount reaches 0,
     * then clears it.
     */
    public Command pendingCommand;
    /**
     * Sent as the confirmation from lists, pages and text entry; cancelCommand is sent for key 13
     * and from an empty text entry.
     */
    public Command okCommand;
    public Command cancelCommand;

    // ── Transition and cursor blink flags -------------------------------
    public boolean fading = true;
    /**
     * Set when a list row is confirmed; while true, keys are swallowed and softkeys and content
     * are not painted. Only a show method or showNotify clears it.
     */
    public boolean holding;
    /**
     * True during the hidden phase of the text cursor; paintTextInput draws the bar only while it
     * is false.
     */
    public boolean cursorBlink;

    // ── Multi-tap keypad letters, indexed by digit ----------------------
    //   0:' '  1:'.'  2:ABC  3:DEF  4:GHI  5:JKL
    //   6:MNO  7:PQRS 8:TUV  9:WXYZ
    public static final char[][] keyMap = {
            {' '},
            {'.'},
            {'A', 'B', 'C'},
            {'D', 'E', 'F'},
            {'G', 'H', 'I'},
            {'J', 'K', 'L'},
            {'M', 'N', 'O'},
            {'P', 'Q', 'R', 'S'},
            {'T', 'U', 'V'},
            {'W', 'X', 'Y', 'Z'},
    };

    /** Labels of the OK and back commands */
    public static String selectLabel;
    /**
     * The constructor reads both labels once to build its commands, so assigning new strings here
     * later does not rename existing commands.
     */
    public static String backLabel;
    /** Scroll arrow icon */
    private Image scrollArrow;

    /**
     * Starts in splash mode 5 with a 50-frame fade. listener must be the FrancisMidlet, because
     * splash endings cast it back to call endSplash. Images load here, so the shared background
     * exists before the first paint.
     */
    public MenuCanvas(FrancisMidlet listener, Display display, boolean showSplash) {
        super(listener);
        fadeCount = 50;
        mode = 5;
        this.listener = listener;
        this.okCommand = new Command(selectLabel, Command.OK, 1);
        this.cancelCommand = new Command(backLabel, Command.BACK, 1);
        this.softkeyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 0);
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 0);

        loadImages(showSplash);
    }

    // ── Public entry points ---------------------------------------------

    /**
     * Item list with optional images and header, shown in the given mode.
     */
    public final void showItemsWithImages(String[] items, String header,
            Image[] icons, int variant, String pos, String neg, String b, int listMode) {
        // Passes null for enabled, so every row is selectable.
        showItemsWithImagesEnabled(items, header, icons, variant, pos, neg, b, listMode, null);
    }

    /**
     * Shared list setup: header space is measured first, the visible row count and listTop follow
     * from it, then selection is moved onto an enabled row and scrolled into view before the
     * ticker starts.
     */
    public final void showItemsWithImagesEnabled(String[] items, String header,
            Image[] icons, int variant, String pos, String neg, String b, int listMode,
            boolean[] enabled) {
        this.items = items;
        selected = 0;
        this.enabled = enabled;
        columns = null;
        this.variant = variant;
        // listMode is stored straight into mode, so it must be 0 or 2 for the row paths to read
        // items rather than columns.
        mode = listMode;
        iconImages = icons;

        int yOff = 0;
        if (iconImages != null) {
            // Only the first icon's height is measured, so every icon is laid out as that height.
            int iconH = iconImages[0].getHeight();
            yOff += iconH + 3;
        }

        title = header;
        if (title != null) {
            // A null Graphics makes drawWrappedText only measure: it returns the wrapped height
            // within 118×78 without drawing.
            int titleH = drawWrappedText(null, title, 0, 0, 118, 78, font, 1, true, 20, 0, 0);
            yOff += titleH + 3;
        }

        // The header space in yOff is divided by the 17-pixel row height through MathUtil.divide
        // and subtracted from the four rows that fit under a bare list.
        visibleRows = 4 - MathUtil.divide(yOff, 17);
        leftLabel = truncateText(pos, softkeyFont);
        rightLabel = truncateText(neg, softkeyFont);
        topIndex = 0;
        pixelScroll = 0;
        // These values set up a one-frame fade: the first tick drops fadeCount to 0, the next
        // paint clears fading, and the list is drawn from then on. holdDuration 1 makes a confirm
        // wait one tick before the command is sent.
        scrollOffset = -48;
        fadeCount = 1;
        holdCount = 1;
        holdDuration = 1;
        fading = true;
        holding = false;
        // Rows start below the header; e.g. a 20-pixel icon (23) plus a one-line title of height
        // 12 (15) gives yOff 38 and listTop 72.
        listTop = 34 + yOff;
        // moveSelection(false) scans forward from row 0 to the first enabled row before scrolling,
        // so a disabled first row is never highlighted.
        moveSelection(false);
        scrollToSelection(false);
        startTicker();
    }

    /**
     * Mode 1: 3-column text table.
     * All geometry is hard-coded to 130×130.
     */
    public final void showTable(String[][] cols, int variant, String pos,
            String neg, String b, boolean[] enabled) {
        // Same reset sequence as the list setup but with no header, so four rows fit and listTop
        // stays at 34; columns[0] supplies the row count.
        columns = cols;
        selected = 0;
        this.enabled = enabled;
        items = null;
        this.variant = variant;
        mode = 1;
        iconImages = null;
        title = null;
        leftLabel = truncateText(pos, softkeyFont);
        rightLabel = truncateText(neg, softkeyFont);
        topIndex = 0;
        pixelScroll = 0;
        scrollOffset = -48;
        fadeCount = 1;
        holdCount = 1;
        holdDuration = 1;
        visibleRows = 4;
        fading = true;
        holding = false;
        listTop = 34;
        moveSelection(false);
        scrollToSelection(false);
        startTicker();
    }

    /**
     * Mode 3: paged content of images and strings, positioned by the
     * per-entry anchors.
     */
    public final void showPages(Object[][] pages, int[][] alignments,
            int[][] extras, int variant, String pos, String neg, String b) {
        // Pages start unscrolled with fading and holding off, so the first page appears at once;
        // the list-mode fields keep their old values.
        this.variant = variant;
        mode = 3;
        this.pages = pages;
        this.alignments = alignments;
        this.extras = extras;
        pageIndex = 0;
        leftLabel = truncateText(pos, softkeyFont);
        rightLabel = truncateText(neg, softkeyFont);
        pixelScroll = 0;
        fading = false;
        holding = false;
        holdCount = 0;
        fadeCount = 0;
        startTicker();
    }

    /**
     * Mode 4: text entry. Cursor is visible for 400ms and hidden for 125ms.
     */
    public final void showTextInput(String header, char[] placeholder, int variant,
            int cursorPos, String lc1, String lc2, String rc1, String rc2, String b) {
        // The placeholder is copied into a new array, so edits never write into the caller's
        // array; a 0 char marks an empty slot.
        inputChars = new char[placeholder.length];
        System.arraycopy(placeholder, 0, inputChars, 0, placeholder.length);

        title = header;
        this.variant = variant;
        this.cursorPos = cursorPos;
        mode = 4;
        leftLabels[0] = truncateText(lc1, softkeyFont);
        leftLabels[1] = truncateText(lc2, softkeyFont);
        rightLabels[0] = truncateText(rc1, softkeyFont);
        rightLabels[1] = truncateText(rc2, softkeyFont);

        // Initial softkeys follow the cursor position; updateTextCursor recomputes them on every
        // tick afterwards.
        if (cursorPos == 0) {
            leftLabel = leftLabels[1];
            rightLabel = rightLabels[0];
        } else if (cursorPos == inputChars.length - 1) {
            leftLabel = leftLabels[0];
            rightLabel = rightLabels[1];
        } else {
            leftLabel = leftLabels[1];
            rightLabel = rightLabels[1];
        }

        // lastKey -1 and lastKeyTime -1 mean no multi-tap sequence is in progress.
        lastKey = -1;
        lastKeyTime = -1L;
        keyRepeat = 0;
        pixelScroll = 0;
        fading = false;
        holding = false;
        holdCount = 0;
        fadeCount = 0;
        startTicker();
    }

    /**
     * Reads images in a fixed order from one resource stream, so the order of readNext calls must
     * match the resource's layout. The images other than the scroll arrow and splashes go into
     * static FrancisMidlet fields, and a non-null backgroundTopImage makes later calls return at
     * once.
     */
    public final void loadImages(boolean loadSplash) {
        if (FrancisMidlet.backgroundTopImage != null) {
            return;
        }
        try {
            ResourceReader reader = new ResourceReader("/res/h");
            byte[] data = reader.readNext();
            FrancisMidlet.backgroundTopImage = Image.createImage(data, 0, data.length);

            data = reader.readNext();
            FrancisMidlet.backgroundMiddleImage = Image.createImage(data, 0, data.length);

            data = reader.readNext();
            FrancisMidlet.backgroundBottomImage = Image.createImage(data, 0, data.length);

            data = reader.readNext();
            scrollArrow = Image.createImage(data, 0, data.length);

            data = reader.readNext();
            FrancisMidlet.selectionIcon = Image.createImage(data, 0, data.length);

            data = reader.readNext();
            FrancisMidlet.barFrameImage = Image.createImage(data, 0, data.length);

            data = reader.readNext();
            FrancisMidlet.barFillImage = Image.createImage(data, 0, data.length);

            data = reader.readNext();
            FrancisMidlet.barFillEndImage = Image.createImage(data, 0, data.length);

            data = reader.readNext();
            FrancisMidlet.barFrameEndImage = Image.createImage(data, 0, data.length);

            // The two splash images follow the nine shared images in the stream and are read only
            // when asked for; otherwise splashImages stays null and paintSplash draws nothing.
            if (loadSplash) {
                splashImages = new Image[2];
                data = reader.readNext();
                splashImages[0] = Image.createImage(data, 0, data.length);

                data = reader.readNext();
                splashImages[1] = Image.createImage(data, 0, data.length);
            }
            reader.close();
        } catch (Exception e) {
            // remaining images stay unloaded
        }
    }

    /**
     * Replaces the flags and reapplies the forward skip and scroll, so the highlight moves off a
     * row that just became disabled. selected must be a valid row index when the new flags are
     * non-null.
     */
    public final void setEnabledItems(boolean[] enabled) {
        this.enabled = enabled;
        moveSelection(false);
        scrollToSelection(false);
    }

    // ── Rendering -------------------------------------------------------

    public final void paint(Graphics g) {
        // Nothing is drawn until the shared images are loaded and a ticker exists.
        if (FrancisMidlet.backgroundTopImage == null || ticker == null) {
            return;
        }

        // Mode 5 skips the background because its splash fills the whole screen in white.
        if (mode != 5) {
            paintBackground(g);
        }

        try {
            // A fade draws only paintSplash, which shows something just in modes 5 and 6; list
            // modes show the bare background during fade frames. The paint that finds fadeCount at
            // 0 ends the fade, so content appears from the following frame.
            if (fading || holding) {
                if (fading) {
                    paintSplash(g, fadeCount);
                    if (fadeCount <= 0) {
                        fading = false;
                    }
                }
            } else {
                // Each label is drawn twice: a grey 0x777777 copy one pixel down and right as a
                // shadow, then the face in black. The left face also turns grey when the
                // highlighted row is disabled, since that row cannot be confirmed.
                if (leftLabel != null) {
                    g.setFont(softkeyFont);
                    g.setColor(7829367);
                    g.drawString(leftLabel, 2, 131, Graphics.BOTTOM | Graphics.LEFT);
                    if (enabled != null && !enabled[selected]) {
                        g.setColor(7829367);
                    } else {
                        g.setColor(0);
                    }
                    g.drawString(leftLabel, 1, 130, Graphics.BOTTOM | Graphics.LEFT);
                }

                if (rightLabel != null) {
                    g.setFont(softkeyFont);
                    g.setColor(7829367);
                    g.drawString(rightLabel, 130, 131, Graphics.BOTTOM | Graphics.RIGHT);
                    g.setColor(0);
                    g.drawString(rightLabel, 129, 130, Graphics.BOTTOM | Graphics.RIGHT);
                }

                if (mode == 3) {
                    paintPages(g, pageIndex);
                } else if (mode == 4) {
                    paintTextInput(g);
                } else if (mode == 5 || mode == 6) {
                    paintSplash(g, 0);
                } else {
                    // Mode 0 / 1 / 2 — row render path
                    int extent;
                    // extent is the row count clamped to the last visible row; e.g. 10 rows with
                    // topIndex 3 and visibleRows 4 gives extent 7, so rows 3–6 are painted.
                    if (mode == 1) {
                        extent = columns[0].length;
                    } else {
                        extent = items.length;
                    }
                    if (extent > topIndex + visibleRows) {
                        extent = topIndex + visibleRows;
                    }

                    // iconImages is indexed by selected, so it needs an entry for each row that
                    // can be highlighted.
                    if (iconImages != null) {
                        g.drawImage(iconImages[selected], 16, 34, 17);
                    }

                    if (title != null) {
                        int y = 34;
                        if (iconImages != null) {
                            y = 34 + (iconImages[0].getHeight() + 1);
                        }
                        g.setColor(15658734);
                        drawWrappedText(g, title, 16, y, 118, 78, font, 1, true, 20,
                                15658734, 3355443);
                    }

                    // Clearing overflow keeps a mode 3 value from lingering; the clip then keeps
                    // rows between listTop and y 110, above the softkey labels.
                    overflow = false;
                    int clipH = 110 - listTop;
                    g.setClip(0, listTop, 130, clipH);

                    int startRow;
                    if (topIndex > 0) {
                        startRow = topIndex;
                    } else {
                        startRow = 0;
                    }

                    // Rows draw at listTop + index*17 + pixelScroll, and scrollToSelection sets
                    // pixelScroll to -topIndex*17, so the first visible row lands at listTop; with
                    // topIndex 3, row 3 is at listTop + 51 - 51.
                    for (int i = startRow; i < extent; i++) {
                        if (i != selected) {
                            paintRow(g, i, false);
                        } else {
                            paintSelectedRow(g, selected);
                        }
                    }

                    g.setClip(0, 0, 130, 130);

                    // Arrows mark rows above topIndex or past the last visible row; the up arrow
                    // goes through drawTile with value 8 at y 32, while the down arrow is drawn
                    // directly.
                    if (items != null || columns != null) {
                        if (topIndex > 0) {
                            drawTile(g, scrollArrow, 1, 32, 20, 8);
                        }

                        int total;
                        if (mode == 1) {
                            total = columns[0].length;
                        } else {
                            total = items.length;
                        }
                        if (topIndex + visibleRows < total) {
                            // The down arrow is drawn under the list, above the softkey labels.
                            g.drawImage(scrollArrow, 1, 111, 20);
                        }
                    }
                }
            }
        } catch (Throwable ee) {
            // ignore rendering errors
        }
    }

    /** Paint the shared background. */
    public final void paintBackground(Graphics g) {
        FrancisMidlet.drawBackground(g);
    }

    /** Paint one non-focused row. */
    public final void paintRow(Graphics g, int index, boolean focusDimmed) {
        // focusDimmed true forces the normal face even on a disabled row. Each string gets a
        // 0x333333 shadow one pixel right and down under a 0xEEEEEE face, or a 0x777777 face when
        // the row is disabled.
        int y = listTop + index * 17 + pixelScroll;
        g.setFont(font);
        if (mode == 0 || mode == 2) {
            g.setColor(3355443);
            g.drawString(items[index], 17, y + 1, 20);
            g.setColor(15658734);
            if (focusDimmed || enabled == null || enabled[index]) {
                g.drawString(items[index], 16, y, 20);
            } else {
                g.setColor(7829367);
                g.drawString(items[index], 16, y, 20);
            }
        } else {
            // Mode 1 columns: column 0 left-anchored at x 14, column 1 at x 36, column 2
            // right-anchored (TOP|RIGHT, 24) at x 122, each with its shadow one pixel further
            // right and down.
            g.setColor(3355443);
            g.drawString(columns[0][index], 15, y + 1, 20);
            g.drawString(columns[1][index], 37, y + 1, 20);
            g.drawString(columns[2][index], 123, y + 1, 24);
            g.setColor(15658734);
            if (!focusDimmed && enabled != null && !enabled[index]) {
                g.setColor(7829367);
            }
            g.drawString(columns[0][index], 14, y, 20);
            g.drawString(columns[2][index], 122, y, 24);
            g.drawString(columns[1][index], 36, y, 20);
        }
    }

    /** Paint the focused (color-banded, icon-marked) row. */
    public final void paintSelectedRow(Graphics g, int index) {
        // Same y formula as paintRow, so the band lines up with the unfocused rows around it.
        int y = listTop + index * 17 + pixelScroll;
        g.setFont(font);

        if (mode == 1) {
            // In mode 1 a disabled row, or a table with no left softkey, gets no band and is drawn
            // like any other row.
            if (leftLabel == null || (enabled != null && !enabled[index])) {
                paintRow(g, index, false);
                return;
            }
            int bandX = 0;
            int bandColor = 16772096;
            int bandH = font.getHeight() + 2;
            g.setColor(bandColor);
            // The band covers x 0–113, starts one pixel above the text and is the font height plus
            // 2 tall.
            g.fillRect(bandX, y - 1, 114, bandH);

            int gradient = 16772096;
            // Columns 114–123 shade the band's right end: subtracting 394496 (0x060500) each step
            // lowers red by 6 and green by 5, ten times in all.
            for (int i = 114; i < 124; i++) {
                g.setColor(gradient);
                g.drawLine(i, y - 1, i, y + bandH - 2);
                gradient -= 394496;
            }

            if (FrancisMidlet.selectionIcon != null) {
                // Anchor 10 is VCENTER|RIGHT, so the icon's right edge sits at x 10, centred
                // vertically on the text line.
                g.drawImage(FrancisMidlet.selectionIcon, 10, y + (font.getHeight() >> 1), 10);
            }

            // The shadow is drawn in 12367104 one pixel right and down; the face follows in
            // 0x444444, or grey when the row is disabled.
            g.setColor(12367104);
            g.drawString(columns[0][index], 15, y + 1, 20);
            g.drawString(columns[1][index], 37, y + 1, 20);
            g.drawString(columns[2][index], 123, y + 1, 24);

            if (enabled == null || enabled[index]) {
                g.setColor(4473924);
            } else {
                g.setColor(7829367);
            }
            g.drawString(columns[0][index], 14, y, 20);
            g.drawString(columns[2][index], 122, y, 24);
            g.drawString(columns[1][index], 36, y, 20);
        } else {
            int textWidth = font.stringWidth(items[index]);
            int bandX = 0;
            int bandColor = 16772096;
            int bandH = font.getHeight() + 2;
            g.setColor(bandColor);
            g.fillRect(bandX, y - 1, 114, bandH);

            int gradient = 16772096;
            for (int i = 114; i < 124; i++) {
                g.setColor(gradient);
                g.drawLine(i, y - 1, i, y + bandH - 2);
                gradient -= 394496;
            }

            if (FrancisMidlet.selectionIcon != null) {
                g.drawImage(FrancisMidlet.selectionIcon, 10, y + (font.getHeight() >> 1), 10);
            }

            // Same band, gradient and icon as the table row; only the single item string is drawn
            // on it.
            g.setColor(12367104);
            g.drawString(items[index], 17, y + 1, 20);
            if (enabled != null && !enabled[index]) {
                g.setColor(7829367);
            } else {
                g.setColor(4473924);
            }
            g.drawString(items[index], 16, y, 20);
        }
    }

    /**
     * Splash paint. Mode 5 shows {@code splashImages[0]} centered on white.
     * Mode 6 shows {@code splashImages[1]} anchored top, or the first image
     * again if the second is missing.
     */
    public final void paintSplash(Graphics g, int time) {
        g.setFont(font);

        // If mode 5 has no first image, the screen moves to mode 6 at once and this frame draws
        // nothing. VCENTER|HCENTER at (65, 65) centres the image on the 130×130 screen.
        if (mode == 5 && splashImages != null) {
            if (splashImages[0] == null) {
                mode = 6;
                return;
            }
            g.setColor(16777215);
            g.fillRect(0, 0, 130, 130);
            g.drawImage(splashImages[0], 65, 65, Graphics.VCENTER | Graphics.HCENTER);
        } else if (mode == 6 && splashImages != null) {
            // Without a second image, mode 6 repeats the first image's white full-screen layout;
            // otherwise the second image is centred horizontally with its top at y 29, over the
            // background that paint draws for mode 6.
            if (splashImages[1] == null) {
                g.setColor(16777215);
                g.fillRect(0, 0, 130, 130);
                g.drawImage(splashImages[0], 65, 65, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.drawImage(splashImages[1], 65, 29, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /** Paint a rich-text page (mix of Image and String objects). */
    public final void paintPages(Graphics g, int pageIdx) {
        // The clip limits the page to x 6–123, y 32–109; entries stack downward from y 32 +
        // pixelScroll, so a negative pixelScroll moves the page up.
        g.setFont(font);
        g.setClip(6, 32, 118, 78);

        Object[] entries = pages[pageIndex];
        int[] alignArr = alignments[pageIndex];
        int[] extraArr = null;
        // extras is optional; without it tileExtra stays -1 for every entry, so images are drawn
        // plainly and -1 is passed on as the text color.
        if (extras != null) {
            extraArr = extras[pageIndex];
        }

        int y = 32 + pixelScroll;

        for (int i = 0; i < entries.length; i++) {
            int alignment = alignArr[i];
            int tileExtra = -1;
            if (extraArr != null) {
                tileExtra = extraArr[i];
            }

            int drawX;
            // Horizontal position comes from the anchor bits: LEFT (4) places entries at x 16,
            // RIGHT (8) at x 124, anything else at the centre x 69.
            if ((alignment & 4) == 4) {
                drawX = 16;
            } else if ((alignment & 8) == 8) {
                drawX = 124;
            } else {
                drawX = 69;
            }

            // Images get 3 pixels of space above and below. With a tileExtra value the image goes
            // through drawTile, and when its low two bits are 1 or 3 the image's width is used as
            // its drawn height.
            if (entries[i] instanceof Image) {
                y += 3;
                int imgH;
                if (tileExtra == -1) {
                    g.drawImage((Image) entries[i], drawX, y, alignment);
                    imgH = ((Image) entries[i]).getHeight();
                } else {
                    drawTile(g, (Image) entries[i], drawX, y, alignment, tileExtra);
                    int rotBit = tileExtra & 3;
                    if (rotBit == 3 || rotBit == 1) {
                        imgH = ((Image) entries[i]).getWidth();
                    } else {
                        imgH = ((Image) entries[i]).getHeight();
                    }
                }
                // An image ending past the 78-pixel region or past y 110 sets overflow and stops
                // the page, the clip cutting what was drawn; e.g. with pixelScroll 0 an image
                // placed at y 35 that is 90 tall gives 90 + 3 > 78.
                if (imgH + (y - 32) > 78) {
                    overflow = true;
                    break;
                }
                if (imgH + y > 110) {
                    overflow = true;
                    break;
                }
                y += imgH + 3;
            } else if (entries[i] instanceof String) {
                // Text may use only the height left down to y 110; a -1 from drawWrappedText, or a
                // result running past 110, sets overflow. In this path the extras entry serves as
                // the text color.
                int textH = drawWrappedText(g, (String) entries[i], drawX, y, 118,
                        110 - y, font, 1, true, alignment, tileExtra, 3355443);
                if (textH == -1) {
                    overflow = true;
                    break;
                }
                if (y + textH > 110) {
                    overflow = true;
                    break;
                }
                // One pixel separates a text block from the next entry.
                y += textH + 1;
            }
        }

        g.setClip(0, 0, 130, 130);

        // The up arrow shows once the page is scrolled and the down arrow while content is cut
        // off; onKeyPressed scrolls only in those same cases.
        if (pixelScroll != 0) {
            drawTile(g, scrollArrow, 1, 32, 20, 8);
        }
        if (overflow) {
            g.drawImage(scrollArrow, 1, 111, 20);
        }
        // A counter such as 2/5 is drawn top-right (TOP|RIGHT at x 126) only when there is more
        // than one page.
        if (pages.length != 1) {
            g.setFont(font);
            g.drawString((pageIndex + 1) + "/" + pages.length, 126, 5, 24);
        }
    }

    /** Text entry overlay with blinking cursor bar at the active index. */
    public final void paintTextInput(Graphics g) {
        // The title is centred (TOP|HCENTER, 17) at x 71 within 50 pixels of height.
        g.setColor(15658734);
        g.setFont(font);

        drawWrappedText(g, title, 71, 32, 118, 50, font, 1, true, 17,
                15658734, 3355443);

        // Each slot is 18 pixels wide on a 22-pixel pitch from x 34, underlined at y 100 with a
        // shadow at y 101; slot 2 spans x 78–95.
        for (int i = 0; i < inputChars.length; i++) {
            int x = 34 + i * 22;
            g.setColor(3355443);
            g.fillRect(x + 1, 101, 18, 2);
            g.setColor(15658734);
            g.fillRect(x, 100, 18, 2);
        }

        // Characters are centred on their slot at 43 + i*22 with BOTTOM|HCENTER (33), resting on y
        // 98 just above the underline; 0 entries are empty and skipped.
        for (int i = 0; i < inputChars.length; i++) {
            if (inputChars[i] != 0) {
                int x = 43 + i * 22;
                g.setColor(3355443);
                g.drawChar(inputChars[i], x + 1, 99, 33);
                g.setColor(15658734);
                g.drawChar(inputChars[i], x, 98, 33);
            }
        }

        // The cursor bar sits at the slot's left edge when the slot is empty and at its right edge
        // (+16) when filled; cursorPos 2 holding a character gives x 94.
        if (!cursorBlink) {
            int cx = 34 + cursorPos * 22;
            if (inputChars[cursorPos] != 0) {
                cx += 16;
            }
            g.setColor(15658734);
            g.fillRect(cx, 82, 2, 16);
        }
    }

    // ── Input handling --------------------------------------------------

    /** Key auto-repeat routes navigation keys to {@link #onKeyPressed(int)}. */
    public final void onKeyRepeated(int key) {
        // Only navigation, select and keys 15–19 repeat; digits and keys 12, 13 and 14 act once
        // per press, so holding a digit does not cycle letters.
        switch (key) {
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                onKeyPressed(key);
                break;
            default:
                break;
        }
    }

    /**
     * During a fade or hold a key only cuts the fade short, with an immediate repaint, or in mode
     * 6 ends the splash; it never reaches the mode handlers. Text entry is handled before key 12
     * is remapped and before key 13 cancels, so handleTextKey sees both keys as they arrive.
     */
    public final void onKeyPressed(int key) {
        if (fading || holding) {
            if (fading) {
                fading = false;
                fadeCount = 0;
                repaintGame();
                flushRepaints();
            }
            if (mode == 6) {
                ((FrancisMidlet) listener).endSplash();
            }
            return;
        }

        if (mode == 4) {
            handleTextKey(key);
            return;
        }

        // Outside text entry, key 12 acts as select (19).
        if (key == 12) {
            key = 19;
        }

        // Key 13 sends cancelCommand in every mode but 4, before any mode-specific handling.
        if (key == 13 && cancelCommand != null) {
            listener.commandAction(cancelCommand, this);
            return;
        }

        switch (mode) {
            case 3:
                switch (key) {
                    case 2:
                    case 17: // up
                        // Up scrolls back 16 pixels only while the page is scrolled. Down scrolls
                        // only when the last paint found overflow and clears the flag, so another
                        // press waits until the next paint measures again.
                        if (pixelScroll != 0) {
                            pixelScroll += 16;
                        }
                        break;
                    case 8:
                    case 18: // down
                        if (overflow) {
                            pixelScroll -= 16;
                            overflow = false;
                        }
                        break;
                    case 5:
                    case 19: // select
                        listener.commandAction(okCommand, this);
                        break;
                }
                break;

            case 0:
            case 1:
            case 2:
                // Rows come from columns[0] in mode 1 and from items otherwise; a null list leaves
                // count at 0 and selected unchanged.
                int count = 0;
                String[] list;
                if (mode == 1) {
                    list = columns[0];
                    if (list != null) {
                        count = columns[0].length;
                    }
                } else {
                    list = items;
                    if (list != null) {
                        count = items.length;
                    }
                }

                switch (key) {
                    case 2:
                    case 17: // up
                        if (list != null) {
                            // Up wraps from row 0, or from -1, to the last row;
                            // moveSelection(true) then keeps scanning upward past disabled rows,
                            // and scrolling is redone so topIndex follows the final row.
                            selected = selected > 0 ? selected - 1 : count - 1;
                        }
                        scrollToSelection(true);
                        moveSelection(true);
                        scrollToSelection(true);
                        break;
                    case 8:
                    case 18: // down
                        if (list != null) {
                            // Down wraps from the last row to 0. Example: enabled {false, true,
                            // false} with selected 1: down gives 2, moveSelection finds rows 2 and
                            // 0 disabled and returns to 1.
                            selected = selected < count - 1 ? selected + 1 : 0;
                        }
                        scrollToSelection(false);
                        moveSelection(false);
                        scrollToSelection(false);
                        break;
                    case 5:
                    case 19: // select
                        // In mode 2 any row but 0 sends okCommand at once, with no enabled check
                        // and no hold. Other rows must be enabled; with holdDuration above 0 the
                        // command is parked in pendingCommand and run sends it after holdCount
                        // ticks, while keys are ignored.
                        if (mode == 2 && selected != 0) {
                            listener.commandAction(okCommand, this);
                        } else if (enabled == null || enabled[selected]) {
                            if (holdDuration > 0) {
                                pendingCommand = okCommand;
                                holding = true;
                                holdCount = holdDuration;
                                scrollOffset = -48;
                                startTicker();
                            } else if (okCommand != null && listener != null) {
                                listener.commandAction(okCommand, this);
                            }
                        }
                        break;
                }
                break;

            case 6:
                // Once mode 6's fade is over, select keys end the splash early.
                if (key == 19 || key == 5) {
                    ((FrancisMidlet) listener).endSplash();
                }
                break;
        }
    }

    /**
     * Scroll so the selected row is within the visible rows.
     * Each row paints at {@code listTop + index*17 + pixelScroll}.
     */
    public final void scrollToSelection(boolean up) {
        // -1 means no enabled row, so the scroll is left as it was.
        if (selected == -1) {
            return;
        }
        // topIndex moves only as far as needed: with visibleRows 4 and topIndex 0, selecting row 5
        // gives topIndex 2 and pixelScroll -34, so rows 2–5 are shown.
        if (selected < topIndex) {
            topIndex = selected;
        } else if (selected >= topIndex + visibleRows) {
            topIndex = selected - (visibleRows - 1);
        }
        pixelScroll = -topIndex * 17;
    }

    /**
     * Advance selection one disabled row at a time, scanning up (if
     * {@code up == true}) else down. Mark {@link #selected} as -1 if no
     * enabled row exists.
     */
    public final void moveSelection(boolean up) {
        // With null flags every row is valid and selected is left alone; otherwise selected must
        // be a valid index on entry. Going down, or starting on an enabled row, scans forward with
        // wrap-around; going up scans backward. Each scan checks at most enabled.length rows, so a
        // list with every row disabled ends at -1 instead of looping.
        if (enabled == null) {
            return;
        }
        if (!up || enabled[selected]) {
            if (!enabled[selected]) {
                for (int i = 0; i < enabled.length; i++) {
                    if (enabled[selected]) {
                        return;
                    }
                    selected++;
                    if (selected >= enabled.length) {
                        selected = 0;
                    }
                }
                selected = -1;
            }
        } else {
            for (int i = 0; i < enabled.length; i++) {
                if (enabled[selected]) {
                    return;
                }
                selected--;
                if (selected < 0) {
                    selected = enabled.length - 1;
                }
            }
            selected = -1;
        }
    }

    /**
     * Multi-tap keypad for mode 4.
     *
     * <ul>
     *   <li>0-9: cycle letters on key; another key moves to the next position</li>
     *   <li>12, 14, 19: move right, or confirm on the last position</li>
     *   <li>13: clear the current char, or cancel when the entry is empty</li>
     *   <li>15: clear the current char, moving left when it is empty</li>
     *   <li>16: move right</li>
     * </ul>
     */
    public final void handleTextKey(int key) {
        int digit;

        // Digits 0–9 drive multi-tap; each press restarts the 2-second idle timer that
        // updateTextCursor uses to advance.
        if (key >= 0 && key <= 9) {
            digit = key;
            lastKeyTime = System.currentTimeMillis();

            if (lastKey != -1) {
                // Repeating the same digit cycles its letters in place and wraps; pressing 2 four
                // times writes A, B, C, then A again.
                if (digit == lastKey) {
                    keyRepeat++;
                    if (keyRepeat >= keyMap[lastKey].length) {
                        keyRepeat = 0;
                    }
                    inputChars[cursorPos] = keyMap[lastKey][keyRepeat];
                } else {
                    // A different digit commits the current letter by moving one slot right and
                    // starts the new key there; at the last slot the position is clamped, so the
                    // new letter overwrites the last character.
                    cursorPos++;
                    if (cursorPos >= inputChars.length) {
                        cursorPos = inputChars.length - 1;
                    }
                    lastKey = digit;
                    keyRepeat = 0;
                    inputChars[cursorPos] = keyMap[lastKey][keyRepeat];
                }
            } else {
                // The first digit of a sequence writes its first letter. Keys 0 and 1 have one
                // character each, so they commit at once and move right.
                lastKey = digit;
                keyRepeat = 0;
                inputChars[cursorPos] = keyMap[lastKey][keyRepeat];
                if (keyMap[lastKey].length == 1) {
                    lastKey = -1;
                    keyRepeat = 0;
                    cursorPos++;
                    if (cursorPos >= inputChars.length) {
                        cursorPos = inputChars.length - 1;
                    }
                }
            }
        } else if (key == 12 || key == 14 || key == 19) {
            // Keys 12, 14 and 19 act only on a filled slot: on the last slot they send okCommand,
            // on any other they move right and end the multi-tap sequence.
            if (inputChars[cursorPos] != 0) {
                if (cursorPos == inputChars.length - 1) {
                    listener.commandAction(okCommand, this);
                } else {
                    lastKeyTime = -1L;
                    lastKey = -1;
                    keyRepeat = 0;
                    cursorPos++;
                }
            }
        } else if (key == 13) {
            // Key 13 works as backspace: on an empty slot past the first it steps back and clears
            // the previous character, on a filled slot it clears in place. Only at an empty first
            // slot does it send cancelCommand, and then only when a first right label was given.
            if (cursorPos != 0 || inputChars[cursorPos] != 0) {
                lastKeyTime = -1L;
                lastKey = -1;
                keyRepeat = 0;
                if (inputChars[cursorPos] == 0 && cursorPos != 0) {
                    cursorPos--;
                }
                inputChars[cursorPos] = 0;
            } else if (rightLabels[0] != null) {
                listener.commandAction(cancelCommand, this);
            }
        } else if (key == 15) {
            // Key 15 does the same backspace as key 13 but never cancels; at an empty first slot
            // it clears a slot that is already empty.
            lastKeyTime = -1L;
            lastKey = -1;
            keyRepeat = 0;
            if (inputChars[cursorPos] == 0 && cursorPos != 0) {
                cursorPos--;
            }
            inputChars[cursorPos] = 0;
        } else if (key == 16) {
            lastKeyTime = -1L;
            lastKey = -1;
            keyRepeat = 0;
            // Key 16 moves right only from a filled slot that is not the last, so the cursor never
            // passes an empty slot.
            if (cursorPos != inputChars.length - 1 && inputChars[cursorPos] != 0) {
                cursorPos++;
            }
        }
    }

    // ── Lifecycle -------------------------------------------------------

    public final void showNotify() {
        // Returning to the screen clears any hold and resets holdCount. If fade frames remain, as
        // with the 50-frame splash, the fade restarts; otherwise the screen is repainted at once.
        holdCount = holdDuration;
        holding = false;
        if (fadeCount > 0) {
            fading = true;
            startTicker();
        } else {
            repaintGame();
            flushRepaints();
        }
    }

    /** Starts a 75ms ticker unless one is already running. */
    public final synchronized void startTicker() {
        // The ticker field doubles as the running flag: paint draws nothing while it is null, and
        // synchronization keeps two threads from starting two tickers. Resetting nextBlinkTime to
        // now makes the first tick toggle the blink.
        if (ticker == null) {
            stopTicker();
            ticker = new AnimationTicker(this, 75);
            nextBlinkTime = System.currentTimeMillis();
        }
    }

    /**
     * After this, paint returns without drawing until startTicker runs again.
     */
    public final synchronized void stopTicker() {
        if (ticker != null) {
            ticker.stop();
            ticker = null;
        }
    }

    /**
     * Runs one animation tick: blink, then mode-specific counting, then the pending command, then
     * a repaint. Any exception inside is swallowed, so the repaint and later ticks still happen.
     */
    public final void run() {
        try {
            // nextBlinkTime advances in fixed steps from its previous value: switching to visible
            // (false) schedules the next toggle 400 ms on, switching to hidden (true) 125 ms on.
            if (System.currentTimeMillis() > nextBlinkTime) {
                if (cursorBlink) {
                    cursorBlink = false;
                    nextBlinkTime += 400L;
                } else {
                    cursorBlink = true;
                    nextBlinkTime += 125L;
                }
            }

            if (mode == 4) {
                updateTextCursor();
            } else if (fading || holding) {
                // Fade and hold frames each count down by one per tick and move scrollOffset 16
                // pixels; paint ends the fade once fadeCount reaches 0.
                if (fading) {
                    fadeCount--;
                    scrollOffset += 16;
                } else {
                    holdCount--;
                    scrollOffset += 16;
                }
            } else {
                // After the first splash's fade, mode 6 starts with its own 50-frame fade; once
                // that is over, endSplash is called on each tick that reaches here in mode 6.
                if (mode == 5) {
                    mode = 6;
                    fadeCount = 50;
                    fading = true;
                } else if (mode == 6) {
                    ((FrancisMidlet) listener).endSplash();
                    System.gc();
                }

                // flashBacklight(100) is requested on each idle tick in a splash mode, including
                // the tick that switches to mode 6.
                if (mode == 5 || mode == 6) {
                    BaseCanvas.flashBacklight(100);
                }
            }

            // The confirmed command is sent once holdCount has counted down; holding stays true
            // afterwards, so keys are still ignored until a show method or showNotify resets it.
            if (holdCount <= 0 && holding && pendingCommand != null) {
                listener.commandAction(pendingCommand, this);
                pendingCommand = null;
            }
        } catch (Throwable ee) {
            // keep the ticker alive
        }

        // Repainting on every tick keeps fades, the cursor blink and auto-advance visible without
        // input.
        repaintGame();
        flushRepaints();
    }

    /**
     * Advance cursor when the user goes idle for 2s, and update the
     * softkey labels for the current position.
     */
    public final void updateTextCursor() {
        // After 2000 ms with no digit, a filled slot is committed by moving right, except at the
        // last slot; typing 'A' and pausing moves to the next slot on the first tick past 2
        // seconds.
        if (lastKeyTime != -1L && inputChars[cursorPos] != 0) {
            long now = System.currentTimeMillis();
            if (now - lastKeyTime > 2000L && cursorPos < inputChars.length - 1) {
                cursorPos++;
                lastKeyTime = -1L;
                lastKey = -1;
                keyRepeat = 0;
            }
        }

        // rightLabels[0] shows at an empty first slot, where key 13 cancels, and rightLabels[1] on
        // a filled slot, where it clears; an empty later slot keeps the previous label.
        if (cursorPos == 0 && inputChars[cursorPos] == 0) {
            rightLabel = rightLabels[0];
        } else if (inputChars[cursorPos] != 0) {
            rightLabel = rightLabels[1];
        }

        // The left softkey is hidden on an empty slot. It shows leftLabels[0] on a filled last
        // slot, where keys 12, 14 and 19 confirm, and leftLabels[1] on other filled slots, where
        // they move right.
        if (inputChars[cursorPos] != 0) {
            if (cursorPos == inputChars.length - 1) {
                leftLabel = leftLabels[0];
            } else {
                leftLabel = leftLabels[1];
            }
        } else {
            leftLabel = null;
        }
    }

    public final void pointerPressed(int x, int y) {
        // D-pad/softkey only
    }

    /**
     * Greedy word-wrapped text renderer. Walks the string char-by-char,
     * accumulating into a buffer and breaking at word boundaries if
     * {@code wrapMode} is true. Draws a shadow one pixel offset unless
     * {@code shadowColor} is -1. Returns the total height consumed, or
     * -1 if the text does not fit within {@code maxHeight}.
     */
    public static final int drawWrappedText(Graphics g, String str, int drawX,
            int topY, int maxWidth, int maxHeight, Font font, int yAdvance,
            boolean wrapMode, int alignment, int textColor, int shadowColor) {
        // Lines are placed every lineH + yAdvance pixels below topY; with g null nothing is drawn
        // and only the height is worked out.
        int lineY = 0;
        int lineH = font.getHeight();
        int textIdx = 0;

        while (true) {
            // The height limit is checked before each line, so a line that starts above maxHeight
            // may still extend below it.
            if (lineY >= maxHeight) {
                return -1;
            }

            int charW = 0;
            int lastSpace = 0;
            StringBuffer lineBuf = new StringBuffer("");

            // Characters are added while the width so far is under maxWidth, so the last one can
            // push the line past it; a newline or the end of the string also stops the line.
            // lastSpace holds the absolute index of the latest space, and a space at index 0 is
            // ignored because 0 means none.
            for (; charW < maxWidth && textIdx < str.length()
                    && str.charAt(textIdx) != '\n'; textIdx++) {
                lineBuf.append(str.charAt(textIdx));
                charW += font.charWidth(str.charAt(textIdx));
                if (str.charAt(textIdx) == ' ') {
                    lastSpace = textIdx;
                }
            }

            // A line ends in one of three ways: at a newline, which is consumed; at the last space
            // when wrapping, where the line is cut before it and the space dropped; otherwise by
            // dropping the last character and stepping textIdx back so that character starts the
            // next line.
            if (textIdx < str.length()) {
                if (str.charAt(textIdx) == '\n') {
                    if (g != null) {
                        if (shadowColor != -1) {
                            g.setColor(shadowColor);
                            g.drawString(lineBuf.toString(), drawX + 1, topY + lineY + 1, alignment);
                        }
                        g.setColor(textColor);
                        g.drawString(lineBuf.toString(), drawX, topY + lineY, alignment);
                    }
                    textIdx++;
                } else if (lastSpace > 0 && wrapMode) {
                    if (g != null) {
                        if (shadowColor != -1) {
                            g.setColor(shadowColor);
                            // The kept length is lastSpace minus the line's start: lineBuf holds
                            // textIdx - start characters, less textIdx - lastSpace. A line
                            // starting at 0 with lastSpace 5 and textIdx 9 draws 5 characters, and
                            // the next line starts at 6.
                            g.drawString(lineBuf.toString().substring(0, lineBuf.toString().length() - (textIdx - lastSpace)),
                                    drawX + 1, topY + lineY + 1, alignment);
                        }
                        g.setColor(textColor);
                        g.drawString(lineBuf.toString().substring(0, lineBuf.toString().length() - (textIdx - lastSpace)),
                                drawX, topY + lineY, alignment);
                    }
                    textIdx = lastSpace + 1;
                } else {
                    if (g != null) {
                        if (shadowColor != -1) {
                            g.setColor(shadowColor);
                            g.drawString(lineBuf.toString().substring(0, lineBuf.toString().length() - 1),
                                    drawX + 1, topY + lineY + 1, alignment);
                        }
                        g.setColor(textColor);
                        g.drawString(lineBuf.toString().substring(0, lineBuf.toString().length() - 1),
                                drawX, topY + lineY, alignment);
                    }
                    textIdx--;
                }
            } else {
                // Reached only when the rest of the string fit on this line, so it is drawn
                // unchanged.
                if (g != null) {
                    if (shadowColor != -1) {
                        g.setColor(shadowColor);
                        g.drawString(lineBuf.toString(), drawX + 1, topY + lineY + 1, alignment);
                    }
                    g.setColor(textColor);
                    g.drawString(lineBuf.toString(), drawX, topY + lineY, alignment);
                }
                if (textIdx < str.length() && str.charAt(textIdx) == '\n') {
                    textIdx++;
                }
            }

            lineY += lineH + yAdvance;
            if (textIdx >= str.length()) {
                break;
            }
        }

        // n lines give n*lineH + (n-1)*yAdvance; a font height of 12, yAdvance 1 and three lines
        // return 38. With maxHeight above 0, an empty string still counts one empty line and
        // returns lineH.
        return lineY - yAdvance;
    }

    /**
     * Truncate a label with "..." when it is 57px or wider.
     */
    public static final String truncateText(String s, Font font) {
        // Null labels stay null, so missing softkeys are simply not drawn.
        if (s == null) {
            return null;
        }
        int maxW = 0;
        // Labels at least 57 pixels wide are cut to the longest prefix narrower than 57 minus the
        // width of "...", and the dots are appended; the prefix can shrink to nothing, leaving
        // just the dots. Narrower labels are returned unchanged.
        if (font.stringWidth(s) >= 57) {
            maxW = 57 - font.stringWidth("...");
            int len = s.length() - 1;
            while (len > 0 && font.substringWidth(s, 0, len) >= maxW) {
                len--;
            }
            s = s.substring(0, len) + "...";
        }
        return s;
    }
}
