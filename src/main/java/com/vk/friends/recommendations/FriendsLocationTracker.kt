/*
 * Tracks the device location while at least one listener is registered and, from that location,
 * keeps requesting nearby users and handing each result to every listener on the main thread.
 * Registering the first listener starts fused location updates when Google Play services are
 * available, otherwise platform updates from the network and GPS providers. The first fix starts a
 * request loop: a success stores the list and schedules a refresh 2 seconds later, and a failure
 * clears the list and schedules a retry 5 seconds later. Each refresh or retry reuses the latest
 * stored fix, and the loop ends once no listener or location is left. The lock guards the listener
 * list for adding, removing and notifying; the location, list and loop flag are shared between the
 * callbacks.
 */
package com.vk.friends.recommendations

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.vk.analytics.eventtracking.VkTracker
import com.vk.core.util.AppContextHolder
import com.vk.core.util.ContextUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.LinkedList
import java.util.concurrent.locks.ReentrantReadWriteLock
import sova.x.R
import sova.x.RequestUserProfile
import sova.x.UserProfile
import sova.x.ViewUtils
import sova.api.users.GetNearbyMethod
import sova.x.data.Friends
import sova.x.data.VKList
import sova.app.utils.L

object FriendsLocationTracker : LocationListener, GoogleApiClient.ConnectionCallbacks, com.google.android.gms.location.LocationListener {
    /**
     * Called with the current list on registration and after every finished request, with an empty
     * list after a failed one.
     */
    interface FriendsListener {
        fun onFriendsLoaded(users: List<RequestUserProfile>)
    }

    /**
     * Non-null only while the fused provider is in use, and removeListener relies on this to pick
     * which kind of updates to unregister.
     */
    private var apiClient: GoogleApiClient? = null
    private var lastLocation: Location? = null
    /**
     * Result of the last request; empty before the first result and after any failure.
     */
    private var friends: List<RequestUserProfile> = emptyList()
    private val lock = ReentrantReadWriteLock()
    private val listeners = LinkedList<FriendsListener>()
    // True from a fetch until a refresh or retry runnable finds nothing left to do
    private var loopActive = false

