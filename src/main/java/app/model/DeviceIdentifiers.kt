/*
 * Holds one stored row of device identifiers for a project and maps it to and from the storage
 * layer's column values. Rows are read by fromRecords, which casts each named column to a fixed
 * ColumnValue subtype and builds an instance. Writes go through params: its getter builds a
 * name/value list from the fields, and its setter merges incoming values into that list and copies
 * them back into the fields. Companion.columns lists the column names to select, including _id,
 * which feeds idKey but is not part of params. equals and hashCode cover the same eight fields, so
 * they stay consistent with each other.
 */
package app.model

import analytics.storage.BlobColumnType
import analytics.storage.ColumnValue
import analytics.storage.NullColumnType
import analytics.storage.NumericColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import analytics.storage.SelectRecords
import app.storage.EventParam
import app.storage.findByName

/**
 * idKey defaults to -1L when not supplied, and fromRecords fills it from the _id column. Every
 * field is a var so the params setter can rewrite it in place.
 */
class DeviceIdentifiers(
    override var idKey: Long = -1L,
    var projectId: Long,
    var deviceIdentifier: String,
    var previousDeviceIdentifier: String? = null,
    var devtodevId: Long? = null,
    var crossPlatformDevtodevId: Long? = null,
    var devtodevIdTimestamp: Long? = null,
    var uuid: String
) : Entity(){

    /**
     * Delegates to the companion getter, which builds a new list on each call.
     */
    override fun getColumns(): List<SelectParameter> =
        Companion.columns

    /**
     * The getter builds a fresh list from the fields on every read, so editing items of a returned
     * list changes nothing in the entity; changes must be assigned back through the setter. idKey
     * is left out, so the setter can never change it.
     */
    override var params: MutableList<EventParam>
        get() = mutableListOf(
            EventParam("projectId", ColumnValue.LongValue(projectId)),
            EventParam("deviceIdentifier", ColumnValue.StringValue(deviceIdentifier)),
            EventParam("previousDeviceIdentifier", ColumnValue.StringOrNullValue(previousDeviceIdentifier)),
            EventParam("devtodevId", ColumnValue.LongOrNullValue(devtodevId)),
            EventParam("crossPlatformDevtodevId", ColumnValue.LongOrNullValue(crossPlatformDevtodevId)),
            EventParam("devtodevIdTimestamp", ColumnValue.LongOrNullValue(devtodevIdTimestamp)),
            EventParam("uuid", ColumnValue.StringValue(uuid))
        )
        set(eventParams) {
            // Apply changed values to the current params, then copy them back into the fields
            val currentParams = params
            // Incoming names that are not in the current list are ignored. For a matching name,
            // only the first param is touched, and only when its value differs; an equal value is
            // skipped, which leaves the same result.
            eventParams.forEach { newParam ->
                currentParams.firstOrNull {
                    it.name == newParam.name && it.value != newParam.value
                }?.value = newParam.value
            }
            // Each cast requires the value to be the same ColumnValue subtype the getter used, for
            // example a LongValue for projectId. Any other subtype throws ClassCastException here,
            // after the fields above it have already been assigned.
            currentParams.findByName("projectId")?.let { projectId = (it.value as ColumnValue.LongValue).value }
            currentParams.findByName("deviceIdentifier")?.let { deviceIdentifier = (it.value as ColumnValue.StringValue).value }
            currentParams.findByName("previousDeviceIdentifier")?.let { previousDeviceIdentifier = (it.value as ColumnValue.StringOrNullValue).value }
            currentParams.findByName("devtodevId")?.let { devtodevId = (it.value as ColumnValue.LongOrNullValue).value }
            currentParams.findByName("crossPlatformDevtodevId")?.let { crossPlatformDevtodevId = (it.value as ColumnValue.LongOrNullValue).value }
            currentParams.findByName("devtodevIdTimestamp")?.let { devtodevIdTimestamp = (it.value as ColumnValue.LongOrNullValue).value }
            currentParams.findByName("uuid")?.let { uuid = (it.value as ColumnValue.StringValue).value }
        }

    /**
     * Folds the fields that equals compares, in declaration order, as result = 31 * result + hash
     * of the field. The nullable fields use Kotlin's Any?.hashCode, which gives 0 for null. This
     * must stay in step with equals when fields are added.
     */
    override fun hashCode(): Int {
        var result = idKey.hashCode()
        result = 31 * result + projectId.hashCode()
        result = 31 * result + deviceIdentifier.hashCode()
        result = 31 * result + previousDeviceIdentifier.hashCode()
        result = 31 * result + devtodevId.hashCode()
        result = 31 * result + crossPlatformDevtodevId.hashCode()
        result = 31 * result + devtodevIdTimestamp.hashCode()
        result = 31 * result + uuid.hashCode()
        return result
    }

    override fun toString(): String {
        return "DeviceIdentifiers(idKey=$idKey, " +
                "projectId=$projectId, " +
                "deviceIdentifier=$deviceIdentifier, " +
                "previousDeviceIdentifier=$previousDeviceIdentifier, " +
                "devtodevId=$devtodevId, " +
                "crossPlatformDevtodevId=$crossPlatformDevtodevId, " +
                "devtodevIdTimestamp=$devtodevIdTimestamp, " +
                "uuid=$uuid)"
    }

    /**
     * Two instances are equal only when all eight fields match, idKey included, so the same data
     * stored under different row ids is not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceIdentifiers) return false
        if (idKey != other.idKey) return false
        if (projectId != other.projectId) return false
        if (deviceIdentifier != other.deviceIdentifier) return false
        if (previousDeviceIdentifier != other.previousDeviceIdentifier) return false
        if (devtodevId != other.devtodevId) return false
        if (crossPlatformDevtodevId != other.crossPlatformDevtodevId) return false
        if (devtodevIdTimestamp != other.devtodevIdTimestamp) return false
        if (uuid != other.uuid) return false
        return true
    }

    companion object {
        /**
         * If find yields null or a different ColumnValue subtype for a column, the cast throws
         * instead of falling back to a default. The nullable fields are read through
         * StringOrNullValue or LongOrNullValue, so their value may be null.
         */
        fun fromRecords(records: SelectRecords): Entity {
            val id = records.find("_id") as ColumnValue.LongValue
            val projectId = records.find("projectId") as ColumnValue.LongValue
            val deviceIdentifier = records.find("deviceIdentifier") as ColumnValue.StringValue
            val previousDeviceIdentifier = records.find("previousDeviceIdentifier") as ColumnValue.StringOrNullValue
            val devtodevId = records.find("devtodevId") as ColumnValue.LongOrNullValue
            val crossPlatformDevtodevId = records.find("crossPlatformDevtodevId") as ColumnValue.LongOrNullValue
            val devtodevIdTimestamp = records.find("devtodevIdTimestamp") as ColumnValue.LongOrNullValue
            val uuid = records.find("uuid") as ColumnValue.StringValue
            return DeviceIdentifiers(
                idKey = id.value,
                projectId = projectId.value,
                deviceIdentifier = deviceIdentifier.value,
                previousDeviceIdentifier = previousDeviceIdentifier.value,
                devtodevId = devtodevId.value,
                crossPlatformDevtodevId = crossPlatformDevtodevId.value,
                devtodevIdTimestamp = devtodevIdTimestamp.value,
                uuid = uuid.value
            )
        }
        /**
         * These names must match the ones read in fromRecords and written in params; _id appears
         * only here and in fromRecords.
         */
        val columns: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", RealColumnType),
                SelectParameter("projectId", RealColumnType),
                SelectParameter("deviceIdentifier", NumericColumnType),
                SelectParameter("previousDeviceIdentifier", NullColumnType),
                SelectParameter("devtodevId", BlobColumnType),
                SelectParameter("crossPlatformDevtodevId", BlobColumnType),
                SelectParameter("devtodevIdTimestamp", BlobColumnType),
                SelectParameter("uuid", NumericColumnType)
            )
    }
}
