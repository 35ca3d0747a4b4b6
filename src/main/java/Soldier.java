/*
 * Defines a walking soldier whose attack strength rises as its health falls. onIdle moves it
 * to attack level 1 below 70% health and level 2 below 40%, playing state 11 on each change.
 * Otherwise it enters attack state 5 when its target is inside its bounds. onSpecial fires one
 * aimed projectile near the end of the animation, then sets a cooldown. onStateChange picks the
 * sprite frame from frameTable using the state, a per-state variant and data[15].
 */
import javax.microedition.lcdui.Graphics;

/**
 * 士兵角色类
 */
public final class Soldier extends Walker {

	/**
	 * One row per state data[3], with four entries per variant. The index is (variant << 2) +
	 * data[15]; state 5 with mode 2 and data[15] = 1 gives index 9, which is frame 7.
	 */
	private static short[][] frameTable;
	/**
	 * attackLevel is 0 to 2 and only rises in onIdle. attackMode selects the state 11
	 * variant: 0 for the level 1 change, 1 for the level 2 change.
	 */
	private byte attackLevel, attackMode;

	public Soldier() {
		this.attackLevel = 0;
	}

	static {
		Soldier.frameTable = new short[][]{{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2}, new short[0], {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7}, {8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10}, new short[0], {11, 11, 11, 11}, {3, 3, 4, 5}, {0, 0, 1, 2}, {3, 3, 3, 3, 4, 4, 4, 4}};
	}

	public final void bindAttributes(final short[] array) {
		super.bindAttributes(array);
	}

	public final void init() {
		this.stats = new int[32];
		// Stats 4 and 5 are current and maximum health, as onIdle compares them. Stat 8 is
		// passed to each projectile, 29 is the cooldown after an attack and 30 offsets the
		// projectile's frame base.
		this.stats[4] = this.stats[5] = this.data[22];
		this.stats[8] = this.data[23];
		this.stats[29] = this.data[24];
		this.stats[30] = this.data[25];
		this.attackLevel = 0;
		super.init();
	}

	public final void onStateChange() {
		byte variant = 0;
		// Idle uses attackLevel, attack uses mode, state 6 uses knockback and state 11 uses attackMode;
		// every other state uses variant 0.
		switch (this.data[3]) {
			case 0: {
				variant = this.attackLevel;
				break;
			}
			case 5: {
				variant = this.mode;
				break;
			}
			case 6: {
				variant = this.knockback;
				break;
			}
			case 11: {
				variant = this.attackMode;
				break;
			}
		}
		super.initializeAnim(Soldier.frameTable[this.data[3]][(variant << 2) + this.data[15]]);
	}

	public final boolean tick() {
		this.findNearestTarget();
		if (super.tick()) {
			return true;
		}
		// State 11 lasts at least two ticks and ends when its animation returns to frame zero,
		// then resets knockback. Returning true means this tick is handled.
		switch (this.data[3]) {
			case 11: {
				++this.stateTimer;
				if (this.stateTimer > 1 && this.atFrameEnd()) {
					this.setState((short) 0);
					this.knockback = 0;
				}
				return true;
			}
			default: {
				return false;
			}
		}
	}

	public final void onIdle() {
		if (this.attackCooldown > 0) {
			return;
		}
		// The factor 40 / 10 / 10 means 40% in integer steps, so a maximum of 100 gives 40. Each
		// level change happens once; when the level is already 2, the method falls through to the
		// attack check.
		if (this.stats[4] < this.stats[5] * 40 / 10 / 10) {
			if (this.attackLevel != 2) {
				this.attackMode = 1;
				this.attackLevel = 2;
				this.setState((short) 11);
				return;
			}
		} else if (this.stats[4] < this.stats[5] * 70 / 10 / 10 && this.attackLevel != 1) {
			this.attackMode = 0;
			this.attackLevel = 1;
			this.setState((short) 11);
			return;
		}
		final short[] boundsCache = this.getBoundsCache();
		final Actor target = this.getTarget();
		// An allied soldier never attacks the player; otherwise it attacks only when the target's
		// position is inside its bounds.
		if (!(this.isFriendly() && target instanceof Player2) && GameUtils.inRect(target.data[8], target.data[9], boundsCache[0], boundsCache[1], boundsCache[2], boundsCache[3])) {
			switch (this.attackLevel) {
				case 0: {
					this.mode = 0;
					break;
				}
				case 1: {
					this.mode = 1;
					break;
				}
				case 2: {
					this.mode = 2;
					break;
				}
			}
			this.setState((short) 5);
		}
	}

	public final void onSpecial() {
		if (!this.stateChanged && this.getFrameParam() > 0) {
			this.frameState[1] += this.getFrameParam();
		}
		if (this.isHitFrame() && this.hasAttackBox()) {
			// The projectile type is 9 when type flag 1 is set, otherwise 1029. The aim points 18
			// pixels above the target's y, and the 8-sector direction is added to the frame base
			// stats[30] * 9.
			final int type = hasTypeFlag(1) ? 9 : 1029;
			final short[] box = this.getAttackRect();
			final int angle = GameUtils.angleOf(this.getTarget().data[8] - box[0], this.getTarget().data[9] - 18 - box[1]);
			final short octant = Actor.angleToOctant(angle, 8);
			Projectile.spawn(null, type, GameState.spriteSetId, 0 + this.stats[30] * 9 + octant, 8 + this.stats[30] * 9, box[0], box[1], 0, 0, angle, 13, this.stats[8], this, false);
		}
		// When the animation wraps, the cooldown starts from stat 29 and onIdle does nothing
		// until it runs out.
		if (this.atFrameEnd()) {
			this.attackCooldown = (short) this.stats[29];
			this.setState((short) 0);
		}
	}

	public final void onHurt() {
		++this.stateTimer;

		if (this.stateTimer > 1 && this.atFrameEnd()) {
			this.setState((short) 0);
			this.knockback = 0;
		}
	}

	public final void setState(final short state) {
		if (state == 6) {
			// Entering state 6 copies attackLevel into knockback, which onStateChange uses as the state 6
			// variant.
			this.knockback = this.attackLevel;
		}
		super.setState(state);
	}

	public final void paint(final Graphics graphics, final int x, final int y) {
		try {
			final short sheetId = this.data[6];
			// A negative sheet index or a missing sheet draws nothing. Type flag 32 hides the
			// body, and flag 256 hides the popups, icon, label and effects.
			if (sheetId < 0) {
				return;
			}
			final SpriteSheet spriteSheet = GameState.spriteSheets[sheetId];
			if (spriteSheet == null) {
				return;
			}
			if (!this.hasTypeFlag(32)) {
				spriteSheet.drawFrame(graphics, this.data[7], this.frameState[0], x, y, false);
			}
			if (!this.isBitSet(256)) {
				this.drawFloatingTexts(graphics, x, y);
				this.drawIcon(graphics, x, y - 25);
				this.drawEffect(graphics, x, y - 25);
				this.drawStatusEffects(graphics, x, y);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
