// Stand-in for the audio player plug-in, which no registry here serves: it only builds one
// renderer per listener.
package com.ryanheise.just_audio

import android.os.Handler
import player.ComponentListener
import player.Renderer

/**
 * The audio player.
 */
class AudioPlayer {

    /**
     * A renderer that keeps the handler it reports on and the listener it reports to.
     */
    class ListenerRenderer(val handler: Handler, val listener: ComponentListener) : Renderer

    companion object {
        @JvmStatic
        fun buildRenderers(player: AudioPlayer, handler: Handler, video: ComponentListener, audio: ComponentListener, text: ComponentListener, metadata: ComponentListener): Array<Renderer> =
            arrayOf(ListenerRenderer(handler, video), ListenerRenderer(handler, audio), ListenerRenderer(handler, text), ListenerRenderer(handler, metadata))
    }
}
