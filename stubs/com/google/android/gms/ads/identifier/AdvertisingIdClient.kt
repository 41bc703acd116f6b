// Stand-in for com.google.android.gms:play-services-ads-identifier (served only as an AAR from Google's repository): only the members this project calls.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.io.IOException

/**
 * Answers as a device without Google Play services does: the id cannot be read.
 */
object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info =
        throw IOException("Google Play services is not available on this device")
}
