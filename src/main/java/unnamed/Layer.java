package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile layer of 16x16 px cells with its collision masks, and the camera that shows it. The back
 * layer draws the whole map into one image; the mid and front layers draw their cells onto that
 * same image, so only the back layer is drawn to the screen.
 */
public final class Layer {

    // the most contact cells tryMove reports; the lists keep one more slot for the -1
    private static final int MAX_CONTACTS = 15;

    public Image image;
    public int[][] cells;
    public int cellW = 16;
    public int cellH = 16;
    public int[] normalX = new int[MAX_CONTACTS + 1];
    public int[] normalY = new int[MAX_CONTACTS + 1];
    public int[] contactX = new int[MAX_CONTACTS + 1];
    public int[] contactY = new int[MAX_CONTACTS + 1];

    // the view rectangle on the screen
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    private boolean transparent;
    // the tile images (index = cell value) and their collision masks, boolean[x][y] each
    private Image[] tiles;
    private boolean[][][] masks;
    private int cols;
    private int rows;
    // the image this layer made itself in finish (the back layer's), remade when the map size changes
    private Image ownImage;
    // the camera: world pixel of the view's top-left, and the followed position before the shift
    private int cameraX;
    private int cameraY;
    private int baseX;
    private int baseY;
    private boolean locked;
    // per contact cell sums of tryMove
    private int[] sumX = new int[MAX_CONTACTS];
    private int[] sumY = new int[MAX_CONTACTS];
    private int[] counts = new int[MAX_CONTACTS];

    /**
     * x, y, width, height: the view rectangle on the screen; transparent: the tile set keeps its
     * transparent pixels (true, drawn over another layer) or is made opaque (false); target: an
     * Image to draw the cells onto (null: finish makes one the size of the map).
     */
    public Layer(int x, int y, int width, int height, boolean transparent, Object target) {
        this.viewX = x;
        this.viewY = y;
        this.viewW = width;
        this.viewH = height;
        this.transparent = transparent;
        // Any target that is not an Image leaves image null, so finish makes one.
        if (target instanceof Image) {
            this.image = (Image) target;
        }
    }

    /**
     * tileSet: the PNG strip of the tiles (16 px high, tile i at x = 16 * i); sheet: the strip
     * already decoded (null: decode tileSet; both null: no images, masks only); maskReader: the
     * reader over the tile set's collision masks, one block per tile, read and closed here;
     * maskBlocks: the mask blocks already read (null: read them from maskReader).
     */
    public final void load(byte[] tileSet, Image sheet, ResourceReader maskReader, byte[][] maskBlocks) {
        if (sheet == null && tileSet != null) {
            sheet = Image.createImage(tileSet, 0, tileSet.length);
        }
        int count = 0;
        if (sheet != null) {
            int sheetW = sheet.getWidth();
            int sheetH = sheet.getHeight();
            // The tile height follows the strip's height, while the width stays 16.
            this.cellH = sheetH;
            // Pixels past the last whole tile are ignored.
            count = sheetW / cellW;
            int[] rgb = new int[sheetW * sheetH];
            sheet.getRGB(rgb, 0, sheetW, 0, 0, sheetW, sheetH);
            if (!transparent) {
                // transparent pixels become opaque black
                for (int i = 0; i < rgb.length; i++) {
                    // Opaque and partly transparent pixels keep their colour with full alpha; only
                    // fully transparent ones turn black.
                    rgb[i] = (rgb[i] & 0xFF000000) == 0 ? 0xFF000000 : rgb[i] | 0xFF000000;
                }
            }
            this.tiles = new Image[count];
            int[] tile = new int[cellW * cellH];
            for (int t = 0; t < count; t++) {
                for (int row = 0; row < cellH; row++) {
                    System.arraycopy(rgb, row * sheetW + t * cellW, tile, row * cellW, cellW);
                }
                this.tiles[t] = Image.createRGBImage(tile, cellW, cellH, transparent);
            }
        }
        if (maskBlocks == null && maskReader != null) {
            // With no sheet, count is 0: no blocks are read and every cell then has no mask. The
            // reader is closed either way.
            maskBlocks = new byte[count][];
            for (int t = 0; t < count; t++) {
                maskBlocks[t] = maskReader.readBlock();
            }
            maskReader.close();
        }
        if (maskBlocks != null) {
            this.masks = new boolean[maskBlocks.length][][];
            for (int t = 0; t < maskBlocks.length; t++) {
                if (maskBlocks[t] != null) {
                    this.masks[t] = GameScreen.parseCollisionMap(maskBlocks[t]);
                }
            }
        }
    }

