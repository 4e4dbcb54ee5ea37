/*
 * Single full-screen canvas that stands in for whichever BaseCanvas was last passed to show,
 * forwarding paint, hideNotify and key callbacks to it and doing nothing while none is set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameHost extends Canvas {

    public BaseCanvas game = null;

    public GameHost() {
        super.setFullScreenMode(true);
    }

    public final void show(Display display, BaseCanvas game) {
        this.game = game;
        Displayable current = null;
        // The host is made current only when the display has nothing current or its current screen
        // is visible, and the host is not already current; otherwise only the game reference
        // changes.
        if (display != null && ((current = display.getCurrent()) == null || current.isShown()) && current != this) {
            display.setCurrent(this);
        }
    }

    public final void paint(Graphics g) {
        if (game != null) {
            game.paint(g);
        }
    }

    public final void hideNotify() {
        if (game != null) {
            game.hideNotify();
        }
    }

    public final void keyPressed(int keyCode) {
        if (game != null) {
            game.keyPressed(keyCode);
        }
    }

    public final void keyRepeated(int keyCode) {
        if (game != null) {
            game.keyRepeated(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (game != null) {
            game.keyReleased(keyCode);
        }
    }
}
