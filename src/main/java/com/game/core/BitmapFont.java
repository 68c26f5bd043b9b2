/*
 * Draws text with a 1-bit bitmap font that one shared instance loads once from a resource, plus a
 * few routines that use the device default font instead. loadFont fills a table of character codes
 * and one packed byte array of bitmaps. drawChar finds a glyph in that table, expands it into a
 * 12x12 ARGB buffer and blits it, and falls back to Graphics.drawChar when the glyph is missing.
 * The text routines lay characters out left to right, wrap when a line would pass a width and
 * break on '&' (most also on '|'), while the markup variants switch colors on '{' and '}'.
 * drawScrollingText and drawPagedText keep scroll or page state in fields between calls, so they
 * are meant to be called once per frame.
 */
package com.game.core;

import java.io.DataInputStream;

public final class BitmapFont {
	/**
	 * Number of entries in chars, glyphOffsets and the packed data; it stays 0 if the header was
	 * never read, and then drawChar falls back to the device font for every character.
	 */
	int glyphCount;
	
	/**
	 * Character code of each glyph in file order; drawChar's search relies on these being
	 * ascending.
	 */
	char[] chars;
	
	/**
	 * Bitmaps of all glyphs back to back, trimmed to the bytes laid out; rows are packed most
	 * significant bit first and may run across byte boundaries.
	 */
	byte[] glyphData;
	
	/**
	 * Start of each glyph's bitmap in glyphData, parallel to chars.
	 */
	int[] glyphOffsets;
	
	/**
	 * Bitmap size in bytes for characters up to 127.
	 */
	int narrowGlyphBytes;
	
	int glyphHeight;
	
	int glyphArea;
	
	/**
	 * Pixels per row of a narrow glyph; narrow characters advance glyphWidth + 2.
	 */
	int glyphWidth;
	
	public int cellHeight;
	
	/**
	 * Pixels per row of a wide glyph; wide characters advance cellWidth + 2.
	 */
	public int cellWidth;
	
	int wideGlyphBytes;
	
	int cellArea;

	private BitmapFont() {
		loadFont("/font.dat");
		// 144 ints hold one 12x12 cell, because drawChar always blits a 12x12 block.
		glyphPixels = new int[144];
		scrollbarHead = ImageBank.getInstance()
				.getImage(95);
		scrollbarThumb = ImageBank.getInstance()
				.getImage(96);
	}

	private static BitmapFont instance;
	
	/**
	 * Alpha that drawChar gives to set pixels; resetAlpha restores the opaque 255.
	 */
	int glyphAlpha = 255;
	
	final static int WHITE           = 0x00FFFFFF;
	
	/**
	 * Draws with the device font from x 30 and returns the height used, as drawTextWrapped does.
	 */
	static int drawWrappedText(javax.microedition.lcdui.Graphics g, String text, int y, int maxWidth) {
		return drawTextWrapped(g, text.toCharArray(), 30, y, maxWidth);
	}

	/**
	 * Created on first call, so that caller pays for reading the font and the two scrollbar
	 * images.
	 */
	public static BitmapFont getInstance() {
		if (instance == null) {
			instance = new BitmapFont();
		}
		return instance;
	}

	/**
	 * Device default font whose metrics set advances and line height for the routines that draw
	 * through Graphics.drawChar rather than bitmap glyphs.
	 */
	public final static javax.microedition.lcdui.Font FONT_METRICS = javax.microedition.lcdui.Font
			.getDefaultFont();

	/**
	 * Paired by index with shadowOffsetsY to give the four diagonal neighbours used for outlines.
	 */
	final int[] shadowOffsetsX = { 1, 1, -1, -1 };

	final int[] shadowOffsetsY = { 1, -1, 1, -1 };

	/**
	 * Draws four copies in shadowColor one pixel off diagonally, then the fill on top; the fill
	 * must come last or the shadows would cover it.
	 */
	private void drawOutlinedChar(final javax.microedition.lcdui.Graphics g, final char c, final int x,
			final int y, final int fillColor, final int shadowColor) {
		final int n = shadowOffsetsX.length;
		g.setColor(shadowColor);
		for (int i = 0; i < n; i++) {
			drawChar(g, c, shadowOffsetsX[i] + x, shadowOffsetsY[i] + y);
		}
		g.setColor(fillColor);
		drawChar(g, c, x, y);
	}

