package messaging

import android.content.Intent
import tasks.Task

/**
 * Carries up to four values between the steps of a job.
 */
class ValueHolder(val kind: Int, val flag: Boolean) {
    var source: Any? = null
    var payload: Any? = null
    var extra: Any? = null
    var label: Any? = null
}

/**
 * A message whose [completion] completes once it has been handled.
 */
class PendingMessage(val completion: Task)

/**
 * The intents in progress; the code that receives an intent adds it.
 */
object IntentTracker {
    val intents = HashSet<Intent>()

    fun finish(intent: Intent) {
        intents.remove(intent)
    }
}
