/*
 * Returns the first parameter whose name matches exactly, else null.
 */
package app.storage

fun List<EventParam>.findByName(name: String): EventParam? = find { it.name == name }

@JvmName("findByNameIn")
fun findByName(params: List<EventParam>, name: String): EventParam? = params.findByName(name)
