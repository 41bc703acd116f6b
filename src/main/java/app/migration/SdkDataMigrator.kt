/*
 * Moves data from an older storage format into the current stores, once for each project. migrate
 * reads a JSON blob from shared preferences under key, or else rebuilds it from a serialized
 * legacy file, and stops if there is nothing to move or the project already has users. It then
 * picks a device id and user id, finds or creates the user, and copies transaction ids, tutorial
 * steps and the user card. applyProjectSettings runs last and sets isMigrated, so later calls
 * return at once. Every failure is logged and swallowed.
 */
package app.migration

import analytics.storage.ColumnValue
import android.content.Context
import android.content.SharedPreferences
import app.logging.DevToDevLogger as SdkLogger
import app.payment.PaymentMark
import app.profile.Gender
import app.storage.EventParam
import analytics.ServiceProviderImpl
import util.Codec as StringEncoder
import legacy.LegacyStorage
import app.model.CustomUuidEntity
import app.model.Project
import app.model.User
import org.json.JSONArray
import org.json.JSONObject
import storage.devtodev.StringFileReader
import analytics2.PeopleCard
import analytics2.PeopleJson
import app.tutorial.TutorStepEntity
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream

/**
 * key is used in three places: as the shared-preferences entry name, as a legacy directory name
 * and as the LegacyStorage key.
 */
