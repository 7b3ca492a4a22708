/*
 * Gathers the app's location entry points over Play Services and the platform LocationManager.
 * Snapshot reads return the last known fix, preferring the fused provider and falling back to the
 * network provider. getFreshLocation waits for one new fix from whichever source is available. The
 * Rx variants do the blocking work on the io scheduler and deliver on the main thread, and
 * getLocationOrFallback switches from a fresh request to a snapshot read when it times out or
 * fails.
 */
package com.vk.location

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

public object LocationRx {
    @JvmStatic
    public val NO_LOCATION_PROVIDER: String = "NO_LOCATION"

    /**
     * Placeholder fix whose provider name is NO_LOCATION_PROVIDER, which tells it apart from a
     * real one.
     */
    @JvmStatic
    public val emptyLocation: Location = Location(NO_LOCATION_PROVIDER)

    public fun getCurrentLocation(context: Context): Location? {
        if (!isLocationEnabled(context)) return null
        // Play Services is tried first, and only when available; a null from it, or its absence,
        // falls through to the network provider's last known fix.
        return (if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) getLocationFromPlayServices(context) else null) ?: getLastKnownLocation(context)
    }

    private fun getLastKnownLocation(context: Context): Location? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (locationManager != null) {
            try {
                // A missing location permission throws SecurityException, which is reported as no
                // fix.
                return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } catch (ignored: SecurityException) {
                return null
            }
        }
        return null
    }

    private fun getLocationFromPlayServices(context: Context): Location? {
        val client = GoogleApiClient.Builder(context).addApi(LocationServices.API).build()

        // Blocks the calling thread until connected; getLastKnownLocationRx runs this path on
        // Schedulers.io().
        val result = client.blockingConnect()

        if (result.isSuccess()) {
            try {
                return LocationServices.FusedLocationApi.getLastLocation(client)
            } catch (e: Exception) {
                return null
            } finally {
                client.disconnect()
            }
        }

        return null
    }

    @JvmStatic
    public fun getLastKnownLocationRx(context: Context): Observable<Location> {
        // RxJava rejects a null returned from the callable with an error, so a missing fix, like
        // any failure, arrives as emptyLocation.
        val result = Observable.fromCallable(object : Callable<Location> {
            override fun call(): Location? {
                return getCurrentLocation(context)
            }
        }).onErrorReturnItem(emptyLocation).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

        return result
    }

    @JvmStatic
    public fun isLocationEnabled(context: Context): Boolean {
        var result: Int = 0
        try {
            result = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE)
        } catch (e: Settings.SettingNotFoundException) {
            result = 0
        }
        // A missing setting leaves 0, the value of LOCATION_MODE_OFF, so it counts as disabled.
        return result != Settings.Secure.LOCATION_MODE_OFF
    }

    @JvmStatic
    public fun showLocationDisabledDialog(context: Context) {
        AlertDialog.Builder(context).setTitle(R.string.location_disabled_title).setMessage(R.string.location_disabled).setPositiveButton(R.string.open_settings, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
        }).setNegativeButton(R.string.cancel, null).show()
    }

    public fun getFreshLocation(context: Context?): Observable<Location> {
        val request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setNumUpdates(1)
        val options = RxLocationProvider.LocationOptions()
        options.provider = LocationManager.NETWORK_PROVIDER
        options.numUpdates = 1
        options.minDistance = 10.0.toFloat()
        options.minTime = 1000
        if (context == null) {
            return Observable.error(Exception("Context is null"))
        }

        var result: Observable<Location> = if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
            // setNumUpdates(1) makes this take(1), so the stream completes after the first fix and
            // disposal stops the updates.
            if (request.getNumUpdates() > 0 && request.getNumUpdates() < Integer.MAX_VALUE)
                Observable.create(FusedLocationObservable(context, request)).take(request.getNumUpdates().toLong())
            else Observable.create(FusedLocationObservable(context, request))
        else
            if (options.numUpdates > 0 && options.numUpdates < java.lang.Long.MAX_VALUE)
                // The LocationOptions setters store 1 here regardless, so this branch also takes
                // exactly one fix.
                Observable.create(RxLocationProvider(context, options)).take(options.numUpdates) else
                Observable.error<Location>(Exception("Unexpected numUpdates"))

        return result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    public fun getLocationOrFallback(context: Context, fallbackTimeout: Long): Observable<Location> {
        // The timeout is in seconds. With 10, no fix within 10 s, or any error from the fresh
        // request, switches to the snapshot observable, which only runs on that switch.
        val result = getFreshLocation(context).timeout(fallbackTimeout, TimeUnit.SECONDS).onErrorResumeNext(getLastKnownLocationRx(context))
        return result
    }
}