	public static void preload() {
	}

	/**
	 * Header: short glyph count, byte cellWidth and cellHeight, short wide bitmap size, byte
	 * glyphWidth and glyphHeight, short narrow bitmap size, then one int that is read and ignored.
	 * Each glyph follows as a short character code and a bitmap sized by isWide. Any exception
	 * ends loading silently, leaving the fields as far as they were filled.
	 */
	private void loadFont(final String path) {
		try {
			final DataInputStream in = ResourceUtil.openDataStream(path);

			glyphCount = in.readShort();
			chars = new char[glyphCount];
			glyphOffsets = new int[glyphCount];

			cellWidth = in.read();
			cellHeight = in.read();
			cellArea = cellWidth * cellHeight;
			wideGlyphBytes = in.readShort();
			glyphWidth = in.read();
			glyphHeight = in.read();
			glyphArea = glyphWidth * glyphHeight;
			narrowGlyphBytes = in.readShort();

			// Sized as if every glyph were wide, then copied into an exact glyphData: 100 glyphs
			// with 40 wide at 30 bytes and 60 narrow at 20 bytes use 2400 of 3000 bytes.
			final byte[] tmpBuf = new byte[glyphCount * wideGlyphBytes];
			int totalBytes = 0;
			in.readInt();
			for (int i = 0; i < glyphCount; i++) {
				chars[i] = (char) in.readShort();
				int segmentLen = (isWide(chars[i])) ? wideGlyphBytes : narrowGlyphBytes;
				// A short read is ignored and the offset still advances by the full size, so later
				// glyphs keep their positions.
				try {
					in.readFully(tmpBuf, totalBytes, segmentLen);
				} catch (final Exception e) {
				}
				glyphOffsets[i] = totalBytes;
				totalBytes += segmentLen;
			}
			try {
				in.close();
			} catch (final Exception e) {
			}

			glyphData = new byte[totalBytes];
			System.arraycopy(tmpBuf, 0, glyphData, 0, totalBytes);
		} catch (final Exception e) {
		}
	}

	/**
	 * Characters above 127 use the cell size and wide byte count; all others use the glyph ones.
	 */
	private static boolean isWide(final char c) {
		return c > 127;
	}

	/**
	 * Uses device font metrics and Graphics.drawChar, wrapping before any character that would
	 * pass maxWidth; the returned height includes the last line, so one line returns the font
	 * height.
	 */
	public static int drawTextWrapped(final javax.microedition.lcdui.Graphics g, final char[] chars,
			final int x, final int y, final int maxWidth) {
		int startY = y;
		int drawX = x;
		int drawY = y;
		int cursorX = 0;
		for (int i = 0; i < chars.length; i++) {
			final char ch = chars[i];
			// Both break characters start a new line and are not drawn.
			if (ch == '&' || ch == '|') {
				drawX = x;
				drawY += FONT_METRICS.getHeight();
				cursorX = 0;
			} else {
				final int advance = FONT_METRICS.charWidth(ch);
				if (cursorX + advance > maxWidth) {
					drawY += FONT_METRICS.getHeight();
					drawX = x;
					cursorX = 0;
				}
				g.drawChar(ch, drawX, drawY);
				cursorX += advance;
				drawX += advance;
			}
		}
		return FONT_METRICS.getHeight() + drawY - startY;
	}

	/**
	 * Advance includes two pixels of spacing: with glyphWidth 6 a narrow letter advances 8, while
	 * '+' and '\\' always take 6.
	 */
	public final int charWidth(final char c) {
		int w;
		if (isWide(c)) {
			w = cellWidth + 2;
		} else {
			switch (c) {
			case '+':
			case '\\':
				w = 6;
				break;
			default:
				w = glyphWidth + 2;
				break;
			}
		}
		return w;
	}

