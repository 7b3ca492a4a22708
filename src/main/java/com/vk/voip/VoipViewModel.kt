/*
 * Keeps the single, process-wide state of one voice or video call and moves it through the State
 * machine. An outgoing call starts in startCall and an incoming one in onIncomingCall; the engine
 * callbacks (onRemoteAccepted, onConnected, onDisconnected, onRemoteDeclinedOrHanged) then advance
 * it, and user actions reach the engine through VoipWrapper. Every transition goes through
 * setState, which posts UpdateEvent and StateChangeEvent on the EventBus, starts or stops
 * VoipService, and takes or releases the headset and proximity hooks when a call leaves or reaches
 * Idle. Delayed work runs on a main-thread Handler: the per-second duration tick, the pause before
 * dialing, and the return from a finished state to Idle. initialize must run before the first
 * call, because setState uses the lateinit proximityManager.
 */
package com.vk.voip

import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.WindowManager
import com.vk.api.messages.CropPhotoRequest
import com.vk.core.util.AppContextHolder
import com.vk.core.util.Screen
import com.vk.dto.photo.Photo
import com.vk.music.headset.HeadsetManager
import com.vk.permission.PermissionHelper
import com.vk.rxbinding.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import sova.x.R
import sova.x.UserProfile
import sova.api.ApiRequest2.ApiError
import sova.x.auth.AuthSession
import sova.app.utils.L
import com.vk.voip.VoipLogger as Logger

object VoipViewModel {
    private val LOG_TAG = "VoipViewModel"
    /**
     * How long a finished or declined state stays on screen before CallTimeoutRunnable returns to
     * Idle.
     */
    private val FINISH_DELAY_MS = 1500L
    /**
     * Time spent in AboutToCallPeer before CallingPeerRunnable starts the engine call;
     * dropPendingCall can cancel it during this window.
     */
    private val CALLING_PEER_DELAY_MS = 1000L

    /**
     * Set in initialize; setState and shouldVibrate read it, so calling them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var proximityManager: ProximitySensor

    /**
     * Keyed by the peer's uid as a string and never cleared here, so a peer's cropped photo
     * carries over to later calls and loadPeerPhoto skips the request.
     */
    private val photoCache = mutableMapOf<String, BigPhotoInfo>()

    /**
     * Every delayed runnable in this object posts here, so they all run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The tick only reschedules itself while InCall, so leaving InCall ends the chain at the next
     * run. Example: entering InCall posts a tick at 1 s, it sets 0→1 and posts the next one.
     */
    private val updateCallDurationRunnable = Runnable {
        if (currentState == State.InCall) {
            updateCallDuration(callDurationSec + 1)
            scheduleDurationUpdate()
        }
    }

    /**
     * Notifies only on a real change, so resetting an already-zero duration at Idle posts nothing.
     */
    private fun updateCallDuration(duration: Int) {
        if (callDurationSec != duration) {
            callDurationSec = duration
            notifyUpdate()
        }
    }

    /**
     * Example: 3725 s gives "1:02:05" (3725/3600=1, 3725/60%60=2, 3725%60=5); 125 s gives "02:05".
     * Connecting shares its text with the outgoing states; Idle gives an empty string.
     */
    val statusText: String
        get() = when {
            currentState == State.InCall -> if (callDurationSec >= 3600)
                String.format("%d:%02d:%02d", callDurationSec / 3600, (callDurationSec / 60) % 60, callDurationSec % 60)
            else
                String.format("%02d:%02d", callDurationSec / 60, callDurationSec % 60)
            currentState == State.CallingPeer || currentState == State.AboutToCallPeer ->
                AppContextHolder.appContext.getString(R.string.voip_call_connecting) ?: ""
            currentState == State.ReceivingCallFromPeer ->
                AppContextHolder.appContext.getString(R.string.voip_incoming_call) ?: ""
            currentState == State.Connecting ->
                AppContextHolder.appContext.getString(R.string.voip_call_connecting) ?: ""
            currentState == State.FinishedTransient ->
                AppContextHolder.appContext.getString(R.string.voip_call_finished)
            currentState == State.DeclinedTransient ->
                if (busy) AppContextHolder.appContext.getString(R.string.voip_call_busy)
                else AppContextHolder.appContext.getString(R.string.voip_call_declined)
            else -> ""
        }

