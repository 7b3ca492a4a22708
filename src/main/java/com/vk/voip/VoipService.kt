/*
 * Runs a foreground service for the length of a call, owning the audio route, a proximity sensor
 * listener, a proximity screen-off wake lock, a long-poll event handler and the call notification.
 * onCreate builds all of these only when the view model reports a call that is neither finished
 * nor idle; otherwise the service stops itself. Bus events pass through ServiceEventFilter, move
 * to the main thread and reach handleEvent, which refreshes the notification, re-evaluates the
 * wake lock and resyncs the speaker. onDestroy disposes the subscription first, then releases
 * everything else and clears isActive.
 */
package com.vk.voip

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.app.NotificationCompat
import com.vk.rxbinding.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import sova.x.R

/**
 * Voip call service
 */
class VoipService : Service() {

    private var routeController: AudioRouter? = null

    private var stateDisposable: Disposable? = null

    /**
     * The speaker state last applied to the audio route. We keep it locally to know if the speaker state
     * changed and the audio route should be updated.
     */
    private var speakerOn = false
    /**
     * Written only by VisibilityEvent and false at creation, so the wake lock and the unpause
     * branch of the proximity listener stay inactive until the call screen reports itself visible.
     */
    private var activityVisible = false

    private var callEventHandler: VoipLongPoll? = null

    private var proximityWakeLock: PowerManager.WakeLock? = null
    /**
     * Tracked apart from the lock object: it stays false when acquire throws, so the next update
     * tries again.
     */
    private var proximityLockHeld = false

    /** Set when the proximity listener has cleared [VoipViewModel.isPausedForCall] */
    private var inCall = false

    /** Proximity sensor listener */
    private var callStateMonitor: ProximitySensor? = null

    override fun onCreate() {
        VoipLogger.info(TAG, "onCreate")

        super.onCreate()
        // Also guards service restarts: with no live call there is nothing to route or show, so
        // the service stops at once.
        if (!VoipViewModel.isFinishedOrIdle()) {
            routeController = AudioRouter(this)
            callStateMonitor = ProximitySensor(this)
            //Listen to necessary events
            stateDisposable = EventBus.instance
                    .observe()
                    .filter(ServiceEventFilter)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { handleEvent(this, it) }

            startForeground(NOTIFICATION_ID, createNotification())
            // isActive and activityVisible are both still false here, so this call cannot acquire
            // the lock; the first acquisition comes from a later VisibilityEvent or
            // StateChangeEvent.
            updateProximityLock()
            isActive = true

            syncSpeakerState()
            callEventHandler = VoipLongPoll()
            callEventHandler?.start()

            // Toggles the pause flag with the sensor: near while visible clears isPausedForCall
            // and sets inCall; far or hidden puts the pause back only if this listener cleared it.
            callStateMonitor?.setListener { isNear ->
                if (isNear && activityVisible) {
                    if (VoipViewModel.isPausedForCall) {
                        VoipViewModel.isPausedForCall = false
                        if (VoipViewModel.isOutgoingCallPending) {
                            // An outgoing call still pending when the phone reaches the ear is
                            // dropped.
                            VoipViewModel.dropPendingCall()
                        }
                        inCall = true
                    }
                } else {
                    if (inCall) {
                        VoipViewModel.isPausedForCall = true
                        inCall = false
                    }
                }
            }
        } else {
            stopSelf()
        }
    }

    /**
     * Only logs; the start mode comes from the base Service, and all setup lives in onCreate, so
     * repeated starts of a running service add nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        VoipLogger.info(TAG, "onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Records the applied value so UpdateEvent can skip the router when loudspeakerOn has not
     * changed.
     */
    private fun syncSpeakerState() {
        speakerOn = VoipViewModel.loudspeakerOn
        routeController?.applySpeakerState()
    }

    private fun stopRouting() {
        routeController?.release()
    }

    /**
     * Holds only while this service runs, the call screen is visible, a call is live and no
     * incoming call is ringing, so a ringing phone never turns its screen off by proximity.
     */
    private val shouldKeepProximityLock: Boolean
        get() = isActive && activityVisible && !VoipViewModel.isFinishedOrIdle()
                && isPostCallEventsReady

    /**
     * Whether no incoming call is ringing at the moment
     */
    private val isPostCallEventsReady: Boolean
        get() = VoipViewModel.currentState != VoipViewModel.State.ReceivingCallFromPeer

