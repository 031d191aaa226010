/*
 * Serializable chat message; each field defaults to zero or empty when missing.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: Long = 0L,
    val role: String = "",
    val content: String = "",
)
