/*
 * Turns a dialog and its loaded Profiles into a display title and an avatar URL string. Titles
 * come from a per-thread DisplayNameFormatter. Photos are looked up in Profiles by peer type and
 * sized to a 64dp square, and a chat without its own avatar gets a built vkchatphoto URI that
 * lists member photos. An empty string means no photo.
 */
package sova.im

import android.net.Uri
import com.vk.core.util.Screen
import com.vk.core.util.ThreadLocalProviders
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.users.User
import com.vk.im.ui.formatters.DisplayNameFormatter

object DialogPhotoFormatter {

    /**
     * Pixel size for 64dp, computed once when the object is first used and then reused for every
     * lookup.
     */
    private val avatarSize = Screen.dp(64)

    /**
     * One DisplayNameFormatter per thread, so callers on different threads never share an
     * instance.
     */
    private val formatterProvider = ThreadLocalProviders.threadLocalOf { DisplayNameFormatter() }
    private val formatter get() = formatterProvider.get()

    @JvmStatic
    fun getDialogTitle(dialog: Dialog, profiles: Profiles): String {
        return formatter.formatDialog(dialog, profiles)
    }

    @JvmStatic
    fun getDialogPhoto(dialog: Dialog, profiles: Profiles): String {
        // Stays empty for email and unknown peers and for missing profiles; a chat without
        // settings returns empty early.
        var photoUrl = ""
        when (dialog.peerType) {
            PeerType.USER -> {
                val user = profiles.users[dialog.peerId]
                photoUrl = getUserPhotoUrl(user)
            }
            PeerType.EMAIL, PeerType.UNKNOWN -> {
                profiles.emails[dialog.peerId]
            }
            PeerType.GROUP -> {
                val group = profiles.groups[dialog.peerId]
                photoUrl = getGroupPhotoUrl(group)
            }
            PeerType.CHAT -> {
                val settings = dialog.chatSettings ?: return ""
                // The chat's own avatar closest to 64x64 is preferred when present.
                val image = settings.avatar.findClosest(avatarSize, avatarSize)
                // без аватара чата собираем адрес из фото первых участников
                photoUrl= image?.url ?: run {
                    // The fallback URI has scheme vkchatphoto and authority c, with one photoN
                    // parameter for each of the first four active members in order. A member
                    // without a photo still adds an empty value, so a user, a group without an
                    // avatar and a user give photo0=<url>&photo1=&photo2=<url>.
                    val uri = Uri.Builder().scheme("vkchatphoto").authority("c")
                    return@run uri.also { uriBuilder ->
                        settings.membersActive.take(4).map { member ->
                            return@map when (member.type) {
                                MemberType.USER -> getUserPhotoUrl(profiles.users[member.id])
                                MemberType.EMAIL -> {profiles.emails[member.id]; ""}
                                MemberType.GROUP -> getGroupPhotoUrl(profiles.groups[member.id])
                                MemberType.UNKNOWN -> ""
                            }
                        }.forEachIndexed { index, s -> uriBuilder.appendQueryParameter("photo$index", s) }
                    }.toString()
                }
            }
        }
        return photoUrl
    }

    /**
     * Both helpers return an empty string when the profile is null or no image is found at the
     * requested size.
     */
    private fun getUserPhotoUrl(user: User?): String {
        return user?.getImage(avatarSize, avatarSize)?.url ?: ""
    }

    private fun getGroupPhotoUrl(group: Group?): String {
        return group?.getAvatarImage(avatarSize, avatarSize)?.url ?: ""
    }

}
