package com.callerix.ulnvault.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.data.api.TokenApi
import com.callerix.ulnvault.ui.chat.PendingChatImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reuses the "ulnclaw-auto" key when it exists; otherwise creates it, reloads the token list
// and configures the new key (or the first available one).
internal suspend fun autoCreateKey(
    autoCreating: MutableState<Boolean>,
    tokens: MutableState<List<Token>>,
    context: android.content.Context,
    server: String,
    account: String,
    selectedKeyId: MutableState<Long?>,
    activeKeyName: MutableState<String?>,
    keyNames: MutableState<List<String>>,
    statusText: MutableState<String?>
): Boolean {
    // This flag blocks overlapping runs, so a second call while one is in progress returns false
    // and changes nothing.
    if (autoCreating.value) return false
    autoCreating.value = true
    try {
        // Reusing a key with this name means repeated calls do not create duplicates.
        val existing = tokens.value.find { it.name == "ulnclaw-auto" }
        if (existing != null) {
            return configureToken(context, server, account, autoCreating, selectedKeyId, activeKeyName, keyNames, statusText, existing)
        }
        val created = TokenApi.create("ulnclaw-auto")
        if (!created) {
            return false
        }
        tokens.value = TokenApi.list()
        // If the reloaded list has no key with this name, the first key is used. An empty list
        // returns false.
        val newToken = tokens.value.find { it.name == "ulnclaw-auto" } ?: tokens.value.firstOrNull()
        if (newToken == null) {
            return false
        }
        return configureToken(context, server, account, autoCreating, selectedKeyId, activeKeyName, keyNames, statusText, newToken)
    } finally {
        autoCreating.value = false
    }
}

internal fun send(
    msgs: SnapshotStateList<Pair<String, String>>,
    scope: CoroutineScope,
    input: MutableState<String>,
    pendingImage: MutableState<PendingChatImage?>,
    sending: MutableState<Boolean>,
    toolStatus: MutableState<String>,
    thinking: MutableState<Boolean>,
    thinkingBuf: MutableState<String>,
    messageImages: MutableMap<Int, ImageBitmap>,
    context: Context,
    instanceId: String,
    sessionId: String,
    apiKey: MutableState<String?>,
    selectedModel: MutableState<String?>
) {
    val messages = msgs
    // Input that is only whitespace and has no image sends nothing. Sent text is stored trimmed.
    val message = input.value.trim()
    val image = pendingImage.value
    if (message.isNotEmpty() || image != null) {
        // Calls made while a reply is pending are ignored, with the input and image left in place.
        if (!sending.value) {
            // Input and attachment are cleared before the coroutine starts, so the same content is
            // not sent twice.
            input.value = ""
            pendingImage.value = null
            sending.value = true
            toolStatus.value = ""
            thinking.value = false
            thinkingBuf.value = ""
            // The attached image is shown next to the user message at this index.
            val index = messages.size
            messages.add("user" to message)
            if (image != null) {
                messageImages[index] = image.bitmap.asImageBitmap()
            }
            scope.launch {
                try {
                    sendZClawMessage(messages, context, instanceId, image, message, sessionId, apiKey, selectedModel,
                        sending, thinking, thinkingBuf, toolStatus, scope)
                } catch (e: Exception) {
                    messages.add("assistant" to "Error: ${e.message}")
                    // The flag is cleared here, so a failed reply still allows the next send.
                    sending.value = false
                }
            }
        }
    }
}

// Without any key an auto key is created; otherwise the key picker is opened.
private fun onKeyButtonClick(
    scope: CoroutineScope,
    tokens: MutableState<List<Token>>,
    context: Context,
    autoCreating: MutableState<Boolean>,
    server: String,
    account: String,
    selectedKeyId: MutableState<Long?>,
    activeKeyName: MutableState<String?>,
    keyNames: MutableState<List<String>>,
    statusText: MutableState<String?>,
    errorText: MutableState<String>,
    keyDialogOpen: MutableState<Boolean>
) {
    if (tokens.value.isEmpty()) {
        scope.launch {
            errorText.value = ""
            autoCreateKey(autoCreating, tokens, context, server, account, selectedKeyId, activeKeyName, keyNames, statusText)
        }
    } else {
        keyDialogOpen.value = true
    }
}

private fun onAutoKeyClick(
    scope: CoroutineScope,
    context: Context,
    autoCreating: MutableState<Boolean>,
    tokens: MutableState<List<Token>>,
    server: String,
    account: String,
    selectedKeyId: MutableState<Long?>,
    activeKeyName: MutableState<String?>,
    keyNames: MutableState<List<String>>,
    statusText: MutableState<String?>,
    errorText: MutableState<String>
) {
    // The result of autoCreateKey is discarded here. Only the previous error text is reset first.
    scope.launch {
        errorText.value = ""
        autoCreateKey(autoCreating, tokens, context, server, account, selectedKeyId, activeKeyName, keyNames, statusText)
    }
}

private fun onMessageAutoKeyClick(
    scope: CoroutineScope,
    context: Context,
    autoCreating: MutableState<Boolean>,
    tokens: MutableState<List<Token>>,
    server: String,
    account: String,
    selectedKeyId: MutableState<Long?>,
    activeKeyName: MutableState<String?>,
    keyNames: MutableState<List<String>>,
    statusText: MutableState<String?>,
    errorText: MutableState<String>
) {
    scope.launch {
        errorText.value = ""
        autoCreateKey(autoCreating, tokens, context, server, account, selectedKeyId, activeKeyName, keyNames, statusText)
    }
}
