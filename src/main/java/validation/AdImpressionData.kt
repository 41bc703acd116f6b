package validation

/**
 * A checked ad impression.
 */
data class AdImpressionData(
    val networkName: String,
    val revenue: Double,
    val adUnitId: String?,
    val adPlacement: String?
)
