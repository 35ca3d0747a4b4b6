/*
 * Provides one shared list menu over the player's items, special items or skills, chosen by
 * menuType. setType saves the old scroll position, switches the type and calls refreshItems to
 * rebuild the list. navigate and navigateVertical move a window start (topIndex) and a cursor
 * inside that window (selectedIndex); pageSizes gives the window size per type. Accessors read
 * entry topIndex + selectedIndex. Entries can be null padding or, for type 7, String skill
 * indexes, so currentRaw and getRaw suit types whose entries are not Items.
 */
import java.util.Enumeration;

public final class Menu
{
	public static Menu instance = new Menu();
    private int topIndex;//当前面板最顶端或最左端项索引 [设计前提：背包内item数量不少于每列item数量]
    private int selectedIndex;//当前面板选中项索引
    private int menuType;
    private ObjectList items;

    /**
     * Visible entries per menu type, indexed by menuType from 0 to 12.
     */
    private static final byte[] pageSizes = {4, 4, 4, 4, 4, 8, 8, 3, 3, 3, 3, 3, 4};
    /**
     * Top and selected index stored per menu type by setType, narrowed to bytes.
     */
    private static byte[][] savedPositions = new byte[13][2];
    
    private Menu()
    {
    	items=new ObjectList(this);
    }

	/**
	 * Input 1 moves back and input 2 moves forward, both wrapping. With 10 items and a page of 4,
	 * moving back from (0,0) gives top 6 and selected 3, the last item. Moving forward from there
	 * gives 6 < 6, which is false, so the position wraps to (0,0). Returns true if either index
	 * changed.
	 */
	public final boolean navigateVertical() {
		final int topIndex = this.topIndex;
        final int selectedIndex = this.selectedIndex;
        if (Input.isPressed(1)) {
            if (this.selectedIndex > 0) {
                this.selectedIndex--;
            } else if (this.topIndex > 0) {
                this.topIndex--;
            } else {
                this.topIndex = Math.max(this.items.size() - pageSizes[this.menuType], 0);
                // With fewer items than a page, top stays 0 and the cursor lands on the last item;
                // for example, 2 items give selected 1.
                this.selectedIndex = this.items.size() - this.topIndex - 1;
            }
        } else if (Input.isPressed(2)) {
            // The window scrolls only when the cursor is on its last visible row or on the last
            // item.
            if (this.selectedIndex >= pageSizes[this.menuType] - 1 || this.selectedIndex >= this.items.size() - 1) {
                if (this.topIndex < this.items.size() - pageSizes[this.menuType]) {
                    this.topIndex++;
                } else {
                    this.topIndex = (this.selectedIndex = 0);
                }
            } else {
                this.selectedIndex++;
            }
        }
        return topIndex != this.topIndex || selectedIndex != this.selectedIndex;
    }
    
	/**
	 * 背包面板的键盘操作
	 */
    public final boolean navigate() {
    	final int topIndex = this.topIndex;
        final int selectedIndex = this.selectedIndex;
        if (Input.isPressed(1)) {
            if (this.selectedIndex > 0) {
                this.selectedIndex--;
            } else if (this.topIndex > 0) {
                this.topIndex--;
            } else {
                this.topIndex = Math.max(this.items.size() - pageSizes[this.menuType], 0);
                this.selectedIndex = this.items.size() - this.topIndex - 1;
            }
        } else if (Input.isPressed(2)) {
            if (this.selectedIndex >= pageSizes[this.menuType] - 1 || this.selectedIndex >= this.items.size() - 1) {
                if (this.topIndex < this.items.size() - pageSizes[this.menuType]) {
                    this.topIndex++;
                } else {
                    this.topIndex = (this.selectedIndex = 0);
                }
            } else {
                this.selectedIndex++;
            }
        }
        // Inputs 4 and 8 repeat the back and forward moves. They are checked separately from 1 and
        // 2, so a frame where one of each pair registers moves twice.
        if (Input.isPressed(4)) {
            if (this.selectedIndex > 0) {
                this.selectedIndex--;
            } else if (this.topIndex > 0) {
                this.topIndex--;
            } else {
                this.topIndex = Math.max(this.items.size() - pageSizes[this.menuType], 0);
                this.selectedIndex = this.items.size() - this.topIndex - 1;
            }
        } else if (Input.isPressed(8)) {
            if (this.selectedIndex >= pageSizes[this.menuType] - 1 || this.selectedIndex >= this.items.size() - 1) {
                if (this.topIndex < this.items.size() - pageSizes[this.menuType]) {
                    this.topIndex++;
                } else {
                    this.topIndex = (this.selectedIndex = 0);
                }
            } else {
                this.selectedIndex++;
            }
        }
        return topIndex != this.topIndex || selectedIndex != this.selectedIndex;
    }

