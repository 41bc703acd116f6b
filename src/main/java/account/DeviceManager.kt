/*
 * Resolves and stores device-level identity. When constructed, it picks an advertising-ID source.
 * It then turns that source's token, or a stored fallback UUID, into the project's
 * DeviceIdentifiers row, and keeps the stored SDK version current. Three repositories are used:
 * one for identifier rows, one for the fallback UUID row and one for SDK tools metadata. The
 * platform DataProvider supplies advertising results, app and device constants, and
 * install-referrer callbacks. Whenever the device identifier is replaced, the devtodev id fields
 * on the row are cleared.
 */
package account

import analytics.storage.ColumnValue
import app.logging.DevToDevLogger
import referrer.InstallReferrerCallback
import referrer.InstallReferrerState
import app.storage.EventParam
import app.storage.EventRepository
import app.utils.ValueUtils
import attribution.data.AdvertisingResult
import attribution.data.ApplicationData
import attribution.data.DataProvider
import attribution.data.DeviceConstants
import attribution.data.DeviceResolution
import attribution.data.IdentifierResult
import app.model.CustomUuidEntity
import app.model.DataKey
import app.model.DeviceIdentifiers
import app.model.Project
import app.model.SdkTools
import org.json.JSONArray
import org.json.JSONObject

internal class DeviceManager(
    private val platform: DataProvider,
    private val identifiersRepository: EventRepository,
    private val devToDevUuidRepository: EventRepository,
    private val toolsStorage: EventRepository,
    isAgeRestricted: Boolean
) {

    /**
     * Chosen once at construction. Age-restricted apps never use an advertising id. Otherwise the
     * Google module wins over Huawei when both classes are present. With neither present,
     * construction throws, so an existing DeviceManager always has a provider.
     */
    private var advertisingProvider: StoreType = when {
        isAgeRestricted -> StoreType.Other
        isClassAvailable("com.devtodev.google.GoogleAdvertising") -> StoreType.Google
        isClassAvailable("com.devtodev.huawei.Huawei") -> StoreType.Huawei
        else -> {
            // Unity builds point to the Unity integration guide, native builds to the Android one
            val documentationUrl = if ("Native" == "Unity") {
                "https://docs.devtodev.com/integration/integration-of-sdk-v2/sdk-integration/unity"
            } else {
                "https://docs.devtodev.com/integration/integration-of-sdk-v2/sdk-integration/android"
            }
            val message = "Missing dependency com.devtodev:android-google or com.devtodev:android-huawei.\n" +
                    "Possibly incorrect implementation of COPPA control.\n" +
                    "See documentation: $documentationUrl"
            throw Exception(message)
        }
    }

    /**
     * Splits a query-style referrer on '&' and returns the first whole segment containing
     * utm_content, key included. For example, 'utm_source=a&utm_content=xyz' gives
     * 'utm_content=xyz'. Logs a warning and returns null when no segment matches.
     */
    private fun parseUtmContent(data: String): String? {
        val utmContent = data.split("&").find { it.contains("utm_content") }
        return if (utmContent != null) {
            utmContent
        } else {
            DevToDevLogger.warning("[Referrer State] encrypted facebook referrer data is not found")
            null
        }
    }

    /**
     * Only a Success state yields a referrer string. Any other state returns null, after a
     * state-specific warning for the listed failure kinds; other states log nothing.
     */
    private fun parseInstallReferrerState(state: InstallReferrerState): String? {
        return if (state is InstallReferrerState.Success) {
            val installReferrer = state.installReferrer
            DevToDevLogger.info("[Referrer State] installReferrer is $installReferrer")
            installReferrer
        } else {
            if (state is InstallReferrerState.ReceiveFail) {
                DevToDevLogger.warning("[Referrer State] receive state fail")
            } else if (state is InstallReferrerState.BindNotAllowed) {
                DevToDevLogger.warning("[Referrer State] bind not allowed")
            } else if (state is InstallReferrerState.FeatureNotSupported) {
                DevToDevLogger.warning("[Referrer State] feature not supported")
            } else if (state is InstallReferrerState.NoImplementation) {
                DevToDevLogger.warning("[Referrer State] no install referrer implementation")
            } else if (state is InstallReferrerState.ServiceDisconnected) {
                DevToDevLogger.warning("[Referrer State] service disconnected")
            } else if (state is InstallReferrerState.ServiceUnavailable) {
                DevToDevLogger.warning("[Referrer State] service unavailable")
            }

            null
        }
    }

    /**
     * Returns the uuid of the first stored CustomUuidEntity. On the first call it creates and
     * saves one from platform.constants.devtodevUDID, so later calls return the stored value
     * rather than re-reading the platform.
     */
    private fun loadOrCreateUuid(): String {
        var uuid: CustomUuidEntity? =
            devToDevUuidRepository.load(CustomUuidEntity.tableScheme()).firstOrNull() as CustomUuidEntity?
        if (uuid == null) {
            val newUuid = CustomUuidEntity(uuid = platform.constants.devtodevUDID)
            devToDevUuidRepository.save(newUuid)
            uuid = newUuid
        }

        return uuid.uuid
    }

    /**
     * Detects an optional integration module by loading its class by name. Only
     * ClassNotFoundException maps to false; other errors propagate.
     */
    private fun isClassAvailable(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (ignore: ClassNotFoundException) {
            false
        }
    }

    /**
     * Acts only when the identifiers carry an invalid uuid and a uuid row is stored. In that case
     * the stored row is overwritten with the current platform devtodevUDID, and both the device
     * identifier and the uuid take that value. The previous identifier and all devtodev id fields
     * are cleared before the identifiers row is updated. With no stored uuid row, nothing changes.
     * The same object is returned either way.
     */
    fun syncDevToDevUuid(identifiers: DeviceIdentifiers): DeviceIdentifiers {
        if (ValueUtils.isInvalidIdentifier(identifiers.uuid)) {
            val currentUuid = devToDevUuidRepository.load(CustomUuidEntity.tableScheme())
                .firstOrNull() as CustomUuidEntity?

            if (currentUuid != null) {
                val newUuid = CustomUuidEntity(uuid = platform.constants.devtodevUDID)
                currentUuid.uuid = newUuid.uuid
                devToDevUuidRepository.update(
                    criteria = listOf(EventParam("_id", ColumnValue.LongValue(currentUuid.idKey))),
                    item = currentUuid
                )

                identifiers.deviceIdentifier = newUuid.uuid
                identifiers.uuid = newUuid.uuid
                identifiers.previousDeviceIdentifier = null
                identifiers.devtodevId = null
                identifiers.crossPlatformDevtodevId = null
                identifiers.devtodevIdTimestamp = null
                identifiersRepository.update(
                    criteria = listOf(EventParam("_id", ColumnValue.LongValue(identifiers.idKey))),
                    item = identifiers
                )
            }
        }

        return identifiers
    }

    /**
     * Maps the chosen provider's data to an IdentifierResult. Google passes through its token and
     * limit flag, or its exception message. Huawei always yields an AdvertisingId, even when its
     * data carries an exception. Other always yields ExceptionData.
     */
    fun getAdvertisingInfo(): IdentifierResult =
        when (advertisingProvider) {
            StoreType.Google -> {
                when (val result = platform.advertisingResult) {
                    is AdvertisingResult.AdvertisingId ->
                        IdentifierResult.AdvertisingId(
                            token = result.token,
                            isLimitAdTrackingEnabled = result.isLimitAdTrackingEnabled
                        )

                    is AdvertisingResult.ExceptionData -> IdentifierResult.ExceptionData(result.message)
                }
            }

            StoreType.Huawei -> {
                val result = platform.huaweiTokenData
                IdentifierResult.AdvertisingId(
                    token = result.token,
                    isLimitAdTrackingEnabled = result.isLimitAdTrackingEnabled
                )
            }

            StoreType.Other -> {
                IdentifierResult.ExceptionData("")
            }
        }

    fun getPlatformConfig(): ApplicationData = platform.applicationData

    fun getAppInfo(): DeviceConstants = platform.constants

    fun getDeviceInfo(): DeviceResolution = platform.resolution

    fun getAdvertisingProvider(): StoreType = advertisingProvider

    /**
     * Hands the platform a callback for install-referrer states. installReferrer runs only for a
     * Success state whose referrer contains a utm_content segment, and it receives that segment
     * rather than the full referrer. It may therefore never be called.
     */
    fun requestInstallReferrer(installReferrer: (String) -> Unit) {
        platform.requestReferrer(object : InstallReferrerCallback {
            override fun onReferrerState(state: InstallReferrerState) {
                val referrer = parseInstallReferrerState(state)
                if (referrer != null) {
                    val allAfterUtmContent = parseUtmContent(referrer)
                    if (allAfterUtmContent != null) {
                        installReferrer.invoke(allAfterUtmContent)
                    }
                }
            }

            override fun onServiceConnectionEnded(state: InstallReferrerState) {
                DevToDevLogger.info("[Referrer State] service connection ended")
            }
        })
    }

    /**
     * Finds this project's identifiers row by projectId, then computes the current device
     * identifier. A missing row is created and saved with that identifier and the fallback uuid.
     */
    fun getOrCreateDeviceIdentifiers(project: Project): DeviceIdentifiers {
        val deviceIdentifiers =
            identifiersRepository.load(DeviceIdentifiers.columns)
                .find { (it as DeviceIdentifiers).projectId == project.rowId } as DeviceIdentifiers?

        val deviceIdentifier = when (advertisingProvider) {
            StoreType.Google -> {
                when (val result = platform.advertisingResult) {
                    is AdvertisingResult.AdvertisingId -> result.token
                    is AdvertisingResult.ExceptionData -> {
                        DevToDevLogger.warning(result.message)
                        null
                    }
                }
            }

            StoreType.Huawei -> {
                val result = platform.huaweiTokenData
                if (result.exception != null) {
                    DevToDevLogger.warning(result.exception)
                }

                result.token
            }

            StoreType.Other -> {
                null
            }
        }

        // A null token, or one ValueUtils.isInvalidIdentifier rejects, falls back to the stored
        // uuid. Age-restricted apps and failed lookups therefore share one stable identifier.
        val value = if (deviceIdentifier == null || ValueUtils.isInvalidIdentifier(deviceIdentifier)) {
            loadOrCreateUuid()
        } else {
            deviceIdentifier
        }

        if (deviceIdentifiers == null) {
            val newDeviceIdentifiers = DeviceIdentifiers(
                projectId = project.rowId,
                deviceIdentifier = value,
                uuid = loadOrCreateUuid()
            )

            identifiersRepository.save(newDeviceIdentifiers)
            return newDeviceIdentifiers
        }

        // A changed identifier moves the old one into previousDeviceIdentifier and clears the
        // three devtodev id fields. For example, with 'A' stored and 'B' computed, previous
        // becomes 'A' and current becomes 'B'. An unchanged identifier causes no write.
        if (deviceIdentifiers.deviceIdentifier != value) {
            deviceIdentifiers.previousDeviceIdentifier = deviceIdentifiers.deviceIdentifier
            deviceIdentifiers.deviceIdentifier = value
            deviceIdentifiers.devtodevId = null
            deviceIdentifiers.crossPlatformDevtodevId = null
            deviceIdentifiers.devtodevIdTimestamp = null

            identifiersRepository.update(
                criteria = listOf(EventParam("_id", ColumnValue.LongValue(deviceIdentifiers.idKey))),
                item = deviceIdentifiers
            )
        }

        return deviceIdentifiers
    }

    /**
     * Returns null when no tools row existed and one was created with the current SDK version.
     * Returns true when the stored version differed and was updated, and false when it already
     * matched.
     */
    fun updateSdkVersion(): Boolean? {
        val newVersion = platform.applicationData.sdkVersionName
        val sdkTools = toolsStorage.load(SdkTools.columns).firstOrNull() as SdkTools?
        if (sdkTools == null) {
            val array = JSONArray()
            val version = JSONObject().accumulate(DataKey.SdkVersion.key, newVersion)
            array.put(version)
            toolsStorage.save(SdkTools(metadata = array.toString()))
            return null
        }

        if (sdkTools.getValue(DataKey.SdkVersion) != newVersion) {
            sdkTools.setValue(key = DataKey.SdkVersion, newValue = newVersion)
            toolsStorage.update(
                criteria = listOf(EventParam("_id", ColumnValue.LongValue(sdkTools.idKey))),
                item = sdkTools
            )

            return true
        }

        return false
    }

    /**
     * Writes deviceIdentifiers back, with criteria on both the project's rowId and the row's _id.
     */
    fun linkIdentifiersToProject(deviceIdentifiers: DeviceIdentifiers, project: Project) {
        val criteria = listOf(
            EventParam("projectId", ColumnValue.LongValue(project.rowId)),
            EventParam("_id", ColumnValue.LongValue(deviceIdentifiers.idKey)),
        )

        identifiersRepository.update(criteria, deviceIdentifiers)
    }
}
