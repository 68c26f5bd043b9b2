package com.game.core;

/**
 * One animation set: sequences of frames. Entry layout: u8 sequence count; per sequence a u8
 * frame count; per frame u8 image (index into the set's images), s16 dx, dy, w, h (the image's
 * top-left at origin + (dx, dy), w x h drawn), s16 hit box and s16 attack box as left, top, right,
 * bottom (a box with no width and no height is none), u8 duration in ticks.
 */
public final class AnimationSet {

	/**
	 * Per frame: u8 image, twelve s16 values and u8 duration, so 1 + 24 + 1 = 26 bytes.
	 */
	private static final int FRAME_BYTES = 26;

	short id;
	/** Per sequence its first frame; one more entry closes the last sequence. */
	short[] frameStarts;
	short[] durations;
	private byte[] images;
	/** Twelve values per frame: frame rect, hit box, attack box. */
	private short[] boxes;

	AnimationSet(short id, ByteReader in) {
		this.id = id;
		// No frame can take fewer than 26 bytes, so this many slots hold every frame the data can
		// contain. For example, 200 bytes give 7 slots.
		int max = in.data.length / FRAME_BYTES;
		durations = new short[max];
		images = new byte[max];
		boxes = new short[max * 12];
		int seqCount = in.readByte() & 0xFF;
		frameStarts = new short[seqCount + 1];
		int f = 0;
		for (int s = 0; s < seqCount; s++) {
			frameStarts[s] = (short) f;
			for (int n = in.readByte() & 0xFF; n > 0; n--, f++) {
				images[f] = in.readByte();
				int b = f * 12;
				boxes[b] = in.readShort();
				boxes[b + 1] = in.readShort();
				// Width and height are stored as right and bottom, so each box is left, top,
				// right, bottom. For example, dx -8 and w 16 give a right edge of 8.
				boxes[b + 2] = (short) (boxes[b] + in.readShort());
				boxes[b + 3] = (short) (boxes[b + 1] + in.readShort());
				for (int i = 4; i < 12; i++) {
					boxes[b + i] = in.readShort();
				}
				durations[f] = (short) (in.readByte() & 0xFF);
			}
		}
		frameStarts[seqCount] = (short) f;
	}

	/**
	 * Each sequence's frames end where the next sequence's begin, which is why frameStarts has one
	 * extra entry.
	 */
	public final int getFrameCount(int seqId) {
		return frameStarts[seqId + 1] - frameStarts[seqId];
	}

	private void fill(int seqId, int frame, int box, Rect out) {
		int b = (frameStarts[seqId] + frame) * 12 + box;
		// A box whose left equals its right and whose top equals its bottom is reported as no box
		// at all. This applies to the frame rect too.
		if (boxes[b] == boxes[b + 2] && boxes[b + 1] == boxes[b + 3]) {
			out.setEmpty();
		} else {
			out.set(boxes[b], boxes[b + 1], boxes[b + 2], boxes[b + 3]);
		}
	}

	/** The attack box: what this frame hits. */
	public final void getAttackBox(int seqId, int frame, Rect out) {
		fill(seqId, frame, 8, out);
	}

	public final void getHitBox(int seqId, int frame, Rect out) {
		fill(seqId, frame, 4, out);
	}

	/** Where the frame's image lies relative to the origin. */
	public final void getFrameRect(int seqId, int frame, Rect out) {
		fill(seqId, frame, 0, out);
	}

	/**
	 * Draws with the sprite's own image ids (see Resources.register), so a sprite whose ids were
	 * swapped shows its own images.
	 */
	public final void drawFrame(javax.microedition.lcdui.Graphics g, int seqId, int frame, int x, int y, Sprite sprite) {
		int f = frameStarts[seqId] + frame;
		int b = f * 12;
		javax.microedition.lcdui.Image img = ImageBank.getInstance().getImage(sprite.singleFrame ? sprite.singleFrameId : sprite.frameIds[images[f]]);
		if (img != null) {
			// The image is drawn at the origin plus (left, top) and clipped to (right - left) by
			// (bottom - top). Anchor 20 is TOP | LEFT.
			ResourceUtil.drawImageClipped(g, img, 0, 0, boxes[b + 2] - boxes[b], boxes[b + 3] - boxes[b + 1], 0, x + boxes[b], y + boxes[b + 1], 20);
		}
	}
}
