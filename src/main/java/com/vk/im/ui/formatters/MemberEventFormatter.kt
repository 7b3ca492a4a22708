/*
 * Builds the text of chat service events from string templates that hold %1$s for the actor and,
 * in some events, %2$s for a second name or a title. Each public method picks one template and
 * passes its texts to build, which puts them into a SpannableStringBuilder. The caller's span
 * objects are attached to the inserted ranges, so the names can carry styling or click handling.
 */
package com.vk.im.ui.formatters

import android.content.Context
import android.support.annotation.StringRes
import android.text.SpannableStringBuilder
import android.text.Spanned
import com.vk.im.engine.models.users.UserSex
import com.vk.im.ui.R

/**
 * Builds the text of chat service messages (invites, kicks, pins, title and photo changes). Each
 * name gets the given spans, so it can be bold and tappable.
 */
class MemberEventFormatter(private val context: Context) {

    /**
     * The chat photo was updated by the named member.
     */
    fun format(name: String, sex: UserSex, spans: List<Any>): CharSequence =
            build(R.string.vkim_member_event_avatar_update, name, spans)

    fun formatAvatarRemove(name: String, sex: UserSex, spans: List<Any>): CharSequence =
            build(R.string.vkim_member_event_avatar_remove, name, spans)

    /**
     * The title goes in as the second text, with its own spans.
     */
    fun formatChatCreate(name: String, sex: UserSex, spans: List<Any>, title: String, titleSpans: List<Any>): CharSequence =
            build(R.string.vkim_member_event_chat_create, name, spans, title, titleSpans)

    fun formatTitleUpdate(name: String, sex: UserSex, spans: List<Any>, title: String, titleSpans: List<Any>): CharSequence =
            build(R.string.vkim_member_event_title_update, name, spans, title, titleSpans)

    /**
     * The inviter fills %1$s and the invitee fills %2$s.
     */
    fun formatInvite(inviter: String, sex: UserSex, inviterSpans: List<Any>, invitee: String, inviteeSpans: List<Any>): CharSequence =
            build(R.string.vkim_member_event_invite, inviter, inviterSpans, invitee, inviteeSpans)

    /**
     * The kicker fills %1$s and the kicked member fills %2$s.
     */
    fun formatKick(kicker: String, sex: UserSex, kickerSpans: List<Any>, kicked: String, kickedSpans: List<Any>): CharSequence =
            build(R.string.vkim_member_event_kick, kicker, kickerSpans, kicked, kickedSpans)

    /** The member came back to the chat by themselves. */
    fun formatSingleInvite(name: String, sex: UserSex, spans: List<Any>): CharSequence =
            build(R.string.vkim_member_event_return, name, spans)

    /** The member left the chat. */
    fun formatSingleKick(name: String, sex: UserSex, spans: List<Any>): CharSequence =
            build(R.string.vkim_member_event_leave, name, spans)

    /**
     * The member joined through an invite link.
     */
    fun formatJoinByLink(name: String, sex: UserSex, spans: List<Any>): CharSequence =
            build(R.string.vkim_member_event_join_by_link, name, spans)

    /**
     * The member pinned a message; formatUnpin below is the matching unpin event.
     */
    fun formatPin(name: String, sex: UserSex, spans: List<Any>): CharSequence =
            build(R.string.vkim_member_event_pin, name, spans)

    fun formatUnpin(name: String, sex: UserSex, spans: List<Any>): CharSequence =
            build(R.string.vkim_member_event_unpin, name, spans)

    /**
     * Puts [first] at %1$s and [second] at %2$s of the template; each inserted text gets a copy
     * of its spans.
     */
    private fun build(@StringRes template: Int, first: String, firstSpans: List<Any>,
                      second: String? = null, secondSpans: List<Any> = emptyList()): CharSequence {
        val sb = SpannableStringBuilder(context.getString(template))
        // %2$s is replaced first. Spans set here then move with their text when the later %1$s
        // edit changes the length before them, because SpannableStringBuilder shifts spans on
        // edits.
        replace(sb, "%2\$s", second, secondSpans)
        replace(sb, "%1\$s", first, firstSpans)
        return sb
    }

    private fun replace(sb: SpannableStringBuilder, token: String, text: String?, spans: List<Any>) {
        // Only the first occurrence of the token is replaced.
        val start = sb.indexOf(token)
        // If the template lacks the token, or text is null, the builder is left as it is, so a
        // null text leaves its token in place.
        if (start < 0 || text == null) return
        sb.replace(start, start + token.length, text)
        for (span in spans) {
            // The given span objects themselves are attached, not copies. For a name "Ann"
            // inserted at 0, each span covers 0 to 3, and EXCLUSIVE_EXCLUSIVE keeps text added at
            // either edge outside it.
            sb.setSpan(span, start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
