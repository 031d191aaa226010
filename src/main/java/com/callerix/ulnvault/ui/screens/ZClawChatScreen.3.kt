package com.callerix.ulnvault.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import com.callerix.ulnvault.data.Token
import com.callerix.ulnvault.ui.chat.PendingChatImage
import com.callerix.ulnvault.ui.i18n.L

private fun zClawBubbleLambda125(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

internal fun zClawBubbleLambda126(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun zClawBubbleLambda128(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

internal fun zClawBubbleLambda129(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun buildModelPickerItems(models: List<String>): List<ModelPickerItem> {
    // An empty input yields no items at all, not even headers.
    if (models.isEmpty()) return emptyList()

    // Group models by provider
    val grouped = linkedMapOf<String, MutableList<String>>()
    for (model in models) {
        val group = modelGroupName(model)
        grouped.getOrPut(group) { mutableListOf() }.add(model)
    }

    // Sort groups: by fixed priority, then alphabetically
    val sortedGroups = grouped.keys.sortedWith(compareBy({ modelGroupPriority(it) }, { it }))

    val items = mutableListOf<ModelPickerItem>()
    for (group in sortedGroups) {
        val modelsInGroup = grouped[group] ?: continue
        // The count is the number of ids in the group, so duplicate ids in the input are counted
        // and listed twice.
        items.add(ModelPickerItem.Header(group, modelsInGroup.size))
        // This uses plain case-sensitive string order, so uppercase ids sort before lowercase
        // ones.
        for (model in modelsInGroup.sorted()) {
            items.add(ModelPickerItem.Model(model, modelShortName(model)))
        }
    }
    return items
}

private fun modelGroupName(model: String): String {
    // Prefixes are checked against the lowercased id, so "OpenAI/x" still lands in the OpenAI
    // group. The first matching branch wins.
    val lower = model.lowercase()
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

private fun zClawChatScreenLambda2(state: androidx.compose.runtime.MutableState<String>, it: String) {
    state.value = it
}

internal fun zClawChatScreenLambda11(state: androidx.compose.runtime.MutableState<String>, it: String) {
    state.value = it
}

internal fun zClawChatScreenLambda17(state: androidx.compose.runtime.MutableState<String>, it: String) {
    state.value = it
}

internal fun zClawChatScreenLambda20(state: androidx.compose.runtime.MutableState<String>, it: String) {
    state.value = it
}

private fun zClawChatScreenLambda23(
    tks: androidx.compose.runtime.MutableState<List<Token>>,
    it: List<Token>
) {
    tks.value = it
}

internal fun zClawChatScreenLambda26(
    state: androidx.compose.runtime.MutableState<Long>,
    id: Long
) {
    state.value = id
}

internal fun zClawChatScreenLambda29(
    state: androidx.compose.runtime.MutableState<String>,
    key: String
) {
    state.value = key
}

internal fun zClawChatScreenLambda32(
    state: androidx.compose.runtime.MutableState<List<String>>,
    list: List<String>
) {
    state.value = list
}

internal fun zClawChatScreenLambda35(
    state: androidx.compose.runtime.MutableState<String>,
    model: String
) {
    state.value = model
}

private fun zClawChatScreenLambda50(
    state: androidx.compose.runtime.MutableState<Boolean>,
    it: Boolean
) {
    state.value = it
}

internal fun zClawChatScreenLambda53(
    state: androidx.compose.runtime.MutableState<PendingChatImage?>,
    it: PendingChatImage
) {
    state.value = it
}

internal fun zClawChatScreenLambda120(
    state: androidx.compose.runtime.MutableState<String?>,
    url: String
) {
    state.value = url
}

@Composable
private fun zClawBubbleLambda144(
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

@Composable
private fun zClawChatScreenLambda123(
    title: String,
    content: String,
    onDismiss: () -> Unit
) {
    ZClawChatScreen(
        title,
        content,
        onDismiss
    )
}
