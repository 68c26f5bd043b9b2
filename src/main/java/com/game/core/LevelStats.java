/*
 * Reads movement settings from a stream and applies them to a Character. apply sets its moveSpeed
 * from one of two speeds according to its direction, and pickFrame chooses between two frame
 * sequences.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Picks a move speed by direction: horizontalSpeed for directions 2 and 3, and verticalSpeed for
 * directions 0 and 1.
 */
public final class LevelStats extends Behavior {
	byte horizontalSpeed;
	byte verticalSpeed;
	short leftSeq;
	short rightSeq;

	@Override
	public final short pickFrame(int n, int mpDrain, boolean boolD) {
		short frame = 0;
		switch (n) {
		case 2: {
			frame = this.leftSeq;
			break;
		}
		case 3: {
			frame = this.rightSeq;
			break;
		}
		// Any other n picks by boolD, rightSeq when true and leftSeq otherwise.
		default: {
			frame = boolD ? this.rightSeq : this.leftSeq;
		}
		}
		return frame;
	}

	@Override
	public final void apply(Character role) {
		// When both speeds are zero, moveSpeed becomes 0 whatever the direction. A direction
		// outside the four cases below leaves moveSpeed unchanged.
		if (this.horizontalSpeed == 0) {
			if (this.verticalSpeed == 0) {
				role.moveSpeed = 0;
				return;
			}
		}
		switch (role.direction) {
		case Character.DIR_LEFT:
		case Character.DIR_RIGHT:
			role.moveSpeed = this.horizontalSpeed;
			break;
		case Character.DIR_UP:
		case Character.DIR_DOWN:
			role.moveSpeed = this.verticalSpeed;
			break;
		}
		return;
	}

	@Override
	protected final void readFrom(DataInputStream dis)
			throws IOException {
		this.horizontalSpeed = dis.readByte();
		this.verticalSpeed = dis.readByte();
		this.kind = dis.readShort();
		this.leftSeq = dis.readShort();
		// This short is read and discarded so that rightSeq comes from the field after it.
		dis.readShort();
		this.rightSeq = dis.readShort();
	}
}
