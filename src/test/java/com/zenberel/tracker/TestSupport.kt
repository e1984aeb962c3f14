package com.zenberel.tracker

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** The backend MarineApi is pointed at: answers each request with [reply], keeps "path auth body". */
class LocalServer {
    /**
     * The reply is read on every request so tests can change it between calls, and it is volatile
     * because the handler runs on the server's thread.
     */
    @Volatile var reply = 200 to "{}"
    val received = CopyOnWriteArrayList<String>()
    /**
     * Port 0 takes a free port, and the property points MarineApi at it.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            received += "${ex.requestURI} ${ex.requestHeaders.getFirst("Authorization")} ${ex.requestBody.reader().readText()}"
            ex.sendResponseHeaders(reply.first, reply.second.length.toLong())
            ex.responseBody.use { it.write(reply.second.toByteArray()) }
        }
        start()
        System.setProperty("marine.api", "http://127.0.0.1:${address.port}")
    }

    /**
     * A delay of 0 closes at once, so later requests fail to connect.
     */
    fun stop() = http.stop(0)
}

/** Runs the main looper until [done], for work that comes back from Dispatchers.IO. */
fun waitFor(done: () -> Boolean) {
    // This waits at most 5 s, polling every 10 ms.
    val end = System.currentTimeMillis() + 5_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
