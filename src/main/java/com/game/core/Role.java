/*
 * Runs one map actor from a RoleTemplate: initState copies template flags and decodes frameData,
 * applyLevelStats fills hp, attack, defense and rewards from a statTable row, and readState and
 * writeState save it in one fixed field order. Each frame onUpdate either pays out rewards for a
 * defeated role or runs runAi and moves by the current behavior. stepPhase selects the behavior
 * through template.getMotion, and each stepPhase change here is followed by restartMotion so the
 * new motion loads. takeHit can move the role into phase 4, 5 or 7, and onAnimationEnd returns 4
 * and 5 to phase 2 and marks 7 as defeated.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A placed or loaded game actor driven by a RoleTemplate, whose stats are taken from the shared
 * statTable row chosen by levelIndex and scaled by level.
 */
public final class Role extends Character {
    /**
     * Flat stat rows, statStride ints per level and statCount rows; applyLevelStats reads a row as base
     * and per-level pairs.
     */
    public static int[] statTable;
    /**
     * Number of rows in statTable; applyLevelStats falls back to the last row when levelIndex lies
     * outside 0 to statCount - 1.
     */
    public static int statCount;
    /**
     * Ints per row. The first ten hold base and per-level pairs, and the rest are triples read
     * from row offset 10 while the loop index stays below statStride - 3.
     */
    public static int statStride;
    int sightRange;
    int attackCooldown;
    /**
     * When set, takeHit skips the hurt reactions and keeps the current phase; prepareIntro clears
     * it.
     */
    boolean hasTarget;
    /**
     * Frame of the last proximity check, used by onUpdate to space onDoneHandler runs at least 30
     * frames apart.
     */
    int lastScanTick;
    /**
     * Set by takeHit when the killing damage was Integer.MAX_VALUE; onUpdate then doubles souls
     * and adds two extra pickups.
     */
    boolean killedLast;
    /**
     * Computed by applyLevelStats from row offsets 8 and 9; onUpdate passes it to addExperience.
     */
    private int rewardGold;
    /**
     * Computed from row offsets 0 and 1; added to the hero's souls on death when nonzero.
     */
    private int rewardSoul;
    /**
     * Intro sprite painted in place of the role while needsIntro is set.
     */
    private Sprite animator;
    /**
     * Set by prepareIntro and cleared by paint once the intro sprite reaches its last frame.
     */
    private boolean needsIntro;
    /**
     * Handler slot 0; saved and restored with the other three slots.
     */
    private ScriptInterpreter talkHandler;
    /**
     * Status flags set by addStatus; paint reads them to choose a single overhead icon.
     */
    private boolean isStunned;
    private boolean isFrozen;
    private boolean isShielded;
    private boolean isRooted;
    private boolean isSlowed;
    private boolean isBurning;
    private boolean isConfused;
    private boolean isSilenced;
    /**
     * Set by pathfindTo; lets a flying role use the straight hero-seeking step in
     * computeDestination.
     */
    boolean pathReady;
    /**
     * Counts frames in which runAi was called; prepareIntro resets it to 0.
     */
    int actionTimer;
    /**
     * Layer flags copied from the template; moveTo and removeFromLayer pick the layer from them.
     */
    boolean onBackLayer;
    boolean onOverlayLayer;
    /**
     * True while a task from template.tasks is in progress; runAi does not scan for a new task
     * until it is cleared.
     */
    boolean taskRunning;
    /**
     * Index into template.tasks of the running task.
     */
    int taskIndex;
    /**
     * Index into the running task's actionTypes; runAi advances it each time an action finishes.
     */
    int phase;
    /**
     * Copy of RoleTask.lastIndex taken after each finished action.
     */
    int triggerValue;
    /**
     * GameCanvas.frameCount when runAi or startAction last started a task.
     */
    int startTick;
    int moveTimer;
    int roundTicks;
    /**
     * Row of statTable, decoded by initState as frameData[1] / 10 - 1.
     */
    int levelIndex;
    boolean isNpc;
    /**
     * Active status effect; painted over the role, updated by onUpdate and saved by writeState.
     */
    StatusEffect effect;
    /**
     * Decoded from frameData[1] % 10; both draw a mark in paint and grant extra skill points on
     * death.
     */
    boolean isLeader;
    boolean isElite;
    /**
     * Set by setDirectionFlags and shown as marks in paint when no status icon is due.
     */
    boolean isRanged;
    boolean isCaster;
    RoleTemplate template;
    boolean tracked;
    /**
     * Script that started the current task through startAction; onUpdate notifies it once the task
     * is released.
     */
    ScriptInterpreter actionOwner;

    /**
     * Stays -1 until initState sets it to frameData[0] / 10 - 1.
     */
    byte sizeClass = -1;

    /**
     * -1 lets any weapon hit; a value of 0 or more makes takeHit require Game.weaponType to match.
     */
    byte teamId = -1;

    /**
     * Checked together with hostile before experience, pickups and souls are paid.
     */
    boolean canAttack = true;

    /**
     * Counts a hostile kill toward killCount; saved and loaded, and frameData[7] may override it.
     */
    boolean canDrop = true;

    /**
     * Cleared by initState for overlay or back-layer flying roles and by takeHit on death; paint
     * draws the shadow only while set.
     */
    boolean showShadow = true;

    /**
     * Leaves template null, so initState, restartMotion and anything reading template must wait until
     * readState has set one.
     */
    public Role() {
        super.typeId = 0;
    }

    /**
     * boss is copied before initState runs; hp and maxHp start at 10000, and initState does not
     * set them, so they keep that value until applyLevelStats runs.
     */
    public Role(RoleTemplate template) {
        super.boss = template.boss;
        this.template = template;
        super.hp = 10000;
        super.maxHp = 10000;
        this.initState();
    }

