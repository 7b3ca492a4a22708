/*
 * Declares the two sides of the post editor's settings block. The View holds one visibility flag
 * per setting plus one for the whole block, and show/set methods that change what each setting
 * displays. The Presenter receives the View's clicks and its attach and detach events. The
 * Presenter also declares counterparts of most View setters (location text, postpone date,
 * visibility and signature states) and per-setting visibility setters. The View's bind and unbind,
 * inherited from PostingViewContracts, are routed to onViewCreated and onDestroyView.
 */
package com.vk.newsfeed.posting

import java.util.Date

/**
 * The settings block of the post editor (location, ad mark, who sees the post, postponing, the
 * community signature): the view and the presenter behind it.
 */
interface PostingSettingsContract {

    interface View : PostingViewContracts.PostingView<Presenter> {
        var isLocationSettingVisible: Boolean
        var isAdSettingVisible: Boolean
        var isVisibilitySettingVisible: Boolean
        var isPostponeSettingVisible: Boolean
        var isSignatureSettingVisible: Boolean
        var isSettingsVisible: Boolean

        fun onViewCreated(view: android.view.View)
        fun onDestroyView()
        fun setLocationText(text: String)
        fun setPostponeDate(date: Date)
        fun showPostponeNow()
        fun showWithoutSignature()
        fun showWithSignature()
        fun showVisibleForAll()
        fun showVisibleForFriends()
        fun showPostponeMenu()

        /**
         * bind has a default body that passes the same root to onViewCreated, so an implementation
         * only has to provide onViewCreated and onDestroyView.
         */
        override fun bind(root: android.view.View) = onViewCreated(root)

        override fun unbind() = onDestroyView()
    }

    interface Presenter : PostingViewContracts.PostingPresenter {
        fun onViewAttached()
        fun onViewDetached()
        fun onLocationClick()
        fun onAdClick()
        fun onVisibilityClick()
        fun onSignatureClick()
        fun onPostponeClick()
        fun removePostponeDate()
        fun changePostponeDate()
        fun setLocationSettingVisible(visible: Boolean)
        fun setAdSettingVisible(visible: Boolean)
        fun setVisibilitySettingVisible(visible: Boolean)
        fun setPostponeSettingVisible(visible: Boolean)
        fun setSignatureSettingVisible(visible: Boolean)
        fun updateSettingsVisibility()
        fun setLocationText(text: String)
        fun setPostponeDate(date: Date)
        fun hideSignatureSetting()
        fun hidePostponeSetting()
        fun showPostponeNow()
        fun showVisibleForAll()
        fun hideVisibilitySetting()
        fun showVisibleForFriends()
        fun showWithoutSignature()
        fun showWithSignature()
    }
}
