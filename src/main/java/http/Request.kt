package http

/**
 * A built request; execute performs the call.
 */
interface Request {
    fun execute(): HttpResult
}
