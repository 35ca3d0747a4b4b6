import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
   /**
    * State recorded by the last setState; runScript resets this and stateChangedFrom to -1 after
    * each script update, so a script sees a change only in the first script update after it.
    */
   public int stateChangedTo;
   public int stateChangedFrom;
   /**
    * Per-instance record held by reference; index meanings follow from the accessors below, e.g.
    * getX reads data[8] and setDirection writes data[15].
    */
   public short[] data;
   /**
    * Numeric stats: index 2 is movement speed, 4 health clamped to 0..stats[5], 6 mana clamped to
    * 0..stats[7], 8 attack power and 9 defense, as the combat and status code uses them.
    */
   public int[] stats;
   /**
    * Colour table passed to drawFrameWithPalette; only read for types carrying type flag 32.
    */
   public short[] palette;
   protected boolean stateChanged;
   /**
    * Candidate position built by the movement methods before collision tests; it is set back to
    * data[8], data[9] whenever a move is rejected.
    */
   public short nextX;
   public short nextY;
   public short previousState;
   /**
    * Reset to 0 by every setState.
    */
   public int stateTimer = 0;
   public short cooldown = 0;
   public short attackCooldown = 0;
   /**
    * Animation cursor for the current action: [0] is the frame index and [1] the tick within that
    * frame; both being 0 marks the start of the action or its wrap-around, which atFrameEnd tests.
    */
   public short[] frameState = new short[2];
   /**
    * Target and final facing of a moveTo walk, read by updateMoveTo.
    */
   private short moveTargetX;
   private short moveTargetY;
   private short moveEndDirection;
   /**
    * Number of blocked steps during the current moveTo; the walk is abandoned when it reaches 4.
    */
   private int moveBlockedCount;
   /**
    * Count of actors walking under moveTo with bit 512 set; moveTo increments it and updateMoveTo
    * decrements it once when that bit is cleared.
    */
   public static byte movingActors;
   /**
    * Facing (data[15]) of the last attacker, copied in applyKnockback and used as the direction
    * for knockbackStep and knockbackFully.
    */
   public short pushDirection;
   /**
    * Angle from the hitting source towards this actor, set by setPushAngleFrom and followed by
    * knockbackAlongAngle.
    */
   private int pushAngle;
   public byte mode;
   public byte knockback;
   /**
    * Ticks left of the hit flash; set to 3 on damage and counted down in tick.
    */
   public byte flashTimer = 0;
   /**
    * When true, entering state 8 sets deathDelay to 50 and GameState.delayTicks to 10.
    */
   public boolean slowMotionDeath = false;
   public byte deathDelay = 0;
   public byte cooldownCounter = 0;
   /**
    * Single reusable array returned by getBoundsCache, so each call overwrites what an earlier
    * caller received.
    */
   private short[] boundsCache = new short[4];
   /**
    * Entries are String[]{text, age}; the text's first character picks the drawing style in
    * drawFloatingTexts and age is stored as a decimal string.
    */
   Vector floatingTexts = new Vector();
   /**
    * Icon action in sprite sheet 0 drawn above the actor; -1 means no icon.
    */
   public int iconId = -1;
   public byte[][] ruleTable;
   public byte[][] altRuleTable;
   public short kind;
   public short nextRule = 0;
   public byte[] currentRule;
   public boolean halted;
   public Vector pendingEvents = new Vector();
   public Actor targetActor = null;
   public boolean deathHandled = false;
   /**
    * Index into GameState.pathData for followPath; followPath sets it to -1 when a key carries end
    * flag 8.
    */
   int pathIndex;
   /**
    * Current key in that path, moved back and forth by followPath to bracket GameState.pathTick.
    */
   int pathStep = 0;
   /**
    * One-shot overlay animation in sprite sheet 2, started by startEffect and stopped by
    * drawEffect when it wraps.
    */
   private boolean showingEffect;
   private short effectAction;
   private short[] effectFrame = new short[2];
   /**
    * All six status arrays are indexed by status type: 0 scales speed down, 1 deals periodic
    * damage, 2 forces the idle state, and 3, 4 and 5 add to speed, attack and defense;
    * statusVisible only tracks whether the icon animation is still playing.
    */
   private boolean[] statusVisible = new boolean[6];
   public boolean[] statusEffects = new boolean[6];
   private int[] statusTimers = new int[6];
   public short[] statusAmounts = new short[6];
   /**
    * Action id in the status sprite sheet for each status type's icon.
    */
   private static byte[] statusIcons;
   private short[][] statusFrames = new short[6][2];

   static {
      statusIcons = new byte[]{3, 4, 5, 5, 3, 4};
   }

   /**
    * Stores the given array itself as data, so the write to data[3] also changes the caller's
    * array; the state is forced to 0, assets are loaded and only then the subclass init runs.
    */
   public void bindAttributes(short[] data) {
      this.data = data;
      this.data[3] = 0;
      GameState.loadActorAssets(this);
      this.init();
      this.deathHandled = false;
   }

   public final void clearEvents() {
      this.pendingEvents.removeAllElements();
   }

   /**
    * Writes data then stats; readInstanceData must read them back in this same order.
    */
   public void writeInstanceData(DataOutputStream stream) throws IOException {
      GameUtils.writeShorts(this.data, stream);
      GameUtils.writeInts(this.stats, stream);
   }

   /**
    * Assigns the arrays returned by the readers, in the order writeInstanceData wrote them.
    */
   public void readInstanceData(DataInputStream stream) throws IOException {
      this.data = GameUtils.readShorts(stream);
      this.stats = GameUtils.readInts(stream);
   }

   /**
    * Default ignores events; subclasses override it.
    */
   public void handleEvent(short event, boolean value) {
   }

   /**
    * data[2] holds the per-instance flag bits: setBit(16) followed by isBitSet(16) returns true,
    * and clearBit(16) makes it false again. Bit 16 makes the actor hittable, 128 marks health at
    * zero, 256 a finished death and 1024 a frozen animation.
    */
   public final void setBit(int mask) {
      this.data[2] |= mask;
   }

   public final void clearBit(int mask) {
      this.data[2] &= ~mask;
   }

   public final boolean isBitSet(int mask) {
      return (this.data[2] & mask) != 0;
   }

   /**
    * Type flags come from a per-type table indexed by data[0], so every actor of the same type
    * gives the same answer; the code here treats flag 1 as friendly, 2 as hostile, 32 as selecting
    * palette drawing and melee attacks, and 64 as solid.
    */
   public final boolean hasTypeFlag(int mask) {
      byte typeFlags = GameState.actorTypeFlags[this.data[0]];
      return (typeFlags & mask) != 0;
   }

   /**
    * Copies the bounds in data[10..13] into boundsCache and returns that shared array.
    */
   public final short[] getBoundsCache() {
      this.boundsCache[0] = this.data[10];
      this.boundsCache[1] = this.data[11];
      this.boundsCache[2] = this.data[12];
      this.boundsCache[3] = this.data[13];
      return this.boundsCache;
   }

   /**
    * Stage index 12 disables scripts for every actor. Otherwise a script slot in data[5] of 0 or
    * more runs while the actor is not halted; true is returned only when that update halted the
    * actor, which makes tick stop before its per-state handler.
    */
   public boolean runScript() {
      if(GameState.currentStageIndex == 12) {
         return false;
      }

      if(this.data[5] >= 0 && !this.halted) {
         GameState.updateActorScript(this);
         this.stateChangedTo = -1;
         this.stateChangedFrom = -1;
         if(this.halted) {
            return true;
         }
      }

      return false;
   }

   /**
    * Mode 100 makes tryMove skip terrain collision; changeHealth sets it to 0 for a Walker whose
    * health runs out.
    */
   public final void setMoveMode(short mode) {
      this.data[4] = mode;
   }

   /**
    * Runs one game tick; returns false only when data[3] matches no known state.
    */
   public boolean tick() {
      for(byte effect = 0; effect < this.statusEffects.length; ++effect) {
         if(this.statusEffects[effect]) {
            // Status timers count down every tick; removeStatus runs once the count reaches 0.
            --this.statusTimers[effect];
            if(this.statusTimers[effect] <= 0) {
               this.removeStatus(effect);
            }

            // Effects act when the remaining count is a multiple of 12: a type-1 status given
            // duration 3 starts at 37 ticks and first hurts at 36, then at 24 and 12.
            if(this.statusTimers[effect] % 12 == 0) {
               switch(effect) {
               case 1:
                  // Type 1 subtracts its amount each pulse and shows it as a damage number.
                  this.changeHealth(-this.statusAmounts[effect]);
                  if(this.statusAmounts[effect] > 0) {
                     this.addFloatingText(this.statusAmounts[effect], null);
                  }

                  // Periodic damage that drops health to zero kills the actor unless it is already
                  // dying; a Player2 does not credit a kill to the player.
                  if(this.isBitSet(128) && this.data[3] != 8) {
                     if(!(this instanceof Player2)) {
                        GameState.player.registerKill(this);
                     }

                     // Entering state 8 ends the periodic damage and advances the sprite one step
                     // at once.
                     this.setState((short)8);
                     this.statusTimers[effect] = 0;
                     this.removeStatus(effect);
                     this.applySprite();
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }

      // Countdowns stop at 0.
      if(this.cooldownCounter > 0) {
         --this.cooldownCounter;
      }

      if(this.flashTimer > 0) {
         --this.flashTimer;
      }

      if(this.attackCooldown > 0) {
         --this.attackCooldown;
      }

      // When the script halted the actor, nothing below runs this tick: no frame flags and no
      // state handler.
      if(this.runScript()) {
         return true;
      }

      // Actors with bit 2 play sound 4 on the first tick of any frame whose flags have bit 2.
      if(this.isBitSet(2)) {
         boolean soundFrame;
         if(this.data[6] >= 0 && GameState.spriteSheets[this.data[6]] != null) {
            int flags = GameState.spriteSheets[this.data[6]].getFrameFlags(this.data[7], this.frameState[0]);
            soundFrame = this.frameState[1] == 0 && (flags & 2) != 0;
         } else {
            soundFrame = false;
         }

         if(soundFrame) {
            GameState.playSound(4, 300);
         }
      }

      // For a Player2, frame flag 4 holds or releases other actors and frame flag 8 flips
      // GameState.frameToggle, again only on a frame's first tick.
      if(this instanceof Player2) {
         boolean groupFrame;
         if(GameState.spriteSheets[this.data[6]] != null) {
            int flags = GameState.spriteSheets[this.data[6]].getFrameFlags(this.data[7], this.frameState[0]);
            groupFrame = this.frameState[1] == 0 && (flags & 4) != 0;
         } else {
            groupFrame = false;
         }

         if(groupFrame) {
            // With keyboard input enabled the held actors are released; otherwise the player
            // followed by every entry of GameState.actors is held.
            if(GameState.keyboardEnabled) {
               GameState.releaseActors();
            } else {
               Actor[] actors = new Actor[GameState.actors.length + 1];
               actors[0] = GameState.player;

               for(int index = 1; index < actors.length; ++index) {
                  actors[index] = GameState.actors[index - 1];
               }

               GameState.holdActors(actors, 1);
            }
         }

         boolean toggleFrame;
         if(GameState.spriteSheets[this.data[6]] != null) {
            int flags = GameState.spriteSheets[this.data[6]].getFrameFlags(this.data[7], this.frameState[0]);
            toggleFrame = this.frameState[1] == 0 && (flags & 8) != 0;
         } else {
            toggleFrame = false;
         }

         if(toggleFrame) {
            GameState.frameToggle = !GameState.frameToggle;
         }
      }

      // Dispatch on state: 0 idle, 1 wait, 2 move, 3 has no handler, 4 moveTo walk, 5 special, 6
      // hurt, 7 action, 8 dying.
      switch(this.data[3]) {
      case 0:
         this.onIdle();
         return true;
      case 1:
         this.onWait();
         return true;
      case 2:
         this.onMove();
         return true;
      case 3:
         return true;
      case 4:
         this.onMoveTo();
         return true;
      case 5:
         this.onSpecial();
         return true;
      case 6:
         this.onHurt();
         return true;
      case 7:
         this.onAction();
         return true;
      case 8:
         this.onDying();
         return true;
      default:
         return false;
      }
   }

   public void onIdle() {
   }

   public void onMove() {
   }

   public void onWait() {
   }

   public void onMoveTo() {
      this.updateMoveTo();
   }

   public void onSpecial() {
   }

   public void onHurt() {
   }

   /**
    * An action state returns to idle once its animation wraps back to frame 0, tick 0.
    */
   public void onAction() {
      if(this.atFrameEnd()) {
         this.setState((short)0);
      }
   }

   /**
    * On the wrap of the dying animation, a pending deathDelay freezes the last frame and zeroes
    * GameState.delayTicks; otherwise the actor is marked finished: flag 128 cleared, 256 set and 8
    * and 16 cleared, which makes isActive false and paint skip the overlays.
    */
   public void onDying() {
      if(this.atFrameEnd()) {
         if(this.deathDelay > 0) {
            GameState.delayTicks = 0L;
            this.holdLastFrame(true);
            return;
         }

         this.clearBit(128);
         this.setBit(256);
         this.clearBit(8);
         this.clearBit(16);
      }
   }

   /**
    * Moves the actor along a keyframed path in GameState.pathData. Each key is 9 bytes: a 16-bit
    * key tick in bytes 0 and 1, an action id in byte 2, x in bytes 4 and 5, y in bytes 6 and 7,
    * and flag bits in byte 8.
    */
   final void followPath() {
      byte[] path;
      int stepCount = (path = GameState.pathData[GameState.currentPathSet][this.pathIndex]).length / 9;
      int offset;
      // Walks pathStep back or forward until it brackets GameState.pathTick; landing exactly on a
      // key applies that key and stops the search.
      while(true) {
         offset = this.pathStep * 9;
         byte flags = path[offset + 8];
         if(GameState.pathTick == GameState.readShort(path[offset], path[offset + 1])) {
            // A key is applied only on ticks divisible by 3: flags 2 or 4 make the actor
            // untargetable, flag 1 faces direction 1 and its absence direction 3, flag 8 ends the
            // path, and otherwise the key's position and action are taken.
            if(GameState.ticks % 3 == 0) {
               if((flags & 2) != 2 && (flags & 4) != 4) {
                  this.setBit(16);
               } else {
                  this.clearBit(16);
                  this.clearBit(8);
               }

               if((flags & 1) == 1) {
                  this.setDirection((short)1);
               } else {
                  this.setDirection((short)3);
               }

               if((flags & 8) == 8) {
                  this.pathIndex = -1;
                  return;
               }

               int action = path[offset + 2] & 0xff;
               this.data[8] = GameState.readShort(path[offset + 4], path[offset + 4 + 1]);
               this.data[9] = GameState.readShort(path[offset + 6], path[offset + 6 + 1]);
               this.initializeAnim((short)action);
            }
            break;
         }

         // Stops searching once pathTick is past the last key or strictly between this key and the
         // next.
         if(GameState.pathTick > GameState.readShort(path[path.length - 9], path[path.length - 9 + 1])
               || GameState.pathTick > GameState.readShort(path[offset], path[offset + 1]) && GameState.pathTick < GameState.readShort(path[offset + 9], path[offset + 9 + 1])) {
            break;
         }

         // Before the current key, step back; before the first key the actor loses bit 16 and
         // nothing moves.
         if(GameState.pathTick < GameState.readShort(path[offset], path[offset + 1])) {
            --this.pathStep;
            if(this.pathStep < 0) {
               this.clearBit(16);
               this.pathStep = 0;
               return;
            }
            continue;
         }

         // At or past the next key's tick, step forward and test again.
         if(GameState.pathTick >= GameState.readShort(path[offset + 9], path[offset + 9 + 1])) {
            ++this.pathStep;
         }
      }

      // interpolate the position between this key and the next one
      if(this.pathStep < stepCount - 1) {
         short fromX = GameState.readShort(path[offset + 4], path[offset + 4 + 1]);
         short fromY = GameState.readShort(path[offset + 6], path[offset + 6 + 1]);
         short toX = GameState.readShort(path[offset + 4 + 9], path[offset + 4 + 9 + 1]);
         short toY = GameState.readShort(path[offset + 6 + 9], path[offset + 6 + 9 + 1]);
         // Key ticks count 3 game ticks each, so the span is scaled by 3. Example: x from 100 to
         // 160 between keys at 10 and 20 gives span 30; with GameState.ticks at 45, elapsed is 15
         // and x becomes 100 + 60 * 15 / 30 = 130.
         int span = (GameState.readShort(path[offset + 9], path[offset + 9 + 1]) - GameState.readShort(path[offset], path[offset + 1])) * 3;
         int elapsed = GameState.ticks - GameState.readShort(path[offset], path[offset + 1]) * 3;
         this.data[8] = (short)(fromX + (toX - fromX) * elapsed / span);
         this.data[9] = (short)(fromY + (toY - fromY) * elapsed / span);
      }
   }

   /**
    * Draws nothing when the actor has no sheet id or the sheet is not loaded; facing 1 draws
    * mirrored. Any exception is printed and only skips the rest of this actor's drawing.
    */
   public void paint(Graphics graphics, int x, int y) {
      try {
         short sheetId;
         if((sheetId = this.data[6]) < 0) {
            return;
         }

         SpriteSheet sheet;
         if((sheet = GameState.spriteSheets[sheetId]) == null) {
            return;
         }

         // Type flag 32 draws with this actor's palette.
         if(!this.hasTypeFlag(32)) {
            sheet.drawFrame(graphics, this.data[7], this.frameState[0], x, y, this.data[15] == 1);
         } else {
            sheet.drawFrameWithPalette(graphics, this.data[7], this.frameState[0], x, y, this.data[15] == 1, this.palette);
         }

         // Finished actors (bit 256) draw only their body, without texts, icon, effect or status
         // icons.
         if(!this.isBitSet(256)) {
            this.drawFloatingTexts(graphics, x, y);
            this.drawIcon(graphics, x, y - 25);
            this.drawEffect(graphics, x, y - 25);
            this.drawStatusEffects(graphics, x, y);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The icon is only stored; drawIcon shows it on each paint until it is set to -1.
    */
   public final void setIcon(int icon) {
      if(this.iconId != icon) {
         this.iconId = icon;
      }
   }

   public final void drawIcon(Graphics graphics, int x, int y) {
      if(this.iconId != -1) {
         GameState.drawSprite(graphics, (byte)0, this.iconId, x, y, false);
      }
   }

   /**
    * The effect id is offset by 21 into sprite sheet 2's actions and restarts from frame 0.
    */
   public final void startEffect(int effect) {
      this.showingEffect = true;
      this.effectAction = (short)(effect + 21);
      this.effectFrame[0] = 0;
      this.effectFrame[1] = 0;
   }

   /**
    * Advancing happens while drawing, so the effect runs at the paint rate; it ends after
    * nextFrame wraps back to frame 0, tick 0.
    */
   public final void drawEffect(Graphics graphics, int x, int y) {
      if(!this.showingEffect) {
         return;
      }

      SpriteSheet sheet;
      (sheet = GameState.spriteSheets[2]).nextFrame(this.effectAction, this.effectFrame);
      sheet.drawFrame(graphics, this.effectAction, this.effectFrame[0], x, y, false);
      if(this.effectFrame[0] == 0 && this.effectFrame[1] == 0) {
         this.showingEffect = false;
      }
   }

   /**
    * Each call raises every drawn entry's age by 1 and lifts it 4 pixels per age unit; the width
    * passed to drawImageText is the character count times a fixed glyph width, centred on x.
    */
   public final void drawFloatingTexts(Graphics graphics, int x, int y) {
      boolean expired = false;

      for(int index = 0; index < this.floatingTexts.size(); ++index) {
         String[] entry;
         int age = Integer.parseInt((entry = (String[])this.floatingTexts.elementAt(index))[1]);
         // "-" marks a damage number: the larger label font for ages up to 4, then the smaller
         // popup font. "*" marks a critical hit drawn the other way round, small first then the
         // 25-pixel critical font, "$" uses the bonus font throughout, and any other text is drawn
         // with the current font.
         if(entry[0].startsWith("-")) {
            if(++age > 4) {
               int halfWidth = entry[0].length() * 12 >> 1;
               TextDraw.drawImageText(graphics, GameState.popupFontBuff, entry[0],
                     new int[]{0, x - halfWidth, y - 25 - (age << 2) - 11, halfWidth << 1, 11});
            } else {
               int halfWidth = entry[0].length() * 15 >> 1;
               TextDraw.drawImageText(graphics, GameState.labelFontBuff, entry[0],
                     new int[]{0, x - halfWidth, y - 25 - (age << 2) - 15, halfWidth << 1, 15});
            }
         } else if(entry[0].startsWith("*")) {
            String text = entry[0].substring(1);
            if(++age > 4) {
               int halfWidth = text.length() * 25 >> 1;
               TextDraw.drawImageText(graphics, GameState.criticalFontBuff, text, new int[]{0, x - halfWidth, y - 25 - (age << 2) - 25, halfWidth << 1, 25});
            } else {
               int halfWidth = text.length() * 12 >> 1;
               TextDraw.drawImageText(graphics, GameState.labelFontBuff, text, new int[]{0, x - halfWidth, y - 25 - (age << 2) - 11, halfWidth << 1, 11});
            }
         } else if(entry[0].startsWith("$")) {
            String text = entry[0].substring(1);
            ++age;
            int halfWidth = text.length() * 12 >> 1;
            TextDraw.drawImageText(graphics, GameState.bonusFontBuff, text, new int[]{0, x - halfWidth, y - 25 - (age << 2) - 11, halfWidth << 1, 11});
         } else if(++age > 0) {
            TextDraw.drawText(graphics, entry[0], x, y - 20 - (age << 2), Graphics.HCENTER | Graphics.BOTTOM, 15776265, 0);
         }

         // An entry is kept until its age reaches 10; only the oldest entry, index 0, is removed
         // per call.
         if(age < 10) {
            entry[1] = String.valueOf(age);
            this.floatingTexts.setElementAt(entry, index);
         } else {
            expired = true;
         }

         // Stops at the first entry that has not yet risen a full font height, so later entries
         // are neither drawn nor aged until it has; with a 16-pixel font an entry of age 3 (12
         // pixels) holds back the rest.
         if(age << 2 < graphics.getFont().getHeight()) {
            break;
         }
      }

      if(expired) {
         this.floatingTexts.removeElementAt(0);
      }
   }

   public abstract void init();

   /**
    * Handles a projectile hit. Only hittable actors (bit 16) of type 32, 1, 2 or 4 that are not
    * dying take it; the result is true whenever the hit was taken, even for zero damage.
    */
   public boolean attack(Projectile projectile) {
      if(!this.isBitSet(16)) {
         return false;
      }

      if(!this.hasTypeFlag(32) && !this.hasTypeFlag(1) && !this.hasTypeFlag(2) && !this.hasTypeFlag(4) || this.data[3] == 8) {
         return false;
      }

      int damage;
      // Damage is the projectile's attribute 16 minus this actor's defense stats[9]; a type-32
      // actor shows it in the bonus font with a "$" prefix.
      if((damage = this.takeDamage(projectile.attributes[16], this.stats[9])) > 0) {
         if(this.hasTypeFlag(32)) {
            this.addFloatingText(0, "$" + String.valueOf(-damage));
         } else {
            this.addFloatingText(damage, null);
         }

         this.flashTimer = 3;
      }

      // A type-32 actor without flags 1, 2 or 4 goes straight to dying at zero health, or is
      // pushed away from the projectile's owner and hurt; the other types take the owner's
      // knockback.
      if(!this.hasTypeFlag(2) && !this.hasTypeFlag(1) && !this.hasTypeFlag(4)) {
         if(this.hasTypeFlag(32)) {
            if(this.isBitSet(128)) {
               this.knockback = 0;
               this.setState((short)8);
            } else {
               this.setPushAngleFrom(projectile.owner.data[8], projectile.owner.data[9]);
               this.setState((short)6);
            }
         }
      } else {
         this.applyKnockback(projectile.owner);
      }

      return true;
   }

   /**
    * Handles a hit from another actor; unlike projectile hits, type 8 can be hit here too.
    */
   public boolean attackActor(Actor attacker) {
      if(!this.isBitSet(16)) {
         return false;
      }

      if(!this.hasTypeFlag(32) && !this.hasTypeFlag(1) && !this.hasTypeFlag(2) && !this.hasTypeFlag(4) && !this.hasTypeFlag(8) || this.data[3] == 8) {
         return false;
      }

      // A Player2 attacker of type 32 uses getAttackPower, doubled on a successful roll against
      // stats[33], which also selects the "*" critical text; other type-32 attackers have power 0
      // and all other attackers use their stats[8].
      boolean meleeAttacker = attacker.hasTypeFlag(32);
      boolean critical = false;
      int power;
      if(meleeAttacker) {
         if(attacker instanceof Player2) {
            power = ((Player2)attacker).getAttackPower();
         } else {
            power = 0;
         }

         if(attacker instanceof Player2 && GameUtils.rollChance(attacker.stats[33])) {
            power <<= 1;
            critical = true;
         }
      } else {
         power = attacker.stats[8];
      }

      int damage;
      if((damage = this.takeDamage(power, this.stats[9])) > 0) {
         if(critical) {
            this.addFloatingText(0, "*" + String.valueOf(-damage));
         } else {
            this.addFloatingText(damage, null);
         }

         this.flashTimer = 3;
      }

      // Only type-32 attackers knock back; every hit turns this actor to face the attacker.
      if(meleeAttacker) {
         this.applyKnockback(attacker);
      }

      this.setDirection(this.directionTo(attacker));
      return true;
   }

   /**
    * Health already at zero credits the kill to the player and enters dying without knockback.
    * Types 1 and 2 take the knockback from the attacker's current frame and, when it is positive,
    * face it and are pushed away from it; a type with flag 4 but neither 1 nor 2 gets knockback 0;
    * any other type keeps its previous knockback.
    */
   private void applyKnockback(Actor attacker) {
      byte typeFlags = GameState.actorTypeFlags[this.data[0]];
      if(this.isBitSet(128)) {
         GameState.player.registerKill(this);
         this.knockback = 0;
         this.setState((short)8);
         return;
      }

      int knockback = attacker.getKnockback();
      if((typeFlags & 2) != 2 && (typeFlags & 1) != 1) {
         if((typeFlags & 4) == 4) {
            this.knockback = 0;
         }
      } else {
         if(knockback > 0) {
            this.setDirection(this.directionTo(attacker));
            this.setPushAngleFrom(attacker.data[8], attacker.data[9]);
         }

         this.knockback = (byte)knockback;
      }

      // Every surviving hit ends in the hurt state 6 with pushDirection copied from the attacker's
      // facing.
      this.pushDirection = attacker.data[15];
      this.setState((short)6);
   }

   /**
    * Applies a timed status; re-applying a type first removes it, so boosts do not stack and slow
    * restores speed before rescaling. The duration is multiplied by 1000 and divided by 80 to get
    * ticks, so 5 gives 62.
    */
   protected final void addStatus(byte type, int duration, short amount) {
      if(this.statusEffects[type]) {
         this.removeStatus(type);
      }

      this.statusVisible[type] = true;
      this.statusEffects[type] = true;
      this.statusTimers[type] = duration * 1000 / 80;
      switch(type) {
      case 0:
         // Slow keeps the original speed in statusAmounts and scales speed by the percentage left:
         // speed 6 and amount 50 give 3; a result of 0 or less becomes 2.
         this.statusAmounts[type] = (short)this.stats[2];
         this.stats[2] = this.stats[2] * (100 - amount) / 100;
         if(this.stats[2] <= 0) {
            this.stats[2] = 2;
         }
         break;
      case 1:
         this.statusAmounts[type] = amount;
         break;
      case 2:
         // Type 2 stores no amount and puts the actor back to idle.
         this.statusAmounts[type] = 0;
         this.setState((short)0);
         break;
      case 3:
         this.statusAmounts[type] = amount;
         this.stats[2] += amount;
         break;
      case 4:
         this.statusAmounts[type] = amount;
         this.stats[8] += amount;
         break;
      case 5:
         this.statusAmounts[type] = amount;
         this.stats[9] += amount;
         break;
      default:
         break;
      }

      // the stat boosts (3..5) exclude each other
      if(type >= 3) {
         // The new boost is applied first and then the other two boost types are removed, which
         // undoes their stat changes.
         for(byte other = 3; other < 6; ++other) {
            if(this.statusEffects[other] && type != other) {
               this.removeStatus(other);
            }
         }
      }
   }

   /**
    * Undoes the stat change of a status: slow writes back the saved speed, boosts subtract what
    * they added, and types 1 and 2 only clear their slots.
    */
   private void removeStatus(byte type) {
      switch(type) {
      case 0:
         this.stats[2] = this.statusAmounts[type];
         break;
      case 3:
         this.stats[2] -= this.statusAmounts[type];
         break;
      case 4:
         this.stats[8] -= this.statusAmounts[type];
         break;
      case 5:
         this.stats[9] -= this.statusAmounts[type];
         break;
      default:
         break;
      }

      this.statusEffects[type] = false;
      this.statusTimers[type] = 0;
      this.statusAmounts[type] = 0;
   }

   /**
    * Walks the types from 5 down to 0 and plays each active status's icon once; when the icon
    * animation wraps the icon is hidden while the status itself stays on.
    */
   public final void drawStatusEffects(Graphics graphics, int x, int y) {
      for(byte type = 5; type >= 0; --type) {
         if(this.statusEffects[type] && this.statusVisible[type]) {
            SpriteSheet sheet;
            (sheet = GameState.spriteSheets[GameState.statusSheetId]).nextFrame((short)statusIcons[type], this.statusFrames[type]);
            if(atFrameEnd(this.statusFrames[type])) {
               this.statusVisible[type] = false;
            } else {
               sheet.drawFrame(graphics, statusIcons[type], this.statusFrames[type][0], x, y, false);
            }
         }
      }
   }

   /**
    * Damage is power minus defense, raised to 1 only when negative, so equal values give 0: 10
    * against 4 gives 6, 3 against 8 gives 1, 5 against 5 gives 0.
    */
   public final int takeDamage(int power, int defense) {
      int damage;
      if((damage = power - defense) < 0) {
         damage = 1;
      }

      this.changeHealth(-damage);
      return damage;
   }

   /**
    * Tries one step of stats[2] in a direction (0 decreases x, 1 increases x, 2 decreases y, 3
    * increases y). The actor's own marker on collision layer 1 is lifted first so its cell does
    * not count, and is put back at the final position whatever the outcome. Returns true only when
    * the position actually changed.
    */
   public final boolean tryMove(int direction) {
      short startX = this.nextX = this.data[8];
      short startY = this.nextY = this.data[9];
      int cell = Collision.getLayerCell(1, startX, startY);
      Collision.setLayerCell(1, startX, startY, -1);
      this.stepInDirection(direction);
      boolean moved = true;
      // Move mode 100 ignores terrain; otherwise the step needs a collision value of 0.
      if(this.data[4] != 100) {
         moved = Collision.getCollision(this.nextX, this.nextY) == 0;
      }

      // blocked by a corner: probe both ways along the obstacle and slide towards the nearer opening
      if(!moved && Collision.getCollision(this.nextX, this.nextY) == 32) {
         int[] slid = new int[2];
         short blockedX = this.nextX;
         short blockedY = this.nextY;
         slid[0] = this.data[8];
         slid[1] = this.data[9];
         int probeDir;
         // probeDir and sideDir are the two directions across the facing, e.g. facing 1 probes 2
         // first and 3 second; both are searched for a cell that is free or carries bit 0x40.
         switch(this.data[15]) {
         case 0:
            probeDir = 3;
            break;
         case 1:
            probeDir = 2;
            break;
         case 2:
            probeDir = 0;
            break;
         case 3:
            probeDir = 1;
            break;
         default:
            probeDir = -1;
            break;
         }

         int sideDir;
         switch(this.data[15]) {
         case 0:
            sideDir = 2;
            break;
         case 1:
            sideDir = 3;
            break;
         case 2:
            sideDir = 1;
            break;
         case 3:
            sideDir = 0;
            break;
         default:
            sideDir = -1;
            break;
         }

         // firstReach counts cells from the blocked point along probeDir, secondReach along
         // sideDir, each until an opening is found.
         int firstReach = 0;
         int secondReach = 0;
         boolean foundFirst = false;
         if(probeDir != 3 && probeDir != 2) {
            if(probeDir == 0 || probeDir == 1) {
               do {
                  if(probeDir == 1) {
                     ++firstReach;
                  } else {
                     --firstReach;
                  }

                  int cellValue;
                  if(((cellValue = Collision.getCollision(blockedX + firstReach, blockedY)) & 0x40) != 0 || cellValue == 0) {
                     foundFirst = true;
                  }
               } while(!foundFirst);

               boolean foundSecond = false;
               do {
                  if(probeDir == 1) {
                     --secondReach;
                  } else {
                     ++secondReach;
                  }

                  int cellValue;
                  if(((cellValue = Collision.getCollision(blockedX + secondReach, blockedY)) & 0x40) != 0 || cellValue == 0) {
                     foundSecond = true;
                  }
               } while(!foundSecond);
            }
         } else {
            boolean foundNext;
            do {
               if(probeDir == 2) {
                  --firstReach;
               } else {
                  ++firstReach;
               }

               foundNext = false;
               int cellValue;
               if(((cellValue = Collision.getCollision(blockedX, blockedY + firstReach)) & 0x40) != 0 || cellValue == 0) {
                  foundNext = true;
               }
            } while(!foundNext);

            boolean foundSecond = false;
            do {
               if(probeDir == 2) {
                  ++secondReach;
               } else {
                  --secondReach;
               }

               int cellValue;
               if(((cellValue = Collision.getCollision(blockedX, blockedY + secondReach)) & 0x40) != 0 || cellValue == 0) {
                  foundSecond = true;
               }
            } while(!foundSecond);
         }

         // The slide goes towards the nearer opening, sideDir on a tie: facing 1 with an opening 3
         // cells along direction 2 and 1 cell along direction 3 slides one speed step in direction
         // 3.
         if(Math.abs(firstReach) >= Math.abs(secondReach)) {
            if(sideDir == 0) {
               slid[0] -= this.stats[2];
            } else if(sideDir == 1) {
               slid[0] += this.stats[2];
            } else if(sideDir == 3) {
               slid[1] += this.stats[2];
            } else if(sideDir == 2) {
               slid[1] -= this.stats[2];
            }
         } else if(probeDir == 0) {
            slid[0] -= this.stats[2];
         } else if(probeDir == 1) {
            slid[0] += this.stats[2];
         } else if(probeDir == 3) {
            slid[1] += this.stats[2];
         } else if(probeDir == 2) {
            slid[1] -= this.stats[2];
         }

         // The slid point is kept inside 1..size-1 of the map and accepted only if its terrain is
         // free.
         if(slid[0] <= 0) {
            slid[0] = 1;
         } else if(slid[0] >= Collision.getMapWidth()) {
            slid[0] = Collision.getMapWidth() - 1;
         }

         if(slid[1] <= 0) {
            slid[1] = 1;
         } else if(slid[1] >= Collision.getMapHeight()) {
            slid[1] = Collision.getMapHeight() - 1;
         }

         this.nextX = (short)slid[0];
         this.nextY = (short)slid[1];
         if(Collision.getCollision(this.nextX, this.nextY) == 0) {
            moved = true;
         }
      }

      // Even a terrain-free point is refused when a Zone's canPass rejects it or it lies in the
      // body of a hittable solid actor (type flag 64 with bit 16).
      for(int index = 0; index < GameState.actors.length; ++index) {
         Actor other;
         if((other = GameState.actors[index]) != null && other instanceof Zone && !((Zone)other).canPass(this, this.nextX, this.nextY)) {
            moved = false;
            break;
         }

         if(other != null && other.hasTypeFlag(64) && other.isBitSet(16) && GameUtils.containsPoint(this.nextX, this.nextY, other.getBodyRect())) {
            moved = false;
            break;
         }
      }

      // A refused step puts nextX and nextY back to the current position; an accepted one commits
      // through setPosition.
      if(!moved) {
         this.nextX = this.data[8];
         this.nextY = this.data[9];
      } else {
         this.setPosition(this.nextX, this.nextY);
      }

      if(startX == this.nextX && this.nextY == startY) {
         moved = false;
      }

      Collision.setLayerCell(1, this.nextX, this.nextY, (byte)cell);
      return moved;
   }

   /**
    * Adds or subtracts stats[2] on nextX or nextY only when the result stays above 0 and below the
    * map size: with speed 4 and nextX 3, direction 0 leaves nextX unchanged.
    */
   private final void stepInDirection(int direction) {
      int speed = this.stats[2];
      switch(direction) {
      case 0:
         if(this.nextX > speed) {
            this.nextX -= speed;
            return;
         }
         break;
      case 1:
         if(this.nextX < Collision.getMapWidth() - speed) {
            this.nextX += speed;
         }
         break;
      case 2:
         if(this.nextY > speed) {
            this.nextY -= speed;
            return;
         }
         break;
      case 3:
         if(this.nextY < Collision.getMapHeight() - speed) {
            this.nextY += speed;
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * A null text shows the negated amount, so damage 6 becomes "-6" and is drawn as a damage
    * number, while a negative amount gives a plain number. New entries start at age 0 at the end
    * of the list.
    */
   public final void addFloatingText(int amount, String text) {
      if(text == null) {
         text = String.valueOf(-amount);
      }

      if(this.floatingTexts.size() > 0) {
         Integer.parseInt(((String[])this.floatingTexts.elementAt(this.floatingTexts.size() - 1))[1]);
      }

      this.floatingTexts.addElement(new String[]{text, String.valueOf(0)});
   }

   /**
    * Health at or below 0 sets bit 128 before clamping, and a Walker also gets move mode 0; the
    * state is not changed here, callers such as tick and applyKnockback react to bit 128.
    */
   public final void changeHealth(int amount) {
      this.stats[4] += amount;
      if(this.stats[4] <= 0) {
         this.setBit(128);
         if(this instanceof Walker) {
            this.data[4] = 0;
         }
      }

      this.clampStats();
   }

   public final void setHealth(short health) {
      this.stats[4] = health;
      this.clampStats();
   }

   public final void changeMana(int amount) {
      this.stats[6] += amount;
      this.clampStats();
   }

   /**
    * Keeps health within 0..stats[5] and mana within 0..stats[7].
    */
   public final void clampStats() {
      if(this.stats[4] < 0) {
         this.stats[4] = 0;
      } else if(this.stats[4] > this.stats[5]) {
         this.stats[4] = this.stats[5];
      }

      if(this.stats[6] < 0) {
         this.stats[6] = 0;
         return;
      }

      if(this.stats[6] > this.stats[7]) {
         this.stats[6] = this.stats[7];
      }
   }

   /**
    * Records the old state, resets stateTimer and calls onStateChange after data[3] already holds
    * the new state. For a Player2 with keyboard input enabled, held actors are released first.
    */
   public void setState(short state) {
      if(GameState.keyboardEnabled && this instanceof Player2) {
         GameState.releaseActors();
      }

      this.previousState = this.data[3];
      this.data[3] = state;
      this.stateTimer = 0;
      this.stateChanged = true;
      this.onStateChange();
      // Dying with slowMotionDeath set makes deathDelay positive, so onDying freezes the last
      // frame instead of finishing the actor.
      if(state == 8 && this.slowMotionDeath) {
         this.deathDelay = 50;
         GameState.delayTicks = 10L;
      }

      this.stateChangedTo = state;
      this.stateChangedFrom = this.previousState;
   }

   /**
    * Does nothing when data has no facing slot or the sheet has fewer than 3 directions; otherwise
    * a real change of facing also calls onStateChange.
    */
   public final void setDirection(short direction) {
      if(this.data.length <= 15) {
         return;
      }

      SpriteSheet sheet;
      if((sheet = GameState.spriteSheets[this.data[6]]) != null && sheet.directionCount >= 3) {
         if(this.data[15] == direction) {
            return;
         }

         this.data[15] = direction;
         this.onStateChange();
      }
   }

   public abstract void onStateChange();

   /**
    * Starting an action rewinds to frame 0, tick 0 and clears the freeze bit 1024 so applySprite
    * animates again.
    */
   public final void initializeAnim(short action) {
      if(this.isBitSet(1024)) {
         this.clearBit(1024);
      }

      this.data[7] = action;
      this.frameState[1] = 0;
      this.frameState[0] = 0;
   }

   /**
    * Parks the cursor on the last tick of the last frame and sets bit 1024 so applySprite stops
    * advancing: 5 frames whose last lasts 3 ticks give frameState {4, 2}. The argument is not
    * read.
    */
   public final void holdLastFrame(boolean unused) {
      SpriteSheet sheet;
      int frameCount = (sheet = this.getSpriteSheet()).getFrameCount(this.data[7]);
      short tick = (short)(sheet.getFrameDuration(this.data[7], frameCount - 1) - 1);
      short frame = (short)(frameCount - 1);
      this.frameState[0] = frame;
      this.frameState[1] = tick;
      this.setBit(1024);
   }

   /**
    * Returns null for a negative sheet id or an unloaded sheet; an exception is printed before
    * returning.
    */
   private SpriteSheet getSpriteSheet() {
      SpriteSheet sheet = null;

      try {
         short sheetId;
         if((sheetId = this.data[6]) < 0) {
            return null;
         }

         if((sheet = GameState.spriteSheets[sheetId]) != null) {
            return sheet;
         }

         return null;
      } catch (Exception e) {
         e.printStackTrace();
         return sheet;
      }
   }

   /**
    * True at the start of the action and again each time nextFrame wraps it, which is how one-shot
    * states detect their end.
    */
   public final boolean atFrameEnd() {
      return this.frameState[0] == 0 && this.frameState[1] == 0;
   }

   public static boolean atFrameEnd(short[] frameState) {
      return frameState[0] == 0 && frameState[1] == 0;
   }

   public final void setPosition(short x, short y) {
      this.data[8] = x;
      this.data[9] = y;
   }

   public final short getX() {
      return this.data[8];
   }

   public final short getY() {
      return this.data[9];
   }

   /**
    * Advances the animation by one step through the sheet's nextFrame, unless frozen by bit 1024
    * or the sheet is missing.
    */
   public final void applySprite() {
      if(this.isBitSet(1024)) {
         return;
      }

      // slowed actors advance only every other tick
      if(this.statusEffects[0] && (this.statusTimers[0] & 1) == 0 && this.data[3] != 8) {
         return;
      }

      short sheetId = this.data[6];
      short action = this.data[7];
      if(sheetId >= 0 && action >= 0) {
         SpriteSheet sheet;
         if((sheet = GameState.spriteSheets[sheetId]) == null) {
            return;
         }

         sheet.nextFrame(action, this.frameState);
      }
   }

   /**
    * Facing from this actor towards the other actor's position, using the same bands as
    * directionFromDelta.
    */
   public final short directionTo(Actor other) {
      return directionFromDelta(other.data[8] - this.data[8], other.data[9] - this.data[9]);
   }

   public final short directionToPoint(int x, int y) {
      return directionFromDelta(x - this.data[8], y - this.data[9]);
   }

   /**
    * Returns the facing opposite to data[15], or -1 for an unknown value.
    */
   public final byte getOppositeDirection() {
      switch(this.data[15]) {
      case 0:
         return 1;
      case 1:
         return 0;
      case 2:
         return 3;
      case 3:
         return 2;
      default:
         return -1;
      }
   }

   /**
    * Angles from GameUtils.angleOf are read on the same scale as directionToAngle (0, 64, 128, 192
    * for directions 1, 3, 0, 2): 32..96 gives 3, above 96 up to 160 gives 0, above 160 below 224
    * gives 2, anything else 1; e.g. angle 100 gives 0.
    */
   private static short directionFromDelta(int dx, int dy) {
      int angle = GameUtils.angleOf(dx, dy);
      if(32 <= angle && angle <= 96) {
         return 3;
      }

      if(96 < angle && angle <= 160) {
         return 0;
      }

      if(160 < angle && angle < 224) {
         return 2;
      }

      return 1;
   }

   public static final short directionToAngle(int direction) {
      switch(direction) {
      case 0:
         return 128;
      case 1:
         return 0;
      case 2:
         return 192;
      case 3:
         return 64;
      default:
         return 0;
      }
   }

   /**
    * Splits the circle into eight 32-wide sectors centred on multiples of 32, numbered 0 at 64 and
    * counting down as the angle grows; e.g. 60 gives 0, 100 gives 7, and anything above 240 or up
    * to 16 gives 2. The second argument is not read.
    */
   public static final short angleToOctant(int angle, int unused) {
      if(16 < angle && angle <= 48) {
         return 1;
      }

      if(48 < angle && angle <= 80) {
         return 0;
      }

      if(80 < angle && angle <= 112) {
         return 7;
      }

      if(112 < angle && angle <= 144) {
         return 6;
      }

      if(144 < angle && angle <= 176) {
         return 5;
      }

      if(176 < angle && angle <= 208) {
         return 4;
      }

      if(208 < angle && angle <= 240) {
         return 3;
      }

      return 2;
   }

   /**
    * Takes the sheet's attack box (rect kind 2) for the current frame; when facing 1 and the x
    * edges are not both 0, both are shifted by the absolute sum of the left and right edges,
    * mirroring the box across the actor's x: a box from -30 to -10 moves to 10..30. The box is
    * then moved to the actor's position.
    */
   public final short[] getAttackRect() {
      short sheetId = this.data[6];
      short action = this.data[7];
      short frame = this.frameState[0];
      short x = this.data[8];
      short y = this.data[9];
      short[] rect;
      if(((rect = GameState.spriteSheets[sheetId].getRect((byte)2, action, frame))[0] != 0 || rect[0] != rect[2]) && this.data[15] == 1) {
         short shift;
         if((shift = (short)(rect[0] + rect[2])) < 0) {
            shift = (short)-shift;
         }

         rect[0] += shift;
         rect[2] += shift;
      }

      GameUtils.offsetRect(rect, x, y);
      return rect;
   }

   /**
    * Body box (rect kind 1) of the current frame moved to the actor's position; tryMove uses it to
    * block other movers.
    */
   public final short[] getBodyRect() {
      short[] rect;
      GameUtils.offsetRect(rect = GameState.spriteSheets[this.data[6]].getRect((byte)1, this.data[7], this.frameState[0]), this.data[8], this.data[9]);
      return rect;
   }

   /**
    * True only on the first tick of a hit frame, so a multi-tick frame hits once.
    */
   public final boolean isHitFrame() {
      boolean hit = GameState.spriteSheets[this.data[6]].isHitFrame(this.data[7], this.frameState[0]);
      return this.frameState[1] == 0 && hit;
   }

   public final int getKnockback() {
      return GameState.spriteSheets[this.data[6]].getKnockback(this.data[7], this.frameState[0]);
   }

   public final int getFrameParam() {
      return GameState.spriteSheets[this.data[6]].getFrameParam(this.data[7], this.frameState[0]);
   }

   public final int getFrameMove() {
      return GameState.spriteSheets[this.data[6]].getFrameMove(this.data[7], this.frameState[0]);
   }

   /**
    * Same first-tick rule for frame flag 1.
    */
   public final boolean hasAttackBox() {
      int flags = GameState.spriteSheets[this.data[6]].getFrameFlags(this.data[7], this.frameState[0]);
      return this.frameState[1] == 0 && (flags & 1) != 0;
   }

   /**
    * Uses the current frame's move amount as a temporary speed for one step in the facing
    * direction and restores the real speed afterwards; frames with no move do nothing.
    */
   public final void stepOnce() {
      short move;
      if((move = (short)this.getFrameMove()) != 0) {
         short speed = (short)this.stats[2];
         this.stats[2] = move;
         this.tryMove(this.data[15]);
         this.stats[2] = speed;
      }
   }

   /**
    * Repeats steps along pushDirection until tryMove reports no change, that is until blocked or
    * at the map edge.
    */
   public final void knockbackFully() {
      short move;
      if((move = (short)this.getFrameMove()) != 0) {
         short speed = (short)this.stats[2];
         this.stats[2] = move;
         while(this.tryMove(this.pushDirection)) {
         }
         this.stats[2] = speed;
      }
   }

   public final void knockbackStep() {
      short move;
      if((move = (short)this.getFrameMove()) != 0) {
         short speed = (short)this.stats[2];
         this.stats[2] = move;
         this.tryMove(this.pushDirection);
         this.stats[2] = speed;
      }
   }

   /**
    * Pushes along pushAngle by the frame's move amount without the corner sliding of tryMove; the
    * point is kept 8 units inside the map edges and committed only if zones, solid actors and
    * terrain allow it, while the layer-1 marker is lifted and restored as in tryMove.
    */
   public final void knockbackAlongAngle() {
      short move;
      if((move = (short)this.getFrameMove()) != 0) {
         int dy = GameUtils.projectY(move, this.pushAngle);
         int dx = GameUtils.projectX(move, this.pushAngle);
         short startX = this.nextX = this.data[8];
         short startY = this.nextY = this.data[9];
         int cell = Collision.getLayerCell(1, startX, startY);
         Collision.setLayerCell(1, startX, startY, -1);
         this.nextX += dx;
         this.nextY += dy;
         if(this.nextX <= 0) {
            this.nextX = 8;
         } else if(this.nextX >= Collision.getMapWidth()) {
            this.nextX = (short)(Collision.getMapWidth() - 8);
         }

         if(this.nextY <= 0) {
            this.nextY = 8;
         } else if(this.nextY >= Collision.getMapHeight()) {
            this.nextY = (short)(Collision.getMapHeight() - 8);
         }

         boolean free = true;
         for(int index = 0; index < GameState.actors.length; ++index) {
            Actor other;
            if((other = GameState.actors[index]) != null && other instanceof Zone && !((Zone)other).canPass(this, this.nextX, this.nextY)) {
               free = false;
               break;
            }

            if(other != null && other.hasTypeFlag(64) && other.isBitSet(16) && GameUtils.containsPoint(this.nextX, this.nextY, other.getBodyRect())) {
               free = false;
               break;
            }
         }

         if(free && Collision.getCollision(this.nextX, this.nextY) == 0) {
            this.data[8] = this.nextX;
            this.data[9] = this.nextY;
         }

         Collision.setLayerCell(1, this.data[8], this.data[9], (byte)cell);
      }
   }

   /**
    * Sets the knockback strength and the push angle from the source's position.
    */
   public final void setKnockback(Actor source, int amount) {
      this.knockback = (byte)amount;
      this.setPushAngleFrom(source.data[8], source.data[9]);
   }

   /**
    * The angle is taken from the given point towards this actor, so knockbackAlongAngle pushes
    * away from it.
    */
   private void setPushAngleFrom(int x, int y) {
      int dy = this.data[9] - y;
      this.pushAngle = GameUtils.angleOf(this.data[8] - x, dy);
   }

   /**
    * Starts a scripted walk: state 4 makes tick call updateMoveTo each tick, and bit 512 records
    * that movingActors was incremented for this walk so it is decremented exactly once. The last
    * argument is not read.
    */
   public final void moveTo(short x, short y, short endDirection, boolean unused) {
      this.moveTargetX = x;
      this.moveTargetY = y;
      this.moveEndDirection = endDirection;
      this.moveBlockedCount = 0;
      this.setBit(64);
      this.setState((short)4);
      this.setBit(4);
      this.setBit(8);
      this.setBit(512);
      ++movingActors;
   }

   /**
    * Closes the x gap first, then the y gap, one speed step per call, and never overshoots the
    * target: from (100, 50) to (110, 50) at speed 4 it goes 104, 108 and then 110.
    */
   public final void updateMoveTo() {
      int direction = 1;
      if(this.data[8] < this.moveTargetX) {
         direction = 1;
      } else if(this.data[8] > this.moveTargetX) {
         direction = 0;
      } else if(this.data[9] < this.moveTargetY) {
         direction = 3;
      } else if(this.data[9] > this.moveTargetY) {
         direction = 2;
      }

      if(direction != this.data[15]) {
         this.setDirection((short)direction);
      }

      short facing = this.data[15];
      short startX = this.nextX = this.data[8];
      short startY = this.nextY = this.data[9];
      int cell = Collision.getLayerCell(1, startX, startY);
      Collision.setLayerCell(1, startX, startY, -1);
      this.stepInDirection(facing);
      switch(facing) {
      case 0:
         if(this.nextX < this.moveTargetX) {
            this.nextX = this.moveTargetX;
         }
         break;
      case 1:
         if(this.nextX > this.moveTargetX) {
            this.nextX = this.moveTargetX;
         }
         break;
      case 2:
         if(this.nextY < this.moveTargetY) {
            this.nextY = this.moveTargetY;
         }
         break;
      case 3:
         if(this.nextY > this.moveTargetY) {
            this.nextY = this.moveTargetY;
         }
         break;
      default:
         break;
      }

      // A blocked step counts towards the limit of 4 and leaves the actor in place.
      if(Collision.getCollision(this.nextX, this.nextY) != 0) {
         ++this.moveBlockedCount;
         this.nextX = this.data[8];
         this.nextY = this.data[9];
      } else {
         this.data[8] = this.nextX;
         this.data[9] = this.nextY;
      }

      Collision.setLayerCell(1, this.nextX, this.nextY, (byte)cell);
      // On arrival or after 4 blocked steps the walk ends: idle, final facing applied and the walk
      // bits cleared.
      if(this.moveBlockedCount == 4 || this.data[8] == this.moveTargetX && this.data[9] == this.moveTargetY) {
         this.setState((short)0);
         this.setDirection(this.moveEndDirection);
         this.clearBit(64);
         if(this.isBitSet(512)) {
            this.clearBit(512);
            --movingActors;
         }
      }
   }

   /**
    * True when the other actor's position lies in this actor's bounds rect data[10..13].
    */
   public final boolean hasInBounds(Actor other) {
      short[] rect = this.getBoundsCache();
      return GameUtils.inRect(other.data[8], other.data[9], rect[0], rect[1], rect[2], rect[3]);
   }

   /**
    * Default answers for the AI queries; subclasses override them.
    */
   public boolean inMeleeRange() {
      return false;
   }

   public boolean canChase() {
      return false;
   }

   public final boolean isHostile() {
      return this.hasTypeFlag(2);
   }

   public final boolean isFriendly() {
      return this.hasTypeFlag(1);
   }

   public Actor getTarget() {
      return this.targetActor;
   }

   /**
    * Chooses the nearest candidate by Manhattan distance among those GameUtils.inRange accepts;
    * only distances below 10000 count and a tie keeps the one found earlier. Hostile actors search
    * GameState.npcs and the actors listed in npcIndices, friendly ones the actors listed in
    * activeIndices. When nothing qualifies, including for actors that are neither, the player
    * becomes the target.
    */
   public final void findNearestTarget() {
      this.targetActor = null;
      int best = 10000;
      Actor nearest = null;
      if(this.isHostile()) {
         int index = GameState.npcs.length;
         while(--index >= 0) {
            Actor candidate;
            if((candidate = GameState.npcs[index]) != null && GameUtils.inRange(this.data[8], this.data[9], candidate.data[8], candidate.data[9])) {
               int dx = this.data[8] - candidate.data[8];
               int dy = this.data[9] - candidate.data[9];
               if(dx < 0) {
                  dx = -dx;
               }

               if(dy < 0) {
                  dy = -dy;
               }

               int distance;
               if((distance = dx + dy) < best) {
                  best = distance;
                  nearest = candidate;
               }
            }
         }

         int count = GameState.npcCount;
         while(--count >= 0) {
            Actor candidate;
            if((candidate = GameState.actors[GameState.npcIndices[count]]) != null && candidate != this && candidate.isActive()
                  && GameUtils.inRange(this.data[8], this.data[9], candidate.data[8], candidate.data[9])) {
               int dx = this.data[8] - candidate.data[8];
               int dy = this.data[9] - candidate.data[9];
               if(dx < 0) {
                  dx = -dx;
               }

               if(dy < 0) {
                  dy = -dy;
               }

               int distance;
               if((distance = dx + dy) < best) {
                  best = distance;
                  nearest = candidate;
               }
            }
         }
      } else if(this.isFriendly()) {
         int count = GameState.actorCount;
         while(--count >= 0) {
            Actor candidate;
            if((candidate = GameState.actors[GameState.activeIndices[count]]) != null && candidate != this && candidate.isActive()
                  && GameUtils.inRange(this.data[8], this.data[9], candidate.data[8], candidate.data[9])) {
               int dx = this.data[8] - candidate.data[8];
               int dy = this.data[9] - candidate.data[9];
               if(dx < 0) {
                  dx = -dx;
               }

               if(dy < 0) {
                  dy = -dy;
               }

               int distance;
               if((distance = dx + dy) < best) {
                  best = distance;
                  nearest = candidate;
               }
            }
         }
      } else {
         nearest = null;
      }

      if(nearest == null) {
         nearest = GameState.player;
      }

      this.targetActor = nearest;
   }

   /**
    * Active means hittable (bit 16) with bit 8 set, neither finished (bit 256) nor dying, and of
    * type 1, 2 or 8.
    */
   public final boolean isActive() {
      if(this.isBitSet(16) && this.isBitSet(8)) {
         if(!this.isBitSet(256) && this.data[3] != 8) {
            if(!this.hasTypeFlag(2) && !this.hasTypeFlag(1) && !this.hasTypeFlag(8)) {
               return false;
            }

            return true;
         }
      }

      return false;
   }
}
