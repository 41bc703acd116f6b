/*
 * Maps a user to and from its table row. params lists every stored column except _id, in the order
 * of columns(). fromRecords reads the columns back by name and passes them to the constructor by
 * position, so a new field needs an entry in params, in columns() and in fromRecords, in
 * constructor order for the last. balanceSent is not in params, so a user read from the table
 * starts with it set to false.
 */
package app.model

import analytics.storage.BlobColumnType
import analytics.storage.ColumnValue
import analytics.storage.IntegerColumnType
import analytics.storage.NullColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import analytics.storage.SelectRecords
import analytics.storage.TextColumnType
import app.storage.EventParam

/**
 * A row of the users table. newUser is the isDefaultUser column: the user made for the device id,
 * which a later user id renames instead of replacing.
 */
class User(
    override var id: Long = -1,
    var projectId: Long,
    var level: Int = 1,
    var sessionId: Long? = null,
    var userId: String? = null,
    var previousUserId: String? = null,
    var lastForegroundTime: Long? = null,
    var lastBackgroundTime: Long? = null,
    var newUser: Boolean = false,
    var isResourceAggregationEnable: Boolean = false
) : Entity() {

    /** Whether the current balance was already sent in this session; kept in memory only. */
    var balanceSent = false

    /**
     * These read other fields: isRegistered returns newUser, displayName returns userId, and
     * lastTimestamp returns the last foreground time.
     */
    val isRegistered: Boolean get() = newUser
    val displayName: String? get() = userId
    val lastTimestamp: Long? get() = lastForegroundTime

    /**
     * A null userId gives an empty string rather than null.
     */
    fun getName(): String = userId ?: ""
    fun setResourceAggregation(enable: Boolean) { isResourceAggregationEnable = enable }
    /**
     * True once previousUserId is set, whatever userId holds.
     */
    fun isLoggedIn(): Boolean = previousUserId != null

    override fun getColumns(): List<SelectParameter> = columns()

    /**
     * Nullable fields use the OrNull value types, and newUser is stored in the isDefaultUser
     * column.
     */
    override val params: List<EventParam>
        get() = listOf(
            EventParam("projectId", ColumnValue.LongValue(projectId)),
            EventParam("level", ColumnValue.IntValue(level)),
            EventParam("sessionId", ColumnValue.LongOrNullValue(sessionId)),
            EventParam("userId", ColumnValue.StringOrNullValue(userId)),
            EventParam("previousUserId", ColumnValue.StringOrNullValue(previousUserId)),
            EventParam("lastForegroundTime", ColumnValue.LongOrNullValue(lastForegroundTime)),
            EventParam("lastBackgroundTime", ColumnValue.LongOrNullValue(lastBackgroundTime)),
            EventParam("isDefaultUser", ColumnValue.BooleanValue(newUser)),
            EventParam("isResourceAggregationEnable", ColumnValue.BooleanValue(isResourceAggregationEnable))
        )

    companion object {
        // The column names match the EventParam names in params, plus _id; fromRecords looks
        // values up by these names.
        fun columns(): List<SelectParameter> = listOf(
            SelectParameter("_id", RealColumnType),
            SelectParameter("projectId", RealColumnType),
            SelectParameter("level", TextColumnType),
            SelectParameter("sessionId", BlobColumnType),
            SelectParameter("userId", NullColumnType),
            SelectParameter("previousUserId", NullColumnType),
            SelectParameter("lastForegroundTime", BlobColumnType),
            SelectParameter("lastBackgroundTime", BlobColumnType),
            SelectParameter("isDefaultUser", IntegerColumnType),
            SelectParameter("isResourceAggregationEnable", IntegerColumnType)
        )

        // The arguments are positional and follow the constructor: _id, projectId, level,
        // sessionId, userId, previousUserId, the two times, isDefaultUser into newUser, then the
        // aggregation flag. Each cast throws ClassCastException if the record holds a different
        // value type.
        fun fromRecords(records: SelectRecords): Entity = User(
            (records["_id"] as ColumnValue.LongValue).value,
            (records["projectId"] as ColumnValue.LongValue).value,
            (records["level"] as ColumnValue.IntValue).value,
            (records["sessionId"] as ColumnValue.LongOrNullValue).value,
            (records["userId"] as ColumnValue.StringOrNullValue).value,
            (records["previousUserId"] as ColumnValue.StringOrNullValue).value,
            (records["lastForegroundTime"] as ColumnValue.LongOrNullValue).value,
            (records["lastBackgroundTime"] as ColumnValue.LongOrNullValue).value,
            (records["isDefaultUser"] as ColumnValue.BooleanValue).value,
            (records["isResourceAggregationEnable"] as ColumnValue.BooleanValue).value
        )
    }
}
