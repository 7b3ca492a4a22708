/*
 * Builds the apps.allowNotifications request, sending appId as app_id.
 */
package sova.x.api.apps

import sova.api.ApiRequest

class AppsAllowNotifications(appId: Int) : ApiRequest<Any>("apps.allowNotifications") {
    init {
        param("app_id", appId)
    }
}
