/*
 * Walks the hero on MakeData's sample stage and checks position, facing, state and camera after
 * held keys or plain ticks. Each scenario starts from Play.stage(), on 16-pixel tiles in a 30 by
 * 40 map, which is 480 by 640 pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest extends Harness {
    @Test
    public void directionKeysWalkAndTheCameraFollows() throws Throwable {
        run("walk");
    }

    @Test
    public void solidTilesStopTheHero() throws Throwable {
        run("blocked");
    }

    @Test
    public void wallsSlideTheHeroTowardsTheNearerGap() throws Throwable {
        run("slide");
    }

    @Test
    public void theCameraStopsAtTheMapEdges() throws Throwable {
        run("clamp");
    }

    public static void walk() throws Exception {
        Player2 hero = Play.stage();
        int x = hero.data[8];
        int viewX = Camera.getViewX();
        Play.hold(Canvas.LEFT, 10);
        // Ten held ticks at the hero's speed of 4 pixels a tick give x - 40; state 2 lasts while
        // the key is held and is 0 one tick after.
        assertEquals(x - 40, hero.data[8]);
        assertEquals(0, hero.data[15]);
        assertEquals(2, hero.data[3]);
        assertTrue(Camera.getViewX() < viewX);
        Play.ticks(1);
        assertEquals(0, hero.data[3]);
        Play.hold(Canvas.DOWN, 2);
        // The stage starts the hero at y 584, so two ticks down give 592.
        assertEquals(592, hero.data[9]);
    }

    public static void blocked() throws Exception {
        Player2 hero = Play.stage();
        // a rock (a solid tile, 1) from x 64 to 111 at y 544..559
        hero.setPosition((short) 88, (short) 572);
        Play.hold(Canvas.UP, 6);
        // Six ticks up would reach 548, inside the rock, so y stops at 560, its first free row,
        // and x does not move.
        assertEquals(560, hero.data[9]);
        assertEquals(88, hero.data[8]);
    }

    public static void slide() throws Exception {
        Player2 hero = Play.stage();
        // the wall at y 480..495 (32) has its gap at x 224..255
        hero.setPosition((short) 168, (short) 500);
        Play.hold(Canvas.UP, 2);
        assertEquals(496, hero.data[9]);
        // The wall stops y at 496, and x moves 4 towards the gap at 224.
        assertEquals(172, hero.data[8]);
        Play.hold(Canvas.UP, 20);
        assertEquals(224, hero.data[8]);
        assertTrue(hero.data[9] < 480);
        hero.setPosition((short) 280, (short) 500);
        Play.hold(Canvas.UP, 2);
        assertEquals(276, hero.data[8]);
    }

    public static void clamp() throws Exception {
        Player2 hero = Play.stage();
        hero.setPosition((short) 20, (short) 620);
        Play.ticks(60);
        // The view is 240 by 320, so on the 480 by 640 map it clamps to 0..240 across and 0..320
        // down.
        assertEquals(0, Camera.getViewX());
        assertEquals(640 - 320, Camera.getViewY());
        hero.setPosition((short) 460, (short) 20);
        Play.ticks(60);
        assertEquals(480 - 240, Camera.getViewX());
        assertEquals(0, Camera.getViewY());
    }
}
