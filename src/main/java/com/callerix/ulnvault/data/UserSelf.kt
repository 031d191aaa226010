/*
 * Holds one user's account profile, quota, usage and aff_ figures as a single kotlinx-serializable
 * value.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when keys are absent; property names
 * are used unchanged as serialized keys.
 */
@Serializable
data class UserSelf(
    val id: Long = 0,
    val username: String = "",
    val display_name: String = "",
    val role: Int = 0,
    val status: Int = 0,
    val email: String = "",
    val phone: String = "",
    val quota: Long = 0,
    val used_quota: Long = 0,
    val request_count: Long = 0,
    val aff_code: String = "",
    val aff_count: Int = 0,
    val aff_quota: Long = 0,
    val aff_history_quota: Long = 0,
    val inviter_id: Long = 0,
    val avatar_url: String = ""
)
