/*
 * Serializable top-up result whose fields fall back to empty or zero when absent.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

@Serializable
data class AlipayTopUpResult(
    val order_str: String = "",
    val trade_no: String = "",
    val amount: Long = 0L,
    val cny_amount: Double = 0.0,
)
