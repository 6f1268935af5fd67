package mediacodec

import media.Format

/**
 * Scores a codec for a format.
 */
interface ScoreProvider {
    fun matchesFilter(o: Any?): Int
}

/**
 * A decoder for one MIME type with up to [maxChannelCount] channels.
 */
class CodecInfo(val mimeType: String, val maxChannelCount: Int) {
    fun isFormatSupported(format: Format, checkPerformance: Boolean): Boolean = format.channelCount <= maxChannelCount
}

object CodecUtil {
    /**
     * E-AC-3 JOC streams decode on an E-AC-3 decoder, so "audio/eac3-joc" gives "audio/eac3";
     * any other format has no alternative.
     */
    fun getAlternativeMimeType(format: Format): String? = if (format.sampleMimeType == "audio/eac3-joc") "audio/eac3" else null
}
