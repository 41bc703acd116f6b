package app.utils

object ValueUtils {

    // The id a device reports when ad tracking is limited or no id was ever set.
    private const val ZERO_IDENTIFIER = "00000000-0000-0000-0000-000000000000"

    /**
     * True for an empty or all-zero identifier, which cannot tell devices apart.
     */
    fun isInvalidIdentifier(value: String): Boolean = value.isBlank() || value == ZERO_IDENTIFIER
}
