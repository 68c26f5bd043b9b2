package com.game.core;

/**
 * A quest (the name is historical). started follows activate() and reset(); active and completed
 * are set by the quest script command.
 */
public final class LevelInfo {

	short id;
	String title;
	boolean repeatable;
	boolean started;
	boolean active;
	boolean completed;

	final void activate() {
		started = true;
	}

	/**
	 * Clears only started; active and completed keep their values.
	 */
	final void reset() {
		started = false;
	}
}
