/*
 * Screen density, diagonal size in inches and a resolution string.
 */
package attribution.data

data class DeviceResolution(val screenDPI: Int, val screenInches: Double, val screenResolution: String)
