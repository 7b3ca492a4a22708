package com.vk.pool;

import android.content.Context;

/**
 * Holds the app's hooks for the pooled connection statistics ({@link Connection}, {@link Counters},
 * {@link PacketWriter}): the user they belong to and where received URLs go.
 */
public final class PoolManager {

    public interface PoolListener {
        void onUrlReceived(String url);

        int getUserId();
    }

    private static final PoolManager instance = new PoolManager();

    private Context context;
    private PoolListener listener;

    public static PoolManager getInstance() {
        return instance;
    }

    public void init(Context context, PoolListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public PoolListener getListener() {
        return listener;
    }
}
