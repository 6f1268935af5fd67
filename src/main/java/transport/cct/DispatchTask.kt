/*
 * Bundles many single-method callbacks into one class: the constructor's tag picks which behaviour
 * runs, and target is the object that behaviour acts on, cast at call time. Database tasks read,
 * purge or reset rows in an SQLiteEventStore, each inside its own transaction. Other entry points
 * relay player events to listeners, forward finished Tasks to result sinks, send a gzip-compressed
 * JSON log request over HTTP, or turn a timestamp into a sample index. The only state is the two
 * fields set at construction, so one instance gives the same behaviour on every call, but a tag
 * and target that don't match fail with ClassCastException.
 */
package transport.cct

import analytics.EventTime
import analytics.MetricsListener

import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.util.Base64
import android.util.Log

import audio.AudioListener

import backend.HttpResponse
import backend.TransportBackend

import base.ValueFunction
import base.ValueSupplier

import callback.ResultCallback

import cct.BackendResponse
import cct.LogRequest
import cct.Uploader

import channel.MethodResult

import com.ryanheise.just_audio.AudioPlayer

import context.TransportContext

import cues.CueGroup

import encoding.EncodingException

import guard.GuardedTask

import io.flutter.embedding.android.KeyEventResponder

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ScheduledFuture
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import json.EncoderConfig
import json.JsonWriter

import logging.TransportLog

import mapping.Item

import media.AudioAttributes
import media.Format
import media.MediaMetadata
import media.Metadata
import media.PlaybackError
import media.PlayerListener

import mediacodec.CodecInfo
import mediacodec.CodecUtil
import mediacodec.ScoreProvider

import mediasource.LoadData
import mediasource.LoadEventInfo

import messaging.IntentTracker
import messaging.PendingMessage
import messaging.ValueHolder

import metadata.MetadataOutput

import metrics.ClientMetrics
import metrics.DropReason

import org.json.JSONException
import org.json.JSONObject

import persistence.SQLiteEventStore

import player.ComponentListener
import player.FrameCounters
import player.PlayerComponent
import player.Renderer
import player.RendererFactory

import priority.PriorityMapping

import query.CursorFunction

import records.TransportRecord

import reply.ReplyHandler

import stream.StreamInfo
import stream.TimestampConverter

import subtitle.TextOutput

import tasks.CompletionListener
import tasks.Task

import util.ListenerEvent
import util.Util

import video.VideoListener

/**
 * Multi-purpose callback; [tag] selects which behaviour applies to [target].
 */
class DispatchTask(@JvmField val tag: Int, @JvmField val target: Any?) : TimestampConverter,ValueSupplier,ListenerEvent,RendererFactory,ReplyHandler,GuardedTask,ScoreProvider,CompletionListener,ValueFunction{

    /**
     * Every argument except loadData is ignored, and the tag is fixed at 13, so invoke takes its
     * default branch and copies loadData's data type onto a MetricsListener.
     */
    constructor(eventTime: EventTime, loadEventInfo: LoadEventInfo, loadData: LoadData, error: IOException, wasCanceled: Boolean) : this(13, loadData)

    /**
     * owner is discarded, so the instance behaves exactly like one built from the primary
     * constructor with tag and target.
     */
    constructor(owner: Any?, tag: Int, target: Any?) : this(tag, target)