    /**
     * First and last name joined by one space; empty while there is no peer.
     */
    fun fullName(): String =
            if (currentPeer == null) "" else currentPeer!!.firstName + " " + currentPeer!!.lastName

    fun peerFirstName(): String =
            if (currentPeer == null) "" else currentPeer!!.firstName

    fun peerPhoto(): String =
            if (currentPeer == null) "" else currentPeer!!.photo

    /**
     * Null until PeerPhotoConsumer has stored the crop for this uid.
     */
    fun currentPeerPhoto(): BigPhotoInfo? =
            if (currentPeer == null) null
            else photoCache.get(currentPeer!!.uid.toString())

    var outgoingAudioEnabled = true
        private set

    private var outgoingVideoEnabled = false
    /**
     * Outgoing video is reset only at Idle, so the transient check hides it during the finish
     * delay.
     */
    fun isVideoActive(): Boolean = outgoingVideoEnabled && !isTransient()

    var videoMuted = false
        private set

    var loudspeakerOn = false
        private set

    private var remoteCamEnabled = false

    /**
     * remoteCamEnabled is kept as the engine last reported it; it counts only while InCall.
     */
    fun isRemoteVideoActive(): Boolean = remoteCamEnabled && currentState == State.InCall

    fun isAudioOnly(): Boolean = !isRemoteVideoActive() && !isVideoActive()

    fun isTransient() = currentState == State.FinishedTransient || currentState == State.DeclinedTransient
    fun isFinishedOrIdle() = isTransient() || currentState == State.Idle
    /**
     * True both for a ringing incoming call and for one that ended while still ringing (see
     * isMissedCall).
     */
    fun isRinging() = currentState == State.ReceivingCallFromPeer || isMissedCall()

    /**
     * 0 means no peer; onIncomingCall treats any other value as busy, and the engine callbacks
     * compare their peerId with it.
     */
    private var currentPeerId = 0

    var currentPeer: UserProfile? = null
        private set

    var callId = ""
        private set

    /** The words both sides compare once the call is encrypted; empty until then. */
    var encryptionPhrase = ""
        private set

    // The call screen always gives the engine its own camera surface.
    fun usesExternalCameraSurface() = false

    // The minimized call window (VoipCallView with isMinimized) over other apps: it shows while a
    // call goes on and its screen is hidden, given the overlay permission, and goes at Idle.
    private var callWindow: VoipCallView? = null

    /**
     * True exactly while the overlay window is attached.
     */
    fun isEnabled() = callWindow != null

    fun setEnabled(enabled: Boolean) {
        updateEnabled(enabled, false)
    }

