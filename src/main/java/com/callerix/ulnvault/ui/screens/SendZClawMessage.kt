/*
 * Sends one chat turn for a ZClaw instance and streams the reply into a Compose message list.
 * sendZClawMessage checks the key and model, appends an empty assistant entry, then tries the
 * native runtime and otherwise the HTTP agent loop. Both paths feed chunks through appendSend into
 * that single entry. finishSend clears the sending, thinking and tool-status flags, folds any
 * error into the reply, and hands the exchange off in a coroutine on the given scope.
 */
package com.callerix.ulnvault.ui.screens

import com.callerix.ulnvault.common.Constants
import android.content.Context
import com.callerix.ulnvault.data.ZClawInstance
import com.callerix.ulnvault.data.ZClawMessage
import com.callerix.ulnvault.data.api.ZClawApi
import com.callerix.ulnvault.data.api.ZClawNativeApi
import com.callerix.ulnvault.ui.chat.PendingChatImage
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.jvm.internal.Ref

internal suspend fun sendZClawMessage(
    messages: androidx.compose.runtime.snapshots.SnapshotStateList<Pair<String, String>>,
    context: Context,
    instanceId: String,
    attachment: PendingChatImage?,
    text: String,
    sessionId: String,
    apiKeyState: androidx.compose.runtime.MutableState<String?>,
    selectedModelState: androidx.compose.runtime.MutableState<String?>,
    sendingState: androidx.compose.runtime.MutableState<Boolean>,
    thinkingState: androidx.compose.runtime.MutableState<Boolean>,
    thinkingBufState: androidx.compose.runtime.MutableState<String>,
    toolStatusState: androidx.compose.runtime.MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope
) {
    val apiKey = apiKeyState.value
    val model = selectedModelState.value
    // A blank key or model counts as missing, so the warning is shown and sending ends before any
    // placeholder is added.
    if (apiKey.isNullOrBlank() || model.isNullOrBlank()) {
        messages.add("assistant" to L("⚠️ 请先选择 API Key，并从该 Key 的可用模型列表中选择模型"))
        sendingState.value = false
        return
    }
    // idx is the position of the placeholder added next, and every later write targets it.
    val idx = messages.size
    messages.add("assistant" to "")
    // A mutable box lets the lambdas below share and flip the first-chunk flag on either backend.
    val firstToken = Ref.BooleanRef().apply { element = true }
    // Thinking tokens go to a buffer, not the reply, and the status shows the buffer's length; for
    // example, a 12-character buffer shows 12.
    val onTokenFn: (String) -> Unit = { token ->
        thinkingState.value = true
        thinkingBufState.value = thinkingBufState.value + token
        toolStatusState.value = LF("💭 思考中…（%s 字）", thinkingBufState.value.length)
    }
    val onToolFn: (String, String) -> Unit = { name, _ ->
        toolStatusState.value = LF("🔧 调用工具: %s", name)
    }
    val onToolDoneFn: (String, String) -> Unit = { _, _ -> toolStatusState.value = "" }
    // Prefer the native runtime; fall through to the HTTP agent loop if it is unavailable or declines.
    if (ZClawNativeApi.isAvailable) {
        val zclawDir = "${context.filesDir.absolutePath}/zclaw"
        if (ZClawNativeApi.init(instanceId, apiKey, model, zclawDir)) {
            // With an image, the text and data URL travel as one JSON string flagged
            // __zclaw_multimodal; without one, the raw text is sent.
            val sendPayload = if (attachment != null) {
                buildJsonObject {
                    put("__zclaw_multimodal", true)
                    put("text", text)
                    put("image_data_url", attachment.dataUrl)
                }.toString()
            } else {
                text
            }
            // A native error is only recorded here; finishSend runs once, after the stream returns.
            val nativeErr = Ref.ObjectRef<String>()
            val usedStream = ZClawNativeApi.streamChat(
                sessionId,
                sendPayload,
                onTokenFn,
                { chunk -> appendSend(firstToken, messages, idx, thinkingState, chunk) },
                onToolFn,
                onToolDoneFn,
                { err -> nativeErr.element = err }
            )
            // A false result means the native side declined, so control falls through to the HTTP
            // path, reusing the same placeholder.
            if (usedStream) {
                finishSend(
                    messages, idx, scope, sendingState, toolStatusState, thinkingState,
                    attachment, text, instanceId, sessionId, messages[idx].second, nativeErr.element
                )
                return
            }
        }
    }
    // dropLast(1) leaves out the empty placeholder so it is not sent as history, and each entry
    // gets id 0.
    val history = messages.dropLast(1).map { (role, content) -> ZClawMessage(0, role, content) }
    val instanceForChat = ZClawInstance(
        instanceId,
        0L,
        apiKey,
        model,
        System.currentTimeMillis()
    )
    val networkErr = Ref.ObjectRef<String>()
    // Here the image goes as a separate data URL rather than wrapped in JSON. The completion
    // callback finishes with no error, while errors are only recorded for handling after the loop
    // returns.
    ZClawApi.runAgentLoop(
        instanceForChat,
        history,
        { chunk -> appendSend(firstToken, messages, idx, thinkingState, chunk) },
        onTokenFn,
        onToolFn,
        {
            finishSend(
                messages, idx, scope, sendingState, toolStatusState, thinkingState,
                attachment, text, instanceId, sessionId, messages[idx].second, null
            )
        },
        { err -> networkErr.element = err },
        attachment?.dataUrl
    )
    // On a network error, append the results of a connectivity probe to the error text.
    if (networkErr.element != null) {
        // A failing probe counts as no results, so the error is still reported, just without a
        // diagnostic block.
        val probeJson = runCatching {
            ZClawNativeApi.networkProbe("${Constants.BASE_URL}/v1", apiKey)
        }.getOrElse { emptyList() }
        val diagHint = if (probeJson.isNotEmpty()) {
            L("\n\n📋 网络诊断：\n") + probeJson.joinToString("\n") { r -> "· $r" }
        } else {
            ""
        }
        val finalErr = networkErr.element!! + diagHint
        finishSend(
            messages, idx, scope, sendingState, toolStatusState, thinkingState,
            attachment, text, instanceId, sessionId, messages[idx].second, finalErr
        )
    }
}

