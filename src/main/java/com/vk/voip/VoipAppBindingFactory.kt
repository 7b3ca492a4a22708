/*
 * Builds the VoipCallbacks object that connects the call engine to the app. It supplies the app
 * context, the current user id, sound resources and logging. Each engine event becomes a
 * VoipViewModel call posted to the main looper, so these handlers run on the main thread whichever
 * thread the engine reports from. Outgoing signalling goes through sendVoipMsg, which retries a
 * failed send after a delay or, when error notice is requested, posts the error with the peer's
 * profile on the event bus.
 */
package com.vk.voip

import android.os.Handler
import android.os.Looper
import com.vk.analytics.eventtracking.VkTracker
import com.vk.api.messages.VoipEventRequest
import com.vk.rxbinding.EventBus
import org.json.JSONObject
import sova.api.ApiRequest2
import sova.api.ResultListener
import sova.api.users.GetUsersAndGroupsMethod
import sova.app.utils.L
import sova.x.Message
import sova.x.R
import sova.x.UserProfile
import sova.x.VKApplication
import sova.x.auth.AuthSession

object VoipAppBindingFactory
{
	// Posted on EventBus when a send fails with notifyOnError set, pairing the API error with the
	// peer's profile.
	class CallbackProfilePair(val callback: ApiRequest2.ApiError, val profile: UserProfile)
	@JvmStatic
	val mainHandler = Handler(Looper.getMainLooper())

	@JvmStatic
	fun createBinding(): VoipCallbacks
	{
		val ret = VoipCallbacks()
		// VoipViewModel is initialized before any of the callbacks below can deliver events to it.
		VoipViewModel.initialize()

		ret.contextProvider = { VKApplication.appContext }

		ret.sendVoipMessage = { uid, obj, rec ->
			sendVoipMsg(uid, obj, rec)
		}

		// Most events map to a raw resource id written as decimal text. The incoming-call sound is
		// instead an android.resource URI built from the package name, and any other event yields
		// an empty string.
		ret.soundResolver = { when (it) {
			VoipWrapper.SoundEvent.WaitingForAccept, VoipWrapper.SoundEvent.Reconnecting -> R.raw.call_connecting.toString()
			VoipWrapper.SoundEvent.WaitingForAcceptConfirmed, VoipWrapper.SoundEvent.Connecting -> R.raw.call_dialing.toString()
			VoipWrapper.SoundEvent.Connected -> R.raw.call_connected.toString()
			VoipWrapper.SoundEvent.IncomingCall -> "android.resource://" + VKApplication.appContext.packageName + "/raw/call_incoming_new"
			VoipWrapper.SoundEvent.HangupRemote, VoipWrapper.SoundEvent.HangupLocal, VoipWrapper.SoundEvent.HangupHandledByAnotherInstance, VoipWrapper.SoundEvent.HangupRemoteBusy, VoipWrapper.SoundEvent.HangupByError -> R.raw.call_end.toString()

			else -> ""
		} }

		ret.respondToIncomingCall =
			{ uid, userInfo, source, isVideo ->
				mainHandler.post {
					VoipViewModel.onIncomingCall(uid, userInfo, source, isVideo)
				}
			}

		// The engine reports the call id with the started outgoing call.
		ret.respondToOutgoingStarted =
			{ peer, callId, video ->
				mainHandler.post {
					VoipViewModel.onCallIdReceived(peer, callId)
				}
			}

		ret.respondToActiveCallStarted =
			{ peer, video ->
				mainHandler.post{
					VoipViewModel.onRemoteAccepted(peer, video)
				}
			}

		ret.respondToRemoteCamStateChange =
			{ state ->
				mainHandler.post {
					VoipViewModel.onRemoteCamStateChanged(state)
				}
			}

		ret.respondToConnectedDisconnected =
			{ peer, state ->
				mainHandler.post {
					if (state) {
						VoipViewModel.onConnected(peer)
					} else {
						VoipViewModel.onDisconnected(peer)
					}
				}
			}

		ret.respondToCallFinished =
			{ peer, busy, connectError ->
				mainHandler.post {
					// The last argument is inverted, so a connect error reaches the view model as
					// false.
					VoipViewModel.onRemoteDeclinedOrHanged(peer, busy, !connectError)
				}
			}

		ret.respondToRelayConnectionEstablished =
			{ peer, param ->
				mainHandler.post {
					VoipViewModel.onRelayConnectionEstablished(peer, param)
				}
			}

		ret.respondToSessionEncrypted =
			{ peer, sas ->
				mainHandler.post {
					VoipViewModel.onSessionEncrypted(peer, sas)
				}
			}

		// Ringing on the remote side triggers no action.
		ret.respondToRingingOnRemoteSide = {}

		ret.respondToLocalCameraFailed =
			{
				mainHandler.post {
					VoipViewModel.changeVideoMuted(true)
				}
			}

		ret.respondToLocalCameraStateChanged =
			{ enable ->
				mainHandler.post {
					// An enabled camera means video is not muted, hence the negation.
					VoipViewModel.changeVideoMuted(!enable)
				}
			}

		ret.respondToLocalLoudspeakerStateChanged =
			{ enable ->
				mainHandler.post {
					VoipViewModel.changeLoudspeaker(enable)
				}
			}

		ret.currentUserIdProvider = { AuthSession.getCurrent().getUid() }

		ret.onException = {
			VkTracker.autoInstance.logException(Throwable(it))
		}

		// Errors go to the local log and also to the tracker, wrapped in an Exception whose text
		// carries tag and message and whose cause is the original throwable.
		ret.onError = {
			tag, message, e ->
			L.error(e, tag, message)
			VkTracker.autoInstance.logException(Exception("Voip failed with info: tag=$tag, message = $message", e))
		}

		ret.onDebugLog = {
			tag, message ->
			L.warn(tag, message)
		}

		ret.onWarning = {
			tag, message ->
			L.info(tag, message)
		}

		return ret
	}



