package sova.x.api.apps

import sova.api.ApiRequest

/**
 * Sends the app id to apps.uninstall under the app_id key.
 */
class AppsUninstall(appId: Int) : ApiRequest<Any>("apps.uninstall") {
    init {
        param("app_id", appId)
    }
}
