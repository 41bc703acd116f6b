/*
 * Collects a URL, headers, a body and a uuid in a builder. It then turns them into a
 * NetworkRequest whose body also supplies the collected headers.
 */
package http

import network.HostUrlBuilder
import network.NetworkRequest

/**
 * Builds POST requests sent through HttpURLConnection; the builder's headers travel with the body's.
 */
class NetworkClient : HttpClient {
    override fun newRequest(url: String): HttpClient.Builder = RequestBuilder(url)

    private class RequestBuilder(private val url: String) : HttpClient.Builder {
        private val headers = linkedMapOf<String, String>()
        // The body must be added with addRequest before build is called; otherwise reading this
        // lateinit property throws.
        private lateinit var request: RequestBody
        // Stays an empty string when setUuid is never called.
        private var uuid = ""

        override fun addHeader(name: String, value: String) {
            headers[name] = value
        }

        override fun addRequest(request: RequestBody) {
            this.request = request
        }

        override fun setUuid(uuid: String) {
            this.uuid = uuid
        }

        override fun build(): Request =
            NetworkRequest(HostUrlBuilder(url), HttpMethod.POST, WithHeaders(request, headers), uuid)
    }

    private class WithHeaders(private val body: RequestBody, private val headers: Map<String, String>) : RequestBody {
        override val isEmpty: Boolean
            get() = body.isEmpty

        override fun getBody() = body.getBody()

        /**
         * With Map plus, the builder's header wins over the body's header when both use the same
         * name.
         */
        override fun getHeaders() = body.getHeaders() + headers

        override fun getEncodedHeaders() = body.getEncodedHeaders() + headers
    }
}
