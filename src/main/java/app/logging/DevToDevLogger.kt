/*
 * Routes the SDK's log messages either to Android Logcat or to a registered listener, filtering
 * them by one shared threshold. Every public helper maps to one of four levels and calls the
 * private log. That method drops messages above logLevel. With no listener it picks the matching
 * Log call, using a timestamp and SDK-version prefix as the tag. With a listener it builds one
 * string and passes it along with the level's ordinal. logLevel, sdkVersionSuffix and logListener
 * are mutable shared fields that Java can also assign directly.
 */
package app.logging

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import app.logging.level.LogLevel

object DevToDevLogger {

    /**
     * This threshold is checked on every call to log and starts at Error.
     */
    @JvmField
    var logLevel: LogLevel = LogLevel.Error
    @JvmField
    var sdkVersionSuffix = ""
    /**
     * When set, it replaces Logcat output entirely and receives the level ordinal plus one
     * formatted string.
     */
    @JvmField
    var logListener: ((Int, String) -> Unit)? = null

    private val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH)

    val instance get() = this

    fun fatal(text: String, exception: Throwable? = null) {
        log(LogLevel.Error, text, exception)
    }

    fun trace(text: String, exception: Throwable? = null) {
        log(LogLevel.Debug, text, exception)
    }

    fun verbose(text: String, exception: Throwable? = null) {
        log(LogLevel.Debug, text, exception)
    }

    fun notice(text: String, exception: Throwable? = null) {
        log(LogLevel.Info, text, exception)
    }

    fun log(text: String) {
        log(LogLevel.Debug, text, null)
    }

    @JvmStatic
    fun log(tag: String, text: String) {
        log(LogLevel.Debug, "$tag: $text", null)
    }

    @JvmStatic
    fun logException(tag: String, text: String, exception: Throwable) {
        log(LogLevel.Error, "$tag: $text", exception)
    }

    fun debug(text: String, exception: Throwable? = null) {
        log(LogLevel.Debug, text, exception)
    }

    fun error(text: String, exception: Throwable? = null) {
        log(LogLevel.Error, text, exception)
    }

    fun info(text: String, exception: Throwable? = null) {
        log(LogLevel.Info, text, exception)
    }

    fun setLevel(level: LogLevel) {
        // Unknown is ignored, so the current threshold stays in place.
        if (level == LogLevel.Unknown) return
        logLevel = level
    }

    fun setSdkVersion(sdkVersion: String) {
        // The leading space separates the version from the label, e.g. setSdkVersion("X") makes
        // the prefix end in " [DevToDev X] ".
        sdkVersionSuffix = " $sdkVersion"
    }

    fun warning(text: String, exception: Throwable? = null) {
        log(LogLevel.Warning, text, exception)
    }

    /**
     * Both output paths use this result, as the Logcat tag or as the start of the listener string,
     * and the timestamp is taken fresh on each call.
     */
    private fun buildPrefix(): String {
        // SimpleDateFormat is not thread-safe, so threads that log at once take turns.
        return synchronized(dateFormat) { dateFormat.format(Date()) } + " [DevToDev" + sdkVersionSuffix + "] "
    }

    /**
     * Sends log data.
     *
     * @param level Level of event. If this level has low or equal to DevToDevLogger.setLevel(), event will be logged.
     * @param text  Log message.
     */
    private fun log(level: LogLevel, text: String, exception: Throwable?) {
        // LogLevel values compare by declaration order, so a message passes only when its level is
        // not declared after the current threshold.
        if (level > logLevel) return

        // The field is read once into a local, so a concurrent write cannot null it between the
        // check and invoke.
        val logListener = logListener

        if (logListener == null) when (level) {
            LogLevel.Debug -> {
                Log.d(buildPrefix(), text, exception)
            }

            LogLevel.Info -> {
                Log.i(buildPrefix(), text, exception)
            }

            LogLevel.Warning -> {
                Log.w(buildPrefix(), text, exception)
            }

            LogLevel.Error -> {
                Log.e(buildPrefix(), text, exception)
            }

            LogLevel.No, LogLevel.Unknown -> {}
        }
        else {
            val builder = StringBuilder ()

            if ("Native" == "Native") {
                builder.append(buildPrefix())
            }

            // For example, a Warning call with "disk full" appends "WARNING disk full".
            builder.append(level.name.uppercase() + " " + text)

            // This is appended with no separator, and a null message becomes the text "null".
            if (exception != null) builder.append(exception.message.toString())

            // The ordinal follows LogLevel's declaration order, so reordering that enum changes
            // the numbers listeners receive.
            logListener.invoke(level.ordinal, builder.toString())
        }
    }
}
