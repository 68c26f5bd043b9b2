/*
 * Writes a readable dump into one shared StringBuilder. Each nested struct, list or map gets a new
 * printer one level deeper over the same builder, and printObject picks the right print method by
 * runtime type. Closing brackets are written at the outer level, so they line up with the opening
 * line.
 */
package com.renvatec.tagged.stream;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * <pre>
 * Prints a struct's fields for TaggedStruct.appendTo, one "name: value" line each, indented by
 * one tab per nesting level. Lists print their size, then one element a line; maps print
 * "key: value" lines.
 * </pre>
 */
public final class StructPrinter {

	private final StringBuilder builder;
	private final int level;

	public StructPrinter(StringBuilder builder, int level) {
		this.builder = builder;
		this.level = level;
	}

	/**
	 * A null name drops the "name: " prefix; list elements are printed that way.
	 */
	private void head(String name) {
		for (int i = 0; i < level; i++) {
			builder.append('\t');
		}
		if (name != null) {
			builder.append(name).append(": ");
		}
	}

	private void close(char c) {
		for (int i = 0; i < level; i++) {
			builder.append('\t');
		}
		builder.append(c).append('\n');
	}

	public void printInt(int v, String name) {
		head(name);
		builder.append(v).append('\n');
	}

	public void printShort(short v, String name) {
		printInt(v, name);
	}

	public void printString(String v, String name) {
		head(name);
		builder.append(v).append('\n');
	}

	public void printBytes(byte[] v, String name) {
		head(name);
		// A null array prints "null" instead of a length and bytes.
		builder.append(v == null ? "null" : v.length + ", [" + HexUtil.toHex(v) + "]").append('\n');
	}

	public void printStruct(TaggedStruct v, String name) {
		head(name);
		if (v == null) {
			builder.append("null\n");
			return;
		}
		builder.append("{\n");
		// The struct appends its own fields one level deeper, into this same builder.
		v.appendTo(builder, level + 1);
		close('}');
	}

	@SuppressWarnings("rawtypes")
	public void printCollection(Collection v, String name) {
		head(name);
		if (v == null) {
			builder.append("null\n");
			return;
		}
		builder.append(v.size()).append(", [\n");
		// For example, a list holding 1 and 2 at level 0 prints "name: 2, [", then "\t1" and
		// "\t2", then "]".
		StructPrinter inner = new StructPrinter(builder, level + 1);
		for (Object o : v) {
			inner.printObject(o, null);
		}
		close(']');
	}

	@SuppressWarnings("rawtypes")
	public void printMap(Map v, String name) {
		head(name);
		if (v == null) {
			builder.append("null\n");
			return;
		}
		builder.append(v.size()).append(", {\n");
		StructPrinter inner = new StructPrinter(builder, level + 1);
		Iterator itor = v.entrySet().iterator();
		while (itor.hasNext()) {
			Map.Entry entry = (Map.Entry) itor.next();
			// Keys become names through String.valueOf, so a null key prints as "null: ".
			inner.printObject(entry.getValue(), String.valueOf(entry.getKey()));
		}
		close('}');
	}

	@SuppressWarnings("rawtypes")
	private void printObject(Object v, String name) {
		if (v instanceof TaggedStruct) {
			printStruct((TaggedStruct) v, name);
		} else if (v instanceof Collection) {
			printCollection((Collection) v, name);
		} else if (v instanceof Map) {
			printMap((Map) v, name);
		} else if (v instanceof byte[]) {
			printBytes((byte[]) v, name);
		} else {
			// Any other value falls back to StringBuilder.append(Object), which prints "null" for
			// null.
			head(name);
			builder.append(v).append('\n');
		}
	}
}