	/**
	 * Measured by rangeWidth, so braces count zero and the 6-pixel '+' and '\\' of charWidth are
	 * not applied.
	 */
	public final int stringWidth(final String text) {
		final char[] chars = text.toCharArray();
		return rangeWidth(chars, 0, chars.length);
	}

	/**
	 * Text drawn by the previous drawScrollingText call; a different string restarts the scroll.
	 */
	private String lastText;

	/**
	 * Zero or negative shift added to startY while scrolling.
	 */
	private int scrollOffset = 0;

	/**
	 * Calls left before the text starts moving.
	 */
	private int scrollDelay = 0;

	/**
	 * Draws through drawMarkupChars in the current color, clipped to viewHeight rows from startY.
	 * Text that fits returns its own height and never moves; taller text returns viewHeight and,
	 * after a 20-call pause, rises scrollSpeed pixels per call until it has fully left the band,
	 * then restarts with another pause. Example: height 48 and speed 2 take 24 moving calls per
	 * cycle.
	 */
	public final int drawScrollingText(final javax.microedition.lcdui.Graphics g, final String text,
			final int startX, final int startY, final int maxWidth,
			final int viewHeight, final int scrollSpeed) {
		if (!text.equals(lastText)) {
			scrollOffset = 0;
			scrollDelay = 20;
			lastText = text;
		}
		final char[] chars = text.toCharArray();
		g.setClip(0, startY, Scene.screenWidth, viewHeight);
		final int textHeight = drawMarkupChars(g, chars, startX, startY
				+ scrollOffset, maxWidth, g.getColor());
		// Resets the clip to the full screen, so callers do not inherit the band.
		g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
		int h;
		if (textHeight <= viewHeight) {
			h = textHeight;
		} else {
			h = viewHeight;
			if (scrollDelay > 0) {
				scrollDelay--;
			} else {
				scrollOffset -= scrollSpeed;
				if (scrollOffset <= -textHeight) {
					scrollOffset = 0;
					scrollDelay = 20;
				}
			}
		}
		return h;
	}

	/**
	 * Only '&' breaks lines, 16 pixels apart; '{' switches to altColor and '}' back, and '|' is
	 * drawn like any other character. A negative outlineColor draws plain glyphs. Returns drawY -
	 * startY, so a single line returns 0.
	 */
	public final int drawColoredText(final javax.microedition.lcdui.Graphics g, final char[] chars,
			final int maxWidth, final int startX, final int startY,
			final int defaultColor, final int altColor, final int outlineColor) {
		g.setColor(defaultColor);
		int color = defaultColor;
		final int cellStride = 16;
		int drawY = startY;
		int lineStart = 0;
		int drawX = startX;
		final int total = chars.length;
		for (int i = 0; i < total; i++) {
			final char ch = chars[i];
			if (ch == '&') {
				drawY += cellStride;
				lineStart = 0;
				drawX = startX;
			} else if (ch == '{') {
				color = altColor;
			} else if (ch == '}') {
				color = defaultColor;
			} else {
				g.setColor(color);
				final int advance = charWidth(ch);
				if (lineStart + advance > maxWidth) {
					drawY += cellStride;
					lineStart = 0;
					drawX = startX;
				}
				if (outlineColor < 0) {
					drawChar(g, ch, drawX, drawY);
				} else {
					drawOutlinedChar(g, ch, drawX, drawY, color, outlineColor);
				}
				drawX += charWidth(ch);
				lineStart += charWidth(ch);
			}
		}
		return drawY - startY;
	}

