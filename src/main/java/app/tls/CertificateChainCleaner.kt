package app.tls

import java.security.cert.Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager
import platform.Platform

/**
 * Cleans a raw certificate chain presented for a hostname.
 *
 * Use [forTrustManager] to get the implementation that the current platform builds for a trust manager.
 */
abstract class CertificateChainCleaner {

    /**
     * Declared for Java callers, who must otherwise not expect this checked exception.
     */
    @Throws(SSLPeerUnverifiedException::class)
    abstract fun clean(
        chain: List<Certificate>,
        hostname: String
    ): List<Certificate>

    companion object {
        /**
         * Returns the certificate chain cleaner that the current platform builds for `trustManager`.
         */
        fun forTrustManager(trustManager: X509TrustManager): CertificateChainCleaner {
            // The implementation depends on the running platform, so callers should not construct
            // one directly.
            return Platform.get().buildCertificateChainCleaner(trustManager)
        }
    }
}
