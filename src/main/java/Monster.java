import javax.microedition.lcdui.Graphics;

public final class Monster extends Walker {

  // animation frames per state, indexed by (mode << 2) + direction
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

  public final void init() {
    stats = new int[48];
    stats[8] = attrs[28];
    stats[9] = attrs[29];
    stats[32] = attrs[26];
    stats[33] = attrs[25];
    stats[30] = attrs[24];
    stats[31] = attrs[23];
    stats[41] = stats[30];
    stats[42] = stats[31] - 30;
    stats[2] = attrs[22];
    stats[3] = attrs[50];
    stats[21] = attrs[51];
    stats[35] = attrs[30];
    stats[38] = attrs[31];
    stats[34] = attrs[32];
    stats[37] = attrs[33];
    stats[36] = attrs[34];
    stats[18] = attrs[44];
    stats[19] = attrs[46];
    stats[20] = attrs[48];
    stats[4] = stats[5] = attrs[39];
    stats[10] = attrs[40];
    stats[39] = attrs[27];
    stats[40] = attrs[41];
    stats[43] = attrs[42];
    stats[44] = attrs[43];
    super.init();
  }

  public final void onStateChanged() {
    int mode;
    switch (attrs[3]) {
      case 5:
        mode = this.mode;
        break;
      case 6:
        mode = this.ammo;
        break;
      default:
        mode = 0;
    }
    super.setFrame(stateFrames[attrs[3]][(mode << 2) + attrs[15]]);

  }

