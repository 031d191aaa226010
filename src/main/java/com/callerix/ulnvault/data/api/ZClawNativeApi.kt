/*
 * Wraps the native chat runtime behind a lazily probed availability flag, so every public entry
 * point quietly does nothing or reports failure when the library cannot be used. The availability
 * probe runs once. `init` then builds the native runtime and reuses it while the configuration
 * fingerprint stays the same. `streamChat` binds a session, starts a chat and polls JSON chunk
 * batches until an end or error chunk arrives or the runtime stops. It passes each chunk to the
 * caller's callbacks, and its Boolean result tells the caller whether to fall back to the Kotlin
 * path. `isTransportError` sorts error text into local network failures and account or HTTP
 * errors, and `cancel` and `networkProbe` are thin guarded calls.
 */
package com.callerix.ulnvault.data.api

import com.callerix.ulnvault.common.Constants
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import com.callerix.ulnvault.zclaw.ZClawNative
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * UlnClaw 原生库的 Kotlin 封装。
 *
 * [streamChat] 每次发消息前会先用所给的 sessionId 调 [setSession]。
 */
object ZClawNativeApi {
    /**
     * Holds the result of the one-time native probe; it only means something after `loaded` is
     * true, so public members read it through `isAvailable`.
     */
    @Volatile private var available = false
    @Volatile private var loaded = false
    /**
     * True only after a successful native init; it and the fingerprint are written together under
     * the same lock.
     */
    @Volatile private var inited = false
    /** 记录当前 inited 对应的完整运行参数指纹；变更时必须强制重建 native runtime。 */
    @Volatile private var activeConfigFingerprint: String? = null

    /**
     * Each read runs `ensureLoaded`, so whichever public member is touched first triggers the
     * probe.
     */
    val isAvailable: Boolean
        get() { ensureLoaded(); return available }

    /**
     * Gives "unavailable" without calling the native version function, and "?" if that call
     * throws.
     */
    val version: String
        get() = if (isAvailable) runCatching { ZClawNative.version() }.getOrDefault("?") else "unavailable"

    /**
     * Double-checked locking: a fast unlocked read of the volatile flag, then a recheck under the
     * lock, so the probe runs at most once. `loaded` is set before probing, so a probe that throws
     * leaves `available` false and is never retried.
     */
    private fun ensureLoaded() {
        if (loaded) return
        synchronized(this@ZClawNativeApi) {
            if (loaded) return
            loaded = true
            available = runCatching { ZClawNative.isAvailable() }.getOrDefault(false)
        }
    }

    /** 首次调用初始化 runtime；完整参数指纹一致时复用，变更时强制重建。 */
    suspend fun init(
        instanceId: String,
        apiKey: String,
        model: String,
        workspaceDir: String,
    ): Boolean = withContext(Dispatchers.IO) {
        if (!isAvailable) return@withContext false
        // Fields are joined with a NUL separator so that ("ab","c") and ("a","bc") give different
        // strings before hashing. `instanceId` only feeds the fingerprint, so changing it alone
        // forces a rebuild with the same native arguments.
        val configFingerprint = listOf(
            Constants.BASE_URL,
            instanceId,
            apiKey,
            model,
            workspaceDir,
        ).joinToString("\u0000").hashCode().toString()
        synchronized(this@ZClawNativeApi) {
            // inited / fingerprint 检查在锁内，避免读到 inited=true 但
            // activeConfigFingerprint=null 的不一致态。
            if (inited && activeConfigFingerprint == configFingerprint) {
                return@withContext true
            }
            // A false return and a thrown exception both become false. The flags are then cleared,
            // so the next call retries instead of reusing a broken runtime.
            val ok = runCatching {
                ZClawNative.init(
                    "${Constants.BASE_URL}/v1",
                    apiKey,
                    model,
                    workspaceDir,
                )
            }.getOrDefault(false)
            inited = ok
            activeConfigFingerprint = if (ok) configFingerprint else null
            ok
        }
    }

