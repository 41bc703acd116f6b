/*
 * Checks that CertificateChainCleaner extends a leaf up to a root the trust manager accepts, and
 * refuses a chain that reaches no accepted root with SSLPeerUnverifiedException. It also checks
 * that CaCertIssuerFinder returns an issuer only when one of its certificates signed the given
 * one.
 */
package app.tls

import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class CertificateChainCleanerTest {
    /**
     * Parses one Base64 DER certificate through the platform X.509 factory.
     */
    private fun cert(der: String) = CertificateFactory.getInstance("X.509")
        .generateCertificate(Base64.getDecoder().decode(der).inputStream()) as X509Certificate

    // An EC root "CN=r" and a leaf "CN=l" that it signed.
    private val root = cert("MIIBcDCCARWgAwIBAgIUU8TW/OaNvn8x5pBcpv2N6Jv7ckAwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBcjAgFw0yNjEyMTgxMjA3MzRaGA8yMTI2MTEyNDEyMDczNFowDDEKMAgGA1UEAwwBcjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABBMR8nDE6q3yvfspCh/xvhHOGGpLaVnlDwyFB2BCWYeAZ5tM0w6scrtyqeH0jofd6by+iBuO9fVi4K02BcZ+5dCjUzBRMB0GA1UdDgQWBBThEE1kkX6tGqvLw6RvoK589X8UrjAfBgNVHSMEGDAWgBThEE1kkX6tGqvLw6RvoK589X8UrjAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0kAMEYCIQCtkTSCBSdRvL4iq8CinUGpSGn3SXjAgd6i8v9NzLd2CAIhAMej8eZT8uGt4r8DKNHM+4nDC0IV4JoPeKEVZj3YlUo1")
    private val leaf = cert("MIIBFDCBuwIURmVj6WSml8G01FyDCyGNT7yE8EowCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBcjAgFw0yNjEyMTgxMjA3MzRaGA8yMTI2MTEyNDEyMDczNFowDDEKMAgGA1UEAwwBbDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABIGksDSz8G+SJEJ2bbeMquelg9++VCRxM+GIIIX8FzHMLPYyJepdwoXjJqvlue0I8gHku4zUl85MDlJg93QwnpEwCgYIKoZIzj0EAwIDSAAwRQIgOvflfMEa/IEl1tTLtKVm2n+C0Bw7q9ujSNC+yoInIsQCIQCEvFldkIaZcJcYYzwuO6Ffimoeu3HvhtLLs4qps3RF0A==")

    /**
     * Both check methods accept anything, so only the roots returned as accepted issuers decide
     * the outcome.
     */
    private fun trusting(vararg roots: X509Certificate) = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers() = arrayOf(*roots)
    }

    @Test
    fun chainEndsAtTheTrustedRootAndAnUntrustedChainIsRefused() {
        // Given only the leaf, the cleaned chain gains the trusted root at its end.
        assertEquals(listOf(leaf, root), CertificateChainCleaner.forTrustManager(trusting(root)).clean(listOf(leaf), "host"))
        // assertSame shows that the finder returns the very root it was given, not an equal copy.
        assertSame(root, CaCertIssuerFinder(root).findIssuer(leaf))
        // The leaf did not sign itself, so a finder holding only the leaf finds no issuer for it.
        assertNull(CaCertIssuerFinder(leaf).findIssuer(leaf))
        // With no accepted issuers, even a chain that carries its own root is refused.
        assertThrows(SSLPeerUnverifiedException::class.java) {
            CertificateChainCleaner.forTrustManager(trusting()).clean(listOf(leaf, root), "host")
        }
    }
}
