/*
 * Turns server answers into result objects for the experiments, offer, user data and config
 * endpoints. Every parser goes through parse, which builds a JSONObject from the text and hands it
 * to a reader. When the text or a required key fails with a JSONException, the endpoint's fallback
 * value is returned in its place. Optional keys are read with defaults or as null, so only some
 * missing keys cause a failure.
 */
package parsing

import analytics.backend.BackendJsonParser
import analytics.backend.BackendUserData
import analytics.backend.BackendUserDataIgnored
import analytics.backend.BaseAction
import analytics.backend.ConsentState
import analytics.backend.ExperimentsData
import analytics.backend.ExperimentsIgnored
import analytics.backend.InvolvedExperiment
import analytics.backend.OfferWithExperiments
import analytics.backend.SummaryBackendData
import analytics.backend.Unspecified
import analytics.backend.UserData
import analytics.backend.UserIdentifications
import analytics.backend.UserProperties
import app.dalromex.Experiment
import app.identity.ConfigParser
import app.identity.ParametersParser
import app.logging.DevToDevLogger
import config.ConfigLoadFailed
import config.ConfigResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the server's answers. Keys follow the fields of the classes they fill; a body that is not
 * valid JSON gives the endpoint's "ignored" outcome.
 */
class JsonParser : BackendJsonParser {

    // {"timestamp", "userProperties": {"country"}, "experiments": [{"experimentId", ..., "parameters", "conditions"}]}
    override fun parseExperiments(json: String): BaseAction = parse(json, ExperimentsIgnored) { data ->
        ExperimentsData().apply {
            // A missing timestamp reads as 0.
            timestamp = data.optLong("timestamp")
            // With null as the default, a missing country gives a UserProperties whose country is
            // null. If userProperties itself is missing, source is null.
            source = data.optJSONObject("userProperties")?.let { UserProperties(it.optString("country", null)) }
            // A missing experiments array reads as an empty list, so items is empty and not null.
            val list = data.optJSONArray("experiments") ?: JSONArray()
            // getJSONObject throws if any entry is not an object. parse then returns
            // ExperimentsIgnored for the whole answer.
            items = (0 until list.length()).map { parseExperiment(list.getJSONObject(it)) }
        }
    }

    // {"experiments": [{"id", "group"}]}
    override fun parseOffer(json: String): ConsentState = parse(json, Unspecified) { data ->
        OfferWithExperiments().apply {
            // A missing array gives an offer with no experiments.
            val list = data.optJSONArray("experiments") ?: JSONArray()
            experiments = (0 until list.length()).map {
                val item = list.getJSONObject(it)
                // Both id and group are required; if either is missing in any entry, the whole
                // offer becomes Unspecified.
                InvolvedExperiment(item.getLong("id"), item.getString("group"))
            }
        }
    }

    // {"devtodevId", "crossPlatformDevtodevId", "devtodevIdTimestamp", "created", "isNewUser", ...}
    override fun parseUserData(json: String): BackendUserData = parse(json, BackendUserDataIgnored) { data ->
        SummaryBackendData(
            UserIdentifications(
                data.longOrNull("devtodevId"),
                data.longOrNull("crossPlatformDevtodevId"),
                data.longOrNull("devtodevIdTimestamp")
            ),
            UserData(
                created = data.longOrNull("created"),
                isNewUser = if (data.isNull("isNewUser")) null else data.getBoolean("isNewUser"),
                firstVersion = if (data.isNull("firstVersion")) null else data.getString("firstVersion"),
                payingCapacity = data.longOrNull("payingCapacity"),
                paymentsCount = data.longOrNull("paymentsCount"),
                paymentsSum = if (data.isNull("paymentsSum")) null else data.getDouble("paymentsSum"),
                subscriptionPaymentsCount = data.longOrNull("subscriptionPaymentsCount"),
                subscriptionPaymentsSum = if (data.isNull("subscriptionPaymentsSum")) null else data.getDouble("subscriptionPaymentsSum"),
                subscriptionStatus = data.longOrNull("subscriptionStatus"),
                channel = data.longOrNull("channel"),
                campaign = data.longOrNull("campaign")
            )
        )
    }

    /**
     * The outer parse still builds a JSONObject first, so text that is not JSON gives
     * ConfigLoadFailed before ConfigParser sees it.
     */
    override fun parseConfig(json: String): ConfigResult = parse(json, ConfigLoadFailed) { ConfigParser().parse(json) }

    /**
     * Only experimentId is required. projectId and updateDate default to -1 when missing,
     * creationDate and completionDate default to 0, and isTesting defaults to false.
     */
    private fun parseExperiment(item: JSONObject) = Experiment(
        projectId = item.optLong("projectId", -1),
        experimentId = item.getLong("experimentId"),
        creationDate = item.optLong("creationDate"),
        updateDate = item.optLong("updateDate", -1),
        completionDate = item.optLong("completionDate"),
        isTesting = item.optBoolean("isTesting"),
        parameters = ParametersParser().parse(item.optJSONArray("parameters") ?: JSONArray()),
        conditions = Experiment.parseConditions((item.optJSONArray("conditions") ?: JSONArray()).toString())
    )

    /**
     * isNull is true both for a missing key and for a JSON null, so either gives null. For
     * example, {"devtodevId": null} gives null, while a non-numeric value throws and fails the
     * whole answer.
     */
    private fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else getLong(key)

    /**
     * Only JSONException is caught; any other exception from a reader propagates to the caller.
     */
    private fun <T> parse(json: String, failed: T, read: (JSONObject) -> T): T {
        return try {
            read(JSONObject(json))
        } catch (e: JSONException) {
            // The whole answer text is logged together with the exception.
            DevToDevLogger.error("Can't parse the server answer: $json", e)
            failed
        }
    }
}
