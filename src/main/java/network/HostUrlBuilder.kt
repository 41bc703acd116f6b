package network

import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL

/**
 * This class helps building URLs from a host and a list of request parameters.
 * @constructor Creates a UrlBuilder instance with a host URL
 * @param host The host for the URL. For example: "http://www.example.com"
 */
class HostUrlBuilder(var host: String) : UrlBuilder {

    var path = StringBuilder().append("").toString()
    var parameters: LinkedHashMap<String, String?> = java.util.LinkedHashMap()

    /**
     * Builds the URL from this instance
     * @throws MalformedURLException The exception thrown when a malformed URL was created
     * @throws URISyntaxException The exception thrown when a malformed URI was created
     * @return The URL
     */
    @Throws(MalformedURLException::class, URISyntaxException::class)
    override fun getUrl(): URL {
        val serverUrlBuilder = StringBuilder()
        serverUrlBuilder.append(host).append(path)
        if (parameters.isNotEmpty()) {
            serverUrlBuilder.append("?")
        }
        var queryParamsAdded = false
        // Keys come out in insertion order; e.g. id=5 then a=b gives "?id=5&a=b".
        for (key in parameters.keys) {
            val value = parameters[key]

            // Null values are skipped; the flag puts "&" only between written pairs.
            if (value != null) {
                if (queryParamsAdded) {
                    serverUrlBuilder.append("&")
                }
                serverUrlBuilder.append(key).append("=").append(value)
                queryParamsAdded = true
            }
        }

        // URI(String) rejects characters such as spaces with URISyntaxException before any URL is
        // built.
        return URI(serverUrlBuilder.toString()).toURL()
    }

    /**
     * Adds a parameter to the URL, for example: "id=5"
     * @param key The parameter key. In this case is "id"
     * @param value The parameter value. In this case is "5"
     */
    override fun addParameter(key: String, value: String) {
        // A repeated key overwrites the earlier value but keeps its original position.
        parameters[key] = value
    }
}
