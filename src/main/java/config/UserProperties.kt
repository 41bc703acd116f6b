package config

/**
 * Holds the country value; toString prints it under the BackendUserProperties label.
 */
data class UserProperties(val country: String) {
    override fun toString(): String = "BackendUserProperties(country=$country)"
}
