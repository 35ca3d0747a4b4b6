/**
 * The keys held now, or pressed since the last game tick: 1 up, 2 down, 4 left, 8 right, 0x4000
 * fire, and the two soft keys. GameState's keyPressed and keyReleased feed it.
 */
public final class Input {
    public static final int SOFT_LEFT = 0x10000;
    public static final int SOFT_RIGHT = 0x20000;
    private static int held;
    private static int latched;

    public static boolean isPressed(int mask) {
        return ((held | latched) & mask) != 0;
    }

    static void press(int bits) {
        held |= bits;
        latched |= bits;
    }

    static void release(int bits) {
        held &= ~bits;
    }

    /** Forgets the presses of the tick that ended; keys still held stay pressed. */
    static void endTick() {
        latched = 0;
    }
}
