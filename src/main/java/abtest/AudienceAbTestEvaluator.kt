/*
 * Decides which of the current user's experiments are suitable. getUserExperimentStates joins two
 * sets of data: the user's assignment rows that have runAbility set and are not excluded, and the
 * experiments of the current project. saveExperiments stores the audience state and records, for
 * each experiment, the event codes its conditions name. queryExperiments then runs matchExperiment
 * on each experiment. matchExperiment reads each condition's value from the audience JSON or the
 * event JSON, and compareValue applies the condition's operator. The chosen ids live in the shared
 * IdStorage. removeSuitableExperimentIds drops ids from that storage and also excludes them from
 * later loads until clearAll runs.
 */
package abtest

import account.IdStorage
import account.UserManager
import analytics.storage.IntegerColumnType
import analytics.storage.NullColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import app.dalromex.AudienceState
import app.dalromex.ConditionsType
import app.dalromex.Experiment
import app.dalromex.ExperimentAssignment
import app.dalromex.MaskedEvents
import app.logging.DevToDevLogger as SdkLogger
import app.model.UserEvent
import app.storage.EventRepository
import org.json.JSONArray
import org.json.JSONObject
import ud.VersionUtils
import ud.VersionValue

/**
 * Decides which of the current user's experiments apply, from audience fields (BACKEND) and
 * incoming event data (LOCAL).
 */