    /**
     * Needs template set and frameData with at least two entries; entries 2 onward are optional
     * and applied in increasing order, each overriding what earlier steps set.
     */
    private void initState() {
        this.animator = new Sprite((short)73);
        super.flying = this.template.flying;
        super.typeId = 0;
        super.hostile = this.template.hostile;
        this.onBackLayer = this.template.onBackLayer;
        this.onOverlayLayer = this.template.onOverlayLayer;
        // Example: frameData[0] = 30 gives sizeClass 2.
        this.sizeClass = (byte)(this.template.frameData[0] / 10 - 1);
        // Example: frameData[1] = 32 gives levelIndex 2 and, since 32 % 10 is 2, isElite; 41 gives
        // levelIndex 3 and isLeader.
        this.levelIndex = this.template.frameData[1] / 10 - 1;
        this.isLeader = this.template.frameData[1] % 10 == 1;
        this.isElite = this.template.frameData[1] % 10 == 2;
        // Phase 2 is the phase runAi and onAnimationEnd fall back to; restartMotion below loads
        // its motion.
        super.stepPhase = 2;
        // Role ids 81 to 83 start without drops; frameData[7], when present, still overrides this.
        if (this.template.roleId >= 81 && this.template.roleId <= 83) {
            this.canDrop = false;
        }

        // restartMotion must run before the hit box setup, because the non-hostile branch shares
        // collisionBox, and fillHitBox reads the frame that restartMotion selects.
        this.restartMotion();
        if (!super.hostile) {
            super.hitBox = super.collisionBox;
        } else {
            this.fillHitBox(super.hitBox);
            super.hitBox.top = -8;
            super.hitBox.bottom = 8;
        }

        // No shadow for overlay roles or for flying roles on the back layer.
        if (this.onOverlayLayer || super.flying && this.onBackLayer) {
            this.showShadow = false;
        }

        // Entries 2 to 5 replace the hit box from the branch above, which for non-hostile roles is
        // the shared collisionBox object; a zero width and height become an empty box, and such
        // roles never show a shadow.
        if (this.template.frameData.length > 2) {
            super.hitBox.set(this.template.frameData[2], this.template.frameData[3], this.template.frameData[4], this.template.frameData[5]);
            if (super.hitBox.width() == 0 && super.hitBox.height() == 0) {
                super.hitBox.setEmpty();
            }

            this.showShadow = false;
        }

        // Entries 6, 7 and 8 set teamId, canDrop and blocked when the array is long enough.
        if (this.template.frameData.length > 6) {
            this.teamId = (byte)this.template.frameData[6];
        }

        if (this.template.frameData.length > 7) {
            this.canDrop = this.template.frameData[7] == 1;
        }

        if (this.template.frameData.length > 8) {
            super.blocked = this.template.frameData[8] == 1;
        }

    }

    @Override
    public final void tick() {
        // Nothing advances while the game panel is paused; otherwise a frame change plays the
        // sound the behavior ties to that step and frame, except for defeated roles, and a
        // negative index means no sound.
        if (!Game.gamePanel.isPaused()) {
            byte prevFrame = super.frameIndex;
            this.advance();
            if (super.frameIndex != prevFrame && !this.isDefeated()) {
                int index = super.behavior.getFrameSound(super.stepIndex, super.frameIndex);
                if (index >= 0) {
                    Game.gamePanel.playSound(index, 0);
                }
            }
        }

    }

    @Override
    public final void computeDestination(Character target, int direction, int step) {
        // Steps straight toward the player on each axis by step, leaving an axis unchanged
        // while that offset is under step.
        if (super.flying && this.pathReady) {
            super.destX = super.worldX;
            super.destY = super.worldY;
            // Example with step 4: relX 10 moves destX 4 to the left, toward the hero; relX 3
            // leaves destX unchanged, so the role stops within step of the hero on that axis.
            int relX = super.worldX - Game.hero.worldX;
            int relY = super.worldY - Game.hero.worldY;
            if (relX >= step) {
                super.destX -= step;
            }

            if (relX <= -step) {
                super.destX += step;
            }

            if (relY >= step) {
                super.destY -= step;
            }

            if (relY <= -step) {
                super.destY += step;
            }
        } else {
            super.computeDestination(target, direction, step);
        }

    }

    @Override
    public final void setHandler(ScriptInterpreter handler, int slot) {
        // Slots 0 to 3 match findHandler and the save order in writeState; any other slot is
        // ignored.
        switch(slot) {
            case 0:
                this.talkHandler = handler;
                break;
            case 1:
                super.onStartHandler = handler;
                break;
            case 2:
                super.onHitHandler = handler;
                break;
            case 3:
                super.onDoneHandler = handler;
        }

    }

