package com.vk.webapp.commands

/**
 * Handler of [Permissions].
 */
interface VkUiPermissionsHandler {

    /**
     * Permissions handled by this handler.
     */
    enum class Permissions(private val key: String) {
        /**
         * Permission regarding geolocation.
         */
        GEO("geo_data"),

        /**
         * Permission regarding phone number.
         */
        PHONE("phone_number"),

        /**
         * Permission regarding email.
         */
        EMAIL("email");

        /**
         * Returns the string key given to the constant, not its name: GEO gives "geo_data", PHONE
         * gives "phone_number", EMAIL gives "email".
         */
        fun getKey(): String {
            return key
        }
    }

    /**
     * Checks whether the permission was granted.
     *
     * @param permission Permission to check.
     */
    fun hasPermission(permission: Permissions): Boolean

    /**
     * Requests the permission.
     *
     * @param permission Permission to be requested.
     */
    fun requestPermission(permission: Permissions)
}
