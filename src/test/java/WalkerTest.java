/*
 * Checks walkers, actors that wait for a trigger and then walk a path from the flyer data. It
 * covers the opening path while the hero's keys are held off, each trigger kind releasing walker
 * 7, segment repeat counts, and an idler's animation. Each case reloads the stage with
 * Play.stage() and reconfigures walker 7 through waiting().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkerTest extends Harness {
    @Test
    public void theOpeningPathPlaysWhileTheHeroWaits() throws Throwable {
        run("openingPath");
    }

    @Test
    public void walkersWaitForTheirTriggerThenWalkTheirPath() throws Throwable {
        run("walkPath");
    }

    @Test
    public void eachTriggerKindReleasesItsWalker() throws Throwable {
        run("triggers");
    }

    @Test
    public void idlersPlayTheIdleOfTheirFacing() throws Throwable {
        run("idler");
    }

    public static void openingPath() throws Exception {
        Play.start();
        GameState.loadStage(GameState.FIRST_STAGE);
        Player2 hero = GameState.player;
        Actor elder = GameState.findActor(3);
        assertEquals(0, GameState.currentPathSet);
        // the elder walks from (328, 600) to (296, 568) in 12 ticks; the hero's keys wait
        Play.hold(Canvas.LEFT, 6);
        assertEquals(240, hero.data[8]);
        // After 6 ticks the elder is 5/12 of the way along its 32-pixel diagonal: 160 / 12 = 13,
        // so x is 315 and y is 587.
        assertEquals(328 - 32 * 5 / 12, elder.data[8]);
        assertEquals(600 - 32 * 5 / 12, elder.data[9]);
        assertEquals(3, elder.data[15]);
        assertEquals(2, elder.data[7]);
        Play.ticks(13);
        assertEquals(296, elder.data[8]);
        assertEquals(568, elder.data[9]);
        // Once the path ends, the actor's path index and the stage's path set are both -1, and
        // keys move the hero again: two ticks take x from 240 to 232.
        assertEquals(-1, elder.pathIndex);
        assertEquals(-1, GameState.currentPathSet);
        Play.hold(Canvas.LEFT, 2);
        assertEquals(232, hero.data[8]);
    }

    public static void walkPath() throws Exception {
        Player2 hero = Play.stage();
        // monster 7 waits, unseen, for the zone; once out, it walks path 0: up 48, then right 48
        Walker walker = (Walker) GameState.findActor(7);
        Play.ticks(20);
        assertEquals(10, walker.data[3]);
        assertFalse(walker.isBitSet(8));
        // (240, 440) lies inside the area of zone 6, 48..432 by 320..464, which is the zone walker
        // 7 waits on.
        hero.setPosition((short) 240, (short) 440);
        Play.ticks(1);
        assertEquals(9, walker.data[3]);
        assertTrue(walker.isBitSet(8) && walker.isBitSet(16));
        assertTrue(Play.until(walker, 0));
        // Compared by tile: (168 + 48) / 16 = 13 and (440 - 48) / 16 = 24.
        assertEquals((168 + 48) / 16, walker.data[8] / 16);
        assertEquals((440 - 48) / 16, walker.data[9] / 16);
        assertEquals(-1, walker.stats[28]);
        // then it goes on as a monster
        assertTrue(Play.until(walker, 5) || walker.data[3] == 11 || walker.data[3] == 1);
        // a segment walks as many times as its record repeats: path 0 three times, then path 1's second segment twice
        walker = repeated(0, 0);
        // Each pass of path 0 moves 3 tiles right and 3 up, so (10, 27) becomes (19, 18).
        assertEquals(10 + 3 * 3, walker.data[8] / 16);
        assertEquals(27 - 3 * 3, walker.data[9] / 16);
        walker = repeated(1, 1);
        // Path 1 first goes 4 tiles left and 2 down, then repeats path 0's steps twice, ending on
        // (12, 23).
        assertEquals(10 - 4 + 2 * 3, walker.data[8] / 16);
        assertEquals(27 + 2 - 2 * 3, walker.data[9] / 16);
    }

    // walker 7 on its tile (10, 27) walks the path with the segment's repeat count set to 3 (path 0) or 2 (path 1)
    private static Walker repeated(int path, int segment) throws Exception {
        // The record is edited in place: index 1 holds the repeat count, set to 3 for path 0 and
        // to 2 for path 1.
        short[] record = FlyerDataLoader.walkPaths[path][segment];
        record[1] = (short) (3 - path);
        Play.stage();
        Walker walker = waiting(0, 0, -1);
        walker.stats[28] = path;
        Play.ticks(1);
        // State 9 lasts while the path is walked; the 300-tick limit bounds the wait.
        for (int i = 0; i < 300 && walker.data[3] == 9; i++) {
            Play.ticks(1);
        }
        // Puts back the 1 that flyer.bin holds.
        record[1] = 1;
        return walker;
    }

    /**
     * Rewrites walker 7's trigger kind, its argument and its trigger actor, and sets its path to
     * -1 so it only waits.
     */
    private static Walker waiting(int kind, int argument, int actor) {
        Walker walker = (Walker) GameState.findActor(7);
        walker.stats[23] = kind;
        walker.stats[24] = argument;
        walker.stats[25] = actor;
        walker.stats[28] = -1;
        return walker;
    }

    public static void triggers() throws Exception {
        // 0: at once
        Play.stage();
        Walker walker = waiting(0, 0, -1);
        Play.ticks(1);
        assertEquals(0, walker.data[3]);
        // 2: its area on screen
        Play.stage();
        walker = waiting(2, 0, -1);
        walker.data[10] = 100;
        walker.data[11] = 100;
        walker.data[12] = 120;
        walker.data[13] = 120;
        Play.ticks(5);
        // The 100..120 square is off screen from the stage's start; after the hero moves to (120,
        // 150) and the camera is moved, one tick releases the walker.
        assertEquals(10, walker.data[3]);
        GameState.player.setPosition((short) 120, (short) 150);
        Camera.moveToward(true);
        Play.ticks(1);
        assertEquals(0, walker.data[3]);
        // 3: an actor dead
        Play.stage();
        walker = waiting(3, 0, 11);
        Play.ticks(5);
        assertEquals(10, walker.data[3]);
        GameState.findActor(11).stats[4] = 0;
        Play.ticks(30);
        assertEquals(0, walker.data[3]);
        // 4: a time, in seconds
        Play.stage();
        walker = waiting(4, 1, -1);
        // With a one-second argument the walker is still waiting after 12 ticks and released by
        // 14.
        Play.ticks(12);
        assertEquals(10, walker.data[3]);
        Play.ticks(2);
        assertEquals(0, walker.data[3]);
        // 5: a flag set
        Play.stage();
        walker = waiting(5, 6, -1);
        Play.ticks(5);
        assertEquals(10, walker.data[3]);
        GameState.eventFlags[6] = 0;
        Play.ticks(1);
        assertEquals(10, walker.data[3]);
        GameState.eventFlags[6] = 1;
        Play.ticks(1);
        assertEquals(0, walker.data[3]);
        // 1, with a delay: the zone's activity, then the delay's ticks
        Player2 hero = Play.stage();
        walker = waiting(1, 5, 6);
        hero.setPosition((short) 240, (short) 440);
        Play.ticks(5);
        assertEquals(10, walker.data[3]);
        Play.ticks(2);
        // Argument 5 is the delay: with the hero in zone 6, the walker still waits after 5 ticks
        // and is out and seen 2 ticks later.
        assertTrue(walker.data[3] != 10 && walker.isBitSet(8));
    }

    public static void idler() throws Exception {
        Play.stage();
        Idler idler = (Idler) GameState.findActor(4);
        assertEquals(1, idler.data[15]);
        assertEquals(0, idler.data[7]);
        int frame = idler.frameState[0];
        Play.ticks(6);
        assertTrue(idler.frameState[0] != frame);
        idler.setDirection((short) 3);
        // Facings 2 and 3 give actions 1 and 2, and facing 1 gives action 0, as MakeData's idler
        // sets data[7].
        assertEquals(2, idler.data[7]);
        idler.setDirection((short) 2);
        assertEquals(1, idler.data[7]);
    }
}
