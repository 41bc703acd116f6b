// Stand-in for com.facebook.internal.Utility (Facebook SDK, served only as an AAR): only the member this project calls.
package com.facebook.internal

import org.json.JSONArray

object Utility {
    fun convertJSONArrayToList(jsonArray: JSONArray): List<String> = List(jsonArray.length()) { jsonArray.getString(it) }
}
