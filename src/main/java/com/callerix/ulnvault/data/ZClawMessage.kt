package com.callerix.ulnvault.data

/**
 * 会话消息模型
 */
data class ZClawMessage(
    val id: Int,
    val role: String,
    val content: String
)
