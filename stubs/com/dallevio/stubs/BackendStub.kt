// Stand-in for the MyShop backend, which cannot be had here: a small working HTTP server on loopback
// (JDK HttpServer and org.json) that keeps its state in memory and answers the endpoints the app
// calls, with the request and response fields the app's clients write and read. OTP codes are
// "sent" by writing them to the outbox (and the log), where tests read them.
package com.dallevio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class BackendStub(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = CopyOnWriteArrayList<Route>()
    private val random = SecureRandom()
    private val ids = AtomicLong(1000)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Every OTP "sent", as "<mobile> <purpose> <code>". */
    val outbox = CopyOnWriteArrayList<String>()

    /** The server's clock; tests move it to expire OTPs. */
    @Volatile var now: () -> Long = System::currentTimeMillis

    val accounts = ConcurrentHashMap<String, Account>()
    val tokens = ConcurrentHashMap<String, Account>()
    val challenges = ConcurrentHashMap<String, Challenge>()
    val resetTokens = ConcurrentHashMap<String, Account>()
    val shops = ConcurrentHashMap<String, BusinessShop>()

    /** Notifications for an account, made by what happens here (an order request, a support reply). */
    val notices = CopyOnWriteArrayList<Notice>()
    val conversations = ConcurrentHashMap<Int, Conversation>()

    /** FCM device tokens registered, as "<userId> <token>". */
    val deviceTokens = CopyOnWriteArrayList<String>()

    /** Every request answered, in order, as the app sent it. */
    val calls = CopyOnWriteArrayList<Call>()

    class Account(
        val id: Long,
        val mobile: String,
        val accountType: String,
        var passwordHash: String,
        var name: String = "",
        var address: String = "",
    ) {
        val userId: String get() = "U$id"

        /** What this customer's "My QR" encodes; a shop connects the customer by it. */
        val qrToken: String = "MYSHOP-C-" + java.util.UUID.randomUUID().toString().replace("-", "")
    }

    class Notice(val id: Int, val account: Account, val type: String, val title: String, val body: String, val shopId: String?, val data: JSONObject, val at: Long) {
        @Volatile var read = false
    }

    class Message(val id: Int, val fromSupport: Boolean, val body: String, val at: Long)

    class Conversation(val id: Int, val account: Account, val shopId: String?, val subject: String) {
        val messages = CopyOnWriteArrayList<Message>()
    }

    class Challenge(
        val token: String,
        val purpose: String,
        val mobile: String,
        val accountType: String,
        val passwordHash: String?,
        var code: String,
        var expiresAt: Long,
        var resendAt: Long,
    )

    class Call(
        val method: String,
        val path: String,
        val params: List<String>,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: JSONObject,
        val account: Account?,
    )

    class Reply(val status: Int, val body: String, val contentType: String = "application/json", val headers: Map<String, String> = emptyMap())

    private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handler: (Call) -> Reply)

    init {
        authRoutes()
        businessRoutes()
        shopCreateRoutes()
        businessShopRoutes()
        customerRoutes()
        customerPageRoutes()
        webRoutes()
        businessToolsRoutes()
        route("POST", "/api/v1/fcm/device-token", auth = true) { call ->
            deviceTokens += "${call.account!!.userId} ${call.body.getString("token")}"
            ok(message = "Device token saved.")
        }
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = java.util.concurrent.Executors.newFixedThreadPool(4)
    }

    fun start(): BackendStub = apply { server.start() }

    fun stop() = server.stop(0)

    /** [pattern] is a path with {name} segments; the handler gets their values in order. */
    fun route(method: String, pattern: String, auth: Boolean = false, handler: (Call) -> Reply) {
        val regex = Regex(pattern.replace(Regex("\\{[a-z_]+\\}"), "([^/]+)"))
        routes += Route(method, regex, auth, handler)
    }

    fun ok(data: Any? = null, message: String = "OK"): Reply =
        json(200, JSONObject().put("success", true).put("message", message).apply { if (data != null) put("data", data) })

    fun fail(status: Int, code: String, message: String, field: String? = null): Reply {
        val body = JSONObject().put("success", false).put("code", code).put("message", message)
        if (field != null) body.put("errors", JSONObject().put(field, org.json.JSONArray().put(message)))
        return json(status, body)
    }

    fun json(status: Int, body: JSONObject) = Reply(status, body.toString())

    fun hash(password: String): String {
        val salt = ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        return salt + ":" + sha256(salt + password)
    }

    fun matches(password: String, stored: String): Boolean {
        val salt = stored.substringBefore(':')
        return sha256(salt + password) == stored.substringAfter(':')
    }

    fun newId(): Long = ids.incrementAndGet()

    fun newToken(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** A stored account, as if it had registered; returns it. */
    fun addAccount(accountType: String, mobile: String, password: String, name: String = ""): Account =
        Account(newId(), mobile, accountType, hash(password), name).also { accounts["$accountType:$mobile"] = it }

    fun notify(account: Account, type: String, title: String, body: String, shopId: String? = null, data: JSONObject = JSONObject()): Notice =
        Notice(newId().toInt(), account, type, title, body, shopId, data, now()).also { notices += it }

    /** The support team answers a conversation; its owner is notified. */
    fun supportReply(conversationId: Int, body: String): Message {
        val conversation = conversations.getValue(conversationId)
        return Message(newId().toInt(), true, body, now()).also {
            conversation.messages += it
            notify(conversation.account, "support_message", "Support replied", body, conversation.shopId, JSONObject().put("conversation_id", conversationId))
        }
    }

    /** The last OTP code sent to [mobile]. */
    fun lastOtp(mobile: String): String = outbox.last { it.startsWith("$mobile ") }.substringAfterLast(' ')

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (e: Exception) {
            fail(500, "server_error", e.message ?: "Server error.")
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "${reply.contentType}; charset=utf-8")
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val text = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val body = requestBody(text, headers["content-type"].orEmpty())
        for (r in routes) {
            if (r.method != exchange.requestMethod) continue
            val match = r.pattern.matchEntire(path) ?: continue
            val bearer = headers["authorization"]?.removePrefix("Bearer ")?.trim()
            val account = bearer?.let { tokens[it] }
            if (r.auth && account == null) return fail(401, "unauthenticated", "Unauthenticated.")
            return r.handler(Call(exchange.requestMethod, path, match.groupValues.drop(1), query, headers, body, account).also { calls += it })
        }
        return fail(404, "not_found", "No route for ${exchange.requestMethod} $path.")
    }
}