internal class AudienceAbTestEvaluator(
    private val abTestExperimentsStorage: EventRepository,
    private val abTestExperimentsStateStorage: EventRepository,
    private val stateManager: UserManager,
    private val abTestManager: IdStorage
) : ExperimentRepository {

    /**
     * While this is null, every unchecked BACKEND condition yields no value, so matchExperiment
     * returns null for its experiment.
     */
    var audienceState: AudienceState? = null
    /**
     * Rebuilt from scratch on each saveExperiments call. matchExperiment uses it to decide whether
     * an event's code may feed LOCAL conditions.
     */
    private var eligibleExperiments: List<MaskedEvents> = emptyList()
    /**
     * Ids may repeat here, because only membership is tested, in getUserExperimentStates.
     */
    private var excludedExperimentIds: ArrayList<Long> = arrayListOf()


    /**
     * Reads the shared IdStorage directly; nothing is cached in this class.
     */
    override fun getSuitableExperimentIds(): List<Long> = abTestManager.ids

    /**
     * Experiments without conditions get no entry, which only matters for LOCAL conditions.
     */
    override fun saveExperiments(audienceState: AudienceState) {
        this.audienceState = audienceState
        val experiments = getUserExperimentStates()
        // Clearing the list first drops entries for experiments that are no longer loaded.
        eligibleExperiments = emptyList()
        experiments.forEach { experiment ->
            val event = MaskedEvents(experiment.experimentId, arrayListOf())
            // Codes from every condition type are collected, not only LOCAL ones.
            experiment.conditions.forEach { condition ->
                if (!event.maskEventKeys.contains(condition.eventCode)) {
                    // Codes are deduplicated. For example, conditions with codes purchase,
                    // purchase and level_up give the keys [purchase, level_up].
                    event.maskEventKeys.add(condition.eventCode)
                }
            }
            if (event.maskEventKeys.isNotEmpty()) {
                eligibleExperiments = eligibleExperiments.appendToList(event)
            }
        }
    }

    /**
     * Lets BACKEND conditions be evaluated again; LOCAL conditions never have isChecked set.
     */
    override fun clearCache() {
        val experiments = getUserExperimentStates()
        experiments.forEach { experiment ->
            experiment.conditions.forEach { condition ->
                if (condition.conditionsType == ConditionsType.BACKEND) condition.isChecked = false
            }
        }
    }

    override fun setSuitableExperimentIds(suitableExperiments: List<Long>) {
        // Replaces the whole stored list rather than merging into it.
        abTestManager.ids = suitableExperiments
    }

    /**
     * Testing experiments are included without checking conditions. With a null event, any
     * unchecked LOCAL condition yields no value, so those experiments are left out.
     */
    override fun queryExperiments(userEvent: UserEvent?): List<Long> {
        val suitableExperiments = arrayListOf<Long>()
        val experiments = getUserExperimentStates()
        experiments.forEach { experiment ->
            if (experiment.isTesting) {
                suitableExperiments.add(experiment.experimentId)
            } else if (userEvent == null) {
                matchExperiment(null, experiment)?.let {
                    suitableExperiments.add(it)
                }
            } else {
                matchExperiment(userEvent, experiment)?.let {
                    suitableExperiments.add(it)
                }
            }
        }
        return suitableExperiments
    }

    override fun removeSuitableExperimentIds(experimentIds: List<Long>) {
        excludedExperimentIds.addAll(experimentIds)
        // Works on a copy and writes it back. removeAll drops every occurrence of each listed id.
        val updatedExperimentIds = abTestManager.ids.toMutableList()
        updatedExperimentIds.removeAll(experimentIds)
        abTestManager.ids = updatedExperimentIds
    }

    override fun clearAll() {
        // Only lifts exclusions. Ids already removed from the IdStorage stay removed.
        excludedExperimentIds.clear()
    }

    /**
     * Returns the id only if every condition is already checked or passes; the first missing value
     * or failed comparison returns null. Passing BACKEND conditions are marked checked and skipped
     * on later calls, while LOCAL conditions are evaluated each time.
     */
    private fun matchExperiment(userEvent: UserEvent?, experiment: Experiment): Long? {
        // Parsed once per call and shared by all LOCAL conditions. A malformed eventJsonField
        // throws a JSONException here, and this method does not catch it.
        val eventJson = userEvent?.let { JSONObject(it.eventJsonField) }
        for (condition in experiment.conditions) {
            // A condition whose isChecked is already set counts as passed without being looked up
            // or compared.
            if (condition.isChecked) continue
            val eventKey = userEvent?.code
            val conditionValue: Any? = when (condition.conditionsType) {
                ConditionsType.BACKEND -> {
                    val audience = audienceState
                    when {
                        audience == null -> null
                        else -> {
                            // Keys are the names that conditions refer to through eventCode or
                            // through the first searchPath element.
                            val audienceJson = JSONObject().apply {
                                accumulate("displayDiagonal", audience.displayDiagonal)
                                accumulate("country", audience.country)
                                accumulate("language", audience.language)
                                accumulate("source", audience.source)
                                accumulate("level", audience.userLevel)
                                accumulate("pl", JSONObject(audience.people.toJson()))
                                accumulate("payingUser", audience.hasAudienceFlag)
                                accumulate("lifetime", audience.minSessionCount)
                                accumulate("created", audience.maxSessionCount)
                                accumulate("firstVersion", audience.campaignId)
                                accumulate("newUser", audience.isOptedIn)
                                accumulate("pCapacity", audience.firstSeenTime)
                                accumulate("pCount", audience.lastSeenTime)
                                accumulate("pSum", audience.averageScore)
                                accumulate("sbsCount", audience.eventCount)
                                accumulate("sbsSum", audience.ratio)
                                accumulate("sbsStatus", audience.installTime)
                                accumulate("channel", audience.updateTime)
                                accumulate("campaign", audience.sessionTime)
                            }
                            when {
                                // If eventCode is absent or null in the audience JSON, the first
                                // searchPath element is used as a top-level key instead. For
                                // example, eventCode x with searchPath [country] yields the
                                // audience country. Otherwise the field must be a JSONObject, such
                                // as pl, and the whole searchPath is walked inside it; a plain
                                // value there yields null.
                                audienceJson.isNull(condition.eventCode) -> {
                                    condition.searchPath.firstOrNull()?.takeIf {
                                        !audienceJson.isNull(it)
                                    }?.let {
                                        audienceJson.get(it)
                                    }
                                }

                                else -> when (val field = audienceJson.get(condition.eventCode)) {
                                    is JSONObject -> getJsonValueByPath(field, condition.searchPath)
                                    else -> null
                                }
                            }
                        }
                    }
                }

                // Needs an event whose code is among this experiment's saved keys; before
                // saveExperiments runs, every LOCAL condition yields no value.
                ConditionsType.LOCAL -> when {
                    // Both the parsed JSON and the code are needed, so a null event always gives
                    // null here.
                    eventJson == null || eventKey == null -> null
                    else -> eligibleExperiments.find { eligibleExperiment ->
                        eligibleExperiment.experimentId == experiment.experimentId
                    }
                        ?.let { maskedEvent ->
                            when (eventKey) {
                                in maskedEvent.maskEventKeys -> getJsonValueByPath(eventJson, condition.searchPath)
                                else -> null
                            }
                        }
                }
            }

            // A missing value ends the check, and the experiment is not suitable for this call.
            conditionValue ?: return null
            val cmp = condition.comparison
            var value = conditionValue
            // The expected value is turned into a string, and compareValue parses it back to the
            // type of the actual value.
            val valueString = cmp.value.toString()
            // Any path containing firstVersion switches to version ordering through VersionUtils
            // instead of plain string or number comparison.
            if (condition.searchPath.contains("firstVersion")) {
                value = VersionValue(value.toString())
            }
            val check = compareValue(cmp.key, valueString, value)
            if (check) {
                // Only BACKEND results are remembered. LOCAL conditions must pass again with each
                // event.
                if (condition.conditionsType == ConditionsType.BACKEND) condition.isChecked = check
            } else {
                return null
            }
        }
        return experiment.experimentId
    }

    /**
     * Walks the path one key at a time. A missing or JSON-null key returns null. If a non-object
     * is reached before the path ends, the remaining keys are skipped and that value is returned.
     * For example, in {"a":{"b":5}}, the path [a,b] gives 5, [a,b,c] also gives 5, and [a,x] gives
     * null. An empty path returns the object itself.
     */
    private fun getJsonValueByPath(
        jsonObject: JSONObject,
        path: List<String>
    ): Any? {

        var current: Any = jsonObject
        path.forEach { pathItem ->
            when (val node = current) {
                is JSONObject -> {
                    if (node.isNull(pathItem)) {
                        return null
                    }
                    current = node.get(pathItem)
                }

                else -> return@forEach
            }
        }
        return current
    }

    /**
     * Both loads read every row and filter in memory, and the result is scoped to the current user
     * and project. An assignment row is kept only if its experiment is not in
     * excludedExperimentIds.
     */
    private fun getUserExperimentStates(): List<Experiment> {
        val project = stateManager.getCurrentProject()
        val user = stateManager.getCurrentUser()
        val idList = (abTestExperimentsStateStorage.load(
            listOf(
                SelectParameter("_id", RealColumnType.instance),
                SelectParameter("userId", RealColumnType.instance),
                SelectParameter("experimentId", RealColumnType.instance),
                SelectParameter("runAbility", IntegerColumnType.instance),
                SelectParameter("involvement", NullColumnType.instance),
            )
        ) as List<ExperimentAssignment>).filter {
            it.userId == user.rowId && it.runAbility && it.experimentId !in excludedExperimentIds
        }.map { it.experimentId }
        return (abTestExperimentsStorage.load(Experiment.getColumns()) as List<Experiment>)
            .filter { experiment ->
                experiment.projectId == project.rowId && experiment.experimentId in idList
            }
    }

    /**
     * Returns true only when the operator is known, the value's type is handled for that operator,
     * and the comparison holds; every other case falls through to false. For example, >= with Int
     * 3 and "2" gives true, while the same check with "2.5" fails in toInt and is logged, giving
     * false.
     */
    private fun compareValue(operator: String, value: String, eventValue: Any?): Boolean {
        try {
            when (operator) {
                "IN" -> if (eventValue is Int
                    || eventValue is Long
                    || eventValue is Double
                    || eventValue is String
                    || eventValue is JSONArray
                    || eventValue is VersionValue
                ) {
                    // The expected value must be a JSON array text; for example, ["US","DE"]
                    // contains "US". A Boolean value is not accepted by IN and yields false.
                    return JSONArray(value).contains(eventValue)
                }

                "NOT IN" -> if (eventValue is Int
                    || eventValue is Long
                    || eventValue is Double
                    || eventValue is String
                    || eventValue is JSONArray
                    || eventValue is VersionValue
                ) {
                    // Uses the same type gate as IN. A value of another type gives false, not
                    // true.
                    return !JSONArray(value).contains(eventValue)
                }

                "<" -> when (eventValue) {
                    is Int -> return eventValue < value.toInt()
                    is Long -> return eventValue < value.toLong()
                    is Double -> return eventValue < value.toDouble()
                    is VersionValue -> return VersionUtils.comparator.compare(
                        eventValue.version,
                        value
                    ) == -1
                }

                ">" -> when (eventValue) {
                    is Int -> return eventValue > value.toInt()
                    is Long -> return eventValue > value.toLong()
                    is Double -> return eventValue > value.toDouble()
                    is VersionValue -> return VersionUtils.comparator.compare(
                        eventValue.version,
                        value
                    ) == 1
                }

                "==" -> when (eventValue) {
                    is Int -> return eventValue == (value.toInt())
                    is Long -> return eventValue == (value.toLong())
                    is Double -> return eventValue == (value.toDouble())
                    is String -> return eventValue == value
                    is VersionValue -> return VersionUtils.comparator.compare(
                        eventValue.version,
                        value
                    ) == 0
                }

                "!=" -> when (eventValue) {
                    is Int -> return eventValue != value.toInt()
                    is Long -> return eventValue != value.toLong()
                    is Double -> return eventValue != value.toDouble()
                    is String -> return eventValue != value
                    is VersionValue -> return VersionUtils.comparator.compare(
                        eventValue.version,
                        value
                    ) != 0
                }

                ">=" -> when (eventValue) {
                    is Int -> return eventValue >= value.toInt()
                    is Long -> return eventValue >= value.toLong()
                    is Double -> return eventValue >= value.toDouble()
                    is VersionValue -> return when (VersionUtils.comparator.compare(
                        eventValue.version,
                        value
                    )) {
                        // Both greater and equal results count, so versions equal to the bound
                        // pass.
                        1, 0 -> true
                        else -> false
                    }

                }

                "<=" -> when (eventValue) {
                    is Int -> return eventValue <= value.toInt()
                    is Long -> return eventValue <= value.toLong()
                    is Double -> return eventValue <= value.toDouble()
                    is VersionValue -> return when (VersionUtils.comparator.compare(
                        eventValue.version,
                        value
                    )) {
                        -1, 0 -> true
                        else -> false
                    }
                }

                "boolean" -> when (eventValue) {
                    is Boolean -> return eventValue == value.toBoolean()
                }
            }
        } catch (e: Exception) {
            // Parse failures such as a bad number or bad JSON array text are logged here and
            // reported as a failed comparison.
            SdkLogger.instance.error("compare", e)
        }
        return false
    }
}
