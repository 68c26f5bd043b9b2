/*
 * Tracks which game key is held as a bit mask, turning MIDP key codes into bit positions and
 * stamping press and release times. A press clears the mask before setting its own bit, so only
 * the latest pressed key is reported until it is released. isPressed takes a bit position from
 * keyToBit, not a key code.
 */
package com.game.core;

public final class KeyState {
    int keyMask;
    int lastMask;
    long pressTime;
    long releaseTime;
    long holdTime;

    /**
     * Codes 48 to 57 are Canvas KEY_NUM0 to KEY_NUM9 and map to bits 0 to 9, so KEY_NUM5 gives bit
     * 5 and mask 32. KEY_STAR (42) and KEY_POUND (35) give 15 and 16, the codes -1 to -7 give 10
     * to 14, 17 and 18, and any other code gives -1.
     */
    public static int keyToBit(int keyCode) {
        int n = -1;
        switch (keyCode) {
            case 48: {
                n = 0;
                break;
            }
            case 49: {
                n = 1;
                break;
            }
            case 50: {
                n = 2;
                break;
            }
            case 51: {
                n = 3;
                break;
            }
            case 52: {
                n = 4;
                break;
            }
            case 53: {
                n = 5;
                break;
            }
            case 54: {
                n = 6;
                break;
            }
            case 55: {
                n = 7;
                break;
            }
            case 56: {
                n = 8;
                break;
            }
            case 57: {
                n = 9;
                break;
            }
            case 35: {
                n = 16;
                break;
            }
            case 42: {
                n = 15;
                break;
            }
            case -6: {
                n = 17;
                break;
            }
            case -7: {
                n = 18;
                break;
            }
            case -1: {
                n = 11;
                break;
            }
            case -2: {
                n = 13;
                break;
            }
            case -3: {
                n = 10;
                break;
            }
            case -4: {
                n = 12;
                break;
            }
            case -5: {
                n = 14;
            }
        }
        return n;
    }

    /**
     * Press and release times are left as they were.
     */
    public final void reset() {
        this.lastMask = 0;
        this.keyMask = 0;
    }

    public final void press(int keyCode) {
        int bit = KeyState.keyToBit(keyCode);
        // Unknown codes leave both the mask and pressTime unchanged.
        if (bit < 0) {
            return;
        }
        this.keyMask = 0;
        if ((this.keyMask & 1 << bit) != 0) {
            this.lastMask = this.keyMask;
            return;
        }
        this.keyMask |= 1 << bit;
        this.pressTime = System.currentTimeMillis();
        this.lastMask = this.keyMask;
    }

    /**
     * Clears the bit of a released key; unknown keys are ignored.
     */
    public final void release(int keyCode) {
        int bit = KeyState.keyToBit(keyCode);
        if (bit >= 0) {
            this.keyMask &= ~(1 << bit);
            this.releaseTime = System.currentTimeMillis();
        }
    }

    public final boolean isPressed(int bit) {
        return (this.keyMask & 1 << bit) != 0;
    }
}
