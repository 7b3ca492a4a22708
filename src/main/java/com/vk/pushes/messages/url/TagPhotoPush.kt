package com.vk.pushes.messages.url

import android.content.Context
import android.graphics.Bitmap

/** A photo the user is tagged in; a tap opens it. */
class TagPhotoPush(context: Context, map: Map<String, String>, bitmap: Bitmap?) : UrlPush(context, map, bitmap)
