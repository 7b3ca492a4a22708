package com.vk.core.extensions

import android.app.Activity
import android.content.Context
import com.vk.core.util.ActivityLifecycleAdapter
import com.vk.core.util.ContextUtils
import io.reactivex.Observable

/**
 * The stream ends when the activity of the context is destroyed, so that no answer reaches its
 * views afterwards; a context without an activity leaves it as it is.
 */
fun <T : Any> Observable<T>.bindToContext(context: Context): Observable<T> {
    val activity = ContextUtils.findActivityOrNull(context) ?: return this
    return takeUntil(Observable.create<Unit> { emitter ->
        val callbacks = object : ActivityLifecycleAdapter() {
            override fun onActivityDestroyed(a: Activity) {
                if (a === activity) emitter.onNext(Unit)
            }
        }
        activity.application.registerActivityLifecycleCallbacks(callbacks)
        emitter.setCancellable { activity.application.unregisterActivityLifecycleCallbacks(callbacks) }
    })
}
