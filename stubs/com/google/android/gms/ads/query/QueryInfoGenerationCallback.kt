// Stand-in for com.google.android.gms.ads.query.QueryInfoGenerationCallback (Google Mobile Ads, served only from Google's repository).
package com.google.android.gms.ads.query

abstract class QueryInfoGenerationCallback {
    abstract fun onSuccess(queryInfo: QueryInfo)

    abstract fun onFailure(error: String)
}
