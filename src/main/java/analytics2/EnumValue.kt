/*
 * EnumValue is a people parameter holding a Gender, and two instances with the same Gender are
 * equal and hash alike.
 */
package analytics2

import app.profile.Gender

class EnumValue(var value: Gender): PeopleParameter() {
    override fun toString(): String {
        return "EnumValue(value=$value)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EnumValue) return false
        return value == other.value
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }
}