	// Returns the index where drawing stopped early, otherwise the drawn height.
	public final int drawMarkupBlock(final javax.microedition.lcdui.Graphics g, final char[] chars,
			final int startIndex, final int lineCount, final int maxWidth,
			final int maxHeight, final int startY, final int defaultColor,
			final int altColor, final int outlineColor, final int extraSpacing) {
		// Find the color in effect at startIndex by scanning back to the last brace.
		int color = defaultColor;
		for (int i = startIndex; i >= 0; i--) {
			if (chars[i] == '{') {
				color = altColor;
				break;
			}
			if (chars[i] != '}') {
				continue;
			} else {
				color = defaultColor;
				break;
			}
		}
		// Each drawn character sets the color found by the scan, so a block resumed inside braces
		// keeps altColor.
		g.setColor(defaultColor);
		int index = startIndex;
		// Inclusive bound: startIndex 10 with lineCount 5 examines indexes 10 through 15.
		final int endIndex = startIndex + lineCount;
		final int cellStride = 16;
		int drawY = startY;
		int lineStart = 0;
		// Lines always start at x 20; there is no x parameter.
		int drawX = 20;
		while (index <= endIndex) {
			if (index >= chars.length) {
				return index;
			}
			char ch = chars[index];
			if (ch == '&') {
				drawY += cellStride;
				lineStart = 0;
				drawX = 20;
			} else if (ch == '{') {
				color = altColor;
			} else if (ch == '}') {
				color = defaultColor;
			} else if (ch == '$') {
				return index;
			} else {
				g.setColor(color);
				final int advance = charWidth(ch) + extraSpacing;
				if (lineStart + advance > maxWidth) {
					drawY += cellStride;
					lineStart = 0;
					drawX = 20;
				}
				// Checked after wrapping, so a character that would start below maxHeight is not
				// drawn and its index is returned for the next call to resume from.
				if (drawY - startY > maxHeight) {
					return index;
				}
				if (outlineColor < 0) {
					drawChar(g, ch, drawX, drawY);
				} else {
					drawOutlinedChar(g, ch, drawX, drawY, color, outlineColor);
				}
				drawX += charWidth(ch) + extraSpacing;
				lineStart += charWidth(ch) + extraSpacing;
			}
			index++;
		}
		return drawY - startY;
	}

	/**
	 * Measures height without drawing at 16 pixels per line, skipping braces and breaking on '&'
	 * or '|': an empty array gives 16, one wrap gives 32.
	 */
	public final int wrappedHeight(final char[] str, final int maxWidth) {
		int lineStart = 0;
		int drawY = 0;
		for (int i = 0; i < str.length; i++) {
			final char ch = str[i];
			if (ch == '&' || ch == '|') {
				drawY += 16;
				lineStart = 0;
			} else if (ch != '{' && ch != '}') {
				final int advance = charWidth(ch);
				if (lineStart + advance > maxWidth) {
					drawY += 16;
					lineStart = 0;
				}
				lineStart += advance;
			}
		}
		return drawY + 16;
	}

	public final int charsWidth(final char[] chars) {
		return rangeWidth(chars, 0, chars.length);
	}

	/**
	 * Sums advances of length characters from offset, skipping braces and using only the narrow or
	 * wide width plus 2.
	 */
	public final int rangeWidth(final char[] chars, final int offset,
			final int length) {
		int total = 0;
		for (int i = 0; i < length; i++) {
			final char ch = chars[i + offset];
			if (ch != '{' && ch != '}') {
				int w;
				if (isWide(ch)) {
					w = cellWidth + 2;
				} else {
					w = glyphWidth + 2;
				}
				total += w;
			}
		}
		return total;
	}

	int[] glyphPixels;

