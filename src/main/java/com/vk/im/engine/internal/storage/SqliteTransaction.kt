/*
 * Maps Transaction onto one SQLiteDatabase, beginning non-exclusive (IMMEDIATE) so readers in WAL
 * mode are not blocked.
 */
package com.vk.im.engine.internal.storage

import android.database.sqlite.SQLiteDatabase

class SqliteTransaction(private val database: SQLiteDatabase) : Transaction {
    override fun begin() {
        database.beginTransactionNonExclusive()
    }

    override fun markSuccessful() {
        database.setTransactionSuccessful()
    }

    override fun end() {
        database.endTransaction()
    }
}
