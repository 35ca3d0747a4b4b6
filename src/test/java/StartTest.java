/*
 * Follows the MIDlet's opening from the logo to the game. It waits for the LogoCanvas to be shown
 * and paints it into a 240 by 320 image to read pixels. It pauses and restarts the MIDlet to see
 * the logo stop, resumes it with key -5, and waits for the sound question's dark band at the
 * bottom. It then answers with the right soft key and waits until the game canvas is current, the
 * logo is done and sound is off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends Harness {
    @Test
    public void logoShowsStarsPausesAsksForSoundAndHandsOverToTheGame() throws Throwable {
        run("start");
    }

    private static int[] shot(LogoCanvas logo) {
        Image image = Image.createImage(240, 320);
        logo.paint(image.getGraphics());
        return Play.rgb(image);
    }

    public static void start() throws Exception {
        Display display = Display.getDisplay(CMIDlet.midlet);
        for (int i = 0; i < 200 && !(display.getCurrent() instanceof LogoCanvas); i++) {
            Thread.sleep(20);
        }
        LogoCanvas logo = (LogoCanvas) display.getCurrent();
        // gplus-star is 4: four filled stars, then an empty one
        int[] screen = shot(logo);
        for (int i = 0; i < 5; i++) {
            // The stars are sampled 12 pixels apart at y 180, x 116 to 164; the first four are
            // filled and the fifth is grey.
            assertEquals(i < 4 ? 0xffd020 : 0x505050, Play.pixel(screen, 116 + 12 * i, 180));
        }
        // hiding the window and showing it again (the emulator pauses and restarts the MIDlet) pauses the logo
        CMIDlet.midlet.pauseApp();
        CMIDlet.midlet.startApp();
        // Repaint for up to 100 rounds of 20 ms until (120, 50) turns black, the paused look.
        for (int i = 0; i < 100 && Play.pixel(shot(logo), 120, 50) != 0; i++) {
            Thread.sleep(20);
        }
        assertSame(logo, display.getCurrent());
        screen = shot(logo);
        assertEquals(0, Play.pixel(screen, 120, 50));
        assertTrue(Play.lit(screen, 150, 180) > 10);
        // Key -5 resumes the logo, and its background colour returns at the same pixel.
        logo.keyPressed(-5);
        assertEquals(0x8040a0, Play.pixel(shot(logo), 120, 50));
        // the sound question: the right soft key says no, then the logo plays and hands over
        for (int i = 0; i < 150 && Play.count(shot(logo), 0x202020, 287, 320) < 240 * 30; i++) {
            Thread.sleep(20);
        }
        assertTrue(Play.count(shot(logo), 0x202020, 287, 320) >= 240 * 30);
        logo.keyPressed(-7);
        // Up to 300 waits of 20 ms, until the logo ends and the game canvas is shown.
        for (int i = 0; i < 300 && (GameState.showingLogo || display.getCurrent() != CMIDlet.screen); i++) {
            Thread.sleep(20);
        }
        assertFalse(GameState.showingLogo);
        assertFalse(GameState.soundOn);
        assertSame(CMIDlet.screen, display.getCurrent());
    }
}
