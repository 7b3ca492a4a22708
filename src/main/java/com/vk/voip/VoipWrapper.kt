/*
 * Bridges the app and the native Voip2 calling engine as one process-wide object. Initialization
 * creates the engine, registers this object as both its event observer and its signaling
 * connection, picks a camera and loads call sounds. Public call methods first run
 * ensureInitializedAndHaveUser, so the engine is live and bound to the current account before use.
 * Signaling flows both ways as JSON: the engine hands outgoing messages to SendVoipMsg, which
 * forwards them through the app binding, and the app passes incoming ones to readVoipMsg, which
 * drops duplicates and stale declines before feeding them to the engine. Engine session and device
 * events become calls on the app binding, so setAppBinding must run before anything else.
 */
package com.vk.voip

import android.content.Context
import android.content.res.Resources
import android.os.ConditionVariable
import android.text.TextUtils
import android.view.TextureView
import com.vk.core.thread.ThreadPools
import com.vk.core.util.MainThread2
import com.vk.voip.VoipWrapper.SoundEvent.*
import com.vk.voip.VoipWrapper.State.Initial
import com.vk.voip.VoipWrapper.State.Initialized
import com.vk.voip.VoipWrapper.State.NativeLibraryLoadFailure
import org.json.JSONArray
import org.json.JSONObject
import ru.mail.voip2.Types
import ru.mail.voip2.Types.DeviceStatus
import ru.mail.voip2.Types.DeviceType
import ru.mail.voip2.Types.MouseTap
import ru.mail.voip2.Types.SnapRecordingStatus
import ru.mail.voip2.Types.ViewArea
import ru.mail.voip2.Types.VoipOutgoingMsg
import ru.mail.voip2.Voip2
import ru.mail.voip2.Voip2.VideoDeviceCapability
import ru.mail.voip2.VoipException2
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("StringLiteralDuplication")
object VoipWrapper : Voip2.Observer, Voip2.VoipConnection {

    private const val LOG_TAG = "VoipWrapper"

    /**
     * Holds the peer's numeric id in every signaling payload; SendVoipMsg treats it as the
     * recipient and readVoipMsg as the caller whose details it caches.
     */
    private const val USER_ID_KEY = "user_id"

    private const val USER_ID_FROM_KEY = "user_id_from"
    private const val FIRST_NAME_KEY = "first_name"
    private const val LAST_NAME_KEY = "last_name"
    private const val PHOTO_MAX_KEY = "photo_max"
    private const val TYPE_KEY = "type"
    private const val SUBTYPE_KEY = "subtype"
    private const val CLIENT_GUID_KEY = "client_guid"
    /**
     * Values of the type key; DECLINE is paired with the SUBTYPE_KEY values BUSY or
     * HANDLED_BY_ANOTHER_INSTANCE in the session filtering below.
     */
    private const val ACCEPT = "accept"
    private const val DECLINE = "decline"
    private const val BUSY = "busy"
    private const val INVITE = "invite"

    private const val ICE_CONFIGURATION_KEY = "ice_configuration"
    private const val RINGING = "ringing"
    private const val HANDLED_BY_ANOTHER_INSTANCE =  "handled_by_another_instance"
    private const val SIGNALING_DATA_KEY = "signaling_data"
    /**
     * Identifies a call session and is compared across accept, invite, ringing and decline
     * messages.
     */
    private const val SESSION_GUID_KEY = "sessionGuid"
    /**
     * Used to drop repeated incoming messages; a blank hash never counts as already handled.
     */
    private const val MSG_HASH_KEY = "msg_hash"
    /**
     * Sequence tag that sendVoipMessage stamps on every outgoing payload and that readVoipMsg logs
     * on receipt.
     */
    private const val ANDROID_MSG_ID_KEY = "android_msg_id"

    /**
     * Set by setAppBinding; reading it earlier throws UninitializedPropertyAccessException, and
     * nearly every path reads it.
     */
    private lateinit var voipAppBinding: VoipCallbacks

    /**
     * Null until initialize creates the engine and reset to null when Init fails; methods using
     * voip!! assume initialization succeeded.
     */
    private var voip: Voip2? = null

    /**
     * Filled from incoming invites in readVoipMsg and read by SessionEvent when the engine reports
     * that invite, so the entry must exist before the incoming-invite event fires.
     */
    private val peerInfoCache: MutableMap<Int, PeerInfo> = mutableMapOf()

    /**
     * Only Initialized short-circuits initialization; after either failure state the next
     * ensureInitialized call tries again.
     */
    private var state: State = Initial

    private fun getAppContext(): Context {
        return voipAppBinding.getContext()
    }

    data class PeerInfo(val uid: Int, val firstName: String, val lastName: String, val photoMax: String)

