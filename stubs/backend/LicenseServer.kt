/*
 * Stand-in for the licence server (mpower/data/api/web/LicenseApi.kt: PUT auth, POST auth/otp, POST auth
 * under `authUrl + /api/`). It always refuses: every call gets HTTP 400, JSON, with
 * {"message":"2001","messageDetail":"..."}, the answer for an unregistered or deactivated device
 * (LicenseApi.ERROR_UNREGISTERED_OR_DEACTIVATED). Plain HTTP on 127.0.0.1, nothing kept but the calls.
 */
package backend

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class LicenseServer {
    private var server: HttpServer? = null
    private val calls = Collections.synchronizedList(ArrayList<RecordedRequest>())

    val port: Int get() = server?.address?.port ?: error("not started")
    /** What `auth_urls` / SessionValuesDataSource.authUrl should hold to reach this stand-in. */
    val baseUrl: String get() = "http://127.0.0.1:$port"
    /** The calls received, oldest first. */
    val requests: List<RecordedRequest> get() = synchronized(calls) { calls.toList() }

    /** Starts on [port] of 127.0.0.1 (0 picks a free port) and returns the port. */
    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange ->
            val call = Call(exchange)
            call.body
            calls.add(call.record())
            call.error(400, LICENCE_REFUSED, "This device is not registered or has been deactivated.")
        }
        http.start()
        server = http
        return this.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    companion object {
        /** LicenseApi.ERROR_UNREGISTERED_OR_DEACTIVATED */
        const val LICENCE_REFUSED = "2001"

        @JvmStatic
        fun main(args: Array<String>) {
            val server = LicenseServer()
            server.start(args.firstOrNull()?.toInt() ?: 8091)
            println("Licence server stand-in (always refuses) at ${server.baseUrl}/api/")
        }
    }
}
