/*
 * Combat tests in which each JUnit method hands the name of a static body to Harness. The bodies
 * start a stage through Play and set the hero beside the monster of slot 11 with faceOff. They
 * then drive keys and ticks and check states, HP and floating texts. The expected numbers come
 * from the stage data: hero power 12 against monster defence 2 and HP 40, and monster power 10
 * against hero defence 3 and HP 120.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FightTest extends Harness {
    @Test
    public void fireStrikesHostilesInReachKnocksThemBackAndFloatsTheDamage() throws Throwable {
        run("strike");
    }

    @Test
    public void criticalHitsDoubleThePowerAndDefenceHasAFloor() throws Throwable {
        run("damageRules");
    }

    @Test
    public void monstersWanderChaseAndStrikeInMeleeRange() throws Throwable {
        run("monsterMelee");
    }

    @Test
    public void rangedMonstersShoot() throws Throwable {
        run("monsterShoots");
    }

    @Test
    public void monstersBlockMostOftenWhenFacingTheHero() throws Throwable {
        run("block");
    }

    @Test
    public void monstersDieAndStayDown() throws Throwable {
        run("death");
    }

    @Test
    public void slowsAndBoostsWearOffAndGiveBackTheSpeedWhenRenewed() throws Throwable {
        run("statuses");
    }

    @Test
    public void theHeroDiesAtZeroHealthAndTheStageStartsAgain() throws Throwable {
        run("heroDies");
    }

    // the hero just right of the wanderer (slot 11), facing it
    private static Monster faceOff(Player2 hero) {
        Monster monster = (Monster) GameState.findActor(11);
        monster.setPosition((short) 120, (short) 120);
        // Stat 36 is the one the block test raises to 100 to force blocks; hero stat 33 is its
        // critical chance, zeroed so hits stay at base power.
        monster.stats[36] = 0;
        hero.setPosition((short) 140, (short) 120);
        hero.setDirection((short) 0);
        hero.stats[33] = 0;
        return monster;
    }

    public static void strike() throws Exception {
        Player2 hero = Play.stage();
        Monster monster = faceOff(hero);
        Play.press(Canvas.FIRE);
        // State 6 on the monster marks the blow landing, while the hero is still in its attack
        // state 5.
        assertTrue(Play.until(monster, 6));
        assertEquals(5, hero.data[3]);
        // 12 power less 2 defence takes 10 off 40 HP, leaving 30.
        assertEquals(40 - (12 - 2), monster.stats[4]);
        assertEquals("-10", ((String[]) monster.floatingTexts.lastElement())[0]);
        // knocked back the way the hero faces
        Play.ticks(3);
        // The hero faces left (0) from x 140, so the monster is pushed below its x of 120.
        assertTrue(monster.data[8] < 120);
    }

    public static void damageRules() throws Exception {
        Player2 hero = Play.stage();
        Monster monster = faceOff(hero);
        // With critical chance 100, power 12 doubles to 24, and 24 - 2 = 22 leaves 18 HP; the text
        // gains a "*".
        hero.stats[33] = 100;
        monster.attackActor(hero);
        assertEquals(40 - (24 - 2), monster.stats[4]);
        assertEquals("*-22", ((String[]) monster.floatingTexts.lastElement())[0]);
        // a blow weaker than the defence still takes one point; an equal one takes none
        assertEquals(1, monster.takeDamage(1, 2));
        assertEquals(0, monster.takeDamage(2, 2));
        assertEquals(40 - 22 - 1, monster.stats[4]);
        // the equipment worn adds to the power
        Item sword = Item.create(1, 0);
        hero.addEquipment(sword);
        // Slot 26, the second equipment slot, now holds id 0, so the sword counts as worn.
        hero.stats[26] = 0;
        assertEquals(12 + sword.getProperties()[0], hero.getAttackPower());
    }

    public static void monsterMelee() throws Exception {
        Player2 hero = Play.stage();
        Monster monster = faceOff(hero);
        // far off: it wanders
        hero.setPosition((short) 400, (short) 200);
        assertTrue(Play.until(monster, 1));
        // in sight, out of reach: it turns and chases
        monster.setPosition((short) 120, (short) 120);
        monster.setDirection((short) 1);
        hero.setPosition((short) 195, (short) 120);
        // Resetting state and cooldown makes the monster decide afresh now; state 11 is the chase,
        // toward the hero at 195.
        monster.setState((short) 0);
        monster.cooldown = 0;
        assertTrue(Play.until(monster, 11));
        Play.ticks(1);
        assertTrue(monster.data[8] > 120);
        // in reach: it strikes (mode 0) and the hero is hurt
        hero.setPosition((short) (monster.data[8] + 20), (short) 120);
        assertTrue(Play.until(monster, 5));
        assertEquals(0, monster.mode);
        Play.ticks(8);
        // 10 power less 3 defence takes 7 off 120.
        assertEquals(120 - (10 - 3), hero.stats[4]);
    }

    public static void monsterShoots() throws Exception {
        Player2 hero = Play.stage();
        Monster archer = (Monster) Play.release(8, 200, 200);
        hero.setPosition((short) 200, (short) 300);
        Camera.moveToward(true);
        // Direction 3 faces down, toward the hero 100 below.
        archer.setDirection((short) 3);
        assertTrue(Play.until(archer, 5));
        assertEquals(1, archer.mode);
        Projectile shot = null;
        for (int i = 0; i < 10 && shot == null; i++) {
            Play.ticks(1);
            shot = Projectile.pool[0].attributes[0] == 0 ? Projectile.pool[0] : null;
        }
        assertTrue(shot != null);
        assertEquals(archer, shot.owner);
        int y = shot.attributes[7];
        Play.ticks(1);
        assertTrue(shot.attributes[7] > y);
        for (int i = 0; i < 30 && hero.stats[4] == 120; i++) {
            Play.ticks(1);
        }
        assertEquals(120 - (10 - 3), hero.stats[4]);
    }

    public static void block() throws Exception {
        Player2 hero = Play.stage();
        Monster monster = faceOff(hero);
        monster.stats[36] = 100;
        monster.setDirection((short) 1);
        // facing the hero it always blocks, with "防御"
        for (int i = 0; i < 20; i++) {
            monster.setState((short) 0);
            assertFalse(monster.attackActor(hero));
            // A blocked blow returns false and puts the monster in state 7.
            assertEquals(7, monster.data[3]);
        }
        Play.ticks(1);
        assertEquals("\u9632\u5fa1", ((String[]) monster.floatingTexts.lastElement())[0]);
        assertEquals(40, monster.stats[4]);
        // turned away, a third as often; sideways, two thirds
        int[] blocked = new int[2];
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 300; i++) {
                // Direction 0 turns away from the hero and 2 sideways; in 300 tries a third is
                // about 100 and two thirds about 200, hence the ranges.
                monster.setDirection((short) (side == 0 ? 0 : 2));
                monster.setState((short) 0);
                monster.stats[4] = 40;
                monster.attackActor(hero);
                if (monster.data[3] == 7) {
                    blocked[side]++;
                }
            }
        }
        assertTrue(blocked[0] > 50 && blocked[0] < 150);
        assertTrue(blocked[1] > 150 && blocked[1] < 250);
    }

    public static void death() throws Exception {
        Player2 hero = Play.stage();
        Monster monster = faceOff(hero);
        monster.stats[4] = 5;
        // poisoned, it dies of the blow, and the poison does not kill it again
        monster.addStatus((byte) 1, 10, (short) 1);
        Play.press(Canvas.FIRE);
        assertTrue(Play.until(monster, 8));
        assertEquals(1, hero.kills);
        for (int i = 0; i < 40 && !monster.isBitSet(256); i++) {
            Play.ticks(1);
        }
        assertEquals(1, hero.kills);
        assertTrue(monster.isBitSet(256));
        assertFalse(monster.isBitSet(8));
        int x = monster.data[8];
        Play.ticks(40);
        assertEquals(8, monster.data[3]);
        assertEquals(x, monster.data[8]);
    }

    public static void statuses() throws Exception {
        Play.stage();
        Monster monster = faceOff(GameState.player);
        monster.stats[2] = 10;
        monster.addStatus((byte) 0, 1, (short) 50);
        monster.addStatus((byte) 0, 1, (short) 50);
        // A renewed slow of 50 does not stack: speed 10 drops once, to 5.
        assertEquals(5, monster.stats[2]);
        Play.ticks(14);
        assertEquals(10, monster.stats[2]);
        monster.addStatus((byte) 3, 1, (short) 4);
        monster.addStatus((byte) 3, 1, (short) 4);
        // Two boosts of 4 give 14, not 18, and wearing off restores 10.
        assertEquals(14, monster.stats[2]);
        Play.ticks(14);
        assertEquals(10, monster.stats[2]);
    }

    public static void heroDies() throws Exception {
        Player2 hero = Play.stage();
        Monster monster = faceOff(hero);
        hero.stats[4] = 3;
        monster.setDirection((short) 1);
        // Zero cooldown lets the monster strike at once; its 7 damage exceeds the hero's 3 HP.
        monster.attackCooldown = 0;
        assertTrue(Play.until(monster, 5));
        assertTrue(Play.until(hero, 8));
        for (int i = 0; i < 40 && GameState.player == hero; i++) {
            Play.ticks(1);
        }
        assertNotSame(hero, GameState.player);
        // The replacement hero is a fresh one, with full HP and the stage's start coordinate in
        // data[9].
        assertEquals(120, GameState.player.stats[4]);
        assertEquals(584, GameState.player.data[9]);
    }
}
