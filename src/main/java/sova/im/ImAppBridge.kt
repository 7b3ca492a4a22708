package sova.im

import android.content.Context
import android.content.res.Resources
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.vk.im.engine.internal.sticker.StickerAnimationLoader
import com.vk.im.engine.models.Sticker
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * The app's loader of animated stickers that ImManager hands the engine (ImConfig.internalComponents):
 * fetches the sticker's Lottie JSON from its animationUrl (Lottie keeps fetched compositions in its cache).
 */
class ImAppBridge(context: Context) : StickerAnimationLoader {

    private val context = context.applicationContext

    override fun loadAnimation(sticker: Sticker, resources: Resources, onCacheMiss: (url: String) -> Unit): Observable<LottieComposition> =
        Observable.fromCallable {
            val result = LottieCompositionFactory.fromUrlSync(context, sticker.animationUrl)
            result.value ?: run {
                onCacheMiss(sticker.animationUrl)
                throw result.exception ?: IllegalStateException("No animation at " + sticker.animationUrl)
            }
        }.subscribeOn(Schedulers.io())
}
