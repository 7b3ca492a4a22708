/*
 * Adapts a LocationManager provider to an RxJava ObservableOnSubscribe. Each subscription
 * registers a ProviderEmitterListener that forwards fixes to the emitter. The listener turns an
 * out-of-service status or a disabled provider into an error. Disposing the subscription removes
 * that listener through RemoveUpdatesAction.
 */
package com.vk.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Bundle
import android.os.Looper
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Action

internal class RxLocationProvider(private val context: Context, private val options: LocationOptions) : ObservableOnSubscribe<Location> {
    override fun subscribe(emitter: ObservableEmitter<Location>) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (locationManager != null) {
            val listener = ProviderEmitterListener(emitter)
            // The main looper delivers callbacks on the main thread, so registering works even
            // from the io thread that LocationRx subscribes on.
            locationManager.requestLocationUpdates(options.provider, options.minTime, options.minDistance, listener, Looper.getMainLooper())
            val cancellable = Disposables.fromAction(RemoveUpdatesAction(locationManager, listener))
            // Disposal, such as take completing or an upstream timeout, unregisters the listener.
            emitter.setDisposable(cancellable)
        } else if (!emitter.isDisposed) {
            emitter.onError(Exception("Can't get location manager."))
        }
    }

    // The setters of minTime, minDistance and numUpdates store fixed values.
    public class LocationOptions {
        /**
         * subscribe reads provider, minTime and minDistance; numUpdates is applied by LocationRx
         * through take.
         */
        public var provider: String = LocationManager.NETWORK_PROVIDER
            public get
        public var minTime: Long = 0
            public get
            /**
             * For example, setting minTime to 5000 stores 1000.
             */
            public set(value) {
                field = 1000
            }
        public var minDistance: Float = 0.0.toFloat()
            public get
            public set(value) {
                field = 10.0.toFloat()
            }
        public var numUpdates: Long = 1
            public get
            public set(value) {
                field = 1
            }

        companion object {
        }
    }

    /**
     * No-op callbacks let subclasses override just the events they handle.
     */
    open class EmptyLocationListener : LocationListener {
        override fun onLocationChanged(location: Location?) {

        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

        }

        override fun onProviderEnabled(provider: String?) {

        }

        override fun onProviderDisabled(provider: String?) {

        }
    }

    internal class ProviderEmitterListener(private val emitter: ObservableEmitter<Location>) : EmptyLocationListener() {
        override fun onLocationChanged(location: Location?) {
            if (!emitter.isDisposed) {
                // RxJava rejects null items, so a null fix is sent as emptyLocation.
                emitter.onNext(location ?: LocationRx.emptyLocation)
            }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            if (!emitter.isDisposed) {
                // Other statuses are ignored; only OUT_OF_SERVICE ends the stream.
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    emitter.onError(Exception("Provider out of service."))
                }
            }
        }

        override fun onProviderDisabled(provider: String?) {
            if (!emitter.isDisposed) {
                emitter.onError(Exception("Provider disabled."))
            }
        }
    }

    private class RemoveUpdatesAction(private val manager: LocationManager, private val listener: ProviderEmitterListener) : Action {
        /**
         * Removes the same listener instance that subscribe registered.
         */
        override fun run() {
            manager.removeUpdates(listener)
        }
    }

    companion object {
    }
}
