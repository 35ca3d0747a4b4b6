/*
 * Checks soldiers and their projectiles. flying counts the pool slots in use, which the tests use
 * to count shots fired in a tick and to see freed slots. soldier releases the soldier in slot 10
 * at (360, 152), puts the hero 74 pixels below it and moves the camera. The scenarios then fire or
 * spawn shots with Projectile.spawn and tick, reading hit points from stats[4], states from
 * data[3] and shot positions from attributes[7].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShotTest extends Harness {
    @Test
    public void soldiersShootOnceAnAttackAndWaitOutTheirCooldown() throws Throwable {
        run("soldier");
    }

    @Test
    public void soldiersRiseALevelBelowSeventyAndFortyPercent() throws Throwable {
        run("levels");
    }

    @Test
    public void projectilesHitOnlyTheSideTheirTypeNames() throws Throwable {
        run("sides");
    }

    @Test
    public void projectilesBurstOnWallsAndTheScreenEdgeAndFreeTheirSlot() throws Throwable {
        run("bursts");
    }

    private static int flying() {
        int count = 0;
        for (int i = 0; i < Projectile.pool.length; i++) {
            // A free slot holds -1 in attributes[0]. Live shots hold 0 or more: the spawns below
            // read 0 for type 2 and 1 for type 1.
            if (Projectile.pool[i].attributes[0] >= 0) {
                count++;
            }
        }
        return count;
    }

    private static Soldier soldier(Player2 hero) {
        Soldier soldier = (Soldier) Play.release(10, 360, 152);
        hero.setPosition((short) 360, (short) 226);
        Camera.moveToward(true);
        return soldier;
    }

    public static void soldier() throws Exception {
        // the soldier comes out once the battle zone is cleared (flag 0), where the stage puts it
        Player2 hero = Play.stage();
        Soldier soldier = (Soldier) GameState.findActor(10);
        // UP from (240, 500) enters the battle zone. Zeroing stats[4] of the actors in slots 7 and
        // 8 and then ticking 30 times clears it and sets flag 0.
        hero.setPosition((short) 240, (short) 500);
        Play.hold(Canvas.UP, 10);
        GameState.findActor(7).stats[4] = 0;
        GameState.findActor(8).stats[4] = 0;
        Play.ticks(30);
        assertEquals(1, GameState.eventFlags[0]);
        hero.setPosition((short) 276, (short) 204);
        Camera.moveToward(true);
        assertTrue(Play.until(soldier, 5));
        assertEquals(360, soldier.data[8]);
        assertEquals(0, soldier.mode);
        int shots = 0;
        // New pool entries are counted tick by tick while state 5 lasts. Math.max(0, ...) keeps a
        // shot freed in the same tick from counting as negative.
        while (soldier.data[3] == 5) {
            int before = flying();
            Play.ticks(1);
            shots += Math.max(0, flying() - before);
        }
        assertEquals(1, shots);
        assertEquals(15, soldier.attackCooldown);
        // For the first 14 of the 15 cooldown ticks the soldier stays in state 0; only then does
        // until see it attack again.
        for (int i = 0; i < 14; i++) {
            Play.ticks(1);
            assertEquals(0, soldier.data[3]);
        }
        assertTrue(Play.until(soldier, 5));
        // the aimed shot reached the hero: 8 against a defence of 3
        assertEquals(120 - 5, hero.stats[4]);
    }

    public static void levels() throws Exception {
        Player2 hero = Play.stage();
        Soldier soldier = soldier(hero);
        // 42 keeps mode 0 and 41 raises it, so the seventy-percent line falls between them; 23
        // raises the mode again past forty percent.
        soldier.stats[4] = 42;
        Play.ticks(3);
        assertEquals(5, soldier.data[3]);
        assertEquals(0, soldier.mode);
        soldier.stats[4] = 41;
        // After the hit the soldier passes through state 11. With the hero put back at (360, 200),
        // its next attack in state 5 shows the new mode.
        assertTrue(Play.until(soldier, 11));
        hero.setPosition((short) 360, (short) 200);
        assertTrue(Play.until(soldier, 5));
        assertEquals(1, soldier.mode);
        soldier.stats[4] = 23;
        assertTrue(Play.until(soldier, 11));
        hero.setPosition((short) 360, (short) 200);
        assertTrue(Play.until(soldier, 5));
        assertEquals(2, soldier.mode);
    }

    public static void sides() throws Exception {
        Player2 hero = Play.stage();
        Monster monster = (Monster) GameState.findActor(11);
        monster.stats[36] = 0;
        hero.setPosition((short) 120, (short) 200);
        monster.setPosition((short) 120, (short) 160);
        Camera.moveToward(true);
        Play.ticks(1);
        // 1029 (bit 4) hits the hero's side, not the monster it flies through
        Projectile.spawn(null, 1029, GameState.spriteSetId, 3, 8, 120, 140, 0, 0, 64, 13, 20, monster, false);
        Play.ticks(4);
        // The monster keeps its 40 hit points while the hero loses 17.
        assertEquals(40, monster.stats[4]);
        assertEquals(120 - 17, hero.stats[4]);
        // 9 (bit 8) hits hostiles, not the hero
        Projectile.spawn(null, 9, GameState.spriteSetId, 7, 8, 120, 220, 0, 0, 192, 13, 20, hero, false);
        Play.ticks(6);
        assertEquals(120 - 17, hero.stats[4]);
        // The hero is unchanged and the monster drops by 18.
        assertEquals(40 - 18, monster.stats[4]);
    }

    public static void bursts() throws Exception {
        Player2 hero = Play.stage();
        hero.setPosition((short) 240, (short) 560);
        Camera.moveToward(true);
        // type 2 stops at walls: fired up at the wall at y 480..495
        Projectile wall = Projectile.spawn(null, 2, GameState.spriteSetId, 1, 8, 200, 530, 0, 0, 192, 13, 5, hero, false);
        assertEquals(0, wall.attributes[0]);
        // A new shot is drawn in this colour 3 pixels above its spawn point. Subtracting the view
        // origin turns world coordinates into screen coordinates.
        assertEquals(0xff8020, Play.pixel(Play.screen(), 200 - Camera.getViewX(), 530 - 3 - Camera.getViewY()));
        Play.ticks(3);
        // attributes[4] reads 8 once a shot bursts. A y still above 480 shows it stopped at the
        // wall's lower edge.
        assertEquals(8, wall.attributes[4]);
        assertTrue(wall.attributes[7] > 480);
        // type 1 passes walls but bursts at the screen's edge
        Projectile edge = Projectile.spawn(null, 1, GameState.spriteSetId, 1, 8, 200, 530, 0, 0, 192, 13, 5, hero, false);
        assertEquals(1, edge.attributes[0]);
        Play.ticks(4);
        assertTrue(edge.attributes[7] < 480);
        // Allow up to 30 more ticks for the screen edge to be reached.
        for (int i = 0; i < 30 && edge.attributes[4] != 8; i++) {
            Play.ticks(1);
        }
        assertEquals(8, edge.attributes[4]);
        // The burst lies within the top 13 pixels of the view.
        assertTrue(edge.attributes[7] >= Camera.getViewY() && edge.attributes[7] < Camera.getViewY() + 13);
        // both bursts end and free their slots, which the next shot takes again
        Play.ticks(10);
        assertEquals(-1, wall.attributes[0]);
        assertEquals(-1, edge.attributes[0]);
        assertEquals(0, flying());
        // The next spawn hands back the same pool object as the first shot, so its attributes[0]
        // turns from -1 to 0 again.
        assertEquals(0, Projectile.spawn(null, 2, GameState.spriteSetId, 1, 8, 200, 530, 0, 0, 192, 13, 5, hero, false).attributes[0]);
        assertEquals(0, wall.attributes[0]);
        // a shot flies at the speed it is given
        Projectile slow = Projectile.spawn(null, 1, GameState.spriteSetId, 1, 8, 200, 530, 0, 0, 192, 6, 5, hero, false);
        Play.ticks(1);
        // With a speed argument of 6 instead of 13, one tick moves y from 530 to 524.
        assertEquals(530 - 6, slow.attributes[7]);
    }
}
