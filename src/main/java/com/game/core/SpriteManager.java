package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Keeps the sprites of the current scene in allSprites, indexed by spriteMap, and keeps parked
 * sprites in parkedSprites, indexed by nameMap. Entries 0..spriteMap.size()-1 of allSprites are
 * always filled, because every removal fills the gap with the last entry.
 */
public final class SpriteManager {
	ByteReader roleItems[];
	public PackArchive rolePackage;
	private static SpriteManager instance;
	com.game.core.Character focus;
	public int hitMarkCount;
	public java.util.Hashtable cache;
	final int MAX_SPRITES;
	com.game.core.RoleTemplate templates[];
	final int MAX_TOTAL;
	com.game.core.Character allSprites[];
	java.util.Hashtable spriteMap;
	com.game.core.Character parkedSprites[];
	/**
	 * Holds the frame each parked sprite was parked on, or -1 when it has no timeout; updateAll
	 * only brings back entries that are zero or more.
	 */
	int parkedTimes[];
	int parkedCount;
	private java.util.Hashtable nameMap;
	private int hitCounter;
	private boolean suspended;
	final int MAX_HIT_MARKS;
	/**
	 * Stays all zero and is copied over hitMarks to clear them before each collection pass.
	 */
	final int zeroHitMarks[];
	public int hitMarks[];
	public boolean hitMarkFlips[];
	/**
	 * These two rectangles are shared scratch space for every collision test, so the methods here
	 * may not run interleaved with one another.
	 */
	private static Rect tempRect1;
	private static Rect tempRect2;

	private SpriteManager() {
		super();
		cache = new java.util.Hashtable();
		MAX_SPRITES = 200;
		templates = new RoleTemplate[MAX_SPRITES];
		MAX_TOTAL = 200;
		allSprites = new Character[MAX_TOTAL];
		spriteMap = new java.util.Hashtable(300);
		parkedSprites = new Character[200];
		parkedTimes = new int[200];
		nameMap = new java.util.Hashtable();
		MAX_HIT_MARKS = 5;
		zeroHitMarks = new int[MAX_HIT_MARKS];
		hitMarks = new int[MAX_HIT_MARKS];
		hitMarkFlips = new boolean[MAX_HIT_MARKS];
		rolePackage = new PackArchive("/role.idx", "/role.pkg");
		this.loadRoleItems();
	}

	public static SpriteManager getInstance() {
		if (instance == null) {
			instance = new SpriteManager();
		}
		return instance;
	}

	/**
	 * Returns null for an empty string, matching writeScript, which writes "" for a null
	 * interpreter.
	 */
	public static ScriptInterpreter readScript(DataInputStream is) throws IOException {
		String fs = is.readUTF();

		return (fs == null) || (fs.length() == 0) ? null
				: (new ScriptInterpreter(fs));
	}

	/**
	 * Copies the last timer into slot idx before removeFromArray moves the last sprite there, so
	 * each sprite keeps its own timer.
	 */
	private void removeParked(Character sprite, int idx) {
		this.nameMap.remove(sprite.label);
		this.parkedTimes[idx] = this.parkedTimes[this.parkedCount - 1];
		this.parkedTimes[this.parkedCount - 1] = 0;
		if (this.removeFromArray(this.parkedSprites, this.parkedCount, sprite)) {
			// Guards against the count going negative when the sprite was not found in the array.
			if (this.parkedCount > 0) {
				--this.parkedCount;
			}
		}
	}

	public static void writeScript(DataOutputStream os, ScriptInterpreter si) throws IOException {
		if (si == null) {
			os.writeUTF("");
		} else {
			os.writeUTF(si.scriptName);
		}
	}

	/**
	 * Removes obj by moving the last entry into its slot, so order is not kept. When len is 1,
	 * slot 0 is cleared without checking that it holds obj. Returns false when len is 0 or obj is
	 * absent, and then the array is left unchanged.
	 */
	private static boolean removeFromArray(Object array[], int len, Object obj) {
		boolean rst = false;
		if (len != 0) {
			if (len == 1) {
				array[0] = null;
				rst = true;
			} else {
				int idx = -1;

				for (int i = 0; i < len; ++i) {
					if (obj == array[i]) {
						idx = i;
						break;
					}
				}

				if (idx < 0) {
					System.out.println(
							new StringBuffer("没找到要删除的").append(obj).append("，检查问题").toString());
				} else {
					if (idx == len - 1) {
						array[idx] = null;
					}

					// move the last entry into the freed slot
					array[idx] = array[len - 1];
					array[len - 1] = null;
					rst = true;
				}
			}
		}
		return rst;
	}

