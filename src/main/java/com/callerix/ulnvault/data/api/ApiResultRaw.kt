package com.callerix.ulnvault.data.api

import kotlinx.serialization.json.JsonObject

/**
 * 详述：原始数据 API 统一返回类型，包含 { success, message, data } 及原始 JSON。
 */
data class ApiResultRaw(
    val success: Boolean,
    val message: String,
    val data: JsonObject?,
    val raw: JsonObject?
)
