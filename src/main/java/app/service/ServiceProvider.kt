package app.service

/**
 * Marker for the objects that the messaging holder can hold.
 */
interface ServiceProvider
