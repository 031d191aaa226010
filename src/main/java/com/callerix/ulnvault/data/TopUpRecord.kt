/*
 * Models one serializable top-up entry whose points getter returns quota when positive, otherwise
 * amount scaled by 500,000.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding works when keys are absent; quota 0 with amount 2 gives
 * 1,000,000 points.
 */
@Serializable
data class TopUpRecord(
    val id: Long = 0,
    val amount: Long = 0,
    val quota: Long = 0,
    val money: Double = 0.0,
    val trade_no: String = "",
    val payment_method: String = "",
    val create_time: Long = 0,
    val complete_time: Long = 0,
    val status: String = ""
) {
    /** Credit amount: prefers `quota`, falls back to `amount * 500,000`. */
    val points: Long get() = if (quota > 0) quota else amount * 500_000
}
