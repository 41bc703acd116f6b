package analytics.backend

import config.ConfigResult

/**
 * Each call takes the app id, sent as a header, and a message that supplies the request body and
 * its identifiers.
 */
interface BackendApi {
    fun sendReport(appId: String, message: BackendMessage, reportUuid: String): TrackingChoice
    fun fetchOffer(appId: String, message: BackendMessage): ConsentState
    fun identify(appId: String, message: BackendMessage): BackendUserData
    fun fetchConfig(appId: String, message: BackendMessage): ConfigResult
    fun fetchExperiments(appId: String, message: BackendMessage): BaseAction
}