    @Override
    public final void readState(DataInputStream in) throws IOException {
        if (this.animator == null) {
            this.animator = new Sprite((short)73);
        }

        // The saved role id picks the template, and initState runs with template defaults before
        // the saved flags below overwrite hostile, canDrop and flying.
        short id = in.readShort();
        this.template = SpriteManager.getInstance().getTemplate(id);
        super.boss = this.template.boss;
        this.initState();
        // The unsigned byte keeps level in the range 0 to 255, and writeState stores only
        // that low byte.
        super.level = in.readByte() & 255;
        super.worldX = in.readShort();
        super.worldY = in.readShort();
        super.direction = in.readByte();
        super.label = in.readUTF();
        super.hostile = in.readBoolean();
        this.canDrop = in.readBoolean();
        super.flying = in.readBoolean();
        super.enabled = in.readBoolean();
        this.isNpc = in.readBoolean();
        this.setRespawning(in.readBoolean());
        super.stepPhase = 2;
        // Recomputes the stats and resets to phase 2 after the saved flags are restored, so the
        // saved hp is not restored and comes back full.
        this.restartMotion();
        this.applyLevelStats();
        // Packs worldX into the high 16 bits and worldY into the low 16: worldX 2 and worldY 5
        // give 131077.
        super.packedState = (super.worldX << 16 | super.worldY & 65535);
        // Handlers load in slot order 0 to 3, as setHandler numbers them.
        this.talkHandler = SpriteManager.readScript(in);
        super.onStartHandler = SpriteManager.readScript(in);
        super.onHitHandler = SpriteManager.readScript(in);
        super.onDoneHandler = SpriteManager.readScript(in);
        super.hidden = in.readBoolean();
        // Restores a saved animation override: the current set is kept as pendingSeq, which makes
        // onUpdate skip its main work while it is set, and the saved set and frame become the
        // shown ones.
        if (in.readBoolean()) {
            short animId = in.readShort();
            short frameId = in.readShort();
            super.switching = in.readBoolean();
            super.hasTransition = in.readBoolean();
            super.pendingSeq = super.seq;
            super.pendingSeqId = super.seqId;
            super.seq = Resources.getInstance().getAnimation(animId);
            this.registerSelf();
            super.seqId = frameId;
            this.initAnimation();
        }

        if (in.readBoolean()) {
            // A saved StatusEffect is built with zero arguments and then filled from the stream.
            this.effect = new StatusEffect(0, 0);
            this.effect.read(in);
        }

    }

    @Override
    public final void writeState(DataOutputStream out) throws IOException {
        // super.writeState writes first; the fields after it follow the order readState reads them
        // in, so a change on one side must be made on the other.
        super.writeState(out);
        out.writeShort(this.template.roleId);
        out.writeByte(super.level & 255);
        out.writeShort(super.worldX);
        out.writeShort(super.worldY);
        out.writeByte(super.direction);
        out.writeUTF(super.label);
        out.writeBoolean(super.hostile);
        out.writeBoolean(this.canDrop);
        out.writeBoolean(super.flying);
        out.writeBoolean(super.enabled);
        out.writeBoolean(this.isNpc);
        out.writeBoolean(this.isRespawning());
        SpriteManager.writeScript(out, this.talkHandler);
        SpriteManager.writeScript(out, super.onStartHandler);
        SpriteManager.writeScript(out, super.onHitHandler);
        SpriteManager.writeScript(out, super.onDoneHandler);
        out.writeBoolean(super.hidden);
        // The saved shorts are the shown set's id and seqId, which readState reads back as the
        // animation id and frame.
        if (super.pendingSeq != null) {
            out.writeBoolean(true);
            out.writeShort(super.seq.id);
            out.writeShort(super.seqId);
            out.writeBoolean(super.switching);
            out.writeBoolean(super.hasTransition);
        } else {
            out.writeBoolean(false);
        }

        // One flag byte before the effect tells readState whether to build a StatusEffect.
        if (this.effect == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            this.effect.write(out);
        }

    }

