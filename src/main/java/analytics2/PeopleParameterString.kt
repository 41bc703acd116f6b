/*
 * PeopleParameterString is a people parameter holding text, and equality and hash follow the
 * string's content, so equal text gives equal parameters.
 */
package analytics2

class PeopleParameterString(var value: String): PeopleParameter() {
    override fun toString(): String {
        return "PeopleParameterString(value=$value)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeopleParameterString) return false
        return value == other.value
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }
}
