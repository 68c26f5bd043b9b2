/*
 * Sprite subclass that adds facing, stats, status flags and two scripted movement modes.
 * startStepPath and stepPath move a fixed signed distance along x, while startPath and
 * stepTowardTarget follow waypoint arrays one axis at a time. Both modes report completion through
 * ScriptInterpreter.advanceLoop and then drop currentHandler. Positions change only through
 * SpriteLayers.move, so depth order stays sorted. refreshState and restartMotion rebuild the
 * animation from behavior, so behavior must be set before either runs.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Character extends Sprite {

	public static final byte DIR_UP = 0;
	public static final byte DIR_DOWN = 1;
	public static final byte DIR_LEFT = 2;
	public static final byte DIR_RIGHT = 3;

	static javax.microedition.lcdui.Image sharedGfx;

	boolean enabled;

	Rect hitBox;
	
	Rect collisionBox;

	int direction;

	/**
	 * True after facing right and false after facing left, and up or down leave it as it was.
	 */
	boolean forward = true;

	boolean paused;
	boolean dead;
	boolean locked;
	boolean switching;
	boolean hostile;
	boolean hasTransition;
	boolean blocked;
	boolean hidden;
	boolean flying;

	String label;

	Behavior behavior;

	ScriptInterpreter onDoneHandler;
	ScriptInterpreter onHitHandler;
	ScriptInterpreter onStartHandler;
	ScriptInterpreter onStopHandler;
	ScriptInterpreter stopHandler;

	public byte typeId;

	protected int hp;

	int attack;
	int spirit;
	int stepPhase;
	int defense;
	int destY;
	int destX;
	int level = 1;
	int maxSpirit;
	int maxHp;

	StatusEffect path;
	
	/**
	 * Holds a kind in the upper 16 bits and an index in the lower 16, as written by setPacked.
	 */
	int packedState;
	/**
	 * Bit 4 marks defeated, bit 5 respawning and bit 7 removed.
	 */
	int flags;

	boolean active;
	boolean boss;
	boolean routed;

	short stepIndex;
	boolean scripted;
	int moveSpeed;
	public final boolean isRemoved() {
		return (this.flags >> 7 & 1) == 1;
	}

	public final boolean isRespawning() {
		return (this.flags >> 5 & 1) == 1;
	}

	public final boolean isDefeated() {
		return (this.flags >> 4 & 1) == 1;
	}

	ScriptInterpreter currentHandler;

	/**
	 * Signed distance left for stepPath, and its sign gives the sign of each step.
	 */
	int stepsRemaining;

	/**
	 * Parallel waypoint coordinates, with pathIndex naming the current target.
	 */
	int[] pathXs;
	int[] pathYs;
	int pathIndex;

	public Character() {
		enabled = true;
		hitBox = new Rect();
		collisionBox = new Rect(-8, -8, 8, 0);
		direction = DIR_RIGHT;
		visible = 1;
		forward = true;
	}

	/**
	 * When alt is true the actor moves in Game.backLayers, otherwise in Game.sceneLayers.
	 */
	private static void moveInLayer(Character actor, int x, int y, boolean alt) {
		if (alt) {
			Game.backLayers.move(actor, x, y);
			return;
		}
		Game.sceneLayers.move(actor, x, y);
	}

	int getDefense() {
		return defense;
	}

	int getDefensePower() {
		return defense;
	}

	boolean isDefaultState() {
		return false;
	}

	/**
	 * The stop handler is told first, and while locked the animation does not restart at all.
	 */
	@Override
	public final void restartAnimation() {
		if (this.stopHandler != null) {
			stopHandler.onActorDone(this);
		}
		if (!locked) {
			// swap to the queued animation set once the current one finishes
			if (switching && pendingSeq != null) {
				Resources.getInstance().acquire(pendingSeq.id);
				Resources.getInstance().release(seq.id);
				if (seq.id != pendingSeq.id) {
					// The old image reference is dropped only when the set really changes.
					ImageBank.getInstance().releaseRef(Resources.getInstance().imageIds[Resources.getInstance().imageIndex[seq.id]]);
				}
				if (seq.id != pendingSeq.id) {
					needsReload = false;
				}
				seq = pendingSeq;
				seqId = pendingSeqId;
				// pendingSeq is cleared before restartMotion, which re-enters this method through
				// refreshState, so the nested call skips the swap.
				pendingSeq = null;
				locked = false;
				Resources.getInstance().register(this);
				initAnimation();
				restartMotion();
			}
			super.restartAnimation();
		}
	}

	void runAi() {}

	public void pickMotion() {

	}

	void onCollide(Character other) {

	}

	void prepareIntro() {

	}

	/**
	 * Order matters: pickMotion chooses the motion, refreshState reloads the set for behavior.kind
	 * and picks seqId, and only then is behavior applied.
	 */
	public void restartMotion() {
		pickMotion();
		refreshState(true);
		initAnimation();
		behavior.apply(this);
		return;
	}

	/**
	 * Only the axis of dir moves. For example, worldX 100, DIR_LEFT and speed 4 give destX 96 with
	 * destY equal to worldY, and an unknown dir leaves both at the current position.
	 */
	public void computeDestination(Character c, int dir, int speed) {
		destX = worldX;
		destY = worldY;
		switch (dir) {
		case DIR_UP:
			destY -= speed;
			break;

		case DIR_DOWN:
			destY += speed;
			break;

		case DIR_LEFT:
			destX -= speed;
			break;

		case DIR_RIGHT:
			destX += speed;
			break;
		}
	}

	public void onUpdate() {

	}

	void clearStatuses() {

	}

	public void setHandler(ScriptInterpreter handler, int slot) {

	}

	public void addStatus(int status) {

	}

	void applyLevelStats() {

	}

	/**
	 * Picks a new sequence for the current direction without reloading the animation set.
	 */
	final void applyBehavior() {
		refreshState(false);
		behavior.apply(this);
	}

	final void refreshState(boolean reloadAnim) {
		if (reloadAnim) {

			Resources resources = Resources.getInstance();

			AnimationSet animSet = resources.getAnimation(this.behavior.kind);

			// The set is swapped and acquired only when behavior.kind maps to a different set.
			if (this.seq != animSet) {
				needsReload = false;
				this.seq = animSet;
				resources.acquire(this.seq.id);
				resources.register(this);
			}

		}

		stepIndex = 0;
		seqId = behavior.pickFrame(direction, stepIndex, forward);
		restartAnimation();
	}

	/**
	 * The first leg runs on y when x already matches the first waypoint, going down when worldY is
	 * smaller, and otherwise runs on x. stepPhase is 1 while moving and becomes 2 when the move
	 * ends.
	 */
	final void startPath(ScriptInterpreter handler, int[] xs, int[] ys) {
		routed = true;
		currentHandler = handler;
		pathXs = xs;
		pathYs = ys;
		pathIndex = 0;
		byte state = 0;
		int newDir = this.direction;

		if (this.worldX == xs[pathIndex]) {

			if (this.worldY < ys[pathIndex]) {
				newDir = DIR_DOWN;
			} else {
				newDir = DIR_UP;
			}

			setDirection(newDir);
			stepPhase = 1;

		} else {
			if (this.worldX < xs[pathIndex]) {
				state = DIR_RIGHT;
			} else {
				state = DIR_LEFT;
			}

			setDirection(state);
			stepPhase = 1;
		}

		restartMotion();
	}

	/**
	 * Finishing sets stepPhase 2 and hands control back to the script. Otherwise a step of
	 * moveSpeed is taken, signed like stepsRemaining and capped by what is left: 10 at speed 4
	 * goes 4, 4, 2, and -6 goes -4, -2.
	 */
	public final void stepPath(boolean reverse) {
		if (stepsRemaining == 0) {
			stepPhase = 2;
			restartMotion();
			currentHandler.advanceLoop();
			scripted = false;
			currentHandler = null;
		} else {
			int step = moveSpeed;
			if (stepsRemaining < 0) {
				step = -step;
			}
			if (Math.abs(stepsRemaining) <= Math.abs(moveSpeed)) {
				step = stepsRemaining;
			}
			// The step is subtracted from destX when facing left and added when facing right.
			if (this.direction == DIR_LEFT) {
				destX -= step;
			}
			if (this.direction == DIR_RIGHT) {
				destX += step;
			}
			stepsRemaining -= step;
			moveInLayer(this, destX, destY, reverse);
		}
	}

	/**
	 * Each call moves at most moveSpeed. Both gaps under one step snap to the waypoint, and a
	 * single-axis gap under one step snaps that axis and turns onto the other.
	 */
	public final void stepTowardTarget(boolean reverse) {
		int xDist = Math.abs(this.worldX - pathXs[pathIndex]);
		int yDist = Math.abs(this.worldY - pathYs[pathIndex]);
		if (xDist < moveSpeed && yDist < moveSpeed) {
			destX = pathXs[pathIndex];
			destY = pathYs[pathIndex];
			yDist = 0;
			xDist = 0;
		}

		// Reaching the last waypoint ends the route, and the consumed waypoint entry is zeroed.
		if (xDist == 0 && yDist == 0 && pathIndex == pathXs.length-1) {
			moveInLayer(this, destX, destY, reverse);
			currentHandler.advanceLoop();
			routed = false;
			currentHandler = null;
			pathXs[pathIndex] = 0;
			pathYs[pathIndex] = 0;
			stepPhase = 2;
			restartMotion();
		} else {
			if (xDist == 0 && yDist == 0) {
				moveInLayer(this, destX, destY, reverse);
				// This cannot run past the array, since the last index was handled above.
				pathIndex++;
				xDist = Math.abs(this.worldX - pathXs[pathIndex]);
				yDist = Math.abs(this.worldY - pathYs[pathIndex]);
				if (xDist == 0) {
					int newDir = this.worldY - pathYs[pathIndex];
					int direction = DIR_DOWN;
					// worldY at or below the target y means the target lies above or level, so the
					// actor faces up.
					if (newDir >= 0) {
						direction = DIR_UP;
					}
					setDirection(direction);
					applyBehavior();
					return;
				} else {

					int newDir = this.worldX - pathXs[pathIndex];
					int direction = DIR_RIGHT;
					if (newDir > 0) {
						direction = DIR_LEFT;
					}
					setDirection(direction);
					applyBehavior();
					return;
				}
			} else {
				if (this.direction == DIR_LEFT || this.direction == DIR_RIGHT) {
					if (xDist < moveSpeed) {
						// For example, worldX 100, target 103 and speed 4 snap x to 103 and turn
						// vertically.
						destX = pathXs[pathIndex];
						moveInLayer(this, destX, destY, reverse);

						int newDir = this.worldY - pathYs[pathIndex];
						int direction = DIR_UP;
						if (newDir <= 0) {
							direction = DIR_DOWN;
						}
						setDirection(direction);
						applyBehavior();
						return;
					}
				} else if (yDist < moveSpeed) {
					destY = pathYs[pathIndex];
					moveInLayer(this, destX, destY, reverse);

					int newDir = this.worldX - pathXs[pathIndex];
					int direction = DIR_LEFT;
					if (newDir <= 0) {
						direction = DIR_RIGHT;
					}
					setDirection(direction);
					applyBehavior();
					return;
				}
			}

			// This uses the field direction, since the local direction variables live only in the
			// blocks above.
			computeDestination(this, direction, moveSpeed);
			moveInLayer(this, destX, destY, reverse);
		}
	}

	/**
	 * Vertical directions keep forward unchanged, so the last horizontal facing persists.
	 */
	public final void setDirection(int newDir) {
		if (newDir == DIR_RIGHT) {
			forward = true;
		}

		if (newDir == DIR_LEFT) {
			forward = false;
		}

		direction = newDir;
	}

	public void moveTo(int x, int y) {
		Game.sceneLayers.move(this, x, y);
	}

	public final void setRespawning(boolean respawning) {
		if (respawning) {
			flags |= 1 << 5;
		} else {
			flags &= 0xdf;
		}
	}

	public final void setRemoved(boolean removed) {
		if (removed) {
			flags |= 1 << 7;
		} else {
			flags &= 0x7f;
		}
	}

	public final void setDefeated(boolean defeated) {
		if (defeated) {
			flags |= 1 << 4;
		} else {
			flags &= 0xef;
		}
	}

	public void readState(DataInputStream in) throws IOException {

	}

	/**
	 * For example, kind 3 and index 5 give 0x30005, and index -1 keeps only 0xFFFF.
	 */
	final void setPacked(short kind, int index) {
		packedState = (kind << 16) | (0xFFFF & index);
	}

	void removeFromLayer() {
		Game.sceneLayers.remove(this);
	}

	public void writeState(DataOutputStream out) throws IOException {
		// Only the type byte is written.
		out.writeByte(typeId);
	}

	int getDamage() {
		return 0;
	}

	ScriptInterpreter findHandler(int slot) {
		return null;
	}

	boolean takeHit(Character other, int damage) {
		return false;
	}

	/**
	 * Opcode 0x5C: an actor without actions of its own reports the action done at once.
	 */
	void startAction(ScriptInterpreter handler, short actionId) {
		handler.onUpdate(0, 0);
	}

	/**
	 * scripted stays true until stepPath reaches zero remaining.
	 */
	final void startStepPath(ScriptInterpreter handler, int stepCount) {
		scripted = true;

		currentHandler = handler;

		stepsRemaining = stepCount;

		stepPhase = 1;

		restartMotion();
	}
}
