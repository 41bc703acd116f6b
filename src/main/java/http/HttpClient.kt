package http

/**
 * Makes request builders for a URL.
 */
interface HttpClient {
    fun newRequest(url: String): Builder

    interface Builder {
        fun addHeader(name: String, value: String)
        fun addRequest(request: RequestBody)
        fun setUuid(uuid: String)
        fun build(): Request
    }
}
