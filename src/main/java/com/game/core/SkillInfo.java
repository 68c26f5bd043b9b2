/*
 * Describes one skill whose numbers live in the data array. data[0] selects the kind (0, 1 or 2),
 * data[1] is compared with a level to detect the top level, and each level from 1 up has a
 * two-entry pair, effect type then value. getEffectType and getEffectValue locate that pair.
 * describeLevel turns it into text, applyLevel writes it into Game.hero's stat fields, and
 * drawIcon draws the skill's cell from a shared sheet.
 */
package com.game.core;

public final class SkillInfo {
	private static javax.microedition.lcdui.Image sharedImage;
	String name;
	String suffix;
	short[] data;
	short[] levelCosts;
	short[] levelValues;
	static javax.microedition.lcdui.Image iconImage;
	/**
	 * Named codes for the effect types switched on in appendEffect and applyLevel, set per
	 * instance in the constructor.
	 */
	final int TYPE_ATTACK;
	final int TYPE_DEFENSE;
	final int TYPE_DRAIN;
	final int TYPE_COUNTER;
	final int TYPE_AGILITY;
	final int TYPE_ALL_STATS;
	final int TYPE_ENDURANCE;
	final int TYPE_CRITICAL;
	final int TYPE_POWER;
	int iconIndex;
	int level;
	int maxLevel;
	int cooldown;
	int cooldownTime;

	public SkillInfo() {
		this.TYPE_ATTACK = 0;
		this.TYPE_DEFENSE = 1;
		this.TYPE_DRAIN = 2;
		this.TYPE_COUNTER = 3;
		this.TYPE_AGILITY = 4;
		this.TYPE_ALL_STATS = 5;
		this.TYPE_ENDURANCE = 6;
		this.TYPE_CRITICAL = 7;
		this.TYPE_POWER = 8;
		// Both images are static and built only by the first instance; later instances reuse them.
		if (sharedImage == null) {
			sharedImage = ImageBank.getInstance().getImage(91);

			// semi-transparent 16x16 overlay
			int[] data = new int[16 * 16];
			int i = 0;
			for (int j = data.length; i < j; ++i) {
				data[i] = -939524096;
			}
			iconImage = javax.microedition.lcdui.Image.createRGBImage(data, 16, 16);
		}
	}

	private void appendEffect(StringBuffer sb, int level) {
		int t = this.getEffectType(level);
		int value = this.getEffectValue(level);
		switch (t) {
		case 0:
			sb.append("提高攻击力").append("{").append(value).append("%}").append("。");
			break;
		case 1:
			sb.append("提高防御力").append("{").append(value).append("%}").append("。");
			break;
		case 2:
			sb.append("吸取生命").append("{").append(value).append("%}").append("。");
			break;
		case 3:
			sb.append("反伤").append("{").append(value).append("%}").append("。");
			break;
		case 4:
			sb.append("提高敏捷").append("{").append(value).append("%}").append("。");
			break;
		case 5:
			sb.append("提高所有属性").append("{").append(value).append("%}").append("。");
			break;
		case 6:
			sb.append("提高耐力").append("{").append(value).append("%}").append("。");
			break;
		case 7:
			sb.append("提高暴击").append("{").append(value).append("。").append("}");
			break;
		case 8:
			sb.append("提高力量").append("{").append(value).append("%}").append("。");
		}
	}

	/**
	 * Takes the last entry of levelCosts modulo 7, so 15 gives 1; an empty array gives -1.
	 */
	public final int getLastType() {
		return (this.levelCosts.length != 0) ? this.levelCosts[(this.levelCosts.length - 1)] % 7
				: -1;
	}

	public final String describeLevel(int level) {
		// Level 0 yields only a not-learned message with the name. Any other level prints its
		// effect and, below the top level, the effect of level + 1, so data must hold a pair for
		// that level too.
		if (level == 0) {
			return new StringBuffer().append("还未学习").append(this.name).toString();
		}

		StringBuffer sb = new StringBuffer();
		sb.append(this.name).append(this.suffix);
		switch (this.data[0]) {
		case 0:
			sb.append("当前等级增加伤害").append("{").append(this.getEffectValue(level)).append("点}")
					.append("。");
			if (this.data[1] == level) {
				sb.append("已是最高等级");
			} else {
				sb.append("下一级增加伤害").append("{").append(this.getEffectValue(level + 1)).append("点}")
						.append("。");
			}
			break;
		case 1:
			this.appendEffect(sb, level);
			if (this.data[1] == level) {
				sb.append("已是最高等级");
			} else {
				sb.append("下一级");
				this.appendEffect(sb, level + 1);
			}
			break;
		case 2:
			sb.append("装备后");
			this.appendEffect(sb, level);
			if (this.data[1] == level) {
				sb.append("已是最高等级");
			} else {
				sb.append("下一级");
				this.appendEffect(sb, level + 1);
			}
			break;
		}
		return sb.toString();
	}

