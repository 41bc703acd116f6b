/*
 * Maps an experiment record to and from storage columns. The companion lists the column schema and
 * parses a JSON array of conditions. toEventParams flattens the fields into named values and
 * stores parameters and conditions as JSON text. fromEventParams goes the other way: it builds the
 * current values, overlays the incoming ones by name, then reads every field back out of that
 * merged list. A field missing from the input therefore keeps its current value.
 */
package app.dalromex

import analytics.backend.Parameter as ReportParameter
import analytics.storage.ColumnValue
import analytics.storage.IntegerColumnType
import analytics.storage.NumericColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import app.identity.ParametersParser
import app.logging.DevToDevLogger as Logger
import app.model.Entity
import app.storage.EventParam
import app.storage.findByName
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Experiment(
    override var rowId: Long = -1,
    var projectId: Long = -1,
    var experimentId: Long = -1,
    var creationDate: Long = 0,
    var updateDate: Long = -1,
    var completionDate: Long = 0,
    var isTesting: Boolean = false,
    var parameters: List<ReportParameter> = emptyList(),
    var conditions: List<Condition> = emptyList()
) : Entity() {

    companion object ExperimentSchema {
        /**
         * Lists nine columns including _id. toEventParams emits only the other eight, because the
         * row id is not part of its output.
         */
        fun getColumns(): List<SelectParameter> {
            val columnNames = ArrayList<SelectParameter>()

            columnNames.add(SelectParameter("_id", RealColumnType.instance))
            columnNames.add(SelectParameter("projectId", RealColumnType.instance))
            columnNames.add(SelectParameter("experimentId", RealColumnType.instance))
            columnNames.add(SelectParameter("creationDate", RealColumnType.instance))
            columnNames.add(SelectParameter("updateDate", RealColumnType.instance))
            columnNames.add(SelectParameter("completionDate", RealColumnType.instance))
            columnNames.add(SelectParameter("isTesting", IntegerColumnType.instance))
            columnNames.add(SelectParameter("parameters", NumericColumnType.instance))
            columnNames.add(SelectParameter("conditions", NumericColumnType.instance))

            return columnNames
        }

        fun parseConditions(jsonString: String?): List<Condition> {
            // The array is built outside the try, so malformed JSON text throws to the caller
            // instead of being logged here.
            val conditionsJsonArray = JSONArray(jsonString)
            val conditionArray: MutableList<Condition> = ArrayList<Condition>()

            try {
                var i = 0
                val length = conditionsJsonArray.length()
                while (i < length) {
                    val searchArray: MutableList<String> = ArrayList<String>()
                    // An element that is not an object makes this cast throw, which ends the whole
                    // loop. Conditions collected before that point are still returned.
                    val dataCondition = conditionsJsonArray.get(i) as JSONObject
                    var code: String? = null
                    var conditionsType: ConditionsType? = null
                    var comparison: Comparison? = null

                    if (!dataCondition.isNull("code")) {
                        code = dataCondition.getString("code")
                    }
                    if (!dataCondition.isNull("searchPath")) {
                        val searchPathJson = dataCondition.getJSONArray("searchPath")
                        var i2 = 0
                        val length2 = searchPathJson.length()
                        while (i2 < length2) {
                            val dataSearch = searchPathJson.get(i2)
                            // Path entries that are not strings are skipped. For example, ["a", 1]
                            // yields just ["a"].
                            if (dataSearch is String) {
                                searchArray.add(dataSearch)
                            }
                            i2++
                        }
                    }

                    if (!dataCondition.isNull("conditionsType")) {
                        val conditionsTypeStr = dataCondition.getString("conditionsType")
                        for (types in ConditionsType.values()) {
                            // Matched case-insensitively on type; an unknown type leaves
                            // conditionsType null, so the condition is dropped.
                            if (types.type.equals(conditionsTypeStr, ignoreCase = true)) {
                                conditionsType = types
                                break
                            }
                        }
                    }

                    if (!dataCondition.isNull("comparison")) {
                        val comparisonJson = dataCondition.getJSONObject("comparison")
                        // Both key and value must be present; otherwise comparison stays null and
                        // the condition is dropped below.
                        if (!comparisonJson.isNull("key") && !comparisonJson.isNull("value")) {
                            comparison = Comparison(
                                comparisonJson.getString("key"),
                                comparisonJson.getString("value")
                            )
                        }
                    }

                    // A condition is kept only when the code, the comparison and the type all
                    // parsed and the search path holds at least one string. A condition with an
                    // empty searchPath is discarded without any log.
                    if (code != null && comparison != null && conditionsType != null && searchArray.isNotEmpty()) {
                        conditionArray.add(
                            Condition(
                                code,
                                searchArray,
                                conditionsType,
                                comparison
                            )
                        )
                    }

                    i++
                }
            } catch (parseException: Exception) {
                Logger.error("parseConditionsParam ", parseException)
            }

            return conditionArray
        }
    }

    override fun getColumns(): List<SelectParameter> {
        return ExperimentSchema.getColumns()
    }

    override fun toEventParams(): List<EventParam> {
        val params = ArrayList<EventParam>()

        var parametersJsonString: String? = null
        // Each parameter becomes an object of the form {"key": ..., "values": {...}} in this
        // array.
        val jsonParameters = JSONArray()
        try {
            for (parameter in parameters) {
                val jsonObject = JSONObject()
                jsonObject.accumulate("key", parameter.key)

                val jsonValue = JSONObject()
                for (key in parameter.values.keys) {
                    jsonValue.accumulate(key, parameter.values[key])
                }
                jsonObject.accumulate("values", jsonValue)
                jsonParameters.put(jsonObject)
            }
        } catch (e: JSONException) {
            // After a failure the array keeps the parameters added so far, and that partial array
            // is still stored.
            Logger.error(
                "When trying to get json string from \n\t[getParameters] method\nan Error has occurred:",
                e
            )
        }
        // An empty parameter list is stored as the text [].
        parametersJsonString = jsonParameters.toString()

        var conditionsJsonString: String? = null
        val jsonConditions = JSONArray()
        try {
            for (condition in conditions) {
                // Each condition serializes itself. The stored text is parsed again by
                // parseConditions inside fromEventParams.
                jsonConditions.put(condition.toJson())
            }
        } catch (e: JSONException) {
            Logger.error(
                "When trying to get json string from \n\t[getConditions] method\nan Error has occurred:",
                e
            )
        }
        conditionsJsonString = jsonConditions.toString()

        // rowId is not emitted. These eight names must match the ones that fromEventParams looks
        // up.
        params.add(EventParam("projectId", ColumnValue.LongValue(projectId)))
        params.add(EventParam("experimentId", ColumnValue.LongValue(experimentId)))
        params.add(EventParam("creationDate", ColumnValue.LongValue(creationDate)))
        params.add(EventParam("updateDate", ColumnValue.LongValue(updateDate)))
        params.add(EventParam("completionDate", ColumnValue.LongValue(completionDate)))
        params.add(EventParam("isTesting", ColumnValue.BooleanValue(isTesting)))
        params.add(EventParam("parameters", ColumnValue.StringValue(parametersJsonString)))
        params.add(EventParam("conditions", ColumnValue.StringValue(conditionsJsonString)))

        return params
    }

    override fun fromEventParams(eventParams: List<EventParam>) {
        // Starting from the current values means that any column absent from eventParams keeps its
        // value through the round trip.
        val columns = toEventParams()
        // copy over every incoming value that differs from the current one
        for (param in eventParams) {
            // Names that are not among the eight columns, such as _id, are ignored. When an
            // incoming name appears twice, the later value wins.
            val column = columns.firstOrNull { it.name == param.name && it.value != param.value }
            column?.value = param.value
        }

        val projectIdColumn = findByName(columns, "projectId")
        if (projectIdColumn != null) {
            // Each cast assumes the incoming value has the same ColumnValue subtype that
            // toEventParams uses; a different subtype throws ClassCastException.
            projectId = (projectIdColumn.value as ColumnValue.LongValue).value
        }

        val experimentIdColumn = findByName(columns, "experimentId")
        if (experimentIdColumn != null) {
            experimentId = (experimentIdColumn.value as ColumnValue.LongValue).value
        }

        val creationDateColumn = findByName(columns, "creationDate")
        if (creationDateColumn != null) {
            creationDate = (creationDateColumn.value as ColumnValue.LongValue).value
        }

        val updateDateColumn = findByName(columns, "updateDate")
        if (updateDateColumn != null) {
            updateDate = (updateDateColumn.value as ColumnValue.LongValue).value
        }

        val completionDateColumn = findByName(columns, "completionDate")
        if (completionDateColumn != null) {
            completionDate = (completionDateColumn.value as ColumnValue.LongValue).value
        }

        val isTestingColumn = findByName(columns, "isTesting")
        if (isTestingColumn != null) {
            isTesting = (isTestingColumn.value as ColumnValue.BooleanValue).value
        }

        val parametersColumn = findByName(columns, "parameters")
        if (parametersColumn != null) {
            val jsonString = (parametersColumn.value as ColumnValue.StringValue).value
            // A string that is not a JSON array throws from here uncaught, whereas a bad condition
            // element is only logged.
            parameters =
                ParametersParser().parse(
                    JSONArray(jsonString)
                )
        }

        val conditionsColumn = findByName(columns, "conditions")
        if (conditionsColumn != null) {
            val jsonString = (conditionsColumn.value as ColumnValue.StringValue).value
            // parseConditions drops invalid conditions instead of failing the load.
            conditions = ExperimentSchema.parseConditions(jsonString)
        }
    }
}
