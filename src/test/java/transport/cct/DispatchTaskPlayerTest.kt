/*
 * Checks under Robolectric how DispatchTask behaves for the tag and target it is built with:
 * building renderers, passing items through apply, scoring codecs, relaying player and metrics
 * events through invoke, returning targets from get, and turning times into sample indexes. Each
 * call uses a fresh DispatchTask, with the tag choosing the behaviour and the second argument as
 * its target.
 */
package transport.cct

import analytics.EventTime
import analytics.MetricsListener
import android.os.Handler
import android.os.Looper
import com.ryanheise.just_audio.AudioPlayer
import cues.CueGroup
import mapping.Item
import media.AudioAttributes
import media.Format
import media.MediaMetadata
import media.Metadata
import media.PlaybackError
import media.PlayerListener
import mediacodec.CodecInfo
import mediasource.LoadData
import mediasource.LoadEventInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import player.ComponentListener
import player.FrameCounters
import player.PlayerComponent
import stream.StreamInfo
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class DispatchTaskPlayerTest {

    @Test
    fun buildRenderersReturnsOneRendererPerListenerInOrder() {
        // Four distinct listeners, so the order of the renderers can be checked against the order
        // of the arguments.
        val listeners = List(4) { ComponentListener(PlayerComponent(MediaMetadata())) }
        val handler = Handler(Looper.getMainLooper())
        val renderers = DispatchTask(0, AudioPlayer()).buildRenderers(handler, listeners[0], listeners[1], listeners[2], listeners[3])
        // Each renderer is a ListenerRenderer holding the listener passed in the same position,
        // and all of them share the one handler.
        assertEquals(listeners, renderers.map { (it as AudioPlayer.ListenerRenderer).listener })
        renderers.forEach { assertSame(handler, (it as AudioPlayer.ListenerRenderer).handler) }
    }

    @Test
    fun applyPassesItemsAndNullAndRejectsOthers() {
        val item = Item()
        assertSame(item, DispatchTask(0, null).apply(item))
        assertNull(DispatchTask(0, null).apply(null))
        // A target of any other class fails the cast instead of being passed through.
        assertThrows(ClassCastException::class.java) { DispatchTask(0, null).apply("item") }
    }

    @Test
    fun matchesFilterScoresByMimeTypeAndSupport() {
        val stereo = DispatchTask(0, Format("audio/mp4a-latm", 2))
        assertEquals(1, stereo.matchesFilter(CodecInfo("audio/mp4a-latm", 2)))
        assertEquals(0, stereo.matchesFilter(CodecInfo("audio/opus", 2)))
        // The MIME type matches, but a one-channel decoder cannot take the stereo format, so the
        // score is 0.
        assertEquals(0, stereo.matchesFilter(CodecInfo("audio/mp4a-latm", 1)))
        // The E-AC-3 JOC format matches through its alternative MIME type, and its 6 channels fit
        // within the decoder's 8.
        assertEquals(1, DispatchTask(0, Format("audio/eac3-joc", 6)).matchesFilter(CodecInfo("audio/eac3", 8)))
    }

    @Test
    fun invokeRelaysPlayerEvents() {
        val received = ArrayList<Any?>()
        val listener = object : PlayerListener {
            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) { received.add(mediaMetadata) }
            override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) { received.add(audioAttributes) }
            override fun onCues(cueGroup: CueGroup) { received.add(cueGroup) }
            override fun onCues(cues: List<Any?>) { received.add(cues) }
            override fun onMetadata(metadata: Metadata) { received.add(metadata) }
        }
        val initial = MediaMetadata()
        val player = PlayerComponent(initial)
        val sent = listOf(MediaMetadata(), AudioAttributes(), CueGroup(), ComponentListener(player), Metadata(), listOf("cue"))
        // Tags 4 to 9 pair with the targets in order: tag 7 gets the ComponentListener, whose
        // player's metadata is read at delivery, and tag 9 gets the cue list.
        sent.forEachIndexed { index, target -> DispatchTask(4 + index, target).invoke(listener) }
        val current = MediaMetadata()
        player.mediaMetadata = current
        // Tag 7 again, after the player's metadata changed, delivers the new value and not the one
        // seen earlier.
        DispatchTask(7, sent[3]).invoke(listener)
        assertEquals(listOf(sent[0], sent[1], sent[2], initial, sent[4], sent[5], current), received)
    }

    @Test
    fun invokeUpdatesMetricsListener() {
        val listener = MetricsListener()
        listener.droppedFrameCount = 3
        // Dropped frames add to the count already there, so 3 plus 2 gives 5.
        DispatchTask(11, FrameCounters(2, 30)).invoke(listener)
        assertEquals(5, listener.droppedFrameCount)
        assertEquals(30, listener.renderedFrameCount)
        val error = PlaybackError("decoder failed")
        DispatchTask(12, error).invoke(listener)
        assertSame(error, listener.pendingError)
        DispatchTask(13, LoadData(2)).invoke(listener)
        assertEquals(2, listener.loadDataType)
        // The five-argument constructor also reports the load's data type, overwriting the 2 set
        // by tag 13.
        DispatchTask(EventTime(), LoadEventInfo(), LoadData(4), IOException(), false).invoke(listener)
        assertEquals(4, listener.loadDataType)
    }

    @Test
    fun getReturnsTargetByTag() {
        val player = PlayerComponent(MediaMetadata())
        val task = DispatchTask(0, null)
        assertSame(player, DispatchTask(2, player).get())
        assertSame(task, DispatchTask(3, task).get())
        assertNull(DispatchTask(2, null).get())
    }

    @Test
    fun scaleAndClampKeepsIndexInStream() {
        val task = DispatchTask(0, StreamInfo(48000, 48000L))
        // 1500000 µs at 48000 Hz is sample 72000, clamped to the last index 47999; 500000 µs gives
        // 24000, and a negative time clamps to 0.
        assertEquals(47999L, task.scaleAndClamp(1500000L))
        assertEquals(24000L, task.scaleAndClamp(500000L))
        assertEquals(0L, task.scaleAndClamp(-1000L))
    }
}
