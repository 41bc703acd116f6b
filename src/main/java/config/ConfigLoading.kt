/*
 * Stateless singleton ConfigResult variant; it carries no fields and has no behaviour.
 */
package config

object ConfigLoading: ConfigResult()
