/*
 * Record of device identifiers and environment facts: several IDs, root status, language, MAC
 * address, manufacturer and model, OS key, timezone offset and user agent, all fixed once built.
 */
package attribution.data

data class DeviceConstants(val androidId: String,
                           val deviceVersionKey: String,
                           val devtodevUDID: String,
                           val isRooted: Boolean,
                           val language: String,
                           val macAddress: String,
                           val manufacturer: String,
                           val model: String,
                           val odin: String,
                           val osKey: String,
                           val timezoneOffset: Int,
                           val userAgent: String)
