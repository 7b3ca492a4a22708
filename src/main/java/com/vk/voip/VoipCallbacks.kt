package com.vk.voip

import android.content.Context
import org.json.JSONObject

/**
 * The app side of the call engine: VoipWrapper reads these members, VoipAppBindingFactory sets them.
 * Every member is lateinit. Reading one before it is assigned throws
 * UninitializedPropertyAccessException, so all callbacks must be set before any is used.
 */
class VoipCallbacks {
    /**
     * Supplies a Context on each call instead of holding one.
     */
    lateinit var contextProvider: () -> Context

    fun getContext(): Context = contextProvider()

    lateinit var currentUserIdProvider: () -> Int

    fun getCurrentUserId(): Int = currentUserIdProvider()

    /** Sends a signalling message to the peer: (peerId, payload, silent). */
    lateinit var sendVoipMessage: (Int, JSONObject, Boolean) -> Unit

    lateinit var onDebugLog: (String, String) -> Unit
    lateinit var onWarning: (String, String) -> Unit
    lateinit var onError: (String, String, Throwable?) -> Unit

    lateinit var onException: (String) -> Unit

    fun reportException(message: String) = onException(message)

    lateinit var respondToIncomingCall: (Int, VoipWrapper.PeerInfo, String, Boolean) -> Unit
    lateinit var respondToActiveCallStarted: (Int, Boolean) -> Unit
    lateinit var respondToConnectedDisconnected: (Int, Boolean) -> Unit
    lateinit var respondToRemoteCamStateChange: (Boolean) -> Unit
    lateinit var respondToOutgoingStarted: (Int, String, Boolean) -> Unit

    fun incomingCallHandler() = respondToIncomingCall
    fun activeCallHandler() = respondToActiveCallStarted
    fun connectionHandler() = respondToConnectedDisconnected
    fun remoteCamHandler() = respondToRemoteCamStateChange
    fun outgoingStartedHandler() = respondToOutgoingStarted

    /** (peerId, busy, connectError) */
    lateinit var respondToCallFinished: (Int, Boolean, Boolean) -> Unit
    lateinit var respondToRingingOnRemoteSide: () -> Unit
    lateinit var respondToRelayConnectionEstablished: (Int, String) -> Unit
    lateinit var respondToSessionEncrypted: (Int, String) -> Unit
    lateinit var respondToLocalCameraFailed: () -> Unit
    lateinit var respondToLocalCameraStateChanged: (Boolean) -> Unit
    lateinit var respondToLocalLoudspeakerStateChanged: (Boolean) -> Unit

    /** A raw resource id as a string, a sound file URI, or "" for no sound. */
    lateinit var soundResolver: (VoipWrapper.SoundEvent) -> String
}
