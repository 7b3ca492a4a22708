package com.vk.im.engine.utils

import android.net.Uri
import com.vk.im.engine.internal.OnChangeListener
import com.vk.im.engine.models.UriConverter
import java.io.File

/**
 * The conversion an ImConfig uses when the app sets none: no file needs converting, and a file
 * is uploaded as it is.
 */
class DefaultConversionStrategy : UriConverter {
    override fun supports(uri: Uri): Boolean = false

    override fun convert(sourceUri: Uri, dst: File, onChangeListener: OnChangeListener?): Uri = sourceUri
}
