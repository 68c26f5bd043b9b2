/*
 * Shows one modal box at a time: a message that waits for a key or tap, one that closes itself
 * after two seconds, a two-row confirm choice, or a menu of options under a prompt. The show
 * methods set state and measure text, then paint draws the box each frame, first growing the frame
 * open over several frames while scrolling is set. handleKeys feeds onKey, and handlePress either
 * changes state directly or injects a key press; both ignore input until the opening animation
 * ends. Closing clears the text and reports through the listener: onAccept or onDecline for
 * confirms, otherwise the script's onUpdate with the chosen index or zero.
 */
package com.game.core;

public final class Dialog {

    /**
     * Static but assigned in the constructor, so drawFrame and drawPlainFrame need a Dialog to
     * have been built first.
     */
    static javax.microedition.lcdui.Image cornerImage;
    static boolean enabled = true;
    char[] text;
    /**
     * For a menu, each entry keeps the option length in its low 16 bits and the measured width
     * above them. For a message, it holds a single entry, the full text length.
     */
    int[] lineLengths;
    int[] lineColors;
    GameListener listener;
    private boolean optionsSwapped;
    /**
     * Counts painted frames of a message or auto-close box; a message only closes on fire after
     * more than five frames.
     */
    int tick;
    int textHeight;
    int textWidth;
    int optionWidth;
    long startTime;
    int selected;
    int menuX;
    int menuY;
    char[] prompt;
    // -------------------------------------------------------------------------
    // States:
    //   0 = none
    //   1 = timed/closable dialog
    //   2 = auto-close dialog
    //   3 = choice dialog (Yes/No)
    //   4 = option select dialog
    // -------------------------------------------------------------------------
    final int STATE_NONE;
    final int STATE_MESSAGE;
    final int STATE_AUTO_CLOSE;
    final int STATE_CONFIRM;
    final int STATE_MENU;
    int state;
    /**
     * Holds -1 when unset. Otherwise a message box waits on it: onKey closes when a digit key's
     * value equals it, and handlePress unpacks it as four 16-bit fields giving the x, y, width and
     * height of a touch area.
     */
    long pendingKey;
    int index;
    boolean scrolling;
    /**
     * Frame height during the opening animation. It starts at 5 and grows by SCROLL_STEP each
     * painted frame until it reaches the full box height.
     */
    int scrollOffset;
    // -------------------------------------------------------------------------
    // Layout / drawing constants & fields
    // -------------------------------------------------------------------------
    final int SCROLL_STEP;
    final int BASE;
    final int LINE_GAP;
    final int PAD;
    final int TEXT_GAP;
    /**
     * True when the top row of a confirm box is highlighted; choosing that row calls onAccept.
     */
    boolean yesSelected;
    /**
     * Lifts message text and frame by this many pixels; layoutText resets it to 0.
     */
    int offsetY;
    int spare;
    BitmapFont font;
    GameEngine engine;
    char[] statsLabel;

    /**
     * The constant fields are final, so each one is assigned exactly once here. cornerImage is
     * reloaded on every construction.
     */
    public Dialog() {
        STATE_NONE = 0;
        STATE_MESSAGE = 1;
        STATE_AUTO_CLOSE = 2;
        STATE_CONFIRM = 3;
        STATE_MENU = 4;
        state = STATE_NONE;
        pendingKey = -1L;
        index = 0;
        scrolling = false;
        scrollOffset = 0;
        SCROLL_STEP = 20;
        BASE = 0;
        LINE_GAP = 3;
        PAD = 8;
        TEXT_GAP = 4;
        yesSelected = true;
        offsetY = 0;
        spare = 0;
        font = BitmapFont.getInstance();
        engine = GameEngine.getInstance();
        statsLabel = TextTable.getInstance().getChars((short) 91);
        cornerImage = ImageBank.getInstance().getImage(202);
    }

