/*
 * Declares the account-level operations: the current project and user, switching the user id,
 * storing devtodev ids on the device identifiers, and listing users. It also covers version and
 * platform information, install-referrer requests, and building the identifier set for a session
 * from a given user.
 */
package account

import attribution.data.ApplicationData
import attribution.data.DeviceConstants
import attribution.data.DeviceResolution
import attribution.data.IdentifierResult
import config.DeviceIdentifiers as IdentifiersInfo
import config.VersionInfo
import app.model.DeviceIdentifiers
import app.model.Project
import app.model.User

internal interface UserManager {

    fun getCurrentProject(): Project

    fun setUserId(userId: String)

    fun getAdvertisingProvider(): StoreType

    fun updateUser(user: User, userId: String)

    fun getCurrentUser(): User

    fun getPlatformSettings(): ApplicationData

    fun saveIdentifierIds(id: Long?, crossId: Long?, crossIdTimestamp: Long?)

    fun getOtherUsers(): List<User>

    fun getDeviceIdentifiers(): DeviceIdentifiers

    fun getVersion(): VersionInfo

    fun getAppInfo(): DeviceConstants

    fun getDeviceInfo(): DeviceResolution

    fun getAdvertisingInfo(): IdentifierResult

    fun getAllUsers(): List<User>

    fun requestInstallReferrer(installReferrer: (String) -> Unit)

    fun buildSessionInfo(user: User): IdentifiersInfo
}
