package com.game.core;

/**
 * Sparse map from short keys to objects, kept sorted by key in two parallel arrays (like
 * android.util.SparseArray), plus the binary search that TextTable uses on its key table.
 */
public final class ArrayUtil {
    private short[] keys;
    private Object[] values;
    private int count;

    public ArrayUtil() {
        this.keys = new short[8];
        this.values = new Object[8];
    }

    /**
     * Same as the no-argument constructor; the byte is not used.
     */
    public ArrayUtil(byte unused) {
        this();
    }

    /**
     * Returns the index of key among the first size entries of the ascending array, or
     * ~insertionPoint (a negative number) when it is absent.
     */
    public static int binarySearch(short[] array, int size, short key) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint right even if lo + hi overflows.
            int mid = (lo + hi) >>> 1;
            short v = array[mid];
            if (v < key) {
                lo = mid + 1;
            } else if (v > key) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // ~lo is always negative, even for insertion point 0 (~0 is -1), so a miss can never look
        // like a found index.
        return ~lo;
    }

    /**
     * Replaces the value of an existing key, or inserts the key at its sorted place.
     */
    public final void put(short key, Object value) {
        int i = binarySearch(this.keys, this.count, key);
        if (i >= 0) {
            this.values[i] = value;
            return;
        }
        i = ~i;
        // The arrays start at 8 and double when full, so the capacity is never 0.
        if (this.count == this.keys.length) {
            short[] k = new short[this.count * 2];
            Object[] v = new Object[this.count * 2];
            System.arraycopy(this.keys, 0, k, 0, this.count);
            System.arraycopy(this.values, 0, v, 0, this.count);
            this.keys = k;
            this.values = v;
        }
        // This shifts the tail up one slot to free index i. arraycopy handles the overlapping
        // ranges.
        System.arraycopy(this.keys, i, this.keys, i + 1, this.count - i);
        System.arraycopy(this.values, i, this.values, i + 1, this.count - i);
        this.keys[i] = key;
        this.values[i] = value;
        this.count++;
    }

    /**
     * Returns null when the key is absent.
     */
    public final Object get(short key) {
        int i = binarySearch(this.keys, this.count, key);
        return i < 0 ? null : this.values[i];
    }

    public final void remove(short key) {
        int i = binarySearch(this.keys, this.count, key);
        if (i < 0) {
            return;
        }
        System.arraycopy(this.keys, i + 1, this.keys, i, this.count - i - 1);
        System.arraycopy(this.values, i + 1, this.values, i, this.count - i - 1);
        this.count--;
        // The freed last slot is set to null so the removed value is no longer referenced.
        this.values[this.count] = null;
    }

    public final int size() {
        return this.count;
    }

    public final short keyAt(int index) {
        return this.keys[index];
    }

    public final Object valueAt(int index) {
        return this.values[index];
    }

    public final void clear() {
        // Only the values are cleared, and the capacity is kept. Stale keys beyond count are never
        // searched.
        for (int i = 0; i < this.count; i++) {
            this.values[i] = null;
        }
        this.count = 0;
    }
}
