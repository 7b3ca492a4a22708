/*
 * Asks the user, on a tip bottom sheet, to share their email with the web app, and reports the
 * outcome over the JavaScript bridge. handle reads the user id and shows the sheet.
 * EmailTipCallback either starts the account request or reports a denial. The request's single
 * String reaches EmailSuccessConsumer and any error reaches EmailErrorConsumer. Every nested class
 * reads the command's userId, disposables and callback.
 */
package com.vk.webapp.commands

import android.support.v4.app.FragmentActivity
import com.vk.api.account.EmailRequest
import com.vk.common.view.tips.TipBottomSheet
import com.vk.webapp.VkUiFragment
import com.vk.webapp.helpers.VkAppsErrors
import com.vk.webapp.views.TipDialog
import io.reactivex.functions.Consumer
import org.json.JSONObject
import sova.x.R

class EmailCommand : BaseCommand() {

    /**
     * Kept between calls on the same instance: a null option leaves the previous id, which starts
     * at 0.
     */
    private var userId: Int = 0

    override fun handle(options: String?) {

        options?.let {
            // A non-numeric option throws NumberFormatException here, before any sheet is shown.
            userId = options.toInt()
        }

        // Any other context shows no sheet and sends no event.
        if(context is FragmentActivity) {
            val dialog = TipDialog.create(
                    R.drawable.ic_mail_outline_56,
                    context!!.getString(R.string.vk_apps_permissions_email_title),
                    context!!.getString(R.string.vk_apps_permissions_email_subtitle))
            dialog.setListener(EmailTipCallback(this))
            dialog.show((context as FragmentActivity).supportFragmentManager, "")
        }
    }

    companion object {
        fun requestEmail(command: EmailCommand) {
            // If disposables is null, the safe call skips evaluating its argument, so no request
            // is made. singleOrError fails unless exactly one item arrives, and a non-String item
            // fails the cast. Both failures reach EmailErrorConsumer.
            command.disposables?.add(EmailRequest(command.userId)
                    .toObservable().map { it as String }.singleOrError()
                    .subscribe(EmailCommand.EmailSuccessConsumer(command), EmailCommand.EmailErrorConsumer(command))
            )
        }

        fun buildEmailResult(command: EmailCommand, email: String): JSONObject {
            val dataObj = JSONObject()
            dataObj.put("email", email)
            return VkUiFragment.createEventJson("VKWebAppGetEmailResult", dataObj)
        }
    }

    class EmailTipCallback(private val command: EmailCommand) : TipBottomSheet.Listener {
        override fun onActionClick() {
            requestEmail(command)
        }

        override fun onDismissClick() {
            command.callback?.sendEvent("VKWebAppGetEmailFailed", VkAppsErrors.Client.USER_DENIED.toJson())
        }

        override fun onDialogCancelled() {
            command.callback?.sendEvent("VKWebAppGetEmailFailed", VkAppsErrors.Client.USER_DENIED.toJson())
        }
    }

    class EmailSuccessConsumer(private val command: EmailCommand) : Consumer<String> {
        override fun accept(email: String) {
            command.callback?.dispatchEvent(buildEmailResult(command, email))
        }
    }


    class EmailErrorConsumer(private val command: EmailCommand) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            command.callback?.sendEvent("VKWebAppGetEmailFailed", VkAppsErrors.fromThrowable(t))
        }
    }

}
