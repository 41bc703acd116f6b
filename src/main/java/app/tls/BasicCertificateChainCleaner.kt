package app.tls

import java.security.GeneralSecurityException
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Rebuilds a chain from its first certificate: each next certificate is the one that signed the
 * last, taken from the trusted issuers or else from the chain, up to a self-signed trusted root.
 * Certificates that sign nothing in the chain are dropped.
 */
class BasicCertificateChainCleaner(private val issuerFinder: IssuerFinder) : CertificateChainCleaner() {

    @Throws(SSLPeerUnverifiedException::class)
    override fun clean(chain: List<Certificate>, hostname: String): List<Certificate> {
        val queue = ArrayDeque(chain)
        val result = mutableListOf(queue.removeFirst())
        var foundTrustedCertificate = false
        followIssuerChain@ for (c in 0 until MAX_SIGNERS) {
            val toVerify = result.last() as X509Certificate
            val trustedCert = issuerFinder.findIssuer(toVerify)
            if (trustedCert != null) {
                if (result.size > 1 || toVerify != trustedCert) result.add(trustedCert)
                // A self-signed trusted certificate is a root: the chain is complete.
                if (verifySignature(trustedCert, trustedCert)) return result
                foundTrustedCertificate = true
                continue
            }
            val i = queue.iterator()
            while (i.hasNext()) {
                val signingCert = i.next() as X509Certificate
                if (verifySignature(toVerify, signingCert)) {
                    i.remove()
                    result.add(signingCert)
                    continue@followIssuerChain
                }
            }
            if (foundTrustedCertificate) return result
            throw SSLPeerUnverifiedException("Failed to find a trusted cert that signed $toVerify")
        }
        throw SSLPeerUnverifiedException("Certificate chain too long: $result")
    }

    private fun verifySignature(toVerify: X509Certificate, signingCert: X509Certificate): Boolean {
        if (toVerify.issuerX500Principal != signingCert.subjectX500Principal) return false
        return try {
            toVerify.verify(signingCert.publicKey)
            true
        } catch (_: GeneralSecurityException) {
            false
        }
    }

    private companion object {
        const val MAX_SIGNERS = 9
    }
}
