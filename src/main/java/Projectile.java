/*
 * Keeps a fixed pool of 40 projectiles that are reused instead of allocated; attributes[0] holds a
 * slot's own index while it is live and -1 while free. spawn fills the slot at nextFree and scans
 * forward for the next free one, while release lowers nextFree when a lower slot frees up.
 * updateAll advances each live projectile's animation, tests its attack box against actors chosen
 * by type bits, and moves it by a velocity that an acceleration is added to each tick. finish then
 * switches it to its end animation or frees it. paintSlot draws one slot, and drawShadows passes
 * each live slot's position to GameState.markDirty.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile {

  /**
   * Layout: 0 pool index or -1, 1 set to 1 while finishing, 2 type bits, 3 sprite sheet, 4 current
   * animation, 5 end animation or -1, 6 and 7 position, 8 speed, 9 speed used for the
   * acceleration, 10 and 11 velocity, 12 and 13 acceleration, 14 and 15 angles, 16 damage.
   */
  public int[] attributes = new int[18];
  public Actor owner;
  private short[] frameState = new short[2];
  public static Projectile[] pool = new Projectile[40];
  /**
   * Lowest free slot index, or pool.length when every slot is in use, which makes spawn return
   * null.
   */
  private static int nextFree = 0;
  private static int activeCount = 0;

  /**
   * True when the animation has wrapped back to frame 0 with no ticks; updateAll advances the
   * frame before asking, so a fresh spawn does not count.
   */
  private boolean atFrameEnd() {
    if (frameState[0] == 0 && frameState[1] == 0) {
      return true;
    }
    return false;
  }

  public Projectile() {

  }

  static {
    for (int i = 0; i < pool.length; i++) {
      pool[i] = new Projectile();
      pool[i].attributes[0] = -1;
    }
  }

  public static void resetPool() {
    nextFree = 0;
    activeCount = 0;
    for (int i = 0; i < pool.length; i++) {
      pool[i].attributes[0] = -1;
      pool[i].owner = null;
    }
  }

  public static Projectile spawn(String message, int type, int spriteSheetId,
                                 int startFrame,
                                 int endFrame, int sx, int sy, int ex, int ey,
                                 int angle, int speed, int damage,
                                 Actor shooter,
                                 boolean silent) {
    // Rejects angles outside 0 to 359, a full pool, and, for type bit 2, a start point on an
    // occupied cell of collision layer 1.
    if (angle < 0 || angle >= 360) {
      return null;
    }
    if (nextFree == pool.length) {
      return null;
    }
    if ( (type & 2) == 2) {
      if (Collision.getLayerCell(1, sx, sy) >= 0) {
        return null;
      }
    }

    Projectile proj = pool[nextFree];
    proj.attributes[0] = nextFree;
    proj.attributes[1] = 0;
    proj.attributes[2] = type;
    //set up sprite constants
    proj.attributes[3] = spriteSheetId;
    proj.attributes[4] = startFrame;
    proj.attributes[5] = endFrame;
    proj.attributes[14] = 0;
    proj.frameState[0] = proj.frameState[1] = 0;
    proj.attributes[15] = angle;
    //move to position
    proj.attributes[6] = sx;
    proj.attributes[7] = sy;
    proj.attributes[8] = speed;
    proj.attributes[9] = 0;
    // The acceleration is projected from a speed of 0, matching attributes[9], until homing
    // recomputes it.
    proj.attributes[12] = GameUtils.projectX(0, 0);
    proj.attributes[13] = GameUtils.projectY(0, 0);
    proj.attributes[10] = GameUtils.projectX(speed, angle);
    proj.attributes[11] = GameUtils.projectY(speed, angle);
    proj.attributes[16] = damage;
    proj.owner = shooter;

    // advance to the next free slot
    for (int i = ++nextFree; i < pool.length; i++) {
      if (pool[i].attributes[0] < 0) {
        nextFree = i;
        break;
      }
      nextFree++;
    }
    activeCount++;
    return proj;
  }

  /**
   * An end animation of -1 frees the slot at once; otherwise the end animation plays from frame 0
   * and attributes[1] of 1 makes updateAll skip collision and movement until it wraps.
   */
  private void finish() {
    if (attributes[5] == -1) {
      release();
      return;
    }
    attributes[4] = attributes[5];
    frameState[0] = frameState[1] = 0;
    attributes[1] = 1;
  }

  private void release() {
    // Keeps nextFree at the lowest free index, e.g. freeing slot 3 while nextFree is 7 makes the
    // next spawn reuse slot 3.
    if (attributes[0] < nextFree) {
      nextFree = attributes[0];
    }
    attributes[0] = -1;
    owner = null;
    activeCount--;
  }

  public static void paintSlot(Graphics g, int slot) {
    if (slot < 0 || slot >= pool.length) {
      return;
    }
    Projectile proj = pool[slot];

    int x = pool[slot].attributes[6] - Camera.getViewX();
    int y = pool[slot].attributes[7] - Camera.getViewY();

    // Type bit 0x20 is passed as drawFrame's final flag.
    GameState.spriteSheets[proj.attributes[3]].drawFrame(g, proj.attributes[4],
        proj.frameState[0], x, y, (proj.attributes[2] & 0x20) == 32);
  }

  public static void drawShadows() {
    for (int i = 0; i < pool.length; i++) {
      if (pool[i].attributes[0] >= 0) {
        GameState.markDirty( (short) i, (byte) 2,
                             (short) pool[i].attributes[6],
                             (short) pool[i].attributes[7], (short) 50);
      }
    }
  }

  public static void updateAll() {

    Projectile proj;
    int i = pool.length - 1;
    short[] box;
    boolean hasAttackBox;
    for (; i >= 0; i--) {
      boolean ended = false;
      if (pool[i].attributes[0] < 0) {
        continue;
      }
      proj = pool[i];
      SpriteSheet sheet = GameState.spriteSheets[proj.attributes[3]];
      sheet.nextFrame(proj.attributes[4], proj.frameState);

      // A finishing projectile neither collides nor moves; its slot is released when the end
      // animation wraps.
      if (proj.attributes[1] == 1) {
        if (proj.atFrameEnd()) {
          proj.release();
        }

        continue;
      }

      hasAttackBox = false;

      box = GameState.spriteSheets[proj.attributes[3]].getRect((byte) 2,
          proj.attributes[4], proj.frameState[0]);

      if (box[0] != 0 || box[1] != 0 || box[1] != 0 || box[2] != 0) {
        hasAttackBox = true;
      }

      // The frame's box is shifted by the projectile's position before the overlap tests.
      GameUtils.offsetRect(box, proj.attributes[6], proj.attributes[7]);
      // Type bit 4 tests the GameState.npcs entries and the actors in npcIndices, only on frames
      // with an attack box; bit 0x40 lets a projectile keep going after a hit.
      if ( (proj.attributes[2] & 4) == 4 && hasAttackBox) {

        for (int j = 0; j < GameState.npcs.length; j++) {
          if (GameUtils.rectsOverlap(box, GameState.npcs[j].getBodyRect())) {
            if (GameState.npcs[j].attack(proj)) {
              if ( (proj.attributes[2] & 0x40) != 0x40) {
                ended = true;
              }

            }
          }
        }

        Actor actor;
        int j = GameState.npcCount;
        while (--j >= 0) {
          if ( (actor = GameState.actors[GameState.npcIndices[j]]) ==
              null) {
            continue;
          }

          if (GameUtils.rectsOverlap(box, actor.getBodyRect())) {
            if (actor.attack(proj)) {
              if ( (proj.attributes[2] & 0x40) != 0x40) {
                ended = true;
              }

            }
          }
        }
      }

      // Bits 8 and 0x10 test every active actor, whether or not the frame has an attack box; the
      // labelled break stops at the first hit that ends a projectile without bit 0x40.
      keysearch: if ( ( (proj.attributes[2] & 8) == 8) ||
                     ( (proj.attributes[2] & 0x10) == 0x10)) {
        int j = GameState.actorCount;
        while (--j >= 0) {
          Actor actor;
          if ( (actor = GameState.actors[GameState.activeIndices[j]]) == null) {
            continue;
          }

          if (GameUtils.rectsOverlap(box, actor.getBodyRect())) {
            if (actor.attack(proj)) {
              if ( (proj.attributes[2] & 0x40) != 0x40) {
                ended = true;
                break keysearch;
              }

            }
          }
        }
      }

      // A projectile with bit 0x40 ends when its animation wraps instead of on a hit.
      if ( (proj.attributes[2] & 0x40) == 0x40 && proj.atFrameEnd()) {
        ended = true;
      }

      if (!ended) {
        // homing: steer towards the player
        if ( (proj.attributes[2] & 0x100) == 0x100) {
          int angle = GameUtils.angleOf(GameState.player.data[8] -
                                     proj.attributes[6],
                                     GameState.player.data[9] -
                                     proj.attributes[7]);
          // Homing recomputes both velocity and acceleration every tick from the angle to the
          // player.
          proj.attributes[14] = angle;
          proj.attributes[15] = angle;
          int speed = proj.attributes[9];
          proj.attributes[12] = GameUtils.projectX(speed, angle);
          proj.attributes[13] = GameUtils.projectY(speed, angle);
          speed = proj.attributes[8];
          proj.attributes[10] = GameUtils.projectX(speed, angle);
          proj.attributes[11] = GameUtils.projectY(speed, angle);
        }

        // The step uses the velocity from before this tick's acceleration is added, so the
        // acceleration shows on the next tick.
        int lx = proj.attributes[6];
        int ly = proj.attributes[7];
        int nx = lx + proj.attributes[10];
        int ny = ly + proj.attributes[11];

        proj.attributes[10] += proj.attributes[12];
        proj.attributes[11] += proj.attributes[13];

        // The new point must lie inside both the camera view and the map, or the projectile
        // finishes. Inside both, bit 1 moves it regardless of collision, bit 2 only onto a cell
        // with collision 0, and a type with neither bit finishes at once.
        if (GameUtils.inRect(nx, ny, Camera.viewRect[0], Camera.viewRect[1],
                          Camera.viewRect[2] - 1,
                          Camera.viewRect[3] - 1) &&
            GameUtils.inRect(nx, ny, 0, 0,
                          Collision.getMapWidth() - 1,
                          Collision.getMapHeight() - 1)) {
          if ( ( (proj.attributes[2] & 1) == 1) ||
              (proj.attributes[2] & 2) == 2 &&
              Collision.getCollision(nx, ny) == 0) {
            proj.attributes[6] = nx;
            proj.attributes[7] = ny;

          }

          else {
            proj.finish();
          }

        }

        else {
          proj.finish();
        }

      }

      else {
        proj.finish();
      }

    }

  }
}
