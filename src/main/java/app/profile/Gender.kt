/*
 * Enumerates three gender options, each paired with a fixed Long value.
 */
package app.profile

enum class Gender(val value: Long) {
    Unknown(0),
    Male(1),
    Female(2)
}
