package util

/**
 * Delivers one event to a listener.
 */
interface ListenerEvent {
    operator fun invoke(o: Any?)
}

object Util {
    fun clamp(value: Long, min: Long, max: Long): Long = maxOf(min, minOf(value, max))
}
