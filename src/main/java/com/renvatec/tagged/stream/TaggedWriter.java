/*
 * Encodes values into a growable ByteBuffer in a tagged binary format, where each value starts
 * with a head from writeHead naming its type and tag, followed by its payload. Numeric writers
 * narrow a value to the smallest type that holds it, and writeObject dispatches on runtime type,
 * recursing into maps, lists, arrays and nested TaggedStruct objects. Each write reserves room
 * with ensureCapacity before putting bytes, and toByteArray copies out everything written so far.
 */
package com.renvatec.tagged.stream;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * <pre>
 * 数据类型表示格式
 * 类型表示为1byte, 作为buffer的第一个字节
 *
 * 一共支持14种数据类型
 * 0、byte
 * 1、short
 * 2、int
 * 3、long
 * 4、float
 * 5、double
 * 6、string(<256)
 * 7、string(>=256)
 * 8、map
 * 9、list
 * 10、嵌套对象开始
 * 11、嵌套对象结束
 * 12、零值
 * 13、simple list, 即byte数组
 *  零值，用于表示属性值为0或false
 *
 * 1字节类型表示为
 * 高4位Tag + 低4位Type
 * 当Tag>=15时，采用2字节类型表示：
 * 1字节(0xf0 | Type) + 1字节真正Tag值
</pre> *
 */
public final class TaggedWriter {

	/**
	 * ensureCapacity may swap this for a larger buffer, and its position marks the end of the
	 * written data.
	 */
	private ByteBuffer buffer;

	/**
	 * Charset used by writeString; a name the JVM does not support falls back to the platform
	 * default.
	 */
	protected String encoding = "GBK";

	private TaggedWriter() {
		// Starts at 128 bytes; all growth goes through ensureCapacity.
		this.buffer = ByteBuffer.allocate(128);
	}

	// 参数未使用
	public TaggedWriter(byte ignored) {
		this();
	}

	private void writeHead(byte type, int tag) {
		// Tag 3 with type 2 packs into the single byte 0x32, while tag 20 with type 6 takes two
		// bytes, 0xF6 then 0x14.
		if (tag < 0xf) {
			byte v = (byte) ((tag << 4) | type);
			buffer.put(v);
		} else if (tag < 0x100) {
			byte v = (byte) ((0xf << 4) | type);
			buffer.put(v);
			buffer.put((byte) tag);
		} else {
			// Tags of 256 or more cannot fit the one-byte extension.
			throw new EncodeException("tag is too large: " + tag);
		}

	}

	// 如果容量不够，就扩展buffer空间
	private void ensureCapacity(int need) {
		if (buffer.remaining() < need) {
			// With capacity 128, position 126 and need 6, the buffer is replaced by a 268-byte one
			// holding the same 126 bytes.
			ByteBuffer nb = ByteBuffer.allocate((buffer.capacity() + need) * 2);

			// 读取缓存
			byte[] old = buffer.array();

			// 写入到新的缓存
			nb.put(old, 0, buffer.position());
			// 替换缓存
			buffer = nb;
		}
	}



	private void writeBoolean(boolean v, int tag) {
		byte bv = (v ? (byte) 1 : (byte) 0);
		writeByte(bv, tag);
	}

	private void writeByte(byte v, int tag) {

		ensureCapacity(3);
		// A zero byte is only a type-12 head with no payload, so false and every zero integer cost
		// one or two bytes.
		if (v == 0) {
			writeHead((byte) 12, tag);
		} else {
			writeHead((byte) 0, tag);
			buffer.put(v);
		}

	}

