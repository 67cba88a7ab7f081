/*
 * Stand-in for the tenant web API: what data/source/remote/web/WebApi.kt and MPowerWebService.kt, the ref-data
 * OkHttp calls (service/refdata) and api/request call under `baseUrl + /api/`, plus the `{baseUrl}/Account/ForgotPassword`
 * page, the remote-logging upload paths (under `/logging/`: session, log/batch, issue, device/keyvalue) and the speed-test sample file (under `/speedtest/`).
 * It answers from the small data set in tenant-data.json (one tenant, two users, a config bundle, tasks, a message,
 * ref data) and keeps what the app sends, in memory, so later answers reflect it. POST auth sets a SESSION cookie;
 * GET auth/xsrf-token sets the XSRF-TOKEN cookie, which every later call that needs a session must echo in the
 * X-XSRF-TOKEN header, else 401 {"errorCode":"invalid_xsrf"}. Plain HTTP on 127.0.0.1, nothing encrypted.
 */
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class TenantApiServer(dataSet: String = "/backend/tenant-data.json") {

    class StoredFile(val id: String, val fileName: String, val mimeType: String, val bytes: ByteArray, val authorId: String?)
    class Ping(val agentId: String, val kind: String, val time: Date)
    private class Session(val id: String, val userId: String) { var xsrf: String? = null }
    private class Route(val method: String, pattern: String, val auth: Boolean, val handler: (Call, Session?) -> Unit) {
        val regex = Regex("^" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
    }

    private val data = javaClass.getResourceAsStream(dataSet)!!.use { JsonParser.parseReader(InputStreamReader(it, Charsets.UTF_8)).asJsonObject }
    private val tenant = data.obj("tenant")!!
    private val bundle = data.obj("configBundle")!!
    private val users = data.arr("users").objects()
    private val tableLogs = syncLogs(data.obj("refData")!!.arr("tables"))
    private val valueLogs = syncLogs(data.obj("refData")!!.arr("values")).toMutableList()

    private val lock = Any()
    private val random = SecureRandom()
    private val sessions = HashMap<String, Session>()
    private val taskStore = LinkedHashMap<String, JsonObject>()
    private val messageStore = ArrayList<JsonObject>()
    private val delivered = HashSet<String>()
    private val files = LinkedHashMap<String, StoredFile>()
    private val actionStore = ArrayList<JsonObject>()
    private val updateStore = ArrayList<JsonObject>()
    private val seenCorrelations = HashMap<String, String>()
    private val seenEvents = HashSet<String>()
    private val eventStore = ArrayList<JsonObject>()
    private val locationStore = ArrayList<JsonObject>()
    private val pingStore = ArrayList<Ping>()
    private val registrationStore = HashMap<String, JsonObject>()
    private val otpStore = HashMap<String, Pair<String, Long>>()
    private val logSessionStore = ArrayList<JsonObject>()
    private val logEntryStore = ArrayList<JsonObject>()
    private val logIssueStore = ArrayList<JsonObject>()
    private val logKeyValueStore = ArrayList<String>()
    private val resetStore = ArrayList<String>()
    private val requestStore = ArrayList<RecordedRequest>()
    private var lastTaskNumber = 0
    private var lastAttachmentId = 5000
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        for (seed in data.arr("tasks").objects()) {
            val task = seed.deepCopy().apply { remove("values") }
            task.add("forms", buildForms(task, seed.obj("values") ?: JsonObject()))
            task.addProperty("objectId", UUID.randomUUID().toString())
            task.addProperty("lastModifiedDate", task.str("dateCreated"))
            task.addProperty("lastAssignedAgentId", task.str("agentId"))
            taskStore[task.str("id")!!] = task
            lastTaskNumber = maxOf(lastTaskNumber, task.str("taskNumber")!!.substringAfterLast('-').toInt())
        }
        data.arr("messages").objects().forEach { messageStore.add(it.deepCopy()) }
    }

    // ---- start / stop -------------------------------------------------------------------------------------------

    val port: Int get() = server?.address?.port ?: error("not started")
    /** What the session's baseUrl should hold to reach this stand-in (the app appends /api/). */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Starts on [port] of 127.0.0.1 (0 picks a free port) and returns the port. */
    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        executor = Executors.newCachedThreadPool().also { http.executor = it }
        http.createContext("/") { handle(Call(it)) }
        http.start()
        server = http
        return this.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    // ---- what tests can read ------------------------------------------------------------------------------------

    val tenantId: String get() = tenant.str("id")!!
    val tenantKey: String get() = tenant.str("key")!!
    val tasks: List<JsonObject> get() = synchronized(lock) { taskStore.values.map { it.deepCopy() } }
    fun task(id: String): JsonObject? = synchronized(lock) { taskStore[id]?.deepCopy() }
    /** The TaskActionUpdateDetails received by task/action-with-attachments. */
    val taskActions: List<JsonObject> get() = synchronized(lock) { actionStore.map { it.deepCopy() } }
    /** The UpdateTaskModels received by mobile/tasks. */
    val taskUpdates: List<JsonObject> get() = synchronized(lock) { updateStore.map { it.deepCopy() } }
    val attachments: List<StoredFile> get() = synchronized(lock) { files.values.toList() }
    val messages: List<JsonObject> get() = synchronized(lock) { messageStore.map { it.deepCopy() } }
    val deviceEvents: List<JsonObject> get() = synchronized(lock) { eventStore.map { it.deepCopy() } }
    val agentLocations: List<JsonObject> get() = synchronized(lock) { locationStore.map { it.deepCopy() } }
    val pings: List<Ping> get() = synchronized(lock) { pingStore.toList() }
    /** GoogleRegistration bodies by agent id. */
    val registrationIds: Map<String, JsonObject> get() = synchronized(lock) { registrationStore.toMap() }
    /** The code last sent by SMS, by phone number. */
    val otpCodes: Map<String, String> get() = synchronized(lock) { otpStore.mapValues { it.value.first } }
    val logSessions: List<JsonObject> get() = synchronized(lock) { logSessionStore.map { it.deepCopy() } }
    /** Log entries, each with the `sessionOffset` it was sent under. */
    val logEntries: List<JsonObject> get() = synchronized(lock) { logEntryStore.map { it.deepCopy() } }
    val logIssues: List<JsonObject> get() = synchronized(lock) { logIssueStore.map { it.deepCopy() } }
    val logKeyValues: List<String> get() = synchronized(lock) { logKeyValueStore.toList() }
    /** User names sent from the forgot-password page. */
    val passwordResets: List<String> get() = synchronized(lock) { resetStore.toList() }
    val requests: List<RecordedRequest> get() = synchronized(lock) { requestStore.toList() }
    fun passwordOf(userName: String): String? = synchronized(lock) { userEntry(userName)?.str("password") }

    // ---- what the web back office would do -----------------------------------------------------------------------

    /** Throttles the speed-test sample file (bytes per second, 0 = as fast as it goes). */
    @Volatile var sampleBytesPerSecond = 0
    @Volatile var sampleFileSize = 200_000

    /** Expires every session's XSRF token, as the web does after its token lifetime. */
    fun rotateXsrfTokens() = synchronized(lock) { sessions.values.forEach { it.xsrf = token() } }

    fun endSessions() = synchronized(lock) { sessions.clear() }

    /** A dispatcher assigns a new task of [serviceTypeId] to [agentId], its form filled with [values] by field id. */
    fun dispatchTask(agentId: String, serviceTypeId: String, values: Map<String, String> = emptyMap()): JsonObject = synchronized(lock) {
        val task = newTask(serviceTypeId, null, agentId, "dispatcher", jsonOf(*values.toList().toTypedArray()))
        task.addProperty("taskStatus", screens().first().arr("created")!![0].asString)
        task.addProperty("dispatchDate", isoDate())
        task.deepCopy()
    }

    /** A ref-data value added on the tenant, as an administrator would: the next sync offers it under a new version. */
    fun addRefDataValue(value: JsonObject) = synchronized(lock) { valueLogs.add(jsonOf("data" to value, "version" to valueLogs.size + 1, "operation" to 1)) }

    /** [fromUserId] sends [content] to [toUserId] from the web. */
    fun postMessage(fromUserId: String, toUserId: String, content: String): JsonObject = synchronized(lock) {
        storeMessage(jsonOf("fromId" to fromUserId, "toId" to toUserId, "userId" to fromUserId, "content" to content,
            "from" to fullName(user(fromUserId)!!, true), "to" to fullName(user(toUserId)!!, true), "read" to false)).deepCopy()
    }

    // ---- dispatch -------------------------------------------------------------------------------------------------

    private val routes = listOf(
        Route("GET", "/api/version", false) { c, _ -> c.json(200, data.obj("version")!!) },
        Route("POST", "/api/auth", false) { c, _ -> login(c) },
        Route("DELETE", "/api/auth", false) { c, _ -> c.cookie(SESSION)?.let { sessions.remove(it) }; c.json(200, "Logged out") },
        Route("GET", "/api/auth/xsrf-token", false) { c, _ -> xsrfToken(c) },
        Route("GET", "/api/settings", false) { c, _ ->
            if (c.query["tenantKey"].equals(tenantKey, true)) c.json(200, bundle.obj("setup")!!) else c.error(404, "Unknown tenant key.")
        },
        Route("GET", "/api/password/settings/{tenantId}", false) { c, _ ->
            if (c.params[0] == tenantId) c.json(200, authSetup()) else c.error(404, "Unknown tenant.")
        },
        Route("POST", "/api/password", true) { c, s -> changePassword(c, s!!) },
        Route("GET", "/api/agent/config-bundle", true) { c, _ -> configBundle(c) },
        Route("GET", "/api/sync/ref-data-value/remaining", true) { c, _ ->
            c.json(200, jsonOf("count" to valueLogs.count { it.get("version").asInt > (c.query["lastVersion"]?.toInt() ?: 0) }))
        },
        Route("GET", "/api/sync/ref-data-table", true) { c, _ -> c.json(200, refDataBatch(tableLogs, c)) },
        Route("GET", "/api/sync/ref-data-value", true) { c, _ -> c.json(200, refDataBatch(valueLogs, c)) },
        Route("GET", "/api/sync/ref-data/dump", true) { c, _ -> c.error(404, "No ref data dump; the data set is small enough to sync.") },
        Route("GET", "/api/agent/{agentId}/tasks/stub", true) { c, s -> forAgent(c, s!!) { taskStubs(c.params[0]) } },
        Route("POST", "/api/agent/{agentId}/tasks", true) { c, s -> forAgent(c, s!!) { downloadTasks(c, s.userId) } },
        Route("POST", "/api/agent/{agentId}/tasks/dispatch-acknowledgement", true) { c, s -> forAgent(c, s!!) { acknowledge(c, s.userId) } },
        Route("POST", "/api/task/action-with-attachments", true) { c, s -> c.json(200, uploadActions(c, s!!.userId)) },
        Route("POST", "/api/attachment", true) { c, s -> c.json(200, storeFiles(c, s!!.userId).map { attachmentResult(it) }) },
        Route("POST", "/api/mobile/tasks", true) { c, s -> c.json().asJsonObject.arr("tasks").objects().forEach { applyUpdate(it, s!!.userId) }; c.send(200, null) },
        Route("GET", "/api/attachment/{id}", false) { c, _ ->
            files[c.params[0]]?.let { c.send(200, it.bytes, it.mimeType) } ?: c.error(404, "No attachment ${c.params[0]}.")
        },
        Route("POST", "/api/message", true) { c, s ->
            val message = c.json().asJsonObject.apply { addProperty("fromId", s!!.userId); remove("id") }
            c.json(200, storeMessage(message.apply { addProperty("sent", true) }))
        },
        Route("GET", "/api/message/contacts", true) { c, s -> c.json(200, contacts(s!!.userId)) },
        Route("GET", "/api/message/{ownerId}/conversations/unread", true) { c, s -> forAgent(c, s!!) { unread(s.userId) } },
        Route("POST", "/api/agent/agent-location", true) { c, _ -> locationStore.add(normalizeDates(c.json())!!.asJsonObject); c.send(200, null) },
        Route("POST", "/api/mobile/device-events", true) { c, _ ->
            val events = c.json().asJsonArray.objects().onEach { eventStore.add(normalizeDates(it)!!.asJsonObject) }
            c.json(200, events.map { jsonOf("success" to true, "requestId" to it.str("requestId")) })
        },
        Route("POST", "/api/agent/{agentId}/registrationId", true) { c, s ->
            forAgent(c, s!!) { registrationStore[s.userId] = c.json().asJsonObject; null }
        },
        Route("POST", "/api/ping/{kind}", true) { c, s ->
            if (c.params[0] in setOf("foreground", "background")) {
                pingStore.add(Ping(s!!.userId, c.params[0], Date())); c.send(200, null)
            } else c.error(404, "No such ping.")
        },
        Route("POST", "/api/mobile/otp", false) { c, _ -> requestOtp(c) },
        Route("GET", "/api/mobile/otp", false) { c, _ -> validateOtp(c) },
        Route("POST", "/logging/session", false) { c, _ ->
            logSessionStore.add(c.json().asJsonObject); c.json(200, jsonOf("id" to logSessionStore.size))
        },
        Route("POST", "/logging/log/batch", false) { c, _ ->
            val session = c.header("X-Session-Id")?.toIntOrNull()
            if (session == null || session !in 1..logSessionStore.size) c.error(404, "Unknown session.") else {
                val entries = c.json().asJsonArray.objects().onEach { it.addProperty("sessionOffset", session); logEntryStore.add(it) }
                c.json(200, jsonOf("count" to entries.size))
            }
        },
        Route("POST", "/logging/issue", false) { c, _ -> logIssueStore.add(c.json().asJsonObject); c.json(200, jsonOf("id" to logIssueStore.size)) },
        Route("POST", "/logging/device/keyvalue", false) { c, _ -> logKeyValueStore.add(String(c.body, Charsets.UTF_8)); c.send(200, null) },
        Route("GET", "/speedtest/{file}", false) { c, _ -> sendSample(c) },
        Route("GET", "/Account/ForgotPassword", false) { c, _ -> c.send(200, forgotPasswordPage(c.query["username"].orEmpty()), HTML) },
        Route("POST", "/Account/ForgotPassword", false) { c, _ ->
            resetStore.add(parseForm(String(c.body, Charsets.UTF_8))["username"].orEmpty())
            c.exchange.responseHeaders.set("Location", "/Account/Login?reset=sent")
            c.send(302, null)
        },
        Route("GET", "/Account/Login", false) { c, _ ->
            c.send(200, "<html><body><h1>Sign in</h1><p>Check your e-mail for the password reset link.</p></body></html>".toByteArray(), HTML)
        }
    )

    private fun handle(c: Call) {
        try {
            c.body
            synchronized(lock) { requestStore.add(c.record()) }
            val route = routes.firstOrNull { it.method == c.method && it.regex.matches(c.path) }
                ?: return c.error(404, "No such endpoint: ${c.method} ${c.path}")
            c.params = route.regex.find(c.path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            if (c.path.startsWith("/speedtest/")) return route.handler(c, null)
            synchronized(lock) {
                val session = if (route.auth) authenticate(c) ?: return else null
                route.handler(c, session)
            }
        } catch (e: Exception) {
            val code = if (e is JsonParseException || e is IllegalStateException || e is IllegalArgumentException) 400 else 500
            runCatching { c.error(code, e.toString()) }
        }
    }

    // ---- sessions ------------------------------------------------------------------------------------------------

    private fun token() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun login(c: Call) {
        val body = c.json().asJsonObject
        val key = body.str("tenantKey")
        if (key != null && !key.equals(tenantKey, true)) return c.error(400, "Unknown tenant key.")
        val entry = body.str("userName")?.let { userEntry(it) }
        // An encrypted user name cannot be read here: the stand-in's version answer sets no EncryptAuthentication flag.
        if (entry == null || body.bool("encrypted") || entry.str("password") != body.str("password")) {
            return c.error(400, "The user name or password is incorrect.")
        }
        val user = entry.obj("user")!!.apply { addProperty("lastLogin", isoDate()) }
        val session = Session(token(), user.str("id")!!)
        sessions[session.id] = session
        c.exchange.responseHeaders.add("Set-Cookie", "$SESSION=${session.id}; Path=/; HttpOnly")
        c.json(200, jsonOf("changePassword" to user.bool("changePassword"), "canSkipChangePassword" to data.bool("canSkipChangePassword"),
            "user" to user, "clientId" to data.str("clientId"), "senderId" to data.str("senderId")))
    }

    private fun xsrfToken(c: Call) {
        val session = c.cookie(SESSION)?.let { sessions[it] } ?: return unauthorized(c)
        session.xsrf = token()
        c.exchange.responseHeaders.add("Set-Cookie", "$XSRF_COOKIE=${session.xsrf}; Path=/")
        c.send(200, null)
    }

    private fun authenticate(c: Call): Session? {
        val session = c.cookie(SESSION)?.let { sessions[it] } ?: return null.also { unauthorized(c) }
        if (session.xsrf == null || c.header(XSRF_HEADER) != session.xsrf) {
            c.json(401, jsonOf("errorCode" to "invalid_xsrf", "errorDescription" to "The XSRF token is missing or invalid."))
            return null
        }
        return session
    }

    private fun unauthorized(c: Call) = c.json(401, jsonOf("errorCode" to "unauthorized", "errorDescription" to "Not signed in."))

    private fun forAgent(c: Call, s: Session, answer: () -> Any?) {
        if (c.params[0] != s.userId) return c.error(403, "Not allowed for agent ${c.params[0]}.")
        answer()?.let { c.json(200, it) } ?: c.send(200, null)
    }

    // ---- users and passwords -------------------------------------------------------------------------------------

    private fun userEntry(userName: String) = users.firstOrNull { it.obj("user")!!.str("userName").equals(userName, true) }
    private fun user(id: String) = users.map { it.obj("user")!! }.firstOrNull { it.str("id") == id }
    private fun fullName(user: JsonObject, lastFirst: Boolean = false) =
        if (lastFirst) "${user.str("lastName")}, ${user.str("firstName")}" else "${user.str("firstName")} ${user.str("lastName")}"
    private fun authSetup() = bundle.obj("setup")!!.obj("authSetup")!!

    private fun changePassword(c: Call, s: Session) {
        val body = c.json().asJsonObject
        val entry = users.first { it.obj("user")!!.str("id") == s.userId }
        val newPassword = body.str("newPassword").orEmpty()
        when {
            body.bool("encrypted") -> c.error(400, "Encrypted passwords are not supported.")
            body.str("oldPassword") != entry.str("password") -> c.error(400, "The current password is incorrect.")
            else -> policyViolation(newPassword)?.let { c.error(400, it) } ?: run {
                entry.addProperty("password", newPassword)
                entry.obj("user")!!.addProperty("changePassword", false)
                c.send(200, null)
            }
        }
    }

    private fun policyViolation(password: String): String? {
        val policy = authSetup()
        fun n(key: String) = policy.get(key)?.asInt ?: 0
        val max = n("passwordMaximumLength").takeIf { it > 0 } ?: Int.MAX_VALUE
        return when {
            password.length < n("passwordMinimumLength") || password.length > max ->
                "The password must have ${n("passwordMinimumLength")} to $max characters."
            password.count { it.isUpperCase() } < n("passwordMinimumUpperCase") -> "The password needs more upper-case letters."
            password.count { it.isLowerCase() } < n("passwordMinimumLowerCase") -> "The password needs more lower-case letters."
            password.count { it.isDigit() } < n("passwordMinimumNumericCharacters") -> "The password needs more digits."
            password.count { !it.isLetterOrDigit() } < n("passwordMinimumSpecialCharacters") -> "The password needs more special characters."
            else -> null
        }
    }

    private fun requestOtp(c: Call) {
        val phone = c.json().asJsonObject.str("phoneNumber") ?: return c.error(400, "Missing phone number.")
        val otp = bundle.obj("setup")!!.obj("otpSettings")!!
        val seconds = otp.get("expirationInMinutes").asInt * 60
        // The time-based code (RFC 6238, HMAC-SHA1) of the tenant's secret and the number, which the device checks itself
        val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec("${otp.str("secretKey")}%$phone".toByteArray(), "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 1000 / seconds).array())
        val digits = otp.get("length").asInt
        val code = ((ByteBuffer.wrap(hash, hash.last().toInt() and 0xf, 4).int and 0x7fffffff) % "1${"0".repeat(digits)}".toLong())
            .toString().padStart(digits, '0')
        otpStore[phone] = code to System.currentTimeMillis() + seconds * 1000L
        c.json(200, jsonOf("expiresIn" to seconds))
    }

    private fun validateOtp(c: Call) {
        val sent = otpStore[c.query["phoneNumber"]]
        if (sent == null || sent.first != c.query["code"] || sent.second < System.currentTimeMillis()) {
            return c.error(400, "The code is invalid or has expired.")
        }
        otpStore.remove(c.query["phoneNumber"])
        c.send(200, null)
    }

    // ---- configuration and ref data ------------------------------------------------------------------------------

    private fun screens() = bundle.arr("taskScreens").objects()

    private fun configBundle(c: Call) {
        val since = c.query["lastModifiedConfigBundle"]?.let { runCatching { utcFormat("E MMM dd, yyyy HH:mm:ss").parse(it) }.getOrNull() }
        val lastModified = Date.from(Instant.parse(bundle.str("lastModified")))
        if (since != null && !lastModified.after(since)) return c.send(204, null) // unchanged: no body, which the app reads as "no newer bundle"
        c.json(200, bundle)
    }

    private fun syncLogs(items: JsonArray?) = items.objects().mapIndexed { i, item -> jsonOf("data" to item, "version" to i + 1, "operation" to 1) }

    private fun refDataBatch(logs: List<JsonObject>, c: Call): List<JsonObject> {
        val after = c.query["lastVersion"]?.toInt() ?: 0
        return logs.filter { it.get("version").asInt > after }.take(c.query["count"]?.toInt() ?: Int.MAX_VALUE)
    }

    // ---- tasks ---------------------------------------------------------------------------------------------------

    private fun taskStubs(agentId: String): List<JsonObject> {
        val assigned = screens().flatMap { s -> s.arr("assigned")?.map { it.asString }.orEmpty() }.toSet()
        return taskStore.values.filter { it.str("agentId") == agentId && it.str("taskStatus") in assigned }
            .map { jsonOf("id" to it.str("id"), "taskNumber" to it.str("taskNumber"), "objectId" to it.str("objectId")) }
    }

    private fun downloadTasks(c: Call, agentId: String): List<JsonObject> {
        val ids = c.json().asJsonObject.arr("taskIds")?.map { it.asString }.orEmpty()
        return ids.mapNotNull { taskStore[it] }.filter { it.str("agentId") == agentId }
    }

    private fun acknowledge(c: Call, agentId: String): List<JsonObject> =
        downloadTasks(c, agentId).map {
            it.addProperty("dispatchAcknowledged", true)
            jsonOf("id" to it.str("id"), "correlationId" to it.str("correlationId"))
        }

    private fun newTask(serviceTypeId: String?, taskNumber: String?, agentId: String?, createdBy: String, values: JsonObject): JsonObject {
        val serviceType = bundle.arr("serviceTypes").objects().firstOrNull { it.str("id") == serviceTypeId }
            ?: throw IllegalArgumentException("Unknown service type $serviceTypeId")
        val prefix = bundle.arr("serviceGroups").objects().firstOrNull { it.str("id") == serviceType.obj("group")?.str("id") }?.str("taskNumberPrefix") ?: "T"
        lastTaskNumber++
        val task = jsonOf("id" to "task-$lastTaskNumber", "taskNumber" to (taskNumber?.takeIf { it.isNotBlank() } ?: "%s-%04d".format(prefix, lastTaskNumber)),
            "serviceTypeId" to serviceTypeId, "agentId" to agentId, "lastAssignedAgentId" to agentId, "createdBy" to createdBy,
            "dateCreated" to webDate(), "assignedDate" to webDate(), "dispatchAcknowledged" to false, "priority" to 0,
            "remarks" to JsonArray(), "attachments" to JsonArray())
        task.add("forms", buildForms(task, values))
        taskStore[task.str("id")!!] = task
        return touch(task)
    }

    /** The task's forms, one per template of its service type, as CreateTaskUseCase builds them on the device. */
    private fun buildForms(task: JsonObject, values: JsonObject): JsonArray {
        val serviceType = bundle.arr("serviceTypes").objects().first { it.str("id") == task.str("serviceTypeId") }
        val groupId = serviceType.obj("group")?.str("id")
        val forms = JsonArray()
        for (info in serviceType.arr("templates").objects()) {
            val template = bundle.arr("templates").objects().firstOrNull { it.str("id") == info.obj("template")?.str("id") } ?: continue
            val formObjectId = UUID.randomUUID().toString()
            val fields = JsonArray()
            for (tf in template.arr("fields").objects()) {
                val field = JsonObject()
                tf.entrySet().filter { it.key !in setOf("id", "screenSettings", "required", "hidden") }.forEach { field.add(it.key, it.value.deepCopy()) }
                field.addProperty("id", "${task.str("id")}-${tf.str("id")}")
                field.addProperty("objectId", UUID.randomUUID().toString())
                field.addProperty("formObjectId", formObjectId)
                field.addProperty("templateFieldId", tf.str("id"))
                values.str(tf.str("fieldId")!!)?.let { value ->
                    field.addProperty("value", value)
                    // a ref-data field carries its link to the data set's value, as the app's FormField reads it
                    tf.obj("refData")?.let { refData -> valueLogs.map { it.obj("data")!! }.firstOrNull { it.str("columnId") == refData.str("columnId") && it.str("value") == value } }
                        ?.let { field.add("refDataValue", jsonOf("value" to value, "valueId" to it.str("id"), "rowId" to it.str("rowId"))) }
                }
                for (flag in listOf("required", "disabled", "hidden")) {
                    val screensWithFlag = tf.arr("screenSettings").objects().filter { setting ->
                        setting.arr("groupSettings").objects().any { it.str("serviceGroupId") == groupId && it.bool(flag) }
                    }.map { it.str("screenUrl") }
                    field.add(flag, gson.toJsonTree(screensWithFlag))
                }
                fields.add(field)
            }
            forms.add(jsonOf("id" to "${task.str("id")}-${template.str("id")}", "objectId" to formObjectId, "title" to template.str("title"),
                "templateId" to template.str("id"), "sequence" to info.get("sequence")?.asInt, "repeatable" to info.bool("repeatable"),
                "createdDate" to isoDate(), "lastModifiedDate" to isoDate(), "fields" to fields))
        }
        return forms
    }

    /** By id, or for a task created on the device (no id yet) by the number the device gave it. */
    private fun findTask(id: String?, taskNumber: String?) = id?.let { taskStore[it] }
        ?: taskNumber?.takeIf { id == null && it.isNotBlank() }?.let { n -> taskStore.values.firstOrNull { it.str("taskNumber") == n } }

    /** A changed task gets a new objectId (its version in the task stubs) and modified date. */
    private fun touch(task: JsonObject): JsonObject {
        task.addProperty("objectId", UUID.randomUUID().toString())
        task.addProperty("lastModifiedDate", webDate())
        return task
    }

    private fun uploadActions(c: Call, agentId: String): List<JsonObject> {
        val parts = c.multipart()
        val uploaded = storeFiles(parts, agentId)
        val json = parts.firstOrNull { it.name == "task-action-update" } ?: throw IllegalArgumentException("No task-action-update part")
        val details = JsonParser.parseString(String(json.content, Charsets.UTF_8)).asJsonObject.arr("details").objects()
        return details.map { detail ->
            actionStore.add(normalizeDates(detail.deepCopy())!!.asJsonObject)
            val correlationId = detail.str("correlationId")
            val incoming = normalizeDates(detail.obj("task"))?.asJsonObject ?: JsonObject()
            val taskId = detail.str("taskId")?.takeIf { it.isNotEmpty() } ?: incoming.str("id")?.takeIf { it.isNotEmpty() }
            val existing = findTask(taskId, incoming.str("taskNumber"))
            val (result, task) = when {
                correlationId != null && correlationId in seenCorrelations -> DUPLICATE to taskStore[seenCorrelations[correlationId]]
                taskId != null && existing == null -> FAILED to incoming
                existing != null && existing.str("agentId").let { it != null && it != agentId } -> FORBIDDEN to existing
                else -> {
                    val task = existing ?: newTask(incoming.str("serviceTypeId"), incoming.str("taskNumber"), agentId, agentId, JsonObject())
                    merge(task, incoming, uploaded)
                    screens().firstOrNull { it.str("url") == detail.str("screen") }?.arr("actions").objects()
                        .firstOrNull { it.str("label") == detail.str("action") }?.str("nextStatus")?.let { task.addProperty("taskStatus", it) }
                    correlationId?.let { seenCorrelations[it] = task.str("id")!! }
                    SUCCESS to touch(task)
                }
            }
            jsonOf("action" to detail.str("action"), "correlationId" to correlationId, "updatedTask" to task, "formFieldResult" to JsonArray(), "result" to result)
        }
    }

    /** Takes what the device changed into the stored task; ids, number and version stay the server's. */
    private fun merge(task: JsonObject, incoming: JsonObject, uploaded: List<StoredFile>) {
        for ((key, value) in incoming.entrySet()) {
            if (key !in setOf("id", "taskNumber", "objectId", "lastModifiedDate", "dispatchAcknowledged", "forms", "remarks", "attachments", "createdBy", "dateCreated")) {
                task.add(key, value.deepCopy())
            }
        }
        for (form in incoming.arr("forms").objects()) {
            val target = task.list("forms").objects().firstOrNull { it.str("objectId") == form.str("objectId") }
                ?: task.list("forms").objects().firstOrNull { it.str("templateId") == form.str("templateId") }
                ?: form.deepCopy().also { task.list("forms").add(it) }
            for (field in form.arr("fields").objects()) {
                val stored = findField(target, field.str("objectId"), field.str("templateFieldId")) ?: continue
                for (key in listOf("value", "mobileValue", "refDataValue", "attachment")) field.get(key)?.let { stored.add(key, it.deepCopy()) }
                stored.obj("attachment")?.let { link(it, uploaded) }
            }
        }
        for (remark in incoming.arr("remarks").objects()) {
            if (task.list("remarks").objects().none { it.str("id") != null && it.str("id") == remark.str("id") }) {
                val copy = remark.deepCopy().apply { if (str("id") == null) addProperty("id", UUID.randomUUID().toString()) }
                copy.obj("attachment")?.let { link(it, uploaded) }
                task.list("remarks").add(copy)
            }
        }
        for (attachment in incoming.arr("attachments").objects()) {
            val copy = attachment.deepCopy().also { link(it, uploaded) }
            if (task.list("attachments").objects().none { it.str("id") == copy.str("id") }) task.list("attachments").add(copy)
        }
    }

    private fun findField(form: JsonObject, objectId: String?, templateFieldId: String?) =
        form.arr("fields").objects().firstOrNull { objectId != null && it.str("objectId") == objectId }
            ?: form.arr("fields").objects().firstOrNull { it.str("templateFieldId") == templateFieldId }

    /** An attachment without a server id gets the id of the file uploaded under its name. */
    private fun link(attachment: JsonObject, uploaded: List<StoredFile>) {
        if (attachment.str("id") != null) return
        val file = uploaded.lastOrNull { it.fileName == attachment.str("fileName") || it.fileName == attachment.str("mobileFileName") } ?: return
        attachment.addProperty("id", file.id)
        attachment.addProperty("webPath", file.id)
        attachment.addProperty("length", file.bytes.size)
    }

    private fun storeFiles(c: Call, agentId: String) = storeFiles(c.multipart(), agentId)

    private fun storeFiles(parts: List<Part>, agentId: String) = parts.filter { it.fileName != null }.map {
        storeFile(it.fileName!!, it.contentType, it.content, agentId)
    }

    private fun storeFile(name: String, mimeType: String, bytes: ByteArray, agentId: String): StoredFile {
        val file = StoredFile((++lastAttachmentId).toString(), name, mimeType, bytes, agentId)
        files[file.id] = file
        return file
    }

    private fun attachmentResult(file: StoredFile) = jsonOf("id" to file.id, "tenantId" to tenantId, "authorId" to file.authorId,
        "fileName" to file.fileName, "mimeType" to file.mimeType, "length" to file.bytes.size, "uploadedDateTime" to isoDate())

    /** One UpdateTaskModel from mobile/tasks: the delta of one task, applied once per event id. */
    private fun applyUpdate(update: JsonObject, agentId: String) {
        normalizeDates(update)
        val eventId = update.str("eventId")
        if (eventId != null && !seenEvents.add(eventId)) return
        updateStore.add(update.deepCopy())
        val existing = findTask(update.str("taskId"), update.str("taskNumber"))
        if (update.bool("isDeleted")) {
            existing?.let { taskStore.remove(it.str("id")) }
            return
        }
        val task = existing ?: newTask(update.str("serviceTypeId"), update.str("taskNumber"), agentId, agentId, JsonObject())
        update.str("taskStatus")?.let { task.addProperty("taskStatus", it) }
        update.obj("capturedMobileLocation")?.let { task.add("capturedMobileLocation", it) }
        for (change in update.arr("fields").objects()) {
            val form = task.list("forms").objects().firstOrNull { it.str("objectId") == change.str("formObjectId") }
                ?: task.list("forms").objects().firstOrNull { findField(it, change.str("fieldObjectId"), change.str("templateFieldId")) != null }
                ?: continue
            val field = findField(form, change.str("fieldObjectId"), change.str("templateFieldId")) ?: continue
            if (change.bool("isDeleted")) field.remove("value") else field.addProperty("value", change.str("value"))
            change.obj("attachment")?.let { field.add("attachment", taskAttachment(it, agentId)) }
        }
        for (remark in update.arr("remarks").objects()) {
            task.list("remarks").add(jsonOf("id" to UUID.randomUUID().toString(), "author" to fullName(user(agentId)!!),
                "message" to remark.str("message"), "timestamp" to remark.get("timestamp"),
                "attachment" to remark.obj("attachment")?.let { taskAttachment(it, agentId) }))
        }
        for (attachment in update.arr("attachments").objects()) {
            val list = task.list("attachments")
            list.objects().firstOrNull { it.str("id") == attachment.str("id") }?.let { list.remove(it) }
            if (!attachment.bool("isDeleted")) list.add(taskAttachment(attachment, agentId))
        }
        touch(task)
    }

    /** An UpdateTaskAttachmentModel as a task attachment; its `data` (base 64), when sent, is the file itself. */
    private fun taskAttachment(model: JsonObject, agentId: String): JsonObject {
        val fileName = model.str("fileName").orEmpty()
        val file = model.str("data")?.let { storeFile(fileName, model.str("mimeType") ?: "application/octet-stream", Base64.getMimeDecoder().decode(it), agentId) }
            ?: files[model.str("id")]
        return jsonOf("id" to (file?.id ?: model.str("id")), "webPath" to (file?.id ?: model.str("id")), "fileName" to fileName,
            "mimeType" to model.str("mimeType"), "objectId" to model.str("objectId"), "correlationId" to model.str("correlationId"),
            "length" to (file?.bytes?.size ?: 0), "authorId" to agentId, "tenantId" to tenantId, "uploadedDateTime" to isoDate(),
            "capturedDateTime" to model.get("capturedDateTime"), "capturedLocation" to model.obj("capturedLocation"))
    }

    // ---- messages ------------------------------------------------------------------------------------------------

    private fun storeMessage(message: JsonObject): JsonObject {
        message.addProperty("id", "msg-${messageStore.size + 1}")
        message.addProperty("timestamp", isoDate())
        messageStore.add(normalizeDates(message)!!.asJsonObject)
        return message
    }

    private fun contacts(userId: String) = users.map { it.obj("user")!! }.filter { it.str("id") != userId }.map { user ->
        jsonOf("id" to user.str("id"), "fullName" to fullName(user), "emailAddress" to user.str("emailAddress"),
            "online" to sessions.values.any { it.userId == user.str("id") })
    }

    /** Unread messages to the agent not yet fetched; each is handed out once. */
    private fun unread(agentId: String) =
        messageStore.filter { it.str("toId") == agentId && !it.bool("read") && delivered.add(it.str("id")!!) }

    // ---- speed test, forgot password -----------------------------------------------------------------------------

    private fun sendSample(c: Call) {
        val size = sampleFileSize
        c.exchange.responseHeaders.set("Content-Type", "image/jpeg")
        c.exchange.sendResponseHeaders(200, size.toLong())
        c.exchange.responseBody.use { out ->
            val chunk = ByteArray(8192) { (it % 251).toByte() }
            var sent = 0
            while (sent < size) {
                val n = minOf(chunk.size, size - sent)
                out.write(chunk, 0, n)
                sent += n
                val rate = sampleBytesPerSecond
                if (rate > 0) Thread.sleep(n * 1000L / rate)
            }
        }
        c.exchange.close()
    }

    private fun forgotPasswordPage(userName: String): ByteArray {
        val escaped = userName.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
        return ("<html><body><h1>Forgot password</h1><form method=\"post\" action=\"/Account/ForgotPassword\">" +
            "<input type=\"hidden\" name=\"username\" value=\"$escaped\"/><button type=\"submit\">Send reset link</button>" +
            "</form></body></html>").toByteArray()
    }

    companion object {
        private const val SESSION = "SESSION"
        private const val XSRF_COOKIE = "XSRF-TOKEN"
        private const val XSRF_HEADER = "X-XSRF-TOKEN"
        private const val HTML = "text/html; charset=utf-8"
        // TaskUpdateResult values
        private const val FORBIDDEN = 0
        private const val SUCCESS = 3
        private const val DUPLICATE = 4
        private const val FAILED = 5

        @JvmStatic
        fun main(args: Array<String>) {
            val server = TenantApiServer()
            server.start(args.firstOrNull()?.toInt() ?: 8090)
            println("Tenant API stand-in at ${server.baseUrl}/api/ (tenant key ${server.tenantKey})")
        }
    }
}