    enum class SoundEvent {
        IncomingCall,
        HangupByError,
        HangupLocal,
        HangupRemote,
        HangupHandledByAnotherInstance,
        HangupRemoteBusy,
        CallHold,
        WaitingForAccept,
        WaitingForAcceptConfirmed,
        Reconnecting,
        Connecting,
        Connected
    }

    enum class State {
        Initial,
        NativeLibraryLoadFailure,
        NativeCrash,
        Initialized
    }

    /**
     * Number of video capture devices found by the camera scan in selectCamera; stays 0 when none
     * are found.
     */
    var cameraCount: Int = 0
        private set

    /**
     * Must run before init or any call method; it also hands the same binding to VoipLogger.
     */
    @JvmStatic
    fun setAppBinding(binding: VoipCallbacks) {
        voipAppBinding = binding

        VoipLogger.setAppBinding(binding)
    }

    /**
     * Behaves exactly like ensureInitialized.
     */
    fun init(): Boolean = ensureInitialized()

    /**
     * Returns true at once when already initialized. On the main thread the work moves to a
     * background pool while the caller blocks for up to 15 seconds; if that wait times out, result
     * is still false and failure is reported even though initialization may finish later. Off the
     * main thread initialize runs directly on the caller.
     */
    fun ensureInitialized(): Boolean {
        if (state == Initialized) return true
        if (MainThread2.isMainThread) {
            val done = ConditionVariable()
            val result = AtomicBoolean(false)

            // initialization runs on a background thread while the caller waits for it
            ThreadPools.asyncTaskExecutor.submit(Runnable {
                result.set(initialize())
                done.open()
            })
            // 15 * 1000 gives an upper bound of 15000 ms on the wait.
            done.block((15 * 1000).toLong())
            return result.get()
        } else return initialize()
    }

    /**
     * Serializes initialize, so concurrent callers run it one at a time and a later caller sees
     * Initialized and returns early.
     */
    private val stateLock = Any()

    /**
     * Creates and initializes the engine, then configures it in a fixed order: crash dumps
     * collected, observers registered, camera chosen and sounds loaded, and only then is state set
     * to Initialized. A failing Init destroys the engine and leaves state Initial; a CreateError
     * or VoipException sets NativeLibraryLoadFailure. Every failure returns false.
     */
    private fun initialize(): Boolean = synchronized(stateLock) {
        VoipLogger.info(LOG_TAG, "initialize() currentState=$state")

        if (state == Initialized) return true

        try {
            val t1 = System.currentTimeMillis()
            val context = getAppContext()
            val sb = StringBuilder()
            // The builder is still empty at this check, so the engine receives an empty
            // configuration string.
            if (TextUtils.isEmpty(sb)) {
                sb.append("")
            } else {
                sb.append(
                    String.format(
                        "{\"logMode\":\"1\",\"logPath\":\"%s\",\"rtpDumpMode\":\"1\",\"apmFileTrace\":\"voip.apm\"}",
                        ""
                    )
                )
            }
            voip = Voip2.Create(context, "", "calls.example", sb.toString(), null)

            try {
                voip?.Init()
            } catch (e: Exception) {
                VoipLogger.error(LOG_TAG, "Failed to initialize VOIP", e)

                // Destroying the engine and clearing voip make the next attempt start from a fresh
                // Create.
                Voip2.Destroy()
                voip = null
                
                state = Initial
                return false
            }

            // Crash dumps left by the engine are logged and deleted before observers are
            // registered.
            VoipLogger.dumpAndDelete(Voip2.GetCrashDumpFiles(getAppContext()))

            voip?.DisableAutomaticSpeakerphoneModeChange()
            // Registers this object as observer and connection, so engine events arrive in the
            // overrides below and outgoing signaling in SendVoipMsg.
            voip?.RegisterObservers(this, this)
            voip?.EnableRtpDump(false)

            voip?.DisableIceConfigurationRequest()

            // selectCamera dereferences voip, so it has to come after Create and Init.
            selectCamera()

            // loadSoundEvents also dereferences voip and uses the binding's sound resolver.
            loadSoundEvents()

            state = Initialized

            val t2 = System.currentTimeMillis()
            VoipLogger.info(LOG_TAG, "Voip initialization took: ${t2 - t1} ms.")
        } catch (e: VoipException2.CreateError) {
            state = NativeLibraryLoadFailure
            VoipLogger.error(LOG_TAG, "Failed to initialize VOIP", e)
            return false
        } catch (e: Voip2.VoipException) {
            VoipLogger.error(LOG_TAG, "Failed to initialize VOIP", e)
            state = NativeLibraryLoadFailure
            return false
        }

        return true
    }

