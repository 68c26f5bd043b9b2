/*
 * Round-trips generated structs through TaggedWriter and TaggedReader, where each value is written
 * under a numeric tag and each read names the tag it expects. It covers a full ScoreReport read
 * twice into fresh objects, the text dump of a nested ReportResult, required against optional
 * tags, and unknown tags skipped inside nested structs. It also covers integers of many widths
 * read back as int, and strings over 255 bytes.
 */
package com.renvatec.tagged.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.game.data.AchievementRecord;
import com.game.data.GameInfo;
import com.game.data.LocationInfo;
import com.game.data.ReportResult;
import com.game.data.RecordResult;
import com.game.data.ScoreRecord;
import com.game.data.ScoreReport;
import com.game.data.StatusResult;
import com.game.data.WelcomeInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class TaggedReaderTest {

	/**
	 * Fills each field with values that test the encoding: ints past 16 bits (99999, -70000),
	 * negative shorts, a non-ASCII string and a nested LocationInfo.
	 */
	private static ScoreReport scoreReport(ArrayList achievements) {
		ScoreReport r = new ScoreReport();
		r.setUin("u1");
		r.setCpId(7);
		r.setGameId(300);
		r.setVersion("1.0");
		r.setGameKey("k");
		r.setScoreVector(new ArrayList(Arrays.asList(new ScoreRecord((short) 1, 99999, 12), new ScoreRecord((short) -2, 0, -70000))));
		r.setAchVector(achievements);
		r.setPrivateData("存档");
		LocationInfo gps = new LocationInfo();
		gps.setPositionX("116.39");
		gps.setMcc((short) 460);
		gps.setLac((short) -2);
		gps.setWifiMac("00:11");
		r.setGpsInfo(gps);
		return r;
	}

	private static ScoreReport readScoreReport(byte[] bytes) {
		ScoreReport back = new ScoreReport();
		back.readFrom(new TaggedReader(bytes));
		return back;
	}

	@Test
	public void scoreReportReadsBackEqualIntoFreshStructs() {
		ScoreReport sent = scoreReport(new ArrayList(Arrays.asList(new AchievementRecord((short) 5, 1700000000))));
		byte[] bytes = sent.toByteArray();
		ScoreReport a = readScoreReport(bytes);
		ScoreReport b = readScoreReport(bytes);
		// Equality compares every field; the assertNotSame checks show that each read builds its
		// own nested objects rather than sharing them.
		assertEquals(sent, a);
		assertNotSame(a.gpsInfo, b.gpsInfo);
		assertNotSame(a.scoreVector.get(0), b.scoreVector.get(0));
	}

	@Test
	public void printsNestedMessage() {
		RecordResult item = new RecordResult();
		item.id = 4;
		item.stat = 1;
		item.msg = "ok";
		ReportResult r = new ReportResult();
		r.scoreRstVector = new ArrayList(Collections.singletonList(item));
		r.achRstVector = new ArrayList();
		r.privateDataRst = 200;
		// Expected dump: one "name: value" line per field, a vector as its size then bracketed
		// items, and nested fields indented one tab per level.
		assertEquals("rst: 0\nscoreRstVector: 1, [\n\t{\n\t\tid: 4\n\t\tstat: 1\n\t\tmgs: ok\n\t}\n]\n"
				+ "achRstVector: 0, [\n]\nprivateDataRst: 200\n", r.toString());
	}

	@Test
	public void missingRequiredTagFailsAndMissingOptionalTagIsAbsent() {
		// Only tags 0 to 3 are written; GameInfo's reader needs a tag this stream lacks, so
		// readFrom throws DecodeException.
		TaggedWriter w = new TaggedWriter((byte) 0);
		w.writeString("u", 0);
		w.writeInt(1, 1);
		w.writeInt(2, 2);
		w.writeString("v", 3);
		TaggedReader noGameKey = new TaggedReader(w.toByteArray());
		assertThrows(DecodeException.class, () -> new GameInfo().readFrom(noGameKey));

		// A null optional string reads back as null, and the other field still decodes.
		StatusResult status = new StatusResult();
		status.status = 3;
		status.errMsg = null;
		StatusResult statusBack = new StatusResult();
		statusBack.readFrom(new TaggedReader(status.toByteArray()));
		assertEquals(3, statusBack.status);
		assertNull(statusBack.errMsg);

		WelcomeInfo welcome = new WelcomeInfo();
		welcome.welcomeMsg = null;
		welcome.status = 9;
		WelcomeInfo welcomeBack = new WelcomeInfo();
		welcomeBack.readFrom(new TaggedReader(welcome.toByteArray()));
		assertNull(welcomeBack.welcomeMsg);
		assertEquals(9, welcomeBack.status);
	}

	@Test
	public void skipsTagsOfNewerSenderInNestedStructs() {
		// newer writes the known fields, then tags 2 to 6 and 200 holding a map, a list, bytes, a
		// struct, an int and a 300-char string, which the reader must skip.
		final AchievementRecord known = new AchievementRecord((short) 5, 42);
		// An achievement from a newer sender, with fields of every kind after the known ones.
		TaggedStruct newer = new TaggedStruct() {
			public void writeTo(TaggedWriter w) {
				known.writeTo(w);
				w.writeMap(Collections.singletonMap("a", Arrays.asList(1, 2)), 2);
				w.writeCollection(Arrays.asList(new ScoreRecord((short) 1, 2, 3)), 3);
				w.writeBytes(new byte[] {1, 2, 3}, 4);
				w.writeStruct(new GameInfo(), 5);
				w.writeInt(70000, 6);
				w.writeString(new String(new char[300]).replace('\0', 'z'), 200);
			}

			public void readFrom(TaggedReader r) {
				throw new UnsupportedOperationException();
			}

			public void appendTo(StringBuilder b, int level) {
				throw new UnsupportedOperationException();
			}
		};
		// Both entries must read back as known: skipping the first one's extras must not cost the
		// second entry.
		ScoreReport back = readScoreReport(scoreReport(new ArrayList(Arrays.asList(newer, known))).toByteArray());
		assertEquals(scoreReport(new ArrayList(Arrays.asList(known, known))), back);
	}

	@Test
	public void numbersWrittenNarrowReadWide() {
		// The values sit on each side of the signed 8-, 16- and 32-bit limits, so every narrow
		// form must widen back with the right sign.
		int[] values = {0, 1, -1, 127, -128, 128, -129, 32767, -32768, 32768, -32769, 70000, Integer.MIN_VALUE, Integer.MAX_VALUE};
		TaggedWriter w = new TaggedWriter((byte) 0);
		for (int i = 0; i < values.length; i++) {
			// Tags run 0, 15, 30 up to 195.
			w.writeInt(values[i], i * 15);
		}
		w.writeShort((short) -300, 250);
		w.writeInt(70000, 251);
		TaggedReader r = new TaggedReader(w.toByteArray());
		for (int i = 0; i < values.length; i++) {
			// Each read must return the written value exactly, whatever width went on the wire.
			assertEquals(values[i], r.readInt(-5, i * 15, true));
		}
		assertEquals(-300, r.readShort(250));
		// 70000 does not fit in a short, so reading tag 251 as a short throws instead of
		// truncating.
		assertThrows(DecodeException.class, () -> r.readShort(251));
	}

	@Test
	public void stringsLongerThan255Bytes() {
		// 255 'y', 128 copies of '中' (three bytes each in UTF-8) and 70000 'x' cover lengths at
		// and past one byte and past 16 bits.
		String[] values = {new String(new char[255]).replace('\0', 'y'), new String(new char[128]).replace('\0', '中'),
				new String(new char[70000]).replace('\0', 'x')};
		TaggedWriter w = new TaggedWriter((byte) 0);
		for (int i = 0; i < values.length; i++) {
			w.writeString(values[i], i);
		}
		TaggedReader r = new TaggedReader(w.toByteArray());
		for (int i = 0; i < values.length; i++) {
			assertEquals(values[i], r.readString(i, true));
		}
	}
}
