/*
 * Serves the /logging/ paths on a local port for tests and records each accepted request's path,
 * X-Session-Id header and body.
 */
package app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/** The remote-logging upload paths on 127.0.0.1; answers 503 to the first [failIssues] issue uploads. */
class RemoteLogServer(port: Int = 0, private var failIssues: Int = 0) {
    class Request(val path: String, val session: String?, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    /**
     * Port 0 binds a free port, and url reads the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = URL("http://127.0.0.1:${server.address.port}/logging/")

    init {
        server.createContext("/logging/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/logging/")
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // failIssues counts down with each issue upload: with a value of 1, the first upload
            // fails (1 > 0) and later ones pass.
            val failed = path == "issue" && failIssues-- > 0
            // Failed uploads are not recorded.
            if (!failed) requests += Request(path, exchange.requestHeaders.getFirst("X-Session-Id"), body)
            // A session request gets an id equal to the number of recorded session requests plus
            // 6, this one included: the first gets 7, the second 8.
            val answer = (if (path == "session") """{"id":${requests.count { it.path == "session" } + 6}}""" else "{}").toByteArray()
            exchange.sendResponseHeaders(if (failed) 503 else 200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    fun bodies(path: String) = requests.filter { it.path == path }

    fun stop() = server.stop(0)
}
