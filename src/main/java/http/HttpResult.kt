package http

/**
 * Outcome of one HTTP call; errors are results, not exceptions.
 */
sealed class HttpResult {
    data class HttpSuccess(val body: String) : HttpResult()

    data class HttpError(val code: Int, val message: String?, val body: String) : HttpResult()

    data class HttpException(val error: String?) : HttpResult()

    data class HttpCancelled(val code: Int) : HttpResult()

    object HttpNetworkFailure : HttpResult()

    object HttpEmptyBody : HttpResult()
}
