package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The hero's companion (typeId 3). Its role template (role id + slot) holds one motion per
 * stepPhase: 0 attack, 1 walk, 2 stand, 3 the stance scripts ask for. It follows the hero and
 * attacks the nearest enemy; SpriteManager tests its attack frames against enemies, which never
 * hit back. Its level and attack come from the hero, plus the experience its slot earns by kills.
 */
public final class Mercenary extends Character {

	/** Experience per mercenary slot, saved next to Hero.flags (the hired slots). */
	static short[] experienceBySlot = new short[7];

	/**
	 * Motions for this slot, indexed by stepPhase in pickMotion.
	 */
	private RoleTemplate template;
	private int templateId;
	int slot;
	/** Cleared by setEnabled(false); scripts then leave the companion hidden. */
	private boolean wanted = true;

	/** The companion of a save; readState fills it in. */
	public Mercenary() {
		typeId = 3;
		label = "佣兵";
	}

	/** A new game's companion: every slot's experience starts over, as Hero.flags do. */
	public Mercenary(int roleId, int slot) {
		this();
		experienceBySlot = new short[experienceBySlot.length];
		this.slot = slot;
		// The template id is the role id plus the slot: role 40, slot 2 gives 42; selectSlot(5)
		// then moves it to 45.
		templateId = roleId + slot;
		start();
		// Takes the hero's level and computes attack from it.
		onOwnerLevelUp();
	}

	private void start() {
		template = SpriteManager.getInstance().getTemplate(templateId);
		stepPhase = 2;
		restartMotion();
	}

	/** From now on the mercenary of another slot fights (a hire's "use it now"). */
	void selectSlot(int slot) {
		// Shifts by the slot difference, so the role id part of templateId stays the same.
		templateId += slot - this.slot;
		this.slot = slot;
		start();
		sync();
	}

	/** True while the hero has hired any mercenary. */
	static boolean isAvailable() {
		boolean[] hired = Game.hero.flags;
		for (int i = 0; i < hired.length; i++) {
			if (hired[i]) {
				return true;
			}
		}
		return false;
	}

	/** Shows the companion next to where it stands, or hides it; it shows only when available. */
	void setEnabled(boolean on) {
		wanted = on;
		// wanted keeps what was asked for; enabled also needs a hire. isEnabled reports wanted,
		// not enabled.
		enabled = on && isAvailable();
		if (enabled) {
			moveTo(worldX, worldY);
		} else {
			removeFromLayer();
		}
	}

	boolean isEnabled() {
		return wanted;
	}

	/** Its own slot is hired, so it fights on the hero's stats. */
	boolean isAttached() {
		return Game.hero.flags[slot];
	}

	/** Half the hero's attack, plus its level, plus a tenth of its experience. */
	void sync() {
		// Integer division: hero attack 31, level 5, experience 47 gives 15 + 5 + 4 = 24.
		attack = (Game.hero.attack >> 1) + level + experienceBySlot[slot] / 10;
	}

	void onOwnerLevelUp() {
		level = Game.hero.level;
		sync();
	}

	void notifyKill(int n) {
		// The sum is formed in int, so it is capped at Short.MAX_VALUE instead of wrapping when
		// cast to short.
		experienceBySlot[slot] = (short) Math.min(Short.MAX_VALUE, experienceBySlot[slot] + n);
		sync();
	}

	void setStance(int stance) {
		stepPhase = stance;
		restartMotion();
	}

	/** Drops the current action and stands. */
	void resetAction() {
		setStance(2);
	}

	@Override
	public void pickMotion() {
		behavior = template.motions[stepPhase];
	}

	/** The damage its attack frames deal. */
	@Override
	int getDamage() {
		return attack;
	}

	/**
	 * Attacks an enemy within 48 px across and 16 px up or down, else walks to 24 px behind the
	 * hero; more than 160 px away it jumps there. An attack or a stance plays out first.
	 */
	@Override
	public void onUpdate() {
		Hero hero = Game.hero;
		// An attack (0) or a stance (3) is left to finish; onAnimationEnd then returns to
		// standing.
		if (!enabled || hero == null || Game.map == null || Game.gamePanel.isPaused() || stepPhase == 0 || stepPhase == 3) {
			return;
		}
		SpriteManager manager = SpriteManager.getInstance();
		for (int i = manager.spriteMap.size() - 1; i >= 0; i--) {
			Character foe = manager.allSprites[i];
			// Only type 0 sprites are targets; stepPhase 7 is the phase RoleTask gives a role with
			// hp 0.
			if (foe.typeId == 0 && foe.hostile && foe.enabled && !foe.hidden && foe.stepPhase != 7
					&& Math.abs(foe.worldX - worldX) <= 48 && Math.abs(foe.worldY - worldY) <= 16) {
				setDirection(foe.worldX < worldX ? DIR_LEFT : DIR_RIGHT);
				setStance(0);
				return;
			}
		}
		// Aims 24 px behind the hero's facing: facing forward the target is to its left.
		int dx = hero.worldX + (hero.forward ? -24 : 24) - worldX;
		int dy = hero.worldY - worldY;
		if (Math.abs(dx) > 160 || Math.abs(dy) > 160) {
			moveTo(worldX + dx, worldY + dy);
		} else if (Math.abs(dx) <= 8 && Math.abs(dy) <= 8) {
			if (stepPhase != 2) {
				setStance(2);
			}
		} else {
			// The larger axis picks the direction; on a tie it moves vertically.
			int dir = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? DIR_LEFT : DIR_RIGHT) : (dy < 0 ? DIR_UP : DIR_DOWN);
			// The walk is restarted only on a change, so it is not reset every frame.
			if (stepPhase != 1 || direction != dir) {
				setDirection(dir);
				setStance(1);
			}
			behavior.apply(this);
			computeDestination(this, direction, moveSpeed);
			// When tryMove refuses, the companion stays where it is this frame.
			if (Game.map.tryMove(this, direction, worldX, worldY, destX, destY)) {
				moveTo(destX, destY);
			}
		}
	}

	/** Plays the motion's steps in turn; an attack or a stance ends by standing again. */
	@Override
	void onAnimationEnd() {
		// Past the last step the motion loops from step 0, except attack and stance, which end by
		// standing.
		if (++stepIndex >= behavior.getCount()) {
			stepIndex = 0;
			if (stepPhase == 0 || stepPhase == 3) {
				setStance(2);
				return;
			}
		}
		seqId = behavior.pickFrame(direction, stepIndex, forward);
		restartAnimation();
		behavior.apply(this);
	}

	@Override
	public void writeState(DataOutputStream out) throws IOException {
		super.writeState(out);
		// Field order here must match readState.
		out.writeShort(templateId);
		out.writeByte(slot);
		out.writeShort(worldX);
		out.writeShort(worldY);
		out.writeByte(direction);
		out.writeShort(level);
		out.writeInt(attack);
		out.writeBoolean(enabled);
		out.writeBoolean(wanted);
	}

	/** Level and attack come from the save: the hero is loaded after the sprites. */
	@Override
	public void readState(DataInputStream in) throws IOException {
		templateId = in.readShort();
		slot = in.readByte();
		worldX = in.readShort();
		worldY = in.readShort();
		setDirection(in.readByte());
		level = in.readShort();
		attack = in.readInt();
		enabled = in.readBoolean();
		wanted = in.readBoolean();
		// Reloads the template for the restored id and stands; position and direction are already
		// set.
		start();
	}
}
