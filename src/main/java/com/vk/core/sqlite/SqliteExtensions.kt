package com.vk.core.sqlite

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

/** The first column of the first row, or null when there is no row or the value is null. */
fun Cursor.readInt(): Int? = if (moveToFirst() && !isNull(0)) getInt(0) else null

fun Cursor.readLong(): Long? = if (moveToFirst() && !isNull(0)) getLong(0) else null

/** Booleans are stored as 1/0 (or the text "1"/"0"). */
fun Cursor.readBoolean(): Boolean? = readInt()?.let { it != 0 }

fun Cursor.readIntOrDefault(defaultValue: Int): Int = readInt() ?: defaultValue

/** Reads the first int and closes the cursor. */
fun Cursor.firstIntOrNull(): Int? = use { it.readInt() }

/** The named column of the current row. */
fun Cursor.readInt(column: String): Int = getInt(getColumnIndexOrThrow(column))

fun Cursor.readLong(column: String): Long = getLong(getColumnIndexOrThrow(column))

fun Cursor.readBoolean(column: String): Boolean = getInt(getColumnIndexOrThrow(column)) != 0

fun Cursor.readString(column: String): String? = getString(getColumnIndexOrThrow(column))

fun Cursor.readBlob(column: String): ByteArray? = getBlob(getColumnIndexOrThrow(column))

fun SQLiteDatabase.rawQuery(sql: String): Cursor = rawQuery(sql, null)

fun SQLiteStatement.bindBoolean(index: Int, value: Boolean) = bindLong(index, if (value) 1L else 0L)

/** Runs [block] in one transaction, committed only when it returns normally. */
fun <T> SQLiteDatabase.inTransaction(block: SQLiteDatabase.() -> T): T {
    beginTransaction()
    try {
        val result = block()
        setTransactionSuccessful()
        return result
    } finally {
        endTransaction()
    }
}

fun <T> SQLiteDatabase.withDatabase(block: SQLiteDatabase.() -> T): T = inTransaction(block)

/** Drops every table, view, index and trigger but SQLite's and Android's own. */
fun SQLiteDatabase.dropAll() {
    val items = ArrayList<Pair<String, String>>()
    rawQuery("SELECT type, name FROM sqlite_master WHERE name NOT LIKE 'sqlite_%' AND name != 'android_metadata'").use { c ->
        while (c.moveToNext()) {
            items.add(c.getString(0) to c.getString(1))
        }
    }
    for ((type, name) in items) {
        if (type == "table" || type == "view" || type == "index" || type == "trigger") {
            execSQL("DROP ${type.uppercase()} IF EXISTS \"$name\"")
        }
    }
}
