package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

// 查询支付宝订单的结果
@Serializable
data class AlipayQueryResult(
    val status: String = "",
    val trade_no: String = "",
    val plan_id: Long? = null,
    val money: Double? = null,
    val pay_time: Long? = null
)
