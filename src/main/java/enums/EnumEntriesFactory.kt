/*
 * Wraps an enum's entries array in the read-only list EnumEntriesList.
 */
package enums

fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> {
    return EnumEntriesList(entries)
}
