package records

import context.TransportContext
import priority.Priority

/**
 * Builds a TransportContext, and schedules uploads for contexts: [scheduled] keeps the attempt
 * each context was scheduled with.
 */
class TransportRecord {
    private var backendName: String? = null
    var priority: Priority = Priority.DEFAULT
    var extras: ByteArray? = null
    val scheduled = HashMap<TransportContext, Int>()

    fun setBackendName(name: String?): TransportRecord {
        backendName = name
        return this
    }

    fun build(): TransportContext = TransportContext(backendName, extras, priority)

    /**
     * A context already scheduled is replaced only when force is true.
     */
    fun schedule(context: TransportContext, attempt: Int, force: Boolean) {
        if (force || context !in scheduled) {
            scheduled[context] = attempt
        }
    }
}
