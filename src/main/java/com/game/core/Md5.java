/*
 * Computes MD5 hex digests of byte arrays through one shared instance. hexDigest resets the state,
 * feeds the input through update, then appends padding and the 64-bit bit count, and turns the
 * four state words into 32 lowercase hex characters. update buffers partial 64-byte blocks and
 * passes full ones to transformBlock, which runs four rounds built from transformF, transformG,
 * transformH and transformI. state, count and buffer are instance fields, so calls on the instance
 * must not overlap.
 */
package com.game.core;

public final class Md5 {
    /**
     * Four working words held in longs; only their low 32 bits reach the digest.
     */
    private long[] state;
    /**
     * Message length in bits, low word first, with a carry into the high word.
     */
    private long[] count;
    /**
     * Holds input bytes that do not yet form a full 64-byte block.
     */
    private byte[] buffer;
    private byte[] digest;
    private static Md5 instance = new Md5();
    static final byte[] padding;

    private Md5() {
        this.state = new long[4];
        this.count = new long[2];
        this.buffer = new byte[64];
        this.digest = new byte[16];
        this.reset();
    }

    private static long toUnsigned(byte b) {
        // Maps a signed byte to 0..255, so -1 becomes 255.
        return b < 0 ? (long)(b & 0xFF) : (long)b;
    }

    private static long transformF(long a, long b, long c, long d, long x, long s, long ac) {
        a += (b & c | ~b & d) + x + ac;
        // The int casts make this a 32-bit left rotation by s, dropping the long's high bits
        // first; s = 7 moves the top 7 bits to the bottom.
        return (a = (int)a >>> (int)(32 - s) | (int)a << (int)s) + b;
    }

    public static Md5 getInstance() {
        return instance;
    }

    /**
     * Example with an empty buffer and 100 input bytes: partLen is 64, and the first 64 bytes fill
     * buffer and are transformed. The loop test 127 < 100 then fails, so i becomes 64 and the last
     * 36 bytes wait in buffer at index 0.
     */
    private void update(byte[] input, int inputLen) {
        int index = 0;
        byte[] buf = new byte[64];
        // index is the number of bytes already buffered, taken from the bit count modulo 64 bytes.
        index = (int)(this.count[0] >>> 3) & 63;
        this.count[0] = this.count[0] + (long)(inputLen << 3);
        if (this.count[0] < (long)(inputLen << 3)) {
            ++this.count[1];
        }
        this.count[1] = this.count[1] + (long)(inputLen >>> 29);
        int partLen = 64 - index;
        int i = 0;
        int n = 0;
        if (inputLen >= partLen) {
            Md5.copyBytes(this.buffer, input, index, 0, partLen);
            this.transformBlock(this.buffer);
            n = partLen + 63;
            // n is the last byte of the next candidate block, so each pass copies bytes n-63
            // through n.
            while (n < inputLen) {
                Md5.copyBytes(buf, input, 0, n - 63, 64);
                this.transformBlock(buf);
                n += 64;
            }
            i = n - 63;
            index = 0;
        }
        Md5.copyBytes(this.buffer, input, index, i, inputLen - i);
    }

    private static void copyBytes(byte[] dest, byte[] src, int destIndex, int srcIndex, int len) {
        for (int i = 0; i < len; ++i) {
            dest[destIndex + i] = src[srcIndex + i];
        }
    }

    /**
     * Writes values little-endian, four bytes per value, until length bytes are filled; length
     * must be a multiple of 4 that fits both output and values.
     */
    private static void encodeLongs(byte[] output, long[] values, int length) {
        int cur = 0;
        int ii = 0;
        while (ii < length) {
            output[ii] = (byte)(values[cur] & 0xFFL);
            output[ii + 1] = (byte)(values[cur] >>> 8 & 0xFFL);
            output[ii + 2] = (byte)(values[cur] >>> 16 & 0xFFL);
            output[ii + 3] = (byte)(values[cur] >>> 24 & 0xFFL);
            ++cur;
            ii += 4;
        }
    }

    /**
     * Same rotation as transformF, with the round-two mixing of b, c and d.
     */
    private static long transformG(long a, long b, long c, long d, long x, long s, long ac) {
        a += (b & d | c & ~d) + x + ac;
        return (a = (int)a >>> (int)(32 - s) | (int)a << (int)s) + b;
    }

