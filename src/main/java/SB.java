/*
 * Starts the app once: takes the device Display, shows a full-screen MainCanvas and runs its
 * gameLoop on a separate thread, while static fields give other code the display, this MIDlet and
 * the canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SB extends MIDlet{

    // ================= static fields =================

    public static Display display = null;

    public static MIDlet midlet = null;

    public static MainCanvas canvas;

    public void startApp () {
        // The platform calls startApp again after a pause, so this check keeps a second canvas and
        // game thread from being made.
        if(display != null) return;

        display = Display.getDisplay(this);

        this.midlet = this;

        canvas = new MainCanvas();
        canvas.setFullScreenMode(true);
        display.setCurrent(canvas);
        
        // Drives the canvas on its own thread
        Thread gameThread = new Thread() {
            public void run() {
                try {
                    canvas.gameLoop();
                } catch(Exception e) {

                }
            }
        };
        gameThread.start();
    }
    
    public void pauseApp() {}
    
    public void destroyApp(boolean unconditional) {
    }

    /**
     * Returns null until startApp has run.
     */
    public static MIDlet getMidlet() {
        return midlet;
    }
    
}
