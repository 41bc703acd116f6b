/*
 * Wraps one boolean property value; equality compares the value, and hashCode maps true to 1 and
 * false to 0, consistent with equals.
 */
package analytics2

class PeopleParameterBoolean(var value: Boolean): PeopleParameter() {
    override fun toString(): String {
        return "PeopleParameterBoolean(value=$value)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeopleParameterBoolean) return false

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return if (value) 1 else 0
    }
}