  public final boolean tick() {

    findNearestTarget();
    boolean b;

    if ((stats[4] <= 0) && (attrs[3] != 8)) { // health depleted
      setState((short)8);
    }

    if ( (b=super.tick())) {
      return b;
    }

    switch (attrs[3]) {

      case 11:

        stateTimer++;
        if ( (stateTimer > 0) || isFrameZero()) {
          if (cooldownCounter == 0) {
            setDirection(directionToActor(getTarget()));
            cooldownCounter = (byte) stats[38];
          }
        }
        b = tryMove(attrs[15]);
        if (!canFly() || !b) {
          cooldown = 15;
          setState((short)0);
        }

        if (getFrameSet() && stats[40] > 0) {
          if (canAct()) {
            if (hitCooldown == 0) {
              mode = 0;
              setState((short) 5);
            }
            else {
              setState((short) 1);
            }
          }
          else if (hitCooldown == 0) {
            mode = 1;
            setState((short) 5);
          }

        }

        if (canAct() && hitCooldown == 0) {
          mode = 0;

          setState((short) 5);
        }

        return true;

      case 12:
        return true;

      case 13:

        b = tryMove(attrs[15]);
        if (!b) {
          setDirection( (short)Actor2.randomInt(4));
          tryMove(attrs[15]);
          setState((short)13);
        }

        if (getFrameSet() && stats[40] > 0) {

          if (canAct()) {
            if (hitCooldown == 0) {
              mode = 0;

              setState((short) 5);
            }
            else {
              setState((short) 1);
            }
          }
          else if (hitCooldown == 0) {
            mode = 1;
            setState((short) 5);
          }

          break;
        }

        if (canFly()) {

          setState((short)11);
          break;
        }

        if (isFrameZero()) {

          if (canRetreat()) {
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

  public final void onIdle() {

    if (cooldown > 0) {
      cooldown--;
    }
    else if (getFrameSet() && stats[40] > 0) {

      if (canAct()) {
        if (hitCooldown == 0) {
          mode = 0;

          setState((short) 5);
        }
        else {
          setState((short) 1);
        }
        return;
      }
      else if (hitCooldown == 0) {
        mode = 1;

        setState((short) 5);
        return;
      }

    }
    else {
      if (canFly()) {

        setState((short)11);
        return;
      }

      if (isAggressive()) {

        if (canRetreat()) {
          setState((short)13);

        }

      }
      else {

        setState((short)1);

      }

    }

  }

  public final void onWait() {

    boolean b = tryMove(attrs[15]);
    if (!b) {
      setDirection( (short) getOppositeDirection());
      cooldown = 10;
      setState((short) 0);
    }

    if (getFrameSet() && stats[40] > 0) {
      if (canAct()) {
        if (hitCooldown == 0) {
          mode = 0;

          setState((short)5);
        }
        else {
          setState((short) 1);
        }
        return;
      }
      else if (hitCooldown == 0) {
        mode = 1;
        setState((short)5);
        return;
      }

    }
    else {

      if (canFly()) {

        setState((short)11);
        return;
      }

      if (isFrameZero()) {

        int i = Actor2.randomInt(4);

        int d = Actor2.distance(getTarget().attrs[8] - attrs[8],
                                getTarget().attrs[9] - attrs[9]);
        boolean inRange = stats[42] > d;

        if (inRange) {
          if (Actor2.rollChance(50)) {
            i = directionToActor(getTarget());
          }
        }

        setDirection( (short) i);
        cooldown = 10;
        setState((short) 0);
      }

    }

  }

  public final void onDie() {
    int hit = 0;

    if (!stateChanged && getFrameStep() > 0) {
      animFrame[1] += getFrameStep();
    }

    if (isAtEnd()) {

      stepOnce();

      if (isBlocking()) {

        if (isAggressive()) {

          int i = GameState.actorCount;
          while (--i >= 0) {

            Actor actor;
            if ( (actor = GameState.actors[GameState.activeIndices[i]]) != null && actor != this && actor.isActive()) {
              short[] sa1, sa2;
              sa1 = getSpriteBox();
              sa2 = actor.getCollisionBox();
              if (Actor2.overlaps(sa1, sa2)) {
                if (actor.attackTarget(this)) {
                  hit = 1;
                }
              }

            }

          }

        }
        else if (isHostile()) {

          for (int i = 0; i < GameState.npcs.length; i++) {
            if (Actor2.overlaps(getSpriteBox(), GameState.npcs[i].getCollisionBox())) {
              if (GameState.npcs[i].attackTarget(this)) {
                hit = 1;

              }

            }

          }

          Actor actor;

          int j = GameState.npcCount;
          while (--j >= 0) {

            if ( (actor = GameState.actors[GameState.npcIndices[j]]) != null && actor != this && actor.isActive()) {
              short[] sa1, sa2;
              sa1 = getSpriteBox();
              sa2 = actor.getCollisionBox();
              if (Actor2.overlaps(sa1, sa2)) {
                if (actor.attackTarget(this)) {
                  hit = 1;
                }
              }
            }

          }

        }

        stateChanged = hit == 1;
        if (mode == 1 && stats[40] == 1) {

          int i = 1029;
          if (hasTypeFlag(1)) {
            i = 9;
          }

          short[] box = getSpriteBox();

          int angle = Actor2.angleOf(getTarget().attrs[8] - box[0],
                                     getTarget().attrs[9] - 18 - box[1]);

          short sector = Actor.angleToSector(angle, 8);

          Projectile.spawn(null, i, GameState.spriteSetId,
                           0 + stats[43] * 9 + sector, 8 + stats[43] * 9,
                           box[0], box[1],
                           0, 0, angle, 13, stats[8], this,
                           false);

        }

      }

    }

    if (isFrameZero()) {
      hitCooldown = (short) stats[35];
      setState((short) 0);
    }

    super.onDie();
  }

  public final void onTargetReached() {
    stateTimer++;
    if (stateTimer == 1) {

      addPopup(-1, "\u9632\u5fa1");
    }

    short i = (short) stats[2];
    stats[2] = GameState.spriteSheets[attrs[6]].getFrameDuration(attrs[7],
        animFrame[0]);
    tryMove(getOppositeDirection());
    stats[2] = i;

    if (isFrameZero()) {

      if (Actor2.rollChance(stats[37])) {
        mode = 0;

        setState((short)5);
      }
      else {
        setState((short) 0);
      }

    }

  }

  public final void onStun() {
    boolean b = false;
    stateTimer++;
    switch (ammo) {
      case 0:

        stepMove();
        break;

      case 1:

        stepMove();
        break;
      case 2:

        moveToward();
        if (animFrame[0] + 1 >= GameState.spriteSheets[attrs[6]].frameCounts[attrs[7]]) {
          if (animFrame[1] > 20) {
            if (Actor2.rollChance(1, 100)) {
              b = true;

            }

          }

        }

        break;
      default:
    }

    if (b || (stateTimer > 1) && isFrameZero()) {
      setState((short) 0);
      ammo = 0;

    }

  }

  public final void onRecover() {
    stateTimer++;
    if (stateTimer <= 1) {
      return;
    }

    if (isFrameZero() && !needsRedraw) {

      if (Actor2.rollChance(attrs[35]) && attrs[37] >= 0) {

        Loot.drop((byte) 0, attrs[37]);
      }

      if (Actor2.rollChance(attrs[35]) && attrs[36] >= 0) {

        Loot.drop((byte) 1, attrs[36]);
      }

      if (Actor2.rollChance(attrs[35]) && attrs[38] > 0) {
        Loot.drop((byte) 2, attrs[38]);
      }

      if (stats[47] > 0) {

        GameState.player.addGold( -stats[45]);
        GameState.player.popups.remove(String.
                                       valueOf(stats[47]));
        stats[47] = 0;
      }

    }

    super.onRecover();
  }

  public final boolean canFly() {

    boolean b;
    if (isHostile()) {
      if (target instanceof Player2 ) {
        if (! (b = Actor2.isNear(attrs[8], attrs[9],
                            target.attrs[8], target.attrs[9]))) {
          return false;
        }

      }
    }

    if (isAggressive()) {
      if (target instanceof Player2 ) {
        return false;
      }

    }

    int i = Actor.directionToAngle(attrs[15]);

    return Actor2.inArc(i, attrs[8], attrs[9], stats[30],
                      stats[31], getTarget().attrs[8],
                      getTarget().attrs[9]);

  }

  private boolean getFrameSet() {

    boolean b;
    if (isHostile()) {
      if (target instanceof Player2 ) {
        if (! (b = Actor2.isNear(attrs[8], attrs[9],
                            target.attrs[8], target.attrs[9]))) {
          return false;
        }

      }
    }

    if (isAggressive()) {
      if (target instanceof Player2 ) {
        return false;
      }

    }

    int i = Actor.directionToAngle(attrs[15]);

    return Actor2.inArc(i, attrs[8], attrs[9],
                      stats[41], stats[42],
                      getTarget().attrs[8], getTarget().attrs[9]);

  }

  public final boolean canAct() {

    boolean b;
    if (isHostile()) {
      if (target instanceof Player2 ) {
        if (! (b = Actor2.isNear(attrs[8], attrs[9],
                            target.attrs[8], target.attrs[9]))) {
          return false;
        }

      }
    }

    if (isAggressive()) {
      if (target instanceof Player2 ) {
        return false;
      }

    }

    int angle = Actor.directionToAngle(attrs[15]);

    return Actor2.inArc(angle, attrs[8], attrs[9],
                      stats[32], stats[33],
                      getTarget().attrs[8], getTarget().attrs[9]);

  }

  private boolean canRetreat() {
    Actor actor;
    if (isAggressive()) {
      actor = findTarget();
      setDirection(directionToActor(actor));

      if (actor instanceof Player2 ) {
        if ( (actor = findTarget()) != null &&
            Actor2.inArc(Actor.directionToAngle(attrs[15]),
                         attrs[8],
                         attrs[9], stats[30],
                         stats[31] + 30,
                         actor.attrs[8], actor.attrs[9])) {

          return ! ( (actor = findTarget()) != null &&
                    Actor2.inArc(Actor.directionToAngle(attrs[15]),
                                 attrs[8],
                                 attrs[9], 256, stats[33] + 20,
                                 actor.attrs[8], actor.attrs[9]));
        }

        return false;
      }

      return true;
    }

    return false;

  }

  private Actor findTarget() {
    Actor actor;
    if (stats[44] >= 0 &&
        (actor = GameState.getActor(stats[44])) != null) {
      stats[46] = actor.attrs[17];

      if (stats[46] > 0 && GameState.actorFlags[stats[46]] > 0) {
        return GameState.player;

      }

      if (Actor2.inBox(attrs[8], attrs[9], actor.getBoundsCache())) {
        stats[44] = actor.attrs[16];

      }

      return actor;
    }

    return GameState.player;
  }

  public final boolean attackTarget(Actor actor) {
    int i;
    if (!hasFlag(16)) {
      return false;
    }

    if ( (attrs[3] != 7 && attrs[3] != 2) &&
        (attrs[3] != 6 || flashTimer <= 0)) {
      if (directionToActor(GameState.player) == attrs[15]) {
        i = stats[36];
      }
      else if (getOppositeDirection() == directionToActor(GameState.player)) {
        i = stats[36] / 3;
      }
      else {
        i = stats[36] / 3 << 1;

      }

      if (Actor2.rollChance(i) && !blocked[2]) {
        setDirection(directionToActor(actor));

        setState((short)7);
        return false;
      }
      else {
        return super.attackTarget(actor);
      }

    }

    return false;
  }

  public final boolean attackPlayer(Projectile proj) {
    int i;
    if ( (attrs[3] != 7 && attrs[3] != 2) &&
        (attrs[3] != 6 || flashTimer <= 0)) {
      if (directionToActor(GameState.player) == attrs[15]) {
        i = stats[36];
      }
      else if (getOppositeDirection() == directionToActor(GameState.player)) {
        i = stats[36] / 3;
      }
      else {
        i = stats[36] / 3 << 1;

      }

      if (Actor2.rollChance(i) && !blocked[2]) {
        setState((short)7);
        return false;

      }

      return super.attackPlayer(proj);
    }

    return false;
  }

  public final void paint(Graphics g, int x, int y) {
    super.paint(g, x, y);

  }
}
