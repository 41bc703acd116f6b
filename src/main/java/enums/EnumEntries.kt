package enums

/** The constants of an enum class, in ordinal order. */
interface EnumEntries<E : Enum<E>> : List<E>
