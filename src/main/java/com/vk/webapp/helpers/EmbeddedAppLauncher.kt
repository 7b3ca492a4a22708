/*
 * Resolves an app's embedded URL through apps.getEmbeddedUrl and opens it in a
 * VkUiConnectFragment. Both entry points send the same request wrapped in withProgressDefault,
 * read response.view_url on success and show a short error toast on any failure. They differ only
 * in how the fragment is opened, and each returns the subscription's Disposable so the caller can
 * cancel it.
 */
package com.vk.webapp.helpers

import android.app.Fragment
import android.content.Context
import android.widget.Toast
import com.vk.extensions.withProgressDefault
import com.vk.webapp.VkUiConnectFragment
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.json.JSONObject
import sova.x.R
import sova.api.ApiRequest2
import sova.x.data.ApiApplication

object EmbeddedAppLauncher {
    @JvmStatic
    fun openEmbeddedApp(app: ApiApplication, context: Context): Disposable {
        return ApiRequest2<JSONObject>("apps.getEmbeddedUrl")
                .param("app_id", app.id)
                .toObservable().withProgressDefault(context)
                .subscribe(Consumer<JSONObject> { t ->
                    val url = t.getJSONObject("response").getString("view_url")
                    VkUiConnectFragment.VkUiConnectBuilder(app, url).open(context)
                }, Consumer<Throwable> { e ->
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
                })
    }

    @JvmStatic
    fun openEmbeddedAppFromFragment(app: ApiApplication, fragment: Fragment, code: Int): Disposable {
        return ApiRequest2<JSONObject>("apps.getEmbeddedUrl")
                .param("app_id", app.id)
                .toObservable().withProgressDefault(fragment.activity)
                .subscribe(Consumer<JSONObject> { t ->
                    val url = t.getJSONObject("response").getString("view_url")
                    // Unlike openEmbeddedApp, the fragment is started through the caller's
                    // fragment with code, and the progress and toast use fragment.activity.
                    VkUiConnectFragment.VkUiConnectBuilder(app, url).startFragmentForResult(fragment, code)
                }, Consumer<Throwable> { e ->
                    Toast.makeText(fragment.activity, R.string.error, Toast.LENGTH_SHORT).show()
                })
    }
}
