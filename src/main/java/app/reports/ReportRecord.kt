/*
 * Holds one stored report and maps it to its row. params writes userId, the packages text and
 * uuid, and the row id goes in _id. The text is fixed once in the initializer; a text passed in is
 * kept as given and not checked against packages, so the two can differ.
 */
package app.reports

import analytics.storage.ColumnValue
import analytics.storage.NullColumnType
import analytics.storage.NumericColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import app.model.Entity
import app.storage.EventParam
import config.DeviceIdentifiers
import org.json.JSONArray
import org.json.JSONObject
import report.ReportInfoSerializer
import java.util.UUID

/**
 * A stored report of one user: a row of reports. packagesJson is {"packages":[…]}; when it is
 * null, it is built from packages. appKey and deviceIdentifiers are set before sending and are
 * not stored.
 */
class ReportRecord(
    override var id: Long,
    val userId: Long,
    packagesJson: String?,
    val packages: List<ReportInfo>,
    var uuid: String
) : Entity() {

    /**
     * For a new report: the id is -1, the JSON is built from packages, and uuid stays empty until
     * the caller assigns it.
     */
    constructor(userId: Long, packages: List<ReportInfo>) : this(-1, userId, null, packages, "")

    val packagesJson: String = packagesJson ?: JSONObject()
        .put("packages", JSONArray().apply { packages.forEach { put(ReportInfoSerializer.toJson(it)) } })
        .toString()

    var appKey: String? = null
    var deviceIdentifiers: DeviceIdentifiers? = null

    val name: String get() = uuid

    /**
     * Returns a new random UUID on each call and leaves uuid unchanged, so the caller must store
     * the result.
     */
    fun generateUuid(): String = UUID.randomUUID().toString()

    override fun getColumns(): List<SelectParameter> = listOf(
        SelectParameter("_id", RealColumnType),
        SelectParameter("userId", RealColumnType),
        SelectParameter("packagesJson", NullColumnType),
        SelectParameter("uuid", NumericColumnType)
    )

    override val params: List<EventParam>
        get() = listOf(
            EventParam("userId", ColumnValue.LongValue(userId)),
            EventParam("packagesJson", ColumnValue.StringOrNullValue(packagesJson)),
            EventParam("uuid", ColumnValue.StringValue(uuid))
        )
}
