/*
 * Drives the title menu and the start of a new game through the Play helpers, judging each screen
 * by the pixels in bands of rows rather than by menu state. The scenario has to run in this order:
 * the menu as first drawn, the more-games screen and back, then new game through every
 * opening-text line into the first stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TitleTest extends Harness {
    @Test
    public void moreGamesThenNewGameThroughTheOpeningText() throws Throwable {
        run("title");
    }

    public static void title() throws Exception {
        Play.start();
        // new game, more games, exit; no continue without a save
        int[] screen = Play.screen();
        assertTrue(Play.yellow(screen, 150, 170) > 10);
        assertEquals(0, Play.yellow(screen, 174, 194));
        assertTrue(Play.lit(screen, 198, 218) > 10);
        assertEquals(0, Play.lit(screen, 222, 242));
        Play.press(Canvas.DOWN);
        Play.press(Canvas.FIRE);
        // 0x206040 is the colour MakeData fills gplus/moreGame.png with, so DOWN then FIRE has
        // opened that screen.
        assertEquals(0x206040, Play.pixel(Play.screen(), 120, 160));
        Play.press(Canvas.LEFT);
        Play.press(Canvas.UP);
        assertTrue(Play.yellow(Play.screen(), 150, 170) > 10);
        // new game: the opening text, a page per fire, then the stage and its name
        Play.press(Canvas.FIRE);
        for (int part = 0; part < UiResources.dialogueLines.length; part++) {
            for (int line = 0; line < UiResources.dialogueLines[part].length; line++) {
                screen = Play.screen();
                assertEquals(0, Play.count(screen, 0x4a8a3a, 0, 320));
                // One FIRE per line of each part; an empty line leaves the text band unlit, a
                // non-empty one lights it.
                assertEquals(UiResources.dialogueLines[part][line].length() > 0, Play.lit(screen, 100, 130) > 10);
                Play.press(Canvas.FIRE);
            }
        }
        assertEquals(GameState.FIRST_STAGE, GameState.currentStageIndex);
        screen = Play.screen();
        // More than 24000 of the 240 by 320 screen's 76800 pixels must have this colour once the
        // stage is drawn.
        assertTrue(Play.count(screen, 0x4a8a3a, 0, 320) > 240 * 100);
        assertTrue(Play.lit(screen, 120, 145) > 10);
        Play.ticks(40);
        assertEquals(0, Play.lit(Play.screen(), 120, 145));
    }
}
