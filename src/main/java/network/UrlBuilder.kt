/*
 * Adds query parameters to a URL provider before getUrl builds it.
 */
package network

interface UrlBuilder : UrlProvider {
    fun addParameter(key: String, value: String)
}
