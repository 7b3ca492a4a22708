/*
 * Opens the engine's SQLite file at a fixed schema version and picks what to do when the stored
 * version differs: a new file gets the full schema, an older one is handed to DbMigration together
 * with the member, and a newer one has dropAll run and the schema rebuilt.
 */
package com.vk.im.engine.internal.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.vk.core.sqlite.SqliteCursorValues
import com.vk.im.engine.internal.storage.structure.DatabaseSchema
import com.vk.im.engine.internal.storage.structure.DbMigration
import com.vk.im.engine.models.Member

/**
 * Helper class for managing SQLite database creation and version management.
 */
internal class DatabaseHelper(context: Context, dbFileName: String, private val member: Member) :
    SQLiteOpenHelper(context, dbFileName, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        DatabaseSchema.createSchema(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        DbMigration.applyMigrations(DbMigration.Args(db, oldVersion, newVersion, member))
    }

    /**
     * A downgrade keeps no data; the schema is recreated from scratch in place of migrating
     * backwards.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        SqliteCursorValues.dropAll(db)
        DatabaseSchema.createSchema(db)
    }

    companion object {

        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing files; a file already
         * above it triggers onDowngrade.
         */
        private const val DATABASE_VERSION = 129
    }
}
