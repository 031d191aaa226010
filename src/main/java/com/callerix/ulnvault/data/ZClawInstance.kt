package com.callerix.ulnvault.data

/**
 * ZClaw 实例模型
 */
data class ZClawInstance(
    val id: String,
    val token_id: Long,
    val token_key: String,
    val model_name: String,
    val created_at: Long
)
