/*
 * Keeps an in-memory list of entities for one database table and mirrors each write into that
 * table through the shared EventDatabase. The list acts as a lazy cache. load queries the table
 * only while the list is empty, turns each row into a typed entity chosen by the table name, and
 * afterwards returns the cached list without querying. save, deleteBatch, update and clear change
 * the table and the cache together, so the cache stays in step only when writes go through these
 * methods. save triggers a first load itself, so appending a row never leaves the cache holding
 * only that row.
 */
package app.storage

import analytics.backend.Parameter as ReportParameter
import analytics.backend.UserProperties
import analytics.storage.ColumnValue
import analytics.storage.ComparisonOperator
import analytics.storage.SelectParameter
import app.dalromex.DalroMexProject
import app.dalromex.Experiment
import app.dalromex.ExperimentAssignment
import app.dalromex.ExperimentMarker
import app.analytics.fromValue
import app.identity.ParametersParser
import app.logging.DevToDevLogger
import app.payment.PaymentMark
import app.payment.RestoreMark
import app.reports.ReportInfo
import app.reports.ReportRecord
import app.tutorial.TutorStepEntity
import app.wallet.CurrencyRecord
import app.wallet.FlowType
import app.wallet.TransactionRecord
import app.model.CustomUuidEntity
import app.model.DeviceIdentifiers
import app.model.Entity
import app.model.Project
import app.model.SdkTools
import app.model.User
import app.model.UserEvent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import analytics2.PeopleCard
import analytics2.PeopleJson

/**
 * Each instance is bound to one table name for its lifetime. That name scopes every database call
 * and picks the row decoder in load.
 */
