/*
 * Sends the device location to the web app after a consent step that depends on whether the option
 * is "from_vk_pay". handle asks PermissionHelper for location permissions, and the callback it
 * runs shows a dialog, fetches the location or reports a negative outcome. The dialog and
 * tip-sheet listeners either call requestLocation or report a refusal. The location stream ends in
 * LocationSuccessConsumer or LocationErrorConsumer. fromVkPay chooses the negative outcome: a
 * result with "available": 0 for "from_vk_pay", otherwise a USER_DENIED failure event.
 */
package com.vk.webapp.commands

import android.content.DialogInterface
import android.location.Location
import android.support.v4.app.FragmentActivity
import com.vk.location.LocationRx
import com.vk.common.view.tips.TipBottomSheet
import com.vk.permission.PermissionHelper
import com.vk.webapp.helpers.VkAppsErrors
import com.vk.webapp.views.TipDialog
import io.reactivex.functions.Consumer
import org.json.JSONObject
import sova.x.AlertDialogs
import sova.x.R

class GeoCommand : BaseCommand() {

    /**
     * Set on each handle call and read later by sendResult from asynchronous callbacks, so it
     * applies to the most recent request on this shared instance.
     */
    var fromVkPay = false
        private set

    override fun handle(options: String?) {
        // Kotlin's String?.equals accepts a null receiver, so null options give false.
        fromVkPay = options.equals("from_vk_pay")

        var noAlert = false
        // The first callback reads noAlert as a captured variable. If that callback runs during
        // this call, noAlert is still false and a dialog is shown. If it runs after the call
        // returned false, noAlert is true and the location is fetched directly.
        noAlert = !PermissionHelper.requestPermissions(
            context,
            PermissionHelper.locationPermissions,
            R.string.permissions_location,
            R.string.permissions_location,
            {
                if (!noAlert) {
                    if (fromVkPay) {
                        showPermissionDialog(this)
                    } else {
                        showRationale(this)
                    }
                } else {
                    requestLocation(this)
                }
            },
            {
                // The second callback reports the negative outcome without showing a dialog.
                sendResult(this)
            })
    }

    companion object {
        fun showPermissionDialog(command: GeoCommand) {
            AlertDialogs.AlertDialogBuilder(command.context)
                .setTitle(R.string.permissions_grant_access)
                .setMessage(R.string.permissions_location)
                .setPositiveButton(R.string.ok, GeoCommand.PositiveClickListener(command))
                .setNegativeButton(R.string.cancel, GeoCommand.NegativeClickListener(command))
                .setOnCancelListener(GeoCommand.CancelListener(command))
                .show()
        }

        fun showRationale(command: GeoCommand) {
            if(command.context is FragmentActivity) {
                val dialog = TipDialog.create(
                    R.drawable.ic_place_outline_56,
                    command.context!!.getString(R.string.vk_apps_permissions_geo_title),
                    command.context!!.getString(R.string.vk_apps_permissions_geo_subtitle))
                dialog.setListener(GeoCommand.GeoTipCallback(command))
                dialog.show((command.context as FragmentActivity).supportFragmentManager, "")
            }
        }

        fun requestLocation(command: GeoCommand) {
            // If disposables is null, the safe call skips the whole argument, so no location is
            // requested and no event is sent.
            command.disposables?.add(LocationRx
                .getLocationOrFallback(command.context!!, 3)
                .subscribe(GeoCommand.LocationSuccessConsumer(command), GeoCommand.LocationErrorConsumer(command)))
        }

        fun sendResult(command: GeoCommand) {
            // For "from_vk_pay" the negative outcome is an ordinary result event with available 0.
            // Every other caller gets a failure event.
            if (command.fromVkPay) {
                command.callback?.dispatchEvent(unavailableResult(command))
            } else {
                command.callback?.sendEvent("VKWebAppGeodataFailed", VkAppsErrors.Client.USER_DENIED.toJson())
            }
        }

        fun buildLocationResult(command: GeoCommand, location: Location): JSONObject {
            val dataObj = JSONObject()
            // available is 1 here and 0 in unavailableResult, so the page can tell the two cases
            // apart within the same result event.
            dataObj.put("available", 1)
            dataObj.put("lat", location.latitude)
            dataObj.put("long", location.longitude)
            return wrapResult("VKWebAppGeodataResult", dataObj)
        }

        fun unavailableResult(command: GeoCommand) : JSONObject {
            val dataObj = JSONObject()
            dataObj.put("available", 0)
            return wrapResult("VKWebAppGeodataResult", dataObj)
        }
    }

    class PositiveClickListener(private val command: GeoCommand) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            requestLocation(command)
        }
    }

    class NegativeClickListener(private val command: GeoCommand) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Always the available 0 result, with no check of fromVkPay. handle opens this dialog
            // only for "from_vk_pay" requests.
            command.callback?.dispatchEvent(unavailableResult(command))
        }
    }

    class CancelListener(private val command: GeoCommand) : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            command.callback?.dispatchEvent(unavailableResult(command))
        }
    }

    class GeoTipCallback(private val command: GeoCommand) : TipBottomSheet.Listener {
        override fun onActionClick() {
            requestLocation(command)
        }

        override fun onDismissClick() {
            command.callback?.sendEvent("VKWebAppGeodataFailed", VkAppsErrors.Client.USER_DENIED.toJson())
        }

        override fun onDialogCancelled() {
            command.callback?.sendEvent("VKWebAppGeodataFailed", VkAppsErrors.Client.USER_DENIED.toJson())
        }
    }

    class LocationSuccessConsumer(private val command: GeoCommand) : Consumer<Location> {
        override fun accept(location: Location) {
            // A location whose integer parts are both zero is treated as unavailable
            if(location.latitude.toInt() == 0 && location.longitude.toInt() == 0){
                // For example, latitude 0.7 and longitude -0.3 both truncate to 0, so this point
                // is sent through sendResult. Latitude 1.2 with longitude 0.1 passes.
                sendResult(command)
                return
            }
            command.callback?.dispatchEvent(buildLocationResult(command, location))
        }
    }

    class LocationErrorConsumer(private val command: GeoCommand) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            // The error itself is not forwarded. It ends in the same negative outcome as a
            // refusal.
            sendResult(command)
        }
    }
}
