// Stand-in for the analytics server (none is at hand): answers the five paths that BackendApiClient calls, on 127.0.0.1.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.TreeMap

/**
 * Keeps the report packages it receives per device, gives each new device a numeric id, serves the
 * configuration and the experiments of config.json and experiments.json in stubs/stubserver/.
 */
class AnalyticsStubServer {
    /** One received report: the device id (decoded), the request headers and its packages. */
    class Report(val deviceId: String, val headers: Map<String, String>, val packages: List<JSONObject>)

    private var server: HttpServer? = null
    private val received = mutableListOf<Report>()
    private val deviceIds = LinkedHashMap<String, Long>()
    private val idTimes = HashMap<String, Long>()

    /** While true, every POST is answered with 500. */
    @Volatile
    var refuse = false

    /** When set, served in place of experiments.json. */
    @Volatile
    var experiments: JSONObject? = null

    val reports: List<Report> get() = synchronized(this) { received.toList() }

    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    fun start(port: Int = 0) {
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        httpServer.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        httpServer.start()
        server = httpServer
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod != "POST") return answer(exchange, 404, JSONObject())
        if (refuse) return answer(exchange, 500, JSONObject().put("error", "refused"))

        val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        exchange.requestHeaders.forEach { (key, values) -> headers[key] = values.first() }
        val deviceId = decode(headers, "DeviceId") ?: return answer(exchange, 400, JSONObject().put("error", "no DeviceId"))
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" })

        when (path) {
            "/v2/analytics/report" -> answer(exchange, 200, storeReports(deviceId, headers, body))
            "/v2/analytics/config" -> answer(exchange, 200, data("config.json").put("serverTime", System.currentTimeMillis()))
            "/v2/remoteconfig/experiments" -> answer(exchange, 200, experiments ?: data("experiments.json"))
            "/v2/analytics/identification" -> answer(exchange, 200, identify(deviceId))
            "/v2/remoteconfig/offer" -> answer(exchange, 200, offer(deviceId, body.optJSONArray("suitableExperiments") ?: JSONArray()))
            else -> answer(exchange, 404, JSONObject())
        }
    }

    // {"reports":[{"packages":[...]}]}: each report is kept with the headers it came with
    private fun storeReports(deviceId: String, headers: Map<String, String>, body: JSONObject): JSONObject {
        val reports = body.getJSONArray("reports")
        synchronized(this) {
            for (i in 0 until reports.length()) {
                val packages = reports.getJSONObject(i).getJSONArray("packages")
                received += Report(deviceId, headers, (0 until packages.length()).map { packages.getJSONObject(it) })
            }
        }
        return JSONObject()
    }

    // A device keeps the id it got first; ids count up from 1
    private fun identify(deviceId: String): JSONObject = synchronized(this) {
        val isNew = deviceId !in deviceIds
        val id = deviceIds.getOrPut(deviceId) { deviceIds.size + 1L }
        val time = idTimes.getOrPut(deviceId) { System.currentTimeMillis() }
        JSONObject()
            .put("devtodevId", id)
            .put("crossPlatformDevtodevId", id)
            .put("devtodevIdTimestamp", time)
            .put("created", time)
            .put("isNewUser", isNew)
    }

    // The first suitable experiment that the data file knows; its group follows from the device id, so a device keeps it
    private fun offer(deviceId: String, suitable: JSONArray): JSONObject {
        val known = (experiments ?: data("experiments.json")).getJSONArray("experiments")
        val experiments = JSONArray()
        val experiment = (0 until suitable.length()).asSequence().map { suitable.getLong(it) }
            .mapNotNull { id -> (0 until known.length()).map { known.getJSONObject(it) }.firstOrNull { it.getLong("experimentId") == id } }
            .firstOrNull()
        if (experiment != null) {
            val id = experiment.getLong("experimentId")
            val parameters = experiment.getJSONArray("parameters")
            val names = (0 until parameters.length()).flatMap { parameters.getJSONObject(it).getJSONObject("values").keys().asSequence().toList() }.distinct()
            if (names.isNotEmpty()) {
                val group = names[Math.floorMod("$deviceId/$id".hashCode(), names.size)]
                experiments.put(JSONObject().put("id", id).put("group", group))
            }
        }
        return JSONObject().put("experiments", experiments)
    }

    // Identity headers come base64-encoded when X-Id-Encoding says so
    private fun decode(headers: Map<String, String>, name: String): String? {
        val value = headers[name] ?: return null
        return if (headers["X-Id-Encoding"] == "base64") String(Base64.getDecoder().decode(value), Charsets.UTF_8) else value
    }

    private fun data(name: String): JSONObject = JSONObject(File("stubs/stubserver/$name").readText())

    private fun answer(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