    fun addListener(listener: FriendsListener) {
        lock.writeLock().lock()
        try {
            listeners.add(listener)
            // Notifies every registered listener, not just the new one, so existing listeners get
            // the current list again; taking the read lock inside the held write lock is allowed
            // by ReentrantReadWriteLock.
            notifyListeners()
            // Location tracking starts with the first listener
            if (listeners.size == 1) {
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppContextHolder.appContext) == ConnectionResult.SUCCESS) {
                    apiClient = GoogleApiClient.Builder(AppContextHolder.appContext)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(ConnectionFailedListener)
                            .addApi(LocationServices.API).build()
                    // Connecting is asynchronous and ends in onConnected or in
                    // ConnectionFailedListener.
                    apiClient!!.connect()
                } else {
                    startLocationManagerUpdates()
                }
            }
        } finally {
            lock.writeLock().unlock()
        }
    }

    // Falls back to the platform location manager
    private object ConnectionFailedListener : GoogleApiClient.OnConnectionFailedListener {
        override fun onConnectionFailed(connectionResult: ConnectionResult) {
            // Clearing the client makes removeListener unregister from the platform
            // LocationManager instead.
            apiClient = null
            startLocationManagerUpdates()
        }
    }

    fun removeListener(listener: FriendsListener) {
        lock.writeLock().lock()
        try {
            listeners.remove(listener)
            // Location tracking stops with the last listener
            if (listeners.isEmpty()) {
                try {
                    // Clearing this stops pending refresh and retry runnables, and makes the first
                    // fix after a restart fetch at once unless a pending runnable will use it.
                    lastLocation = null
                    if (apiClient != null) {
                        if (apiClient!!.isConnected) {
                            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this)
                        }
                        apiClient!!.disconnect()
                        apiClient = null
                    } else {
                        val lm = AppContextHolder.appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                        lm.removeUpdates(this)
                    }
                } catch (e: Exception) {
                    // A failure while unregistering is only logged; the write lock is still
                    // released by the outer finally.
                    L.d(e)
                }
            }
        } finally {
            lock.writeLock().unlock()
        }
    }

    private fun notifyListeners() {
        lock.readLock().lock()
        try {
            for (listener in listeners) {
                listener.onFriendsLoaded(friends)
            }
        } finally {
            lock.readLock().unlock()
        }
    }

    private fun startLocationManagerUpdates() {
        val locationManager = AppContextHolder.appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // Asks for updates at most every 10 * 1000 = 10000 ms and only after moving 100 m;
            // each provider is requested in its own try, so a failing provider does not stop the
            // other one.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, (10 * 1000).toLong(), 100f, this)
        } catch (e: Throwable) {
            L.d(e)
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (10 * 1000).toLong(), 100f, this)
        } catch (e: Throwable) {
            L.d(e)
        }

    }

    private object FriendsLoadConsumer : Consumer<VKList<RequestUserProfile>> {
        override fun accept(result: VKList<RequestUserProfile>) {
            friends = result
            notifyListeners()
            // Only schedules the next pass; FriendsLoadRunnable decides whether it runs a request.
            ViewUtils.postDelayed(FriendsLoadRunnable, (2 * 1000).toLong())
        }
    }

    // Refreshes the nearby list while anyone is still listening
    private object FriendsLoadRunnable : Runnable {
        override fun run() {
            // Uses the newest fix stored by onLocationChanged, not the one the previous request
            // was made with.
            if (!listeners.isEmpty() && lastLocation != null) {
                fetchNearbyFriends(lastLocation!!)
            } else {
                // Ending the loop here lets the next first fix in onLocationChanged start a new
                // one.
                loopActive = false
            }
        }
    }

    private object FriendsErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            friends = emptyList()
            notifyListeners()
            // Waits 5 * 1000 = 5000 ms before the retry, longer than the 2000 ms refresh after a
            // success.
            ViewUtils.postDelayed(FriendsErrorRunnable, (5 * 1000).toLong())
        }
    }

    // Retries the nearby request while anyone is still listening
    private object FriendsErrorRunnable : Runnable {
        override fun run() {
            if (!listeners.isEmpty() && lastLocation != null) {
                fetchNearbyFriends(lastLocation!!)
            } else {
                loopActive = false
            }
        }
    }

    private fun fetchNearbyFriends(location: Location) {
        // Accuracy is rounded to a whole number, e.g. 12.6 becomes 13; the result and any error
        // are delivered on the main thread to the two consumers that keep the loop going.
        GetNearbyMethod(location.latitude, location.longitude, Math.round(location.accuracy), 2, 300,
                object : GetNearbyMethod.NearbyFilter {
                    override fun getMutualList(): ArrayList<UserProfile> {
                        val list = ArrayList<UserProfile>()
                        Friends.getFriends(list)
                        return list
                    }

                    override fun isFriend(u: RequestUserProfile): Boolean {
                        // Only a friendStatus of 1 counts as a friend.
                        return u.friendStatus == 1
                    }

                    override fun formatCommonCount(commonCount: Int): String {
                        // Picks the plural form for the count and inserts it, e.g. 3 gives the
                        // form for 3 with "3" in it.
                        return AppContextHolder.appContext.resources.getQuantityString(R.plurals.num_mutual_friends_req, commonCount, commonCount)
                    }
                }).toObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(FriendsLoadConsumer, FriendsErrorConsumer)
    }

    @SuppressLint("MissingPermission")
    override fun onConnected(bundle: Bundle?) {
        try {
            // Without fine location permission this returns quietly, requesting no updates and not
            // falling back to LocationManager.
            if (!ContextUtils.hasPermission(AppContextHolder.appContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                return
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), this)
        } catch (e: Throwable) {
            VkTracker.logException(e)
        }

    }

    override fun onConnectionSuspended(i: Int) {

    }

    // Only the first known location triggers a request, the retries reuse the latest one
    override fun onLocationChanged(location: Location?) {
        // Example: the first fix after start finds lastLocation null and loopActive false and
        // fetches; later fixes only replace lastLocation. After removeListener clears lastLocation
        // while a runnable is still pending, loopActive is true, so a new fix is only stored and
        // the pending runnable uses it.
        if (location == null) {
            return
        }
        val wasEmpty = lastLocation == null
        lastLocation = location
        if (wasEmpty && !loopActive) {
            loopActive = true
            fetchNearbyFriends(location)
        }
    }

    /**
     * Platform LocationListener callbacks that this tracker does not act on.
     */
    override fun onStatusChanged(s: String?, i: Int, bundle: Bundle?) {

    }

    override fun onProviderEnabled(s: String?) {

    }

    override fun onProviderDisabled(s: String?) {

    }
}
