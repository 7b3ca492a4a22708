/*
 * Sends proxy on and off analytics events through VkTracker, all under one category. Each event
 * carries a running counter, the app locale, a country set from outside and a readable reason
 * label. trackProxyOn reports the counter and then increments it, while trackProxyOff reports it
 * unchanged. For example, the first on event sends 0 and leaves 1, so a following off event sends
 * 1, and so does the next on event. Until setCountry is called, events send "empty" as the
 * country.
 */
package com.vk.core.network

import com.vk.analytics.eventtracking.Event
import com.vk.analytics.eventtracking.VkTracker
import com.vk.core.util.AppContextHolder

object ProxyTracker {

    /**
     * Only on events advance this counter; off events read it without changing it.
     */
    @Volatile
    private var eventsCount: Int = 0

    /**
     * Страна устанавливается извне
     */
    private var country: String = "empty"

    /**
     * Установить страну пользователя
     */
    fun setCountry(country: String) {
        this.country = country
    }

    /**
     * Включение прокси
     *
     * @param wasEnabled  - был ли включен
     * @param reason      - причина включения
     */
    internal fun trackProxyOn(wasEnabled: Boolean, reason: NetworkProxy.Reason) {
        VkTracker.track(
                Event.Builder()
                        .category("CRUCIAL.PROXY.CHANGED")
                        .action("value", "on")
                        .action("events_count", (eventsCount++).toString())
                        .action("was_enabled", wasEnabled)
                        .action("locale", AppContextHolder.appContext.resources.configuration.locale)
                        .action("country", country)
                        .action("reason", reasonName(reason))
                        .build()
        )
    }

    /**
     * Выключение прокси
     *
     * @param wasEnabled  - был ли включен
     * @param reason      - причина выключения
     * @param liveTime    - время включения
     */
    internal fun trackProxyOff(wasEnabled: Boolean,
                     reason: NetworkProxy.Reason,
                     liveTime: Long) {
        // live_time is sent exactly as the caller passes it, with no unit conversion here.
        VkTracker.track(
                Event.Builder()
                        .category("CRUCIAL.PROXY.CHANGED")
                        .action("value", "off")
                        .action("events_count", eventsCount.toString())
                        .action("was_enabled", wasEnabled)
                        .action("locale", AppContextHolder.appContext.resources.configuration.locale)
                        .action("country", country)
                        .action("reason", reasonName(reason))
                        .action("live_time", liveTime)
                        .build()
        )
    }

    /**
     * Maps each Reason to the snake_case label sent in events. The when has no else branch, so
     * adding a Reason constant without a branch here stops compilation.
     */
    private fun reasonName(reason: NetworkProxy.Reason): String {
        return when (reason) {
            NetworkProxy.Reason.PROXY_NO_NEEDED -> "no_needed"
            NetworkProxy.Reason.PROXY_NOT_SUPPORTED -> "not_supported"
            NetworkProxy.Reason.PROXY_DISABLED_SERVER -> "disabled_server"
            NetworkProxy.Reason.PROXY_DISABLED_SERVER_ERROR -> "disabled_server_error"
            NetworkProxy.Reason.PROXY_DISABLED_USER -> "disabled_user"
            NetworkProxy.Reason.PROXY_ENABLED_SERVER -> "enabled_server"
            NetworkProxy.Reason.PROXY_ENABLED_FOR_SERVER -> "enabled_for_server"
        }
    }
}