    /**
     * Registers two texture views with the engine: the first with preview disabled and layout type
     * 0, the second as solo preview with layout type 1. Does nothing while voip is null.
     */
    fun addPreviewWindows(surfaceView1: TextureView, surfaceView2: TextureView) {
        val settings1 = Voip2.WindowSettings()
        val settings2 = Voip2.WindowSettings()

        settings1._previewDisable = true
        settings1._layoutParams[0]._layoutType = 0

        settings2._previewSolo = true
        settings2._layoutParams[0]._layoutType = 1

        voip?.WindowAdd(surfaceView1, settings1)
        voip?.WindowAdd(surfaceView2, settings2)
    }

    /**
     * Removes both views registered by addPreviewWindows; does nothing while voip is null.
     */
    fun removePreviewWindows(surfaceView1: TextureView, surfaceView2: TextureView) {
        voip?.WindowRemove(surfaceView1)
        voip?.WindowRemove(surfaceView2)
    }

    /**
     * Starts an audio-only call: outgoing audio is enabled and video disabled before CallStart.
     * The peer id goes to the engine as its decimal string, the same form used for the account in
     * ensureInitializedAndHaveUser.
     */
    fun startCall(peerId: Int) {
        VoipLogger.info(LOG_TAG, "startCall peerId=$peerId")

        if (!ensureInitializedAndHaveUser()) {
            VoipLogger.debug(LOG_TAG, "User is not logged in or initialization failed, ignoring startCall")
            return
        }

        voip!!.EnableOutgoingAudio(true)
        voip!!.EnableOutgoingVideo(false)
        voip!!.CallStart(peerId.toString())
    }

    /**
     * Accepts the call from peerId; ignored when initialization fails or no account id above 0 is
     * bound.
     */
    fun acceptCall(peerId: Int) {
        VoipLogger.info(LOG_TAG,"acceptCall peerId=$peerId")

        if (!ensureInitializedAndHaveUser()) {
            VoipLogger.debug(LOG_TAG, "User is not logged in or initialization failed, ignoring acceptCall")
            return
        }

        voip!!.CallAccept(peerId.toString())
    }

    /**
     * Declines through the engine and, unless handleStop is false, also stops the current call;
     * vmCalled is passed unchanged to CallDecline.
     */
    fun declineOrHangup(peerId: Int, vmCalled: Boolean = false, handleStop: Boolean = true) {
        VoipLogger.info(LOG_TAG, "declineOrHang peerId=$peerId")

        if (!ensureInitializedAndHaveUser()) {
            VoipLogger.debug(LOG_TAG, "User is not logged in or initialization failed, ignoring declineOrHang")
            return
        }

        voip!!.CallDecline(peerId.toString(), vmCalled)
        if (handleStop) {
            voip!!.CallStop()
        }
    }

    /**
     * This setter and the two after it use safe calls and do nothing before initialization.
     */
    fun enableOutgoingAudio(enable: Boolean) {
        voip?.EnableOutgoingAudio(enable)
    }

    fun enableOutgoingVideo(enable: Boolean) {
        voip?.EnableOutgoingVideo(enable)
    }

    fun setLoudspeakerMode(enable: Boolean) {
        voip?.SetLoudspeakerMode(enable)
    }

    /**
     * Account id last passed to SetAccount; 0 means no account has been bound yet.
     */
    private var currentUserId = 0
    /**
     * Session of the last accept this client sent; a later handled-by-another-instance decline for
     * it is ignored.
     */
    private var acceptedSessionGuid = ""
    /**
     * Session of the last invite this client sent; a ringing reply with the same guid triggers
     * respondToRingingOnRemoteSide.
     */
    private var inviteSessionGuid = ""
    /**
     * Grows by one for every outgoing payload and forms the second half of android_msg_id.
     */
    private var messageIndex = 0

