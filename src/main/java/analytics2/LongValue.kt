/*
 * LongValue is a people parameter holding a Long, and instances with the same number are equal and
 * hash alike, whatever their identity.
 */
package analytics2

class LongValue(var value: Long): PeopleParameter() {
    override fun toString(): String {
        return "LongValue(value=$value)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LongValue) return false
        return value == other.value
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }
}
