/*
 * Reuses the barcode share screen as a scanner only: it hides the user's own barcode and its
 * explanation, passes scanned text to the listener from setScanListener, then calls dismiss.
 */
package com.vk.webapp.helpers

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.vk.media.camera.qrcode.QrUtils.ResultListener
import sova.x.R
import sova.x.fragments.BarcodeShareFragment

class QRReaderDialog : BarcodeShareFragment() {
    private var listener: ResultListener? = null

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view?.findViewById<ImageView>(R.id.my_barcode_view)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.barcode_share_explain)?.visibility = View.GONE
    }

    override fun onQrScanned(data: String) {
        // With no listener the result is dropped, yet the dialog still closes.
        listener?.onResult(data)
        dismiss()
    }

    fun setScanListener(listener: ResultListener?) {
        this.listener = listener
    }
}
