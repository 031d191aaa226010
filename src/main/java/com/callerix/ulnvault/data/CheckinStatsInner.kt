package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

/**
 * 内层统计。
 */
@Serializable
data class CheckinStatsInner(
    val checked_in_today: Boolean = false,
    val total_checkins: Long = 0,
    val checkin_count: Int = 0,
    val total_quota: Long = 0,
)
