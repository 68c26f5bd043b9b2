/*
 * Integer rectangle whose edges are inclusive in contains and intersects. Empty is marked by left
 * equal to Integer.MIN_VALUE, and the four-argument constructor and set order each axis so that
 * left <= right and top <= bottom.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Rect {

	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect() {
		setEmpty();
	}

	public Rect(int left, int top, int right, int bottom) {
		set(left, top, right, bottom);
	}

	public final void setEmpty() {
		// Integer.MIN_VALUE in left is the sentinel tested by isEmpty.
		right = top = bottom = left = Integer.MIN_VALUE;
	}

	public final void expandX(int pixels) {
		this.left -= pixels;
		this.right += pixels;
	}

	public final void translate(int dx, int dy) {
		// An empty rectangle is not shifted, so the sentinel stays intact.
		if (left != Integer.MIN_VALUE) {
			left += dx;
			right += dx;
			top += dy;
			bottom += dy;
		}
	}

	/**
	 * For example, set(10, 5, 2, 8) stores left 2, right 10, top 5 and bottom 8.
	 */
	public final void set(int left, int top, int right, int bottom) {
		if (left < right) {
			this.left = left;
			this.right = right;
		} else {
			this.left = right;
			this.right = left;
		}
		if (top < bottom) {
			this.top = top;
			this.bottom = bottom;
		} else {
			this.top = bottom;
			this.bottom = top;
		}
	}

	public final void copyFrom(Rect src) {
		this.left = src.left;
		this.top = src.top;
		this.right = src.right;
		this.bottom = src.bottom;
	}

	/**
	 * Values are signed 16-bit and stored without reordering, while writeTo keeps only the low 16
	 * bits of each edge.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		this.left   = in.readShort();
		this.top    = in.readShort();
		this.right  = in.readShort();
		this.bottom = in.readShort();
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeShort(this.left);
		out.writeShort(this.top);
		out.writeShort(this.right);
		out.writeShort(this.bottom);
	}

	public final void expandY(int pixels) {
		this.top -= pixels;
		this.bottom += pixels;
	}

	public final boolean isEmpty() {
		return this.left == Integer.MIN_VALUE;
	}

	public final boolean contains(int x, int y) {
		return this.left <= x && x <= this.right
				&& this.top <= y && y <= this.bottom;
	}

	/**
	 * Touching edges count as overlap, so (0,0,8,8) and (8,0,16,8) intersect, and any empty
	 * rectangle never intersects.
	 */
	public final boolean intersects(Rect other) {
		if (!this.isEmpty() && !other.isEmpty()) {
			return this.left <= other.right && other.left <= this.right
					&& this.top <= other.bottom && other.top <= this.bottom;
		} else {
			return false;
		}
	}

	public final void setWidth(int w) {
		right = left + w;
	}

	public final void setHeight(int h) {
		bottom = top + h;
	}

	/**
	 * This is the edge difference, so (0,0,8,8) gives 8 although contains covers 9 columns.
	 */
	public final int width() {
		return this.right - this.left;
	}

	public final int height() {
		return this.bottom - this.top;
	}
}
