import java.io.DataInputStream;
import java.io.IOException;

/**
 * An item (kind 0) or a piece of equipment (kind 1) of the item table. Equipment types 0, 2, 3
 * and 4 are worn; properties hold {attack, defence}, and for type 2 the skill it teaches first.
 */
public final class Item {
    private static byte[][] types = new byte[2][0];
    private static String[][] names = new String[2][0];
    private static short[][][] properties = new short[2][0][];
    final int kind;
    final int id;

    private Item(int kind, int id) {
        this.kind = kind;
        this.id = id;
    }

    /** Reads, for kind 0 then kind 1, a count and per entry its type (byte), name (UTF) and properties. */
    static void load(DataInputStream in) throws IOException {
        for (int kind = 0; kind < 2; kind++) {
            int count = in.readShort();
            types[kind] = new byte[count];
            names[kind] = new String[count];
            properties[kind] = new short[count][];
            for (int id = 0; id < count; id++) {
                types[kind][id] = in.readByte();
                names[kind][id] = in.readUTF();
                properties[kind][id] = GameUtils.readShorts(in);
            }
        }
    }

    public static Item create(int kind, int id) {
        return new Item(kind, id);
    }

    /** The goods of one kind in a shop's stock. */
    public static Item[] select(ItemSource source, byte kind) {
        int count = 0;
        for (int i = 0; i < source.stock.length; i += 2) {
            if (source.stock[i] == kind) {
                count++;
            }
        }
        Item[] goods = new Item[count];
        count = 0;
        for (int i = 0; i < source.stock.length; i += 2) {
            if (source.stock[i] == kind) {
                goods[count++] = create(kind, source.stock[i + 1]);
            }
        }
        return goods;
    }

    public final int getType() {
        return types[this.kind][this.id];
    }

    public final String getName() {
        return names[this.kind][this.id];
    }

    public final short[] getProperties() {
        return properties[this.kind][this.id];
    }
}
