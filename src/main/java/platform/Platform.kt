package platform

import app.tls.BasicCertificateChainCleaner
import app.tls.CaCertIssuerFinder
import app.tls.CertificateChainCleaner
import javax.net.ssl.X509TrustManager

/** What the running platform offers for TLS. */
object Platform {
    fun get(): Platform = this

    /** Cleans chains against the CA certificates that [trustManager] accepts. */
    fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner =
        BasicCertificateChainCleaner(CaCertIssuerFinder(*trustManager.acceptedIssuers))
}
