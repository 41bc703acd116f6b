// Stand-in for com.facebook.internal.FetchedAppSettingsManager and FetchedAppSettings (Facebook SDK, served only as an AAR): the settings come from the run, not from Facebook's servers.
package com.facebook.internal

class FetchedAppSettings(val restrictiveDataSetting: String?)

object FetchedAppSettingsManager {
    /** The settings of each application id, put in by the run. */
    val fetchedAppSettings = HashMap<String, FetchedAppSettings>()

    fun queryAppSettings(applicationId: String, forceRequery: Boolean): FetchedAppSettings? = fetchedAppSettings[applicationId]
}
