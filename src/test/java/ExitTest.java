/*
 * Checks that, once the game starts, pressing up and then fire ends the MIDlet, leaving
 * CMIDlet.midlet null.
 */
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest extends Harness {
    @Test
    public void exitEndsTheMidlet() throws Throwable {
        run("exit");
    }

    public static void exit() throws Exception {
        Play.start();
        Play.press(Canvas.UP);
        Play.press(Canvas.FIRE);
        assertNull(CMIDlet.midlet);
    }
}
