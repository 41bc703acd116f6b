/*
 * Sealed base that lets a when over ConfigEntry and the marker objects be exhaustive.
 */
package config

sealed class ConfigResult
