package stream

/**
 * Turns a time into a sample index.
 */
interface TimestampConverter {
    fun scaleAndClamp(timeUs: Long): Long
}

/**
 * A stream of [totalSamples] samples at [sampleRate] Hz.
 */
class StreamInfo(val sampleRate: Int, val totalSamples: Long)
