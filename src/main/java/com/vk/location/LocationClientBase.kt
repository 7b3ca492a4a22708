/*
 * Fixes the Google API list to LocationServices.API alone for every location client subclass.
 */
package com.vk.location

import android.content.Context
import com.google.android.gms.common.api.Api
import com.google.android.gms.location.LocationServices

public abstract class LocationClientBase<T> protected constructor(context: Context) : GoogleApiClientBase<T>(context, arrayOf<Api<*>>(LocationServices.API)) {
}
