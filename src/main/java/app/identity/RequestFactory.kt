/*
 * Single-method contract turning JSON plus device identifiers into a request.
 */
package app.identity

import config.DeviceIdentifiers
import http.RequestBody as Request

fun interface RequestFactory {
    fun create(
        json: String,
        ids: DeviceIdentifiers
    ): Request
}
