package app.api

/**
 * The tracker as the broadcast holder keeps it.
 */
interface TrackerInterface
