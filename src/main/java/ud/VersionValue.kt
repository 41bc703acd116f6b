package ud

/**
 * A version string that the A/B conditions compare part by part instead of as plain text.
 */
class VersionValue(val version: String)
