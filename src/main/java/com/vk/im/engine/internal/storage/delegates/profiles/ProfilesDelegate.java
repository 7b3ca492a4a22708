/*
 * Holds engine-wide bookkeeping. It hands out local integer ids from the integer_generator table,
 * and it reads and writes the phase, the lp_pts and lp_ts values and a db_is_invalid flag through
 * the storage's key-value delegate. Each getter and setter pair shares one key string, so renaming
 * a key on one side only would lose the stored value.
 */
package com.vk.im.engine.internal.storage.delegates.profiles;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.Nullable;

import com.vk.im.engine.internal.storage.StorageContext;
import com.vk.im.engine.internal.storage.sql.StatementUtils;

public final class ProfilesDelegate
{
    private final StorageContext storageContext;

    public ProfilesDelegate(StorageContext storageContext)
    {
        this.storageContext = storageContext;
    }

    /**
     * Inserting NULL into id makes SQLite assign the next row id, which executeInsert returns and
     * is used as the new id.
     */
    public final int generateId()
    {
        int nextId;
        SQLiteDatabase db = storageContext.getDatabase();
        SQLiteStatement stmt = null;
        try
        {
            stmt = db.compileStatement("INSERT INTO integer_generator(id) VALUES(NULL)");
            long id = stmt.executeInsert();
            // Without this check the cast would wrap: an id of 2147483648 would become
            // -2147483648.
            if (id > Integer.MAX_VALUE)
                throw new RuntimeException("Sorry, you have used all ID's range (int). Re-install app. Soryan :(");
            nextId = (int) id;
        }
        finally
        {
            StatementUtils.close(stmt);
        }

        return nextId;
    }

    public final int getPhase()
    {
        // Returns 0 until a phase has been stored.
        return storageContext.getStorage().getKeyValueDelegate().getInt("phase", 0);
    }

    public final void setPhase(int value)
    {
        storageContext.getStorage().getKeyValueDelegate().putInt("phase", value);
    }

    /**
     * Nullable, so callers must handle a value that has never been stored.
     */
    @Nullable
    public final Long getLpPts()
    {
        return storageContext.getStorage().getKeyValueDelegate().getLong("lp_pts");
    }

    public final void setLpPts(long lpPts)
    {
        storageContext.getStorage().getKeyValueDelegate().putLong("lp_pts", lpPts);
    }

    @Nullable
    public final Long getLpTs()
    {
        return storageContext.getStorage().getKeyValueDelegate().getLong("lp_ts");
    }

    public final void setLpTs(long lpTs)
    {
        storageContext.getStorage().getKeyValueDelegate().putLong("lp_ts", lpTs);
    }

    /**
     * Only ever writes true; nothing in this class sets the flag back to false.
     */
    public final void setDbInvalid()
    {
        storageContext.getStorage().getKeyValueDelegate().putBoolean("db_is_invalid", true);
    }

    public final boolean isDbInvalid()
    {
        // Reads false until setDbInvalid has been called.
        return storageContext.getStorage().getKeyValueDelegate().getBoolean("db_is_invalid", false);
    }
}
