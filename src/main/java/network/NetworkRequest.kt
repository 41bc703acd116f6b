/*
 * Sends one HTTP GET or POST described by a URL provider and a request body, and turns the outcome
 * into an HttpResult. execute resolves the URL, opens a connection wrapped by Firebase Performance
 * instrumentation and hands it to performRequest, which sets timeouts, writes any POST body,
 * connects and sorts the status code. readResponse reads successful bodies fully as UTF-8. Any
 * exception along the way becomes an HttpException, and the finally block closes the response
 * stream and disconnects whenever a connection exists.
 */
package network

import app.logging.DevToDevLogger
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import http.HttpMethod
import http.HttpResult
import http.Request
import http.RequestBody
import util.Codec
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class NetworkRequest(
    val urlBuilder: UrlProvider,
    val type: HttpMethod,
    val requestContent: RequestBody,
    val requestIdentifier: String,
) : Request {
    /**
     * Set by execute and read by buildLogMessage, so a log message built before the URL resolves
     * shows null here.
     */
    var url: URL? = null

    @Suppress("DEPRECATION")
    override fun execute(): HttpResult {
        var connection: HttpURLConnection? = null
        val result: HttpResult
        try {
            url = urlBuilder.getUrl()
            val urlConnection = url!!.openConnection()
            // The safe cast gives null for a non-HTTP connection, and performRequest then returns
            // HttpNetworkFailure instead of throwing.
            connection = FirebasePerfUrlConnection.instrument(urlConnection) as? HttpURLConnection
            result = performRequest(connection)
        } catch (e: Exception) {
            val errorLog = buildLogMessage(type, requestContent)
            DevToDevLogger.error(errorLog)
            connection?.disconnect()
            return HttpResult.HttpException(e.message)
        } finally {
            connection?.let {
                it.closeQuietly()
                it.disconnect()
            }
        }
        return result
    }

    private fun performRequest(connection: HttpURLConnection?): HttpResult {
        if (connection == null) {
            return HttpResult.HttpNetworkFailure
        }
        // Read timeout 10 s, connect timeout 60 s
        connection.readTimeout = 10000
        connection.connectTimeout = 60000
        if (type == HttpMethod.POST) {
            connection.requestMethod = "POST"
            writeBody(connection)
        } else {
            connection.requestMethod = "GET"
        }
        connection.connect()
        // 422 is checked first and maps to HttpCancelled carrying the code.
        if (connection.responseCode == 422) {
            return HttpResult.HttpCancelled(connection.responseCode)
        } else if (connection.responseCode == HttpURLConnection.HTTP_OK || connection.responseCode == HttpURLConnection.HTTP_ACCEPTED) {
            val stream = connection.inputStream
            val httpResult: HttpResult
            if (stream != null) {
                DevToDevLogger.debug(buildLogMessage(type, requestContent))
                httpResult = readResponse(stream)
            } else {
                httpResult = HttpResult.HttpEmptyBody
            }
            return httpResult
        } else {
            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage
            val errorMessage = buildLogMessage(type, requestContent)
            return HttpResult.HttpError(responseCode, responseMessage, errorMessage)
        }
    }

    fun buildLogMessage(type: HttpMethod, requestContent: RequestBody): String {
        val headers = requestContent.getHeaders().map { "\t\t${it.key}: ${it.value}" }.joinToString(",\n")
        val encodedHeaders = requestContent.getEncodedHeaders().map { "\t\t${it.key}: ${it.value}" }.joinToString(",\n")
        // A blank identifier drops the whole UUID line from the message.
        val requestIdentifier = if (requestIdentifier.isNotEmpty()) " Content UUID: ${requestIdentifier}\n" else ""
        // The body bytes are decoded as UTF-8 and then passed through Codec.encode before they go
        // into the log text.
        return "[Network Module] " +
            "\n Method: ${type.name}" +
            "\n URL: ${url}" +
            "\n Headers: \n${headers}" +
            "\n EncodedHeaders: \n${encodedHeaders}" +
            "\n${requestIdentifier} Content: ${Codec.encode(String(requestContent.getBody(), Charsets.UTF_8))}\n"
    }

    fun readResponse(stream: InputStream): HttpResult {
        try {
            // Prepare the buffer
            val buffer = ByteArray(1024 * 4)
            // Prepare the output stream
            val bos = ByteArrayOutputStream()
            var count: Int
            // Read the response body
            while (true) {
                count = stream.read(buffer)
                // read returns -1 at end of stream; the loop also stops on 0, and each pass copies
                // at most 4096 bytes.
                if (!(count > 0)) break
                // Collect the bytes read
                bos.write(buffer, 0, count)
            }
            val value = String(bos.toByteArray(), Charsets.UTF_8)
            return HttpResult.HttpSuccess(value)
        } catch (e: IOException) {
            return HttpResult.HttpException(e.message)
        }
    }

    fun writeBody(connection: HttpURLConnection) {
        // With an empty body no headers are set and doOutput stays off, so the POST goes out with
        // no body.
        if (requestContent.isEmpty) return
        val headers = requestContent.getEncodedHeaders()
        for (key in headers.keys) {
            // Headers must be set here, before outputStream is first used, because that call
            // connects and later setRequestProperty calls are rejected.
            connection.setRequestProperty(key, headers[key])
        }

        connection.doOutput = true
        connection.outputStream.write(requestContent.getBody())
        connection.outputStream.flush()
        connection.outputStream.close()
    }

    private fun HttpURLConnection.closeQuietly() {
        @Suppress("TooGenericExceptionCaught")
        try {
            // Responses of 400 or above put their body on errorStream, while inputStream throws
            // for them; any failure while closing is ignored.
            if (responseCode >= 400) { errorStream?.close() } else { inputStream?.close() }
        } catch (e: Exception) {
            // Do nothing
        }
    }
}