    @Override
    public final void paint(javax.microedition.lcdui.Graphics g, int cameraX, int cameraY) {
        // Hostile roles draw even while an overlay or dialog is shown, other roles are hidden
        // then, and paused or disabled roles never draw.
        if ((super.hostile || !Game.gamePanel.overlayShown && !Game.gamePanel.dialogShown) && !super.paused && super.enabled) {
            // While needsIntro is set only the intro sprite is drawn, one frame per paint, and the
            // role itself appears after that sprite reaches its last frame.
            if (this.needsIntro) {
                this.animator.paint(g, cameraX, cameraY);
                if (this.animator.isLastFrame()) {
                    this.needsIntro = false;
                } else {
                    this.animator.advanceTick();
                }
            } else {
                // Confused roles reuse the leader mark; phase 7 hides both marks and the status
                // icon.
                if (this.isConfused || this.isLeader && super.stepPhase != 7) {
                    Game.gamePanel.leaderMark.worldX = super.worldX;
                    Game.gamePanel.leaderMark.worldY = super.worldY;
                    Game.gamePanel.leaderMark.paint(g, cameraX, cameraY);
                }

                if (this.isElite && super.stepPhase != 7) {
                    Game.gamePanel.eliteMark.worldX = super.worldX;
                    Game.gamePanel.eliteMark.worldY = super.worldY;
                    Game.gamePanel.eliteMark.paint(g, cameraX, cameraY);
                }

                // Graphics anchor 40 is BOTTOM|RIGHT, so the first draw ends at the role's x, 3
                // pixels below its feet; the second call draws at the same point with anchor 36,
                // BOTTOM|LEFT, covering the right side.
                if (this.showShadow) {
                    g.drawImage(sharedGfx, super.worldX - cameraX, super.worldY - cameraY + 3, 40);
                    ResourceUtil.drawImageClipped(g, sharedGfx, 0, 0, sharedGfx.getWidth(), sharedGfx.getHeight(), 2, super.worldX - cameraX, super.worldY - cameraY + 3, 36);
                }

                this.paintFrame(g, cameraX, cameraY);
                if (this.effect != null) {
                    this.effect.paint(g, this, cameraX, cameraY);
                }

                if (super.stepPhase != 7) {
                    // tmpRect gets the current frame bounds so icons sit above the drawn frame:
                    // with 16 by 16 cells and a frame 40 high, the icon's corner lies 8 left of x
                    // and 61 above y.
                    this.fillFrameRect(tmpRect);
                    int iconX = super.worldX - cameraX - (Item.cellWidth >> 1);
                    int iconY = super.worldY - cameraY - Item.cellHeight - tmpRect.height() - 5;
                    // Only one icon is shown, picked in this order: silenced, shielded, rooted,
                    // stunned, frozen, slowed, burning, ranged, caster.
                    if (this.isSilenced) {
                        // The silence icon is drawn in two halves: the first call draws its left
                        // half ending at x, and the second call with anchor 36 draws from x
                        // rightward.
                        ResourceUtil.drawImagePart(g, Game.gamePanel.silenceIcon, super.worldX - (Game.gamePanel.silenceIcon.getWidth() >> 1) - cameraX, super.worldY - Game.gamePanel.silenceIcon.getHeight() - cameraY - tmpRect.height(), 0, 0, Game.gamePanel.silenceIcon.getWidth() >> 1, Game.gamePanel.silenceIcon.getHeight());
                        ResourceUtil.drawImageClipped(g, Game.gamePanel.silenceIcon, 0, 0, Game.gamePanel.silenceIcon.getWidth() >> 1, Game.gamePanel.silenceIcon.getHeight(), 2, super.worldX - cameraX, super.worldY - cameraY - tmpRect.height(), 36);
                    } else if (this.isShielded) {
                        // Icons are cells of the Item.icon grid; here column 2, row 7, so the
                        // source corner is (2 * cellWidth, 7 * cellHeight).
                        ResourceUtil.drawImagePart(g, Item.icon, iconX, iconY, Item.cellWidth * 2, Item.cellHeight * 7, Item.cellWidth, Item.cellHeight);
                    } else if (this.isRooted) {
                        ResourceUtil.drawImagePart(g, Item.icon, iconX, iconY, Item.cellWidth * 2, Item.cellHeight * 11, Item.cellWidth, Item.cellHeight);
                    } else if (this.isStunned) {
                        ResourceUtil.drawImagePart(g, Item.icon, iconX, iconY, Item.cellWidth * 3, Item.cellHeight * 6, Item.cellWidth, Item.cellHeight);
                    } else if (this.isFrozen) {
                        ResourceUtil.drawImagePart(g, Item.icon, iconX, iconY, Item.cellWidth * 4, Item.cellHeight * 6, Item.cellWidth, Item.cellHeight);
                    } else if (this.isSlowed) {
                        ResourceUtil.drawImagePart(g, Item.icon, iconX, iconY, Item.cellWidth * 5, Item.cellHeight * 6, Item.cellWidth, Item.cellHeight);
                    } else if (this.isBurning && this != SpriteManager.getInstance().focus) {
                        iconX = super.worldX - cameraX;
                        iconY = super.worldY - cameraY - tmpRect.height() - 5;
                        Game.gamePanel.burnIcon.seq.drawFrame(g, 7, GameCanvas.tickCount % 3, iconX, iconY, Game.gamePanel.burnIcon);
                    } else if (this.isRanged) {
                        // Ranged and caster marks come from markIcon with 2 and 1 as the first
                        // drawFrame argument, cycling by tickCount % 4; the ranged mark sits at
                        // the frame's top edge.
                        iconX = super.worldX - cameraX;
                        iconY = super.worldY - cameraY - Math.abs(tmpRect.top);
                        Game.gamePanel.markIcon.seq.drawFrame(g, 2, GameCanvas.tickCount % 4, iconX, iconY, Game.gamePanel.markIcon);
                    } else if (this.isCaster) {
                        iconX = super.worldX - cameraX;
                        iconY = super.worldY - cameraY - tmpRect.height() - 5;
                        Game.gamePanel.markIcon.seq.drawFrame(g, 1, GameCanvas.tickCount % 4, iconX, iconY, Game.gamePanel.markIcon);
                    }
                }
            }
        }

    }

