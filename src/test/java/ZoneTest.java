/*
 * Exercises the battle zone in slot 6 and the camera zone in slot 9 of MakeData's sample stage.
 * Helpers walk the hero in through the wall's gap and set an actor's stats[4] to 0. The scenarios
 * then check the zone's state (1 while locked, 8 once ended by a flag or time), its end bit 256
 * and end flag, its exit rules through canPass, the camera's clamping to a camera zone's sides,
 * and a reload mid-fight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ZoneTest extends Harness {
    @Test
    public void walkingInLocksTheZoneAndReleasesItsWalkersUntilTheyAreDead() throws Throwable {
        run("battle");
    }

    @Test
    public void zonesEndByTheirTargetAFlagOrATime() throws Throwable {
        run("modes");
    }

    @Test
    public void exitRulesKeepTheHeroAndTheZonesWalkersIn() throws Throwable {
        run("exits");
    }

    @Test
    public void theCameraKeepsToACameraZoneWhileTheHeroIsInIt() throws Throwable {
        run("cameraZone");
    }

    @Test
    public void aCameraZoneKeepsOnlyToTheSidesItsFlagsName() throws Throwable {
        run("cameraSides");
    }

    @Test
    public void aGameSavedDuringTheFightContinuesIntoAFightThatCanBeWon() throws Throwable {
        run("savedMidFight");
    }

    // the hero walks up through the gap in the wall into the zone
    private static Zone enter(Player2 hero) {
        // The hero starts below the wall at y 480..495, under its gap at x 224..255; 10 ticks up
        // at 4 pixels a tick reach y 460, inside the zone's 320..464.
        hero.setPosition((short) 240, (short) 500);
        Play.hold(Canvas.UP, 10);
        return (Zone) GameState.findActor(6);
    }

    private static void kill(int slot) {
        // The scenarios treat stats[4] at 0 as a dead actor.
        GameState.findActor(slot).stats[4] = 0;
    }

    // locked: the hero cannot walk back out, and the zone holds until both its walkers are dead
    private static void holdsUntilBothDie(Player2 hero, Zone zone) {
        Play.hold(Canvas.DOWN, 10);
        // The locked zone's bottom edge, 464, stops the hero walking down.
        assertEquals(464, hero.data[9]);
        kill(7);
        Play.ticks(30);
        assertEquals(1, zone.data[3]);
        kill(8);
        Play.ticks(30);
        assertTrue(zone.isBitSet(256));
        // Flag 0 is the end flag that MakeData's zone() puts in data[20].
        assertEquals(1, GameState.eventFlags[0]);
    }

    public static void battle() throws Exception {
        Player2 hero = Play.stage();
        Zone zone = enter(hero);
        assertSame(zone, Zone.active);
        assertEquals(1, zone.data[3]);
        Actor first = GameState.findActor(7);
        Actor second = GameState.findActor(8);
        assertEquals(9, first.data[3]);
        assertTrue(first.isBitSet(8) && second.isBitSet(8));
        holdsUntilBothDie(hero, zone);
        assertEquals(null, Zone.active);
        Play.hold(Canvas.DOWN, 10);
        assertTrue(hero.data[9] > 480);
    }

    public static void modes() throws Exception {
        // 1: its target dead
        Player2 hero = Play.stage();
        Zone zone = (Zone) GameState.findActor(6);
        zone.stats[24] = 1;
        // In mode 1 the zone ends when the target in stats[26] is dead, so killing 8 first changes
        // nothing.
        zone.stats[26] = 7;
        enter(hero);
        kill(8);
        Play.ticks(30);
        assertEquals(1, zone.data[3]);
        kill(7);
        Play.ticks(30);
        assertTrue(zone.isBitSet(256));
        // 2: a walker whose slot is gone counts as dead
        hero = Play.stage();
        zone = enter(hero);
        // A null slot counts as dead, so killing 8 alone ends the zone.
        GameState.actors[7] = null;
        kill(8);
        Play.ticks(30);
        assertTrue(zone.isBitSet(256));
        // 3: a flag set, which it clears
        hero = Play.stage();
        zone = (Zone) GameState.findActor(6);
        zone.stats[24] = 3;
        zone.stats[25] = 5;
        enter(hero);
        Play.ticks(5);
        assertEquals(1, zone.data[3]);
        GameState.eventFlags[5] = 1;
        Play.ticks(2);
        assertEquals(8, zone.data[3]);
        // Mode 3 waits on the flag in stats[25], then moves to state 8 and resets that flag to 0.
        assertEquals(0, GameState.eventFlags[5]);
        // 4: a time in seconds
        hero = Play.stage();
        zone = (Zone) GameState.findActor(6);
        zone.stats[24] = 4;
        zone.stats[25] = 2;
        enter(hero);
        Play.ticks(10);
        assertEquals(1, zone.data[3]);
        Play.ticks(20);
        assertEquals(8, zone.data[3]);
    }

    public static void exits() throws Exception {
        Player2 hero = Play.stage();
        Zone zone = enter(hero);
        Walker own = (Walker) GameState.findActor(7);
        Walker stranger = (Walker) GameState.findActor(11);
        // All three stand at y 463, one pixel inside the zone's bottom edge, facing 3.
        stranger.setPosition((short) 240, (short) 463);
        own.setPosition((short) 240, (short) 463);
        hero.setPosition((short) 240, (short) 463);
        hero.setDirection((short) 3);
        own.setDirection((short) 3);
        stranger.setDirection((short) 3);
        int[] rules = {0, 1, 2, 3, 4};
        // Rows follow rules 0 to 4: rule 0 keeps only the hero in, rules 1 and 2 also keep the
        // zone's own walkers, rule 3 keeps every actor, and rule 4 keeps none.
        boolean[][] passes = {
            // hero, its walker, another walker
            {false, true, true},
            {false, false, true},
            {false, false, true},
            {false, false, false},
            {true, true, true},
        };
        for (int i = 0; i < rules.length; i++) {
            zone.stats[29] = rules[i];
            assertEquals(passes[i][0], zone.canPass(hero, -1, -1));
            assertEquals(passes[i][1], zone.canPass(own, -1, -1));
            assertEquals(passes[i][2], zone.canPass(stranger, -1, -1));
        }
        // inside, moving within the zone is free
        zone.stats[29] = 3;
        assertTrue(zone.canPass(hero, 240, 400));
        // Under rule 3, a point inside the zone passes and y 470, below its bottom edge, does not.
        assertFalse(zone.canPass(hero, 240, 470));
    }

    public static void cameraZone() throws Exception {
        Player2 hero = Play.stage();
        Camera camera = (Camera) GameState.findActor(9);
        hero.setPosition((short) 240, (short) 500);
        Play.ticks(20);
        // Below the camera zone the view sits at the map's lower clamp, 640 - 320.
        assertEquals(320, Camera.getViewY());
        // walking in: the camera keeps to the zone's height (256..480), centred, and flag 3 is set
        Play.hold(Canvas.UP, 8);
        assertEquals(1, camera.data[3]);
        assertEquals(1, GameState.eventFlags[3]);
        Play.ticks(15);
        // The camera zone spans y 256..480, which is shorter than the 320-row view, so the view is
        // centred on it: 256 + 112 - 160 = 208, where 112 is half its height.
        assertEquals(256 + 112 - 160, Camera.getViewY());
        Play.hold(Canvas.UP, 10);
        assertEquals(256 + 112 - 160, Camera.getViewY());
        // walking out through the northern gap gives the camera back, and sets flag 4
        Zone.deactivate();
        // (112, 270) is under the north wall's gap at x 96..127, y 240..255; 6 ticks up reach y
        // 246, above the camera zone's top.
        hero.setPosition((short) 112, (short) 270);
        Play.hold(Canvas.UP, 6);
        assertEquals(0, camera.data[3]);
        assertEquals(1, GameState.eventFlags[4]);
        Play.ticks(20);
        assertEquals(hero.data[9] - 160, Camera.getViewY());
    }

    public static void cameraSides() throws Exception {
        Player2 hero = Play.stage();
        Camera camera = (Camera) GameState.findActor(9);
        // from the left only, with a margin of 10: the view stops at 16 - 10
        camera.data[15] = 0;
        camera.data[16] = 0;
        camera.data[17] = 1;
        camera.data[21] = 10;
        camera.init();
        hero.setPosition((short) 20, (short) 300);
        Camera.setCamera(camera, true);
        // Hero x 20 would give a view x of 20 - 120; the left side holds the view at 16 - 10 = 6,
        // and y is simply 300 - 160.
        assertEquals(6, Camera.getViewX());
        assertEquals(300 - 160, Camera.getViewY());
        // from the right only: the view stops at 464 + 10 - 240
        camera.data[17] = 0;
        camera.data[18] = 1;
        camera.init();
        hero.setPosition((short) 470, (short) 300);
        Camera.setCamera(camera, true);
        assertEquals(464 + 10 - 240, Camera.getViewX());
        // from above only: the view's top stays at 256
        camera.data[18] = 0;
        camera.data[15] = 1;
        camera.init();
        hero.setPosition((short) 240, (short) 200);
        Camera.setCamera(camera, true);
        assertEquals(256, Camera.getViewY());
        // from below only: the view's bottom stays at 480
        camera.data[15] = 0;
        camera.data[16] = 1;
        camera.init();
        hero.setPosition((short) 240, (short) 600);
        Camera.setCamera(camera, true);
        // Hero y 600 would give 440, past the map's 320; the zone's bottom edge holds the view at
        // 480 - 320 = 160.
        assertEquals(480 - 320, Camera.getViewY());
    }

    public static void savedMidFight() throws Exception {
        Player2 hero = Play.stage();
        Zone zone = enter(hero);
        assertEquals(9, GameState.findActor(7).data[3]);
        SaveTest.save();
        // the game saved from goes on as it was
        assertEquals(1, zone.data[3]);
        assertEquals(9, GameState.findActor(7).data[3]);
        GameState.loadGame();
        hero = GameState.player;
        zone = (Zone) GameState.findActor(6);
        Walker first = (Walker) GameState.findActor(7);
        Walker second = (Walker) GameState.findActor(8);
        // the zone locks again and its walkers come out of their path to fight
        Play.ticks(1);
        assertEquals(1, zone.data[3]);
        // Flag 0, the zone's end flag, reads -1 once the loaded fight is under way again.
        assertEquals(-1, GameState.eventFlags[0]);
        assertTrue(Play.until(first, 0));
        assertTrue(Play.until(second, 0));
        holdsUntilBothDie(hero, zone);
    }
}