	public final void drawChar(final javax.microedition.lcdui.Graphics g, final char ch, final int x,
			final int y) {
		// A space draws nothing, leaving the background; callers still advance past it.
		if (ch == ' ') {
			return;
		}
		// Search the sorted glyph table, narrowing from both ends.
		int srcOffset = -1;
		int left = 0;
		int right = glyphCount - 1;
		while (left <= right) {
			if (chars[left] == ch) {
				srcOffset = glyphOffsets[left];
				break;
			}
			if (chars[right] == ch) {
				srcOffset = glyphOffsets[right];
				break;
			}
			// Both ends were just checked, so each miss drops one of them besides halving toward
			// mid.
			final int mid = left + right >> 1;
			if (chars[mid] == ch) {
				srcOffset = glyphOffsets[mid];
				break;
			}
			if (chars[mid] > ch) {
				left++;
				right = mid - 1;
			} else {
				left = mid + 1;
				right--;
			}
		}
		// Characters not in the font fall back to the Graphics' own text drawing.
		if (srcOffset < 0) {
			g.drawChar(ch, x, y);
			return;
		}
		// Wide glyphs use cellWidth pixels per row and wideGlyphBytes; narrow ones glyphWidth and
		// narrowGlyphBytes.
		int rowWidth = glyphWidth;
		int stride = narrowGlyphBytes;
		if (isWide(ch)) {
			rowWidth = cellWidth;
			stride = wideGlyphBytes;
		}
		// The current Graphics color gets glyphAlpha as its alpha; unset pixels are WHITE with alpha
		// 0.
		final int alphaVal = glyphAlpha << 24;
		final int color = alphaVal | g.getColor();
		// Expand the 1-bit glyph into 12-pixel rows, padding each row with white.
		int rowPos = 0;
		int pixIdx = 0;
		int bitsInRow = 0;
		// Bits go out most significant first; once rowWidth bits fill a row, the rest of its 12
		// pixels get WHITE and output jumps to the next row while bits continue from the same
		// byte. Example: rowWidth 10 puts bits 0 to 9 in pixels 0 to 9, pads 10 and 11, and the
		// third bit of byte 1 lands at pixel 12.
		for (int b = 0; b < stride; b++) {
			int srcByte = glyphData[srcOffset + b] & 0xFF;
			for (int s = 7; s >= 0; s--) {
				final boolean isSet = (srcByte >> s & 1) != 0;
				if (isSet) {
					glyphPixels[pixIdx] = color;
				} else {
					glyphPixels[pixIdx] = WHITE;
				}
				pixIdx++;
				bitsInRow++;
				if (bitsInRow >= rowWidth) {
					bitsInRow = 0;
					rowPos += 12;
					for (int ci = pixIdx; ci < rowPos; ci++) {
						glyphPixels[ci] = WHITE;
					}
					pixIdx = rowPos;
				}
			}
		}
		// Always blits the full 12x12 buffer, so the cells after the glyph's rows are cleared.
		for (int ci = pixIdx; ci < glyphPixels.length; ci++) {
			glyphPixels[ci] = WHITE;
		}
		ResourceUtil.drawRgb(g, glyphPixels, 12, x, y, 12, 12);
	}

	public final void drawChars(final javax.microedition.lcdui.Graphics g, final char[] chars,
			final int x, final int y) {
		drawCharsAt(g, chars, 0, chars.length, x, y);
	}

	/**
	 * Centers the first length characters on cx: width 50 at cx 120 starts at 95.
	 */
	public final void drawCharsCentered(final javax.microedition.lcdui.Graphics g,
			final char[] chars, final int length, final int cx, final int y) {
		final int startX = cx - (rangeWidth(chars, 0, length) >> 1);
		drawCharsAt(g, chars, 0, length, startX, y);
	}

	/**
	 * No markup: braces and break characters are drawn as glyphs in g's current color. Digits
	 * advance 8 pixels, other characters their glyph class width plus 2.
	 */
	public final void drawCharsAt(final javax.microedition.lcdui.Graphics g, final char[] chars,
			final int offset, final int length, final int startX, final int y) {
		int drawX = startX;
		final int total = length;
		for (int i = 0; i < total; i++) {
			final char ch = chars[i + offset];
			drawChar(g, ch, drawX, y);
			if (ch >= '0' && ch <= '9') {
				drawX += 8;
			} else if (isWide(ch)) {
				drawX += cellWidth + 2;
			} else {
				drawX += glyphWidth + 2;
			}
		}
	}

	/**
	 * One line with no wrapping; '{' switches to a fixed alternate color and '}' back to
	 * defaultColor.
	 */
	public final void drawColoredChars(final javax.microedition.lcdui.Graphics g,
			final char[] chars, final int offset, final int length,
			final int x, final int y, final int defaultColor) {
		g.setColor(defaultColor);
		final int altColor = 0x00F8382F;
		int color = defaultColor;
		int drawX = x;
		final int end = offset + length;
		for (int i = offset; i < end; i++) {
			final char ch = chars[i];
			if (ch == '{') {
				color = altColor;
			} else if (ch == '}') {
				color = defaultColor;
			} else {
				g.setColor(color);
				drawChar(g, ch, drawX, y);
				drawX += charWidth(ch);
				charWidth(ch);
			}
		}
	}

