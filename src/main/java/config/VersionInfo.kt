package config

import org.json.JSONObject

/**
 * Body of the config and experiments requests: the SDK version and the state of the stored
 * configuration.
 */
class VersionInfo(
    val sdkVersionName: String,
    val sdkVersionCode: Long,
    val appVersion: String,
    val time: Long
) {
    var applicationBuildVersion: String? = null
    var version: Long = -1

    // UserManagerImpl fills the three versions from the platform config.
    fun toJson(): String = JSONObject()
        .put("sdkVersion", sdkVersionName)
        .put("sdkCodeVersion", sdkVersionCode)
        .put("appVersion", appVersion)
        .put("serverTime", time)
        .put("appBuildVersion", applicationBuildVersion)
        .put("excludeVersion", version)
        .toString()
}
