/*
 * Base for handlers: painting and key acceptance default to nothing, subclasses report completion.
 */
package com.game.core;

import javax.microedition.lcdui.Graphics;

public abstract class ScriptHandler {
    public void paint(Graphics g) {}

    public boolean accepts(int keyCode, int action) { return false; }

    public abstract boolean isDone();
}
