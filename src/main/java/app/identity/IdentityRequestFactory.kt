/*
 * Turns a JSON string and device identifiers into an EncodedRequestBody, carrying each identifier
 * as a named string header.
 */
package app.identity

import analytics.backend.EncodedRequestBody
import config.DeviceIdentifiers
import http.RequestBody as Request

class IdentityRequestFactory(
    ) : RequestFactory {

    override fun create(
        json: String,
        ids: DeviceIdentifiers
    ): Request {

        val headers = mutableMapOf<String, String>()
        headers["DeviceId"] = ids.deviceId
        // Optional identifiers are added only when non-null, so an absent value produces no header
        // at all rather than an empty one.
        ids.previousDeviceId?.let {
            headers["PreviousDeviceId"] = it
        }
        ids.userId?.let {
            headers["UserId"] = it
        }
        ids.previousUserId?.let {
            headers["PreviousUserId"] = it
        }
        ids.devtodevId?.let {
            headers["DevtodevId"] = it.toString()
        }
        ids.crossPlatformDevtodevId?.let {
            headers["CrossPlatformDevtodevId"] = it.toString()
        }
        ids.devtodevIdTimestamp?.let {
            headers["DevtodevIdTimestamp"] = it.toString()
        }
        // Added on every request, whichever identifiers are present.
        headers["X-Id-Encoding"] = "base64"
        return EncodedRequestBody(json, headers)
    }
}
