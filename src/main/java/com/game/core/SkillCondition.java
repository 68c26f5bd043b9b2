/*
 * Evaluates one condition whose kind is fixed at construction. apply reads that kind's operands
 * from a ByteReader. getLevel then turns them into a number: 1 or 0 for checks on quest state,
 * hero items or live sprites, or else a stored or named game value. getLevel reads what apply
 * stored, so apply comes first.
 */
package com.game.core;

public final class SkillCondition implements com.game.core.RoleBehavior {
	String name;
	int type;
	int value;
	short shortValue;
	private short levelId;
	private byte flag;
	private int levelValue;
	private int extraValue;

	SkillCondition(int n) {
		super();
		this.shortValue = 0;
		this.type = n;
	}

	@Override
	public final int getLevel() {
		// Cases that pass keep this default of 1. Kinds 4, 7, 8 and 10, and any unknown kind,
		// yield 0.
		int level = 1;
		switch (this.type) {
		case 3: {
			if (LevelRepository.getInstance().getQuest(shortValue).started) {
				break;
			}
			level = 0;
			break;
		}

		case 5: {
			if (LevelRepository.getInstance().getQuest(shortValue).completed) {
				break;
			}
			level = 0;
			break;
		}

		case 0: {
			level = this.value;
			break;
		}

		case 6: {
			if (Game.hero.hasItemCount(levelId, levelValue)) {
				break;
			}
			level = 0;
			break;
		}

		case 1: {
			level = Game.getVar(name);
			break;
		}

		case 9: {
			if (SpriteManager.getInstance().findSprite(name) != null) {
				break;
			}
			level = 0;
			break;
		}

		case 10: {
			level = 0;
			break;
		}

		default: {
			level = 0;
			break;
		}
		}

		return level;
	}

	@Override
	public final void apply(ByteReader br) {
		switch (this.type) {
		case 3: {
			shortValue = br.readShort();
			break;
		}

		case 5: {
			shortValue = br.readShort();
			break;
		}

		case 4: {
			shortValue = br.readShort();
			break;
		}

		case 8: {
			shortValue = br.readShort();
			break;
		}

		case 0: {
			value = br.readInt();
			break;
		}

		// These become the two arguments of hasItemCount, with the second read as a single byte.
		case 6: {
			levelId = br.readShort();
			levelValue = br.readByte();
			break;
		}

		case 7: {
			extraValue = br.readInt();
			break;
		}

		case 1: {
			name = br.readString();
			break;
		}

		case 9: {
			name = br.readString();
			break;
		}

		case 10: {
			flag = br.readByte();
			levelValue = br.readInt();
		}
		}
	}
}
