package com.vk.newsfeed.posting

import android.view.View

/**
 * Base of the post editor's view/presenter pairs: a view is bound to the editor's root and unbound
 * when it goes away, and tells its presenter so.
 */
interface PostingBaseContract {

    interface PostingView<P : PostingPresenter> {
        fun bindView(view: View)

        fun unbindView()
    }

    interface PostingPresenter {
        fun onBind()

        fun onUnbind()
    }
}
