/*
 * An actor that stays in place: in state 0, onStateChange starts an animation picked by its
 * facing, init sets stats[2] to 6, and nothing is saved or loaded.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Idler extends Actor {
    private static short[][] table = {new short[]{0, 0, 1, 2}};

    public final void init() {
        this.stats = new int[3];
        this.stats[2] = 6;
    }

    public final void onStateChange() {
        switch (this.data[3]) {
            case 0:
                // Row 0 of table maps facings 0 to 3 to animations 0, 0, 1 and 2.
                super.initializeAnim(table[this.data[3]][this.data[15]]);
                return;
            default:
                return;
        }
    }

    public final void writeInstanceData(DataOutputStream stream) {
    }

    public final void readInstanceData(DataInputStream stream) {
    }
}
