/*
 * Writes emails to the emails table together with a lowercased copy of each address in
 * email_search. getById reads records back into a SparseArray keyed by id, holding only the ids
 * that were found.
 */
package com.vk.im.engine.internal.storage.delegates.emails

import android.util.SparseArray
import com.vk.core.sqlite.SqliteCursorValues
import com.vk.im.engine.internal.storage.StorageContext
import com.vk.im.engine.models.emails.Email
import com.vk.im.engine.utils.collection.IntCollection

/** Emails storage (the emails table; email_search is the lowercased address). */
class EmailsDelegate(private val env: StorageContext) {

    fun put(emails: Collection<Email>) {
        // An empty collection returns before a transaction is opened.
        if (emails.isEmpty()) return
        SqliteCursorValues.inTransaction(env.database) { db ->
            val ins = db.compileStatement("INSERT OR REPLACE INTO emails(id, email, email_search) VALUES(?,?,?)")
            emails.forEach {
                ins.bindLong(1, it.id.toLong())
                ins.bindString(2, it.email)
                ins.bindString(3, it.email.toLowerCase())
                ins.executeInsert()
            }
            ins.close()
        }
    }

    fun getById(ids: IntCollection): SparseArray<Email> {
        if (ids.isEmpty) return SparseArray(0)
        // The ids are passed as bound arguments, ids.size() of them, to fill the IN list.
        val cursor = SqliteCursorValues.query(env.database, "SELECT id, email FROM emails WHERE id IN(${SqliteCursorValues.params(ids.size())})", *ids.toArray().toTypedArray())
        val result = SparseArray<Email>(cursor.count)
        cursor.use {
            while (it.moveToNext()) {
                result.put(it.getInt(0), Email(it.getInt(0), it.getString(1)))
            }
        }
        return result
    }
}
