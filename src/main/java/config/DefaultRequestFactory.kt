/*
 * Implements RequestFactory by turning each request's inputs into a JSON string, wrapping it with
 * the device identifiers in a BackendMessage, and passing it to one BackendApi call whose result
 * is returned unchanged. No state is kept besides the injected repository, so the methods can be
 * called in any order. Version and config requests reuse VersionInfo.toJson, the attempt request
 * sends {"attempt": n}, the experiments request sends a suitableExperiments array, and the report
 * request nests its packages inside a reports array.
 */
package config

import analytics.backend.BackendApi
import analytics.backend.BackendMessage
import analytics.backend.BackendUserData
import analytics.backend.BaseAction
import analytics.backend.ConsentState
import analytics.backend.TrackingChoice
import app.dalromex.SuitableExperiments
import app.logging.DevToDevLogger as SdkLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import report.ReportInfoSerializer
import app.reports.ReportRecord

class DefaultRequestFactory(private val repository: BackendApi): RequestFactory {
    override fun createSdkVersionRequest(
        appID: String,
        sdkIdentifiers: DeviceIdentifiers,
        versions: VersionInfo
    ): BaseAction {
        val message = BackendMessage(versions.toJson(), sdkIdentifiers)
        // The body is built the same way as in createConfigRequest; only the repository method
        // differs.
        return repository.fetchExperiments(appID, message)
    }

    override fun createAttemptRequest(
        appID: String,
        attempt: Long,
        identifiers: DeviceIdentifiers
    ): BackendUserData {
        val data = JSONObject().accumulate("attempt", attempt).toString()
        val message = BackendMessage(data, identifiers)
        return repository.identify(appID, message)
    }

    override fun createExperimentsRequest(
        appID: String,
        sdkIdentifiers: DeviceIdentifiers,
        suitableExperiments: SuitableExperiments
    ): ConsentState {
        // On a JSONException the error is logged and the empty object "{}" is sent instead, so the
        // request still goes out without the experiments list.
        val json = try {
            val experimentsArray = JSONArray()
            JSONObject().also {
                suitableExperiments.suitableExperiments.forEach { experiment ->
                    experimentsArray.put(experiment)
                }
                it.accumulate("suitableExperiments", experimentsArray)
            }.toString()
        } catch (e: JSONException) {
            SdkLogger.instance.error("suitableExperiments", e)
            "{}"
        }

        val message = BackendMessage(json, sdkIdentifiers)
        return repository.fetchOffer(appID, message)
    }

    override fun createReportRequest(
        appID: String,
        identifiers: DeviceIdentifiers,
        report: ReportRecord
    ): TrackingChoice {
        val packageList = JSONArray()
        report.packages.forEach {
            packageList.put(ReportInfoSerializer.toJson(it))
        }
        val packages = JSONObject().also {
            it.accumulate("packages", packageList)
        }
        val reports = JSONArray().also {
            it.put(packages)
        }
        // The result has the shape {"reports":[{"packages":[...]}]}: a one-element reports array
        // holding every package of this record. An empty packages list still yields "packages":[].
        val json = JSONObject().accumulate("reports", reports).toString()
        val message = BackendMessage(json, identifiers)
        // report.uuid is passed separately to sendReport, not inside the JSON body.
        return repository.sendReport(appID, message, report.uuid)
    }

    override fun createConfigRequest(
        appID: String,
        sdkIdentifiers: DeviceIdentifiers,
        versions: VersionInfo
    ): ConfigResult {
        val message = BackendMessage(versions.toJson(), sdkIdentifiers)
        return repository.fetchConfig(appID, message)
    }
}
