/*
 * Builds the sources from which InfoProvider reads app, device, advertising and referrer facts for
 * one context. application and device make new repositories on each call. The three lazy
 * properties each create their source once, on first access, and keep it.
 */
package repository

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Size
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import referrer.ReferrerSource

/**
 * Gives InfoProvider the sources of the app, device, advertising and referrer facts for one
 * context.
 */
class ReferrerClientFactory(private val context: Context) {

    class ApplicationSource(val context: Context) {
        /**
         * Reads longVersionCode from the package's own info.
         */
        fun versionCode(): Long =
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

        // An app installed outside a store has no installer.
        @Suppress("DEPRECATION")
        fun installerPackageName(): String =
            context.packageManager.getInstallerPackageName(context.packageName) ?: ""
    }

    class ApplicationRepository(val source: ApplicationSource)

    class DeviceSource(val context: Context) {
        /**
         * Returns an empty string when the platform gives no ANDROID_ID.
         */
        fun oldUdid(): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

        /**
         * This is the API level as text, such as "33", not the release name.
         */
        fun osVersion(): String = Build.VERSION.SDK_INT.toString()

        /**
         * Gives the width and height in pixels from the current display metrics, so the values
         * follow the current orientation.
         */
        fun screenSize(): Size = context.resources.displayMetrics.let { Size(it.widthPixels, it.heightPixels) }
    }

    class BuildSource {
        fun manufacturer(): String = Build.MANUFACTURER
    }

    class DeviceRepository(val deviceSource: DeviceSource, val buildSource: BuildSource)

    class HuaweiToken(val tokenId: String?, val isLimitAdTrackingEnabled: Boolean, val exception: String?)

    class HuaweiClient(private val context: Context) {
        // A failure to reach the service comes back as the exception text, not thrown.
        val token: HuaweiToken
            get() = try {
                // The id is queried again on each read of token, since this getter does not cache.
                val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                HuaweiToken(info.id, info.isLimitAdTrackingEnabled, null)
            } catch (e: Exception) {
                // On any exception, tokenId is null and limit tracking reads as false, with the
                // exception's text kept.
                HuaweiToken(null, false, e.toString())
            }
    }

    class HuaweiAdProvider(val client: HuaweiClient)

    fun application() = ApplicationRepository(ApplicationSource(context))

    fun device() = DeviceRepository(DeviceSource(context), BuildSource())

    /**
     * Gives the same ApplicationSource that application() builds, but creates it once and reuses
     * it.
     */
    val adInfoProvider: Lazy<ApplicationSource> = lazy { ApplicationSource(context) }

    val huaweiAdProvider: Lazy<HuaweiAdProvider> = lazy { HuaweiAdProvider(HuaweiClient(context)) }

    val referrerSource: Lazy<ReferrerSource> = lazy { ReferrerSource(context) }
}
