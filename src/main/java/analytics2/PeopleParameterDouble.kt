/*
 * Wraps one double property value, as fromJson creates for JSON numbers read as Double; equality
 * and hash follow the wrapped value.
 */
package analytics2

class PeopleParameterDouble(var value: Double): PeopleParameter() {
    override fun toString(): String {
        return "PeopleParameterDouble(value=$value)"
    }

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is PeopleParameterDouble) return false

        if(value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }
}
