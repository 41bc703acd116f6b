/*
 * Holds the attributes of one audience: six fixed constructor values plus mutable optional fields,
 * each null or false until assigned.
 */
package app.dalromex

import analytics2.PlayerCard

data class AudienceState(
    val displayDiagonal: Double,
    val country: String?,
    val language: String?,
    val source: String?,
    val userLevel: Int,
    val people: PlayerCard
) {
    /**
     * These body properties are left out of the data-class equals, hashCode, copy and toString,
     * which use only the six constructor values.
     */
    var hasAudienceFlag = false
    var minSessionCount: Long? = null
    var maxSessionCount: Long? = null
    var campaignId: String? = null
    var isOptedIn: Boolean? = null
    var firstSeenTime: Long? = null
    var lastSeenTime: Long? = null
    var averageScore: Double? = null
    var eventCount: Long? = null
    var ratio: Double? = null
    var installTime: Long? = null
    var updateTime: Long? = null
    var sessionTime: Long? = null
}
