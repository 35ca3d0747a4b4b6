/*
 * Rectangular zones that lock play inside them once the player enters. onIdle activates a zone
 * when none is active, computes its confining bounds from its own box and side flags, and wakes
 * walkers. onWait then counts calls and checks the completion rule in stats[24]. On completion it
 * raises event flags, frees the static active slot and enters state 8. canPass is the query that
 * holds actors inside those bounds, and the bounds are saved with the zone.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Zone extends Actor {
    /**
     * One flag per side, in the order left, right, top, bottom; 1 keeps the zone's own edge, and
     * any other value uses the default edge.
     */
    private byte[] flags = new byte[4];
    /**
     * Confining rectangle checked by canPass; it stays all zeros until updateBounds or a load
     * fills it.
     */
    private short[] bounds = new short[4];
    private static short[] defaultBounds = new short[4];
    /**
     * The single active zone; onIdle activates a zone only while this is null.
     */
    public static Zone active;
    /**
     * Ids of walkers registered through addWalker, with -1 marking a free slot; init makes ten
     * slots.
     */
    private short[] triggerIds;
    /**
     * Number of onWait calls since init, used by the timed completion rule.
     */
    private int timer;

    /**
     * Writes into this zone's bounds even when another zone is passed; called with null, it also
     * clears active and resets these bounds to the default rectangle.
     */
    private void updateBounds(Zone zone) {
        short right;
        short bottom;
        if (zone != active) {
            active = zone;
        }
        short[] bounds = null;
        byte[] flags = null;
        if (active == null) {
            bounds = defaultBounds;
            flags = new byte[]{1, 1, 1, 1};
        } else {
            bounds = zone.getBoundsCache();
            flags = zone.flags;
        }
        // Flags 1,1,0,0 with box 50,60,250,300 and default 0,0,480,640 give bounds 50,0,250,640.
        short left = flags[0] == 1 ? bounds[0] : defaultBounds[0];
        short up = flags[2] == 1 ? bounds[1] : defaultBounds[1];
        if (flags[1] == 1) {
            right = bounds[2];
        } else {
            right = defaultBounds[2];
        }
        if (flags[3] == 1) {
            bottom = bounds[3];
        } else {
            bottom = defaultBounds[3];
        }
        this.bounds[0] = left;
        this.bounds[1] = up;
        this.bounds[2] = right;
        this.bounds[3] = bottom;
    }

    /**
     * Only the width and height are used; the default always starts at 0,0.
     */
    public static void setDefaultBounds(int x, int y, int viewWidth, int viewHeight) {
        defaultBounds[0] = 0;
        defaultBounds[1] = 0;
        defaultBounds[2] = (short) viewWidth;
        defaultBounds[3] = (short) viewHeight;
    }

    /**
     * Puts actor's id in the first free slot and returns true. Returns false when the id is
     * already listed, even after a free slot, or when every slot is taken.
     */
    public final boolean addWalker(Actor actor) {
        int firstEmpty = -1;
        int idx = 0;
        while (true) {
            if (idx >= this.triggerIds.length) {
                break;
            }
            if (this.triggerIds[idx] == -1 && firstEmpty == -1) {
                firstEmpty = idx;
            }
            if (this.triggerIds[idx] != -1 && this.triggerIds[idx] == actor.data[1]) {
                firstEmpty = -1;
                break;
            }
            idx++;
        }
        if (firstEmpty == -1) {
            return false;
        }
        this.triggerIds[firstEmpty] = actor.data[1];
        return true;
    }

    /**
     * stats[24] is the completion rule, stats[25] its flag index or time, stats[26] the target
     * actor id, stats[28] and stats[30] flags raised on completion, and stats[29] the exit rule
     * for canPass.
     */
    public final void init() {
        this.stats = new int[31];
        this.stats[23] = this.data[15];
        this.stats[24] = this.data[16];
        this.stats[25] = this.data[17];
        this.stats[26] = this.data[18];
        this.stats[27] = this.data[19];
        this.stats[28] = this.data[20];
        this.stats[29] = this.data[21];
        this.stats[30] = this.data[26];
        this.flags[0] = (byte) this.data[24];
        this.flags[1] = (byte) this.data[25];
        this.flags[2] = (byte) this.data[22];
        this.flags[3] = (byte) this.data[23];
        if (this.triggerIds == null) {
            this.triggerIds = new short[10];
        }
        // Slots are cleared on every init, including when the array is reused.
        for (int i = 0; i < this.triggerIds.length; i++) {
            this.triggerIds[i] = -1;
        }
        this.timer = 0;
    }

    public final void onStateChange() {
    }

    public final boolean tick() {
        if (super.tick()) {
            return true;
        }
        return false;
    }

    /**
     * State 1 must be entered before walkers are woken: mode 1 walkers register only with a zone
     * found in state 1, so they can join in this same call.
     */
    public final void onIdle() {
        if (active == null && hasInBounds(GameState.player)) {
            updateBounds(this);
            setState((short) 1);
            for (int i = 0; i < GameState.actors.length; i++) {
                if (GameState.actors[i] instanceof Walker) {
                    Walker walker = (Walker) GameState.actors[i];
                    if (walker.isBitSet(8) || walker.isBitSet(4)) {
                        walker.update();
                    }
                }
            }
        }
    }

    /**
     * Completion starts as true when the player has left the bounds; the rule below may change
     * that.
     */
    public final void onWait() {
        boolean complete;
        this.timer++;
        if (!hasInBounds(GameState.player)) {
            complete = true;
        } else {
            complete = false;
        }
        // Rule 1 completes when actor stats[26] is missing or dead, or at once when stats[26] is
        // negative. Rule 2 overwrites the result, so the player leaving does not count. It
        // completes only when no listed walker is still alive, which is at once when none are
        // listed.
        switch (this.stats[24]) {
            case 1:
                if (this.stats[26] >= 0) {
                    Actor target = GameState.findActor(this.stats[26]);
                    if (!(target == null || target.isBitSet(256) || target.deathHandled)) {
                        break;
                    } else {
                        complete = true;
                        break;
                    }
                } else {
                    complete = true;
                    break;
                }
            case 2:
                complete = true;
                int idx = 0;
                while (true) {
                    if (idx >= this.triggerIds.length) {
                        break;
                    }
                    if (this.triggerIds[idx] != -1) {
                        Actor triggered = GameState.findActor(this.triggerIds[idx]);
                        if (triggered != null && !triggered.deathHandled && !triggered.isBitSet(256)) {
                            complete = false;
                            break;
                        }
                    }
                    idx++;
                }
                break;
            case 3:
                // Rule 3 completes when its event flag is set, and consumes the flag by setting it
                // back to 0.
                if (this.stats[25] >= 0 && GameState.eventFlags[this.stats[25]] > 0) {
                    complete = true;
                    GameState.eventFlags[this.stats[25]] = 0;
                }
                break;
            case 4:
                // 1000 / 80 is 12 in integer arithmetic, so with stats[25] 5 the zone completes
                // once timer reaches 60.
                int elapsed = this.timer / (1000 / 80);
                if (elapsed >= this.stats[25]) {
                    complete = true;
                    break;
                }
                break;
        }
        // Raises the configured flags, where negative means none, then frees active and resets
        // this zone's bounds before entering state 8.
        if (complete) {
            if (this.stats[28] >= 0) {
                GameState.eventFlags[this.stats[28]] = 1;
            }
            if (this.stats[30] >= 0) {
                GameState.eventFlags[this.stats[30]] = 1;
            }
            updateBounds(null);
            setState((short) 8);
        }
    }

    /**
     * Returns false when actor, now inside the bounds, would step outside them. The look-ahead
     * point is one stats[2] step in the facing direction, unless nextX or nextY, when not -1, give
     * the point. Rule 4 lets every actor pass, and actors outside the bounds always pass.
     */
    public final boolean canPass(Actor actor, int nextX, int nextY) {
        if (this.stats[29] == 4) {
            return true;
        }
        if (GameUtils.inRect(actor.data[8], actor.data[9], this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3])) {
            int aheadX = actor.data[8];
            int aheadY = actor.data[9];
            int step = actor.stats[2];
            switch (actor.data[15]) {
                case 0:
                    aheadX -= step;
                    break;
                case 1:
                    aheadX += step;
                    break;
                case 2:
                    aheadY -= step;
                    break;
                case 3:
                    aheadY += step;
                    break;
            }
            if (nextX != -1) {
                aheadX = nextX;
            }
            if (nextY != -1) {
                aheadY = nextY;
            }
            // Leaving the zone: decide by the zone's exit rule.
            if (!GameUtils.inRect(aheadX, aheadY, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3])) {
                // Player2 is held under every rule except 4. For other actors, rule 3 holds
                // everyone, rule 1 holds walkers whose stats[26] names this zone, and rule 2 holds
                // mode 1 walkers whose trigger stats[25] names this zone. Rule 0 holds only
                // Player2, which is already handled.
                if (actor instanceof Player2) {
                    return false;
                }
                if (this.stats[29] == 0) {
                    if (actor instanceof Player2) {
                        return false;
                    }
                } else if (this.stats[29] == 3) {
                    return false;
                } else {
                    if (this.stats[29] == 1) {
                        if ((actor instanceof Walker) && actor.stats[26] == this.data[1]) {
                            return false;
                        }
                    } else if (this.stats[29] == 2 && (actor instanceof Walker) && actor.stats[23] == 1 && actor.stats[25] == this.data[1]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Clears the active slot without resetting any zone's bounds.
     */
    public static void deactivate() {
        active = null;
    }

    public final void onDying() {
        if (this.stats[23] == 1) {
            for (int i = 0; i < GameState.actors.length; i++) {
                Actor actor = GameState.actors[i];
                if (actor != null && (actor instanceof Walker)) {
                    getBoundsCache();
                }
            }
        }
        // A zone removed while active frees the slot so that another zone can activate.
        if (active == this) {
            active = null;
        }
        super.onDying();
    }

    /**
     * Zones draw nothing.
     */
    public final void paint(Graphics g, int offX, int offY) {
    }

    /**
     * Returns the zone to state 0 once the player is outside, so onIdle can activate it again.
     */
    public final void onMove() {
        if (!hasInBounds(GameState.player)) {
            setState((short) 0);
        }
    }

    public final void writeInstanceData(DataOutputStream dos) throws IOException {
        // An active zone is saved waiting, so that on loading it locks again and takes back its walkers.
        short state = this.data[3];
        if (state == 1) {
            this.data[3] = 0;
        }
        super.writeInstanceData(dos);
        this.data[3] = state;
        // The bounds follow the base data, in the order the read below expects, so a loaded zone
        // keeps its confining rectangle.
        GameUtils.writeShorts(this.bounds, dos);
    }

    public final void readInstanceData(DataInputStream dis) throws IOException {
        super.readInstanceData(dis);
        // Reads in the same order that writeInstanceData wrote.
        this.bounds = GameUtils.readShorts(dis);
    }
}
