package com.vk.pushes.messages

import android.content.Context
import android.graphics.Bitmap
import com.vk.pushes.messages.url.UrlPush

/** A push asking the user to confirm an action of the account; a tap opens its url. */
class ValidateActionNotification(context: Context, map: Map<String, String>, bitmap: Bitmap?) : UrlPush(context, map, bitmap)
