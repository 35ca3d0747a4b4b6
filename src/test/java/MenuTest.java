/*
 * Drives the in-game menu through the canvas keys. The left soft key (-6) opens the menu and each
 * further press turns its page, and the right soft key (-7) closes it. Directions and FIRE move
 * the cursor and act on the row under it. equip stages a hero with known belongings so that each
 * page's contents are fixed. names reads every entry of Menu.instance into one comma-joined
 * string, and sorted orders that string, because pages built from hashtables list their entries in
 * no fixed order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest extends Harness {
    @Test
    public void softKeysOpenTurnAndCloseTheMenuAndFireEquips() throws Throwable {
        run("menu");
    }

    @Test
    public void theCursorWrapsAtBothEndsAndScrollsLongLists() throws Throwable {
        run("wrap");
    }

    @Test
    public void shortListsWrapAtTheirLastItem() throws Throwable {
        run("shortLists");
    }

    @Test
    public void aLongNameUnderTheCursorScrolls() throws Throwable {
        run("scroll");
    }

    // the hero's belongings: items 0 and 1, equipment 0, 1 and 4, and skill 0
    static Player2 equip() throws Exception {
        Player2 hero = Play.stage();
        hero.addItem(Item.create(0, 0));
        hero.addItem(Item.create(0, 1));
        hero.addEquipment(Item.create(1, 0));
        hero.addEquipment(Item.create(1, 1));
        hero.addEquipment(Item.create(1, 4));
        hero.learnSkill((byte) 0, DataTable.rows[0][3], DataTable.rows[0][1]);
        return hero;
    }

    /**
     * One press opens the menu and each further press turns a page, so page(0) stays on the first
     * page and page(6) ends on the seventh. It expects the menu to be closed, as Play.stage leaves
     * it.
     */
    private static void page(int page) {
        Play.softKey(-6);
        for (int i = 0; i < page; i++) {
            Play.softKey(-6);
        }
    }

    /**
     * Empty slots come back as null and print as "null", and every entry gets a trailing comma, so
     * four empty slots read "null,null,null,null,".
     */
    private static String names() {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < Menu.instance.getItemCount(); i++) {
            Object entry = Menu.instance.getRaw(i);
            names.append(entry instanceof Item ? ((Item) entry).getName() : String.valueOf(entry)).append(',');
        }
        return names.toString();
    }

    public static void menu() throws Exception {
        Player2 hero = equip();
        // the left soft key opens the menu on the four slots worn, all empty
        page(0);
        assertTrue(GameState.menuOpen);
        // This colour at (30, 60) shows the menu being drawn; after closing, the same pixel must
        // differ.
        assertEquals(0x102030, Play.pixel(Play.screen(), 30, 60));
        assertEquals("null,null,null,null,", names());
        // each press turns the page: armour, with nothing worn yet
        Play.softKey(-6);
        assertEquals("null,\u5e03\u7532,", names());
        // DOWN moves off the leading null row onto the armour and FIRE wears it; afterwards the
        // hero's stats[25] reads 1 and the page lists only the armour.
        Play.press(Canvas.DOWN);
        Play.press(Canvas.FIRE);
        assertEquals(1, hero.stats[25]);
        assertEquals("\u5e03\u7532,", names());
        // The name is read from the data rather than written out, so the expected lists follow
        // whatever it is.
        String longSword = Item.create(1, 4).getName();
        // These are the lists expected on the pages reached by the presses below, indexed by page.
        // A null leaves that page unchecked, and "" is a page with no entries.
        String[] pages = {
            "\u5e03\u7532,null,null,null,",
            null,
            "null,\u94c1\u5251," + longSword + ",",
            "null,",
            "null,",
            "\u91d1\u521b\u836f,\u4fe1\u7269,",
            "\u94c1\u5251,\u5e03\u7532," + longSword + ",",
            "0,",
            "\u4fe1\u7269,null,null,",
            "\u91d1\u521b\u836f,",
            "\u94c1\u5251," + longSword + ",",
            "",
        };
        // i runs from 2 up to 12, so the last press checks index 12 % 12 = 0. That is the wrap
        // back to the first page, which now shows the worn armour in its first slot.
        for (int i = 2; i < pages.length + 1; i++) {
            Play.softKey(-6);
            String expected = pages[i % pages.length];
            if (expected != null) {
                assertEquals(sorted(expected), sorted(names()));
            }
        }
        // the right soft key closes it, and play goes on
        Play.softKey(-7);
        assertFalse(GameState.menuOpen);
        assertTrue(Play.pixel(Play.screen(), 30, 60) != 0x102030);
        Play.hold(Canvas.LEFT, 2);
        // The keys reach the hero again: two ticks of LEFT take it from x 240 to 232, 4 pixels a
        // tick.
        assertEquals(240 - 8, hero.data[8]);
    }

    // hashtables list in no fixed order
    private static String sorted(String names) {
        // This is an insertion sort into a Vector: each name goes before the first element that is
        // not smaller by compareTo, and duplicates are kept. The result is the Vector's bracketed
        // list, so "b,a," gives "[a, b]".
        java.util.Vector list = new java.util.Vector();
        // Each name ends at a comma and any text after the last comma is dropped, so lists need
        // their trailing comma, and "" gives "[]".
        for (int start = 0, end; (end = names.indexOf(',', start)) >= 0; start = end + 1) {
            String name = names.substring(start, end);
            int at = 0;
            while (at < list.size() && ((String) list.elementAt(at)).compareTo(name) < 0) {
                at++;
            }
            list.insertElementAt(name, at);
        }
        return list.toString();
    }

    public static void wrap() throws Exception {
        Player2 hero = equip();
        // Page 6 lists the three pieces from equip, so eight more make 11 entries against a page
        // size of 8.
        for (int i = 100; i < 108; i++) {
            hero.inventory.put(String.valueOf(i), Item.create(1, 3));
        }
        page(6);
        Menu menu = Menu.instance;
        assertEquals(11, menu.getItemCount());
        assertEquals(8, menu.getPageSize());
        // down to the page's last row, then the list scrolls, then wraps to the top
        for (int i = 0; i < 7; i++) {
            Play.press(Canvas.DOWN);
        }
        assertEquals(0, menu.getTopIndex());
        assertEquals(7, menu.getSelectedIndex());
        // RIGHT moves the top to 1 while the cursor stays on row 7. Two DOWNs then reach top 3,
        // where rows show entries 3..10, and the next DOWN wraps to top 0 and row 0.
        Play.press(Canvas.RIGHT);
        assertEquals(1, menu.getTopIndex());
        Play.press(Canvas.DOWN);
        Play.press(Canvas.DOWN);
        assertEquals(3, menu.getTopIndex());
        Play.press(Canvas.DOWN);
        assertEquals(0, menu.getTopIndex());
        assertEquals(0, menu.getSelectedIndex());
        // up from the top wraps to the last item
        Play.press(Canvas.LEFT);
        assertEquals(3, menu.getTopIndex());
        assertEquals(7, menu.getSelectedIndex());
        // UP moves the cursor row without scrolling, since row 6 is still on the page.
        Play.press(Canvas.UP);
        assertEquals(6, menu.getSelectedIndex());
    }

    public static void shortLists() throws Exception {
        equip();
        // weapons: the empty slot and two pieces, on a page of four
        page(2);
        Menu menu = Menu.instance;
        // Three entries leave the page short, so the page size follows the entries and the cursor
        // wraps at index 2.
        assertEquals(3, menu.getPageSize());
        Play.press(Canvas.UP);
        assertEquals(0, menu.getTopIndex());
        assertEquals(2, menu.getSelectedIndex());
        Play.press(Canvas.DOWN);
        assertEquals(0, menu.getSelectedIndex());
        // left and right do nothing on a list page
        Play.press(Canvas.RIGHT);
        assertEquals(0, menu.getSelectedIndex());
        // equipping puts the piece worn first, whichever it is
        Play.press(Canvas.DOWN);
        Play.press(Canvas.FIRE);
        String worn = menu.getItem(0).getName();
        assertEquals(1, menu.getSelectedIndex());
        Play.press(Canvas.FIRE);
        assertEquals(2, menu.getItemCount());
        assertTrue(!worn.equals(menu.getItem(0).getName()));
        assertTrue(worn.equals(menu.getItem(1).getName()));
        assertNull(Menu.instance.getItem(2));
    }

    // the pixels of a row of the list
    private static int row(int index) {
        int[] screen = Play.screen();
        int sum = 0;
        for (int i = (70 + 24 * index) * 240 + 40; i < (90 + 24 * index) * 240 + 200; i++) {
            sum = sum * 31 + screen[i];
        }
        return sum;
    }

    public static void scroll() throws Exception {
        equip();
        // the shop's equipment: a short name, then a long one; only the long one under the cursor moves
        page(10);
        // 0 or 1 is the row whose name is shorter than four characters. The cursor is moved onto
        // it first, so the first check has the short name under the cursor.
        int shortName = Menu.instance.getItem(0).getName().length() < 4 ? 0 : 1;
        for (int i = 0; i < shortName; i++) {
            Play.press(Canvas.DOWN);
        }
        assertEquals(row(shortName), row(shortName));
        // One DOWN reaches the long name either way: from row 0 to row 1, or from row 1 wrapping
        // to row 0 on a two-row page.
        Play.press(Canvas.DOWN);
        int longName = 1 - shortName;
        int still = row(longName);
        // Two paints in a row, with no tick between them, must differ for the long name.
        assertTrue("the long name must scroll (without a CJK font it fits its row)", row(longName) != still);
        assertEquals(row(shortName), row(shortName));
    }
}