    // map: [cols, rows, rows * cols unsigned cell bytes, row-major]
    public final void setData(byte[] map) {
        // Sizes and cell values are read unsigned, 0 to 255.
        this.cols = map[0] & 0xFF;
        this.rows = map[1] & 0xFF;
        this.cells = new int[rows][cols];
        int i = 2;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                this.cells[row][col] = map[i++] & 0xFF;
            }
        }
    }

    /**
     * Draws the cells: with no image (or the one it made itself) the layer makes one the size of
     * the map and draws every cell; otherwise it draws its non-empty cells over the given image.
     */
    public final void finish() {
        int mapW = cols * cellW;
        int mapH = rows * cellH;
        // The layer makes and owns its image only when none was given or it is the one it made
        // before. A given target is drawn over and never cleared.
        if (image == null || image == ownImage) {
            if (ownImage == null || ownImage.getWidth() != mapW || ownImage.getHeight() != mapH) {
                // Both references are dropped before System.gc so the old map image can be freed
                // before one of the new size is allocated.
                ownImage = null;
                image = null;
                System.gc();
                ownImage = Image.createImage(mapW, mapH);
            }
            image = ownImage;
            Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, mapW, mapH);
        }
        if (tiles == null) {
            return;
        }
        Graphics g = image.getGraphics();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int c = cells[row][col];
                // Cell 0 is empty and values without a tile are skipped, so those cells show what
                // lies beneath.
                if (c != 0 && c < tiles.length) {
                    g.drawImage(tiles[c], col * cellW, row * cellH, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // the camera's view of the image, in the view rectangle
    public final void draw(Graphics g) {
        if (image == null) {
            return;
        }
        int w = image.getWidth() - cameraX;
        int h = image.getHeight() - cameraY;
        if (w > viewW) {
            w = viewW;
        }
        if (h > viewH) {
            h = viewH;
        }
        // w or h is zero or negative when the camera lies past the image's edge.
        if (w > 0 && h > 0) {
            g.drawRegion(image, cameraX, cameraY, w, h, 0, viewX, viewY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // centres the view on world pixel (px, py), kept inside the map
    public final void follow(int px, int py) {
        if (locked) {
            return;
        }
        // With a 176 px view and px 100 the left edge is 12. If the map is narrower than the view,
        // max is negative and the camera stays at 0.
        baseX = clamp(px - (viewW >> 1), cols * cellW - viewW);
        baseY = clamp(py - (viewH >> 1), rows * cellH - viewH);
        cameraX = baseX;
        cameraY = baseY;
    }

    // moves the picture by (dx, dy) screen pixels from the followed position, kept inside the map
    public final void shift(int dx, int dy) {
        if (locked) {
            return;
        }
        // Moving the picture right by dx moves the camera left by dx. It is clamped the same way
        // as in follow, and the base position is kept.
        cameraX = clamp(baseX - dx, cols * cellW - viewW);
        cameraY = clamp(baseY - dy, rows * cellH - viewH);
    }

    private static int clamp(int v, int max) {
        if (v > max) {
            v = max;
        }
        return v < 0 ? 0 : v;
    }

    public final boolean isLocked() {
        return locked;
    }

    // while locked, follow and shift leave the camera where it is
    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final int toScreenX(int worldX) {
        return viewX + worldX - cameraX;
    }

    public final int toScreenY(int worldY) {
        return viewY + worldY - cameraY;
    }

    /**
     * Pixel (u, v) of map (w x h, indexed [x][y]) turned by orient (BaseCanvas.transforms index);
     * the turned map is h wide and w high for odd orient. Outside the map: false.
     */
    private static boolean solidAt(boolean[][] map, int w, int h, int orient, int u, int v) {
        int x;
        int y;
        // Only the low three bits are used. Odd values swap width and height, matching the turned
        // sizes in tryMove and collide.
        switch (orient & 7) {
            case 1: x = v; y = h - 1 - u; break;
            case 2: x = w - 1 - u; y = h - 1 - v; break;
            case 3: x = w - 1 - v; y = u; break;
            case 4: x = w - 1 - u; y = v; break;
            case 5: x = w - 1 - v; y = h - 1 - u; break;
            case 6: x = u; y = h - 1 - v; break;
            case 7: x = v; y = u; break;
            default: x = u; y = v; break;
        }
        // Pixels outside the turned map, or outside a ragged map array, count as empty.
        if (x < 0 || y < 0 || x >= w || y >= h || x >= map.length || y >= map[x].length) {
            return false;
        }
        return map[x][y];
    }

    /**
     * x, y: world pixel of the top-left of the car's map turned by orient; w, h: the unturned map's
     * size. True when a solid pixel of the turned map lies on a solid mask pixel of a non-empty
     * cell. With report, normalX/normalY get the column and row of each contact cell and
     * contactX/contactY its mean contact pixel relative to x, y, each list ended by -1.
     */
    public final boolean tryMove(int x, int y, int w, int h, int orient, boolean[][] map, boolean report) {
        int turnedW = (orient & 1) == 1 ? h : w;
        int turnedH = (orient & 1) == 1 ? w : h;
        int mapW = cols * cellW;
        int mapH = rows * cellH;
        int found = 0;
        boolean hit = false;
        for (int v = 0; v < turnedH; v++) {
            int py = y + v;
            // Pixels outside the map never collide, so a car off the map edge moves freely.
            if (py < 0 || py >= mapH) {
                continue;
            }
            int row = py / cellH;
            for (int u = 0; u < turnedW; u++) {
                int px = x + u;
                if (px < 0 || px >= mapW || !solidAt(map, w, h, orient, u, v)) {
                    continue;
                }
                int col = px / cellW;
                int c = cells[row][col];
                // Empty cells (0), values past the mask list and tiles without a mask never
                // collide.
                if (c == 0 || masks == null || c >= masks.length || masks[c] == null) {
                    continue;
                }
                boolean[][] mask = masks[c];
                int mx = px - col * cellW;
                int my = py - row * cellH;
                // A mask smaller than the cell leaves the pixels outside it empty.
                if (mx >= mask.length || my >= mask[mx].length || !mask[mx][my]) {
                    continue;
                }
                hit = true;
                if (!report) {
                    return true;
                }
                int i = 0;
                while (i < found && (normalX[i] != col || normalY[i] != row)) {
                    i++;
                }
                if (i == found) {
                    // When 15 cells are already listed, pixels of further new cells are not
                    // recorded. The result stays true and listed cells keep counting.
                    if (found == MAX_CONTACTS) {
                        continue;
                    }
                    normalX[i] = col;
                    normalY[i] = row;
                    sumX[i] = 0;
                    sumY[i] = 0;
                    counts[i] = 0;
                    found++;
                }
                sumX[i] += u;
                sumY[i] += v;
                counts[i]++;
            }
        }
        if (report) {
            for (int i = 0; i < found; i++) {
                // Never divides by zero: a cell enters the list only together with its first
                // counted pixel.
                contactX[i] = sumX[i] / counts[i];
                contactY[i] = sumY[i] / counts[i];
            }
            // The -1 goes in slot found, at most MAX_CONTACTS, which is why each list has one more
            // slot.
            normalX[found] = -1;
            normalY[found] = -1;
            contactX[found] = -1;
            contactY[found] = -1;
        }
        return hit;
    }

    /**
     * Pixel test of map A (aw x ah unturned, turned by orientA, top-left at world ax, ay) against
     * map B. reach = marginA + marginB: a solid pixel of A touches B when a solid pixel of B lies
     * within reach pixels of it in x and y (reach <= 0: the same pixel). When xOut/yOut are given,
     * the mean touching pixel of A relative to (bx, by) goes into xOut[0]/yOut[0].
     */
    public static final boolean collide(int ax, int ay, int aw, int ah, boolean[][] mapA, int orientA, int marginA,
            int bx, int by, int bw, int bh, boolean[][] mapB, int orientB, int marginB, int[] xOut, int[] yOut) {
        int reach = marginA + marginB;
        if (reach < 0) {
            reach = 0;
        }
        int aTurnedW = (orientA & 1) == 1 ? ah : aw;
        int aTurnedH = (orientA & 1) == 1 ? aw : ah;
        int bTurnedW = (orientB & 1) == 1 ? bh : bw;
        int bTurnedH = (orientB & 1) == 1 ? bw : bh;
        boolean report = xOut != null && yOut != null;
        int sumX = 0;
        int sumY = 0;
        int count = 0;
        for (int v = 0; v < aTurnedH; v++) {
            // the row of the pixel in B's turned map
            int bv = ay + v - by;
            // Rows of A farther than reach from B's turned map cannot touch, so they are skipped
            // before testing each pixel.
            if (bv < -reach || bv >= bTurnedH + reach) {
                continue;
            }
            for (int u = 0; u < aTurnedW; u++) {
                int bu = ax + u - bx;
                if (bu < -reach || bu >= bTurnedW + reach || !solidAt(mapA, aw, ah, orientA, u, v)) {
                    continue;
                }
                boolean touch = false;
                // Checks the (2 * reach + 1)^2 square around the pixel, 9 pixels for reach 1,
                // stopping at the first solid one.
                for (int dv = -reach; dv <= reach && !touch; dv++) {
                    for (int du = -reach; du <= reach && !touch; du++) {
                        touch = solidAt(mapB, bw, bh, orientB, bu + du, bv + dv);
                    }
                }
                if (touch) {
                    if (!report) {
                        return true;
                    }
                    sumX += bu;
                    sumY += bv;
                    count++;
                }
            }
        }
        // This is reached without a touch, or with a touch while reporting. Without report a touch
        // has already returned true.
        if (count == 0) {
            return false;
        }
        // This is relative to B's top-left and can be negative. Integer division truncates toward
        // zero: sums -3 over 2 pixels give -1.
        xOut[0] = sumX / count;
        yOut[0] = sumY / count;
        return true;
    }
}
