package sdk

/** Settings that the app gives the SDK for this run. */
object SdkSettings {
    @JvmField
    var applicationId = ""
    @JvmField
    var reportingEnabled = false

    fun getApplicationId(): String = applicationId

    fun isReportingEnabled(): Boolean = reportingEnabled
}
