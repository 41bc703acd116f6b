package network

import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL

/**
 * Gives a URL on demand; building it may throw URL errors.
 */
interface UrlProvider {
    @Throws(MalformedURLException::class, URISyntaxException::class)
    fun getUrl(): URL
}
