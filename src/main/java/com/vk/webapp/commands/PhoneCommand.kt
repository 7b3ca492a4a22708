/*
 * Asks the user, on a tip bottom sheet, to share their phone number and reports the result to the
 * web app through the JavaScript bridge. handle stores the user id and opens the sheet.
 * PhoneTipCallback then starts PhoneRequest or sends a USER_DENIED failure. The request's outcome
 * arrives at PhoneSuccessConsumer, which dispatches the number, or at PhoneErrorConsumer, which
 * sends an error built from the Throwable.
 */
package com.vk.webapp.commands

import android.support.v4.app.FragmentActivity
import com.vk.api.account.PhoneRequest
import com.vk.common.view.tips.TipBottomSheet
import com.vk.webapp.VkUiFragment
import com.vk.webapp.helpers.VkAppsErrors
import com.vk.webapp.views.TipDialog
import io.reactivex.functions.Consumer
import org.json.JSONObject
import sova.x.R

class PhoneCommand : BaseCommand() {

    /**
     * Persists on this reused instance, so a call with null options requests the id from the
     * previous call, or 0 if none.
     */
    private var userId: Int = 0

    override fun handle(options: String?) {

        options?.let {
            // Non-numeric text throws NumberFormatException before the sheet is created.
            userId = it.toInt()
        }

        // Without a FragmentActivity the sheet cannot be shown, so the call ends silently with no
        // event.
        if(context is FragmentActivity) {
            val dialog = TipDialog.create(
                    R.drawable.ic_phone_outline_56,
                    context!!.getString(R.string.vk_apps_permissions_phone_title),
                    context!!.getString(R.string.vk_apps_permissions_phone_subtitle))
            dialog.setListener(PhoneTipCallback(this))
            dialog.show((context as FragmentActivity).supportFragmentManager, "")
        }
    }

    companion object PhoneSubscribers {
        fun requestPhone(command: PhoneCommand) {
            // With null disposables the safe call evaluates nothing, so the request never starts.
            // singleOrError turns an empty or multi-item stream into an error, and the String cast
            // can also fail. Both paths end in PhoneErrorConsumer.
            command.disposables?.add(PhoneRequest(command.userId)
                .toObservable().map { it as String }.singleOrError()
                .subscribe(PhoneCommand.PhoneSuccessConsumer(command), PhoneCommand.PhoneErrorConsumer(command)))
        }

        fun buildPhoneResult(command: PhoneCommand, res: String): JSONObject {
            val dataObj = JSONObject()
            dataObj.put("phone_number", res)
            return VkUiFragment.createEventJson("VKWebAppGetPhoneNumberResult", dataObj)
        }
    }

    class PhoneTipCallback(private val command: PhoneCommand) : TipBottomSheet.Listener {
        override fun onActionClick() {
            requestPhone(command)
        }

        override fun onDismissClick() {
            command.callback?.sendEvent("VKWebAppGetPhoneNumberFailed", VkAppsErrors.Client.USER_DENIED.toJson())
        }

        override fun onDialogCancelled() {
            command.callback?.sendEvent("VKWebAppGetPhoneNumberFailed", VkAppsErrors.Client.USER_DENIED.toJson())
        }
    }

    class PhoneSuccessConsumer(private val command: PhoneCommand) : Consumer<String> {
        override fun accept(phone: String) {
            command.callback?.dispatchEvent(buildPhoneResult(command, phone))
        }
    }

    class PhoneErrorConsumer(private val command: PhoneCommand) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            command.callback?.sendEvent("VKWebAppGetPhoneNumberFailed", VkAppsErrors.fromThrowable(t))
        }
    }
}
