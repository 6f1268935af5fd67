package player

import android.os.Handler
import audio.AudioListener
import media.MediaMetadata
import metadata.MetadataOutput
import subtitle.TextOutput
import video.VideoListener

/**
 * Renders one kind of media.
 */
interface Renderer

/**
 * Builds the renderers of a player.
 */
interface RendererFactory {
    fun buildRenderers(handler: Handler, videoListener: VideoListener, audioListener: AudioListener, textOutput: TextOutput, metadataOutput: MetadataOutput): Array<Renderer>
}

/**
 * The player, as far as its listeners read it.
 */
class PlayerComponent(var mediaMetadata: MediaMetadata)

/**
 * Receives every kind of renderer output on behalf of [player].
 */
class ComponentListener(val player: PlayerComponent) : VideoListener, AudioListener, TextOutput, MetadataOutput

/**
 * Frames dropped and rendered since the last report.
 */
class FrameCounters(val droppedFrames: Int, val renderedFrames: Int)
