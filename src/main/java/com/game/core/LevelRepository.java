package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The quests, keyed by id. Titles come from /quest.dat: s16 count, then per quest s16 id, UTF
 * title and a repeatable flag. Progress is saved by save and restored by load.
 */
public final class LevelRepository {

	/**
	 * The single repository, created by init on first use; getInstance calls init every time, so
	 * the first call of either reads the table.
	 */
	private static LevelRepository instance;

	ArrayUtil levels = new ArrayUtil();

	public static LevelRepository getInstance() {
		init();
		return instance;
	}

	/**
	 * Reads the table once (GameCanvas at start, Hero.init again); a new or loaded game starts
	 * over through reset, so a quest state just loaded is kept.
	 */
	public static void init() {
		// A second read would replace every quest and lose a state set or loaded since, so the
		// table is read only once.
		if (instance != null) {
			return;
		}
		instance = new LevelRepository();
		try {
			DataInputStream in = ResourceUtil.openDataStream("/quest.dat");
			for (int n = in.readShort(); n > 0; n--) {
				LevelInfo quest = new LevelInfo();
				quest.id = in.readShort();
				quest.title = in.readUTF();
				quest.repeatable = in.readBoolean();
				instance.levels.put(quest.id, quest);
			}
			in.close();
		} catch (Exception e) {
			// A missing or short file keeps the quests read before the failure; the rest are
			// absent from levels.
			e.printStackTrace();
		}
	}

	public final LevelInfo getQuest(short id) {
		return (LevelInfo) levels.get(id);
	}

	/** Every quest, or only those under way (active and not completed). */
	public final LevelInfo[] getLevels(boolean all) {
		int n = 0;
		LevelInfo[] found = new LevelInfo[levels.size()];
		for (int i = 0; i < found.length; i++) {
			LevelInfo quest = (LevelInfo) levels.valueAt(i);
			// && binds tighter than ||, so this reads all || (active && !completed).
			if (all || quest.active && !quest.completed) {
				found[n++] = quest;
			}
		}
		LevelInfo[] result = new LevelInfo[n];
		System.arraycopy(found, 0, result, 0, n);
		return result;
	}

	public final void reset() {
		// reset runs first, then active and completed are cleared; started is left to
		// LevelInfo.reset.
		for (int i = levels.size() - 1; i >= 0; i--) {
			LevelInfo quest = (LevelInfo) levels.valueAt(i);
			quest.reset();
			quest.active = false;
			quest.completed = false;
		}
	}

	/** s16 count, then per quest s16 id and the started, active and completed flags. */
	public final void save(DataOutputStream out) throws IOException {
		// Count and ids are written as s16, the same widths load reads back.
		out.writeShort(levels.size());
		for (int i = 0; i < levels.size(); i++) {
			LevelInfo quest = (LevelInfo) levels.valueAt(i);
			out.writeShort(quest.id);
			out.writeBoolean(quest.started);
			out.writeBoolean(quest.active);
			out.writeBoolean(quest.completed);
		}
	}

	/** Quests missing from the save are reset; saved ids the table no longer has are skipped. */
	public final void load(DataInputStream in) throws IOException {
		reset();
		// All three flags are read even for an unknown id, so the stream stays aligned on the next
		// entry.
		for (int n = in.readShort(); n > 0; n--) {
			LevelInfo quest = getQuest(in.readShort());
			boolean started = in.readBoolean();
			boolean active = in.readBoolean();
			boolean completed = in.readBoolean();
			if (quest != null) {
				quest.started = started;
				quest.active = active;
				quest.completed = completed;
			}
		}
	}
}
