/*
 * Gives the sink package short names for the Okio buffer and timeout types.
 */
package sink

typealias Buffer = okio.Buffer

typealias Timeout = okio.Timeout
