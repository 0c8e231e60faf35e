/*
 * Keeps one shared Canvas in static fields and puts it on the MIDlet's Display; showCanvas shows
 * whatever canvas holds, so setCanvas is expected to run first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CanvasManager {

    public static Canvas canvas;
    public static Display display;

    public  static void setCanvas(Canvas cnv) {
        canvas = cnv;
    };
    

    public static void clearCanvas() {
        canvas = null;
    }

    public static void showCanvas(MIDlet midlet) {
        display = Display.getDisplay(midlet);
        display.setCurrent(canvas);
    }  


}
