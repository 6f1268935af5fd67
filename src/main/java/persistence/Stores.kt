package persistence

/**
 * Stores events until they are sent.
 */
interface EventStore

/**
 * Stores the client metrics.
 */
interface MetricsStore

/**
 * Tells the time in milliseconds.
 */
fun interface Clock {
    fun getTime(): Long
}

/**
 * The program's clock: the wall-clock time.
 */
object WallClock : Clock {
    override fun getTime(): Long = System.currentTimeMillis()
}

/**
 * How long, in milliseconds, events are kept.
 */
class StoreConfig(val retentionMs: Long)
