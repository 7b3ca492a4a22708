/*
 * Reads an H.264 bitstream most-significant-bit first, tracking a byte offset and a bit offset
 * within that byte, both starting at 0. Each basic read first asks canRead whether enough bits
 * remain before length, and throws H264BitStreamReaderException if not. A failed readBit, readByte
 * or skipBits therefore leaves the position unchanged. readUnsignedExpGolomb builds on readBit and
 * readByte plus inline masking to decode ue(v) codes, and readSignedExpGolomb maps those to signed
 * values. There is no rewind, so callers must read fields in bitstream order.
 */
package com.dorsara.libstream;

final class H264BitStreamReader {
    /*
    Parser assumes that buffer is well-formed and doesn't check prevention bytes 0x000003.
    All of prevention bytes could be removed from buffer before input data is fed into parser.
    */

    final static int LOW_BITS_MASK[] = {0xFF, 0x7F, 0x3F, 0x1F, 0x0F, 0x07, 0x03, 0x01};
    /**
     * HIGH_BITS_MASK[n] keeps the top n bits of a byte, for n from 0 to 8. LOW_BITS_MASK[n] keeps
     * the 8 - n bits left after skipping n. For example, index 3 gives 0xE0 here and 0x1F there.
     */
    final static int HIGH_BITS_MASK[] = {0x00, 0x80, 0xC0, 0xE0, 0xF0, 0xF8, 0xFC, 0xFE, 0xFF};

    byte[] data;
    int length; // number of valid bytes in data
    int byteOffset = 0;
    /**
     * bitOffset stays in 0..7, and bit 0 is the most significant bit of data[byteOffset].
     */
    int bitOffset = 0;

    H264BitStreamReader(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    /**
     * Adds offset bits and carries any overflow of bitOffset into byteOffset. Example: at bit 6,
     * advancing 5 gives 11 bits, so byteOffset grows by 1 and bitOffset becomes 3.
     */
    private void advance(int offset) {
        byteOffset += (offset / 8);
        bitOffset += (offset % 8);
        byteOffset += bitOffset / 8;
        bitOffset %= 8;
    }

    /**
     * endPos is the index of the byte holding the first bit after the read. Past length, the read
     * is refused. Equal to length, it is allowed only if it ends exactly on a byte boundary. A
     * size of 0 or less is always refused.
     */
    private boolean canRead(int size) {
        if (size <= 0) return false;
        int endPos = byteOffset + (size / 8) + ((bitOffset + (size % 8)) / 8);
        if (endPos > length) return false;
        if (endPos < length) return true;
        return ((bitOffset + (size % 8)) % 8) == 0;
    }

    final int readByte() throws H264BitStreamReaderException {
        if (canRead(8)) {
            int result;
            if (bitOffset != 0) {
                // An unaligned byte straddles two source bytes. The low 8 - bitOffset bits of the
                // current byte become the high bits of the result, and the top bitOffset bits of
                // the next byte fill the rest. bitOffset is unchanged because exactly 8 bits are
                // consumed.
                int lowSrc = data[byteOffset] & LOW_BITS_MASK[bitOffset];
                lowSrc <<= bitOffset;

                int highSrc = data[byteOffset + 1] & HIGH_BITS_MASK[bitOffset];
                highSrc >>= (8 - bitOffset);
                result = lowSrc | highSrc;
                byteOffset++;
            } else {
                // & 0xFF turns the signed Java byte into 0..255.
                result = data[byteOffset] & 0xFF;
                byteOffset++;
            }
            return result;
        } else {
            throw new H264BitStreamReaderException();
        }
    }

    final int readBit() throws H264BitStreamReaderException {
        if (canRead(1)) {
            int result = (data[byteOffset] >> (7 - bitOffset)) & 1;
            advance(1);
            return result;
        } else {
            throw new H264BitStreamReaderException();
        }
    }

    final int readUnsignedExpGolomb() throws H264BitStreamReaderException {
        // Exp-Golomb: count leading zero bits, then read that many bits
        int k = 0, b = readBit();
        // A prefix of more than 31 leading zeros, or data that ends inside the prefix, makes this
        // method throw.
        while (b == 0 && k <= 31) {
            k += 1;
            b = readBit();
        }
        if (b == 0 || k > 31) throw new H264BitStreamReaderException();
        int value = 0;
        // The k-bit suffix is read whole bytes first with readByte, then the remaining 0 to 7 bits
        // with the masks, so value holds the suffix read most-significant bit first.
        int shift = k;
        while (shift >= 8) {
            value += (readByte() << (shift - 8));
            shift -= 8;
        }
        if (shift > 0) {
            if (!canRead(shift)) throw new H264BitStreamReaderException();
            if (bitOffset != 0) {
                // The remaining bits spill into the next byte. The rest of the current byte
                // becomes the high bits, then the top shift bits of the next byte are appended.
                if (shift > (8 - bitOffset)) {
                    shift -= (8 - bitOffset);
                    value += ((data[byteOffset] & LOW_BITS_MASK[bitOffset]) << shift);
                    value += (((data[byteOffset + 1] & HIGH_BITS_MASK[shift]) >> (8 - shift)));
                    advance(8 - bitOffset + shift);
                } else {
                    // The bits fit in the current byte: mask off the bits before bitOffset and
                    // after bitOffset + shift, then shift down. Example: bitOffset 2 and shift 3
                    // give 0x3F & 0xF8 = 0x38, shifted right by 3.
                    value += (((data[byteOffset] & LOW_BITS_MASK[bitOffset]) & HIGH_BITS_MASK[bitOffset + shift]) >> (8 - bitOffset - shift));
                    advance(shift);
                }
            } else {
                value += ((data[byteOffset] & HIGH_BITS_MASK[shift]) >> (8 - shift));
                advance(shift);
            }
        }
        // The code number is 2^k - 1 plus the suffix. Example: bits 00101 give k 2 and suffix 01,
        // so 4 - 1 + 1 = 4.
        return value + (1 << k) - 1;
    }

    final int readSignedExpGolomb() throws H264BitStreamReaderException {
        // maps the unsigned code number to a signed value
        int val = readUnsignedExpGolomb();
        if (val == 0) return 0;
        // Even code numbers become negative and odd ones positive: 1 gives 1, 2 gives -1, 3 gives
        // 2 and 4 gives -2.
        if ((val & 1) == 0) return -(val / 2);
        return val / 2 + 1;

    }

    /**
     * Throws without moving when fewer than n bits remain, and also when n is zero or negative.
     */
    final void skipBits(int n) throws H264BitStreamReaderException {
        if (canRead(n)) {
            advance(n);
        } else {
            throw new H264BitStreamReaderException();
        }
    }

    /**
     * Carries no message. It signals a read past the valid data or a malformed Exp-Golomb prefix.
     */
    static class H264BitStreamReaderException extends Exception {
        H264BitStreamReaderException() {
        }
    }
}
