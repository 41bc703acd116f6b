package enums

import java.io.Serializable

internal class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) :
    AbstractList<E>(), EnumEntries<E>, Serializable {

    override val size: Int
        get() = entries.size

    override fun get(index: Int): E {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("Index $index is out of bounds for size ${entries.size}")
        }
        return entries[index]
    }

    // An entry can only sit at its own ordinal
    override fun contains(element: E): Boolean {
        // getOrNull turns an ordinal past the end into false instead of an exception.
        return entries.getOrNull(element.ordinal) === element
    }

    override fun indexOf(element: E): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) !== element) -1 else ordinal
    }

    override fun lastIndexOf(element: E): Int {
        // Each constant appears at most once, so the first and last index are the same.
        return indexOf(element)
    }

    // Serializes through a proxy that only keeps the enum class
    private fun writeReplace(): Any {
        return EnumEntriesSerializationProxy(entries)
    }
}