	// Counting starts at currentAttempt. With attemptLimit 3 and a start of 0, a failing message
	// is sent at most four times (attempts 0 to 3), with each retry 2000 ms after the previous
	// failure.
	private fun sendVoipMsg(uid: Int, obj: JSONObject, notifyOnError: Boolean, currentAttempt: Int = 0)
	{
		val attemptLimit = 3
		val timeout = 2000L

		fun doSendVoipMsg(attempt: Int)
		{
			L.info("VoipAppBindingFactory", "doSendVoipMsg attempt=$attempt, obj=$obj")

			val request = VoipEventRequest(uid, obj, Message.forPeer(uid)).setCallback(object : ResultListener<Int?>
			{
				override fun onResult(result: Int?)
				{
					L.info("VoipAppBindingFactory", "doSendVoipMsg attempt=$attempt, SUCCECEDED")
					// A successful send marks the current session's token as validated.
					AuthSession.getCurrent().setTokenValidated(true)
				}

				override fun onError(err: ApiRequest2.ApiError?)
				{
					L.info("VoipAppBindingFactory", "doSendVoipMsg attempt=$attempt, FAILED")

					// With notifyOnError set and a non-null error, no retry happens. Instead the
					// peer is looked up with the fields first_name_dat and sex, and the first
					// returned profile is posted with the error. An empty result or a failed
					// lookup posts nothing.
					if (notifyOnError && err != null)
					{
						GetUsersAndGroupsMethod(intArrayOf(uid).toList(), arrayOf("first_name_dat,sex")).toObservable().subscribe(
							{ val users = it as List<*>; if (users.size > 0) EventBus.instance.post(CallbackProfilePair(err, users[0] as UserProfile)) },
							{}
						)
					}
					else if (attempt < attemptLimit)
					{
						// Retries are scheduled on the main handler, so every attempt after the
						// first starts on the main thread.
						mainHandler.postDelayed({ doSendVoipMsg(attempt + 1) }, timeout)
					}
				}
			})
			mainHandler.looper
			request.execute()
		}

		doSendVoipMsg(currentAttempt)
	}
}
