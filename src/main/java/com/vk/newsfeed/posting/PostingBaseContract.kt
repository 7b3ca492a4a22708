package com.vk.newsfeed.posting

import android.view.View

/**
 * Base of the post editor's view/presenter pairs: a view is bound to the editor's root and unbound
 * when it goes away (the fragment binds it as a PostingViewContracts.PostingView), and tells its
 * presenter so.
 */
interface PostingBaseContract {

    interface PostingView<P : PostingPresenter> : PostingViewContracts.PostingView<P> {
        fun bindView(view: View)

        fun unbindView()

        override fun bind(root: View) = bindView(root)

        override fun unbind() = unbindView()
    }

    interface PostingPresenter : PostingViewContracts.PostingPresenter {
        fun onBind()

        fun onUnbind()
    }
}
