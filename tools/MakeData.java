import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources under src/main/resources/bin: flyer.bin, the sample stage
 * stage2.bin, the sprite sheets and the placeholder art (flat boxes of one colour), in the
 * formats their readers describe (FlyerDataLoader, GameState.loadStage, SpriteSheet). Run from
 * the project's root: java tools/MakeData.java
 */
public class MakeData {
    static final File OUT = new File("src/main/resources/bin");

    public static void main(String[] args) throws IOException {
        new File(OUT, "gplus").mkdirs();
        flyer();
        sprites();
        art();
        stage();
    }

    // ------------------------------------------------------------------ helpers

    static void write(String name, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(bytes);
        }
    }

    static void png(String name, int width, int height, int... colours) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, colours[x * colours.length / width]);
            }
        }
        ImageIO.write(image, "png", new File(OUT, name));
    }

    static void shorts(DataOutputStream out, int... values) throws IOException {
        out.writeShort(values.length);
        for (int v : values) {
            out.writeShort(v);
        }
    }

    static void bytes(DataOutputStream out, byte[] values) throws IOException {
        out.writeShort(values.length);
        out.write(values);
    }

    // ------------------------------------------------------------------ flyer.bin

    static void flyer() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0); // triples
        out.writeShort(0); // angle records
        out.writeShort(0); // records of five
        // step offsets: per step, the offset in pixels from the tile the walker stands on
        int[][] offsets = {
            {0, 0, 0, -48, 48, 0},
            {0, 0, -64, 0, 0, 32},
        };
        out.writeShort(offsets.length);
        for (int[] row : offsets) {
            out.writeShort(row.length / 2);
            for (int v : row) {
                out.writeByte(v);
            }
        }
        // paths: segments of (step offsets row, repeats, action)
        int[][][] paths = {
            {{0, 1, 3}},
            {{1, 1, 3}, {0, 1, 3}},
        };
        out.writeShort(paths.length);
        for (int[][] path : paths) {
            out.writeShort(path.length);
            for (int[] segment : path) {
                out.writeShort(segment[0]);
                out.writeShort(segment[1]);
                out.writeShort(segment[2]);
            }
        }
        write("flyer.bin", bytes.toByteArray());
    }

    // ------------------------------------------------------------------ sprites

    /** A frame: duration, flags, knockback, param, move, body box, attack box. */
    static int[] frame(int duration, int flags, int knockback, int move, int[] body, int[] attack) {
        return new int[]{duration, flags, knockback, 0, move, body[0], body[1], body[2], body[3], attack[0], attack[1], attack[2], attack[3]};
    }

    static final int[] NONE = {0, 0, 0, 0};

    static int[][] still(int duration, int[] body, int count) {
        int[][] frames = new int[count][];
        for (int i = 0; i < count; i++) {
            frames[i] = frame(duration, 0, 0, 0, body, NONE);
        }
        return frames;
    }

    /** An attack: a wind-up, the hit frame (attack box, flag 1, knockback, move) and a recovery. */
    static int[][] attack(int[] body, int[] box, int knockback, int move) {
        return new int[][]{frame(2, 0, 0, 0, body, NONE), frame(2, 1, knockback, move, body, box), frame(3, 0, 0, 0, body, NONE)};
    }

    /** The three directions of an attack box given facing left: left/right, up, down. */
    static int[][][] attacks(int[] body, int reach, int knockback, int move) {
        return new int[][][]{
            attack(body, new int[]{-reach, -20, -4, 0}, knockback, move),
            attack(body, new int[]{-10, -20 - reach, 10, -16}, knockback, move),
            attack(body, new int[]{-10, -4, 10, reach}, knockback, move)};
    }

    static void sheet(int id, int directions, int colour, int width, int height, List<int[][]> actions) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(directions);
        out.writeShort(actions.size());
        for (int[][] frames : actions) {
            out.writeShort(frames.length);
            for (int[] f : frames) {
                out.writeShort(f[0]);
                out.writeShort(f[1]);
                out.writeShort(f[2]);
                out.writeShort(f[3]);
                out.writeShort(f[4]);
                // the region of the image, and its offset from the feet: centred, standing on them
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(width);
                out.writeShort(height);
                out.writeShort(-width / 2);
                out.writeShort(-height);
                for (int i = 5; i < 13; i++) {
                    out.writeShort(f[i]);
                }
            }
        }
        write("sprite" + id + ".bin", bytes.toByteArray());
        png("sprite" + id + ".png", width, height, colour);
    }

    static void add(List<int[][]> actions, int[][]... list) {
        for (int[][] frames : list) {
            actions.add(frames);
        }
    }

    static void sprites() throws IOException {
        // 0: icons
        List<int[][]> icons = new ArrayList<>();
        add(icons, still(4, NONE, 1));
        sheet(0, 1, 0xffffff, 12, 12, icons);
        // 1: speech bubbles: 1 and 3 open (two and one line), 2 and 4 stay
        bubbleSheet();
        // 2: effects and the status icons (3, 4, 5)
        List<int[][]> effects = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            add(effects, still(3, NONE, 2));
        }
        sheet(2, 1, 0x80ff80, 8, 8, effects);
        // 3: projectiles, two sets of nine: eight flying directions, then the burst
        List<int[][]> shots = new ArrayList<>();
        for (int set = 0; set < 2; set++) {
            for (int i = 0; i < 8; i++) {
                add(shots, new int[][]{frame(2, 1, 0, 0, NONE, new int[]{-3, -3, 3, 3})});
            }
            add(shots, still(2, NONE, 3));
        }
        sheet(3, 1, 0xff8020, 6, 6, shots);
        // 4: the hero: idle, walk, attack, hurt, dying; each left/right, up, down
        int[] hero = {-7, -22, 7, 0};
        List<int[][]> player = new ArrayList<>();
        add(player, still(4, hero, 2), still(4, hero, 2), still(4, hero, 2));
        add(player, still(2, hero, 4), still(2, hero, 4), still(2, hero, 4));
        add(player, attacks(hero, 26, 1, 2));
        add(player, still(3, hero, 2), still(3, hero, 2), still(3, hero, 2));
        add(player, still(4, hero, 3), still(4, hero, 3), still(4, hero, 3));
        for (int[][] frames : player.subList(9, 12)) {
            for (int[] f : frames) {
                f[4] = 3; // hurt frames push back
            }
        }
        sheet(4, 4, 0x3060e0, 16, 24, player);
        // 5: monsters: idle, walk, melee, lunge or shot, block, hurt (two rows), dying
        int[] beast = {-8, -18, 8, 0};
        List<int[][]> monster = new ArrayList<>();
        add(monster, still(4, beast, 2), still(4, beast, 2), still(4, beast, 2));
        add(monster, still(2, beast, 4), still(2, beast, 4), still(2, beast, 4));
        add(monster, attacks(beast, 22, 0, 0));
        add(monster, attacks(beast, 14, 0, 6));
        add(monster, still(3, beast, 2), still(3, beast, 2), still(3, beast, 2));
        for (int row = 0; row < 2; row++) {
            for (int i = 0; i < 3; i++) {
                int[][] frames = still(2, beast, 3);
                for (int[] f : frames) {
                    f[4] = 3 + 2 * row;
                }
                monster.add(frames);
            }
        }
        add(monster, still(4, beast, 3), still(4, beast, 3), still(4, beast, 3));
        sheet(5, 4, 0xc03030, 18, 20, monster);
        // 6: soldiers: idle per level, walk, attack per level (a shot near the end), hurt, dying
        int[] man = {-7, -24, 7, 0};
        List<int[][]> soldier = new ArrayList<>();
        add(soldier, still(4, man, 2), still(4, man, 2), still(4, man, 2));
        add(soldier, still(2, man, 4), still(2, man, 4));
        for (int i = 0; i < 3; i++) {
            soldier.add(new int[][]{frame(3, 0, 0, 0, man, NONE), frame(3, 0, 0, 0, man, NONE), frame(2, 1, 0, 0, man, new int[]{-12, -16, -10, -14}), frame(2, 0, 0, 0, man, NONE)});
        }
        add(soldier, still(3, man, 2), still(3, man, 2), still(3, man, 2), still(4, man, 3));
        sheet(6, 4, 0x802020, 16, 26, soldier);
        // 7: townsfolk, idle left/right, up, down
        int[] folk = {-8, -22, 8, 0};
        List<int[][]> npc = new ArrayList<>();
        add(npc, still(6, folk, 2), still(6, folk, 2), still(6, folk, 2));
        sheet(7, 4, 0xe0c040, 16, 24, npc);
    }

    /** The bubble sheet's regions differ per action, so it is written by hand: a box above the speaker. */
    static void bubbleSheet() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeShort(5);
        int[][] boxes = {{8, 8}, {122, 52}, {122, 52}, {122, 29}, {122, 29}};
        int[] opening = {0, 3, 1, 3, 1};
        for (int a = 0; a < 5; a++) {
            int count = Math.max(opening[a], 1);
            out.writeShort(count);
            for (int f = 0; f < count; f++) {
                int w = boxes[a][0] * (f + 1) / count;
                int h = boxes[a][1] * (f + 1) / count;
                int[] values = {opening[a] == 3 ? 1 : 100, 0, 0, 0, 0, 0, 0, w, h, -w / 2, -28 - h, 0, 0, 0, 0, 0, 0, 0, 0};
                for (int v : values) {
                    out.writeShort(v);
                }
            }
        }
        write("sprite1.bin", bytes.toByteArray());
        png("sprite1.png", 122, 52, 0xfff4d8);
    }

    // ------------------------------------------------------------------ art

    static void art() throws IOException {
        png("gplus/star.png", 20, 10, 0xffd020, 0x505050);
        png("gplus/gameLogo.png", 160, 60, 0x8040a0);
        png("gplus/soundAsk.png", 240, 33, 0x202020);
        png("gplus/bg.png", 240, 320, 0x101830);
        png("gplus/moreGame.png", 200, 120, 0x206040);
        png("gplus/logo51.png", 40, 40, 0x60a0e0);
        png("gplus/logo52.png", 40, 40, 0x4080c0);
        for (int i = 0; i < 6; i++) {
            png("gplus/logo" + i + ".png", 40, 40, 0x3050a0 + i * 0x101008);
        }
        // a silent sound for the logo
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int samples = 800;
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            out.writeByte(128);
        }
        write("gplus/sound1.wav", bytes.toByteArray());
        // digit fonts: glyphs 0-9 and '-' side by side
        int[] fontColours = {0xffffff, 0xffe040, 0xff4040, 0x40ff40};
        int[] fontHeights = {11, 15, 25, 11};
        for (int i = 0; i < 4; i++) {
            png("font" + i + ".png", 11 * fontHeights[i] * 3 / 4, fontHeights[i], fontColours[i]);
        }
    }

    // ------------------------------------------------------------------ stage

    static final int COLS = 30;
    static final int ROWS = 40;

    static void stage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // map: border of solid rock (1), two walls one slides along (32) with gaps in them
        out.writeShort(16);
        out.writeShort(16);
        out.writeShort(COLS);
        out.writeShort(ROWS);
        byte[] map = new byte[COLS * ROWS];
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                if (r == 0 || c == 0 || r == ROWS - 1 || c == COLS - 1) {
                    map[r * COLS + c] = 1;
                } else if (r == 30 && (c < 14 || c > 15) || r == 15 && (c < 6 || c > 7)) {
                    map[r * COLS + c] = 32;
                } else if (r == 34 && c >= 4 && c <= 6) {
                    map[r * COLS + c] = 1; // a rock
                }
            }
        }
        out.write(map);
        // types: class id, type flags, sprite sheet, name text
        int[][] types = {
            {0, 32, 4, 0},  // 0 the hero
            {1, 2, 5, 6},   // 1 monster
            {2, 2, 6, 7},   // 2 soldier
            {3, 0, -1, 0},  // 3 zone
            {4, 0, -1, 0},  // 4 camera zone
            {5, 64, 7, 1},  // 5 townsfolk
            {6, 0, -1, 0},  // 6 speech bubbles
            {31, 0, -1, 0}, // 7 drops
        };
        out.writeShort(types.length);
        for (int[] t : types) {
            out.writeByte(t[0]);
            out.writeByte(t[1]);
            out.writeShort(t[2]);
            out.writeShort(t[3]);
        }
        // script sets: (rule, script) pairs
        out.writeShort(2);
        // set 0, the elder's box script: talk (rule kind 1) = two lines, then flag 1 is set
        out.writeShort(1);
        bytes(out, new byte[]{1});
        bytes(out, script(line(0, 3, 2), line(0, 3, 3), event(1, 1, 1)));
        // set 1, the bubbles over the girl when the hero comes near (rule kind 0)
        out.writeShort(1);
        bytes(out, new byte[]{0});
        bytes(out, script(line(0, 4, 4), pause(1600), pause(400), line(1, 4, 5), pause(1200), pause(400), event(2, 0, 1)));
        // texts, with their signs (position, kind, argument)
        Object[][] texts = {
            {"\u4e3b\u89d2"},
            {"\u6751\u957f"},
            {"\u5e74\u8f7b\u4eba\uff0c\u5c71\u4e0a\u6700\u8fd1\u4e0d\u592a\u5e73\u3002&\u5c0f\u5fc3\u90a3\u4e9b\u602a\u7269\uff01"},
            {"\u8fc7\u4e86\u5317\u8fb9\u7684\u5c71\u53e3\uff0c\u5c31\u662f\u519b\u8425\u4e86\u3002"},
            {"\u4f60\u4e5f\u662f\u6765\u627e\u5de8\u9f99\u7684\u5417\uff1f\u542c\u8bf4\u5b83\u5c31\u4f4f\u5728\u8ff7\u96fe\u68ee\u6797\u7684\u6df1\u5904\uff0c\u4ece\u6765\u6ca1\u6709\u4eba\u6d3b\u7740\u56de\u6765\u3002",
                new int[]{4, 2, 1, 6, 3, 0, 7, 0, 0}},
            {"\u795d\u4f60\u597d\u8fd0\uff01"},
            {"\u5c71\u8d3c"},
            {"\u58eb\u5175"},
            {"\u65cb\u98ce\u65a9"},
        };
        out.writeShort(texts.length);
        for (Object[] t : texts) {
            out.writeUTF((String) t[0]);
            shorts(out, t.length > 1 ? (int[]) t[1] : new int[0]);
        }
        // items (kind 0) then equipment (kind 1): type, name, properties
        Object[][][] items = {
            {{0, "\u91d1\u521b\u836f", new int[]{30}}, {4, "\u4fe1\u7269", new int[0]}},
            {{0, "\u94c1\u5251", new int[]{5, 0}}, {3, "\u5e03\u7532", new int[]{0, 3}}, {2, "\u65cb\u98ce\u65a9\u79d8\u7c4d", new int[]{0, 0}},
                {4, "\u7389\u4f69", new int[]{1, 1}}, {0, "\u957f\u5251\uff08\u4ee5\u7cbe\u94a2\u5343\u9524\u767e\u70bc\u953b\u9020\u7684\u53cc\u624b\u957f\u5251\uff09", new int[]{8, 0}}},
        };
        for (Object[][] kind : items) {
            out.writeShort(kind.length);
            for (Object[] item : kind) {
                out.writeByte((Integer) item[0]);
                out.writeUTF((String) item[1]);
                shorts(out, (int[]) item[2]);
            }
        }
        // skills: name text, power, range, level
        out.writeShort(1);
        shorts(out, 8, 20, 40, 1);
        // the shop's stock: (kind, id)
        shorts(out, 0, 0, 1, 0, 1, 4);
        // the opening path: the elder walks up to the hero, then faces him
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(3);
        bytes(out, path(new int[][]{{0, 2, 328, 600, 0}, {4, 2, 296, 568, 0}, {6, 2, 296, 568, 8}}));
        out.writeShort(0); // played on entry
        out.writeShort(8); // event flags
        // actors
        List<short[]> actors = new ArrayList<>();
        actors.add(player(240, 584));
        actors.add(idler(3, 5, 0, 328, 600, 0, 296 - 40, 568 - 40, 296 + 40, 568 + 16));
        actors.add(idler(4, 5, -1, 80, 520, 1, 0, 0, 0, 0));
        actors.add(bubbles(5, 1, 40, 480, 120, 560));
        // the battle zone in the middle: it locks when the hero walks in, until its walkers are dead
        actors.add(zone(6, 48, 320, 432, 464));
        actors.add(monster(7, 1, 6, 0, 168, 440, 2, 100, 0, 1, 15));
        actors.add(monster(8, 1, 6, 1, 328, 440, 1, 50, 2, -1, 10));
        // a camera zone over the middle that keeps the view on it from above and below
        actors.add(camera(9, 16, 256, 464, 480));
        // the north: a soldier that comes out when the zone is cleared (flag 0), a wanderer
        actors.add(soldier(10, 5, 0, 360, 200));
        actors.add(monster(11, 0, 0, -1, 120, 120, 2, 0, -1, -1, 0));
        out.writeShort(actors.size());
        for (short[] data : actors) {
            shorts(out, toInts(data));
        }
        write("stage2.bin", bytes.toByteArray());
    }

    static int[] toInts(short[] data) {
        int[] values = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            values[i] = data[i];
        }
        return values;
    }

    static byte[] script(byte[]... commands) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(commands.length);
        for (byte[] c : commands) {
            bytes.write(c, 0, c.length);
        }
        return bytes.toByteArray();
    }

    /** Opcode 10: box mode, speaker, two kept values, text (2 bytes). */
    static byte[] line(int mode, int speaker, int text) {
        return new byte[]{10, (byte) mode, (byte) speaker, 0, 0, (byte) (text >> 8), (byte) text};
    }

    /** Opcode 16: flag (2 bytes), operation (0 add, 1 set, 2 random), value (2 bytes). */
    static byte[] event(int flag, int operation, int value) {
        return new byte[]{16, (byte) (flag >> 8), (byte) flag, (byte) operation, (byte) (value >> 8), (byte) value};
    }

    /** Opcode 26: a pause in milliseconds (2 bytes). */
    static byte[] pause(int millis) {
        return new byte[]{26, (byte) (millis >> 8), (byte) millis};
    }

    /** Path steps of nine bytes: tick (2), action, unused, x (2), y (2), flags (1 face right, 8 end). */
    static byte[] path(int[][] steps) {
        byte[] bytes = new byte[steps.length * 9];
        for (int i = 0; i < steps.length; i++) {
            int[] s = steps[i];
            int o = i * 9;
            bytes[o] = (byte) (s[0] >> 8);
            bytes[o + 1] = (byte) s[0];
            bytes[o + 2] = (byte) s[1];
            bytes[o + 4] = (byte) (s[2] >> 8);
            bytes[o + 5] = (byte) s[2];
            bytes[o + 6] = (byte) (s[3] >> 8);
            bytes[o + 7] = (byte) s[3];
            bytes[o + 8] = (byte) s[4];
        }
        return bytes;
    }

    /** The common fields: type, slot, bits, state, move mode, script set, sheet, action, x, y, area, -, direction. */
    static short[] actor(int length, int type, int slot, int bits, int script, int sheet, int x, int y, int direction) {
        short[] data = new short[length];
        data[0] = (short) type;
        data[1] = (short) slot;
        data[2] = (short) bits;
        data[5] = (short) script;
        data[6] = (short) sheet;
        data[8] = (short) x;
        data[9] = (short) y;
        data[15] = (short) direction;
        return data;
    }

    static void area(short[] data, int left, int top, int right, int bottom) {
        data[10] = (short) left;
        data[11] = (short) top;
        data[12] = (short) right;
        data[13] = (short) bottom;
    }

    static short[] player(int x, int y) {
        short[] data = actor(22, 0, 0, 24, -1, 4, x, y, 2);
        data[16] = 120; // HP
        data[17] = 40;  // MP
        data[18] = 12;  // attack
        data[19] = 3;   // defence
        data[20] = 4;   // speed
        data[21] = 10;  // critical chance
        return data;
    }

    static short[] idler(int slot, int type, int script, int x, int y, int direction, int left, int top, int right, int bottom) {
        short[] data = actor(16, type, slot, 24, script, 7, x, y, direction);
        data[7] = (short) (direction < 2 ? 0 : direction - 1);
        area(data, left, top, right, bottom);
        return data;
    }

    static short[] bubbles(int slot, int script, int left, int top, int right, int bottom) {
        short[] data = actor(16, 6, slot, 0, script, -1, 0, 0, 0);
        area(data, left, top, right, bottom);
        return data;
    }

    static short[] zone(int slot, int left, int top, int right, int bottom) {
        short[] data = actor(27, 3, slot, 0, -1, -1, 0, 0, 0);
        area(data, left, top, right, bottom);
        data[16] = 2;  // mode: all its walkers dead
        data[17] = -1;
        data[18] = -1;
        data[20] = 0;  // flag set when it ends
        data[21] = 2;  // exit rule: its walkers stay inside too
        for (int i = 22; i <= 25; i++) {
            data[i] = 1; // locked on every side
        }
        data[26] = -1;
        return data;
    }

    static short[] camera(int slot, int left, int top, int right, int bottom) {
        short[] data = actor(23, 4, slot, 0, -1, -1, 0, 0, 0);
        area(data, left, top, right, bottom);
        data[15] = 1;  // keeps to the top
        data[16] = 1;  // and the bottom
        data[19] = 3;  // flag on entering
        data[20] = 4;  // flag on leaving
        return data;
    }

    /** Walker fields: trigger kind, its argument, trigger actor, zone, -, path. */
    static void walker(short[] data, int trigger, int argument, int triggerActor, int zone, int path) {
        data[16] = (short) trigger;
        data[17] = (short) argument;
        data[18] = (short) triggerActor;
        data[19] = (short) zone;
        data[21] = (short) path;
    }

    static short[] monster(int slot, int trigger, int zone, int path, int x, int y, int ranged, int dropChance, int equipment, int item, int gold) {
        short[] data = actor(52, 1, slot, trigger == 0 ? 24 : 0, -1, 5, x, y, 3);
        walker(data, trigger, 0, zone, zone, path);
        data[22] = 2;                       // speed
        data[23] = (short) (ranged == 1 ? 150 : 90); // sight radius
        data[24] = 160;                     // sight arc
        data[25] = 26;                      // melee radius
        data[26] = 96;                      // melee arc
        data[28] = 10;                      // attack
        data[29] = 2;                       // defence
        data[30] = 12;                      // pause after an attack
        data[31] = 6;                       // ticks between turns in a chase
        data[33] = 30;                      // chance to strike back after a block
        data[34] = 20;                      // chance to block
        data[35] = (short) dropChance;
        data[36] = (short) equipment;
        data[37] = (short) item;
        data[38] = (short) gold;
        data[39] = 40;                      // HP
        data[41] = (short) ranged;          // 1 shoots, 2 lunges
        data[42] = 0;                       // projectile set
        data[43] = -1;                      // no leader
        return data;
    }

    static short[] soldier(int slot, int trigger, int flag, int x, int y) {
        short[] data = actor(26, 2, slot, 0, -1, 6, x, y, 3);
        area(data, x - 110, y - 80, x + 110, y + 30);
        walker(data, trigger, flag, -1, -1, -1);
        data[22] = 60; // HP
        data[23] = 8;  // attack of its shots
        data[24] = 15; // pause after an attack
        data[25] = 1;  // projectile set
        return data;
    }
}