    /**
     * Adds the overlay only once, only while a call is live and overlays may be drawn; disabling
     * removes it whenever it exists. Example: on a 1080×1920 screen the window is 360×640.
     */
    fun updateEnabled(enabled: Boolean, animate: Boolean) {
        val wm = AppContextHolder.appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (enabled && callWindow == null && !isFinishedOrIdle() && canDrawOverlays()) {
            val view = VoipCallView(AppContextHolder.appContext, true)
            // Closing the view removes the window through the same path as any other disable.
            view.closeCallback = { setEnabled(false) }
            if (animate) {
                view.alpha = 0f
                view.animate().alpha(1f)
            }
            // From Android O only TYPE_APPLICATION_OVERLAY may draw over other apps; older
            // versions use TYPE_PHONE.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    else WindowManager.LayoutParams.TYPE_PHONE
            // A third of the screen each way, so a remote video keeps the screen's aspect ratio
            val params = WindowManager.LayoutParams(Screen.width() / 3, Screen.height() / 3, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
            // Pinned to the top corner on the end side, which follows the layout direction.
            params.gravity = Gravity.TOP or Gravity.END
            wm.addView(view, params)
            callWindow = view
        } else if (!enabled && callWindow != null) {
            wm.removeView(callWindow)
            callWindow = null
        }
    }

    /**
     * Works because setState copies the old state into previousState for every change except the
     * one to Idle.
     */
    fun isMissedCall() =
            currentState == State.FinishedTransient && previousState == State.ReceivingCallFromPeer

    fun isIdle() = currentState == State.Idle

    /**
     * Same threshold toggleCamera uses before switching.
     */
    fun hasMultipleCameras() = VoipWrapper.cameraCount > 1

    fun isCallIdReady(): Boolean = callId.isNotEmpty() && currentState == State.InCall

    private var callDurationSec = 0

    /**
     * Paths: outgoing Idle→AboutToCallPeer→CallingPeer→Connecting→InCall; incoming
     * Idle→ReceivingCallFromPeer→Connecting→InCall; InCall falls back to Connecting on disconnect;
     * live states end in FinishedTransient or DeclinedTransient, then Idle.
     */
    enum class State {
        Idle,
        AboutToCallPeer,
        CallingPeer,
        ReceivingCallFromPeer,
        Connecting,
        InCall,
        FinishedTransient,
        DeclinedTransient
    }

    /**
     * Carries no data; listeners re-read this object's properties.
     */
    class UpdateEvent {}

    /**
     * A snapshot: busy and declined are the values at the moment of posting.
     */
    class StateChangeEvent(val state: State, val previousState: State, val busy: Boolean, val declined: Boolean) {}

    var incomingCall = false
        private set
    private var incomingSource = ""
    /**
     * Set when a call begins without audio and camera permissions; resumeAfterPermissions clears
     * it and acceptIncoming refuses while it is set.
     */
    var waitingForPermissions = false
        private set
    /**
     * Set by the remote side; selects the busy text and, while true, onRemoteDeclinedOrHanged
     * schedules no return to Idle.
     */
    var busy = false
        private set
    private var declinedByRemote = false
    /**
     * Taken from startCall and cleared at Idle.
     */
    var callSource = ""
        private set
    // Set while video is switched on without touching the loudspeaker
    private var suppressHeadset = false

    /**
     * Always Idle after a reset, since entering Idle does not remember the state it came from.
     */
    var previousState = State.Idle
        private set

    var currentState = State.Idle
        private set

    // Read and set by VoipService's proximity listener while the call screen is shown.
    var isPausedForCall = false

    val isOutgoingCallPending: Boolean
        get() = currentState == State.AboutToCallPeer

    /**
     * Removing the pending runnable first guarantees the engine call is never started for this
     * pending call.
     */
    fun dropPendingCall() {
        mainHandler.removeCallbacks(CallingPeerRunnable)
        setState(State.Idle)
    }

    // Accepting from the notification needs the call permissions.
    val shouldShowIncomingNotification: Boolean
        get() = !waitingForPermissions

    // An ended call no longer routes audio.
    val isAudioRoutingBlocked: Boolean
        get() = isFinishedOrIdle()

    private fun notifyUpdate() {
        EventBus.instance.post(UpdateEvent())
    }

    /**
     * Puts the engine in the same defaults the fields start with: audio on, loudspeaker off, video
     * off.
     */
    fun initialize() {
        VoipWrapper.enableOutgoingAudio(true)
        VoipWrapper.setLoudspeakerMode(false)
        VoipWrapper.enableOutgoingVideo(false)

        proximityManager = ProximitySensor(AppContextHolder.appContext)

        // Only these three event types reach the consumer, and it handles them on the main thread.
        EventBus.instance.observe()
                .filter(CallEventFilter)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CallEventConsumer)

        VoipStatManager.init()
    }

    /**
     * A message error hangs up without scheduling the return to Idle; a visibility event shows the
     * overlay when the call screen is hidden and removes it when it is shown, fading it in.
     */
    private object CallEventConsumer : Consumer<Any> {
        override fun accept(it: Any) {
            if (it is VoipAppBindingFactory.CallbackProfilePair) {
                VoipViewModel.onVoipMessageError(it.callback)
            } else if (it is HeadsetTracker.HeadsetEvent) {
                updateLoudspeakerForHeadset()
            } else if (it is VoipCallActivity.VisibilityEvent) {
                updateEnabled(!it.isVisible(), true)
            }
        }
    }