    /**
     * Engine callback for outgoing signaling. The bytes are parsed as UTF-8 JSON whose user_id
     * string names the recipient, and the payload is forwarded with the silent flag set only for
     * invites. Afterwards the session guid of accepts, invites and busy declines is recorded for
     * the incoming filters. Parse failures, including a non-numeric user_id, are logged and the
     * message is dropped.
     */
    override fun SendVoipMsg(account: String, msg_type: VoipOutgoingMsg, data: ByteArray, size: Int) {
        VoipLogger.info(LOG_TAG, "SendVoipMsg from: $account, voipOutgoingMsg=$msg_type, msgIdx=$size")

        if (!ensureInitializedAndHaveUser()) {
            return
        }

        try {
            val jsonObj = JSONObject(VoipLogger.toUtf8String(data))
            val userId = Integer.valueOf(jsonObj.getString(USER_ID_KEY))

            // sendVoipMessage adds android_msg_id to jsonObj in place before handing it to the
            // platform sender.
            sendVoipMessage(userId.toInt(), jsonObj, isInviteMessage(jsonObj))

            synchronized(this) {
                if (jsonObj.optString(TYPE_KEY) == ACCEPT) {
                    acceptedSessionGuid = jsonObj.optString(SESSION_GUID_KEY)
                }
                if (jsonObj.optString(TYPE_KEY) == INVITE) {
                    inviteSessionGuid = jsonObj.optString(SESSION_GUID_KEY)
                }
            }
            // Busy declines are remembered so that shouldProcessMessage later ignores a
            // handled-by-another-instance decline for the same session.
            if (jsonObj.optString(TYPE_KEY) == DECLINE && jsonObj.optString(SUBTYPE_KEY) == BUSY) {
                synchronized(this) {
                    declinedBusySessionGuids.add(jsonObj.optString(SESSION_GUID_KEY))
                }
                VoipLogger.info(LOG_TAG, "VoipInOut: added to declinedBusySettings : " + jsonObj.optString(SESSION_GUID_KEY))
            }
        } catch (e: Exception) {
            VoipLogger.error(LOG_TAG, "SendVoipMsg failed e=$e, data = $data", e)
        }
    }

    /**
     * Entry point for signaling the app receives. Everything runs under the object's monitor, so
     * incoming messages are handled one at a time and the nested synchronized blocks re-enter the
     * same lock. Messages that pass the filter are wrapped in a one-element JSON array and given
     * to the engine as a native incoming message; the rest are only logged.
     */
    fun readVoipMsg(data: JSONObject, fromUserId: String) {
        VoipLogger.info(LOG_TAG, "VoipInOut: entering readVoipMsg")

        synchronized(this) {
            if (!ensureInitializedAndHaveUser()) {
                VoipLogger.debug(LOG_TAG, "User is not logged in or initialization failed, ignoring incoming message")
                return
            }

            try {
                if (shouldProcessMessage(data)) {
                    VoipLogger.info(LOG_TAG, "VoipInOut: reading incoming message from $fromUserId:  $data=data")

                    // For an invite, the caller's name and photo are cached before the engine sees
                    // the message, because the engine's incoming-invite event reads this cache. A
                    // copy typed ringing is sent back to the caller without the silent flag.
                    if (isInviteMessage(data)) {
                        // getInt throws when user_id is missing or not numeric, and the catch
                        // below then drops the whole message.
                        val uid = data.getInt(USER_ID_KEY)
                        val firstName = data.optString(FIRST_NAME_KEY, "UNKNOWN")
                        val lastName = data.optString(LAST_NAME_KEY, "")
                        val picUrl = data.optString(PHOTO_MAX_KEY, "")

                        peerInfoCache[uid] = PeerInfo(uid, firstName, lastName, picUrl)

                        val reply = JSONObject(data.toString())
                        reply.put(TYPE_KEY, RINGING)
                        reply.remove(MSG_HASH_KEY) // delete message hash to process message again as ringing

                        sendVoipMessage(uid, reply, false)
                    }

                    // get throws when type is absent, so such a message ends in the catch and
                    // never reaches the engine.
                    if (data.get(TYPE_KEY) == RINGING && inviteSessionGuid == data.optString(SESSION_GUID_KEY)) {
                        voipAppBinding.respondToRingingOnRemoteSide.invoke()
                    }

                    // The hash is recorded after the checks above, so a repeat of this message is
                    // rejected by isHandledMessage next time.
                    val msg_hash = getMsgHash(data)
                    if (msg_hash.isNotBlank()) {
                        synchronized(this) {
                            handledMsgHashes.add(msg_hash)
                        }
                    }

                    val msgId = data.optString(ANDROID_MSG_ID_KEY)
                    if(msgId.isNotEmpty()){
                        VoipLogger.info(LOG_TAG, "voipAndroid: VOIP_RECEIVED $msgId")
                    }

                    val msgArray = JSONArray()
                    msgArray.put(data)

                    // Kotlin's toByteArray encodes with UTF-8 by default.
                    voip!!.ReadVoipMsg(Types.VoipIncomingMsg.Native_Incoming_msg, msgArray.toString().toByteArray(), null)
                } else {
                    VoipLogger.info(LOG_TAG, "VoipInOut: ignored incoming message from $fromUserId:  $data=data")
                }

            } catch (e: Exception) {
                VoipLogger.error(LOG_TAG, "ReadVoipMsg failed e=$e, data = $data", e)
            }
        }
    }

