package app.reports

/**
 * One package of a report: the app and SDK details and the JSON text of its events.
 */
data class ReportInfo(
    val appKey: String,
    val appVersion: String?,
    val appBuildCode: String?,
    val sdkVersion: String,
    val internalSdkVersion: Long,
    val bundleId: String?,
    val platformEngine: String,
    val installSource: String,
    val events: List<String>?
)
