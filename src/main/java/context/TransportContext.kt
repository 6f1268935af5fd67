package context

import priority.Priority
import records.TransportRecord
import java.util.Objects

/**
 * Where and how events are sent: the backend, its extras and the priority. Equal by value, extras
 * by content.
 */
class TransportContext(val backendName: String?, val extras: ByteArray?, val priority: Priority) {

    override fun equals(other: Any?): Boolean =
        other is TransportContext && backendName == other.backendName && extras.contentEquals(other.extras) && priority == other.priority

    override fun hashCode(): Int = Objects.hash(backendName, extras.contentHashCode(), priority)

    companion object {
        fun builder(): TransportRecord = TransportRecord()
    }
}
