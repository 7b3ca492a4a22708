/*
 * Gives storage delegates both the owning EngineStorage and its SQLite database.
 */
package com.vk.im.engine.internal.storage;

import android.database.sqlite.SQLiteDatabase;

public interface StorageContext
{

    EngineStorage getStorage();

    SQLiteDatabase getDatabase();

}
