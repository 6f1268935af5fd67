/*
 * Keeps events, their transport contexts and dropped-event counts in one SQLite database at
 * version 1, whose tables onCreate builds. Dropped counts are keyed by log source and the reason's
 * ordinal, and one global row holds when metrics were last uploaded.
 */
package persistence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import metrics.DropReason
import query.CursorFunction

/**
 * The SQLite store of events, transport contexts and dropped-event counts.
 */
class SQLiteEventStore(context: Context, val clock: Clock, val config: StoreConfig) :
    SQLiteOpenHelper(context, "transport_events.db", null, 1), EventStore, MetricsStore {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT, priority INTEGER, extras TEXT)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER, transport_name TEXT, timestamp_ms INTEGER)")
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT, reason INTEGER, events_dropped_count INTEGER, PRIMARY KEY(log_source, reason))")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER)")
        // Seeds the single state row with the clock's time, so the first metrics window starts
        // when the database is created.
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf<Any>(clock.getTime()))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getDatabase(): SQLiteDatabase = writableDatabase

    /**
     * Adds count to the row of (logSource, reason), creating it when absent.
     */
    fun recordDroppedEvents(count: Int, reason: DropReason, logSource: String) {
        val db = getDatabase()
        // The insert makes sure the row exists with 0, since the (log_source, reason) primary key
        // makes duplicates ignored; the update then adds count, so 4 and then 3 for one source
        // leaves 7.
        db.execSQL("INSERT OR IGNORE INTO log_event_dropped VALUES (?, ?, 0)", arrayOf<Any>(logSource, reason.ordinal))
        db.execSQL(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
            arrayOf<Any>(count, logSource, reason.ordinal)
        )
    }

    companion object {
        /**
         * Applies function to cursor and closes the cursor, also when the function throws.
         */
        fun withCursor(cursor: Cursor, function: CursorFunction): Any? = cursor.use { function.apply(it) }
    }
}
