/*
 * Singleton ConfigResult variant with no payload, so every use shares one instance.
 */
package config

object ConfigNotFound : ConfigResult()
