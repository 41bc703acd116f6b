package config

import org.json.JSONObject

/**
 * Body of the config and experiments requests: the SDK version and the state of the stored
 * configuration.
 */
class VersionInfo(
    val appKey: String,
    val appId: Long,
    val sdkVersion: String,
    val time: Long
) {
    var applicationBuildVersion: String? = null
    var version: Long = -1

    // UserManagerImpl fills appKey with the SDK version name, appId with the SDK version code and
    // sdkVersion with the app version, so the keys follow what the values are.
    fun toJson(): String = JSONObject()
        .put("sdkVersion", appKey)
        .put("sdkCodeVersion", appId)
        .put("appVersion", sdkVersion)
        .put("serverTime", time)
        .put("appBuildVersion", applicationBuildVersion)
        .put("excludeVersion", version)
        .toString()
}
