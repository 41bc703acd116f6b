/*
 * Maps one stored project record to typed fields and back. The companion's columns give the names
 * to select, and fromRecords builds a Project by casting each named record to its exact
 * ColumnValue subtype. The params getter turns the current fields into named EventParam values,
 * with configuration serialized through toJson. applyParams goes the other way: it merges incoming
 * params into a fresh snapshot and reads every field except rowId and applicationKey back out of
 * it. equals and hashCode cover all eleven constructor properties, including rowId.
 */
package app.model

import analytics.storage.BlobColumnType
import analytics.storage.ColumnValue.BooleanValue
import analytics.storage.ColumnValue.LongOrNullValue
import analytics.storage.ColumnValue.LongValue
import analytics.storage.ColumnValue.StringOrNullValue
import analytics.storage.ColumnValue.StringValue
import analytics.storage.IntegerColumnType
import analytics.storage.NullColumnType
import analytics.storage.NumericColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import analytics.storage.SelectRecords
import app.storage.EventParam
import app.storage.findByName
import config.ConfigEntry

/**
 * rowId is -1 unless given, and configuration starts from ConfigEntry.createDefault();
 * applicationKey is the only property that cannot change after construction.
 */
class Project(
    override var rowId: Long = -1,
    val applicationKey: String,
    var activeUserId: Long? = null,
    var trackingAvailable: Boolean = true,
    var applicationBundle: String? = null,
    var applicationVersion: String? = null,
    var applicationBuildVersion: String? = null,
    var configuration: ConfigEntry = ConfigEntry.createDefault(),
    var savedTime: Long? = null,
    var isReferralSent: Boolean = false,
    var isMigrated: Boolean = false
) : Entity() {

    companion object ProjectMapper {
        /**
         * A new list is built on each read; every name except _id is also a name emitted by
         * params, and fromRecords reads the same names.
         */
        val columns: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", RealColumnType),
                SelectParameter("applicationKey", NumericColumnType),
                SelectParameter("activeUserId", BlobColumnType),
                SelectParameter("trackingAvailable", IntegerColumnType),
                SelectParameter("applicationBundle", NullColumnType),
                SelectParameter("applicationVersion", NullColumnType),
                SelectParameter("applicationBuildVersion", NullColumnType),
                SelectParameter("configuration", NumericColumnType),
                SelectParameter("isReferralSent", IntegerColumnType),
                SelectParameter("savedTime", BlobColumnType),
                SelectParameter("isMigrated", IntegerColumnType)
            )

        /**
         * Each value is cast to one exact ColumnValue subtype, so a missing column or a record of
         * another subtype throws instead of falling back to a default; configuration is rebuilt
         * from its JSON text via ConfigEntry.fromJson.
         */
        fun fromRecords(records: SelectRecords): Entity {
            return Project(
                rowId = (records["_id"] as LongValue).value,
                applicationKey = (records["applicationKey"] as StringValue).value,
                activeUserId = (records["activeUserId"] as LongOrNullValue).value,
                trackingAvailable = (records["trackingAvailable"] as BooleanValue).value,
                applicationBundle = (records["applicationBundle"] as StringOrNullValue).value,
                applicationVersion = (records["applicationVersion"] as StringOrNullValue).value,
                applicationBuildVersion = (records["applicationBuildVersion"] as StringOrNullValue).value,
                configuration = ConfigEntry.fromJson((records["configuration"] as StringValue).value),
                isReferralSent = (records["isReferralSent"] as BooleanValue).value,
                savedTime = (records["savedTime"] as LongOrNullValue).value,
                isMigrated = (records["isMigrated"] as BooleanValue).value
            )
        }
    }

    /**
     * Delegates to the companion so instance and mapper share one column list.
     */
    override fun getColumns(): List<SelectParameter> =
        ProjectMapper.columns

    /**
     * Computed on every access, so each read gives new EventParam objects that are detached from
     * the fields; it omits rowId, and applicationKey is emitted but never read back by
     * applyParams.
     */
    override val params: List<EventParam>
        get() =  listOf(
            EventParam("applicationKey",
                StringValue(applicationKey)
            ),
            EventParam("activeUserId",
                LongOrNullValue(activeUserId)
            ),
            EventParam("trackingAvailable",
                BooleanValue(trackingAvailable)
            ),
            EventParam("applicationBundle",
                StringOrNullValue(applicationBundle)
            ),
            EventParam("applicationVersion",
                StringOrNullValue(applicationVersion)
            ),
            EventParam("applicationBuildVersion",
                StringOrNullValue(applicationBuildVersion)
            ),
            EventParam("configuration",
                StringValue(configuration.toJson())
            ),
            EventParam("isReferralSent",
                BooleanValue(isReferralSent)
            ),
            EventParam("savedTime",
                LongOrNullValue(savedTime)
            ),
            EventParam("isMigrated",
            BooleanValue(isMigrated)
            )
        )

    /**
     * Incoming names that match no snapshot entry are ignored; with duplicate names the last
     * differing value wins. Example: with isMigrated false, passing [EventParam("isMigrated",
     * BooleanValue(true))] updates that snapshot entry, and the read-back below sets isMigrated to
     * true while every other field is reassigned its own value.
     */
    override fun applyParams(eventParams: List<EventParam>) {
        // Copy changed values onto one snapshot of the params, then read them back into the fields
        val list = params
        for (p in eventParams) {
            // Only an entry whose value differs is picked, so an equal incoming value leaves the
            // snapshot as it was.
            val param = list.firstOrNull {
                it.name == p.name && it.value != p.value
            }

            // Null when no entry matched, in which case this step does nothing.
            param?.value = p.value
        }

        // Each cast below expects the subtype params produced, so an incoming param with the right
        // name but another ColumnValue subtype makes this read-back throw.
        list.findByName("activeUserId")
            ?.let {
                activeUserId = (it.value as LongOrNullValue).value
            }

        list.findByName("trackingAvailable")
            ?.let {
                trackingAvailable = (it.value as BooleanValue).value
            }

        list.findByName("applicationBundle")
            ?.let {
                applicationBundle = (it.value as StringOrNullValue).value
            }

        list.findByName("applicationVersion")
            ?.let {
                applicationVersion = (it.value as StringOrNullValue).value
            }

        list.findByName("applicationBuildVersion")
            ?.let {
                applicationBuildVersion = (it.value as StringOrNullValue).value
            }

        // Runs on every call, so configuration always goes through a toJson and fromJson round
        // trip even when no configuration param was passed.
        list.findByName("configuration")
            ?.let {
                configuration = ConfigEntry.fromJson((it.value as StringValue).value)
            }

        list.findByName("isReferralSent")
            ?.let {
                isReferralSent = (it.value as BooleanValue).value
            }

        list.findByName("savedTime")
            ?.let {
                savedTime = (it.value as LongOrNullValue).value
            }

        list.findByName("isMigrated")
            ?.let {
                isMigrated = (it.value as BooleanValue).value
            }
    }

    /**
     * Prints rowId under the label idKey.
     */
    override fun toString(): String {
        return "Project(" +
                "idKey=$rowId, " +
                "applicationKey=$applicationKey, " +
                "activeUserId=$activeUserId, " +
                "trackingAvailable=$trackingAvailable, " +
                "applicationBundle=$applicationBundle, " +
                "applicationVersion=$applicationVersion, " +
                "applicationBuildVersion=$applicationBuildVersion, " +
                "configuration=$configuration, " +
                "savedTime=$savedTime, " +
                "isReferralSent=$isReferralSent, " +
                "isMigrated=$isMigrated" +
                ")"
    }

    /**
     * Field-by-field equality, so two projects that differ only in rowId are not equal;
     * configuration is compared with ConfigEntry's own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Project) return false

        if (rowId != other.rowId) return false
        if (applicationKey != other.applicationKey) return false
        if (activeUserId != other.activeUserId) return false
        if (trackingAvailable != other.trackingAvailable) return false
        if (applicationBundle != other.applicationBundle) return false
        if (applicationVersion != other.applicationVersion) return false
        if (applicationBuildVersion != other.applicationBuildVersion) return false
        if (configuration != other.configuration) return false
        if (savedTime != other.savedTime) return false
        if (isReferralSent != other.isReferralSent) return false
        if (isMigrated != other.isMigrated) return false

        return true
    }

    /**
     * Uses the same fields as equals, mixing them with the factor 31; booleans add 1 or 0 and null
     * values add 0.
     */
    override fun hashCode(): Int {
        var result = rowId.hashCode()
        result = 31 * result + applicationKey.hashCode()
        result = 31 * result + (activeUserId?.hashCode() ?: 0)
        result = 31 * result + (if (trackingAvailable) 1 else 0)
        result = 31 * result + (applicationBundle?.hashCode() ?: 0)
        result = 31 * result + (applicationVersion?.hashCode() ?: 0)
        result = 31 * result + (applicationBuildVersion?.hashCode() ?: 0)
        result = 31 * result + configuration.hashCode()
        result = 31 * result + (savedTime?.hashCode() ?: 0)
        result = 31 * result + (if (isReferralSent) 1 else 0)
        result = 31 * result + (if (isMigrated) 1 else 0)
        return result
    }
}
