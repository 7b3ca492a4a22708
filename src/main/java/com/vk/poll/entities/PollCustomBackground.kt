package com.vk.poll.entities


/**
 * Represents a custom background to work with
 *
 * @param id background id
 * @param photo background image
 * @param opacity current value of opacity
 */
class PollCustomBackground(
    val id: Int?,
    var photo: PhotoPoll?,
    var opacity: Int,
    maxOpacity: Int = 100
) {

    // The maximum allowable opacity of the background; starts at the constructor argument
    var maxOpacity: Int = maxOpacity

    /**
     * Compares id and photo only; opacity and maxOpacity are ignored, so changing opacity keeps
     * instances equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PollCustomBackground

        if (id != other.id) return false
        return photo == other.photo
    }

    /**
     * Matches equals. For example, id 5 with a null photo gives 31 * 5 + 0 = 155.
     */
    override fun hashCode(): Int {
        val result = 31 * (id ?: 0)
        return result + (photo?.hashCode() ?: 0)
    }
}
