/*
 * Keeps a crash-reporting switch and a weak set of objects already reported. Once enable has been
 * called, report records the object, analyzes and saves an error report when the SDK settings
 * allow it, and then hands the error to postCrash.
 */
package crash

import android.os.Handler
import android.os.Looper
import diagnostics.ErrorAnalyzer
import diagnostics.ErrorReport
import java.util.Collections
import java.util.WeakHashMap
import sdk.SdkSettings

object CrashReporter {

    private var enabled = false
    /**
     * Backed by a WeakHashMap, so a reported object does not stay in the set once nothing else
     * references it.
     */
    private val reportedObjects = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())

    @JvmStatic
    fun enable() {
        enabled = true
    }


    @JvmStatic
    fun report(e: Throwable?, o: Any) {
        if (!enabled) {
            return
        }
        reportedObjects.add(o)
        if (SdkSettings.isReportingEnabled()) {
            ErrorAnalyzer.analyze(e)
            ErrorReport.Factory.create(e, ErrorReport.Kind.CrashShield).save()
        }
        postCrash(throwable = e)
    }


    @JvmStatic
    fun isReported(o: Any): Boolean {
        return reportedObjects.contains(o)
    }

    // Rethrows the error on the main thread when crashing is enabled
    @JvmStatic
    fun postCrash(throwable: Throwable?) {
        // isEnabled always returns false, so the main-thread task below is never posted.
        if (isEnabled) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    if (isReported(this)) return
                    try {
                        throw RuntimeException(throwable)
                    } catch (e: Throwable) {
                        report(e = e, o = this)
                    }
                }
            })
        }

    }

    @JvmStatic
    val isEnabled: Boolean
        get() {
            return false
        }
}
