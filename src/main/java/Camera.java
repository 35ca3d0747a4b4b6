/*
 * Keeps one shared view rectangle that scrolls over the map, and lets camera-zone actors confine
 * it. Static state holds the view origin and size, a default rectangle set by resetBounds, and
 * limits built by setCamera from the active camera zone or from that default. moveToward advances
 * the view one step per call: it pans toward a point set by focusOn, or it centres on the actor
 * set by setTarget, and setView clamps the result to the map and refreshes viewRect. Each Camera
 * instance takes over the limits in onIdle when the followed actor enters its bounds. It hands
 * them back in onWait once that actor has left, or in onMove.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Camera extends Actor {
    private static short viewX;
    private static short viewY;
    private static short viewWidth;
    private static short viewHeight;
    /**
     * Rectangle used when no camera zone is active, as left, top, right, bottom; only setViewport
     * allocates it, so setViewport must run before resetBounds or setCamera.
     */
    private static short[] defaultRect;
    /**
     * Live view rectangle as left, top, right, bottom; setView rewrites this same array in place,
     * so callers holding it see each move.
     */
    public static short[] viewRect;
    /**
     * Edges that the follow branch of moveToward keeps the view within; only setCamera assigns it,
     * so setCamera must have run before the view follows an actor.
     */
    private static short[] limits;
    private static Actor followed;
    private static Camera instance;
    private static int panSpeed = 10;
    /**
     * True between focusOn and arrival; while it is set, moveToward pans toward the target and
     * ignores the followed actor.
     */
    private static boolean panning;
    private static short targetX = -1;
    private static short targetY = -1;
    /**
     * View position before the previous pan step; if a step leaves the view unchanged, for example
     * because setView clamped it at a map edge, the pan counts as arrived.
     */
    private static short lastX = -1;
    private static short lastY = -1;
    private static short focusSpeed = 0;
    private static Actor focusOwner;
    /**
     * One flag per side, in the order left, right, top, bottom; a value of 1 makes setCamera use
     * this zone's own edge on that side instead of the default edge.
     */
    private byte[] faceFlags;

    /**
     * The arguments are not read: the view always starts at 0,0 with size 240 by 320. Both
     * rectangles are allocated afresh, so arrays fetched earlier through getViewRect stop being
     * updated.
     */
    public static void setViewport(short x, short y, short screenWidth, short screenHeight) {
        viewX = 0;
        viewY = 0;
        viewWidth = 240;
        viewHeight = 320;
        viewRect = new short[4];
        viewRect[0] = viewX;
        viewRect[1] = viewY;
        viewRect[2] = (short) (viewX + viewWidth);
        viewRect[3] = (short) (viewY + viewHeight);
        defaultRect = new short[4];
        instance = null;
    }

    /**
     * Only the width and height are used; the default rectangle always starts at 0,0.
     */
    public static void resetBounds(int x, int y, int totalWidth, int totalHeight) {
        defaultRect[0] = 0;
        defaultRect[1] = 0;
        defaultRect[2] = (short) totalWidth;
        defaultRect[3] = (short) totalHeight;
    }

    /**
     * Passing null restores the default limits, with every side taken from defaultRect.
     */
    public static void setCamera(Camera theTarget, boolean force) {
        short right;
        short bottom;
        instance = theTarget;
        short[] bounds = null;
        byte[] flags = null;
        if (theTarget == null) {
            bounds = defaultRect;
            flags = new byte[]{1, 1, 1, 1};
        } else {
            bounds = instance.getBoundsCache();
            flags = instance.faceFlags;
        }
        // Each side comes from the zone's bounds when its flag is 1, otherwise from the default
        // rectangle; flags 1,0,1,1 keep the zone's left, top and bottom edges but use the default
        // right edge.
        short left = flags[0] == 1 ? bounds[0] : defaultRect[0];
        short up = flags[2] == 1 ? bounds[1] : defaultRect[1];
        if (flags[1] == 1) {
            right = bounds[2];
        } else {
            right = defaultRect[2];
        }
        if (flags[3] == 1) {
            bottom = bounds[3];
        } else {
            bottom = defaultRect[3];
        }
        // stats[25] widens the limits on the left and right, and stats[26] on the top and bottom;
        // with bounds 100..400 and stats[25] 20 the horizontal limits become 80..420.
        if (instance != null) {
            left = (short) (left - instance.stats[25]);
            up = (short) (up - instance.stats[26]);
            right = (short) (right + instance.stats[25]);
            bottom = (short) (bottom + instance.stats[26]);
        }
        limits = new short[]{left, up, right, bottom};
        if (force) {
            // force snaps the view straight to its goal instead of easing toward it over later
            // calls.
            moveToward(true);
        }
    }

    /**
     * Subtracting 120 and 160, half of the 240 by 320 view, makes posX, posY the centre of the
     * view. lastX and lastY go back to -1 so the stall check cannot fire on the first step. actor
     * must not be null, since arrival clears its halted field.
     */
    public static void focusOn(Actor actor, short posX, short posY, short speed) {
        panning = true;
        focusOwner = actor;
        targetX = (short) (posX - 120);
        targetY = (short) (posY - 160);
        lastX = -1;
        lastY = -1;
        focusSpeed = speed;
    }

    public static boolean moveToward(boolean flush) {
        boolean done;
        // A pan takes priority over following; with neither a pan nor a followed actor there is
        // nothing to do, and the call reports done. flush has no effect on a pan.
        if (followed == null || panning) {
            boolean arrived = false;
            if (!panning) {
                return true;
            }
            int x = viewX;
            int y = viewY;
            if (x == lastX && y == lastY) {
                arrived = true;
            } else {
                // When less than one step remains, the view snaps to the target; otherwise it
                // moves focusSpeed units along the angle to it. The y difference is negated before
                // angleOf and projectY is subtracted afterwards, so the y sign is flipped in both
                // directions.
                int d = GameUtils.distance(targetX - x, targetY - y);
                if (d < focusSpeed) {
                    arrived = true;
                    x = targetX;
                    y = targetY;
                } else {
                    lastX = (short) x;
                    lastY = (short) y;
                    int ang = GameUtils.angleOf(targetX - x, -(targetY - y));
                    x += GameUtils.projectX(focusSpeed, ang);
                    y -= GameUtils.projectY(focusSpeed, ang);
                }
            }
            setView((short) x, (short) y);
            // On arrival the owner may move again and panSpeed takes the value of focusSpeed, so
            // later following eases at the speed of the last pan.
            if (arrived) {
                focusOwner.halted = false;
                targetX = -1;
                targetY = -1;
                panSpeed = focusSpeed;
                focusSpeed = 0;
                focusOwner = null;
                panning = false;
            }
            return arrived;
        }
        int x = viewX;
        int goalX = x;
        int y = viewY;
        int goalY = y;
        short followX = 0;
        short followY = 0;
        if (followed != null) {
            followX = followed.data[8];
            followY = followed.data[9];
        }
        // Place the followed actor relative to the view depending on its facing.
        if (followed != null) {
            // Each of the four facings centres the actor: viewWidth/10*5 is 24*5 = 120 and
            // viewHeight/10*5 is 32*5 = 160, the same as half of 240 and half of 320. Any other
            // facing leaves the goal at the current view origin.
            switch (followed.data[15]) {
                case 0:
                    goalX = followX - ((viewWidth / 10) * 5);
                    goalY = followY - (viewHeight / 2);
                    break;
                case 1:
                    goalX = followX - ((viewWidth / 10) * 5);
                    goalY = followY - (viewHeight / 2);
                    break;
                case 2:
                    goalY = followY - ((viewHeight / 10) * 5);
                    goalX = followX - (viewWidth / 2);
                    break;
                case 3:
                    goalY = followY - ((viewHeight / 10) * 5);
                    goalX = followX - (viewWidth / 2);
                    break;
            }
        }
        short left = limits[0];
        short up = limits[1];
        int width = limits[2] - limits[0];
        int height = limits[3] - limits[1];
        // A limit span no wider than the view centres the view on that span: limits 0..200 give
        // goalX = 0 + 100 - 120 = -20, which setView then clamps to 0. A wider span clamps goalX
        // so the view stays inside it.
        if (width <= viewWidth) {
            goalX = (left + (width / 2)) - (viewWidth / 2);
        } else if (goalX < left) {
            goalX = left;
        } else if (goalX + viewWidth > left + width) {
            goalX = (left + width) - viewWidth;
        }
        if (height <= viewHeight) {
            goalY = (up + (height / 2)) - (viewHeight / 2);
        } else if (goalY < up) {
            goalY = up;
        } else if (goalY + viewHeight > up + height) {
            goalY = (up + height) - viewHeight;
        }
        // Without flush, each axis moves at most panSpeed units per call and stops exactly on the
        // goal, so repeated calls ease the view in; flush jumps straight there.
        if (!flush) {
            if (x > goalX) {
                x -= panSpeed;
                if (x < goalX) {
                    x = goalX;
                }
            } else if (x < goalX) {
                x += panSpeed;
                if (x > goalX) {
                    x = goalX;
                }
            }
            if (y > goalY) {
                y -= panSpeed;
                if (y < goalY) {
                    y = goalY;
                }
            } else if (y < goalY) {
                y += panSpeed;
                if (y > goalY) {
                    y = goalY;
                }
            }
        } else {
            x = goalX;
            y = goalY;
        }
        setView((short) x, (short) y);
        // The check uses the local x and y rather than the clamped viewX and viewY, so a goal
        // beyond the map edge still reports done once these locals reach it.
        if (x == goalX && y == goalY) {
            done = true;
        } else {
            done = false;
        }
        return done;
    }

    /**
     * Clamps to 0 first and to map size minus view size last, so on a map smaller than the view
     * the last clamp wins and the origin goes negative.
     */
    public static void setView(short x, short y) {
        viewX = x;
        viewY = y;
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        if (viewX > ((short) (Collision.getMapWidth() - viewWidth))) {
            viewX = (short) (Collision.getMapWidth() - viewWidth);
        }
        if (viewY > ((short) (Collision.getMapHeight() - viewHeight))) {
            viewY = (short) (Collision.getMapHeight() - viewHeight);
        }
        viewRect[0] = viewX;
        viewRect[1] = viewY;
        viewRect[2] = (short) (viewX + viewWidth);
        viewRect[3] = (short) (viewY + viewHeight);
    }

    public static int getViewX() {
        return viewX;
    }

    public static int getViewY() {
        return viewY;
    }

    public static short[] getViewRect() {
        return viewRect;
    }

    /**
     * Running onWait on the active camera zone right away releases it if the new actor is outside
     * that zone's bounds. Returns true only when force snapped the view.
     */
    public static boolean setTarget(Actor actor, boolean force) {
        if (actor != followed) {
            followed = actor;
        }
        if (instance != null) {
            instance.onWait();
        }
        if (force) {
            moveToward(true);
            return true;
        }
        return false;
    }

    /**
     * stats[23] and stats[24] are event-flag indexes raised when this zone takes and releases the
     * view, negative for none; stats[25] and stats[26] are the horizontal and vertical margins
     * that setCamera adds.
     */
    public final void init() {
        this.stats = new int[27];
        this.stats[23] = this.data[19];
        this.stats[24] = this.data[20];
        this.stats[25] = this.data[21];
        this.stats[26] = this.data[22];
        this.faceFlags = new byte[4];
        // Entries 17, 18, 15 and 16 of data fill the left, right, top, bottom order that setCamera
        // reads.
        this.faceFlags[0] = (byte) this.data[17];
        this.faceFlags[1] = (byte) this.data[18];
        this.faceFlags[2] = (byte) this.data[15];
        this.faceFlags[3] = (byte) this.data[16];
    }

    public final void onStateChange() {
    }

    public final void setState(short stateId) {
        this.previousState = this.data[3];
        this.data[3] = stateId;
        this.stateTimer = 0;
        this.stateChanged = true;
        // State 8 zeroes health; with slowMotionDeath it also sets a death delay of 50 and
        // GameState.delayTicks of 10.
        if (stateId == 8) {
            setHealth((short) 0);
            if (this.slowMotionDeath) {
                this.deathDelay = 50;
                GameState.delayTicks = 10;
            }
        }
        this.stateChangedTo = stateId;
        this.stateChangedFrom = this.previousState;
    }

    public final void onIdle() {
        // Only one camera zone holds the view at a time: a zone takes over only while instance is
        // null and the followed actor is inside its bounds, and then it enters state 1.
        if (followed != null && instance == null && hasInBounds(followed)) {
            setCamera(this, false);
            setState((short) 1);
            if (this.stats[23] >= 0) {
                GameState.eventFlags[this.stats[23]] = 1;
            }
        }
    }

    /**
     * Once the followed actor is outside the cached bounds, the limits go back to the default and
     * the zone returns to state 0, so onIdle can take over again.
     */
    public final void onWait() {
        if (followed != null) {
            short[] rect = getBoundsCache();
            if (!GameUtils.inRect(followed.data[8], followed.data[9], rect[0], rect[1], rect[2], rect[3])) {
                releaseTarget();
                setState((short) 0);
            }
        }
    }

    /**
     * Releases the view and enters state 3 whatever the followed actor's position.
     */
    public final void onMove() {
        releaseTarget();
        setState((short) 3);
    }

    /**
     * Restores the default limits without moving the view, and raises the release flag when one is
     * configured.
     */
    private void releaseTarget() {
        setCamera(null, false);
        if (this.stats[24] >= 0) {
            GameState.eventFlags[this.stats[24]] = 1;
        }
    }

    /**
     * State 1 is rewritten to 0 in place and not restored, so both the saved copy and this object
     * are in state 0 afterwards; a loaded zone takes the view again through onIdle.
     */
    public final void writeInstanceData(DataOutputStream dos) throws IOException {
        if (this.data[3] == 1) {
            this.data[3] = 0;
        }
        super.writeInstanceData(dos);
    }

    public final void readInstanceData(DataInputStream dis) throws IOException {
        super.readInstanceData(dis);
    }
}
