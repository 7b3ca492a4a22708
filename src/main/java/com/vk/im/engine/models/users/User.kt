/*
 * A user snapshot that serializes itself field by field and offers name, avatar and id helpers.
 * serializeTo writes all seventeen constructor fields in declaration order, and the private
 * serializer constructor reads them back in that same order, so the two must change together.
 * CREATOR is the entry point for reading. The enum fields travel as ints, sex.id and online.id,
 * and are mapped back with UserSex.fromInt and Online.fromId.
 */
package com.vk.im.engine.models.users

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Actionable
import com.vk.im.engine.models.Image
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.Online

/**
 * Состояние пользователя
 */
data class User(
    /**
     * Идентификатор пользователя
     */
    override val id: Int = 0,
    /**
     * Короткое имя пользователя при обращении по id
     */
    val domainById: String = "",
    /**
     * Короткое имя пользователя при обращении по имени
     */
    val domainByName: String = "",
    /**
     * Пол
     */
    val sex: UserSex = UserSex.UNKNOWN,
    /**
     * Аватар пользователя
     */
    val avatar: ImageList = ImageList(),
    /**
     * Находится ли в ЧС
     */
    val blocked: Boolean = false,
    /**
     * Заморожен или удалён
     */
    val deactivated: Boolean = false,
    /**
     * Верифицирован ли
     */
    val verified: Boolean = false,
    /**
     * Онлайн
     */
    val online: Online = Online.NONE,
    /**
     * Последнее посещение
     */
    val lastSeen: Long = 0L,
    /**
     * Имя, в именительном падеже
     */
    val firstNameNom: String = "",
    /**
     * Фамилия, в именительном падеже
     */
    val lastNameNom: String = "",
    /**
     * Имя, в винительном падеже
     */
    val firstNameAcc: String = "",
    /**
     * Фамилия, в винительном падеже
     */
    val lastNameAcc: String = "",
    /**
     * Может ли принимать звонки
     */
    val canCall: Boolean = false,
    /**
     * Является ли служебным аккаунтом
     */
    val isService: Boolean = false,
    /**
     * Дата последней синхронизации с сервером
     */
    var syncTime: Long = 0
) : Serializer.StreamParcelable, Actionable {
    /**
     * Field-by-field copy of another user, including the mutable syncTime. It passes along the
     * same avatar ImageList object.
     */
    constructor(user: User) : this(
        user.id,
        user.domainById,
        user.domainByName,
        user.sex,
        user.avatar,
        user.blocked,
        user.deactivated,
        user.verified,
        user.online,
        user.lastSeen,
        user.firstNameNom,
        user.lastNameNom,
        user.firstNameAcc,
        user.lastNameAcc,
        user.canCall,
        user.isService,
        user.syncTime
    )

    /**
     * Any readString or readStreamParcelable result that is null makes its !! throw. Reading one
     * field out of order shifts every field after it.
     */
    private constructor(serializer: Serializer) : this(
        serializer.readInt(),
        serializer.readString()!!,
        serializer.readString()!!,
        UserSex.fromInt(serializer.readInt()),
        serializer.readStreamParcelable<ImageList>(ImageList::class.java.classLoader)!!,
        serializer.readBoolean(),
        serializer.readBoolean(),
        serializer.readBoolean(),
        Online.Companion.fromId(serializer.readInt()),
        serializer.readLong(),
        serializer.readString()!!,
        serializer.readString()!!,
        serializer.readString()!!,
        serializer.readString()!!,
        serializer.readBoolean(),
        serializer.readBoolean(),
        serializer.readLong()
    )

    /**
     * Exposes the user id as the Actionable id.
     */
    override val actionableId: Int
        get() = id

    /**
     * Asks the avatar for the image closest to the requested size and falls back to a new default
     * Image when none is found, so callers never get null.
     */
    fun getImage(width: Int, height: Int): Image =
        avatar.findClosest(width, height) ?: Image()

    val hasAvatarImage: Boolean get() = avatar.isNotEmpty()

    /**
     * The when covers both cases, so a new UserNameCase value would fail to compile here until it
     * gets a branch.
     */
    fun getFirstName(userNameCase: UserNameCase): String =
        when (userNameCase) {
            UserNameCase.NOM -> firstNameNom
            UserNameCase.ACC -> firstNameAcc
        }

    fun getLastName(userNameCase: UserNameCase): String =
        when (userNameCase) {
            UserNameCase.NOM -> lastNameNom
            UserNameCase.ACC -> lastNameAcc
        }

    /**
     * Built once on first access and cached per instance. Since both name fields are val, the
     * cache cannot go stale. For firstNameNom Anna and lastNameNom Lee it yields Anna Lee; with
     * both empty it is a single space. Being outside the constructor, it takes no part in equals,
     * hashCode or copy.
     */
    val fullName: String by lazy { firstNameNom + " " + lastNameNom }

    /** The name the message search shows and matches ([fullName]). */
    val fullName2: String
        get() = fullName

    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(id)
        serializer.writeString(domainById)
        serializer.writeString(domainByName)
        serializer.writeInt(sex.id)
        serializer.writeStreamParcelable(avatar)
        serializer.writeBoolean(blocked)
        serializer.writeBoolean(deactivated)
        serializer.writeBoolean(verified)
        serializer.writeInt(online.id)
        serializer.writeLong(lastSeen)
        serializer.writeString(firstNameNom)
        serializer.writeString(lastNameNom)
        serializer.writeString(firstNameAcc)
        serializer.writeString(lastNameAcc)
        serializer.writeBoolean(canCall)
        serializer.writeBoolean(isService)
        serializer.writeLong(syncTime)
    }

    /**
     * Parcel writing delegates to serializeTo, so parcels use the same field order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = serializeTo(Serializer.of(dest))
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<User> = object :
            Serializer.Creator<User> {
            override fun createFromSerializer(serializer: Serializer): User {
                return User(serializer)
            }

            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls(size)
            }
        }
    }
}
