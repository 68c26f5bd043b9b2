package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Picks a move speed by direction: attackRate for directions 2 and 3, and defenseRate for
 * directions 0 and 1.
 */
public final class LevelStats extends Behavior {
	byte attackRate;
	byte defenseRate;
	short baseValue;
	short levelValue;

	@Override
	public final short pickFrame(int n, int mpDrain, boolean boolD) {
		short frame = 0;
		switch (n) {
		case 2: {
			frame = this.baseValue;
			break;
		}
		case 3: {
			frame = this.levelValue;
			break;
		}
		default: {
			frame = boolD ? this.levelValue : this.baseValue;
		}
		}
		return frame;
	}

	@Override
	public final void apply(Character role) {
		// When both rates are zero, the speed is 0 in every direction.
		if (this.attackRate == 0) {
			if (this.defenseRate == 0) {
				role.moveSpeed = 0;
				return;
			}
		}
		switch (role.direction) {
		case 2:
		case 3:
			role.moveSpeed = this.attackRate;
			break;
		case 0:
		case 1:
			role.moveSpeed = this.defenseRate;
			break;
		}
		return;
	}

	@Override
	protected final void readFrom(DataInputStream dis)
			throws IOException {
		this.attackRate = (byte) (dis.readByte() & 0xff);
		this.defenseRate = (byte) (dis.readByte() & 0xff);
		this.kind = dis.readShort();
		this.baseValue = dis.readShort();
		// Reads a short that is not used, so the fields after it stay aligned.
		dis.readShort();
		this.levelValue = dis.readShort();
	}
}
