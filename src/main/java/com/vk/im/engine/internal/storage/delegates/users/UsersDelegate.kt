/*
 * Stores users in SQLite behind an LruCache2 built with size 1000. saveUsers rewrites each user's
 * rows in three tables inside one transaction and then puts the users into the cache: the users
 * table, users_search_domain for LIKE on domains, and users_search_name for full-text on
 * lowercased nominative names. getUsers reads through the cache, with getFromDb as its loader.
 * Online updates either patch the cached entry and its row together or clear the whole cache
 * before a bulk UPDATE, so cached users do not keep values the table has dropped.
 */
package com.vk.im.engine.internal.storage.delegates.users

import android.util.SparseArray
import com.vk.core.serialize.Serializer
import com.vk.core.sqlite.SqliteCursorValues
import com.vk.im.engine.internal.storage.StorageContext
import com.vk.im.engine.internal.storage.StringMatchStrategy
import com.vk.im.engine.internal.storage.delegates.utils.LruCache2
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.Online
import com.vk.im.engine.models.users.User
import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.engine.models.users.UserSex
import com.vk.im.engine.utils.JoinUtils
import com.vk.im.engine.utils.collection.IntCollection

class UsersDelegate(
    private val env: StorageContext
) {
    /**
     * Holds User objects by id for getUsers; every method that changes users rows also updates or
     * clears it.
     */
    private val cache = LruCache2<User>(1000)

    fun saveUsers(users: Collection<User>) {
        if (users.isEmpty()) return // Nothing to save

        // The same comma-joined ids feed all three deletes, so saving a user replaces its rows
        // rather than adding duplicates.
        val joinedIds = JoinUtils.joinIds(users, ",")
        val delUserInfoStatement = "DELETE FROM users WHERE id IN($joinedIds)"
        val delUserSearchByDomainStatement = "DELETE FROM users_search_domain WHERE id IN($joinedIds)"
        val delUserSearchByNameStatement = "DELETE FROM users_search_name WHERE id IN($joinedIds)"
        // Deletes run before inserts in the same transaction callback, so the new rows for these
        // ids never meet old ones.
        SqliteCursorValues.inTransaction(env.database) { db ->
            // Delete
            db.execSQL(delUserInfoStatement)
            db.execSQL(delUserSearchByDomainStatement)
            db.execSQL(delUserSearchByNameStatement)
            // Insert
            val insUserInfo = db.compileStatement("""
            INSERT INTO users (
                id, domain_id, domain_name, sex, avatars,
                blocked, deactivated, verified,
                online, last_seen,
                first_name_nom, last_name_nom, first_name_acc, last_name_acc,
                can_call, is_service,
                sync_time)
            VALUES(
                ?,?,?,?,?,
                ?,?,?,
                ?,?,
                ?,?,?,?,
                ?,?,
                ?)
            """)
            val insUserSearchByDomain = db.compileStatement("INSERT INTO users_search_domain(id, domain_id, domain_name) VALUES(?,?,?)")
            val insUserSearchByName = db.compileStatement("INSERT INTO users_search_name(id, first_name, last_name) VALUES (?,?,?)")
            users.forEach {user ->
                // Save info
                insUserInfo.bindLong(1, user.id.toLong())
                insUserInfo.bindString(2, user.domainById)
                insUserInfo.bindString(3, user.domainByName)
                insUserInfo.bindLong(4, user.sex.id.toLong())
                // The avatar is stored as a serialized blob; getFromDb deserializes it with the
                // ImageList class loader.
                insUserInfo.bindBlob(5, Serializer.serialize(user.avatar))
                SqliteCursorValues.bindBoolean(insUserInfo, 6, user.blocked)
                SqliteCursorValues.bindBoolean(insUserInfo, 7, user.deactivated)
                SqliteCursorValues.bindBoolean(insUserInfo, 8, user.verified)
                insUserInfo.bindLong(9, user.online.id.toLong())
                insUserInfo.bindLong(10, user.lastSeen)
                insUserInfo.bindString(11, user.firstNameNom)
                insUserInfo.bindString(12, user.lastNameNom)
                insUserInfo.bindString(13, user.firstNameAcc)
                insUserInfo.bindString(14, user.lastNameAcc)
                SqliteCursorValues.bindBoolean(insUserInfo, 15, user.canCall)
                SqliteCursorValues.bindBoolean(insUserInfo, 16, user.isService)
                insUserInfo.bindLong(17, user.syncTime)
                insUserInfo.executeInsert()
                insUserInfo.clearBindings()
                // Save user Search by domain
                insUserSearchByDomain.bindLong(1, user.id.toLong())
                insUserSearchByDomain.bindString(2, user.domainById)
                insUserSearchByDomain.bindString(3, user.domainByName)
                insUserSearchByDomain.executeInsert()
                insUserSearchByDomain.clearBindings()
                // Save user search by name
                insUserSearchByName.bindLong(1, user.id.toLong())
                // Names are lowercased here so the lowercased queries in
                // SearchDelegate.searchMembersByName can match them.
                insUserSearchByName.bindString(2, user.getFirstName(UserNameCase.NOM).toLowerCase())
                insUserSearchByName.bindString(3, user.getLastName(UserNameCase.NOM).toLowerCase())
                insUserSearchByName.executeInsert()
                insUserSearchByName.clearBindings()
            }
            // The statements are closed only after every user is inserted, inside the same
            // transaction block.
            insUserInfo.close()
            insUserSearchByDomain.close()
            insUserSearchByName.close()
        }
        // Save users to cache
        cache.putAll(users)
    }

    /**
     * Returns users for the ids, handing getFromDb to the cache as the loader.
     */
    fun getUsers(ids: IntCollection): SparseArray<User> {
        return cache.getOrLoad(ids, this::getFromDb)
    }

    private fun getFromDb(ids: IntCollection): SparseArray<User> {
        // Empty ids return an empty array without a query, which also avoids building "IN()".
        if (ids.isEmpty()) return SparseArray(0)
        val sql = "SELECT * FROM users WHERE id IN(${ids.join(",")})"
        val cursor = SqliteCursorValues.query(env.database, sql)
        val result = SparseArray<User>(cursor.count)
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // The id is read once more to serve as the SparseArray key.
                    val levNum = SqliteCursorValues.getInt(cursor, "id")
                    // Columns are read by name, so the column order of SELECT * does not matter.
                    // The !! makes a null avatar deserialization throw.
                    val levRes = User(
                            id = SqliteCursorValues.getInt(cursor, "id"),
                            domainById = SqliteCursorValues.getString(cursor, "domain_id"),
                            domainByName = SqliteCursorValues.getString(cursor, "domain_name"),
                            sex = UserSex.fromInt(SqliteCursorValues.getInt(cursor, "sex")),
                            avatar = Serializer.deserialize<ImageList>(SqliteCursorValues.getBlob(cursor, "avatars"),
                                    ImageList::class.java.classLoader)!!,
                            blocked = SqliteCursorValues.getBoolean(cursor, "blocked"),
                            deactivated = SqliteCursorValues.getBoolean(cursor, "deactivated"),
                            verified = SqliteCursorValues.getBoolean(cursor, "verified"),
                            online = Online.fromId(SqliteCursorValues.getInt(cursor, "online")),
                            lastSeen = SqliteCursorValues.getLong(cursor, "last_seen"),
                            firstNameNom = SqliteCursorValues.getString(cursor, "first_name_nom"),
                            lastNameNom = SqliteCursorValues.getString(cursor, "last_name_nom"),
                            firstNameAcc = SqliteCursorValues.getString(cursor, "first_name_acc"),
                            lastNameAcc = SqliteCursorValues.getString(cursor, "last_name_acc"),
                            canCall = SqliteCursorValues.getBoolean(cursor, "can_call"),
                            isService = SqliteCursorValues.getBoolean(cursor, "is_service"),
                            syncTime = SqliteCursorValues.getLong(cursor, "sync_time")

                    )
                    // Rows are keyed by user id.
                    result.put(levNum, levRes)
                    cursor.moveToNext()
                }
            }
        } finally {
            cursor.close()
        }
        return result
    }

    /**
     * Every row changes, so the whole cache is dropped instead of being updated entry by entry.
     */
    fun updateOnlineForAll(online: Online) {
        // Drop cache
        cache.clear()
        // Update database
        env.database.execSQL("UPDATE users SET online = ${online.id}")
    }

    /**
     * Replaces the cached entry with a copy that carries the new online state and last seen, then
     * writes the same two values to the row.
     */
    fun updateOnline(userId: Int, online: Online, lastSeen: Long) {
        // Update cache
        cache.update(userId) {e ->
            e.copy(
                    online = online,
                    lastSeen = lastSeen
            )
        }
        // Update database entry
        val sql = "UPDATE users SET online = ${online.id}, last_seen = $lastSeen WHERE id = $userId"
        env.database.execSQL(sql)
    }

    /**
     * Offline users, those whose online equals Online.NONE, get last_seen and sync_time zeroed.
     * Any cached user may be affected, so the cache is cleared first.
     */
    fun resetOfflineUsers() {
        // Drop memory cache
        cache.clear()
        // Reset last seen for offline users in database
        val sql = "UPDATE users SET last_seen = 0, sync_time = 0 WHERE online = ${Online.NONE.id}"
        env.database.execSQL(sql)
    }

    fun searchUsersByDomain(query: String, strategy: StringMatchStrategy): List<Member> {
        // A blank query returns an empty list without a database query.
        if (query.isBlank()) return ArrayList(0)
        // Unlike SearchDelegate.searchMembersByDomain, this method does not lowercase the query or
        // restrict hits to one dialog's members.
        val pattern = strategy.toSqlLikePattern(query).replace("'", "")
        val sql = """
            SELECT DISTINCT id
            FROM users_search_domain
            WHERE (domain_id LIKE '$pattern' OR domain_name LIKE '$pattern')
            """
        val cursor = SqliteCursorValues.query(env.database, sql)
        val res = ArrayList<Member>(cursor.count)
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // Column 0 is the id, and each row becomes a user member.
                    res += Member(MemberType.USER, cursor.getInt(0))
                    cursor.moveToNext()
                }
            }
        } finally {
            cursor.close()
        }
        return res
    }
}
