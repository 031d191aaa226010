/*
 * Sends JSON HTTP requests to the backend and turns each reply envelope into an ApiResult or
 * ApiResultRaw. Every call builds its request through newRequestBuilder, which adds the token,
 * user id, language and stored session cookie. The request then runs through execute on the IO
 * dispatcher, and handle401 reacts to the status code before the body is parsed. The OkHttp cookie
 * jar and newRequestBuilder share the session string held in the session CookieJar store, so a
 * "session" cookie from any response is sent with later requests. Typed helpers decode "data" with
 * kotlinx.serialization, while the raw helpers return the JSON objects themselves.
 */
package com.callerix.ulnvault.data.api

import com.callerix.ulnvault.common.Constants
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.data.store.CookieJar as SessionCookieJar
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.Lang
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OkHttp-based API client using kotlinx.serialization
 */
object ApiClient {

    /**
     * Parsing tolerates extra keys and loose syntax, and coerceInputValues lets a null or unknown
     * value for a non-nullable property fall back to that property's default.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Only a cookie named "session" is kept, stored as a "name=value" string. loadForRequest
     * parses that string back against the request URL, and if parsing fails it sends no cookie.
     */
    private val okHttpCookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            cookies.forEach { cookie ->
                if (cookie.name == "session") {
                    SessionCookieJar.set("${cookie.name}=${cookie.value}")
                }
            }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val cookieStr = SessionCookieJar.get()
            if (cookieStr.isEmpty()) return emptyList()
            return listOfNotNull(Cookie.parse(url, cookieStr))
        }
    }

    val client = OkHttpClient.Builder()
        .cookieJar(okHttpCookieJar)
        .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    val streamClient = client.newBuilder()
        .readTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    /**
     * The path is appended to BASE_URL as is, so "/api/user" becomes BASE_URL + "/api/user". Token
     * and user id are read from AuthStore each time a builder is made, so a login or logout
     * affects the next request built.
     */
    fun newRequestBuilder(path: String): Request.Builder {
        val builder = Request.Builder()
            .url("${Constants.BASE_URL}$path")
            .header("Content-Type", "application/json")
            .header("Cache-Control", "no-store")
            .header("X-App-Platform", "android")
            .header("X-App-Version", "2.1.0")
            .header("Accept-Language", if (Lang.isEnglish) "en" else "zh-CN")

        val token = AuthStore.accessToken
        val userId = AuthStore.userIdValue

        if (token.isNotEmpty()) {
            builder.header("Authorization", "Bearer $token")
        }
        if (userId.isNotEmpty()) {
            builder.header("New-Api-User", userId)
        }

        // Add session cookie
        val cookie = SessionCookieJar.get()
        if (cookie.isNotEmpty()) {
            builder.header("Cookie", cookie)
        }

        return builder
    }

    /**
     * A 401 on any path without "/login" or "/token" starts a logout in GlobalScope without
     * waiting for it. A 401 from "/api/user/self" logs out, but one from "/api/user/login" does
     * not. A 428 flags that a phone must be bound, except on the binding and code-sending
     * endpoints themselves.
     */
    fun handle401(path: String, code: Int) {
        if (code == 401 && !path.contains("/login") && !path.contains("/token")) {
            GlobalScope.launch { AuthStore.logout() }
        }
        if (code == 428 && !path.contains("bind_phone") && !path.contains("send_code")) {
            AuthStore.setNeedPhone(true)
        }
    }

    /**
     * The blocking OkHttp call runs on the IO dispatcher; request and requestRaw read the body
     * with string(), which also closes the response.
     */
    suspend fun execute(request: Request): okhttp3.Response = withContext(Dispatchers.IO) {
        client.newCall(request).execute()
    }

    /**
     * Builds a flat JSON object, and any other value type becomes its toString() text. For
     * example, mapOf("n" to 1, "tags" to listOf("a"), "f" to 1.5f) gives
     * {"n":1,"tags":"[a]","f":"1.5"}, because a Float is not a Double.
     */
    fun serializeBody(body: Map<String, Any?>?): String? {
        if (body == null) return null
        return buildJsonObject {
            body.forEach { (k, v) ->
                when (v) {
                    null -> put(k, JsonNull)
                    is Boolean -> put(k, JsonPrimitive(v))
                    is Int -> put(k, JsonPrimitive(v))
                    is Long -> put(k, JsonPrimitive(v))
                    is Double -> put(k, JsonPrimitive(v))
                    is String -> put(k, JsonPrimitive(v))
                    else -> put(k, JsonPrimitive(v.toString()))
                }
            }
        }.toString()
    }

    // Generic request — T must be String or @Serializable
    suspend inline fun <reified T> request(
        method: String,
        path: String,
        body: Map<String, Any?>? = null
    ): ApiResult<T> {
        val reqBuilder = newRequestBuilder(path)
        // GET and DELETE carry no body, and every other method sends one, "{}" when body is null.
        when (method) {
            "GET" -> reqBuilder.get()
            "DELETE" -> reqBuilder.delete()
            else -> reqBuilder.method(method, (serializeBody(body) ?: "{}").toRequestBody(JSON_TYPE))
        }

        return try {
            val response = execute(reqBuilder.build())
            val bodyStr = response.body?.string() ?: ""
            // Status side effects happen before parsing, so they apply even when the body is not
            // JSON.
            handle401(path, response.code)

            val obj = runCatching { json.parseToJsonElement(bodyStr) as? JsonObject }.getOrNull()
            // When the body is empty, invalid, or not a JSON object, success comes from the HTTP
            // status alone. A 500 gives success=false with message "HTTP 500".
            if (obj == null) {
                ApiResult(
                    success = response.isSuccessful,
                    message = if (!response.isSuccessful) "HTTP ${response.code}" else "",
                    data = null
                )
            } else {
                // The envelope's "success" overrides the HTTP status. Only the exact text "true"
                // or "false" is accepted, so HTTP 200 with {"success":false} yields false. A
                // missing or other value falls back to the status, and a non-primitive value
                // throws into the catch below.
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataEl = obj["data"]
                @Suppress("UNCHECKED_CAST")
                val data: T? = if (dataEl != null && dataEl !is JsonNull) {
                    runCatching {
                        // For T = String, the primitive's content is returned. If decoding fails,
                        // data becomes null without changing success or message.
                        if (T::class == String::class) {
                            (dataEl.jsonPrimitive.contentOrNull ?: "") as T
                        } else {
                            json.decodeFromJsonElement(serializer<T>(), dataEl)
                        }
                    }.getOrNull()
                } else null
                ApiResult(success = success, message = message, data = data)
            }
        } catch (e: Exception) {
            // Connection errors, timeouts and anything thrown above become a failed result
            // carrying the exception message or the localized fallback.
            ApiResult(success = false, message = e.message ?: L("网络错误"), data = null)
        }
    }

    // Raw request (untyped)
    suspend fun requestRaw(
        method: String,
        path: String,
        body: Map<String, Any?>? = null
    ): ApiResultRaw {
        val reqBuilder = newRequestBuilder(path)
        when (method) {
            "GET" -> reqBuilder.get()
            "DELETE" -> reqBuilder.delete()
            else -> reqBuilder.method(method, (serializeBody(body) ?: "{}").toRequestBody(JSON_TYPE))
        }

        return try {
            val response = execute(reqBuilder.build())
            val bodyStr = response.body?.string() ?: ""
            handle401(path, response.code)

            val rootObj = runCatching { json.parseToJsonElement(bodyStr) as? JsonObject }.getOrNull()
            if (rootObj == null) {
                ApiResultRaw(
                    success = response.isSuccessful,
                    message = if (!response.isSuccessful) "HTTP ${response.code}" else "",
                    data = null,
                    raw = null
                )
            } else {
                // Same success and message rules as the typed request, with the parsed root object
                // kept in raw.
                val success = rootObj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = rootObj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                // Array or primitive data gives null here; callers can still read it through
                // raw.
                val data = rootObj["data"] as? JsonObject
                ApiResultRaw(success = success, message = message, data = data, raw = rootObj)
            }
        } catch (e: Exception) {
            ApiResultRaw(success = false, message = e.message ?: L("网络错误"), data = null, raw = null)
        }
    }

    /**
     * These wrappers fix the HTTP method, and get and delete never send a body.
     */
    suspend inline fun <reified T> get(path: String): ApiResult<T> = request("GET", path, null)
    suspend inline fun <reified T> post(path: String, body: Map<String, Any?>? = null): ApiResult<T> =
        request("POST", path, body)
    suspend inline fun <reified T> put(path: String, body: Map<String, Any?>? = null): ApiResult<T> =
        request("PUT", path, body)
    suspend inline fun <reified T> delete(path: String): ApiResult<T> = request("DELETE", path, null)

    suspend fun getRaw(path: String): ApiResultRaw = requestRaw("GET", path, null)
    suspend fun postRaw(path: String, body: Map<String, Any?>? = null): ApiResultRaw =
        requestRaw("POST", path, body)
    suspend fun putRaw(path: String, body: Map<String, Any?>? = null): ApiResultRaw =
        requestRaw("PUT", path, body)
    suspend fun deleteRaw(path: String): ApiResultRaw = requestRaw("DELETE", path, null)
}
