package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A timed effect on an actor. Type 0 is the guard: while it lasts only the hero can damage the
 * owner. A duration of Integer.MAX_VALUE never runs out.
 */
public final class StatusEffect {

	/**
	 * One rect shared by every effect and refilled on each paint call.
	 */
	private static final Rect area = new Rect();

	int type;
	int duration;
	boolean active = true;

	public StatusEffect(int type, int duration) {
		this.type = type;
		this.duration = duration;
	}

	/** One tick; the owner drops the effect once active is false. */
	final void update(Character owner) {
		// MAX_VALUE is never decremented. A duration of 1 ends on the next tick, and so does 0 or
		// less.
		if (duration != Integer.MAX_VALUE && --duration <= 0) {
			active = false;
		}
	}

	final boolean blocksDamage() {
		return active && type == 0;
	}

	/** A light blue outline around the owner's frame. */
	final void paint(javax.microedition.lcdui.Graphics g, Character owner, int camX, int camY) {
		owner.fillFrameRect(area);
		if (!area.isEmpty()) {
			area.translate(owner.worldX - camX, owner.worldY - camY);
			g.setColor(0x66CCFF);
			// The outline sits one pixel outside the frame on every side.
			g.drawRect(area.left - 1, area.top - 1, area.width() + 2, area.height() + 2);
		}
	}

	final void read(DataInputStream in) throws IOException {
		// Fields are read in the order write uses them. readByte sign-extends, so a type above 127
		// comes back negative.
		type = in.readByte();
		duration = in.readInt();
		active = in.readBoolean();
	}

	final void write(DataOutputStream out) throws IOException {
		out.writeByte(type);
		out.writeInt(duration);
		out.writeBoolean(active);
	}

	/** The owner struck target: attacking ends a guard. */
	final void onHitBy(Character target) {
		if (type == 0) {
			active = false;
		}
	}

	/** The owner was struck: each blow shortens a timed effect by 30 ticks. */
	final void onDefend(Character attacker) {
		if (duration != Integer.MAX_VALUE) {
			// Each blow takes 30 ticks. A duration of 100 goes to 70, then 40, then 10, then ends.
			// A duration of 30 or less ends at once.
			duration -= 30;
			active = duration > 0;
		}
	}
}
