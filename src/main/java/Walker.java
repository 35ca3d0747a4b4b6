/*
 * Base for actors that wait for a trigger and then walk a scripted path. In state 10, tick calls
 * update, which checks the trigger mode in stats[23]. Once the trigger fires, startPath builds
 * pathData from FlyerDataLoader.walkPaths and switches to state 9. In that state each tick moves
 * the actor toward the next offset step, segment by segment, and the walk ends in state 0. Zones
 * wake walkers through update and record them with addWalker, and onDying lets walkers waiting on
 * this actor's death start at once.
 */
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Walker extends Actor {
    private short waitTicks;
    private boolean triggered;
    /**
     * Path cursor: [0] segment index, [1] segment count, [2] repeats left, [3] step within the
     * offset table, [4] offset table id, [5] and [6] tile centre the step starts from, [7] and [8]
     * per-tick velocity, [9] finished flag, [10] animation at start, [11] segment animation.
     */
    private short[] pathData;

    public final void update() {
        if (this.triggered) {
            startPath();
            return;
        }
        // When the countdown runs out the walker is marked triggered, but it starts only on the
        // next call, through the branch above.
        if (this.waitTicks > 0) {
            this.waitTicks = (short) (this.waitTicks - 1);
            if (this.waitTicks <= 0) {
                this.triggered = true;
            }
            return;
        }
        // Trigger modes: 0 starts at once; 1 waits for zone stats[25] to be active; 2 waits for
        // its bounds to overlap the view; 3 waits for actor stats[25] to be missing or dead; 4
        // waits for a delay; 5 waits for event flag stats[24]; 6 never starts.
        switch (this.stats[23]) {
            case 0:
                this.triggered = true;
                break;
            case 1:
                Actor trigger = GameState.findActor(this.stats[25]);
                // The walker registers with the zone, and addWalker refuses an id already listed;
                // a positive stats[24] then delays the start by that many calls.
                if (trigger != null && GameState.actorTypes[trigger.data[0]] == 3 && trigger.data[3] == 1) {
                    ((Zone) trigger).addWalker(this);
                    if (this.stats[24] > 0) {
                        this.waitTicks = (short) this.stats[24];
                        break;
                    } else {
                        this.triggered = true;
                        break;
                    }
                }
                break;
            case 2:
                short[] view = Camera.getViewRect();
                if (GameUtils.rectsOverlap(view, getBoundsCache())) {
                    this.triggered = true;
                    break;
                }
                break;
            case 3:
                Actor actor = GameState.findActor(this.stats[25]);
                if (actor != null && !actor.deathHandled && !actor.isBitSet(256)) {
                    break;
                } else {
                    this.triggered = true;
                    break;
                }
            case 4:
                // stats[24] 2 gives 2*1000/80 = 25 calls of countdown. A value of 0 leaves
                // waitTicks at 0, so each call lands here again and the walker never starts.
                this.waitTicks = (short) (this.stats[24] * 1000 / 80);
                break;
            case 5:
                if (GameState.eventFlags[this.stats[24]] > 0) {
                    this.triggered = true;
                    break;
                }
                break;
            case 6:
                this.triggered = false;
                break;
        }
        if (this.triggered) {
            startPath();
        }
    }

    // Starts following the configured path, or falls back to the idle state.
    private void startPath() {
        this.triggered = false;
        // Bit 8 is one of the bits Zone.onIdle checks before waking a walker.
        setBit(16);
        setBit(8);
        // A negative stats[28] means no path, so the walker goes straight to state 0. Steps begin
        // at index 1 of the offset table.
        if (this.stats[28] >= 0) {
            setPathStep(this.stats[28], 0, 1);
            // Loads the repeat count of segment 0.
            this.pathData[2] = FlyerDataLoader.walkPaths[this.stats[28]][this.pathData[0]][1];
            this.pathData[9] = 0;
            this.pathData[10] = this.data[7];
            setState((short) 9);
            return;
        }
        setState((short) 0);
    }

    public void init() {
        this.stats[23] = this.data[16];
        this.stats[24] = this.data[17];
        this.stats[25] = this.data[18];
        this.stats[26] = this.data[19];
        this.stats[27] = this.data[20];
        this.stats[28] = this.data[21];
        setState((short) 10);
    }

    // A walker on its path is saved waiting for its trigger, since the path is not saved.
    public void writeInstanceData(DataOutputStream dos) throws IOException {
        short state = this.data[3];
        if (state == 9) {
            this.data[3] = 10;
        }
        super.writeInstanceData(dos);
        // Putting the state back lets the live walker keep walking after a save.
        this.data[3] = state;
    }

    public boolean tick() {
        short reached = 0;
        if (super.tick()) {
            return true;
        }
        switch (this.data[3]) {
            case 9:
                if (this.pathData == null) {
                    return true;
                }
                // Restores the segment's animation if something else changed it.
                if (this.data[7] != this.pathData[11]) {
                    initializeAnim(this.pathData[11]);
                }
                short[] offset = FlyerDataLoader.stepOffsets[this.pathData[4]];
                int targetX = this.pathData[5] + offset[this.pathData[3] << 1];
                int targetY = this.pathData[6] + offset[(this.pathData[3] << 1) + 1];
                int tx1 = targetX / Collision.tileWidth();
                int ty1 = targetY / Collision.tileHeight();
                short oldX = this.data[8];
                short oldY = this.data[9];
                // The walker's cell in layer 1 is cleared before the move and written again at the
                // new position with the same value, so its marker moves with it.
                int cell = Collision.getLayerCell(1, oldX, oldY);
                Collision.setLayerCell(1, oldX, oldY, -1);
                this.data[8] = (short) (this.data[8] + this.pathData[7]);
                this.data[9] = (short) (this.data[9] + this.pathData[8]);
                // Blocked: stay where we were.
                if (Collision.getCollision(this.data[8], this.data[9]) != 0) {
                    this.data[8] = oldX;
                    this.data[9] = oldY;
                }
                Collision.setLayerCell(1, this.data[8], this.data[9], (byte) cell);
                int tx2 = this.data[8] / Collision.tileWidth();
                int ty2 = this.data[9] / Collision.tileHeight();
                // A step counts as reached once the walker is in the target tile, not on the exact
                // point; a walker held back by collision never reaches it and keeps pushing each
                // tick.
                if (tx2 == tx1 && ty2 == ty1) {
                    reached = 1;
                }
                if (reached != 0) {
                    int stepCount = offset.length >> 1;
                    // After the last step of the table the segment repeats until pathData[2]
                    // reaches 0. Then the next segment starts, with its repeat count read after
                    // setPathStep has moved the index on. After the last segment only the finished
                    // flag is set, and the walker keeps its last velocity.
                    if (this.pathData[3] + 1 >= stepCount) {
                        this.pathData[2] = (short) (this.pathData[2] - 1);
                        if (this.pathData[2] <= 0) {
                            if (this.pathData[0] + 1 >= this.pathData[1]) {
                                this.pathData[9] = 1;
                            } else {
                                setPathStep(this.stats[28], this.pathData[0] + 1, 1);
                                this.pathData[2] = FlyerDataLoader.walkPaths[this.stats[28]][this.pathData[0]][1];
                            }
                        } else {
                            setPathStep(this.stats[28], this.pathData[0], 1);
                        }
                    } else {
                        setPathStep(this.stats[28], this.pathData[0], this.pathData[3] + 1);
                    }
                }
                // The walker leaves the path only at the end of an animation cycle; clearing
                // stats[28] makes a later startPath go to state 0.
                if (this.pathData[9] == 1 && atFrameEnd()) {
                    this.stats[28] = -1;
                    setState((short) 0);
                    break;
                }
                break;
            case 10:
                update();
                break;
            // Other states are reported as not handled here.
            default:
                return false;
        }
        return true;
    }

    /**
     * The start point is the centre of the walker's current tile, so each step's offset applies
     * from where the previous step ended rather than from the segment start. With tileWidth 16 and
     * x 37 the centre is 37/16*16 + 8 = 40. The velocity has length stats[2] and points at the
     * centre of the target tile.
     */
    private void setPathStep(int pathID, int idx, int step) {
        if (this.pathData == null) {
            this.pathData = new short[12];
        }
        this.pathData[1] = (short) FlyerDataLoader.walkPaths[pathID].length;
        this.pathData[0] = (short) idx;
        this.pathData[4] = FlyerDataLoader.walkPaths[pathID][this.pathData[0]][0];
        this.pathData[3] = (short) step;
        this.pathData[5] = (short) ((this.data[8] / Collision.tileWidth() * Collision.tileWidth()) + (Collision.tileWidth() / 2));
        this.pathData[6] = (short) ((this.data[9] / Collision.tileHeight() * Collision.tileHeight()) + (Collision.tileHeight() / 2));
        short[] offset = FlyerDataLoader.stepOffsets[this.pathData[4]];
        int targetX = this.pathData[5] + offset[this.pathData[3] << 1];
        int targetY = this.pathData[6] + offset[(this.pathData[3] << 1) + 1];
        short dir = directionToPoint(targetX, targetY);
        if (dir != this.data[15]) {
            setDirection(dir);
        }
        int x = ((targetX / Collision.tileWidth()) * Collision.tileWidth()) + (Collision.tileWidth() / 2);
        int y = ((targetY / Collision.tileHeight()) * Collision.tileHeight()) + (Collision.tileHeight() / 2);
        int ang = GameUtils.angleOf(x - this.data[8], -(y - this.data[9]));
        this.pathData[7] = (short) GameUtils.projectX(this.stats[2], ang);
        this.pathData[8] = (short) (-GameUtils.projectY(this.stats[2], ang));
        // Indexes with stats[28], so that field must equal pathID when this runs, as it does for
        // every caller here.
        this.pathData[11] = FlyerDataLoader.walkPaths[this.stats[28]][this.pathData[0]][2];
    }

    /**
     * The body runs once, at the end of the death animation. It marks the death handled first, so
     * mode 3 walkers waiting on this actor's id see it as gone and start now. Then it lets the
     * active zone recheck its completion.
     */
    public void onDying() {
        if (atFrameEnd() && !this.deathHandled) {
            this.deathHandled = true;
            GameState.delayTicks = 0;
            for (int i = 0; i < GameState.actors.length; i++) {
                Actor actor = GameState.actors[i];
                if (actor != null && (actor instanceof Walker)) {
                    Walker walker = (Walker) actor;
                    if (walker.stats[23] == 3 && walker.stats[25] == this.data[1]) {
                        walker.update();
                    }
                }
            }
            if (Zone.active != null) {
                Zone.active.onWait();
            }
        }
        super.onDying();
    }
}
