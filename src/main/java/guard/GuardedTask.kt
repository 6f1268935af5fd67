package guard

/**
 * A unit of database work that runs inside its own transaction.
 */
interface GuardedTask {
    fun runDatabaseTask(): Any?
}
