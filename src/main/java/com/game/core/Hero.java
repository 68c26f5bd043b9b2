/*
 * Drives the player character: onUpdate runs once per frame, reads Game.keys and moves the hero
 * between action phases (0 attacking or casting, 1 moving with a direction key, 2 standing, 3
 * starting rage, 4 being hit), while onAnimationEnd chains combo steps and returns finished
 * actions to phase 2. pickMotion and restartMotion map form and phase to a Behavior in skillData,
 * so init must load the role file before any update or paint. Attack, defense, crit chance and max
 * HP are rebuilt by recalcStats from partial sums plus weapon skill levels. Items live in both
 * itemMap and the inventory array. write and load share one field-by-field stream layout.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.midlet.MIDlet;

public final class Hero extends Character {
    public static boolean unlockAll;
    public static boolean godMode;
    public static boolean purchased;
    public static boolean extraUnlocked;
    public static String smsErrorCode;
    /**
     * Notice passed to showNotice by onDeath when MIDlet.debugMode is off.
     */
    static String deathText;
    /**
     * Percent of a struck role's maxHp that onCollide heals back; recalcStats zeroes it before
     * reapplying skill levels.
     */
    public int lifeSteal;
    /**
     * One-frame request read by tryStartSpecialMove; onUpdate clears it at the end of every full
     * update.
     */
    public boolean attackQueued;
    boolean auraShown;
    public int baseDefense;
    public int extraHp;
    public int extraAttack;
    /**
     * Rage gauge filled by addCharge up to maxCharge; key 15 works only at exactly maxCharge and
     * spends all of it.
     */
    public int charge;
    int unusedStat;
    /**
     * Attack partials A to E, summed by getEquipAttack; A comes from resetBaseStats, addStat and
     * load, and recalcStats zeroes C and E before skills refill them.
     */
    int equipAtkA;
    int equipAtkB;
    int equipAtkC;
    int equipAtkD;
    int equipAtkE;
    /**
     * Defense partials summed by getEquipDefense; A to D also go into critChance.
     */
    int equipDefA;
    int equipDefB;
    int equipDefC;
    int equipDefD;
    int equipDefE;
    /**
     * HP partials summed by getStatPowerSum into computeMaxHp.
     */
    int statPowerA;
    RoleTemplate templateB;
    RoleTemplate templateC;
    RoleTemplate[] bigTemplates;
    RoleTemplate[] smallTemplates;
    int hitsDealt;
    int hitsTaken;
    int instantKills, specialKills, eliteKills;
    int skillDamagePercent;
    boolean keepAlive;
    boolean aiSuspended;
    int missCount;
    int dodgeCount;
    int bestCombo;
    int combo;
    /**
     * GameCanvas.lastUpdateTime of the last landed hit; 0 means no hit chain is being timed.
     */
    long lastHitTime;
    boolean specialReady;
    int inventorySize;
    int progressCount;
    int statPowerB;
    int statPowerC;
    int statPowerD;
    int statPowerE;
    /**
     * Summed by getExtraDefense, of which a fifth goes into getDefensePower.
     */
    int extraDefA;
    int extraDefB;
    int extraDefC;
    int extraDefD;
    int extraDefE;
    /**
     * Rebuilt by recalcStats; getDamage rolls a critical hit with critChance / 5 percent.
     */
    int critChance;
    /**
     * Collected by addSkillPoints and moved into skillPoints only by finishBattle.
     */
    int pendingSkillPoints;
    /**
     * Behaviors from the role file, in rows of actionStride entries per form, read at form *
     * actionStride + phase.
     */
    Behavior[] skillData;
    /**
     * The seven SkillInfo entries of the current weapon type, sliced out of weaponData;
     * equippedSlots and weaponCounts index this array.
     */
    SkillInfo[] weapons;
    SkillInfo[] weaponData;
    /**
     * Skill levels of all three weapon types, seven per type (21 entries); weaponCounts is a
     * separate copy of the current type's seven, written back by upgradeSkill.
     */
    int[] weaponCountsAll;
    int[] weaponCounts;
    int totalGold;
    int gold;
    RoleTemplate templateA;
    /**
     * Indexed by id minus skillIdBase, so once init allocates the five entries only ids 400 to 404
     * are valid.
     */
    private int[] skillLevels;
    /**
     * The five items with ids 400 to 404 created by init; unequipAll and reequipAll revert and
     * reapply them around equipment changes.
     */
    private ScriptRunner[] shortcutItems;
    /**
     * Frames left for reviveEffect; paint counts it down and drops the sprite at 0.
     */
    private int reviveCount;
    private boolean shoutPending;
    /**
     * Selects which template onUpdate spawns when shoutPending is set; see the spawn branches
     * there.
     */
    private int shoutKind;
    /**
     * Form to return to in restoreForm, saved by setForm.
     */
    private int prevForm;
    private boolean specialQueued;
    /**
     * Updates before tryStartSpecialMove may fire again; set to 20 and counted down in onUpdate
     * only outside transitions.
     */
    private int specialCooldown;
    /**
     * True while a skill cast runs; getDamage then adds castBonus, and resetAttack, takeHit and
     * tile scripts clear it.
     */
    private boolean casting;
    private boolean burstShown;
    private int castBonus;
    private int specialLevel;
    private boolean specialMode;
    private boolean levelUpShown;
    private Sprite idleEffect;
    private boolean idleShown;
    private Sprite resultEffect;
    private Sprite shieldEffectB;
    private Sprite shieldEffectA;
    private boolean shieldOn;
    /**
     * Rage buff: while set the hero takes no damage, deals triple damage, gains no charge from its
     * own hits and has a halved attack box; specialTimer counts it down.
     */
    private boolean specialActive;
    private int specialTimer;
    /**
     * Set by startInvincible; onUpdate clears it on the 51st update after.
     */
    private boolean invincibleFlag;
    private int invincibleTimer;
    private Sprite chargeEffect;
    private Sprite reviveEffect;
    private Sprite auraEffect;
    private Sprite auraEffect2;
    private Sprite burstEffect;
    private int savedX;
    private int savedY;
    /**
     * With fullRage set, onRespawn makes the buff last Integer.MAX_VALUE updates instead of 100,
     * and addCharge works even without rageUnlocked.
     */
    public boolean fullRage;
    public boolean rageUnlocked;
    public boolean hardMode;
    public boolean weaponLocked;
    /**
     * Consumable used by useAutoHealItem; selectFirstConsumable picks it from ids 316, 317 and 318
     * in that order.
     */
    ScriptRunner healItem;
    boolean healedThisTick;
    public int strengthBonus;
    public int agilityBonus;
    public int equipBonus;
    public int vitalityBonus;
    public int attackBonus;
    public int defenseBonus;
    public int critBonus;
    public int reflectPercent;
    /**
     * Spirit cost of an active skill, indexed by its level from weaponCounts; level 3 costs 65 and
     * level 0 costs nothing.
     */
    final int[] skillCosts = {
            0, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100
    };
    /**
     * Row width of skillData per form, so form 1 phase 4 reads entry 15.
     */
    final int actionStride;
    int form;
    final int formCount;
    /**
     * Seven entries saved and loaded in step with Mercenary.experienceBySlot at the same index.
     */
    public boolean[] flags;
    public int baseStrength;
    public int baseAgility;
    public int baseVitality;
    public int levelBonus;
    public int souls;
    /**
     * useAutoHealItem fires while hp is below this percent of maxHp.
     */
    public int autoHealPercent;
    final int rageMax;
    /**
     * Paired with spirit so the two sum to 200: basic attacks spend stamina, skills spend spirit,
     * and onUpdate pulls both back toward 100.
     */
    public int stamina;
    final int maxCharge;
    final int maxWeapons;
    /**
     * Four equipment slots indexed by item kind minus one; kinds 6 and 7 share slot 0, as
     * equipSlot and getEquippedAt agree.
     */
    private ScriptRunner[] equippedItems;
    /**
     * Counters raised by increaseCount, with index 1 raised on every death in onDeath, and saved
     * with the hero.
     */
    int[] seqTableIds;
    int skillPoints;
    int xpProgress;
    int xpNeeded;
    final String roleFileName;
    int[] savedStats;
    int[] counters;
    /**
     * Script name stored by saveCheckpoint and run once by loadSavedScene; an empty string means
     * no checkpoint.
     */
    private String sceneName;
    final int maxKills;
    boolean comboReady;
    final int skillIdBase;
    final int maxCombo;
    private int spareCount;
    /**
     * Maps item id to the first ScriptRunner stored with that id; a consumable keeps its whole
     * stack count in that one entry's quantity.
     */
    private ArrayUtil itemMap;
    /**
     * Held items in order, valid up to inventorySize; addToInventory grows it by half when full.
     */
    ScriptRunner[] inventory;
    final int gaugeCost;
    /**
     * Four indexes into weapons for the skills on keys 1, 3, 7 and 9, with -1 for an empty slot.
     */
    int[] equippedSlots;
    /**
     * One slot set per weapon type 0 to 2; setForm stores the current set back here before it
     * switches type.
     */
    int[][] slotsByType;
    private char[] lowPowerText;

    static {
        if (!MIDlet.debugMode) {
            unlockAll = true;
            godMode = true;
        }
        deathText = "\u4f60\u6b7b\u4ea1\u4e86!";
    }

    public Hero() {
        actionStride = 11;
        form = 0;
        formCount = 2;
        flags = (new boolean[]{
                true, false, false, false, false, false, false
        });
        baseStrength = 10;
        baseAgility = 0;
        baseVitality = 195;
        levelBonus = 0;
        souls = 0;
        autoHealPercent = 40;
        rageMax = 100;
        stamina = 100;
        maxCharge = 100;
        maxWeapons = 4;
        equippedItems = new ScriptRunner[maxWeapons];
        seqTableIds = new int[maxWeapons];
        skillPoints = 1;
        xpProgress = 0;
        xpNeeded = 0;
        roleFileName = "role" + 0;
        savedStats = new int[3];
        counters = new int[5];
        sceneName = "";
        maxKills = 999;
        comboReady = true;
        skillIdBase = 400;
        maxCombo = 2;
        spareCount = 0;
        itemMap = new ArrayUtil((byte) 0);
        inventory = new ScriptRunner[200];
        gaugeCost = 70;
        maxSpirit = 100;
        hitBox = new Rect(-15, -8, 15, 8);
        hostile = false;
        equippedSlots = (new int[]{
                -1, -1, -1, -1
        });
        // Each weapon type gets its own copy of the empty slot set, so editing one type's slots
        // leaves the others alone.
        slotsByType = new int[3][equippedSlots.length];
        System.arraycopy(equippedSlots, 0, slotsByType[0], 0, equippedSlots.length);
        System.arraycopy(equippedSlots, 0, slotsByType[1], 0, equippedSlots.length);
        System.arraycopy(equippedSlots, 0, slotsByType[2], 0, equippedSlots.length);
        spirit = 100;
        lowPowerText = "\u4F53\u529B\u4E0D\u8DB3".toCharArray();
    }

    static void prepare() {
    }

    /**
     * Sets the A partials and critChance to their starting values; init and finishBattle call it
     * before recalcStats rebuilds the derived stats.
     */
    private void resetBaseStats() {
        equipAtkA = 10;
        equipDefA = 5;
        statPowerA = 5;
        extraDefA = 5;
        critChance = 5;
    }

    /**
     * Loops rather than healing once, so several uses can chain until hp passes the threshold;
     * with maxHp 300 and autoHealPercent 40 it stops at 120 or more. When a stack runs out the
     * item is removed and the next consumable is chosen, which lets the loop go on with a
     * different item; it ends when no consumable is left.
     */
    private void useAutoHealItem() {
        while ((Game.gamePanel == null || !Game.gamePanel.paused) && healItem != null
                && hp < autoHealPercent * maxHp / 100) {
            healItem.applyHeal();
            healItem.quantity--;
            StringBuffer message = new StringBuffer().append("\u81EA\u52A8\u4F7F\u7528").append(healItem.data.name)
                    .append("\u6062\u590D\u751F\u547D");
            Game.gamePanel.showMessage(message.toString().toCharArray());
            if (healItem.quantity == 0) {
                removeItem(healItem);
                healItem = null;
                selectFirstConsumable();
            }
            healedThisTick = true;
        }
    }

    private void spendStamina() {
        stamina -= 3;
        if (stamina < 0) {
            stamina = 0;
        }
        // spirit and stamina are kept summing to 200. For example, stamina 100 becomes 97
        // after one call, making rage 103.
        spirit = 200 - stamina;
    }

    /**
     * Copies the seven skills and seven levels of Game.weaponType out of the full tables; type 2
     * takes entries 14 to 20. equippedSlots is replaced by a fresh all -1 array, so callers that
     * keep slots per type, like setForm and load, must assign the stored set afterwards.
     */
    private void loadTypeData() {
        if (weaponCountsAll == null) {
            weaponCountsAll = new int[21];
        }
        weaponCounts = new int[7];
        SkillInfo skill[] = new SkillInfo[7];
        System.arraycopy(weaponData, Game.weaponType * 7, skill, 0, 7);
        System.arraycopy(weaponCountsAll, Game.weaponType * 7, weaponCounts, 0, 7);
        weapons = skill;
        equippedSlots = new int[4];
        equippedSlots[0] = -1;
        equippedSlots[1] = -1;
        equippedSlots[2] = -1;
        equippedSlots[3] = -1;
    }

    /**
     * Ends the rage visuals: releases chargeEffect, plays sound 6 and re-enables the companion at
     * the hero's position. chargeEffect must exist, which onRespawn ensures before specialActive
     * can end.
     */
    private void stopSkillEffect() {
        chargeEffect.releaseResources();
        chargeEffect = null;
        Game.gamePanel.playSound(6, 3);
        Game.companion.moveTo(worldX, worldY);
        Game.companion.setEnabled(true);
    }

    /**
     * An onStopHandler script overrides death: the hero is left at 1 hp, the script runs, and if
     * it did not finish in one execute it becomes Game.currentScript to continue later. The
     * handler is used only once. Without one, and unless keepAlive is set, the hero dies: death
     * counter 1 rises, AI is suspended, any partner form ends and the rage buff is cleared. With
     * debugMode the running script is reset and a revive choice is shown whose text depends on
     * game mode 2 and the story unlock.
     */
    private void onDeath() {
        if (onStopHandler != null) {
            hp = 1;
            onStopHandler.rewind();
            onStopHandler.execute();
            if (!onStopHandler.isDone()) {
                Game.currentScript = onStopHandler;
            }
            onStopHandler = null;
        } else if (!keepAlive) {
            increaseCount(1);
            hp = 0;
            aiSuspended = true;
            stepOutOfSpecial(true);
            if (MIDlet.debugMode) {
                if (Game.currentScript != null) {
                    Game.currentScript.restart();
                }
                Game.gamePanel.transition = false;
                Game.currentScript = null;
                Game.gamePanel.pendingScene = null;
                Game.gamePanel.dialog.index = 109;
                Game.battleControls.setEnabled(false);
                if (Game.gameMode == 2 && !StorySmsScreen.storyUnlocked) {
                    Game.gamePanel.dialog.showChoice("\u60A8\u8FD8\u672A\u5F00\u542F\u5173\u5361\uFF0C\u662F\u5426\u514D\u8D39\u539F\u5730\u590D\u6D3B\uFF1F".toCharArray());
                } else {
                    Game.gamePanel.dialog.showChoice("\u662F\u5426\u539F\u5730\u590D\u6D3B\uFF1F".toCharArray());
                }
            } else {
                Game.gamePanel.showNotice(deathText);
            }
        }
    }

    /**
     * Returns from the attack chain to phase 2 with a fresh combo, restarting the standing motion
     * and ending any cast.
     */
    private void resetAttack() {
        comboReady = true;
        stepIndex = 0;
        Game.gamePanel.playSound(0, 3);
        stepPhase = 2;
        restartMotion();
        casting = false;
    }

    // Turns towards the side with the most nearby targets when none is in front.
    private void autoSwitchTarget() {
        // counts is indexed by direction value: hostile targets within 48 pixels to the left land
        // in entry 2, to the right in entry 3, and both need a vertical gap of at most 16. A
        // target at exactly the same x counts as left.
        int i = 0;
        byte counts[] = new byte[4];
        SpriteManager sprites = SpriteManager.getInstance();
        int size = sprites.spriteMap.size();
        int flag = 0;
        for (int j = 0; j < size; j++) {
            Character role = sprites.allSprites[j];
            if (role.hostile && role.enabled && !role.hidden && role.stepPhase != 7) {
                int k = role.worldX - worldX;
                int l = role.worldY - worldY;
                int flag2;
                if (Math.abs(l) <= 16) {
                    flag2 = 1;
                } else {
                    flag2 = 0;
                }
                if (k <= 0 && k >= -48 && flag2 != 0) {
                    counts[2]++;
                    flag = 1;
                } else if (k >= 0 && k <= 48 && flag2 != 0) {
                    counts[3]++;
                    flag = 1;
                }
            }
        }
        // Turns only when nothing is counted in the current facing but something is elsewhere; the
        // strict comparison lets the lower index win a tie. Example: two on the left, none on the
        // right while facing right turns to entry 2.
        if (counts[direction] == 0 && flag != 0) {
            int i1 = -1;
            byte j1 = 0;
            for (; i < counts.length; i++) {
                if (counts[i] > j1) {
                    j1 = counts[i];
                    i1 = i;
                }
            }
            if (i1 != direction) {
                setDirection(i1);
                applyBehavior();
            }
        }
    }

    /**
     * Starts the form's special move, skillData entry form * actionStride + 5, when attackQueued
     * is set this frame and the 20-update cooldown has run out. While specialQueued holds,
     * getDamage returns Integer.MAX_VALUE, and onAnimationEnd returns the hero to phase 2 after
     * the move. It returns false when nothing started so the caller plays the normal combo step.
     */
    private boolean tryStartSpecialMove() {
        boolean flag = true;
        specialQueued = attackQueued;
        if (specialQueued && specialCooldown != 0) {
            specialQueued = false;
        }
        if (specialQueued) {
            specialCooldown = 20;
            int i = form * actionStride + 5;
            behavior = skillData[i];
            setDirection(forward ? DIR_RIGHT : DIR_LEFT);
            refreshState(true);
            initAnimation();
            behavior.apply(this);
            updateChargeEffect(0);
            auraEffect.seqId = (short) (forward ? 1 : 0);
            auraEffect.initAnimation();
            if (auraEffect2 != null) {
                auraEffect2.seqId = (short) (forward ? 7 : 6);
                auraEffect2.initAnimation();
            }
            auraShown = true;
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Kinds 1 to 4 go to slot kind - 1, kinds 6 and 7 to slot 0; any other kind, such as 5, is not
     * placed in a slot.
     */
    private void equipSlot(ScriptRunner item) {
        int i = item.getKind();
        if (i > 0 && i <= 4) {
            equippedItems[i - 1] = item;
        } else if (i == 6 || i == 7) {
            equippedItems[0] = item;
        }
    }

    /**
     * Removes only the first matching reference and closes the gap by shifting later entries left,
     * keeping inventory order.
     */
    private void removeFromInventory(ScriptRunner item) {
        for (int i = 0; i < inventorySize; i++) {
            if (inventory[i] == item) {
                if (i < inventorySize - 1) {
                    System.arraycopy(inventory, i + 1, inventory, i, inventorySize - i - 1);
                }
                inventorySize--;
                break;
            }
        }
    }

    /**
     * Grows the array by half when full, so 200 slots become 300.
     */
    private void addToInventory(ScriptRunner item) {
        if (inventorySize >= inventory.length) {
            ScriptRunner grown[] = new ScriptRunner[inventory.length + (inventory.length >> 1)];
            System.arraycopy(inventory, 0, grown, 0, inventorySize);
            inventory = grown;
        }
        inventory[inventorySize] = item;
        inventorySize++;
    }

    private void startSpecial(int i) {
        specialActive = true;
        specialTimer = i;
    }

    /**
     * Restarts the motion only when phase or facing changes, so a held direction key doesn't
     * restart the walk animation every update.
     */
    private void setAttackDirection(int i) {
        if (stepPhase != 1 || direction != i) {
            stepPhase = 1;
            setDirection(i);
            updateChargeEffect(2);
            restartMotion();
        }
    }

    /**
     * Does nothing outside the rage buff. Mode 2 picks the moving charge sequences (1 forward, 0
     * back) and mode 0 the attack ones (3 forward, 2 back); the animation is restarted only when
     * the sequence actually changes. paint later drops sequences 2 and 3 back to 1 and 0 after one
     * pass.
     */
    private void updateChargeEffect(int i) {
        if (!specialActive) {
            return;
        }
        if (i == 2) {
            if (forward && chargeEffect.seqId != 1) {
                chargeEffect.seqId = 1;
                chargeEffect.initAnimation();
            }
            if (!forward && chargeEffect.seqId != 0) {
                chargeEffect.seqId = 0;
                chargeEffect.initAnimation();
            }
        } else if (i == 0) {
            if (forward && chargeEffect.seqId != 3) {
                chargeEffect.seqId = 3;
                chargeEffect.initAnimation();
            }
            if (!forward && chargeEffect.seqId != 2) {
                chargeEffect.seqId = 2;
                chargeEffect.initAnimation();
            }
        }
    }

    static void release() {
    }

    /**
     * Rebuilds every derived stat. xpNeeded is level * 2 * level + level * 50, so level 3 needs
     * 168. The C and E partials, lifeSteal, reflectPercent and the shield are cleared first
     * because passive skills (data[0] == 1) with a nonzero level and slotted skills (data[0] == 2)
     * reapply them; active skills (data[0] == 0) are only cast from keys. Attack, defense,
     * critChance and maxHp are then summed from the partials.
     */
    public final void recalcStats() {
        xpNeeded = level * 2 * level + level * 50;
        equipDefE = 0;
        statPowerE = 0;
        extraDefE = 0;
        equipAtkE = 0;
        lifeSteal = 0;
        reflectPercent = 0;
        equipDefC = 0;
        statPowerC = 0;
        extraDefC = 0;
        equipAtkC = 0;
        startSpecialEffect(-1);
        int length = weapons.length;
        for (int i = 0; i < length; i++) {
            if (weaponCounts[i] != 0) {
                SkillInfo skill = weapons[i];
                if (skill.data[0] == 1) {
                    skill.applyLevel(weaponCounts[i]);
                }
            }
        }
        int length1 = equippedSlots.length;
        for (int j = 0; j < length1; j++) {
            if (equippedSlots[j] >= 0) {
                SkillInfo skill = weapons[equippedSlots[j]];
                if (skill.data[0] == 2) {
                    skill.applyLevel(weaponCounts[equippedSlots[j]]);
                }
            }
        }
        attack = getAttackPower();
        defense = getDefensePower();
        critChance = levelBonus + equipBonus + (equipDefA + equipDefB + equipDefD + equipDefC) + critBonus;
        // Current HP is kept, and only lowered when the new maximum is below it.
        maxHp = computeMaxHp();
        if (hp > maxHp) {
            hp = maxHp;
        }
        // Lets an attached, enabled companion follow the new stats.
        if (Game.companion != null && Game.companion.enabled && Game.companion.isAttached()) {
            Game.companion.sync();
        }
    }

    /**
     * At start vitalityBonus and extraHp are 0, so maxHp is 195 + statPowerA 5 = 200.
     */
    public final int computeMaxHp() {
        return vitalityBonus + baseVitality + getStatPowerSum() + extraHp;
    }

    /**
     * At start this gives baseStrength 10 + equipAtkA 10 = 20.
     */
    public final int getAttackPower() {
        return baseStrength + strengthBonus + attackBonus + getEquipAttack() + extraAttack;
    }

    @Override
    public final int getDefensePower() {
        // Because << binds looser than +, with debugMode off the whole sum is shifted left by two,
        // i.e. multiplied by four; with debugMode on the plain sum is used. Extra defense counts
        // one fifth, so 25 adds 5.
        return !MIDlet.debugMode
                ? baseAgility + agilityBonus + defenseBonus + getExtraDefense() / 5 + baseDefense << 2
                : baseAgility + agilityBonus + defenseBonus + getExtraDefense() / 5 + baseDefense;
    }

    final int getLevel() {
        return level;
    }

    /**
     * Takes the first of item ids 316, 317, 318 held in itemMap as the auto-heal item, or null
     * when none is held.
     */
    final void selectFirstConsumable() {
        healItem = null;
        short id = 316;
        short word1 = 317;
        short word2 = 318;
        ScriptRunner item = findItem(id);
        if (item == null) {
            item = findItem(word1);
        }
        if (item == null) {
            item = findItem(word2);
        }
        healItem = item;
    }

    /**
     * Plays the behavior's sound for the new frame only when advance actually moved to another
     * frame; a negative sound id means none.
     */
    @Override
    public final void tick() {
        int i = frameIndex;
        advance();
        if (frameIndex != i) {
            int k = behavior.getFrameSound(stepIndex, frameIndex);
            if (k >= 0) {
                Game.gamePanel.playSound(k, 3);
            }
        }
    }

    public final boolean isCasting() {
        return casting;
    }

    public final boolean isBuffed() {
        return specialActive;
    }

    /**
     * Ends the rage buff early through the same path onUpdate uses when specialTimer runs out.
     */
    public final void clearBuff() {
        if (specialActive) {
            specialActive = false;
            stopSkillEffect();
        }
    }

    /**
     * Raises strength and agility by 1, vitality by 20 and grants a skill point, then recomputes
     * stats, so hp and spirit are refilled against the new maximums. levelUpShown makes paint show
     * resultEffect instead of the hero and blocks hits and input until the effect's last frame.
     */
    public final void levelUp() {
        level++;
        totalGold++;
        baseStrength++;
        baseAgility++;
        skillPoints++;
        levelUpShown = true;
        if (resultEffect != null) {
            resultEffect.restartAnimation();
        }
        baseVitality += 20;
        recalcStats();
        hp = maxHp;
        spirit = maxSpirit;
        if (Game.companion != null) {
            Game.companion.onOwnerLevelUp();
        }
    }

    public final boolean isSpecialMode() {
        return specialMode;
    }

    public final int getSpecialLevel() {
        return specialLevel;
    }

    @Override
    final boolean isDefaultState() {
        return behavior.isDone(this);
    }

    /**
     * Frees image slots belonging to the weapon types not in use (48 and frameIds[4] when not type
     * 0, 71 and frameIds[5] when not type 1, 54 when not type 2). Only type 1 gets auraEffect2,
     * and the switch builds the current type's sprite once more after SpriteManager has reloaded
     * its resources.
     */
    public final void updateWeaponEffects() {
        if (Game.weaponType != 0) {
            ImageBank.getInstance().images[48] = null;
            ImageBank cache = ImageBank.getInstance();
            short slotId = frameIds[4];
            cache.images[slotId] = null;
        }
        if (Game.weaponType != 1) {
            auraEffect2 = null;
            ImageBank.getInstance().images[71] = null;
            ImageBank cache = ImageBank.getInstance();
            short slotId = frameIds[5];
            cache.images[slotId] = null;
        }
        if (Game.weaponType != 2) {
            ImageBank.getInstance().images[54] = null;
        }
        if (Game.weaponType == 1) {
            auraEffect2 = new Sprite((short) 47);
            auraEffect2.initAnimation();
        }
        SpriteManager.getInstance().reloadResources();
        switch (Game.weaponType) {
            case 0:
                new Sprite((short) 33);
                break;

            case 1:
                new Sprite((short) 47);
                break;

            case 2:
                new Sprite((short) 38);
                break;

            default:
                break;
        }
    }

    /**
     * Adds j to the level of shortcut skill id i, which must lie from 400 to 404.
     */
    public final void addSkillLevel(int i, int j) {
        skillLevels[i - skillIdBase] += j;
    }

    /**
     * Clears only the first slot holding this exact reference; it does not revert the item's
     * effects.
     */
    public final void removeEquipped(ScriptRunner item) {
        int i = equippedItems.length;
        for (int j = 0; j < i; j++) {
            if (equippedItems[j] != null && equippedItems[j] == item) {
                equippedItems[j] = null;
                break;
            }
        }
    }

    public final void consumeItem(ScriptRunner item, int i) {
        for (int j = 0; j < i; j++) {
            removeItem(item);
        }
    }

    /**
     * Fills rect with the current frame's attack box; during the rage buff width and height are
     * halved, so a 40 by 20 box becomes 20 by 10.
     */
    @Override
    public final void fillAttackBox(Rect rect) {
        seq.getAttackBox(seqId, frameIndex, rect);
        if (specialActive) {
            int i = rect.width();
            int j = rect.height();
            rect.setWidth(i >> 1);
            rect.setHeight(j >> 1);
        }
    }

    /**
     * Called on the hero as attacker when one of its hits lands on role (takeHit calls onCollide
     * on the attacker). Outside the rage buff each landed hit adds 2 charge.
     */
    @Override
    final void onCollide(Character role) {
        if (role.typeId == 0) {
            Role character = (Role) role;
            character.attackCooldown = -moveSpeed;
        }
        if (comboReady && spareCount >= 0 && Game.randomInt(0, 100) < 60) {
            comboReady = false;
            spareCount--;
        }
        if (role.typeId == 0) {
            Game.attacker = (Role) role;
        }
        if (!specialActive) {
            addCharge(2);
        }
        // The first hit of a chain stores the time, so the difference below is 0 and combo starts
        // at 1; a gap of 1500 ms or more resets the chain.
        if (lastHitTime == 0L) {
            lastHitTime = GameCanvas.lastUpdateTime;
        }
        if (GameCanvas.lastUpdateTime - lastHitTime < 1500L) {
            lastHitTime = GameCanvas.lastUpdateTime;
            if (combo < 999) {
                combo++;
                if (combo >= bestCombo) {
                    bestCombo = combo;
                }
                // Above combo 15 auto-aim may switch on when the low four bits are 4 to 8, with 80
                // percent chance: combo 20 (20 & 15 = 4) qualifies, combo 17 (1) doesn't.
                if (combo > 15 && (combo & 0xf) >= 4 && (combo & 0xf) <= 8 && Game.randomInt(0, 1000) < 800) {
                    Game.gamePanel.autoAim = true;
                    Game.gamePanel.tapCount = 0;
                }
            }
        } else {
            lastHitTime = 0L;
            combo = 0;
        }
        if (path != null) {
            path.onHitBy(role);
        }
        if (lifeSteal != 0) {
            System.out.println("\u5438\u8840\u4E86=" + role.maxHp * lifeSteal / 100);
            // The heal is lifeSteal percent of the other role's maxHp; with maxHp 200 and
            // lifeSteal 10 that is 20.
            heal(role.maxHp * lifeSteal / 100);
        }
    }

    /**
     * Draw order sets the layers: revive effect 40 pixels above, the looping charge effect, the
     * shadow, then either the level-up effect alone or shield back, hero, shield front, burst 50
     * pixels above, aura 31 pixels above and the idle effect. The aura's second sprite is only
     * drawn while the first has frames left.
     */
    @Override
    public final void paint(javax.microedition.lcdui.Graphics graphics, int i, int i1) {
        if (enabled) {
            if (reviveEffect != null) {
                reviveEffect.worldX = worldX;
                reviveEffect.worldY = worldY - 40;
                reviveEffect.paint(graphics, i, i1);
                reviveEffect.tick();
                reviveCount--;
                if (reviveCount <= 0) {
                    reviveEffect.releaseResources();
                    reviveEffect = null;
                }
            }
            if (specialActive) {
                chargeEffect.worldX = worldX;
                chargeEffect.worldY = worldY;
                chargeEffect.paint(graphics, i, i1);
                chargeEffect.tick();
                if (chargeEffect.isLastFrame()) {
                    if (chargeEffect.seqId >= 2) {
                        chargeEffect.seqId -= 2;
                        chargeEffect.initAnimation();
                    } else {
                        chargeEffect.restartAnimation();
                    }
                } else {
                    chargeEffect.advanceTick();
                }
            }
            // Anchor 40 is BOTTOM|RIGHT and 36 BOTTOM|LEFT, so the two draws of sharedGfx end and
            // begin at the hero's x, 3 pixels below worldY.
            graphics.drawImage(sharedGfx, worldX - i, worldY - i1 + 3, 40);
            ResourceUtil.drawImageClipped(graphics, sharedGfx, 0, 0, sharedGfx.getWidth(), sharedGfx.getHeight(), 2, worldX - i, worldY - i1 + 3, 36);
            if (levelUpShown) {
                resultEffect.worldX = Game.hero.worldX;
                resultEffect.worldY = Game.hero.worldY;
                resultEffect.paintFrame(graphics, i, i1);
                resultEffect.advanceTick();
                if (resultEffect.isLastFrame()) {
                    levelUpShown = false;
                }
            } else {
                if (shieldOn) {
                    shieldEffectA.worldX = worldX;
                    shieldEffectA.worldY = worldY;
                    shieldEffectA.paint(graphics, i, i1);
                    shieldEffectA.tick();
                }
                paintFrame(graphics, i, i1);
                if (shieldOn) {
                    shieldEffectB.worldX = worldX;
                    shieldEffectB.worldY = worldY;
                    shieldEffectB.paint(graphics, i, i1);
                    shieldEffectB.tick();
                }
                if (burstShown) {
                    burstEffect.worldX = worldX;
                    burstEffect.worldY = worldY - 50;
                    burstEffect.paint(graphics, i, i1);
                    if (burstEffect.isLastFrame()) {
                        burstShown = false;
                    } else {
                        burstEffect.advanceTick();
                    }
                }
                if (auraShown) {
                    auraEffect.worldX = worldX;
                    auraEffect.worldY = worldY - 31;
                    auraEffect.paint(graphics, i, i1);
                    if (auraEffect.isLastFrame()) {
                        auraShown = false;
                    } else {
                        if (auraEffect2 != null) {
                            auraEffect2.worldX = worldX;
                            auraEffect2.worldY = worldY - 31;
                            auraEffect2.paint(graphics, i, i1);
                            auraEffect2.tick();
                        }
                        auraEffect.advanceTick();
                    }
                }
                if (idleShown) {
                    idleEffect.worldX = worldX;
                    idleEffect.worldY = worldY;
                    idleEffect.paint(graphics, i, i1);
                    idleEffect.tick();
                }
            }
        }
    }

    /**
     * Returns true only when the hit changed the hero's state: a fresh hurt reaction or death. No
     * damage is taken during the rage buff, invincibility or the level-up effect. The attacker's
     * onCollide runs first so its combo and life steal count the hit; reflectPercent sends that
     * percent of damage back, so 20 percent of 50 returns 10.
     */
    @Override
    public final boolean takeHit(Character role, int damage) {
        boolean flag;
        if (!specialActive && !invincibleFlag) {
            casting = false;
            if (levelUpShown) {
                flag = false;
            } else {
                role.onCollide(this);
                if (reflectPercent != 0) {
                    role.takeHit(this, reflectPercent * damage / 100);
                }
                if (path != null) {
                    path.onDefend(role);
                }
                if (damage == 0) {
                    System.out.println("\u4E3B\u89D2\u88AB\u653B\u51FB=" + damage);
                    flag = false;
                } else {
                    System.out.println("\u4E3B\u89D2\u88AB\u653B\u51FB:MAXHP=" + maxHp + ":ap=" + attack + ":dp=" + defense
                            + ":hp=" + hp);
                    addCharge(3);
                    hitsTaken++;
                    // the low 24 bits carry the damage value
                    int j = 0xffffff & damage;
                    // Defense is taken off the damage; damage below the defense value still removes
                    // exactly 1 point.
                    if (j - getDefensePower() < 0) {
                        hp--;
                    } else {
                        hp -= j - getDefensePower();
                    }
                    // Auto-heal runs before the death check, so a held consumable can lift hp back
                    // above 0 in the same hit.
                    useAutoHealItem();
                    if (hp > 0) {
                        // A hit during phase 4 still costs hp but doesn't restart the hurt motion
                        // and returns false. Otherwise the hero faces the attacker: an attacker at
                        // or left of worldX turns it to DIR_LEFT.
                        if (stepPhase == 4) {
                            flag = false;
                        } else {
                            stepPhase = 4;
                            direction = role.worldX <= worldX ? DIR_LEFT : DIR_RIGHT;
                            restartMotion();
                            flag = true;
                        }
                    } else {
                        onDeath();
                        flag = true;
                    }
                }
            }
        } else {
            casting = false;
            flag = false;
        }
        return flag;
    }

    /**
     * Mirrors equipSlot: kinds 1 to 4 read slot kind - 1, kind 5 has no slot, and any other kind
     * (6, 7, 0 or negative) reads slot 0.
     */
    public final ScriptRunner getEquippedAt(int i) {
        if (i > 0 && i <= 4) {
            return equippedItems[i - 1];
        }
        if (i == 5) {
            return null;
        } else {
            return equippedItems[0];
        }
    }

    /**
     * Stores the map's scene script name and position; loadSavedScene later runs that script once.
     */
    public final void saveCheckpoint() {
        sceneName = "scene" + Game.map.mapNumber;
        savedX = worldX;
        savedY = worldY;
    }

    /**
     * Reads fields in exactly the order write emits them, including repeated entries, so any
     * change to one method must be made to the other. It first leaves partner form and drops the
     * rage flag, then re-enables the companion where it stands.
     */
    final void load(DataInputStream in) throws IOException {
        stepOutOfSpecial(false);
        specialActive = false;
        Game.companion.enabled = true;
        Game.companion.moveTo(Game.companion.worldX, Game.companion.worldY);
        int i = weaponCountsAll.length;
        for (int j = 0; j < i; j++) {
            weaponCountsAll[j] = in.readByte();
        }
        gold = in.readInt();
        for (int k = 0; k < savedStats.length; k++) {
            savedStats[k] = in.readShort();
        }
        label = in.readUTF();
        worldX = in.readShort();
        worldY = in.readShort();
        direction = in.readByte();
        totalGold = in.readShort();
        gold = in.readShort();
        hp = in.readShort();
        defense = in.readInt();
        spirit = in.readInt();
        maxSpirit = in.readInt();
        maxSpirit = 100;
        level = in.readShort();
        xpProgress = (int) in.readLong();
        baseVitality = in.readShort();
        baseStrength = in.readInt();
        baseAgility = in.readInt();
        souls = in.readInt();
        progressCount = in.readShort();
        specialLevel = in.readShort();
        specialMode = in.readBoolean();
        sceneName = in.readUTF();
        savedX = in.readShort();
        savedY = in.readShort();
        skillPoints = in.readInt();
        pendingSkillPoints = in.readInt();
        equipAtkA = in.readInt();
        equipDefA = in.readInt();
        statPowerA = in.readInt();
        extraDefA = in.readInt();
        for (int l = 0; l < equippedSlots.length; l++) {
            equippedSlots[l] = in.readInt();
        }
        // A stored frame id that differs from the current one frees the old image slot and loads
        // the new image before the id is replaced.
        short ids[] = frameIds;
        int i1 = ids.length;
        for (int j1 = 0; j1 < i1; j1++) {
            short id = in.readShort();
            if (id != ids[j1]) {
                ImageBank cache = ImageBank.getInstance();
                short slotId = ids[j1];
                cache.images[slotId] = null;
                ImageBank.getInstance().getImage(id);
                ids[j1] = id;
            }
        }
        // The inventory is rebuilt from scratch through addItemToInventory so itemMap and stacking
        // stay consistent; items saved as applied are put back in their equipment slots.
        itemMap.clear();
        inventory = new ScriptRunner[200];
        inventorySize = 0;
        short itemCount = in.readShort();
        for (int k1 = 0; k1 < itemCount; k1++) {
            ScriptRunner item = new ScriptRunner();
            item.load(in);
            addItemToInventory(item);
            if (item.isApplied()) {
                equipSlot(item);
            }
        }
        for (int l1 = 0; l1 < flags.length; l1++) {
            flags[l1] = in.readBoolean();
            Mercenary.experienceBySlot[l1] = in.readShort();
        }
        Game.readVariables();
        for (int i2 = 0; i2 < seqTableIds.length; i2++) {
            seqTableIds[i2] = in.readInt();
        }
        for (int j2 = 0; j2 < counters.length; j2++) {
            counters[j2] = in.readInt();
        }
        for (int k2 = 0; k2 < equippedSlots.length; k2++) {
            equippedSlots[k2] = in.readInt();
            slotsByType[0][k2] = in.readInt();
            slotsByType[1][k2] = in.readInt();
            slotsByType[2][k2] = in.readInt();
        }
        hardMode = in.readBoolean();
        rageUnlocked = in.readBoolean();
        // Each equipped item's effects are reapplied inside the unequipAll and reequipAll bracket,
        // the same order equipItem uses.
        for (int l2 = 0; l2 < equippedItems.length; l2++) {
            ScriptRunner other = equippedItems[l2];
            if (other != null) {
                unequipAll();
                other.apply();
                reequipAll();
            }
        }
        selectFirstConsumable();
        weaponCounts = new int[7];
        SkillInfo formSkills[] = new SkillInfo[7];
        System.arraycopy(weaponData, Game.weaponType * 7, formSkills, 0, 7);
        System.arraycopy(weaponCountsAll, Game.weaponType * 7, weaponCounts, 0, 7);
        weapons = formSkills;
        // equippedSlots becomes the stored array itself, not a copy, so later slot edits also
        // change slotsByType for this weapon type.
        equippedSlots = slotsByType[Game.weaponType];
        recalcStats();
    }

    /**
     * Writes the save layout read back by load; inventory entries follow in order after a short
     * count, so more than 32767 items would not fit the count.
     */
    final void write(DataOutputStream out) throws IOException {
        int i = weaponCountsAll.length;
        for (int j = 0; j < i; j++) {
            out.writeByte(weaponCountsAll[j]);
        }
        out.writeInt(gold);
        for (int k = 0; k < savedStats.length; k++) {
            out.writeShort(savedStats[k]);
        }
        out.writeUTF(label);
        out.writeShort(worldX);
        out.writeShort(worldY);
        out.writeByte(direction);
        out.writeShort(totalGold);
        out.writeShort(gold);
        out.writeShort(hp);
        out.writeInt(defense);
        out.writeInt(spirit);
        out.writeInt(maxSpirit);
        out.writeShort(level);
        out.writeLong(xpProgress);
        out.writeShort(baseVitality);
        out.writeInt(baseStrength);
        out.writeInt(baseAgility);
        out.writeInt(souls);
        out.writeShort(progressCount);
        out.writeShort(specialLevel);
        out.writeBoolean(specialMode);
        out.writeUTF(sceneName);
        out.writeShort(savedX);
        out.writeShort(savedY);
        out.writeInt(skillPoints);
        out.writeInt(pendingSkillPoints);
        out.writeInt(equipAtkA);
        out.writeInt(equipDefA);
        out.writeInt(statPowerA);
        out.writeInt(extraDefA);
        for (int l = 0; l < equippedSlots.length; l++) {
            out.writeInt(equippedSlots[l]);
        }
        for (int i1 = 0; i1 < frameIds.length; i1++) {
            out.writeShort(frameIds[i1]);
        }
        int j1 = inventorySize;
        out.writeShort(j1);
        for (int k1 = 0; k1 < j1; k1++) {
            inventory[k1].save(out);
        }
        for (int l1 = 0; l1 < flags.length; l1++) {
            out.writeBoolean(flags[l1]);
            out.writeShort(Mercenary.experienceBySlot[l1]);
        }
        Game.writeVariables();
        for (int i2 = 0; i2 < seqTableIds.length; i2++) {
            out.writeInt(seqTableIds[i2]);
        }
        for (int j2 = 0; j2 < counters.length; j2++) {
            out.writeInt(counters[j2]);
        }
        for (int k2 = 0; k2 < equippedSlots.length; k2++) {
            out.writeInt(equippedSlots[k2]);
            out.writeInt(slotsByType[0][k2]);
            out.writeInt(slotsByType[1][k2]);
            out.writeInt(slotsByType[2][k2]);
        }
        out.writeBoolean(hardMode);
        out.writeBoolean(rageUnlocked);
    }

    /**
     * Reads a slot by raw index 0 to 3, unlike getEquippedAt which takes an item kind.
     */
    public final ScriptRunner getEquippedAt2(int i) {
        return equippedItems[i];
    }

    /**
     * Stat ids 0 to 3 raise the A partials and 19 raises souls; other ids change nothing, but
     * stats are recalculated either way.
     */
    final void addStat(int i, int j) {
        switch (i) {
            case 0:
                equipAtkA += j;
                break;

            case 1:
                equipDefA += j;
                break;

            case 2:
                statPowerA += j;
                break;

            case 3:
                extraDefA += j;
                break;

            case 19:
                souls += j;
                break;

            default:
                break;
        }
        recalcStats();
    }

    /**
     * A consumable arrives as one object with quantity i that merges into any existing stack;
     * other items add the same reference i times, so the inventory holds i entries pointing to one
     * object.
     */
    public final void addItemCount(ScriptRunner item, int i) {
        if (item.data.isConsumable()) {
            item.quantity = i;
            addItemToInventory(item);
        } else {
            for (int j = 0; j < i; j++) {
                addItemToInventory(item);
            }
        }
    }

    /**
     * Refuses items above the hero's level with a dialog message. The item already in the same
     * kind's slot is reverted first, and both the revert and the new apply run while the shortcut
     * items' effects are removed, then restored by reequipAll. equipSlot and recalcStats follow so
     * slots and derived stats match.
     */
    public final boolean equipItem(ScriptRunner item) {
        ScriptRunner other = Game.hero.getEquippedAt(item.getKind());
                if (item.data.requiredLevel > Game.hero.level) {
            if (MIDlet.debugMode) {
                StringBuffer message = new StringBuffer();
                message.append(item.data.name).append("\u9700\u8981\u7B49\u7EA7").append(item.data.requiredLevel);
                message.append("\u60A8\u5F53\u524D\u7B49\u7EA7").append(Game.hero.level);
                message.append("\uFF0C\u7B49\u7EA7\u4E0D\u591F\u65E0\u6CD5\u88C5\u5907\u3002");
                Game.gamePanel.dialog.showText(message.toString().toCharArray());
            } else {
                Game.gamePanel.dialog.setText("\u7B49\u7EA7\u4E0D\u591F\u65E0\u6CD5\u88C5\u5907\u3002");
            }
            return false;
        }
        if (other != null) {
            Game.hero.unequipAll();
            other.revert();
            Game.hero.reequipAll();
        }
        Game.hero.unequipAll();
        item.apply();
        Game.hero.reequipAll();
        equipSlot(item);
        recalcStats();
        return true;
    }

    /**
     * Returns false when no checkpoint is stored; otherwise runs the scene script, makes it
     * current and clears the name so it runs only once.
     */
    public final boolean loadSavedScene() {
        if (sceneName.length() == 0) {
            return false;
        }
        ScriptInterpreter script = new ScriptInterpreter(sceneName);
        script.rewind();
        script.execute();
        Game.currentScript = script;
        sceneName = "";
        return true;
    }

    /**
     * A negative id only hides the shield. Otherwise both shield sprites are rebuilt from sprite
     * id i; A uses sequence 1 and is drawn behind the hero, B keeps its default sequence and is
     * drawn in front.
     */
    public final void startSpecialEffect(int i) {
        if (i < 0) {
            shieldOn = false;
            return;
        }
        shieldOn = true;
        if (shieldEffectA != null) {
            shieldEffectA.releaseResources();
        }
        if (shieldEffectB != null) {
            shieldEffectB.releaseResources();
        }
        shieldEffectA = new Sprite((short) i);
        shieldEffectB = new Sprite((short) i);
        shieldEffectA.seqId = 1;
        shieldEffectA.initAnimation();
        shieldEffectB.initAnimation();
    }

    /**
     * The stack count lives in itemMap's entry, not in the passed object, which is why the mapped
     * object is decremented and removed.
     */
    public final void removeItem(ScriptRunner item) {
        Object obj = itemMap.get(item.getId());
        if (obj != null) {
            if (item.data.isConsumable()) {
                // Consumables are a single map entry whose quantity is the stack count. That entry is
                // removed only when the count reaches 0.
                ScriptRunner other = (ScriptRunner) obj;
                other.quantity--;
                if (other.quantity <= 0) {
                    itemMap.remove(item.getId());
                    removeFromInventory(other);
                }
            } else {
                removeFromInventory(item);
            }
        }
    }

    /**
     * Checks whether item id i is held at least j times; a consumable compares its stack quantity.
     */
    public final boolean hasItemCount(int i, int j) {
        ScriptRunner item = (ScriptRunner) itemMap.get((short) i);
        if (item == null) {
            return false;
        }
        if (item.data.isConsumable()) {
            return item.quantity >= j;
        }
        int k = itemMap.size();
        int l = 0;
        for (int i1 = 0; i1 < k; i1++) {
            // Non-consumables are counted by item id (level) over the map entries.
            l = ((ScriptRunner) itemMap.valueAt(i1)).data.id == i ? l + 1 : l;
        }
        return l >= j;
    }

    public final ScriptRunner[] getEquipment() {
        return equippedItems;
    }

    /**
     * A consumable reports its stack quantity; any other item counts inventory entries with the
     * same data id.
     */
    public final int countItem(ScriptRunner item) {
        int i = 0;
        if (item.data.isConsumable()) {
            ScriptRunner other = (ScriptRunner) itemMap.get(item.getId());
            if (other != null) {
                i = other.quantity;
            }
        } else {
            // Non-consumables are counted by item id (level) over the inventory entries.
            for (int j = 0; j < inventorySize; j++) {
                if (inventory[j].data.id == item.data.id) {
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * Boss and elite kills give points that finishBattle turns into skill points.
     */
    final void addSkillPoints(int i) {
        pendingSkillPoints += i;
    }

    /**
     * Counts the equipped items of set i (the item id the set bonus is written on).
     */
    final int countSetPieces(int i) {
        int n = 0;
        for (int j = 0; j < equippedItems.length; j++) {
            if (equippedItems[j] != null && equippedItems[j].data.id == i) {
                n++;
            }
        }
        return n;
    }

    /**
     * Leaves a partner form as keys 5 and 14 do; with stopEffect the special buff ends too.
     */
    final void stepOutOfSpecial(boolean stopEffect) {
        if (form >= 3 && Game.partner != null) {
            restoreForm();
            Game.partner.stepPhase = 2;
            Game.partner.restartMotion();
            Game.partner = null;
        }
        if (stopEffect) {
            clearBuff();
        }
    }

    /**
     * Clears per-battle statistics; the current combo and kill counts are kept.
     */
    public final void resetCounters() {
        hitsDealt = 0;
        hitsTaken = 0;
        missCount = 0;
        dodgeCount = 0;
        bestCombo = 0;
    }

    public final void increaseCount(int i) {
        seqTableIds[i]++;
    }

    /**
     * Clears all skill levels and slot sets for every weapon type and moves gold into totalGold.
     * weaponCounts becomes 21 / 3 = 7 entries, and equippedSlots here is a separate array, not one
     * of slotsByType.
     */
    public final void resetSkillData() {
        int length = weaponCountsAll.length;
        equippedSlots = new int[4];
        equippedSlots[0] = -1;
        equippedSlots[1] = -1;
        equippedSlots[2] = -1;
        equippedSlots[3] = -1;
        slotsByType = new int[3][4];
        System.arraycopy(equippedSlots, 0, slotsByType[0], 0, equippedSlots.length);
        System.arraycopy(equippedSlots, 0, slotsByType[1], 0, equippedSlots.length);
        System.arraycopy(equippedSlots, 0, slotsByType[2], 0, equippedSlots.length);
        weaponCountsAll = new int[length];
        weaponCounts = new int[length / 3];
        totalGold += gold;
        gold = 0;
        savedStats = new int[3];
    }

    /**
     * Charge builds only once rage is unlocked or fullRage is set, and is capped at maxCharge: 98
     * plus 3 gives 100.
     */
    public final void addCharge(int i) {
        if (rageUnlocked || fullRage) {
            charge += i;
            if (charge >= maxCharge) {
                charge = maxCharge;
            }
        }
    }

    /**
     * The first item of an id goes into both itemMap and the inventory; only then is the full-set
     * check made. A repeated consumable only raises the mapped stack's quantity and the passed
     * object is not stored. A repeated non-consumable is added to the inventory only. Each path
     * reselects the auto-heal item because the held consumables may have changed.
     */
    public final void addItemToInventory(ScriptRunner item) {
        Object obj = itemMap.get(item.getId());
        if (obj == null) {
            itemMap.put(item.getId(), item);
            addToInventory(item);
            selectFirstConsumable();
            if (GameMenu.hasAllPieces()) {
                Achievements.getInstance().passiveSkillCount = 1;
            }
        } else if (item.data.isConsumable()) {
            ScriptRunner other = (ScriptRunner) obj;
            other.quantity += item.quantity;
            selectFirstConsumable();
        } else {
            addToInventory(item);
            selectFirstConsumable();
        }
    }

    /**
     * Turns pending skill points into spendable ones and resets the A partials before stats are
     * rebuilt.
     */
    public final void finishBattle() {
        skillPoints += pendingSkillPoints;
        pendingSkillPoints = 0;
        resetBaseStats();
        recalcStats();
    }

    /**
     * Only weapon type 2 reloads its four big spawn templates: i - 65 of 1 starts at template 99,
     * 2 at 103, anything else at 93. Example: i = 66 loads templates 99 to 102.
     */
    public final void loadSkillAnimations(int i) {
        if (Game.weaponType == 2) {
            int j = i - 65;
            int k = 93;
            if (j == 1) {
                k = 99;
            }
            if (j == 2) {
                k = 103;
            }
            bigTemplates = new RoleTemplate[4];
            for (int l = 0; l < bigTemplates.length; l++) {
                bigTemplates[l] = SpriteManager.getInstance().getTemplate(k + l);
            }
        }
    }

    public final int getEquipAttack() {
        return equipAtkA + equipAtkB + equipAtkD + equipAtkC + equipAtkE;
    }

    /**
     * Raises level i in the current slice and copies the slice back into weaponCountsAll at
     * weaponType * 7, so type 1 writes entries 7 to 13.
     */
    public final void upgradeSkill(int i) {
        weaponCounts[i]++;
        System.arraycopy(weaponCounts, 0, weaponCountsAll, weaponCounts.length * Game.weaponType, weaponCounts.length);
    }

    public final int getEquipDefense() {
        return equipDefA + equipDefB + equipDefD + equipDefC + equipDefE;
    }

    public final int getSkillLevel(int i) {
        return skillLevels[i - skillIdBase];
    }

    public final int getStatPowerSum() {
        return statPowerA + statPowerB + statPowerD + statPowerC + statPowerE;
    }

    /**
     * The spawn happens on the next onUpdate, not here.
     */
    public final void queueShout(int i) {
        shoutPending = true;
        shoutKind = i;
    }

    public final int getExtraDefense() {
        return extraDefA + extraDefB + extraDefD + extraDefC + extraDefE;
    }

    /**
     * Key codes -5 and 53 start an action script only when none is running: a partner form uses
     * the partner's handler 0, otherwise SpriteManager supplies the next action. Keys are cleared
     * so the press does not also act in onUpdate.
     */
    public final void handleSoftKey(int i) {
        switch (i) {
            case -5:
            case 53: {
                if (Game.currentScript != null && !Game.currentScript.isDone()) {
                    break;
                }
                ScriptInterpreter script;
                if (form >= 3 && Game.partner != null) {
                    script = Game.partner.findHandler(0);
                    script.rewind();
                } else {
                    script = SpriteManager.getInstance().findNextAction();
                }
                if (script != null) {
                    Game.currentScript = script;
                    Game.keys.reset();
                    Game.keys.lastMask = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Must run before onUpdate or paint. It creates the effect sprites, then reads the role file:
     * a skipped short, a byte count of behaviors, then a byte count of skill records. Each record
     * holds a short icon, two UTF strings, a cooldown byte times 10, byte-counted ints stored as
     * shorts in data, and byte-counted short levelCosts and levelValues. A read error only prints
     * its stack trace.
     */
    public final void init() {
        resetBaseStats();
        burstEffect = new Sprite((short) 35);
        burstEffect.initAnimation();
        auraEffect = new Sprite((short) 65);
        auraEffect.initAnimation();
        resultEffect = new Sprite((short) 78);
        resultEffect.initAnimation();
        if (Game.weaponType == 1) {
            auraEffect2 = new Sprite((short) 47);
            auraEffect2.initAnimation();
        }
        sharedGfx = ImageBank.getInstance().getImage(77);
        try {
            DataInputStream in = SpriteManager.getInstance().rolePackage.openStream(roleFileName);
            in.readShort();
            byte count = in.readByte();
            skillData = new Behavior[count];
            int i = 0;
            do {
                if (i >= count) {
                    break;
                }
                Behavior clip = Behavior.read(in);
                skillData[i] = clip;
                i++;
            } while (true);
            count = in.readByte();
            weaponData = new SkillInfo[count];
            for (int j = 0; j < count; j++) {
                SkillInfo skill = new SkillInfo();
                skill.iconIndex = in.readShort();
                skill.name = in.readUTF();
                skill.suffix = in.readUTF();
                skill.cooldownTime = in.readByte() * 10;
                byte length = in.readByte();
                skill.data = new short[length];
                for (int k = 0; k < length; k++) {
                    skill.data[k] = (short) in.readInt();
                }
                length = in.readByte();
                skill.levelCosts = new short[length];
                for (int l = 0; l < length; l++) {
                    skill.levelCosts[l] = in.readShort();
                }
                length = in.readByte();
                skill.levelValues = new short[length];
                for (int i1 = 0; i1 < length; i1++) {
                    skill.levelValues[i1] = in.readShort();
                }
                weaponData[j] = skill;
            }
            in.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // The weapon slice, form and standing motion are set only after the file is read, because
        // pickMotion reads skillData.
        loadTypeData();
        form = Game.weaponType;
        stepPhase = 2;
        setDirection(DIR_RIGHT);
        restartMotion();
        templateA = SpriteManager.getInstance().getTemplate(2);
        templateB = SpriteManager.getInstance().getTemplate(11);
        templateC = SpriteManager.getInstance().getTemplate(53);
        bigTemplates = new RoleTemplate[4];
        for (int i1 = 0; i1 < bigTemplates.length; i1++) {
            bigTemplates[i1] = SpriteManager.getInstance().getTemplate(i1 + 93);
        }
        smallTemplates = new RoleTemplate[2];
        for (int i2 = 0; i2 < smallTemplates.length; i2++) {
            smallTemplates[i2] = SpriteManager.getInstance().getTemplate(i2 + 97);
        }
        // Creates the shortcut items 400 to 404 and adds them to the inventory before stats are
        // rebuilt.
        skillLevels = new int[5];
        shortcutItems = new ScriptRunner[5];
        for (int j2 = 0; j2 < 5; j2++) {
            shortcutItems[j2] = new ScriptRunner(Game.getItem((short) (j2 + skillIdBase)));
            addItemToInventory(shortcutItems[j2]);
        }
        LevelRepository.getInstance().init();
        xpNeeded = level * 2 * level + level * 50;
        recalcStats();
        selectFirstConsumable();
    }

    /**
     * Forms 0 to 2 are weapon types: switching stores the current slot set under the old form,
     * updates Game.weaponType and its script variable, and loads the new type's slice and slots.
     * Forms 3 and up are partner forms that keep the current weapon data; prevForm lets
     * restoreForm go back.
     */
    public final void setForm(int i) {
        if (form == i) {
            return;
        }
        slotsByType[form] = equippedSlots;
        prevForm = form;
        form = i;
        if (form <= 2) {
            Game.weaponType = form;
            Game.setVar("\u6B66\u5668\u7C7B\u578B", Game.weaponType);
            loadTypeData();
            equippedSlots = slotsByType[form];
        }
        restartMotion();
    }

    /**
     * Example: form 1 in phase 4 reads skillData[1 * 11 + 4] = skillData[15].
     */
    @Override
    public final void pickMotion() {
        int i = stepPhase;
        int j = form * actionStride + i;
        behavior = skillData[j];
    }

    public final void heal(int i) {
        hp += i;
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    public final ScriptRunner findItem(int i) {
        Object obj = itemMap.get((short) i);
        if (obj == null) {
            return null;
        } else {
            return (ScriptRunner) obj;
        }
    }

    /**
     * Phase 5 shows the aura; phases 7 and up refresh the HUD.
     */
    public final void updateSpecialState() {
        if (stepPhase == 5) {
            auraShown = true;
        }
        if (stepPhase >= 7) {
            Game.gamePanel.refreshHud();
        }
    }

    /**
     * The behavior must be chosen before refreshState and initAnimation so the animation starts on
     * the new motion; apply then pushes its settings onto the hero.
     */
    @Override
    public final void restartMotion() {
        pickMotion();
        refreshState(true);
        initAnimation();
        behavior.apply(this);
    }

    public final boolean hasItem(int i) {
        Object obj = itemMap.get((short) i);
        return obj != null;
    }

    /**
     * Starts the invincibility that onUpdate ends after 51 updates, and resumes the AI that
     * onDeath suspended.
     */
    public final void startInvincible() {
        invincibleFlag = true;
        invincibleTimer = 0;
        aiSuspended = false;
    }

    /**
     * Levels as often as the gain allows, with levelUp recomputing xpNeeded each time. At level 1
     * (needs 52) a gain of 60 reaches level 2 with 8 left over toward its 108.
     */
    final void addExperience(int i) {
        xpProgress += i;
        while (xpProgress >= xpNeeded) {
            xpProgress -= xpNeeded;
            levelUp();
        }
    }

    /**
     * Clears any remaining buff time and allows charge to build through addCharge.
     */
    public final void unlockRage() {
        specialTimer = 0;
        fullRage = false;
        rageUnlocked = true;
    }

    /**
     * A negative level turns special mode off but keeps the last specialLevel.
     */
    final void setSpecialLevel(int i) {
        if (i < 0) {
            specialMode = false;
        } else {
            specialLevel = i;
            specialMode = true;
        }
    }

    /**
     * Starts the rage buff itself, called from onAnimationEnd when phase 3 ends: 100 updates, or
     * Integer.MAX_VALUE with fullRage. chargeEffect starts on the moving sequence for the current
     * facing.
     */
    public final void onRespawn() {
        startSpecial(100);
        if (fullRage) {
            startSpecial(Integer.MAX_VALUE);
        }
        chargeEffect = new Sprite((short) 61);
        chargeEffect.seqId = (short) (forward ? 1 : 0);
        chargeEffect.initAnimation();
        chargeEffect.worldX = worldX;
        chargeEffect.worldY = worldY;
    }

    // Equips the strongest usable item of the given kind, if one is equipped in the first slot.
    public final void useSkillItem(int i) {
        // Nothing happens unless slot 0 is already filled.
        ScriptRunner best = null;
        ScriptRunner current = equippedItems[0];
        if (current != null) {
            int k = 0;
            int bestValue = 0;
            while (k < inventorySize) {
                ScriptRunner candidate = inventory[k];
                int value;
                if (candidate.getKind() == i && candidate.data.requiredLevel <= Game.hero.level) {
                    value = candidate.collectParams()[4];
                    // Keeps the highest collectParams()[4] value among items of the wanted kind
                    // the hero's level allows; ties keep the earlier item, and while the best
                    // value is still 0 any later match replaces it.
                    if (bestValue != 0 && value <= bestValue) {
                        value = bestValue;
                        candidate = best;
                    }
                } else {
                    value = bestValue;
                    candidate = best;
                }
                k++;
                best = candidate;
                bestValue = value;
            }
            if (best != null) {
                if (current != null) {
                    current.revert();
                    removeEquipped(current);
                }
                best.apply();
                equipSlot(best);
                Game.gamePanel.refreshEquipment();
            }
        }
    }

    /**
     * Hides the companion and shows the revive sprite above the hero for 30 frames, counted in
     * paint.
     */
    public final void showReviveEffect() {
        Game.companion.setEnabled(false);
        reviveCount = 30;
        reviveEffect = new Sprite((short) 57);
        reviveEffect.seqId = 1;
        reviveEffect.initAnimation();
    }

    /**
     * Milliseconds since the last hit of the chain; with lastHitTime 0 it is the full update time,
     * which keeps the combo reset active.
     */
    public final int getTimeSinceHit() {
        return (int) (GameCanvas.lastUpdateTime - lastHitTime);
    }

    @Override
    public final void onUpdate() {
        // Nothing updates while a menu is busy. Auto-heal runs before the death check so a
        // consumable can still save the hero.
        if (Game.gamePanel != null && !Game.gamePanel.menuBusy) {
            useAutoHealItem();
            if (hp <= 0) {
                onDeath();
            } else {
                int length = weapons.length;
                for (int j = 0; j < length; j++) {
                    SkillInfo skill = weapons[j];
                    if (skill.cooldown > 0) {
                        skill.cooldown--;
                    }
                }
                // After 1.5 seconds without a landed hit the combo ends and auto-aim switches off.
                if (getTimeSinceHit() > 1500) {
                    Game.gamePanel.autoAim = false;
                    combo = 0;
                }
                if (specialActive) {
                    specialTimer--;
                    if (specialTimer <= 0) {
                        specialActive = false;
                        stopSkillEffect();
                    }
                }
                if (invincibleFlag) {
                    invincibleTimer++;
                    if (invincibleTimer > 50) {
                        invincibleFlag = false;
                    }
                }
                // The shout spawns a non-player role with no shadow in front of the hero; the
                // label is a fixed prefix plus a random number so spawns usually get distinct
                // labels. Kinds 0 to 2 use templates A to C, kinds 3 to 6 the big templates with
                // getDamage as attack, and 7 and up the small templates with plain attack.
                if (shoutPending) {
                    shoutPending = false;
                    Role character1;
                    if (shoutKind == 0) {
                        character1 = new Role(templateA);
                        character1.label = "\u5927\u62DB" + Game.randomInt(0, 100000);
                        character1.showShadow = false;
                        character1.isNpc = true;
                        if (forward) {
                            character1.setDirection(DIR_RIGHT);
                            character1.moveTo(worldX + 40, worldY);
                        } else {
                            character1.setDirection(DIR_LEFT);
                            character1.moveTo(worldX - 40, worldY);
                        }
                        character1.stepPhase = 2;
                        character1.restartMotion();
                        SpriteManager.getInstance().addSprite(character1);
                    } else if (shoutKind == 1) {
                        character1 = new Role(templateB);
                        character1.label = "\u5927\u62DB" + Game.randomInt(0, 100000);
                        character1.showShadow = false;
                        character1.isNpc = true;
                        if (forward) {
                            character1.moveTo(worldX, worldY);
                        } else {
                            character1.setDirection(DIR_LEFT);
                            character1.moveTo(worldX, worldY);
                        }
                        character1.stepPhase = 2;
                        character1.restartMotion();
                        SpriteManager.getInstance().addSprite(character1);
                    } else if (shoutKind == 2) {
                        character1 = new Role(templateC);
                        character1.label = "\u5927\u62DB" + Game.randomInt(0, 100000);
                        character1.showShadow = false;
                        character1.isNpc = true;
                        if (forward) {
                            character1.moveTo(worldX, worldY);
                        } else {
                            character1.setDirection(DIR_LEFT);
                            character1.moveTo(worldX, worldY);
                        }
                        character1.stepPhase = 2;
                        character1.restartMotion();
                        SpriteManager.getInstance().addSprite(character1);
                    } else if (shoutKind >= 3 && shoutKind < 7) {
                        int k = shoutKind - 3;
                        character1 = new Role(bigTemplates[k]);
                        character1.label = "\u5927\u62DB" + Game.randomInt(0, 100000);
                        character1.showShadow = false;
                        character1.isNpc = true;
                        character1.attack = getDamage();
                        if (forward) {
                            character1.moveTo(worldX + 32, worldY - 35);
                        } else {
                            character1.setDirection(DIR_LEFT);
                            character1.moveTo(worldX - 32, worldY - 35);
                        }
                        character1.stepPhase = 2;
                        character1.restartMotion();
                        SpriteManager.getInstance().addSprite(character1);
                    } else {
                        int l = shoutKind - 7;
                        character1 = new Role(smallTemplates[l]);
                        character1.label = "\u5927\u62DB" + Game.randomInt(0, 100000);
                        character1.showShadow = false;
                        character1.isNpc = true;
                        character1.attack = attack;
                        if (forward) {
                            character1.moveTo(worldX + 48, worldY);
                        } else {
                            character1.setDirection(DIR_LEFT);
                            character1.moveTo(worldX - 48, worldY);
                        }
                        character1.stepPhase = 2;
                        character1.restartMotion();
                        SpriteManager.getInstance().addSprite(character1);
                    }
                }
                // While the level-up effect plays the hero neither takes input nor moves.
                if (!levelUpShown) {
                    behavior.apply(this);
                    // A break out of this block skips the rest of input handling, but partner
                    // sync, regeneration, movement and tile scripts below still run.
                    input: {
                        if (!Game.gamePanel.transition) {
                            if (specialCooldown > 0) {
                                specialCooldown--;
                            }
                            // Phases 3, 5, 6 and 9 ignore input until their animation ends.
                            if (stepPhase != 6 && stepPhase != 9 && stepPhase != 5 && stepPhase != 3 && enabled) {
                                KeyState keys = Game.keys;
                                // In partner form keys 5 and 14 leave the form, and key 9 is
                                // swallowed before it can cast.
                                if (form >= 3) {
                                    if (keys.isPressed(5) || keys.isPressed(14)) {
                                        restoreForm();
                                        Game.partner.stepPhase = 2;
                                        Game.partner.restartMotion();
                                        Game.partner = null;
                                        break input;
                                    }
                                    if (keys.isPressed(9)) {
                                        break input;
                                    }
                                }
                                if (!specialActive && form < 3 && stepPhase != 4
                                        && (keys.isPressed(1) || keys.isPressed(3) || keys.isPressed(7) || keys.isPressed(9))) {
                                    if (!casting && !weaponLocked && !Game.gamePanel.busy) {
                                        SkillInfo skill;
                                        int j2;
                                        // Keys 1, 3, 7 and 9 map to slots 0 to 3; with several
                                        // pressed the later check wins, and j2 is the slotted
                                        // skill's level.
                                        if (keys.isPressed(1) && equippedSlots[0] >= 0) {
                                            skill = weapons[equippedSlots[0]];
                                            j2 = weaponCounts[equippedSlots[0]];
                                        } else {
                                            skill = null;
                                            j2 = 0;
                                        }
                                        if (keys.isPressed(3) && equippedSlots[1] >= 0) {
                                            skill = weapons[equippedSlots[1]];
                                            j2 = weaponCounts[equippedSlots[1]];
                                        }
                                        if (keys.isPressed(7) && equippedSlots[2] >= 0) {
                                            skill = weapons[equippedSlots[2]];
                                            j2 = weaponCounts[equippedSlots[2]];
                                        }
                                        if (keys.isPressed(9) && equippedSlots[3] >= 0) {
                                            skill = weapons[equippedSlots[3]];
                                            j2 = weaponCounts[equippedSlots[3]];
                                        }
                                        if (skill != null && skill.data[0] == 0) {
                                            if (skill.cooldown > 0) {
                                                keys.reset();
                                                keys.lastMask = 0;
                                            } else if (spirit < skillCosts[j2]) {
                                                Game.gamePanel.dialog.setText("\u7CBE\u795E\u529B\u4E0D\u8DB3\uFF0C\u65E0\u6CD5\u53D1\u52A8\u6280\u80FD");
                                            } else {
                                                int k2 = skillCosts[j2];
                                                spirit -= k2;
                                                if (spirit < 0) {
                                                    spirit = 0;
                                                }
                                                // This restores the spirit + stamina = 200
                                                // relation after the cost is paid.
                                                stamina = 200 - spirit;
                                                Game.gamePanel.refreshHud();
                                                burstEffect.initAnimation();
                                                burstShown = true;
                                                casting = true;
                                                stepPhase = 0;
                                                // The skill's effect type picks the cast motion
                                                // within the form's row of skillData, and castBonus
                                                // joins getDamage while casting.
                                                int l2 = skill.getEffectType(j2);
                                                castBonus = skill.getEffectValue(j2);
                                                int i3 = l2 + form * actionStride;
                                                behavior = skillData[i3];
                                                setDirection(forward ? DIR_RIGHT : DIR_LEFT);
                                                refreshState(true);
                                                initAnimation();
                                                behavior.apply(this);
                                                keys.reset();
                                                keys.lastMask = 0;
                                                skill.cooldown = skill.cooldownTime;
                                            }
                                        }
                                    }
                                } else if (keys.isPressed(16)) {
                                    int kind;
                                    switch (Game.weaponType) {
                                        case 0:
                                            kind = 6;
                                            break;

                                        case 1:
                                            kind = 7;
                                            break;

                                        case 2:
                                            kind = 1;
                                            break;

                                        default:
                                            kind = 0;
                                            break;
                                    }
                                    useSkillItem(kind);
                                    keys.reset();
                                    keys.lastMask = 0;
                                } else {
                                    // In any phase but 0 the attack key starts the combo here;
                                    // while already attacking, onAnimationEnd continues it.
                                    if (keys.isPressed(5) || keys.isPressed(14)) {
                                        if (stepPhase != 0 && !Game.gamePanel.busy) {
                                            // Each basic attack step costs 3 stamina through
                                            // spendStamina, so below 3 the attack is refused.
                                            if (3 > stamina) {
                                                if (Game.companion == null || !Game.companion.isAttached()
                                                        || !Game.companion.enabled) {
                                                    Game.gamePanel.showMessage(lowPowerText);
                                                }
                                                keys.reset();
                                                keys.lastMask = 0;
                                                break input;
                                            }
                                            spendStamina();
                                            stepPhase = 0;
                                            setDirection(!forward ? DIR_LEFT : DIR_RIGHT);
                                            if (!tryStartSpecialMove()) {
                                                restartMotion();
                                                autoSwitchTarget();
                                                updateChargeEffect(0);
                                            }
                                            break input;
                                        }
                                        if (casting) {
                                            keys.reset();
                                            keys.lastMask = 0;
                                            break input;
                                        }
                                    }
                                    // Rage can start only from phase 2 with a full gauge, rage
                                    // available, weapons usable, an enabled companion and no
                                    // partner; otherwise the press is discarded.
                                    if (!specialActive && stepPhase == 2 && keys.isPressed(15) && charge == maxCharge) {
                                        if (!fullRage && !rageUnlocked || weaponLocked || Game.companion == null
                                                || !Game.companion.enabled || Game.partner != null) {
                                            keys.reset();
                                            keys.lastMask = 0;
                                        } else {
                                            Game.gamePanel.autoAim = false;
                                            specialReady = true;
                                            charge = 0;
                                            stepPhase = 3;
                                            restartMotion();
                                            keys.reset();
                                            keys.lastMask = 0;
                                        }
                                    } else if (stepPhase != 0 && stepPhase != 4) {
                                        // Keys 11/2 move up, 13/8 down, 10/4 left and 12/6 right.
                                        // With none held, phase 2 just clears keys and phase 1
                                        // returns to standing.
                                        if (!keys.isPressed(11) && !keys.isPressed(2)) {
                                            if (!keys.isPressed(13) && !keys.isPressed(8)) {
                                                if (!keys.isPressed(10) && !keys.isPressed(4)) {
                                                    if (!keys.isPressed(12) && !keys.isPressed(6)) {
                                                        if (stepPhase == 2) {
                                                            keys.reset();
                                                            keys.lastMask = 0;
                                                        } else if (!keys.isPressed(11) && !keys.isPressed(2) && !keys.isPressed(13)
                                                                && !keys.isPressed(8) && !keys.isPressed(10) && !keys.isPressed(4)
                                                                && !keys.isPressed(12) && !keys.isPressed(6)) {
                                                            stepPhase = 2;
                                                            restartMotion();
                                                            keys.reset();
                                                            keys.lastMask = 0;
                                                        }
                                                    } else {
                                                        setAttackDirection(DIR_RIGHT);
                                                    }
                                                } else {
                                                    setAttackDirection(DIR_LEFT);
                                                }
                                            } else {
                                                setAttackDirection(DIR_DOWN);
                                            }
                                        } else {
                                            setAttackDirection(DIR_UP);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A partner copies the hero's phase and facing whenever they differ.
                    if (Game.partner != null
                            && (Game.partner.stepPhase != stepPhase || Game.partner.direction != direction)) {
                        Game.partner.stepPhase = stepPhase;
                        Game.partner.setDirection(direction);
                        Game.partner.applyBehavior();
                        Game.partner.restartMotion();
                    }
                    // Each update pulls the pair one point toward 100/100: stamina 97 with spirit
                    // 103 becomes 98 and 102.
                    if (stamina + 1 <= 100) {
                        stamina++;
                        spirit = 200 - stamina;
                    }
                    if (spirit + 1 <= 100) {
                        spirit++;
                        stamina = 200 - spirit;
                    }
                    if (routed) {
                        stepTowardTarget(false);
                    } else if (this.moveSpeed != 0) {
                        SpriteManager sprites = SpriteManager.getInstance();
                        Character partner = Game.partner;
                        int speed = this.moveSpeed;
                        // With a partner both destinations are computed, and neither moves unless
                        // both pass the sprite and map checks, so the two stay together.
                        if (partner != null) {
                            computeDestination(this, direction, speed);
                            partner.computeDestination(partner, direction, speed);
                            if (sprites.resolveCollision(this)) {
                                if (sprites.resolveCollision(partner)
                                        && Game.map.tryMove(this, direction, this.worldX, worldY, this.destX, this.destY)
                                        && Game.map.tryMove(partner, direction, partner.worldX, partner.worldY, partner.destX, partner.destY)) {
                                    partner.runAi();
                                    Game.sceneLayers.move(this, this.destX, this.destY);
                                    Game.sceneLayers.move(partner, partner.destX, partner.destY);
                                }
                            }
                        } else {
                            computeDestination(this, direction, speed);
                            if (!sprites.resolveCollision(this)) {
                                if (this.worldX != this.destX || worldY != this.destY) {
                                    Game.sceneLayers.move(this, this.destX, this.destY);
                                }
                            } else {
                                Game.map.resolveCollisionAt(this, direction, this.worldX, worldY, this.destX, this.destY, false, false);
                            }
                        }
                    }
                    Game.gamePanel.update();
                    // Tile scripts start only when no other script is running. Returning here
                    // leaves attackQueued set for the next update.
                    if (Game.currentScript == null || Game.currentScript.isDone()) {
                        int i1 = this.worldX;
                        int j1 = worldY;
                        ScriptInterpreter script = Game.map.getTileEntry(i1, j1);
                        if (script != null) {
                            casting = false;
                            script.rewind();
                            Game.currentScript = script;
                            script.execute();
                            if (Game.currentScript.isDone()) {
                                Game.currentScript = null;
                            }
                            return;
                        }
                    }
                    attackQueued = false;
                }
            }
        }
    }

    // Attack value; the top bit marks a critical hit.
    @Override
    public final int getDamage() {
        int i;
        if (specialQueued) {
            i = Integer.MAX_VALUE;
        } else {
            int power = this.attack;
            if (casting) {
                power += castBonus + castBonus * skillDamagePercent / 100;
            }
            if (specialActive) {
                i = power * 3;
            } else {
                int spread = power / 10;
                i = power + Game.randomInt(-spread, spread);
                if (Game.randomInt(0, 100) < critChance / 5) {
                    // The top bit flags a critical hit; receivers mask it off, as takeHit does
                    // with 0xffffff.
                    i |= 0x80000000;
                }
            }
        }
        return i;
    }

    /**
     * Phases 4, 5 and 6 return to standing; the end of phase 3 starts the rage buff through
     * onRespawn; phase 8 returns to standing; other non-zero phases loop their animation.
     */
    @Override
    final void onAnimationEnd() {
        if (stepPhase != 4 && stepPhase != 5 && stepPhase != 6) {
            if (stepPhase == 3) {
                specialReady = false;
                stepPhase = 2;
                restartMotion();
                onRespawn();
            } else if (stepPhase == 8) {
                stepPhase = 2;
                restartMotion();
            } else if (stepPhase != 0) {
                restartAnimation();
            } else {
                if (stepPhase == 0) {
                    if (specialQueued) {
                        specialQueued = false;
                        stepPhase = 2;
                        restartMotion();
                        return;
                    }
                    specialQueued = false;
                }
                // While a script runs, combo steps advance on their own until behavior.getCount is
                // reached, then the attack resets.
                if (Game.currentScript != null && !Game.currentScript.isDone()) {
                    stepIndex++;
                    if (stepIndex >= behavior.getCount()) {
                        comboReady = true;
                        resetAttack();
                    } else {
                        seqId = behavior.pickFrame(direction, stepIndex, forward);
                        restartAnimation();
                        behavior.apply(this);
                        updateChargeEffect(0);
                    }
                } else {
                    // Without a script the combo continues only while the attack key is held and
                    // at least 3 stamina remains; each step costs 3, and past the last step
                    // stepIndex wraps to 0.
                    KeyState keys = Game.keys;
                    if (!keys.isPressed(5) && !keys.isPressed(14)) {
                        resetAttack();
                    } else if (3 > stamina) {
                        resetAttack();
                    } else {
                        spendStamina();
                        if (!tryStartSpecialMove()) {
                            stepIndex++;
                            if (stepIndex >= behavior.getCount()) {
                                comboReady = true;
                                stepIndex = 0;
                            }
                            seqId = behavior.pickFrame(direction, stepIndex, forward);
                            restartAnimation();
                            behavior.apply(this);
                            updateChargeEffect(0);
                        }
                    }
                }
            }
        } else {
            stepPhase = 2;
            restartMotion();
        }
    }

    /**
     * Switches back without setForm, so the slot sets are not touched.
     */
    public final void restoreForm() {
        form = prevForm;
        restartMotion();
    }

    /**
     * Reverts the five shortcut items' effects; pair it with reequipAll, which reapplies them and
     * recalculates stats.
     */
    public final void unequipAll() {
        int i = shortcutItems.length;
        for (int j = 0; j < i; j++) {
            shortcutItems[j].revert();
        }
    }

    public final void reequipAll() {
        int i = shortcutItems.length;
        for (int j = 0; j < i; j++) {
            shortcutItems[j].apply();
        }
        recalcStats();
    }
}