	/**
	 * iconIndex 9 reads the cell at (32, 16). A disabled icon gets nothing more. Otherwise locked
	 * adds the iconImage overlay, and unlocked adds Game.menu.lockImage twice: at x - 2 and at x
	 * plus its width minus 2.
	 */
	public final void drawIcon(javax.microedition.lcdui.Graphics canvas, int x, int y,
			boolean disabled, boolean locked) {
		// icons are laid out seven to a row in 16x16 cells
		ResourceUtil
				.drawImagePart(canvas, sharedImage, x, y,
						((this.iconIndex % 7) * 16), ((this.iconIndex / 7) * 16),
						16, 16);

		if (!disabled) {
			if ((!disabled) && locked) {
				canvas.drawImage(iconImage, x, y, 0);
			}

			if (!(locked)) {
				javax.microedition.lcdui.Image lock = Game.menu.lockImage;
				canvas.drawImage(lock, (x - 2), (y - 1), 0);
				ResourceUtil
						.drawImageClipped(canvas, lock,
								0, 0,
								lock.getWidth(), lock.getHeight(), 2,
								(x + lock.getWidth() - 2), (y - 1), 0);
			}
		}
	}

	/**
	 * Kinds other than 2 start the pairs at index 3, so level 2 reads data[5]. Kind 2 starts one
	 * later, at data[6], because data[3] then holds the value passed to startSpecialEffect.
	 */
	public final int getEffectType(int level) {
		return (int) ((this.data[0] != 2) ? this.data[((level - 1) * 2 + 3)]
				: this.data[((level - 1) * 2 + 4)]);
	}

	public final int getEffectValue(int level) {
		return (int) ((this.data[0] != 2) ? this.data[((level - 1) * 2 + 4)]
				: this.data[((level - 1) * 2 + 5)]);
	}

	final void applyLevel(int level) {
		// Kind 0 changes no hero stat here; describeLevel shows its value as added damage.
		if (this.data[0] == 0) {
			return;
		}

		int type = this.getEffectType(level);
		int value = this.getEffectValue(level);

		if (this.data[0] == 2) {
			Game.hero.startSpecialEffect(this.data[3]);
		}
		switch (type) {
		case 0:
			// Percentages use integer division: value 20 with baseStrength 50 and attackBonus 10
			// gives 20 * 60 / 100 = 12.
			Game.hero.equipAtkE = (value
					* (Game.hero.baseStrength + Game.hero.attackBonus) / 100);
			break;
		case 1:
			Game.hero.extraDefE = (value
					* (Game.hero.baseDefense + Game.hero.defenseBonus) / 100);
			break;
		case 2:
			// Types 2, 3 and 7 store the value itself rather than a share of a stat.
			Game.hero.lifeSteal = value;
			break;
		case 3:
			Game.hero.reflectPercent = value;
			break;
		case 4:
			Game.hero.equipDefC = (value * Game.hero.baseAgility / 100);
			break;
		case 5:
			Game.hero.equipDefC = (Game.hero.baseAgility * value / 100);
			Game.hero.statPowerC = ((Game.hero.statPowerA + Game.hero.statPowerB) * value
					/ 100);
			Game.hero.extraDefC = ((Game.hero.extraDefA + Game.hero.extraDefB)
					* value / 100);
			// all stats also raise strength
		case 8:
			Game.hero.equipAtkC = (value
					* (Game.hero.baseStrength + Game.hero.strengthBonus) / 100);
			break;
		case 6:
			Game.hero.statPowerC = (value
					* (Game.hero.statPowerA + Game.hero.statPowerB) / 100);
			break;
		case 7:
			Game.hero.equipBonus = value;
		}
	}
}
