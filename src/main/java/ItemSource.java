/** A shop's stock: pairs of (kind, id), kind 0 items and 1 equipment. */
public final class ItemSource {
    private static ItemSource current = new ItemSource(new short[0]);
    final short[] stock;

    ItemSource(short[] stock) {
        this.stock = stock;
    }

    /** The current stage's shop stock. */
    public static ItemSource current() {
        return current;
    }

    static void setCurrent(ItemSource source) {
        current = source;
    }
}
