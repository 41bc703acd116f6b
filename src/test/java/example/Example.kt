/*
 * Walks one app session end to end. The stub server is started, and the server address and an
 * install referrer are set as system properties before the SDK is initialized with a user id, a
 * level and the status callback. After a fixed wait, an activity starts and some events and
 * profile fields are logged. The activity is then stopped and later resumed, so the session ends
 * and a new one begins. Fixed sleeps give the library's background work time to finish, nothing
 * checks that it did, and the output is printed rather than asserted.
 */
package example

import analytics.AnalyticsSdk
import android.app.Activity
import app.analytics.AnalyticsFacade
import app.analytics.CustomEventParameters
import app.analytics.SdkConfiguration
import app.profile.Gender
import app.profile.UserProfile
import app.status.Callback
import app.status.ResultCode
import app.status.StatusCode
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.AnalyticsStubServer
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The example: plays an app's part under Robolectric against the stand-in server, then prints what the
 * server received and what the A/B listener heard. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val server = AnalyticsStubServer()
        server.start()
        System.setProperty("analytics.server", server.url)
        AnalyticsSdk.isTrackingEnabled = true
        // The referrer string, with utm_source and utm_content, is set before initialize.
        System.setProperty("installReferrer", "utm_source=store&utm_content=spring_sale")

        // A copy-on-write list, so callbacks may add to it from another thread while the test
        // thread reads it at the end.
        val heard = CopyOnWriteArrayList<String>()
        val listener = object : Callback {
            override fun onStart() { heard.add("onStart") }
            override fun onComplete(status: StatusCode) { heard.add("onComplete($status)") }
            // Each callback records its own name along with the status or result it received.
            override fun onChanged(result: ResultCode, exception: Exception?) { heard.add("onChanged($result)") }
        }
        val configuration = SdkConfiguration().apply { userId = "player-1"; currentLevel = 3 }
        AnalyticsSdk.initialize("example-app-key", configuration, RuntimeEnvironment.getApplication(), listener)
        Thread.sleep(2_000)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()

        AnalyticsFacade.logCustomEvent("opened_shop", CustomEventParameters().apply { putString("tab", "gems") })
        AnalyticsFacade.logLevelUp(4)
        AnalyticsFacade.logRealCurrencyPurchase("order-1", 1.99, "gems_100", "USD")
        AnalyticsFacade.logStage(1)
        UserProfile.setAge(30)
        UserProfile.setGender(Gender.Female)

        activity.pause().stop()
        Thread.sleep(3_000)
        // The same activity is started and resumed again, so a new session begins.
        activity.start().resume()
        Thread.sleep(5_000)

        println("== The server received ==")
        for (report in server.reports) for (pack in report.packages) {
            val events = pack.getJSONArray("events")
            // The UserId header is decoded from Base64 and printed with each package's events as
            // JSON text.
            println("user ${String(Base64.getDecoder().decode(report.headers["UserId"]))}: " + (0 until events.length()).map { events.getJSONObject(it).toString() })
        }
        println("== The listener heard ==")
        println(heard)
        // The system properties are still set when the run ends.
        server.stop()
    }
}
