import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Idler extends Actor {
    private static short[][] table = {new short[]{0, 0, 1, 2}};

    public final void init() {
        this.stats = new int[3];
        this.stats[2] = 6;
    }

    public final void onStateChanged() {
        switch (this.attrs[3]) {
            case 0:
                super.setFrame(table[this.attrs[3]][this.attrs[15]]);
                return;
            default:
                return;
        }
    }

    public final void writeState(DataOutputStream stream) {
    }

    public final void readState(DataInputStream stream) {
    }
}