    private object CallEventFilter : Predicate<Any> {
        override fun test(it: Any) =
                it is VoipAppBindingFactory.CallbackProfilePair ||
                        it is HeadsetTracker.HeadsetEvent ||
                        it is VoipCallActivity.VisibilityEvent
    }

    /**
     * Removing the pending tick first keeps one tick per second when InCall is entered again after
     * a reconnect.
     */
    private fun scheduleDurationUpdate() {
        mainHandler.removeCallbacks(updateCallDurationRunnable)
        mainHandler.postDelayed(updateCallDurationRunnable, 1000L)
    }

    /**
     * Notifies only when the id really changes.
     */
    private fun updateCallId(callId: String) {
        if (this.callId != callId) {
            this.callId = callId
            notifyUpdate()
        }
    }

    fun setIncomingSource(source: String) {
        incomingSource = source
    }

    /**
     * Each call posts another run; CallTimeoutRunnable checks isTransient, so extra or late runs
     * do nothing once Idle or a new call is live.
     */
    fun scheduleCallTimeout(timoutMs: Long) {
        mainHandler.postDelayed(CallTimeoutRunnable, timoutMs)
    }

    /**
     * Same-state calls return here, so no events are posted and no side effects repeat; this keeps
     * the headset increment and decrement paired.
     */
    private fun setState(state: State) {
        if (currentState != state) {
            Logger.info(LOG_TAG, "VoipViewModel setting state  = " + state)
            previousState = if (state == State.Idle) State.Idle else currentState
            currentState = state

            // Both events are posted before the Idle reset below, so the Idle StateChangeEvent
            // still carries the ended call's busy and declined flags.
            notifyUpdate()
            EventBus.instance.post(StateChangeEvent(currentState, previousState, busy, declinedByRemote))

            // Entering Idle returns audio and video to defaults and clears the peer, ids, flags
            // and phrase, then releases what was taken when the call left Idle.
            if (currentState == State.Idle) {
                changeOutgoingAudio(true)
                changeOutgoingVideo(false)

                currentPeerId = 0
                currentPeer = null
                // Posted again so listeners see the cleared peer.
                notifyUpdate()
                incomingCall = false
                incomingSource = ""
                waitingForPermissions = false
                busy = false
                declinedByRemote = false
                callSource = ""

                updateCallId("")
                encryptionPhrase = ""

                // Paired with incrementVisible below: each call leaves Idle once and returns once.
                HeadsetManager.decrementVisible()
                HeadsetTracker.unregister()

                proximityManager.stop()

                Logger.info(LOG_TAG, "VoipViewModel released headset notification")
            }

            // The first step out of Idle starts the proximity sensor and headset tracking.
            if (previousState == State.Idle && currentState != State.Idle) {
                proximityManager.start(StateChangeListener)

                HeadsetManager.incrementVisible()
                HeadsetTracker.register()

                Logger.info(LOG_TAG, "VoipViewModel blocked headset notification")
            }

            // The service runs only while a call is live; reaching a transient state already stops
            // it.
            val ctx = AppContextHolder.appContext
            val intent = Intent(ctx, VoipService::class.java)
            if (VoipService.isActive && VoipViewModel.isFinishedOrIdle()) {
                AppContextHolder.appContext.stopService(intent)
            } else if (!VoipService.isActive and !VoipViewModel.isFinishedOrIdle()) {
                AppContextHolder.appContext.startService(intent)
            }

            // A reconnect keeps the old count, because the duration is reset only at Idle.
            if (currentState == State.InCall) {
                scheduleDurationUpdate()
            }

            if (currentState == State.Idle) {
                updateCallDuration(0)
            }
        }
    }

    /**
     * Vibrates only with the loudspeaker off and the proximity sensor not reporting near.
     */
    private fun shouldVibrate(): Boolean = (!loudspeakerOn && !proximityManager!!.isNear())

