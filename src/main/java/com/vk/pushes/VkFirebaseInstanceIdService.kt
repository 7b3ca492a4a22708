/*
 * On a Firebase token refresh, logs the token, clears the "gcm" preferences and registers for
 * pushes anew.
 */
package com.vk.pushes

import android.content.Context
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import sova.x.PushRegistration
import sova.app.utils.L

class VkFirebaseInstanceIdService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        L.debug("New Firebase token: ${FirebaseInstanceId.getInstance().token}")
        // commit() writes synchronously, so the preferences are already empty before register()
        // runs.
        this.getSharedPreferences("gcm", Context.MODE_PRIVATE).edit().clear().commit()
        PushRegistration.register()
    }
}
