/*
 * Runs DispatchTask's database tasks against a real SQLiteEventStore whose clock is fixed at
 * 1000000 ms and whose events are kept for 600000 ms. Tests seed rows directly through db, and
 * droppedCounts reads back the MESSAGE_TOO_OLD count of each log source.
 */
package transport.cct

import android.database.DatabaseUtils
import android.util.Base64
import cct.Uploader
import context.TransportContext
import messaging.ValueHolder
import metrics.ClientMetrics
import metrics.DropReason
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.SQLiteEventStore
import persistence.StoreConfig
import priority.Priority
import records.TransportRecord

@RunWith(RobolectricTestRunner::class)
class DispatchTaskStoreTest {
    /**
     * The fixed clock also seeds last_metrics_upload_ms at 1000000 when the database is created.
     */
    private val store = SQLiteEventStore(RuntimeEnvironment.getApplication(), { 1000000L }, StoreConfig(600000L))
    private val db = store.getDatabase()

    private fun addEvent(contextId: Int, transport: String, timestampMs: Long) {
        db.execSQL("INSERT INTO events (context_id, transport_name, timestamp_ms) VALUES (?, ?, ?)", arrayOf<Any>(contextId, transport, timestampMs))
    }

    private fun droppedCounts(): Map<String, Long> =
        db.rawQuery("SELECT log_source, events_dropped_count FROM log_event_dropped WHERE reason = ?", arrayOf(DropReason.MESSAGE_TOO_OLD.ordinal.toString())).use {
            generateSequence { if (it.moveToNext()) it.getString(0) to it.getLong(1) else null }.toMap()
        }

    @Test
    fun tag17ReadsDroppedCountsPerSource() {
        // With nothing recorded, the window starts and ends at 1000000, since both the seeded
        // upload time and the clock read that value.
        assertEquals(ClientMetrics(1000000L, 1000000L, emptyMap(), ""), DispatchTask(17, store).runDatabaseTask())
        store.recordDroppedEvents(4, DropReason.MESSAGE_TOO_OLD, "a")
        store.recordDroppedEvents(2, DropReason.MESSAGE_TOO_OLD, "b")
        val metrics = DispatchTask(17, store).runDatabaseTask() as ClientMetrics
        assertEquals(mapOf("a" to mapOf(DropReason.MESSAGE_TOO_OLD to 4L), "b" to mapOf(DropReason.MESSAGE_TOO_OLD to 2L)), metrics.droppedCounts)
    }

    @Test
    fun tag18DeletesAndCountsStaleEvents() {
        store.recordDroppedEvents(5, DropReason.MESSAGE_TOO_OLD, "a")
        addEvent(1, "a", 100000L)
        addEvent(1, "a", 200000L)
        addEvent(1, "b", 300000L)
        addEvent(1, "a", 500000L)
        // The cutoff is 1000000 - 600000 = 400000, so the three events before it are deleted and
        // counted, leaving only the one at 500000.
        assertEquals(3, DispatchTask(18, store).runDatabaseTask())
        // Source a had 5 and gains 2 to reach 7; source b gets a new row with 1.
        assertEquals(mapOf("a" to 7L, "b" to 1L), droppedCounts())
        assertEquals(1L, DatabaseUtils.queryNumEntries(db, "events"))
    }

    @Test
    fun tag19ResetsMetrics() {
        store.recordDroppedEvents(5, DropReason.MESSAGE_TOO_OLD, "a")
        db.execSQL("UPDATE global_log_event_state SET last_metrics_upload_ms = ?", arrayOf<Any>(0L))
        // Tag 19 clears every dropped count and moves the upload time from 0 to the clock's
        // 1000000.
        DispatchTask(19, Uploader(store)).runDatabaseTask()
        assertEquals(emptyMap<String, Long>(), droppedCounts())
        assertEquals(1000000L, DatabaseUtils.longForQuery(db, "SELECT last_metrics_upload_ms FROM global_log_event_state", null))
    }

    @Test
    fun defaultTagSchedulesContextsWithEvents() {
        val extras = byteArrayOf(1, 2, 3)
        // Extras are stored Base64-encoded and priority by ordinal, so 2 is HIGHEST and 1 is
        // VERY_LOW.
        db.execSQL("INSERT INTO transport_contexts VALUES (1, 'cct', 2, ?)", arrayOf<Any>(Base64.encodeToString(extras, 0)))
        db.execSQL("INSERT INTO transport_contexts VALUES (2, 'idle', 0, NULL)")
        db.execSQL("INSERT INTO transport_contexts VALUES (3, 'plain', 1, NULL)")
        addEvent(1, "a", 1L)
        addEvent(1, "a", 2L)
        addEvent(3, "b", 3L)
        val record = TransportRecord()
        val holder = ValueHolder(0, false)
        holder.source = store
        holder.payload = record
        // Only contexts 1 and 3 have events, so context 2 is not scheduled; each scheduled context
        // gets attempt 1, however many events it has.
        DispatchTask(0, holder).runDatabaseTask()
        assertEquals(
            mapOf(TransportContext("cct", extras, Priority.HIGHEST) to 1, TransportContext("plain", null, Priority.VERY_LOW) to 1),
            record.scheduled
        )
    }
}
