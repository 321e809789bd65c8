/*
 * Abstract base for screens that handle keys, update and paint; constructing any subclass resets
 * shared static dimensions to 128 by 128.
 */
import javax.microedition.lcdui.Graphics;

abstract class Screen {
    /**
     * Read once when the class initialises, so GameCanvas.current must already exist.
     */
    static GameCanvas app = GameCanvas.current;
    Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;

    public Screen() {
        screenWidth = 128;
        screenHeight = 128;
        // Shifting right by one halves, so both centres become 64.
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    public abstract void onKey(int keyCode);

    public abstract void update();

    public void onShow() {
    }

    public abstract void paint(Graphics g);
}
