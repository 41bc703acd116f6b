/*
 * Plain record of the host app's version, bundle ID, code version, install source, SDK version
 * name and code, and engine; only appVersion can be reassigned.
 */
package attribution.data

data class ApplicationData(var appVersion: String,
                           val bundleId: String,
                           val codeVersion: Long,
                           val installSource: String,
                           val sdkVersionName: String,
                           val sdkVersionCode: Long,
                           val platformEngine: String)
