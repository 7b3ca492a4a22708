/*
 * Keeps one message draft per peer in the "drafts" shared preferences, under keys formed by
 * appending the current peerId to "text", "mentions" and "attach". saveDraft writes or clears
 * those keys. loadDraft returns the draft only while the caller's composer is empty, then deletes
 * it, so a draft is restored once. Attachments are stored as Base64 of an int count followed by
 * each serialized attachment. A write or read failure is logged and clears the stored draft.
 */
package sova.app.fragments.messages.chat.vc

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.vk.analytics.eventtracking.VkTracker
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import com.vk.core.serialize.Serializer
import sova.x.attachments.Attachment

class DraftStorage(private var peerId: Int, context: Context) {
    data class Draft(val text: String, val attaches: List<Attachment>, val mentions: String)

    /**
     * Lazy, so the preferences file is opened on first use.
     */
    private val prefs: SharedPreferences by lazy { context.getSharedPreferences("drafts", Context.MODE_PRIVATE) }

    fun setPeerId(id: Int) {
        peerId = id
    }

    fun saveDraft(attaches: List<Attachment>, text: CharSequence, mentions: String) {
        // An empty draft removes text, attachments and stored mentions.
        if (attaches.isEmpty() && text.isEmpty()) {
            prefs.edit().remove("text$peerId").remove("attach$peerId").remove("mentions$peerId").apply()
        } else {
            val serialized = serializeAttaches(attaches)
            val edit = prefs.edit().putString("text$peerId", text.toString())
            // Empty mentions remove any earlier stored value.
            if (mentions.isNotEmpty()) {
                edit.putString("mentions$peerId", mentions)
            } else {
                edit.remove("mentions$peerId")
            }
            // Null covers no attaches and a failed write; in both cases no attach<id> is kept.
            if (serialized != null) edit.putString("attach$peerId", serialized) else edit.remove("attach$peerId")
            edit.apply()
        }
    }

    fun loadDraft(attaches: List<Attachment>, text: CharSequence): Draft? {
        // Any non-empty save writes text<id>, even for an attachments-only draft with empty text,
        // so this key alone marks a stored draft.
        if (attaches.isEmpty() && text.isEmpty() && prefs.contains("text$peerId")) {
            val draftText = prefs.getString("text$peerId", "")
            val mentions = prefs.getString("mentions$peerId", "")
            val draftAttaches = deserializeAttaches()
            clearDraft()
            return Draft(draftText, draftAttaches, mentions)
        }
        return null
    }

    private fun clearDraft() {
        prefs.edit().remove("mentions$peerId").remove("text$peerId").remove("attach$peerId").apply()
    }

    private fun serializeAttaches(attaches: List<Attachment>): String? {
        if (attaches.isEmpty()) {
            return null
        }

        val bos = ByteArrayOutputStream()
        val dos = DataOutputStream(bos)
        try {
            // The count comes first so deserializeAttaches knows how many items to read back.
            dos.writeInt(attaches.size)
            for (attachment in attaches) Serializer.forOutput(dos).writeStreamParcelable(attachment)
            // Flag 0 is Base64.DEFAULT, the same flag used for decoding.
            return Base64.encodeToString(bos.toByteArray(), 0)
        } catch (e: Exception) {
            VkTracker.logException(IllegalStateException("Can't save msg draft", e))
            // This runs before saveDraft opens its own edit, so text and mentions are still
            // written afterwards and only the attachments are lost.
            clearDraft()
        } finally {
            dos.close()
        }
        return null
    }

    private fun deserializeAttaches(): MutableList<Attachment> {
        val list = mutableListOf<Attachment>()
        if (prefs.contains("attach$peerId")) {
            var dis: DataInputStream? = null
            try {
                val s = prefs.getString("attach$peerId", "")
                dis = DataInputStream(ByteArrayInputStream(Base64.decode(s, 0)))
                // A corrupt count or payload throws into the catch, which clears the draft; the
                // items read before the failure stay in the returned list.
                val len = dis.readInt()
                (0 until len).mapTo(list) { Serializer.forInput(dis).readStreamParcelable<Attachment>(Attachment::class.java.classLoader)!! }
            } catch (e: Exception) {
                VkTracker.logException(RuntimeException("Can't restore msg draft", e))
                clearDraft()
            } finally {
                dis?.close()
            }
        }
        return list
    }
}
