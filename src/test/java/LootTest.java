/*
 * Checks what a slain monster leaves behind; each test passes run the name of one of the static
 * scenario methods below. slay releases the monster in slot 7 with a set drop chance and few hit
 * points, puts the hero beside it, fires, and ticks until it dies. drops then reads the hero's
 * special items, inventory, gold and message, and noDrops checks that all stay empty at a chance
 * of 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LootTest extends Harness {
    @Test
    public void aSlainMonsterDropsItsItemEquipmentAndGold() throws Throwable {
        run("drops");
    }

    @Test
    public void noDropsAtAChanceOfNothing() throws Throwable {
        run("noDrops");
    }

    /**
     * The chance goes into data[35]: 100 is expected to drop everything and 0 nothing. The hero
     * stands at x 220, 20 pixels right of the monster at the same y, before FIRE is pressed.
     */
    private static Monster slay(Player2 hero, int slot, int chance) {
        Monster monster = (Monster) Play.release(slot, 200, 200);
        monster.stats[36] = 0;
        monster.data[35] = (short) chance;
        monster.stats[4] = 5;
        hero.setPosition((short) 220, (short) 200);
        hero.setDirection((short) 0);
        Play.press(Canvas.FIRE);
        // until gives up after 100 ticks without state 8, so the test fails here instead of
        // checking drops from a live monster; the 30 ticks after let the drops reach the hero.
        assertTrue(Play.until(monster, 8));
        Play.ticks(30);
        return monster;
    }

    public static void drops() throws Exception {
        Player2 hero = Play.stage();
        slay(hero, 7, 100);
        // monster 7 carries the item 1, the equipment 0 and 15 gold
        assertEquals("\u4fe1\u7269", ((Item) hero.specialItems.get("1")).getName());
        assertEquals("\u94c1\u5251", ((Item) hero.inventory.get("0")).getName());
        assertEquals(15, hero.gold);
        assertEquals("\u91d115", hero.message);
        assertTrue(hero.messageTicks > 0);
        // the drops held actor slots only while they were handed over
        for (int i = 0; i < GameState.actors.length; i++) {
            assertTrue(!(GameState.actors[i] instanceof ItemDrop));
        }
    }

    public static void noDrops() throws Exception {
        Player2 hero = Play.stage();
        slay(hero, 7, 0);
        assertTrue(hero.specialItems.isEmpty());
        assertTrue(hero.inventory.isEmpty());
        assertEquals(0, hero.gold);
        // A null message shows no gold notice was posted.
        assertNull(hero.message);
    }
}
