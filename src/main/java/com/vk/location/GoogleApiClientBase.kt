package com.vk.location

import android.content.Context
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * Emits through a GoogleApiClient of the given APIs: each subscriber gets its own client, connected
 * on subscribe; onClientConnected starts the emitting, and disposing calls onUnsubscribed and
 * disconnects the client. A failed connection ends the stream with an error.
 */
abstract class GoogleApiClientBase<T>(private val context: Context, private val apis: Array<Api<*>>) : ObservableOnSubscribe<T> {

    override fun subscribe(emitter: ObservableEmitter<T>) {
        val builder = GoogleApiClient.Builder(context)
        for (api in apis) {
            @Suppress("UNCHECKED_CAST")
            builder.addApi(api as Api<Api.ApiOptions.NotRequiredOptions>)
        }
        var client: GoogleApiClient? = null
        builder.addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
            override fun onConnected(bundle: Bundle?) {
                client?.let { onClientConnected(it, emitter) }
            }

            override fun onConnectionSuspended(cause: Int) {
            }
        })
        builder.addOnConnectionFailedListener { result: ConnectionResult ->
            if (!emitter.isDisposed) {
                emitter.onError(Exception("Can't connect to Google API client: " + result.errorMessage))
            }
        }
        val apiClient = builder.build()
        client = apiClient
        emitter.setCancellable {
            if (apiClient.isConnected) {
                onUnsubscribed(apiClient)
            }
            apiClient.disconnect()
        }
        apiClient.connect()
    }

    protected abstract fun onClientConnected(client: GoogleApiClient, observer: ObservableEmitter<in T>)

    protected abstract fun onUnsubscribed(client: GoogleApiClient)
}
