package callback

/**
 * Receives the outcome of an asynchronous call.
 */
fun interface ResultCallback {
    fun invoke(result: Result<Any?>)
}