    /**
     * target must be an AudioPlayer and each listener argument a ComponentListener, otherwise the
     * casts throw; the renderer array is whatever AudioPlayer.buildRenderers returns.
     */
    override fun buildRenderers(handler: Handler, videoListener: VideoListener, audioListener: AudioListener, textOutput: TextOutput, metadataOutput: MetadataOutput): Array<Renderer> {
        return AudioPlayer.buildRenderers(target as AudioPlayer, handler, videoListener as ComponentListener, audioListener as ComponentListener, textOutput as ComponentListener, metadataOutput as ComponentListener)
    }
    /**
     * Returns the input cast to Item?, so null passes through and any non-Item value throws.
     */
    override fun apply(o :Any?):Any?{
        return o as Item?
    }
    /**
     * Scores a codec against the Format in target: 1 when the codec's MIME type equals the
     * format's sample MIME type or its CodecUtil alternative and the codec accepts the format
     * (second argument false), else 0. A codec with a matching type that rejects the format scores
     * 0, the same as a mismatched one.
     */
    override fun matchesFilter(o :Any?):Int{
        val format = target as Format
        val codecInfo = o as CodecInfo
        val mimeType = codecInfo.mimeType
        if (!mimeType.equals(format.sampleMimeType) && !mimeType.equals(CodecUtil.getAlternativeMimeType(format))) {
            return 0
        }
        // isFormatSupported is only consulted after a MIME match, so codecs of unrelated types are
        // never asked.
        if (codecInfo.isFormatSupported(format, false)) {
            return 1
        }
        return 0
    }
    /**
     * Tag selects one of four jobs on the store reached through target. Each begins a transaction
     * and commits only if setTransactionSuccessful is reached; endTransaction in finally rolls
     * back when an exception escapes.
     */
    override fun runDatabaseTask(): Any? {
        when(tag) {
            17-> {
                val store: SQLiteEventStore =
                    target as SQLiteEventStore
                // The holder, an empty HashMap and selector 4 go to CursorFunction, which consumes
                // the dropped-event rows; its result is cast to ClientMetrics, so any other type
                // throws before the commit.
                val metricsHolder = ValueHolder(5, false)
                metricsHolder.source = null
                metricsHolder.payload = ArrayList<Any?>()
                metricsHolder.extra = null
                metricsHolder.label = ""
                val db: SQLiteDatabase = store.getDatabase()
                db.beginTransaction()
                return try {
                    val metrics = SQLiteEventStore.withCursor(db.rawQuery(
                        "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                        arrayOf<String>()
                    ), CursorFunction(store, HashMap<Any?, Any?>(), metricsHolder, 4)) as ClientMetrics
                    db.setTransactionSuccessful()
                    metrics
                }finally{
                    db.endTransaction()
                }
            }
            18-> {
                val store: SQLiteEventStore =
                    target as SQLiteEventStore
                // Cutoff for stale events: the current clock time minus retentionMs. A clock at
                // 1,000,000 ms with 600,000 ms retention gives 400,000, so events stamped before
                // that are counted and then deleted.
                val maxRetentionTimestampMs: Long = store.clock.getTime() - store.config.retentionMs
                val db: SQLiteDatabase = store.getDatabase()
                db.beginTransaction()
                return try {
                    val whereArgs = arrayOf<String>(java.lang.Long.toString(maxRetentionTimestampMs))
                    // Rows are grouped by transport_name, so each transport gets one
                    // recordDroppedEvents call with MESSAGE_TOO_OLD before its rows go. The delete
                    // below reuses the same whereArgs in the same transaction, so the rows counted
                    // and the rows deleted match.
                    val cursor = db.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        whereArgs
                    )
                    try {
                        while (cursor.moveToNext()) {
                            store.recordDroppedEvents(
                                cursor.getInt(0),
                                DropReason.MESSAGE_TOO_OLD,
                                cursor.getString(1)
                            )
                        }
                    } finally {
                        cursor.close()
                    }
                    // The number of deleted rows becomes the task's return value.
                    val deleted = db.delete("events", "timestamp_ms < ?", whereArgs)
                    db.setTransactionSuccessful()
                    deleted
                } finally {
                    db.endTransaction()
                }
            }
            19->{
                // The store is reached through the Uploader's metricsStore. Clearing every
                // dropped-event counter and stamping the upload time share one transaction, so if
                // either fails both keep their old values.
                val store : SQLiteEventStore = (target as Uploader).metricsStore as SQLiteEventStore
                val db: SQLiteDatabase = store.getDatabase()
                db.beginTransaction()
                try {
                    db.compileStatement("DELETE FROM log_event_dropped").execute()
                    db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime()).execute()
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                return null
            }
            else->{
                // Default branch: the holder's source is the event store and its payload does the
                // scheduling. The query lists distinct transport contexts that still have at least
                // one row in events, joined on context_id.
                val holder = target as ValueHolder
                val db: SQLiteDatabase = (holder.source as SQLiteEventStore).getDatabase()
                db.beginTransaction()
                // The transaction is ended before the loop below, so the schedule calls run
                // outside it.
                val result: ArrayList<Any?> = try {
                    val activeContexts: Cursor = db.rawQuery(
                        "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                        arrayOf<String>()
                    )
                    val contexts = try {
                        val list = ArrayList<Any?>()
                        while (activeContexts.moveToNext()) {
                            val builder: TransportRecord = TransportContext.builder()
                            builder.setBackendName(activeContexts.getString(1))
                            // The stored integer is mapped back to a priority through
                            // PriorityMapping.fromValue.
                            builder.priority =
                                PriorityMapping.fromValue(
                                    activeContexts.getInt(2)
                                )
                            // extras is stored as Base64 text; a null column stays null, otherwise
                            // it is decoded with Base64.DEFAULT.
                            val extras: String? = activeContexts.getString(3)
                            builder.extras =
                                if (extras == null) null else Base64.decode(extras, Base64.DEFAULT)
                            list.add(builder.build())
                        }
                        list
                    } finally {
                        activeContexts.close()
                    }
                    db.setTransactionSuccessful()
                    contexts
                } finally {
                    db.endTransaction()
                }
                // Each context that has pending events is passed to the payload's schedule with 1
                // and false as the remaining arguments.
                for (item in result) {
                    val transportContext = item as TransportContext
                    (holder.payload as TransportRecord).schedule(transportContext, 1, false)
                }
                return null
            }
        }
    }
    /**
     * Delivers one event to listener o, with tag choosing the callback and the cast on target.
     * Tags 4 to 9 call a PlayerListener, while 11, 12 and the default update a MetricsListener; a
     * mismatched cast throws ClassCastException.
     */
    override operator fun invoke(o :Any?){
        when(tag){
            4-> (o as PlayerListener).onMediaMetadataChanged(target as MediaMetadata)

            5->
                (o as PlayerListener).onAudioAttributesChanged(target as AudioAttributes)

            6->
                (o as PlayerListener).onCues(target as CueGroup)

            // Metadata is read from the player when the event fires, not captured earlier, so the
            // listener sees whatever the player holds at that moment.
            7->
                (o as PlayerListener).onMediaMetadataChanged((target as ComponentListener).player.mediaMetadata)

            8->
                (o as PlayerListener).onMetadata(target as Metadata)

            // The element type of the list is not checked at runtime; only the List cast itself is
            // checked.
            9->
                @Suppress("UNCHECKED_CAST")
                (o as PlayerListener).onCues(target as List<Nothing>)

            11->{
                // Frame counts are added, not assigned, so events accumulate: a listener at 3
                // dropped frames that gets 2 more ends at 5.
                val counters = target as FrameCounters
                val listener = o as MetricsListener
                listener.droppedFrameCount += counters.droppedFrames
                listener.renderedFrameCount += counters.renderedFrames
            }

            12->(o as MetricsListener).pendingError=target as PlaybackError

            else->{
                // Tag 13, set by the secondary constructor, lands here.
                val loadData = target as LoadData
                (o as MetricsListener).loadDataType = loadData.dataType
            }
        }

    }
    /**
     * A null reply, or a JSONObject whose "handled" value is missing or not a boolean, yields
     * false, and the JSONException is logged under KeyEventChannel. Only JSONException is caught.
     * target must be another DispatchTask whose own target is a KeyEventResponder, which receives
     * the flag through onKeyEventHandled.
     */
    override fun onKeyEventReply(o :Any?){
        val handled =
            try {
                o?.let { (it as JSONObject).getBoolean("handled") } ?: false
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                false
            }

        (target as DispatchTask).let { (it.target as KeyEventResponder).onKeyEventHandled(handled)
        }
    }
    /**
     * Forwards a finished Task by tag. 22 wraps the outcome in a Kotlin Result, using a generic
     * Exception when the task carries none. 23 finishes the intent, 24 completes the pending
     * message with null, and 25 cancels the future without interrupting it. Any other tag reports
     * to a MethodResult.
     */
    override fun onTaskComplete(task : Task){
        when(tag){
            22->{
                val callback = target as ResultCallback
                if(task.isSuccessful()){
                    callback.invoke(Result.success(task.getResult()))
                } else {
                    val exception = task.getException()
                    callback.invoke(Result.failure<Any?>(exception ?: Exception("Unknown error")))
                }
            }
            23->IntentTracker.finish(target as Intent)
            24->(target as PendingMessage).completion.setResult(null)
            25->(target as ScheduledFuture<*>).cancel(false)
            else->{
                // On failure the exception message is passed both as the error message and under
                // "message" in the details map, whose "code" is always "unknown". A null exception
                // gives a null message argument but fallback text in the map.
                val methodResult=target as MethodResult
                    if (task.isSuccessful()) {
                        methodResult.success(task.getResult())
                    }else{
                        val exception: Exception? = task.getException()
                        val errorMap =
                            hashMapOf<String?, String?>(
                                "code" to "unknown",
                                "message" to (if (exception != null) exception.message else "An unknown error has occurred.")
                            )
                        methodResult.error("firebase_messaging", exception?.message, errorMap)
                    }
            }
        }
    }
    /**
     * Posts the LogRequest in requestHolder's payload to source's URL as gzip JSON, adding label
     * as the NID cookie and extra as the API key header when present. Connect failures return 500,
     * write or encode failures return 400, and 301, 302 or 307 return the Location URL. A 200 is
     * parsed; any other code is returned alone. IOExceptions thrown while reading the reply still
     * propagate.
     */
    @Throws(IOException::class)
    fun sendRequest(requestHolder: ValueHolder): HttpResponse {
        var responseCode: Int
        val backend = target as TransportBackend
        val url = requestHolder.source as URL
        val requestTag = TransportLog.tagFor("CctTransportBackend")
        if(Log.isLoggable(requestTag,Log.INFO)){
            Log.i(requestTag,String.format("Making request to: %s", url))
        }
        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // backend.
        connection.connectTimeout = 30000
        connection.readTimeout = backend.readTimeout
        connection.doOutput = true
        // Redirects are not followed, so 301, 302 and 307 reach the caller with their Location.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "5.0.0"))
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val cookieValue = requestHolder.label as String?
        if (cookieValue != null) {
            connection.setRequestProperty("Cookie", "NID=$cookieValue")
        }
        val apiKey = requestHolder.extra as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
                // The nested use blocks close the gzip stream, writing its trailer, before the
                // connection's output stream. The whole body is written before responseCode is
                // read.
                connection.outputStream.use { outputStream ->
                    GZIPOutputStream(outputStream).use { gzipOutputStream ->
                        val encoder = backend.encoder
                        val request = requestHolder.payload as LogRequest
                        val writer = BufferedWriter(OutputStreamWriter(gzipOutputStream))
                        val config = encoder.config as EncoderConfig
                        val jsonWriter = JsonWriter(writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNulls)
                        jsonWriter.add(request)
                        jsonWriter.finish()
                        // The flush moves buffered characters into the gzip stream; closing the
                        // gzip stream alone would not drain the BufferedWriter that wraps it, and
                        // the JSON tail would be lost.
                        jsonWriter.writer.flush()
                    }
                }
        } catch (e: ConnectException) {
            TransportLog.error("CctTransportBackend","Couldn't open connection, returning with 500",e)
            return HttpResponse(500, null, 0, null)
        } catch (e: UnknownHostException) {
            TransportLog.error("CctTransportBackend","Couldn't open connection, returning with 500",e)
            return HttpResponse(500, null, 0, null)
        } catch (e: EncodingException) {
            TransportLog.error("CctTransportBackend","Couldn't encode request, returning with 400",e)
            return HttpResponse(400, null, 0, null)
        } catch (e: IOException) {
            TransportLog.error("CctTransportBackend","Couldn't encode request, returning with 400",e)
            return HttpResponse(400, null, 0, null)
        }
        responseCode = connection.responseCode
        val statusTag = TransportLog.tagFor("CctTransportBackend")
        if(Log.isLoggable(statusTag,Log.INFO)){
            Log.i(statusTag,String.format("Status Code: %d", responseCode))
        }
        TransportLog.debug("CctTransportBackend","Content-Type: %s", connection.getHeaderField("Content-Type"))
        TransportLog.debug("CctTransportBackend","Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))

        // Codes 301, 302 and 307 skip to the redirect return below; any other code that is not 200
        // returns with no body data.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return HttpResponse(responseCode, null, 0, null)
            }
            connection.inputStream.use { `in` ->
                val inputStream: InputStream? =
                    if ("gzip" == connection.getHeaderField("Content-Encoding")) GZIPInputStream(`in`) else `in`
                inputStream.use { stream ->
                    val backendResponse: BackendResponse = BackendResponse.parse(BufferedReader(InputStreamReader(stream)))
                    val cookie = connection.getHeaderField("Set-Cookie")
                    var nid: String? = null
                    // Each part is trimmed and split at its first '=', so "a=1; NID=x=y" yields
                    // "x=y". Parts with no '=' are skipped, and the first NID found wins.
                    if (cookie != null) for (cookiePart: String in cookie.split(";")) {

                        val splitCookie: List<String> = cookiePart.trim()
                            .split("=", limit = 2)
                        if (splitCookie.size != 2) {
                            continue
                        } else if (splitCookie[0] == "NID") {
                            nid = splitCookie[1]
                            break
                        }
                    }
                    // waitMillis parsed from the body travels back with the NID value for the
                    // caller.
                    return HttpResponse(responseCode, null, backendResponse.waitMillis, nid)
                }
            }
        }
        // The redirect target is taken from the Location header of the 301, 302 or 307 reply.
        val redirect = URL(connection.getHeaderField("Location"))
        return HttpResponse(responseCode, redirect, 0, null)
    }
    /**
     * Tag 2 returns target as a PlayerComponent, any other tag as a DispatchTask; both casts are
     * nullable, so a null target returns null.
     */
    override fun get(): Any? {
        return when(tag){
            2->
                target as PlayerComponent?
            else->target as DispatchTask?
        }
    }
    /**
     * Converts microseconds to a sample index as timeUs times sampleRate divided by 1,000,000,
     * clamped to 0 through totalSamples minus 1. For example, 1,500,000 µs at 48,000 Hz gives
     * 72,000, capped to 47,999 when the stream has 48,000 samples. Multiplying before dividing
     * keeps sub-second precision.
     */
    override fun scaleAndClamp(timeUs: Long):Long {
        return Util.clamp(
            timeUs * (target as StreamInfo).sampleRate / 1000000L,
            0L,
            (target as StreamInfo).totalSamples - 1L
        )
    }
}
