package com.vk.webapp

/**
 * A callable that enables the fragment's navigation helper again; a null helper makes it a no-op.
 */
class EnableNavigationAction(private val fragment: VkUiConnectFragment) : Function0<Unit> {
    override fun invoke() {
        this.fragment.navigationHelper?.isEnabled = true
    }
}
