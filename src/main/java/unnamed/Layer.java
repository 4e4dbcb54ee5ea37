package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// SKELETON: to be filled (issue 4)
public final class Layer {

    public Image image;
    public int[][] cells;
    public int cellW = 16;
    public int cellH = 16;
    public int[] normalX;
    public int[] normalY;
    public int[] contactX;
    public int[] contactY;

    public Layer(int x, int y, int width, int height, boolean transparent, Object target) {
    }

    public final void load(byte[] tileSet, Image sheet, ResourceReader maskReader, byte[][] maskBlocks) {
    }

    public final void setData(byte[] map) {
    }

    public final void finish() {
    }

    public final void draw(Graphics g) {
    }

    public final void follow(int px, int py) {
    }

    public final void shift(int dx, int dy) {
    }

    public final boolean isLocked() {
        return false;
    }

    public final void setLocked(boolean locked) {
    }

    public final int toScreenX(int worldX) {
        return 0;
    }

    public final int toScreenY(int worldY) {
        return 0;
    }

    public final boolean tryMove(int x, int y, int w, int h, int orient, boolean[][] map, boolean report) {
        return false;
    }

    public static final boolean collide(int ax, int ay, int aw, int ah, boolean[][] mapA, int orientA, int marginA,
            int bx, int by, int bw, int bh, boolean[][] mapB, int orientB, int marginB, int[] xOut, int[] yOut) {
        return false;
    }
}