    /**
     * Loads the standard MD5 initial values and zeroes the bit count.
     */
    private void reset() {
        this.count[1] = 0L;
        this.count[0] = 0L;
        this.state[0] = 1732584193L;
        this.state[1] = 4023233417L;
        this.state[2] = 2562383102L;
        this.state[3] = 271733878L;
    }

    private void transformBlock(byte[] block) {
        long a = this.state[0];
        long b = this.state[1];
        long c = this.state[2];
        long d = this.state[3];
        long[] x = new long[16];
        int cur = 0;
        int ii = 0;
        while (ii < 64) {
            // Each 32-bit word is assembled little-endian, so bytes 1, 2, 3, 4 give 0x04030201.
            x[cur] = Md5.toUnsigned(block[ii]) | Md5.toUnsigned(block[ii + 1]) << 8 | Md5.toUnsigned(block[ii + 2]) << 16 | Md5.toUnsigned(block[ii + 3]) << 24;
            ++cur;
            ii += 4;
        }
        a = Md5.transformF(a, b, c, d, x[0], 7L, 3614090360L);
        d = Md5.transformF(d, a, b, c, x[1], 12L, 3905402710L);
        c = Md5.transformF(c, d, a, b, x[2], 17L, 606105819L);
        b = Md5.transformF(b, c, d, a, x[3], 22L, 3250441966L);
        a = Md5.transformF(a, b, c, d, x[4], 7L, 4118548399L);
        d = Md5.transformF(d, a, b, c, x[5], 12L, 1200080426L);
        c = Md5.transformF(c, d, a, b, x[6], 17L, 2821735955L);
        b = Md5.transformF(b, c, d, a, x[7], 22L, 4249261313L);
        a = Md5.transformF(a, b, c, d, x[8], 7L, 1770035416L);
        d = Md5.transformF(d, a, b, c, x[9], 12L, 2336552879L);
        c = Md5.transformF(c, d, a, b, x[10], 17L, 4294925233L);
        b = Md5.transformF(b, c, d, a, x[11], 22L, 2304563134L);
        a = Md5.transformF(a, b, c, d, x[12], 7L, 1804603682L);
        d = Md5.transformF(d, a, b, c, x[13], 12L, 4254626195L);
        c = Md5.transformF(c, d, a, b, x[14], 17L, 2792965006L);
        b = Md5.transformF(b, c, d, a, x[15], 22L, 1236535329L);
        a = Md5.transformG(a, b, c, d, x[1], 5L, 4129170786L);
        d = Md5.transformG(d, a, b, c, x[6], 9L, 3225465664L);
        c = Md5.transformG(c, d, a, b, x[11], 14L, 643717713L);
        b = Md5.transformG(b, c, d, a, x[0], 20L, 3921069994L);
        a = Md5.transformG(a, b, c, d, x[5], 5L, 3593408605L);
        d = Md5.transformG(d, a, b, c, x[10], 9L, 38016083L);
        c = Md5.transformG(c, d, a, b, x[15], 14L, 3634488961L);
        b = Md5.transformG(b, c, d, a, x[4], 20L, 3889429448L);
        a = Md5.transformG(a, b, c, d, x[9], 5L, 568446438L);
        d = Md5.transformG(d, a, b, c, x[14], 9L, 3275163606L);
        c = Md5.transformG(c, d, a, b, x[3], 14L, 4107603335L);
        b = Md5.transformG(b, c, d, a, x[8], 20L, 1163531501L);
        a = Md5.transformG(a, b, c, d, x[13], 5L, 2850285829L);
        d = Md5.transformG(d, a, b, c, x[2], 9L, 4243563512L);
        c = Md5.transformG(c, d, a, b, x[7], 14L, 1735328473L);
        b = Md5.transformG(b, c, d, a, x[12], 20L, 2368359562L);
        a = Md5.transformH(a, b, c, d, x[5], 4L, 4294588738L);
        d = Md5.transformH(d, a, b, c, x[8], 11L, 2272392833L);
        c = Md5.transformH(c, d, a, b, x[11], 16L, 1839030562L);
        b = Md5.transformH(b, c, d, a, x[14], 23L, 4259657740L);
        a = Md5.transformH(a, b, c, d, x[1], 4L, 2763975236L);
        d = Md5.transformH(d, a, b, c, x[4], 11L, 1272893353L);
        c = Md5.transformH(c, d, a, b, x[7], 16L, 4139469664L);
        b = Md5.transformH(b, c, d, a, x[10], 23L, 3200236656L);
        a = Md5.transformH(a, b, c, d, x[13], 4L, 681279174L);
        d = Md5.transformH(d, a, b, c, x[0], 11L, 3936430074L);
        c = Md5.transformH(c, d, a, b, x[3], 16L, 3572445317L);
        b = Md5.transformH(b, c, d, a, x[6], 23L, 76029189L);
        a = Md5.transformH(a, b, c, d, x[9], 4L, 3654602809L);
        d = Md5.transformH(d, a, b, c, x[12], 11L, 3873151461L);
        c = Md5.transformH(c, d, a, b, x[15], 16L, 530742520L);
        b = Md5.transformH(b, c, d, a, x[2], 23L, 3299628645L);
        a = Md5.transformI(a, b, c, d, x[0], 6L, 4096336452L);
        d = Md5.transformI(d, a, b, c, x[7], 10L, 1126891415L);
        c = Md5.transformI(c, d, a, b, x[14], 15L, 2878612391L);
        b = Md5.transformI(b, c, d, a, x[5], 21L, 4237533241L);
        a = Md5.transformI(a, b, c, d, x[12], 6L, 1700485571L);
        d = Md5.transformI(d, a, b, c, x[3], 10L, 2399980690L);
        c = Md5.transformI(c, d, a, b, x[10], 15L, 4293915773L);
        b = Md5.transformI(b, c, d, a, x[1], 21L, 2240044497L);
        a = Md5.transformI(a, b, c, d, x[8], 6L, 1873313359L);
        d = Md5.transformI(d, a, b, c, x[15], 10L, 4264355552L);
        c = Md5.transformI(c, d, a, b, x[6], 15L, 2734768916L);
        b = Md5.transformI(b, c, d, a, x[13], 21L, 1309151649L);
        a = Md5.transformI(a, b, c, d, x[4], 6L, 4149444226L);
        d = Md5.transformI(d, a, b, c, x[11], 10L, 3174756917L);
        c = Md5.transformI(c, d, a, b, x[2], 15L, 718787259L);
        b = Md5.transformI(b, c, d, a, x[9], 21L, 3951481745L);
        // Sums are not masked to 32 bits here; encodeLongs later keeps only the low four bytes of
        // each word.
        this.state[0] = this.state[0] + a;
        this.state[1] = this.state[1] + b;
        this.state[2] = this.state[2] + c;
        this.state[3] = this.state[3] + d;
    }

