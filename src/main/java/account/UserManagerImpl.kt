/*
 * Ties the project, the device identifiers and the current user together on top of DeviceManager
 * and AccountRepository. Construction runs in a fixed order: it hooks the repository callback,
 * loads or creates the project, updates the stored SDK version, and runs migration. It then
 * resolves and syncs device identifiers before picking the current user, which depends on them.
 * Later calls read or replace the cached project, identifiers and user, and write id changes back
 * through DeviceManager.
 */
package account

import app.logging.DevToDevLogger
import app.migration.Migratable
import attribution.data.ApplicationData
import attribution.data.DeviceConstants
import attribution.data.DeviceResolution
import attribution.data.IdentifierResult
import config.DeviceIdentifiers as IdentifiersInfo
import config.VersionInfo
import app.model.DeviceIdentifiers
import app.model.Project
import app.model.User

internal class UserManagerImpl(
    private val deviceManager: DeviceManager,
    private val accountRepository: AccountRepository,
    userId: String?,
    migration: Migratable
) : UserManager {

    /**
     * These property initializers run before the init block, so SDK and app versions are read once
     * and reused by getVersion.
     */
    private val sdkVersionName = deviceManager.getPlatformConfig().sdkVersionName

    private val sdkVersionCode = deviceManager.getPlatformConfig().sdkVersionCode

    private val appVersion = deviceManager.getPlatformConfig().appVersion

    private var project: Project

    private var deviceIdentifiers: DeviceIdentifiers

    private var currentUser: User

    override fun getAppInfo(): DeviceConstants = deviceManager.getAppInfo()

    override fun getDeviceInfo(): DeviceResolution = deviceManager.getDeviceInfo()

    override fun requestInstallReferrer(installReferrer: (String) -> Unit) {
        deviceManager.requestInstallReferrer(installReferrer)
    }

    override fun getCurrentProject(): Project = project

    /**
     * An empty id switches to the user keyed by the device identifier. Any other id is resolved
     * without allowing creation, unlike the null case in init.
     */
    override fun setUserId(userId: String) {
        currentUser = if (userId == "") {
            val identifier = deviceIdentifiers.deviceIdentifier
            accountRepository.resolveUser(userId = identifier, project = project)
        } else {
            accountRepository.resolveUserWithFlag(userId = userId, project = project, allowCreate = false)
        }
    }

    override fun getAdvertisingProvider(): StoreType = deviceManager.getAdvertisingProvider()

    /**
     * Only when the updated account is the current user is it cached and are the stored devtodev
     * ids cleared. Updating another user leaves the identifiers alone.
     */
    override fun updateUser(user: User, userId: String) {
        val newUser = accountRepository.updateUserAccount(user, userId)
        if (newUser.id == currentUser.id) {
            currentUser = newUser
            saveIdentifierIds(id = null, crossId = null, crossIdTimestamp = null)
        }
    }

    override fun getCurrentUser(): User = currentUser

    override fun getAdvertisingInfo(): IdentifierResult = deviceManager.getAdvertisingInfo()

    override fun getAllUsers(): List<User> {
        return accountRepository.getUsers().filter { it.projectId == project.rowId }
    }

    override fun getPlatformSettings(): ApplicationData = deviceManager.getPlatformConfig()

    /**
     * Changes the cached identifiers, then persists them for the current project. This also runs
     * whenever the account repository reports ids through its callback.
     */
    override fun saveIdentifierIds(id: Long?, crossId: Long?, crossIdTimestamp: Long?) {
        deviceIdentifiers.devtodevId = id
        deviceIdentifiers.crossPlatformDevtodevId = crossId
        deviceIdentifiers.devtodevIdTimestamp = crossIdTimestamp
        deviceManager.linkIdentifiersToProject(deviceIdentifiers = deviceIdentifiers, getCurrentProject())
    }

    /**
     * The projectId check repeats getAllUsers' filter, so the result is every user of the project
     * except the current one.
     */
    override fun getOtherUsers(): List<User> {
        return getAllUsers().filter { user ->
            user.id != currentUser.id && user.projectId == project.rowId
        }
    }

    override fun buildSessionInfo(user: User): IdentifiersInfo {
        return IdentifiersInfo(
            deviceIdentifiers.deviceIdentifier,
            deviceIdentifiers.previousDeviceIdentifier,
            user.userId,
            user.previousUserId,
            deviceIdentifiers.devtodevId,
            deviceIdentifiers.crossPlatformDevtodevId,
            deviceIdentifiers.devtodevIdTimestamp
        )
    }

    /**
     * Recomputes identifiers from the current advertising data and replaces the cache. This may
     * rotate the device identifier and clear the devtodev ids.
     */
    override fun getDeviceIdentifiers(): DeviceIdentifiers {
        deviceIdentifiers = deviceManager.getOrCreateDeviceIdentifiers(project)
        return deviceIdentifiers
    }

    /**
     * The build version and the exclude version are copied only when non-null; otherwise those
     * fields stay as VersionInfo was constructed.
     */
    override fun getVersion(): VersionInfo {
        val project = getCurrentProject()
        val buildVersion = project.applicationBuildVersion
        val version = project.configuration.exclude?.version
        val versionInfo = VersionInfo(
            sdkVersionName = sdkVersionName,
            sdkVersionCode = sdkVersionCode,
            appVersion = appVersion,
            time = project.configuration.serverTime
        )

        buildVersion?.let {
            versionInfo.applicationBuildVersion = it
        }

        version?.let {
            versionInfo.version = it
        }

        return versionInfo
    }

    init {
        // Installed before any other setup step, this routes ids reported by the repository to
        // saveIdentifierIds.
        accountRepository.callback = { id, crossId, crossIdTimestamp ->
            saveIdentifierIds(id = id, crossId = crossId, crossIdTimestamp = crossIdTimestamp)
        }

        project = accountRepository.getOrCreateProject()

        val updated = deviceManager.updateSdkVersion()
        if (updated != null && updated) {
            DevToDevLogger.debug("SDK version updated")
        }

        // Migration runs against the loaded project before any identifiers are read.
        migration.migrate(project)

        deviceIdentifiers = deviceManager.getOrCreateDeviceIdentifiers(project)
        // Sync may replace an invalid uuid and reset the device identifier, so the user is
        // assigned to the project only after it.
        deviceIdentifiers = deviceManager.syncDevToDevUuid(deviceIdentifiers)
        accountRepository.assignUserToProject(
            userId = deviceIdentifiers.deviceIdentifier,
            project = project
        )

        val identifier = deviceIdentifiers.deviceIdentifier
        // An empty userId resolves by device identifier. Null also uses the device identifier but
        // with allowCreate set. Any other value is used as given.
        currentUser = when (userId) {
            "" -> {
                accountRepository.resolveUser(userId = identifier, project = project)
            }

            null -> {
                accountRepository.resolveUserWithFlag(
                    userId = identifier,
                    project = project,
                    allowCreate = true
                )
            }

            else -> {
                accountRepository.resolveUserWithFlag(
                    userId = userId,
                    project = project,
                    allowCreate = false
                )
            }
        }
    }
}