    /**
     * Filters incoming messages. Example: a decline with subtype handled_by_another_instance for
     * session S returns false when this client sent the accept for S or a busy decline for S; for
     * any other session guid or message type it returns true, unless the hash was already handled.
     */
    private fun shouldProcessMessage(data: JSONObject): Boolean {
        if (isHandledMessage(data)) {
            // ignore already handled messages
            return false
        }

        if (data.optString(TYPE_KEY) == DECLINE && data.optString(SUBTYPE_KEY) == HANDLED_BY_ANOTHER_INSTANCE) {
            val sessionGuid = data.optString(SESSION_GUID_KEY)
            if (sessionGuid == acceptedSessionGuid) {
                return false
            } else {
                synchronized(this) {
                    if (declinedBusySessionGuids.contains(sessionGuid)) {
                        return false
                    }
                }
            }
        }

        return true
    }

    /**
     * Receives one guid per busy decline sent; nothing in this object removes entries.
     */
    private val declinedBusySessionGuids: MutableSet<String> = mutableSetOf()

    /**
     * Receives the hash of each processed incoming message; nothing in this object removes
     * entries.
     */
    private val handledMsgHashes: MutableSet<String> = mutableSetOf()

    /**
     * A message whose hash is missing or blank is never treated as a duplicate.
     */
    private fun isHandledMessage(data: JSONObject): Boolean {

        val msg_hash = getMsgHash(data)

        synchronized(this) {
            return msg_hash.isNotBlank() && handledMsgHashes.contains(msg_hash)
        }
    }

    private fun getMsgHash(data: JSONObject): String {
        return data.optString(MSG_HASH_KEY, "")
    }

    /**
     * Stamps the payload with android_msg_id as currentUserId_messageIndex and passes it to the
     * app's sender. Example: with user 42 and messageIndex 3 the id is 42_3, and the next payload
     * gets 42_4. Stamping and incrementing share one lock, so concurrent senders cannot get the
     * same index.
     */
    private fun sendVoipMessage(peerId: Int, jsonPayload: JSONObject, isSilentMessage: Boolean) {

        synchronized(this) {
            VoipLogger.info(LOG_TAG, "voipAndroid: VOIP_SENDING ${currentUserId}_$messageIndex")
            jsonPayload.put(ANDROID_MSG_ID_KEY,  "${currentUserId}_$messageIndex")
            messageIndex++
        }

        VoipLogger.info(LOG_TAG, "VoipInOut: SendingVoipMsg: jsonPayload = $jsonPayload")

        val platformSender = voipAppBinding.sendVoipMessage
        platformSender.invoke(peerId, jsonPayload, isSilentMessage)
    }

    /**
     * Uses get, so a payload without type throws JSONException instead of returning false.
     */
    private fun isInviteMessage(jsonObj: JSONObject): Boolean {
        return jsonObj.get(TYPE_KEY) == INVITE
    }

    /**
     * Engine callback for call lifecycle events; the peer id string must parse as an integer or
     * parseInt throws. The first branch relies on the numeric order of the engine's event codes:
     * each code from remote-decline up to but excluding local-busy ends the call, with busy true
     * only for remote-busy and connectError true from the no-accept timeout through the reconnect
     * timeout. Other handled events map one-to-one onto binding callbacks.
     */
    override fun SessionEvent(account: String, peerId: String, param: String, sessionEvent: Types.SessionEvent) {

        VoipLogger.info(LOG_TAG, ":::: SessionEvent: account=$account, peerId=$peerId, param=$param, sessionEvent=$sessionEvent")

        val peerIdInt = Integer.parseInt(peerId)

        if (sessionEvent.get() >= Types.SessionEvent.SE_CLOSED_BY_REMOTE_DECLINE.get() && sessionEvent.get() < Types.SessionEvent.SE_CLOSED_BY_LOCAL_BUSY.get()) {
            val busy = sessionEvent.get() == Types.SessionEvent.SE_CLOSED_BY_REMOTE_BUSY.get()
            val connectError = sessionEvent.get() >= Types.SessionEvent.SE_CLOSED_BY_TIMEOUT_NO_ACCEPT_FROM_REMOTE.get() && sessionEvent.get() <= Types.SessionEvent.SE_CLOSED_BY_TIMEOUT_RECONNECT.get()
            voipAppBinding.respondToCallFinished(peerIdInt, busy, connectError)
            return
        }

        when (sessionEvent) {
            Types.SessionEvent.SE_INCOMING_INVITE_AUDIO -> {
                // Requires the PeerInfo cached by readVoipMsg for this peer; without it the !!
                // throws.
                voipAppBinding.incomingCallHandler().invoke(peerIdInt, peerInfoCache[peerIdInt]!!, param, false)
            }

            Types.SessionEvent.SE_INCOMING_INVITE_VIDEO -> {
                voipAppBinding.incomingCallHandler().invoke(peerIdInt, peerInfoCache[peerIdInt]!!, param,true)
            }

            Types.SessionEvent.SE_OUTGOING_ACCEPTED_AUDIO -> {
                voipAppBinding.activeCallHandler().invoke(peerIdInt,false)
            }

            Types.SessionEvent.SE_OUTGOING_ACCEPTED_VIDEO -> {
                voipAppBinding.activeCallHandler().invoke(peerIdInt,true)
            }

            Types.SessionEvent.SE_REMOTE_CAM_ON -> {
                voipAppBinding.remoteCamHandler().invoke(true)
            }

            Types.SessionEvent.SE_REMOTE_CAM_OFF -> {
                voipAppBinding.remoteCamHandler().invoke(false)
            }

            Types.SessionEvent.SE_CONNECTED -> {
                VoipLogger.info(LOG_TAG, "voipAndroid: CONNECTED")
                voipAppBinding.connectionHandler().invoke(peerIdInt, true)
            }

            Types.SessionEvent.SE_DISCONNECTED -> {
                VoipLogger.info(LOG_TAG, "voipAndroid: DISCONNECTED")
                voipAppBinding.connectionHandler().invoke(peerIdInt, false)

            }

            Types.SessionEvent.SE_OUTGOING_STARTED_AUDIO -> {
                voipAppBinding.outgoingStartedHandler().invoke(peerIdInt, param, false)
            }

            Types.SessionEvent.SE_OUTGOING_STARTED_VIDEO -> {
                voipAppBinding.outgoingStartedHandler().invoke(peerIdInt, param, true)
            }

            Types.SessionEvent.SE_CONNECTED_EXT_AUDIO_RELAY,
            Types.SessionEvent.SE_CONNECTED_EXT_VIDEO_RELAY -> {
                voipAppBinding.respondToRelayConnectionEstablished.invoke(peerIdInt, param)
            }

            Types.SessionEvent.SE_CIPHER_ENABLED -> {
                // The short authentication string is forwarded only when the engine returns a
                // non-empty one.
                val sas = voip!!.GetCipherSAS(peerId)
                if (!sas.isNullOrEmpty()) {
                    voipAppBinding.respondToSessionEncrypted.invoke(peerIdInt, sas)
                }
            }

            else -> {}
        }
    }