    /**
     * Acquires the proximity wake lock when it is needed and releases it when it isn't.
     */
    private fun updateProximityLock() {
        // The lock object is created lazily and dropped on release, so each acquisition after a
        // release gets a fresh lock.
        if (!proximityLockHeld && shouldKeepProximityLock) {
            try {
                if (proximityWakeLock == null) {
                    val pm = getSystemService(POWER_SERVICE) as PowerManager
                    proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, PROXIMITY_LOCK_TAG)
                }
                proximityWakeLock?.acquire()
                proximityLockHeld = true
            } catch (ex: Exception) {
                VoipLogger.error(TAG, "Failed to initialize proximity lock", ex)
            }

        } else if (proximityLockHeld && !shouldKeepProximityLock) {
            releaseProximityLock()
        }
    }

    private fun releaseProximityLock() {
        try {
            // On Lollipop and later the screen stays off until the sensor reports nothing near,
            // instead of lighting against the user's face.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                proximityWakeLock?.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            } else {
                proximityWakeLock?.release()
            }
            // Skipped when release throws, so the lock is still marked held and a later call can
            // try again; with a null lock the fields are just reset.
            proximityWakeLock = null
            proximityLockHeld = false
        } catch (ex: Exception) {
            VoipLogger.error(TAG, "Failed to release proximity lock", ex)
        }
    }

    override fun onDestroy() {
        VoipLogger.info(TAG, "onDestroy")
        // Disposed first so no bus event can reach the service while its parts are being released.
        stateDisposable?.dispose()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFICATION_ID)
        stopRouting()
        releaseProximityLock()
        callStateMonitor?.stop()
        callEventHandler?.stop()
        callEventHandler = null
        isActive = false
        super.onDestroy()
    }


    private fun createNotification(): Notification {
        VoipLogger.info(TAG, "createNotification voipState = ${VoipViewModel.currentState}")
        val context = this
        val builder = NotificationCompat.Builder(context)
        // The incoming layout needs both a ringing state and the view model's permission; any
        // other state gets the ongoing-call layout.
        if (VoipViewModel.currentState === VoipViewModel.State.ReceivingCallFromPeer && VoipViewModel.shouldShowIncomingNotification) {
            builder.setSmallIcon(R.drawable.ic_stat_notify_logo)
                  .setContentTitle(getString(R.string.voip_call_notification_title))
                  .setContentText(VoipViewModel.statusText)

            val acceptIntent = Intent(context, VoipActionsReceiver::class.java)
            acceptIntent.action = VoipActionsReceiver.actionAccept
            // Accept and decline share request code 0 but carry different actions, so they resolve
            // to two distinct PendingIntents.
            val accept = NotificationCompat.Action.Builder(
                  R.drawable.ic_done_24,
                  getString(R.string.voip_call_notification_accept),
                  PendingIntent.getBroadcast(context, 0, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                  .build()

            val declineIntent = Intent(context, VoipActionsReceiver::class.java)
            declineIntent.action = VoipActionsReceiver.actionDecline
            val decline = NotificationCompat.Action.Builder(
                  R.drawable.ic_cancel_24,
                  getString(R.string.voip_call_notification_decline),
                  PendingIntent.getBroadcast(context, 0, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                  .build()

            val fullScreenIntent = PendingIntent.getActivity(
                  this,
                  0,
                  VoipViewModel.callIntent(this),
                  PendingIntent.FLAG_UPDATE_CURRENT)

            builder.setFullScreenIntent(fullScreenIntent, true)
            // Actions appear in the order added, so decline is shown before accept.
            builder.addAction(decline)
            builder.addAction(accept)
        } else {
            builder.setSmallIcon(R.drawable.ic_stat_notify_logo)
            builder.setContentTitle(getString(R.string.voip_call_notification_title))
            builder.setContentText(getString(R.string.voip_call_notification_ongoing_call))

            val declineIntent = Intent(context, VoipActionsReceiver::class.java)
            declineIntent.action = VoipActionsReceiver.actionDecline
            val decline = NotificationCompat.Action.Builder(
                  R.drawable.ic_cancel_24,
                  getString(R.string.voip_call_notification_end_call),
                  PendingIntent.getBroadcast(context, 0, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                  .build()

            // Flags 0 reuse an existing matching PendingIntent as it is, whereas the incoming
            // branch uses FLAG_UPDATE_CURRENT for the same request code and intent to refresh its
            // extras.
            val activityIntent = PendingIntent.getActivity(
                                this,
                                0,
                                VoipViewModel.callIntent(this),
                                0)

            builder.addAction(decline)
            builder.setContentIntent(activityIntent)
        }
        builder.setCategory(NotificationCompat.CATEGORY_CALL)
        builder.setPriority(Notification.PRIORITY_MAX)
        return builder.build()
    }

    companion object VoipServiceCompanion {

        private val TAG = VoipServiceCompanion::class.java.simpleName
        private const val PROXIMITY_LOCK_TAG = "vk_call_proximity"
        private const val NOTIFICATION_ID = 12000
        /** Whether the service is currently running. */
        var isActive = false
            private set

        fun handleEvent(service: VoipService, event: Any?) {
            when (event) {
                is VoipViewModel.StateChangeEvent -> {
                    val nm = service.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // Reuses the foreground notification ID, so the posted notification replaces
                    // the current one rather than adding a second.
                    nm.notify(NOTIFICATION_ID, service.createNotification())
                    service.updateProximityLock()
                    // Only stops routing here; once blocked, UpdateEvent no longer resyncs the
                    // speaker.
                    if (VoipViewModel.isAudioRoutingBlocked) {
                        service.stopRouting()
                    }
                }

                is VoipViewModel.UpdateEvent -> {
                    // Example: speakerOn false and loudspeakerOn true with routing allowed
                    // triggers one sync; a repeated UpdateEvent then finds the values equal and
                    // does nothing.
                    if (!VoipViewModel.isAudioRoutingBlocked
                          && service.speakerOn != VoipViewModel.loudspeakerOn) {
                        service.syncSpeakerState()
                    }
                }

                is VoipCallActivity.VisibilityEvent -> {
                    service.activityVisible = event.isVisible()
                    service.updateProximityLock()
                }

                is VoipCallActivity.CallEndedEvent -> {
                    // Unlike UpdateEvent, this sync runs even when the state already matches or
                    // routing is blocked.
                    service.syncSpeakerState()
                }
            }
        }
    }
}
