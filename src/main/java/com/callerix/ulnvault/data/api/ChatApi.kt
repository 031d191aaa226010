/*
 * Wraps a tenant-scoped chat backend. It lists, creates, fetches and deletes chat sessions through
 * ApiClient, and streams a chat completion as server-sent events. The four session calls share one
 * pattern: build the request with ApiClient, execute it, pass the status code to handle401, then
 * read a JSON envelope with success, message and data fields. When the body is not a JSON object
 * or lacks success, the HTTP status stands in for it. Exceptions and undecodable data become an
 * empty or null result instead of being thrown. streamChat builds its own request with auth
 * headers and cookies, runs on the IO dispatcher and reports only through its callbacks.
 */
package com.callerix.ulnvault.data.api

import com.callerix.ulnvault.common.Constants
import com.callerix.ulnvault.data.AgentMessage
import com.callerix.ulnvault.data.ChatSession
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.data.store.CookieJar
import com.callerix.ulnvault.ui.i18n.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ChatApi {

    /**
     * Returns the tenant's sessions, or an empty list on any failure: an exception, success false,
     * or data that does not decode as a list of ChatSession. Callers cannot tell an empty history
     * from an error.
     */
    suspend fun getSessions(tenantId: String): List<ChatSession> {
        val path = "/api/oap/chat/$tenantId/sessions"
        val builder = ApiClient.newRequestBuilder(path)
        builder.get()
        val result: ApiResult<List<ChatSession>> = try {
            val response = ApiClient.execute(builder.build())
            // A missing body becomes an empty string, which then fails to parse and takes the obj
            // == null branch below.
            val text = response.body?.string() ?: ""
            ApiClient.handle401(path, response.code)
            // parseToJsonElement throws on invalid JSON. runCatching turns that into null, and the
            // safe cast does the same for a non-object root such as an array.
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                // Without an envelope, success mirrors the HTTP status. For example, a 502 with an
                // HTML page gives ApiResult(false, "HTTP 502", null), while a 200 with an empty
                // body gives success with no data.
                ApiResult(response.isSuccessful, if (!response.isSuccessful) "HTTP ${response.code}" else "", null)
            } else {
                // toBooleanStrictOrNull accepts only "true" or "false" exactly, so "1" or "True"
                // falls back to response.isSuccessful. If success is an object or array,
                // jsonPrimitive throws and the outer catch turns the whole call into a failure.
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    // Data that fails to decode becomes null while success can stay true, so a
                    // successful call may still yield an empty list here.
                    runCatching { ApiClient.json.decodeFromJsonElement<List<ChatSession>>(dataElement) }.getOrNull()
                } else null
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            // The message built here never leaves this method; only success and data reach the
            // caller.
            ApiResult(false, e.message ?: L("网络错误"), null)
        }
        return if (result.success) result.data ?: emptyList() else emptyList()
    }

    /**
     * Posts title and model_name and returns the id of the ChatSession found in data, or null on
     * any failure.
     */
    suspend fun createSession(tenantId: String, title: String, modelName: String): Long? {
        val path = "/api/oap/chat/$tenantId/sessions"
        val body = mapOf("title" to title, "model_name" to modelName)
        val builder = ApiClient.newRequestBuilder(path)
        // If serializeBody yields null, the request falls back to sending an empty JSON object.
        builder.method("POST", (ApiClient.serializeBody(body) ?: "{}").toRequestBody(ApiClient.JSON_TYPE))
        val result: ApiResult<ChatSession> = try {
            val response = ApiClient.execute(builder.build())
            val text = response.body?.string() ?: ""
            ApiClient.handle401(path, response.code)
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                ApiResult(response.isSuccessful, if (!response.isSuccessful) "HTTP ${response.code}" else "", null)
            } else {
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    runCatching { ApiClient.json.decodeFromJsonElement<ChatSession>(dataElement) }.getOrNull()
                } else null
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            ApiResult(false, e.message ?: L("网络错误"), null)
        }
        // A success envelope whose data does not decode as a ChatSession still gives null, even
        // though the server reported success.
        return if (result.success && result.data != null) result.data.id else null
    }

    /**
     * Returns the decoded session, or null when the call fails, success is false or data is absent
     * or undecodable.
     */
    suspend fun getSession(tenantId: String, sessionId: Long): ChatSession? {
        val path = "/api/oap/chat/$tenantId/sessions/$sessionId"
        val builder = ApiClient.newRequestBuilder(path)
        builder.get()
        val result: ApiResult<ChatSession> = try {
            val response = ApiClient.execute(builder.build())
            val text = response.body?.string() ?: ""
            ApiClient.handle401(path, response.code)
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                ApiResult(response.isSuccessful, if (!response.isSuccessful) "HTTP ${response.code}" else "", null)
            } else {
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    runCatching { ApiClient.json.decodeFromJsonElement<ChatSession>(dataElement) }.getOrNull()
                } else null
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            ApiResult(false, e.message ?: L("网络错误"), null)
        }
        return if (result.success) result.data else null
    }

    /**
     * Returns true when the envelope's success, or failing that the HTTP status, shows success.
     * Exceptions give false.
     */
    suspend fun deleteSession(tenantId: String, sessionId: Long): Boolean {
        val path = "/api/oap/chat/$tenantId/sessions/$sessionId"
        val builder = ApiClient.newRequestBuilder(path)
        builder.delete()
        val result: ApiResult<Any> = try {
            val response = ApiClient.execute(builder.build())
            val text = response.body?.string() ?: ""
            ApiClient.handle401(path, response.code)
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                ApiResult(response.isSuccessful, if (!response.isSuccessful) "HTTP ${response.code}" else "", null)
            } else {
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    runCatching { ApiClient.json.decodeFromJsonElement<Any>(dataElement) }.getOrNull()
                } else null
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            ApiResult(false, e.message ?: L("网络错误"), null)
        }
        return result.success
    }

    /**
     * 流式对话 (SSE)。
     */
    suspend fun streamChat(
        tenantId: String,
        messages: List<AgentMessage>,
        model: String,
        sessionId: Long?,
        onChunk: (String) -> Unit,
        onThinking: (String) -> Unit,
        onDone: () -> Unit,
        onError: (String) -> Unit
    ) = withContext(Dispatchers.IO) {
        // Request building is also inside this try, so any exception ends in onError. All
        // callbacks run on an IO dispatcher thread, not on the caller's thread.
        try {
            val body = buildJsonObject {
                putJsonArray("messages") {
                    messages.forEach { msg ->
                        add(buildJsonObject {
                            put("role", msg.role)
                            // OpenAI vision content: array of parts for images
                            if (msg.role == "user" && !msg.imageDataUrl.isNullOrBlank()) {
                                putJsonArray("content") {
                                    if (msg.content.isNotBlank()) {
                                        add(buildJsonObject {
                                            put("type", "text")
                                            put("text", msg.content)
                                        })
                                    }
                                    add(buildJsonObject {
                                        put("type", "image_url")
                                        put("image_url", buildJsonObject {
                                            put("url", msg.imageDataUrl)
                                        })
                                    })
                                }
                            } else {
                                put("content", msg.content)
                            }
                            // tool_call_id is written only when present; session_id below is
                            // likewise left out when null.
                            if (msg.tool_call_id != null) put("tool_call_id", msg.tool_call_id)
                        })
                    }
                }
                put("model", model)
                if (sessionId != null) put("session_id", sessionId)
                put("stream", true)
            }

            // The request is assembled here rather than through ApiClient.newRequestBuilder, so
            // the auth headers and cookie are attached by hand below and the call goes through
            // streamClient.
            val baseUrl = Constants.BASE_URL
            val bodyStr = body.toString()
            val request = Request.Builder()
                .url("$baseUrl/api/oap/chat/$tenantId")
                .header("Content-Type", "application/json")
                .header("Accept", "text/event-stream")
                .post(bodyStr.toRequestBody("application/json".toMediaType()))

            val token = AuthStore.accessToken
            val uid = AuthStore.userIdValue
            // An empty token or user id leaves that header off entirely instead of sending an
            // empty value.
            if (token.isNotEmpty()) request.header("Authorization", "Bearer $token")
            if (uid.isNotEmpty()) request.header("New-Api-User", uid)
            CookieJar.get().let { if (it.isNotEmpty()) request.header("Cookie", it) }

            // execute blocks until headers arrive, and the read loop below blocks per line; both
            // rely on the IO dispatcher chosen above.
            val response = ApiClient.streamClient.newCall(request.build()).execute()
            response.use { resp ->
                if (!resp.isSuccessful) {
                    // The error body is cut to 600 characters. A 500 with text gives "HTTP 500:
                    // <text>", and a blank body gives "Chat failed: 500".
                    val errBody = resp.body?.string()?.take(600)
                    val msg = if (errBody.isNullOrBlank()) "Chat failed: ${resp.code}" else "HTTP ${resp.code}: $errBody"
                    onError(msg)
                    // Leaving here skips onDone, so a failed status reaches only onError.
                    return@withContext
                }
                val source = resp.body?.source()
                if (source == null) {
                    onError(L("空响应"))
                    return@withContext
                }
                while (!source.exhausted()) {
                    // readUtf8Line returns null at end of stream, which also ends the loop.
                    val line = source.readUtf8Line() ?: break
                    // Only lines starting with "data: " (with the space) are handled. Event, id
                    // and comment lines, blank separators and "data:" without a space are skipped.
                    if (!line.startsWith("data: ")) continue
                    val data = line.removePrefix("data: ").trim()
                    // [DONE] stops reading even if bytes remain; onDone still runs afterwards.
                    if (data == "[DONE]") break
                    try {
                        val json = ApiClient.json.parseToJsonElement(data) as? JsonObject
                        // The delta comes from choices[0].delta. Any missing or mistyped level
                        // yields null, which leaves content empty and reasoning null.
                        val delta = ((json?.get("choices") as? JsonArray)?.firstOrNull()
                            as? JsonObject)?.get("delta") as? JsonObject
                        val content = (delta?.get("content") as? JsonPrimitive)?.contentOrNull ?: ""
                        // Reasoning text goes to onThinking and answer text to onChunk; a delta may
                        // carry either or both.
                        val reasoning = (delta?.get("reasoning_content") as? JsonPrimitive)?.contentOrNull
                        if (!reasoning.isNullOrEmpty()) onThinking(reasoning)
                        if (content.isNotEmpty()) onChunk(content)
                    } catch (_: Throwable) {}
                }
                // Runs after [DONE] or end of stream, including a stream that carried no data
                // lines at all.
                onDone()
            }
        } catch (e: Exception) {
            // A read failure mid-stream lands here after some chunks may already have been
            // delivered, and onDone is then not called.
            onError(e.message ?: L("网络错误"))
        }
    }
}
