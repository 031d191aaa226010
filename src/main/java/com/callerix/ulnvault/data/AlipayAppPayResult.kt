package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

// 创建支付宝 App 支付订单的结果
@Serializable
data class AlipayAppPayResult(
    val order_str: String,
    val trade_no: String = "",
    val plan_id: Long = 0
)
