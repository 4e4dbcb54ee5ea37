package com.kuju.j2me.francis;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// SKELETON: to be filled (issue 7)
public final class FrancisMidlet extends MIDlet implements CommandListener {

    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static String[] levelNames;
    public static Image firstSharedImage;
    public static Image secondSharedImage;
    public static Image thirdSharedImage;
    public static Image selectionIcon;
    public static Image barFrameImage;
    public static Image barFillImage;
    public static Image barFillEndImage;
    public static Image barFrameEndImage;

    public static void drawBackground(Graphics g) {
    }

    public static String getText(int id) {
        return null;
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void endSplash() {
    }

    public void onGamePaused() {
    }

    public void onRaceFinished(boolean finishedRace) {
    }

    public void commandAction(Command c, Displayable d) {
    }
}
