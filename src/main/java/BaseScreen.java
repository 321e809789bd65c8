/*
 * Abstract base for game screens: subclasses supply setup, update, key handling and painting,
 * while static fields hold screen geometry and a sine table shared by all screens. Each
 * construction overwrites the shared size and centre from GameCanvas.current.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

abstract class BaseScreen {
    // shared reference
    static GameCanvas game;
    // render target
     Graphics graphics;
     byte layer;
     int frameCount;
     Vector sprites;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    static byte cellWidth = 16;
    static byte cellHeight = 16;
    public static short[] sinTable = null;
    public static int fullCircle = 360;
    public static int halfTurn = 0;

    public BaseScreen() {
        screenWidth = ((Canvas) GameCanvas.current).getWidth();
        screenHeight = ((Canvas) GameCanvas.current).getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    public abstract void setup(GameCanvas game);

    public abstract void update();

    public abstract void keyPressed(int keyCode);

    public abstract void keyReleased(int keyCode);

    public void onShow() {
    }

    public abstract void paint(Graphics g);

    public static final void buildSinTable() {
        halfTurn = fullCircle >> 1;
        sinTable = new short[fullCircle];
        int factor = fullCircle * 10000 / 2 / 31415;
        int temp = 1024 * factor;
        int acc = 0;
        int delta;
        int step;
        // Integer recurrence scaled so 1024 means 1: factor is 57 for 360 entries, each entry is
        // subtracted from temp, and acc gains temp / factor, so entry 1 is 1024 / 57 = 17.
        for (int i = 0; i < fullCircle; i++) {
            delta = acc / factor;
            sinTable[i] = (short) delta;
            temp -= delta;
            step = temp / factor;
            acc += step;
        }
        // The axis points are set directly instead of keeping the recurrence's accumulated
        // rounding.
        sinTable[180] = 0;  // sin(180) = 0
        sinTable[270] = (short) -(1024);
    }

    /**
     * buildSinTable must have run first, since the lookup indexes the table directly.
     */
    public static final short sin(int angle) {

        // A negative remainder is moved into 0..359.
        angle %= 360;
        if (angle < 0) angle += 360;
        return sinTable[angle];
    }
}
