/*
 * Keeps one object of a notification: the server's type and id, an optional action, and six
 * nullable slots for the object itself. The slots start as given, and setObject fills the one
 * matching the runtime class of the object passed in, while the is-checks look only at the type
 * string. serializeTo and the CREATOR carry all nine values in one fixed order.
 */
package com.vk.dto.notifications

import com.vk.core.serialize.Serializer
import com.vk.dto.common.NotificationImage
import com.vk.dto.photo.Photo
import sova.api.Group
import sova.api.VideoFile
import sova.x.UserProfile
import sova.x.data.ApiApplication

/**
 * One object a notification is about (its main or additional item, or an attachment): the type and
 * id the server names, with the object itself found in the response's related data (setObject).
 */
class NotificationEntity(
        val type: String,
        val objectId: String,
        val action: NotificationAction?,
        var profile: UserProfile?,
        var group: Group?,
        var photo: Photo?,
        var video: VideoFile?,
        var image: NotificationImage?,
        var app: ApiApplication?
) : Serializer.StreamParcelableAdapter() {

    /**
     * A check can be true while its slot is still null, e.g. type "photo" before setObject has
     * received a Photo.
     */
    fun isUser() = type == "user"
    fun isGroup() = type == "group"
    fun isPhoto() = type == "photo"
    fun isVideo() = type == "video"
    fun isImage() = type == "image"
    fun isApp() = type == "app"

    /**
     * Puts the object into the slot of its kind; null (not in the related data) leaves it empty.
     */
    fun setObject(obj: Any?) {
        // Null or an object of another class matches no branch and changes nothing; a later object
        // of the same class replaces the earlier one.
        when (obj) {
            is UserProfile -> profile = obj
            is Group -> group = obj
            is Photo -> photo = obj
            is VideoFile -> video = obj
            is NotificationImage -> image = obj
            is ApiApplication -> app = obj
        }
    }

    override fun serializeTo(s: Serializer) {
        s.writeString(type)
        s.writeString(objectId)
        s.writeStreamParcelable(action)
        s.writeStreamParcelable(profile)
        s.writeStreamParcelable(group)
        s.writeStreamParcelable(photo)
        s.writeStreamParcelable(video)
        s.writeStreamParcelable(image)
        s.writeStreamParcelable(app)
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<NotificationEntity> = object : Serializer.CreatorAdapter<NotificationEntity>() {
            override fun createFromSerializer(s: Serializer): NotificationEntity {
                val loader = NotificationEntity::class.java.classLoader
                // Missing type or id strings read back as empty; every nested object uses this
                // class's loader, in the order serializeTo wrote them.
                return NotificationEntity(s.readString() ?: "", s.readString() ?: "",
                        s.readStreamParcelable<NotificationAction>(loader), s.readStreamParcelable<UserProfile>(loader),
                        s.readStreamParcelable<Group>(loader), s.readStreamParcelable<Photo>(loader),
                        s.readStreamParcelable<VideoFile>(loader), s.readStreamParcelable<NotificationImage>(loader),
                        s.readStreamParcelable<ApiApplication>(loader))
            }

            override fun newArray(size: Int): Array<NotificationEntity?> = arrayOfNulls(size)
        }
    }
}
