/*
 * Article holds an article's metadata, built either from a JSON object by parse or from a
 * Serializer stream by CREATOR, and answers questions about its moderation state, link form and
 * cover photo. The favourite flag lives both in the instance and in one map shared by all
 * articles, keyed by buildKey. parse and setFavorite write that map, and isFavoriteCached lets the
 * map's value win over the instance's own flag. serializeTo and createFromSerializer must handle
 * the same fields in the same order.
 */
package com.vk.articles.model

import com.vk.core.serialize.Serializer
import com.vk.dto.newsfeed.Owner
import com.vk.dto.photo.Photo
import java.util.HashMap
import org.json.JSONObject

/**
 * state is compared against four fixed strings, so any other value makes every is* state check
 * return false.
 */
class Article(
    val articleId: Int,
    val ownerId: Int,
    val accessKey: String,
    val publishedDate: Long,
    val title: String,
    val subtitle: String,
    val owner: Owner,
    val url: String?,
    val viewUrl: String,
    private val state: String,
    private val photo: Photo?,
    val views: Int,
    private var favorite: Boolean
) : Serializer.StreamParcelableAdapter() {
    fun isAvailable(): Boolean = STATE_AVAILABLE == state

    fun isBanned(): Boolean = STATE_BANNED == state

    fun isProtected(): Boolean = STATE_PROTECTED == state

    fun isDeleted(): Boolean = STATE_DELETED == state

    /**
     * Returns false when url is null; otherwise the whole url must match linkRegex.
     */
    fun isVkLink(): Boolean = url?.let { Article.isVkLink(it) } ?: false

    /**
     * Picks the size whose shorter side is closest to targetMinSize. For a target of 200, a
     * 130x100 size (diff 100) beats a 604x400 one (diff 200). Because the comparison is strict, a
     * tie keeps the earlier size. Returns null when there is no photo or it has no sizes.
     */
    fun getPhotoUrl(targetMinSize: Int): String? {
        val photos = photo?.sizes
        if (photos == null || photos.isEmpty()) return null
        var minSizeDiff = Int.MAX_VALUE
        var photoSize: Photo.Size? = null
        for (size in photos) {
            val diff = Math.abs(targetMinSize - Math.min(size.width, size.height))
            if (diff < minSizeDiff) {
                minSizeDiff = diff
                photoSize = size
            }
        }
        return if (photoSize != null) photoSize.url else null
    }

    // Key of this article in the favourite cache
    private fun buildKey(): String {
        // With owner -5 and article 12 the key is "-5_12". If either id is 0 the url is used
        // instead, and if that is null too the string "null" is used, so all such articles share
        // one entry.
        return if (ownerId != 0 && articleId != 0) (ownerId.toString() + "_" + articleId)
        else if (url != null) url else "null"
    }

    fun isFavorite(): Boolean {
        return favorite
    }

    fun isFavoriteCached(): Boolean {
        // Another Article with the same key that called setFavorite is seen here even though this
        // instance's own flag is stale.
        return favoriteCache[buildKey()] ?: isFavorite()
    }

    fun setFavorite(favorite: Boolean) {
        this.favorite = favorite
        // Both are updated, so isFavorite and isFavoriteCached agree for this instance.
        favoriteCache[buildKey()] = favorite
    }

    /**
     * The field order here must mirror createFromSerializer exactly, or every later field is read
     * from the wrong place.
     */
    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(articleId)
        serializer.writeInt(ownerId)
        serializer.writeString(accessKey)
        serializer.writeLong(publishedDate)
        serializer.writeString(title)
        serializer.writeString(subtitle)
        serializer.writeStreamParcelable(owner)
        serializer.writeString(url)
        serializer.writeString(viewUrl)
        serializer.writeString(state)
        serializer.writeStreamParcelable(photo)
        serializer.writeInt(views)
        serializer.writeBoolean(favorite)
    }

    companion object {
        /**
         * matches() needs the whole string to fit: http or https, any subdomains of vk or
         * vkontakte on com, ru or me, a path starting with @, and an optional query.
         */
        private val linkRegex: Regex = Regex("https?://([a-z0-9-]+\\.)*(vk|vkontakte)\\.(com|ru|me)/@[a-zA-Z0-9-_.]+(\\?[a-zA-Z0-9=\\-_&]+)?")
        private const val STATE_AVAILABLE = "available"
        private const val STATE_BANNED = "banned"
        private const val STATE_PROTECTED = "protected"
        private const val STATE_DELETED = "deleted"
        @JvmField
        val CREATOR: Serializer.Creator<Article> = object : Serializer.CreatorAdapter<Article>() {
            override fun createFromSerializer(serializer: Serializer): Article {
                return Article(
                    articleId = serializer.readInt(),
                    ownerId = serializer.readInt(),
                    accessKey = serializer.readString(),
                    publishedDate = serializer.readLong(),
                    title = serializer.readString(),
                    subtitle = serializer.readString(),
                    owner = serializer.readStreamParcelable(Owner::class.java.classLoader),
                    url = serializer.readString(),
                    viewUrl = serializer.readString(),
                    state = serializer.readString(),
                    photo = serializer.readStreamParcelable(Photo::class.java.classLoader),
                    views = serializer.readInt(),
                    favorite = serializer.readBoolean()
                )
            }

            override fun newArray(size: Int): Array<Article?> {
                return arrayOfNulls(size)
            }
        }
        /**
         * A plain HashMap with no locking, shared by every Article; nothing in this class removes
         * entries.
         */
        private val favoriteCache = HashMap<String, Boolean>()

        fun isVkLink(link: String?): Boolean {
            return link?.let { linkRegex.matches(it) } ?: false
        }

        /**
         * optString gives an empty string for missing keys, so url from here is never null.
         */
        fun parse(articleJson: JSONObject, owner: Owner): Article {
            val article = Article(
                articleId = articleJson.optInt("id"),
                ownerId = articleJson.optInt("owner_id"),
                accessKey = articleJson.optString("access_key"),
                publishedDate = articleJson.optLong("published_date"),
                title = articleJson.optString("title"),
                subtitle = articleJson.optString("subtitle"),
                owner = owner,
                url = articleJson.optString("url"),
                viewUrl = articleJson.optString("view_url"),
                state = articleJson.optString("state"),
                photo = articleJson.optJSONObject("photo")?.let { Photo(it) },
                views = articleJson.optInt("views"),
                favorite = articleJson.optBoolean("is_favorite")
            )
            // Overwrites any earlier cached value for the same key, so the freshly parsed flag
            // replaces one set locally.
            favoriteCache[article.buildKey()] = article.isFavorite()
            return article
        }
    }
}