	public final void writeInt(int v, int tag) {

		ensureCapacity(6);

		// Narrowing runs int to short to byte: 300 with tag 1 becomes the short head 0x11 and then
		// 0x01 0x2C, 0 becomes the lone byte 0x1C, and 70000 takes a type-2 head plus four
		// big-endian bytes.
		if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
			writeShort((short) v, tag);
		} else {
			writeHead((byte) 2, tag);
			buffer.putInt(v);
		}
	}

	public final void writeStruct(TaggedStruct struct, int tag) {
		// 写入头部信息
		ensureCapacity(2);
		// A nested struct is framed by a type-10 head carrying its tag, its own fields, then a
		// type-11 head with tag 0.
		writeHead((byte) 10, tag);
		// 写入自己
		struct.writeTo(this);

		ensureCapacity(2);

		writeHead((byte) 11, 0);
	}

	public final void writeString(String v, int tag) {

		byte[] bs;
		try {
			bs = v.getBytes(encoding);
		} catch (UnsupportedEncodingException ex) {
			// 不支持该编码时，使用默认编码
			bs = v.getBytes();
		}

		ensureCapacity(bs.length + 10);
		// A 255-byte string takes a type-6 head with a one-byte length, while 256 bytes switches
		// to type 7 with a four-byte length.
		if (bs.length > 255) {
			writeHead((byte) 7, tag);
			buffer.putInt(bs.length);
			buffer.put(bs);
		} else {
			writeHead((byte) 6, tag);
			buffer.put((byte) bs.length);
			buffer.put(bs);
		}
	}

	@SuppressWarnings("rawtypes")
	public final void writeCollection(Collection list, int tag) {

		ensureCapacity(8);
		writeHead((byte) 9, tag);

		// The count is itself a tagged int with tag 0, so a null or empty collection writes just
		// the head and the byte 0x0C.
		writeInt(list == null ? 0 : list.size(), 0);

		if (list != null) {
			Iterator itor = list.iterator();
			while (itor.hasNext()) {
				Object o = itor.next();
				writeObject(o, 0);
			}
		}

	}

	@SuppressWarnings("rawtypes")
	public final void writeMap(Map map, int tag) {

		ensureCapacity(8);

		writeHead((byte) 8, tag);

		writeInt(map == null ? 0 : map.size(), 0);

		if (map != null) {
			Iterator itor = map.entrySet().iterator();
			while (itor.hasNext()) {
				Map.Entry entry = (Map.Entry) itor.next();

				// Each entry is written as a key with tag 0 followed by a value with tag 1.
				writeObject(entry.getKey(), 0);
				writeObject(entry.getValue(), 1);
			}
		}
	}

	public final void writeShort(short v, int tag) {
		ensureCapacity(4);
		// Values from -128 to 127 fall through to writeByte, so 5 costs two bytes rather than
		// three.
		if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE) {
			writeByte((byte) v, tag);
		} else {
			writeHead((byte) 1, tag);
			buffer.putShort(v);
		}
	}

	public final void writeBytes(byte[] v, int tag) {
		ensureCapacity(v.length + 8);
		writeHead((byte) 13, tag);
		// After the type-13 head comes a type-0 head with tag 0 and the length as a tagged int,
		// then the raw bytes.
		writeHead((byte) 0, 0);
		writeInt(v.length, 0);
		buffer.put(v);
	}

	private void writeLong(long v, int tag) {
		ensureCapacity(10);
		// A long inside int range is written through writeInt and narrowed further, so only larger
		// values use the eight-byte type 3.
		if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
			writeInt((int) v, tag);
		} else {
			writeHead((byte) 3, tag);
			buffer.putLong(v);
		}
	}

	private void writeFloat(float v, int tag) {
		ensureCapacity(6);
		writeHead((byte) 4, tag);
		buffer.putFloat(v);
	}

	private void writeDouble(double v, int tag) {
		ensureCapacity(10);
		writeHead((byte) 5, tag);
		buffer.putDouble(v);
	}

	private void writeObject(Object v, int tag) {
		// Branch order matters: Map is tested before List, byte[] before the generic array branch,
		// and List and arrays before any other Collection.
		if (v instanceof Byte) {
			writeByte(((Byte) v).byteValue(), tag);
		} else if (v instanceof Boolean) {
			writeBoolean(((Boolean) v).booleanValue(), tag);
		} else if (v instanceof Short) {
			writeShort(((Short) v).shortValue(), tag);
		} else if (v instanceof Integer) {
			writeInt(((Integer) v).intValue(), tag);
		} else if (v instanceof Long) {
			writeLong(((Long) v).longValue(), tag);
		} else if (v instanceof Float) {
			writeFloat(((Float) v).floatValue(), tag);
		} else if (v instanceof Double) {
			writeDouble(((Double) v).doubleValue(), tag);
		} else if (v instanceof String) {
			writeString((String) v, tag);
		} else if (v instanceof Map) {
			writeMap((Map) v, tag);
		} else if (v instanceof java.util.List) {
			writeCollection((java.util.List) v, tag);
		} else if (v instanceof TaggedStruct) {
			writeStruct((TaggedStruct) v, tag);
		} else if (v instanceof byte[]) {
			writeBytes((byte[]) v, tag);
		} else if (v instanceof boolean[]) {
			boolean[] bs = (boolean[]) v;
			ensureCapacity(8);
			// Primitive arrays are encoded as type-9 lists, each holding a count and then every
			// element written with tag 0.
			writeHead((byte) 9, tag);

			writeInt(bs.length, 0);
			for (boolean b : bs) {
				writeBoolean(b, 0);
			}
		} else if (v instanceof short[]) {
			short[] ss = (short[]) v;
			ensureCapacity(8);
			writeHead((byte) 9, tag);
			writeInt(ss.length, 0);
			for (short s : ss) {
				writeShort(s, 0);
			}
		} else if (v instanceof int[]) {
			int[] ii = (int[]) v;
			ensureCapacity(8);
			writeHead((byte) 9, tag);
			writeInt(ii.length, 0);
			for (int i : ii) {
				writeInt(i, 0);
			}
		} else if (v instanceof long[]) {
			long[] ll = (long[]) v;
			ensureCapacity(8);
			writeHead((byte) 9, tag);
			writeInt(ll.length, 0);
			for (long l : ll) {
				writeLong(l, 0);
			}
		} else if (v instanceof float[]) {
			float[] ff = (float[]) v;
			ensureCapacity(8);
			writeHead((byte) 9, tag);
			writeInt(ff.length, 0);
			for (float f : ff) {
				writeFloat(f, 0);
			}
		} else if (v instanceof double[]) {
			double[] dd = (double[]) v;
			ensureCapacity(8);
			writeHead((byte) 9, tag);
			writeInt(dd.length, 0);
			for (double d : dd) {
				writeDouble(d, 0);
			}
		} else if (v.getClass().isArray()) {
			// Any other array is cast to Object[], and each element is dispatched again through
			// writeObject.
			Object[] objs = (Object[]) v;
			ensureCapacity(8);
			writeHead((byte) 9, tag);

			writeInt(objs.length, 0);
			for (Object o : objs) {
				writeObject(o, 0);
			}
		} else if (v instanceof java.util.Collection) {
			writeCollection((java.util.Collection) v, tag);
		} else {
			throw new EncodeException("write object error: unsupport type. " + v.getClass());
		}
	}

	public final byte[] toByteArray() {
		// Copies without touching the buffer, so the writer can keep appending afterwards.
		byte[] returnBytes = new byte[buffer.position()];
		System.arraycopy(buffer.array(), 0, returnBytes, 0, buffer.position());
		return returnBytes;
	}
}
