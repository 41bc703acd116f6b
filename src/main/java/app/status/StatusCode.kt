/*
 * Completion status passed to Callback.onComplete, coded as Failure 0 and Success 1.
 */
package app.status

enum class StatusCode(val code: Int) {
    Failure(0),
    Success(1)
}
