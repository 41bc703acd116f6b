// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads, served only from Google's repository): only the builder this project calls.
package com.google.android.gms.ads

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}
