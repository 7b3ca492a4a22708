/*
 * Fetches tracks by id and starts playing them, with the with* calls setting position, shuffle,
 * single-track mode and a callback on a mutable request. loadTracks must come last, because it
 * reads those fields only when the response arrives. It loads the ids through AudioGetById with a
 * default progress indicator and passes the resulting list to AudioFacade.playTracks. It then
 * optionally toggles shuffle and reports success or failure to the LinkListener.
 */
package sova.x.audio.player

import android.content.Context
import com.vk.common.links.LinkListener
import com.vk.common.links.exceptions.DisposableException
import com.vk.core.util.ContextUtils
import com.vk.extensions.withProgressDefault
import io.reactivex.disposables.Disposable
import sova.x.R
import sova.x.api.audio.AudioGetById
import sova.x.audio.AudioFacade
import sova.x.audio.MusicTrack

class AudioPlayerHelper {
    companion object

    class PlayTracksRequest(val context: Context, private val trackIds: List<String>) {
        private var position: Int = 0
        private var singleTrack: Boolean = false
        private var shuffle: Boolean = false
        private var callback: LinkListener? = null

        fun withShuffle(): PlayTracksRequest {
            shuffle = true
            return this
        }

        fun withSingleTrack(): PlayTracksRequest {
            singleTrack = true
            return this
        }

        fun withCallback(callback: LinkListener?): PlayTracksRequest {
            this.callback = callback
            return this
        }

        fun withPosition(position: Int): PlayTracksRequest {
            this.position = position
            return this
        }

        /**
         * Returns the subscription so the caller can cancel it; disposing it sends a
         * DisposableException to the callback's onError, so a cancelled load reaches the listener
         * as an error.
         */
        fun loadTracks(): Disposable {
            return AudioGetById(trackIds).toObservable()
                .withProgressDefault(context)
                .doOnDispose {
                    callback?.onError(DisposableException())
                }
                .subscribe({ tracks ->
                    val tracks = tracks as ArrayList<MusicTrack>
                    if (tracks.isEmpty()) {
                        ContextUtils.showShortToastRes(context, R.string.post_not_found)
                        return@subscribe
                    }
                    // Unless withSingleTrack was called, the list is cut down to its first
                    // element, so for ids a, b, c only a is passed on.
                    if (!singleTrack) {
                        val firstTrack = tracks.first()
                        tracks.clear()
                        tracks.add(firstTrack)
                    }
                    // A position outside the list falls back to 0; for example, position 3 with
                    // one track left starts at index 0.
                    if (this.position >= tracks.size || this.position < 0) {
                        this.position = 0
                    }
                    AudioFacade.playTracks(tracks, this.position, AudioPlayerState.DEFAULT, true)
                    if (shuffle) {
                        AudioFacade.toggleShuffle()
                    }
                    callback?.onFinish()
                }, { throwable ->
                    callback?.onError(throwable)
                })
        }
    }
}
