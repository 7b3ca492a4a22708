/*
 * Defines a loader that turns a sticker into a Lottie animation stream, and calls back with the
 * URL when a cache lookup misses.
 */
package com.vk.im.engine.internal.sticker

import android.content.res.Resources
import com.airbnb.lottie.LottieComposition
import com.vk.im.engine.models.Sticker
import io.reactivex.Observable

interface StickerAnimationLoader {
    fun loadAnimation(sticker: Sticker, resources: Resources, onCacheMiss: (url: String) -> Unit): Observable<LottieComposition>
}