class SdkDataMigrator(
    private val key: String,
    private val coreFactory: ServiceProviderImpl,
    private val context: Context,
) : Migratable {

    /**
     * The legacy file name is this value with "1" appended, giving "UsersStorages1".
     */
    private val storageName = "UsersStorages"
    private val filePrefName = "MyPrefsFile"
    private val genderParameterKey = "gender"

    /**
     * Any exception is caught at the bottom and only logged, so callers never see a failure.
     */
    override fun migrate(activeProject: Project) {
        try {
            if (activeProject.isMigrated) {
                return
            }
            val sp: SharedPreferences? = context.getSharedPreferences(filePrefName, Context.MODE_PRIVATE)

            val spData = sp?.getString(key, "") ?: ""

            var data = JSONObject(spData.ifEmpty { "{}" })
            // The legacy file is read only when the preferences JSON has no entries at all.
            if (data.length() == 0) {
                data = readLegacyData()
            }
            if (data.length() == 0) {
                return
            }

            // The list is cast to User without a check, then kept only for this project. If any
            // user already exists, the method returns without migrating anything.
            val users = (coreFactory.users.load(User.columns()) as List<User>).filter { it.projectId == activeProject.rowId }

            if (users.isNotEmpty()) {
                return
            }

            // Any error while reading the file is treated as having no stored device id.
            val udid = try {
                val customUUIDFileName = "store_for_udid"
                val file = context.getFileStreamPath(customUUIDFileName)
                if (file.exists()) {
                    StringFileReader.readString(file)
                } else {
                    null
                }
            } catch (e: Exception) {
                // swallow f*cking exception
                null
            }
            // handleData also writes the chosen device id to storage. It runs before the level and
            // userId checks, so that id stays stored even when the migration stops there.
            val (finalLevel, finalUserId) = handleData(data, udid)
            val enableTracking = data.getBooleanOrNull("trackingAvailable")
            val completedSteps = data.getJSONArrayOrNull("tutorCompletedSteps")
            val ucard = data.getJSONObjectOrNull("userCard")
            val transactionIds = data.getJSONArrayOrNull("transactionIds")
            if (finalLevel == null) {
                SdkLogger.warning("Migration failed: level not found")
                return
            }

            if (finalUserId == null) {
                SdkLogger.warning("Migration failed: userId not found")
                return
            }
            // The user is created first because the tutorial steps and the card need user.rowId.
            // Transactions are keyed by the project instead.
            val user = findOrCreateUser(activeProject.rowId, finalLevel, finalUserId)
            transactionIds?.let { migrateTransaction(activeProject.rowId, it) }
            completedSteps?.let { migrateCompletedSteps(user.rowId, it) }
            ucard?.let { migrateUserCard(user.rowId, it) }

            // This is the last step on purpose. If an earlier step throws, isMigrated is not set.
            applyProjectSettings(activeProject, user, enableTracking)

            SdkLogger.debug("Completely migrate data with data: \n\t${StringEncoder.encode(data.toString())}")
        } catch (e: Exception) {
            SdkLogger.error("[Migration]", e)
        }
    }

    /**
     * Looks for the serialized object at filesDir/UsersStorages1 first, then at
     * filesDir/<key>/UsersStorages1. Returns an empty JSONObject when no file exists, the file is
     * empty, deserialization fails, or ioUtils reports no data.
     */
    private fun readLegacyData(): JSONObject {
        val legacyStorage = LegacyStorage(key, context)
        val data = synchronized(legacyStorage) {
            val fileInputStream = try {
                val fileName = File.separator + storageName + 1
                val file = File(context.filesDir.absolutePath + fileName)
                when {
                    file.exists() -> FileInputStream(file)
                    else -> {
                        // This creates the key directory as a side effect, even when the file
                        // turns out not to exist.
                        File(
                            context.filesDir.absolutePath +
                                    File.separator +
                                    key +
                                    File.separator
                        ).mkdirs()
                        val f = File(
                            context.filesDir.absolutePath + File.separator +
                                    key + File.separator + storageName + 1
                        )
                        when {
                            f.exists() -> FileInputStream(f)
                            else -> null
                        }
                    }
                }
            } catch (e: FileNotFoundException) {
                SdkLogger.error("File not found ", e)
                null
            } catch (e: Exception) {
                SdkLogger.error("Exception while read file ", e)
                null
            }
            var objectInputStream: ObjectInputStream? = null
            try {
                // Checking available() > 0 keeps an empty file from reaching ObjectInputStream,
                // which would throw at the stream header. The method returns null in that case.
                if (fileInputStream != null && fileInputStream.available() > 0) {
                    objectInputStream = ObjectInputStream(fileInputStream)
                    objectInputStream.readObject()
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            } finally {
                // Both streams are closed here whichever of them was opened. A close failure is
                // only logged.
                try {
                    objectInputStream?.close()
                    fileInputStream?.close()
                } catch (e: IOException) {
                    SdkLogger.error("[Migration]", e)
                }
            }
        } ?: return JSONObject()

        return try {
            // The deserialized object is handed to ioUtils before any of the queries below, which
            // read from it.
            legacyStorage.ioUtils.setSdk1Base(data)

            if (legacyStorage.ioUtils.isNoData()) {
                return JSONObject()
            }
            val savedKey = legacyStorage.ioUtils.getSavedKey()

            // Copy every non-null field of the serialized legacy object into the new storage
            for (field in data.javaClass.declaredFields) {
                field.isAccessible = true
                val value = field[data] ?: continue
                // Integer fields are stored on their own only when ioUtils asks for integer
                // conversion.
                if (legacyStorage.ioUtils.shouldConvertIntegers() && value is Int) {
                    legacyStorage.ioUtils.storeInteger(value)
                }
                var hashMapValue: Any? = null
                // This loop scans all the declared fields again and takes the first value whose
                // runtime class simple name is exactly "HashMap". Subclasses such as LinkedHashMap
                // do not match. The result does not depend on the outer field, so every outer pass
                // finds the same map.
                for (mapField in data.javaClass.declaredFields) {
                    mapField.isAccessible = true
                    val mapValue = mapField[data]
                    if (mapValue != null && mapValue.javaClass.simpleName == "HashMap") {
                        hashMapValue = mapValue
                        break
                    }
                }

                if (hashMapValue != null) {
                    // If the conversion returns null, the outer loop moves on to its next field
                    // without storing anything.
                    val valueSample = legacyStorage.convert(hashMapValue, savedKey) ?: continue
                    legacyStorage.store(valueSample)
                }
            }

            // The JSON that ioUtils builds from the stored values is the method's result.
            legacyStorage.ioUtils.extractDataInJson()
        } catch (e: Exception) {
            SdkLogger.error("[Migration]", e)
            JSONObject()
        }
    }

    /**
     * A match needs both the project and the userId. An existing user keeps its stored level, and
     * level is used only for a new user, which is saved before it is returned.
     */
    private fun findOrCreateUser(projectId: Long, level: Int, userId: String): User {
        return (coreFactory.users.load(User.columns()) as List<User>)
            .find { it.projectId == projectId && it.userId == userId }
            ?: User(
                projectId = projectId,
                level = level,
                userId = userId,
            ).also { coreFactory.users.save(it) }
    }

    /**
     * Each key becomes its own one-entry object in an array. For example, {"gender":2,"age":30}
     * becomes [{"gender":"Female"},{"age":30}], in the order JSONObject yields its keys.
     */
    private fun migrateUserCard(userId: Long, data: JSONObject) {
        val json = JSONArray()
        for (key in data.keys()) {
            val value = JSONObject()
            if (key == genderParameterKey) {
                value.accumulate(
                    key,
                    when (data.getInt(key)) {
                        1 -> Gender.Male.name
                        2 -> Gender.Female.name
                        else -> Gender.Unknown.name
                    }
                )
            } else {
                value.accumulate(key, data.get(key))
            }
            json.put(value)
        }
        val memo = PeopleJson.fromJson(json.toString())
        val card = PeopleCard(
            1L,
            userId,
            json.toString(),
            memo,
            updated = true
        )
        coreFactory.peopleCards.save(card)
    }

    /**
     * The udid file takes priority over the stored "deviceId". For example, with udid null,
     * deviceId "abc" and no "userId", the result is (level, "abc"). When neither source gives an
     * id, nothing is written.
     */
    private fun handleData(data: JSONObject, udid: String?): Pair<Int?, String?> {
        var cUUID: String? = udid
        if (cUUID != null) {
            commitCustomDeviceId(cUUID)
        } else {
            cUUID = data.getStringOrNull("deviceId")
            if (cUUID != null) {
                commitCustomDeviceId(cUUID)
            }
        }
        val level = data.getIntOrNull("level")
        // The device id stands in when no userId was stored
        val userId = data.getStringOrNull("userId") ?: cUUID
        return level to userId
    }

    private fun commitCustomDeviceId(deviceId: String) {
        val customUuidStorage = coreFactory.sdkUuid
        // Only the first stored row is used. The cast allows null, so an empty table leads to
        // insert.
        val stored = customUuidStorage.load(CustomUuidEntity.tableScheme()).firstOrNull() as CustomUuidEntity?
        val uuidEntity = CustomUuidEntity(
            uuid = deviceId
        )
        when {
            stored == null -> {
                customUuidStorage.save(uuidEntity)
                SdkLogger.debug("[Migration] CustomUUID:$deviceId is insert")
            }
            else -> {
                // The stored (cached) row is changed and written, so the cache keeps the new uuid.
                stored.uuid = deviceId
                // The row is matched by its _id column, which is the stored row's rowId.
                customUuidStorage.update(
                    listOf(EventParam("_id", ColumnValue.LongValue(stored.rowId))),
                    stored
                )
                SdkLogger.debug("[Migration] CustomUUID:$deviceId is update")
            }
        }
    }

    /**
     * Each array element is read with getInt and saved as one row with -1L as the first argument.
     * A non-integer element throws, and migrate catches it.
     */
    private fun migrateCompletedSteps(userId: Long, completed: JSONArray) {
        for (i in 0 until completed.length()) {
            coreFactory.tutorialMarks.save(
                TutorStepEntity(-1L, userId, completed.getInt(i))
            )
        }
    }

    private fun migrateTransaction(projectId: Long, ids: JSONArray) {
        // One payment mark is saved per id, read with getString. Duplicate ids in the array are
        // saved again.
        for (i in 0 until ids.length()) {
            coreFactory.paymentMarks.save(
                PaymentMark(-1L, projectId, ids.getString(i))
            )
        }
    }

    private fun applyProjectSettings(project: Project, user: User, enableTracking: Boolean?) {
        project.activeUserId = user.rowId
        project.isMigrated = true
        // The tracking flag changes only when trackingAvailable was present and not null in the
        // data.
        enableTracking?.let { project.trackingAvailable = it }
        // The project row is matched by applicationKey, not by rowId.
        coreFactory.projects.update(
            listOf(EventParam("applicationKey", ColumnValue.StringValue(project.applicationKey))),
            project
        )
    }

    /**
     * isNull is true both for a missing key and for JSON null, so both give null. A present value
     * of the wrong type still throws from the getter. The other helpers below follow the same
     * rule.
     */
    private fun JSONObject.getJSONObjectOrNull(key: String): JSONObject? {
        return when {
            isNull(key) -> null
            else -> getJSONObject(key)
        }
    }

    private fun JSONObject.getBooleanOrNull(key: String): Boolean? {
        return when {
            isNull(key) -> null
            else -> getBoolean(key)
        }
    }

    private fun JSONObject.getJSONArrayOrNull(key: String): JSONArray? {
        return when {
            isNull(key) -> null
            else -> getJSONArray(key)
        }
    }

    private fun JSONObject.getIntOrNull(key: String): Int? {
        return when {
            isNull(key) -> null
            else -> getInt(key)
        }
    }

    private fun JSONObject.getStringOrNull(key: String): String? {
        return when {
            isNull(key) -> null
            else -> getString(key)
        }
    }

}