    /**
     * Ignored once the call has ended; otherwise tells the engine, moves to FinishedTransient and,
     * unless ignoreTimeout, returns to Idle after delay.
     */
    fun declineOrHang(delay: Long = FINISH_DELAY_MS, ignoreTimeout: Boolean = false) {
        Logger.info(LOG_TAG, "declineOrHang")
        if (currentState == State.Idle || currentState == State.FinishedTransient || currentState == State.DeclinedTransient) {
            Logger.debug(LOG_TAG, "declineOrHang during state = " + currentState + ", ignoring declineOrHang")
            return
        }

        VoipWrapper.declineOrHangup(currentPeerId)
        setState(State.FinishedTransient)

        if (!ignoreTimeout) {
            scheduleCallTimeout(delay)
        }
    }

    /**
     * Accepts only a ringing call with a known peer and granted permissions; each guard just logs
     * and returns.
     */
    fun acceptIncoming() {
        Logger.info(LOG_TAG, "acceptIncoming")
        if (currentState != State.ReceivingCallFromPeer) {
            Logger.debug(LOG_TAG, "acceptIncoming during state = " + currentState + ", ignoring acceptIncoming")
            return
        }

        if (currentPeerId == 0) {
            Logger.debug(LOG_TAG, "acceptIncoming while currentPeerId=0, ignoring acceptIncoming")
            return
        }

        if (waitingForPermissions) {
            Logger.info(LOG_TAG, "acceptIncoming while waitingForPermissions, ignoring acceptIncoming")
            return
        }

        VoipWrapper.acceptCall(currentPeerId)
        setState(State.Connecting)
    }

    fun toggleOutgoingAudio() {
        changeOutgoingAudio(!outgoingAudioEnabled)
    }

    private fun changeOutgoingAudio(on: Boolean) {
        outgoingAudioEnabled = on
        VoipWrapper.enableOutgoingAudio(on)
        notifyUpdate()
    }

    /**
     * Only asks the engine to switch; loudspeakerOn changes only through changeLoudspeaker.
     */
    fun toggleLoudspeaker() {
        VoipWrapper.setLoudspeakerMode(!loudspeakerOn)
    }

    /**
     * Unmutes video before switching so the new camera's picture is shown.
     */
    fun toggleCamera() {
        if (VoipWrapper.cameraCount > 1) {
            changeVideoMuted(false)
            VoipWrapper.toggleCamera()
        }
    }

    /**
     * A transient state is cleared first so a new call can begin during the finish delay; during a
     * live call it only brings the call screen forward. Without permissions the call waits in
     * AboutToCallPeer until resumeAfterPermissions.
     */
    fun startCall(peerId: UserProfile, source: String) {
        Logger.info(LOG_TAG, "startCall peerId=" + peerId.uid)
        if (isTransient()) {
            setState(VoipViewModel.State.Idle)
        }

        if (currentState != State.Idle) {
            Logger.debug(LOG_TAG, "startCall during state = " + currentState + ", ignoring startCall")
            showCallUIOnScreen()
            return
        }

        callSource = source

        currentPeerId = peerId.uid
        currentPeer = peerId
        notifyUpdate()
        loadPeerPhoto()

        setState(State.AboutToCallPeer)
        if (hasCallPermissions()) {
            waitingForPermissions = false

            mainHandler.postDelayed(CallingPeerRunnable, CALLING_PEER_DELAY_MS)
        } else {
            waitingForPermissions = true
        }

        showCallUIOnScreen()
    }

