/*
 * Pooled holder for byte-keyed Counters and a PacketWriter reference. release hands each Counters
 * back to its pool, empties the map and returns this instance, at most once per obtain.
 */
package com.vk.pool;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Connection {

    private static final ObjectPool<Connection> pool = new ObjectPool<>(Connection::new);

    public static Connection obtain() {
        Connection connection = pool.poll();
        connection.released.set(false);
        return connection;
    }

    private final AtomicBoolean released = new AtomicBoolean();

    public final Map<Byte, Counters> entries = new HashMap<>();

    public PacketWriter buffer;

    public void release() {
        if (released.compareAndSet(false, true)) {
            for (Counters entry : entries.values()) {
                entry.release();
            }
            entries.clear();
            pool.add(this);
        }
    }

    public Connection() {
        // Starts marked released, so a new instance becomes live only through obtain, and a
        // release before that does nothing.
        released.set(true);
    }
}
