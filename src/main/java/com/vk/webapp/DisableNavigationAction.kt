package com.vk.webapp

/**
 * A callable that disables the fragment's navigation helper, and does nothing while that helper is
 * null.
 */
class DisableNavigationAction(private val fragment: VkUiConnectFragment) : Function0<Unit> {
    override fun invoke() {
        this.fragment.navigationHelper?.isEnabled = false
    }
}
