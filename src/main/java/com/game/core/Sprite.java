/*
 * Animated sprite backed by an AnimationSet, where seqId selects a sequence and frameIndex and
 * frameTick walk its frames by per-frame durations. World coordinates are converted to screen
 * coordinates when painting, and frames outside clipRect are skipped. next chains sprites that
 * share a row in SpriteLayers.
 */
package com.game.core;

public class Sprite {

	/**
	 * Scratch rectangle shared by every sprite during paintFrame.
	 */
	static Rect tmpRect = new Rect();

	public int visible;

	short[] frameIds;
	int[] frameDurations;
	boolean singleFrame;
	boolean needsReload;

	Sprite next;

	short singleFrameId;

	AnimationSet pendingSeq;

	int screenY;
	int screenX;
	int worldX;
	int worldY;

	public short seqId;
	public short pendingSeqId;

	public byte frameIndex;
	public byte frameTick;

	int lastFrameIndex;

	AnimationSet seq;

	/**
	 * By default this refers to the shared GameCanvas.viewport rectangle.
	 */
	protected Rect clipRect = GameCanvas.viewport;

	int frameLength;

	public Sprite() {}

	public Sprite(short seqId) {
		this();
		seq = Resources.getInstance().getAnimation(seqId);
		Resources.getInstance().register(this);
		initAnimation();
		Resources.getInstance().acquire(seqId);
	}

	/**
	 * The duration sits at frameStarts[seqId] + frameIndex, and a zero duration becomes 1 so every
	 * frame lasts at least one tick.
	 */
	private void loadFrameLength() {
		frameLength = seq.durations[(seq.frameStarts[seqId] + frameIndex)];
		if (frameLength == 0)
			frameLength = 1;
	}

	public void tick() {
		advance();
	}

	public final void initAnimation() {
		frameIndex = 0;
		frameTick = 0;
		lastFrameIndex = seq.getFrameCount(seqId) - 1;
		loadFrameLength();
	}

	final void registerSelf() {
		Resources.getInstance().register(this);
	}

	/**
	 * On the final tick of the last frame onAnimationEnd runs instead of a tick, and the default
	 * restarts, so the sequence loops.
	 */
	public final void advance() {
		if (isLastFrame()) {
			onAnimationEnd();
			return;
		} else {
			advanceTick();
		}
	}

	/**
	 * With frameLength 3, ticks 0, 1 and 2 pass before frameIndex advances and loads the next
	 * duration.
	 */
	public final void advanceTick() {
		frameTick++;
		if (frameTick >= frameLength) {
			frameTick = 0;
			if (frameIndex < lastFrameIndex) {
				frameIndex++;
				loadFrameLength();
			}
		}
	}

	/**
	 * For example, lastFrameIndex 2 and frameLength 3 make this true at frame 2, tick 2.
	 */
	public final boolean isLastFrame() {
		return frameIndex == lastFrameIndex && frameTick == frameLength - 1;
	}

	public void restartAnimation() {
		frameIndex = 0;
		frameTick = 0;
		lastFrameIndex = seq.getFrameCount(seqId) - 1;
		loadFrameLength();
	}

	public void fillAttackBox(Rect out) {
		seq.getAttackBox(seqId, frameIndex, out);
	}

	public void paint(javax.microedition.lcdui.Graphics g, int camX, int camY) {
		paintFrame(g, camX, camY);
	}

	public final void fillHitBox(Rect out) {
		seq.getHitBox(seqId, frameIndex, out);
	}

	public final void fillFrameRect(Rect out) {
		seq.getFrameRect(seqId, frameIndex, out);
	}

	public final void paintFrame(javax.microedition.lcdui.Graphics g, int camX, int camY) {
		// The frame bounds are shifted into screen space before the visibility test against
		// clipRect.
		seq.getFrameRect(seqId, frameIndex, tmpRect);
		screenX = this.worldX - camX;
		screenY = this.worldY - camY;
		tmpRect.translate(screenX, screenY);
		if (clipRect.intersects(tmpRect))
			seq.drawFrame(g, seqId, frameIndex, screenX, screenY, this);
	}

	/**
	 * This drops the set reference and one image reference per frame id.
	 */
	void releaseResources() {
		Resources.getInstance().release(seq.id);
		if (singleFrame) {
			ImageBank.getInstance().releaseRef(this.singleFrameId);
		} else {
			int n = frameIds.length;
			for (int i = 0; i < n; i++) {
				ImageBank.getInstance().releaseRef(frameIds[i]);
			}
		}
	}

	final void setLayer(int layer) {
		if (singleFrame) {
			ImageBank.getInstance().makeAlphaVariant(singleFrameId, layer);
		} else {
			int n = frameIds.length;
			for (int i = 0; i < n; i++) {
				ImageBank.getInstance().makeAlphaVariant(frameIds[i], layer);
			}
		}
	}

	void onAnimationEnd() {
		restartAnimation();
	}
}