	/**
	 * Returns null for any type byte other than 0 or 3, and the callers then fail on readState.
	 */
	private static com.game.core.Character readSprite(DataInputStream stream) throws IOException {
		com.game.core.Character sprite = null;
		switch (stream.readByte()) {
		case 0: {
			sprite = new Role();
			break;
		}

		case 3: {
			// The fall-through has no effect because case 3 is the last case. Loading a mercenary
			// also makes it the global Game.companion.
			sprite = Game.companion = new Mercenary();
		}
		}

		return sprite;
	}

	/**
	 * Expects tempRect1 to hold the bounds of the sprite in world space. Each hit adds one packed
	 * entry to hitMarks, and the last slot is reused once the array is full.
	 */
	private void collectCandidates(com.game.core.Character sprite) {
		Character lv = null;
		int s = this.spriteMap.size();

		// index -1 stands for the hero
		for (int i = -1; i < s; ++i) {
			if (i < 0) {
				lv = Game.hero;
			} else {
				lv = this.allSprites[i];
			}
			lv.fillHitBox(tempRect2);
			tempRect2.translate(lv.worldX, lv.worldY);
			if (!tempRect2.isEmpty()) {
				if (lv.enabled) {
					if (!lv.paused && lv.typeId == 0) {
						boolean hit;
						// Sprites on different rows only count when they are within 32 pixels
						// vertically, unless either one is blocked.
						if (((lv.blocked || sprite.blocked) || Math.abs(sprite.worldY - lv.worldY) <= 32)
								&& sprite != lv && sprite.hostile != lv.hostile
								&& tempRect1.intersects(tempRect2)) {
							hit = lv.takeHit(sprite, sprite.getDamage());

							boolean missed = !hit;
							if (hit) {
								if (Game.randomInt(0, 100) < 30) {
									Game.gamePanel.playSound(3, 0);
								}
							}
							++this.hitCounter;
							// x in the high 16 bits, vertically centred y in the low 16 bits
							this.hitMarks[this.hitMarkCount] = ((lv.worldX << 16)
									| (lv.worldY - (tempRect2.height() >> 1)) & 0xffff);
							if (missed) {
								this.hitMarks[this.hitMarkCount] |= 0x80000000;
							}
							// Alternates from one hit to the next, following the parity of
							// hitCounter.
							this.hitMarkFlips[this.hitMarkCount] = (this.hitCounter & 1) == 1;
							++this.hitMarkCount;
							// Keeps the index in range, so any extra hits overwrite the last slot.
							if (this.hitMarkCount >= this.hitMarks.length) {
								this.hitMarkCount = this.hitMarks.length - 1;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true when the sprite does not overlap tempRect1. A sprite in step phase 7, or an
	 * active one, never overlaps.
	 */
	private static boolean isBlocked(com.game.core.Character sprite) {
		boolean rst = true;
		tempRect2.copyFrom(sprite.hitBox);
		tempRect2.translate(sprite.worldX, sprite.worldY);
		if ((sprite.stepPhase == 7) || (sprite.active)) {
			tempRect2.setEmpty();
		}
		rst = (!tempRect1.intersects(tempRect2));
		return rst;
	}

	private void addParked(com.game.core.Character sprite) {
		// The caller must keep parkedCount below 200. The -1 time means the sprite stays parked
		// until restoreParked.
		this.nameMap.put(sprite.label, sprite);
		this.parkedTimes[this.parkedCount] = -1;
		this.parkedSprites[this.parkedCount] = sprite;
		this.parkedCount += 1;
	}

	private void loadRoleItems() {
		try {
			if (this.roleItems == null) {
				this.roleItems = new ByteReader[200];
				DataInputStream dis = ResourceUtil
						.openDataStream("/roleItem");
				short len = dis.readShort();
				for (int i = 0; i < len; ++i) {
					short idx = dis.readShort();

					byte b[] = new byte[dis.readShort()];
					// Any failure is only printed, which leaves the rest of the table null.
					dis.readFully(b);
					ByteReader br = new ByteReader(b);
					this.roleItems[idx] = br;
				}
				dis.close();

			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public final RoleTemplate getTemplate(int n) {
		com.game.core.RoleTemplate tile = this.templates[n];

		if (tile == null) {
			tile = new RoleTemplate(n);
			tile.load();
			this.templates[n] = tile;
		}
		return tile;
	}

	public final RoleTemplate getTemplateByName(String name) {
		// Expects a four-character prefix followed by a decimal index below MAX_SPRITES.
		return this.getTemplate(Integer.parseInt(name.substring(4)));
	}

	public final void addSprite(com.game.core.Character sprite) {
		// make the label unique
		while (this.spriteMap.containsKey(sprite.label)) {
			sprite.label = new StringBuffer().append(sprite.label)
					.append(Game.randomInt(0, 10000)).toString();
		}
		// Must come before the put, because the new slot is found from the size of the map before
		// the sprite is added.
		this.allSprites[this.spriteMap.size()] = sprite;
		this.spriteMap.put(sprite.label, sprite);
	}

	/**
	 * The layout must match load: first the scene sprites, then the parked sprites, each followed
	 * by its frame time.
	 */
	final void save(DataOutputStream os) throws IOException {
		int s = this.spriteMap.size();

		os.writeShort(s);
		s = this.spriteMap.size();
		int i;
		for (i = 0; i < s; ++i) {
			this.allSprites[i].writeState(os);
		}

		os.writeShort(this.parkedCount);
		for (i = 0; i < this.parkedCount; ++i) {
			this.parkedSprites[i].writeState(os);
			os.writeInt(this.parkedTimes[i]);
		}

	}

	/**
	 * Tests the hero's hit box placed at (x, y) against every visible, enabled sprite that is not
	 * flying.
	 */
	public final boolean canPlaceAt(int x, int y) {
		boolean boolean1 = false;
		tempRect1.copyFrom(Game.hero.hitBox);
		tempRect1.translate(x, y);

		int s = this.spriteMap.size();

		for (int i = 0; i < s; ++i) {
			com.game.core.Character lv = this.allSprites[i];
			tempRect2.copyFrom(lv.hitBox);
			tempRect2.translate(lv.worldX, lv.worldY);
			if (lv.hidden) {
				continue;
			}
			if (!lv.enabled) {
				continue;
			}
			if (lv.flying) {
				continue;
			}
			if (tempRect1.intersects(tempRect2)) {
				return boolean1;
			}
		}
		boolean1 = true;

		return boolean1;
	}

	public final Character findSprite(String name) {
		Character sprite = null;
		Object obj = this.spriteMap.get(name);

		if (obj != null) {
			sprite = (Character) obj;
		}
		return sprite;
	}

	public final void updateTurnFlags() {

		int s = this.spriteMap.size();

		for (int i = 0; i < s; ++i) {
			Character sprite = this.allSprites[i];
			if (sprite.typeId == 0) {
				Role role = (Role) sprite;

				if (role.isNpc) {
					role.paused = true;
					role.setDefeated(true);
				}
			}
		}
	}

	/**
	 * The length is read before the map entry is removed, so the last live slot is moved into the
	 * gap.
	 */
	public final void removeSprite(Character sprite) {
		int len = this.spriteMap.size();

		this.spriteMap.remove(sprite.label);
		removeFromArray(this.allSprites, len, sprite);
	}

	public final void load(DataInputStream stream) throws IOException {
		int i;
		int len = stream.readShort();

		for (i = 0; i < len; ++i) {
			com.game.core.Character sprite = readSprite(stream);
			sprite.readState(stream);
			this.addSprite(sprite);
			if (sprite.enabled) {
				sprite.moveTo(sprite.worldX, sprite.worldY);
			}
		}

		len = stream.readShort();
		for (i = 0; i < len; ++i) {
			com.game.core.Character sprite = null;
			sprite = readSprite(stream);
			sprite.readState(stream);
			// a negative time marks a sprite that was parked without a timeout
			if (stream.readInt() < 0) {
				this.addParked(sprite);
			} else {
				this.addSprite(sprite);
				if (sprite.enabled) {
					sprite.moveTo(sprite.worldX, sprite.worldY);
				}
			}
		}

	}

	public final int countHostiles() {
		int s = 0;
		int size = this.spriteMap.size();
		for (int i = 0; i < size; ++i) {
			if (this.allSprites[i].hostile) {
				++s;
			}
		}

		return s;
	}

	public final Character findByName(String name) {
		Character sprite = null;
		Object obj = this.nameMap.get(name);
		if (obj != null) {
			sprite = (Character) obj;
		}
		return sprite;
	}

	public final void removeParkedSprite(Character sprite) {
		for (int i = 0; i < this.parkedCount; ++i) {
			if (this.parkedSprites[i] == sprite) {
				removeParked(sprite, i);
				break;
			}
		}
	}

	public final void updateAll() {
		int i;
		Character lv = null;
		if (Game.menu.active) {
			return;
		}
		if ((Game.gamePanel.dialog != null) && (Game.gamePanel.dialog.isActive())) {
			return;
		}
		if (Game.hero != null) {
			Game.hero.onUpdate();
		}
		int s = this.spriteMap.size();

		for (i = 0; i < s; ++i) {
			lv = this.allSprites[i];
			if (lv == null) {
				continue;
			}
			if (Game.partner == null) {
				lv.onUpdate();
				// Updates can add or remove sprites, so the bound is read again after each one.
				s = this.spriteMap.size();
			} else if (Game.partner != lv) {
				lv.onUpdate();
				s = this.spriteMap.size();
			}

		}
		for (i = 0; i < this.spriteMap.size(); ++i) {
			lv = this.allSprites[i];
			if (lv.isRemoved()) {
				this.removeSprite(lv);
				lv.removeFromLayer();
				// Goes back one step because removeSprite moved the last sprite into slot i.
				--i;
				// The sprite is parked directly, without addParked, so that it records the current
				// frame and comes back after 600 frames.
				if (lv.isRespawning()) {
					this.nameMap.put(lv.label, lv);
					this.parkedTimes[this.parkedCount] = GameCanvas.frameCount;
					this.parkedSprites[this.parkedCount] = lv;
					this.parkedCount += 1;
				} else {
					lv.releaseResources();
				}
				if (Game.partner == lv) {
					Game.partner = null;
				}
			}
		}
		if ((Game.currentScript == null) || (Game.currentScript.isDone())) {
			// bring parked sprites back after 600 frames
			for (i = 0; i < this.parkedCount; ++i) {
				lv = this.parkedSprites[i];
				if (this.parkedTimes[i] >= 0) {
					if ((GameCanvas.frameCount
							- this.parkedTimes[i]) >= 600) {
						this.removeParked(lv, i);
						lv.prepareIntro();
						this.addSprite(lv);
						// removeParked moved the last entry into slot i, so that slot is checked
						// again.
						--i;
					}
				}
			}
		}
	}

	/**
	 * Returns true when the move is free. Otherwise destX and destY may be pulled back to stop
	 * next to the nearest blocking sprite. A left edge of Integer.MIN_VALUE marks an empty
	 * rectangle.
	 */
	public final boolean resolveCollision(Character sprite) {
		boolean boolean1 = false;

		tempRect1.copyFrom(sprite.hitBox);
		tempRect1.translate(sprite.worldX, sprite.worldY);
		tempRect2.copyFrom(sprite.hitBox);
		tempRect2.translate(sprite.destX, sprite.destY);
		// grow tempRect1 to cover both the current and the destination box
		if (tempRect2.left != Integer.MIN_VALUE) {
			if (tempRect1.left == Integer.MIN_VALUE) {
				tempRect1.left = tempRect2.left;
				tempRect1.right = tempRect2.right;
				tempRect1.top = tempRect2.top;
				tempRect1.bottom = tempRect2.bottom;
			} else {
				tempRect1.left = Math.min(tempRect1.left, tempRect2.left);
				tempRect1.right = Math.max(tempRect1.right, tempRect2.right);
				tempRect1.top = Math.min(tempRect1.top, tempRect2.top);
				tempRect1.bottom = Math.max(tempRect1.bottom, tempRect2.bottom);
			}
		}
		boolean findFlag, z_1 = true;
		int i;
		int s = this.spriteMap.size();
		// An ordinary sprite whose swept box misses the hero returns false without searching the
		// other sprites.
		if (sprite != Game.hero) {
			if (sprite != Game.partner) {
				if (!isBlocked(Game.hero)) {
					findFlag = false;
					z_1 = false;
				} else {
					findFlag = true;
				}
			} else {
				findFlag = true;
			}
		} else {
			findFlag = true;
		}
		if (findFlag) {
			// find the nearest blocking sprite along the direction of movement
			com.game.core.Character nearest = null;
			for (i = 0; i < s; ++i) {
				com.game.core.Character other = this.allSprites[i];
				if (other == sprite) {
					continue;
				}
				if (sprite == Game.partner) {
					if (other == Game.hero) {
						continue;
					}
				}
				if (sprite == Game.hero) {
					if (other == Game.partner) {
						continue;
					}
				}
				if ((!other.blocked) && (sprite.hostile)) {
					if (other.hostile) {
						continue;
					}
				}
				if (other.hidden) {
					continue;
				}
				if (!other.enabled) {
					continue;
				}
				if (other.flying) {
					continue;
				}
				if (isBlocked(other)) {
					continue;
				}
				if (nearest == null) {
					nearest = other;
				} else {
					int otherDistance, nearestDistance;
					// Distance is measured on the axis of movement only, and vertical movement is
					// assumed when x does not change.
					if (sprite.worldX == sprite.destX) {
						otherDistance = Math.abs(sprite.worldY - other.worldY);
						nearestDistance = Math.abs(sprite.worldY - nearest.worldY);
					} else {
						otherDistance = Math.abs(sprite.worldX - other.worldX);
						nearestDistance = Math.abs(sprite.worldX - nearest.worldX);
					}
					if (otherDistance < nearestDistance) {
						nearest = other;
					}
				}
			}
			if (nearest != null) {
				tempRect1.copyFrom(nearest.hitBox);
				tempRect2.copyFrom(sprite.hitBox);

				// stop just short of the blocking sprite
				if (sprite.worldX != sprite.destX) {
					if (sprite.worldX > nearest.worldX) {
						// Example: if the blocker is at x 50 with right edge 8 and the mover's
						// left edge is -8, the new destX is 67, one pixel clear.
						sprite.destX = (nearest.worldX
								+ tempRect1.right - tempRect2.left + 1);
					} else {
						sprite.destX = (nearest.worldX
								+ tempRect1.left - tempRect2.right - 1);
					}
				}
				if (sprite.worldY != sprite.destY) {
					if (sprite.worldY > nearest.worldY) {
						sprite.destY = (nearest.worldY
								+ tempRect1.bottom - tempRect2.top + 1);
					} else {
						sprite.destY = (nearest.worldY
								+ tempRect1.top - tempRect2.bottom - 1);
					}
				}
				z_1 = false;
			}
		}
		boolean1 = (z_1);
		return boolean1;
	}

	public final void updateCandidates() {
		if ((Game.gamePanel == null) || (Game.menu.active)) {
			return;
		}
		if ((Game.gamePanel.dialog != null) && (Game.gamePanel.dialog.isActive())) {
			return;
		}
		if ((!Game.gamePanel.ready) || (Game.gamePanel.isBusy)) {
			if (Game.hero == null) {
				return;
			}
			// Resets the count and clears the five hit marks from zeroHitMarks.
			this.hitMarkCount = 0;
			System.arraycopy(this.zeroHitMarks, 0,
					this.hitMarks, 0, MAX_HIT_MARKS);
			Game.hero.fillAttackBox(tempRect1);
			tempRect1.translate(Game.hero.worldX, Game.hero.worldY);
			this.collectCandidates(Game.hero);
			int s = this.spriteMap.size();

			for (int i = 0; i < s; ++i) {
				Character sprite = this.allSprites[i];
				sprite.fillAttackBox(tempRect1);
				tempRect1.translate(sprite.worldX, sprite.worldY);
				if (sprite.typeId == 3) {
					if (!tempRect1.isEmpty()) {
						if (sprite.enabled) {
							if (sprite.paused) {
								continue;
							}
							this.collectCandidates(sprite);
						}
					}
				} else
					if (sprite.typeId == 0) {
						if (tempRect1.isEmpty()) {
							continue;
						}
						if (sprite.enabled) {
							if (sprite.paused) {
								continue;
							}
							this.collectCandidates(sprite);
						}
					}
			}
			if (this.hitMarkCount != 0) {
				Game.gamePanel.showHitMarks(this.hitMarks,
						this.hitMarkFlips, this.hitMarkCount + 1);
			}
		}
	}

	/**
	 * Loads the images of the live sprites again after some were evicted from ImageBank.
	 */
	final void reloadResources() {
		ImageBank bank = ImageBank.getInstance();
		for (int i = 0; i < this.spriteMap.size(); ++i) {
			Character sprite = this.allSprites[i];
			if (sprite.singleFrame) {
				bank.getImage(sprite.singleFrameId);
			} else if (sprite.frameIds != null) {
				for (int j = 0; j < sprite.frameIds.length; ++j) {
					bank.getImage(sprite.frameIds[j]);
				}
			}
		}
	}

	final void setFocus(Character sprite) {
		// Only boss sprites can take the focus.
		if (sprite.boss) {
			this.focus = sprite;
		}
	}

	final void clearAll() {
		this.nameMap.clear();
		this.cache.clear();
		this.focus = null;
		// Leaves the entries in roleItems and rolePackage alone, so only the scene-level state is
		// reset.
		this.templates = new RoleTemplate[MAX_SPRITES];
		this.parkedSprites = new Character[200];
		this.parkedTimes = new int[200];
		this.spriteMap = new java.util.Hashtable(300);
		this.allSprites = new Character[MAX_TOTAL];
		this.parkedCount = 0;
	}

	final void clearDefeated() {
		RoleTask.clearEntries();
		int i = 0;
		// The size is read on each pass because removeSprite shrinks the map, and i steps back to
		// check the moved entry.
		for (; i < this.spriteMap.size(); ++i) {
			Character lv = this.allSprites[i];
			if (!(lv.boss)) {
				if (lv.hostile) {
					if (lv.enabled) {
						this.removeSprite(lv);
						lv.removeFromLayer();
						--i;
					}
				}
			}
		}
		Game.gamePanel.playSound(0, 3);
		Game.hero.stepPhase = 2;
		Game.hero.restartMotion();
	}

	public final void restoreParked() {
		this.suspended = false;

		for (int i = 0; i < this.parkedCount; ++i) {
			Character lv = this.parkedSprites[i];
			this.nameMap.remove(lv.label);
			lv.prepareIntro();
			this.addSprite(lv);
			// The map and nameMap entries are cleared as each sprite moves; parkedCount is zeroed
			// only after the loop.
			lv.moveTo(lv.worldX, lv.worldY);
			this.parkedSprites[i] = null;
		}

		this.parkedCount = 0;
	}

	public final void suspendAll() {
		this.suspended = true;
		int count = this.spriteMap.size();
		for (int i = 0; i < count; ++i) {
			Character lv = this.allSprites[i];
			if (lv.hostile) {
				if (!lv.blocked) {
					// The result is ignored here, so isRespawning is called only for whatever else
					// it does.
					lv.isRespawning();

					lv.removeFromLayer();
					// Must come before removeSprite, which moves the last sprite into slot i.
					this.addParked(lv);
					this.removeSprite(lv);
					count = this.spriteMap.size();
					--i;
				}
			}
		}

	}

	public final void refreshAll() {
		int size = this.spriteMap.size();
		for (int i = 0; i < size; ++i) {
			Character lv = this.allSprites[i];
			lv.removeFromLayer();
			if (lv.typeId != 3) {
				lv.releaseResources();
			}
		}
	}

	public final void finishParked() {
		for (int i = 0; i < this.parkedCount; ++i) {
			Character lv = this.parkedSprites[i];
			lv.releaseResources();
		}

	}

	/**
	 * Looks for a sprite that is not hostile, is enabled and overlaps the hero's box widened by
	 * 16, and that lies on the side the hero faces. Returns the first handler of type 0 that it
	 * finds, with both sprites turned to face each other.
	 */
	public final ScriptInterpreter findNextAction() {
		int s = this.spriteMap.size();
		Hero hero = Game.hero;
		ScriptInterpreter si = null;
		tempRect1.copyFrom(hero.hitBox);
		tempRect1.translate(hero.worldX, hero.worldY);
		tempRect1.expandX(16);
		tempRect1.expandY(16);
		int v1 = hero.worldX;
		for (int i = 0; i < s; ++i) {
			Character sprite = this.allSprites[i];

			tempRect2.copyFrom(sprite.hitBox);
			tempRect2.translate(sprite.worldX, sprite.worldY);
			if (!sprite.hostile) {
				if (!sprite.enabled) {
					continue;
				}
				int v2 = sprite.worldX - v1;
				// the sprite must touch the hero on the side the hero faces
				boolean valid = false;
				if (!hero.forward
						&& tempRect1.intersects(tempRect2)
						&& v2 <= 0) {
					valid = true;
				}
				if (hero.forward
						&& tempRect1.intersects(tempRect2)
						&& v2 >= 0) {
					valid = true;
				}
				if (valid) {
					si = sprite.findHandler(0);
					if (si != null) {
						si.rewind();
						hero.stepPhase = 2;
						hero.restartMotion();
						Game.gamePanel.target = sprite;
						Game.gamePanel.targetDirection = sprite.direction;
						if (hero.forward) {
							sprite.setDirection(Character.DIR_LEFT);
						} else {
							sprite.setDirection(Character.DIR_RIGHT);
						}
						sprite.applyBehavior();

						return si;
					}
				}
			}
		}
		return null;
	}

	static {
		SpriteManager.tempRect1 = new Rect();
		SpriteManager.tempRect2 = new Rect();
	}
}
