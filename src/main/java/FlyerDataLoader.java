/*
 * Reads tables from the bundled /bin/flyer.bin resource, taking five sections in a fixed order
 * from one DataInputStream. Each section is a short group count, then for each group a short
 * record count followed by its records, so each reader must consume exactly its section for the
 * next one to start at the right offset. Only the fourth and fifth sections are kept, in
 * stepOffsets and walkPaths.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FlyerDataLoader {

    /**
     * Three-short records from the fifth section; null until load assigns it.
     */
    static short[][][] walkPaths;
    /**
     * Signed bytes from the fourth section, held as shorts, two per counted entry.
     */
    static short[][] stepOffsets;

    public static void load() {
        DataInputStream dis;
        try {
            // If the resource is absent the stream wraps null and the first read throws, which the
            // catch reports.
            InputStream is = "".getClass().getResourceAsStream("/bin/flyer.bin");
            dis = new DataInputStream(is);
            // The first three results are dropped, but these reads must stay, in this order, to
            // move the stream to the fourth section.
            readTriples(dis);
            readAngleRecords(dis);
            readQuintuples(dis);
            stepOffsets = readByteTable(dis);
            walkPaths = readTripleSets(dis);
            dis.close();
        } catch (Exception ex) {
            // A truncated file or a negative count is only printed; stepOffsets keeps its new
            // value if only the last section fails.
            ex.printStackTrace();
        }
    }

    private static short[][][] readTriples(DataInputStream dis) throws IOException {
        short[][][] entries = new short[dis.readShort()][][];
        for (int i = 0; i < entries.length; i++) {
            short[][] row = new short[dis.readShort()][];
            for (int j = 0; j < row.length; j++) {
                row[j] = new short[]{dis.readShort(), dis.readShort(), dis.readShort()};
            }
            entries[i] = row;
        }
        return entries;
    }

    private static short[][][] readAngleRecords(DataInputStream dis) throws IOException {
        short[][][] entries = new short[dis.readShort()][][];
        for (int i = 0; i < entries.length; i++) {
            short[][] row = new short[dis.readShort()][];
            for (int j = 0; j < row.length; j++) {
                short[] rec = new short[14];
                rec[0] = dis.readShort(); rec[1] = dis.readShort(); rec[2] = dis.readShort(); rec[3] = dis.readShort();
                rec[4] = dis.readShort();
                if (rec[4] < 0) rec[4] = (short)(rec[4] + 360);
                // Maps degrees onto a reversed 256-step circle: 90 gives 256 - 23040/360 = 192,
                // -90 becomes 270 and gives 64, and 0 gives 256.
                rec[4] = (short)(256 - (rec[4] << 8) / 360);
                rec[5] = dis.readShort(); rec[6] = dis.readShort(); rec[7] = dis.readShort(); rec[8] = dis.readShort();
                rec[9] = dis.readShort(); rec[10] = dis.readShort(); rec[11] = dis.readShort(); rec[12] = dis.readShort(); rec[13] = dis.readShort();
                row[j] = rec;
            }
            entries[i] = row;
        }
        return entries;
    }

    private static short[][][] readQuintuples(DataInputStream dis) throws IOException {
        short[][][] entries = new short[dis.readShort()][][];
        for (int i = 0; i < entries.length; i++) {
            short[][] row = new short[dis.readShort()][];
            for (int j = 0; j < row.length; j++) {
                row[j] = new short[]{dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort()};
            }
            entries[i] = row;
        }
        return entries;
    }

    private static short[][] readByteTable(DataInputStream dis) throws IOException {
        short[][] entries = new short[dis.readShort()][];
        for (int i = 0; i < entries.length; i++) {
            // The stored count is doubled, so a count of 3 reads six bytes.
            short[] row = new short[dis.readShort() << 1];
            for (int j = 0; j < row.length; j++) {
                // readByte is signed, so each value lies between -128 and 127.
                row[j] = dis.readByte();
            }
            entries[i] = row;
        }
        return entries;
    }

    private static short[][][] readTripleSets(DataInputStream dis) throws IOException {
        short[][][] entries = new short[dis.readShort()][][];
        for (int i = 0; i < entries.length; i++) {
            short[][] row = new short[dis.readShort()][];
            for (int j = 0; j < row.length; j++) {
                row[j] = new short[]{dis.readShort(), dis.readShort(), dis.readShort()};
            }
            entries[i] = row;
        }
        return entries;
    }
}
