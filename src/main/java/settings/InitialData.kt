package settings

/**
 * The A/B timeouts in seconds: first limits the configuration phase (0 or less means no limit),
 * second limits the wait for an offer. isEmpty tells whether a stored experiment that is in
 * testing may be activated again on start.
 */
class InitialData(
    var first: Double,
    var second: Double,
    var isEmpty: Boolean
)
