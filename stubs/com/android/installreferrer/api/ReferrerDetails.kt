// Stand-in for com.android.installreferrer:installreferrer (Play Install Referrer, not served as a jar): only the members this project calls.
package com.android.installreferrer.api

class ReferrerDetails(val installReferrer: String)