	/**
	 * Right edge is 240 plus 6 per digit counted by ResourceUtil.digitCount, then drawNumber
	 * places the digits.
	 */
	public final void drawIndex(final javax.microedition.lcdui.Graphics g, final int value,
			final int y) {
		final int figures = 3 * 2;
		final int digitCount = ResourceUtil.digitCount(value);
		final int drawX = 240 + digitCount * figures;
		drawNumber(g, value, drawX, y);
	}

	/**
	 * Draws digits from least significant leftwards: for 305, '5' sits at rightX - glyphWidth, '0'
	 * 6 pixels left of it and '3' 12. Zero draws a single '0'.
	 */
	public final void drawNumber(final javax.microedition.lcdui.Graphics g, final int value,
			final int rightX, final int y) {
		final int digitStep = 6;
		int remaining = value;
		int drawX = rightX - glyphWidth;
		if (remaining == 0) {
			drawChar(g, '0', drawX, y);
		} else {
			while (remaining != 0) {
				final int digit = remaining % 10;
				drawChar(g, (char) (48 + digit), drawX, y);
				remaining /= 10;
				drawX -= digitStep;
			}
		}
	}

	/**
	 * Track starts 5 pixels below startY and is height - 10 long; the thumb sits at a fraction
	 * currentPage / (totalPages - 1) of that length minus 8, multiplied before dividing. Example:
	 * startY 50, height 100, page 2 of 5 gives thumbY 56 + 82 * 2 / 4 = 97. Fewer than two pages
	 * draws nothing.
	 */
	public final void drawScrollbar(final javax.microedition.lcdui.Graphics g, final int x, final int startY,
			final int height, final int currentPage, final int totalPages) {
		if (totalPages <= 1) {
			return;
		}
		final int scxy = startY + 3 + 2;
		final int sch = height - 3 * 2 - 4;
		final int thumbY = scxy + 1 + (sch - 8)
				* currentPage / (totalPages - 1);
		// A 3-pixel grey track with a 1-pixel black centre line.
		g.setColor(0x006E697D);
		g.fillRect(x, scxy, 3, sch + 5);
		g.setColor(0x00000000);
		g.fillRect(x + 1, scxy, 1, sch + 5);
		ResourceUtil.drawImageClipped(g, scrollbarHead, 0, 0,
				scrollbarThumb.getWidth(), scrollbarThumb.getHeight(), 1, x - 3,
				scxy + sch + 5, 0);
		// Drawn after the track so the head image covers its top end; the thumb is drawn last so
		// it lies over the track.
		g.drawImage(scrollbarHead, x - 3, startY - 2, 0);
		g.drawImage(scrollbarThumb, x - 2, thumbY, 0);
	}

	private javax.microedition.lcdui.Image scrollbarHead;

	private javax.microedition.lcdui.Image scrollbarThumb;

	/**
	 * Alignment code 0x11 or 0x21 centers on x, 0x18 or 0x28 ends at x, and 0x21, 0x24 and 0x28
	 * also lift the text 16 pixels; any other code draws from (x, y).
	 */
	public final void drawAlignedText(final javax.microedition.lcdui.Graphics g,
			final String text, final int x, final int y, final int alignment) {
		final char[] chars = text.toCharArray();
		int drawX = x;
		int drawY = y;
		int width = rangeWidth(text.toCharArray(), 0, chars.length);
		switch (alignment) {
		case 0x11:
			drawX = x - (width >> 1);
			break;
		case 0x18:
			drawX = x - width;
			break;
		case 0x21:
			drawY = y - 16;
			drawX = x - (width >> 1);
			break;
		case 0x24:
			drawY = y - 16;
			break;
		case 0x28:
			drawY = y - 16;
			drawX = x - width;
			break;
		default:
			break;
		}
		drawCharsAt(g, chars, 0, chars.length, drawX, drawY);
	}

