package channel

/**
 * Receives the reply to a platform method call; handed in by the caller.
 */
interface MethodResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}
