/*
 * Runs scripted behavior for roles: each instance holds a condition list and an action list loaded
 * by loadData. matchConditions decides whether the task may start, startAction launches the action
 * at the actor's phase, isActionDone is polled until it reports completion, and finishAction then
 * restores the idle motion. Static parallel arrays form a shared cooldown table keyed by actor and
 * task index, whose start ticks are stored relative to Game.gamePanel.baseTick. setEntry writes
 * that table, isCooldownActive reads it, and finishAction restarts an entry's timer when an action
 * ends.
 */
package com.game.core;

import java.io.DataInputStream;

public final class RoleTask {
    static int requestedCooldown;
    static int entryCount;
    /**
     * Grows on every spawn action and numbers the spawned roles' labels.
     */
    private static int scriptCounter;
    static int lastIndex = -1;
    /**
     * Parallel arrays of actor, task index, start tick and duration; they hold at most 10 pairs
     * and setEntry never grows them.
     */
    static Role[] entryActors = new Role[10];
    static int[] entryIds = new int[10];
    static int[] entryTimes = new int[10];
    static int[] entryDurations = new int[10];
    /**
     * Scratch rectangles reused by the hit test in isActionDone, so no boxes are allocated per
     * call.
     */
    private static Rect actorBox = new Rect();
    private static Rect otherBox = new Rect();
    /**
     * Type arrays name each condition or action; the index arrays give each one's start in the
     * shared value pools, from which a type reads its operands at +0, +1 and so on.
     */
    byte[] conditionTypes;
    byte[] actionTypes;
    byte[] conditionIndexes;
    byte[] actionIndexes;
    short[] conditionValues;
    short[] actionValues;

    /**
     * Fresh arrays replace the old ones, so no actor reference stays in the table.
     */
    public static void clearEntries() {
        entryActors = new Role[10];
        entryIds = new int[10];
        entryTimes = new int[10];
        entryDurations = new int[10];
        entryCount = 0;
    }

    /**
     * An existing pair is updated in place; only a new pair takes the next free slot.
     */
    public static void setEntry(Role actor, int taskIndex, int startTick, int duration) {
        for (int i2 = 0; i2 < entryCount; ++i2) {
            if (entryActors[i2] != actor || entryIds[i2] != taskIndex) continue;
            entryTimes[i2] = startTick;
            entryDurations[i2] = duration;
            return;
        }
        entryActors[entryCount] = actor;
        entryIds[entryCount] = taskIndex;
        entryTimes[entryCount] = startTick;
        entryDurations[entryCount] = duration;
        ++entryCount;
    }

    /**
     * Only the first entry matching actor and task is checked.
     */
    public static boolean isCooldownActive(Role actor, int taskIndex) {
        boolean result = false;
        if (entryCount == 0) {
            return result;
        }
        for (int i2 = 0; i2 < entryCount; ++i2) {
            if (entryActors[i2] != actor || taskIndex != entryIds[i2]) continue;
            int now = GameCanvas.frameCount;
            // The stored time is relative to baseTick; e.g. time 50, baseTick 1000 and duration 30
            // keep the cooldown active for frames 1050 to 1079.
            int start = entryTimes[i2] + Game.gamePanel.baseTick;
            if (now >= entryDurations[i2] + start) break;
            result = true;
            break;
        }
        return result;
    }

    static void noop() {
    }