	/**
	 * Same placement as drawAlignedText, but draws through drawOutlinedChars with fill and shadow
	 * colors; no wrapping happens.
	 */
	public final void drawAlignedWrapped(final javax.microedition.lcdui.Graphics g,
			final String text, final int x, final int y, final int alignment,
			final int fillColor, final int shadowColor) {
		final char[] t = text.toCharArray();
		int drawX = x;
		int drawY = y;
		final int textWidth = rangeWidth(text.toCharArray(), 0, t.length);
		switch (alignment) {
		case 0x11:
			drawX = x - (textWidth >> 1);
			break;
		case 0x18:
			drawX = x - textWidth;
			break;
		case 0x21:
			drawY = y - 16;
			drawX = x - (textWidth >> 1);
			break;
		case 0x24:
			drawY = y - 16;
			break;
		case 0x28:
			drawY = y - 16;
			drawX = x - textWidth;
			break;
		default:
			break;
		}
		drawOutlinedChars(g, t, drawX, drawY, fillColor, shadowColor);
	}

	/**
	 * Centers the whole array on cx using charsWidth.
	 */
	public final void drawCentered(final javax.microedition.lcdui.Graphics g, final char[] text,
			final int cx, final int y) {
		final int width = charsWidth(text);
		final int startX = cx - (width >> 1);
		drawCharsAt(g, text, 0, text.length, startX, y);
	}

	/**
	 * Bitmap-font counterpart of drawTextWrapped: charWidth advances, 16-pixel lines and breaks on
	 * '&' or '|', with braces drawn as glyphs. The returned height includes the last line.
	 */
	public final int drawWrappedChars(final javax.microedition.lcdui.Graphics g, final char[] str,
			final int startX, final int startY, final int wrapWidth) {
		int drawX = startX;
		int drawY = startY;
		int cursorX = 0;
		final int lineHeight = 16;
		for (int i = 0; i < str.length; i++) {
			final char ch = str[i];
			if (ch == '&' || ch == '|') {
				drawX = startX;
				drawY += lineHeight;
				cursorX = 0;
			} else {
				final int advance = charWidth(ch);
				if (cursorX + advance > wrapWidth) {
					drawY += lineHeight;
					drawX = startX;
					cursorX = 0;
				}
				drawChar(g, ch, drawX, drawY);
				cursorX += advance;
				drawX += advance;
			}
		}
		return drawY + lineHeight - startY;
	}

	/**
	 * Outlines a whole string like drawOutlinedChar: four shadow passes of drawCharsAt, then the
	 * fill pass.
	 */
	final void drawOutlinedChars(final javax.microedition.lcdui.Graphics g, final char[] chars,
			final int x, final int y, final int fillColor, final int shadowColor) {
		final int n = shadowOffsetsX.length;
		g.setColor(shadowColor);
		for (int i = 0; i < n; i++) {
			drawCharsAt(g, chars, 0, chars.length,
					x + shadowOffsetsX[i], y + shadowOffsetsY[i]);
		}
		g.setColor(fillColor);
		drawCharsAt(g, chars, 0, chars.length, x, y);
	}

	public final void resetAlpha() {
		glyphAlpha = 255;
	}

	int pageCount;

