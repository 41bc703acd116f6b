/*
 * Finds which of a fixed set of CA certificates signed a given certificate. The CAs are grouped by
 * subject name at construction. A lookup takes the group for the certificate's issuer name and
 * returns the first CA whose key verifies it.
 */
package app.tls

import java.security.cert.X509Certificate
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import javax.security.auth.x500.X500Principal

class CaCertIssuerFinder(vararg caCerts: X509Certificate) : IssuerFinder {
    private val issuers: Map<X500Principal, Set<X509Certificate>>

    init {
        val issuers = LinkedHashMap<X500Principal, MutableSet<X509Certificate>>()
        caCerts.forEach {
            val subject = it.subjectX500Principal
            // CAs with the same subject share one insertion-ordered set, so lookups try them in
            // constructor order.
            val issuerSet = issuers.getOrPut(subject) { LinkedHashSet() }
            issuerSet += it
        }
        this.issuers = issuers
    }

    /** Returns the first CA certificate with the cert's issuer name whose key verifies the cert, or null. */
    override fun findIssuer(cert: X509Certificate): X509Certificate? {
        val caCerts = issuers[cert.issuerX500Principal] ?: return null
        for (caCert in caCerts) {
            // Any exception from verify marks this candidate as not the signer.
            val verified = try {
                cert.verify(caCert.publicKey)
                true
            } catch (e: Exception) {
                false
            }
            if (verified) {
                return caCert
            }
        }
        return null
    }

    override fun equals(other: Any?) =
        other === this || other is CaCertIssuerFinder && other.issuers == issuers

    override fun hashCode() = issuers.hashCode()
}
