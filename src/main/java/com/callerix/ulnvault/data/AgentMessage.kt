package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

/**
 * A message in the agent conversation. [imageDataUrl], [tool_calls] and [tool_call_id] are optional
 * and left out of the serialized form when unset.
 */
@Serializable
data class AgentMessage(
    val role: String,
    val content: String,
    val imageDataUrl: String? = null,
    val tool_calls: List<ToolCall>? = null,
    val tool_call_id: String? = null,
)
