/*
 * Builds display names for dialogs, members, users, emails and groups from profile lookups. Each
 * name is written either into a builder the caller passes in or into one shared builder, whose
 * text the format methods return. Dialog and member entry points switch on peer or member type,
 * look the id up in the matching users, emails or groups collection, and hand the result to a
 * per-kind append helper. Missing names fall back to text chosen by the constructor, but the
 * member paths write the fixed ELLIPSIS constant for null input or an unknown type. Every format
 * method resets the same builder, so concurrent calls on one instance would share it.
 */
package com.vk.im.ui.formatters

import android.content.Context
import android.support.annotation.StringRes
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.emails.Email
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.users.User
import com.vk.im.engine.models.users.UserNameCase

class PeerNameFormatter {
    /**
     * Fallback text for a missing dialog, user, email, group or chat title. The no-argument
     * constructor uses ELLIPSIS.
     */
    private val ellipsis: String
    private val builder = StringBuilder()

    constructor() {
        this.ellipsis = ELLIPSIS
    }

    /**
     * The fallback string resource is resolved once, here, not on each format call.
     */
    constructor(context: Context, @StringRes fallbackResId: Int) {
        this.ellipsis = context.getString(fallbackResId)
    }

    constructor(ellipsis: String) {
        this.ellipsis = ellipsis
    }

    fun formatDialog(dialog: Dialog?, profiles: Profiles?): String {
        builder.setLength(0)
        appendDialog(dialog, profiles, builder)
        return builder.toString()
    }

    fun appendDialog(dialog: Dialog?, profiles: Profiles?, builder: StringBuilder) {
        // If either input is null, only the fallback text is written.
        if (dialog == null || profiles == null) {
            builder.append(ellipsis)
            return
        }
        when (dialog.peerType) {
            // Dialog user names always use the nominative case.
            PeerType.USER -> appendUser(profiles.users.get(dialog.peerId), UserNameCase.NOM, builder)
            PeerType.EMAIL -> appendEmail(profiles.emails.get(dialog.peerId), builder)
            PeerType.GROUP -> appendGroup(profiles.groups.get(dialog.peerId), builder)
            PeerType.CHAT -> {
                val settings = dialog.chatSettings
                // A null chat settings object and a null title both fall back.
                val title = settings?.title ?: ellipsis
                builder.append(title)
            }
            else -> builder.append(ellipsis)
        }
    }

    fun formatMember(member: Member?, profiles: Profiles?): String {
        builder.setLength(0)
        appendMember(member, profiles, builder)
        return builder.toString()
    }

    /**
     * Writes into the caller's builder, always in the nominative case.
     */
    fun appendMember(member: Member?, profiles: Profiles?, builder: StringBuilder) =
        appendMemberWithCase(member, profiles, UserNameCase.NOM, builder)

    fun formatMemberWithCase(member: Member?, profiles: Profiles?, unc: UserNameCase): String {
        builder.setLength(0)
        appendMemberWithCase(member, profiles, unc, builder)
        return builder.toString()
    }

    private fun appendMemberWithCase(member: Member?, profiles: Profiles?, unc: UserNameCase, builder: StringBuilder) {
        if (member == null || profiles == null) {
            // Writes the constant ELLIPSIS, not the constructor's fallback, so a custom fallback
            // never shows for null members, null profiles or unknown member types.
            builder.append(ELLIPSIS)
            return
        }
        when (member.type) {
            MemberType.USER -> {
                val user = profiles.users.get(member.id)
                appendUser(user, unc, builder)
            }
            MemberType.EMAIL -> {
                val email = profiles.emails.get(member.id)
                appendEmail(email, builder)
            }
            MemberType.GROUP -> {
                val group = profiles.groups.get(member.id)
                appendGroup(group, builder)
            }
            else -> builder.append(ELLIPSIS)
        }
    }

    fun formatMemberInfo(member: Member?, profilesInfo: ProfilesInfo?): String {
        builder.setLength(0)
        val sb = builder
        appendMemberInfoWithCase(member, profilesInfo, UserNameCase.NOM, sb)
        return builder.toString()
    }

    fun formatMemberInfoWithCase(member: Member?, profilesInfo: ProfilesInfo?, unc: UserNameCase): String {
        builder.setLength(0)
        appendMemberInfoWithCase(member, profilesInfo, unc, builder)
        return builder.toString()
    }

    /**
     * Same dispatch as appendMemberWithCase, but it reads from ProfilesInfo through getValue.
     */
    private fun appendMemberInfoWithCase(member: Member?, profilesInfo: ProfilesInfo?, unc: UserNameCase, builder: StringBuilder) {
        if (member == null || profilesInfo == null) {
            builder.append(ELLIPSIS)
            return
        }

        when (member.type) {
            MemberType.USER -> {
                val user = profilesInfo.users.getValue(member.id)
                appendUser(user, unc, builder)
            }
            MemberType.EMAIL -> {
                val email = profilesInfo.emails.getValue(member.id)
                appendEmail(email, builder)
            }
            MemberType.GROUP -> {
                val group = profilesInfo.groups.getValue(member.id)
                appendGroup(group, builder)
            }
            else -> builder.append(ELLIPSIS)
        }
    }

    fun formatUser(user: User?, unc: UserNameCase): String {
        builder.setLength(0)
        appendUser(user, unc, builder)
        return builder.toString()
    }

    private fun appendUser(user: User?, unc: UserNameCase, builder: StringBuilder) {
        if (user == null) {
            builder.append(ellipsis)
            return
        }
        // Appends first and last name in the requested case, joined by a single space.
        builder.append(user.getFirstName(unc))
        builder.append(' ')
        builder.append(user.getLastName(unc))
    }

    private fun appendEmail(email: Email?, builder: StringBuilder) {
        val title = email?.email ?: ellipsis
        builder.append(title)
    }

    /**
     * Returns the title directly and leaves the shared builder untouched.
     */
    fun formatGroup(group: Group?): String {
        val title = group?.title
        return title ?: ellipsis
    }

    private fun appendGroup(group: Group?, builder: StringBuilder) {
        val title = group?.title ?: ellipsis
        builder.append(title)
    }

    /**
     * Returns the constant, whatever fallback was passed to the constructor.
     */
    fun defaultEllipsis(): String = ELLIPSIS

    private companion object {
        const val ELLIPSIS = "…"
    }
}
