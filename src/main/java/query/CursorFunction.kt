package query

import android.database.Cursor
import messaging.ValueHolder
import metrics.ClientMetrics
import metrics.DropReason
import persistence.SQLiteEventStore

/**
 * The function that SQLiteEventStore.withCursor applies. Selector 4 reads rows of (log_source,
 * reason, events_dropped_count), groups the counts by log source in map, and returns the
 * ClientMetrics of the store's window with holder's label as the app namespace.
 */
class CursorFunction(val store: SQLiteEventStore, val map: HashMap<Any?, Any?>, val holder: ValueHolder, val selector: Int) {

    fun apply(cursor: Cursor): Any? {
        while (cursor.moveToNext()) {
            @Suppress("UNCHECKED_CAST")
            val counts = map.getOrPut(cursor.getString(0)) { HashMap<DropReason, Long>() } as HashMap<DropReason, Long>
            counts[DropReason.entries[cursor.getInt(1)]] = cursor.getLong(2)
        }
        val windowStart = store.getDatabase().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null).use {
            it.moveToFirst()
            it.getLong(0)
        }
        @Suppress("UNCHECKED_CAST")
        return ClientMetrics(windowStart, store.clock.getTime(), map as Map<String, Map<DropReason, Long>>, holder.label as String)
    }
}
