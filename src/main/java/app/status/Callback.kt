/*
 * Receives start, completion-status and result-change notifications; a result change may carry an
 * exception.
 */
package app.status

interface Callback {
    fun onStart()
    fun onComplete(status: StatusCode)
    fun onChanged(result: ResultCode, exception: Exception? = null)
}