    /**
     * Does nothing when the library is unavailable, and any native exception is swallowed.
     */
    fun setSession(sessionId: String) {
        if (!isAvailable) return
        runCatching { ZClawNative.setSession(sessionId) }
    }

    /**
     * 用 native runtime 跑一轮 chat。返回 true 表示此轮已被 native 处理完毕；
     * false 表示"调用方应回退到 Kotlin 老路径"。
     *
     * 返回 false 的情形：native 不可用、chat 启动失败、native 结束时未产出任何 chunk、
     * 尚未输出正文前出现传输层失败，以及过程中抛出异常。
     * 其余错误 chunk 交给 onError，并返回 true。
     */
    suspend fun streamChat(
        sessionId: String,
        message: String,
        onThinking: (String) -> Unit,
        onContent: (String) -> Unit,
        onToolCall: (name: String, args: String) -> Unit = { _, _ -> },
        onToolResult: (name: String, result: String) -> Unit = { _, _ -> },
        onError: (String) -> Unit = {},
        pollIntervalMs: Long = 50L,
    ): Boolean {
        if (!isAvailable) return false
        return withContext(Dispatchers.IO) {
            runCatching {
                // Binds the session again on every round, so the round uses the given session.
                setSession(sessionId)
                val started = ZClawNative.chat(message)
                // A nonzero start status returns false before any polling starts.
                if (started != 0) return@withContext false
                var emittedAnyChunk = false
                var emittedContent = false
                // 尚未输出正文时出现的传输层失败；收口后据此决定是否回退
                var transportError: String? = null
                var done = false
                var draining = false
                while (!done) {
                    val raw = ZClawNative.pollChunks()
                    // An empty string or "[]" means this poll brought no new chunks.
                    if (raw.isNotEmpty() && raw != "[]") {
                        val arr = runCatching {
                            Json.parseToJsonElement(raw).jsonArray
                        }.getOrNull()
                        // A batch that cannot be parsed is only logged and dropped; polling goes
                        // on.
                        if (arr == null) {
                            android.util.Log.e("ZClaw", "pollChunks JSON 解析失败 len=${raw.length}")
                        }
                        if (arr != null) {
                            for (el in arr) {
                                val obj = el.jsonObject
                                // A missing or non-integer chunkType becomes -1, which matches no
                                // branch but still marks a chunk as emitted.
                                val type = obj["chunkType"]?.jsonPrimitive?.intOrNull ?: -1
                                val name = obj["name"]?.jsonPrimitive?.contentOrNull
                                emittedAnyChunk = true
                                when (type) {
                                    // Empty content is skipped and does not set `emittedContent`,
                                    // so a later transport error still causes a fallback.
                                    0 -> if (!name.isNullOrEmpty()) { emittedContent = true; onContent(name) }
                                    5 -> if (name != null) onThinking(name)
                                    1 -> onToolCall(
                                        name ?: "",
                                        obj["args"]?.jsonPrimitive?.contentOrNull ?: "",
                                    )
                                    2 -> onToolResult(
                                        name ?: "",
                                        obj["result"]?.jsonPrimitive?.contentOrNull ?: "",
                                    )
                                    // Ending here still finishes the rest of the current batch,
                                    // because the for loop keeps going.
                                    3 -> done = true
                                    4 -> {
                                        // 尚未输出正文时的传输层失败只记录下来，收口后返回 false
                                        // 让调用方切 Kotlin 路径；其余错误交给 onError。
                                        val msg = name ?: "error"
                                        // For example, "tls handshake failed" before any text is
                                        // only recorded and the round returns false; the same
                                        // message after text goes to `onError` and the round
                                        // returns true.
                                        if (!emittedContent && isTransportError(msg)) {
                                            android.util.Log.e(
                                                "ZClaw",
                                                "native 传输层失败，回退 OkHttp: $msg",
                                            )
                                            transportError = msg
                                        } else {
                                            onError(msg)
                                        }
                                        done = true
                                    }
                                }
                            }
                        }
                    }
                    // This is checked only after the batch is handled, so chunks polled just
                    // before native stops are not lost.
                    // native 已结束：再 poll 一次，剩余 chunk 走同一套处理，然后收口
                    if (draining) done = true
                    // When native first reports it is not running, the loop polls once more
                    // without delay, and the `draining` check then ends it on the next pass.
                    if (!done && !ZClawNative.isRunning()) draining = true
                    else if (!done) kotlinx.coroutines.delay(pollIntervalMs)
                }
                // native 结束但未产出任何 chunk：不视作成功，返回 false 让 caller 切 Kotlin 路径
                if (!emittedAnyChunk) {
                    // Even a lone end chunk counts as a chunk, so this branch is only for runs
                    // that produced nothing.
                    android.util.Log.e("ZClaw", "native 未产出任何 chunk，回退 Kotlin 路径")
                    return@runCatching false
                }
                // Content arriving later in the same batch as the transport error sets
                // `emittedContent`, so the round then counts as handled.
                if (transportError != null && !emittedContent) return@runCatching false
                true
            }.onFailure { e ->
                android.util.Log.e("ZClaw", "streamChat 异常，回退 Kotlin 路径", e)
            }.getOrDefault(false)
        }
    }

