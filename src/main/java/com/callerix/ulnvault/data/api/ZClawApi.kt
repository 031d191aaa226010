/*
 * Keeps a local list of instance records and, per instance, a list of chat sessions, each stored
 * as a JSON array string in SecureStore, and runs a chat-completions loop in which the model may
 * call tools. Every writer reads the current array, changes it in memory and writes the whole
 * array back, so each change rewrites one store key. Sessions sit under a key derived from the
 * instance id, and deleteInstance removes that key together with the instance. runAgentLoop sends
 * the conversation and tool definitions, feeds tool results back for up to five rounds, and
 * reports everything through its callbacks rather than a return value.
 */
package com.callerix.ulnvault.data.api

import android.content.Context
import com.callerix.ulnvault.common.Constants
import com.callerix.ulnvault.data.ZClawInstance
import com.callerix.ulnvault.data.ZClawMessage
import com.callerix.ulnvault.data.ZClawSession
import com.callerix.ulnvault.data.store.SecureStore
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

object ZClawApi {

    private const val KEY_INSTANCES = "zclaw_instances"

    /**
     * One parser configuration is shared by every read and by the tool-definition and
     * tool-argument parsing in runAgentLoop.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // ── LLM OkHttp client (120s read timeout) ─────────────────────────────────
    private val llmClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    // ── Local ID generation ────────────────────────────────────────────────────
    private fun genId(): String =
        System.currentTimeMillis().toString(36) +
        (0..3).map { ('a'..'z').random() }.joinToString("")

    // ── Instances (local-only) ────────────────────────────────────────────────

    suspend fun getInstances(strict: Boolean = false): List<ZClawInstance> = withContext(Dispatchers.IO) {
        // Any read or parse failure yields an empty list instead of throwing, unless strict: the
        // writers below read strictly, so they never save over entries they could not read.
        runCatching {
            // An empty stored value means nothing has been saved yet, so it yields an empty list
            // rather than a parse error.
            val raw = SecureStore.getString(KEY_INSTANCES)
            if (raw.isEmpty()) emptyList()
            else json.parseToJsonElement(raw).jsonArray.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Entries that are not objects or lack an id are dropped; other fields fall back
                // to defaults. Numbers go through their text content, so 42 and "42" both give
                // token_id 42, and "abc" gives 0.
                ZClawInstance(
                    id = (o["id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null,
                    token_id = (o["token_id"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L,
                    token_key = (o["token_key"] as? JsonPrimitive)?.contentOrNull ?: "",
                    model_name = (o["model_name"] as? JsonPrimitive)?.contentOrNull ?: "",
                    created_at = (o["created_at"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L,
                )
            }
        }.getOrElse { if (strict) throw it else emptyList() }
    }

    /**
     * The id is generated locally, and created_at is the current wall-clock time in milliseconds.
     */
    suspend fun createInstance(tokenId: Long, tokenKey: String, modelName: String): ZClawInstance {
        val instance = ZClawInstance(
            id = genId(),
            token_id = tokenId,
            token_key = tokenKey,
            model_name = modelName,
            created_at = System.currentTimeMillis(),
        )
        // New instances are appended, so the stored list runs oldest first. Sessions are the other
        // way round.
        val list = getInstances(strict = true).toMutableList().apply { add(instance) }
        saveInstances(list)
        return instance
    }

    /**
     * Reads non-strictly, so unreadable storage returns null just as an unknown id does.
     */
    suspend fun getInstance(id: String): ZClawInstance? =
        getInstances().find { it.id == id }

    suspend fun deleteInstance(id: String): Boolean {
        saveInstances(getInstances(strict = true).filter { it.id != id })
        // The instance's sessions are removed along with it, because they live under a separate
        // key.
        SecureStore.remove(sessionKey(id))
        // Returns true whether or not the id existed; throws if the stored list cannot be read.
        return true
    }

    /**
     * token_id and created_at are written as JSON numbers, and the readers accept them through
     * contentOrNull.
     */
    private fun saveInstances(list: List<ZClawInstance>) {
        val arr = buildJsonArray {
            list.forEach { inst ->
                add(buildJsonObject {
                    put("id", inst.id)
                    put("token_id", inst.token_id)
                    put("token_key", inst.token_key)
                    put("model_name", inst.model_name)
                    put("created_at", inst.created_at)
                })
            }
        }
        SecureStore.putString(KEY_INSTANCES, arr.toString())
    }

    // ── Wipe / restore helpers ────────────────────────────────────────────────

