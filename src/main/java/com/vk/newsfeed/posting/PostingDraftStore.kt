/*
 * Keeps at most one posting draft per account in private shared preferences, stored as a Base64
 * string of the draft's stream-serialized bytes. saveDraft writes the draft and then sends a local
 * "draftAdded" broadcast; removeDraft sends "draftRemoved" and deletes the key. hasDraft and
 * loadDraft wrap their reads in callable objects, so nothing is read until the returned Observable
 * is subscribed. Keys are built from the session uid at call time, so every call acts on whichever
 * account is current then.
 */
package com.vk.newsfeed.posting

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.v4.content.LocalBroadcastManager
import android.util.Base64
import com.vk.analytics.eventtracking.VkTracker
import com.vk.core.serialize.Serializer
import com.vk.core.util.AppContextHolder
import com.vk.newsfeed.posting.dto.PostingDraft
import io.reactivex.Observable
import sova.x.auth.AuthSession
import sova.x.data.StatsTracker
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.concurrent.Callable

object PostingDraftStore {

    /**
     * Opened lazily on first use, through the application context.
     */
    private val preferences: SharedPreferences by lazy { AppContextHolder.appContext.getSharedPreferences("postingDraft", Context.MODE_PRIVATE) }

    // One draft is kept per account
    private fun draftKey() = "draft${AuthSession.current().uid}"

    /**
     * A draft that cannot be decoded is removed, and the Observable then ends with an
     * IllegalStateException error.
     */
    @JvmStatic
    @Throws(IllegalStateException::class)
    fun loadDraft(): Observable<PostingDraft> = Observable.fromCallable(DraftRestorer)

    @JvmStatic
    fun hasDraft(): Observable<Boolean> = Observable.fromCallable(DraftChecker)

    fun removeDraft() {
        LocalBroadcastManager.getInstance(AppContextHolder.appContext).sendBroadcast(Intent("draft").putExtra("type", "draftRemoved"))
        // apply() updates the in-memory preferences at once and writes to disk later; this also
        // runs when a save or restore fails.
        preferences.edit().remove(draftKey()).apply()
    }

    @JvmStatic
    fun trackDraftOpen() {
        StatsTracker.event("posting_draft_open").send()
    }

    @JvmStatic
    fun trackDraftPost() {
        StatsTracker.event("posting_draft_post").send()
    }

    /**
     * Any failure is logged and then calls removeDraft, so a failed save also discards the draft
     * already stored for this account.
     */
    fun saveDraft(draft: PostingDraft) {
        var vos: DataOutputStream? = null
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            vos = DataOutputStream(byteArrayOutputStream)

            Serializer.forOutput(vos).writeStreamParcelable(draft)
            val base64 = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
            preferences.edit().putString(draftKey(), base64).apply()

            // Sent only after the string has been put, so listeners that call hasDraft see the new
            // entry.
            LocalBroadcastManager.getInstance(AppContextHolder.appContext).sendBroadcast(Intent("draft").putExtra("type", "draftAdded"))
        } catch (err: Exception) {
            VkTracker.logException(IllegalArgumentException("Can not save posting draft", err))
            removeDraft()
        } finally {
            try {
                vos?.close()
            } catch (ignored: Exception) {
            }

        }
    }

    /**
     * Checks only that the key exists, not that it decodes, so hasDraft can be true while
     * loadDraft fails.
     */
    private object DraftChecker : Callable<Boolean> {
        override fun call(): Boolean {
            return preferences.contains(draftKey())
        }
    }

    /**
     * Reverses saveDraft: Base64 decode, then stream-read with PostingDraft's class loader.
     */
    private object DraftRestorer : Callable<PostingDraft> {
        override fun call(): PostingDraft {
            val savedDraft = preferences.getString(PostingDraftStore.draftKey(), "")
            var vis: DataInputStream? = null
            try {
                val byteArrayInputStream = ByteArrayInputStream(Base64.decode(savedDraft, Base64.DEFAULT))
                vis = DataInputStream(byteArrayInputStream)
                return Serializer.forInput(vis).readStreamParcelable(PostingDraft::class.java.classLoader)
            } catch (err: Exception) {
                val ex = IllegalStateException("Can not restore posting draft", err)
                // The broken entry is removed before logging and rethrowing, so the next hasDraft
                // reports false.
                removeDraft()
                VkTracker.logException(ex)
                throw ex
            } finally {
                try {
                    vis?.close()
                } catch (ignored: Exception) {
                }

            }
        }
    }
}
