/*
 * Carries the discover design version, which is V_1 unless another is given.
 */
package com.vk.discover

class DiscoverUiConfig(val designVersion: DesignVersion = DiscoverUiConfig.DesignVersion.V_1) {
    enum class DesignVersion {
        V_1, V_2,
    }
}
