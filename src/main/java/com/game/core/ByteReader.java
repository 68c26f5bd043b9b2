/*
 * Reads big-endian numbers and length-prefixed UTF-8 strings from a byte array at a cursor that
 * every read advances. setData swaps the array and rewinds to 0; reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.game.core;

public final class ByteReader {
	byte[] data;
	
	int pos;

	public ByteReader() {
	}

	public ByteReader(final byte[] data) {
		setData(data);
	}

	public final void setData(final byte[] data) {
		this.data = data;
		pos = 0;
	}

	/**
	 * True only when pos equals the length exactly.
	 */
	public final boolean isAtEnd() {
		return pos == data.length;
	}

	public final byte readByte() {
		return data[pos++];
	}

	public final short readShort() {
		// Bytes 0x01 0x02 give 258; a set top bit gives a negative short.
		final short result = (short) ((data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF));
		pos += 2;
		return result;
	}

	public final int readInt() {
		final int result = (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16
				| (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
		pos += 4;
		return result;
	}

	// Reads a length-prefixed UTF-8 string.
	public final String readString() {
		// The 16-bit length is unsigned, up to 65535 bytes.
		final int utfLen = readShort() & 0xFFFF;
		final StringBuffer buf = new StringBuffer();
		final int start = pos;
		final int end = start + utfLen;
		int j = start;
		while (j < end) {
			final byte b1 = data[j];
			if ((b1 & 0x80) == 0) {
				buf.append((char) b1);
				j++;
				continue;
			}
			if ((b1 & 0xE0) == 224) {
				final byte b2 = data[j + 1];
				final byte b3 = data[j + 2];
				final char ch = (char) ((b1 & 0xF) << 12 | (b2 & 0x3F) << 6 | (b3 & 0x3F));
				buf.append(ch);
				j += 3;
				continue;
			}
			// A byte that fits no pattern, such as a stray continuation byte, is skipped.
			if ((b1 & 0xC0) == 192) {
				final byte b2 = data[j + 1];
				final char ch = (char) ((b1 & 0x1F) << 6 | (b2 & 0x3F));
				buf.append(ch);
				j += 2;
			} else {
				j++;
			}
		}
		// Advances by the declared byte count, not by what was decoded.
		pos += utfLen;
		return buf.toString();
	}

	public final boolean readBoolean() {
		// Only byte value 1 reads true; 2 reads false.
		return readByte() == 1;
	}
}
