/*
 * One depth row of SpriteLayers: its Y key (-1000 when free), the first sprite of that row, and
 * the next row.
 */
package com.game.core;

public final class ListNode {
	int key;
	Sprite sprite;

	ListNode next;
}
