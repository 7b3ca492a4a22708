/*
 * Defines the SQLite schema for tracked events and for sessions, whose ids SQLite assigns through
 * AUTOINCREMENT. onCreate runs the schema script. onUpgrade calls dropAllTables and then onCreate
 * inside one transaction, and commits only if both finish.
 */
package com.vk.analytics.eventtracking

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class EventsDatabaseHelper(context: Context)
    : SQLiteOpenHelper(context, DB_NAME, null, VERSION) {

    companion object {
        const val DB_NAME = "events_db"
        const val VERSION = 4
    }

    override fun onCreate(db: SQLiteDatabase) {
        val createTables = """
            CREATE TABLE events (
                event_name TEXT NOT NULL,
                user_id INT NOT NULL,
                app_hash TEXT NOT NULL,
                session_id INT NOT NULL,
                date INT NOT NULL
            );
            CREATE INDEX idx_name_user_id ON events(event_name,user_id);

            CREATE TABLE sessions (
                session_id INTEGER PRIMARY KEY AUTOINCREMENT
            );
        """

        // execSQL runs a single statement, so the script is split on ';' and the whitespace-only
        // piece after the final ';' is filtered out. A semicolon inside a statement would split
        // that statement.
        createTables.split(';')
                .filter { it.isNotBlank() }
                .forEach { db.execSQL(it) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.beginTransaction()
        try {
            dropAllTables(db)
            onCreate(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