    /**
     * Rejects an invalid peer id, treats an unreadable phone state as idle, and declines the new
     * call while another VoIP or phone call is active. The peer profile is built from the engine's
     * peer info, and the call screen is opened here only when the device is locked or permissions
     * are missing.
     */
    fun onIncomingCall(peerId: Int, peerInfo: VoipWrapper.PeerInfo, source: String, isVideo: Boolean) {
        Logger.info(LOG_TAG, "onIncomingCall peerId=" + peerId + ", peerInfo=" + peerInfo + ", isVideo=" + isVideo)
        if (peerId <= 0) {
            Logger.debug("TAG", "onIncomingCall wrong peerId " + peerId)
            return
        }

        if (isTransient()) {
            setState(State.Idle)
        }

        var isTelephoneIdle = false
        try {
            val tm = AppContextHolder.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            isTelephoneIdle = tm.callState == TelephonyManager.CALL_STATE_IDLE
        } catch (e: Exception) {
            Logger.error(LOG_TAG, "Failed to read telephony state, assuming IDLE", e)
            isTelephoneIdle = true
        }

        // Already busy with a VoIP or phone call: reject the new one
        if (currentPeerId != 0 || !isTelephoneIdle) {
            Logger.debug(LOG_TAG, "onIncomingCall currentPeerId is " + currentPeerId + ", isTelephoneIdle = " + isTelephoneIdle + ", ignoring onIncomingCall!")
            VoipWrapper.declineOrHangup(peerId, true, false)
            return
        }

        if (currentState != State.Idle) {
            Logger.debug(LOG_TAG, "onIncomingCall during state = " + currentState + ", ignoring onIncomingCall")
            return
        }

        // An incoming call is treated as proof the session token is valid.
        AuthSession.getCurrent().setTokenValidated(true)

        incomingSource = source
        currentPeerId = peerId
        incomingCall = true

        var pi = UserProfile()
        pi.uid = currentPeerId
        pi.firstName = peerInfo.firstName
        pi.lastName = peerInfo.lastName
        pi.photo = peerInfo.photoMax
        currentPeer = pi
        notifyUpdate()

        loadPeerPhoto()

        setState(State.ReceivingCallFromPeer)

        val km = AppContextHolder.appContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val isLocked = km.inKeyguardRestrictedInputMode()

        Logger.info(LOG_TAG, "isLocked = " + isLocked)

        if (isLocked || !hasCallPermissions()) {
            if (!hasCallPermissions()) {
                waitingForPermissions = true
            }
            showCallUIOnScreen()
        }
    }

    /**
     * Counts only while dialing; any other state ignores the callback.
     */
    fun onRemoteAccepted(peerId: Int, isVideo: Boolean) {
        Logger.info(LOG_TAG, "onRemoteAccepted peerId=" + peerId + ", isVideo=" + isVideo)
        if (currentState != State.CallingPeer) {
            Logger.debug(LOG_TAG, "onRemoteAccepted during state = " + currentState + ", ignoring onRemoteAccepted")
            return
        }

        if (shouldVibrate()) {
            VibrationHelper.vibrate(0, 200)
        }

        setState(State.Connecting)
    }

    /**
     * Only records the relay connection in the stats.
     */
    fun onRelayConnectionEstablished(peerId: Int, str: String) {
        Logger.info(LOG_TAG, "onRelayConnectionEstablished peerId=" + peerId)
        VoipStatManager.onRelayConnected()
    }

    /**
     * Change-only: unmutes video, tells the engine, and may turn the loudspeaker on for video.
     */
    fun changeOutgoingVideo(enabled: Boolean) {
        if (outgoingVideoEnabled != enabled) {
            outgoingVideoEnabled = enabled
            changeVideoMuted(false)
            VoipWrapper.enableOutgoingVideo(outgoingVideoEnabled)
            updateLoudspeakerForHeadset()
            notifyUpdate()
        }
    }

    /**
     * Turns outgoing video on with suppressHeadset set for its duration, so
     * updateLoudspeakerForHeadset leaves the loudspeaker alone.
     */
    fun setVideoSuppressingHeadset(enabled: Boolean, ignored: Boolean) {
        suppressHeadset = true
        changeOutgoingVideo(true)
        suppressHeadset = false
    }

    fun changeVideoMuted(muted: Boolean) {
        if (videoMuted != muted) {
            videoMuted = muted
            notifyUpdate()
        }
    }

    fun changeLoudspeaker(enabled: Boolean) {
        if (loudspeakerOn != enabled) {
            loudspeakerOn = enabled
            notifyUpdate()
        }
    }