internal fun appendSend(
    firstToken: Ref.BooleanRef,
    messages: androidx.compose.runtime.snapshots.SnapshotStateList<Pair<String, String>>,
    idx: Int,
    thinkingState: androidx.compose.runtime.MutableState<Boolean>,
    chunk: String
) {
    thinkingState.value = false
    // The first chunk replaces the entry and later chunks are concatenated; for example, "Hel"
    // then "lo" gives "Hello".
    if (firstToken.element) {
        messages[idx] = "assistant" to chunk
        firstToken.element = false
    } else {
        messages[idx] = "assistant" to (messages[idx].second + chunk)
    }
}

private fun finishSend(
    messages: androidx.compose.runtime.snapshots.SnapshotStateList<Pair<String, String>>,
    idx: Int,
    scope: kotlinx.coroutines.CoroutineScope,
    sendingState: androidx.compose.runtime.MutableState<Boolean>,
    toolStatusState: androidx.compose.runtime.MutableState<String>,
    thinkingState: androidx.compose.runtime.MutableState<Boolean>,
    attachment: PendingChatImage?,
    text: String,
    instanceId: String,
    sessionId: String,
    baseReply: String,
    err: String?
) {
    sendingState.value = false
    toolStatusState.value = ""
    thinkingState.value = false
    // An error after partial text keeps that text and adds an interruption notice before the
    // error; with nothing received, only the warning and the error remain.
    val finalReply = when {
        err == null -> baseReply
        baseReply.isNotBlank() -> baseReply + L("\n\n⚠️ 回复中断：") + err
        else -> "⚠️ $err"
    }
    // Writing only on a change avoids a redundant list update when the streamed text is already
    // final.
    if (finalReply != messages[idx].second) {
        messages[idx] = "assistant" to finalReply
    }
    // The exchange is saved with the session, where the session lists read it.
    scope.launch { finishSend(attachment, text, instanceId, sessionId, finalReply) }
}
