/*
 * Closed set of exactly two stateless options: skip or force tracking.
 */
package analytics.backend

sealed class TrackingChoice {
    object SkipTracking : TrackingChoice()

    object ForceTracking : TrackingChoice()
}
