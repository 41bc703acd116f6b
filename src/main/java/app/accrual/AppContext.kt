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
    fun isPaused(): Boolean
    fun isInitialized(): Boolean
    fun getSettings(): DeviceConstants
    fun getServiceState(): DeviceResolution
    fun getAccountInfo(): DeviceIdentifiers
    fun getCacheManager(): IdentifierResult
    fun getStorageRepository(): StoreType
    fun getBackendResolver(): ApplicationData
    fun pause()
    /**
     * This callback parameter is non-null, unlike the nullable callback setters on the other
     * interfaces here.
     */
    fun setOnValueChanged(callback: (String) -> Unit)
    /**
     * isEntryAllowed and addEntry both take a ConfigEntry.
     */
    fun isEntryAllowed(entry: ConfigEntry): Boolean
    fun addEntry(entry: ConfigEntry)
    fun setEnabled(enabled: Boolean)
    fun setPaused(paused: Boolean)
    fun setIdentifier(identifier: String)
    fun hasIdentifier(identifier: String): Boolean
    fun getTimestamp(): Long
    fun getDuration(): Long
    fun getCount(): Int
}
