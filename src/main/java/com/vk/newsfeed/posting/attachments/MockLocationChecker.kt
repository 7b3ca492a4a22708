/*
 * Rejects a location whose provider equals LocationRx's no-location provider by throwing
 * BadLocationException. Inside an RxJava operator, that throw becomes an error in the stream.
 */
package com.vk.newsfeed.posting.attachments

import android.location.Location
import com.vk.location.LocationRx
import io.reactivex.functions.Consumer

internal object MockLocationChecker : Consumer<Location> {
    override fun accept(location: Location) {
        if (location.provider == LocationRx.getNoLocationProvider()) throw PostingAttachLocationFragment.BadLocationException()
    }
}
