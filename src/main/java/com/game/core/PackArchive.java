/*
 * Read-only archive whose index file lists each entry's name, length and locator. A locator holds
 * the page number in its top byte and the byte offset within that page in the low 24 bits. Page
 * files are named by replacing the volume path's last four characters with the page number plus
 * ".pkg". getEntry reads from pages cached by loadPages when they exist, and otherwise opens the
 * page file and skips to the offset. Errors while reading the index are swallowed in the
 * constructor.
 */
package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Read-only archive with an index file and numbered page files.
 */
public final class PackArchive {

	/**
	 * For example, locator 0x02000100 means page 2 at offset 256.
	 */
	int[] locators;
	int[] lengths;

	Hashtable index;

	String path;

	int count;
	int pageCount;
	boolean pagesLoaded;

	Hashtable pageData;

	public PackArchive(String indexPath, String volumePath) {
		this.pageData = new Hashtable();
		try {
			readIndex(indexPath);
		} catch (Exception e) {}
		this.path = volumePath;
	}

	private void readIndex(String path) throws IOException {
		DataInputStream in = ResourceUtil.openDataStream(path);

		count = in.readShort();
		index = new Hashtable(count << 1);

		locators = new int[count];
		lengths = new int[count];

		for (int i = 0; i < count; i++) {
			String name = in.readUTF();

			lengths[i] = in.readInt();
			locators[i] = in.readInt();

			index.put(name, Integer.valueOf(i));

			// This is overwritten on every entry, so it ends as the last entry's page number, and
			// loadPages loads pages 0 through it.
			this.pageCount = locators[i] >> 24 & 0xff;
		}

		try { in.close(); } catch (Exception e) {}
	}

	public final void loadPages() {
		if (pagesLoaded)
			return;
		for (int i = 0; i <= this.pageCount; i++) {
			try {
				// For example, volume path "a.dat" and page 1 give "a1.pkg".
				byte[] data = ResourceUtil.loadResourceBytes(path.substring(0, path.length() - 4) + i + ".pkg");
				this.pageData.put(Integer.valueOf(i), data);
			} catch (Exception e) {}
		}
		this.pagesLoaded = true;
	}

	public final byte[] getEntry(String name) {
		Integer slotObj = (Integer) index.get(name);
		// An unknown name throws instead of returning null.
		if (slotObj == null)
			throw new RuntimeException();
		int slot = slotObj.intValue();
		int locator = locators[slot];

		try {
			InputStream in;
			int pageIdx = locator >> 24 & 0xff;

			if (pagesLoaded) {
				in = new DataInputStream(new ByteArrayInputStream((byte[]) this.pageData.get(Integer.valueOf(pageIdx))));
			} else {
				in = ResourceUtil.openResource(path.substring(0, path.length() - 4) + pageIdx + ".pkg");
			}

			// skip may move less than asked, so the loop repeats until the offset is consumed or
			// skip returns 0.
			for (long n = locators[slot] & 0xffffff, skipped; n > 0 && (skipped = in.skip(n)) > 0;)
				n -= skipped;

			int len = lengths[slot];

			byte[] data = new byte[len];

			int offset = 0;

			try {
				// Loops until len bytes are read or the stream ends; a read that returns zero adds
				// nothing.
				while (offset < len) {
					int lread;

					lread = in.read(data, offset, len - offset);

					if (lread > 0) {
						offset += lread;
					} else if (lread < 0) {
						break;
					}
				}
				in.close();
			} catch (Exception e) {}

			// If the stream ends early the buffer is still returned, with its unread tail left as
			// zeros, and failures before the buffer is allocated return null.
			return data;

		} catch (Exception e) {}
		return null;
	}

	public final DataInputStream openStream(String name) {
		return new DataInputStream(new ByteArrayInputStream(getEntry(name)));
	}
}
