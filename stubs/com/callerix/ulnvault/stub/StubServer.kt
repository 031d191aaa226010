package com.callerix.ulnvault.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Stand-in for Ulnvault's API server (../shared/API.md), which can't be had here: a small working
 * replacement with in-memory state that checks what it is sent, keeps what it is given and answers
 * from that. Codes it "sends" (SMS, email) are kept and printed. Not the real backend.
 *
 * `mvn -q test-compile exec:java -Dexec.args=PORT` runs it alone; tests call [StubServer] (port 0: any free port).
 */
class StubServer(port: Int = 0) {
    /** Switches of GET /api/status. */
    var githubOauth = true
    var huaweiOauth = true
    var emailVerification = false

    private val routes = mutableListOf<Pair<Regex, (Call) -> Reply>>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** [spec] is "METHOD /path", where {} stands for one path segment (handed on in [Call.params]). */
    fun route(spec: String, handler: (Call) -> Reply) {
        routes += Regex(Regex.escape(spec).replace("{}", "\\E([^/]+)\\Q")) to handler
    }

    init {
        route("GET /api/status") {
            ok(obj("github_oauth" to githubOauth, "github_client_id" to "stub-github-client",
                "wechat_web_client_id" to "", "wechat_web_mobile_client_id" to "wxstubmobile",
                "huawei_oauth" to huaweiOauth, "huawei_client_id" to "stub-huawei-client",
                "version" to "stub", "email_verification" to emailVerification))
        }
        route("GET /api/user-agreement") { ok(legal("user-agreement", it.query["lang"] == "en")) }
        route("GET /api/privacy-policy") { ok(legal("privacy-policy", it.query["lang"] == "en")) }

        server.createContext("/") { ex ->
            val reply = runCatching {
                val key = "${ex.requestMethod} ${ex.requestURI.path}"
                routes.firstNotNullOfOrNull { (re, h) -> re.matchEntire(key)?.let { h(Call(ex, it.groupValues.drop(1))) } }
                    ?: fail("not found: $key", 404)
            }.getOrElse { fail("stub error: ${it.message}", 500) }
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.add("Content-Type", reply.contentType)
            val bytes = reply.body.toByteArray()
            ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The legal documents this server holds, in Chinese and English. */
    private fun legal(doc: String, en: Boolean): String = when (doc to en) {
        ("user-agreement" to true) -> "<h1>User Agreement</h1><p>By using Ulnvault you agree to these terms.</p>"
        ("user-agreement" to false) -> "<h1>用户协议</h1><p>使用 Ulnvault 即表示您同意本协议。</p>"
        ("privacy-policy" to true) -> "<h1>Privacy Policy</h1><p>We keep only the data the service needs.</p>"
        else -> "<h1>隐私政策</h1><p>我们只保存服务所需的数据。</p>"
    }
}

class Call(val ex: HttpExchange, val params: List<String>) {
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject }
            .getOrDefault(JsonObject(emptyMap()))
    }
    /** A body field as text ("" when absent). */
    fun str(key: String): String = ((body[key] as? JsonPrimitive)?.contentOrNull).orEmpty()
    fun header(name: String): String = ex.requestHeaders.getFirst(name).orEmpty()
}

class Reply(val status: Int, val body: String, val headers: Map<String, String> = emptyMap(),
            val contentType: String = "application/json")

fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Boolean -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is String -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to toJson(x) })
    is Iterable<*> -> JsonArray(v.map(::toJson))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = toJson(mapOf(*pairs)) as JsonObject

/** The envelope {success, message, data}, plus any top-level [extra] fields. */
fun ok(data: Any? = null, message: String = "", vararg extra: Pair<String, Any?>): Reply =
    Reply(200, obj("success" to true, "message" to message, "data" to data, *extra).toString())

fun fail(message: String, status: Int = 200, code: String? = null): Reply =
    Reply(status, obj("success" to false, "message" to message, "code" to code).toString())

lateinit var stub: StubServer

fun main(args: Array<String>) {
    stub = StubServer(args.firstOrNull()?.toInt() ?: 8080)
    println("Ulnvault stand-in server on ${stub.url}")
}
