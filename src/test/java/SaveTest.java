/*
 * Saves through the menu and reads the game back, checking what survives. save presses the left
 * soft key twelve times to open the menu and reach its twelfth page, fires there, and closes the
 * menu. saveAndContinue changes the hero, a flag and a monster, saves, and continues from the
 * title. roundTrip puts several actors into running or changed states, saves, calls
 * GameState.loadGame, and checks which actors come back as saved and which restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest extends Harness {
    @Test
    public void saveFromTheMenuThenContinueFromTheTitle() throws Throwable {
        run("saveAndContinue");
    }

    @Test
    public void eachActorKindComesBackByItsOwnRules() throws Throwable {
        run("roundTrip");
    }

    static void save() {
        for (int i = 0; i < 12; i++) {
            Play.softKey(-6);
        }
        Play.press(Canvas.FIRE);
        Play.softKey(-7);
    }

    public static void saveAndContinue() throws Exception {
        Player2 hero = Play.stage();
        // no save yet: the title offers three choices
        GameState.screen = 0;
        assertEquals(0, Play.lit(Play.screen(), 222, 242));
        GameState.loadStage(GameState.FIRST_STAGE);
        Play.ticks(30);
        hero = GameState.player;
        // Three ticks of LEFT at 4 pixels a tick take the hero from 240 to 228, the x checked
        // after continuing.
        Play.hold(Canvas.LEFT, 3);
        hero.addGold(50);
        hero.addItem(Item.create(0, 1));
        hero.addEquipment(Item.create(1, 0));
        hero.stats[26] = 0;
        hero.stats[4] = 90;
        hero.learnSkill((byte) 0, DataTable.rows[0][3], DataTable.rows[0][1]);
        GameState.eventFlags[3] = 7;
        Monster monster = (Monster) GameState.findActor(11);
        monster.setPosition((short) 150, (short) 130);
        monster.stats[4] = 17;
        save();
        assertEquals("\u5df2\u4fdd\u5b58", hero.message);
        // a new start: the title now offers continue, second
        GameState.loadStage(GameState.FIRST_STAGE);
        GameState.screen = 0;
        GameState.cursor = 0;
        assertTrue(Play.lit(Play.screen(), 222, 242) > 10);
        // DOWN moves the title cursor from 0 to the second choice, continue, and FIRE picks it.
        // The player is fetched again so that the checks read the hero the game now holds.
        Play.press(Canvas.DOWN);
        Play.press(Canvas.FIRE);
        hero = GameState.player;
        assertEquals(228, hero.data[8]);
        assertEquals(90, hero.stats[4]);
        assertEquals(50, hero.gold);
        assertEquals("\u4fe1\u7269", ((Item) hero.specialItems.get("1")).getName());
        assertTrue(hero.isEquipped((Item) hero.inventory.get("0")));
        assertEquals(1, GameState.skills[0]);
        assertEquals(7, GameState.eventFlags[3]);
        monster = (Monster) GameState.findActor(11);
        assertEquals(150, monster.data[8]);
        assertEquals(17, monster.stats[4]);
        assertEquals(-1, GameState.currentPathSet);
        // and play goes on from there
        Play.hold(Canvas.LEFT, 1);
        // Play resumes from the saved x: one tick of LEFT moves 228 to 224.
        assertEquals(224, hero.data[8]);
    }

    public static void roundTrip() throws Exception {
        Player2 hero = Play.stage();
        // the girl's bubbles, running: they are saved stopped
        DialogScript girl = (DialogScript) GameState.findActor(5);
        // Standing at (60, 500) for one tick starts the girl's script, which halts her.
        hero.setPosition((short) 60, (short) 500);
        Play.ticks(1);
        assertTrue(girl.halted);
        // a zone that ends by a flag, entered and locked
        Zone zone = (Zone) GameState.findActor(6);
        zone.stats[24] = 3;
        zone.stats[25] = 5;
        hero.setPosition((short) 240, (short) 500);
        // Ten ticks of UP from y 500 walk the hero into the zone, which then reads state 1.
        Play.hold(Canvas.UP, 10);
        assertEquals(1, zone.data[3]);
        // the camera zone, entered: it is saved as waiting for the hero again
        Camera camera = (Camera) GameState.findActor(9);
        assertEquals(1, camera.data[3]);
        // the soldier, out and hurt; the elder, moved
        Soldier soldier = (Soldier) Play.release(10, 360, 152);
        soldier.stats[4] = 33;
        Actor elder = GameState.findActor(3);
        elder.setPosition((short) 100, (short) 600);
        save();
        GameState.loadGame();
        hero = GameState.player;
        camera = (Camera) GameState.findActor(9);
        zone = (Zone) GameState.findActor(6);
        // Both actors come back in state 0 and return to state 1 after one tick with the hero in
        // place. The zone keeps the stats[24] set before saving.
        assertEquals(0, camera.data[3]);
        assertEquals(0, zone.data[3]);
        Play.ticks(1);
        assertEquals(1, camera.data[3]);
        assertEquals(1, zone.data[3]);
        assertEquals(3, zone.stats[24]);
        Play.hold(Canvas.DOWN, 10);
        assertEquals(464, hero.data[9]);
        girl = (DialogScript) GameState.findActor(5);
        // The girl's script was running when saved, yet she returns unhalted in state 0.
        assertFalse(girl.halted);
        assertEquals(0, girl.data[3]);
        soldier = (Soldier) GameState.findActor(10);
        assertEquals(33, soldier.stats[4]);
        // The soldier keeps its hit points and the y of 152 where it was released.
        assertEquals(152, soldier.data[9]);
        // the idler keeps nothing: it stands where the stage puts it
        elder = GameState.findActor(3);
        // The elder moved to x 100 is back at x 328.
        assertEquals(328, elder.data[8]);
        assertNull(GameState.boxActor);
    }
}
