/*
 * Implements BackendApi over HttpClient. Each of the five methods builds a request to its own /v2
 * path under getBaseUrl(), adds the appId header and a body that RequestFactory builds from the
 * message, runs it with execute() and switches on the returned HttpResult subtype. Successful
 * bodies go to BackendJsonParser, except in sendReport, which ignores the body. Failures become
 * fixed fallback values chosen per method, and some of them are logged. The base URL is read again
 * on every call, and nothing else is kept between calls beyond the three injected collaborators.
 */
package analytics.backend

import app.identity.RequestFactory
import app.logging.DevToDevLogger as Logger
import config.ConfigLoading
import config.ConfigNotFound
import config.ConfigResult
import http.HttpClient
import http.HttpResult

/**
 * Each call sends appId as a header and the message data and identifiers as the body, then maps every HTTP
 * outcome to a result value instead of throwing.
 */
internal class BackendApiClient(
    private val network: HttpClient,
    private val contentFactory: RequestFactory,
    private val jsonParser: BackendJsonParser
) : BackendApi {

    /**
     * Success maps to SkipTracking; every other outcome (HTTP error, exception or any unmatched
     * subtype) maps to ForceTracking.
     */
    override fun sendReport(appId: String, message: BackendMessage, reportUuid: String): TrackingChoice {
        val httpRequest = network.newRequest(getBaseUrl() + "/v2/analytics/report")
        httpRequest.addHeader("appId", appId)
        httpRequest.addRequest(contentFactory.create(message.data, message.identifiers))
        // Tags the request with the caller's report id, the same id that appears in the failure
        // logs.
        httpRequest.setUuid(reportUuid)
        return when (val response = httpRequest.build().execute()) {
            is HttpResult.HttpSuccess -> TrackingChoice.SkipTracking
            is HttpResult.HttpError -> {
                // Logs the raw error body first, then the status code and message under the report
                // id.
                Logger.log(response.body)
                Logger.error("Failed to send Report [$reportUuid] with status code: ${response.code} ${response.message}", null)
                TrackingChoice.ForceTracking
            }
            is HttpResult.HttpException -> {
                Logger.log("Report [$reportUuid] submission failed: ${response.error}")
                TrackingChoice.ForceTracking
            }
            else -> {TrackingChoice.ForceTracking}
        }
    }

    /**
     * Exceptions, network failures and HTTP errors all fall back to Granted; only an unmatched
     * outcome such as HttpCancelled yields OfferEmpty.
     */
    override fun fetchOffer(appId: String, message: BackendMessage): ConsentState {
        val httpRequest = network.newRequest(getBaseUrl() + "/v2/remoteconfig/offer")
        httpRequest.addHeader("appId", appId)
        httpRequest.addRequest(contentFactory.create(message.data, message.identifiers))
        return when (val response = httpRequest.build().execute()) {
            is HttpResult.HttpSuccess -> { jsonParser.parseOffer(response.body) }
            is HttpResult.HttpException -> { Granted }
            is HttpResult.HttpNetworkFailure -> { Granted }
            is HttpResult.HttpError -> {
                Logger.error("${response.code} ${response.message}", null)
                Granted
            }
            else -> {OfferEmpty}
        }
    }

    /**
     * Unlike the other calls, identify keeps the status code and message of an HTTP error in its
     * result, and it treats a cancelled request as accepted; network failures fall through to
     * BackendUserDataEmpty.
     */
    override fun identify(appId: String, message: BackendMessage): BackendUserData {
        val httpRequest = network.newRequest(getBaseUrl() + "/v2/analytics/identification")
        httpRequest.addHeader("appId", appId)
        httpRequest.addRequest(contentFactory.create(message.data, message.identifiers))
        return when (val response = httpRequest.build().execute()) {
            is HttpResult.HttpSuccess -> { jsonParser.parseUserData(response.body) }
            is HttpResult.HttpCancelled -> { BackendUserDataAccepted }
            is HttpResult.HttpException -> { BackendUserDataFailed }
            is HttpResult.HttpError -> { BackendUserDataErrorWithResponse(response.code, response.message) }
            else -> { BackendUserDataEmpty }
        }
    }

    /**
     * Exceptions, network failures and HTTP errors return ConfigLoading, while unmatched outcomes
     * such as cancellation return ConfigNotFound.
     */
    override fun fetchConfig(appId: String, message: BackendMessage): ConfigResult {
        val httpRequest = network.newRequest(getBaseUrl() + "/v2/analytics/config")
        httpRequest.addHeader("appId", appId)
        httpRequest.addRequest(contentFactory.create(message.data, message.identifiers))
        return when (val response = httpRequest.build().execute()) {
            is HttpResult.HttpSuccess -> { jsonParser.parseConfig(response.body) }
            is HttpResult.HttpException -> { ConfigLoading }
            is HttpResult.HttpNetworkFailure -> { ConfigLoading }
            is HttpResult.HttpError -> {
                Logger.error("${response.code} ${response.message}", null)
                ConfigLoading
            }
            else -> { ConfigNotFound }
        }
    }

    /**
     * Every listed failure gives ExperimentsEmpty; ExperimentsUnknown is returned only for
     * HttpResult subtypes not named here.
     */
    override fun fetchExperiments(appId: String, message: BackendMessage): BaseAction {
        val httpRequest = network.newRequest(getBaseUrl() + "/v2/remoteconfig/experiments")
        httpRequest.addHeader("appId", appId)
        httpRequest.addRequest(contentFactory.create(message.data, message.identifiers))
        return when (val response = httpRequest.build().execute()) {
            is HttpResult.HttpSuccess -> { jsonParser.parseExperiments(response.body) }
            is HttpResult.HttpCancelled -> { ExperimentsEmpty }
            is HttpResult.HttpException -> { ExperimentsEmpty }
            is HttpResult.HttpNetworkFailure -> { ExperimentsEmpty }
            is HttpResult.HttpError -> {
                Logger.error("${response.code} ${response.message}", null)
                ExperimentsEmpty
            }
            else -> { ExperimentsUnknown }
        }
    }

    // The inner server comes from the analytics.server system property; unset, the default host is used
    fun getBaseUrl(): String {
        // The empty default means unset, so an empty property also selects the default host. Paths
        // are appended directly, so a value ending in a slash yields a double slash before /v2.
        val innerServer = System.getProperty("analytics.server", "")
        val isInner = innerServer.isNotEmpty()
        val isInterface = "".isNotEmpty()
        val url = if(isInner) innerServer else "https://api.example"
        return if (isInterface) "" + url else url
    }
}
