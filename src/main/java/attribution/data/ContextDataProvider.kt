/*
 * Implements DataProvider over an Android Context by passing each property read to an
 * InfoProvider. The InfoProvider is built lazily, so nothing is created until a property is read
 * or requestReferrer is called.
 */
package attribution.data

import android.content.Context
import referrer.InstallReferrerCallback
import referrer.ReferrerClient
import referrer.ReferrerRequestTask
import sdk.info.InfoProvider
import repository.ReferrerClientFactory

class ContextDataProvider(val context: Context) : DataProvider {
    /**
     * Kotlin's default lazy is synchronized, so threads that race on first access still share a
     * single InfoProvider.
     */
    private val lazyState = lazy { InfoProvider(ReferrerClientFactory(context)) }
    private val stateHolder: InfoProvider
        get() = lazyState.value

    /**
     * Each getter goes through stateHolder on every call; whether values are cached depends on
     * InfoProvider's members.
     */
    override val constants: DeviceConstants
        get() = stateHolder.deviceConstants.value

    override val resolution: DeviceResolution
        get() = stateHolder.deviceResolution.value

    override val applicationData: ApplicationData
        get() = stateHolder.applicationData.value

    override val advertisingResult: AdvertisingResult
        get() = stateHolder.advertisingResult.value

    override val huaweiTokenData: HuaweiTokenData
        get() = stateHolder.huaweiTokenData.value

    override fun requestReferrer(referrerStateListener: InstallReferrerCallback) {
        // A fresh ReferrerClient is built for each request, and its own source runs a task holding
        // both the listener and that client.
        val referrerClient = ReferrerClient(stateHolder.repositoryDI.referrerSource.value)
        referrerClient.source.execute(ReferrerRequestTask(referrerStateListener, referrerClient))
    }
}
