/*
 * Stores named events in a SQLite table and skips an event if a matching row already exists for
 * the same user, either overall, for the same app hash, for the same session or since local
 * midnight, depending on the method called. init must run first because it sets the context, the
 * database helper and the user id, and it starts creating the session row on the executor. Each
 * track method passes a duplicate check built on a shared prepared statement to
 * insertIfNotContained. That method runs the check and the insert together under one lock on a
 * pool thread and calls onSuccess only when a row was inserted.
 */
package com.vk.analytics.eventtracking

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDoneException
import android.database.sqlite.SQLiteStatement
import android.os.AsyncTask
import com.vk.analytics.AppHashProvider
import java.util.Calendar

@SuppressLint("StaticFieldLeak")
object EventTracker {

    private lateinit var context: Context
    /**
     * Executor threads read this when binding queries and writing rows, and volatile makes a value
     * written by init visible there.
     */
    @JvmStatic @Volatile var userId = 0L
    private val executor = AsyncTask.THREAD_POOL_EXECUTOR
    /**
     * The writable database is opened on first use from an executor thread, so openHelper must
     * already be set by init.
     */
    private val databaseLazy = lazy { openHelper.writableDatabase }
    // Every first access inserts a new session row and uses its id
    private val sessionIdLazy = lazy { db.compileStatement("INSERT INTO sessions(session_id) VALUES(NULL)").executeInsert() }
    /**
     * Each statement is compiled once and reused, so its bindings are shared state, which is why
     * binding and querying happen only inside the synchronized block.
     */
    private val containsEventNameLazy =  lazy { db.compileStatement("SELECT event_name FROM events WHERE event_name=? AND user_id=?") }
    private val containsEventNameForVersionLazy = lazy { db.compileStatement("SELECT event_name FROM events WHERE event_name=? AND user_id=? AND app_hash=?") }
    private val containsEventNameForSessionLazy = lazy { db.compileStatement("SELECT event_name FROM events WHERE event_name=? AND user_id=? AND session_id=?") }
    private val containsEventNameForDateLazy = lazy { db.compileStatement("SELECT event_name FROM events WHERE event_name=? AND user_id=? AND date>=?") }

    private val db get() = databaseLazy.value
    private val sessionId get() = sessionIdLazy.value
    private val containsEventName get() = containsEventNameLazy.value
    private val containsEventNameForVersion get() = containsEventNameForVersionLazy.value
    private val containsEventNameForSession get() = containsEventNameForSessionLazy.value
    private val containsEventNameForDate get() = containsEventNameForDateLazy.value

    private lateinit var openHelper: EventsDatabaseHelper

    @JvmStatic
    fun init(context: Context, userId: Int) {
        this.context = context
        openHelper = EventsDatabaseHelper(context)
        this.userId = userId.toLong()

        // Starts the session in the background
        executor.execute { sessionId }
    }

    /**
     * No filter besides user, so each event name is stored at most once per user.
     */
    fun trackEvent(event: Event, onSuccess: () -> Unit) {
        insertIfNotContained(event, onSuccess) {
            containsEventName.apply {
                clearBindings()
                bindString(1, event.name)
                bindLong(2, userId)
            }.isEmpty
        }
    }

    /**
     * The current app hash is part of the filter, so the event is stored again once the hash
     * changes.
     */
    fun trackEventForVersion(event: Event, onSuccess: () -> Unit) {
        insertIfNotContained(event, onSuccess) {
            containsEventNameForVersion.apply {
                clearBindings()
                bindString(1, event.name)
                bindLong(2, userId)
                bindString(3, computeAppHash())
            }.isEmpty
        }
    }

    fun trackEventForSession(event: Event, onSuccess: () -> Unit) {
        insertIfNotContained(event, onSuccess) {
            containsEventNameForSession.apply {
                clearBindings()
                bindString(1, event.name)
                bindLong(2, userId)
                // Reading sessionId here creates the session row if the background task from init
                // has not done so yet.
                bindLong(3, sessionId)
            }.isEmpty
        }
    }

    fun trackEventForDate(event: Event, onSuccess: () -> Unit) {
        val timeInMillis = System.currentTimeMillis()

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeInMillis
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        // This is local midnight today, for example an event at 15:30 binds the 00:00 timestamp,
        // so any row dated after midnight blocks a second insert that day.
        val startOfDay = calendar.timeInMillis

        insertIfNotContained(event, onSuccess) {
            containsEventNameForDate.apply {
                clearBindings()
                bindString(1, event.name)
                bindLong(2, userId)
                bindLong(3, startOfDay)
            }.isEmpty
        }
    }

    private fun insertIfNotContained(event: Event, onSuccess: () -> Unit, isNotContained: () -> Boolean) {
        executor.execute {
            // The lock makes check-then-insert atomic across pool threads, so two concurrent calls
            // for the same event cannot both see no row and both insert.
            synchronized(this) {
                if (isNotContained()) {
                    db.insert("events", null, event.getValues())
                    onSuccess()
                }
            }
        }
    }

    // simpleQueryForString throws SQLiteDoneException when the query yields no row
    private val SQLiteStatement.isEmpty: Boolean get() {
        try {
            return simpleQueryForString() == null
        } catch (e: SQLiteDoneException) {
            return true
        }
    }

    private fun computeAppHash(): String = AppHashProvider.getAppHash(context)

    private fun Event.getValues(): ContentValues {
        val values = ContentValues(3)
        values.put("event_name", name)
        values.put("app_hash", computeAppHash())
        values.put("session_id", sessionId)
        // The date is stored in epoch milliseconds, the same unit that trackEventForDate compares
        // against startOfDay.
        values.put("date", System.currentTimeMillis())
        values.put("user_id", userId)
        return values
    }
}
