import java.io.DataInputStream;
import java.io.IOException;

/**
 * The stage's tile map. Layer 0 holds the collision value of each tile (0 free, 32 a wall one may
 * slide along, bit 0x40 an opening, anything else solid); layer 1 holds the slot of the actor
 * standing on the tile, -1 for none.
 */
public final class Collision {
    private static int tileWidth = 16;
    private static int tileHeight = 16;
    private static int columns;
    private static int rows;
    private static byte[][] layers = new byte[2][0];

    /** Reads tile width, tile height, columns and rows (shorts), then layer 0, a byte per tile. */
    static void load(DataInputStream in) throws IOException {
        tileWidth = in.readShort();
        tileHeight = in.readShort();
        columns = in.readShort();
        rows = in.readShort();
        layers = new byte[2][columns * rows];
        in.readFully(layers[0]);
        for (int i = 0; i < layers[1].length; i++) {
            layers[1][i] = -1;
        }
    }

    public static int tileWidth() {
        return tileWidth;
    }

    public static int tileHeight() {
        return tileHeight;
    }

    public static int getMapWidth() {
        return columns * tileWidth;
    }

    public static int getMapHeight() {
        return rows * tileHeight;
    }

    /** Layer 0 at a pixel; 0 outside the map. */
    public static int getCollision(int x, int y) {
        return getLayerCell(0, x, y);
    }

    /** The cell of a layer at a pixel; outside the map layer 0 reads 0 and layer 1 reads -1. */
    public static int getLayerCell(int layer, int x, int y) {
        if (x < 0 || y < 0 || x >= getMapWidth() || y >= getMapHeight()) {
            return layer == 0 ? 0 : -1;
        }
        return layers[layer][y / tileHeight * columns + x / tileWidth];
    }

    public static void setLayerCell(int layer, int x, int y, int value) {
        if (x >= 0 && y >= 0 && x < getMapWidth() && y < getMapHeight()) {
            layers[layer][y / tileHeight * columns + x / tileWidth] = (byte) value;
        }
    }
}