    /**
     * Only logs; the capability may be null, hence the safe calls.
     */
    override fun VideoDeviceCapabilityChanged(cameraId: String, deviceCapability: VideoDeviceCapability?) {
        VoipLogger.info(LOG_TAG, "VideoDeviceCapability camera_uid=$cameraId, capability.canFlash=${deviceCapability?.canFlash}, capability.flashOn=${deviceCapability?.flashOn}, capability.flashAuto=${deviceCapability?.flashAuto}")
    }

    override fun MissedCall(account: String, peerId: String, param: String, callFlags: Long) {
        VoipLogger.info(LOG_TAG, "MissedCall: account=$account, userId=$peerId")
    }

    override fun RenderMouseTap(mouseTapEvent: String, mouseTap: MouseTap, viewArea: ViewArea) {
        VoipLogger.info(LOG_TAG,"RenderMouseTap: type=$mouseTapEvent, mouseTap=$mouseTap")
    }

    /**
     * Reports the crash reason through the binding and returns false to the engine.
     */
    override fun InternalCrashOccurred(reason: String): Boolean {
        VoipLogger.info(LOG_TAG, "OnInternalCrashOccurred reason=$reason")
        voipAppBinding.reportException("VOIP Internal crash with reason: $reason")

        return false
    }

    override fun DeviceListChange(deviceType: DeviceType) {
        VoipLogger.info(LOG_TAG, "DeviceListChanged deviceType=$deviceType")
    }

    override fun VideoStreamChanged(userAccount: String, cameraOn: Boolean) {
        VoipLogger.info(LOG_TAG, "VideoStreamChanged: s=$userAccount, b=$cameraOn")
    }

    /**
     * A start failure on any device type is reported as a local camera failure. Other statuses
     * matter only for video capture, where Started or Resumed means the camera is on and any other
     * status means off.
     */
    override fun DeviceStatusChanged(deviceType: DeviceType, deviceStatus: DeviceStatus) {
        VoipLogger.info(LOG_TAG, "DeviceStatusChanged: deviceType=$deviceType, deviceStatus=$deviceStatus")

        if (deviceStatus == DeviceStatus.DeviceStatus_Stopped_StartFail) {
            VoipLogger.debug(LOG_TAG, "DeviceError status=$deviceStatus")
            voipAppBinding.respondToLocalCameraFailed.invoke()
        } else if (deviceType == DeviceType.VideoCapturing) {
            voipAppBinding.respondToLocalCameraStateChanged.invoke(deviceStatus == DeviceStatus.DeviceStatus_Started || deviceStatus == DeviceStatus.DeviceStatus_Resumed)
        }
    }

