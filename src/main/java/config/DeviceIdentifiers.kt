package config

/**
 * The ids sent with every request for one user; advertisingId and installReferrer are cleared for
 * the reports of other users.
 */
data class DeviceIdentifiers(
    val deviceId: String,
    val previousDeviceId: String?,
    var userId: String?,
    val previousUserId: String?,
    val devtodevId: Long?,
    val crossPlatformDevtodevId: Long?,
    val devtodevIdTimestamp: Long?
) {
    var advertisingId: String? = null
    var installReferrer: String? = null
}
