/*
 * Contract for locating the certificate that issued a given certificate, or null.
 */
package app.tls

import java.security.cert.X509Certificate

interface IssuerFinder {
    fun findIssuer(cert: X509Certificate): X509Certificate?
}
