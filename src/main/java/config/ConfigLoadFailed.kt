/*
 * Data-free singleton ConfigResult variant, matched by identity in when branches.
 */
package config

object ConfigLoadFailed: ConfigResult()
