/*
 * Chat session record for kotlinx.serialization; its defaults let absent keys decode as zero,
 * empty or null.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatSession(
    val id: Long = 0,
    val title: String = "",
    val model_name: String = "",
    val updated_at: String = "",
    val tenant_id: String? = null,
    val messages: List<ChatMessage> = emptyList()
)