	/**
	 * Draws with the device font in a fixed color from x 40, wrapping at 250 pixels, clipped to a
	 * band starting at y 40. If the text is taller than the band it sets pageCount and draws a
	 * scrollbar; it returns the full text height.
	 */
	public final int drawPagedText(final javax.microedition.lcdui.Graphics g, final char[] text,
			final int viewHeight, final int startY) {
		// Rounds down to whole lines: viewHeight 100 with a 16-pixel font gives 96.
		final int contentHeight = viewHeight / FONT_METRICS.getHeight()
				* FONT_METRICS.getHeight();
		g.setClip(0, 40, Scene.screenWidth,
				contentHeight);
		final int left = 40;
		final int maxWidth = 250;
		final int lineHeight = FONT_METRICS.getHeight();
		int drawY = startY;
		int drawX = left;
		int lineStart = 0;
		for (int i = 0; i < text.length; i++) {
			final char ch = text[i];
			if (ch == '&' || ch == '|') {
				drawX = left;
				drawY += lineHeight;
				lineStart = 0;
			} else {
				final int advance = FONT_METRICS.charWidth(ch);
				if (lineStart + advance > maxWidth) {
					drawY += lineHeight;
					drawX = left;
					lineStart = 0;
				}
				final int oc = 0x00A96D56;
				g.setColor(oc);
				g.drawChar(ch, drawX, drawY);
				lineStart += advance;
				drawX += advance;
			}
		}
		g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
		final int totalHeight = FONT_METRICS.getHeight() + drawY - startY;
		if (totalHeight > contentHeight) {
			final int contentAreaHeight = totalHeight - contentHeight;
			pageCount = contentAreaHeight / FONT_METRICS.getHeight() + 1;
			if (pageCount * FONT_METRICS.getHeight() < contentAreaHeight) {
				pageCount++;
			}
			final int scrollbarX = Scene.screenWidth
					- (40 >> 1);
			final int scY = 50;
			final int scrollH = contentHeight - (40 >> 1);
			final int currentPageIdx = (40 - startY)
					/ FONT_METRICS.getHeight();
			drawScrollbar(g, scrollbarX, scY, scrollH, currentPageIdx, pageCount);
		}
		return totalHeight;
	}

	public final int drawMarkupChars(final javax.microedition.lcdui.Graphics g, final char[] chars,
			final int startX, final int startY, final int maxWidth,
			final int defaultColor) {
		int lineStart = 0;
		g.setColor(defaultColor);
		int color = defaultColor;
		final int cellStride = 16;
		int drawY = startY;
		int drawX = startX;
		final int total = chars.length;
		for (int i = 0; i < total; i++) {
			final char ch = chars[i];
			// Breaks only when the line has content, so repeated breaks or one at line start add
			// no blank line.
			if (ch != '&' && ch != '|') {
				if (ch == '{') {
					// '{' is followed by two skipped chars and a 6-digit hex color.
					color = Integer.parseInt(new StringBuffer()
							.append(chars, i + 3, 6).toString(), 16);
					i += 8;
				} else if (ch == '}') {
					color = defaultColor;
				} else {
					g.setColor(color);
					final int advance = charWidth(ch);
					if (lineStart + advance > maxWidth) {
						drawY += cellStride;
						lineStart = 0;
						drawX = startX;
					}
					drawChar(g, ch, drawX, drawY);
					drawX += charWidth(ch);
					lineStart += charWidth(ch);
				}
			} else if (lineStart != 0) {
				drawY += cellStride;
				lineStart = 0;
				drawX = startX;
			}
		}
		// Adds one line so the last line counts: single-line text returns 16.
		return drawY - startY + cellStride;
	}

	/**
	 * Equals charWidth for any character above 127.
	 */
	public final int getWideAdvance() {
		return cellWidth + 2;
	}

	/**
	 * Same placement rules as drawAlignedText, for a char array.
	 */
	public final void drawCharsAligned(final javax.microedition.lcdui.Graphics g,
			final char[] chars, final int x, final int y, final int alignment) {
		int drawX = x;
		int drawY = y;
		int width = rangeWidth(chars, 0, chars.length);
		switch (alignment) {
		case 0x11:
			drawX = x - (width >> 1);
			break;
		case 0x18:
			drawX = x - width;
			break;
		case 0x21:
			drawY = y - 16;
			drawX = x - (width >> 1);
			break;
		case 0x24:
			drawY = y - 16;
			break;
		case 0x28:
			drawY = y - 16;
			drawX = x - width;
			break;
		default:
			break;
		}
		drawCharsAt(g, chars, 0, chars.length, drawX, drawY);
	}

	/**
	 * A later drawScrollingText call with the previous non-empty text then restarts from the top.
	 */
	public final void clearText() {
		lastText = "";
	}
}
