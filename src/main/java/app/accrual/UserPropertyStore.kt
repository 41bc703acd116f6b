/*
 * Stores one PeopleCard row per user in the event repository and edits the current user's row: its
 * properties map, a JSON copy of that map, a changedKeys list, and the updated and cleared flags.
 * Each public method first gets the row from getCurrentRecord, which creates and saves an empty
 * row when the current user has none. It then changes the row and writes it back, matched on its
 * _id. Value writes go through saveRecord, which rebuilds the JSON, sets updated and runs the
 * update callback. Callbacks are plain fields, run synchronously on the calling thread.
 */
package app.accrual

import account.UserManager
import analytics.storage.ColumnValue
import analytics.storage.ComparisonOperator
import analytics.storage.IntegerColumnType
import analytics.storage.NumericColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import app.logging.DevToDevLogger as Logger
import app.model.User
import app.storage.EventParam
import app.storage.EventRepository
import app.user.UserAttribute
import analytics2.PeopleCard
import analytics2.PeopleJson
import analytics2.PeopleParameter
import analytics2.PeopleParameterEmpty
import analytics2.PeopleParameterText

internal class UserPropertyStore(
    private val stateManager: UserManager,
    private val peopleRepository: EventRepository
) : SyncController {

    /**
     * Set by setOnStart and run only by resume.
     */
    private var refreshCallback: (() -> Unit)? = null
    private var completionCallback: (() -> Unit)? = null
    /**
     * Set by setOnResume, but run after saveRecord and pause, not by resume.
     */
    private var updateCallback: (() -> Unit)? = null

    @Suppress("UNCHECKED_CAST")
    override fun deleteForUsers(users: List<User>) {
        val ids = users.map { it.id }
        // Every stored row is loaded and then filtered in memory by user id, so an empty users
        // list matches nothing.
        val records = (peopleRepository.load(
            listOf(
                SelectParameter("_id", RealColumnType.Companion.instance),
                SelectParameter("userId", RealColumnType.Companion.instance),
                SelectParameter("json", NumericColumnType.Companion.instance),
                SelectParameter("changedKeys", NumericColumnType.Companion.instance),
                SelectParameter("updated", IntegerColumnType.Companion.instance),
                SelectParameter("cleared", IntegerColumnType.Companion.instance)
            )
        ) as List<PeopleCard>).filter { it.userId in ids }
        val params = records.map {
            EventParam(
                "_id", ColumnValue.LongValue(it.idKey)
            )
        }

        // The guard skips the delete call when no row matched, for example for users who never
        // stored a property.
        if (params.isNotEmpty()) peopleRepository.deleteBatch(
            records, params, ComparisonOperator.JEST_ONE
        )
    }

    override fun putValue(key: String, value: PeopleParameter) {
        val record = getCurrentRecord()
        // Writing a value equal to the stored one does nothing: no save, no changedKeys entry, no
        // log line and no callback.
        if (record.properties[key] != value) {
            record.properties[key] = value
            // Each key is listed once: with changedKeys ["a"], putting "b" twice leaves ["a",
            // "b"].
            if (!record.changedKeys.contains(key)) record.changedKeys.add(key)
            saveRecord(record)
            Logger.instance.info(
                "Value [${PeopleParameterText.format(value)}] for the key [$key] was set successfully",
                null
            )
        }
    }

    override fun isEnabled(): Boolean {
        // Reads true after any saveRecord and false after start.
        return getCurrentRecord().updated
    }

    override fun setOnStart(block: (() -> Unit)?) {
        refreshCallback = block
    }

    override fun setOnStop(block: (() -> Unit)?) {
        completionCallback = block
    }

    override fun start() {
        val record = getCurrentRecord()
        // Only the flag changes; properties and JSON stay as stored, so isEnabled reads false
        // until the next putValue or stop.
        record.updated = false
        peopleRepository.update(
            listOf(EventParam("_id", ColumnValue.LongValue(record.idKey))),
            record
        )
    }

    override fun stop() {
        val record = getCurrentRecord()
        val emptyKeys = mutableListOf<String>()
        // Keys are gathered first and removed after the loop, so the map is not changed while it
        // is being iterated.
        for ((key, v) in record.properties) {
            when (v) {
                is PeopleParameterEmpty -> {
                    emptyKeys.add(key)
                }
                else -> {}
            }
        }
        for (k in emptyKeys) record.properties.remove(k)
        // saveRecord sets updated to true even when no key was removed.
        saveRecord(record)
    }

    override fun pause() {
        val record = getCurrentRecord()
        // Keep only the properties that match a predefined user attribute
        val properties = mutableMapOf<String, PeopleParameter>()
        for ((key, v) in record.properties) {
            // The match ignores letter case, so a key that differs from an attribute key only in
            // case is kept.
            val attribute = UserAttribute.values().find { key.equals(it.key, true) }
            if (attribute != null) properties[key] = v
        }
        record.properties = properties
        // The JSON is rebuilt here because this path calls update directly instead of saveRecord,
        // which leaves updated and changedKeys as they were.
        record.json = PeopleJson.toJsonArray(properties)
        peopleRepository.update(
            listOf(EventParam("_id", ColumnValue.LongValue(record.idKey))),
            record
        )
        getUpdateCallback()?.invoke()
    }

    override fun isRunning(): Boolean {
        return getCurrentRecord().cleared
    }

    override fun resume() {
        getRefreshCallback()?.invoke()
    }

    override fun getCustomPropertyCount(): Int {
        // Counts the properties that are not predefined user attributes
        val properties = mutableMapOf<String, PeopleParameter>()
        for ((key, v) in getCurrentRecord().properties) {
            val attribute = UserAttribute.values().find { key.equals(it.key, true) }
            // This is the opposite of pause's filter. With three properties, one of which matches
            // an attribute, the result is 2.
            if (attribute == null) properties[key] = v
        }
        return properties.size
    }

    override fun setOnResume(block: (() -> Unit)?) {
        updateCallback = block
    }

    override fun reload() {
        val record = getCurrentRecord()
        // Only changedKeys is cleared, so getAllValues(false) returns an empty map until the next
        // changed put.
        record.changedKeys.clear()
        peopleRepository.update(
            listOf(EventParam("_id", ColumnValue.LongValue(record.idKey))),
            record
        )
    }

    override fun getAllValues(all: Boolean): Map<String, PeopleParameter> {
        val record = getCurrentRecord()
        // Filtering walks properties, so a key still in changedKeys but removed by stop or pause
        // is not returned.
        return if (all) record.properties else record.properties.filterKeys { record.changedKeys.contains(it) }
    }

    override fun commit() {
        val record = getCurrentRecord()
        // Clears the flag so isRunning reads false; no callback runs.
        record.cleared = false
        peopleRepository.update(
            listOf(EventParam("_id", ColumnValue.LongValue(record.idKey))),
            record
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun getCurrentRecord(): PeopleCard {
        val user = stateManager.getCurrentUser()
        val records = peopleRepository.load(
            listOf(
                SelectParameter("_id", RealColumnType.Companion.instance),
                SelectParameter("userId", RealColumnType.Companion.instance),
                SelectParameter("json", NumericColumnType.Companion.instance),
                SelectParameter("changedKeys", NumericColumnType.Companion.instance),
                SelectParameter("updated", IntegerColumnType.Companion.instance),
                SelectParameter("cleared", IntegerColumnType.Companion.instance)
            )
        ) as List<PeopleCard>
        // If several rows share the user id, the first one loaded is used.
        var record = records.firstOrNull { it.userId == user.id }
        if (record == null) {
            // No record yet for the current user: create one with default values
            record = PeopleCard(userId = user.id)
            // The new row is saved right away, so later calls load it instead of creating another.
            peopleRepository.save(record)
        }
        return record
    }

    private fun saveRecord(record: PeopleCard) {
        // The JSON column is regenerated from the whole properties map on every save.
        record.json = PeopleJson.toJsonArray(record.properties)
        record.updated = true
        peopleRepository.update(
            listOf(EventParam("_id", ColumnValue.LongValue(record.idKey))),
            record
        )
        getUpdateCallback()?.invoke()
    }

    private fun getRefreshCallback(): (() -> Unit)? {
        return refreshCallback
    }

    private fun getUpdateCallback(): (() -> Unit)? {
        return updateCallback
    }
}
