package config

import analytics.backend.BackendUserData
import analytics.backend.BaseAction
import analytics.backend.ConsentState
import analytics.backend.TrackingChoice
import app.dalromex.SuitableExperiments
import app.reports.ReportRecord

/**
 * Contract for building and sending each backend request from an app ID, the device identifiers
 * and a request-specific payload, returning the repository's typed result. DefaultRequestFactory
 * implements it over BackendApi, and the config call yields a ConfigResult.
 */
interface RequestFactory {
    fun createSdkVersionRequest(appID: String, sdkIdentifiers: DeviceIdentifiers, versions: VersionInfo): BaseAction
    fun createAttemptRequest(appID: String, attempt: Long, identifiers: DeviceIdentifiers): BackendUserData
    fun createExperimentsRequest(appID: String, sdkIdentifiers: DeviceIdentifiers, suitableExperiments: SuitableExperiments): ConsentState
    fun createReportRequest(appID: String, identifiers: DeviceIdentifiers, report: ReportRecord): TrackingChoice
    fun createConfigRequest(appID: String, sdkIdentifiers: DeviceIdentifiers, versions: VersionInfo): ConfigResult
}
