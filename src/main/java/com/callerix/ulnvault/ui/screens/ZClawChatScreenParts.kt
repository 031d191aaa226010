/*
 * Holds the parts of the ZClaw chat screen that sit outside its main composable. These are key
 * auto-creation and the key-button handlers, the send step that queues a user message and hands it
 * to sendZClawMessage, the message bubble with its copy and share menu, and the model picker list
 * built from model ids. State arrives as MutableState and SnapshotStateList owned by the screen,
 * so these functions write into it and the screen recomposes from it. autoCreating guards key
 * creation and sending guards message sends. The grouping and priority helpers must agree on group
 * labels for the picker order to hold. The small setters and wrappers at the end only write a
 * state or forward their arguments.
 */
package com.callerix.ulnvault.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.data.api.ShareRepository
import com.callerix.ulnvault.data.api.TokenApi
import com.callerix.ulnvault.ui.chat.MarkdownText
import com.callerix.ulnvault.ui.chat.PendingChatImage
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.currentTheme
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
    // The flag is set just before the try, so finally resets it after every early return or
    // exception inside the block.
    autoCreating.value = true
    try {
        // Reusing a key with this name means repeated calls do not create duplicates.
        val existing = tokens.value.find { it.name == "ulnclaw-auto" }
        if (existing != null) {
            // An existing key goes straight to configureToken with no API call, and its result
            // becomes this function's result.
            return configureToken(context, server, account, autoCreating, selectedKeyId, activeKeyName, keyNames, statusText, existing)
        }
        // A failed create returns false without touching tokens, so the list shown stays as it
        // was.
        val created = TokenApi.create("ulnclaw-auto")
        if (!created) {
            return false
        }
        // The list is reloaded only after a successful create, so the new key can be looked up by
        // name.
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
    messages: SnapshotStateList<Pair<String, String>>,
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
            // sending is set before the launch, so a second call made before the coroutine starts
            // is already blocked.
            sending.value = true
            toolStatus.value = ""
            thinking.value = false
            thinkingBuf.value = ""
            // The attached image is shown next to the user message at this index.
            val index = messages.size
            // The user entry is added even when the text is empty, so an image-only send still has
            // a message at index.
            messages.add("user" to message)
            if (image != null) {
                messageImages[index] = image.bitmap.asImageBitmap()
            }
            scope.launch {
                try {
                    // The same state objects are passed on, so the reply's progress is written
                    // into the states the screen already shows.
                    sendZClawMessage(messages, context, instanceId, image, message, sessionId, apiKey, selectedModel,
                        sending, thinking, thinkingBuf, toolStatus, scope)
                } catch (e: Exception) {
                    // The error text is appended as an assistant message so it appears in the
                    // conversation.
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
    // An empty list has no key to pick, so the button creates one instead of opening an empty
    // picker.
    if (tokens.value.isEmpty()) {
        scope.launch {
            errorText.value = ""
            // The Boolean result is dropped. If a creation is already running, this call changes
            // nothing.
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

/**
 * Follows the same steps as onAutoKeyClick: it clears the error, then runs autoCreateKey and drops
 * its result.
 */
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

//
// — 气泡（Markdown + 图片 + 长按）————————————————————————————
//

// Draws one chat message bubble with its text, image, thinking hint, streaming cursor and share menu.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ZClawBubble(
    role: String,
    text: String,
    image: ImageBitmap?,
    thinking: Boolean,
    shareId: String,
    streaming: Boolean = false,
) {
    val t = currentTheme
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // menuOpen and sharing are remembered per bubble, so each message tracks its own menu and
    // share progress.
    var menuOpen by remember { mutableStateOf(false) }
    var sharing by remember { mutableStateOf(false) }
    // Roles other than user and assistant get the left alignment and surface color but no thinking
    // hint and no share item.
    val isUser = role == "user"
    val isAssistant = role == "assistant"
    // The thinking hint shows only until the first assistant text arrives. After that the
    // streaming or Markdown branch renders instead.
    val showThinking = isAssistant && thinking && text.isEmpty()

    Box(
        Modifier.fillMaxWidth(),
        contentAlignment = if (isUser) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The menu lives inside this box, so it opens anchored to the bubble rather than the
        // full-width row.
        Box(contentAlignment = Alignment.TopStart) {
            // onClick is empty because combinedClickable requires one. Only the long press
            // matters, and it is ignored while streaming or when the text is blank.
            Column(
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (isUser) t.cPrimary else t.cSurface)
                    .combinedClickable(
                        onClick = {},
                        onLongClick = {
                            if (!streaming && text.isNotBlank()) menuOpen = true
                        },
                    )
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Images are shown inside a fixed 180dp square with rounded corners.
                if (image != null) {
                    Image(
                        bitmap = image,
                        contentDescription = L("已发送图片"),
                        modifier = Modifier
                            .size(180.dp)
                            .clip(RoundedCornerShape(12.dp)),
                    )
                    // The gap is added only when text follows the image.
                    if (text.isNotBlank()) Spacer(Modifier.height(8.dp))
                }
                // The branches are exclusive: the thinking hint, plain streaming text, nothing for
                // an image-only bubble, or Markdown. Example: an assistant bubble with thinking
                // true and text "" shows the hint, and once the text is "Hi" while streaming it
                // shows "Hi▋".
                if (showThinking) {
                    Text(L("💭 思考中…"), color = t.cTextMuted, fontSize = 14.sp)
                } else if (streaming) {
                    // While streaming, the text is shown plain rather than as Markdown, with a
                    // block cursor appended. Empty text shows "…▋".
                    Text(
                        (text.ifEmpty { "…" } + "▋"),
                        color = t.cText,
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                    )
                } else if (text.isBlank() && image != null) {
                    // 仅图片气泡，不显示占位
                } else {
                    // MarkdownText takes the same long-press guard, so a long press on the
                    // rendered text opens the same menu under the same conditions.
                    MarkdownText(
                        text = text.ifEmpty { "…" },
                        color = if (isUser) {
                            // User bubbles sit on cPrimary, so their text is near-black in dark
                            // themes and white in light ones.
                            if (t.isDark) Color(0xFF0F1117) else Color.White
                        } else {
                            t.cText
                        },
                        onLongPress = {
                            if (!streaming && text.isNotBlank()) menuOpen = true
                        },
                    )
                }
                // This hint appears only on assistant bubbles, which are the only ones with a
                // share item that sets sharing.
                if (isAssistant && sharing) {
                    Spacer(Modifier.height(6.dp))
                    Text(L("正在生成分享链接…"), color = t.cTextMuted, fontSize = 11.sp)
                }
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Copy places the raw message text on the clipboard, so Markdown markers are
                // copied as written.
                DropdownMenuItem(
                    text = { Text(L("复制")) },
                    onClick = {
                        menuOpen = false
                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("ZClaw", text))
                        Toast.makeText(ctx, L("已复制"), Toast.LENGTH_SHORT).show()
                    },
                )
                // Sharing is offered only on assistant replies. Copy is offered for both roles.
                if (isAssistant) {
                    DropdownMenuItem(
                        text = { Text(L("分享")) },
                        onClick = {
                            menuOpen = false
                            scope.launch {
                                // The sharing flag drives the "generating link" hint below the
                                // bubble while the share info is fetched.
                                sharing = true
                                // shareId is what getInfo publishes and what is then looked for in
                                // the returned id set. sharing stays true until the call returns.
                                val info = ShareRepository.getInfo(shareId)
                                sharing = false
                                // A reply can be shared only if this message's id is in the
                                // server's shared list. Otherwise the user is told to enable it on
                                // the share page, and no link is sent.
                                if (shareId !in info.sharedMessageIds) {
                                    Toast.makeText(ctx, L("请在分享页开启本条消息的分享"), Toast.LENGTH_SHORT).show()
                                    return@launch
                                }
                                // The link comes from the conversation token returned by getInfo,
                                // not from the message id.
                                val url = ShareRepository.shareUrl(info.token)
                                // The link goes out as plain text through a chooser, so the user
                                // picks the target app each time.
                                val send = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, url)
                                }
                                ctx.startActivity(Intent.createChooser(send, L("分享对话")))
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * These accessors read or write a state's value directly, with no checks or side effects.
 */
private fun isMenuOpen(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setMenuOpen(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isSharing(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setSharing(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun buildModelPickerItems(models: List<String>): List<ModelPickerItem> {
    // An empty input yields no items at all, not even headers.
    if (models.isEmpty()) return emptyList()

    // Group models by provider
    val grouped = linkedMapOf<String, MutableList<String>>()
    // Example: ["qwen/q1", "openai/b", "openai/A"] first groups into the Qwen group and then
    // OpenAI in first-seen order. The sort below replaces that order.
    for (model in models) {
        val group = modelGroupName(model)
        grouped.getOrPut(group) { mutableListOf() }.add(model)
    }

    // Sort groups: by fixed priority, then alphabetically
    val sortedGroups = grouped.keys.sortedWith(compareBy({ modelGroupPriority(it) }, { it }))

    // Example: ["openai/b", "deepseek/x", "openai/A"] yields Header(DeepSeek, 1), deepseek/x,
    // Header(OpenAI, 2), openai/A, openai/b, because DeepSeek has priority 0 and OpenAI 13.
    val items = mutableListOf<ModelPickerItem>()
    for (group in sortedGroups) {
        val modelsInGroup = grouped[group] ?: continue
        // The count is the number of ids in the group, so duplicate ids in the input are counted
        // and listed twice.
        items.add(ModelPickerItem.Header(group, modelsInGroup.size))
        // This uses plain case-sensitive string order, so uppercase ids sort before lowercase
        // ones.
        for (model in modelsInGroup.sorted()) {
            // Each item carries the full id and its short name without the first path segment.
            items.add(ModelPickerItem.Model(model, modelShortName(model)))
        }
    }
    return items
}

private fun modelGroupName(model: String): String {
    // Prefixes are checked against the lowercased id, so "OpenAI/x" still lands in the OpenAI
    // group. The first matching branch wins.
    val lower = model.lowercase()
    // Example: "DeepSeek/V3" lowercases to "deepseek/v3" and lands in DeepSeek. "sage-2" matches
    // no provider prefix and goes to the Sage group. "foo" goes to the fallback group.
    return when {
        lower.startsWith("deepseek/") -> "DeepSeek"
        lower.startsWith("qwen/") -> L("通义千问")
        lower.startsWith("z-ai/") -> L("智谱 GLM")
        lower.startsWith("minimax/") -> "MiniMax"
        lower.startsWith("moonshotai/") -> L("月之暗面 Kimi")
        lower.startsWith("openai/") -> "OpenAI"
        lower.startsWith("anthropic/") -> "Anthropic"
        lower.startsWith("google/") -> "Google"
        lower.startsWith("x-ai/") -> "xAI"
        lower.startsWith("amazon/") -> "Amazon"
        lower.startsWith("cohere/") -> "Cohere"
        lower.startsWith("meta-llama/") -> "Meta"
        lower.startsWith("mistralai/") -> "Mistral"
        // Models without a provider prefix are grouped by name pattern
        lower.startsWith("aurora-") -> L("Aurora 系列")
        lower.startsWith("sage-") -> L("Sage 系列")
        lower.startsWith("lyra-") -> L("Lyra 系列")
        lower.startsWith("orbit-") -> L("Orbit 系列")
        lower.startsWith("iris-") -> L("Iris 系列")
        lower.startsWith("quill-") -> L("Quill 系列")
        lower.startsWith("atlas-") -> L("Atlas 系列")
        lower.startsWith("zephyr-") -> L("Zephyr 系列")
        else -> L("其他")
    }
}

/**
 * Groups are matched by string equality, so each label here must equal what modelGroupName returns
 * for it, including the same L(...) call. A label that differs falls to order.size and sorts after
 * every listed group.
 */
private fun modelGroupPriority(group: String): Int {
    // A label's position in this list is its priority. Example: DeepSeek gets 0, OpenAI 13 and the
    // fallback group 21. Unlisted labels all get 22 and are then ordered among themselves by name.
    val order = listOf(
        "DeepSeek",
        L("通义千问"),
        L("智谱 GLM"),
        "MiniMax",
        L("月之暗面 Kimi"),
        L("Aurora 系列"), L("Sage 系列"), L("Lyra 系列"), L("Orbit 系列"),
        L("Iris 系列"), L("Quill 系列"), L("Atlas 系列"), L("Zephyr 系列"),
        "OpenAI", "Anthropic", "Google", "xAI",
        "Amazon", "Cohere", "Meta", "Mistral",
        L("其他")
    )
    val index = order.indexOf(group)
    return if (index >= 0) index else order.size
}

/**
 * Only the first slash splits the id. "openai/gpt-4o" gives "gpt-4o" and "a/b/c" gives "b/c". An
 * id with no slash, or one ending in its only slash such as "openai/", is returned unchanged, so
 * the short name is never empty unless the id is.
 */
private fun modelShortName(id: String): String {
    val slash = id.indexOf('/')
    return if (slash >= 0 && slash < id.length - 1) id.substring(slash + 1) else id
}

/**
 * Writes the given text as is, without the trimming that send applies.
 */
private fun setInput(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

internal fun setStatus(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

internal fun setStreamingText(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

internal fun setEngineName(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

private fun setTokens(
    state: androidx.compose.runtime.MutableState<List<Token>>,
    value: List<Token>
) {
    state.value = value
}

/**
 * Like the other setters, this overwrites the state without comparing it to the previous value.
 */
internal fun setSelectedTokenId(
    state: androidx.compose.runtime.MutableState<Long>,
    id: Long
) {
    state.value = id
}

internal fun setSelectedTokenKey(
    state: androidx.compose.runtime.MutableState<String>,
    key: String
) {
    state.value = key
}

internal fun setModels(
    state: androidx.compose.runtime.MutableState<List<String>>,
    list: List<String>
) {
    state.value = list
}

internal fun setSelectedModel(
    state: androidx.compose.runtime.MutableState<String>,
    model: String
) {
    state.value = model
}

private fun setPanelExpanded(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * value is non-null, so this can attach an image but not clear one. Clearing is done by writing
 * null directly, as send does.
 */
internal fun setPendingImage(
    state: androidx.compose.runtime.MutableState<PendingChatImage?>,
    value: PendingChatImage
) {
    state.value = value
}

internal fun setUrl(
    state: androidx.compose.runtime.MutableState<String?>,
    url: String
) {
    state.value = url
}

@Composable
private fun ZClawBubbleContent(
    role: String,
    content: String,
    image: ImageBitmap,
    isStreaming: Boolean,
    timestamp: String,
    reasoningStreaming: Boolean
) {
    ZClawBubble(
        role,
        content,
        image,
        isStreaming,
        timestamp,
        reasoningStreaming
    )
}

/**
 * Forwards to ZClawChatScreen unchanged and keeps no state of its own.
 */
@Composable
private fun ZClawChatScreenContent(
    instanceId: String,
    sessionId: String,
    onBack: () -> Unit
) {
    ZClawChatScreen(
        instanceId,
        sessionId,
        onBack
    )
}