    private static long transformH(long a, long b, long c, long d, long x, long s, long ac) {
        a += (b ^ c ^ d) + x + ac;
        return (a = (int)a >>> (int)(32 - s) | (int)a << (int)s) + b;
    }

    private static long transformI(long a, long b, long c, long d, long x, long s, long ac) {
        a += ((~d | b) ^ c) + x + ac;
        return (a = (int)a >>> (int)(32 - s) | (int)a << (int)s) + b;
    }

    public final String hexDigest(byte[] input) {
        this.reset();
        this.update(input, input.length);
        byte[] bits = new byte[8];
        // The bit count is encoded before padding goes in, so it records only the input length.
        Md5.encodeLongs(bits, this.count, 8);
        int index = (int)(this.count[0] >>> 3) & 63;
        // Padding brings the length to 56 mod 64, leaving room for the 8 count bytes. Ten input
        // bytes give index 10 and padLen 46, while index 60 gives padLen 60 and a total of 128.
        int padLen = index < 56 ? 56 - index : 120 - index;
        this.update(padding, padLen);
        this.update(bits, 8);
        Md5.encodeLongs(this.digest, this.state, 16);
        StringBuffer sb = new StringBuffer();
        for (int ii = 0; ii < 16; ++ii) {
            byte b = this.digest[ii];
            char[] characters = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            // b is sign-extended to int, but the shift and mask keep just its high and low nibble,
            // so byte -1 prints as "ff".
            char[] cpy = new char[]{characters[b >>> 4 & 15], characters[b & 15]};
            sb.append(new String(cpy));
        }
        return sb.toString();
    }

    static {
        // A 0x80 byte followed by zeros; the largest padLen is 64, reached when index is 56, so
        // the whole array is never overrun.
        padding = new byte[]{-128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }
}
