package tv.own.owntv.core.backup

import java.io.InputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** What a local receiver shows: the address to send to while it listens. */
data class ReceiverState(val listening: Boolean = false, val address: String? = null, val failed: Boolean = false)

/**
 * A small HTTP server on the local network through which a phone or another device sends something
 * to the TV. GET answers with [page] (a form for a phone's browser); POST hands the body to
 * [onPost], whose answer decides between 200 and 400.
 */
class LocalReceiver(
    private val page: String,
    private val onPost: (contentType: String, body: ByteArray) -> Boolean,
) {
    private var server: ServerSocket? = null

    /** Listens on [port] (0 picks a free one) and returns the address to send to. */
    fun start(port: Int): String {
        stop()
        val socket = ServerSocket(port)
        server = socket
        thread(isDaemon = true, name = "local-receiver") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use(::serve) }
            }
        }
        return "http://${lanAddress()}:${socket.localPort}/"
    }

    fun stop() {
        server?.close()
        server = null
    }

    private fun serve(client: Socket) {
        val input = client.getInputStream()
        val request = input.line()
        val headers = generateSequence { input.line().takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val (status, body) = if (request.startsWith("POST")) {
            val length = headers["content-length"]?.toIntOrNull()?.coerceIn(0, MAX_BODY) ?: 0
            val data = ByteArray(length)
            var read = 0
            while (read < length) {
                val n = input.read(data, read, length - read)
                if (n < 0) break
                read += n
            }
            val accepted = runCatching { onPost(headers["content-type"].orEmpty(), data) }.getOrDefault(false)
            if (accepted) "200 OK" to "Received. You can go back to the TV." else "400 Bad Request" to "Not accepted."
        } else {
            "200 OK" to page
        }
        val bytes = body.toByteArray()
        client.getOutputStream().apply {
            write("HTTP/1.1 $status\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(bytes)
            flush()
        }
    }

    private fun InputStream.line(): String {
        val out = StringBuilder()
        while (true) {
            val c = read()
            if (c < 0 || c == '\n'.code) break
            if (c != '\r'.code) out.append(c.toChar())
        }
        return out.toString()
    }

    private fun lanAddress(): String = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress
    }.getOrNull() ?: "127.0.0.1"

    private companion object {
        const val MAX_BODY = 32 * 1024 * 1024
    }
}
