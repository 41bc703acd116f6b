/*
 * Writable extras starting with a copy of another extras' map entries; get returns null for unset
 * keys.
 */
package viewmodel

class MutableCreationExtras(
    initialExtras: CreationExtras = CreationExtras.Empty,
) : CreationExtras() {
    init {
        getMap().putAll(initialExtras.getMap())
    }

    override fun <T> get(key: Key<T>): T? {
        return getMap()[key] as T
    }

    operator fun <T> set(key: Key<T>, t: T) {
        getMap()[key] = t
    }
}