    @Override
    public final boolean takeHit(Character other, int damage) {
        // result stays false for ignored hits, zero damage and surviving hits that trigger no
        // reaction, such as another hit during phase 5 with no target.
        boolean result = false;
        // A role with teamId 0 or above can be hurt only when Game.weaponType equals it; -1
        // accepts any weapon.
        if (this.teamId >= 0 && Game.weaponType != this.teamId) {
            return result;
        } else {
            // Phase 7 roles take no hits, and an effect that blocks damage blocks every attacker
            // except the hero.
            if (super.stepPhase != 7 && (this.effect == null || !this.effect.blocksDamage() || other == Game.hero)) {
                // A boss role ignores damage of Integer.MAX_VALUE, which elsewhere marks an
                // instant kill.
                if (!super.boss || damage != Integer.MAX_VALUE) {
                    // other.onCollide runs for every accepted hit, even one with zero damage.
                    other.onCollide(this);
                    if (damage != 0) {
                        boolean positive = false;
                        // Outside hard mode the mask keeps only the low 24 bits, so damage is
                        // never negative there and Integer.MAX_VALUE becomes 16777215; the
                        // doubling below and the instant-kill check later match only in hard mode.
                        if (!Game.hero.hardMode) {
                            damage &= 16777215;
                        }

                        // a negative value carries an amount in its low 24 bits that counts double
                        if (damage < 0) {
                            damage = (damage & 16777215) << 1;
                            // Example: 0x80000064 keeps 100 and doubles to 200, and positive is
                            // passed on to showDamage.
                            positive = true;
                        }

                        // In hard mode a non-boss role below a third of maxHp, with no effect and
                        // a motion for key 10, has a 30 percent chance of StatusEffect(0, 30);
                        // with maxHp 300 that starts below hp 100.
                        if (Game.hero.hardMode && !super.boss && this.effect == null && !this.template.getMotion(10).isDefault() && super.hp < super.maxHp / 3 && Game.randomInt(0, 100) < 30) {
                            this.effect = new StatusEffect(0, 30);
                        }

                        // Damage below getDefense still takes one point, so each landed hit lowers
                        // hp by at least 1 and the damage number is not shown.
                        if (damage - this.getDefense() < 0) {
                            --super.hp;
                        } else {
                            // At or above defense the hit lands in full and is not reduced: with
                            // defense 10, damage 12 removes 12 hp.
                            super.hp -= damage;
                            Game.gamePanel.showDamage(this, damage, positive);
                        }

                        // Phase 5 and phase 4 reactions are used only if the template defines
                        // those motions.
                        if (super.hp > 0) {
                            if (this.hasTarget) {
                                result = true;
                            } else if (!super.boss && other.isDefaultState() && super.stepPhase != 5 && !this.template.getMotion(5).isDefault()) {
                                super.stepPhase = 5;
                                super.direction = other.worldX > super.worldX ? DIR_RIGHT : DIR_LEFT;
                                this.restartMotion();
                                result = true;
                            } else if (super.stepPhase != 4 && super.stepPhase != 5) {
                                if (this.template.getMotion(4).isDefault()) {
                                    result = true;
                                } else {
                                    super.stepPhase = 4;
                                    super.direction = other.worldX <= super.worldX ? DIR_LEFT : DIR_RIGHT;
                                    this.restartMotion();
                                    result = true;
                                }
                            }
                        } else if (super.stepPhase != 7) {
                            // killedLast is reset first so that it reflects only the killing blow,
                            // and any status effect is dropped.
                            this.killedLast = false;
                            this.effect = null;
                            if (damage == Integer.MAX_VALUE) {
                                this.killedLast = true;
                                ++Game.hero.instantKills;
                            }

                            // A typeId 3 attacker counts the kill toward specialKills.
                            if (other.typeId == 3) {
                                ++Game.hero.specialKills;
                            }

                            if (super.blocked) {
                                // The key joins mapRevision, "r" and label: revision 4 and label
                                // gate give 4rgate.
                                Game.gamePanel.clearedActors.put(Game.map.mapRevision + "r" + super.label, super.label);
                            }

                            // Without a motion for phase 7 the role keeps its phase and its hp at
                            // or below 0.
                            if (this.template.getMotion(7).isDefault()) {
                                result = true;
                            } else {
                                this.showShadow = false;
                                super.hp = 0;
                                super.stepPhase = 7;
                                this.restartMotion();
                                result = true;
                            }
                        }
                    }

                    return result;
                } else {
                    return result;
                }
            } else {
                return result;
            }
        }
    }

    @Override
    public final void moveTo(int x, int y) {
        // Disabled roles do not move; the layer is chosen back over overlay over scene, the same
        // order removeFromLayer uses.
        if (super.enabled) {
            if (this.onBackLayer) {
                Game.backLayers.move(this, x, y);
            } else if (this.onOverlayLayer) {
                Game.overlayLayers.move(this, x, y);
            } else {
                Game.sceneLayers.move(this, x, y);
            }
        }

    }

    @Override
    public final void runAi() {
        // While AI is suspended any running task is dropped and the role is returned to phase 2.
        if (Game.hero.aiSuspended) {
            this.taskRunning = false;
            if (super.stepPhase != 2) {
                super.stepPhase = 2;
                this.restartMotion();
            }
        } else {
            RoleTemplate template = this.template;
            if (template.tasks != null) {
                // Tasks are scanned in array order, and the first one whose conditions match and
                // which stays running after startAction is kept; a task that finishes inside
                // startAction lets the scan go on.
                if (!this.taskRunning) {
                    int length = template.tasks.length;

                    for(int i = 0; i < length; ++i) {
                        // A cooldown gate is used only for boss templates.
                        // requestedCooldown is cleared so that a nonzero value after startAction shows
                        // that this task asked for a cooldown entry.
                        if (!template.boss || !RoleTask.isCooldownActive(this, i)) {
                            RoleTask.requestedCooldown = 0;
                            if (template.tasks[i].matchConditions(this)) {
                                this.taskRunning = true;
                                this.taskIndex = i;
                                this.phase = 0;
                                this.startTick = GameCanvas.frameCount;
                                template.tasks[i].startAction(this);
                                if (RoleTask.requestedCooldown != 0) {
                                    // The entry time is measured from gamePanel.baseTick.
                                    RoleTask.setEntry(this, i, GameCanvas.frameCount - Game.gamePanel.baseTick, RoleTask.requestedCooldown);
                                }

                                if (this.taskRunning) {
                                    break;
                                }
                            }
                        }
                    }
                }

                // The running task is polled once per call and advances only when isActionDone
                // reports true.
                if (this.taskRunning) {
                    if (!template.tasks[this.taskIndex].isActionDone(this)) {
                        RoleTask.noop();
                    } else {
                        // finishAction runs before the next phase starts. A task with three
                        // actionTypes runs phases 0, 1 and 2 and is released after the third
                        // finishes.
                        template.tasks[this.taskIndex].finishAction(this);
                        this.triggerValue = RoleTask.lastIndex;
                        ++this.phase;
                        // Each phase needs one actionTypes entry; after the last one the task is
                        // released.
                        if (this.phase < template.tasks[this.taskIndex].actionTypes.length) {
                            template.tasks[this.taskIndex].startAction(this);
                            // If startAction ended the task, taskRunning is cleared below as well.
                            if (this.taskRunning) {
                                return;
                            }
                        }

                        this.taskRunning = false;
                    }
                }
            }
        }

    }

    public final void pathfindTo(int targetX, int targetY) {
        // Works in 16-pixel cells, so worldX 70 is cell 4. Direction 10 means no step was found
        // and changes nothing; otherwise the role faces that way, enters phase 1 and sets
        // pathReady.
        int dir = Game.map.findDirection(this, super.worldX >> 4, super.worldY >> 4, targetX >> 4, targetY >> 4, this.template.flying);
        if (dir != 10) {
            this.pathReady = true;
            this.setDirection(dir);
            super.stepPhase = 1;
            this.restartMotion();
        }

    }

