package com.vk.core.sqlite

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

/**
 * Static forms of the SQLite helpers for callers that prefer them.
 */
object SqliteCursorValues {

    @JvmStatic
    fun query(db: SQLiteDatabase, sql: String): Cursor = db.rawQuery(sql, null)

    /** The query [sql] with [args] as its parameters. */
    @JvmStatic
    fun query(db: SQLiteDatabase, sql: String, vararg args: Any): Cursor = db.rawQuery(sql, args.map { it.toString() }.toTypedArray())

    /** "?,?,?": one parameter for each of [count] values, for an IN(...) list. */
    @JvmStatic
    fun params(count: Int): String = List(count) { "?" }.joinToString(",")

    @JvmStatic
    fun getInt(cursor: Cursor, column: String): Int = cursor.readInt(column)

    @JvmStatic
    fun getLong(cursor: Cursor, column: String): Long = cursor.readLong(column)

    @JvmStatic
    fun getBoolean(cursor: Cursor, column: String): Boolean = cursor.readBoolean(column)

    @JvmStatic
    fun getString(cursor: Cursor, column: String): String = cursor.readString(column) ?: ""

    @JvmStatic
    fun getBlob(cursor: Cursor, column: String): ByteArray? = cursor.readBlob(column)

    @JvmStatic
    fun bindBoolean(statement: SQLiteStatement, index: Int, value: Boolean) = statement.bindBoolean(index, value)

    /** The first int of the cursor; the cursor is closed. Throws when there is none. */
    @JvmStatic
    fun readFirstInt(cursor: Cursor): Int = readFirstIntOrNull(cursor) ?: throw IllegalStateException("no value")

    @JvmStatic
    fun readFirstIntOrNull(cursor: Cursor): Int? = cursor.firstIntOrNull()

    @JvmStatic
    fun dropAll(db: SQLiteDatabase) = db.dropAll()

    @JvmStatic
    fun <T> inTransaction(db: SQLiteDatabase, block: (SQLiteDatabase) -> T): T = db.inTransaction { block(this) }

    @JvmStatic
    fun <T> transaction(db: SQLiteDatabase, block: (SQLiteDatabase) -> T): T = inTransaction(db, block)
}
