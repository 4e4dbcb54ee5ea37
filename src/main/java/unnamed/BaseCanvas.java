/*
 * Base for game screens that are never placed on the display themselves: every instance shares one
 * static GameHost canvas, and show makes that host display this instance, after which the host
 * forwards paint, hideNotify and key events to it. mapKey turns key codes into a small code set
 * (0–9 for digits, 10 star, 11 pound, 12 and 13 for a few negative codes, 15–19 for directions and
 * fire, -1 otherwise) passed to the overridable onKey hooks. The constructor keeps the midlet and
 * its Display in static fields, so the last canvas built decides which display flashBacklight
 * uses.
 */
package unnamed;

import com.kuju.j2me.francis.FrancisMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public abstract class BaseCanvas extends Canvas {

    /**
     * Maps a caller's transform index to the transform argument drawTile passes to drawRegion;
     * indices 8 to 11 repeat values already in the table.
     */
    public static int[] transforms = {0, 5, 3, 6, 2, 7, 1, 4, 1, 4, 1, 7};
    private static FrancisMidlet midlet;
    private static GameHost screen = new GameHost();
    private static Display display;

    public BaseCanvas(FrancisMidlet midlet) {
        super.setFullScreenMode(true);
        BaseCanvas.midlet = midlet;
        display = Display.getDisplay(BaseCanvas.midlet);
        try {
            // probe for MMAPI support
            if (Class.forName("javax.microedition.media.Manager") != null) {
                Manager.getSupportedProtocols("audio/midi");
            }
        } catch (Throwable e) {
        }
    }

    public static final void flashBacklight(int duration) {
        display.flashBacklight(Integer.MAX_VALUE);
    }

    public void paint(Graphics g) {
    }

    public final void keyPressed(int keyCode) {
        onKeyPressed(mapKey(keyCode));
    }

    public final void keyRepeated(int keyCode) {
        onKeyRepeated(mapKey(keyCode));
    }

    public final void keyReleased(int keyCode) {
        onKeyReleased(mapKey(keyCode));
    }

    public final void repaintGame() {
        if (screen.game == this) {
            // Only the 130 by 130 region at the host's top-left is invalidated, and only while
            // this canvas is the host's current game, so requests from a screen that is not shown
            // are dropped.
            screen.repaint(0, 0, 130, 130);
        }
    }

    public final void flushRepaints() {
        if (screen.game == this) {
            screen.serviceRepaints();
        }
    }

    public final void show(Display display) {
        if (display != null) {
            screen.show(display, this);
        }
    }

    public void hideNotify() {
    }

    public final static void drawTile(Graphics g, Image image, int x, int y, int anchor, int transform) {
        try {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transforms[transform], x, y, anchor);
        } catch (Throwable error) {
        }
    }

    /**
     * Literal codes are tested before getGameAction, so a key whose code is '5' yields 5 even on a
     * device where it is also FIRE; -12 and -4 both give 13.
     */
    private int mapKey(int keyCode) {
        switch (keyCode) {
            case -12:
                return 13;
            case -4:
                return 13;
            case -1:
                return 12;
            case '#':
                return 11;
            case '*':
                return 10;
            case '0':
                return 0;
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            case '8':
                return 8;
            case '9':
                return 9;
            default:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        return 17;
                    case Canvas.LEFT:
                        return 15;
                    case Canvas.RIGHT:
                        return 16;
                    case Canvas.DOWN:
                        return 18;
                    case Canvas.FIRE:
                        return 19;
                    default:
                        return -1;
                }
        }
    }

    public void onKeyReleased(int keyCode) {
    }

    public void onKeyRepeated(int keyCode) {
    }

    public void onKeyPressed(int keyCode) {
    }
}
