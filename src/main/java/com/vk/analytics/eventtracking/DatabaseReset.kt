/*
 * Removes every ordinary table from a SQLite database inside one transaction, first reading table
 * names from sqlite_master and then dropping each one.
 */
package com.vk.analytics.eventtracking

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

// Drops every table except the ones SQLite and Android keep for themselves
fun dropAllTables(database: SQLiteDatabase) {
    database.beginTransaction()
    var cursor: Cursor? = null
    try {
        // Names are collected before any drop, so the catalogue scan is finished before the schema
        // changes.
        val tableNames = ArrayList<String>()
        cursor = database.rawQuery("SELECT tbl_name FROM sqlite_master WHERE type='table'", null)
        // An empty catalogue leaves the list empty, and the commit then changes nothing.
        if (cursor.count != 0) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val tableName = cursor.getString(0)
                if (tableName != "android_metadata" && tableName != "sqlite_sequence") {
                    tableNames.add(tableName)
                }
                cursor.moveToNext()
            }
        }
        for (tableName in tableNames) {
            database.execSQL("DROP TABLE IF EXISTS $tableName")
        }
        // If any DROP throws, this line is skipped and endTransaction in the finally block rolls
        // back every drop.
        database.setTransactionSuccessful()
    } finally {
        cursor?.close()
        database.endTransaction()
    }
}
