/*
 * Maps an Online state to its integer code; states missing from the table get 0, the same as NONE.
 */
package sova.x.im.sound

import com.vk.im.engine.models.Online

object OnlineStatusMapper {

    private val CODES = mapOf(
        Online.NONE to 0,
        Online.WEB to 1,
        Online.MOBILE to 3,
        Online.VK_MOBILE to 4
    )

    @JvmStatic
    fun getOnlineCode(online: Online): Int {
        return CODES[online] ?: 0
    }
}
