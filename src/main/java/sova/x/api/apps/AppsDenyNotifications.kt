/*
 * Builds the apps.denyNotifications request, sending appId as the app_id parameter.
 */
package sova.x.api.apps

import sova.api.ApiRequest

class AppsDenyNotifications(appId: Int) : ApiRequest<Any>("apps.denyNotifications") {
    init {
        param("app_id", appId)
    }
}
