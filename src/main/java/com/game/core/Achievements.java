/*
 * Tracks 23 achievements as a lazily created singleton, using parallel arrays indexed the same way
 * for title, description, threshold, encoded reward and point value. checkUnlocks copies current
 * statistics from Game.hero, Game.gamePanel and this object's own counters into progress. It then
 * tests each unfinished entry against its threshold and, for each one met, stamps
 * GameCanvas.lastUpdateTime, sets done, pays the reward and adds points. load and save read and
 * write the timestamps, done flags and six counters in one fixed order, so the two must stay in
 * step.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Achievements {

    private static Achievements instance;
    public int waveKills;
    int hits;
    int rankLevel;
    public int gold;

    /**
     * Index i in titles, descriptions, progress, thresholds, rewards and pointValues refers to the
     * same achievement, and all six hold 23 entries.
     */
    public String[] titles = new String[]{"精英杀手", "无伤者", "生死时速", "击杀波塞冬", "击杀盖亚", "击杀阿波罗", "可靠的伙伴", "忠诚的伙伴", "初级连击者", "连击高手", "连击专家", "连击王", "初玩者", "在线高手", "在线专家", "在线王", "升级之王", "被动防御者", "主动攻击者", "防御之王", "攻击之王", "套装收集者", "我最强"};
    /**
     * Sized 64 like done, which is more than the 23 achievements; save and load walk all 64 slots.
     */
    private long[] timestamps;
    public int score;
    public int totalKills;
    public int comboCount;

    /**
     * Bit i is set when achievement i completes during the latest checkUnlocks call. The field is
     * cleared at the start of each call, so it never carries earlier unlocks.
     */
    long unlockedBits;

    public int playMinutes;
    public boolean[] done;
    /**
     * Refilled on every checkUnlocks call; a zero entry counts as not started and is skipped.
     */
    private int[] progress = new int[titles.length];
    private final int[] thresholds;
    public String[] descriptions = {"杀死10个精英怪物。", "无伤通过地图。",
            "1分钟内通过地图，（不算读取地图时间）",
            "30秒内击杀波塞冬", "30秒内击杀盖亚", "30秒内击杀阿波罗",
            "获得一个品质最高的雇佣兵。", "佣兵默契值达到300。",
            "连击达到100", "连击达到200", "连击达到300", "连击达到500",
            "游戏累计时间达到15分钟。", "游戏累计时间达到1个小时。",
            "游戏累计时间达到5个小时。", "游戏累计时间达到10个小时。",
            "角色达到一百级", "一个被动技能达到满级", "一个主动技能达到满级",
            "所有被动技能达到满级", "所有主动技能达到满级",
            "拥有一套完整的套装", "强化一件装备至满级"};
    // =========================================================================
    // Reward encoding helpers
    //   - 高16位：奖励类型    0=成就点 1=魂 3=物品id
    //   - 低16位：奖励值
    // =========================================================================
    final int REWARD_POINTS = 0;
    final int REWARD_SOUL = 1;
    final int REWARD_RESERVED = 2;
    /**
     * checkUnlocks only has branches for REWARD_POINTS, REWARD_SOUL and REWARD_ITEM.
     */
    final int REWARD_ITEM = 3;
    /**
     * Counters copied into progress by checkUnlocks.
     */
    int deaths;
    int fastestClear;
    int tierLevel;
    int passiveSkillCount;
    int fullSkillCount;
    int activeSkillCount;
    int activeSkillLevel;
    int minTime;
