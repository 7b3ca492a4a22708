package com.vk.pushes.messages.url

import android.content.Context
import android.graphics.Bitmap

/** A request of money from the user; a tap opens it. */
class MoneyRequestPush(context: Context, map: Map<String, String>, bitmap: Bitmap?) : UrlPush(context, map, bitmap)
