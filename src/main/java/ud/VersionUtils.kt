package ud

object VersionUtils {
    /**
     * Compares dotted versions part by part, numerically where both parts are numbers ("1.10" is
     * above "1.9"); a missing part counts as 0. Returns exactly -1, 0 or 1.
     */
    val comparator: Comparator<String> = Comparator { first, second ->
        val a = first.trim().split(".")
        val b = second.trim().split(".")
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { "0" }
            val y = b.getOrElse(i) { "0" }
            val xNumber = x.toLongOrNull()
            val yNumber = y.toLongOrNull()
            val result = if (xNumber != null && yNumber != null) xNumber.compareTo(yNumber) else x.compareTo(y)
            if (result != 0) return@Comparator result.coerceIn(-1, 1)
        }
        0
    }
}
