/*
 * Pairs a key with a non-null value of any type.
 */
package app.dalromex

data class Comparison(val key: String, val value: Any)
