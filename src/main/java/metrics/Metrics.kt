package metrics

/**
 * Why events were dropped; the store keeps a reason by its ordinal.
 */
enum class DropReason {
    MESSAGE_TOO_OLD
}

/**
 * The metrics of one window, from [windowStartMs] to [windowEndMs]: the dropped-event counts by
 * log source and reason, and the app namespace.
 */
data class ClientMetrics(
    val windowStartMs: Long,
    val windowEndMs: Long,
    val droppedCounts: Map<String, Map<DropReason, Long>>,
    val appNamespace: String
)
