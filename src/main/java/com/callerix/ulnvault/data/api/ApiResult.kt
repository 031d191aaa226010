package com.callerix.ulnvault.data.api

/**
 * 详述：业务 API 统一返回类型 {success, message, data}。
 */
data class ApiResult<T>(
    val success: Boolean,
    val message: String,
    val data: T?
)
