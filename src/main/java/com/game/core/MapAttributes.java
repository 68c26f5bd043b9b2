/*
 * Holds a behavior's animation tables, read once by readFrom, and answers per-frame queries on
 * them. readFrom fills left and right frame sequences, per-step start offsets, and packed speed
 * and sound tables in a fixed stream order. tileRow gives each step's start into leftSpeeds and
 * frameSounds, and tileColumn gives each step's start into rightSpeeds. apply, isDone and
 * getFrameSound add the actor's frame index to those starts. readFrom must run before any other
 * method, since every other method dereferences the arrays it creates.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapAttributes
extends Behavior {
    short[] leftSeqs;
    short[] rightSeqs;
    byte[] leftSpeeds;
    byte[] rightSpeeds;
    /**
     * Per-step start offsets, one per left sequence entry; a negative entry marks a step where
     * apply leaves the speed at 0.
     */
    byte[] tileRow;
    /**
     * Per-step start offsets into rightSpeeds, one per right sequence entry.
     */
    byte[] tileColumn;
    byte[] frameSounds;

    @Override
    public final int getFrameSound(int index, int offset) {
        // The row offset is added to the caller's offset, so the caller must keep index+offset
        // inside frameSounds.
        return this.frameSounds[this.tileRow[index] + offset];
    }

    /**
     * Type 2 forces the left sequence and type 3 the right one; any other type picks right when
     * flag is true and left otherwise.
     */
    @Override
    public final short pickFrame(int type, int offset, boolean flag) {
        short short1;
        switch (type) {
            case 2: {
                short1 = this.leftSeqs[offset];
                break;
            }
            case 3: {
                short1 = this.rightSeqs[offset];
                break;
            }
            default: {
                short1 = flag ? this.rightSeqs[offset] : this.leftSeqs[offset];
            }
        }
        return short1;
    }

    @Override
    public final void apply(Character actor) {
        // Speed is reset first, so a negative row offset or a direction other than left or right
        // leaves the actor stopped.
        actor.moveSpeed = 0;
        if (this.tileRow[actor.stepIndex] < 0) {
            return;
        }
        switch (actor.direction) {
            case Character.DIR_LEFT: {
                actor.moveSpeed = this.leftSpeeds[this.tileRow[actor.stepIndex] + actor.frameIndex];
                break;
            }
            case Character.DIR_RIGHT: {
                actor.moveSpeed = this.rightSpeeds[this.tileColumn[actor.stepIndex] + actor.frameIndex];
            }
        }
    }

    /**
     * Stream layout: a left count byte and that many short pairs, a right count byte and short
     * pairs, one short per left entry for tileRow, a short count of packed left ints, one short
     * per right entry for tileColumn, then a short count of right ints. Counts are signed bytes or
     * shorts, so a left or right count is at most 127.
     */
    @Override
    protected final void readFrom(DataInputStream stream) throws IOException {
        int index = 0;
        byte count = stream.readByte();
        this.leftSeqs = new short[count];
        for (int i2 = 0; i2 < count; ++i2) {
            // The first short of each left pair goes to kind, so only the last pair's value
            // remains.
            this.kind = stream.readShort();
            this.leftSeqs[i2] = stream.readShort();
        }
        byte temp = stream.readByte();
        this.rightSeqs = new short[temp];
        for (int i2 = 0; i2 < temp; ++i2) {
            stream.readShort();
            this.rightSeqs[i2] = stream.readShort();
        }
        int length = this.leftSeqs.length;
        this.tileRow = new byte[length];
        for (int i2 = 0; i2 < length; ++i2) {
            // Each short is cast to byte, keeping only its low 8 bits.
            this.tileRow[i2] = (byte)stream.readShort();
        }
        short len = stream.readShort();
        // frameSounds is kept if already set, so a second read reuses the old array and must not be
        // shorter than len.
        if (this.frameSounds == null) {
            this.frameSounds = new byte[len];
        }
        this.leftSpeeds = new byte[len];
        for (int i2 = 0; i2 < len; ++i2) {
            // Each int packs a speed in its low half and a sound in its high half; e.g. 0x00030005
            // gives speed 5 and sound 3, each then cut to a byte.
            int info = stream.readInt();
            this.leftSpeeds[i2] = (byte)(info & 65535);
            this.frameSounds[i2] = (byte)(info >> 16 & 65535);
        }
        length = this.rightSeqs.length;
        this.tileColumn = new byte[length];
        for (int i2 = 0; i2 < length; ++i2) {
            this.tileColumn[i2] = (byte)stream.readShort();
        }
        len = stream.readShort();
        this.rightSpeeds = new byte[len];
        // Only the low half is kept here; right entries carry no sound.
        while (index < len) {
            int info = stream.readInt();
            this.rightSpeeds[index] = (byte)(info & 65535);
            ++index;
        }
    }

    @Override
    public final int getCount() {
        // Equals tileRow's length, since tileRow gets one entry per left sequence.
        return this.leftSeqs.length;
    }

    @Override
    public final boolean isDone(Character actor) {
        // The current frame's sound value decides: 7 always finishes, 17 to 26 finish by chance,
        // and any other value never finishes.
        boolean result = true;
        int s = this.frameSounds[this.tileRow[actor.stepIndex] + actor.frameIndex];
        if (s == 7) {
            return result;
        }
        // The chance grows by 10 per step; e.g. s = 20 gives 20 - 17 = 3 and a bound of 40, so the
        // roll finishes only when it is at most 40.
        if (s >= 17 && s <= 26) {
            int r = Game.randomInt(0, 100);
            s -= 17;
            if (r > s * 10 + 10) {
                result = false;
            }
            return result;
        }
        return false;
    }
}
