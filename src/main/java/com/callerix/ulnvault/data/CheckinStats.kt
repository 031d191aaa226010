/*
 * Serializable check-in settings, optionally carrying nested statistics.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

/**
 * Defaults let absent fields decode as disabled, zero quotas and null stats.
 */
@Serializable
data class CheckinStats(
    val enabled: Boolean = false,
    val min_quota: Long = 0,
    val max_quota: Long = 0,
    val stats: CheckinStatsInner? = null,
)
