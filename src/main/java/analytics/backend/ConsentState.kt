package analytics.backend

/**
 * Sealed, so every subtype must be declared in this package and module.
 */
internal sealed class ConsentState
