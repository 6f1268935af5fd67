package cct

import org.json.JSONObject
import persistence.MetricsStore
import java.io.BufferedReader

/**
 * The body of a log upload: the log events to send.
 */
class LogRequest(val logEvents: List<Any?>)

/**
 * The backend's reply to a log upload.
 */
class BackendResponse(val waitMillis: Long) {
    companion object {
        /**
         * Reads "nextRequestWaitMillis" from the JSON reply, a number or a numeric string; absent
         * means 0.
         */
        fun parse(reader: BufferedReader): BackendResponse =
            BackendResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis", 0L))
    }
}

/**
 * Uploads logs and the client metrics kept in [metricsStore].
 */
class Uploader(val metricsStore: MetricsStore)
