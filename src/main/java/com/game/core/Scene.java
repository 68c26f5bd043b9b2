/*
 * Base screen with no-op input hooks and an abstract paint, plus static screen size defaults of
 * 480 by 272.
 */
package com.game.core;

public abstract class Scene {

	public static int screenWidth = 480;
	public static int screenHeight = 272;
	boolean pendingRedraw;
	boolean initialized;

	public void onKeyDown(int key) {}

	public void onKeyUp(int key) {}

	public void onPointerPressed(int x, int y) {}

	public void onPointerDragged(int x, int y) {}

	public abstract void paint(javax.microedition.lcdui.Graphics g);

	public void onShow() {}
}
