/*
 * Holds a top-up query result; quota_added and trade_status stay null when their keys are absent.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

@Serializable
data class TopUpQueryResult(
    val status: String = "",
    val quota_added: Long? = null,
    val trade_status: String? = null
)