    @Override
    public final void addStatus(int status) {
        // Only case 4 clears flags, and clearStatuses leaves isSlowed and isConfused set; other
        // numbers do nothing.
        switch(status) {
            case 0:
                this.isStunned = true;
                break;
            case 1:
                this.isShielded = true;
                break;
            case 2:
                this.isRooted = true;
                break;
            case 3:
                this.isSlowed = true;
                break;
            case 4:
                this.clearStatuses();
                break;
            case 5:
                this.isBurning = true;
                break;
            case 6:
                this.isConfused = true;
                break;
            case 7:
                this.isSilenced = true;
                break;
            case 8:
                this.isFrozen = true;
        }

    }

    final void setDirectionFlags(int flags) {
        // 0 clears both marks, 2 and 3 each set one without clearing the other, and other values
        // do nothing.
        switch(flags) {
            case 0:
                this.isCaster = false;
                this.isRanged = false;
                break;
            case 2:
                this.isRanged = true;
                break;
            case 3:
                this.isCaster = true;
        }

    }

    @Override
    final ScriptInterpreter findHandler(int slot) {
        // Same slot numbers as setHandler; unknown slots give null.
        switch(slot) {
            case 0:
                return this.talkHandler;
            case 1:
                return super.onStartHandler;
            case 2:
                return super.onHitHandler;
            case 3:
                return super.onDoneHandler;
            default:
                return null;
        }
    }

    @Override
    public final void removeFromLayer() {
        // Must pick the same layer as moveTo, since both decide only from the two layer flags.
        if (this.onBackLayer) {
            Game.backLayers.remove(this);
        } else if (this.onOverlayLayer) {
            Game.overlayLayers.remove(this);
        } else {
            Game.sceneLayers.remove(this);
        }

    }

    @Override
    public final void clearStatuses() {
        this.isSilenced = false;
        this.isBurning = false;
        this.isShielded = false;
        this.isRooted = false;
        this.isStunned = false;
        this.isFrozen = false;
    }

    @Override
    final void applyLevelStats() {
        // An index outside 0 to statCount - 1 falls back to the last row.
        if (this.levelIndex > statCount - 1 || this.levelIndex < 0) {
            this.levelIndex = statCount - 1;
        }

        // idx points at row offset 2, the hp base, so idx - 2 and idx - 1 are the soul pair and
        // idx + 6 and idx + 7 the gold pair. Each value is base + level * per-level: hp base 100
        // and per-level 20 at level 5 give 200.
        int idx = this.levelIndex * statStride + 2;
        this.rewardSoul = statTable[idx - 2] + super.level * statTable[idx - 1];
        // hp is set equal to maxHp, so each call refills health.
        super.maxHp = super.hp = statTable[idx] + super.level * statTable[idx + 1];
        super.attack = statTable[idx + 2] + super.level * statTable[idx + 3];
        super.defense = statTable[idx + 4] + super.level * statTable[idx + 5];
        this.rewardGold = statTable[idx + 6] + super.level * statTable[idx + 7];

        // From row offset 10, triples hold a minimum level, an hp per-level and an attack
        // per-level. A triple whose level is nonzero and reached replaces both per-level values,
        // and later triples win: threshold 4 and hp per-level 30 at level 5 give 100 + 150 = 250.
        // Defense and rewards stay as computed above.
        for(int i = 8; i < statStride - 3; i += 3) {
            if (statTable[idx + i] != 0 && super.level >= statTable[idx + i]) {
                super.hp = super.maxHp = statTable[idx] + statTable[idx + i + 1] * super.level;
                super.attack = statTable[idx + 2] + statTable[idx + i + 2] * super.level;
            }
        }

    }

    @Override
    final void releaseResources() {
        // animator is null only on a role built without a template before readState has run.
        if (this.animator != null) {
            this.animator.releaseResources();
        }

        // The phase 2 motion's kind names the animation set to release.
        short animId = this.template.getMotion(2).kind;
        AnimationSet seq = Resources.getInstance().getAnimation(animId);
        // When a different set is shown, that set and the image found through its imageIndex entry
        // are released as well.
        if (seq != super.seq) {
            Resources.getInstance().release(super.seq.id);
            ImageBank.getInstance().releaseRef(Resources.getInstance().imageIds[Resources.getInstance().imageIndex[super.seq.id]]);
        }

        Resources.getInstance().release(seq.id);
        byte frames = Resources.getInstance().frameCounts[seq.id];
        // A set with one frame releases the image found through imageIndex; a longer set releases
        // each frameIds entry up to its frame count.
        if (frames == 1) {
            short frameId = Resources.getInstance().imageIds[Resources.getInstance().imageIndex[seq.id]];
            ImageBank.getInstance().releaseRef(frameId);
        } else {
            for(int i = 0; i < frames; ++i) {
                short frameId = super.frameIds[i];
                ImageBank.getInstance().releaseRef(frameId);
            }
        }

    }

    @Override
    final void prepareIntro() {
        // Resets targeting and the action timer and places the intro sprite on the role; the intro
        // is then skipped for flying back-layer templates, blocked roles, non-hostile roles and
        // roles in phase 7.
        this.hasTarget = false;
        this.actionTimer = 0;
        this.animator.worldX = super.worldX;
        this.animator.worldY = super.worldY;
        this.animator.initAnimation();
        this.needsIntro = true;
        if (this.onBackLayer && this.template.flying) {
            this.needsIntro = false;
        }

        if (super.blocked) {
            this.needsIntro = false;
        }

        if (!super.hostile) {
            this.needsIntro = false;
        }

        if (super.stepPhase == 7) {
            this.needsIntro = false;
        }

    }

