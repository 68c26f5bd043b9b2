/*
 * Static helpers for resources and 2D drawing. Raw resource bytes flow from openResource through
 * loadResourceBytes into loadImage. Encrypted resources go through readDecryptedBlock and
 * decryptBlocks, with loadVerifiedText adding an MD5 check. replacePaletteChunk swaps a PNG
 * palette and recomputes its CRC using a lazily built table kept in static fields. The drawing
 * helpers render digit strips, clipped image regions and centred bitmap-font text, alongside an
 * integer square root and a caret-separated splitter.
 */
package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceUtil
{
    static final ResourceUtil instance = new ResourceUtil();
    
    /**
     * Counts decimal digits by range. Anything below 10, including 0 and negatives, counts as 1;
     * for example, 12345 gives 5.
     */
    public static int digitCount(int value) {
        return value < 10 ? 1 : (value < 100 ? 2 : (value < 1000 ? 3 : (value < 10000 ? 4 : (value < 100000 ? 5 : (value < 1000000 ? 6 : (value < 10000000 ? 7 : (value < 100000000 ? 8 : (value < 1000000000 ? 9 : 10))))))));
    }

    /**
     * Replaces non-overlapping matches scanning left to right, for example ("a-b-c", "-", "+")
     * gives "a+b+c". The text after the last match is appended at the end.
     */
    static String replaceAll(final String text, final String target, final String replacement) {
        final StringBuffer sb = new StringBuffer();
        int start = 0;
        int index = text.indexOf(target);
        final int length = target.length();
        while (index != -1) {
            sb.append(text.substring(start, index));
            start = index + length;
            index = text.indexOf(target, start);
            sb.append(replacement);
        }
        return sb.append(text.substring(start, text.length())).toString();
    }

    public static javax.microedition.lcdui.Image loadImage(final String name) {
        final byte[] loadResourceBytes = loadResourceBytes(name);
        return javax.microedition.lcdui.Image.createImage( loadResourceBytes, loadResourceBytes.length );
    }
    
    /**
     * Works on a copy, so the caller's array is left unchanged. It finds the first PLTE chunk and
     * overwrites its data with the first chunkLength bytes of palette. It then recomputes the CRC
     * over type plus data and stores it big-endian right after the data, so the decoder accepts
     * the edited chunk.
     */
    public static javax.microedition.lcdui.Image replacePaletteChunk(final byte[] png, final byte[] palette) {
        final byte[] data = new byte[png.length];
        System.arraycopy(png, 0, data, 0, png.length);
        int dataStart = 0;
        int chunkLength = 0;
        int i = 0;
        while (i < data.length) {
            // "PLTE" chunk type; the chunk length is stored in the four bytes before it
            if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
                dataStart = i + 4;
                chunkLength = ((data[i - 4] & 0xFF) << 24 | (data[i - 4 + 1] & 0xFF) << 16 | (data[i - 4 + 2] & 0xFF) << 8 | data[i - 4 + 3] & 0xFF);
                break;
            }
            ++i;
        }
        for (int j = dataStart; j < dataStart + chunkLength; ++j) {
            data[j] = palette[j - dataStart];
        }
        // Starts at dataStart-4, which is the chunk type, because the PNG CRC covers the type
        // bytes as well as the data.
        final byte[] chunk = new byte[chunkLength + 4];
        for (int k = 0; k < chunkLength + 4; ++k) {
            chunk[k] = data[dataStart - 4 + k];
        }
        final int length = chunk.length;
        // CRC-32 over chunk type and data
        if (crcTableReady == 0) {
            for (int entry = 0; entry < 256; ++entry) {
                long value = entry;
                for (int bit = 0; bit < 8; ++bit) {
                    if ((int)((value & 0x1L)) != 0) {
                        value = 0xEDB88320L ^ value >> 1;
                    }
                    else {
                        value >>= 1;
                    }
                }
                crcTable[entry] = value;
            }
            crcTableReady = 1;
        }
        // Standard CRC-32 framing: start from all ones and invert at the end.
        long crc = 4294967295L;
        for (int n = 0; n < length; ++n) {
            crc = (crcTable[(int)(chunk[n] ^ crc) & 0xFF] ^ crc >> 8);
        }
        final long finalCrc = crc ^ 0xFFFFFFFFL;
        // Dividing by 2^24, 2^16 and 2^8 extracts each byte, most significant first, as PNG
        // requires.
        data[dataStart + chunkLength] = (byte)(((0xFF000000L & finalCrc) / 16777216L & 0xFFL) & 0xFF);
        data[dataStart + chunkLength + 1] = (byte)(((0xFF0000L & finalCrc) / 65536L & 0xFFL) & 0xFF);
        data[dataStart + chunkLength + 2] = (byte)(((0xFF00L & finalCrc) / 256L & 0xFFL) & 0xFF);
        data[dataStart + chunkLength + 3] = (byte)((finalCrc & 0xFFL) & 0xFF);
        return javax.microedition.lcdui.Image.createImage( data, data.length );
    }
    
    /**
     * Big-endian: the most significant byte goes to index 0.
     */
    private static void writeInt(final int value, final byte[] array) {
        array[0] = (byte)(value >> 24 & 0xFF);
        array[1] = (byte)(value >> 16 & 0xFF);
        array[2] = (byte)(value >> 8 & 0xFF);
        array[3] = (byte)(value & 0xFF);
    }
    
    public static void fillScreen(final javax.microedition.lcdui.Graphics g, final int color) {
        g.setColor( color );
        g.fillRect( 0, 0, Scene.screenWidth, Scene.screenHeight);
    }
    
    public static void fillRectangle(final javax.microedition.lcdui.Graphics g, final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    
    /**
     * x is the right edge of the number; digits are drawn from least significant leftwards with a
     * one-pixel gap. The digit image holds 0–9 side by side, digitWidth apart. Example: 305, width
     * 8, x 100 draws 5 at 92, 0 at 83 and 3 at 74. Zero is handled separately because the loop
     * would draw nothing.
     */
    public static void drawNumber(final javax.microedition.lcdui.Graphics g, int value, final javax.microedition.lcdui.Image digits, final int digitWidth, int x, final int y) {
        x -= digitWidth;
        final int height = digits.getHeight();
        if (value == 0) {
            drawImagePart(g, digits, x, y, 0, 0, digitWidth, height);
        }
        else {
            while (value != 0) {
                drawImagePart(g, digits, x, y, digitWidth * (value % 10), 0, digitWidth, height);
                value /= 10;
                x -= digitWidth + 1;
            }
        }
    }
    
    /**
     * Clips to the destination rectangle and shifts the whole image so the source region lines up
     * with (x, y).
     */
    public static void drawImagePart(final javax.microedition.lcdui.Graphics g, final javax.microedition.lcdui.Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 0);
        g.resetClip();
    }
    
    /**
     * Trims the source rectangle to the image bounds, for example srcX -4 with width 20 becomes
     * srcX 0 with width 16. Nothing is drawn if it becomes empty. With transform 0 the clip path
     * is used and anchor is ignored; otherwise drawRegion applies both.
     */
    public static void drawImageClipped(final javax.microedition.lcdui.Graphics g, final javax.microedition.lcdui.Image image, int srcX, int srcY, int width, int height, final int transform, final int x, final int y, final int anchor) {
        if (srcX < 0) {
            width -= -srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            height -= -srcY;
            srcY = 0;
        }
        final int overX = srcX + width - image.getWidth();
        final int overY = srcY + height - image.getHeight();
        if (overX > 0) {
            width -= overX;
        }
        if (overY > 0) {
            height -= overY;
        }
        if (width > 0 && height > 0) {
            if (transform == 0) {
                drawImagePart(g, image, x, y, srcX, srcY, width, height);
            }
            else {
                g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
            }
        }
    }
    
    /**
     * Lays out greedy lines, each filled until the next character would exceed maxWidth or an '&'
     * appears. Each line is centred inside a maxWidth-wide column that is itself centred on
     * screen. Text starts at y 100 with a 16-pixel line pitch.
     */
    public static void drawWrappedText(final javax.microedition.lcdui.Graphics g, final char[] text, final int maxWidth) {
        final BitmapFont font = BitmapFont.getInstance();
        final int length = text.length;
        final int left = Scene.screenWidth - maxWidth >> 1;
        int y = 100;
        int index = 0;
        char c = '\0';
        while (index < length) {
            int end = index;
            int width = 0;
            while (end < length) {
                c = text[end];
                // '&' forces a line break
                if (c == '&') {
                    break;
                }
                final int charWidth = font.charWidth( c );
                if (width + charWidth > maxWidth) {
                    break;
                }
                end++;
                width = charWidth + width;
            }
            int x = (maxWidth - width >> 1) + left;
            for (; index < end; index++) {
                c = text[index];
                font.drawChar(g, c, x, y);
                x += font.charWidth( c );
            }
            y += 16;
            // Consumes the '&' so it is not drawn at the start of the next line.
            if (end < length && text[end] == '&') {
                end++;
                index = end;
            }
            else {
                index = end;
            }
        }
    }
    
    public static void drawRgb(final javax.microedition.lcdui.Graphics g, final int[] rgb, final int x, final int y, final int width, final int height, final int mode) {
        g.drawRGB(rgb, x, y, width, height, mode);
    }
    
    /**
     * Reads a two-byte length, pads the buffer up to a multiple of 8 for the 8-byte blocks,
     * decrypts, and trims back to length. Example: bytes 0x0D, 0x00 give 13, so 16 bytes are read
     * and 13 returned.
     */
    private static byte[] readDecryptedBlock(final InputStream inputStream, final boolean mixFirst) throws IOException {
        // length is stored low byte first
        final int low = inputStream.read() & 0xFF;
        final int length = (inputStream.read() & 0xFF) << 8 | low;
        byte[] buffer = new byte[length];
        final int remainder = length % 8;
        if (remainder != 0) {
            buffer = new byte[8 - remainder + length];
        }
        new DataInputStream(inputStream).readFully(buffer);
        final byte[] decrypted = decryptBlocks(buffer, mixFirst);
        final byte[] result = new byte[length];
        System.arraycopy(decrypted, 0, result, 0, length);
        return result;
    }
    
    /**
     * The array must begin directly with the two-byte length, without the two-byte prefix that
     * decryptResource skips.
     */
    public static byte[] decryptBytes(final byte[] array) throws IOException {
        return readDecryptedBlock(new DataInputStream(new ByteArrayInputStream(array)), false);
    }
    
    /**
     * Each 8-byte block is read as two big-endian ints. mixFirst chooses which word is XORed with
     * the other, then each word is XORed with its own fixed constant and written back big-endian.
     * Any exception returns the result filled so far.
     */
    private static byte[] decryptBlocks(final byte[] data, final boolean mixFirst) {
        final byte[] result = new byte[data.length];
        try {
            final byte[] word = new byte[4];
            for (int i = 0; i < data.length; i += 8) {
                final int firstOffset = i + 0;
                int first = readInt(data, firstOffset);
                final int secondOffset = i + 4;
                int second = readInt(data, secondOffset);
                if (mixFirst) {
                    first ^= second;
                }
                else {
                    second ^= first;
                }
                final int mixed = second ^ 0x1244FD19;
                writeInt(first ^ 0x76F74372, word);
                System.arraycopy(word, 0, result, firstOffset, 4);
                writeInt(mixed, word);
                System.arraycopy(word, 0, result, secondOffset, 4);
            }
            return result;
        }
        catch (Exception ex) {
            return result;
        }
    }
    
    /**
     * Floor square root; negative input gives 0. It halves a guess from value/2 until guess² ≤
     * value, then binary-searches between that guess and the last one that was too big. Example:
     * 10 gives 5 (too big), then 2, then search steps 3 and 4 and returns 3.
     */
    static int integerSqrt(final int value) {
        int root = 0;
        if (value >= 0) {
            int upper = value + 1;
            for (root = value >> 1; (long) root * root > value; root >>= 1) {
                upper = root;
            }
            while (upper - root > 1) {
                final int middle = upper + root >> 1;
                if ((long) middle * middle > value) {
                    upper = middle;
                }
                else {
                    root = middle;
                }
            }
        }
        return root;
    }
    
    /**
     * x is where the leftmost digit lands; drawing starts at the rightmost slot and moves left
     * with no gap. Example: 305, width 8, x 100 draws 5 at 116, 0 at 108 and 3 at 100.
     */
    public static void drawNumberRightAligned(final javax.microedition.lcdui.Graphics g, int value, final javax.microedition.lcdui.Image digits, final int digitWidth, final int x, final int y) {
        int digitX = x + digitCount(value) * (digitWidth + 0) - digitWidth;
        final int height = digits.getHeight();
        if (value == 0) {
            drawImagePart(g, digits, digitX, y, 0, 0, digitWidth, height);
        }
        else {
            while (value != 0) {
                drawImagePart(g, digits, digitX, y, digitWidth * (value % 10), 0, digitWidth, height);
                value /= 10;
                digitX -= digitWidth + 0;
            }
        }
    }
    
    /**
     * Unlike the other decrypt paths, the stream begins directly with the length and uses
     * mixFirst=true. Any failure yields null.
     */
    public static byte[] loadEncryptedResource(final String name) {
        byte[] decryptedBlock = null;
        try {
            final InputStream resource = openResource(name);
            decryptedBlock = readDecryptedBlock(resource, true);
            resource.close();
        }
        catch (Exception ex) {}
        return decryptedBlock;
    }
    
    /**
     * Discards a leading two-byte field before the length.
     */
    public static byte[] decryptResource(final byte[] array) throws IOException {
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
        dataInputStream.readShort();
        return readDecryptedBlock(dataInputStream, false);
    }
    
    /**
     * Skips a two-byte prefix, decrypts the body, then reads a 32-byte hex digest that follows it.
     * The first and last characters of the digest are swapped back before comparing with the
     * body's MD5. The UTF-8 text is returned only on a match; otherwise, or on any exception, the
     * result is null.
     */
    public static String loadVerifiedText(final String name) {
        String text = null;
        try {
            final InputStream resource = openResource(name);
            if (resource != null) {
                resource.skip(2L);
                final byte[] decryptedBlock = readDecryptedBlock(resource, false);
                final byte[] digest = new byte[32];
                new DataInputStream(resource).readFully(digest);
                resource.close();
                // stored digest has its first and last characters swapped
                final char[] charArray = new String(digest, "UTF-8").toCharArray();
                final char c = charArray[0];
                charArray[0] = charArray[charArray.length - 1];
                charArray[charArray.length - 1] = c;
                if (new String(charArray).equals(Md5.getInstance().hexDigest(decryptedBlock))) {
                    text = new String(decryptedBlock, "UTF-8");
                }
            }
            return text;
        }
        catch (Exception e) {
            return text;
        }
    }
    
    /**
     * Copies the stream in 10 KB reads until read reports -1. Any exception, including a null
     * stream, yields null.
     */
    public static byte[] loadResourceBytes(final String name) {
        byte[] byteArray = null;
        try {
            final InputStream resource = openResource(name);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] buffer = new byte[10240];
            for (int read = resource.read(buffer); read >= 0; read = resource.read(buffer)) {
                if (read > 0) {
                    byteArrayOutputStream.write(buffer, 0, read);
                }
            }
            byteArray = byteArrayOutputStream.toByteArray();
            resource.close();
        }
        catch (Exception ex) {
            byteArray = null;
        }
        return byteArray;
    }
    
    public static DataInputStream openDataStream(final String name) throws IOException {
        return new DataInputStream(openResource(name));
    }
    
    /**
     * Always drops the first character, so callers pass paths that begin with '/', as every name
     * in this document does.
     */
    public static InputStream openResource(String path) throws IOException {
        if (!path.startsWith("/")) {}
        path = path.substring(1);
        return javax.microedition.lcdui.Canvas.assets.open( path );
    }

    /**
     * CRC-32 lookup table shared by all replacePaletteChunk calls; crcTableReady becomes 1 once it
     * is filled.
     */
    private static long[] crcTable;
    private static int crcTableReady;
    
    static {
        ResourceUtil.crcTable = new long[256];
        ResourceUtil.crcTableReady = 0;
    }
    
    /**
     * Big-endian: data[offset] is the most significant byte.
     */
    private static int readInt(final byte[] data, final int offset) {
        final int b0 = data[offset + 0] & 0xFF;
        final int b1 = data[offset + 1] & 0xFF;
        final int b2 = data[offset + 2] & 0xFF;
        final int b3 = data[offset + 3] & 0xFF;
        return b3 | b0 << 24 | b1 << 16 | b2 << 8;
    }

    /**
     * The token count is the number of '^' plus one, unless the string ends with '^', so a
     * trailing separator adds no empty token. Example: "a^ b ^c" gives "a", "b", "c", while "a^^b"
     * gives "a", "", "b". Tokens are trimmed; null or empty input returns null.
     */
    public static String[] splitCaretTokens(final String s) {
        if (s == null) {
            return null;
        }
        final char[] charArray = s.toCharArray();
        if (charArray.length == 0) {
            return null;
        }
        int count = 0;
        for (int i = 0; i < charArray.length; ++i) {
            if ('^' == charArray[i]) {
                ++count;
            }
        }
        if (charArray[charArray.length - 1] != '^') {
            ++count;
        }
        if (count == 0) {
            return null;
        }
        final String[] tokens = new String[count];
        int separator = -1;
        for (int j = 0; j < tokens.length; ++j) {
            final int start = separator + 1;
            separator = s.indexOf(94, start);
            if (separator == -1) {
                tokens[j] = s.substring(start).trim();
            }
            else {
                tokens[j] = s.substring(start, separator).trim();
            }
        }
        return tokens;
    }
}
