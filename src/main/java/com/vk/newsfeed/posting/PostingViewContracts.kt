/*
 * Each posting view part binds to the root view and unbinds; PostingPresenter adds nothing to
 * PresenterContract.
 */
package com.vk.newsfeed.posting

import android.view.View
import com.vk.common.mvp.BaseContract.PresenterContract

interface PostingViewContracts {
    interface PostingView<P : PostingPresenter> {
        fun bind(root: View)

        fun unbind()
    }

    interface PostingPresenter: PresenterContract
}
