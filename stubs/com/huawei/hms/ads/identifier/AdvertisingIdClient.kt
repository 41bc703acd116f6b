// Stand-in for com.huawei.hms:ads-identifier (served only from Huawei's repository): only the members this project calls.
package com.huawei.hms.ads.identifier

import android.content.Context
import java.io.IOException

/**
 * Answers as a device without Huawei Mobile Services does: the id cannot be read.
 */
object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info =
        throw IOException("Huawei Mobile Services is not available on this device")
}