    override fun MinimalBandwidthModeStateChanged(minimalModeEnabled: Boolean) {
        VoipLogger.info(LOG_TAG, "MinimalBandwidthModeStateChanged minimalModeEnabled=$minimalModeEnabled")
    }

    /**
     * Forwards each speakerphone change so the app's loudspeaker state follows the engine.
     */
    override fun AudioDeviceSpeakerphoneChanged(speakerphoneOn: Boolean) {
        VoipLogger.info(LOG_TAG, "AudioDeviceSpeakerphoneChanged speakerphoneOn=$speakerphoneOn")

        voipAppBinding.respondToLocalLoudspeakerStateChanged.invoke(speakerphoneOn)
    }

    override fun FrameSizeChanged(ratio: Float) {
        VoipLogger.info(LOG_TAG, "FrameSizeChanged ratio=$ratio")
    }

    override fun SnapRecordingStatusChanged(type: String, snapRecordingStatus: SnapRecordingStatus, width: Int, height: Int, data: ByteArray) {
        VoipLogger.info(LOG_TAG, "onSnapRecordingStatusChanged, fileName=$type, snapRecordingStatus=$snapRecordingStatus height=$height")
    }

    override fun FirstFramePreviewForSnapReady(type: ByteArray, width: Int, height: Int) {

    }

    override fun StillImageReady(photoType: ByteArray?, width: Int, height: Int) {
        VoipLogger.info(LOG_TAG, "StillImageReady, imageSize=${photoType?.size}, w=$width, h=$height")
    }

    override fun AudioDeviceMuteChange(deviceType: DeviceType, mute: Boolean) {
        VoipLogger.info(LOG_TAG, "AudioDeviceMuteChanged deviceType=$deviceType, mute=$mute")
    }

    override fun AudioDeviceVolumeChange(deviceType: DeviceType, value: Float) {
        VoipLogger.info(LOG_TAG, "AudioDeviceVolumeChanged deviceType=$deviceType, value=$value")
    }

    override fun InterruptByGsmCall(started: Boolean) {
        VoipLogger.info(LOG_TAG, "InterruptByGsmCall started=$started")
    }

    override fun FaceDetectorResultChanged(result: Int) {
        VoipLogger.info(LOG_TAG, "FaceDetectorResultChanged")
    }

	/**
	 * This mask callback and the two below are accepted and ignored.
	 */
	override fun MaskLoadStatusChanged(mask: String, status: Types.MaskLoadStatus): Unit = Unit

	override fun MaskRenderInitStatusChanged(success: Boolean): Unit = Unit

	override fun MaskModelInitStatusChanged(success: Boolean): Unit = Unit

    /**
     * Registers a sound for each of the twelve SoundEvent values, using the name the binding
     * resolves for it. Only the incoming-call sound gets loop durations, an array holding 1000
     * then 500; every other sound gets null and a loop count of 0.
     */
    private fun loadSoundEvents() {
        val count = 2
        val loopDurations = LongArray(count)

        for (i in 0 until count) {
            loopDurations[i] = (if (i == 0) 1000 else 500).toLong()
        }

        val res = getAppContext().resources
        loadSound(res, voipAppBinding.soundResolver(IncomingCall), Types.SoundEvent.SoundEvent_IncomingInvite, loopDurations)
        loadSound(res, voipAppBinding.soundResolver(HangupByError), Types.SoundEvent.SoundEvent_HangupByError, null)
        loadSound(res, voipAppBinding.soundResolver(HangupLocal), Types.SoundEvent.SoundEvent_HangupLocal, null)
        loadSound(res, voipAppBinding.soundResolver(HangupHandledByAnotherInstance), Types.SoundEvent.SoundEvent_HangupHandledByAnotherInstance, null)
        loadSound(res, voipAppBinding.soundResolver(HangupRemote), Types.SoundEvent.SoundEvent_HangupRemote, null)
        loadSound(res, voipAppBinding.soundResolver(CallHold), Types.SoundEvent.SoundEvent_Hold, null)
        loadSound(res, voipAppBinding.soundResolver(HangupRemoteBusy), Types.SoundEvent.SoundEvent_HangupRemoteBusy, null)
        loadSound(res, voipAppBinding.soundResolver(WaitingForAccept), Types.SoundEvent.SoundEvent_WaitingForAccept, null)
        loadSound(res, voipAppBinding.soundResolver(WaitingForAcceptConfirmed), Types.SoundEvent.SoundEvent_WaitingForAccept_Confirmed, null)
        loadSound(res, voipAppBinding.soundResolver(Connected), Types.SoundEvent.SoundEvent_Connected, null)
        loadSound(res, voipAppBinding.soundResolver(Connecting), Types.SoundEvent.SoundEvent_Connecting, null)
        loadSound(res, voipAppBinding.soundResolver(Reconnecting), Types.SoundEvent.SoundEvent_Reconnecting, null)
    }

