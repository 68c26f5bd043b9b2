package com.game.core;

/**
 * The operand of a script IF or ELSEIF: u8 op, then an operand, then a second operand when op is
 * not 0. An operand is a u8 SkillCondition type followed by what SkillCondition.apply reads for
 * it. Op 0 tests the first operand for non-zero; ops 1 to 6 compare the two with ==, !=, <, <=, >
 * and >=.
 */
public final class Condition {

	private int op;
	private SkillCondition left;
	private SkillCondition right;

	private static SkillCondition readOperand(ByteReader r) {
		SkillCondition operand = new SkillCondition(r.readByte() & 0xFF);
		operand.apply(r);
		return operand;
	}

	public final void readFrom(ByteReader r) {
		// The op byte is signed. Any op that is not 0 to 5, including negative values, falls to
		// the >= comparison.
		op = r.readByte();
		left = readOperand(r);
		// The second operand is only present in the data when op is not 0, so reading it otherwise
		// would misalign the stream.
		if (op != 0) {
			right = readOperand(r);
		}
	}

	/** 1 when the condition holds, otherwise 0. */
	public final int evaluate() {
		// The operands are read fresh on every evaluation, so the result follows the current game
		// state.
		int a = left.getLevel();
		if (op == 0) {
			return a != 0 ? 1 : 0;
		}
		int b = right.getLevel();
		boolean holds;
		switch (op) {
		case 1:
			holds = a == b;
			break;
		case 2:
			holds = a != b;
			break;
		case 3:
			holds = a < b;
			break;
		case 4:
			holds = a <= b;
			break;
		case 5:
			holds = a > b;
			break;
		default:
			holds = a >= b;
		}
		return holds ? 1 : 0;
	}
}
