package report

import app.reports.ReportInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes one report package under the keys that ModelTable reads back; null values are left out.
 */
object ReportInfoSerializer {
    fun toJson(info: ReportInfo): JSONObject {
        return JSONObject().apply {
            put("language", info.appKey)
            put("appVersion", info.appVersion)
            put("appBuildVersion", info.appBuildCode)
            put("sdkVersion", info.sdkVersion)
            put("sdkCodeVersion", info.internalSdkVersion)
            put("bundle", info.bundleId)
            put("engine", info.platformEngine)
            put("installationSource", info.installSource)
            // Each event is JSON text; it goes out as an object, and ModelTable's toString() gives the text back.
            put("events", JSONArray().apply { info.events?.forEach { put(JSONObject(it)) } })
        }
    }
}
