package referrer

/**
 * What the install referrer service answered: the referrer, or why there is none.
 */
sealed class InstallReferrerState {
    data class Success(val installReferrer: String) : InstallReferrerState()
    object ReceiveFail : InstallReferrerState()
    object BindNotAllowed : InstallReferrerState()
    object FeatureNotSupported : InstallReferrerState()
    object NoImplementation : InstallReferrerState()
    object ServiceDisconnected : InstallReferrerState()
    object ServiceUnavailable : InstallReferrerState()
}
