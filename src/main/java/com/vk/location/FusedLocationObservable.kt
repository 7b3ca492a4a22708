/*
 * Streams fused location updates from Play Services into an RxJava emitter. Once the Google API
 * client connects, a listener wrapping the emitter is registered for the given request. On
 * unsubscribe, the same stored listener is removed if the client is still connected.
 */
package com.vk.location

import android.content.Context
import android.location.Location
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import io.reactivex.ObservableEmitter

internal class FusedLocationObservable(context: Context, private val request: LocationRequest) : LocationClientBase<Location>(context) {
    private var listener: LocationListener? = null
        get
        private set

    override fun onClientConnected(client: GoogleApiClient, observer: ObservableEmitter<in Location>) {
        listener = FusedEmitterListener(observer)
        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, listener)
    }

    override fun onUnsubscribed(client: GoogleApiClient) {
        if (client.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(client, listener)
        }
    }

    private class FusedEmitterListener(private val emitter: ObservableEmitter<in Location>) : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Updates can still arrive after disposal until the removal runs, so they are dropped
            // here.
            if (!emitter.isDisposed) {
                emitter.onNext(location)
            }
        }
    }

    companion object {
    }
}
