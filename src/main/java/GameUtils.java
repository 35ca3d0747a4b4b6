/*
 * Fixed-point trigonometry on 256-step angles, length-prefixed array serialisation, random rolls
 * and rectangle tests. A quarter-wave sine table scaled by 1024 is filled at class load. sin folds
 * any angle onto that table for projectX and projectY, and angleOf binary-searches the same table
 * to invert them. Arrays are written as a short count followed by their elements.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Stateless helpers: serialisation, chance, angles in 256ths of a turn (0 right, 64 down, 128 left,
 * 192 up) and rectangles given as {left, top, right, bottom}.
 */
public final class GameUtils {
    private static final Random random = new Random();
    // sin of 0..64 (a quarter turn) times 1024
    private static final short[] sines = new short[65];

    static {
        for (int i = 0; i <= 64; i++) {
            sines[i] = (short) (Math.sin(Math.PI * i / 128) * 1024 + 0.5);
        }
    }

    public static void writeShorts(short[] values, DataOutputStream out) throws IOException {
        // The count is a signed short, so arrays must stay within 32767 elements for readShorts to
        // rebuild them.
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    public static short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static void writeInts(int[] values, DataOutputStream out) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /** Reads width bytes at pos as a big-endian, sign-extended number. */
    public static int readInt(byte[] bytes, int pos, int width) {
        // The first byte stays signed and its sign spreads through the shifts, while later bytes
        // are masked: {0xFF, 0x10} at width 2 gives -256 | 0x10 = -240.
        int value = bytes[pos];
        for (int i = 1; i < width; i++) {
            value = (value << 8) | (bytes[pos + i] & 0xff);
        }
        return value;
    }

    public static int random(int n) {
        // Random.nextInt throws for a bound of zero or less, so such an n yields 0 instead.
        return n <= 0 ? 0 : random.nextInt(n);
    }

    public static boolean rollChance(int percent) {
        return rollChance(percent, 100);
    }

    public static boolean rollChance(int n, int outOf) {
        // True in n of outOf outcomes; with outOf 0 or less, random returns 0, so any positive n
        // succeeds.
        return random(outOf) < n;
    }

    private static int sin(int angle) {
        angle &= 0xff;
        if (angle <= 64) {
            return sines[angle];
        }
        if (angle <= 128) {
            // Angles 65..128 mirror across the quarter turn: angle 96 reads sines[32].
            return sines[128 - angle];
        }
        // The lower half of the turn is the upper half negated: sin(192) = -sin(64) = -1024.
        return -sin(angle - 128);
    }

    public static int projectX(int length, int angle) {
        // Cosine is taken as sine a quarter turn ahead; integer division truncates toward zero, so
        // projectX(100, 128) = -100.
        return length * sin(angle + 64) / 1024;
    }

    public static int projectY(int length, int angle) {
        return length * sin(angle) / 1024;
    }

    /** The angle of (dx, dy), y growing downwards, in 256ths of a turn. */
    public static int angleOf(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int low = 0;
        int high = 64;
        while (low < high) {
            int mid = (low + high) >> 1;
            // Finds the smallest first-quadrant angle whose tangent reaches ay / ax,
            // cross-multiplied to avoid division: (10, 10) stops at 32, dy 0 gives 0, and dx 0
            // gives 64.
            if (ay * sines[64 - mid] > ax * sines[mid]) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        // Mirrors the result into the right quadrant: (-10, -10) goes 32, then 96, then 160.
        if (dx < 0) {
            low = 128 - low;
        }
        if (dy < 0) {
            low = 256 - low;
        }
        return low & 0xff;
    }

    public static int distance(int dx, int dy) {
        // The int sum of squares limits the range, and the root truncates: (3, 4) gives 5 and (1,
        // 1) gives 1.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    public static boolean inRect(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    public static boolean containsPoint(int x, int y, short[] rect) {
        return inRect(x, y, rect[0], rect[1], rect[2], rect[3]);
    }

    public static void offsetRect(short[] rect, int x, int y) {
        rect[0] += x;
        rect[1] += y;
        rect[2] += x;
        rect[3] += y;
    }

    public static boolean rectsOverlap(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** True when the two points lie within one screen of each other. */
    public static boolean inRange(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) < 240 && Math.abs(y1 - y2) < 320;
    }

    /** True when (tx, ty) lies within radius of (x, y) and within arc / 2 of angle (256 is all round). */
    public static boolean inArc(int angle, int x, int y, int arc, int radius, int tx, int ty) {
        if (distance(tx - x, ty - y) > radius) {
            return false;
        }
        // Folds the gap into 0..128 whichever way round it lies: angle 250 and a target at 10 give
        // (10 - 250) & 0xff = 16.
        int diff = (angleOf(tx - x, ty - y) - angle) & 0xff;
        if (diff > 128) {
            diff = 256 - diff;
        }
        return arc >= 256 || diff <= arc / 2;
    }
}
