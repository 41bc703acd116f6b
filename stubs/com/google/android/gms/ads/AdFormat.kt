// Stand-in for com.google.android.gms.ads.AdFormat (Google Mobile Ads, served only from Google's repository): the formats this project names.
package com.google.android.gms.ads

enum class AdFormat { INTERSTITIAL, REWARDED }
