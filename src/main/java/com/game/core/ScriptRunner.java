/*
 * Interprets an item's attribute data, a sequence of shorts in which each op code is followed by
 * its operands, in several ways: as display text, as stat changes added to or removed from the
 * global hero, as a table of raw parameters, and as a level requirement. Each pass first points
 * the one static reader at the item's data and reads op codes until its end. Ops 10 and 11 consume
 * nested blocks and then move the reader to the end. Because the reader is static, passes over
 * different runners must not interleave, and revert must follow apply at the same level.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ScriptRunner {
    /**
     * Must be set, by the item constructor or by load, before any other method runs, since each of
     * them reads it.
     */
    Item data;
    /**
     * Chooses which block op 10 uses: level n skips the first n-1 blocks, so the default 1 uses
     * the first block.
     */
    int level = 1;
    int quantity = 1;

    /**
     * Persisted by save and load; apply sets it and revert clears it, but the flag alone triggers
     * neither.
     */
    private boolean applied;
    private int setPieces;  // the set piece count that op 11 last applied its tiers for

    int requiredLevel;     // level required by a leveled script, 0 until read
    /**
     * Replaced by a fresh array on each collectParams call, so an array returned earlier is not
     * overwritten by a later call.
     */
    private static int[] scratchParams = new int[20];
    /**
     * Shared by every runner; each pass resets it with setData, so one pass must finish before
     * another starts.
     */
    private static ByteReader reader = new ByteReader();

    public ScriptRunner() {}

    public ScriptRunner(Item data) { this.data = data; }

    /**
     * Consumes one op's operands from r and returns its display text, empty for ops that show
     * nothing; the default case reads no operand.
     */
    private String toText(ByteReader r, int op) {
        String o;
        switch (op) {
            case 18: r.readShort(); o = ""; break;
            case 17: r.readShort(); o = ""; break;
            // Op 0's line is left out when its value is zero, but the operand is still consumed.
            case 0: { short v = r.readShort(); o = (v!=0) ? Item.attributeNames[op]+(int)v : ""; break; }
            // Each of these prints the label attributeNames holds at the op's index followed by
            // the signed value, e.g. the label then 15.
            case 1:o=Item.attributeNames[op]+(int)r.readShort();break;
            case 2:o=Item.attributeNames[op]+(int)r.readShort();break;
            case 3:o=Item.attributeNames[op]+(int)r.readShort();break;
            case 4:o=Item.attributeNames[op]+(int)r.readShort();break;
            case 5:o=Item.attributeNames[op]+(int)r.readShort();break;
            case 6:o=Item.attributeNames[op]+(int)r.readShort();break;
            case 7:o=Item.attributeNames[op]+(int)r.readShort();break;
            case 8:o=Item.attributeNames[op]+(int)r.readShort();break;
            case 12:o=Item.attributeNames[op]+(int)r.readShort();break;
            case 13:o=Item.attributeNames[op]+(int)r.readShort();break;
            case 14:o=Item.attributeNames[op]+(int)r.readShort();break;
            case 15:o=Item.attributeNames[op]+(int)r.readShort();break;
            case 16:o=Item.attributeNames[op]+(int)r.readShort();break;
            // set bonus: colour depends on the number of equipped pieces
            case 11: {
                // c is the piece count the first tier needs; p counts the hero's equipped pieces
                // of this item's set.
                short c = r.readShort();
                int p = Game.hero.countSetPieces(data.id);
                StringBuffer sb = new StringBuffer();
                // A reached tier gets the first colour code and an unreached one the second, up to
                // the closing brace; e.g. c=2, c2=4, p=3 marks the first tier reached and the
                // second not.
                if (p >= c) sb.append("{0x9b6549"); else sb.append("{0xccccc4");
                sb.append(c).append("件套");
                // Tier ops are rendered recursively until a negative terminator, which is
                // consumed.
                for (short r_op=r.readShort();r_op>=0;r_op=r.readShort()) sb.append(this.toText(r,r_op));
                sb.append("}");
                short c2 = r.readShort();
                if (p >= c2) sb.append("{0x9b6549"); else sb.append("{0xccccc4");
                sb.append("&").append(c2).append("件套");
                for (short r_op=r.readShort();r_op>=0;r_op=r.readShort()) sb.append(this.toText(r,r_op));
                sb.append("}");
                // Anything after the two tiers is skipped, and the jump to the end stops the
                // caller's loop.
                r.pos = this.data.attributeData.length;
                o = sb.toString();
                break;
            }
            // leveled block: skip the blocks of the lower levels
            case 10: {
                StringBuffer sb = new StringBuffer();
                this.requiredLevel = r.readShort();
                // Each skipped block ends in -1; e.g. level 3 skips two blocks and shows the
                // third.
                for (int i=0;i<this.level-1;i++) { while(r.readShort()!=-1){} }
                // Reads one block up to its negative terminator; the first short after op 10 is
                // the level required, kept in requiredLevel for isReady.
                for (short r_op; (r_op=r.readShort())>=0;) sb.append(this.toText(r,r_op));
                r.pos = this.data.attributeData.length;
                o = sb.toString();
                break;
            }
            default: o=""; break;
        }
        return o;
    }

    /**
     * Reads op's operands from the shared reader and changes the hero; revertOp undoes each op by
     * reading the same operands, so the data must not change between them.
     */
    private void applyOp(int op) {
        Hero hero = Game.hero;
        switch (op) {
            case 0:   hero.equipAtkB  += reader.readShort(); break;
            case 1:   hero.equipDefB    += reader.readShort(); break;
            case 2:   hero.statPowerB    += reader.readShort(); break;
            case 3:   hero.extraDefB  += reader.readShort(); break;
            case 4:   hero.attackBonus += reader.readShort(); break;
            case 5:   hero.critBonus  += reader.readShort(); break;
            case 6:   hero.extraHp  += reader.readShort(); break;
            case 7:   hero.defenseBonus += reader.readShort(); break;
            case 12: {  // same percentage on the four base attributes
                short c = reader.readShort();
                hero.equipAtkD = 0;
                // Each D field becomes c percent of its A field, truncated: c=10 with
                // equipAtkA=250 gives 25. It is assigned, not added, so applying twice still
                // leaves one share.
                hero.equipAtkD = Game.hero.equipAtkA* c/100;
                hero.equipDefD = 0;
                hero.equipDefD = Game.hero.equipDefA* c/100;
                hero.statPowerD = 0;
                hero.statPowerD = Game.hero.statPowerA* c/100;
                hero.extraDefD = 0;
                hero.extraDefD = c* Game.hero.extraDefA/100;
                break;
            }
            case 13:  hero.skillDamagePercent = reader.readShort(); break;
            case 14:
                hero.agilityBonus = 0;
                // Percentage of the current defense with integer truncation: operand 20 with
                // getDefense 57 gives 1140/100 = 11.
                hero.agilityBonus =   reader.readShort() * Game.hero.getDefense()/100;
                break;
            case 15:
                hero.baseDefense = 0;
                hero.baseDefense = reader.readShort() * Game.hero.getDefensePower()/100;
                break;
            case 16:
                hero.extraAttack = 0;
                hero.extraAttack = reader.readShort() * Game.hero.getAttackPower()/100;
                break;
            case 17:  hero.addSkillLevel( (int)reader.readShort(), 1); break;  // skill
            case 18:  // skin
                // The form follows the item category; other categories keep the current form.
                if(data.category==1)hero.setForm(0);
                if(data.category==6)hero.setForm(1);
                if(data.category==7)hero.setForm(2);
                hero.updateWeaponEffects();
                short sk = reader.readShort();
                // Slot 4 of frameIds holds the skin frame: the old cached image is dropped before
                // the id is replaced, then the new image is loaded.
                int slot = 4;
                 hero.loadSkillAnimations(sk);
                ImageBank.getInstance().images[ hero.frameIds[slot]] = null;
                hero.frameIds[slot] = sk;
                ImageBank.getInstance().getImage(sk);
                break;
            case 10: {
                this.requiredLevel = reader.readShort();
                for (int i=0;i<this.level-1;i++) { while(reader.readShort()!=-1){} }
                for (short r_op; (r_op=reader.readShort())>=0;) this.applyOp((int)r_op);
                reader.pos = this.data.attributeData.length;
                break;
            }
            case 11: {  // set bonus by number of equipped pieces
                short c = reader.readShort();
                int p = this.setPieces = Game.hero.countSetPieces(data.id);
                // Below the first threshold nothing is applied, and the second tier is reached
                // only after the first, so tiers stack: c=2, c2=4, p=4 applies both.
                if (p < c) { reader.pos = this.data.attributeData.length; break; }
                for (short r_op=reader.readShort();r_op>=0;r_op=reader.readShort()) this.applyOp((int)r_op);
                c = reader.readShort();
                if (p < c) { reader.pos = this.data.attributeData.length; break; }
                for (short r_op=reader.readShort();r_op>=0;r_op=reader.readShort()) this.applyOp((int)r_op);
                reader.pos = this.data.attributeData.length;
                break;
            }
        }
    }

    /**
     * Stores each op's operand in p at the op's index so callers can compare values by op; ops 17
     * and 18 are consumed without being stored.
     */
    private void readParams(ByteReader r, int[] p, int op) {
        switch (op) {
            case 0: p[0] = r.readShort(); break;
            case 1: p[1] = r.readShort(); break;
            case 2: p[2] = r.readShort(); break;
            case 3: p[3] = r.readShort(); break;
            case 4: p[4] = r.readShort(); break;
            case 5: p[5] = r.readShort(); break;
            case 6: p[6] = r.readShort(); break;
            case 7: p[7] = r.readShort(); break;
            case 18: r.readShort(); break;
            case 17: r.readShort(); break;
            case 12: p[12] = r.readShort(); break;
            case 13: p[13] = r.readShort(); break;
            case 14: p[14] = r.readShort(); break;
            case 15: p[15] = r.readShort(); break;
            case 16: p[16] = r.readShort(); break;
            case 10: {
                // Only the block for the current level contributes, as in applyOp.
                this.requiredLevel = r.readShort();
                for (int i=0;i<this.level-1;i++) { while(r.readShort()!=-1){} }
                for (short op2;(op2=r.readShort())>=0;) this.readParams(r,p,op2);
                r.pos = this.data.attributeData.length;
                break;
            }
        }
    }

    /**
     * True only for ids 316, 317 and 318.
     */
    static boolean isSpecialId(short id) {
        short[] sp = {316, 317, 318};
        for (short s : sp) if (id == s) return true;
        return false;
    }

    /**
     * Undoes applyOp: additive ops subtract, the percentage and skill-damage ops reset their field
     * to zero, op 17 lowers the skill level by one, and op 18 leaves the skin in place.
     */
    private void revertOp(int op) {
        Hero hero = Game.hero;
        switch (op) {
            case 0:  hero.equipAtkB  -= reader.readShort(); break;
            case 1:  hero.equipDefB    -= reader.readShort(); break;
            case 2:  hero.statPowerB    -= reader.readShort(); break;
            case 3:  hero.extraDefB  -= reader.readShort(); break;
            case 4:  hero.attackBonus -= reader.readShort(); break;
            case 5:  hero.critBonus  -= reader.readShort(); break;
            case 6:  hero.extraHp  -= reader.readShort(); break;
            case 7:  hero.defenseBonus -= reader.readShort(); break;
            case 12: reader.readShort(); hero.equipAtkD = 0; hero.equipDefD = 0; hero.statPowerD = 0; hero.extraDefD = 0; break;
            case 13: reader.readShort(); hero.skillDamagePercent = 0; break;
            case 14: reader.readShort(); hero.agilityBonus = 0; break;
            case 15: reader.readShort(); hero.baseDefense = 0; break;
            case 16: reader.readShort(); hero.extraAttack = 0; break;
            case 17: hero.addSkillLevel( (int)reader.readShort(),-1); break;  // skill: remove
            case 18: reader.readShort(); break;  // skin: kept
            case 10: {
                this.requiredLevel = reader.readShort();
                // Needs the same level as at apply, or a different block is reverted.
                for (int i=0;i<this.level-1;i++) { while(reader.readShort()!=-1){} }
                for (short r_op; (r_op=reader.readShort())>=0;) this.revertOp(r_op);
                reader.pos = this.data.attributeData.length;
                break;
            }
            case 11: {
                short c = reader.readShort();
                // The piece count is the one apply used, so the tiers reverted are the tiers
                // applied even if equipment changed in between.
                int p = this.setPieces;
                if (p < c) { reader.pos = this.data.attributeData.length; break; }
                for (short r_op=reader.readShort();r_op>=0;r_op=reader.readShort()) this.revertOp(r_op);
                c = reader.readShort();
                if (p < c) { reader.pos = this.data.attributeData.length; break; }
                for (short r_op=reader.readShort();r_op>=0;r_op=reader.readShort()) this.revertOp(r_op);
                reader.pos = this.data.attributeData.length;
                break;
            }
        }
    }

    /**
     * Reads the fields in the order save writes them; level and quantity come back as unsigned
     * bytes, 0 to 255.
     */
    public final void load(DataInputStream dis) throws IOException {
        this.data = Game.getItem(dis.readShort());
        this.level = dis.readByte()&0xFF;
        this.quantity = dis.readByte()&0xFF;
        this.applied = dis.readBoolean();
    }

    /**
     * Level and quantity take one byte each, so only values 0 to 255 round-trip.
     */
    public final void save(DataOutputStream dos) throws IOException {
        dos.writeShort(this.data.id);
        dos.writeByte(this.level); dos.writeByte(this.quantity);
        dos.writeBoolean(this.applied);
    }

    /**
     * Compares level with the requirement of a leading op 10, also found after a leading op 17 and
     * its operand; other data has no requirement. The value is cached in requiredLevel, so a
     * requirement of 0 is read again on each call. E.g. data 17, 5, 10, 3 with level 2 gives
     * false.
     */
    public final boolean isReady() {
        if (this.requiredLevel != 0) return this.level >= this.requiredLevel;
        reader.setData(this.data.attributeData);
        short op = reader.readShort();
        if (op == 10 || op == 17) {
            if (op == 17) {
                reader.readShort();
                if (reader.readShort() != 10) return true;
            }
            this.requiredLevel = reader.readShort();
            return this.level >= this.requiredLevel;
        }
        return true;
    }

    /**
     * Compares op 4's value for categories 1, 6 and 7 and op 7's for 2 and 3, by the other
     * runner's category; other categories give false. a and b are separate arrays because
     * collectParams allocates a new one each time.
     */
    public final boolean isBetterThan(ScriptRunner o) {
        int[] a = this.collectParams(), b = o.collectParams();
        switch (o.data.category) {
            case 1:case 6:case 7: return a[4]>b[4];
            case 2:case 3: return a[7]>b[7];
        }
        return false;
    }

    /**
     * Concatenates the text of every op in data order.
     */
    public final String getText() {
        reader.setData(this.data.attributeData);
        StringBuffer sb = new StringBuffer();
        while(!reader.isAtEnd()) { String s=this.toText(reader,reader.readShort()); if(s!=null){sb.append(s);s.length();} }
        return sb.toString();
    }

    /**
     * Only ops 8 and 9 act: 8 heals by its operand, 9 by maxHp.
     */
    public final void applyHeal() {
        Hero hero = Game.hero;
        reader.setData(this.data.attributeData);
        while(!reader.isAtEnd()) {
            switch(reader.readShort()) {
                case 8: hero.heal(reader.readShort()); break;
                case 9:   hero.heal(hero.maxHp); break;
            }
        }
    }

    /**
     * Marks the item applied, runs every op on the hero, then recalculates stats so derived values
     * reflect the changes.
     */
    public final void apply() {
        this.applied = true;
        Hero hero = Game.hero;
        reader.setData(this.data.attributeData);
        while(!reader.isAtEnd()) this.applyOp(reader.readShort());
        hero.recalcStats();
    }

    public final boolean isApplied() { return this.applied; }

    /**
     * Must run at the level used by apply, and op 11 reverts the tiers chosen by the piece count
     * apply stored.
     */
    public final void revert() {
        this.applied = false;
        Hero hero = Game.hero;
        reader.setData(this.data.attributeData);
        while(!reader.isAtEnd()) this.revertOp(reader.readShort());
        hero.recalcStats();
    }

    /**
     * Returns a new 20-slot array indexed by op code; slots for ops not present stay 0.
     */
    public final int[] collectParams() {
        scratchParams = new int[20];
        reader.setData(this.data.attributeData);
        while(!reader.isAtEnd()) this.readParams(reader,scratchParams,reader.readShort());
        return scratchParams;
    }

    final int getKind() { return this.data.category; }
    final short getId() { return this.data.id; }
    /**
     * Calls isReady to fill requiredLevel, so true means the data sets a nonzero level
     * requirement.
     */
    final boolean hasPending() { this.isReady(); return this.requiredLevel != 0; }
    /**
     * True when the first op is 17.
     */
    final boolean isTerminal() { reader.setData(this.data.attributeData); return reader.readShort() == 17; }
    /**
     * E.g. quality 2, level 3, rarity 1 gives 10+30+75+25 = 140.
     */
    public final int getSize() { return 10+this.data.quality*15+this.level*25+this.data.rarity*25; }
}
