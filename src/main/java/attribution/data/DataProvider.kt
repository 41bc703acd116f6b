/*
 * Contract for reading device, screen, app and advertising data, and for requesting install
 * referrer data through an InstallReferrerCallback.
 */
package attribution.data

import referrer.InstallReferrerCallback

interface DataProvider {
    val constants: DeviceConstants
    val resolution: DeviceResolution
    val applicationData: ApplicationData
    val advertisingResult: AdvertisingResult
    val huaweiTokenData: HuaweiTokenData
    fun requestReferrer(referrerStateListener: InstallReferrerCallback)
}