    suspend fun wipeAll(context: Context) = withContext(Dispatchers.IO) {
        // Clears every SecureStore entry, so both instances and all session keys go.
        SecureStore.clearAll()
        // The "zclaw_config" preferences are cleared as well. apply() commits asynchronously, so
        // the clear may not be on disk when this returns.
        context.getSharedPreferences("zclaw_config", Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    suspend fun restoreInstance(id: String, tokenId: Long, modelName: String, createdAt: Long) =
        withContext(Dispatchers.IO) {
            val list = getInstances(strict = true).toMutableList()
            // An instance whose id already exists is left untouched, so restoring never overwrites
            // stored data.
            if (list.none { it.id == id }) {
                // The restored record gets an empty token_key, because this method is not given
                // one.
                list.add(ZClawInstance(id, tokenId, "", modelName, createdAt))
                saveInstances(list)
            }
        }

    suspend fun restoreSessions(instanceId: String, sessions: List<ZClawSession>) =
        withContext(Dispatchers.IO) {
            // The existing sessions are read non-strictly, so a read failure starts from an empty
            // list.
            val existing = getSessions(instanceId).toMutableList()
            // Each new session is inserted at the front, which reverses the input. Restoring [A,
            // B] into an empty store saves [B, A]. Sessions whose ids already exist are skipped.
            sessions.forEach { sess ->
                if (existing.none { it.id == sess.id }) existing.add(0, sess)
            }
            saveSessions(instanceId, existing)
        }

    // ── Sessions (stored in SecureStore) ──────────────────────────────────────

    private fun sessionKey(instanceId: String) = "zclaw_sessions_$instanceId"

    /**
     * Unlike getInstances there is no strict mode here: any read or parse failure gives an empty
     * list.
     */
    suspend fun getSessions(instanceId: String): List<ZClawSession> = withContext(Dispatchers.IO) {
        runCatching {
            val raw = SecureStore.getString(sessionKey(instanceId))
            if (raw.isEmpty()) emptyList()
            else json.parseToJsonElement(raw).jsonArray.mapNotNull { el ->
                parseSession(el as? JsonObject ?: return@mapNotNull null)
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Sessions without an id are dropped. Inside a session, non-object messages and messages
     * without a role are dropped too. A message id is read from a number or a numeric string,
     * otherwise it is 0.
     */
    private fun parseSession(o: JsonObject): ZClawSession? { return ZClawSession(
        id = (o["id"] as? JsonPrimitive)?.contentOrNull ?: return null,
        title = (o["title"] as? JsonPrimitive)?.contentOrNull ?: "",
        model_name = (o["model_name"] as? JsonPrimitive)?.contentOrNull ?: "",
        created_at = (o["created_at"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L,
        messages = (o["messages"] as? JsonArray)?.mapNotNull { me ->
            val m = me as? JsonObject ?: return@mapNotNull null
            ZClawMessage(
                id = (m["id"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0,
                role = (m["role"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null,
                content = (m["content"] as? JsonPrimitive)?.contentOrNull ?: "",
            )
        }?.toMutableList() ?: mutableListOf(),
    ) }

    /**
     * The whole session array for the instance is serialized and replaces the stored value.
     */
    private fun saveSessions(instanceId: String, sessions: List<ZClawSession>) {
        val arr = buildJsonArray {
            sessions.forEach { s ->
                add(buildJsonObject {
                    put("id", s.id)
                    put("title", s.title)
                    put("model_name", s.model_name)
                    put("created_at", s.created_at)
                    put("messages", buildJsonArray {
                        s.messages.forEach { m ->
                            add(buildJsonObject {
                                put("id", m.id)
                                put("role", m.role)
                                put("content", m.content)
                            })
                        }
                    })
                })
            }
        }
        SecureStore.putString(sessionKey(instanceId), arr.toString())
    }

    suspend fun createSession(
        instanceId: String,
        title: String,
        modelName: String,
    ): ZClawSession {
        val sess = ZClawSession(
            id = genId(),
            title = title,
            model_name = modelName,
            messages = mutableListOf(),
            created_at = System.currentTimeMillis(),
        )
        // New sessions go to the front, so the stored list runs newest first.
        val list = getSessions(instanceId).toMutableList().apply { add(0, sess) }
        saveSessions(instanceId, list)
        return sess
    }

    suspend fun deleteSession(instanceId: String, sessionId: String): Boolean {
        saveSessions(instanceId, getSessions(instanceId).filter { it.id != sessionId })
        // Returns true whether or not the session existed.
        return true
    }

    suspend fun saveMessage(
        instanceId: String,
        sessionId: String,
        message: ZClawMessage,
    ) {
        val list = getSessions(instanceId).toMutableList()
        // Sessions are matched by id within the given instance only.
        val idx = list.indexOfFirst { it.id == sessionId }
        // If the session id is not found, nothing is written and the message is silently not
        // stored.
        if (idx >= 0) { list[idx].messages.add(message); saveSessions(instanceId, list) }
    }

    // ── Tool-use agent loop ────────────────────────────────────────────────────

    suspend fun runAgentLoop(
        instance: ZClawInstance,
        messages: List<ZClawMessage>,
        onChunk: (String) -> Unit,
        onThinking: (String) -> Unit,
        onToolCall: (toolName: String, args: String) -> Unit,
        onDone: () -> Unit,
        onError: (String) -> Unit,
        imageDataUrl: String? = null,
    ) = withContext(Dispatchers.IO) {
        // Any exception thrown inside the loop is caught and passed to onError. This covers
        // network failures, non-object tool calls and bad tool definitions.
        try {
            // Build mutable messages array for the chat completions request
            val apiMessages = messages.mapIndexed { idx, m ->
                buildJsonObject {
                    put("role", m.role)
                    // Only the last message can carry an image, and only when it is a user message
                    // and an image URL is given. Its content then becomes a parts array. The text
                    // part is left out when the text is blank, which makes an image-only message.
                    if (idx == messages.lastIndex && m.role == "user" && !imageDataUrl.isNullOrBlank()) {
                        put("content", buildJsonArray {
                            if (m.content.isNotBlank()) add(buildJsonObject {
                                put("type", "text")
                                put("text", m.content)
                            })
                            add(buildJsonObject {
                                put("type", "image_url")
                                put("image_url", buildJsonObject { put("url", imageDataUrl) })
                            })
                        })
                    } else {
                        put("content", m.content)
                    }
                }
            }.toMutableList()

            val toolDefs = buildJsonArray {
                // Each definition string is parsed into JSON. A malformed definition throws and
                // ends in onError.
                ZClawTools.definitions.forEach { add(json.parseToJsonElement(it)) }
            }

            // Allows at most five requests. If the fifth response still asks for tools, the loop
            // exits and reports an error.
            var rounds = 0
            while (rounds < 5) {
                rounds++
                val body = buildJsonObject {
                    put("model", instance.model_name)
                    // Streaming is off, so onChunk receives the whole reply once rather than in
                    // pieces.
                    put("stream", false)
                    put("messages", buildJsonArray { apiMessages.forEach { add(it) } })
                    put("tools", toolDefs)
                }

                val request = Request.Builder()
                    .url("${Constants.BASE_URL}/v1/chat/completions")
                    .header("Authorization", "Bearer ${instance.token_key}")
                    .header("Content-Type", "application/json")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()

                // execute() blocks the thread, which is why the loop runs on Dispatchers.IO. The
                // 120-second read timeout bounds each wait for a response.
                val resp = llmClient.newCall(request).execute()
                val rawBody = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    // A non-2xx reply with a body reports the code and at most 600 body
                    // characters, e.g. "HTTP 401: {...}". An empty body falls back to the LF
                    // message with the code.
                    val errMsg = if (rawBody.isNotBlank()) {
                        "HTTP ${resp.code}: ${rawBody.take(600)}"
                    } else {
                        LF("LLM 请求失败: %s", resp.code)
                    }
                    onError(errMsg); return@withContext
                }

                val obj = runCatching { json.parseToJsonElement(rawBody).jsonObject }
                    .getOrNull() ?: run { onError(L("响应解析失败")); return@withContext }

                // Only the first choice is used, and a missing or empty choices array is an error.
                val choice = (obj["choices"] as? JsonArray)?.firstOrNull()?.jsonObject
                    ?: run { onError(L("响应格式异常")); return@withContext }
                val msg = choice["message"]?.jsonObject
                    ?: run { onError(L("响应格式异常")); return@withContext }
                val toolCalls = msg["tool_calls"] as? JsonArray

                // A missing or empty tool_calls array marks the final answer and ends the loop.
                if (toolCalls.isNullOrEmpty()) {
                    // Final text response
                    val text = (msg["content"] as? JsonPrimitive)?.contentOrNull ?: ""
                    onChunk(text)
                    onDone()
                    return@withContext
                }

                // Append assistant message with tool_calls
                apiMessages.add(buildJsonObject {
                    put("role", "assistant")
                    put("content", (msg["content"] as? JsonPrimitive)?.contentOrNull ?: "")
                    put("tool_calls", toolCalls)
                })

                // Execute each tool call
                for (tc in toolCalls) {
                    // A tool call that is not an object throws here and reaches the outer catch.
                    val tcObj = tc.jsonObject
                    val tid = (tcObj["id"] as? JsonPrimitive)?.contentOrNull ?: ""
                    val fn = tcObj["function"]?.jsonObject
                    val fnName = (fn?.get("name") as? JsonPrimitive)?.contentOrNull ?: ""
                    // Missing arguments default to "{}".
                    val fnArgs = (fn?.get("arguments") as? JsonPrimitive)?.contentOrNull ?: "{}"

                    // onToolCall receives the raw argument string before the tool runs.
                    onToolCall(fnName, fnArgs)
                    // Arguments that fail to parse become an empty object, so the tool still runs
                    // instead of the loop failing.
                    val args = runCatching { json.parseToJsonElement(fnArgs).jsonObject }
                        .getOrDefault(buildJsonObject { })
                    val result = ZClawTools.execute(fnName, args)

                    apiMessages.add(buildJsonObject {
                        put("role", "tool")
                        // tool_call_id links this result to its call. A call without an id is
                        // answered with an empty id.
                        put("tool_call_id", tid)
                        put("content", result)
                    })
                }
                // Continue the loop
            }
            onError(L("工具调用轮次超限"))
        } catch (e: Exception) {
            // Exceptions without a message fall back to a fixed L text.
            onError(e.message ?: L("未知错误"))
        }
    }

}
