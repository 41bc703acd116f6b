/*
 * Typed extras keyed by Key<T>; subclasses define get, and getMap exposes the mutable backing map.
 */
package viewmodel

abstract class CreationExtras {
    interface Key<T>

    abstract operator fun <T> get(key: Key<T>): T?

    private val map: MutableMap<Key<*>, Any?> = mutableMapOf()

    object Empty : CreationExtras() {
        override fun <T> get(key: Key<T>): T? = null
    }

    fun getMap(): MutableMap<Key<*>, Any?> {
        return map
    }
}
