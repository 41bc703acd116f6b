/*
 * Result passed to Callback.onChanged, coded as Failure 0 and Success 1.
 */
package app.status

enum class ResultCode(val code: Int) {
    Failure(0),
    Success(1)
}
