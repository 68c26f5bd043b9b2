/*
 * Shows a sequence of logo images, each centered on a background taken from its top-left pixel,
 * then replaces itself with a SoundPrompt scene. The constructor parses a config text into logo
 * images and optional Game config strings. onShow moves to the next logo once the current one has
 * shown for 2000 ms, and centerLogo restarts that timer.
 */
package com.game.core;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Scene {
    Vector logos;
    Image currentLogo;
    int drawX;
    int drawY;
    long shownAt;
    int logoIndex;
    private int bgColor;

    public SplashScreen() {
        this.pendingRedraw = true;
        // When the logo config is missing or blank, the splash has no logo and its first onShow
        // opens the title screen.
        String content = ResourceUtil.loadVerifiedText("/logofree.fs");
        if (content == null) {
            this.logos = new Vector();
            return;
        }
        String cfg = content.trim();
        if (cfg.length() == 0) {
            this.logos = new Vector();
            return;
        }
        // Config takes the form paths;head;tail with paths joined by '&', so "a.png&b.png;X;Y"
        // loads "/a.png" and "/b.png" and sets configHead to "X" and configTail to "Y". A
        // separator at position 0 does not split.
        int semi = cfg.indexOf(59);
        String paths = cfg;
        String npcs = null;
        if (semi > 0) {
            paths = cfg.substring(0, semi);
            npcs = cfg.substring(semi + 1);
        }
        this.logos = new Vector();
        int i = 0;
        while (i < paths.length()) {
            int end = paths.indexOf(38, i + 1);
            if (end < 0) {
                end = paths.length();
            }
            String path = paths.substring(i, end);
            // A logo that fails to load is skipped, so logos can hold fewer images than the path
            // list.
            try {
                byte[] data = ResourceUtil.loadEncryptedResource("/" + path);
                Image img = Image.createImage(data, data.length);
                this.logos.addElement(img);
            }
            catch (Exception ex) {
            }
            i = end + 1;
        }
        if (npcs != null) {
            int sep = npcs.indexOf(59);
            if (sep > 0) {
                Game.configHead = npcs.substring(0, sep);
                Game.configTail = npcs.substring(sep + 1);
            } else {
                Game.configTail = npcs;
            }
        }
        if (!this.logos.isEmpty()) {
            this.currentLogo = (Image)this.logos.elementAt(0);
            int c = this.currentLogo.getTopLeftPixel();
            // A logo whose getTopLeftPixel() is zero gets a white background instead.
            this.bgColor = c == 0 ? 0xFFFFFF : c;
            this.centerLogo();
        }
    }

    private void centerLogo() {
        int screenW = Game.canvas.getWidth();
        int screenH = Game.canvas.getHeight();
        // Halving the spare space centers the logo: a 240-pixel screen and a 100-pixel logo give
        // drawX 70.
        this.drawX = screenW - this.currentLogo.getWidth() >> 1;
        this.drawY = screenH - this.currentLogo.getHeight() >> 1;
        this.shownAt = System.currentTimeMillis();
    }

    private static void enterGame() {
        // The splash is popped before the prompt is pushed, so the prompt takes its place.
        GameCanvas.popScene();
        GameCanvas.pushScene(new SoundPrompt());
    }

    @Override
    public final void paint(Graphics g) {
        int w = Scene.screenWidth;
        int h = Scene.screenHeight;
        g.setColor(0xFFFFFF);
        // The white fill covers Scene's screen size, while the logo background covers the canvas
        // size.
        g.fillRect(0, 0, w, h);
        if (this.currentLogo != null) {
            int screenW = Game.canvas.getWidth();
            int screenH = Game.canvas.getHeight();
            this.drawX = screenW - this.currentLogo.getWidth() >> 1;
            this.drawY = screenH - this.currentLogo.getHeight() >> 1;
            g.setColor(this.bgColor);
            g.fillRect(0, 0, screenW, screenH);
            g.drawImage(this.currentLogo, this.drawX, this.drawY, 20);
        }
    }

    @Override
    public final void onShow() {
        long now = System.currentTimeMillis();
        // With no logos, shownAt is 0, so the first call passes this check, logoIndex becomes 1
        // and enterGame runs at once.
        if (now - this.shownAt < 2000L) {
            return;
        }
        ++this.logoIndex;
        if (this.logoIndex >= this.logos.size()) {
            SplashScreen.enterGame();
            return;
        }
        this.shownAt = now;
        this.currentLogo = (Image)this.logos.elementAt(this.logoIndex);
        int c = this.currentLogo.getTopLeftPixel();
        this.bgColor = c == 0 ? 0xFFFFFF : c;
        this.centerLogo();
    }
}
