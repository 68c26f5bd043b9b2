/*
 * Base class for values that encode themselves with a TaggedWriter, decode with a TaggedReader and
 * render into a StringBuilder. toByteArray and toString drive those hooks with a fresh writer, or
 * with a fresh builder at level 0.
 */
package com.renvatec.tagged.stream;

import java.io.Serializable;

/**
 * <pre>
 * 带tag的数据结构
 * </pre>
 */
public abstract class TaggedStruct implements Serializable {
	public abstract void writeTo(TaggedWriter writer);

	public abstract void readFrom(TaggedReader reader);

	/**
	 * 追加到StringBuilder对象中
	 */
	public abstract void appendTo(StringBuilder builder, int level);

	public final byte[] toByteArray() {
		TaggedWriter writer = new TaggedWriter((byte) 0);
		this.writeTo(writer);
		return writer.toByteArray();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		this.appendTo(builder, 0);
		return builder.toString();
	}
}
