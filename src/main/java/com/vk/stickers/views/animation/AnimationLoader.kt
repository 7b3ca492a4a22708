package com.vk.stickers.views.animation

import android.content.res.Resources
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.vk.core.network.Network
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads the animation of an animated sticker (Lottie JSON) by URL; each composition is parsed
 * once and kept for the next view that shows it.
 */
object AnimationLoader {

    private val cache = ConcurrentHashMap<String, LottieComposition>()

    fun load(url: String, resources: Resources): Observable<LottieComposition> {
        cache[url]?.let { return Observable.just(it) }
        return Observable.fromCallable {
            val response = Network.getClient().newCall(Request.Builder().url(url).build()).execute()
            val json = response.use { it.body()!!.string() }
            val result = LottieCompositionFactory.fromJsonStringSync(json, url)
            val composition = result.value ?: throw (result.exception ?: IllegalStateException("no animation at $url"))
            cache[url] = composition
            composition
        }.subscribeOn(Schedulers.io())
    }
}