    /**
     * Notifies only on a change.
     */
    fun onRemoteCamStateChanged(newState: Boolean) {
        Logger.info(LOG_TAG, "onRemoteCamStateChanged newState=" + newState)
        if (remoteCamEnabled != newState) {
            remoteCamEnabled = newState
            notifyUpdate()
        }
    }

    /**
     * Ignores callbacks for another peer or outside Connecting.
     */
    fun onConnected(peerId: Int) {
        Logger.info(LOG_TAG, "onConnected peerId=" + peerId)
        if (peerId != currentPeerId) {
            Logger.debug(LOG_TAG, "onConnected wrong peerId = " + peerId + " whereas currentPeerId=" + currentPeerId + ", ignoring!")
            return
        }

        if (currentState != State.Connecting) {
            Logger.debug(LOG_TAG, "onConnected when state = " + currentState + ", ignoring!")
            return
        }

        setState(State.InCall)
    }

    /**
     * A dropped connection during a call goes back to Connecting; onConnected returns it to
     * InCall.
     */
    fun onDisconnected(peerId: Int) {
        Logger.info(LOG_TAG, "onDisconnected peerId=" + peerId)
        if (peerId != VoipViewModel.currentPeerId) {
            Logger.debug(LOG_TAG, "onDisconnected wrong peerId = " + peerId + " whereas currentPeerId=" + currentPeerId + ", ignoring!")
            return
        }

        if (currentState != State.InCall) {
            Logger.debug(LOG_TAG, "onDisonnected when state = " + currentState + ", ignoring!")
            return
        }

        setState(State.Connecting)
    }

    /**
     * The flags are stored before setState so StateChangeEvent carries them. While dialing the
     * result is DeclinedTransient with a vibration; from any other live state it is
     * FinishedTransient.
     */
    fun onRemoteDeclinedOrHanged(peerId: Int, busy: Boolean, declined: Boolean) {
        Logger.info(LOG_TAG, "onRemoteDeclinedOrHanged peerId=" + peerId)
        if (currentState == State.Idle || currentState == State.FinishedTransient || currentState == State.DeclinedTransient) {
            Logger.debug(LOG_TAG, "onRemoteDeclinedOrHanged during state = " + currentState + ", ignoring onRemoteDeclinedOrHanged")
            return
        }

        this.busy = busy
        this.declinedByRemote = declined

        if (currentState == State.CallingPeer) {
            setState(State.DeclinedTransient)
            if (shouldVibrate()) {
                VibrationHelper.vibrate(0, 100, 50, 100, 50, 100)
            }
        } else {
            setState(State.FinishedTransient)
        }

        if (!this.busy) {
            scheduleCallTimeout(FINISH_DELAY_MS)
        }
    }

    private object StateChangeListener : (Boolean) -> Unit {
        override fun invoke(value: Boolean) {

        }

    }

    /**
     * Returns to Idle only if the call is still in a finished state when the delay ends.
     */
    private object CallTimeoutRunnable : Runnable {
        override fun run() {
            if (isTransient()) {
                setState(VoipViewModel.State.Idle)
            }
        }

    }

    /**
     * Re-checks the state so a call dropped or changed during the delay is never dialed.
     */
    private object CallingPeerRunnable : Runnable {
        override fun run() {
            if (currentState == State.AboutToCallPeer) {
                setState(VoipViewModel.State.CallingPeer)
                VoipWrapper.startCall(currentPeerId)
            }
        }
    }

    /**
     * Skips when there is no peer, the crop is cached, or the peer has no photo URL. The id is
     * captured now, so a late result is stored under the peer it was requested for.
     */
    private fun loadPeerPhoto() {
        if (currentPeer == null) {
            return
        }

        if (currentPeerPhoto() != null) {
            return
        }

        val peerId = currentPeerId
        val photoUrl = currentPeer?.photo
        if (!photoUrl.isNullOrBlank()) {
            // Errors go to NoOpConsumer, leaving the cache empty for this peer.
            CropPhotoRequest(peerId)
                    .toObservable()
                    .subscribe(PeerPhotoConsumer(peerId), NoOpConsumer)
        }
    }

