/*
 * Helper extensions. appendToList copies the list and adds one item. JSONArray.contains stops at
 * the first matching element; for a JSONArray argument, it asks whether that array holds any
 * element of the receiver.
 */
package abtest

import org.json.JSONArray
import ud.VersionValue

fun <T> List<T>.appendToList(any: T): List<T> = toMutableList().apply {
    add(any)
}

fun <T> JSONArray.contains(any: T): Boolean {
    var result = false
    for (i in 0 until length()) {
        result = when (any) {
            is String -> get(i) == any
            is JSONArray -> any.contains(get(i))
            is VersionValue -> get(i) == (any.version)
            else -> get(i) == any
        }
        if (result) break
    }
    return result
}
