package com.renvatec.tagged.stream;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * Reads what TaggedWriter writes (the format is described there).
 * Fields must be read in ascending tag order: lower tags the caller does not ask for are skipped,
 * and a tag that is passed, or not reached before the end of the current struct, is absent.
 * Whole numbers may come in any narrower form than the one read.
 * </pre>
 */
public final class TaggedReader {

	private final ByteBuffer buffer;

	/**
	 * Charset for strings, as in TaggedWriter.
	 */
	protected String encoding = "GBK";

	// type and tag of the last head read
	private int headType;
	private int headTag;

	public TaggedReader(byte[] data) {
		this.buffer = ByteBuffer.wrap(data);
	}

	/**
	 * The low 4 bits are the type and the high 4 bits the tag. Tag 15 means the real tag is in the
	 * next byte. For example, 0x26 is type 6 at tag 2, and 0xF2 followed by 0x14 is type 2 at tag
	 * 20.
	 */
	private void readHead() {
		int b = buffer.get() & 0xff;
		headType = b & 0xf;
		headTag = b >>> 4;
		if (headTag == 0xf) {
			headTag = buffer.get() & 0xff;
		}
	}

	/**
	 * Consumes the head of the wanted tag. A higher tag or a struct end is left unread.
	 */
	private boolean find(int want, boolean required) {
		while (buffer.hasRemaining()) {
			int start = buffer.position();
			readHead();
			// Type 11 marks a struct end and never matches, whatever its tag bits say.
			if (headType != 11 && headTag == want) {
				return true;
			}
			if (headType == 11 || headTag > want) {
				// Rewinds so the next read, or the enclosing struct, sees this head again.
				buffer.position(start);
				break;
			}
			skipField(headType);
		}
		// Running out of buffer counts the same as an absent tag.
		if (required) {
			throw new DecodeException("required tag " + want + " not found");
		}
		return false;
	}

	private void expect(int want, int wantType) {
		find(want, true);
		if (headType != wantType) {
			throw mismatch(want);
		}
	}

	private DecodeException mismatch(int want) {
		return new DecodeException("type mismatch at tag " + want + ": type " + headType);
	}

	private void skip(int n) {
		buffer.position(buffer.position() + n);
	}

	private void skipField(int t) {
		// Payload sizes by type: 0 is one byte, 1 is two, 2 and 4 are four, 3 and 5 are eight.
		// Type 6 has a one-byte length and type 7 a four-byte length. Type 12 has no payload.
		switch (t) {
		case 0: skip(1); break;
		case 1: skip(2); break;
		case 2: case 4: skip(4); break;
		case 3: case 5: skip(8); break;
		case 6: skip(buffer.get() & 0xff); break;
		case 7: skip(buffer.getInt()); break;
		case 8: case 9:
			// The count comes first as a tag-0 number. A map then holds count*2 fields (key,
			// value) and a list holds count fields.
			for (int n = readInt(0, 0, true) * (t == 8 ? 2 : 1); n > 0; n--) {
				readHead();
				skipField(headType);
			}
			break;
		case 10: skipToStructEnd(); break;
		case 11: case 12: break;
		case 13:
			readHead();
			// The element head comes first, then the length as a tag-0 number, then the raw bytes.
			skip(readInt(0, 0, true));
			break;
		default: throw new DecodeException("invalid type " + t);
		}
	}

	// Also skips the fields of a newer sender that the struct does not read.
	private void skipToStructEnd() {
		int t;
		do {
			readHead();
			t = headType;
			skipField(t);
		} while (t != 11);
	}

	private int readNumber(int def, int want, boolean required, int widestType) {
		if (!find(want, required)) {
			return def;
		}
		// Type 12 has no payload and stands for zero.
		if (headType == 12) {
			return 0;
		}
		// widestType is 1 for short and 2 for int. A wider value raises a mismatch rather than
		// being cut down.
		if (headType > widestType) {
			throw mismatch(want);
		}
		// Narrower values are sign-extended, so byte 0xFF reads as -1.
		return headType == 0 ? buffer.get() : headType == 1 ? buffer.getShort() : buffer.getInt();
	}

	public int readInt(int defaultValue, int tag, boolean required) {
		return readNumber(defaultValue, tag, required, 2);
	}

	/**
	 * Required.
	 */
	public short readShort(int tag) {
		return (short) readNumber(0, tag, true, 1);
	}

	/**
	 * Returns null when the tag is absent and not required.
	 */
	public String readString(int tag, boolean required) {
		if (!find(tag, required)) {
			return null;
		}
		if (headType != 6 && headType != 7) {
			throw mismatch(tag);
		}
		// Type 6 strings are at most 255 bytes. Type 7 has a four-byte length.
		byte[] bs = new byte[headType == 6 ? buffer.get() & 0xff : buffer.getInt()];
		buffer.get(bs);
		try {
			return new String(bs, encoding);
		} catch (UnsupportedEncodingException ex) {
			// Falls back to the platform default charset when the encoding is not supported.
			return new String(bs);
		}
	}

	/**
	 * Required. Returns a new HashMap; the template's first entry gives only the key and value
	 * types and is never changed.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public Map readMap(Map template, int tag) {
		expect(tag, 8);
		// An empty template throws NoSuchElementException.
		Map.Entry sample = (Map.Entry) template.entrySet().iterator().next();
		Map map = new HashMap();
		for (int n = readInt(0, 0, true); n > 0; n--) {
			// Keys are at tag 0 and values at tag 1. For a duplicate key the last value wins.
			map.put(readObject(sample.getKey(), 0), readObject(sample.getValue(), 1));
		}
		return map;
	}

	/**
	 * Required. Returns a new ArrayList; the template's first element gives only the element type.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public List readList(List template, int tag) {
		expect(tag, 9);
		// An empty template throws IndexOutOfBoundsException.
		Object sample = template.get(0);
		List list = new ArrayList();
		for (int n = readInt(0, 0, true); n > 0; n--) {
			list.add(readObject(sample, 0));
		}
		return list;
	}

	/**
	 * Required. Reads into a fresh instance of the template's class, never into the template.
	 */
	public TaggedStruct readStruct(TaggedStruct template, int tag) {
		expect(tag, 10);
		TaggedStruct struct;
		try {
			// The struct class needs a no-argument constructor.
			struct = template.getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new DecodeException("cannot create " + template.getClass().getName() + ": " + ex);
		}
		struct.readFrom(this);
		// Skips the fields readFrom did not ask for, up to and including the struct end.
		skipToStructEnd();
		return struct;
	}

	/**
	 * Required.
	 */
	public byte[] readBytes(int tag) {
		expect(tag, 13);
		readHead();
		byte[] bs = new byte[readInt(0, 0, true)];
		buffer.get(bs);
		return bs;
	}

	private Object readObject(Object sample, int tag) {
		if (sample instanceof Integer) {
			return Integer.valueOf(readInt(0, tag, true));
		} else if (sample instanceof String) {
			return readString(tag, true);
		} else if (sample instanceof TaggedStruct) {
			return readStruct((TaggedStruct) sample, tag);
		}
		throw new DecodeException("read object error: unsupport type. " + sample.getClass());
	}
}
