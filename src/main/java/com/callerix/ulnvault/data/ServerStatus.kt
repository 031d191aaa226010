/*
 * Serializable record of server settings: OAuth on/off flags with their client IDs, a version
 * string and an email verification flag.
 */
package com.callerix.ulnvault.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when any key is absent from the payload.
 */
@Serializable
data class ServerStatus(
    val github_oauth :Boolean = false,
    val github_client_id :String = "",
    val wechat_web_client_id :String = "",
    val wechat_web_mobile_client_id :String = "",
    val huawei_oauth :Boolean = false,
    val huawei_client_id :String = "",
    val version :String = "",
    val email_verification :Boolean = false
)
