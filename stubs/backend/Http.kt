/*
 * Stand-in support: the HTTP plumbing (requests, JSON answers, multipart bodies, Gson tree helpers)
 * shared by the stand-ins of the tenant API (TenantApiServer) and of the licence server (LicenseServer).
 * Plain HTTP on 127.0.0.1, nothing encrypted.
 */
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayInputStream
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream

internal val gson = GsonBuilder().disableHtmlEscaping().create()

/** One request as the stand-ins saw it. Header names are lower case. */
class RecordedRequest(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, List<String>>) {
    fun header(name: String): String? = headers[name.lowercase()]?.firstOrNull()
    override fun toString() = "$method $path"
}

internal class Part(val headers: Map<String, String>, val body: ByteArray) {
    private val disposition = headers["content-disposition"].orEmpty()
    val name: String? = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
    val fileName: String? = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
    val contentType: String = headers["content-type"] ?: "application/octet-stream"
    /** The part's content, gunzipped when the part says Content-Encoding: gzip. */
    val content: ByteArray
        get() = if (headers["content-encoding"].equals("gzip", true)) GZIPInputStream(ByteArrayInputStream(body)).readBytes() else body
}

internal class Call(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery)
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }
    var params: List<String> = emptyList()

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun json(): JsonElement = JsonParser.parseString(String(body, Charsets.UTF_8))
    fun cookie(name: String): String? = exchange.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }.map { it.trim() }
        .firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    fun multipart(): List<Part> {
        val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        require(!boundary.isNullOrEmpty()) { "not a multipart body" }
        val delimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val data = "\r\n".toByteArray() + body
        val parts = ArrayList<Part>()
        var at = indexOf(data, delimiter, 0)
        while (at >= 0) {
            val start = at + delimiter.size
            if (start + 1 < data.size && data[start] == '-'.code.toByte() && data[start + 1] == '-'.code.toByte()) break
            val next = indexOf(data, delimiter, start)
            if (next < 0) break
            val part = data.copyOfRange(start + 2, next)
            val split = indexOf(part, "\r\n\r\n".toByteArray(), 0).takeIf { it >= 0 } ?: part.size
            val headers = String(part, 0, split, Charsets.ISO_8859_1).split("\r\n").filter { ':' in it }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            parts.add(Part(headers, part.copyOfRange(minOf(split + 4, part.size), part.size)))
            at = next
        }
        return parts
    }

    fun record() = RecordedRequest(method, path, query,
        exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.toList() })

    fun send(code: Int, body: ByteArray?, contentType: String? = null) {
        contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
        if (body == null) {
            exchange.sendResponseHeaders(code, -1)
        } else {
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        exchange.close()
    }

    fun json(code: Int, value: Any) = send(code, gson.toJson(value).toByteArray(), JSON)

    /** The error body the app's RetrofitCallback reads: `message` becomes the error code, `messageDetail` the message. */
    fun error(code: Int, message: String, detail: String = message) =
        json(code, jsonOf("message" to message, "messageDetail" to detail))

    companion object {
        const val JSON = "application/json; charset=utf-8"
    }
}

internal fun parseForm(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}

internal fun utcFormat(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/** For the app's Date fields (read by Gson's default ISO 8601 parsing). */
internal fun isoDate(date: Date = Date()): String = utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date)

/** For the app's String date fields (read by DateTimeUtil.parseDate / parseTimeStamp). */
internal fun webDate(date: Date = Date()): String = utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(date)

private val SPACED_OFFSET = Regex("^(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(?:\\.\\d+)?) ([+-]\\d\\d:?\\d\\d)$")

/**
 * The app's DateSerializer writes "yyyy-MM-dd'T'HH:mm:ss.SSS ZZZZZ" (a space before the offset), which its
 * own Gson cannot read back; dates kept from the app are stored in ISO 8601 form instead.
 */
internal fun normalizeDates(element: JsonElement?): JsonElement? {
    when {
        element == null -> {}
        element.isJsonObject -> for (entry in element.asJsonObject.entrySet()) {
            val value = entry.value
            if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
                SPACED_OFFSET.find(value.asString)?.let { entry.setValue(JsonPrimitive(it.groupValues[1] + it.groupValues[2])) }
            } else normalizeDates(value)
        }
        element.isJsonArray -> element.asJsonArray.forEach { normalizeDates(it) }
    }
    return element
}

internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.bool(key: String): Boolean = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
internal fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject
internal fun JsonObject.arr(key: String): JsonArray? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray
internal fun JsonObject.list(key: String): JsonArray = arr(key) ?: JsonArray().also { add(key, it) }
internal fun JsonArray?.objects(): List<JsonObject> = this?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()

internal fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    for ((key, value) in pairs) when (value) {
        null -> {}
        is JsonElement -> add(key, value)
        is String -> addProperty(key, value)
        is Number -> addProperty(key, value)
        is Boolean -> addProperty(key, value)
        else -> add(key, gson.toJsonTree(value))
    }
}
