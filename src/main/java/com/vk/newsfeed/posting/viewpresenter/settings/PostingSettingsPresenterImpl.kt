/*
 * Turns clicks on the settings rows into changes on the draft presenter, and pushes each row's
 * visibility to the view while working out whether the settings panel as a whole should show.
 * Postpone clicks go either to the view's change/remove menu or straight to the dialog launcher,
 * depending on whether the draft already has a publish date. The hide methods set lock flags that
 * make hiding permanent. The show methods and setPostponeDate only forward display changes to the
 * view and never touch the draft.
 */
package com.vk.newsfeed.posting.viewpresenter.settings

import com.vk.newsfeed.posting.PostingContract
import com.vk.newsfeed.posting.PostingSettingsContract

import java.util.Date

class PostingSettingsPresenterImpl(
        private val draft: PostingContract.Presenter,
        private val view: PostingSettingsContract.View,
        private val dialogLauncher: PostponeDialogLauncher
) : PostingSettingsContract.Presenter {
    // Once a setting is hidden for good, later visibility updates no longer show it
    private var postponeLocked = false
    /**
     * Set only by hideVisibilitySetting and never cleared, so once set, every later
     * setVisibilitySettingVisible call leaves the row hidden.
     */
    private var visibilityLocked = false
    private var signatureLocked = false

    override fun onViewAttached() {}

    override fun onViewDetached() {}

    override fun onLocationClick() {
        draft.onLocationSettingClick()
    }

    override fun onAdClick() {
        draft.onAdSettingClick()
    }

    override fun onVisibilityClick() {
        // Flips the current draft value, so each click alternates between friends-only and visible
        // to all.
        draft.isFriendsOnly = !draft.isFriendsOnly
    }

    override fun onSignatureClick() {
        draft.isSigned = !draft.isSigned
    }

    override fun onPostponeClick() {
        // If a date is already set, the menu lets the user change or remove it. If none is set,
        // the dialog opens at once with a null date.
        if (draft.publishDate != null) {
            view.showPostponeMenu()
        } else {
            changePostponeDate()
        }
    }

    override fun removePostponeDate() {
        draft.publishDate = null
    }

    override fun changePostponeDate() {
        dialogLauncher.showPostponeDialog(draft.publishDate)
    }

    override fun setLocationSettingVisible(visible: Boolean) {
        view.isLocationSettingVisible = visible
        updateSettingsVisibility()
    }

    override fun setAdSettingVisible(visible: Boolean) {
        view.isAdSettingVisible = visible
        updateSettingsVisibility()
    }

    override fun setVisibilitySettingVisible(visible: Boolean) {
        // While locked, the row keeps the state it had when it was hidden, but the panel
        // visibility below is still recomputed.
        if (!visibilityLocked) {
            view.isVisibilitySettingVisible = visible
        }
        updateSettingsVisibility()
    }

    override fun setPostponeSettingVisible(visible: Boolean) {
        if (!postponeLocked) {
            view.isPostponeSettingVisible = visible
        }
        updateSettingsVisibility()
    }

    override fun setSignatureSettingVisible(visible: Boolean) {
        if (!signatureLocked) {
            view.isSignatureSettingVisible = visible
        }
        updateSettingsVisibility()
    }

    override fun updateSettingsVisibility() {
        // The ad row is not part of this check, so a visible ad row on its own does not keep the
        // panel shown.
        val settingsVisible = view.isLocationSettingVisible || view.isPostponeSettingVisible ||
                view.isSignatureSettingVisible || view.isVisibilitySettingVisible
        view.isSettingsVisible = settingsVisible
    }

    override fun setLocationText(text: String) {
        view.setLocationText(text)
        // Setting the text always shows the location row, even after an earlier
        // setLocationSettingVisible(false).
        view.isLocationSettingVisible = true
        updateSettingsVisibility()
    }

    /**
     * Changes only the displayed text; draft.publishDate is not assigned here.
     */
    override fun setPostponeDate(date: Date) {
        view.setPostponeDate(date)
    }

    override fun hideSignatureSetting() {
        // Panel visibility is not recomputed here. If signature was the only visible row, the
        // panel stays shown until the next set*Visible or updateSettingsVisibility call.
        view.isSignatureSettingVisible = false
        signatureLocked = true
    }

    override fun hidePostponeSetting() {
        view.isPostponeSettingVisible = false
        postponeLocked = true
    }

    override fun showPostponeNow() {
        view.showPostponeNow()
    }

    override fun showVisibleForAll() {
        view.showVisibleForAll()
    }

    override fun hideVisibilitySetting() {
        view.isVisibilitySettingVisible = false
        visibilityLocked = true
    }

    override fun showVisibleForFriends() {
        view.showVisibleForFriends()
    }

    override fun showWithoutSignature() {
        view.showWithoutSignature()
    }

    override fun showWithSignature() {
        view.showWithSignature()
    }
}
