package analytics

import media.PlaybackError

/**
 * Identifies when and where a playback event happened.
 */
class EventTime

/**
 * Collects playback metrics that DispatchTask reports into.
 */
class MetricsListener {
    var droppedFrameCount: Int = 0
    var renderedFrameCount: Int = 0
    var pendingError: PlaybackError? = null
    var loadDataType: Int = 0
}