    /**
     * Draws three nested one-pixel outlines, then two filled layers inside them. Corners are
     * decorated only when h is at least four times the corner image height; a 12-pixel image, for
     * example, needs h of 48.
     */
    public static void drawFrame(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h) {
        g.setColor(0x321300);
        g.drawRect(x, y, w, h);
        g.setColor(0xBE760F);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0xF4E46C);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(0x2F262D);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
        g.setColor(0x625C66);
        g.fillRect(x + 4, y + 4, w - 6, h - 6);
        g.setColor(0x625C66);
        g.fillRect(x + 5, y + 5, w - 10, h - 10);
        if (h >= cornerImage.getHeight() << 2) {
            // In MIDP, anchor 24 is TOP|RIGHT, so this image ends at x; the other three corners go
            // through ResourceUtil with their own transform and anchor arguments.
            g.drawImage(cornerImage, x, y, 24);
            ResourceUtil.drawImageClipped(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 2, x + w, y, 20);
            ResourceUtil.drawImageClipped(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 1, x, y + h, 40);
            ResourceUtil.drawImageClipped(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 3, x + w, y + h, 36);
        }
    }

    /**
     * Same outer rings and corner rule as drawFrame. The fourth ring is only an outline, and a
     * single fill from offset 3 paints over most of it.
     */
    public static void drawPlainFrame(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h) {
        g.setColor(0x321300);
        g.drawRect(x, y, w, h);
        g.setColor(0xBE760F);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0xF4E46C);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(0x2F262D);
        g.drawRect(x + 3, y + 3, w - 6, h - 6);
        g.setColor(0x625C67);
        g.fillRect(x + 3, y + 3, w - 5, h - 5);
        if (h >= cornerImage.getHeight() << 2) {
            g.drawImage(cornerImage, x, y, 24);
            ResourceUtil.drawImageClipped(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 2, x + w, y, 20);
            ResourceUtil.drawImageClipped(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 1, x, y + h, 40);
            ResourceUtil.drawImageClipped(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 3, x + w, y + h, 36);
        }
    }

    /**
     * Does nothing while pendingKey is set, so such a box can only be released by its key or touch
     * area. Otherwise it clears the text and notifies the script with onUpdate(0, 0), except for
     * confirm boxes, whose caller reports through onAccept or onDecline instead.
     */
    private void resetState() {
        if (pendingKey < 0L) {
            text = null;
            lineLengths = null;
            lineColors = null;
            int prevState = state;
            state = STATE_NONE;
            if (prevState != STATE_CONFIRM && listener != null) {
                ScriptInterpreter script = listener.getScript();
                if (script != null) {
                    script.onUpdate(0, 0);
                }
            }
        }
    }

    /**
     * Draws the frame at scrollOffset height, centred on the final box, and grows it by 20. For a
     * total height of 60, frames of 5, 25 and 45 are drawn; the next step reaches 65, which resets
     * the offset to 5 and ends scrolling, so the full box is painted next time.
     */
    private void drawScroll(javax.microedition.lcdui.Graphics g, int baseX, int y, int width, int totalHeight) {
        if (scrolling) {
            drawPlainFrame(g, baseX, y + ((totalHeight - scrollOffset) >> 1), width, scrollOffset);
            scrollOffset += SCROLL_STEP;
            if (scrollOffset >= totalHeight) {
                scrollOffset = 5;
                scrolling = false;
            }
        }
    }

    /**
     * Measures text into textWidth and textHeight at 16 pixels per line, treating '&' as a forced
     * line break and wrapping when the next character would overflow. Example with 8-pixel
     * characters in "ab&c": the '&' records a width of 16 and a height of 16, then the trailing
     * "c" adds a second line, giving 16 by 32. It also starts the opening animation.
     */
    private void layoutText(char[] text) {
        scrollOffset = 5;
        scrolling = true;
        this.text = text;
        lineLengths = new int[1];
        lineLengths[0] = text.length;
        lineColors = new int[1];
        lineColors[0] = 16777215;
        // On a 240-pixel screen, this leaves 183 pixels for text.
        int maxWidth = Scene.screenWidth - 22 - 35;
        textHeight = 0;
        textWidth = 0;
        offsetY = 0;
        int lineWidth = 0;
        int charWidth = 0;
        for (int i = 0; i < this.text.length; i++) {
            char c = this.text[i];
            if (c == '&') {
                textHeight += 16;
                if (textWidth < lineWidth) {
                    textWidth = lineWidth;
                }
                charWidth = 0;
                lineWidth = 0;
            } else {
                charWidth = font.charWidth(c);
                // A wrapped line sets textWidth straight to maxWidth, because that line filled it.
                if (lineWidth + charWidth > maxWidth) {
                    lineWidth = 0;
                    textWidth = maxWidth;
                    textHeight += 16;
                }
                lineWidth += charWidth;
            }
        }
        // The last line has no break after it, so it is counted here if it holds any characters.
        if (lineWidth > 0) {
            textHeight += 16;
        }
        if (textWidth < lineWidth) {
            textWidth = lineWidth;
        }
        startTime = GameCanvas.lastUpdateTime;
    }

    /**
     * The else-if chain forwards only the first pressed key found, and the key state is reset so
     * that press is not handled again. Digit key codes are ASCII, so '2' is 50.
     */
    public final void handleKeys() {
        KeyState ks = Game.keys;
        if (ks.isPressed(14)) {
            onKey(-5);
            ks.reset();
        } else if (ks.isPressed(17)) {
            onKey(-6);
            ks.reset();
        } else if (ks.isPressed(18)) {
            onKey(-7);
            ks.reset();
        } else if (ks.isPressed(11)) {
            onKey(-1);
            ks.reset();
        } else if (ks.isPressed(2)) {
            onKey(50);
            ks.reset();
        } else if (ks.isPressed(5)) {
            onKey(53);
            ks.reset();
        } else if (ks.isPressed(13)) {
            onKey(-2);
            ks.reset();
        } else if (ks.isPressed(8)) {
            onKey(56);
            ks.reset();
        } else if (ks.isPressed(9)) {
            onKey(57);
            ks.reset();
        } else if (ks.isPressed(7)) {
            onKey(55);
            ks.reset();
        } else if (ks.isPressed(3)) {
            onKey(51);
            ks.reset();
        }
        // Auto-close boxes end two seconds after startTime, whatever keys are pressed.
        if (state == STATE_AUTO_CLOSE && GameCanvas.lastUpdateTime - startTime >= 2000L) {
            resetState();
        }
    }

    /**
     * Auto-close state 2 has no case here, so it only ends through the timer in handleKeys.
     */
    public final void onKey(int key) {
        if (!scrolling) {
            switch (state) {
                case 1:
                    // Requiring more than five painted frames keeps a box from closing before it
                    // has been shown for a moment.
                    if (!scrolling && tick > 5 && (key == -5 || key == 53)) {
                        resetState();
                    }
                    // key - 48 turns a digit key code into its digit, so pendingKey 3 is matched
                    // by key 51.
                    if (pendingKey >= 0L && key - 48 == pendingKey) {
                        pendingKey = -1L;
                        state = STATE_NONE;
                        text = null;
                        lineLengths = null;
                        lineColors = null;
                        if (listener != null) {
                            ScriptInterpreter script = listener.getScript();
                            if (script != null) {
                                script.onUpdate(0, 0);
                            }
                        }
                    }
                    break;

                case 3:
                    switch (key) {
                        case -5:
                        case 53:
                            // resetState runs before the listener, so a dialog opened by onAccept
                            // or onDecline is not cleared afterwards.
                            resetState();
                            if (listener != null) {
                                if (yesSelected) {
                                    listener.onAccept();
                                } else {
                                    listener.onDecline();
                                }
                            }
                            break;

                        case -1:
                        case 50:
                        case -2:
                        case 56:
                            // Any up or down key flips between the two rows, since there are only
                            // two.
                            yesSelected = !yesSelected;
                            break;
                    }
                    break;

                case 4:
                    switch (key) {
                        case -5:
                        case 53:
                            // The chosen option's index is passed to the script as the first
                            // onUpdate argument.
                            state = STATE_NONE;
                            text = null;
                            lineLengths = null;
                            lineColors = null;
                            if (listener != null) {
                                ScriptInterpreter script = listener.getScript();
                                if (script != null) {
                                    script.onUpdate(selected, 0);
                                }
                            }
                            break;

                        case -2:
                        case 56:
                            // Selection is clamped to the option range and does not wrap around.
                            if (selected < lineLengths.length - 1) {
                                selected++;
                            }
                            break;

                        case -1:
                        case 50:
                            if (selected > 0) {
                                selected--;
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Shows a plain message box that waits for a key or tap.
     */
    public final void setText(String text) {
        showText(text.toCharArray());
    }

    /**
     * Draws nothing while no dialog is open; otherwise it must run every frame, since the opening
     * animation and tick only advance here.
     */
    public final void paint(javax.microedition.lcdui.Graphics g) {
        if (state == STATE_NONE) {
            return;
        }
        switch (state) {
            default:
                break;

            case 4: {
                // optionX centres the widest option, while titleX centres the prompt width and the
                // highlight bar.
                int optionX = Scene.screenWidth - optionWidth >> 1;
                int topY = menuY + 7;
                int width = textWidth + 22;
                int height = textHeight + 14;
                if (scrolling) {
                    drawScroll(g, menuX, menuY, width, height);
                    break;
                }
                drawPlainFrame(g, menuX, menuY, width, height);
                g.setColor(0xF8DB35);
                int titleX = (Scene.screenWidth >> 1) - (textWidth >> 1);
                // topY moves past the prompt by drawColoredText's return value plus one 16-pixel
                // gap.
                topY += font.drawColoredText(g, prompt, textWidth, titleX, topY, 0xF8DB35, 0xF8382F, 0x3C2A20) + 16;
                int numLines = lineLengths.length;
                int pos = 0;
                for (int i = 0; i < numLines; i++) {
                    // The mask drops the option width that showMenu stored in the upper bits.
                    int chunkLen = lineLengths[i] & 0xFFFF;
                    int color;
                    if (i == selected) {
                        g.setColor(0x261F31);
                        g.fillRect(titleX, topY - 2, textWidth, 16);
                        color = 0xEB5F0A;
                    } else {
                        color = 0xFBDC36;
                    }
                    font.drawColoredChars(g, text, pos, chunkLen, optionX, topY, color);
                    pos += chunkLen;
                    topY += 16;
                }
                break;
            }

            case 1:
            case 2: {
                tick++;
                int textX = Scene.screenWidth - textWidth >> 1;
                int textY = Scene.screenHeight - textHeight >> 1;
                int x = textX - 11;
                int y = textY - 7 - offsetY;
                int width = textWidth + 22;
                int height = textHeight + 14;
                if (scrolling) {
                    // The same growing animation as drawScroll, using the decorated frame instead
                    // of the plain one.
                    drawFrame(g, x, y + (height - scrollOffset >> 1), width, scrollOffset);
                    scrollOffset += SCROLL_STEP;
                    if (scrollOffset >= height) {
                        scrollOffset = 5;
                        scrolling = false;
                    }
                } else {
                    drawFrame(g, x, y, width, height);
                    font.drawColoredText(g, text, textWidth, textX, textY + 2 - offsetY, 0xFFFFFF, 0xF8382F, 0);
                }
                break;
            }

            case 3: {
                int textX = Scene.screenWidth - textWidth >> 1;
                // 32 pixels are reserved below the text for the two 16-pixel option rows.
                int textY = Scene.screenHeight - textHeight - 32 >> 1;
                int x = textX - 11;
                int y = textY - 7;
                int width = textWidth + 22;
                int height = textHeight + 14 + 32 + 2;
                if (scrolling) {
                    drawScroll(g, x, y, width, height);
                } else {
                    drawPlainFrame(g, x, y, width, height);
                    font.drawColoredText(g, text, textWidth, textX, textY + 2 - offsetY, 0xFFFFFF, 0xD1010E, 0x3C2A1E);
                    g.setColor(0xF8DD36);
                    // the two option glyphs, shown in reverse order when optionsSwapped is set
                    int first = 26159;
                    int second = 21542;
                    if (optionsSwapped) {
                        first = 21542;
                        second = 26159;
                    }
                    // The top row sits right below the text and always stands for accept;
                    // optionsSwapped only changes which glyph it shows.
                    int optionY = textHeight + textY;
                    int barWidth = textWidth + 16;
                    if (yesSelected) {
                        g.setColor(0x261F31);
                        g.fillRect(x + 3, optionY, barWidth, 16);
                        g.setColor(0xED5C0B);
                    }
                    // Each glyph is centred horizontally on its own row.
                    int selX = Scene.screenWidth - font.charWidth((char) first) >> 1;
                    font.drawChar(g, (char) first, selX, optionY + 1);
                    g.setColor(0xF8DD36);
                    optionY += 16;
                    if (!yesSelected) {
                        g.setColor(0x261F31);
                        g.fillRect(x + 3, optionY, barWidth, 16);
                        g.setColor(0xED5C0B);
                    }
                    selX = Scene.screenWidth - font.charWidth((char) second) >> 1;
                    font.drawChar(g, (char) second, selX, optionY + 1);
                }
                break;
            }
        }
    }

    /**
     * pendingKey is cleared after layout, so a plain message closes on fire or a tap.
     */
    public final void showText(char[] text) {
        tick = 0;
        state = STATE_MESSAGE;
        layoutText(text);
        pendingKey = -1L;
    }

    /**
     * The key is set after showText, because showText clears it.
     */
    public final void showTimed(char[] text, long key) {
        showText(text);
        pendingKey = key;
    }

    /**
     * options holds every option back to back, with optionLengths giving each length in order. The
     * lengths are updated in place with their widths in the upper 16 bits, so each entry must hold
     * a plain length on entry. A prompt wider than the screen minus 45 is wrapped to that width;
     * otherwise it takes one 16-pixel line, and each option adds another 16.
     */
    public final void showMenu(char[] options, char[] prompt, int[] optionLengths) {
        selected = 0;
        this.prompt = prompt;
        state = STATE_MENU;
        text = options;
        lineLengths = optionLengths;
        textWidth = font.rangeWidth(this.prompt, 0, this.prompt.length);
        if (textWidth > Scene.screenWidth - 45) {
            textWidth = Scene.screenWidth - 45;
            textHeight = font.wrappedHeight(this.prompt, textWidth);
        } else {
            textHeight = 16;
        }
        optionWidth = 0;
        int offset = 0;
        for (int i = 0; i < optionLengths.length; i++) {
            int len = optionLengths[i];
            int w = font.rangeWidth(options, offset, len);
            if (w > textWidth) {
                textWidth = w;
            }
            if (w > optionWidth) {
                optionWidth = w;
            }
            textHeight += 16;
            offset += len;
            // the upper 16 bits keep the measured option width
            optionLengths[i] |= w << 16;
        }
        scrolling = true;
        scrollOffset = 5;
        // The box is centred with 22 pixels of horizontal and 14 of vertical padding; with a
        // 240-pixel screen and textWidth 100, menuX is 59.
        menuX = (Scene.screenWidth - textWidth - 22) >> 1;
        menuY = (Scene.screenHeight - textHeight - 14) >> 1;
    }

    /**
     * Returns true when the tap landed on an active part of the box. Taps are ignored during the
     * opening animation.
     */
    public final boolean handlePress(int x, int y) {
        boolean handled = false;
        if (!scrolling) {
            switch (state) {
                case 1:
                    if (pendingKey >= 0L) {
                        // pendingKey holds the touch area as four packed 16-bit values
                        if (Game.hitTest(x, y, (int) (pendingKey >> 48) & 0xFFFF, (int) (pendingKey >> 32) & 0xFFFF, (int) (pendingKey >> 16) & 0xFFFF, (int) pendingKey & 0xFFFF)) {
                            pendingKey = -1L;
                            state = STATE_NONE;
                            text = null;
                            lineLengths = null;
                            lineColors = null;
                            if (listener != null) {
                                ScriptInterpreter script = listener.getScript();
                                if (script != null) {
                                    script.onUpdate(0, 0);
                                }
                            }
                        }
                    } else {
                        // Recomputes the box paint draws for states 1 and 2. A tap inside it
                        // presses key -5 instead of closing the box directly.
                        int x1 = (Scene.screenWidth - textWidth >> 1) - 11;
                        int topY = ((Scene.screenHeight - textHeight >> 1) - offsetY) - 7;
                        if (Game.hitTest(x, y, x1, topY, textWidth + 22, textHeight + 14)) {
                            Game.keys.press(-5);
                            handled = true;
                        }
                    }
                    break;

                case 3: {
                    // Rows are placed exactly as paint draws them, so the top row is hit 0 and the
                    // lower row is hit 1.
                    int x1 = (Scene.screenWidth - textWidth >> 1) - 11;
                    int optionY = (Scene.screenHeight - textHeight - 32 >> 1) + textHeight;
                    int optionWidth = textWidth + 16;
                    int hit;
                    if (Game.hitTest(x, y, x1 + 3, optionY, optionWidth, 16)) {
                        hit = 0;
                    } else {
                        optionY += 16;
                        if (Game.hitTest(x, y, x1 + 3, optionY, optionWidth, 16)) {
                            hit = 1;
                        } else {
                            hit = -1;
                        }
                    }

                    if (hit != -1) {
                        // Tapping the highlighted row confirms it, while tapping the other row
                        // only moves the highlight.
                        if (yesSelected && hit == 0 || !yesSelected && hit == 1) {
                            Game.keys.press(-5);
                        } else {
                            yesSelected = !yesSelected;
                        }
                        handled = true;
                    }
                    break;
                }

                case 4:
                    // A tap at (0, 0) is ignored.
                    if (x != 0 || y != 0) {
                        int top = menuY + 7;
                        int width = textWidth + 22;
                        int count = lineLengths.length;
                        // The options fill the last count * 16 pixels of textHeight. With
                        // textHeight 64 and 3 options, they start 16 pixels below the top, after
                        // the 7-pixel padding.
                        int topY = (top + textHeight - count * 16);
                        int hit;
                        if (Game.hitTest(x, y, menuX, topY, width, count * 16)) {
                            // Row from the offset, for example an offset of 37 gives row 2; the
                            // clamp covers a tap on the bottom edge.
                            hit = (y - topY) / 16;
                            if (hit >= count) {
                                hit = count - 1;
                            }
                        } else {
                            hit = -1;
                        }

                        if (hit != -1) {
                            if (hit == selected) {
                                Game.keys.press(-5);
                            } else {
                                selected = hit;
                            }
                            handled = true;
                        }
                    }
                    break;
            }
        }
        return handled;
    }

    /**
     * Draws the label, then five bars starting 10 pixels tall and growing by 3 each time. Bar n is
     * filled when engine.volume is at least n.
     */
    public final void drawStats(javax.microedition.lcdui.Graphics g) {
        int x;
        int y;
        int barHeight;
        int bar;
        g.setColor(0x000000);
        // The label sits 40 pixels left of centre at y 110. The bars start 30 pixels further
        // right, 13 apart, with all their bottoms on y 121.
        x = (Scene.screenWidth >> 1) - 40;
        y = 110;
        font.drawChars(g, statsLabel, x, y);
        // five bars of growing height, filled up to the current level
        for (x += 30, y = 121, barHeight = 10, bar = 1; bar <= 5; bar++, barHeight += 3) {
            g.setColor(0x000000);
            g.drawRect(x, y - barHeight, 10, barHeight);
            // A volume of 0 or less fills no bar, and one of 5 or more fills all five.
            if (bar <= engine.volume) {
                g.setColor(0x403744);
                g.fillRect(x + 1, (y - barHeight) + 1, 8, barHeight - 2);
            }
            x += 13;
        }
    }

    /**
     * Closing depends on the two-second check in handleKeys, so that method must keep being
     * called.
     */
    public final void showAutoClose(char[] text) {
        state = STATE_AUTO_CLOSE;
        layoutText(text);
        startTime = GameCanvas.lastUpdateTime;
    }

    /**
     * Identical to showChoice except that the two option glyphs are shown in reverse order.
     */
    public final void showConfirm(char[] text) {
        state = STATE_CONFIRM;
        yesSelected = true;
        optionsSwapped = true;
        layoutText(text);
    }

    public final void showChoice(char[] text) {
        optionsSwapped = false;
        state = STATE_CONFIRM;
        yesSelected = true;
        layoutText(text);
    }

    /**
     * True while any kind of box is open, including during its opening animation.
     */
    public final boolean isActive() {
        return state != STATE_NONE;
    }
}
