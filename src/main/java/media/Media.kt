package media

import cues.CueGroup

/**
 * Title, artist and the other descriptive fields of a media item.
 */
class MediaMetadata

/**
 * How audio is to be played: usage, content type and flags.
 */
class AudioAttributes

/**
 * Timed metadata found in a stream.
 */
class Metadata

/**
 * An error that stopped playback.
 */
class PlaybackError(message: String) : Exception(message)

/**
 * The format of a track.
 */
class Format(val sampleMimeType: String?, val channelCount: Int)

/**
 * Receives player events; each callback does nothing unless overridden.
 */
interface PlayerListener {
    fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}

    fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}

    fun onCues(cueGroup: CueGroup) {}

    fun onCues(cues: List<Any?>) {}

    fun onMetadata(metadata: Metadata) {}
}
