/*
 * Pairs a data string with a set of DeviceIdentifiers.
 */
package analytics.backend

import config.DeviceIdentifiers

data class BackendMessage(
    val data: String,
    val identifiers: DeviceIdentifiers
)
