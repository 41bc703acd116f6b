/*
 * Declares the application state that the accrual code reads, without implementing it: enable,
 * referral and load flags, device, identifier, store and application data, plus operations on
 * config entries, order identifiers and counts. Install referrer data comes back through a
 * callback that takes a String, not as a return value.
 */
package app.accrual

import account.StoreType
import app.model.DeviceIdentifiers
import attribution.data.ApplicationData
import attribution.data.DeviceConstants
import attribution.data.DeviceResolution
import attribution.data.IdentifierResult
import config.ConfigEntry

interface AppContext {
    fun isEnabled(): Boolean
    val isReferralSent: Boolean
    val isLoaded: Boolean
    val settings: DeviceConstants
    val preferences: DeviceResolution
    val account: DeviceIdentifiers
    val cache: IdentifierResult
    val repository: StoreType
    val info: ApplicationData
    fun close()
    fun requestInstallReferrer(callback: (String) -> Unit)
    /**
     * isAllowed and addItem both take a ConfigEntry.
     */
    fun isAllowed(entry: ConfigEntry): Boolean
    fun addItem(entry: ConfigEntry)
    fun setEnabled(enabled: Boolean)
    fun setSourceSent(sent: Boolean)
    fun saveOrderId(identifier: String)
    fun isOrderIdUsed(identifier: String): Boolean
    val numberOfCurrencies: Long
    fun getUserCardKeysCount(): Long
    val eventParamsCount: Int
}
