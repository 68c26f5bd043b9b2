/*
 * Loads all game texts once, on the first getInstance, from a resource whose body is passed
 * through ResourceUtil.decryptBytes. The decoded data holds one shared char pool followed by (key,
 * offset, length) entries. Lookups binary-search the keys, so the file must store them in
 * ascending order. If loading fails the error is swallowed and the arrays stay null, so later
 * lookups throw NullPointerException.
 */
package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class TextTable {
    private static TextTable instance;
    private short[] keys;
    private short[] offsets;
    private short[] lengths;
    private char[] chars;

    private TextTable() {
        this.load();
    }

    public static TextTable getInstance() {
        if (instance == null) {
            instance = new TextTable();
        }
        return instance;
    }

    private void load() {
        try {
            int index = 0;
            DataInputStream stream = ResourceUtil.openDataStream("/txt.dat");
            // The outer stream holds only a short length and that many bytes; all text data lives
            // in the decoded body.
            int s2 = stream.readShort();
            byte[] data = new byte[s2];
            stream.readFully(data);
            data = ResourceUtil.decryptBytes(data);
            try {
                stream.close();
            } catch (Exception e) {}
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            short s3 = dataStream.readShort();
            this.chars = new char[s3];
            for (int i2 = 0; i2 < s3; ++i2) {
                this.chars[i2] = dataStream.readChar();
            }
            s2 = dataStream.readShort();
            this.keys = new short[s2];
            this.offsets = new short[s2];
            this.lengths = new short[s2];
            while (index < s2) {
                this.keys[index] = dataStream.readShort();
                this.offsets[index] = dataStream.readShort();
                this.lengths[index] = dataStream.readShort();
                ++index;
            }
            dataStream.close();
        } catch (Exception exception) {
        }
    }

    public final void appendText(short key, StringBuffer buffer) {
        // An unknown key appends nothing.
        int index = ArrayUtil.binarySearch(this.keys, this.keys.length, key);
        if (index < 0) {
            return;
        }
        short offset = this.offsets[index];
        short length = this.lengths[index];
        for (int i2 = 0; i2 < length; ++i2) {
            buffer.append(this.chars[offset + i2]);
        }
    }

    public final char[] getChars(short key) {
        int index = ArrayUtil.binarySearch(this.keys, this.keys.length, key);
        // An unknown key returns null, so callers that use the result directly need the key to
        // exist.
        if (index < 0) {
            return null;
        }
        short offset = this.offsets[index];
        short length = this.lengths[index];
        // A new array is built per call, so callers may change it without touching the pool.
        char[] result = new char[length];
        for (int i2 = 0; i2 < length; ++i2) {
            result[i2] = this.chars[offset + i2];
        }
        return result;
    }
}
