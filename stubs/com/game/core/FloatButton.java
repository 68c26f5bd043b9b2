package com.game.core;

/**
 * Stand-in for the SDK's floating button on the title screen (outside code that is not
 * available). It shows a plain button that takes taps and can be moved by pressing it and
 * letting go elsewhere; it opens nothing.
 */
public final class FloatButton {
    private static final int SIZE = 24;
    private int x = 4;
    private int y = 40;
    private boolean visible = true;
    private boolean grabbed;

    void paint(javax.microedition.lcdui.Graphics g) {
        if (visible) {
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, SIZE, SIZE);
            g.setColor(grabbed ? 0x7A4A12 : 0xC07A20);
            g.fillRect(x + 2, y + 2, SIZE - 4, SIZE - 4);
        }
    }

    /** A press on the visible button is taken and grabs it. */
    boolean consumesPress(int px, int py) {
        grabbed = visible && Game.hitTest(px, py, x, y, SIZE, SIZE);
        return grabbed;
    }

    /** Letting go of a grabbed button puts it where the pointer is, kept on the screen. */
    void onDrag(int px, int py) {
        if (grabbed) {
            x = Math.max(0, Math.min(Scene.screenWidth - SIZE, px - (SIZE >> 1)));
            y = Math.max(0, Math.min(Scene.screenHeight - SIZE, py - (SIZE >> 1)));
            grabbed = false;
        }
    }

    void setVisible(boolean on) {
        visible = on;
    }
}
