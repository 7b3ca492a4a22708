package com.vk.navigation

/** A screen (a fragment) that takes the activity results of its host; see ScreenRegistry. */
interface ActivityResultHandler : ActivityResultListener
