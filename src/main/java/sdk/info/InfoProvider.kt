/*
 * Collects application, device, screen, advertising-ID and Huawei token details from the
 * ReferrerClientFactory's sources into data objects. Each result sits behind its own Lazy, so it
 * is built on the first access to its value and then cached for this instance. The values share no
 * mutable state and can be read in any order. Several failures are turned into empty strings or
 * failure objects instead of being thrown.
 */
package sdk.info

import advertising.AdvertisingIdReader
import advertising.AdvertisingIdResult
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.RemoteException
import androidx.core.content.ContextCompat
import attribution.data.AdvertisingResult
import attribution.data.ApplicationData
import attribution.data.DeviceConstants
import attribution.data.DeviceResolution
import attribution.data.HuaweiTokenData
import device.DeviceStatus
import repository.ReferrerClientFactory
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * SDK Information Provider
 */
internal class InfoProvider(
		val repositoryDI: ReferrerClientFactory
) {

	val applicationData: Lazy<ApplicationData> = lazy {
		val appSource = repositoryDI.application().source
		// If the package lookup throws NameNotFoundException or IllegalStateException, or
		// versionName is null, the version name becomes an empty string.
		val versionName: String = try {
			val packageInfo = appSource.context.packageManager.getPackageInfo(appSource.context.packageName, 0)
			packageInfo.versionName ?: ""
		} catch (e: PackageManager.NameNotFoundException) {
			""
		} catch (e: IllegalStateException) {
			""
		}
		ApplicationData(
				versionName,
				repositoryDI.application().source.context.packageName,
				repositoryDI.application().source.versionCode(),
				repositoryDI.application().source.installerPackageName(),
				"2.3.4",
				1L,
				"Native"
		)
	}

	val deviceConstants: Lazy<DeviceConstants> = lazy {
		val oldUdid = repositoryDI.device().deviceSource.oldUdid()
		val release = Build.VERSION.RELEASE
		// A new random UUID is made when this value is first computed, so each InfoProvider
		// instance gets its own.
		val udid = UUID.randomUUID().toString()
		val isRooted = DeviceStatus.isRooted()
		val language = Locale.getDefault().language
		val deviceSource = repositoryDI.device().deviceSource
		// The MAC address is only read when the Wi-Fi state permission is granted
		val macAddress = if (ContextCompat.checkSelfPermission(deviceSource.context, "android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
			// A missing Wi-Fi service or a RemoteException while reading connection info also
			// gives an empty string.
			val wifiManager = deviceSource.context.applicationContext.getSystemService("wifi") as WifiManager?
			if (wifiManager != null) {
				try {
					wifiManager.connectionInfo.macAddress ?: ""
				} catch (e: RemoteException) {
					""
				}
			} else {
				""
			}
		} else {
			""
		}
		repositoryDI.device().buildSource.manufacturer()
		val brand = Build.MANUFACTURER
		val model = Build.MODEL
		val os = repositoryDI.device().deviceSource.osVersion()
		// The current offset includes daylight saving and is in milliseconds, so dividing gives
		// seconds; UTC+2 gives 7200000 / 1000 = 7200.
		val timeZoneOffset = TimeZone.getDefault().getOffset(Date().time) / 1000
		// An unset property, or any of the three caught exceptions, yields an empty string.
		val userAgent = try {
			System.getProperty("http.agent") ?: ""
		} catch (e: SecurityException) {
			""
		} catch (e: NullPointerException) {
			""
		} catch (e: IllegalArgumentException) {
			""
		}
		DeviceConstants(
				oldUdid,
				release,
				udid,
				isRooted,
				language,
				macAddress,
				brand,
				model,
				os,
				"Android",
				timeZoneOffset,
				userAgent
		)
	}

	val deviceResolution: Lazy<DeviceResolution> = lazy {
		// Density times 160 gives dots per inch; a density of 2.75 gives 440.
		val dpi = (repositoryDI.device().deviceSource.context.resources.displayMetrics.density * 160.0f).toInt()
		val deviceRepository = repositoryDI.device()
		val size = deviceRepository.deviceSource.screenSize()
		// Pixels divided by the physical dpi on each axis give inches; 1080 px at 400 xdpi is 2.7
		// in.
		val widthInches = size.width.toDouble() / deviceRepository.deviceSource.context.resources.displayMetrics.xdpi
		val heightInches = size.height.toDouble() / deviceRepository.deviceSource.context.resources.displayMetrics.ydpi
		// Diagonal in inches, rounded to two decimals
		val multiplier = 10.0.pow(2).toLong().toDouble()
		// Example: 2.7 in wide and 6.0 in tall give sqrt(43.29) ≈ 6.5795, times 100 rounds to 658,
		// divided by 100 gives 6.58.
		val screenSize = (sqrt(heightInches.pow(2) + widthInches.pow(2)) * multiplier).roundToLong() / multiplier
		val resolutionSize = repositoryDI.device().deviceSource.screenSize()
		// The larger side always comes first, so 1080 by 2400 gives "2400x1080" whatever the
		// orientation.
		val resolution = "${max(resolutionSize.width, resolutionSize.height)}x${min(resolutionSize.width, resolutionSize.height)}"
		DeviceResolution(
				dpi,
				screenSize,
				resolution
		)
	}

	val advertisingResult: Lazy<AdvertisingResult> = lazy {
		val result = AdvertisingIdReader(repositoryDI.adInfoProvider.value.context).read()
		// A failed read is kept as ExceptionData instead of being thrown.
		when (result) {
			is AdvertisingIdResult.Success -> {
				AdvertisingResult.AdvertisingId(
						result.id,
						result.isLimitAdTrackingEnabled
				)
			}
			is AdvertisingIdResult.Failure -> {
				AdvertisingResult.ExceptionData(
						result.exception
				)
			}
		}
	}

	/**
	 * The token's id, limit-tracking flag and exception are copied unchanged into HuaweiTokenData.
	 */
	val huaweiTokenData: Lazy<HuaweiTokenData> = lazy {
		repositoryDI
				.huaweiAdProvider.value
				.client
				.token.let {
					HuaweiTokenData(
							it.tokenId,
							it.isLimitAdTrackingEnabled,
							it.exception
					)
				}
	}
}
