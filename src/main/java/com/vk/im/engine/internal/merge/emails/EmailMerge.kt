/*
 * Takes the SparseArray's values at construction and puts them through the emails delegate in
 * doMap. It returns that same collection without checking or changing it.
 */
package com.vk.im.engine.internal.merge.emails

import android.util.SparseArray
import com.vk.core.extensions.toValueCollection
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.merge.Transformer
import com.vk.im.engine.models.emails.Email

class EmailMerge(emails: SparseArray<Email>) : Transformer<Collection<Email>>() {

    private val emails: Collection<Email> = emails.toValueCollection()

    override fun doMap(env: EngineApi): Collection<Email> {
        env.storage.emailsDelegate.put(emails)
        return emails
    }

}
