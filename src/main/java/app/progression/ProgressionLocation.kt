package app.progression

/**
 * A started progression: its name and the resources given at its start. startTime is taken when
 * it is built, so a finish without a duration is measured from it.
 */
class ProgressionLocation(
    val name: String,
    val spent: Map<String, Long>,
    val earned: Map<String, Long>
) {
    val startTime: Long = System.currentTimeMillis()
}
