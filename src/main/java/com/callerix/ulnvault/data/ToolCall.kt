/*
 * Serializable shape of one tool call in a model reply. type falls back to "function" when the
 * field is absent, and arguments stays a raw string.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

/** 模型回复中的一次工具调用（chat-completions 的 tool_calls 项）。 */
@Serializable
data class ToolCall(
    val id: String,
    val type: String = "function",
    val function: Function,
) {
    @Serializable
    data class Function(val name: String, val arguments: String)
}
