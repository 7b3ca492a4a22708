package com.vk.pushes.messages.url

import android.content.Context
import android.graphics.Bitmap

/** A mention of the user in a post or comment; a tap opens it. */
class MentionPush(context: Context, map: Map<String, String>, bitmap: Bitmap?) : UrlPush(context, map, bitmap)
