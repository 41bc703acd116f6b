/*
 * Marks a property whose JSON value was null; value defaults to null, equality compares it, and a
 * null value hashes to 0.
 */
package analytics2

class PeopleParameterEmpty(var value: Any? = null): PeopleParameter() {
    override fun toString(): String {
        return "PeopleParameterEmpty(value=$value)"
    }

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is PeopleParameterEmpty) return false

        if(value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return value?.hashCode() ?: 0
    }
}
