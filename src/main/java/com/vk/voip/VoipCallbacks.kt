package com.vk.voip

import android.content.Context
import org.json.JSONObject

/**
 * Every member is lateinit. Reading one before it is assigned throws
 * UninitializedPropertyAccessException, so all callbacks must be set before any is used.
 */
class VoipCallbacks {
    /**
     * Supplies a Context on each call instead of holding one.
     */
    lateinit var contextProvider: () -> Context

    lateinit var onCallStarted: () -> Unit
    lateinit var onCallEnded: () -> Unit

    lateinit var callIdProvider: () -> Int

    lateinit var onCallEvent: (Int, JSONObject, Boolean) -> Unit

    lateinit var onDebugLog: (String, String) -> Unit
    lateinit var onWarning: (String, String) -> Unit
    lateinit var onError: (String, String, Throwable) -> Unit

    lateinit var respondToIncomingCall: (Int, VoipWrapper.PeerInfo, String, Boolean) -> Unit
    lateinit var respondToActiveCallStarted: (Int, Boolean) -> Unit
    lateinit var respondToConnectedDisconnected: (Int, Boolean) -> Unit
    lateinit var respondToRemoteCamStateChange: (Boolean) -> Unit
    lateinit var respondToOutgoingStared: (Int, String, Boolean) -> Unit

    lateinit var getIncomingCallSoundResource: (VoipWrapper.SoundEvent) -> String

    lateinit var onAudioStateChanged: (Boolean) -> Unit
    lateinit var onVideoStateChanged: (Boolean) -> Unit

    lateinit var onCallFlagsChanged: (Int, Boolean, Boolean) -> Unit

    lateinit var onCallMessage: (Int, String) -> Unit

    lateinit var onCallEventReceived: (Int, String) -> Unit

    lateinit var onTokenReceived: (String) -> Unit
}
