/*
 * Checks DispatchTask as a completion listener, where the tag chooses how a finished Task is
 * reported: as a Result, by finishing an intent, message or future, or through a MethodResult. It
 * also checks key event replies relayed to a responder.
 */
package transport.cct

import android.content.Intent
import android.util.Log
import callback.ResultCallback
import channel.MethodResult
import io.flutter.embedding.android.KeyEventResponder
import messaging.IntentTracker
import messaging.PendingMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import tasks.Task
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTaskTest {
    private fun succeeded(value: Any?) = Task().also { it.setResult(value) }

    /**
     * A null exception yields a Task that never completes, so it is neither successful nor holds
     * an exception.
     */
    private fun failed(e: Exception?) = if (e == null) Task() else Task().also { it.setException(e) }

    @Test
    fun tag22WrapsOutcomeInResult() {
        val results = ArrayList<Result<Any?>>()
        val task = DispatchTask(22, ResultCallback { results.add(it) })
        val error = IllegalStateException("lost")
        task.onTaskComplete(succeeded("token"))
        task.onTaskComplete(failed(error))
        task.onTaskComplete(failed(null))
        assertEquals(Result.success<Any?>("token"), results[0])
        assertEquals(error, results[1].exceptionOrNull())
        // A failure without an exception still becomes a failed Result, with the message "Unknown
        // error".
        assertEquals("Unknown error", results[2].exceptionOrNull()?.message)
    }

    @Test
    fun tags23To25FinishIntentMessageAndFuture() {
        val intent = Intent("received")
        IntentTracker.intents.add(intent)
        DispatchTask(23, intent).onTaskComplete(succeeded(null))
        assertFalse(intent in IntentTracker.intents)
        val message = PendingMessage(Task())
        DispatchTask(24, message).onTaskComplete(succeeded("done"))
        assertTrue(message.completion.isSuccessful())
        // The message's task completes successfully but with null, not with the value of the
        // finished task.
        assertEquals(null, message.completion.getResult())
        val executor = ScheduledThreadPoolExecutor(1)
        val future = executor.schedule({}, 1, TimeUnit.HOURS)
        DispatchTask(25, future).onTaskComplete(succeeded(null))
        // Tag 25 cancels the future, which was scheduled an hour ahead so that it cannot run
        // first.
        assertTrue(future.isCancelled)
        executor.shutdownNow()
    }

    @Test
    fun otherTagsReportToMethodResult() {
        val calls = ArrayList<List<Any?>>()
        val result = object : MethodResult {
            override fun success(result: Any?) { calls.add(listOf(result)) }
            override fun error(code: String, message: String?, details: Any?) { calls.add(listOf(code, message, details)) }
        }
        DispatchTask(0, result).onTaskComplete(succeeded(7))
        DispatchTask(0, result).onTaskComplete(failed(Exception("denied")))
        DispatchTask(0, result).onTaskComplete(failed(null))
        assertEquals(listOf(7), calls[0])
        assertEquals(listOf("firebase_messaging", "denied", mapOf("code" to "unknown", "message" to "denied")), calls[1])
        // With no exception, the message argument is null while the details carry a default
        // message; the error code string is the same either way.
        assertEquals(listOf("firebase_messaging", null, mapOf("code" to "unknown", "message" to "An unknown error has occurred.")), calls[2])
    }

    @Test
    fun onKeyEventReplyHandsHandledFlagOn() {
        val flags = ArrayList<Boolean>()
        val task = DispatchTask(0, DispatchTask(0, KeyEventResponder { flags.add(it) }))
        task.onKeyEventReply(JSONObject("{\"handled\":true}"))
        task.onKeyEventReply(null)
        task.onKeyEventReply(JSONObject())
        // Only a reply with handled set to true passes true; a null reply or a missing key gives
        // false, and exactly one error is logged under "KeyEventChannel".
        assertEquals(listOf(true, false, false), flags)
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("KeyEventChannel").single().type)
    }
}
