// Stand-in for com.google.android.gms.ads.query.QueryInfo (Google Mobile Ads, served only from Google's repository): answers at once with a query naming the format, where the real one asks Google's ad servers.
package com.google.android.gms.ads.query

import android.content.Context
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdRequest

class QueryInfo(val query: String) {
    companion object {
        @JvmStatic
        fun generate(context: Context?, format: AdFormat, request: AdRequest, callback: QueryInfoGenerationCallback) {
            callback.onSuccess(QueryInfo("query:$format"))
        }
    }
}