    /**
     * Treats resId in three ways: a non-numeric, non-empty string goes to the engine as a file
     * URI; a string of digits is a raw resource id whose bytes are read and handed over; an empty
     * string registers nothing.
     */
    private fun loadSound(res: Resources, resId: String, type: Types.SoundEvent?, loopDurations: LongArray?) {
        val id = resId.toIntOrNull()
        if (id == null && resId.isNotEmpty()) {
            val loopCount = loopDurations?.size ?: 0
            voip!!.SetSystemSoundFileUri(type, resId, loopDurations, loopCount)
            return
        }

        if (id != null) {
            var stream: InputStream? = null
            try {
                stream = res.openRawResource(id)
                // available() sizes the buffer, and a result of zero leaves this sound unset.
                stream!!.available().let { size ->
                    if (size > 0) {
                        val soundBytes = ByteArray(size)
                        stream.read(soundBytes, 0, size)
                        voip!!.SetSystemSound(type, soundBytes, soundBytes.size, loopDurations, loopDurations?.size ?: 0)
                    }
                }
            } catch (e: Throwable) {
                // Failures while opening or reading the resource are logged here, so the remaining
                // sounds are still loaded.
                VoipLogger.error(LOG_TAG, "Failed to load sounds: $e", e)
            } finally {
                try {
                    if (stream != null) {
                        stream.close()
                    }
                } catch (ignored: Exception) {
                }
            }
        }

    }

    /**
     * Camera uids in engine device-index order, filled by the scan in selectCamera.
     */
    private var cameraUids = ArrayList<String>()

    /**
     * Becomes true only when a scan finds at least one camera; until then every selectCamera call
     * scans again.
     */
    private var cameraInitialized = false

    /**
     * Preference read by selectCamera and then overwritten with whether the chosen uid contains
     * front.
     */
    private var useFrontCamera = true

    /**
     * Flips the preference and applies it through selectCamera.
     */
    fun toggleCamera() {
        useFrontCamera = !useFrontCamera
        selectCamera()
    }

    /**
     * Scans devices until a scan finds a camera, then picks index 1 when front is wanted and there
     * are at least two cameras, otherwise index 0, and sets that device on the engine. Example:
     * with two cameras, useFrontCamera true and uid 1 containing front, index 1 is chosen and the
     * flag stays true; toggling then selects index 0.
     */
    fun selectCamera(): Boolean {
        if (!cameraInitialized) {

            cameraCount = voip!!.GetDevicesNumber(Types.DeviceType.VideoCapturing)

            cameraUids.clear()

            if (cameraCount > 0) {
                // Walks indices from last to first and inserts each uid at the start, so the list
                // ends in index order: with two cameras uid 1 goes in first, then uid 0 before it.
                var i = cameraCount
                while (i-- > 0) {
                    val deviceInfo = voip!!.GetDevice(Types.DeviceType.VideoCapturing, i)
                    cameraUids.add(0, deviceInfo._devUid)
                    VoipLogger.info(LOG_TAG, "Camera num: " + i + " NAME=" + deviceInfo._devName + " UUID=" + deviceInfo._devUid)
                }
            }

            cameraInitialized = cameraCount > 0

            VoipLogger.info(LOG_TAG, "Cam initialized, cam count = $cameraCount")
        }

        if (cameraInitialized) {
            val idx = if (useFrontCamera && cameraCount > 1) {
                1
            } else {
                0
            }
            val deviceUuid2 = cameraUids[idx]
            useFrontCamera = deviceUuid2.lowercase(Locale.getDefault()).contains("front")
            voip!!.SetDevice(Types.DeviceType.VideoCapturing, cameraUids[idx])
            return true
        }

        VoipLogger.debug(LOG_TAG, "Failed to open camera!")
        return false
    }

    /**
     * After initialization, binds the engine to the app's current account whenever that id differs
     * from the one last set. Returns true only for an id above 0, so with an id of 0 or below the
     * call methods return early.
     */
    private fun ensureInitializedAndHaveUser(): Boolean {
        if (!ensureInitialized()) {
            VoipLogger.info(LOG_TAG, "ensureInitializedAndHaveUser: ensureInitialized returned FALSE")
            return false
        }

        val currentAccountId = voipAppBinding.getCurrentUserId()

        if (state == Initialized && currentUserId != currentAccountId) {
            VoipLogger.info(LOG_TAG, "setCurrentUser $currentAccountId")

            voip!!.SetAccount(currentAccountId.toString(), Types.AccountType.AccountType_Native)

            currentUserId = currentAccountId
        }

        return currentUserId > 0
    }
}
