/*
 * Runs a friendly or hostile actor as a state machine over the inherited data array, where data[3]
 * holds the state and data[15] the facing direction. init copies per-type values from data into
 * the stats array, and onStateChange picks each state's animation from stateFrames. Every tick
 * first refreshes the target and forces the dying state 8 once stats[4] is used up, then lets the
 * inherited tick run; only when that returns false does the chase (11) and follow (13) logic below
 * run. The idle, walk, attack, hurt and dying handlers choose their next state through the same
 * three arc checks, canChase, inAttackRange and inMeleeRange, each testing the target against the
 * facing angle with its own pair of values from stats.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends Walker {

  // animation frames per state, indexed by (variant << 2) + direction; the variant is the attack
  // mode in state 5 and the knockback in state 6
  static private short[][] stateFrames = {
    /*0*/ {0, 0, 1, 2 },
    /*1*/ {3, 3, 4, 5 },
    /*2*/ {0, 0, 1, 2 },
    /*3*/ {0, 0, 1, 2 },
    /*4*/ {3, 3, 4, 5 },
    /*5*/ {6, 6, 7, 8, 9, 9, 10, 11},
    /*6*/ {15, 15, 16, 17, 18, 18, 19, 20},
    /*7*/ {12, 12, 13, 14},
    /*8*/ {21, 21, 22, 23},
    /*9*/ {3, 3, 4, 5 },
    /*10*/{0, 0, 1, 2 },
    /*11*/{3, 3, 4, 5 },
    /*12*/{3, 3, 4, 5 },
    /*13*/{3, 3, 4, 5 }
  };

  public Monster() {
  }

  /**
   * stats[41] copies stats[30] and stats[42] is stats[31] less 30, so the attack arc shares the
   * chase arc's first value and has a smaller second one, e.g. 120 becomes 90. super.init runs
   * last, after the stats array exists.
   */
  public final void init() {
    stats = new int[48];
    stats[8] = data[28];
    stats[9] = data[29];
    stats[32] = data[26];
    stats[33] = data[25];
    stats[30] = data[24];
    stats[31] = data[23];
    stats[41] = stats[30];
    stats[42] = stats[31] - 30;
    stats[2] = data[22];
    stats[3] = data[50];
    stats[21] = data[51];
    stats[35] = data[30];
    stats[38] = data[31];
    stats[34] = data[32];
    stats[37] = data[33];
    stats[36] = data[34];
    stats[18] = data[44];
    stats[19] = data[46];
    stats[20] = data[48];
    stats[4] = stats[5] = data[39];
    stats[10] = data[40];
    stats[39] = data[27];
    stats[40] = data[41];
    stats[43] = data[42];
    stats[44] = data[43];
    super.init();
  }

  public final void onStateChange() {
    int variant;
    switch (data[3]) {
      case 5:
        variant = this.mode;
        break;
      case 6:
        variant = this.knockback;
        break;
      default:
        variant = 0;
    }
    // Rows with four entries are only read with variant 0; in states 5 and 6 a variant of 1
    // selects the second group of four, e.g. state 5, mode 1, direction 2 reads index 6, which is
    // frame 10.
    super.initializeAnim(stateFrames[data[3]][(variant << 2) + data[15]]);

  }

  public final boolean tick() {

    // The target is refreshed before any of the range checks below use it.
    findNearestTarget();
    boolean moved;

    // Runs before super.tick so the dying state takes over in the same frame; the data[3] != 8
    // test keeps an already dying monster from re-entering state 8 on every tick.
    if ((stats[4] <= 0) && (data[3] != 8)) { // health depleted
      setState((short)8);
    }

    // When the inherited tick has handled the current state, the cases below are skipped.
    if (super.tick()) {
      return true;
    }

    switch (data[3]) {

      case 11:

        // Re-aims at the target only while cooldownCounter is zero and then reloads it from
        // stats[38]; a blocked step or a target outside the chase arc drops back to state 0 with a
        // 15-tick cooldown.
        stateTimer++;
        if ( (stateTimer > 0) || atFrameEnd()) {
          if (cooldownCounter == 0) {
            setDirection(directionTo(getTarget()));
            cooldownCounter = (byte) stats[38];
          }
        }
        moved = tryMove(data[15]);
        if (!canChase() || !moved) {
          cooldown = 15;
          setState((short)0);
        }

        // Attack choice repeated in several handlers: inside the melee arc, attack in mode 0 if
        // attackCooldown is zero, otherwise enter state 1; inside only the attack arc, attack in
        // mode 1 once the cooldown is zero. stats[40] must be positive for either.
        if (inAttackRange() && stats[40] > 0) {
          if (inMeleeRange()) {
            if (attackCooldown == 0) {
              mode = 0;
              setState((short) 5);
            }
            else {
              setState((short) 1);
            }
          }
          else if (attackCooldown == 0) {
            mode = 1;
            setState((short) 5);
          }

        }

        // This melee check is not gated by stats[40], so a monster with stats[40] of 0 still
        // starts a mode 0 attack when the target is in the melee arc.
        if (inMeleeRange() && attackCooldown == 0) {
          mode = 0;

          setState((short) 5);
        }

        return true;

      case 12:
        // State 12 does nothing here; returning true stops further processing for this tick.
        return true;

      case 13:

        // A blocked step picks a random direction, steps once and restarts state 13.
        moved = tryMove(data[15]);
        if (!moved) {
          setDirection( (short)GameUtils.random(4));
          tryMove(data[15]);
          setState((short)13);
        }

        // Attacking takes priority over chasing, and chasing over following; at the end of the
        // animation shouldFollow chooses between another follow cycle and a 10-tick idle.
        if (inAttackRange() && stats[40] > 0) {

          if (inMeleeRange()) {
            if (attackCooldown == 0) {
              mode = 0;

              setState((short) 5);
            }
            else {
              setState((short) 1);
            }
          }
          else if (attackCooldown == 0) {
            mode = 1;
            setState((short) 5);
          }

          break;
        }

        if (canChase()) {

          setState((short)11);
          break;
        }

        if (atFrameEnd()) {

          if (shouldFollow()) {
            setState((short)13);
          }
          else {
            cooldown = 10;
            setState((short)0);
          }

        }
        break;

      default:
        break;
    }

    return false;
  }

  /**
   * The cooldown set by other handlers (10 or 15 ticks) must reach zero before any decision is
   * made. If the target is in the attack arc but only a mode 1 attack is possible and it is still
   * cooling down, the monster stays idle this tick.
   */
  public final void onIdle() {

    if (cooldown > 0) {
      cooldown--;
    }
    else if (inAttackRange() && stats[40] > 0) {

      if (inMeleeRange()) {
        if (attackCooldown == 0) {
          mode = 0;

          setState((short) 5);
        }
        else {
          setState((short) 1);
        }
        return;
      }
      else if (attackCooldown == 0) {
        mode = 1;

        setState((short) 5);
        return;
      }

    }
    else {
      if (canChase()) {

        setState((short)11);
        return;
      }

      // Outside every arc, a friendly monster follows only when shouldFollow agrees, while any
      // other monster enters state 1.
      if (isFriendly()) {

        if (shouldFollow()) {
          setState((short)13);

        }

      }
      else {

        setState((short)1);

      }

    }

  }

  public final void onWait() {

    // On a blocked step the monster turns around and idles for 10 ticks; there is no return here,
    // so the attack and chase checks below can still replace state 0 in the same call.
    boolean moved = tryMove(data[15]);
    if (!moved) {
      setDirection(getOppositeDirection());
      cooldown = 10;
      setState((short) 0);
    }

    if (inAttackRange() && stats[40] > 0) {
      if (inMeleeRange()) {
        if (attackCooldown == 0) {
          mode = 0;

          setState((short)5);
        }
        else {
          setState((short) 1);
        }
        return;
      }
      else if (attackCooldown == 0) {
        mode = 1;
        setState((short)5);
        return;
      }

    }
    else {

      if (canChase()) {

        setState((short)11);
        return;
      }

      // At the end of the walk animation a new direction is picked: random by default, but with
      // the target closer than stats[42] a 50 percent roll faces it toward the target; then the
      // monster idles for 10 ticks.
      if (atFrameEnd()) {

        int direction = GameUtils.random(4);

        int d = GameUtils.distance(getTarget().data[8] - data[8],
                                getTarget().data[9] - data[9]);
        boolean inRange = stats[42] > d;

        if (inRange) {
          if (GameUtils.rollChance(50)) {
            direction = directionTo(getTarget());
          }
        }

        setDirection( (short) direction);
        cooldown = 10;
        setState((short) 0);
      }

    }

  }

  public final void onSpecial() {
    int hit = 0;

    // A positive frame parameter advances frameState[1] each tick until a hit has landed, since
    // stateChanged is set from the hit result below.
    if (!stateChanged && getFrameParam() > 0) {
      frameState[1] += getFrameParam();
    }

    if (isHitFrame()) {

      stepOnce();

      if (hasAttackBox()) {

        // Friendly monsters test their attack box against every active actor except themselves;
        // hostile ones test every entry of GameState.npcs and the actors listed in npcIndices.
        if (isFriendly()) {

          int i = GameState.actorCount;
          while (--i >= 0) {

            Actor actor;
            if ( (actor = GameState.actors[GameState.activeIndices[i]]) != null && actor != this && actor.isActive()) {
              short[] sa1, sa2;
              sa1 = getAttackRect();
              sa2 = actor.getBodyRect();
              if (GameUtils.rectsOverlap(sa1, sa2)) {
                if (actor.attackActor(this)) {
                  hit = 1;
                }
              }

            }

          }

        }
        else if (isHostile()) {

          for (int i = 0; i < GameState.npcs.length; i++) {
            if (GameUtils.rectsOverlap(getAttackRect(), GameState.npcs[i].getBodyRect())) {
              if (GameState.npcs[i].attackActor(this)) {
                hit = 1;

              }

            }

          }

          Actor actor;

          int j = GameState.npcCount;
          while (--j >= 0) {

            if ( (actor = GameState.actors[GameState.npcIndices[j]]) != null && actor != this && actor.isActive()) {
              short[] sa1, sa2;
              sa1 = getAttackRect();
              sa2 = actor.getBodyRect();
              if (GameUtils.rectsOverlap(sa1, sa2)) {
                if (actor.attackActor(this)) {
                  hit = 1;
                }
              }
            }

          }

        }

        stateChanged = hit == 1;
        // A mode 1 attack with stats[40] equal to 1 fires a projectile from the attack box toward
        // the target's position with 18 subtracted from y. Type 1029 carries bit 4, which
        // Projectile.updateAll tests against the npc lists; type 9 carries bit 8, which it tests
        // against all active actors. Frames come from a block of 9 per stats[43], offset by the
        // octant: stats[43] of 2 and octant 3 give start frame 21 and end frame 26.
        if (mode == 1 && stats[40] == 1) {

          int type = 1029;
          if (hasTypeFlag(1)) {
            type = 9;
          }

          short[] box = getAttackRect();

          int angle = GameUtils.angleOf(getTarget().data[8] - box[0],
                                     getTarget().data[9] - 18 - box[1]);

          short sector = Actor.angleToOctant(angle, 8);

          Projectile.spawn(null, type, GameState.spriteSetId,
                           0 + stats[43] * 9 + sector, 8 + stats[43] * 9,
                           box[0], box[1],
                           0, 0, angle, 13, stats[8], this,
                           false);

        }

      }

    }

    // The attack cooldown is only reloaded when the animation ends, and the monster returns to
    // state 0 before the inherited handler runs.
    if (atFrameEnd()) {
      attackCooldown = (short) stats[35];
      setState((short) 0);
    }

    super.onSpecial();
  }

  public final void onAction() {
    stateTimer++;
    if (stateTimer == 1) {

      // Shown once, on the first tick of this state.
      addFloatingText(-1, "\u9632\u5fa1");
    }

    // For this one backward step stats[2] is replaced by the current frame's duration from the
    // sprite sheet, then restored so the value copied from data[22] in init is kept.
    short speed = (short) stats[2];
    stats[2] = GameState.spriteSheets[data[6]].getFrameDuration(data[7],
        frameState[0]);
    tryMove(getOppositeDirection());
    stats[2] = speed;

    if (atFrameEnd()) {

      // At the end of the animation a stats[37] percent roll starts a mode 0 counterattack;
      // otherwise the monster returns to state 0.
      if (GameUtils.rollChance(stats[37])) {
        mode = 0;

        setState((short)5);
      }
      else {
        setState((short) 0);
      }

    }

  }

  public final void onHurt() {
    boolean recovered = false;
    stateTimer++;
    // Knockback 0 and 1 push back with knockbackStep; knockback 2 moves along an angle and, on the
    // last frame with frameState[1] above 20, can recover early when rollChance(1, 100) passes.
    switch (knockback) {
      case 0:

        knockbackStep();
        break;

      case 1:

        knockbackStep();
        break;
      case 2:

        knockbackAlongAngle();
        if (frameState[0] + 1 >= GameState.spriteSheets[data[6]].getFrameCount(data[7])) {
          if (frameState[1] > 20) {
            if (GameUtils.rollChance(1, 100)) {
              recovered = true;

            }

          }

        }

        break;
      default:
    }

    // Reads as recovered or (stateTimer above 1 and animation ended), so the hurt state lasts at
    // least two ticks unless recovered; knockback is reset so the next hurt starts with variant 0.
    if (recovered || (stateTimer > 1) && atFrameEnd()) {
      setState((short) 0);
      knockback = 0;

    }

  }

  /**
   * Waits one tick, then at the end of the death animation while deathHandled is false rolls
   * data[35] separately for each of the three drop kinds; kinds 0 and 1 accept an index of 0, kind
   * 2 needs data[38] above 0.
   */
  public final void onDying() {
    stateTimer++;
    if (stateTimer <= 1) {
      return;
    }

    if (atFrameEnd() && !deathHandled) {

      if (GameUtils.rollChance(data[35]) && data[37] >= 0) {

        ItemDrop.create((byte) 0, data[37]);
      }

      if (GameUtils.rollChance(data[35]) && data[36] >= 0) {

        ItemDrop.create((byte) 1, data[36]);
      }

      if (GameUtils.rollChance(data[35]) && data[38] > 0) {
        ItemDrop.create((byte) 2, data[38]);
      }

      // A positive stats[47] takes stats[45] gold back from the player and removes the floating
      // text keyed by stats[47]; clearing stats[47] keeps this from running twice.
      if (stats[47] > 0) {

        GameState.player.addGold( -stats[45]);
        GameState.player.floatingTexts.remove(String.
                                       valueOf(stats[47]));
        stats[47] = 0;
      }

    }

    super.onDying();
  }

  /**
   * Shared gate used by all three arc checks: a hostile monster fails when its Player2 target is
   * outside GameUtils.inRange, and a friendly monster never engages a Player2. Otherwise the
   * target must lie in the arc around the facing angle given by stats[30] and stats[31].
   */
  public final boolean canChase() {

    if (isHostile()) {
      if (targetActor instanceof Player2 ) {
        if (!GameUtils.inRange(data[8], data[9],
                            targetActor.data[8], targetActor.data[9])) {
          return false;
        }

      }
    }

    if (isFriendly()) {
      if (targetActor instanceof Player2 ) {
        return false;
      }

    }

    int angle = Actor.directionToAngle(data[15]);

    return GameUtils.inArc(angle, data[8], data[9], stats[30],
                      stats[31], getTarget().data[8],
                      getTarget().data[9]);

  }

  /**
   * Same gate as canChase, with the arc values stats[41] and stats[42] set up in init.
   */
  private boolean inAttackRange() {

    if (isHostile()) {
      if (targetActor instanceof Player2 ) {
        if (!GameUtils.inRange(data[8], data[9],
                            targetActor.data[8], targetActor.data[9])) {
          return false;
        }

      }
    }

    if (isFriendly()) {
      if (targetActor instanceof Player2 ) {
        return false;
      }

    }

    int angle = Actor.directionToAngle(data[15]);

    return GameUtils.inArc(angle, data[8], data[9],
                      stats[41], stats[42],
                      getTarget().data[8], getTarget().data[9]);

  }

  /**
   * Same gate as canChase, with the arc values stats[32] and stats[33].
   */
  public final boolean inMeleeRange() {

    if (isHostile()) {
      if (targetActor instanceof Player2 ) {
        if (!GameUtils.inRange(data[8], data[9],
                            targetActor.data[8], targetActor.data[9])) {
          return false;
        }

      }
    }

    if (isFriendly()) {
      if (targetActor instanceof Player2 ) {
        return false;
      }

    }

    int angle = Actor.directionToAngle(data[15]);

    return GameUtils.inArc(angle, data[8], data[9],
                      stats[32], stats[33],
                      getTarget().data[8], getTarget().data[9]);

  }

  /**
   * Only friendly monsters follow, and they are first turned toward findTarget's result; for a
   * target other than Player2 the answer is always true. For a Player2 it is true only when the
   * target is inside the arc from stats[30] and stats[31] + 30 but not inside the arc from 256 and
   * stats[33] + 20. findTarget can change stats[44], so its three calls here may return different
   * actors.
   */
  private boolean shouldFollow() {
    Actor actor;
    if (isFriendly()) {
      actor = findTarget();
      setDirection(directionTo(actor));

      if (actor instanceof Player2 ) {
        if ( (actor = findTarget()) != null &&
            GameUtils.inArc(Actor.directionToAngle(data[15]),
                         data[8],
                         data[9], stats[30],
                         stats[31] + 30,
                         actor.data[8], actor.data[9])) {

          return ! ( (actor = findTarget()) != null &&
                    GameUtils.inArc(Actor.directionToAngle(data[15]),
                                 data[8],
                                 data[9], 256, stats[33] + 20,
                                 actor.data[8], actor.data[9]));
        }

        return false;
      }

      return true;
    }

    return false;

  }

  /**
   * Walks a chain of actors starting from the key in stats[44]. If the current actor's data[17]
   * names an event flag that is set, the player is returned; when the monster stands inside that
   * actor's bounds, stats[44] moves on to the key in the actor's data[16]. A negative stats[44] or
   * no matching actor also returns the player.
   */
  private Actor findTarget() {
    Actor actor;
    if (stats[44] >= 0 &&
        (actor = GameState.findActor(stats[44])) != null) {
      stats[46] = actor.data[17];

      if (stats[46] > 0 && GameState.eventFlags[stats[46]] > 0) {
        return GameState.player;

      }

      if (GameUtils.containsPoint(data[8], data[9], actor.getBoundsCache())) {
        stats[44] = actor.data[16];

      }

      return actor;
    }

    return GameState.player;
  }

  /**
   * Returns false without a hit unless bit 16 is set, and ignores hits in states 7 and 2 and in
   * state 6 while flashTimer is positive. The block chance is stats[36] when facing the attacker,
   * a third of it from behind and two thirds from the side: stats[36] of 30 gives 30, 10 and 20. A
   * block, unless statusEffects[2] is set, turns toward the attacker, enters state 7 and returns
   * false.
   */
  public final boolean attackActor(Actor actor) {
    int blockChance;
    if (!isBitSet(16)) {
      return false;
    }

    if ( (data[3] != 7 && data[3] != 2) &&
        (data[3] != 6 || flashTimer <= 0)) {
      if (directionTo(actor) == data[15]) {
        blockChance = stats[36];
      }
      else if (getOppositeDirection() == directionTo(actor)) {
        blockChance = stats[36] / 3;
      }
      else {
        blockChance = stats[36] / 3 << 1;

      }

      if (GameUtils.rollChance(blockChance) && !statusEffects[2]) {
        setDirection(directionTo(actor));

        setState((short)7);
        return false;
      }
      else {
        return super.attackActor(actor);
      }

    }

    return false;
  }

  /**
   * Same block rule as attackActor, measured toward the projectile's owner, but without the bit 16
   * check and without turning the monster on a block.
   */
  public final boolean attack(Projectile proj) {
    int blockChance;
    if ( (data[3] != 7 && data[3] != 2) &&
        (data[3] != 6 || flashTimer <= 0)) {
      if (directionTo(proj.owner) == data[15]) {
        blockChance = stats[36];
      }
      else if (getOppositeDirection() == directionTo(proj.owner)) {
        blockChance = stats[36] / 3;
      }
      else {
        blockChance = stats[36] / 3 << 1;

      }

      if (GameUtils.rollChance(blockChance) && !statusEffects[2]) {
        setState((short)7);
        return false;

      }

      return super.attack(proj);
    }

    return false;
  }

  public final void paint(Graphics g, int x, int y) {
    super.paint(g, x, y);

  }
}
