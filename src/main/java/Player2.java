/*
 * The hero actor. init copies the base values from data into stats, and each tick counts down the
 * on-screen message and moves the hero to state 8 once bit 128 is set. The per-state handlers turn
 * keys into walking (2) and the attack (5), and both end in idle (0). Attack power adds to the
 * base stat the first property of each worn id found in inventory. Saves append gold and the id
 * lists of both item tables to what Actor writes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The hero. Its data holds, after the common fields, HP (16), MP (17), attack (18), defence (19),
 * speed (20) and critical chance (21). Stats 25, 26, 29 and 30 hold the ids of the equipment worn
 * (-1 none), in the order of the equipment types 3, 0, 2 and 4.
 */
public final class Player2 extends Actor {
    // animation action per state, indexed by direction
    private static short[][] stateFrames = {
        /*0*/ {0, 0, 1, 2},
        /*1*/ {0, 0, 1, 2},
        /*2*/ {3, 3, 4, 5},
        /*3*/ {0, 0, 1, 2},
        /*4*/ {3, 3, 4, 5},
        /*5*/ {6, 6, 7, 8},
        /*6*/ {9, 9, 10, 11},
        /*7*/ {0, 0, 1, 2},
        /*8*/ {12, 12, 13, 14}
    };
    /**
     * Stat slots holding the ids of worn equipment; init, getAttackPower and isEquipped all walk
     * this list.
     */
    static final int[] equipSlots = {25, 26, 29, 30};
    /**
     * Equipment (kind 1) is keyed by its id as a string; specialItems holds kind 0 items the same
     * way.
     */
    public Hashtable inventory = new Hashtable();
    public Hashtable specialItems = new Hashtable();
    public int gold;
    public int kills;
    String message;
    int messageTicks;

    public final void init() {
        this.stats = new int[34];
        // Stats 4 and 5 both start at the base HP, and 6 and 7 at the base MP.
        this.stats[4] = this.stats[5] = this.data[16];
        this.stats[6] = this.stats[7] = this.data[17];
        this.stats[8] = this.data[18];
        this.stats[9] = this.data[19];
        this.stats[2] = this.data[20];
        this.stats[33] = this.data[21];
        for (int i = 0; i < equipSlots.length; i++) {
            this.stats[equipSlots[i]] = -1;
        }
        this.setState((short) 0);
    }

    public final void onStateChange() {
        // Row is the state and column the direction (0 left, 1 right, 2 up, 3 down): walking up
        // plays action 4, and left and right share one action.
        this.initializeAnim(stateFrames[this.data[3]][this.data[15]]);
    }

    public final boolean tick() {
        if (this.messageTicks > 0) {
            --this.messageTicks;
        }
        boolean handled = super.tick();
        // Checked after super.tick, so a bit set during this tick takes effect at once; the state
        // test keeps state 8 from being set again.
        if (this.isBitSet(128) && this.data[3] != 8) {
            this.setState((short) 8);
        }
        return handled;
    }

    // the direction of the direction key held, or -1
    private static short heldDirection() {
        if (!GameState.inputOn()) {
            return -1;
        }
        // Left beats right, up and down: holding left and up gives 0.
        if (Input.isPressed(4)) {
            return 0;
        }
        if (Input.isPressed(8)) {
            return 1;
        }
        if (Input.isPressed(1)) {
            return 2;
        }
        return (short) (Input.isPressed(2) ? 3 : -1);
    }

    public final void onIdle() {
        // Fire wins over the direction keys, so the attack starts without turning.
        if (GameState.inputOn() && Input.isPressed(0x4000)) {
            this.setState((short) 5);
            return;
        }
        short direction = heldDirection();
        if (direction >= 0) {
            this.setDirection(direction);
            this.setState((short) 2);
            // The move is tried in the same tick the walk starts, so a tap already tries a step.
            this.tryMove(direction);
        }
    }

    public final void onMove() {
        short direction = heldDirection();
        // Letting go of the direction keys or pressing fire ends the walk; onIdle then starts the
        // attack while fire stays pressed.
        if (direction < 0 || GameState.inputOn() && Input.isPressed(0x4000)) {
            this.setState((short) 0);
            return;
        }
        this.setDirection(direction);
        this.tryMove(direction);
    }

