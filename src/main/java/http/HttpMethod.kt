/*
 * Lists the HTTP methods that requests use; NetworkClient builds only POST.
 */
package http

enum class HttpMethod {
    POST
}
