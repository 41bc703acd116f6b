// Stand-in for com.android.installreferrer:installreferrer (Play Install Referrer, not served as a jar): only the members this project calls.
package com.android.installreferrer.api

import android.content.Context

/**
 * Answers as the Play Store's referrer service would: with the referrer given to the run in the
 * system property "installReferrer", or, when that is unset, as a device whose service is
 * unavailable.
 */
class InstallReferrerClient private constructor() {

    object InstallReferrerResponse {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
        const val FEATURE_NOT_SUPPORTED = 2
        const val PERMISSION_ERROR = 4
    }

    class Builder internal constructor() {
        fun build(): InstallReferrerClient = InstallReferrerClient()
    }

    private var referrer: String? = null

    val installReferrer: ReferrerDetails
        get() = ReferrerDetails(referrer ?: throw IllegalStateException("Service not connected"))

    fun startConnection(listener: InstallReferrerStateListener) {
        referrer = System.getProperty("installReferrer")
        listener.onInstallReferrerSetupFinished(
            if (referrer != null) InstallReferrerResponse.OK else InstallReferrerResponse.SERVICE_UNAVAILABLE
        )
    }

    fun endConnection() {
        referrer = null
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}
