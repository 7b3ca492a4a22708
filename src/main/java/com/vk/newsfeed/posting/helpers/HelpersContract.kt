package com.vk.newsfeed.posting.helpers

/**
 * The post editor's helpers (mention and link suggestions while typing) and the presenter that serves them.
 */
interface HelpersContract {

    interface HelperPresenter
}