    public final void refreshItems() {
        this.items.clear();
        final Player2 player = GameState.player;
        switch (this.menuType) {
            // Type 0 shows four inventory entries, looked up by the decimal strings of player
            // stats 25, 26, 29 and 30.
            case 0:
                this.items.add((Item) player.inventory.get(new StringBuffer().append(player.stats[25]).append("").toString()));
                this.items.add((Item) player.inventory.get(new StringBuffer().append(player.stats[26]).append("").toString()));
                this.items.add((Item) player.inventory.get(new StringBuffer().append(player.stats[29]).append("").toString()));
                this.items.add((Item) player.inventory.get(new StringBuffer().append(player.stats[30]).append("").toString()));
                break;
            case 9:
            case 10:
                Item[] array = null;
                // Types 9 and 10 list Item.select for the current source, with selector 1 for type
                // 10 and 0 for type 9.
                array = Item.select(ItemSource.current(), (byte) (this.menuType == 10 ? 1 : 0));
                for (int i = 0; i < array.length; ++i) {
                    this.items.add(array[i]);
                }
                break;
            case 8:
                Item item = null;
                final Enumeration<?> keys = player.specialItems.keys();
                while (keys.hasMoreElements()) {
                    item = (Item) player.specialItems.get(keys.nextElement());
                    // Type 8 keeps only special items of type 4, then pads with nulls up to
                    // pageSizes[8], which is 3.
                    if (item.getType() == 4) {
                        this.items.add(item);
                    }
                }
                // 不足一页时用空项补齐
                final int padding = pageSizes[8] - this.items.size();
                if (padding > 0) {
                    for (int j = padding; j > 0; --j) {
                        this.items.add(null);
                    }
                    break;
                }
                break;
            case 5:
                Item item2 = null;
                final Enumeration<?> keys2 = player.specialItems.keys();
                while (keys2.hasMoreElements()) {
                    item2 = (Item) player.specialItems.get(keys2.nextElement());
                    this.items.add(item2);
                }
                break;
            case 6:
                Item item3 = null;
                final Enumeration<?> keys3 = player.inventory.keys();
                while (keys3.hasMoreElements()) {
                    item3 = (Item) player.inventory.get(keys3.nextElement());
                    this.items.add(item3);
                }
                break;
            case 7:
                // Type 7 stores skill slot indexes as Strings for slots not set to -1, not Item
                // objects.
                for (int i = 0; i < GameState.skills.length; ++i) {
                    if (GameState.skills[i] != -1) {
                        this.items.add(String.valueOf(i));
                    }
                }
                break;
            case 3:
                // 首位留给已装备的物品
                this.items.add(null);
                Item item4 = null;
                final Enumeration<?> keys4 = player.inventory.keys();
                while (keys4.hasMoreElements()) {
                    item4 = (Item) player.inventory.get(keys4.nextElement());
                    if (item4.getType() != 2) {
                        continue;
                    }
                    if (player.isEquipped(item4)) {
                        // The equipped item replaces the placeholder in slot 0; if more than one
                        // is equipped, the last one enumerated wins. The slot stays null if
                        // nothing is equipped. Types 1 to 4 filter inventory item types 3, 0, 2
                        // and 4 in the same way.
                        this.items.setFirst(item4, 0);
                    } else {
                        this.items.add(item4);
                    }
                }
                break;
            case 2:
                this.items.add(null);
                Item item5 = null;
                final Enumeration<?> keys5 = player.inventory.keys();
                while (keys5.hasMoreElements()) {
                    item5 = (Item) player.inventory.get(keys5.nextElement());
                    if (item5.getType() != 0) {
                        continue;
                    }
                    if (player.isEquipped(item5)) {
                        this.items.setFirst(item5, 0);
                    } else {
                        this.items.add(item5);
                    }
                }
                break;
            case 1:
                this.items.add(null);
                Item item6 = null;
                final Enumeration<?> keys6 = player.inventory.keys();
                while (keys6.hasMoreElements()) {
                    item6 = (Item) player.inventory.get(keys6.nextElement());
                    if (item6.getType() != 3) {
                        continue;
                    }
                    if (player.isEquipped(item6)) {
                        this.items.setFirst(item6, 0);
                    } else {
                        this.items.add(item6);
                    }
                }
                break;
            case 4:
                this.items.add(null);
                Item item7 = null;
                final Enumeration<?> keys7 = player.inventory.keys();
                while (keys7.hasMoreElements()) {
                    item7 = (Item) player.inventory.get(keys7.nextElement());
                    if (item7.getType() != 4) {
                        continue;
                    }
                    if (player.isEquipped(item7)) {
                        this.items.setFirst(item7, 0);
                    } else {
                        this.items.add(item7);
                    }
                }
                break;
            default:
                break;
        }
        // Pulls the cursor back onto the last entry when the list has shrunk under it. For
        // example, top 6 and selected 3 with 8 items and a page of 4 become top 4 and selected 3.
        // An empty list gives top 0 and selected -1.
        if (this.topIndex + this.selectedIndex >= this.items.size() - 1) {
            this.topIndex = Math.max(this.items.size() - pageSizes[this.menuType], 0);
            this.selectedIndex = this.items.size() - this.topIndex - 1;
        }
    }

    public final void setType(final int menuType, final boolean b) {
        // The outgoing type's position is saved before the switch; the new type always starts at
        // (0,0).
        Menu.savedPositions[this.menuType][0] = (byte) this.topIndex;
        Menu.savedPositions[this.menuType][1] = (byte) this.selectedIndex;
        this.menuType = (byte) menuType;
        this.selectedIndex = 0;
        this.topIndex = 0;
        this.refreshItems();
    }

    public final Item currentItem() {
        if (this.items.size() > 0) {
            // Casts to Item, so type 7 lists, which hold Strings, need currentRaw instead.
            return (Item) this.items.get(this.topIndex + this.selectedIndex);
        }
        return null;
    }

    public final int getTopIndex() {
        return this.topIndex;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final Object currentRaw() {
        if (this.items.size() > 0) {
            return this.items.get(this.topIndex + this.selectedIndex);
        }
        return null;
    }

    public final Object getRaw(final int n) {
        if (n >= 0 && n < this.items.size()) {
            return this.items.get(n);
        }
        return null;
    }

    public final Item getItem(final int n) {
        if (n >= 0 && n < this.items.size()) {
            return (Item) this.items.get(n);
        }
        return null;
    }

    public final int getPageSize() {
        // Returns the smaller of the type's page size and the item count.
        return (pageSizes[this.menuType] > this.items.size()) ? this.items.size() : pageSizes[this.menuType];
    }
}
