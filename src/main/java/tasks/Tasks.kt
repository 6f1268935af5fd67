package tasks

/**
 * Is told when a Task has finished.
 */
interface CompletionListener {
    fun onTaskComplete(task: Task)
}

/**
 * A result that completes once, with a value or an exception.
 */
class Task {
    private var complete = false
    private var result: Any? = null
    private var exception: Exception? = null

    fun setResult(value: Any?) {
        check(!complete) { "Task is already complete" }
        result = value
        complete = true
    }

    fun setException(e: Exception) {
        check(!complete) { "Task is already complete" }
        exception = e
        complete = true
    }

    fun isSuccessful(): Boolean = complete && exception == null

    fun getResult(): Any? = result

    fun getException(): Exception? = exception
}
