package advertising

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

sealed class AdvertisingIdResult {
    data class Success(val id: String?, val isLimitAdTrackingEnabled: Boolean) : AdvertisingIdResult()
    data class Failure(val exception: String) : AdvertisingIdResult()
}

/**
 * Reads the Google advertising id; any failure to reach the service is returned, not thrown.
 */
class AdvertisingIdReader(private val context: Context) {
    fun read(): AdvertisingIdResult = try {
        val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
        AdvertisingIdResult.Success(info.id, info.isLimitAdTrackingEnabled)
    } catch (e: Exception) {
        AdvertisingIdResult.Failure(e.toString())
    }
}
