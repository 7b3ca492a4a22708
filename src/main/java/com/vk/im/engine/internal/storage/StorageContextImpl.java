/*
 * Package-private holder pairing an EngineStorage with its SQLiteDatabase. Each delegate in this
 * document receives one and asks it for the database or storage on every call instead of caching
 * them.
 */
package com.vk.im.engine.internal.storage;

import android.database.sqlite.SQLiteDatabase;

final class StorageContextImpl implements StorageContext
{
    private final EngineStorage storage;
    private final SQLiteDatabase database;

    /**
     * Both references are stored as given and never replaced.
     */
    public StorageContextImpl(EngineStorage storage, SQLiteDatabase database)
    {
        this.storage = storage;
        this.database = database;
    }


    @Override
    public final EngineStorage getStorage()
    {
        return storage;
    }

    @Override
    public final SQLiteDatabase getDatabase()
    {
        return database;
    }

}
