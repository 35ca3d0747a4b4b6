/** The skill table: a row per skill id, [1] its power and [3] its level when learnt. */
public final class DataTable {
    public static short[][] rows = new short[0][];
}
