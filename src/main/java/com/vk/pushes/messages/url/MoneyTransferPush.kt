/*
 * Shows a money-transfer notification with an accept button whose intent carries the transfer id
 * and the URL that accepts it; unlike its siblings it takes ready-made params rather than a raw
 * map.
 */
package com.vk.pushes.messages.url

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.app.NotificationCompat
import sova.x.R

class MoneyTransferPush(context: Context, private val moneyTransferParams: MoneyTransferParams, bitmap: Bitmap?) : UrlPush(context, moneyTransferParams, bitmap) {
    protected override fun buildActions(): Collection<NotificationCompat.Action> {
        // Without both an id and a non-empty accept URL, the push is shown with no buttons at all.
        if (moneyTransferParams.transferId == null || moneyTransferParams.acceptUrl.isNullOrEmpty()) {
            return emptyList()
        }
        val accept = createIntent("accept_money")
        accept.putExtra("transfer_id", moneyTransferParams.transferId)
        accept.putExtra("accept_url", moneyTransferParams.acceptUrl)

        return listOf(NotificationCompat.Action.Builder(R.drawable.ic_done_24,
                context.getText(R.string.money_transfer_accept), createPendingIntent(accept)).build())
    }

    class MoneyTransferParams(map: Map<String, String>, val transferId: Int?, val acceptUrl: String?) : UrlPushParams(map)

    companion object
}