    /**
     * 判断 native error chunk 的 msg 是不是"传输层失败"（TLS / DNS / 超时 / 拒连等
     * 本地网络异常）。
     *
     * 白名单优先：含 `http 401/403/429/...` 这种 HTTP 状态码、或 quota/insufficient 这类
     * 账号侧标识时直接判 application error，和回退没关系。
     */
    internal fun isTransportError(msg: String): Boolean {
        // Lowercasing makes every keyword check below case-insensitive.
        val s = msg.lowercase()
        // HTTP 错误（带状态码）一律算 application error，不要回退
        if (s.startsWith("http ") || Regex("""^http \d{3}""").containsMatchIn(s)) return false
        // A bare code anywhere counts, so "rate limited 429, connection reset" returns false.
        if (s.contains("401") || s.contains("403") || s.contains("429")) return false
        if (s.contains("quota") || s.contains("insufficient")) return false
        // DNS / TLS / TCP 连接层关键字
        return s.contains("tls") || s.contains("证书") || s.contains("certificate") ||
            s.contains("handshake") || s.contains("ssl") || s.contains("webpki") ||
            s.contains("unknownissuer") || s.contains("trust anchor") ||
            s.contains("dns") || s.contains("resolve") || s.contains("getaddrinfo") ||
            s.contains("timed out") || s.contains("timeout") || s.contains("超时") ||
            s.contains("connection refused") || s.contains("connection reset") ||
            s.contains("unreachable") || s.contains("broken pipe") ||
            // 发送 / 代理 / 连接 / 响应读取类错误
            s.contains("error sending request") || s.contains("proxy") ||
            s.contains("tcp connect error") || s.contains("client error (connect)") ||
            s.contains("os error") ||
            s.contains("error decoding response body") ||
            s.contains("decoding response") ||
            s.contains("stream error") ||
            s.contains("incomplete message") ||
            s.contains("connection closed") ||
            s.contains("unexpected end of")
    }

    /**
     * No-op when unavailable; native exceptions are swallowed.
     */
    fun cancel() {
        if (!isAvailable) return
        runCatching { ZClawNative.cancel() }
    }

    suspend fun networkProbe(apiUrl: String, apiKey: String): List<String> = withContext(Dispatchers.IO) {
        // Returns a one-line localized message instead of throwing.
        if (!isAvailable) return@withContext listOf(L("UlnClaw 原生库未加载，无法诊断"))
        runCatching {
            val raw = ZClawNative.networkProbe(apiUrl, apiKey)
            // Entries that are not primitives are dropped; malformed JSON or any other exception
            // becomes a single localized line carrying the exception message.
            Json.parseToJsonElement(raw).jsonArray.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        }.getOrElse { listOf(LF("诊断执行失败: %s", it.message)) }
    }
}
