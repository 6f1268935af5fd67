package reply

/**
 * Receives the reply to a key event sent to the framework.
 */
interface ReplyHandler {
    fun onKeyEventReply(o: Any?)
}