    // the attack: on its hit frame every hostile whose body meets the attack box is struck
    public final void onSpecial() {
        if (this.isHitFrame()) {
            this.stepOnce();
            short[] reach = this.getAttackRect();
            int i = GameState.actorCount;
            // Each active actor in the list whose body box meets the attack box gets attackActor,
            // with this hero as attacker.
            while (--i >= 0) {
                Actor actor = GameState.actors[GameState.activeIndices[i]];
                if (actor != null && actor.isActive() && GameUtils.rectsOverlap(reach, actor.getBodyRect())) {
                    actor.attackActor(this);
                }
            }
        }
        if (this.atFrameEnd()) {
            this.setState((short) 0);
        }
    }

    public final void onHurt() {
        this.knockbackAlongAngle();
        if (this.atFrameEnd()) {
            this.setState((short) 0);
        }
    }

    public final void onDying() {
        // the first tick only shows the dying frame
        if (this.stateTimer++ > 0) {
            super.onDying();
        }
    }

    public final int getAttackPower() {
        int power = this.stats[8];
        for (int i = 0; i < equipSlots.length; i++) {
            // A worn id missing from inventory adds nothing; in the tests, base 12 plus a sword's
            // first property.
            Item item = (Item) this.inventory.get(String.valueOf(this.stats[equipSlots[i]]));
            if (item != null) {
                power += item.getProperties()[0];
            }
        }
        return power;
    }

    public final void registerKill(Actor actor) {
        if (actor != this) {
            ++this.kills;
        }
    }

    /** Idle or walking, with no box script and no menu open. */
    public final boolean isReady() {
        return (this.data[3] == 0 || this.data[3] == 2) && GameState.boxActor == null && !GameState.menuOpen;
    }

    public final void addGold(int amount) {
        this.gold += amount;
    }

    public final void addItem(Item item) {
        this.specialItems.put(String.valueOf(item.id), item);
    }

    public final void addEquipment(Item item) {
        this.inventory.put(String.valueOf(item.id), item);
    }

    public final void consumeItem(Item item) {
        (item.kind == 0 ? this.specialItems : this.inventory).remove(String.valueOf(item.id));
    }

    public final void learnSkill(byte id, short level, short power) {
        GameState.skills[id] = level;
    }

    /** Shows a short line on screen for two seconds. */
    public final void showMessage(int kind, String text) {
        this.message = text;
        this.messageTicks = 25;
    }

    public final boolean isEquipped(Item item) {
        for (int i = 0; i < equipSlots.length; i++) {
            // Only kind 1 can match, so a kind 0 item that shares a worn id is not reported.
            if (item.kind == 1 && this.stats[equipSlots[i]] == item.id) {
                return true;
            }
        }
        return false;
    }

    public final void writeInstanceData(DataOutputStream stream) throws IOException {
        super.writeInstanceData(stream);
        // The order is gold, then kind 0 ids, then kind 1 ids; readInstanceData reads them in the
        // same order.
        stream.writeInt(this.gold);
        writeIds(this.specialItems, stream);
        writeIds(this.inventory, stream);
    }

    public final void readInstanceData(DataInputStream stream) throws IOException {
        super.readInstanceData(stream);
        this.gold = stream.readInt();
        readIds(this.specialItems, 0, stream);
        readIds(this.inventory, 1, stream);
    }

    private static void writeIds(Hashtable items, DataOutputStream stream) throws IOException {
        short[] ids = new short[items.size()];
        int i = 0;
        for (Enumeration keys = items.keys(); keys.hasMoreElements(); ) {
            // Keys parse back as shorts because they came from item ids; Hashtable keys come in no
            // set order.
            ids[i++] = Short.parseShort((String) keys.nextElement());
        }
        GameUtils.writeShorts(ids, stream);
    }

    private static void readIds(Hashtable items, int kind, DataInputStream stream) throws IOException {
        // Cleared first, so a load replaces the lists instead of merging with them; each item is
        // rebuilt from its id alone.
        items.clear();
        short[] ids = GameUtils.readShorts(stream);
        for (int i = 0; i < ids.length; i++) {
            items.put(String.valueOf(ids[i]), Item.create(kind, ids[i]));
        }
    }
}
