/*
 * Holds one encoded audio or video frame: a byte buffer whose size is fixed at creation, an
 * optional separate payload array, codec flags and three times (a capture timestamp, a
 * presentation time and a decode time). Instances come only from the two factory methods, which
 * also fix the frame type. The caller sets flags and times afterwards. isKeyFrame checks the flags
 * first and reads the first buffer byte only as a fallback.
 */
package com.dorsara.libstream;

final class BufferItem {
    private FRAME_TYPE type;
    private byte[] buffer;
    private byte[] payload;
    private int flags;
    private long timestamp;
    private long presentationTime;
    private long decodeTime;

    enum FRAME_TYPE {
        VIDEO, AUDIO
    }

    private BufferItem(long timestamp, FRAME_TYPE type, int size) {
        this.timestamp = timestamp;
        this.type = type;
        // A decode time of -1 means it has not been set yet, while the presentation time starts at
        // 0.
        decodeTime = -1;
        // The length is fixed here, and getBuffer returns this same array, so callers fill it in
        // place.
        buffer = new byte[size];
    }

    static BufferItem createAudio(long timestamp, int size) {
        return new BufferItem(timestamp, FRAME_TYPE.AUDIO, size);
    }

    static BufferItem createVideo(long timestamp, int size) {
        return new BufferItem(timestamp, FRAME_TYPE.VIDEO, size);
    }

    final void setFlags(int flags) {
        this.flags = flags;
    }

    final int getFlags() {
        return flags;
    }

    final FRAME_TYPE getType() {
        return type;
    }

    final void setPresentationTime(long ts) {
        presentationTime = ts;
    }

    final long getPresentationTime() { return presentationTime; }

    final long getTimestamp() {
        return timestamp;
    }

    final void setDecodeTime(long ts) {
        decodeTime = ts;
    }

    final long getDecodeTime() {
        return decodeTime;
    }

    final byte[] getBuffer() {
        return buffer;
    }

    final void setPayload(byte[] payload) {
        this.payload = payload;
    }

    final byte[] getPayload() {
        return payload;
    }

    final boolean isKeyFrame() {
        if (type == FRAME_TYPE.VIDEO) {
            boolean keyFrame = (flags & 1) != 0; // BUFFER_FLAG_SYNC_FRAME
            if (!keyFrame) {
                // fall back to the NAL header: referenced IDR slice
                int nal_ref_idc = (buffer[0] >> 5) & 0x3;
                // Example: a first byte of 0x65 gives nal_ref_idc 3 and type 5, so it counts as a
                // key frame, while 0x41 gives type 1 and does not. With a zero-size buffer,
                // buffer[0] throws ArrayIndexOutOfBoundsException.
                int nal_unit_type = buffer[0] & 0x1F;
                keyFrame = (nal_ref_idc != 0) && (nal_unit_type == 5);
            }
            return keyFrame;
        } else {
            // Callers must check getType first, because only video frames are given a key-frame
            // answer.
            throw new IllegalArgumentException("not applicable to audio frame");
        }
    }
}
