package com.callerix.ulnvault.data

/**
 * 会话模型
 */
data class ZClawSession(
    val id: String,
    val title: String,
    val model_name: String,
    val messages: MutableList<ZClawMessage> = ArrayList(),
    val created_at: Long
)
