/*
 * Prefixes every tag with "TransportRuntime." before calling android.util.Log; debug formats its
 * single argument only when that tag is loggable at DEBUG.
 */
package logging

import android.util.Log

/**
 * Logs under "TransportRuntime." tags.
 */
object TransportLog {
    fun tagFor(tag: String): String = "TransportRuntime.$tag"

    fun error(tag: String, message: String, throwable: Throwable) {
        Log.e(tagFor(tag), message, throwable)
    }

    fun debug(tag: String, format: String, arg: Any?) {
        val logTag = tagFor(tag)
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, String.format(format, arg))
        }
    }
}
