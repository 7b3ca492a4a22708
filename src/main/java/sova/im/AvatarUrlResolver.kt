package sova.im

import com.vk.im.engine.models.Image
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.users.User
import sova.x.UserProfile

/**
 * The messaging user an avatar view shows for a profile: its id with the profile's photo as its
 * only image (none when the profile has no photo).
 */
object AvatarUrlResolver {

    @JvmStatic
    fun resolve(profile: UserProfile): User {
        val photo = profile.photo
        return User(id = profile.uid, avatar = if (photo.isNullOrEmpty()) ImageList() else ImageList(Image(url = photo!!)))
    }
}