// -------------------------------------------------------------------------
// Achievement table
// -------------------------------------------------------------------------
    public final int[] rewards = {
        0,
        // 1: 无伤者 -> 魂 +500
        REWARD_SOUL << 16 | 500,
        // 2: 生死时速 -> 魂 +500
        REWARD_SOUL << 16 | 500,
        0, 0, 0,
        // 6: 可靠的伙伴 -> 魂 +600
        REWARD_SOUL << 16 | 600,
        // 7: 忠诚的伙伴 -> 魂 +800
        REWARD_SOUL << 16 | 800,
        0, 0, 0,
        // 11: 连击王 -> 魂 +800
        REWARD_SOUL << 16 | 800,
        0, 0, 0,
        // 15: 在线王 -> 魂 +1000
        REWARD_SOUL << 16 | 1000,
        // 16: 升级之王 -> 魂 +2000
        REWARD_SOUL << 16 | 2000,
        0, 0,
        // 19: 防御之王 -> 魂 +1500
        REWARD_SOUL << 16 | 1500,
        // 20: 攻击之王 -> 魂 +1500
        REWARD_SOUL << 16 | 1500,
        // 21: 套装收集者 -> 魂 +1500
        REWARD_SOUL << 16 | 1500,
        // 22: 我最强 -> 魂 +500
        REWARD_SOUL << 16 | 500
    };
    /**
     * Added to score on each completion, on top of any encoded reward.
     */
    public short[] pointValues = {5, 5, 10, 10, 10, 10, 5, 10, 5, 5, 10, 10, 5, 5, 10, 10, 10, 5, 5, 10, 10, 10, 10};

    private Achievements() {
        done = new boolean[64];
        // Negative thresholds are upper bounds kept in their low 28 bits
        thresholds = new int[]{10, Integer.MIN_VALUE + 1, Integer.MIN_VALUE + 600,
                0, 0, 0, 1, 3, 100, 200, 300, 500, 9000, 36000, 180000, 360000, 100, 1, 1, 1, 1, 1, 1};
        // Storage arrays
        timestamps = new long[64];
        // Starting both times at Integer.MAX_VALUE keeps their progress nonzero but far above the
        // upper bounds of 1 and 600. The two timed achievements therefore stay locked until a real
        // time is stored.
        minTime = Integer.MAX_VALUE;
        fastestClear = Integer.MAX_VALUE;
    }

    /**
     * Builds the single instance on first use; later calls return the same object.
     */
    public static Achievements getInstance() {
        if (instance == null) {
            instance = new Achievements();
        }
        return instance;
    }

    /**
     * Reads in exactly the order save writes: 64 pairs of a long timestamp and a boolean flag,
     * then score, totalKills, waveKills, comboCount, playMinutes and gold. Any exception stops
     * reading silently, so fields not yet reached keep their previous values.
     */
    public final void load(DataInputStream dis) {
        try {
            // Load timestamps and completion flags
            for (int i = 0; i < timestamps.length; i++) {
                timestamps[i] = dis.readLong();
                done[i] = dis.readBoolean();
            }
            // Load stats
            score = dis.readInt();
            totalKills = dis.readInt();
            waveKills = dis.readInt();
            comboCount = dis.readInt();
            playMinutes = dis.readInt();
            gold = dis.readInt();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the layout load expects. An exception stops writing silently, which can leave a
     * partial record in the stream.
     */
    public final void save(DataOutputStream dos) {
        try {
            // Save timestamps and completion flags
            for (int i = 0; i < timestamps.length; i++) {
                dos.writeLong(timestamps[i]);
                dos.writeBoolean(done[i]);
            }
            // Save stats
            dos.writeInt(score);
            dos.writeInt(totalKills);
            dos.writeInt(waveKills);
            dos.writeInt(comboCount);
            dos.writeInt(playMinutes);
            dos.writeInt(gold);
        } catch (Exception e) {
        }
    }

    public final void checkUnlocks() {
        // Reset unlocked bits before recomputing
        unlockedBits = 0L;

        // Update progress values from various game statistics
        progress[0] = Game.hero.eliteKills;
        // Entries 1 and 2 are times checked against upper bounds, so a smaller value is better.
        progress[1] = fastestClear;
        progress[2] = minTime;
        progress[3] = totalKills;
        progress[4] = waveKills;
        progress[5] = comboCount;
        progress[6] = hits;
        progress[7] = deaths;
        // Entries 8 to 11 all read the same combo value, so one call can unlock several at once.
        // For example, a combo of 250 meets both 100 and 200.
        progress[8] = Game.hero.combo;
        progress[9] = Game.hero.combo;
        progress[10] = Game.hero.combo;
        progress[11] = Game.hero.combo;
        // Entries 12 to 15 share playTime, so they unlock in order as it passes 9000, 36000,
        // 180000 and 360000.
        progress[12] = Game.gamePanel.playTime;
        progress[13] = Game.gamePanel.playTime;
        progress[14] = Game.gamePanel.playTime;
        progress[15] = Game.gamePanel.playTime;
        progress[16] = Game.hero.level;
        progress[17] = fullSkillCount;
        progress[18] = rankLevel;
        progress[19] = activeSkillCount;
        progress[20] = tierLevel;
        progress[21] = passiveSkillCount;
        progress[22] = activeSkillLevel;

        // Check each achievement
        for (int i = 0; i < titles.length; i++) {
            // Skip if already done
            if (done[i]) {
                // A completed entry is never re-tested, so its reward and points are paid once.
                continue;
            }
            // Skip if progress is zero (not started)
            if (progress[i] == 0) {
                // Zero progress is skipped even when the threshold is zero, so zero-threshold
                // entries need a nonzero value.
                continue;
            }

            // Check threshold
            //   positive: progress must be >= threshold
            //   negative: progress must be <= the low 28 bits of the threshold
            //   zero: any progress counts
            boolean meetsThreshold = (thresholds[i] <= 0 || progress[i] >= thresholds[i])
                    && (thresholds[i] >= 0 || progress[i] <= (thresholds[i] & 0xfffffff));

            // Index 0 needs eliteKills of at least 10. Index 2's threshold is Integer.MIN_VALUE +
            // 600, whose low 28 bits give 600, so a minTime of 540 passes and 700 fails. A zero
            // threshold, as at index 3, passes any nonzero progress.
            if (meetsThreshold) {
                // Mark completed and grant rewards
                timestamps[i] = GameCanvas.lastUpdateTime;
                done[i] = true;

                // Grant the encoded reward
                int reward = rewards[i];
                if (reward != 0) {
                    // Decoding example: REWARD_SOUL << 16 | 500 is 0x101F4, which splits back into
                    // type 1 and value 500.
                    int rewardType = reward >> 16;
                    int rewardValue = reward & 0xffff;
                    StringBuffer sb = new StringBuffer();
                    if (rewardType == REWARD_POINTS) {
                        score += rewardValue;
                        sb.append("成就点数增加").append(rewardValue);
                        Game.gamePanel.showMessage(sb.toString().toCharArray());
                    }
                    if (rewardType == REWARD_SOUL) {
                        Game.hero.souls += rewardValue;
                        sb.append("获得魂:").append(rewardValue);
                        Game.gamePanel.showMessage(sb.toString().toCharArray());
                    }
                    if (rewardType == REWARD_ITEM) {
                        // rewardValue is narrowed to short for the item lookup; the added item's
                        // data.name feeds the message.
                        ScriptRunner item = new ScriptRunner(Game.getItem((short) rewardValue));
                        Game.hero.addItemToInventory(item);
                        sb.append("获得物品:").append(item.data.name);
                        Game.gamePanel.showMessage(sb.toString().toCharArray());
                    }
                }

                // Set unlocked bit
                unlockedBits |= (1L << i);

                // Add achievement points
                score += pointValues[i];
            }
        }
    }
}
