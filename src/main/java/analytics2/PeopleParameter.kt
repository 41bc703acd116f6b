/*
 * Sealed base for the kinds of value a people property can hold.
 */
package analytics2

sealed class PeopleParameter
