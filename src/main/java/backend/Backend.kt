package backend

import json.DataEncoder
import java.net.URL

/**
 * The HTTP backend that log requests are sent through, with the encoder for their bodies.
 */
class TransportBackend(val encoder: DataEncoder, val readTimeout: Int)

/**
 * The outcome of one request: the status code, the redirect target, how long to wait before the
 * next request, and the NID cookie.
 */
data class HttpResponse(val code: Int, val redirect: URL?, val nextRequestMillis: Long, val cookie: String?)
