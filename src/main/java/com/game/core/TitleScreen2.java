package com.game.core;

import javax.microedition.lcdui.Graphics;

public final class TitleScreen2
extends Display2 {
    GameEngine state;
    char[] titleText;
    char[] startText;
    char[] loadText;
    BitmapFont font;

    public TitleScreen2() {
        this.pendingRedraw = true;
        this.state = GameEngine.getInstance();
        TextTable textTable = TextTable.getInstance();
        // Text is looked up by numeric key in the shared TextTable; a key absent from the table
        // yields null, which paint would then dereference.
        this.titleText = textTable.getChars((short)131);
        this.startText = textTable.getChars((short)77);
        this.loadText = textTable.getChars((short)78);
        this.font = BitmapFont.getInstance();
        ImageBank.getInstance();
    }

    private void startNewGame() {
        GameCanvas.popScene();
        this.state.newGame = true;
        // Both the new-game and load paths replace this screen with a fresh TitleScreen and differ
        // only in the sound choice, which the engine keeps.
        GameCanvas.pushScene(Game.titleScreen = new TitleScreen());
        Game.titleScreen.showLoadingScreen();
    }

    private void loadSavedGame() {
        GameCanvas.popScene();
        this.state.newGame = false;
        // Sound off: the music volume goes to 0.
        this.state.level = 0;
        GameCanvas.pushScene(Game.titleScreen = new TitleScreen());
        Game.titleScreen.showLoadingScreen();
    }

    @Override
    public final void onKeyDown(int key) {
        switch (key) {
            // -6 and -7 are the left and right soft keys, matching the start label drawn
            // bottom-left and the load label drawn bottom-right.
            case -6: {
                this.startNewGame();
                return;
            }
            case -7: {
                this.loadSavedGame();
                return;
            }
        }
    }

    @Override
    public final void paint(Graphics g) {
        ResourceUtil.fillScreen(g, 0);
        g.setColor(16777215);
        ResourceUtil.drawWrappedText(g, this.titleText, 280);
        // Labels sit 2 pixels above the bottom edge with 11 as the text height, so the tap zones
        // in onPointerPressed must use the same numbers.
        int y2 = super.screenHeight - 2 - 11;
        int x2 = super.screenWidth - 2 - this.font.charsWidth(this.loadText);
        this.font.drawCharsAt(g, this.startText, 0, this.startText.length, 2, y2);
        this.font.drawCharsAt(g, this.loadText, 0, this.loadText.length, x2, y2);
    }

    @Override
    public final void onPointerPressed(int x2, int y2) {
        int y3 = super.screenHeight - 2 - 11;
        int x3 = super.screenWidth - 2 - this.font.charsWidth(this.loadText);
        // Tap zones are twice the label width and 22 pixels tall, centred vertically on the label
        // baseline, to give a larger target than the text itself.
        if (Game.hitTest(x2, y2, 2, y3 - 11, this.font.charsWidth(this.startText) << 1, 22)) {
            this.startNewGame();
        } else if (Game.hitTest(x2, y2, x3 - this.font.charsWidth(this.loadText), y3 - 11, this.font.charsWidth(this.loadText) << 1, 22)) {
            this.loadSavedGame();
        }
    }
}