internal open class ModelTable(
    private val tableName: String,
    private val dataBase: EventDatabase
) : EventRepository {
    /**
     * Cached entities of this table. Outside code cannot replace the list, but it can change its
     * contents, and load hands back this same list object.
     */
    var models = ArrayList<Entity>()
        private set

    /**
     * The cache is emptied before the table. The delete passes an empty condition list, so which
     * rows go is decided by how EventDatabase treats JEST_ONE with no conditions.
     */
    override fun clear() {
        models.clear()
        dataBase.deleteWhere(tableName, listOf<EventParam>(), ComparisonOperator.JEST_ONE)
    }

    /**
     * Returns the count reported by EventDatabase.deleteWhere. The cache is adjusted by matching
     * ids from dbModels, while the rows deleted in the table are chosen only by whereValues and
     * removerPattern. Cache and table agree only when both inputs describe the same set.
     */
    override fun deleteBatch(
        dbModels: List<Entity>,
        whereValues: List<EventParam>,
        removerPattern: ComparisonOperator
    ): Int {
        // Remove objects
        if (removerPattern === ComparisonOperator.EXCEPT_ONE) {
            // With EXCEPT_ONE the cache keeps only entities whose id appears in dbModels, in
            // dbModels order. For cached ids 1, 2, 3 and dbModels ids 3, 2, the cache becomes 3,
            // 2. A duplicated id in dbModels adds the matching cached entity once per occurrence.
            val keptModels: MutableList<Entity> = ArrayList()
            for (db in dbModels) {
                for (dirty in models) {
                    if (dirty.id == db.id) {
                        keptModels.add(dirty)
                    }
                }
            }
            // Clearing and refilling keeps the same list object, so a caller holding the list from
            // load sees the change.
            models.clear()
            models.addAll(keptModels)
        } else {
            // For every other operator, each entity in dbModels removes at most one cached entity
            // with the same id. Ids not in the cache are ignored, so two cached entries sharing an
            // id need two dbModels entries to both go.
            for (db in dbModels) {
                // The search runs over a snapshot copy of the cache and takes only the first
                // entity whose id matches.
                val dirty: Entity? = ArrayList(models).firstOrNull { it.id == db.id  }
                if (dirty != null) {
                    // remove uses equals, so it drops the first cached element equal to the one
                    // found.
                    models.remove(dirty)
                }
            }
        }
        return dataBase.deleteWhere(tableName, whereValues, removerPattern)
    }

    /**
     * Appends a row and the entity to the cache. dbModel is changed in place to carry the id
     * returned by insertRow.
     */
    override fun save(dbModel: Entity) {
        // Loading first matters because load only queries while the cache is empty. Without it,
        // the new entity would make the cache non-empty, and existing rows would never be read
        // into it. The columns to select come from the entity being saved.
        if (models.size == 0) {
            load(dbModel.getColumns())
        }
        // The row is written from dbModel.params before the id is set on the entity.
        val id = dataBase.insertRow(tableName, dbModel.params)
        dbModel.id = id
        models.add(dbModel)
    }

    /**
     * Queries only when the cache is empty; otherwise selectParameter is ignored and the cached
     * list is returned as is. A table with no rows leaves the cache empty, so each later call
     * queries again.
     */
    override fun load(selectParameter: List<SelectParameter>): List<Entity> {
        if (models.size == 0) {
            // Passes an empty condition list, so which rows are read depends only on
            // selectParameter and the table.
            val loaded = dataBase.query(tableName, selectParameter, listOf<EventParam>())
            for (r in loaded) {
                // Each branch tests whether its literal contains tableName, and the first literal
                // that holds the table name picks the decoder. For tableName
                // abTestExperimentsState, the literal abTestExperiments does not contain it, so
                // rows fall through to the state branch. In branches that read columns directly, a
                // column whose ColumnValue variant differs from the cast makes load throw.
                val dbModel: Entity = when {
                    "projects".contains(tableName) -> {
                        Project.fromRecords(r)
                    }
                    "users".contains(tableName) -> {
                        User.fromRecords(r)
                    }
                    "deviceIdentifiers".contains(tableName) -> {
                        DeviceIdentifiers.fromRecords(r)
                    }

                    "events".contains(tableName) -> {
                        UserEvent.fromRecords(r)
                    }

                    "reports".contains(tableName) -> {
                        // A null packagesJson yields an empty reportsInfo list. A non-null value
                        // must be a JSON object with a packages array; parse errors there are not
                        // caught and propagate out of load.
                        val packagesJson = (r.find("packagesJson") as ColumnValue.StringOrNullValue).value
                        var reportsInfo: MutableList<ReportInfo> = mutableListOf()
                        if (packagesJson != null) {
                            val jsonObject = JSONObject(packagesJson)
                            val packagesJsonArray = jsonObject.getJSONArray("packages")

                            //region Report info for loop
                            for (j in 0 until packagesJsonArray.length()) {
                                val reportInfoDataJson =
                                    packagesJsonArray[j] as JSONObject

                                // Each field below is read in its own try block, so one bad field
                                // is logged and replaced by a default without dropping the
                                // package. Required strings default to an empty string, optional
                                // ones to null, and sdkCodeVersion to 0. A missing key, or a JSON
                                // null cast to String, throws and ends in the default.
                                val language = try {
                                    reportInfoDataJson["language"] as String
                                } catch (e: Exception) {
                                    DevToDevLogger.instance.error("", e)
                                    ""
                                }

                                val appVersion = try {
                                    reportInfoDataJson["appVersion"] as String?
                                } catch (e: Exception) {
                                    DevToDevLogger.instance.error("", e)
                                    null
                                }

                                val appBuildVersion = try {
                                    reportInfoDataJson["appBuildVersion"] as String?
                                } catch (e: Exception) {
                                    DevToDevLogger.instance.error("", e)
                                    null
                                }

                                val sdkVersion = try {
                                    reportInfoDataJson["sdkVersion"] as String
                                } catch (e: Exception) {
                                    DevToDevLogger.instance.error("", e)
                                    ""
                                }

                                val sdkCodeVersion = try {
                                    // getLong also accepts a number stored as text. A missing key
                                    // or a non-numeric value gives 0.
                                    reportInfoDataJson.getLong("sdkCodeVersion")
                                } catch (e: Exception) {
                                    DevToDevLogger.instance.error("", e)
                                    0L
                                }

                                val engine = try {
                                    reportInfoDataJson["engine"] as String
                                } catch (e: Exception) {
                                    DevToDevLogger.instance.error("", e)
                                    ""
                                }

                                val installationSource = try {
                                    // A missing key and a JSON null both give an empty string here
                                    // without logging; only a non-string value reaches the catch.
                                    if (!reportInfoDataJson.isNull("installationSource")) {
                                        reportInfoDataJson["installationSource"] as String
                                    } else {
                                        ""
                                    }
                                } catch (e: Exception) {
                                    DevToDevLogger.instance.error("", e)
                                    ""
                                }

                                val bundleId = try {
                                    reportInfoDataJson["bundle"] as String?
                                } catch (e: Exception) {
                                    DevToDevLogger.instance.error("", e)
                                    null
                                }

                                // Any failure, such as a missing events array, gives null rather
                                // than an empty list. A ReportInfo with null events therefore
                                // differs from one built from an empty array. Elements are stored
                                // as their toString text, so non-string entries are kept.
                                val events = try {
                                    val eventsJsonArray =
                                        reportInfoDataJson.getJSONArray("events")
                                    val eventsToSend: MutableList<String> =
                                        mutableListOf()
                                    for (k in 0 until eventsJsonArray.length()) {
                                        val eventName =
                                            eventsJsonArray[k].toString()
                                        eventsToSend.add(eventName)
                                    }
                                    eventsToSend
                                } catch (e: Exception) {
                                    DevToDevLogger.instance.error("", e)
                                    null
                                }

                                val reportInfo = ReportInfo(
                                    language,
                                    appVersion,
                                    appBuildVersion,
                                    sdkVersion,
                                    sdkCodeVersion,
                                    bundleId,
                                    engine,
                                    installationSource,
                                    events
                                )

                                reportsInfo.add(reportInfo)
                            }
                            //endregion
                        }

                        val _id = (r.find("_id") as ColumnValue.LongValue).value
                        val userId = (r.find("userId") as ColumnValue.LongValue).value
                        val uuid = (r.find("uuid") as ColumnValue.StringValue).value

                        ReportRecord(
                            _id,
                            userId,
                            packagesJson,
                            reportsInfo,
                            uuid
                        )
                    }

                    "currencyAccrualResources".contains(tableName) -> {
                        val _id = (r.find("_id") as ColumnValue.LongValue).value
                        val userId = (r.find("userId") as ColumnValue.LongValue).value
                        val type = fromValue((r.find("type") as ColumnValue.LongValue).value)
                        val name = (r.find("name") as ColumnValue.StringValue).value
                        val amount = (r.find("amount") as ColumnValue.LongValue).value
                        val source = (r.find("source") as ColumnValue.StringValue).value
                        val timestamp = (r.find("timestamp") as ColumnValue.LongValue).value

                        TransactionRecord(
                            _id,
                            userId,
                            type,
                            name,
                            amount,
                            source,
                            timestamp
                        )
                    }

                    "levelResource".contains(tableName) -> {
                        val _id = (r.find("_id") as ColumnValue.LongValue).value
                        val userId = (r.find("userId") as ColumnValue.LongValue).value
                        val type = (r.find("type") as ColumnValue.LongValue).value
                        // first throws NoSuchElementException when no FlowType has the stored
                        // value, which aborts the whole load.
                        val flowType = FlowType.values().first { it.value == type }
                        val name = (r.find("name") as ColumnValue.StringValue).value
                        val amount = (r.find("amount") as ColumnValue.LongValue).value

                        CurrencyRecord(
                            _id,
                            userId,
                            flowType,
                            name,
                            amount
                        )
                    }

                    "paymentMarks".contains(tableName) -> {
                        val _id = (r.find("_id") as ColumnValue.LongValue).value
                        val projectId = (r.find("projectId") as ColumnValue.LongValue).value
                        val orderId = (r.find("orderId") as ColumnValue.StringValue).value

                        PaymentMark(
                            _id,
                            projectId,
                            orderId
                        )
                    }
                    
                    "tutorialMarkEntry".contains(tableName) -> {
                        val _id = (r.find("_id") as ColumnValue.LongValue).value
                        val userId = (r.find("userId") as ColumnValue.LongValue).value
                        val step = (r.find("step") as ColumnValue.IntValue).value

                        TutorStepEntity(
                            _id,
                            userId,
                            step
                        )
                    }
                    "peopleCards".contains(tableName) -> {
                        // The json column is handed to PeopleCard both as raw text and as the
                        // properties parsed from it.
                        val jsonParams = (r.find("json") as ColumnValue.StringValue).value
                        val changedKeys = (r.find("changedKeys") as ColumnValue.StringValue).value
                        val _id = (r.find("_id") as ColumnValue.LongValue).value
                        val userId = (r.find("userId") as ColumnValue.LongValue).value

                        val props = PeopleJson.fromJson(jsonParams)

                        val changedKeysList = ArrayList<String>()
                        // An empty stored string means no changed keys and skips parsing.
                        // Otherwise the value must be a JSON array of strings, and a non-string
                        // element makes the cast throw.
                        if (changedKeys != "") {
                            val changedKeysJsonArray = JSONArray(changedKeys)
                            for (j in 0 until changedKeysJsonArray.length()) {
                                val key = changedKeysJsonArray[j] as String
                                changedKeysList.add(key)
                            }
                        }

                        val updated = (r.find("updated") as ColumnValue.BooleanValue).value
                        val cleared = (r.find("cleared") as ColumnValue.BooleanValue).value

                        PeopleCard(
                            _id,
                            userId,
                            jsonParams,
                            props,
                            changedKeysList,
                            updated,
                            cleared
                        )
                    }

                    "sdkTools".contains(tableName) -> {
                        SdkTools.fromRecords(r)
                    }
                    "devToDevUuid".contains(tableName) -> {
                        CustomUuidEntity.fromRecords(r)
                    }

                    "subscriptions".contains(tableName) -> {
                        val _id = (r.find("_id") as ColumnValue.LongValue).value
                        val projectId = (r.find("projectId") as ColumnValue.LongValue).value
                        val sendRestoreEvent =
                            (r.find("alreadySendRestoreEvent") as ColumnValue.BooleanValue).value

                        RestoreMark(
                            _id,
                            projectId,
                            sendRestoreEvent
                        )
                    }

                    "abTestProject".contains(tableName) -> {
                        val _id = (r.find("_id") as ColumnValue.LongValue).value
                        val projectId = (r.find("projectId") as ColumnValue.LongValue).value
                        val version = (r.find("version") as ColumnValue.LongValue).value

                        val userPropertiesString =
                            (r.find("userProperties") as ColumnValue.StringOrNullValue).value

                        // A null column gives null properties. Malformed JSON or a missing country
                        // key raises JSONException, which is logged and also gives null; other
                        // exceptions are not caught.
                        val userProperties = userPropertiesString?.let {
                            try {
                                val jsonObject = JSONObject(it)
                                UserProperties(jsonObject.getString("country"))
                            } catch (e: JSONException) {
                                DevToDevLogger.instance.error("When trying to get json string from \n\t[$userPropertiesString] object\nan Error has occurred:",
                                    e)
                                null
                            }
                        }
                        DalroMexProject(
                            _id,
                            projectId,
                            version,
                            userProperties
                        )
                    }

                    "abTestExperiments".contains(tableName) -> {
                        val _id = (r.find("_id") as ColumnValue.LongValue).value
                        val projectId = (r.find("projectId") as ColumnValue.LongValue).value
                        val experimentId = (r.find("experimentId") as ColumnValue.LongValue).value
                        val creationDate = (r.find("creationDate") as ColumnValue.LongValue).value
                        val updateDate = (r.find("updateDate") as ColumnValue.LongValue).value
                        val completionDate = (r.find("completionDate") as ColumnValue.LongValue).value
                        val isTesting = (r.find("isTesting") as ColumnValue.BooleanValue).value

                        val parametersJsonString =
                            (r.find("parameters") as ColumnValue.StringValue).value
                        // The parameters column must hold a JSON array; a parse failure here is
                        // not caught.
                        val parameters: List<ReportParameter> =
                            ParametersParser().parse(JSONArray(parametersJsonString))

                        val conditionsJsonString =
                            (r.find("conditions") as ColumnValue.StringValue).value
                        val conditions = Experiment.parseConditions(conditionsJsonString)

                        Experiment(
                            _id,
                            projectId,
                            experimentId,
                            creationDate,
                            updateDate,
                            completionDate,
                            isTesting,
                            parameters,
                            conditions
                        )
                    }

                    "abTestExperimentsState".contains(tableName) -> {
                        val _id = (r.find("_id") as ColumnValue.LongValue).value
                        val userId = (r.find("userId") as ColumnValue.LongValue).value
                        val experimentId = (r.find("experimentId") as ColumnValue.LongValue).value
                        val runAbility = (r.find("runAbility") as ColumnValue.BooleanValue).value
                        val involvementString = (r.find("involvement") as ColumnValue.StringOrNullValue).value

                        // Follows the same pattern as the project branch. A null column, or a
                        // JSONException from a missing id or group, gives a null involvement with
                        // the error logged.
                        val involvement = involvementString?.let {
                            try {
                                val jsonObject = JSONObject(it)
                                ExperimentMarker(
                                    jsonObject.getLong("id"),
                                    jsonObject.getString("group")
                                )
                            } catch (ex: JSONException) {
                                DevToDevLogger.instance.error("EventExperiment", ex)
                                null
                            }
                        }

                        ExperimentAssignment(
                            _id,
                            userId,
                            experimentId,
                            runAbility,
                            involvement
                        )
                    }

                    else -> {
                        // Reached only when a row exists. An unknown table name with no rows
                        // returns an empty list instead of throwing.
                        throw UnsupportedOperationException("DbModel with tableName $tableName has no associated object")
                    }
                }
                // Rows are added one by one. An exception mid-loop leaves the rows decoded so far
                // in the cache, and later calls return that partial list without querying again.
                models.add(dbModel)
            }
        }
        return models
    }

    /**
     * The table is updated first, whatever the cache holds, and the entity is then located in the
     * cache with equals. If found, its params are applied to itself, it replaces the cached
     * element, and the count from updateWhere is returned. If not found, -1 is returned even
     * though the table update already ran.
     */
    override fun update(whereValues: List<EventParam>, db: Entity): Int? {
        val updated = dataBase.updateWhere(tableName, whereValues, db.params)
        val index = models.indexOf(db)
        return if (index != -1) {
            db.applyParams(db.params)
            models[index] = db
            updated
        } else {
            -1
        }
    }
}