    @Override
    public final void pickMotion() {
        // stepPhase must be a key getMotion maps (0, 1, 2, 4, 5, 7 or 10); any other gives a null
        // behavior.
        super.behavior = this.template.getMotion(super.stepPhase);
    }

    @Override
    public final void restartMotion() {
        // Order matters: the motion is chosen first, then state and animation are reset, and apply
        // runs on that reset state.
        this.pickMotion();
        this.refreshState(true);
        this.initAnimation();
        super.behavior.apply(this);
    }

    @Override
    public final void onUpdate() {
        // The action started by startAction is reported once its task is released.
        if (this.actionOwner != null && !this.taskRunning) {
            this.actionOwner.onUpdate(0, 0);
            this.actionOwner = null;
        }
        // While an animation override is pending or the role is disabled, nothing below runs.
        if (super.pendingSeq == null && super.enabled) {
            if (super.onDoneHandler != null) {
                int distX = Math.abs(Game.hero.worldX - super.worldX);
                int distY = Math.abs(Game.hero.worldY - super.worldY);
                // Both distances must be under 16: the hero 10 pixels right and 20 below is out of
                // range.
                if (distX < 16 && distY < 16) {
                    if (Game.currentScript == null) {
                        // The script runs at most once per 30 frames, and while another script is
                        // current lastScanTick keeps moving, so 30 frames must pass after that
                        // script ends.
                        if (GameCanvas.frameCount - this.lastScanTick >= 30) {
                            this.lastScanTick = GameCanvas.frameCount;
                            super.onDoneHandler.rewind();
                            super.onDoneHandler.execute();
                            // An unfinished script becomes Game.currentScript and continues from
                            // there.
                            if (!super.onDoneHandler.isDone()) {
                                Game.currentScript = super.onDoneHandler;
                            }
                        }
                    } else {
                        this.lastScanTick = GameCanvas.frameCount;
                    }
                }
            }

            // Inactive effects are dropped, and active ones update except in phase 7.
            if (this.effect != null) {
                if (!this.effect.active) {
                    this.effect = null;
                } else if (super.stepPhase != 7) {
                    this.effect.update(this);
                }
            }

            if (this.isDefeated()) {
                // Defeating specific boss role ids sets achievement fields to 1 unless
                // achievements are locked.
                if (super.boss && !Game.gamePanel.achievementsLocked) {
                    if (this.template.roleId == 107) {
                        Achievements.getInstance().totalKills = 1;
                    }

                    if (this.template.roleId == 31) {
                        Achievements.getInstance().comboCount = 1;
                    }

                    if (this.template.roleId == 69) {
                        Achievements.getInstance().waveKills = 1;
                    }

                    if (this.template.roleId == 50) {
                        Achievements.getInstance().playMinutes = 1;
                    }

                    if (this.template.roleId == 51) {
                        Achievements.getInstance().gold = 1;
                    }
                }

                // Rewards wait until no script is running, so a defeated role can stay for several
                // frames before removal.
                if (Game.currentScript == null || Game.currentScript.isDone()) {
                    if (super.blocked) {
                        Game.gamePanel.namedActors.remove(super.label);
                    }

                    int soulDrop;
                    // With rewards disabled the role is only removed, with no counts, rewards,
                    // skill points or script.
                    if (Game.gamePanel.rewardsDisabled) {
                        this.setRemoved(true);
                    } else {
                        if (this.canDrop && super.hostile) {
                            ++Game.gamePanel.killCount;
                        }

                        if (super.hostile && this.canAttack) {
                            // rewardGold is passed to addExperience, doubled when
                            // Hero.extraUnlocked: 40 becomes 80.
                            soulDrop = this.rewardGold;
                            if (Hero.extraUnlocked) {
                                soulDrop <<= 1;
                            }

                            Game.hero.addExperience(soulDrop);
                            if (Game.hero.hardMode) {
                                // The hard-mode drop table is read from its start: each record is
                                // minLevel, maxLevel, a count byte, then count entries of a chance
                                // byte and an item short. The first entry whose roll succeeds
                                // inside a matching level range drops and ends the search; at
                                // level 12, a range 10 to 20 with entries (50, 7) and (20, 9)
                                // tries item 7, then item 9.
                                ByteReader stream = SpriteManager.getInstance().roleItems[this.template.roleId];
                                if (stream != null) {
                                    stream.pos = 0;
                                    l1:
                                    while(!stream.isAtEnd()) {
                                        short minLevel = stream.readShort();
                                        short maxLevel = stream.readShort();
                                        if (super.level < minLevel || super.level > maxLevel) {
                                            // skip past the count byte and its 3-byte entries
                                            stream.pos = (stream.readByte() & 255) * 3 + stream.pos;
                                        } else {
                                            int dropCount = stream.readByte() & 255;

                                            for(int i = 0; i < dropCount; ++i) {
                                                int chance = stream.readByte();
                                                short itemId = stream.readShort();
                                                if (Game.randomInt(0, 100) < chance) {
                                                    Game.map.addPickup(itemId, super.worldX, super.worldY);
                                                    break l1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (Game.companion != null && Game.companion.enabled) {
                                Game.companion.notifyKill(1);
                            }

                            // One random pickup is always spawned, and two more after an instant
                            // kill or with extraUnlocked.
                            Game.gamePanel.spawnPickup(Game.randomInt(0, 3), super.worldX, super.worldY);
                            if (this.killedLast || Hero.extraUnlocked) {
                                Game.gamePanel.spawnPickup(Game.randomInt(0, 3), super.worldX, super.worldY);
                                Game.gamePanel.spawnPickup(Game.randomInt(0, 3), super.worldX, super.worldY);
                            }

                            if (this.rewardSoul != 0) {
                                // Souls use the same doubling rule as the extra pickups, and a
                                // message containing the amount is shown.
                                soulDrop = this.rewardSoul;
                                if (this.killedLast || Hero.extraUnlocked) {
                                    soulDrop <<= 1;
                                }

                                Game.hero.souls += soulDrop;
                                StringBuffer msgBuf = new StringBuffer("获得");
                                msgBuf.append(soulDrop).append("魂");
                                Game.gamePanel.showMessage(msgBuf.toString().toCharArray());
                            }
                        }

                        // The role is marked removed before skill points are added and before
                        // onStartHandler runs.
                        this.setRemoved(true);
                        if (this.template.boss) {
                            // Boss templates give 3 skill points and clear the defeated list;
                            // elite roles add 3 and leaders 2, each also counting an elite kill.
                            Game.hero.addSkillPoints(3);
                            SpriteManager.getInstance().clearDefeated();
                        }

                        if (this.isElite) {
                            Game.hero.addSkillPoints(3);
                            ++Game.hero.eliteKills;
                        }

                        if (this.isLeader) {
                            ++Game.hero.eliteKills;
                            Game.hero.addSkillPoints(2);
                        }

                        if (super.onStartHandler != null) {
                            // scriptOwner is set only around the first execute call; an unfinished
                            // script then continues as Game.currentScript.
                            Game.scriptOwner = this;
                            super.onStartHandler.rewind();
                            super.onStartHandler.execute();
                            if (!super.onStartHandler.isDone()) {
                                Game.currentScript = super.onStartHandler;
                            }

                            Game.scriptOwner = null;
                        }
                    }
                }
            } else if (!Game.gamePanel.isPaused()) {
                // Static roles that are not hostile always think. Hostile roles think only when no
                // script is running and they are not in phase 4, 5 or 7.
                if (this.actionOwner != null || !super.hostile && !this.template.hostile || !Game.hero.aiSuspended && super.hostile && !Game.gamePanel.aiPaused && Game.currentScript == null && !super.active && super.stepPhase != 4 && super.stepPhase != 5 && super.stepPhase != 7) {
                    // A role with an actionOwner always reaches runAi, so a task started by a
                    // script can finish even while hostile AI would be idle.
                    ++this.actionTimer;
                    this.runAi();
                }

                // routed and scripted movement replace the normal step, and each branch runs
                // behavior.apply first.
                if (super.routed) {
                    super.behavior.apply(this);
                    this.stepTowardTarget(this.onBackLayer);
                } else if (super.scripted) {
                    super.behavior.apply(this);
                    this.stepPath(this.onBackLayer);
                } else {
                    super.behavior.apply(this);
                    // For non-boss roles in phase 4, the value in attackCooldown becomes this
                    // frame's moveSpeed once and is then cleared.
                    if (super.stepPhase == 4 && !super.boss) {
                        super.moveSpeed = this.attackCooldown;
                        this.attackCooldown = 0;
                    }

                    if (super.moveSpeed != 0) {
                        // computeDestination fills destX and destY; a walking role stops here when
                        // resolveCollision reports false.
                        this.computeDestination(this, super.direction, super.moveSpeed);
                        if (!this.template.flying) {
                            SpriteManager manager = SpriteManager.getInstance();
                            if (!manager.resolveCollision(this)) {
                                return;
                            }
                        }

                        // Flying roles move straight to the destination on the back or scene
                        // layer, chosen by template flags; walking roles go through
                        // Game.map.resolveCollisionAt.
                        if (this.template.flying) {
                            if (this.template.onBackLayer) {
                                Game.backLayers.move(this, super.destX, super.destY);
                            } else {
                                Game.sceneLayers.move(this, super.destX, super.destY);
                            }
                        } else {
                            Game.map.resolveCollisionAt(this, super.direction, super.worldX, super.worldY, super.destX, super.destY, this.template.onBackLayer, this.template.onOverlayLayer);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opcode 0x5C: runs template task actionId the way runAi runs a chosen task.
     */
    @Override
    final void startAction(ScriptInterpreter handler, short actionId) {
        // A template without tasks or an id past the end goes to the base class handling.
        if (this.template.tasks == null || actionId >= this.template.tasks.length) {
            super.startAction(handler, actionId);
            return;
        }
        // onUpdate notifies actionOwner once taskRunning is cleared, and while it is set the role
        // keeps running runAi.
        this.actionOwner = handler;
        this.taskRunning = true;
        this.taskIndex = actionId;
        this.phase = 0;
        this.startTick = GameCanvas.frameCount;
        // Unlike runAi, no conditions or cooldown are checked before the task starts.
        this.template.tasks[actionId].startAction(this);
    }

    @Override
    final int getDamage() {
        // The attack stat from applyLevelStats is returned as is.
        return super.attack;
    }

    @Override
    public final void onAnimationEnd() {
        // Past the last step, phase 7 marks the role defeated and drops its task, phases 4 and 5
        // go back to phase 2, and any other phase loops; inside the steps the frame comes from
        // pickFrame by direction, step and forward.
        ++super.stepIndex;
        if (super.stepIndex >= super.behavior.getCount()) {
            super.stepIndex = 0;
            super.behavior.apply(this);
            if (super.stepPhase == 7) {
                this.setDefeated(true);
                this.taskRunning = false;
            } else if (super.stepPhase != 4 && super.stepPhase != 5) {
                this.restartAnimation();
            } else {
                super.stepPhase = 2;
                this.restartMotion();
            }
        } else {
            super.seqId = super.behavior.pickFrame(super.direction, super.stepIndex, super.forward);
            this.restartAnimation();
            super.behavior.apply(this);
        }

    }
}