    /**
     * Layout: four byte-counted byte arrays, then two byte-counted short arrays whose counts are
     * read as 0 to 255. Any read error is swallowed, leaving the fields filled only up to the
     * failing step.
     */
    public final void loadData(DataInputStream stream) {
        try {
            int i2 = 0;
            this.conditionTypes = new byte[stream.readByte()];
            stream.readFully(this.conditionTypes);
            this.actionTypes = new byte[stream.readByte()];
            stream.readFully(this.actionTypes);
            this.conditionIndexes = new byte[stream.readByte()];
            stream.readFully(this.conditionIndexes);
            this.actionIndexes = new byte[stream.readByte()];
            stream.readFully(this.actionIndexes);
            this.conditionValues = new short[stream.readByte() & 255];
            int n2 = this.conditionValues.length;
            for (int i3 = 0; i3 < n2; ++i3) {
                this.conditionValues[i3] = stream.readShort();
            }
            this.actionValues = new short[stream.readByte() & 255];
            int n3 = this.actionValues.length;
            for (i2 = 0; i2 < n3; ++i2) {
                this.actionValues[i2] = stream.readShort();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Returns true once the current phase's action has finished, so the caller can advance; each
     * case matches a script type of startAction.
     */
    final boolean isActionDone(Role actor) {
        int phase = actor.phase;
        switch (this.actionTypes[phase]) {
            case 1: 
            case 6: {
                return actor.isLastFrame();
            }
            case 2: {
                // Roaming: every roundTicks frames a new random target is picked, but only when
                // roundTicks is positive.
                if (actor.roundTicks > 0 && GameCanvas.frameCount - actor.startTick >= actor.roundTicks) {
                    actor.startTick = GameCanvas.frameCount;
                    // Offsets +2 and +3 bound the random x, and +4 and +5 bound the random y; +0
                    // and +1 were used by startAction.
                    actor.moveTo(Game.randomInt(this.actionValues[this.actionIndexes[phase] + 2], this.actionValues[this.actionIndexes[phase] + 3]), Game.randomInt(this.actionValues[this.actionIndexes[phase] + 4], this.actionValues[this.actionIndexes[phase] + 5]));
                }
                // The loop runs over the first spriteMap.size() slots of allSprites.
                int n2 = SpriteManager.getInstance().spriteMap.size();
                for (int i2 = 0; i2 < n2; ++i2) {
                    Role other;
                    Character spr = SpriteManager.getInstance().allSprites[i2];
                    // Only sprites with type 0 are cast to Role and tested against the role id.
                    if (spr.typeId != 0 || (other = (Role)spr).template.roleId != 133) continue;
                    actor.fillHitBox(actorBox);
                    actorBox.translate(actor.worldX, actor.worldY);
                    other.fillHitBox(otherBox);
                    otherBox.translate(other.worldX, other.worldY);
                    if (!actorBox.intersects(otherBox)) continue;
                    // Touching such a sprite ends the action by killing the actor, with hp set to
                    // 0 and stepPhase set to 7, and no further attack.
                    actor.hp = 0;
                    actor.stepPhase = 7;
                    actor.restartMotion();
                    actor.canAttack = false;
                    actor.startTick = GameCanvas.frameCount;
                    return true;
                }
                // A target outside the map in x or y is replaced with a new random one, and the
                // timer restarts.
                if (actor.worldX < 0 || actor.worldX > Game.map.widthPixels) {
                    actor.startTick = GameCanvas.frameCount;
                    actor.moveTo(Game.randomInt(this.actionValues[this.actionIndexes[phase] + 2], this.actionValues[this.actionIndexes[phase] + 3]), Game.randomInt(this.actionValues[this.actionIndexes[phase] + 4], this.actionValues[this.actionIndexes[phase] + 5]));
                }
                if (actor.worldY < 0 || actor.worldY > Game.map.heightPixels) {
                    actor.startTick = GameCanvas.frameCount;
                    actor.moveTo(Game.randomInt(this.actionValues[this.actionIndexes[phase] + 2], this.actionValues[this.actionIndexes[phase] + 3]), Game.randomInt(this.actionValues[this.actionIndexes[phase] + 4], this.actionValues[this.actionIndexes[phase] + 5]));
                }
                return false;
            }
            case 0: {
                // Same goal point as startAction's case 0: one hero hitbox width beside the hero,
                // on the actor's side.
                int distance = Game.hero.hitBox.width();
                int x2 = Game.hero.worldX + (actor.worldX > Game.hero.worldX ? distance : -distance);
                int y2 = Game.hero.worldY;
                // Coordinates are shifted right by 4, that is divided by 16, before the direction
                // query; a changed direction ends this step so a fresh path can be started.
                if (Game.map.findDirection(actor, actor.worldX >> 4, actor.worldY >> 4, x2 >> 4, y2 >> 4, actor.template.flying) != actor.direction) {
                    actor.pathReady = false;
                    return true;
                }
                boolean result = actor.isLastFrame();
                if (result) {
                    actor.pathReady = false;
                }
                return result;
            }
            case 3: {
                // Wait: ends once roundTicks frames have passed since startAction set startTick.
                if (GameCanvas.frameCount - actor.startTick >= actor.roundTicks) {
                    return true;
                }
                return false;
            }
            case 4: 
            case 5: 
            case 7: 
            case 9: 
            case 10: 
            case 11: 
            case 12: 
            case 13: {
                return true;
            }
            case 8: {
                // With no script running the action ends at once; otherwise it waits for the
                // motion's last frame.
                if (Game.currentScript == null) {
                    return true;
                }
                return actor.isLastFrame();
            }
        }
        return false;
    }

    /**
     * Restarts this actor's cooldown from the end of the action, so the duration counts from
     * completion rather than from setEntry.
     */
    final void finishAction(Role actor) {
        int phase = actor.phase;
        byte script = this.actionTypes[phase];
        int targetIndex = actor.taskIndex;
        int tick = GameCanvas.frameCount - Game.gamePanel.baseTick;
        if (entryCount != 0) {
            for (int n2 = 0; n2 < entryCount; ++n2) {
                if (entryActors[n2] != actor || entryIds[n2] != targetIndex) continue;
                entryTimes[n2] = tick;
                break;
            }
        }
        // Only approach and the two attack types change the motion; they return to stepPhase 2
        // with a restarted motion.
        switch (script) {
            case 0: 
            case 1: 
            case 6: {
                actor.stepPhase = 2;
                actor.restartMotion();
                break;
            }
        }
    }

    /**
     * Sets up the action at actor.phase; isActionDone then polls the same type until it completes.
     */
    final void startAction(Role actor) {
        boolean bl2;
        if (this.actionTypes == null || this.actionTypes.length == 0) {
            return;
        }
        int phase = actor.phase;
        byte script = this.actionTypes[phase];
        // Start frame and action type are recorded on the actor for every type, even ones that do
        // nothing more.
        actor.moveTimer = GameCanvas.frameCount;
        actor.triggerValue = script;
        switch (script) {
            case 4: {
                ++scriptCounter;
                // Spawn operands: role id, x offset, y offset and spawn type.
                short roleId = this.actionValues[this.actionIndexes[phase]];
                short offsetX = this.actionValues[this.actionIndexes[phase] + 1];
                short offsetY = this.actionValues[this.actionIndexes[phase] + 2];
                short spawnType = this.actionValues[this.actionIndexes[phase] + 3];
                RoleTemplate template = new RoleTemplate(roleId);
                template.load();
                Role role = new Role(template);
                // The label is a fixed prefix followed by the running counter.
                role.label = "\u5c0f\u5f1f" + scriptCounter;
                role.level = actor.level;
                role.stepPhase = 2;
                // Spawn types 1 and 3 start paused.
                role.paused = spawnType == 1 || spawnType == 3;
                role.restartMotion();
                role.applyLevelStats();
                role.canAttack = false;
                // Types 2 and 3 place the spawn relative to the hero, types 1 and below relative
                // to the actor, and any other type at random in the view.
                if (spawnType >= 2 && spawnType <= 3) {
                    role.moveTo(Game.hero.worldX + offsetX, Game.hero.worldY + offsetY);
                    role.hidden = true;
                } else if (spawnType <= 1) {
                    role.moveTo(actor.worldX + offsetX, actor.worldY + offsetY);
                    role.hidden = true;
                } else {
                    // Spawn at a random spot inside the visible view
                    int left = Game.gamePanel.viewX;
                    int right = Game.gamePanel.viewX + Scene.screenWidth;
                    int top = Game.gamePanel.viewY;
                    // The bottom 16 pixels of the view are left out of the random range.
                    int bottom = Game.gamePanel.viewY + Scene.screenHeight - 16;
                    role.moveTo(Game.randomInt(left, right), Game.randomInt(top, bottom));
                    role.hidden = true;
                }
                SpriteManager.getInstance().addSprite(role);
                // A tracked parent makes the spawn tracked as well and adds one to the panel's
                // tracked count.
                role.tracked = actor.tracked;
                if (actor.tracked) {
                    Game.gamePanel.trackedCount++;
                }
                break;
            }
            case 9: {
                int tx = this.actionValues[this.actionIndexes[phase]] + actor.worldX;
                int ty = this.actionValues[this.actionIndexes[phase] + 1] + actor.worldY;
                // The relative jump happens only if it lands inside the map; otherwise the actor
                // stays put.
                if (tx >= 0 && tx < Game.map.widthPixels && ty >= 0 && ty < Game.map.heightPixels) {
                    actor.moveTo(tx, ty);
                }
                break;
            }
            case 10: {
                actor.sightRange = this.actionValues[this.actionIndexes[phase]];
                break;
            }
            case 8: {
                // Nothing happens while another script runs.
                if (Game.currentScript != null) break;
                ScriptInterpreter script1 = actor.findHandler(this.actionValues[this.actionIndexes[phase]]);
                if (script1 == null) {
                    break;
                }
                script1.rewind();
                script1.execute();
                // The handler runs once at once, and stays as the current script only if that
                // first run did not finish it.
                if (script1.isDone()) break;
                Game.currentScript = script1;
                break;
            }
            case 2: {
                actor.stepPhase = 1;
                actor.direction = this.actionValues[this.actionIndexes[phase]];
                actor.restartMotion();
                actor.startTick = GameCanvas.frameCount;
                // Durations are stored in hundredths and cut by integer division; e.g. 250 gives 2
                // frames.
                actor.roundTicks = this.actionValues[this.actionIndexes[phase] + 1] / 100;
                break;
            }
            case 12: {
                actor.setDirectionFlags(this.actionValues[this.actionIndexes[phase]]);
                break;
            }
            case 3: {
                actor.startTick = GameCanvas.frameCount;
                actor.roundTicks = this.actionValues[this.actionIndexes[phase]] / 100;
                actor.stepPhase = 2;
                actor.restartMotion();
                break;
            }
            case 13: {
                actor.hasTarget = this.actionValues[this.actionIndexes[phase]] == 1;
                break;
            }
            case 7: {
                // A value of 1 pauses; any other value unpauses and returns the actor to stepPhase
                // 2.
                actor.paused = bl2 = this.actionValues[this.actionIndexes[phase]] == 1;
                if (bl2) break;
                actor.stepPhase = 2;
                actor.restartMotion();
                break;
            }
            case 1: {
                // The motion offset is a static on RoleTemplate, so it is shared by every
                // template.
                RoleTemplate.attackMotionOffset = this.actionValues[this.actionIndexes[phase]];
                actor.direction = actor.worldX > Game.hero.worldX ? Character.DIR_LEFT : Character.DIR_RIGHT;
                actor.forward = actor.direction == Character.DIR_RIGHT;
                actor.stepPhase = 0;
                // Facing follows DIR_RIGHT being forward, so the actor turns toward the hero.
                actor.setDirection(!actor.forward ? Character.DIR_LEFT : Character.DIR_RIGHT);
                actor.restartMotion();
                break;
            }
            case 6: {
                RoleTemplate.attackMotionOffset = this.actionValues[this.actionIndexes[phase]];
                // Same as case 1 but faces the companion instead of the hero.
                actor.direction = actor.worldX > Game.companion.worldX ? Character.DIR_LEFT : Character.DIR_RIGHT;
                actor.forward = actor.direction == Character.DIR_RIGHT;
                actor.stepPhase = 0;
                actor.setDirection(!actor.forward ? Character.DIR_LEFT : Character.DIR_RIGHT);
                actor.restartMotion();
                break;
            }
            case 5: {
                // Pauses and defeats the actor, then switches the panel's scene.
                actor.paused = true;
                actor.setDefeated(true);
                Game.gamePanel.setScene(0, 3);
                break;
            }
            case 0: {
                int distance = Game.hero.hitBox.width();
                int x2 = Game.hero.worldX + (actor.worldX > Game.hero.worldX ? distance : -distance);
                int y2 = Game.hero.worldY;
                // The path goal is checked each frame by isActionDone's case 0.
                actor.pathfindTo(x2, y2);
            }
        }
    }

    /**
     * All conditions must hold; an empty list returns true, and an unknown type fails the whole
     * check.
     */
    public final boolean matchConditions(Role actor) {
        int n2 = this.conditionTypes.length;
        for (int i2 = 0; i2 < n2; ++i2) {
            boolean match = false;
            switch (this.conditionTypes[i2]) {
                case 9: {
                    // Compared in hundredths; e.g. 500 needs an actionTimer of at least 5.
                    int threshold = this.conditionValues[this.conditionIndexes[i2]] / 100;
                    match = actor.actionTimer >= threshold;
                    break;
                }
                case 0: {
                    short minDist = this.conditionValues[this.conditionIndexes[i2]];
                    int maxDist = this.conditionValues[this.conditionIndexes[i2] + 1];
                    // A maximum of 0 means no upper bound; e.g. min 32, max 0 matches any
                    // horizontal gap of 32 or more.
                    if (maxDist == 0) {
                        maxDist = Integer.MAX_VALUE;
                    }
                    int dx2 = Math.abs(actor.worldX - Game.hero.worldX);
                    if (dx2 >= minDist && dx2 <= maxDist) {
                        match = true;
                        break;
                    }
                    // Outside the range the condition fails; both branches leave match false.
                    if (Math.abs(actor.worldY - Game.hero.worldY) <= 16 && dx2 <= maxDist) break;
                    match = false;
                    break;
                }
                case 1: {
                    int chance = this.conditionValues[this.conditionIndexes[i2]];
                    int roll = Game.randomInt(0, 100);
                    // Percent chance; e.g. 30 matches when the roll is below 30.
                    match = chance > roll;
                    break;
                }
                case 2: {
                    match = true;
                    break;
                }
                case 3: {
                    // Fails when there is no enabled companion.
                    if (Game.companion == null || !Game.companion.enabled) break;
                    short minDist = this.conditionValues[this.conditionIndexes[i2]];
                    int maxDist = this.conditionValues[this.conditionIndexes[i2] + 1];
                    if (maxDist == 0) {
                        maxDist = Integer.MAX_VALUE;
                    }
                    int dx3 = Math.abs(actor.worldX - Game.companion.worldX);
                    if (dx3 >= minDist && dx3 <= maxDist) {
                        match = true;
                        break;
                    }
                    // Outside the range it still matches when the vertical gap exceeds 16.
                    match = Math.abs(actor.worldY - Game.companion.worldY) > 16;
                    break;
                }
                case 6: {
                    short targetScene = this.conditionValues[this.conditionIndexes[i2]];
                    short tx = this.conditionValues[this.conditionIndexes[i2] + 1];
                    short ty = this.conditionValues[this.conditionIndexes[i2] + 2];
                    if (Game.map.mapNumber != targetScene) break;
                    // Negative x and y accept any position on the named map.
                    if (tx < 0 && ty < 0) {
                        match = true;
                        break;
                    }
                    int dx4 = Math.abs(actor.worldX - tx);
                    int dy4 = Math.abs(actor.worldY - ty);
                    // Otherwise the actor must be within 4 pixels of the point on each axis.
                    match = dx4 < 5 && dy4 < 5;
                    break;
                }
                case 4: {
                    match = actor.paused;
                    break;
                }
                case 5: {
                    match = !actor.paused;
                    break;
                }
                case 7: {
                    short hpPercent = this.conditionValues[this.conditionIndexes[i2]];
                    // Percentage of hp over maxHp, e.g. 30 of 120 gives 25; maxHp of 0
                    // throws division by zero.
                    int healthPct = actor.hp * 100 / actor.maxHp;
                    match = healthPct < hpPercent;
                    break;
                }
                case 8: {
                    short sightMatch = this.conditionValues[this.conditionIndexes[i2]];
                    match = actor.sightRange == sightMatch;
                    break;
                }
                case 10: {
                    short limit = this.conditionValues[this.conditionIndexes[i2]];
                    int alive = SpriteManager.getInstance().countHostiles();
                    // Matches while fewer hostiles remain than the limit.
                    match = alive < limit;
                }
            }
            if (match) continue;
            return false;
        }
        return true;
    }
}
