package options

/**
 * Tracking availability requested by the app; Unknown keeps the stored state.
 */
enum class TrackingAvailability {
    Unknown, Enable, Disable
}
