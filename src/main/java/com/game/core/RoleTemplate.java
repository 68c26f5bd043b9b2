/*
 * Holds one role type loaded from the role package: flags, motion behaviors, AI tasks and a short
 * frameData array that Role.initState decodes. load reads them in a fixed order from the stream
 * named after roleId, and getMotion maps a Role stepPhase to a motion slot.
 */
package com.game.core;

import java.io.DataInputStream;

public final class RoleTemplate {
    /**
     * Shared by all templates: key 0 reads motions[attackMotionOffset + 5], so 0 gives the same
     * slot as key 5 and 1 the slot after it.
     */
    public static int attackMotionOffset;

    boolean boss;

    boolean isFlagged;

    boolean hostile;

    boolean flying;

    boolean onBackLayer;

    boolean onOverlayLayer;

    public Behavior[] motions;
    RoleTask[] tasks;
    /**
     * Entries 0 and 1 encode size and statTable row; entries 2 to 8 are optional extras read by
     * Role.initState.
     */
    short[] frameData;
    final String filePrefix = "role";
    Rect stateBuffer = new Rect();

    short roleId;

    RoleTemplate(int id) {
        this.roleId = (short)id;
    }

    /**
     * Maps a stepPhase to a motion slot. Any other key returns null, and key 0 depends on the
     * shared attackMotionOffset.
     */
    public final Behavior getMotion(int key) {
        Behavior m = null;
        switch (key) {
            case 0:
                // Keys 0 and 5 need at least six motions; a shorter array throws an
                // ArrayIndexOutOfBoundsException.
                m = this.motions[attackMotionOffset + 5];
                break;
            case 1:
                m = this.motions[0];
                break;
            case 2:
                m = this.motions[1];
                break;
            case 4:
                m = this.motions[2];
                break;
            case 5:
                m = this.motions[5];
                break;
            case 7:
                m = this.motions[3];
                break;
            case 10:
                m = this.motions[4];
        }

        return m;
    }

    public final void load() {
        try {
            DataInputStream in = SpriteManager.getInstance().rolePackage.openStream("role" + this.roleId);
            // The first byte replaces roleId, so the stream's own id wins over the constructor's;
            // the string after it is read and discarded.
            this.roleId = (short)(in.readByte() & 255);
            in.readUTF();
            this.boss = in.readBoolean();
            this.isFlagged = in.readBoolean();
            this.hostile = in.readBoolean();
            this.flying = in.readBoolean();
            this.onBackLayer = in.readBoolean();
            this.onOverlayLayer = in.readBoolean();
            // Motion and task counts are unsigned bytes, 0 to 255.
            int count = in.readByte() & 255;
            this.motions = new Behavior[count];

            int i;
            Behavior m;
            for(i = 0; i < count; ++i) {
                m = Behavior.read(in);
                this.motions[i] = m;
            }

            count = in.readByte() & 255;
            this.tasks = new RoleTask[count];

            for(i = 0; i < count; ++i) {
                RoleTask task = new RoleTask();
                task.loadData(in);
                this.tasks[i] = task;
            }

            // The length is an unsigned byte, 0 to 255.
            this.frameData = new short[in.readByte() & 255];

            for(i = 0; i < this.frameData.length; ++i) {
                this.frameData[i] = in.readShort();
            }

            in.close();
        } catch (Exception e) {
            // A read failure is printed and leaves the template partly filled, with arrays not yet
            // reached still null.
            e.printStackTrace();
        }

    }
}
