import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TalkTest extends Harness {
    @Test
    public void fireBesideTheElderRunsHisScriptInTheBox() throws Throwable {
        run("talk");
    }

    @Test
    public void rulesFireOnEnteringOnFireOrOutsideAndOnlyOneScriptRuns() throws Throwable {
        run("rules");
    }

    @Test
    public void pausesGoOnByThemselvesAndEventsAddSetOrRandomize() throws Throwable {
        run("pausesAndEvents");
    }

    @Test
    public void bubblesPageALongLineThenHideThenStepOn() throws Throwable {
        run("bubbles");
    }

    @Test
    public void textSignsColourTheTextAndBreakTheLine() throws Throwable {
        run("signs");
    }

    private static boolean boxShown() {
        return Play.pixel(Play.screen(), 120, 310) == 0x202040;
    }

    public static void talk() throws Exception {
        Player2 hero = Play.stage();
        Actor elder = GameState.findActor(3);
        Play.hold(Canvas.RIGHT, 8);
        assertFalse(boxShown());
        Play.press(Canvas.FIRE);
        Play.ticks(1);
        assertSame(elder, GameState.boxActor);
        assertTrue(elder.halted);
        assertTrue(boxShown());
        assertTrue(hero.data[3] != 5);
        // each fire shows the next line; the last sets flag 1 and closes the box
        Play.press(Canvas.FIRE);
        Play.ticks(1);
        assertTrue(boxShown());
        assertEquals(-1, GameState.eventFlags[1]);
        Play.press(Canvas.FIRE);
        Play.ticks(1);
        assertFalse(boxShown());
        assertNull(GameState.boxActor);
        assertFalse(elder.halted);
        assertEquals(1, GameState.eventFlags[1]);
        assertTrue(hero.data[3] != 5);
    }

    public static void rules() throws Exception {
        Player2 hero = Play.stage();
        Actor elder = GameState.findActor(3);
        // kind 0: walking into the area, once each time
        elder.ruleTable = new byte[][]{{0}};
        Play.hold(Canvas.RIGHT, 8);
        assertSame(elder, GameState.boxActor);
        Play.press(Canvas.FIRE);
        Play.press(Canvas.FIRE);
        Play.ticks(3);
        assertNull(GameState.boxActor);
        Play.hold(Canvas.LEFT, 8);
        assertNull(GameState.boxActor);
        Play.hold(Canvas.RIGHT, 8);
        Play.ticks(1);
        assertSame(elder, GameState.boxActor);
        // a second script is refused while one runs: the girl's bubbles stay shut
        DialogScript girl = (DialogScript) GameState.findActor(5);
        hero.setPosition((short) 80, (short) 500);
        Play.ticks(3);
        assertFalse(girl.halted);
        assertFalse(GameState.startScript(girl));
        Play.press(Canvas.FIRE);
        Play.press(Canvas.FIRE);
        Play.ticks(2);
        assertTrue(girl.halted);
        // kind 5: the hero outside the area
        hero = Play.stage();
        elder = GameState.findActor(3);
        elder.ruleTable = new byte[][]{{5}};
        hero.setPosition((short) 296, (short) 560);
        Play.ticks(2);
        assertNull(GameState.boxActor);
        hero.setPosition((short) 200, (short) 560);
        Play.ticks(1);
        assertSame(elder, GameState.boxActor);
        // kind 1 needs fire: walking in alone does nothing
        hero = Play.stage();
        Play.hold(Canvas.RIGHT, 8);
        Play.ticks(5);
        assertNull(GameState.boxActor);
    }

    public static void pausesAndEvents() throws Exception {
        Player2 hero = Play.stage();
        Actor elder = GameState.findActor(3);
        // a line followed by a pause of 800 ms goes on by itself after 10 ticks; then three events
        elder.altRuleTable = new byte[][]{{6, 10, 0, 3, 0, 0, 0, 2, 26, 3, 32, 16, 0, 6, 1, 0, 5, 16, 0, 6, 0, 0, 3,
            16, 0, 7, 2, 0, 4, 10, 0, 3, 0, 0, 0, 3}};
        Play.hold(Canvas.RIGHT, 8);
        Play.press(Canvas.FIRE);
        Play.ticks(9);
        assertEquals(-1, GameState.eventFlags[6]);
        Play.ticks(1);
        assertEquals(5 + 3, GameState.eventFlags[6]);
        assertTrue(GameState.eventFlags[7] >= 0 && GameState.eventFlags[7] < 4);
        assertSame(elder, GameState.boxActor);
        Play.press(Canvas.FIRE);
        assertNull(GameState.boxActor);
        // fire cuts a pause short
        GameState.eventFlags[6] = -1;
        Play.hold(Canvas.LEFT, 8);
        Play.hold(Canvas.RIGHT, 8);
        Play.press(Canvas.FIRE);
        Play.ticks(1);
        Play.press(Canvas.FIRE);
        assertEquals(5 + 3, GameState.eventFlags[6]);
    }

    // ticks and paints, as the running game does: the bubble finds its page's end while painting
    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            Play.ticks(1);
            Play.screen();
        }
    }

    // the girl's bubble: whether its box covers a point this far above her feet (at its left margin)
    private static boolean bubbleAt(int rise) {
        return Play.pixel(Play.screen(), 80 - 59 - Camera.getViewX(), 520 - rise - Camera.getViewY()) == 0xfff4d8;
    }

    // what the bubble's text area shows
    private static int bubbleText() {
        int[] screen = Play.screen();
        int sum = 0;
        for (int y = 520 - 73 - Camera.getViewY(); y < 520 - 30 - Camera.getViewY(); y++) {
            for (int x = 80 - 57 - Camera.getViewX(); x < 80 + 57 - Camera.getViewX(); x++) {
                sum = sum * 31 + screen[y * 240 + x];
            }
        }
        return sum;
    }

    private static boolean framesUntil(boolean shown, int rise) {
        for (int i = 0; i < 40 && bubbleAt(rise) != shown; i++) {
            frames(1);
        }
        return bubbleAt(rise) == shown;
    }

    public static void bubbles() throws Exception {
        Player2 hero = Play.stage();
        DialogScript girl = (DialogScript) GameState.findActor(5);
        hero.setPosition((short) 60, (short) 500);
        Camera.moveToward(true);
        frames(1);
        assertEquals(1, girl.data[3]);
        assertTrue(girl.halted);
        // the box opens above the girl, two lines high, and shows the first page (once the place name is gone)
        frames(12);
        assertTrue(bubbleAt(35) && bubbleAt(65));
        int firstPage = bubbleText();
        // after its pause, the rest of the line
        for (int i = 0; i < 40 && bubbleText() == firstPage; i++) {
            frames(1);
        }
        assertTrue(bubbleAt(65));
        assertTrue(bubbleText() != firstPage);
        // then the bubble hides for the second pause, and the next line opens in a box one line high
        assertTrue(framesUntil(false, 35));
        assertEquals(-1, GameState.eventFlags[2]);
        assertTrue(framesUntil(true, 35));
        assertFalse(bubbleAt(65));
        // after the last line: its event (adding 1 to the unset -1), and the girl may speak again
        for (int i = 0; i < 60 && girl.halted; i++) {
            frames(1);
        }
        assertEquals(-1 + 1, GameState.eventFlags[2]);
        assertFalse(girl.halted);
        // the next run applies its own event, set to 9, not the last run's add
        byte[] script = (byte[]) girl.altRuleTable[0].clone();
        script[script.length - 3] = 1;
        script[script.length - 1] = 9;
        girl.altRuleTable = new byte[][]{script};
        frames(1);
        assertTrue(girl.halted);
        for (int i = 0; i < 120 && girl.halted; i++) {
            frames(1);
        }
        assertEquals(9, GameState.eventFlags[2]);
    }

    public static void signs() throws Exception {
        Player2 hero = Play.stage();
        hero.setPosition((short) 60, (short) 500);
        Camera.moveToward(true);
        frames(12);
        // the first page: "你也是来" in brown, "找巨" in red, "龙", a break, then a full line
        int[] screen = Play.screen();
        int red = 0;
        int[] right = new int[320];
        int top = 320;
        for (int y = 520 - 73 - Camera.getViewY(); y < 520 - 30 - Camera.getViewY(); y++) {
            for (int x = 80 - 57 - Camera.getViewX(); x < 80 + 57 - Camera.getViewX(); x++) {
                int c = screen[y * 240 + x];
                int r = c >> 16 & 0xff;
                int g = c >> 8 & 0xff;
                if (r > 0x90 && r - g > 0x60) {
                    red++;
                }
                if (r < 0xc0 && g < 0xa0 && r > g) {
                    right[y] = x;
                    top = Math.min(top, y);
                }
            }
        }
        assertTrue(red > 5);
        int first = 0;
        int second = 0;
        for (int y = top; y < top + UiResources.lineSpan; y++) {
            first = Math.max(first, right[y]);
            second = Math.max(second, right[y + UiResources.lineSpan]);
        }
        assertTrue(first > 0 && second > first + 20);
    }
}
