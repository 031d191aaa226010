package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

@Serializable
data class Subscription(
    val id: Long = 0L,
    val plan_id: Long = 0L,
    val status: String = "",
    val expires_at: String? = null,
    val amount_total: Long = 0L,
    val amount_used: Long = 0L
) {
    /**
     * Never negative: total 100 with 130 used gives 0, and an unlimited plan also reports 0.
     */
    val pointsRemaining: Long
        get() = if (amount_total > 0) (amount_total - amount_used).coerceAtLeast(0L) else 0L

    // A non-positive total means the plan has no point limit
    val unlimited: Boolean
        get() = amount_total <= 0L
}
