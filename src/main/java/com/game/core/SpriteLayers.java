/*
 * Depth-sorted sprite container, kept as a list of rows in ascending worldY order, one row per
 * distinct Y. Each row chains its sprites by ascending worldX through Sprite.next. Rows come from
 * a static pool of 200 ListNode cells shared by every instance, and key -1000 marks a free cell.
 * drawAll paints rows top to bottom so lower sprites overlap higher ones, and position changes
 * must go through move because remove looks a sprite up by its current worldY.
 */
package com.game.core;

/**
 * Sprite container backed by a fixed pool of ListNode cells, sorted by Y-position for depth ordering.
 */
public final class SpriteLayers {

	/**
	 * The pool is static, so all instances together hold at most 200 distinct rows.
	 */
	private static ListNode[] nodePool;
	static {
		nodePool = new ListNode[200];
		for (int i = 0; i < 200; i++) {
			nodePool[i] = new ListNode();
			nodePool[i].key = -1000;
		}
	}

	ListNode head = null;

	/**
	 * This frees every cell for all instances but leaves each instance's head as it was.
	 */
	public static void reset() {
		for (int i = 0; i < 200; i++) {
			nodePool[i].key = -1000;
			nodePool[i].next = null;
			nodePool[i].sprite = null;
		}
	}

	/**
	 * The cell is claimed by setting key 0 before the caller writes the real key, and null is
	 * returned when all 200 cells are in use.
	 */
	private static ListNode allocNode() {
		for (int i = 0; i < 200; i++) {
			if (nodePool[i].key == -1000) {
				nodePool[i].key = 0;
				return nodePool[i];
			}
		}
		return null;
	}

	public final void remove(Sprite target) {
		// Rows are sorted, so a head above the target's Y means the target is not in the list.
		if (target == null || head == null || head.key > target.worldY)
			return;

		ListNode node;
		ListNode prev;

		node = prev = head;
		while (node != null) {
			if (node.key > target.worldY)
				break;
			if (node.key >= target.worldY) {
				Sprite sprite = node.sprite;
				if (sprite == target) {
					// Removing the first sprite promotes the next one, and an emptied row is
					// unlinked and returned to the pool.
					node.sprite = sprite.next;
					if (node.sprite == null) {
						if (node == head) {
							head = node.next;
						} else {
							prev.next = node.next;
						}
						node.key = -1000;
						node.sprite = null;
						node.next = null;
					}
					target.next = null;
					break;
				} else {
					Sprite prevSprite = sprite;
					while (sprite != null) {
						if (sprite == target) {
							prevSprite.next = sprite.next;
							sprite.next = null;
							return;
						}
						prevSprite = sprite;
						sprite = sprite.next;
					}
					return;
				}
			}

			prev = node;
			node = node.next;
		}
	}

	public final void move(Sprite target, int x, int y) {
		// remove runs before the coordinates change because it searches by the old worldY.
		remove(target);
		target.worldX = x;
		target.worldY = y;
		add(target);
	}

	public final void drawAll(javax.microedition.lcdui.Graphics g, int x, int y) {
		ListNode list = head;
		while (list != null) {
			try {
				Sprite sprite = list.sprite;
				while (sprite != null) {
					// Invisible sprites are skipped only when either gamePanel flag is set, and
					// otherwise they are painted anyway.
					if (sprite.visible == 0 && (Game.gamePanel.skipInvisibleA || Game.gamePanel.skipInvisibleB)) {
						sprite = sprite.next;
						continue;
					}

					sprite.paint(g, x, y);
					sprite = sprite.next;
				}

				list = list.next;
			} catch (Exception e) {
				break;
			}
		}
	}

	public final void clear() {
		// Only the head is dropped, and the cells return to the pool through reset.
		head = null;
	}

	/**
	 * With rows at Y 10 and 20, adding Y 15 makes a new row between them, Y 20 joins that row's
	 * chain by worldX, and Y 5 becomes the new head.
	 */
	public final void add(Sprite sprite) {
		if (sprite == null)
			return;

		if (head == null) {
			head = allocNode();
			head.sprite = sprite;
			head.key = sprite.worldY;
		} else {
			if (head.key <= sprite.worldY) {
				ListNode node = head;
				ListNode prev = head;

				while (node != null) {
					if (node.key > sprite.worldY) {
						ListNode newNode = allocNode();
						newNode.key = sprite.worldY;
						newNode.sprite = sprite;
						newNode.next = node;
						prev.next = newNode;
						return;
					}
					if (node.key < sprite.worldY) {
						prev = node;
						node = node.next;
						continue;
					}

					Sprite lastSprite;
					Sprite sprite2 = node.sprite;
					// A sprite goes to the chain front only when the first sprite's X is larger,
					// so equal X values land after existing ones.
					if (sprite2.worldX > sprite.worldX) {
						node.sprite = sprite;
						sprite.next = sprite2;
						return;
					}

					sprite2 = lastSprite = node.sprite;
					while (sprite2 != null) {
						if (sprite2.worldX > sprite.worldX) {
							lastSprite.next = sprite;
							sprite.next = sprite2;
							return;
						}

						// A sprite already in the chain before any larger X is not added twice.
						if (sprite2 == sprite) {
							return;
						}

						lastSprite = sprite2;
						sprite2 = sprite2.next;
					}
					if (sprite2 == null) {
						lastSprite.next = sprite;
						return;
					}
				}

				// Reaching the end of the list appends a new row after the last one.
				ListNode newNode = allocNode();
				newNode.key = sprite.worldY;
				newNode.sprite = sprite;
				prev.next = newNode;
			} else {
				ListNode newNode = allocNode();
				newNode.key = sprite.worldY;
				newNode.sprite = sprite;
				newNode.next = head;
				head = newNode;
			}
		}
	}

	public final void tickAll() {
		ListNode node = head;
		while (node != null) {
			Sprite sprite = node.sprite;
			while (sprite != null) {
				sprite.tick();
				sprite = sprite.next;
			}
			node = node.next;
		}
	}

	/**
	 * Releases the resources of every sprite except Game.hero, and the sprites stay in the list.
	 */
	public final void refreshAll() {
		ListNode node = head;

		for (Resources resources = Resources.getInstance(); node != null; node = node.next) {
			Sprite sprite = node.sprite;
			while (sprite != null) {
				if (sprite == Game.hero) {
					sprite = sprite.next;
					continue;
				}
				sprite.releaseResources();
				sprite = sprite.next;
			}
		}
	}
}
