/*
 * Serializes enum entries as their enum class alone, taken from the element type of the array they
 * were built from.
 */
package enums

import java.io.Serializable

class EnumEntriesSerializationProxy<E : Enum<E>>(entries: Array<E>) : Serializable {

    @Suppress("UNCHECKED_CAST")
    private val enumClass: Class<E> = entries.javaClass.componentType!! as Class<E>

    // Rebuilds the entries from the enum class on deserialization
    private fun readResolve(): Any {
        // enumConstants gives the constants in declaration order, which is the ordinal order that
        // EnumEntries promises.
        return enumEntries(enumClass.enumConstants)
    }

    private companion object {
        private const val serialVersionUID: Long = 0L
    }
}
