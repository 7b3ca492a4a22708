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
import sova.x.UserProfile
import sova.x.VKApplication
import sova.x.auth.AuthSession

object VoipAppBindingFactory
{
	// Carries a send error together with the peer's profile for EventBus subscribers.
	class CallbackProfilePair(val callback: ApiRequest2.ApiError, val profile: UserProfile)
	@JvmStatic
	val mainHandler = Handler(Looper.getMainLooper())

	@JvmStatic
	fun createBinding(): VoipCallbacks
	{
		val ret = VoipCallbacks()
		VoipViewModel.initialize()

		ret.contextProvider = { VKApplication.context }

		ret.onCallEvent = { uid, obj, rec ->
			sendVoipMsg(uid, obj, rec)
		}

		// Most events map to a raw resource id as a string, the incoming call maps to a resource
		// URI, and other events map to "".
		ret.incomingSoundResolver = { when (it) {
			VoipWrapper.SoundEvent.WaitingForAccept, VoipWrapper.SoundEvent.Reconnecting -> R.raw.call_connecting.toString()
			VoipWrapper.SoundEvent.WaitingForAcceptConfirmed, VoipWrapper.SoundEvent.Connecting -> R.raw.call_dialing.toString()
			VoipWrapper.SoundEvent.Connected -> R.raw.call_connected.toString()
			VoipWrapper.SoundEvent.IncomingCall -> "android.resource://com.vkontakte.android/raw/call_incoming_new"
			VoipWrapper.SoundEvent.HangupRemote, VoipWrapper.SoundEvent.HangupLocal, VoipWrapper.SoundEvent.HangupHandledByAnotherInstance, VoipWrapper.SoundEvent.HangupRemoteBusy, VoipWrapper.SoundEvent.HangupByError -> R.raw.call_end.toString()

			else -> ""
		} }

		// The callbacks that post to mainHandler hand work to the main looper, so VoipViewModel
		// runs their calls on the main thread.
		ret.respondToIncomingCall =
			{ uid, userInfo, photo, isVideo ->
				mainHandler.post {
					// A null photo becomes "" because the view model takes a non-null string.
					VoipViewModel.voipStartIncomingCall(uid, userInfo, photo ?: "", isVideo)
				}
			}

		ret.onCallFlagsChanged =
			{ flags, newFlags, peer ->
				mainHandler.post {
					VoipViewModel.onCallFlagsChanged(flags, newFlags, peer)
				}
			}

		ret.respondToOutgoingStarted =
			{ loc, user, photo ->
				mainHandler.post {
					VoipViewModel.callStarted(user ?: "")
				}
			}


		ret.respondToActiveCallStarted =
			{ loc, video ->
				mainHandler.post{
					VoipViewModel.callStartedActive(loc, video)
				}
			}

		ret.respondToRemoteCamStateChange =
			{ state ->
				mainHandler.post {
					VoipViewModel.peerCamJustConnected(state)
				}
			}

		ret.respondToConnectedDisconnected =
			{ cam, state ->
				mainHandler.post {
					if (state) {
						VoipViewModel.callConnected(cam)
					} else {
						VoipViewModel.callDisconnected(cam)
					}
				}
			}


		ret.onAudioStateChanged =
			{ enable ->
				mainHandler.post {
					VoipViewModel.onAudioStateChanged(enable)
				}
			}

		ret.onVideoStateChanged =
			{ enable ->
				mainHandler.post {
					VoipViewModel.onVideoStateChanged(enable)
				}
			}

		ret.callIdProvider = { AuthSession.SharedInstance().token() }

		ret.onTokenReceived = {
			VkTracker.autoInstance.logException(Throwable(it))
		}

		ret.onCallMessage = {
			userId, message ->
			mainHandler.post {
				VoipViewModel.onCallMessageReceived(userId, message ?: "")
			}
		}

		ret.onCallEnded = {
			mainHandler.post {
				VoipViewModel.finishCall()
			}
		}

		ret.onCallStarted =
			{
				mainHandler.post {
					VoipViewModel.callStatusChanged(false)
				}
			}

		ret.onError = {
			tag, message, e ->
			L.error(e, tag, message)
			VkTracker.autoInstance.logException(Exception("Voip failed with info: tag=$tag, message = $message", e))
		}

		ret.onDebugLog = {
			tag, message ->
			L.warnMessage(tag, message)
		}

		ret.onWarning = {
			tag, message ->
			L.logMessage(tag, message)
		}

		ret.onCallEventReceived = {
			id, event ->
			mainHandler.post {
				VoipViewModel.onCallEventReceived(id, event)
			}
		}


		return ret
	}



	// Each failed send is retried after 2000 ms while attempt < 3, so starting from 0 there are up
	// to four sends. Retrying happens only when notifyOnError is false or the error is null.
	private fun sendVoipMsg(uid: Int, obj: JSONObject, notifyOnError: Boolean, currentAttempt: Int = 0)
	{
		val attemptLimit = 3
		val timeout = 2000L

		fun doSendVoipMsg(attempt: Int)
		{
			L.logMessage("VoipAppBindingFactory", "doSendVoipMsg attempt=$attempt, obj=$obj")

			val request = VoipEventRequest(uid, obj, Message.forPeer(uid)).setCallback(object : ResultListener<Int>
			{
				override fun onResult(result: Int)
				{
					L.logMessage("VoipAppBindingFactory", "doSendVoipMsg attempt=$attempt, SUCCECEDED")
					// A successful send marks the session token as validated.
					AuthSession.SharedInstance().setTokenValidated(true)
				}

				override fun onError(err: ApiRequest2.ApiError?)
				{
					L.logMessage("VoipAppBindingFactory", "doSendVoipMsg attempt=$attempt, FAILED")

					// When the caller asked to be notified, a failure is reported once and not
					// retried. The peer's profile is fetched so the EventBus post carries it with
					// the error.
					if (notifyOnError && err != null)
					{
						// Both fields go in one comma-joined string. An empty result or a failed
						// lookup posts nothing.
						GetUsersAndGroupsMethod(intArrayOf(uid).toList(), arrayOf("first_name_dat,sex")).request().subscribe(
							{ if (it.size > 0) EventBus.getInstance().post(CallbackProfilePair(err, it[0])) },
							{}
						)
					}
					else if (attempt < attemptLimit)
					{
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
