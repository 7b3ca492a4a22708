/*
 * Loads one sticker's Lottie animation for a StickerLottieView and reports the result to a
 * callback. load subscribes to the loader and observes the result on the Android main thread. A
 * success goes to CompositionConsumer, and a failure goes to ErrorConsumer, which falls back to
 * cancel. The disposable and callback fields hold the shared state: both are set while a load is
 * in flight, and a finished load clears them. loader must be assigned before the first animated
 * sticker is loaded.
 */
package com.vk.im.ui.views.sticker

import com.airbnb.lottie.LottieComposition
import com.vk.im.engine.internal.sticker.StickerAnimationLoader
import com.vk.im.engine.models.Sticker
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class StickerController constructor(private val view: StickerLottieView) {

    private var disposable: Disposable? = null
    private var callback: StickerAnimationCallback? = null

    var sticker: Sticker = Sticker.getEmpty()
        private set

    lateinit var loader: StickerAnimationLoader

    fun load(sticker: Sticker, callback: StickerAnimationCallback) {
        if (this.sticker == sticker) {
            return
        }

        // The callback is stored before cancel(), so an earlier load that is still pending reports
        // its onReset to this new callback.
        this.callback = callback
        this.sticker = sticker

        cancel()

        // A sticker without images or without animation only gets the view reset by cancel()
        // above.
        if (!sticker.hasNoImages && sticker.hasAnimation) {
            disposable = loader.loadAnimation(sticker, view.resources, { message: String -> this.callback?.onError(message) })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(CompositionConsumer(this), ErrorConsumer(this))
        }
    }

    /**
     * onReset fires only while a load is in flight, but the view is reset in every case.
     */
    fun cancel() {
        if (disposable != null) {
            disposable?.dispose()
            disposable = null

            callback?.onReset()
        }

        view.reset()
    }

    private class CompositionConsumer<T> constructor(private val controller: StickerController) : Consumer<T> {

        override fun accept(composition: T) {
            controller.callback?.onComposition(composition as LottieComposition)
            // Clearing both fields means a later cancel() resets the view without a second
            // onReset.
            controller.callback = null
            controller.disposable = null
        }
    }

    private class ErrorConsumer<T> constructor(private val controller: StickerController) : Consumer<T> {

        override fun accept(error: T) {
            controller.cancel()
        }
    }
}
