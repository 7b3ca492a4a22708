/*
 * Opens one SQLite database per storage instance and gives a set of per-entity delegates one
 * shared StorageContext built on that connection. Construction checks its arguments, opens the
 * database writable (creating or migrating it through DatabaseHelper), then wraps it in a
 * Transaction handler before the delegates are built. Work that must be atomic goes through
 * runInTransaction, which passes this storage to the query so it can reach any delegate. close
 * releases the connection, clearTables rebuilds the schema and copyDatabaseTo copies the raw
 * database file.
 */
package com.vk.im.engine.internal.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.text.TextUtils
import com.vk.core.sqlite.SqliteCursorValues
import com.vk.im.engine.internal.storage.delegates.attachments.BackgroundTaskDelegate
import com.vk.im.engine.internal.storage.delegates.dialogs.DialogsDelegate2
import com.vk.im.engine.internal.storage.delegates.emails.EmailsDelegate
import com.vk.im.engine.internal.storage.delegates.friends.FriendsDelegate
import com.vk.im.engine.internal.storage.delegates.groups.GroupsDelegate
import com.vk.im.engine.internal.storage.delegates.key_value.KeyValueDelegate
import com.vk.im.engine.internal.storage.delegates.messages.MessagesDelegate
import com.vk.im.engine.internal.storage.delegates.profiles.ProfilesDelegate
import com.vk.im.engine.internal.storage.delegates.search.SearchDelegate
import com.vk.im.engine.internal.storage.delegates.users.UsersDelegate
import com.vk.im.engine.internal.storage.structure.DatabaseSchema
import com.vk.im.engine.models.Member
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Storage of all persistent engine entities, like dialogs, messages, profiles, etc.
 * Works in SQLite under the hood.
 *
 * Holds the opened DB using [SQLiteOpenHelper] and
 * exposes [SQLiteDatabase] to storage delegates.
 */
class EngineStorage(context: Context?, private val dbFileName: String, member: Member) {
    private val appContext: Context
    private val helper: DatabaseHelper
    /**
     * Set to null by close; being volatile, that null is seen by other threads.
     */
    @Volatile
    private var database: SQLiteDatabase?
    val transactionHandler: Transaction

    private val storageContext: StorageContext
    /** Uploader attachments storage  */
    val attachmentsDelegate: BackgroundTaskDelegate
    /** Dialogs storage  */
    val dialogsDelegate: DialogsDelegate2
    /** Emails storage  */
    val emailsDelegate: EmailsDelegate
    /** Groups storage  */
    val groupsDelegate: GroupsDelegate
    /** Messages storage  */
    val messagesDelegate: MessagesDelegate
    /** Profiles storage  */
    val profilesDelegate: ProfilesDelegate
    /** Friends storage  */
    val friendsDelegate: FriendsDelegate
    /** Users storage  */
    val usersDelegate: UsersDelegate
    /** Key-value storage  */
    val keyValueDelegate: KeyValueDelegate
    /** Searches storage  */
    val searchDelegate: SearchDelegate

    init {
        if (context == null) {
            throw IllegalArgumentException("Context is null")
        }
        // dbFileName is non-null by type, so this check only rejects an empty name.
        if (TextUtils.isEmpty(dbFileName)) {
            throw IllegalArgumentException("dbFileName is null or empty. Given: $dbFileName")
        }
        appContext = context.applicationContext
        helper = DatabaseHelper(context, dbFileName, member)
        // Opening writable runs DatabaseHelper's onCreate, onUpgrade or onDowngrade synchronously,
        // so construction can be slow and migration errors surface here.
        database = helper.writableDatabase
        // The transaction handler and the storage context get this same connection, so
        // transactions begun through transactionHandler cover work done on it through the context.
        transactionHandler = SqliteTransaction(database!!)
        storageContext = StorageContextImpl(this, database!!)

        // Every delegate is built on the one storageContext, so they all share a single
        // connection.
        attachmentsDelegate = BackgroundTaskDelegate(storageContext)
        dialogsDelegate = DialogsDelegate2(storageContext)
        emailsDelegate = EmailsDelegate(storageContext)
        groupsDelegate = GroupsDelegate(storageContext)
        messagesDelegate = MessagesDelegate(storageContext)
        profilesDelegate = ProfilesDelegate(storageContext)
        friendsDelegate = FriendsDelegate(storageContext)
        usersDelegate = UsersDelegate(storageContext)
        keyValueDelegate = KeyValueDelegate(storageContext)
        searchDelegate = SearchDelegate(storageContext)
    }

    /**
     * Precondition: call at most once, since database is null afterwards and a repeated call fails
     * at the !!.
     */
    fun close() {
        database!!.close()
        helper.close()
        database = null
    }

    /**
     * f.run gets this storage, so the query can use any delegate. markSuccessful is reached only
     * if run returns; if run throws, end() rolls the work back and the exception propagates,
     * otherwise end() commits.
     */
    fun <Result> runInTransaction(f: Query<Result>): Result {
        val tr = transactionHandler
        tr.begin()
        try {
            val result = f.run(this)
            tr.markSuccessful()
            return result
        } finally {
            tr.end()
        }
    }

    /** Drops all tables and recreates the schema in a single transaction */
    fun clearTables() {
        val db = helper.writableDatabase
        SqliteCursorValues.transaction(db) { d ->
            SqliteCursorValues.dropAll(d)
            DatabaseSchema.createSchema(d)
        }
    }

    @Throws(Exception::class)
    fun copyDatabaseTo(dstFile: File): Boolean {
        val dataDirectory = Environment.getDataDirectory()
        // File collapses the doubled slashes, so for package a.b and file im.db this resolves to
        // /data/data/a.b/databases/im.db.
        val databasePath = "//data//${appContext.packageName}//databases//$dbFileName"
        val dbFile = File(dataDirectory, databasePath)
        if (dbFile.exists()) {
            // Requests src.size() bytes from position 0; use closes both channels even when the
            // copy throws, and FileOutputStream truncates an existing dstFile first.
            FileInputStream(dbFile).channel.use { src ->
                FileOutputStream(dstFile).channel.use { dst ->
                    dst.transferFrom(src, 0, src.size())
                }
            }
            return true
        }

        // Nothing is created at dstFile when no database file is at that path.
        return false
    }
}