    /**
     * Stores the crop under the requesting peer and notifies so the screen can show it.
     */
    private class PeerPhotoConsumer(val peerId: Int) : Consumer<Any> {
        override fun accept(t: Any) {
            val r = t as CropPhotoRequest.CropResult

            val bpi = BigPhotoInfo(r.photo, r.rect)
            photoCache.put(peerId.toString(), bpi)
            notifyUpdate()
        }
    }

    private object NoOpConsumer : Consumer<Any> {
        override fun accept(t: Any) {
        }
    }

    /**
     * Audio and camera permissions are both required, even for an audio call.
     */
    fun hasCallPermissions(): Boolean =
            PermissionHelper.hasAllPermissions(AppContextHolder.appContext, PermissionHelper.audioCameraPermissions)

    /**
     * Before Android M the overlay permission is granted at install.
     */
    fun canDrawOverlays(): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                Settings.canDrawOverlays(AppContextHolder.appContext)
            else true

    /**
     * With permissions granted a waiting outgoing call is dialed at once; without them a waiting
     * outgoing call is dropped and a ringing incoming call is declined.
     */
    fun resumeAfterPermissions() {
        waitingForPermissions = false

        if (hasCallPermissions()) {
            VoipWrapper.selectCamera()

            if (currentState == State.AboutToCallPeer) {
                setState(State.CallingPeer)
                VoipWrapper.startCall(currentPeerId)
            }

            if (currentState == State.ReceivingCallFromPeer) {
            }
        } else {
            if (currentState == State.AboutToCallPeer) {
                setState(State.Idle)
            }

            if (currentState == State.ReceivingCallFromPeer) {
                declineOrHang()
            }
        }
    }

    /**
     * Ignored for another peer; notifies only on a new phrase.
     */
    fun onSessionEncrypted(peerId: Int, phrase: String) {
        if (peerId == currentPeerId && encryptionPhrase != phrase) {
            encryptionPhrase = phrase
            notifyUpdate()
        }
    }

    /**
     * Ignored for another peer; the id passes through CacheCleaner.clean before it is stored.
     */
    fun onCallIdReceived(peerId: Int, callId: String) {
        if (peerId == currentPeerId) {
            updateCallId(CacheCleaner.clean(callId))
        }
    }

    /**
     * Only ever switches the loudspeaker on: for active video with no headset, when it is not
     * already on and not suppressed.
     */
    private fun updateLoudspeakerForHeadset() {
        if (isVideoActive()) {
            if (!HeadsetTracker.isHeadsetConnected() && !loudspeakerOn && !suppressHeadset) {
                VoipWrapper.setLoudspeakerMode(true)
            }
        }
    }

    /**
     * Hangs up with the default delay and no scheduled return to Idle.
     */
    private fun onVoipMessageError(callback: ApiError?) {
        declineOrHang(FINISH_DELAY_MS, true)
    }

    /**
     * With disallowCancel the activity is launched through a PendingIntent (request code 0, no
     * flags) and a CanceledException is ignored; otherwise it is started directly.
     */
    fun showCallUIOnScreen(context: Context? = null, disallowCancel: Boolean = false) {
        L.verbose("VoipViewModel", "showCallUIOnScreen")

        val ctx = context ?: AppContextHolder.appContext
        val intent = callIntent(ctx)
        if (disallowCancel) {
            val pendingIntent =
                    PendingIntent.getActivity(
                            ctx,
                            0,
                            intent,
                            0)
            try {
                pendingIntent.send()
            } catch (e: PendingIntent.CanceledException) {
            }
        } else {
            ctx.startActivity(callIntent(ctx))
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may be the application context rather
     * than an activity.
     */
    fun callIntent(context: Context? = null): Intent {
        val ctx = context ?: AppContextHolder.appContext
        return Intent(ctx, VoipCallActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun resetStats() {
        VoipStatManager.reset()
    }

    /**
     * A peer photo with the crop rectangle returned by CropPhotoRequest.
     */
    data class BigPhotoInfo(val photo: Photo, val cropRect: RectF)
}
