/*
 * Shows the startup question about sound, with a yes label at bottom left and a no label at bottom
 * right, and waits for a choice by key or touch. Either choice pops this scene, stores the sound
 * setting on the shared engine, pushes a fresh TitleScreen and shows its loading screen. The
 * constructor loads all three texts from TextTable by key, so the table must hold them.
 */
package com.game.core;

import javax.microedition.lcdui.Graphics;

public final class SoundPrompt
extends Scene {
    GameEngine engine;
    char[] question;
    char[] yesText;
    char[] noText;
    BitmapFont font;

    public SoundPrompt() {
        this.pendingRedraw = true;
        this.engine = GameEngine.getInstance();
        TextTable textTable = TextTable.getInstance();
        this.question = textTable.getChars((short)131);
        this.yesText = textTable.getChars((short)77);
        this.noText = textTable.getChars((short)78);
        this.font = BitmapFont.getInstance();
        ImageBank.getInstance();
    }

    private void chooseSoundOn() {
        GameCanvas.popScene();
        this.engine.soundOn = true;
        // Both the new-game and load paths replace this screen with a fresh TitleScreen and differ
        // only in the sound choice, which the engine keeps.
        GameCanvas.pushScene(Game.titleScreen = new TitleScreen());
        Game.titleScreen.showLoadingScreen();
    }

    private void chooseSoundOff() {
        GameCanvas.popScene();
        this.engine.soundOn = false;
        // Sound off: the music volume goes to 0.
        this.engine.volume = 0;
        GameCanvas.pushScene(Game.titleScreen = new TitleScreen());
        Game.titleScreen.showLoadingScreen();
    }

    @Override
    public final void onKeyDown(int key) {
        // Other keys are ignored, so the prompt stays until a choice is made.
        switch (key) {
            case -6: {
                this.chooseSoundOn();
                return;
            }
            case -7: {
                this.chooseSoundOff();
                return;
            }
        }
    }

    @Override
    public final void paint(Graphics g) {
        ResourceUtil.fillScreen(g, 0);
        g.setColor(16777215);
        ResourceUtil.drawWrappedText(g, this.question, 280);
        // Both labels sit on one baseline 13 pixels above the bottom, with a 2-pixel margin from
        // the sides.
        int y2 = super.screenHeight - 2 - 11;
        int x2 = super.screenWidth - 2 - this.font.charsWidth(this.noText);
        this.font.drawCharsAt(g, this.yesText, 0, this.yesText.length, 2, y2);
        this.font.drawCharsAt(g, this.noText, 0, this.noText.length, x2, y2);
    }

    @Override
    public final void onPointerPressed(int x2, int y2) {
        int y3 = super.screenHeight - 2 - 11;
        int x3 = super.screenWidth - 2 - this.font.charsWidth(this.noText);
        // Each tap area is 22 pixels tall, centred 11 above and below the label line, and twice
        // the label's width.
        if (Game.hitTest(x2, y2, 2, y3 - 11, this.font.charsWidth(this.yesText) << 1, 22)) {
            this.chooseSoundOn();
        } else if (Game.hitTest(x2, y2, x3 - this.font.charsWidth(this.noText), y3 - 11, this.font.charsWidth(this.noText) << 1, 22)) {
            this.chooseSoundOff();
        }
    }
}
