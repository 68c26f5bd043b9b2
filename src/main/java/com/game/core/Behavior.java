/*
 * Abstract per-character behaviour read from a stream, where a leading boolean picks the
 * LevelStats or the MapAttributes subclass and that subclass then reads its own fields. Subclasses
 * map a direction, step index and facing to a sequence id and push their settings onto a
 * Character.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Character behaviour that picks the animation sequence for a direction and applies itself to a character.
 */
public abstract class Behavior {

	/**
	 * Animation-set id that Character.refreshState loads, and 0 marks the default behaviour.
	 */
	short kind;

	public static Behavior read(DataInputStream in) throws IOException {
		Behavior b;

		if (in.readBoolean()) {
			b = new LevelStats();
		} else {
			b = new MapAttributes();
		}

		b.readFrom(in);

		Resources.getInstance().getAnimation(b.kind);

		return b;
	}

	public abstract short pickFrame(int direction, int stepIndex, boolean forward);

	public abstract void apply(Character target);

	protected abstract void readFrom(DataInputStream in) throws IOException;

	public final boolean isDefault() {
		return this.kind == 0;
	}

	public int getFrameSound(int stepIndex, int frameIndex) {
		return -1;
	}

	public boolean isDone(Character target) {
		return false;
	}

	public int getCount() {
		return 1;
	}
}
