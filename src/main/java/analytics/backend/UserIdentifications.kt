/*
 * Holds three optional identifiers as a BackendUserData subtype; toString prints only the non-null
 * ones, each as a tab-indented "name: value" line, or a fixed fallback text when all three are
 * null.
 */
package analytics.backend

internal data class UserIdentifications(
    val devtodevId: Long? = null,
    val crossPlatformDevtodevId: Long? = null,
    val devtodevIdTimestamp: Long? = null
) : BackendUserData() {

    override fun toString(): String {
        val str = StringBuffer()
        if (devtodevId != null) {
            str.append("\tdevtodevId: $devtodevId\n")
        }
        if (crossPlatformDevtodevId != null) {
            str.append("\tcrossPlatformDevtodevId: $crossPlatformDevtodevId\n")
        }
        if (devtodevIdTimestamp != null) {
            str.append("\tdevtodevIdTimestamp: $devtodevIdTimestamp\n")
        }
        return str.ifEmpty { "Empty failed" }.toString()
    }
}
