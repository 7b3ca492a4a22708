/*
 * Long-poll options whose ids are distinct powers of two, so they can be OR-ed together, for
 * example ATTACH_INFO | EXTENDED = 10.
 */
package com.vk.im.api;

public enum LongPollMode {
    ATTACH_INFO(2),
    EXTENDED(8),

    PTS(32),
    ONLINE_PLATFORM(64),
    RANDOM_ID(128);

    private final int mId;

    LongPollMode(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
