/*
 * Runs sendRequest against a local HttpServer that records the gunzipped request body and headers,
 * and replies with whatever code, headers and body the test set through reply. Each send builds a
 * ValueHolder carrying the URL as source, the request as payload, the cookie value as label and
 * the API key as extra, then returns the HttpResponse read back.
 */
package transport.cct

import backend.HttpResponse
import backend.TransportBackend
import cct.LogRequest
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import json.DataEncoder
import json.EncoderConfig
import messaging.ValueHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class DispatchTaskSendRequestTest {
    /**
     * Port 0 lets the system pick a free port, which url then reads from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val url = URL("http://127.0.0.1:${server.address.port}/log")
    private val encoder = DataEncoder(EncoderConfig(objectEncoders = mapOf(LogRequest::class.java to { o, w -> w.add("logEvents", (o as LogRequest).logEvents) })))
    private var requestHeaders = Headers()
    private var requestBody = ""

    private var responseCode = 200
    private var responseHeaders = emptyMap<String, String>()
    private var responseBody = ByteArray(0)

    init {
        server.createContext("/") { exchange ->
            requestHeaders = exchange.requestHeaders
            requestBody = GZIPInputStream(exchange.requestBody).readBytes().decodeToString()
            responseHeaders.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            // A length of -1 tells the server that no body follows, which is how empty replies are
            // sent.
            exchange.sendResponseHeaders(responseCode, if (responseBody.isEmpty()) -1 else responseBody.size.toLong())
            exchange.responseBody.use { it.write(responseBody) }
        }
        server.start()
    }

    private fun reply(code: Int, headers: Map<String, String>, body: ByteArray = ByteArray(0)) {
        responseCode = code
        responseHeaders = headers
        responseBody = body
    }

    private fun send(request: Any?, label: String? = null, extra: String? = null, backendEncoder: DataEncoder = encoder): HttpResponse {
        val holder = ValueHolder(0, false)
        holder.source = url
        holder.payload = request
        holder.label = label
        holder.extra = extra
        return DispatchTask(0, TransportBackend(backendEncoder, 10000)).sendRequest(holder)
    }

    @After
    fun stop() {
        server.stop(0)
    }

    @Test
    fun postsGzipJsonAndParsesReply() {
        // The reply body is gzipped to match its Content-Encoding header, so the wait of 1500 ms
        // is only read if sendRequest unzips it.
        val body = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("{\"nextRequestWaitMillis\": 1500}".toByteArray()) } }
        reply(200, mapOf("Content-Encoding" to "gzip", "Set-Cookie" to "a=1; NID=x=y"), body.toByteArray())
        // Only the NID part of Set-Cookie is kept, so "a=1; NID=x=y" gives the cookie "x=y".
        assertEquals(HttpResponse(200, null, 1500L, "x=y"), send(LogRequest(listOf("first", 2)), "cookie", "key"))
        assertEquals("{\"logEvents\":[\"first\",2]}", requestBody)
        assertEquals("gzip", requestHeaders.getFirst("Content-Encoding"))
        assertEquals("NID=cookie", requestHeaders.getFirst("Cookie"))
        assertEquals("key", requestHeaders.getFirst("X-Goog-Api-Key"))
    }

    @Test
    fun returnsRedirectTargetOrCodeAlone() {
        reply(302, mapOf("Location" to "http://127.0.0.1/moved"))
        assertEquals(HttpResponse(302, URL("http://127.0.0.1/moved"), 0L, null), send(LogRequest(emptyList())))
        reply(404, emptyMap())
        assertEquals(HttpResponse(404, null, 0L, null), send(LogRequest(emptyList())))
    }

    @Test
    fun failuresGiveServerAndClientErrors() {
        // The default EncoderConfig has no encoder for LogRequest, so its fallback throws while
        // encoding, which is reported as 400.
        assertEquals(HttpResponse(400, null, 0L, null), send(LogRequest(emptyList()), backendEncoder = DataEncoder(EncoderConfig())))
        server.stop(0)
        // With the server stopped the connection fails, which is reported as 500 with no redirect,
        // wait or cookie.
        assertEquals(HttpResponse(500, null, 0L, null), send(LogRequest(emptyList())))
    }
}
