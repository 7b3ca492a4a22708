/*
 * Builds a little-endian binary packet in a fixed 4096-byte array, optionally led by a header.
 * setHeaderType picks the header layout and reserves its bytes, the write methods append values,
 * writeLengthPrefix patches the size in once the body is done, and toByteArray copies out the
 * written part. Instances are pooled like the other types here, and release resets the length and
 * header type without clearing the array.
 */
package com.vk.pool;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PacketWriter {
    private static final ObjectPool<PacketWriter> pool = new ObjectPool<>(PacketWriter::new);

    public static PacketWriter obtain() {
        PacketWriter writer = pool.poll();
        writer.released.set(false);
        return writer;
    }

    private final AtomicBoolean released = new AtomicBoolean();

    /**
     * Allocated once at 4096 bytes and never grown; a write that would not fit is dropped whole.
     */
    private byte[] bytes;
    private int length;

    /**
     * -1 means no header, 0 means only a two-byte length field, and any other value means a
     * two-byte type followed by the length field.
     */
    private short headerType;

    public void release() {
        if (released.compareAndSet(false,true)) {
            reset();
            pool.add(this);
        }
    }

    /**
     * reset runs before the allocation but touches only length and headerType. Starting released
     * means a release before obtain does nothing.
     */
    public PacketWriter() {
        reset();
        bytes = new byte[4096];
        released.set(true);
    }

    private void reset() {
        length = 0;
        headerType = -1;
    }

    // Rewinds the buffer and writes the header type (if non-zero) plus a placeholder for the length.
    public void reserveHeader() {
        length = 0;
        // With headerType 7 this leaves length at 4: type bytes 07 00, then 00 00 reserved for the
        // size.
        if (headerType != -1) {
            if (headerType != 0) {
                writeShort(headerType);
            }
            writeShort((short) 0);
        }
    }

    public void setHeaderType(short headerType) {
        this.headerType = headerType;
        reserveHeader();
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(bytes, length);
    }

    private boolean hasRoom(int additional) {
        return bytes.length - length >= additional;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the header type and only the first length bytes, so stale data past length from
        // earlier use does not affect the result.
        if (this == o) return true;
        if (!(o instanceof PacketWriter writer)) return false;
        if (headerType != writer.headerType) return false;
        if (length != writer.length) return false;
        for (int i = 0; i < length; ++i) {
            if (bytes[i] != writer.bytes[i]) return false;
        }
        return true;
    }

    // Fills the reserved little-endian length field with the size of the data that follows it.
    public void writeLengthPrefix() {
        if (headerType == -1) {
            return;
        }

        // The size counts only the bytes after the length field: with type 7 and one writeInt,
        // length is 8, so bytes 2 and 3 become 04 00.
        if (headerType == 0) {
            bytes[0] = (byte) ((length - 2) & 0xFF);
            bytes[1] = (byte) ((length - 2) >>> 8 & 0xFF);
        } else {
            bytes[2] = (byte) ((length - 4) & 0xFF);
            bytes[3] = (byte) ((length - 4) >>> 8 & 0xFF);
        }
    }

    public PacketWriter writeString(String val) {
        // A null or over-long string is written as a zero length with no bytes, the same as an
        // empty string.
        if (val == null || val.length() > Short.MAX_VALUE) {
            writeShort((short) 0);
        } else {
            try {
                byte[] bytes = val.getBytes("UTF-8");
                // If the encoded bytes and their two-byte prefix do not fit together, nothing at
                // all is written, not even the prefix.
                if (hasRoom(2 + bytes.length)) {
                    writeShort((short) bytes.length);
                    writeBytes(bytes, bytes.length);
                }
            } catch (UnsupportedEncodingException e) {
                writeShort((short) 0);
            }
        }

        return this;
    }

    /**
     * Writes all eight bytes low byte first, or none when fewer than eight remain.
     */
    public PacketWriter writeLong(long val) {
        if (hasRoom(8)) {
            bytes[length++] = (byte) (val & 0xFF);
            bytes[length++] = (byte) (val >>> 8 & 0xFF);
            bytes[length++] = (byte) (val >>> 16 & 0xFF);
            bytes[length++] = (byte) (val >>> 24 & 0xFF);
            bytes[length++] = (byte) (val >>> 32 & 0xFF);
            bytes[length++] = (byte) (val >>> 40 & 0xFF);
            bytes[length++] = (byte) (val >>> 48 & 0xFF);
            bytes[length++] = (byte) (val >>> 56 & 0xFF);
        }

        return this;
    }

    public PacketWriter writeInt(int val) {
        if (hasRoom(4)) {
            bytes[length++] = (byte) (val & 0xFF);
            bytes[length++] = (byte) (val >>> 8 & 0xFF);
            bytes[length++] = (byte) (val >>> 16 & 0xFF);
            bytes[length++] = (byte) (val >>> 24 & 0xFF);
        }

        return this;
    }

    public PacketWriter writeShort(short val) {
        if (hasRoom(2)) {
            // Low byte first: 0x0102 becomes 02 then 01.
            bytes[length++] = (byte) (val & 0xFF);
            bytes[length++] = (byte) (val >>> 8 & 0xFF);
        }

        return this;
    }

    public PacketWriter writeByte(byte val) {
        if (hasRoom(1)) {
            bytes[length++] = val;
        }

        return this;
    }

    public PacketWriter writeBoolean(boolean val) {
        if (hasRoom(1)) {
            bytes[length++] = (byte) (val ? 1 : 0);
        }

        return this;
    }

    private PacketWriter writeBytes(byte[] value, int size) {
        if (value != null && hasRoom(size)) {
            System.arraycopy(value, 0, bytes, length, size);
            length += size;
        }

        return this;
    }

    public PacketWriter writeBuffer(PacketWriter buffer) {
        // Copies only the other writer's written bytes, header included; if they do not all fit,
        // nothing is appended.
        if (buffer != null && hasRoom(buffer.length)) {
            writeBytes(buffer.bytes, buffer.length);
        }

        return this;
    }

    /**
     * Moves the write position directly. Later writes and toByteArray start or stop at it, and any
     * bytes beyond it stay in the array.
     */
    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
