/*
 * Shows a randomly chosen text from five text-table entries under an animated loading label. It
 * also runs a background thread that, while enabled, processes pending work every half second. The
 * static running flag stops startLoading from starting a second thread and keeps run looping, and
 * the loop ends only once the flag is cleared.
 */
package com.game.core;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends Scene implements Runnable {
    int frame;
    BitmapFont font = null;
    static boolean running;
    static boolean autoSave;
    static int frameCount;
    final short[] textIds;
    char[] loadingText;
    int textLength;
    int textY;
    int sectionCount;
    char[][] sections;
    int sectionIndex;

    public LoadingScreen() {
        this.textIds = new short[]{115, 116, 117, 118, 119};
        TextTable tt = TextTable.getInstance();
        this.loadingText = "\u8f7d\u5165\u4e2d...".toCharArray();
        this.textLength = this.loadingText.length;
        this.font = BitmapFont.getInstance();
        this.textY = Scene.screenHeight - 32;
        this.pendingRedraw = true;
        this.sectionCount = this.textIds.length;
        this.sections = new char[this.sectionCount][];
        for (int i = 0; i < this.sectionCount; ++i) {
            this.sections[i] = tt.getChars(this.textIds[i]);
        }
        this.sectionIndex = Game.randomInt(0, this.sectionCount - 1);
    }

    public final void startLoading() {
        if (!LoadingScreen.running) {
            LoadingScreen.running = true;
            Thread loadTask = new Thread(this);
            loadTask.start();
        }
    }

    @Override
    public final void paint(Graphics g) {
        ResourceUtil.fillScreen(g, 0);
        g.setColor(0xFFFFFF);
        ResourceUtil.drawWrappedText(g, this.sections[this.sectionIndex], 220);
        // frame cycles 0 to 3 and textLength is 6, so the count passed runs 3, 4, 5, 6 and back,
        // adding the trailing dots one at a time.
        this.font.drawCharsAt(g, this.loadingText, 0, this.textLength - frameCount + this.frame, 10, this.textY);
        this.frame += 1;
        if (this.frame > frameCount) {
            this.frame = 0;
        }
        if (Game.session != null && Game.session.needsReload) {
            int x = this.textY;
        }
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final synchronized void run() {
        while (LoadingScreen.running) {
            // Pending work is processed only when autoSave is set and the canvas pauseState is 0;
            // otherwise the thread just sleeps.
            if (LoadingScreen.autoSave && Game.canvas.pauseState == 0) {
                GameCanvas.processPending();
                Game.canvas.flushFrame();
            }
            try {
                Thread.sleep(500L);
            }
            catch (Exception ex) {
            }
        }
    }

    static {
        frameCount = 3;
    }
}
