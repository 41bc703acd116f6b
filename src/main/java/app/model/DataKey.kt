/*
 * Enumerates metadata keys, each holding the JSON field name SdkTools searches for.
 */
package app.model

internal enum class DataKey (val key: String) {
    SdkVersion("sdkVersion")
}
